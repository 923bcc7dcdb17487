/*
 * Drives SavedItemsRepository under Robolectric over the bundled JSON colour data, a SavedItemsDB
 * in the app and a product repository whose language supplier always gives "en". The first test
 * saves one item of each kind plus a recent colour, then checks the newest-first order, each
 * item's fields, the flattened colour list and removal. The second test fills the recent-colour
 * list past twenty, and the third builds a legacy SQLite file and runs the migration twice. setUp
 * builds a new repository for each test, and passes it the same ColourDataRepository the test
 * holds in colours, which the second test relies on after loading extra colours into it.
 */
package com.norsazo.cooper.infrastructure.saveditems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.colour.ColourScheme;
import com.norsazo.cooper.infrastructure.AndroidAssetsAccessor;
import com.norsazo.cooper.infrastructure.JsonProductRepository;
import com.norsazo.cooper.infrastructure.PhoneGapSavedItemsMigration;
import com.norsazo.cooper.infrastructure.ProductsDatabase;
import com.norsazo.cooper.visualizer.DecorationColour;
import com.norsazo.saveditems.Saveable;
import com.google.common.collect.ImmutableList;
import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Saved items and recent colours, joined as InfrastructureModule joins them, over the bundled
 * colour data.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedItemsRepositoryTest {

    /**
     * app is kept for the migration test, which places the legacy file under its private
     * directory.
     */
    private Application app;
    private ColourDataRepository colours;
    private SavedItemsRepository repository;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The JSON readers and the repository both read the "json/" asset folder through this one
        // accessor.
        AndroidAssetsAccessor files = new AndroidAssetsAccessor(app, "json/");
        JsonFileAccess json = new JsonFileAccess(files);
        colours = new ColourDataRepository(json);
        repository = new SavedItemsRepository(files, new SavedItemsDB(app), colours,
                new JsonProductRepository(json, new ProductsDatabase(app), () -> "en"));
    }

    /**
     * Boxes the varargs into a List so the values compare by equals with the lists the repository
     * returns.
     */
    private List<Integer> ids(int... ids) {
        List<Integer> list = new ArrayList<>();
        for (int id : ids) {
            list.add(id);
        }
        return list;
    }

    @Test
    public void savesListsAndRemovesItemsNewestFirst() {
        Colour lagoon = colours.getColourWithId(110);
        ColourScheme calm = colours.getSchemeWithIds(ids(101, 103, 106));
        // The product code is set at construction, while colour and volume are plain fields set
        // afterwards.
        SavedItemsRepository.ProductWithColour matt = new SavedItemsRepository.ProductWithColour("P100");
        matt.colour = colours.getColourWithId(109);
        matt.volume = 5.0;
        repository.saveItem(lagoon);
        repository.saveItem(calm);
        repository.saveItem(matt);
        // The selection is saved from bare ids, unlike the scheme, which was looked up in the
        // colour data.
        repository.saveItem(new SavedItemsRepository.ColourSelection(ids(104, 105)));
        // The 40 by 20 bitmap becomes a thumbnail file, which is checked on disk below and is gone
        // after removal.
        repository.saveNewVisualization(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), null,
                ImmutableList.of(new DecorationColour(107, true, true), new DecorationColour(108, false, false)));
        // A recent colour goes to its own list, so it adds nothing to the five saved items and is
        // still there after removeAllItems.
        repository.saveRecentColour(lagoon);

        List<Saveable> saved = repository.getAllSavedItemsSortedByDate();
        assertEquals(5, saved.size());
        assertEquals(5, repository.getSavedItemsCount());
        // The list is newest first, so the visualization, saved last, is at index 0 and the first
        // saved colour is at index 4.
        SavedItemsRepository.Visualization visualization = (SavedItemsRepository.Visualization) saved.get(0);
        assertEquals(ids(107, 108), visualization.getColourIds());
        assertEquals(ImmutableList.of(true, false), visualization.getDarkModeStates());
        assertTrue(visualization.getThumbnailImageFile().exists());
        assertEquals(ids(104, 105), ((SavedItemsRepository.ColourSelection) saved.get(1)).colourSelection);
        SavedItemsRepository.ProductWithColour product = (SavedItemsRepository.ProductWithColour) saved.get(2);
        assertEquals("P100", product.productCode);
        assertEquals(109, product.colour.getId());
        assertEquals(5.0, product.volume, 0);
        assertTrue(repository.isItemSaved(product));
        assertEquals(calm.getCoordinatingColourIdsByRow(), ((ColourScheme) saved.get(3)).getCoordinatingColourIdsByRow());
        assertEquals(lagoon, saved.get(4));
        // The expected ids follow the items newest first: 107 from the visualization, 104 and 105
        // from the selection, 109 from the product, 101, 103 and 106 from the scheme, then 110,
        // with 108 not expected.
        assertEquals(ids(107, 104, 105, 109, 101, 103, 106, 110), idsOf(Saveables.getAllSavedColours(saved, colours)));

        // Removing the visualization deletes its thumbnail file as well.
        repository.removeItem(visualization);
        assertFalse(visualization.getThumbnailImageFile().exists());
        repository.removeItem(product);
        assertFalse(repository.isItemSaved(product));
        // Five saved items minus the two removed leaves three.
        assertEquals(3, repository.getAllSavedItemsSortedByDate().size());

        repository.removeAllItems();
        assertEquals(0, repository.getSavedItemsCount());
        // removeAllItems clears the saved items only, so the recent colour saved earlier is still
        // listed.
        assertEquals(ImmutableList.of(lagoon), repository.getRecentColoursSortedByDate());
    }

    @Test
    public void keepsTheTwentyMostRecentColoursOnceEach() throws Exception {
        // Builds a colour feed with ids 1 to 22, named c1 to c22, and empty palettes and moods, so
        // that 21 and 22 exist beyond the first twenty.
        StringBuilder data = new StringBuilder("{\"colours\":[");
        for (int id = 1; id <= 22; id++) {
            data.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"name\":\"c").append(id).append("\"}");
        }
        colours.updateColours(new JsonReader(new StringReader(data.append("],\"palettes\":[],\"moods\":[]}").toString())));

        for (int id = 1; id <= 20; id++) {
            repository.saveRecentColour(id);
        }
        // Saving 5 again moves it to the front instead of adding a second entry, so the size stays
        // at 20.
        repository.saveRecentColour(5);
        assertEquals(20, repository.getRecentColoursSortedByDate().size());
        assertEquals(5, repository.getRecentColoursSortedByDate().get(0).getId());

        // Each new colour past twenty pushes out the oldest. After 5 is saved again the list runs
        // 5, 20, 19 … 6, 4, 3, 2, 1; saving 21 drops 1 and saving 22 drops 2, which leaves 22, 21,
        // 5, 20 … 4, 3.
        repository.saveRecentColour(21);
        repository.saveRecentColour(22);
        List<Integer> recent = idsOf(repository.getRecentColoursSortedByDate());
        assertEquals(20, recent.size());
        assertEquals(ids(22, 21, 5, 20), recent.subList(0, 4));
        assertFalse(recent.contains(1));
        assertFalse(recent.contains(2));
        assertTrue(recent.contains(3));
    }

    @Test
    public void movesTheOlderVersionsSavedItemsInOnce() {
        // The legacy database sits under file__0 in the app's private "database" directory, and
        // the migration is handed this file directly.
        File legacy = new File(new File(app.getDir("database", Context.MODE_PRIVATE), "file__0"), "0000000000000001.db");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        // There are five legacy rows: a scheme, colour 102, a product with colour 110, a colour
        // with id 999, and a colour 110 that is also saved below.
        db.execSQL("CREATE TABLE saved_items (type TEXT, colour_ids TEXT, product_code TEXT, saved INTEGER)");
        db.execSQL("INSERT INTO saved_items VALUES ('scheme', '101,103,106', NULL, 200), ('colour', '102', NULL, 100), "
                + "('product', '110', 'P100', 300), ('colour', '999', NULL, 400), ('colour', '110', NULL, 500)");
        db.close();
        // This colour is saved before migrating, so the legacy row for 110 finds an existing item.
        repository.saveItem(colours.getColourWithId(110));

        PhoneGapSavedItemsMigration migration = new PhoneGapSavedItemsMigration(legacy, repository, colours);
        migration.migrateSavedItems();
        List<Saveable> saved = repository.getAllSavedItemsSortedByDate();
        // The four items are the three migrated rows plus the colour saved first, so the 999 row
        // and the repeated 110 row add nothing.
        assertEquals(4, saved.size());
        // The first three follow the legacy saved column from high to low: 300, then 200, then
        // 100.
        assertEquals("P100", ((SavedItemsRepository.ProductWithColour) saved.get(0)).productCode);
        assertEquals(110, ((SavedItemsRepository.ProductWithColour) saved.get(0)).colour.getId());
        assertEquals(ids(101, 103, 106), ((ColourScheme) saved.get(1)).getCoordinatingColourIdsByRow());
        assertEquals(102, ((Colour) saved.get(2)).getId());
        // The migration deletes the legacy file when it is done.
        assertFalse(legacy.exists());

        // With the file gone, a second run adds nothing and the count stays at four.
        migration.migrateSavedItems();
        assertEquals(4, repository.getSavedItemsCount());
    }

    /**
     * Pulls out the ids in list order, so order counts in every comparison that uses it.
     */
    private static List<Integer> idsOf(List<Colour> list) {
        List<Integer> ids = new ArrayList<>();
        for (Colour colour : list) {
            ids.add(colour.getId());
        }
        return ids;
    }
}
