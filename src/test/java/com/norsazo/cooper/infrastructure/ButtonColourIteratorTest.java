/*
 * Checks that ButtonColourIterator hands out the colours of the actionButtonColours array one per
 * call, in array order. Once the first three are used, it returns the fallback colour passed to
 * each call instead. The test reads those three array entries itself to compare against.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.norsazo.cooper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonColourIteratorTest {

    @Test
    public void buttonsTakeTheConfiguredColoursInOrderThenTheirOwn() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int[] configured = new int[3];
        for (int i = 0; i < 3; i++) {
            // An entry missing from the array would read as 0, the default given here.
            configured[i] = res.obtainTypedArray(R.array.actionButtonColours).getColor(i, 0);
        }
        ButtonColourIterator iterator = new ButtonColourIterator(res);
        int own = res.getColor(R.color.action_button_search_bg);

        assertEquals(configured[0], iterator.nextColourWithFallback(R.color.action_button_search_bg));
        assertEquals(configured[1], iterator.nextColourWithFallback(R.color.action_button_search_bg));
        assertEquals(configured[2], iterator.nextColourWithFallback(R.color.action_button_search_bg));
        // After three calls the configured colours are used up, and each later call returns the
        // fallback resource's own colour.
        assertEquals(own, iterator.nextColourWithFallback(R.color.action_button_search_bg));
        assertEquals(own, iterator.nextColourWithFallback(R.color.action_button_search_bg));
    }
}
