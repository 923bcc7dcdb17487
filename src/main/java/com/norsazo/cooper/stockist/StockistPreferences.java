package com.norsazo.cooper.stockist;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.norsazo.cooper.R;
import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The product range the user searches stockists for, kept between runs. Until one is chosen it is
 * the first of storeLocatorProductRanges, or null when that list is empty.
 */
public class StockistPreferences {

	private static final String SELECTED_PRODUCT_RANGE_KEY = "StockistSelectedProductRange";

	private final SharedPreferences preferences;
	private final Resources resources;

	@Inject
	public StockistPreferences(@Named("Default") SharedPreferences preferences, Resources resources) {
		this.preferences = preferences;
		this.resources = resources;
	}

	public String getSelectedProductRange() {
		String[] productRanges = resources.getStringArray(R.array.storeLocatorProductRanges);
		// An empty array gives null, so the selected range is null until one is stored.
		String defaultRange = productRanges.length > 0 ? productRanges[0] : null;
		return preferences.getString(SELECTED_PRODUCT_RANGE_KEY, defaultRange);
	}

	/**
	 * @return true when the selection changed
	 */
	public boolean setSelectedProductRange(String productRange) {
		// Compares with the effective value, default included, so storing the default again counts
		// as no change. Objects.equal treats two nulls as equal.
		if (Objects.equal(productRange, getSelectedProductRange())) {
			return false;
		}
		// putString with null removes the key, so the default returns. apply() writes to disk in
		// the background.
		preferences.edit().putString(SELECTED_PRODUCT_RANGE_KEY, productRange).apply();
		return true;
	}
}
