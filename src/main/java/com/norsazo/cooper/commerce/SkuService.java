/*
 * Fetches the SKUs for a product code from the /api/skus endpoint and turns them into ProductSku
 * objects keyed by SKU id. The Retrofit call returns an RxJava 1 observable, which is bridged to
 * RxJava 2 and observed on the Android main thread. The entries of the first response element are
 * then emitted one by one, each mapped to a ProductSku, collected into a list and finally put into
 * an insertion-ordered map. An empty response, or one whose first element has type "error", fails
 * the stream with ServerSpecifiedError.
 */
package com.norsazo.cooper.commerce;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.account.errors.ServerSpecifiedError;
import com.norsazo.product.ProductSku;
import com.google.gson.annotations.SerializedName;

import hu.akarnokd.rxjava.interop.RxJavaInterop;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Query;

public class SkuService {
    /**
     * Created once in the constructor from the injected RestAdapter.
     */
    private SkuWebService webService;

    private interface SkuWebService {
        /**
         * The no-cache header asks for fresh data on each call instead of a cached SKU list.
         */
        @Headers("Cache-Control: no-cache")
        @GET("/api/skus")
        rx.Observable<List<SkuResponse>> getSkus(@Query("code") String productCode);
    }

    /**
     * Gson target for each element of the response array; only the first element is ever read.
     */
    public class SkuResponse {
        public String type;

        @SerializedName("skus")
        public SkuEntry[] skuEntries;

        @SerializedName("errormessage")
        public String errorMessage;

        public class SkuEntry {
            @SerializedName("itemid")
            public String itemId = "";
            @SerializedName("pack_size")
            public String packSize = "";
            @SerializedName("price_ex_vat")
            public double priceExcVat = 0.0;
            @SerializedName("price_inc_vat")
            public double priceIncVat = 0.0;

            public String name = "";
            public String colour = "";
            @SerializedName("is_price_inc_vat")
            public boolean isPriceIncludingVat = false;
        }
    }

    @Inject
    public SkuService(@CommerceModule.Account RestAdapter skuRestAdapter) {
        // Retrofit generates the implementation of the private interface from its annotations.
        webService = skuRestAdapter.create(SkuWebService.class);
    }

    public Observable<Map<String, ProductSku>> getSkus(final String productCode) {
        // The bridge converts the RxJava 1 observable returned by Retrofit into an RxJava 2 one,
        // so the rest of the chain uses RxJava 2 operators.
        return RxJavaInterop.toV2Observable(webService
                .getSkus(productCode))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<List<SkuResponse>, Observable<? extends SkuResponse.SkuEntry>>() {
                    @Override
                    public Observable<? extends SkuResponse.SkuEntry> apply(List<SkuResponse> response)
                    {
                        // An exception thrown inside the flatMap function reaches subscribers as
                        // onError. With an empty list, the error carries a null message instead of
                        // reading index 0.
                        if (response.size() < 1 || "error".equals(response.get(0).type)) {
                            throw new ServerSpecifiedError(response.isEmpty() ? null : response.get(0).errorMessage);
                        } else {
                            return Observable.fromArray(response.get(0).skuEntries);
                        }
                    }
                })
                .map(new Function<SkuResponse.SkuEntry, ProductSku>() {
                    @Override
                    public ProductSku apply(SkuResponse.SkuEntry entry) {
                        // Each SKU starts with quantity 1, Colour.NONE's id and the current time
                        // in milliseconds. The server's colour text goes into colourGroup, which
                        // the adapter shows when the colour is NONE.
                        return new ProductSku.Builder(productCode, entry.itemId, Colour.NONE.getId(), entry.name, 1, new Date().getTime())
                                .colourGroup(entry.colour)
                                .packSize(entry.packSize)
                                .priceExcVat(new BigDecimal(entry.priceExcVat))
                                .priceIncVat(new BigDecimal(entry.priceIncVat))
                                .build();
                    }
                })
                .toList()
                .toObservable()
                .map(new Function<List<ProductSku>, Map<String, ProductSku>>() {
                    @Override
                    public Map<String, ProductSku> apply(List<ProductSku> entries) throws Exception {

                        // LinkedHashMap keeps the server's order. If two entries share a SKU id,
                        // the later one replaces the value but keeps the first one's position.
                        Map<String, ProductSku> map = new LinkedHashMap<String, ProductSku>();
                        for (ProductSku entry : entries) {
                            map.put(entry.getSkuId(), entry);
                        }
                        return map;
                    }
                });
    }
}
