/*
 * Serves product catalogue data from two stores: JSON files read and written through
 * JsonFileAccess, and a SQLite database from ProductsDatabase. The JSON files hold the
 * availability groups, the colour availability per product and one category tree per language. The
 * database holds products, their attributes per language, barcodes and saved SKUs. Availability
 * data and the category tree are loaded on first use and cached in fields; the update methods
 * clear or replace those caches. Colour queries join the sources: category-to-code entries are
 * kept only if the code is in the colour's availability group and its product row is live.
 */
package com.norsazo.cooper.infrastructure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.colour.Colour;
import com.norsazo.product.CategoryEntry;
import com.norsazo.product.Product;
import com.norsazo.product.ProductAvailability;
import com.norsazo.product.ProductRepository;
import com.norsazo.product.ProductSku;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.inject.Provider;

public class JsonProductRepository implements ProductRepository {

    private static final String TAG = JsonProductRepository.class.getSimpleName();
    private final ProductAvailabilityParser productAvailabilityParser;
    private final ProductCategoryParser productCatalogueParser;
    /**
     * Cached category tree for the language in productCodesLanguage. It is dropped and reloaded
     * when the configured language no longer matches.
     */
    private CategoryEntry productCategoryRoot;
    /**
     * Language of the cached tree. It starts null, so the first call to getCategorisedProductCodes
     * always reads the file.
     */
    private String productCodesLanguage;

    /**
     * Values with this prefix name a collection, e.g. "collection:Heritage" gives the collection
     * name "Heritage".
     */
    private static final String COLLECTION_PREFIX = "collection:";

    private final JsonFileAccess json;
    /**
     * Availability group key to product codes, limited to codes that had a product row when
     * loaded. Null means not loaded or cleared after an update.
     */
    private ImmutableSetMultimap<String, String> availabilityGroups;
    /**
     * Product code to colour availability text: "high", "low", "none" or a collection-prefixed
     * name. Null means not loaded.
     */
    private ImmutableMap<String, String> colourAvailability;
    /**
     * Every product_code in the product table, read once by containsProductWithCode and added to
     * by insertOrUpdateProduct. Null until first needed.
     */
    private Set<String> productCodes;
    private final ProductsDatabase productsDatabase;

    /**
     * Read on every lookup rather than stored, so a language change shows up in the next category
     * or attribute query.
     */
    private final Provider<String> configurationLanguage;

    public JsonProductRepository(JsonFileAccess json,
                                 ProductsDatabase productsDatabase,
                                 Provider<String> configurationLanguage) {

        productAvailabilityParser = new ProductAvailabilityParser();
        productCatalogueParser = new ProductCategoryParser();
        this.productsDatabase = productsDatabase;

        this.json = json;
        this.configurationLanguage = configurationLanguage;
    }

    @Override
    public ListMultimap<String, String> getCategorisedProductCodesForColour(Colour colour) {
        CategoryEntry categoryEntry = getCategorisedProductCodes();
        Set<String> availableProductCodes = getAvailableProductCodesForColour(colour);
        // filterValues gives a live view over the tree's map, and copyOf snapshots it. The result
        // keeps only category entries whose code is both in the colour's group and live.
        Multimap<String, String> filteredProducts = Multimaps.filterValues(categoryEntry.getRecursiveProductCodesCategoryMap(),
                Predicates.in(availableProductCodes));
        return ImmutableListMultimap.copyOf(filteredProducts);
    }

    public Set<String> getAvailableProductCodesForColour(Colour colour) {
        ImmutableSetMultimap<String, String> availabilityGroups = getAvailabilityGroups();
        ImmutableSet<String> productCodes;
        // Colour.NONE means no colour filter: codes from every group are taken.
        if (colour != Colour.NONE) {
            // SetMultimap.get returns an empty set for a key with no group, so an unknown
            // availability gives no products.
            productCodes = availabilityGroups.get(colour.getAvailability());
        } else {
            // A code listed in several groups appears several times in values(); copying into a
            // set removes the repeats.
            productCodes = ImmutableSet.copyOf(availabilityGroups.values());
        }
        return filterLiveProductCodes(new ArrayList<String>(productCodes));
        
    }
    
    /**
     * Reads the product rows for the given codes and keeps a code only when Product.isLive says so
     * for its live window and deleted flag. A code with no product row is dropped.
     */
    private Set<String> filterLiveProductCodes(Iterable<String> productCodes) {
        
        SQLiteDatabase database = productsDatabase.getReadableDatabase();
        
        String[] projectionIn = {
                                 "product_code", 
                                 "product_live_start_time",
                                 "product_live_end_time", 
                                 "product_deleted"
        };

        // buildInClause pastes values straight into the SQL text, so each code is made into an
        // escaped SQL string literal first, e.g. O'Neil becomes 'O''Neil'.
        Iterable<String> quotedProductCodes = Iterables.transform(productCodes, new Function<String, String>() {
            public String apply(String code) {
                return android.database.DatabaseUtils.sqlEscapeString(code);
            }
        });
        // For codes A1 and B2 this gives "product_code IN ('A1','B2')".
        String selection = buildInClause("product_code", InClause.IN, quotedProductCodes);
        
        Cursor cursor = database.query("product", projectionIn, selection,
                null, null, null, null);
        
        Set<String> codes;
        try {
            codes = Sets.newHashSet();
            while (cursor.moveToNext()) {
                // Column indexes follow projectionIn. Times are stored as epoch milliseconds by
                // insertOrUpdateProduct, and a null column becomes a null Date.
                String productCode = cursor.isNull(0) ? null : cursor.getString(0);
                Date liveStartDate = cursor.isNull(1) ? null : new Date(cursor.getLong(1));
                Date liveEndDate = cursor.isNull(2) ? null : new Date(cursor.getLong(2));
                // Only the stored value 1 means deleted; any other value counts as not deleted.
                boolean deleted = (cursor.getInt(3) == 1);
                Product p = new Product(productCode, liveStartDate, liveEndDate, deleted);
                if (p.isLive()) {
                    codes.add(productCode);                  
                }
            }
        }
        finally {
            cursor.close();
        }
        return codes;
       
    }

    @Override
    public ProductColourAvailability getColourAvailabilityForProductCode(String productCode) {
        // A product with no entry is treated like "high". Text starting with the collection prefix
        // counts as COLLECTION, whatever follows it.
        String colourAttribute = getColourAvailability().get(productCode);
        if (colourAttribute == null || colourAttribute.equals("high")) {
            return ProductColourAvailability.HIGH;
        } else if (colourAttribute.equals("low")) {
            return ProductColourAvailability.LOW;
        } else if (colourAttribute.startsWith(COLLECTION_PREFIX)) {
            return ProductColourAvailability.COLLECTION;
        } else if (colourAttribute.equals("none")) {
            return ProductColourAvailability.NONE;
        } else {
            // Unrecognised values fall back to HIGH instead of failing, so a new value in the file
            // degrades to full availability.
            Log.w(TAG, "Unknown colour availability attribute '" + colourAttribute + "'. " +
                    "Defaulting to ProductColourAvailability.HIGH.");
            return ProductColourAvailability.HIGH;
        }
    }

    @Override
    public String getAvailabilityCollectionNameForProductCode(String productCode) {
        // Callers should only ask for products whose availability is COLLECTION. Other values
        // throw IllegalStateException, e.g. "collection:Heritage" returns "Heritage" and "low"
        // throws.
        String colourAvailability = getColourAvailability().get(productCode);
        if (colourAvailability.startsWith(COLLECTION_PREFIX)) {
            return colourAvailability.substring(COLLECTION_PREFIX.length());
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public Set<String> getAvailabilityGroupsForProductCode(String productCode) {
        // inverse() maps product code to group keys. A code filtered out at load time, or not
        // listed at all, gives an empty set.
        return getAvailabilityGroups().inverse().get(productCode);
    }

    private ImmutableSetMultimap<String, String> getAvailabilityGroups() {
        // Both accessors go through the same loader, so the two caches are always filled together
        // from one file read.
        ensureAvailabilityGroupsLoaded();
        return availabilityGroups;
    }

    private ImmutableMap<String, String> getColourAvailability() {
        ensureAvailabilityGroupsLoaded();
        return colourAvailability;
    }

    private void ensureAvailabilityGroupsLoaded() {
        // Reloads when either cache is null. insertOrUpdateProduct clears only availabilityGroups,
        // yet this still rereads both from the file.
        if (availabilityGroups == null || colourAvailability == null) {
            try {
                Stopwatch stopwatch = Stopwatch.createStarted();
                loadAvailabilityGroups();
                Log.i(TAG, "Took " + stopwatch + " to load product availability groups.");
            } catch (IOException ex) {
                Log.e(TAG, "Couldn't load product " +
                        "availability. Using empty availability.", ex);
                // On a failed read both caches are set to empty but not null, so no reload is
                // tried until an update clears them.
                availabilityGroups = ImmutableSetMultimap.of();
                colourAvailability = ImmutableMap.of();
            }
        }
    }

    /**
     * Both fields are set only once the parser has returned. If it throws, they stay null and the
     * caller falls back to empty maps.
     */
    private void loadAvailabilityGroups() throws IOException {
        JsonReader reader = json.openJsonReader(productAvailabilityFilename());
        try {
            ProductAvailability objects = productAvailabilityParser.readProductAvailability(reader);
            colourAvailability = objects.getColourAvailability();
            
            // Group codes without a product row are dropped. The per-code check fills the
            // productCodes cache on its first call, which is why a newly inserted product clears
            // availabilityGroups: its code must be tested again on reload.
            availabilityGroups = ImmutableSetMultimap.copyOf(
                    Multimaps.filterValues(objects.getAvailabilityGroups(), new Predicate<String>() {
                        @Override
                        public boolean apply(String productCode) {
                            return containsProductWithCode(productCode);
                        }
                    }));
        }
        finally {
            // The reader is closed even when parsing fails.
            reader.close();
        }
    }

    private CategoryEntry getCategorisedProductCodes() {
        String language = configurationLanguage.get();
        // A language switch discards the cached tree. After a failed load productCodesLanguage
        // keeps its old value, so later calls in the same language retry the file each time.
        if (!language.equals(productCodesLanguage)) {
            productCategoryRoot = null;
        }

        if (productCategoryRoot == null) {
            try {
                Stopwatch stopwatch = Stopwatch.createStarted();
                productCategoryRoot = readProductCategories(language);
                productCodesLanguage = language;
                Logger.getLogger("cooper").info(
                        "Took " + stopwatch + " to load product categories (lang="+language+").");
            }
            catch (IOException ex) {
                Log.e(TAG, "Couldn't load product " +
                        "categories (lang="+language+"). Using empty categories.", ex);
                // An empty CategoryEntry stands in on failure, so callers get an empty tree rather
                // than an exception.
                productCategoryRoot = new CategoryEntry();
            }
        }
        return productCategoryRoot;
    }

    private String productCategoriesFilename(String language) {
        // e.g. "en" gives "product_categories-en.json".
        return "product_categories-" + language + ".json";
    }

    private CategoryEntry readProductCategories(String language) throws IOException {
        JsonReader reader = json.openJsonReader(productCategoriesFilename(language));
        try {
            return productCatalogueParser.readProductCategories(reader);
        }
        finally {
            reader.close();
        }
    }

    @Override
    public void updateProductAvailability(ProductAvailability availability) {
        // The same filename is used for reading and writing, so an update replaces the file the
        // loader reads.
        String filename = productAvailabilityFilename();
        try {
            JsonWriter writer = json.openJsonWriter(filename);
            try {
                productAvailabilityParser.writeProductAvailability(writer, availability);
            }
            finally {
                writer.close();
            }
            // The caches are cleared only after a full write. The next read then loads the new
            // file; after a failure the old cached maps stay in memory.
            availabilityGroups = null;
            colourAvailability = null;
        } catch (IOException ex) {
            Log.e(TAG, "Couldn't save update to product availability." +
                    " Deleting update file.", ex);
            // The file is deleted after a failed write, and the unchecked exception tells the
            // caller the update did not take.
            if (!json.deleteJsonFile(filename)) {
                Log.e(TAG, "Couldn't delete updated product availability file.");
            }
            throw new RuntimeException("Couldn't save updated product availability.", ex);
        }
    }

    @Override
    public void updateProductCategories(String language, CategoryEntry categoryRoot) {
        // The cache is updated before writing, so the in-memory tree and language reflect the new
        // data even if the write then fails and throws.
        this.productCategoryRoot = categoryRoot;
        this.productCodesLanguage = language;
        String filename = productCategoriesFilename(language);
        try {
            JsonWriter writer = json.openJsonWriter(filename);
            try {
                productCatalogueParser.writeProductCategories(writer, categoryRoot);
            }
            finally {
                writer.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Couldn't save update to product categories." +
                    " Deleting update file.", ex);
            if (!json.deleteJsonFile(filename)) {
                Log.e(TAG, "Couldn't delete updated product categories file.");
            }
            throw new RuntimeException("Couldn't save updated product categories.", ex);
        }
    }

    /**
     * Returns a Product with only code, live window and deleted flag set, or null when no row
     * matches. The public overload adds attributes on top.
     */
    private Product getProductByCode(String productCode) {
        SQLiteDatabase database = productsDatabase.getReadableDatabase();

        String[] projectionIn = {
            "product_live_start_time",
            "product_live_end_time",
            "product_deleted"
        };

        String selection = "product_code = ?";
        String[] selArgs = { productCode };
        Cursor cursor = database.query("product", projectionIn, selection, selArgs, null, null, null);

        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Date liveStartDate = cursor.isNull(0) ? null : new Date(cursor.getLong(0));
            Date liveEndDate = cursor.isNull(1) ? null : new Date(cursor.getLong(1));
            boolean deleted = (cursor.getInt(2) == 1);
            return new Product(productCode, liveStartDate, liveEndDate, deleted);
        } finally {
            cursor.close();
        }
    }

    /**
     * Expects a product row for the code; insertSavedSku uses the id to link a saved SKU to its
     * product.
     */
    private int getProductId(String productCode) {
        SQLiteDatabase database = productsDatabase.getReadableDatabase();
        String[] projectionIn = { "product_id" };
        String selection = "product_code = ?";
        String[] selArgs = { productCode };
        Cursor cursor = database.query("product", projectionIn, selection, selArgs, null, null, null);

        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Override
    public Product getProductByCode(String productCode, Set<Product.Attribute> attributeSet) {

        SQLiteDatabase database = productsDatabase.getReadableDatabase();
        Stopwatch stopwatch = Stopwatch.createStarted();

        // Checking that the product exists first lets a missing code return null before the
        // attribute query.
        Product product = getProductByCode(productCode);
        if (product == null) {
            return null;
        }

        String[] projectionIn = {
                "attribute_index",
                "attribute_value"
        };

        // An empty attribute set gives "attribute_index IN ()", which SQLite accepts and which
        // matches no rows, so the product comes back without attributes.
        String selection = buildWhereClauseForAttributeSet(attributeSet);
        // Attribute ordinals are written into the SQL text as integers, while the code and
        // language are bound as arguments.
        selection += " AND product_code = ? AND attribute_language = ?";
        String[] selArgs = { productCode, configurationLanguage.get() };
        Cursor cursor = database.query(
                "product LEFT OUTER JOIN product_attribute ON product.product_id = product_attribute.product_id",
                projectionIn, selection, selArgs, null, null, null);

        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                int atrIndex = cursor.getInt(0);
                String atrValue = cursor.getString(1);
                // Attributes are stored by enum ordinal, so reordering Product.Attribute would
                // change the meaning of rows already saved. Attributes with no row for this
                // language are left unset.
                product.setAttributeValue(Product.Attribute.valueFromOrdinal(atrIndex), atrValue);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
            // Timing is logged in the finally block, so it is recorded even when reading fails.
            Logger.getLogger("cooper").info("Took " + stopwatch + " to load product " + productCode + ".");
        }
        return product;
    }

    @Override
    public List<String> getProductCodesForNamesContaining(String wildcard) {
       
        List<String> values = Lists.newArrayList();
        SQLiteDatabase database = productsDatabase.getReadableDatabase();

        String[] projectionIn = { "product_code" };

        // No language filter is applied, so a code whose name matches in several languages is
        // returned once per matching row.
        String selection = "attribute_index = " +
                Product.Attribute.PRODUCT_NAME.ordinal() +  " AND " +
                "attribute_value LIKE ?";
        // The text is wrapped in % for a substring match, e.g. "oak" matches "Dark oak". % or _
        // typed by the user act as LIKE wildcards.
        String[] selArgs = { "%" + wildcard + "%" };
        Cursor cursor = database.query(
                "product LEFT OUTER JOIN product_attribute ON product.product_id = product_attribute.product_id",
                projectionIn, selection, selArgs, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    values.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        
        return values;
    }

    @Override
    public boolean containsProductWithCode(String productCode) {
        // The code set is loaded once; products inserted later are added to it, but products
        // removed later are not reflected here.
        if (productCodes == null) {
            productCodes = new HashSet<>();
            SQLiteDatabase database = productsDatabase.getReadableDatabase();

            String[] projectionIn = { "product_code" };

            // One query fills the whole set, so later checks cost only a hash lookup.
            Cursor cursor = database.query("product", projectionIn, null, null, null, null, null);

            try {
                while (cursor.moveToNext()) {
                    productCodes.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return productCodes.contains(productCode);
    }

    private String buildWhereClauseForAttributeSet(Set<Product.Attribute> attributeSet) {
        // Get the set of ordinal values from the attributes
        int[] ordinals = getOrdinals(attributeSet);

        // Ordinals are plain integers, so they go into the IN list without quoting, e.g. ordinals
        // 2 and 5 give "attribute_index IN (2,5)".
        return buildInClause("attribute_index", InClause.IN, Ints.asList(ordinals));
    }

    /**
     * Ordinals come out in the collection's iteration order, which does not matter for an IN list.
     */
    private <T extends Enum<T>> int[] getOrdinals(Collection<T> values) {
        int i = 0;
        int[] ordinals = new int[values.size()];
        for (T value : values) {
            ordinals[i++] = value.ordinal();
        }
        return ordinals;
    }

    private String buildInClause(String columnName, InClause inClause, Iterable<?> values) {
        // generate the 'where' clause
        StringBuilder selectionBuilder = new StringBuilder();
        // The values are joined with their toString and put into the SQL verbatim; string values
        // must already be escaped and quoted by the caller. Guava's Joiner throws on a null
        // element.
        selectionBuilder.append(columnName).append(" ").append(inClause.sqlValue).append(" (");
        Joiner.on(",").appendTo(selectionBuilder, values).append(")");
        return selectionBuilder.toString();
    }

    @Override
    public void removeAllProductsNotIn(List<Product> productList) {
        // Deletes every product row whose code is not in the list. An empty list gives "NOT IN
        // ()", which matches every row, so all products are removed.
        SQLiteDatabase database = productsDatabase.getWritableDatabase();
        List<String> codes = Lists.transform( productList, new Function<Product, String>(){
            public String apply(Product prod) {
                // String.valueOf turns a null code into the text "null" before escaping, so no
                // null element reaches buildInClause.
                return android.database.DatabaseUtils.sqlEscapeString(String.valueOf(prod.getProductCode()));
            }
        });
        database.delete("product", buildInClause("product_code", InClause.NOT_IN, codes), null);
    }

    @Override
    public void insertOrUpdateProduct(String productLanguage, Product product) {
        SQLiteDatabase database = productsDatabase.getWritableDatabase();
        long productId;

        // The product row, its attributes and its barcodes are written in one transaction, so
        // either all of them change or none do.
        database.beginTransaction();

        try {
            Long liveStartDate = product.getLiveStartDate() == null ? null : product.getLiveStartDate().getTime();
            Long liveEndDate = product.getLiveEndDate() == null ? null : product.getLiveEndDate().getTime();

            // product table insert/update
            ContentValues prodValues = new ContentValues();
            prodValues.put("product_code", product.getProductCode());
            prodValues.put("product_live_start_time", liveStartDate);
            prodValues.put("product_live_end_time", liveEndDate);
            prodValues.put("product_deleted", product.getIsDeleted() ? 1 : 0);

            // insert reports a failure, such as an existing product_code, by returning -1 instead
            // of throwing; that case becomes an update of the existing row.
            productId = database.insert("product", null, prodValues);

            if (productId == -1) {
                // Get the product id for the product if it already exists
                String sql = SQLiteQueryBuilder.buildQueryString(false, "product", new String[]{"product_id"},
                        "product_code = ?", null, null, null, null);
                // longForQuery throws an SQLException subclass when no row matches. That is caught
                // below and the transaction rolls back.
                productId = android.database.DatabaseUtils.longForQuery(database, sql, new String[]{product.getProductCode()});

                // update the product
                String whereClause1 = "product_code = ?";
                String[] whereArgs1 = {product.getProductCode()};
                database.update("product", prodValues, whereClause1, whereArgs1);
            }

            // attribute table insert/update
            String whereClause2  = "product_id = " + productId +
                                   " AND " +
                                   "attribute_language = ?";
            String[] whereArgs2 = { productLanguage };
            // Only this language's attributes are replaced; rows in other languages stay as they
            // are.
            database.delete("product_attribute", whereClause2, whereArgs2);

            Map<Product.Attribute, String> attributes = product.getAllAttributeValues();
            for (Map.Entry<Product.Attribute, String> entry : attributes.entrySet() ) {
                ContentValues atrValues = new ContentValues();
                atrValues.put("product_id", productId);
                atrValues.put("attribute_index", entry.getKey().ordinal());
                atrValues.put("attribute_language", productLanguage);
                atrValues.put("attribute_value", entry.getValue());

                // CONFLICT_REPLACE overwrites a row that clashes with a unique constraint instead
                // of failing the transaction.
                database.insertWithOnConflict("product_attribute", null, atrValues, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // delete all existing barcode records for the product
            String whereClause2b = "product_id = ?";
            String[] whereArgs2b = {String.valueOf(productId)};
            // Barcodes have no language, so the full set is replaced on every call.
            database.delete("product_barcode", whereClause2b, whereArgs2b);

            // insert all of the current barcodes for the product
            for (String barcode : product.getBarcodes()) {
                ContentValues barcodeValues = new ContentValues();
                barcodeValues.put("product_id", productId);
                barcodeValues.put("barcode", barcode);

                database.insertWithOnConflict("product_barcode", null, barcodeValues, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // The commit happens in endTransaction only because this mark was set. Code after it
            // runs only when every write succeeded.
            database.setTransactionSuccessful();
            if (productCodes != null) {
                // The code set is updated only if already loaded; an unloaded set picks the code
                // up when it is first read.
                productCodes.add(product.getProductCode());
            }
            // Cleared so the next availability load checks group codes again, now including this
            // product.
            availabilityGroups = null;
        }
        catch (SQLException sqle) {
            // The error is logged and not rethrown; endTransaction then rolls back and the caller
            // gets no signal.
            Log.e(TAG, "Error inserting product with id " + product.getProductCode(), sqle);
        }
        finally {
            database.endTransaction();
        }
    }

    @Override
    public String getProductCodeForBarcode(String barcode) {
        SQLiteDatabase database = productsDatabase.getReadableDatabase();
        Stopwatch stopwatch = Stopwatch.createStarted();

        String[] projectionIn = { "product_code" };

        String selection = "barcode = ?";
        String[] selArgs = { barcode };

        // The barcode filter keeps only rows with a matching barcode, even though the join is an
        // outer join.
        Cursor cursor = database.query(
                "product LEFT OUTER JOIN product_barcode ON product.product_id = product_barcode.product_id",
                projectionIn, selection, selArgs, null, null, null);

        try {
            // The first matching product wins; a second row only triggers a warning. Null is
            // returned when none match.
            if (cursor.moveToNext()) {
                String productCode = cursor.getString(0);
                if (cursor.moveToNext()) {
                    Log.w(TAG, "Multiple products found with barcode '" + barcode + "'.");
                }
                return productCode;
            }
            else {
                return null;
            }
        } finally {
            cursor.close();
            Logger.getLogger("cooper").info(
                    "Took " + stopwatch + " to search for product with barcode '" + barcode + "'.");
        }
    }

    @Override
    public CategoryEntry getCategoryHierarchy() {
        // The category tree for the configured language, reloaded when that language changes.
        return getCategorisedProductCodes();
    }

    @Override
    public CategoryEntry getCategoryById(String id) {
        CategoryEntry hierarchy = getCategoryHierarchy();
        // A null or empty id returns the root itself.
        return recursivelyGetCategoryById(hierarchy, id);
    }

    @Override
    public void insertSavedSku(ProductSku sku) {
        // Runs before the try, so its failures are not caught by the SQLException handler below.
        int productID = getProductId(sku.getProductCode());

        SQLiteDatabase database = productsDatabase.getWritableDatabase();
        try {
            // the SKU/colour combination must not already exist
            Preconditions.checkArgument(getSavedSku(sku.getSkuId(), sku.getColourId()) == ProductSku.NONE);

            ContentValues cv = new ContentValues();

            cv.put("sku_item_id", sku.getSkuId());
            cv.put("sku_colour_id", sku.getColourId());
            cv.put("sku_name", sku.getSkuName());
            cv.put("sku_quantity", sku.getQuantity());
            // The save time is stamped here in epoch milliseconds, not taken from the sku.
            cv.put("sku_time_stamp", new Date().getTime());
            cv.put("sku_pack_size", sku.getPackSize());
            cv.put("sku_colour_group", sku.getColourGroup());
            // Prices are stored as decimal text, so getSavedSku can rebuild the exact BigDecimal;
            // both prices must be non-null here.
            cv.put("sku_price_ex_vat", sku.getPriceExcVat().toString());
            cv.put("sku_price_inc_vat", sku.getPriceIncVat().toString());
            cv.put("product_id", productID);

            database.insert("product_sku", null, cv);
        }
        catch (SQLException sqle) {
            Log.e(TAG, String.format(
                    "Error inserting saved SKU with id %s and colour id %d",
                    sku.getSkuId(), sku.getColourId()), sqle);
        }
    }

    @Override
    public void deleteSavedSku(ProductSku sku) {
        SQLiteDatabase database = productsDatabase.getWritableDatabase();
        try {
            // A SKU row is identified by item id plus colour id; if nothing matches, nothing
            // changes.
            database.delete("product_sku",
                    "sku_item_id = ? AND " +
                    "sku_colour_id = ?",
                    new String[] { sku.getSkuId(), String.valueOf(sku.getColourId()) });
        }
        catch (SQLException sqle) {
            Log.e(TAG, String.format(
                    "Error deleting saved SKU with id %s and colour id %d",
                    sku.getSkuId(), sku.getColourId()), sqle);
        }
    }

    @Override
    public ProductSku getSavedSku(String skuId, int skuColourId) {
        SQLiteDatabase database = productsDatabase.getReadableDatabase();

        String[] projectionIn =
            {
                "product_code",      // product code
                "sku_name",          // sku name
                "sku_quantity",      // sku quantity
                "sku_time_stamp",    // sku time stamp
                "sku_pack_size",     // sku pack size
                "sku_colour_group",  // sku colour group
                "sku_price_ex_vat",  // sku price ex VAT
                "sku_price_inc_vat"  // sku price inc VAT
            };

        String selection = "sku_item_id = ? AND " +
                           "sku_colour_id = ?";
        String[] selArgs = { skuId, String.valueOf(skuColourId) };
        // The inner join means a SKU whose product row is gone is not found.
        Cursor cursor = database.query(
                 "product INNER JOIN product_sku ON product.product_id = product_sku.product_id",
                 projectionIn, selection, selArgs, null, null, null);

        try {
            if (cursor.moveToFirst()) {

                String productCode = cursor.getString(0);
                String skuName = cursor.getString(1);
                int skuQuantity = cursor.getInt(2);
                long timeStamp = cursor.getLong(3);
                String packSize = cursor.isNull(4) ? null : cursor.getString(4);
                String colourGroup = cursor.isNull(5) ? null : cursor.getString(5);
                // Prices are read back as text, so the BigDecimal holds the stored decimal value.
                BigDecimal priceExVat = cursor.isNull(6) ? null : new BigDecimal(cursor.getString(6));
                BigDecimal priceIncVat = cursor.isNull(7) ? null : new BigDecimal(cursor.getString(7));

                return new ProductSku.Builder(productCode, skuId, skuColourId, skuName, skuQuantity, timeStamp)
                    .packSize(packSize)
                    .colourGroup(colourGroup)
                    .priceExcVat(priceExVat)
                    .priceIncVat(priceIncVat)
                    .build();
            }
        }
        finally {
            cursor.close();
        }
        return ProductSku.NONE;
    }

    @Override
    public List<ProductSku> getSavedSkus() {

        // only look up SKUs where product exists

        List<ProductSku> skus = Lists.newArrayList();
        SQLiteDatabase database = productsDatabase.getReadableDatabase();

        String[] projectionIn =
            {
                "product_code",
                "sku_item_id",
                "sku_colour_id",
                "sku_name",
                "sku_quantity",
                "sku_time_stamp",
                "sku_pack_size",
                "sku_colour_group",
                "sku_price_ex_vat",
                "sku_price_inc_vat"
            };

        // Column indexes here run two higher than in getSavedSku from sku_name on, because item id
        // and colour id are read from each row.
        Cursor cursor = database.query(
                "product INNER JOIN product_sku ON product.product_id = product_sku.product_id",
                projectionIn, null, null, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String productCode = cursor.getString(0);
                    String skuItemId = cursor.getString(1);
                    int skuColourId = cursor.getInt(2);
                    String skuName = cursor.getString(3);
                    int skuQuantity = cursor.getInt(4);
                    long timeStamp = cursor.getLong(5);
                    String packSize = cursor.isNull(6) ? null : cursor.getString(6);
                    String colourGroup = cursor.isNull(7) ? null : cursor.getString(7);
                    BigDecimal priceExVat = cursor.isNull(8) ? null : new BigDecimal(cursor.getString(8));
                    BigDecimal priceIncVat = cursor.isNull(9) ? null : new BigDecimal(cursor.getString(9));

                    skus.add(new ProductSku.Builder(productCode, skuItemId, skuColourId, skuName, skuQuantity, timeStamp)
                        .packSize(packSize)
                        .colourGroup(colourGroup)
                        .priceExcVat(priceExVat)
                        .priceIncVat(priceIncVat)
                        .build());

                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return skus;
    }

    @Override
    public void updateSavedSkuQuantity(ProductSku sku, int newQuantity) {
        // check the parameters
        Preconditions.checkNotNull(sku, "Product SKU cannot be null");
        // Zero is rejected, so a SKU is removed with deleteSavedSku, never by setting its quantity
        // to 0. Both checks run before any database access.
        Preconditions.checkArgument(newQuantity > 0, "Quantity must be 1 or more");

        SQLiteDatabase database = productsDatabase.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("sku_quantity", newQuantity);
            database.update("product_sku", cv,
                    "sku_item_id = ? AND " +
                    "sku_colour_id = ?",
                    new String[] { sku.getSkuId(), String.valueOf(sku.getColourId()) });
        }
        catch (SQLException sqle) {
            Log.e(TAG, String.format(
                    "Error updating quantity for saved SKU with id %s and colour id %d",
                    sku.getSkuId(), sku.getColourId()), sqle);
        }
    }

    @Override
    public void updateSavedSkuPrices(String skuId, BigDecimal priceExVat, BigDecimal priceIncVat) {
        Preconditions.checkNotNull(skuId, "SKU ID cannot be null");
        Preconditions.checkNotNull(priceExVat, "Price excluding VAT cannot be null");
        Preconditions.checkNotNull(priceIncVat, "Price including VAT cannot be null");

        SQLiteDatabase database = productsDatabase.getWritableDatabase();

        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("sku_price_ex_vat", priceExVat.toString());
            cv.put("sku_price_inc_vat", priceIncVat.toString());
            // Matches on item id alone, so every colour variant of the SKU gets the same prices.
            database.update("product_sku", cv, "sku_item_id = ?",
                    new String[] { skuId });
            database.setTransactionSuccessful();
        }
        catch (SQLException sqle) {
            // The error is logged and not rethrown, and the transaction rolls back in
            // endTransaction.
            Log.e(TAG, String.format(
                    "Error updating prices for SKU with id %s",
                    skuId), sqle);
        }
        finally{
            database.endTransaction();
        }
    }

    private CategoryEntry recursivelyGetCategoryById(CategoryEntry parent, String id) {
        // Depth-first, parent before children: the first node whose id matches is returned, and
        // null means no node in the tree has that id.
        if (id == null || id.isEmpty() || parent.getUniqueID().equals(id)) {
            return parent;
        } else {
            for (CategoryEntry entry : parent.getChildEntries()) {
                CategoryEntry subFound = recursivelyGetCategoryById(entry, id);
                if (subFound != null) {
                    return subFound;
                }
            }
            return null;
        }
    }

    private String productAvailabilityFilename() {
        // One availability file serves all languages, unlike the category files, which are named
        // per language.
        return "availability_groups.json";
    }

    /**
     * sqlValue is the operator text that buildInClause writes between the column name and the
     * value list.
     */
    enum InClause {
        IN("IN"), NOT_IN("NOT IN");
        public final String sqlValue;

        private InClause(String sqlValue) {
            this.sqlValue = sqlValue;
        }
    }
}
