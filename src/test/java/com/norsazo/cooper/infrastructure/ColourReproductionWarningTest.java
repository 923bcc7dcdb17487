/*
 * Checks that ColourReproductionWarning shows its dialog by itself only once. The fact is
 * remembered in the default shared preferences, so even a new instance over the same preferences
 * stays quiet. displayWarning shows the dialog on every call. Shown dialogs are counted through
 * ShadowDialog.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.norsazo.cooper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColourReproductionWarningTest {

    @Test
    public void theWarningShowsByItselfOnceAndWhenAskedAlways() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColourReproductionWarning warning =
                new ColourReproductionWarning(PreferenceManager.getDefaultSharedPreferences(activity));

        warning.displayWarningIfNeeded(activity);
        // A second call on the same instance shows nothing more.
        warning.displayWarningIfNeeded(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The title is a custom view, so it is read through the alert dialog's shadow rather than
        // from the dialog's own title.
        TextView title = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView();
        assertEquals(activity.getString(R.string.title_colour_reproduction_warning), title.getText().toString());

        // a later start: the warning was shown before
        new ColourReproductionWarning(PreferenceManager.getDefaultSharedPreferences(activity))
                .displayWarningIfNeeded(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Asked for directly, the warning shows even though it was shown before.
        warning.displayWarning(activity);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
