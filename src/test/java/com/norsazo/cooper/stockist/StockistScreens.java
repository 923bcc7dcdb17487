/*
 * Helpers for the stockist tests that drive screens through Robolectric. Places answers the
 * Geocoder's name lookup from the static BY_NAME map, filled with addresses built by place. search
 * types into a screen and presses its button, and current, alert, rows and click read or act on
 * what is shown. current and click idle the main looper so pending fragment changes and posted
 * work have finished before the caller looks.
 */
package com.norsazo.cooper.stockist;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Drives the stockist screens under Robolectric for the stockist tests. */
final class StockistScreens {

    private StockistScreens() {
    }

    /** The device's geocoder: the places known by each name. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static and shared by every test in the process; a name missing from it answers an empty
         * list, which the app takes as no place found.
         */
        static final Map<String, List<Address>> BY_NAME = new HashMap<>();

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            // Answers at once on the calling thread; only the listener form of getFromLocationName
            // is shadowed.
            listener.onGeocode(BY_NAME.getOrDefault(name, new ArrayList<>()));
        }
    }

    static Address place(String line, String country, double lat, double lon) {
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, line);
        address.setCountryCode(country);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    static Fragment current(FragmentActivity activity) {
        // Idling first lets committed fragment transactions take effect; HomeActivity shows its
        // screens in home_content and other activities in the content view.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(
                activity instanceof HomeActivity ? R.id.home_content : android.R.id.content);
    }

    static void search(View screen, String text) {
        ((TextView) screen.findViewById(R.id.edittext_location)).setText(text);
        screen.findViewById(R.id.button_search).performClick();
    }

    /** The message of the alert shown last. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Each row's texts, joined by spaces. */
    static List<String> rows(ListView list, int... textViews) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter, with no view to reuse.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder texts = new StringBuilder();
            for (int id : textViews) {
                texts.append(texts.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
            }
            // trim drops the space left when a later text is empty, so "Unplaced" followed by an
            // empty distance gives "Unplaced " and then "Unplaced".
            rows.add(texts.toString().trim());
        }
        return rows;
    }

    static List<String> stockistRows(ListView list) {
        return rows(list, R.id.stockist_name, R.id.stockist_distance);
    }

    static void click(ListView list, int position) {
        // The position also serves as the item id, and the looper is idled so the click's effects
        // are in place on return.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
