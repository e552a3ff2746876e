/*
 * Abstract base for simple list screens. It inflates a layout containing a list view with the id
 * android.R.id.list. After the view exists, it asks the subclass for an adapter, installs it, and
 * registers itself as the item click listener. Subclasses override onItemClick to react; the
 * default does nothing.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.ui.FragmentBase;

public abstract class ListFragmentBase extends FragmentBase implements AdapterView.OnItemClickListener {

    private ArrayAdapter mAdapter;
    private ListView mListView;

    /**
     * Returns null until onViewCreated has run.
     */
    protected ListView getListView() {
        return mListView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = findViewById(android.R.id.list);
        // The subclass adapter is requested each time the view is created, so getAdapter must be
        // able to supply data at that point.
        mAdapter = getAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    protected abstract ArrayAdapter getAdapter();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
