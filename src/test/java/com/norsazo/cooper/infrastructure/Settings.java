/*
 * Wraps a context so that chosen string resource ids return given values, while all other lookups
 * fall through to the real resources. Code under test that reads its configuration with getString
 * then sees the test's values.
 */
package com.norsazo.cooper.infrastructure;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/** The app's context with some configuration strings set otherwise, for the rules that read them. */
final class Settings {

    private Settings() {
    }

    /** Pairs of string resource id and value. */
    static Context with(Context base, Object... idsAndValues) {
        final Map<Integer, String> values = new HashMap<>();
        for (int i = 0; i < idsAndValues.length; i += 2) {
            values.put((Integer) idsAndValues[i], (String) idsAndValues[i + 1]);
        }
        final Resources baseResources = base.getResources();
        @SuppressWarnings("deprecation")
        final Resources resources = new Resources(baseResources.getAssets(), baseResources.getDisplayMetrics(), baseResources.getConfiguration()) {
            @Override
            public String getString(int id) {
                // A null value put under an id is returned as null, because the lookup uses
                // containsKey and not the value.
                return values.containsKey(id) ? values.get(id) : baseResources.getString(id);
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                // Returns the wrapper itself, so code that moves to the application context keeps
                // the overridden strings.
                return this;
            }
        };
    }
}
