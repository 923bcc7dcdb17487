package com.norsazo.cooper.stockist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;

/**
 * Adapt a list of product ranges to support implementation of a spinner
 *
 * - Implement the data set as an array of strings
 * - Ensure the selected value returns an unlocalised value
 * - Ensure the item shown in the selected value and when displayed in the drop-down is localised
 */
public final class ProductRangeSpinnerAdapter
        extends ArrayAdapter<String> {

    // Data localization helper
    private final DataLocalization dataLocalization;

    private ProductRangeSpinnerAdapter(Context context,
            DataLocalization dataLocalization, String[] productRanges) {
        super(context, R.layout.spinner_text_item, productRanges);
        this.dataLocalization = dataLocalization;
    }

    @Override
    public String getItem(int position) {
        // Items hold unlocalised feed names; this returns the localised text for display, so use
        // getRangeFeedName for stored values.
        String productRange = super.getItem(position);
        return dataLocalization
                .localizedValue(productRange, R.array.keyvalue_productRanges);
    }

    /**
     * Returns the unlocalised value that preferences and searches use; getPosition on this adapter
     * compares against these raw values.
     */
    public String getRangeFeedName(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.spinner_text_item, parent, false);
        }

        TextView tvTitle = (TextView) convertView;
        tvTitle.setText(getItem(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.spinner_text_item, parent, false);

            // Extra padding is applied only when a drop-down row is first inflated; recycled rows
            // already have it.
            final int px = getContext().
                    getResources().getDimensionPixelOffset(R.dimen.product_range_drop_down_padding);

            convertView.setPadding(px, px, px, px);
        }

        TextView tvTitle = (TextView) convertView;
        tvTitle.setText(getItem(position));

        return convertView;
    }

    /**
     * Product ranges factory that determines dynamically whether a spinner should be shown
     */
    public static final class Factory {

        private final DataLocalization dataLocalization;
        private final String[] productRanges;

        public Factory(final DataLocalization dataLocalization, final String[] productRanges) {
            this.dataLocalization = dataLocalization;
            this.productRanges = productRanges;
        }

        @Nullable
        public ProductRangeSpinnerAdapter create(final Context context) {
            // A null or empty range list yields null, which callers treat as no selector to show.
            if (productRanges != null && productRanges.length > 0) {
                return new ProductRangeSpinnerAdapter(context, dataLocalization, productRanges);
            }
            return null;
        }
    }
}
