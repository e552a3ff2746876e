/*
 * Builds a list of recommended apps from the application's metadata map and opens an app's
 * download link when its row is tapped. Each entry under "recommended_apps" is a Gson
 * LinkedTreeMap wrapped in a RecommendedApp. That RecommendedApp is attached to its list item as
 * metadata so the click handler can read it back.
 */
package com.ixnenex.droidutils.ui.fragments;

import com.google.gson.internal.LinkedTreeMap;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.RecommendedApp;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.model.SimpleListItem;

import java.util.ArrayList;
import java.util.List;

public class MDRSRecommendedAppsFragment extends SimpleListFragmentBase {
    private static final String TAG = MDRSRecommendedAppsFragment.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private MDRSApplication mApplication = AppDelegateBase.getInstance().getMdrsApplication();

    @Override
    protected List<SimpleListItem> getSimpleListItems() {
        List<SimpleListItem> listItems = new ArrayList<>();
        // A missing metadata map or a missing "recommended_apps" key yields an empty list rather
        // than an error.
        if(mApplication.getMetadata() != null && mApplication.getMetadata().get("recommended_apps") != null) {
            List<LinkedTreeMap> appTreeMap = (List<LinkedTreeMap>) mApplication.getMetadata().get("recommended_apps");
            for(LinkedTreeMap treeMap : appTreeMap) {
                RecommendedApp app = new RecommendedApp(treeMap);
                // The app name serves as both the item tag and its title, and the description
                // becomes the subtitle.
                SimpleListItem item = new SimpleListItem(app.getName(), 0, app.getName(), app.getDescription());
                item.setMetadata(app);
                item.setIconUrl(app.getLogoUrl());
                listItems.add(item);
            }
        }

        return listItems;
    }

    @Override
    protected String getTitle() {
        // A "recommended_apps_title" metadata value, converted with toString, overrides the fixed
        // default title.
        if(mApplication.getMetadata() != null && mApplication.getMetadata().get("recommended_apps_title") != null)
            return mApplication.getMetadata().get("recommended_apps_title").toString();

        return "Recommended Apps";
    }

    @Override
    protected void onItemClick(final String tag, final SimpleListItem simpleListItem) {
        super.onItemClick(tag, simpleListItem);
        // The cast holds because getSimpleListItems attaches a RecommendedApp to every item it
        // builds.
        RecommendedApp app = (RecommendedApp) simpleListItem.getMetadata();
        ApplicationUtils.openLink(getActivity(), app.getDownloadUrl());
    }
}
