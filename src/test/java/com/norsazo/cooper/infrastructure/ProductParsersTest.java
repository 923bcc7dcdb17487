/*
 * Feeds small inline JSON to each product reader and checks the parsed Product fields. These cover
 * the ID-keyed web feed, the two shortcode feeds that share one layout, and the category and
 * availability readers. Those last two must read back exactly what their writers produced. Each
 * case includes nulls, blanks, unknown keys, duplicates or ordering, to pin down how these are
 * handled.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsazo.product.CategoryEntry;
import com.norsazo.product.Product;
import com.norsazo.product.Product.Attribute;
import com.norsazo.product.ProductAvailability;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

/** Each product data reader on its format. */
@RunWith(RobolectricTestRunner.class)
public class ProductParsersTest {

    /**
     * Swaps single quotes for double quotes, so the JSON can be written inside Java strings
     * without escapes. No test value may contain a real apostrophe.
     */
    private static JsonReader json(String text) {
        return new JsonReader(new StringReader(text.replace('\'', '"')));
    }

    @Test
    public void decoWsProducts() throws IOException {
        // This feed includes a null finish, an empty live end, an unknown object, selling points
        // out of order and one with no OrderNum. It also has four document types, one with a blank
        // URL, and a second product whose status is deleted.
        List<Product> products = new ProductParserDecoWS().readProductsArray(json("[{'ID':'P1','Name':'Matt','Finish':null,"
                + "'ProductLiveStart':'2014-01-01','ProductLiveEnd':'','Unknown':{'x':1},"
                + "'ArrayOfKeySellingPoints':[{'Description':'second','OrderNum':2},{'Description':'first','OrderNum':1},{'Description':'none'}],"
                + "'ArrayOfPackShots':[{'ThumbnailLocation':'s.png','LargeImageLocation':'l.png'}],"
                + "'ArrayOfDocuments':[{'DocumentType':'MSDS','Url':'a.pdf'},{'DocumentType':'CLP MSDS','Url':'b.pdf'},{'DocumentType':'TDS','Url':' '},{'DocumentType':'Other','Url':'c.pdf'}],"
                + "'ArrayOfBarcodes':['501','502']},"
                + "{'ID':'P2','Status':'deleted'}]"));

        Product p1 = products.get(0);
        assertEquals("Matt", p1.getAttributeValue(Attribute.PRODUCT_NAME));
        // A JSON null leaves the attribute unset instead of storing an empty value.
        assertFalse(p1.hasAttributeValue(Attribute.FINISH));
        // Selling points are sorted by OrderNum, so "first" comes before "second". The point with
        // no OrderNum is left out, and each kept point gets a bullet, with newlines between.
        assertEquals("\u2022 first\n\u2022 second", p1.getAttributeValue(Attribute.PRODUCT_BENEFITS));
        assertEquals("s.png", p1.getPackShotUrl(Product.PackShotPreference.PREFER_SMALL));
        assertEquals("l.png", p1.getPackShotUrl(Product.PackShotPreference.PREFER_MEDIUM));
        // Both MSDS and CLP MSDS go into the safety datasheet list in feed order. The "Other" type
        // is not kept.
        assertEquals(ImmutableList.of("a.pdf", "b.pdf"), p1.getAttributeValues(Attribute.SAFETY_DATASHEET_URL));
        // The datasheet attribute gives null, not an empty list, so the TDS entry with a blank URL
        // adds nothing.
        assertNull(p1.getAttributeValues(Attribute.PRODUCT_DATASHEET_URL));
        assertEquals(ImmutableSet.of("501", "502"), p1.getBarcodes());
        // An empty ProductLiveEnd string parses to no end date.
        assertNull(p1.getLiveEndDate());
        assertTrue(p1.isLive());
        // The "deleted" status makes the second product not live.
        assertFalse(products.get(1).isLive());
    }

    @Test
    public void duluxUkAndDdcProducts() throws IOException {
        // Products sit in "product" arrays inside a "products" array. Only two products come out,
        // so the second group's entry is not read, and the top-level "other" key is skipped.
        String feed = "{'products':[{'product':[{'SHORTCODE':'D1','BRAND':'Cooper','NAME':'Gloss','FINISH':'High',"
                + "'PRODUCT_BENEFITS':'Tough|Quick','SAFETY_DATASHEET':'s.pdf'},{'SHORTCODE':'D2','BRAND':'Cooper','NAME':'Cooper Satin','PRODUCT_BENEFITS':' '}]},"
                + "{'product':[{'SHORTCODE':'IGNORED'}]}],'other':1}";
        List<Product> products = new ProductParserDuluxUK().readProductsArray(json(feed));

        assertEquals(2, products.size());
        // The brand goes in front of the name. For "Cooper Satin", which already starts with the
        // brand, the name stays as given.
        assertEquals("Cooper Gloss", products.get(0).getAttributeValue(Attribute.PRODUCT_NAME));
        // Benefits are split on '|' and shown as bullet lines. A blank benefits string leaves the
        // attribute unset.
        assertEquals("\u2022 Tough\n\u2022 Quick", products.get(0).getAttributeValue(Attribute.PRODUCT_BENEFITS));
        assertEquals("s.pdf", products.get(0).getAttributeValue(Attribute.SAFETY_DATASHEET_URL));
        // This reader does not keep FINISH, while the one at the end of the test reads the same
        // feed and keeps it.
        assertFalse(products.get(0).hasAttributeValue(Attribute.FINISH));
        assertEquals("Cooper Satin", products.get(1).getAttributeValue(Attribute.PRODUCT_NAME));
        assertFalse(products.get(1).hasAttributeValue(Attribute.PRODUCT_BENEFITS));

        assertEquals("High", new ProductParserDuluxDDC().readProductsArray(json(feed)).get(0).getAttributeValue(Attribute.FINISH));
    }

    @Test
    public void categoriesAndAvailabilityReadBackWhatIsWritten() throws IOException {
        ProductCategoryParser categories = new ProductCategoryParser();
        // Interior holds P1 and P2 and a subcategory with P3 and P1, so P1 appears at two levels.
        CategoryEntry root = categories.readProductCategories(json("{'id':'all','name':'Products','categories':["
                + "{'id':'in','name':'Interior','products':['P1','P2'],'categories':[{'id':'sub','name':'Ceilings','products':['P3','P1']}]},"
                + "{'id':'out','name':'Exterior','products':['P4']}]}"));
        StringWriter written = new StringWriter();
        categories.writeProductCategories(new JsonWriter(written), root);
        // The second read parses the written text, which proves that writing and reading agree.
        CategoryEntry read = categories.readProductCategories(new JsonReader(new StringReader(written.toString())));

        assertTrue(read.isTopLevelCategory());
        CategoryEntry interior = read.getChildEntries().get(0);
        assertFalse(interior.isTopLevelCategory());
        // Interior counts 3 distinct codes: P1 and P2 of its own plus P3 from its subcategory. The
        // repeated P1 is counted once.
        assertEquals(3, interior.getChildProductCount());
        // The recursive map is keyed by category name and keeps the subcategory's own order, P3
        // then P1.
        assertEquals(ImmutableList.of("P3", "P1"), read.getRecursiveProductCodesCategoryMap().get("Ceilings"));
        assertEquals(ImmutableSet.of("P1", "P2", "P3", "P4"), read.getRecursiveProductIds());

        ProductAvailabilityParser availability = new ProductAvailabilityParser();
        // "P1" is repeated in the standard group. Colour availability is listed as level to codes,
        // and "version" is an extra key.
        ProductAvailability groups = availability.readProductAvailability(json("{'groups':{'standard':['P1','P2','P1']},"
                + "'colourAvailability':{'low':['P1'],'collection:heritage':['P2']},'version':3}"));
        written = new StringWriter();
        availability.writeProductAvailability(new JsonWriter(written), groups);
        ProductAvailability readGroups = availability.readProductAvailability(new JsonReader(new StringReader(written.toString())));

        // The repeated P1 collapses, since each group is a set.
        assertEquals(ImmutableSet.of("P1", "P2"), readGroups.getAvailabilityGroups().get("standard"));
        // Colour availability is flipped to code to level, and the collection key stays whole,
        // prefix included.
        assertEquals("collection:heritage", readGroups.getColourAvailability().get("P2"));
        assertEquals("low", readGroups.getColourAvailability().get("P1"));
    }
}
