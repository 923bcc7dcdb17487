package com.norsazo.cooper.stockist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Drives the stockist screens under Robolectric for the stockist tests. */
final class StockistScreens {

    private StockistScreens() {
    }

    /** The device's geocoder: the places known by each name. */
    @Implements(Geocoder.class)
    public static class Places {
        static final Map<String, List<Address>> BY_NAME = new HashMap<>();

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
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

    /** Launches the launcher activity and follows the activities it starts until home shows. */
    static HomeActivity start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (next != null) {
                Activity activity = launch(next);
                if (activity instanceof HomeActivity) {
                    return (HomeActivity) activity;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("The home screen didn't show");
    }

    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the home screen's stockists tab and returns the screen it shows. */
    static Fragment openStockistsTab(HomeActivity home) {
        ViewGroup tabs = home.findViewById(R.id.home_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (home.getString(R.string.title_tab_stockists).contentEquals(((TextView) tabs.getChildAt(i)).getText())) {
                tabs.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return current(home);
            }
        }
        throw new AssertionError("No stockists tab");
    }

    static Fragment current(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(
                activity instanceof HomeActivity ? R.id.home_content : android.R.id.content);
    }

    /** Runs the main thread's work, and waits for the background work's, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting; the last alert: " + alert());
            }
            Thread.sleep(20);
        }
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
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder texts = new StringBuilder();
            for (int id : textViews) {
                texts.append(texts.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(texts.toString().trim());
        }
        return rows;
    }

    static List<String> stockistRows(ListView list) {
        return rows(list, R.id.stockist_name, R.id.stockist_distance);
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
