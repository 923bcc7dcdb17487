/*
 * Checks the colour chip in a list row. Its label shows the name, with the code on a second line
 * where it is shown, in a text colour readable on the chip. A separate check covers the label
 * formatter, which fills in a light reflectance value taken from the colour code.
 */
package com.norsazo.cooper.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaintColourViewTest {

    @Test
    public void theListChipShowsNameAndCodeReadablyOnItsColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View row = activity.getLayoutInflater().inflate(R.layout.list_colour_item, null);
        PaintColourView chip = row.findViewById(R.id.chip);
        TextView label = (TextView) chip.getChildAt(0);
        DataLocalization localization = new DataLocalization(activity.getResources());

        chip.setColour(localization, new Colour(7, "Calm Sea", "10YY 30/123", 240, 240, 230, null, null, null));
        // The label is checked only after a measure pass of the row at an exact width of 400 px.
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals("Calm Sea\n10YY 30/123", label.getText().toString());
        assertEquals(0xFF444444, label.getCurrentTextColor());

        chip.setColour(localization, new Colour(8, "Navy", "NAVY", 20, 30, 90, null, null, null));
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // For this colour only the name shows, and the text turns white on the dark navy.
        assertEquals("Navy", label.getText().toString());
        assertEquals(0xFFFFFFFF, label.getCurrentTextColor());
    }

    @Test
    public void theLightReflectanceValueComesFromTheCodeAndIsLeftOutWithoutOne() {
        // From "10YY 30/123" the value is 30, so "{lrv}" becomes "LRV 30". "C-101" yields no
        // value, so the placeholder goes away together with the space before it.
        assertEquals("Calm Sea LRV 30", PaintColourView.formatChipLabel("{name} {lrv}", "LRV %s", "Calm Sea", "10YY 30/123"));
        assertEquals("Calm Sea", PaintColourView.formatChipLabel("{name} {lrv}", "LRV %s", "Calm Sea", "C-101"));
    }
}
