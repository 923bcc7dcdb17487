/*
 * Opens the colour list for product P101 as a picker above an asking fragment and checks the order
 * and section headers of its rows. It then checks that tapping a row hands that colour's id back
 * to the asking fragment and records it as a recent colour.
 */
package com.norsazo.cooper.colour;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.base.ColourPicking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ColourListFragmentTest {

    /**
     * Stores the last id it receives so the test can read it.
     */
    public static class Asking extends Fragment implements ColourPicking.ColourPickingReceiver {
        int colourId;

        @Override
        public void receivedPickedColourId(int colourId) {
            this.colourId = colourId;
        }
    }

    @Test
    public void listsTheProductsColoursByRangeThenNameAndHandsThePickedOneBack() throws Exception {
        HomeActivity home = HomeScreen.start();
        Asking asking = new Asking();
        home.transitionToFragment(asking);
        // P101 comes in the standard colours only (the served data adds sea mist)
        ColourListFragment list = ColourListFragment.newInstance("P101");
        // Marks the list as one that returns the pick; asking is shown first, and the test expects
        // it to receive the pick.
        ColourPicking.setFragmentShouldProvideColourResult(list);
        home.transitionToFragment(list);
        ColourJourney.idle();

        StickyListHeadersListView rows = list.getListView();
        List<Integer> ids = new ArrayList<>();
        List<Long> headers = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ids.add(((Colour) rows.getAdapter().getItem(i)).getId());
            headers.add(rows.getAdapter().getHeaderId(i));
        }
        // Twelve colours: seven under header 0, then five under header 1.
        assertEquals(List.of(105, 106, 107, 102, 103, 104, 101, 110, 111, 109, 121, 108), ids);
        assertEquals(List.of(0L, 0L, 0L, 0L, 0L, 0L, 0L, 1L, 1L, 1L, 1L, 1L), headers);

        // Position 9 in the rows above holds id 109, the id the assertions expect.
        list.onItemClick(null, null, 9, 9);
        ColourJourney.idle();
        assertEquals(109, asking.colourId);
        assertEquals(109, list.savedItemsRepo.getRecentColoursSortedByDate().get(0).getId());
    }
}
