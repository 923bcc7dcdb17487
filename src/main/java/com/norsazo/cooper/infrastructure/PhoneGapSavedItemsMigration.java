/*
 * Copies the saved colours, schemes and products in the older app's SQLite file into the saved
 * items repository, then deletes that file. migrateSavedItems reads every row first, turning each
 * into a Saveable through toSaveable, and saves the ones not already present only after the
 * database is closed. A failure while reading logs and returns with the file left in place, so the
 * next call tries again.
 */
package com.norsazo.cooper.infrastructure;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.saveditems.Saveable;
import com.google.common.base.Splitter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Moves the items that the older (web view) version of the app saved into the saved items, once:
 * its SQLite file holds saved_items(type 'colour' | 'scheme' | 'product', colour_ids as a comma
 * list, product_code, saved as epoch milliseconds) and is deleted when its items have moved.
 * Items whose colours, scheme or product are no longer known are left behind.
 */
public class PhoneGapSavedItemsMigration {

    private static final String TAG = PhoneGapSavedItemsMigration.class.getSimpleName();

    private final File legacyDatabase;
    private final SavedItemsRepository savedItems;
    private final ColourDataRepository colours;

    @Inject
    public PhoneGapSavedItemsMigration(@Named("LegacySavedItemsDatabase") File legacyDatabase,
                                       SavedItemsRepository savedItems, ColourDataRepository colours) {
        this.legacyDatabase = legacyDatabase;
        this.savedItems = savedItems;
        this.colours = colours;
    }

    public void migrateSavedItems() {
        if (!legacyDatabase.exists()) {
            return;
        }
        // Rows are collected first so nothing is saved unless the whole table reads; a colour id
        // such as "x" throws from Integer.valueOf and stops the run here.
        List<Saveable> items = new ArrayList<>();
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(legacyDatabase.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.rawQuery("SELECT type, colour_ids, product_code FROM saved_items ORDER BY saved, rowid", null)) {
                while (cursor.moveToNext()) {
                    // A NULL colour_ids column becomes the empty string, which splits into no ids.
                    Saveable item = toSaveable(cursor.getString(0), cursor.isNull(1) ? "" : cursor.getString(1), cursor.getString(2));
                    if (item != null) {
                        items.add(item);
                    }
                }
            } finally {
                db.close();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "The older version's saved items could not be read", e);
            return;
        }
        for (Saveable item : items) {
            // The check lets a rerun after an interrupted save skip the items already copied.
            if (!savedItems.isItemSaved(item)) {
                savedItems.saveItem(item);
            }
        }
        // Deleting marks the migration done; SQLiteDatabase.deleteDatabase also removes the
        // journal files beside it.
        SQLiteDatabase.deleteDatabase(legacyDatabase);
    }

    private Saveable toSaveable(String type, String colourIds, String productCode) {
        List<Integer> ids = new ArrayList<>();
        // Pieces are trimmed and empty ones dropped: " 3, 7,," gives [3, 7].
        for (String id : Splitter.on(',').trimResults().omitEmptyStrings().split(colourIds)) {
            ids.add(Integer.valueOf(id));
        }
        if (!colours.hasColoursWithIds(ids)) {
            return null;
        }
        switch (type) {
            case "colour":
                // A colour row needs exactly one id, so a colour row holding "3,7" gives null.
                return ids.size() == 1 ? colours.getColourWithId(ids.get(0)) : null;
            case "scheme":
                return colours.getSchemeWithIds(ids);
            case "product":
                SavedItemsRepository.ProductWithColour product = new SavedItemsRepository.ProductWithColour(productCode);
                // A product with no colour ids gets Colour.NONE, and one with several keeps the
                // first.
                product.colour = ids.isEmpty() ? Colour.NONE : colours.getColourWithId(ids.get(0));
                return productCode == null ? null : product;
            default:
                return null;
        }
    }
}
