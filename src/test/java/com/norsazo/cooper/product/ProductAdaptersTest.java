/*
 * Checks the product adapters against products read from the bundled products-en.json asset and
 * stored in the products database. Those products sit in two categories, Interior and Offers, that
 * both hold P100. Setup runs before each test, and the adapters read through the same
 * JsonProductRepository. The wizard list and the plain list are expected to show the shared
 * product once, while the grid shows it under each category header. The category list adapter is
 * expected to drop categories that have no known product.
 */
package com.norsazo.cooper.product;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.AndroidAssetsAccessor;
import com.norsazo.cooper.infrastructure.JsonProductRepository;
import com.norsazo.cooper.infrastructure.ProductParserDecoWS;
import com.norsazo.cooper.infrastructure.ProductsDatabase;
import com.norsazo.product.CategoryEntry;
import com.norsazo.product.Product;
import com.google.common.collect.Lists;
import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The product lists over categories that share a product: each list shows it once, the grid under each category. */
@RunWith(RobolectricTestRunner.class)
public class ProductAdaptersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads files from the assets' json/ folder.
     */
    private final JsonFileAccess json = new JsonFileAccess(new AndroidAssetsAccessor(app, "json/"));
    /**
     * The lambda supplies the language code "en", the same language the setup stores products and
     * categories under.
     */
    private final JsonProductRepository products = new JsonProductRepository(json, new ProductsDatabase(app), () -> "en");

    @Before
    public void storeProductsInTwoCategoriesSharingOne() throws Exception {
        // try-with-resources closes the reader once every parsed product has been stored.
        try (JsonReader reader = json.openJsonReader("products-en.json")) {
            for (Product product : new ProductParserDecoWS().readProductsArray(reader)) {
                products.insertOrUpdateProduct("en", product);
            }
        }
        // Interior lists P101 then P100 and Offers lists P100 then P200, so P100 belongs to both;
        // the root holds the two categories and no products of its own.
        products.updateProductCategories("en", new CategoryEntry("products", "Products", true, Lists.newArrayList(
                new CategoryEntry("interior", "Interior", false, new ArrayList<>(), Lists.newArrayList("P101", "P100")),
                new CategoryEntry("offers", "Offers", false, new ArrayList<>(), Lists.newArrayList("P100", "P200"))),
                new ArrayList<>()));
    }

    private static List<String> names(List<Product> list) {
        // Lists.transform returns a view that maps each product to its name; equals then compares
        // it element by element with a plain list.
        return Lists.transform(list, p -> p.getAttributeValue(Product.Attribute.PRODUCT_NAME));
    }

    @Test
    public void theListsShowASharedProductOnceByName() {
        FilterProductsProductsAdapter wizardProducts = new FilterProductsProductsAdapter(app, products);
        // A null filter is passed to show every product.
        wizardProducts.filterProducts(null);
        List<Product> shown = new ArrayList<>();
        for (int i = 0; i < wizardProducts.getCount(); i++) {
            shown.add(wizardProducts.getItem(i).getProduct());
        }
        // Four category entries give only three names, because the shared P100 is listed once; the
        // names are in alphabetical order.
        assertEquals(List.of("High Gloss", "Matt Emulsion", "Silk Emulsion"), names(shown));

        ProductListAdapter list = new ProductListAdapter(app, products, Colour.NONE);
        assertEquals(3, list.getCount());
    }

    @Test
    public void theGridShowsEachCategorysProductsByNameAndFiltersThem() {
        ProductGridAdapter grid = new ProductGridAdapter(app, products, null);
        assertEquals(2, grid.getNumHeaders());
        // Four items, two under each header, because the shared product counts once in each
        // category.
        assertEquals(4, grid.getCount());
        assertEquals("Matt Emulsion", grid.getItem(0).getAttributeValue(Product.Attribute.PRODUCT_NAME));
        // Item 0 is the first product of Interior and item 3 the last of Offers; both are the
        // shared product.
        assertEquals("Matt Emulsion", grid.getItem(3).getAttributeValue(Product.Attribute.PRODUCT_NAME));

        // Filtering to P200 leaves only Offers with a header.
        grid.displayFilteredProducts(List.of("P200"));
        assertEquals(1, grid.getNumHeaders());
        assertEquals("P200", grid.getItem(0).getProductCode());
        grid.displayAllProducts();
        // displayAllProducts brings back both categories' four items.
        assertEquals(4, grid.getCount());

        // A category name restricts the grid to that one category, with its two products.
        ProductGridAdapter offers = new ProductGridAdapter(app, products, "Offers");
        assertEquals(1, offers.getNumHeaders());
        assertEquals(2, offers.getCountForHeader(0));
    }

    @Test
    public void theCategoryListDropsCategoriesWithoutProductsAndCountsTheAvailableOnes() {
        // P999 is not among the stored products.
        CategoryEntry walls = new CategoryEntry("walls", "Walls", false, new ArrayList<>(), Lists.newArrayList("P100", "P999"));
        // Empty has neither sub-categories nor products.
        CategoryEntry root = new CategoryEntry("products", "Products", true, Lists.newArrayList(
                new CategoryEntry("inside", "Inside", false, Lists.newArrayList(walls), new ArrayList<>()),
                new CategoryEntry("empty", "Empty", false, new ArrayList<>(), new ArrayList<>())), new ArrayList<>());
        ProductCategoryListAdapter adapter = new ProductCategoryListAdapter(app, root, products);
        assertEquals(3, adapter.getCount()); // header, Inside, footer
        // Position 1 is the first category row after the header; Empty does not appear.
        CategoryEntry inside = adapter.getCategoryEntry(1);
        assertEquals("Inside", inside.getName());

        // a level down: the unknown product is not counted
        ProductCategoryListAdapter below = new ProductCategoryListAdapter(app, inside, products);
        assertEquals(2, below.getCount()); // header, Walls
        // A FrameLayout is passed as the parent so the row can inflate with layout params; the
        // count in brackets includes only P100.
        assertEquals("Walls (1)", ((TextView) below.getView(1, null, new FrameLayout(app)).findViewById(R.id.title_view)).getText().toString());
    }
}
