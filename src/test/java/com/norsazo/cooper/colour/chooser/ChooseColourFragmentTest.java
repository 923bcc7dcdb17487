/*
 * Walks the colour chooser on the home screen, checking screen titles and the colour ids of chip
 * rows. One path goes from a heritage collection through its grid to a colour's detail; the other
 * goes through the recent colours row after several details have been opened. After each detail
 * opened through ColourJourney.openDetail, two back presses return to the chooser before its rows
 * are read again.
 */
package com.norsazo.cooper.colour.chooser;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.R;
import com.norsazo.cooper.colour.ColourJourney;
import com.norsazo.cooper.colour.collection.SmallCollections;
import com.norsazo.cooper.views.CollectionLayoutView;
import com.norsazo.cooper.views.PaintColourView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseColourFragmentTest {

    @Test
    public void browsesAPaletteAndACollectionToTheirColours() throws Exception {
        HomeActivity home = ColourJourney.coloursTab();
        ColourJourney.openDetail(home, 1, 109);
        assertEquals("Poppy", home.getTitle().toString());

        home.onBackPressed();
        home.onBackPressed();
        ViewGroup heritage = ColourJourney.chooserRow(home, ChooseColourSectionCollection.class).findViewById(R.id.linear_layout);
        // the warm and the cool heritage colours
        assertEquals(2, heritage.getChildCount());
        heritage.getChildAt(0).performClick();
        SmallCollections.CollectionFragment collection = ColourJourney.current(home);
        assertEquals("Warm heritage", home.getTitle().toString());
        CollectionLayoutView grid = findGrid((ViewGroup) collection.getView());
        // The warm collection's grid holds 115, 117, 119 and 120 in that order, so clicking child
        // 1 opens 117, titled Ochre.
        assertEquals(List.of(115, 117, 119, 120), colourIds(grid));
        ColourJourney.click(grid.getChildAt(1));
        assertEquals("Ochre", home.getTitle().toString());
    }

    @Test
    public void recentColoursAreShownNewestFirstOnceEachAndOpenTheirDetail() throws Exception {
        HomeActivity home = ColourJourney.coloursTab();
        for (int colourId : new int[] {101, 109, 101}) {
            // Ids below 108 are looked up on palette 0 and the rest on palette 1, so 101 uses
            // palette 0 and 109 uses palette 1.
            ColourJourney.openDetail(home, colourId < 108 ? 0 : 1, colourId);
            home.onBackPressed();
            home.onBackPressed();
        }
        ViewGroup recent = ColourJourney.chooserRow(home, ChooseColourSectionRecentColours.class).findViewById(R.id.linear_layout);
        // Opening 101, 109 and then 101 again leaves 101 then 109: newest first, with the repeat
        // moved to the front rather than listed twice.
        assertEquals(List.of(101, 109), colourIds(recent));

        // Child 1 is 109, whose detail is titled Poppy.
        ColourJourney.click(recent.getChildAt(1));
        assertEquals("Poppy", home.getTitle().toString());
    }

    /**
     * Reads each chip's colour id in child order; every child must be a PaintColourView, or the
     * cast throws.
     */
    static List<Integer> colourIds(ViewGroup chips) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            ids.add(((PaintColourView) chips.getChildAt(i)).getColour().getId());
        }
        return ids;
    }

    /**
     * Depth-first search that checks each child before descending into it and returns the first
     * CollectionLayoutView found, or null when the tree holds none.
     */
    private static CollectionLayoutView findGrid(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof CollectionLayoutView) {
                return (CollectionLayoutView) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                CollectionLayoutView grid = findGrid((ViewGroup) group.getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }
}
