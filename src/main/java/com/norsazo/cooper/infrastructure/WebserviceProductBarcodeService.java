/*
 * Looks a barcode up over HTTP: it fills the barcode into the URL template, fetches the JSON
 * answer through the WebClient and reads its productCode. A code found as a key in the product
 * code map is replaced by the mapped value before the handler sees it. Results and failures both
 * reach the handler through the main thread executor.
 */
package com.norsazo.cooper.infrastructure;

import android.net.Uri;

import com.norsazo.cooper.barcode.ProductBarcodeService;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.network.http.DefaultJsonResponseHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Asks the barcode web service (barcodeServiceURL, with {barcode} in it) for a barcode's product.
 * The service answers {"productCode": code or null}; a code listed in the product code map stands
 * for the product of the mapped id.
 */
public class WebserviceProductBarcodeService implements ProductBarcodeService {

    private final WebClient webClient;
    private final String urlTemplate;
    private final ImmutableMap<String, String> productCodeMap;
    private final Executor mainThreadExecutor;
    private final Gson gson = new Gson();

    @Inject
    public WebserviceProductBarcodeService(WebClient webClient,
            @Named("BarcodeServiceURLTemplate") String urlTemplate,
            @Named("productCodeMap") ImmutableMap<String, String> productCodeMap,
            @Threading.MainThread Executor mainThreadExecutor) {
        this.webClient = webClient;
        this.urlTemplate = urlTemplate;
        this.productCodeMap = productCodeMap;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    @Override
    public void findProductCodeForBarcode(final String barcode, final ResultHandler handler) {
        // String.replace fills every "{barcode}" placeholder, and Uri.encode escapes the value, so
        // "50 10" becomes "50%2010".
        String url = urlTemplate.replace("{barcode}", Uri.encode(barcode));
        webClient.get(url, new DefaultJsonResponseHandler() {
            @Override
            public void handleJsonResponse(JsonReader reader) throws IOException {
                // A JSON null body gives a null answer and a missing key a null field; both report
                // a null product code.
                Answer answer = gson.fromJson(reader, Answer.class);
                String code = answer == null ? null : answer.productCode;
                // With the map {"A1": "B2"}, code A1 becomes B2, code C3 stays C3, and null stays
                // null.
                final String productCode = code != null && productCodeMap.containsKey(code) ? productCodeMap.get(code) : code;
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleProductCode(barcode, productCode);
                    }
                });
            }

            @Override
            public void handleException(final Exception e) {
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleFailure(barcode, e);
                    }
                });
            }
        });
    }

    /**
     * Gson fills productCode by field name; other keys in the answer are ignored.
     */
    private static class Answer {
        String productCode;
    }
}
