package com.norsazo.cooper.base;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.stockist.Stockist;

/**
 * The extras by which activities hand their results back, and the header view that list screens
 * show above their rows.
 */
public final class Extras {

    public static final String COLOUR_ID = "com.norsazo.cooper.COLOUR_ID";
    public static final String PRODUCT_CODE = "com.norsazo.cooper.PRODUCT_CODE";
    public static final String STOCKIST = "com.norsazo.cooper.STOCKIST";
    public static final String ADDRESS = "com.norsazo.cooper.ADDRESS";

    private Extras() {
    }

    public static void finishWithResultFromColourId(Activity activity, int colourId) {
        finishWithResult(activity, new Intent().putExtra(COLOUR_ID, colourId));
    }

    /**
     * -1 (no colour) when the result holds no colour id.
     */
    public static int colourIdFromResult(Intent data) {
        return data == null ? -1 : data.getIntExtra(COLOUR_ID, -1);
    }

    public static void finishWithResultFromProductCode(Activity activity, String productCode) {
        finishWithResult(activity, new Intent().putExtra(PRODUCT_CODE, productCode));
    }

    public static void finishWithResultFromStockist(Activity activity, Stockist stockist) {
        finishWithResult(activity, new Intent().putExtra(STOCKIST, stockist));
    }

    public static Stockist stockistFromResult(Intent data) {
        return data.getParcelableExtra(STOCKIST);
    }

    public static void finishWithResultFromAddress(Activity activity, Address address) {
        finishWithResult(activity, new Intent().putExtra(ADDRESS, address));
    }

    public static Address addressFromResult(Intent data) {
        return data.getParcelableExtra(ADDRESS);
    }

    /**
     * A section header row showing the text, for a list's addHeaderView.
     */
    public static View getHeaderView(Activity activity, String text) {
        View header = activity.getLayoutInflater().inflate(R.layout.list_section_header, null, false);
        ((TextView) header.findViewById(android.R.id.title)).setText(text);
        return header;
    }

    private static void finishWithResult(Activity activity, Intent data) {
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
