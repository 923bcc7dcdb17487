package com.norsazo.cooper.base;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts shown in the middle of the screen, where they are not missed.
 */
public final class Toasts {

    private Toasts() {
    }

    public static void showProminentToast(Activity activity, int messageRes, int duration) {
        show(Toast.makeText(activity, messageRes, duration));
    }

    public static void showProminentToast(Activity activity, String message) {
        // A message given as text is always shown for the long duration.
        show(Toast.makeText(activity, message, Toast.LENGTH_LONG));
    }

    private static void show(Toast toast) {
        // Centre gravity with no offset puts the toast mid-screen instead of near the bottom.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
