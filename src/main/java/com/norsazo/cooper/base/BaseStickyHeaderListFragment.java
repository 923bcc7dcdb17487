package com.norsazo.cooper.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * {@link BaseFragment} for screens that show a list with sticky section headers: the view with id
 * android.R.id.list in the layout the subclass inflates. The fragment handles the taps on its rows.
 */
public abstract class BaseStickyHeaderListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private StickyListHeadersListView listView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (StickyListHeadersListView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    public StickyListHeadersListView getListView() {
        return listView;
    }
}
