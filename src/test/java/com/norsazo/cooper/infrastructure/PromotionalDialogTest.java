/*
 * Checks when PromotionalDialog shows a promotion, using configuration strings overridden through
 * Settings. A promotion shows from its start day through the whole of its end day, and only when
 * the message is not empty and the dates parse. The tests also check that "later" and "no thanks"
 * both stop a promotion from showing again. A promotion with a different message shows again.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.norsazo.cooper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PromotionalDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Gives today plus the offset as yyyy-MM-dd. Locale.US keeps the digits ASCII whatever the
     * default locale is.
     */
    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    /**
     * Builds a context whose promotion strings come from the arguments, not the app resources.
     */
    private Context promotion(String message, String start, String end) {
        return Settings.with(activity, R.string.promoTitle, "Spring colours", R.string.promoMessage, message,
                R.string.promoStartDate, start, R.string.promoEndDate, end, R.string.promoAcceptText, "Show me",
                R.string.promoURL, "http://localhost:18089/web/promotions");
    }

    @Test
    public void showsFromTheStartDayThroughTheWholeEndDay() {
        // Start and end both set to today still shows, so the end day counts in full.
        assertTrue(PromotionalDialog.shouldDisplay(promotion("20% off", day(0), day(0))));
        assertFalse(PromotionalDialog.shouldDisplay(promotion("20% off", day(1), day(5))));
        assertFalse(PromotionalDialog.shouldDisplay(promotion("20% off", day(-5), day(-1))));
        // An empty message stops the promotion even when today is inside its dates.
        assertFalse(PromotionalDialog.shouldDisplay(promotion("", day(-1), day(1))));
        // A start date that does not parse stops it from showing, not just the date check.
        assertFalse(PromotionalDialog.shouldDisplay(promotion("20% off", "in spring", day(1))));
    }

    @Test
    public void laterWaitsADayAndNoThanksEndsThePromotionUntilItsTextChanges() {
        Context promotion = promotion("20% off", day(-1), day(1));
        PromotionalDialog.display(promotion);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("20% off", shadowOf(dialog).getMessage().toString());
        // The neutral button is "later". Its click handler runs after the looper is idled.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PromotionalDialog.shouldDisplay(promotion));

        // Only the message differs from the last promotion, and that is enough for it to show
        // again.
        Context next = promotion("30% off", day(-1), day(1));
        assertTrue(PromotionalDialog.shouldDisplay(next));
        PromotionalDialog.display(next);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PromotionalDialog.shouldDisplay(next));
    }
}
