/*
 * Asks the user to exempt the app from Doze battery optimization. The screen shows an explanation
 * that includes the app's name, and its button hands off to the system request through
 * SystemUtils. Each time the fragment resumes, including on return from that system screen, it
 * checks the whitelist status and closes the host activity once the exemption is granted.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.droidutils.ui.FragmentBase;

public class DozeModeWhitelistRequestFragment extends FragmentBase implements View.OnClickListener {

    TextView mRequestInfoTextView;
    Button mRequestWhitelistButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doze_mode_whitelist_request_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRequestInfoTextView = findViewById(R.id.request_dozemode_info_textview);
        mRequestWhitelistButton = findViewById(R.id.request_dozemode_whitelist_button);
        mRequestWhitelistButton.setOnClickListener(this);
        // The app name resource fills the %s, so the message names the app it is running in.
        String text = String.format("%s needs to run in the background in order to function properly. Since the android app runs only when you receive or send a text message, it has no affect on your phone's battery life.", getString(R.string.app_name));
        mRequestInfoTextView.setText(text);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the system request triggers onResume, so a granted exemption closes the
        // screen without further user action.
        if(SystemUtils.isWhitelistedFromDoze()) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        SystemUtils.requestDozeModeWhitelist(getActivity());
    }
}
