/*
 * Asks for the contacts, SMS and storage permissions listed in REQUIRED_PERMISSIONS and closes its
 * activity once they are granted. onResume checks the full list and finishes the activity when all
 * are held, which also covers returning from the system settings screen. The Allow button either
 * requests the permissions through EasyPermissions or, if any was permanently denied, opens the
 * app settings dialog. Results are passed from onRequestPermissionsResult to EasyPermissions,
 * which calls onPermissionsGranted or onPermissionsDenied.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.sms_over_xmpp.R;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class RequestPermissionsFragment extends FragmentBase implements View.OnClickListener, EasyPermissions.PermissionCallbacks
{
    private Button mAllowButton;
    /**
     * Ties the request made in onClick to the result that EasyPermissions hands back to the
     * callbacks.
     */
    private final static int PERMISSIONS_REQUEST_CODE = 181;
    /**
     * Every entry must be held for onResume to close the screen.
     */
    public final static List<String> REQUIRED_PERMISSIONS = new ArrayList<String>() {{
        add(Manifest.permission.READ_CONTACTS);
        add(Manifest.permission.READ_SMS);
        add(Manifest.permission.RECEIVE_SMS);
        add(Manifest.permission.SEND_SMS);
        add(Manifest.permission.READ_EXTERNAL_STORAGE);
        add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checked on each resume, so granting everything from the settings screen closes this
        // activity on return.
        if(EasyPermissions.hasPermissions(getBaseActivity(), REQUIRED_PERMISSIONS.toArray(new String[0])))
        {
            getBaseActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.request_permissions_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mAllowButton = findViewById(R.id.allow);
        mAllowButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if(v == mAllowButton)
        {
            // Permanently denied permissions can only be granted from the system settings screen
            if (EasyPermissions.somePermissionPermanentlyDenied(this, REQUIRED_PERMISSIONS))
            {
                new AppSettingsDialog.Builder(this).build().show();
            }
            else
            {
                // No rationale text is passed, so the system prompt is shown for the whole list.
                EasyPermissions.requestPermissions(this, null, PERMISSIONS_REQUEST_CODE, REQUIRED_PERMISSIONS.toArray(new String[0]));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what makes EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // Closes the hosting activity when EasyPermissions reports granted permissions for the
        // request.
        getBaseActivity().finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {

    }
}
