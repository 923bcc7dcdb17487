/*
 * Covers the colour schemes screens reached from a colour's detail: opening a hand-picked scheme,
 * saving it and opening one of its colours, and building a scheme from the stripe cards. schemesOf
 * walks to the list in the schemes screen's child frame, and the other helpers drive and read that
 * list and the stripe cards, idling the main looper after each action. On the stripe screen a
 * touch fills the current well, the focus moves on to an empty well, and a well emptied by removal
 * is left out of the scheme made on continue.
 */
package com.norsazo.cooper.colour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.cooper.views.StripeCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColourSchemesTest {

    private static ColourSchemesListFragment schemesOf(HomeActivity home, int paletteIndex, int colourId) throws Exception {
        ColourDetailFragment detail = ColourJourney.openDetail(home, paletteIndex, colourId);
        ColourJourney.click(detail.getView().findViewById(R.id.find_colour_schemes_button));
        ColourSchemesFragment schemes = ColourJourney.current(home);
        // The list is a child fragment of the schemes screen, so it is found through the child
        // fragment manager.
        return (ColourSchemesListFragment) schemes.getChildFragmentManager().findFragmentById(R.id.coordinating_colours_frame);
    }

    private static void tapRow(ColourSchemesListFragment list, int position) {
        ListView rows = list.getListView();
        // A fresh row view is built for the click, so rows below the visible area can be tapped
        // too; the position also serves as the row id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        ColourJourney.idle();
    }

    private static List<Integer> chipIds(ViewGroup chips) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            ids.add(((PaintColourView) chips.getChildAt(i)).getColour().getId());
        }
        return ids;
    }

    @Test
    public void opensAHandPickedSchemeOfTheColourSavesItAndOpensOneOfItsColours() throws Exception {
        HomeActivity home = ColourJourney.coloursTab();
        ColourSchemesListFragment list = schemesOf(home, 0, 101);
        // a title row, then the colour's two schemes
        assertEquals(3, list.getListAdapter().getCount());

        tapRow(list, 1);
        ColourSchemeDetailFragment scheme = ColourJourney.current(home);
        ViewGroup chips = scheme.getView().findViewById(R.id.colour_scheme_view);
        // Row 1, the first scheme after the title row, holds 101, 103 and 106.
        assertEquals(List.of(101, 103, 106), chipIds(chips));
        ColourJourney.click(scheme.getView().findViewById(R.id.save_button));
        // The saved scheme is looked up by the same three ids.
        assertTrue(scheme.savedItemsRepository.isItemSaved(scheme.colourRepository.getSchemeWithIds(List.of(101, 103, 106))));

        // Chip 2 is colour 106, whose detail is titled Linen.
        ColourJourney.click(chips.getChildAt(2));
        assertEquals("Linen", home.getTitle().toString());
    }

    @Test
    public void makesASchemeFromTwoColoursPickedOnTheStripeCards() throws Exception {
        HomeActivity home = ColourJourney.coloursTab();
        ColourSchemesListFragment list = schemesOf(home, 1, 109);
        // hand-picked: a title and "bold"; stripe cards: a title and "warm_stripes"
        tapRow(list, 3);
        StripeSchemeFragment stripes = ColourJourney.current(home);
        ViewGroup cards = stripes.getView().findViewById(R.id.stripeCardLayout);
        assertEquals(2, cards.getChildCount());

        // Card 1 chip 1 fills the first well with 117, then card 0 chip 3 fills the second well
        // with 101.
        touchChip((StripeCardView) cards.getChildAt(1), 1);
        touchChip((StripeCardView) cards.getChildAt(0), 3);
        assertEquals(117, chipColour(stripes, R.id.firstCustomColourChip).getId());
        assertEquals(101, chipColour(stripes, R.id.secondCustomColourChip).getId());

        ColourJourney.click(stripes.getView().findViewById(R.id.continueButton));
        ColourSchemeDetailFragment scheme = ColourJourney.current(home);
        // The scheme is the detail's colour, 109, followed by the two wells in order.
        assertEquals(List.of(109, 117, 101), chipIds(scheme.getView().findViewById(R.id.colour_scheme_view)));
    }

    @Test
    public void aTouchFillsTheCurrentWellMovesOnToAnEmptyOneAndARemovedColourLeavesTheScheme() throws Exception {
        HomeActivity home = HomeScreen.home();
        // Started directly with base colour 109 and two cards of four colour ids each.
        home.transitionToFragment(StripeSchemeFragment.newInstance(109, List.of(List.of(109, 108, 106, 101), List.of(113, 117, 119, 120))));
        StripeSchemeFragment stripes = ColourJourney.current(home);
        View view = stripes.getView();
        ViewGroup cards = view.findViewById(R.id.stripeCardLayout);
        // Continue starts invisible, before any well is filled.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.continueButton).getVisibility());

        touchChip((StripeCardView) cards.getChildAt(0), 1);
        // 108 from card 0 goes to the first well; the focus has then moved to the empty second
        // well, which takes 113.
        touchChip((StripeCardView) cards.getChildAt(1), 0);
        assertEquals(108, chipColour(stripes, R.id.firstCustomColourChip).getId());
        assertEquals(113, chipColour(stripes, R.id.secondCustomColourChip).getId());

        // with both wells filled, the chosen well keeps the focus
        ColourJourney.click(view.findViewById(R.id.firstCustomColourLayout));
        touchChip((StripeCardView) cards.getChildAt(1), 2);
        // Both touches go to the focused first well, so 119 is replaced by 120 and the second well
        // keeps 113.
        touchChip((StripeCardView) cards.getChildAt(1), 3);
        assertEquals(120, chipColour(stripes, R.id.firstCustomColourChip).getId());
        assertEquals(113, chipColour(stripes, R.id.secondCustomColourChip).getId());

        // removing: the stripes don't answer while the well's colour is being removed
        ColourJourney.click(view.findViewById(R.id.firstChipRemove));
        assertEquals(View.VISIBLE, view.findViewById(R.id.overlay_view).getVisibility());
        // This touch of 109 while the overlay is up must change nothing.
        touchChip((StripeCardView) cards.getChildAt(0), 0);
        // The delete item is found in the window's decor view, not in the fragment's view.
        ColourJourney.click(home.getWindow().getDecorView().findViewById(R.id.menu_delete));
        assertEquals(Colour.NONE, chipColour(stripes, R.id.firstCustomColourChip));
        assertEquals(View.GONE, view.findViewById(R.id.overlay_view).getVisibility());

        ColourJourney.click(view.findViewById(R.id.continueButton));
        ColourSchemeDetailFragment scheme = ColourJourney.current(home);
        // The emptied first well is left out, leaving the base colour and the second well's 113.
        assertEquals(List.of(109, 113), chipIds(scheme.getView().findViewById(R.id.colour_scheme_view)));
    }

    /** Touches the middle of the card's chip. */
    static void touchChip(StripeCardView card, int index) {
        android.graphics.Rect chip = card.getRectOfChipAtIndex(index);
        // Only a down event at the chip's exact centre is sent.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chip.exactCenterX(), chip.exactCenterY(), 0));
        ColourJourney.idle();
    }

    static Colour chipColour(StripeSchemeFragment stripes, int chipId) {
        View chip = stripes.getView().findViewById(chipId);
        // A chip that is not visible counts as an empty well, Colour.NONE.
        return chip.getVisibility() == View.VISIBLE ? ((PaintColourView) chip).getColour() : Colour.NONE;
    }
}
