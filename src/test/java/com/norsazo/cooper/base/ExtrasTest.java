package com.norsazo.cooper.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;

import com.norsazo.cooper.stockist.Stockist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @Test
    public void resultsCarryTheChosenItemBackToTheCaller() {
        Activity picker = Robolectric.buildActivity(Activity.class).setup().get();
        Extras.finishWithResultFromColourId(picker, 42);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(42, Extras.colourIdFromResult(shadowOf(picker).getResultIntent()));
        assertEquals(-1, Extras.colourIdFromResult(new Intent()));

        picker = Robolectric.buildActivity(Activity.class).setup().get();
        Extras.finishWithResultFromProductCode(picker, "P100");
        // the product screens read the code under this key
        assertEquals("P100", shadowOf(picker).getResultIntent().getStringExtra("com.norsazo.cooper.PRODUCT_CODE"));

        Address address = new Address(Locale.UK);
        address.setPostalCode("SL1 1AA");
        picker = Robolectric.buildActivity(Activity.class).setup().get();
        Extras.finishWithResultFromStockist(picker, new Stockist("Paints", address, null, null));
        assertEquals("Paints", Extras.stockistFromResult(shadowOf(picker).getResultIntent()).getName());

        picker = Robolectric.buildActivity(Activity.class).setup().get();
        Extras.finishWithResultFromAddress(picker, address);
        assertEquals("SL1 1AA", Extras.addressFromResult(shadowOf(picker).getResultIntent()).getPostalCode());
    }
}
