package com.norsazo.cooper.colour.chooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The chooser's list: one row per section, each section making its own view. The actions row has
 * a layout of its own; the other sections share one and reuse each other's rows.
 */
class ChooseColourAdapter extends BaseAdapter {

    private static final int ACTIONS_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    private final Context context;
    private final List<ChooseColourSection> sections;

    ChooseColourAdapter(Context context, List<ChooseColourSection> sections) {
        this.context = context;
        this.sections = sections;
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public ChooseColourSection getItem(int position) {
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids; the sections carry no stable ids of their own.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must count every value getItemViewType returns: 0 for the actions row, 1 for the rest.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows are recycled only within a view type, so an actions row is never handed to another
        // section's getView.
        return getItem(position) instanceof ChooseColourSectionActions ? ACTIONS_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view is passed on, and each section decides whether to reuse it.
        return getItem(position).getView(convertView, parent);
    }
}
