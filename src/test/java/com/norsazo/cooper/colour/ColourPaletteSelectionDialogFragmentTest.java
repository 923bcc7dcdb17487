/*
 * Shows the palette choice dialog for two palette ids with a fragment as its listener. It taps the
 * second palette and then the negative button, and checks that the listener heard the tapped id
 * followed by a cancel.
 */
package com.norsazo.cooper.colour;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColourPaletteSelectionDialogFragmentTest {

    public static class Asking extends Fragment implements ColourPaletteSelectionDialogFragment.ColourPaletteSelectionListener {
        /**
         * Calls are appended in order, so one list checks both what was heard and in what order.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onPaletteIdSelected(String paletteId) {
            heard.add(paletteId);
        }

        @Override
        public void onCancelPaletteSelection() {
            heard.add("cancelled");
        }
    }

    @Test
    public void tellsTheAskingScreenWhichPaletteWasTappedOrThatItWasCancelled() throws Exception {
        HomeActivity home = HomeScreen.home();
        Asking asking = new Asking();
        // Added without a view and committed at once, so the fragment is attached before the
        // dialog is given it as listener.
        home.getSupportFragmentManager().beginTransaction().add(asking, "asking").commitNow();
        ColourPaletteSelectionDialogFragment dialog = ColourPaletteSelectionDialogFragment.newInstance(List.of("neutrals", "heritage"), asking);
        dialog.show(home.getSupportFragmentManager(), "palettes");
        ColourJourney.idle();

        ViewGroup palettes = dialog.getDialog().findViewById(R.id.palette_layout);
        // One child per palette id passed in, so child 1 is "heritage".
        assertEquals(2, palettes.getChildCount());
        palettes.getChildAt(1).performClick();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ColourJourney.idle();
        assertEquals(List.of("heritage", "cancelled"), asking.heard);
    }
}
