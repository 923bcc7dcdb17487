package com.norsazo.cooper.infrastructure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Helper to manage the SQLite database for storing product information.
 */
public class ProductsDatabase extends SQLiteOpenHelper {

	/**
	 * Database version numbers
	 */
	private static final int VER_LAUNCH = 2;
	private static final int VER_BARCODES = 3;
	private static final int VER_INACTIVE_PRODUCTS = 4;
	private static final int VER_PRODUCT_SKU = 5;
	private static final int VER_SKU_MINUS_BRAND = 6;

	/**
	 * The database is versioned to allow for incremental changes to the model.
	 * When updating the model, increment the version and write appropriate migration logic in
	 * the onUpgrade() method.
	 */
	private static final int DATABASE_VERSION = VER_SKU_MINUS_BRAND;

	public static String getDatabaseVersion() {
		return String.valueOf(DATABASE_VERSION);
	}

	/**
	 * Changing the name starts a new empty database rather than upgrading the existing one.
	 */
	private static final String DATABASE_NAME = "products.db";

	public ProductsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Schema to represent products and their attributes in SQL.
	 * Products and attributes are stored in separate tables to avoid the need to know the set
	 * of possible attributes before creating the tables.
	 * A trigger exists to ensure that all of the attributes related to a deleted product are
	 * themselves deleted.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The unique product code stops the same product being inserted twice.
		final String sqlCreateProduct =
						"CREATE TABLE " + Tables.PRODUCT + " ("
								+ ProductColumns.PRODUCT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ ProductColumns.PRODUCT_CODE + " TEXT NOT NULL,"
								+ "UNIQUE (" + ProductColumns.PRODUCT_CODE + ")"
								+ ")";
		db.execSQL(sqlCreateProduct);

		final String sqlCreateProductCodeCodeIndex =
						"CREATE INDEX " + ProductColumns.PRODUCT_CODE + "_index ON " +
								Tables.PRODUCT + "(" + ProductColumns.PRODUCT_CODE + ")";
		db.execSQL(sqlCreateProductCodeCodeIndex);

		final String sqlCreateProductAttribute =
						"CREATE TABLE " + Tables.PRODUCT_ATTRIBUTE + " ("
								+ ProductColumns.PRODUCT_ID + " INTEGER NOT NULL " + References.PRODUCT_ID + ","
								+ ProductAttributeColumns.ATTRIBUTE_INDEX + " INTEGER NOT NULL,"
								+ ProductAttributeColumns.ATTRIBUTE_LANGUAGE + " TEXT NOT NULL,"
								+ ProductAttributeColumns.ATTRIBUTE_VALUE + " TEXT NOT NULL,"
								+ "UNIQUE (" + ProductColumns.PRODUCT_ID + ","
								+ ProductAttributeColumns.ATTRIBUTE_INDEX + ","
								+ ProductAttributeColumns.ATTRIBUTE_LANGUAGE + ")"
								+ ")";
		db.execSQL(sqlCreateProductAttribute);

		final String sqlCreateProductAttributeIndex = "CREATE INDEX "
						+ Tables.PRODUCT_ATTRIBUTE + "_index ON " + Tables.PRODUCT_ATTRIBUTE + "("
						+ ProductColumns.PRODUCT_ID + ","
						+ ProductAttributeColumns.ATTRIBUTE_LANGUAGE + ")";
		db.execSQL(sqlCreateProductAttributeIndex);

		// SQLite does not enforce REFERENCES unless foreign keys are turned on, so these triggers
		// are what remove child rows when a product is deleted.
		final String sqlProductProductAttributesDeleteTrigger =
						"CREATE TRIGGER " + Triggers.PRODUCT_PRODUCT_ATTRIBUTE_DELETE + " AFTER DELETE ON " + Tables.PRODUCT + " BEGIN "
								+ "DELETE FROM " + Tables.PRODUCT_ATTRIBUTE + " WHERE " + "" + Tables.PRODUCT_ATTRIBUTE
								+ "." + ProductColumns.PRODUCT_ID + "=old." + ProductColumns.PRODUCT_ID + ";" +
								" END;";
		db.execSQL(sqlProductProductAttributesDeleteTrigger);
		// onCreate ends at the same schema the upgrade steps build: barcodes, SKUs and live
		// fields.
		createBarcodeTable(db);
		createProductSkuTable(db);
		addLiveFieldsToProductsTable(db);
	}

	/**
	 * Defines the product SKU table
	 */
	private void createProductSkuTable(SQLiteDatabase db) {
		final String sqlCreateProductSku =
						"CREATE TABLE " + Tables.PRODUCT_SKU + "("
								+ ProductSkuColumns.SKU_ITEM_ID + " TEXT NOT NULL,"
								+ ProductSkuColumns.SKU_NAME + " TEXT NOT NULL,"
								+ ProductSkuColumns.SKU_PACKSIZE + " TEXT,"
								+ ProductSkuColumns.SKU_COLOUR_GROUP + " TEXT,"
								+ ProductSkuColumns.SKU_PRICE_EX_VAT + " TEXT,"
								+ ProductSkuColumns.SKU_PRICE_INC_VAT + " TEXT,"
								+ ProductSkuColumns.SKU_QUANTITY + " INTEGER NOT NULL,"
								+ ProductSkuColumns.SKU_TIME_STAMP + " INTEGER NOT NULL,"
								+ ProductSkuColumns.SKU_COLOUR_ID + " INTEGER NOT NULL,"
								+ ProductColumns.PRODUCT_ID + " INTEGER NOT NULL " + References.PRODUCT_ID + ","
								+ "UNIQUE (" + ProductSkuColumns.SKU_ITEM_ID + ", " + ProductSkuColumns.SKU_COLOUR_ID + ")"
								+ ")";
		db.execSQL(sqlCreateProductSku);

		final String sqlCreateProductSkuIndex =
						"CREATE INDEX " + Tables.PRODUCT_SKU + "_index ON "
								+ Tables.PRODUCT_SKU + "(" + ProductColumns.PRODUCT_ID + ")";
		db.execSQL(sqlCreateProductSkuIndex);

		final String sqlCreateProductSkuDeleteTrigger =
						"CREATE TRIGGER " + Triggers.PRODUCT_PRODUCT_SKU_DELETE + " AFTER DELETE ON " + Tables.PRODUCT + " BEGIN "
								+ "DELETE FROM " + Tables.PRODUCT_SKU + " WHERE " + "" + Tables.PRODUCT_SKU
								+ "." + ProductColumns.PRODUCT_ID + "=old." + ProductColumns.PRODUCT_ID + ";" +
								" END;";
		db.execSQL(sqlCreateProductSkuDeleteTrigger);
	}

	/**
	 * Swallows failures so drops of objects that do not exist yet do not abort the upgrade.
	 */
	private void execSQL(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		}
		catch (Exception ex) {
			Log.d(TAG, ex.getMessage());
		}
	}

	private void dropProductSkuTable(SQLiteDatabase db) {
		execSQL(db, "DROP TRIGGER " + Triggers.PRODUCT_PRODUCT_SKU_DELETE);
		execSQL(db, "DROP INDEX " + Tables.PRODUCT_SKU + "_index");
		execSQL(db, "DROP TABLE " + Tables.PRODUCT_SKU);
	}

	/**
	 * Defines the barcode table.
	 */
	private void createBarcodeTable(SQLiteDatabase db) {
		final String sqlCreateProductBarcode =
						"CREATE TABLE " + Tables.PRODUCT_BARCODE + " ("
								+ ProductColumns.PRODUCT_ID + " INTEGER NOT NULL " + References.PRODUCT_ID + ","
								+ ProductBarcodeColumns.BARCODE + " TEXT NOT NULL,"
								+ "UNIQUE (" + ProductColumns.PRODUCT_ID + ","
								+ ProductBarcodeColumns.BARCODE + ") ON CONFLICT REPLACE"
								+ ")";
		db.execSQL(sqlCreateProductBarcode);

		final String sqlCreateProductBarcodeIndex = "CREATE INDEX "
						+ Tables.PRODUCT_BARCODE + "_index ON " + Tables.PRODUCT_BARCODE + "("
						+ ProductBarcodeColumns.BARCODE + ")";
		db.execSQL(sqlCreateProductBarcodeIndex);

		final String sqlProductProductBarcodesDeleteTrigger =
						"CREATE TRIGGER " + Triggers.PRODUCT_PRODUCT_BARCODE_DELETE + " AFTER DELETE ON " + Tables.PRODUCT + " BEGIN "
								+ "DELETE FROM " + Tables.PRODUCT_BARCODE + " WHERE " + "" + Tables.PRODUCT_BARCODE
								+ "." + ProductColumns.PRODUCT_ID + "=old." + ProductColumns.PRODUCT_ID + ";" +
								" END;";
		db.execSQL(sqlProductProductBarcodesDeleteTrigger);
	}

	/**
	 * Appends some fields to the Products table, for managing when products should be 'live', and indicating when products are deleted.
	 * Note that the default value for PRODUCT_DELETED is 0 to indicate "false", and this must be specified as the table already exists.
	 */
	private void addLiveFieldsToProductsTable(SQLiteDatabase db) {
		// These ALTERs fail if the columns already exist, so this may run only once per table.
		db.execSQL("ALTER TABLE " + Tables.PRODUCT + " ADD " + ProductColumns.PRODUCT_LIVE_START_TIME + " INTEGER;");
		db.execSQL("ALTER TABLE " + Tables.PRODUCT + " ADD " + ProductColumns.PRODUCT_LIVE_END_TIME + " INTEGER;");
		db.execSQL("ALTER TABLE " + Tables.PRODUCT + " ADD " + ProductColumns.PRODUCT_DELETED + " INTEGER NOT NULL DEFAULT 0;");
	}

	private static final String TAG = ProductsDatabase.class.getSimpleName();

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
		// Cases do not fall through; each one runs every step from its version to the latest and
		// sets oldVersion to VER_SKU_MINUS_BRAND.
		switch (oldVersion) {
			case VER_LAUNCH:
				createBarcodeTable(db);
				addLiveFieldsToProductsTable(db);
				dropProductSkuTable(db);
				createProductSkuTable(db);
				// Must match DATABASE_VERSION, otherwise the check below wipes all data.
				oldVersion = VER_SKU_MINUS_BRAND;
				break;
			case VER_BARCODES:
				addLiveFieldsToProductsTable(db);
				dropProductSkuTable(db);
				createProductSkuTable(db);
				oldVersion = VER_SKU_MINUS_BRAND;
				break;
			case VER_INACTIVE_PRODUCTS:
			// The SKU table is rebuilt, not altered, so its rows are lost on these upgrades.
			case VER_PRODUCT_SKU:
				dropProductSkuTable(db);
				createProductSkuTable(db);
				oldVersion = VER_SKU_MINUS_BRAND;
		}

		Log.d(TAG, "after upgrade logic, at version " + oldVersion);

		// This is a sanity check, so right before we drop tables and recreate the DB, we will check
		// that all the necessary upgrade steps (above) have been performed to get to
		// the latest version of the DB (DATABASE_VERSION). If not then DESTROY the data and
		// force all the tables to be created from scratch.
		if (oldVersion != DATABASE_VERSION) {
			Log.w(TAG, "Destroying old data during upgrade");
			// Goes through the tolerant execSQL so a missing SKU table does not stop the reset.
			dropProductSkuTable(db); //Ensure trigger is dropped
			db.execSQL("DROP TABLE " + Tables.PRODUCT);
			db.execSQL("DROP TABLE " + Tables.PRODUCT_ATTRIBUTE);
			db.execSQL("DROP TABLE " + Tables.PRODUCT_BARCODE);
			onCreate(db);
		}
	}

	interface Tables {
		String PRODUCT = "product";
		String PRODUCT_ATTRIBUTE = "product_attribute";
		String PRODUCT_BARCODE = "product_barcode";
		String PRODUCT_SKU = "product_sku";
		/**
		 * Left joins keep products that have no attributes or barcodes; the SKU join is inner, so
		 * only products with SKUs are returned.
		 */
		String PRODUCT_JOIN_PRODUCT_ATTRIBUTE = "product LEFT OUTER JOIN product_attribute ON product.product_id = product_attribute.product_id";
		String PRODUCT_JOIN_PRODUCT_BARCODE = "product LEFT OUTER JOIN product_barcode ON product.product_id = product_barcode.product_id";
		String PRODUCT_JOIN_PRODUCT_SKU = "product INNER JOIN product_sku ON product.product_id = product_sku.product_id";
	}

	private interface Triggers {
		String PRODUCT_PRODUCT_ATTRIBUTE_DELETE = "product_product_attributes_delete";
		String PRODUCT_PRODUCT_SKU_DELETE = "product_product_sku_delete";
		String PRODUCT_PRODUCT_BARCODE_DELETE = "product_product_barcodes_delete";
	}

	interface ProductColumns {
		String PRODUCT_ID = "product_id";
		String PRODUCT_CODE = "product_code";
		String PRODUCT_LIVE_START_TIME = "product_live_start_time";
		String PRODUCT_LIVE_END_TIME = "product_live_end_time";
		String PRODUCT_DELETED = "product_deleted";
	}

	interface ProductAttributeColumns {
		String ATTRIBUTE_INDEX = "attribute_index";
		String ATTRIBUTE_LANGUAGE = "attribute_language";
		String ATTRIBUTE_VALUE = "attribute_value";
	}

	interface ProductSkuColumns {
		String SKU_ITEM_ID = "sku_item_id";
		String SKU_PACKSIZE = "sku_pack_size";
		String SKU_COLOUR_GROUP = "sku_colour_group";
		String SKU_NAME = "sku_name";
		String SKU_PRICE_EX_VAT = "sku_price_ex_vat";
		String SKU_PRICE_INC_VAT = "sku_price_inc_vat";
		String SKU_QUANTITY = "sku_quantity";
		String SKU_TIME_STAMP = "sku_time_stamp";
		String SKU_COLOUR_ID = "sku_colour_id";
	}

	interface ProductBarcodeColumns {
		String BARCODE = "barcode";
	}

	private interface References {
		String PRODUCT_ID = "REFERENCES " + ProductsDatabase.Tables.PRODUCT + "(" + ProductsDatabase.ProductColumns.PRODUCT_ID + ")";
	}

}
