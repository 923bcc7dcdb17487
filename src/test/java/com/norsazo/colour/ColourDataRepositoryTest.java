/*
 * Runs ColourDataRepository and CollectionsRepository against the JSON colour data in the app's
 * json/ assets, read through Robolectric. One test covers nearest-colour search by RGB and lookups
 * by code, name and id. The other covers schemes, palette ids, mood filters and collections.
 * Misses come back as the shared Colour.NONE or Collection.NONE objects, or as null for schemes,
 * so the tests check them with assertSame or assertNull.
 */
package com.norsazo.colour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.colour.collection.Collection;
import com.norsazo.colour.collection.CollectionsRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.AndroidAssetsAccessor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The colour store's queries over the bundled colour data. */
@RunWith(RobolectricTestRunner.class)
public class ColourDataRepositoryTest {

    /**
     * Reads the colour data through the same JsonFileAccess and asset reader the app uses, with
     * paths under json/.
     */
    private final ColourDataRepository colours = new ColourDataRepository(
            new JsonFileAccess(new AndroidAssetsAccessor(RuntimeEnvironment.getApplication(), "json/")));

    @Test
    public void findsColours() {
        // Asks for the 3 colours nearest to RGB 200, 45, 40; the nearest comes first.
        List<Colour> closest = colours.getClosestColoursForRGB(200, 45, 40, 3);
        assertEquals(3, closest.size());
        assertEquals(109, closest.get(0).getId());
        List<Colour> all = colours.getClosestColoursForRGB(60, 60, 60, 22);
        assertEquals(105, all.get(0).getId());
        // With a count of 22, the entry at index 21 is Colour.NONE rather than a real colour.
        assertSame(Colour.NONE, all.get(21));

        // The lookup by code finds the same colour, id 109, as the nearest match to 200, 45, 40
        // above.
        assertEquals(109, colours.getColourWithCode("09yr 15/553").getId());
        assertEquals(116, colours.getColourWithName("Library_Green").getId());
        assertSame(Colour.NONE, colours.getColourWithId(999));
        // One unknown id, 999, is enough to make hasColoursWithIds false.
        assertEquals(false, colours.hasColoursWithIds(ImmutableList.of(101, 999)));
    }

    @Test
    public void findsSchemesPalettesAndCollections() {
        assertEquals(2, colours.getSchemesForColourId(109).size());
        assertEquals(ColourScheme.SchemeType.STRIPE_CARD, colours.getSchemesForColourId(109).get(1).getSchemeType());
        assertEquals("bold", colours.getSchemeWithIds(ImmutableList.of(109, 105, 102)).getName());
        // The scheme is found with its ids in the order 109, 105, 102; the same ids in another
        // order give null.
        assertNull(colours.getSchemeWithIds(ImmutableList.of(102, 105, 109)));

        String[] mainPalettes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.mainPaletteKeys);
        assertEquals(ImmutableList.of("neutrals", "brights", "heritage"), colours.getPaletteIds(mainPalettes));
        // A key with no palette is dropped from the result.
        assertEquals(ImmutableList.of("heritage"), colours.getPaletteIds(new String[] {"heritage", "unknown"}));
        assertEquals(ImmutableSet.of("brights", "heritage"),
                colours.getPaletteIdsContainingAvailabilityGroups(ImmutableSet.of("premium", "heritage")));
        assertEquals(ImmutableList.of(""), colours.getMoodFilterNames());

        // CollectionsRepository is built on the same colour repository, and an unknown name gives
        // Collection.NONE.
        CollectionsRepository collections = new CollectionsRepository(colours);
        assertEquals(2, collections.getCollections().size());
        assertEquals(3, collections.findCollectionWithName("trends_sea").getColourArrangement().getColumns());
        assertSame(Collection.NONE, collections.findCollectionWithName("unknown"));
    }
}
