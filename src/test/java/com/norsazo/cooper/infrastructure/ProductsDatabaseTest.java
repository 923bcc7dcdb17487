/*
 * Checks the product database schema: deleting a product removes its attribute, barcode and SKU
 * rows. Upgrading from the first schema keeps existing products and adds the newer tables and
 * columns. Upgrading from a version it does not know empties the database. The helpers write rows
 * straight to the tables, so these rules are tested at the SQL level.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductsDatabaseTest {

    /**
     * Counts every row in the table.
     */
    private static long count(SQLiteDatabase db, String table) {
        return android.database.DatabaseUtils.queryNumEntries(db, table);
    }

    /**
     * Writes a product row plus one English name attribute at index 0. It returns the generated
     * row id, which child rows use as product_id.
     */
    private static long insertProduct(SQLiteDatabase db, String code) {
        ContentValues product = new ContentValues();
        product.put("product_code", code);
        // insertOrThrow makes a rejected row fail the test instead of returning -1.
        long id = db.insertOrThrow("product", null, product);
        ContentValues attribute = new ContentValues();
        attribute.put("product_id", id);
        attribute.put("attribute_index", 0);
        attribute.put("attribute_language", "en");
        attribute.put("attribute_value", "Name of " + code);
        db.insertOrThrow("product_attribute", null, attribute);
        return id;
    }

    @Test
    public void deletingAProductDeletesItsAttributesBarcodesAndSkus() {
        SQLiteDatabase db = new ProductsDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        long id = insertProduct(db, "P1");
        insertProduct(db, "P2");
        ContentValues barcode = new ContentValues();
        barcode.put("product_id", id);
        barcode.put("barcode", "5010212345678");
        db.insertOrThrow("product_barcode", null, barcode);
        ContentValues sku = new ContentValues();
        sku.put("sku_item_id", "S1");
        sku.put("sku_name", "2.5L");
        sku.put("sku_quantity", 1);
        sku.put("sku_time_stamp", 0);
        sku.put("sku_colour_id", 7);
        sku.put("product_id", id);
        db.insertOrThrow("product_sku", null, sku);

        // P1 has a barcode and a SKU, and P2 has only its attribute, so the counts below show
        // which rows the delete took with it.
        db.delete("product", "product_code = ?", new String[] {"P1"});

        // One attribute remains, the one that belongs to P2.
        assertEquals(1, count(db, "product_attribute"));
        assertEquals(0, count(db, "product_barcode"));
        assertEquals(0, count(db, "product_sku"));
        // product_deleted reads 0 for a product that was never marked.
        try (Cursor c = db.rawQuery("SELECT product_deleted FROM product WHERE product_code = ?", new String[] {"P2"})) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void upgradingTheLaunchVersionKeepsProductsAndAddsBarcodesSkusAndLiveFields() {
        // A null path gives a separate in-memory database. The helper never creates its tables, so
        // only the tables made here exist before the upgrade.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // Only the two oldest tables exist, and product has neither live nor deleted columns.
        db.execSQL("CREATE TABLE product (product_id INTEGER PRIMARY KEY AUTOINCREMENT, product_code TEXT NOT NULL, UNIQUE (product_code))");
        db.execSQL("CREATE TABLE product_attribute (product_id INTEGER NOT NULL, attribute_index INTEGER NOT NULL,"
                + " attribute_language TEXT NOT NULL, attribute_value TEXT NOT NULL)");
        insertProduct(db, "OLD");

        // onUpgrade is called directly, from 2 to 6, on the hand-built tables.
        new ProductsDatabase(RuntimeEnvironment.getApplication()).onUpgrade(db, 2, 6);

        assertEquals(1, count(db, "product"));
        assertEquals(0, count(db, "product_barcode"));
        assertEquals(0, count(db, "product_sku"));
        try (Cursor c = db.rawQuery("SELECT product_live_start_time, product_deleted FROM product", null)) {
            assertTrue(c.moveToFirst());
            // Rows that existed before the upgrade get a null live start time and product_deleted
            // 0.
            assertTrue(c.isNull(0));
            assertEquals(0, c.getInt(1));
        }
    }

    @Test
    public void upgradingFromAnUnknownVersionRebuildsAnEmptyDatabase() {
        ProductsDatabase helper = new ProductsDatabase(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        insertProduct(db, "P1");

        // Version 1 has no upgrade path, so the tables are rebuilt and the P1 row is gone.
        helper.onUpgrade(db, 1, 6);

        assertEquals(0, count(db, "product"));
        assertEquals(0, count(db, "product_attribute"));
        // The helper reports its schema version as the string "6".
        assertEquals("6", ProductsDatabase.getDatabaseVersion());
    }
}
