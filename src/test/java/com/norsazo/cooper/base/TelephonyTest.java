/*
 * Checks two device helpers under Robolectric shadows. Phone calls are offered only with both the
 * telephony feature and a phone type other than none, and the dial intent is built from a padded
 * number. A second test checks that hiding the keyboard from a field closes a soft input opened
 * for it.
 */
package com.norsazo.cooper.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {

    @Test
    public void callsAreOfferedOnlyWhereTheDeviceCanPlaceThem() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(Telephony.deviceCanMakePhoneCalls(app));

        // The feature is present but the phone type is NONE, so calls are not offered.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(Telephony.deviceCanMakePhoneCalls(app));

        // The phone type goes back to GSM and the feature is removed, so the feature alone decides
        // this case.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertFalse(Telephony.deviceCanMakePhoneCalls(app));

        // The surrounding spaces are dropped and the inner spaces stay, giving the tel: part "0333
        // 222 7171".
        Intent dial = Telephony.getDialIntent(" 0333 222 7171 ");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("0333 222 7171", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void hidingTheKeyboardClosesTheSoftInput() {
        // setup() runs the activity through its lifecycle, so the field is attached to a visible
        // window before the soft input is shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.showSoftInput(field, 0);
        assertTrue(shadowOf(input).isSoftInputVisible());

        Keyboard.hideKeyboard(field);
        assertFalse(shadowOf(input).isSoftInputVisible());
    }
}
