/*
 * Drives the colour detail screen the way a user reaches it, through the colours tab, a palette
 * and a colour id, and checks each of its buttons. These are the full-screen view, saving and
 * unsaving, sharing, finding products, ordering a tester and launching the visualizer. Each
 * activity the screen starts is taken from the Robolectric shadow and built with
 * HomeScreen.launch, and results are carried back by hand with receiveResult, one hop at a time.
 * shownText searches a view tree for a string resource, so a button's label can be checked
 * whatever the button's layout.
 */
package com.norsazo.cooper.colour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.colour.chooser.ChooseColourActivity;
import com.norsazo.cooper.colour.chooser.ChooseColourSectionPalettes;
import com.norsazo.cooper.ordertesters.OrderTestersActivity;
import com.norsazo.cooper.product.ProductListForColourFragment;
import com.norsazo.cooper.search.SearchActivity;
import com.norsazo.cooper.search.SearchTest;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.cooper.visualizer.LaunchingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ColourDetailFragmentTest {

    @Test
    public void showsTheColourFullScreenSavesItSharesItAndFindsItsProducts() throws Exception {
        HomeActivity home = ColourJourney.coloursTab();
        // Palette 1 and colour 109, which the title check below shows as Poppy.
        ColourDetailFragment detail = ColourJourney.openDetail(home, 1, 109);
        Colour poppy = detail.colourRepository.getColourWithId(109);
        assertEquals("Poppy", home.getTitle().toString());
        View view = detail.getView();

        ColourJourney.click(view.findViewById(R.id.paint_colour_view));
        Activity fullScreen = HomeScreen.launch(shadowOf(home).getNextStartedActivity()).get();
        // The test expects the full-screen activity's first content child to be the
        // PaintColourView showing the colour.
        PaintColourView shown = (PaintColourView) ((ViewGroup) fullScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(poppy, shown.getColour());
        shown.performClick();
        assertTrue(fullScreen.isFinishing());

        ColourJourney.click(view.findViewById(R.id.save_button));
        assertTrue(detail.savedItemsRepository.isItemSaved(poppy));
        assertTrue(shownText(view.findViewById(R.id.save_button), R.string.action_button_title_saved_colour));
        // A second click on the same button removes the colour again, and the label goes back to
        // the save string.
        ColourJourney.click(view.findViewById(R.id.save_button));
        assertFalse(detail.savedItemsRepository.isItemSaved(poppy));
        assertTrue(shownText(view.findViewById(R.id.save_button), R.string.action_button_title_save_colour));

        ColourJourney.click(view.findViewById(R.id.share_button));
        // The started activity is a chooser, and the send intent it wraps is read from its
        // EXTRA_INTENT extra.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Poppy 09YR 15/553"));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());

        ColourJourney.click(view.findViewById(R.id.find_products_button));
        assertTrue(ColourJourney.current(home) instanceof ProductListForColourFragment);
    }

    @Test
    public void ordersATesterOfTheColour() throws Exception {
        HomeActivity home = ColourJourney.coloursTab();
        ColourDetailFragment detail = ColourJourney.openDetail(home, 0, 103);

        ColourJourney.click(detail.getView().findViewById(R.id.order_button));
        // Waits through HomeScreen.idleUntil until an activity start is queued, and only then
        // reads it.
        HomeScreen.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(OrderTestersActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Ordering also puts the colour, id 103, first in the shopping basket.
        assertEquals(103, detail.shoppingBasket.getItems().get(0).getId());
    }

    @Test
    public void launchesTheVisualizerWithTheColour() throws Exception {
        HomeActivity home = ColourJourney.coloursTab();
        ColourDetailFragment detail = ColourJourney.openDetail(home, 2, 116);

        ColourJourney.click(detail.getView().findViewById(R.id.launch_button));
        Activity visualizer = HomeScreen.launch(shadowOf(home).getNextStartedActivity()).get();
        assertTrue(visualizer instanceof LaunchingActivity);
        ViewGroup colours = visualizer.findViewById(R.id.colour_scheme_view);
        // The visualizer is started with exactly one colour, the detail's 116.
        assertEquals(1, colours.getChildCount());
        PaintColourView chip = (PaintColourView) colours.getChildAt(0);
        assertEquals(116, chip.getColour().getId());

        // a tap on the colour picks another in its place; a cancelled pick keeps it
        ColourJourney.click(chip);
        // The chip asks for a colour with startActivityForResult, and its intent is kept so the
        // chooser's result can be handed back under it.
        Intent pick = shadowOf(visualizer).getNextStartedActivityForResult().intent;
        ChooseColourActivity chooser = (ChooseColourActivity) HomeScreen.launch(pick).get();
        ((ViewGroup) ColourJourney.chooserRow(ColourJourney.current(chooser, R.id.fragment_frame), ChooseColourSectionPalettes.class)
                .findViewById(R.id.linear_layout)).getChildAt(1).performClick();
        ColourJourney.chooseOnPage(ColourJourney.current(chooser, R.id.fragment_frame), 113);
        // Robolectric does not pass results between these activities, so the chooser's result code
        // and intent are delivered to the visualizer here.
        shadowOf(visualizer).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(113, chip.getColour().getId());
        ColourJourney.click(chip);
        // RESULT_CANCELED with a null intent is delivered directly, without opening a chooser.
        shadowOf(visualizer).receiveResult(shadowOf(visualizer).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(113, chip.getColour().getId());

        // the chooser's search looks for colours only, and the colour found takes the chip's place
        ColourJourney.click(chip);
        pick = shadowOf(visualizer).getNextStartedActivityForResult().intent;
        chooser = (ChooseColourActivity) HomeScreen.launch(pick).get();
        shadowOf(chooser).clickMenuItem(R.id.menu_search);
        Intent find = shadowOf(chooser).getNextStartedActivityForResult().intent;
        SearchActivity search = (SearchActivity) HomeScreen.launch(find).get();
        // The products box starts unchecked, and "lagoon" yields a single colour row.
        assertFalse(((CheckBox) search.findViewById(R.id.checkBox_search_products)).isChecked());
        assertEquals(List.of("Lagoon 90BG 31/337"), SearchTest.search(search, "lagoon"));
        ((StickyListHeadersListView) search.findViewById(R.id.list)).getWrappedList().performItemClick(null, 0, 0);
        // The result travels back in two hops, from the search to the chooser and then from the
        // chooser to the visualizer, so the chip ends on 110, the colour found.
        shadowOf(chooser).receiveResult(find, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        shadowOf(visualizer).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(110, chip.getColour().getId());
    }

    /** Whether the view shows the string somewhere in it. */
    static boolean shownText(View view, int stringRes) {
        if (view instanceof android.widget.TextView) {
            // contentEquals compares the label's characters whatever CharSequence type the
            // TextView holds.
            return view.getContext().getString(stringRes).contentEquals(((android.widget.TextView) view).getText());
        }
        // Searches the children depth-first, and the first match ends the search. A view that is
        // neither a TextView nor a ViewGroup counts as not showing the string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shownText(((ViewGroup) view).getChildAt(i), stringRes)) {
                    return true;
                }
            }
        }
        return false;
    }
}
