/*
 * Builds a product repository from the bundled English product feed, runs the local barcode lookup
 * on a single background thread with its answers posted to the main looper, and checks two
 * barcodes. The one listed in the feed must give its product code and the other must give null.
 * The test thread polls until both answers arrive or five seconds pass, idling the main looper on
 * each pass.
 */
package com.norsazo.cooper.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.cooper.infrastructure.AndroidAssetsAccessor;
import com.norsazo.cooper.infrastructure.JsonProductRepository;
import com.norsazo.cooper.infrastructure.LocalProductBarcodeService;
import com.norsazo.cooper.infrastructure.ProductParserDecoWS;
import com.norsazo.cooper.infrastructure.ProductsDatabase;
import com.norsazo.product.Product;

import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ProductBarcodeServiceTest {

    @Test
    public void aScannedBarcodeGivesItsProductFromTheProductFeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The repository reads assets under json/ and is fixed to the "en" language by the
        // supplier lambda, the same language used for each insert below.
        JsonProductRepository products = new JsonProductRepository(
                new JsonFileAccess(new AndroidAssetsAccessor(app, "json/")), new ProductsDatabase(app), () -> "en");
        // Every product parsed from products-en.json is stored before any lookup, so the lookups
        // run against a filled repository.
        try (JsonReader reader = new JsonReader(new InputStreamReader(app.getAssets().open("json/products-en.json"), StandardCharsets.UTF_8))) {
            for (Product product : new ProductParserDecoWS().readProductsArray(reader)) {
                products.insertOrUpdateProduct("en", product);
            }
        }
        Handler main = new Handler(Looper.getMainLooper());
        // Anything the service hands to this executor is posted to the main looper, which runs it
        // only when the loop below idles it.
        Executor mainThread = main::post;
        ProductBarcodeService service = new LocalProductBarcodeService(products, Executors.newSingleThreadExecutor(), mainThread);

        Map<String, String> found = new HashMap<>();
        ProductBarcodeService.ResultHandler handler = new ProductBarcodeService.ResultHandler() {
            @Override
            public void handleProductCode(String barcode, String productCode) {
                found.put(barcode, productCode);
            }

            @Override
            public void handleFailure(String barcode, Exception e) {
                // A failure for either barcode fails the test instead of leaving that barcode
                // unrecorded.
                throw new AssertionError(e);
            }
        };
        service.findProductCodeForBarcode("5010212500026", handler);
        service.findProductCodeForBarcode("0000000000000", handler);
        long deadline = System.currentTimeMillis() + 5000;
        // A null product code is still stored as a key, so a size of 2 means both answers came
        // back. The deadline ends the loop after 5000 ms, so a lost answer fails the assertions
        // instead of hanging the test.
        while (found.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("P100", found.get("5010212500026"));
        assertNull(found.get("0000000000000"));
        assertEquals(2, found.size());
    }
}
