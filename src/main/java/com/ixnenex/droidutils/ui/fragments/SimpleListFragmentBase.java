/*
 * Base class for list screens built from SimpleListItem objects: subclasses supply the items
 * through getSimpleListItems and react to taps through onItemClick, which receives the tapped
 * item's tag. getAdapter overrides the ListFragmentBase hook, builds the adapter from the current
 * items and keeps it in mAdapter. refresh later reloads that same adapter from getSimpleListItems.
 * The nested adapter inflates a fresh row for each position and takes the icon from either a
 * drawable resource, tinted or not, or a remote URL.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixnenex.droidutils.ImageHelper;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.ui.DrawableUtils;
import com.ixnenex.droidutils.ui.ViewUtils;
import com.ixnenex.droidutils.ui.model.SimpleListItem;

import java.util.List;

public abstract class SimpleListFragmentBase extends ListFragmentBase {
    
    /**
     * Assigned only inside getAdapter; refresh dereferences it, so refresh must not be called
     * before getAdapter has run.
     */
    private Adapter mAdapter;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is set after super.onViewCreated so the list view exists; the cast below
        // holds because the adapter only contains SimpleListItem objects.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SimpleListItem item = (SimpleListItem) parent.getItemAtPosition(position);
                // The call is qualified because, inside the anonymous listener, the name
                // onItemClick resolves to the listener's own four-argument method, and the outer
                // two-argument method would not be found without it.
                SimpleListFragmentBase.this.onItemClick(item.getTag(), item);
            }
        });
    }

    @Override
    protected ArrayAdapter getAdapter() {
        // Each call builds a new adapter from a fresh item list and replaces the stored one.
        mAdapter = new Adapter(getActivity(), getSimpleListItems());
        return mAdapter;
    }

    /**
     * The implementing class MUST implement this method. It will be used to populate the list.
     */
    protected abstract List<SimpleListItem> getSimpleListItems();
    
    /**
     * Override this method if you want control over the click action.
     */
    protected void onItemClick(String tag, SimpleListItem item) {

    }
    
    protected void refresh() {
        // The adapter is cleared, refilled with a newly fetched list and then told to redraw, so
        // rows removed by the subclass disappear and new ones appear in the order
        // getSimpleListItems returns.
        mAdapter.clear();
        mAdapter.addAll(getSimpleListItems());
        mAdapter.notifyDataSetChanged();
    }


    // ************************************************************************
    // ************************************************************************
    // Private Classes
    // ************************************************************************
    // ************************************************************************

    private static class Adapter extends ArrayAdapter<SimpleListItem> {

        ////////////////////////////////////////////////////////////////////////
        // Constructor
        ////////////////////////////////////////////////////////////////////////

        public Adapter(Context context, List<SimpleListItem> items) {
            // The resource id is 0 because getView inflates its own layout, so ArrayAdapter's
            // default row creation is never used.
            super(context, 0, items);
        }


        ////////////////////////////////////////////////////////////////////////
        // Adapter Methods
        ////////////////////////////////////////////////////////////////////////

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Define variables
            View item;
            ImageView iconImageView;
            TextView nameTextView;
            TextView infoTextView;
            SimpleListItem listItem;


            // ****************************************************************
            // ****************************************************************
            // Initialize UI
            // ****************************************************************
            // ****************************************************************

            // Inflate layout
            item = View.inflate(getContext(), R.layout.simplelist_item_layout, null);

            // Find views in new layout
            iconImageView = ViewUtils.findViewById(item, R.id.settings_icon);
            nameTextView = ViewUtils.findViewById(item, R.id.settings_name);
            infoTextView = ViewUtils.findViewById(item, R.id.settings_info_text);


            // ****************************************************************
            // ****************************************************************
            // Populate UI
            // ****************************************************************
            // ****************************************************************

            // Get listItem
            listItem = getItem(position);

            // Populate icon
            if (listItem.getIconResourceId() == 0 || listItem.getIconResourceId() == -1) {
                // A resource id of 0 or -1 means there is no drawable resource; the icon URL then
                // decides, and a blank URL hides the icon entirely.
                if (StringUtils.isBlank(listItem.getIconUrl())) {
                    iconImageView.setVisibility(View.GONE);
                }
                else {
                    iconImageView.setVisibility(View.VISIBLE);
                    // Removes any drawable before ImageHelper displays the image from the URL.
                    iconImageView.setImageDrawable(null);
                    ImageHelper.displayImage(listItem.getIconUrl(), iconImageView);
                }
            }
            else {
                iconImageView.setVisibility(View.VISIBLE);
                Drawable iconDrawable;
                // A tint color of -1 means the drawable is used as is; any other value goes
                // through DrawableUtils to produce a tinted copy.
                if (listItem.getIconTintColor() == -1) {
                    iconDrawable = ContextCompat.getDrawable(getContext(), listItem.getIconResourceId());
                }
                else {
                    iconDrawable = DrawableUtils.getTintedDrawable(listItem.getIconResourceId(), listItem.getIconTintColor());
                }
                iconImageView.setImageDrawable(iconDrawable);
            }

            // Populate name
            nameTextView.setText(listItem.getName());

            // Populate info text
            infoTextView.setText(listItem.getDescription());

            // Return inflated UI
            return item;
        }
    }
}
