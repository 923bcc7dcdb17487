/*
 * Merges a filters adapter and a products adapter into one sticky-header list. Each global
 * position is mapped to a child adapter and a local position by walking the adapters in order.
 * View types are offset so that each child keeps its own range, and child data changes are relayed
 * as this adapter's own notifications. Filter events from the filters adapter come back here:
 * question events go on to the outer listener, and product-ID changes go straight to the product
 * adapter.
 */
package com.norsazo.cooper.product;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norsazo.base.ProductFiltersRepository;
import com.norsazo.cooper.R;
import com.norsazo.product.CategoryEntry;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Shows a composite list of View types for the {@link FilterProductsFragment}, combining multiple
 * list adapters into one.
 */
public class FilterProductsCompositeAdapter extends ArrayAdapter<FilterProductsCompositeAdapter.FilterProductsRow>
        implements StickyListHeadersAdapter, FilterProductsFiltersAdapter.ProductFiltersListener {
    /**
     * Order matters: filters come first, then products, and position, view-type and header lookups
     * all walk the adapters in this order.
     */
    private final List<ArrayAdapter<FilterProductsRow>> adapters = Lists.newArrayList();

    private final FilterProductsFiltersAdapter.ProductFiltersListener filterListener;
    /**
     * Kept in its own field so onFiltersChanged can reach the product adapter directly.
     */
    private final FilterProductsProductsAdapter productAdapter;

    public FilterProductsCompositeAdapter(
            Context ctx,
            FilterProductsFiltersAdapter.ProductFiltersListener filterListener,
            ProductRepository productRepo,
            ProductFiltersRepository productFilterRepo
    ) {
        // The list passed here stays empty, because getCount and getItem are overridden to read
        // from the child adapters.
        super(ctx, 0, new ArrayList<FilterProductsRow>());
        this.filterListener = filterListener;

        // Must be created before the filters adapter: that constructor clears filters and calls
        // onFiltersChanged(null) on this adapter, which uses productAdapter at once.
        this.productAdapter = new FilterProductsProductsAdapter(ctx, productRepo);
        // Passing this as listener routes filter events through this adapter before they reach
        // filterListener.
        FilterProductsFiltersAdapter filterAdapter = new FilterProductsFiltersAdapter(ctx, this, productFilterRepo);

        adapters.add(filterAdapter);
        adapters.add(productAdapter);
        registerDataSetObservers();
    }

    private void registerDataSetObservers() {
        for (ArrayAdapter<FilterProductsRow> adapter : adapters) {
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Without this relay the list would not refresh when a child adapter's rows
                    // change, such as after a filter answer.
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }
    }

    private FilterProductsFiltersAdapter.ProductFiltersListener getFilterListener() {
        // A null listener gets a fresh no-op object, so callers never need a null check.
        return (filterListener != null) ? filterListener : new FilterProductsFiltersAdapter.ProductFiltersListener() {
            @Override
            public void onAnswerFilterQuestion(CategoryEntry category) {
                // Do nothing.
            }

            @Override
            public void onAnsweredAllFilterQuestions() {
                // Do nothing.
            }

            @Override
            public void onFiltersChanged(Set<String> filteredProductIds) {
                // Do nothing.
            }
        };
    }

    @Override
    public FilterProductsRow getItem(int position) {
        return getAdapter(position).getItem(getTranslatedPosition(position));
    }

    @Override
    public int getCount() {
        int totalCount = 0;
        for (ArrayAdapter<FilterProductsRow> adapter : adapters) {
            totalCount += adapter.getCount();
        }
        return totalCount;
    }

    @Override
    public int getItemViewType(int position) {
        int viewTypeOffset = 0;

        // Skip over earlier adapters until we find the right one.
        int adapterIndex = 0;
        // Example with 2 filter rows and 5 product rows, position 3: 3 >= 2, so position becomes 1
        // and the offset becomes the filters adapter's view type count (1). The index moves to 1,
        // and the result is 1 plus the product adapter's type for row 1. A position at or past
        // getCount runs off the adapter list.
        while (position >= adapters.get(adapterIndex).getCount()) {
            position -= adapters.get(adapterIndex).getCount();
            viewTypeOffset += adapters.get(adapterIndex).getViewTypeCount();
            adapterIndex++;
        }

        return viewTypeOffset + adapters.get(adapterIndex).getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        int totalViewTypeCount = 0;
        for (ArrayAdapter<FilterProductsRow> adapter : adapters) {
            totalViewTypeCount += adapter.getViewTypeCount();
        }
        return totalViewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only product rows are clickable list items; filter rows handle their own clicks. The
        // fragment's item click listener casts to ProductListItem and depends on this.
        return getItem(position) instanceof ProductListItem;
    }

    @Override
    public long getHeaderId(int position) {
        ArrayAdapter<FilterProductsRow> adapter = getAdapter(position);
        // Rows from a child that does not implement StickyListHeadersAdapter all get header ID -1
        // and so share one header.
        if (adapter instanceof StickyListHeadersAdapter) {
            return ((StickyListHeadersAdapter) adapter).getHeaderId(getTranslatedPosition(position));
        } else {
            return -1L;
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view;
        ArrayAdapter<FilterProductsRow> adapter = getAdapter(position);
        if (adapter instanceof StickyListHeadersAdapter) {
            StickyListHeadersAdapter headerAdapter = (StickyListHeadersAdapter) adapter;
            view = headerAdapter.getHeaderView(getTranslatedPosition(position), convertView, parent);
            // The title is set visible because a recycled header view may have had it hidden by
            // the other branch.
            view.findViewById(android.R.id.title).setVisibility(View.VISIBLE);
        } else {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.list_section_header, parent, false);
            }
            // Rows without a header adapter still get a header view, but with its title hidden.
            convertView.findViewById(android.R.id.title).setVisibility(View.GONE);
            view = convertView;
        }
        return view;
    }

    /**
     * Walks adapters, subtracting each count until the position fits; null when the position is
     * past every row.
     */
    private ArrayAdapter<FilterProductsRow> getAdapter(int position) {
        for (ArrayAdapter<FilterProductsRow> adapter : adapters) {
            if (position < adapter.getCount()) {
                return adapter;
            }
            position -= adapter.getCount();
        }
        return null;
    }

    /**
     * Example with counts 2 and 5: position 4 gives 2 (row 2 of the product adapter). Returns -1
     * when out of range.
     */
    private int getTranslatedPosition(int position) {
        for (ArrayAdapter<FilterProductsRow> adapter : adapters) {
            if (position < adapter.getCount()) {
                return position;
            }
            position -= adapter.getCount();
        }
        return -1;
    }

    /**
     * Interface for view models for the rows in the {@link FilterProductsCompositeAdapter}.
     */
    interface FilterProductsRow {
        View getView(View convertView, ViewGroup parent);
    }

    @Override
    public void onAnswerFilterQuestion(CategoryEntry category) {
        getFilterListener().onAnswerFilterQuestion(category);
    }

    @Override
    public void onAnsweredAllFilterQuestions() {
        getFilterListener().onAnsweredAllFilterQuestions();
    }

    @Override
    public void onFiltersChanged(Set<String> filteredProductIds) {
        // Filter changes are applied here and not passed to filterListener. A null set comes from
        // clearing the filters.
        productAdapter.filterProducts(filteredProductIds);
    }
}
