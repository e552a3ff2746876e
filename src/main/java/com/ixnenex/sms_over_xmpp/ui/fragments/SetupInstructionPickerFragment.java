/*
 * Lists one item per platform key in the application's setup-instructions map. A tap copies that
 * key's step URLs into an `ArrayList` and passes them to `SetupInstructionsActivity` as an extra.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.content.Intent;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.ui.fragments.SimpleListFragmentBase;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.ui.SetupInstructionsActivity;

import java.util.ArrayList;
import java.util.List;

public class SetupInstructionPickerFragment extends SimpleListFragmentBase {

    /**
     * Read once when the class loads and shared by every instance.
     */
    private static final MDRSApplication mMdrsApplication = AppDelegateBase.getInstance().getMdrsApplication();


    @Override
    protected String getTitle() {
        return "Setup Instructions for:";
    }

    @Override
    protected List<SimpleListItem> getSimpleListItems() {

        List<SimpleListItem> list = new ArrayList<>();

        // Items follow the map's key iteration order. Each key serves as the item's key, its title
        // and part of its subtitle.
        for (String key : mMdrsApplication.getSetup_instructions_urls_new().keySet()){
            list.add(new SimpleListItem(key, 0, key, String.format("Setup Instructions for %s",key)));
        }
        return list;
    }

    @Override
    protected void onItemClick(String name, SimpleListItem item) {
        super.onItemClick(name, item);

        ArrayList<String> urls = new ArrayList<>();
        // `item.getName()` is the map key used when the list was built. The URLs are copied into
        // an `ArrayList`, a `Serializable` type `putExtra` accepts.
        urls.addAll(mMdrsApplication.getSetup_instructions_urls_new().get(item.getName()).getStepUrls());

        Intent intent = new Intent(getActivity(), SetupInstructionsActivity.class);
        intent.putExtra(SetupInstructionsActivity.EXTRA_URLS, urls);
        startActivity(intent);
    }
}
