/*
 * Base fragment that reads arguments with a fallback to saved state and syncs the action bar title
 * on every resume. It turns exceptions or error bodies into error dialogs on the UI thread after
 * closing the shared progress dialog. It assumes an AppCompatActivity host, and the helpers
 * returning ActivityBase or FragmentContainerActivity cast the host to those types.
 */
package com.ixnenex.droidutils.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApiUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

public class FragmentBase extends Fragment {
    private Bundle mSavedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so getArgument can fall back to values saved before recreation; it is null on a
        // first creation.
        this.mSavedInstanceState = savedInstanceState;
    }

    protected <T> T getArgument(String name) {
        return getArgument(name, null);
    }

    /**
     * Arguments take priority, and saved state is checked only while the result is still the same
     * reference as defaultValue. For example, with defaultValue "none", no argument and "abc" in
     * saved state, the result is "abc". The unchecked cast means a type mismatch surfaces as a
     * ClassCastException where the caller uses the value.
     */
    protected <T> T getArgument(String name, T defaultValue) {
        T returnArgument = defaultValue;

        if (getArguments() != null && getArguments().get(name) != null) {
            returnArgument = (T) getArguments().get(name);
        }

        if (returnArgument == defaultValue && mSavedInstanceState != null && mSavedInstanceState.get(name) != null) {
            returnArgument = (T) mSavedInstanceState.get(name);
        }

        return returnArgument;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the title each time the fragment returns to the foreground.
        updateUI();
    }

    /**
     * A non-blank title is shown on a visible action bar, while a null or blank title hides the
     * bar.
     */
    protected void updateUI() {
        String title = getTitle();
        // Casts the host, so a host that does not extend AppCompatActivity throws
        // ClassCastException.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            if (!StringUtils.isBlank(title)) {
                actionBar.setTitle(title);
                actionBar.show();
            } else {
                actionBar.setTitle("");
                actionBar.hide();
            }
        }
    }

    /**
     * Subclasses override this to supply a title; the default null hides the action bar.
     */
    protected String getTitle() {
        return null;
    }

    protected ActivityBase getBaseActivity() {
        return (ActivityBase) getActivity();
    }

    protected <T> T findViewById(int id) {
        return ViewUtils.findViewById(this.getView(), id);
    }

    protected FragmentContainerActivity getContainerActivity() {
        return (FragmentContainerActivity) getActivity();
    }

    protected void handleErrorOnUIThread(final Exception exception) {
        Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());

                String errMessage;
                // An IOException, typical of failed network calls, gets a connectivity hint; every
                // other exception gets a generic message.
                if (exception instanceof IOException) {
                    errMessage = "Unable to perform your request.\n" +
                            "Please make sure your device is connected to the internet. \n\n" +
                            "Please contact us if you think you are receiving this message in error";
                } else {
                    errMessage = "An unknown error occured while processing your request.\n\n" +
                            "Please contact us for more details.";
                }

                DialogUtils.showErrorOnUIThread(getActivity(), errMessage);
            }
        });
    }

    protected void handleErrorOnUIThread(final ResponseBody errorResponse) {
        // Unlike the Exception overload, this does not check getActivity for null, so it must run
        // while the fragment is attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                MDRSCommonsApiUtils.showError(getActivity(), errorResponse);
            }
        });
    }

    protected void hideActionBar() {
        AppCompatActivity activity = getBaseActivity();
        if (activity == null) return;

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
