package com.norsazo.cooper.infrastructure.saveditems;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved items database: one saved_items row per item (item_type is SavedItemsDB.ItemType's
 * ordinal; rising item ids give the order of saving) and its colours in saved_colour, removed with
 * their item.
 */
public class SavedItemsOpenHelper extends SQLiteOpenHelper {

    public SavedItemsOpenHelper(Context context) {
        super(context, "saved_items.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps item ids rising and never reuses the id of a deleted row, which the
        // order of saving relies on.
        db.execSQL("CREATE TABLE saved_items (item_id INTEGER PRIMARY KEY AUTOINCREMENT, item_type INTEGER NOT NULL, "
                + "product_id TEXT, volume REAL, vis_fullsize_filename TEXT, vis_thumb_filename TEXT, vis_photo_data_filename TEXT)");
        db.execSQL("CREATE TABLE saved_colour (item_id INTEGER NOT NULL, colour_id INTEGER NOT NULL, colour_index INTEGER NOT NULL, "
                + "dark_mode_state INTEGER NOT NULL DEFAULT 0, used_for_decoration_state INTEGER NOT NULL DEFAULT 0)");
        // The delete trigger and the per-item lookups find colours by item_id.
        db.execSQL("CREATE INDEX saved_colour_item ON saved_colour (item_id)");
        // Deleting an item row also removes its colours, so only saved_items needs deleting.
        db.execSQL("CREATE TRIGGER saved_items_delete AFTER DELETE ON saved_items "
                + "BEGIN DELETE FROM saved_colour WHERE item_id = OLD.item_id; END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
