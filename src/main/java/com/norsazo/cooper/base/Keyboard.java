package com.norsazo.cooper.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Holds only static helpers and is never instantiated.
 */
public final class Keyboard {

    private Keyboard() {
    }

    /**
     * Hides the soft keyboard of the window that holds the view.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager manager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard however it was shown, not only when it was shown implicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
