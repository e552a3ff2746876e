/*
 * Shows the MMS APN settings (MMSC URL, proxy host, proxy port and the user's own phone number) as
 * a four-row list backed by the MMSApnSettings singleton. getSimpleListItems builds the rows from
 * the stored values, and onItemClick opens an input dialog chosen by the row key. Each dialog
 * callback writes the value back to the singleton and calls refresh so the list is rebuilt from
 * the new values. The reset menu item loads default APNs on a background thread and copies the
 * first one's MMS fields into the singleton on the UI thread. The row keys given in
 * getSimpleListItems must match the switch cases in onItemClick, or a row does nothing when
 * tapped.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.mms.APN;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;
import com.ixnenex.droidutils.phone.mms.ApnUtils;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.fragments.SimpleListFragmentBase;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.R;

import java.util.ArrayList;
import java.util.List;

public class MMSSettingsFragment extends SimpleListFragmentBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment never gets onCreateOptionsMenu or onOptionsItemSelected,
        // so the reset-to-default item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.mms_settings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected String getTitle() {
        return "MMS Settings";
    }

    @Override
    protected List<SimpleListItem> getSimpleListItems()
    {
        List<SimpleListItem> items = new ArrayList<>();

        int color = Color.parseColor(AppDelegateBase.getInstance().getMdrsApplication().getApplicationColors().getPrimaryColor());

        // A stored number takes precedence; if it is blank, the device-reported number is
        // normalized and shown instead. This fallback is only displayed and is not written back to
        // MMSApnSettings.
        String phoneNumber = MMSApnSettings.Instance.getPhoneNumber();
        if(StringUtils.isBlank(phoneNumber))
        {
            phoneNumber = PhoneNumberUtils.getCurrentPhoneNumber();
            if(!StringUtils.isBlank(phoneNumber))
            {
                phoneNumber = PhoneNumberUtils.normalizeNumber(phoneNumber);
            }
        }

        // Port 0 means unset and is shown as an empty row, e.g. 8080 shows "8080" but 0 shows "".
        String mmsProxyPort = MMSApnSettings.Instance.getProxyPort() != 0 ? String.valueOf(MMSApnSettings.Instance.getProxyPort()) : "";

        // The first argument is the key that onItemClick switches on.
        items.add(new SimpleListItem("mmsc_url", 0, color, "MMSC URL", MMSApnSettings.Instance.getMMSC()));
        items.add(new SimpleListItem("mms_proxy", 0, color, "MMS Proxy", MMSApnSettings.Instance.getProxy()));
        items.add(new SimpleListItem("mms_proxy_port", 0, color, "MMS Proxy Port", mmsProxyPort));
        items.add(new SimpleListItem("phone_number", 0, color, "Your phone number", phoneNumber));

        return items;
    }

    @Override
    protected void onItemClick(String key, SimpleListItem item)
    {
        // Each case below shows its dialog without waiting for input; the value is saved later in
        // the listener.
        super.onItemClick(key, item);

        switch(key)
        {
            case "mmsc_url":
            {
                DialogUtils.displayInputDialog(getActivity(), "MMS Center URL", item.getDescription(), new DialogUtils.InputDialogListener()
                {
                    @Override
                    public void onInput(String data)
                    {
                        // Input is trimmed before saving, so whitespace-only input stores an empty
                        // URL.
                        MMSApnSettings.Instance.setMMSC(data.trim());
                        refresh();
                    }
                });
                break;
            }
            case "mms_proxy":
            {
                DialogUtils.displayInputDialog(getActivity(), "MMS Proxy", item.getDescription(), new DialogUtils.InputDialogListener()
                {
                    @Override
                    public void onInput(String data)
                    {
                        MMSApnSettings.Instance.setProxy(data.trim());
                        refresh();
                    }
                });
                break;
            }
            case "mms_proxy_port":
            {
                // The prefill is the raw port, so an unset port appears as "0" here even though
                // the list row shows it blank.
                DialogUtils.displayInputDialog(getActivity(), "MMS Proxy Port", String.valueOf(MMSApnSettings.Instance.getProxyPort()), InputType.TYPE_CLASS_NUMBER, new DialogUtils.InputDialogListener()
                {
                    @Override
                    public void onInput(String data)
                    {
                        // Empty or non-numeric input falls back to 0, the unset value; e.g. "abc"
                        // saves 0 and the row then shows blank.
                        int port =  0;
                        if(StringUtils.isValidNumber(data))
                        {
                            port = Integer.parseInt(data);
                        }

                        MMSApnSettings.Instance.setProxyPort(port);
                        refresh();
                    }
                });
                break;
            }
            case "phone_number":
            {
                // Only editable when the device doesn't report its own number, or in debug builds
                if (StringUtils.isBlank(PhoneNumberUtils.getCurrentPhoneNumber()) || AppDelegateBase.getInstance().isDebug())
                {
                    // This dialog is prefilled with the stored number only, not the device
                    // fallback that the list row may show.
                    DialogUtils.displayInputDialog(getActivity(), "Your phone number (e.g.) +13101234567", MMSApnSettings.Instance.getPhoneNumber(), InputType.TYPE_CLASS_PHONE, new DialogUtils.InputDialogListener()
                    {
                        @Override
                        public void onInput(String data)
                        {
                            // Normalized the same way as the device fallback in
                            // getSimpleListItems, so typed and detected numbers are stored in one
                            // form.
                            MMSApnSettings.Instance.setPhoneNumber(PhoneNumberUtils.normalizeNumber(data.trim()));
                            refresh();
                        }
                    });
                    // When the condition fails nothing happens; this is the last case, so control
                    // leaves the switch either way.
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.reset_to_default)
        {
            // The dialog stays up until the background thread below dismisses it.
            DialogUtils.showProgressDialogOnUIThread(getActivity());

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs off the UI thread; the result may be null or empty, and both are
                    // handled on the UI thread below.
                    final List<APN> apns = ApnUtils.getDefaultApns();
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(apns != null && apns.size() != 0)
                            {
                                // Only the first default APN is used; the phone number is left
                                // unchanged by the reset.
                                APN defaultApn = apns.get(0);

                                MMSApnSettings.Instance.setMMSC(defaultApn.MMSCenterUrl);
                                MMSApnSettings.Instance.setProxy(defaultApn.MMSProxy);
                                MMSApnSettings.Instance.setProxyPort(defaultApn.MMSProxyPort);
                                refresh();
                            }
                            else
                            {
                                Toast.makeText(getActivity(), "No default settings found", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();

            // Returning true consumes the reset item; any other item is passed to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
