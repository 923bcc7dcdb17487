package com.norsazo.cooper.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of the search results: a colour or a product. It makes its view from its layout (or takes
 * the recycled one) and binds itself to it; its toString() is the name searched first, then
 * getSecondarySearchString().
 */
public abstract class SearchResultsItem {

    public final View getView(View convertView, ViewGroup parent, Context ctx) {
        // A recycled view is not rebuilt, so onBindView must set everything it shows.
        View view = convertView == null ? onCreateView(parent, ctx) : convertView;
        onBindView(view);
        return view;
    }

    protected View onCreateView(ViewGroup parent, Context ctx) {
        // Not attached to the parent here; the list adds it.
        return LayoutInflater.from(ctx).inflate(getLayoutId(), parent, false);
    }

    protected abstract int getLayoutId();

    /**
     * The adapter's view type, which also keys the section header.
     */
    protected abstract int getViewTypeId();

    protected abstract void onBindView(View view);

    protected abstract String getSecondarySearchString();
}
