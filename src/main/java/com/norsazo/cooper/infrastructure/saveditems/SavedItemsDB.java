/*
 * Stores saved items in SQLite as one saved_items row per item plus one saved_colour row per
 * colour, linked by item_id and ordered by colour_index. insertItem writes the parent and its
 * colour rows in one transaction. allItemsByDate joins the two tables and folds the per-colour
 * rows back into one SavedItem each. containsItem and deleteItem share a WHERE clause from
 * buildWhereForSavedItem that matches a stored item by its type, product code, file names and
 * exact colour list. RECENT_COLOUR items are left out of the bulk delete and the count.
 */
package com.norsazo.cooper.infrastructure.saveditems;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.norsazo.cooper.infrastructure.DatabaseUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SavedItemsDB {
    private static final String TAG = SavedItemsDB.class.getSimpleName();
    /**
     * Opened again on every call through getWritableDatabase or getReadableDatabase; no database
     * handle is kept between calls.
     */
    private final SavedItemsOpenHelper database;

    /**
     * colourIds, darkModeStates and usedForDecorationStates are parallel by index. Either state
     * list may be empty, which reads as all false; otherwise it must be at least as long as
     * colourIds, or get throws IndexOutOfBoundsException.
     */
    public static class SavedItem {
        public ItemType itemType;
        public final List<Integer> colourIds = new ArrayList<>();
        public final List<Boolean> darkModeStates = new ArrayList<>();
        public final List<Boolean> usedForDecorationStates = new ArrayList<>();
        public String productCode;
        /**
         * Boxed so that null is stored as SQL NULL and read back as null.
         */
        public Double volume;

        public String visFullsizeFilename;
        public String visThumbFilename;
        public String visPhotoDataFilename;

        public SavedItem (ItemType itemType) {
            this.itemType = itemType;
        }
    }

    /**
     * The ordinal is what item_type stores, so reordering or inserting constants changes the
     * meaning of rows already saved.
     */
    public enum ItemType {
        SAVED_COLOUR, SAVED_COLOUR_SCHEME, SAVED_COLOUR_SELECTION, SAVED_PRODUCT, RECENT_COLOUR, SAVED_VISUALIZATION;
        private static ImmutableList<ItemType> valuesList = ImmutableList.copyOf(ItemType.values());

        /**
         * An ordinal outside 0..5 throws IndexOutOfBoundsException.
         */
        public static ItemType valueFromOrdinal(int ordinal) {
            return valuesList.get(ordinal);
        }
    }

    public SavedItemsDB(Context context) {
        database = new SavedItemsOpenHelper(context);
    }

    public void insertItem(SavedItem item) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("item_type", item.itemType.ordinal());
            values.put("product_id", item.productCode);
            values.put("volume", item.volume);
            values.put("vis_fullsize_filename", item.visFullsizeFilename);
            values.put("vis_thumb_filename", item.visThumbFilename);
            values.put("vis_photo_data_filename", item.visPhotoDataFilename);
            // The returned row id becomes the item_id of every colour row written below.
            long itemId = db.insertOrThrow("saved_items", null, values);
            for (int index = 0; index < item.colourIds.size(); index++) {
                int colourId = item.colourIds.get(index);
                boolean darkModeState = false;
                boolean usedForDecoration = false;
                // An IndexOutOfBoundsException from a short state list is not an SQLException, so
                // it escapes the catch and the finally still rolls the transaction back.
                if (item.darkModeStates.size() > 0) {
                    darkModeState = item.darkModeStates.get(index);
                }
                if (item.usedForDecorationStates.size() > 0) {
                    usedForDecoration = item.usedForDecorationStates.get(index);
                }
                values = new ContentValues();
                values.put("item_id", itemId);
                values.put("colour_id", colourId);
                // The loop position is stored so allItemsByDate and the match clause can recover
                // the colour order.
                values.put("colour_index", index);
                values.put("dark_mode_state", darkModeState ? 1 : 0);
                values.put("used_for_decoration_state", usedForDecoration ? 1 : 0);
                db.insertOrThrow("saved_colour", null, values);
            }
            // Reached only if every insert succeeded; otherwise endTransaction rolls back both
            // tables.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // The error is logged and not rethrown, so the caller returns normally with nothing
            // written.
            Log.e(TAG, "Error saving item", e);
        } finally {
            db.endTransaction();
        }
    }

    public boolean containsItem(SavedItem item) {
        SQLiteDatabase db = database.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("saved_items");
        Cursor cursor = builder.query(db, new String[] {"item_id"}, buildWhereForSavedItem(item), null, null, null, null);
        try {
            // Any parent row passing the full match clause counts; duplicates still give true.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public void deleteItem(SavedItem item) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Removes only parent rows that pass the same match clause used by containsItem.
        db.delete("saved_items", buildWhereForSavedItem(item), null);
    }

    public List<SavedItem> allItemsByDate() {
        SQLiteDatabase db = database.getReadableDatabase();
        // The LEFT OUTER JOIN still yields one row, with NULL colour columns, for an item that has
        // no colours. Sorting by item_id and then colour_index groups each item's rows together in
        // colour order.
        Cursor cursor = db.query("saved_items LEFT OUTER JOIN saved_colour ON saved_items.item_id = saved_colour.item_id",
                new String[] {"saved_items.item_id", "item_type",
                        "product_id", "volume", "colour_index", "colour_id",
                        "dark_mode_state", "used_for_decoration_state",
                        "vis_fullsize_filename", "vis_thumb_filename",
                        "vis_photo_data_filename"},
                null, null, null, null, "saved_items.item_id ASC, colour_index ASC");
        try {
            // One row per colour; rows of the same item are merged in order of colour_index
            Map<Long, SavedItem> rows = Maps.newLinkedHashMap();
            // The LinkedHashMap keeps first-seen order, which is ascending item_id.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                long itemId = cursor.getLong(0);
                SavedItem item = rows.get(itemId);
                // Scalar columns are read only from an item's first row; its later rows only
                // append colour data. Column 4, colour_index, is never read, because order comes
                // from the ORDER BY.
                if (item == null) {
                    int itemType = cursor.getInt(1);
                    item = new SavedItem(ItemType.valueFromOrdinal(itemType));
                    if (!cursor.isNull(2)) {
                        item.productCode = cursor.getString(2);
                    }
                    if (!cursor.isNull(3)) {
                        item.volume = cursor.getDouble(3);
                    }
                    // These are NULL when the join found no colour rows, leaving all three lists
                    // empty.
                    if (!cursor.isNull(5)) {
                        item.colourIds.add(cursor.getInt(5));
                    }
                    if (!cursor.isNull(6)) {
                        item.darkModeStates.add(cursor.getInt(6) != 0);
                    }
                    if (!cursor.isNull(7)) {
                        item.usedForDecorationStates.add(cursor.getInt(7) != 0);
                    }
                    if (!cursor.isNull(8)) {
                        item.visFullsizeFilename = cursor.getString(8);
                    }
                    if (!cursor.isNull(9)) {
                        item.visThumbFilename = cursor.getString(9);
                    }
                    if (!cursor.isNull(10)) {
                        item.visPhotoDataFilename = cursor.getString(10);
                    }
                    rows.put(itemId, item);
                }
                else {
                    if (!cursor.isNull(5)) {
                        item.colourIds.add(cursor.getInt(5));
                    }
                    if (!cursor.isNull(6)) {
                        item.darkModeStates.add(cursor.getInt(6) != 0);
                    }
                    if (!cursor.isNull(7)) {
                        item.usedForDecorationStates.add(cursor.getInt(7) != 0);
                    }
                }
            }
            // Newest items first
            List<SavedItem> result = Lists.newArrayList(rows.values());
            // For stored ids 3, 5 and 9, the map holds 3, 5, 9 and the result is 9, 5, 3.
            Collections.reverse(result);
            // The list is immutable, but the SavedItem objects in it can still be changed.
            return ImmutableList.copyOf(result);
        } finally {
            cursor.close();
        }
    }

    /**
     * Volume plays no part in the match. The first subquery counts the candidate's colour rows
     * that equal one of the item's (colour, states, index) tuples. The second counts all of its
     * colour rows, and both counts must equal colourIds.size(). For example, with colours [7, 12],
     * a stored item with 7, 12 and 4 has 2 matching rows out of 3 and is rejected.
     */
    private String buildWhereForSavedItem(SavedItem item) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("saved_colour");
        // With no colours nothing is appended, so both subqueries count every colour row and each
        // must be 0.
        if (item.colourIds.size() > 0) {
            List<String> conditions = Lists.newArrayList();
            for (int index = 0; index < item.colourIds.size(); index++) {
                int colourId = item.colourIds.get(index);
                boolean darkModeState = false;
                boolean usedForDecorationState = false;
                if (item.darkModeStates.size() > 0) {
                    darkModeState = item.darkModeStates.get(index);
                }
                if (item.usedForDecorationStates.size() > 0) {
                    usedForDecorationState = item.usedForDecorationStates.get(index);
                }
                conditions.add("(colour_id = " + colourId +
                        " AND dark_mode_state = " + (darkModeState ? 1 : 0) +
                        " AND used_for_decoration_state = " + (usedForDecorationState ? 1 : 0) +
                        " AND colour_index = " + index + ")");
            }
            // buildQuery puts this appended clause in parentheses and ANDs it with the item_id
            // correlation, so the ORs stay grouped.
            builder.appendWhere(Joiner.on(" OR ").join(conditions));
        }
        // An item matches when all of its colours match and it has no other colours
        String subqueryMatchingColourCounts = builder.buildQuery(new String[] {"COUNT(*)"}, "item_id = saved_items.item_id", null, null, null, null);
        builder = new SQLiteQueryBuilder();
        builder.setTables("saved_colour");
        String subqueryColourCounts = builder.buildQuery(new String[] {"COUNT(*)"}, "item_id = saved_items.item_id", null, null, null, null);
        StringBuilder where = new StringBuilder();
        where.append("(" + subqueryMatchingColourCounts + ")").append(" = ").append(item.colourIds.size());
        where.append(" AND ").append("(" + subqueryColourCounts + ")").append(" = ").append(item.colourIds.size());
        // A NULL column never satisfies "=", so null fields need IS NULL. sqlEscapeString quotes
        // the value and escapes any single quotes in it.
        if (item.productCode == null) {
            where.append(" AND (product_id IS NULL)");
        }
        else {
            where.append(" AND (product_id = ").append(android.database.DatabaseUtils.sqlEscapeString(item.productCode)).append(")");
        }
        where.append(" AND (item_type = ").append(item.itemType.ordinal()).append(")");
        // Every file name is compared the same way, so an item with no visualization matches only
        // rows whose three file columns are all NULL.
        if (item.visFullsizeFilename == null) {
            where.append(" AND (vis_fullsize_filename IS NULL)");
        } else {
            where.append(" AND (vis_fullsize_filename = ").append(android.database.DatabaseUtils.sqlEscapeString(item.visFullsizeFilename)).append(")");
        }
        if (item.visThumbFilename == null) {
            where.append(" AND (vis_thumb_filename IS NULL)");
        } else {
            where.append(" AND (vis_thumb_filename = ").append(android.database.DatabaseUtils.sqlEscapeString(item.visThumbFilename)).append(")");
        }
        if (item.visPhotoDataFilename == null) {
            where.append(" AND (vis_photo_data_filename IS NULL)");
        } else {
            where.append(" AND (vis_photo_data_filename = ").append(android.database.DatabaseUtils.sqlEscapeString(item.visPhotoDataFilename)).append(")");
        }
        return where.toString();
    }

    public void deleteAllItems() {
        SQLiteDatabase db = database.getWritableDatabase();
        // RECENT_COLOUR rows survive; every other type is deleted.
        db.delete("saved_items", "NOT item_type=" + ItemType.RECENT_COLOUR.ordinal(), null);
    }

    public long getSavedItemsCount() {
        SQLiteDatabase db = database.getReadableDatabase();
        // This uses the same filter as deleteAllItems, so recent colours are not counted.
        return DatabaseUtils.queryNumEntries(db, "saved_items",
                "NOT item_type=" + ItemType.RECENT_COLOUR.ordinal());
    }
}
