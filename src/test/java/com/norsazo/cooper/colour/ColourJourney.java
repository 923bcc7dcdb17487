package com.norsazo.cooper.colour;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.colour.chooser.ChooseColourSection;
import com.norsazo.cooper.colour.chooser.ChooseColourSectionPalettes;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The colour screens' paths from the app's start: the colours tab, its sections, and a palette
 * page's choice (the page's script is not run here, so its call to the app is made directly).
 */
public final class ColourJourney {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ColourJourney() {
    }

    public static HomeActivity coloursTab() throws Exception {
        HomeActivity home = HomeScreen.start();
        HomeScreen.openTab(home, R.string.title_tab_colours_bar);
        return home;
    }

    /** The fragment on top of the activity's frame, after pending transactions ran. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T current(FragmentActivity activity, int frameId) {
        // Idling first lets posted work commit its fragment transactions before they are run.
        idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        // The cast is unchecked: a wrong T fails at the caller's assignment with
        // ClassCastException.
        return (T) activity.getSupportFragmentManager().findFragmentById(frameId);
    }

    /** The home screen's fragment on top. */
    public static <T extends Fragment> T current(HomeActivity home) {
        return current(home, R.id.home_content);
    }

    public static void click(View view) {
        // performClick fires even on a hidden view, so visibility is asserted to keep a click that
        // users can't make from passing.
        assertTrue(view + " is shown", view.isShown());
        view.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the condition holds while the app's clock moves on with the wait, so delayed
     * work (Picasso's batches of loaded images) comes due.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There is a 20-second wall-clock limit. Each pass sleeps 20 ms of real time for
        // background threads and moves the main looper 20 ms for delayed work.
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The chooser's first row of the section type (actions, recent colours, palettes, collections),
     * as on the screen, or a fresh view of it below the screen's end.
     */
    public static View chooserRow(HomeActivity home, Class<? extends ChooseColourSection> section) {
        return chooserRow(current(home), section);
    }

    public static View chooserRow(Fragment chooser, Class<? extends ChooseColourSection> section) {
        ListView list = chooser.getView().findViewById(R.id.list_view);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (section.isInstance(list.getAdapter().getItem(position))) {
                // The index is relative to the first visible row. A row off the screen gives an
                // out-of-range index and null, and then a detached view is built.
                View shown = list.getChildAt(position - list.getFirstVisiblePosition());
                return shown != null ? shown : list.getAdapter().getView(position, null, list);
            }
        }
        // Only sections present in the adapter can be found.
        throw new AssertionError("The chooser shows no " + section.getSimpleName());
    }

    /** Taps the palette's icon in the chooser's palettes row (0 neutrals, 1 brights, 2 heritage). */
    public static ColourPaletteFragment openPalette(HomeActivity home, int paletteIndex) {
        ViewGroup icons = chooserRow(home, ChooseColourSectionPalettes.class).findViewById(R.id.linear_layout);
        icons.getChildAt(paletteIndex).performClick();
        return current(home);
    }

    /** The palette page's call when a colour on it is tapped. */
    public static void chooseOnPage(ColourPaletteFragment palette, int colourId) throws Exception {
        // The page's bridge object, as registered on the WebView under "jsInterface".
        Object page = shadowOf((WebView) palette.getView().findViewById(R.id.webView)).getJavascriptInterface("jsInterface");
        Method choose = page.getClass().getMethod("chooseColour", int.class);
        // The bridge's class may not be public, so the method is made accessible before it is
        // invoked.
        choose.setAccessible(true);
        choose.invoke(page, colourId);
        // Lets the app's response to the call, such as a fragment change, run.
        idle();
    }

    /** The colours tab, a palette, and the colour's detail from it. */
    public static ColourDetailFragment openDetail(HomeActivity home, int paletteIndex, int colourId) throws Exception {
        chooseOnPage(openPalette(home, paletteIndex), colourId);
        return current(home);
    }
}
