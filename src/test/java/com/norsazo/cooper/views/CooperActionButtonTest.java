/*
 * Checks that the action button's title takes its text from the android:text attribute, and that
 * it turns dark grey on a light background and white on a dark one as the background colour is
 * set.
 */
package com.norsazo.cooper.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CooperActionButtonTest {

    @Test
    public void theLayoutTitleShowsInAColourReadableOnTheBackground() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CooperActionButton button = new CooperActionButton(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Browse").build());
        // The title is read as the button's second child.
        TextView title = (TextView) button.getChildAt(1);
        assertEquals("Browse", title.getText().toString());

        button.setBackgroundColor(0xFFF5F0E0);
        assertEquals(0xFF444444, title.getCurrentTextColor());
        button.setBackgroundColor(0xFF1E3A5F);
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
    }
}
