/*
 * Loads the bundled English product list from the json/ assets and stores each product through the
 * repository, so every query runs against rows written the same way a data update writes them. The
 * tests then check lookups by colour, availability, barcode, name and category. They also read the
 * surface filter tree and map one of its painting-system ids to a product code. Last, they show
 * that updated filters are kept and read back by a fresh repository, while a language with no
 * filters yields null.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.product.CategoryEntry;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository.ProductColourAvailability;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The product store's queries over the bundled product data, stored as the data update stores it. */
@RunWith(RobolectricTestRunner.class)
public class JsonProductRepositoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every asset name passed to this accessor is resolved under the json/ folder. This one
     * accessor feeds the product, colour, filter and mapping repositories.
     */
    private final JsonFileAccess json = new JsonFileAccess(new AndroidAssetsAccessor(app, "json/"));
    private final ColourDataRepository colours = new ColourDataRepository(json);
    /**
     * The supplier fixes the current language to "en", so queries read the attribute rows stored
     * under "en" in the setup.
     */
    private final JsonProductRepository products = new JsonProductRepository(json, new ProductsDatabase(app), () -> "en");

    /**
     * Runs before each test, so each test starts with the full bundled product list stored.
     */
    @Before
    public void storeTheBundledProducts() throws Exception {
        // The reader is closed by try-with-resources even when parsing throws, and the test then
        // fails.
        try (JsonReader reader = json.openJsonReader("products-en.json")) {
            for (Product product : new ProductParserDecoWS().readProductsArray(reader)) {
                products.insertOrUpdateProduct("en", product);
            }
        }
    }

    @Test
    public void findsProductsForAColourAndTheirAvailability() {
        // Colour 116 belongs to one category, "Exterior", with one product code in it.
        assertEquals(ImmutableListMultimap.of("Exterior", "P300"),
                products.getCategorisedProductCodesForColour(colours.getColourWithId(116)));
        // Only the codes are compared, as a set, so neither their category keys nor their order
        // matters here.
        assertEquals(ImmutableSet.of("P100", "P101", "P200", "P201", "P301"),
                ImmutableSet.copyOf(products.getCategorisedProductCodesForColour(colours.getColourWithId(109)).values()));
        assertEquals(ImmutableSet.of("standard", "premium"), products.getAvailabilityGroupsForProductCode("P100"));

        assertEquals(ProductColourAvailability.HIGH, products.getColourAvailabilityForProductCode("P100"));
        assertEquals(ProductColourAvailability.LOW, products.getColourAvailabilityForProductCode("P101"));
        assertEquals(ProductColourAvailability.NONE, products.getColourAvailabilityForProductCode("P301"));
        // A code with no colour-availability entry gets HIGH, not NONE.
        assertEquals(ProductColourAvailability.HIGH, products.getColourAvailabilityForProductCode("UNKNOWN"));
        // COLLECTION is the only level shown with a name, which the next line reads.
        assertEquals(ProductColourAvailability.COLLECTION, products.getColourAvailabilityForProductCode("P300"));
        assertEquals("heritage", products.getAvailabilityCollectionNameForProductCode("P300"));
    }

    @Test
    public void findsProductsByBarcodeNameAndCategory() {
        assertEquals("P101", products.getProductCodeForBarcode("5010212500033"));
        // A barcode with no matching product gives null rather than an exception.
        assertNull(products.getProductCodeForBarcode("0000000000000"));
        // The search term matches part of a product name, and both codes come back.
        assertEquals(ImmutableSet.of("P100", "P101"), ImmutableSet.copyOf(products.getProductCodesForNamesContaining("emulsion")));
        // A category's product codes come back as an ordered list, so this checks their order too.
        assertEquals(ImmutableList.of("P200", "P201"), products.getCategoryById("woodmetal").getProductCodes());
        // The empty id selects the root category.
        assertEquals("Products", products.getCategoryById("").getName());
    }

    @Test
    public void findsFiltersAndMappedProducts() throws Exception {
        // The last argument names the filter data to read, so "surface_wizard_data" and
        // "product_filters" are separate trees.
        JsonProductFilterRepository wizard = new JsonProductFilterRepository(json, () -> "en", "surface_wizard_data");
        CategoryEntry question = wizard.getProductFilters();
        assertEquals("Which surface is it?", question.getName());
        // Walks the answer tree: second answer, its first child, that child's first child. The
        // first code there is a painting-system id, not a product code.
        String system = question.getChildEntries().get(1).getChildEntries().get(0).getChildEntries().get(0).getProductCodes().get(0);
        assertEquals("P200", new ProductMappingRepository(json, "product_mapping").getProductIdForPaintingSystemId(system));

        // The new root has no children and one code, "X". The fresh repository on the next line
        // proves the update was stored and not only held in memory.
        wizard.updateProductFilters("en", new CategoryEntry("q", "Updated?", true, ImmutableList.<CategoryEntry>of(), ImmutableList.of("X")));
        assertEquals("Updated?", new JsonProductFilterRepository(json, () -> "en", "surface_wizard_data").getProductFilters().getName());
        // There are no "fr" filters, so the read gives null.
        assertNull(new JsonProductFilterRepository(json, () -> "fr", "product_filters").getProductFilters());
    }
}
