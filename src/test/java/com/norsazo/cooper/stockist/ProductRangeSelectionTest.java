/*
 * Checks the product-range spinner adapter against the stockist preference. The adapter shows
 * localised range labels, and the preference stores the feed name behind each position, so a
 * stored value maps back to its position. A factory given no localisation and no ranges makes no
 * adapter.
 */
package com.norsazo.cooper.stockist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductRangeSelectionTest {

    @Test
    public void theSpinnerShowsLocalisedRangesAndThePreferenceKeepsTheFeedName() {
        Application app = RuntimeEnvironment.getApplication();
        String[] ranges = app.getResources().getStringArray(R.array.storeLocatorProductRanges);
        ProductRangeSpinnerAdapter adapter = new ProductRangeSpinnerAdapter.Factory(new DataLocalization(app.getResources()), ranges).create(app);
        StockistPreferences preferences = new StockistPreferences(PreferenceManager.getDefaultSharedPreferences(app), app.getResources());

        // Before any choice, the preference answers "ALL".
        assertEquals("ALL", preferences.getSelectedProductRange());
        assertEquals("Trade centres", adapter.getItem(1));
        // Storing the feed name of position 1 is accepted and reports true.
        assertTrue(preferences.setSelectedProductRange(adapter.getRangeFeedName(1)));
        // This value is refused and reports false.
        assertFalse(preferences.setSelectedProductRange("TRADE"));
        // The feed name read back from the preference maps to position 1 again.
        assertEquals(1, adapter.getPosition(preferences.getSelectedProductRange()));
        assertNull(new ProductRangeSpinnerAdapter.Factory(null, new String[0]).create(app));
    }
}
