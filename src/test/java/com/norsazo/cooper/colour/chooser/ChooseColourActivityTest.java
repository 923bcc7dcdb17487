/*
 * Covers the chooser activity's result contract. The first test starts it for a result from the
 * home screen with the choose action, picks 113 from the second palette, and checks three things:
 * the activity finishes with RESULT_OK, the result carries 113, and 113 now leads the recent
 * colours ahead of 109. The second test checks that the remove menu item hands back -1. It also
 * checks that a chooser launched with false and without the action only closes, with
 * RESULT_CANCELED, when a colour is picked.
 */
package com.norsazo.cooper.colour.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.Extras;
import com.norsazo.cooper.colour.ColourJourney;
import com.norsazo.cooper.colour.ColourPaletteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ChooseColourActivityTest {

    /**
     * Set on the intent so the chooser answers with a result; the second half of the second test
     * leaves it off to see the other behaviour.
     */
    private static final String CHOOSE_COLOUR = "com.norsazo.actions.CHOOSE_COLOUR";

    @Test
    public void handsThePickedColourBackToTheScreenThatAskedAndKeepsItAsRecent() throws Exception {
        HomeActivity home = ColourJourney.coloursTab();
        // Opening colour 109's detail records it as recent, which is why the recent row below
        // holds exactly one chip.
        ColourJourney.openDetail(home, 1, 109);
        home.startActivityForResult(ChooseColourActivity.createIntent(home, false).setAction(CHOOSE_COLOUR), 7);
        // Robolectric only records an activity started for a result, so the recorded intent is
        // launched here to get a running chooser.
        ChooseColourActivity chooser = (ChooseColourActivity) HomeScreen.launch(shadowOf(home).getNextStartedActivityForResult().intent).get();
        ChooseColourFragment chooseColour = ColourJourney.current(chooser, R.id.fragment_frame);
        ViewGroup recent = ColourJourney.chooserRow(chooseColour, ChooseColourSectionRecentColours.class).findViewById(R.id.linear_layout);
        assertEquals(1, recent.getChildCount());

        ViewGroup palettes = ColourJourney.chooserRow(chooseColour, ChooseColourSectionPalettes.class).findViewById(R.id.linear_layout);
        // Child 1 of the palettes row opens the second palette, on whose page colour 113 is then
        // chosen.
        palettes.getChildAt(1).performClick();
        ColourJourney.chooseOnPage(ColourJourney.<ColourPaletteFragment>current(chooser, R.id.fragment_frame), 113);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(113, Extras.colourIdFromResult(shadowOf(chooser).getResultIntent()));
        // Recent colours are sorted newest first, so the fresh pick 113 comes before 109 from the
        // detail opened earlier.
        assertEquals(113, chooseColour.savedItemsRepo.getRecentColoursSortedByDate().get(0).getId());
        assertEquals(109, chooseColour.savedItemsRepo.getRecentColoursSortedByDate().get(1).getId());
    }

    @Test
    public void removingTheColourHandsBackNoneAndWithoutTheActionAPickOnlyCloses() throws Exception {
        HomeScreen.installContentProviders();
        // Launched with true and the action, this chooser shows the remove item in its menu.
        ChooseColourActivity refining = (ChooseColourActivity) HomeScreen.launch(
                ChooseColourActivity.createIntent(RuntimeEnvironment.getApplication(), true).setAction(CHOOSE_COLOUR)).get();
        Menu menu = optionsMenu(refining);
        assertTrue(menu.findItem(R.id.menu_remove_colour).isVisible());
        refining.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_remove_colour));
        // Removing the colour hands back -1 as the colour id, meaning no colour.
        assertEquals(-1, Extras.colourIdFromResult(shadowOf(refining).getResultIntent()));

        ChooseColourActivity notAsked = (ChooseColourActivity) HomeScreen.launch(
                ChooseColourActivity.createIntent(RuntimeEnvironment.getApplication(), false)).get();
        assertFalse(optionsMenu(notAsked).findItem(R.id.menu_remove_colour).isVisible());
        ChooseColourFragment chooseColour = ColourJourney.current(notAsked, R.id.fragment_frame);
        // Calls the pick handler directly with 109; without the action, the chooser finishes with
        // RESULT_CANCELED instead of returning the id.
        chooseColour.onColourPickedWithId(109);
        assertTrue(notAsked.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(notAsked).getResultCode());
    }

    /** The options menu as the action bar makes it: the activity's entries and its fragments'. */
    private static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // The panel is created and then prepared, as the action bar does, so visibility set at
        // either stage shows in the returned menu.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }
}
