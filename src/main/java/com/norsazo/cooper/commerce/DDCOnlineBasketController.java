/*
 * Keeps a local basket and a server-side basket in step over a Retrofit web service, and uses a
 * State field to stop basket operations from overlapping. addLocalSkusToOnlineBasket logs in with
 * stored credentials, clears the online basket, then posts every locally saved SKU, and reports
 * success or failure to the inherited listener. updateLocalBasket works the other way: it fetches
 * the online basket and updates or removes local items to match. updateLocalPrices fetches SKUs
 * per product code, writes their prices into the product repository and posts
 * OnlineBasketUpdatedPrices on the bus when it finishes or fails. Online items are matched to
 * local SKUs by SKU id plus the colour code sent as the note.
 */
package com.norsazo.cooper.commerce;

import android.net.Uri;
import android.util.Log;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.account.errors.AccountError;
import com.norsazo.cooper.account.errors.UnexpectedResponseError;
import com.norsazo.cooper.commerce.account.AccountController;
import com.norsazo.cooper.commerce.account.UserAccount;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.product.ProductRepository;
import com.norsazo.product.ProductSku;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.gson.annotations.SerializedName;
import com.squareup.otto.Bus;

import hu.akarnokd.rxjava.interop.RxJavaInterop;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

@SuppressWarnings("FieldCanBeLocal")
public class DDCOnlineBasketController extends OnlineBasketController {

    private static final String TAG = DDCOnlineBasketController.class.getSimpleName();

    private static Pattern JSESSIONID_COOKIE_PATTERN = Pattern.compile("JSESSIONID=[^;]+");

    private final AccountController accountController;

    private final LocalBasketRepository localBasketRepository;

    private final UriFactory uriFactory;

    private final BasketWebService basketService;

    private final CookieJar cookieJar;

    private final ProductRepository productRepo;

    private final ColourDataRepository colourRepo;

    private final SkuService skuService;

    private final Bus bus;

    /**
     * Each flow sets this back to IDLE before it notifies the listener, so a listener callback may
     * start another operation.
     */
    private State state = State.IDLE;

    /**
     * Holds the running price request from updateLocalPrices so a later call can dispose it; it is
     * reset to null when that request ends.
     */
    private Disposable skuSubscription;

    @SuppressWarnings("WeakerAccess")
    DDCOnlineBasketController(AccountController accountController,
                              LocalBasketRepository localBasketRepository,
                              UriFactory uriFactory,
                              RestAdapter restAdapter,
                              CookieJar cookieJar,
                              ProductRepository productRepo,
                              ColourDataRepository colourRepo,
                              SkuService skuService,
                              Bus bus) {
        this.accountController = accountController;
        this.localBasketRepository = localBasketRepository;
        this.uriFactory = uriFactory;
        // Retrofit builds the BasketWebService implementation from its annotations, using the
        // adapter's configured endpoint and client.
        this.basketService = restAdapter.create(BasketWebService.class);
        this.cookieJar = cookieJar;
        this.productRepo = productRepo;
        this.colourRepo = colourRepo;
        this.skuService = skuService;
        this.bus = bus;
    }

    /**
     * Replaces the server's basket with the local one in three steps: log in, clear the online
     * basket, then add the saved SKUs. A call made while another operation is in progress throws
     * IllegalStateException instead of being queued.
     */
    public void addLocalSkusToOnlineBasket() {
        Preconditions.checkState(state == State.IDLE, "This method should not "
                + "be called when the web service is already busy");

        state = State.CLEARING_ONLINE_BASKET;

        // The basket is only touched when login succeeds; the clear request runs from onFinish
        // only when the error is null.
        accountController.logInWithStoredCredentials(new AccountController.LogInHandler() {
            public void onPreLogIn(boolean haveStoredCredentials) {
            }

            public void onFinish(UserAccount account, AccountError error) {
                if (error == null) {
                    // The online basket is cleared first so that adding the saved SKUs leaves
                    // exactly the local contents, not those contents plus whatever the server
                    // already held.
                    basketService.clearOnlineBasket("", new Callback<Boolean>() {
                        public void success(Boolean aBoolean, Response response) {
                            addSavedSkus();
                        }

                        public void failure(RetrofitError error) {
                            state = State.IDLE;
                            listener.onFailWithError(DDCOnlineBasketController.this, AccountError.fromRetrofitError(error));
                        }
                    });
                } else {
                    // Login failures return state to IDLE before notifying.
                    state = State.IDLE;
                    DDCOnlineBasketController.this.listener.onFailWithError(DDCOnlineBasketController.this, error);
                }
            }
        });
    }

    public Uri uriForShoppingBasket() {
        return uriFactory.getUriForPath("/api/mobilebasketdetails");
    }

    @Override
    public Uri uriForCheckoutSuccess() {
        return uriFactory.getUriForPath("/api/paymentresult");
    }

    /**
     * Adds the first saved SKU alone, and only after it succeeds fires requests for the rest at
     * the same time; any single failure ends the whole chain through onError. With one saved SKU
     * the merged list is empty, so the chain completes right after the first add.
     */
    private void addSavedSkus() {
        // savedSkus.get(0) below relies on the local basket holding at least one item.
        Preconditions.checkState(localBasketRepository.getItemCount() != 0,
                "The local basket should not be empty when calling this method");

        final List<ProductSku> savedSkus = localBasketRepository.getSavedSkus();

        state = State.UPDATING_ONLINE_BASKET;

        Observable<Boolean> addSkus = addSavedSkuToBasket(savedSkus.get(0))
                .flatMap(new Function<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(@io.reactivex.annotations.NonNull Boolean added) {
                        // The first item is added on its own; the remaining ones are added in parallel afterwards.
                        List<Observable<Boolean>> requests = new ArrayList<>();
                        for (int i = 1; i < savedSkus.size(); i++) {
                            requests.add(addSavedSkuToBasket(savedSkus.get(i)));
                        }
                        return Observable.merge(requests);
                    }
                });

        // Results are delivered on the Android main thread, so state changes and listener calls
        // happen there.
        addSkus.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull Boolean added) {
                        // Ignored.
                    }

                    // An add whose response type is not "success" throws IllegalArgumentException
                    // in the map step and arrives here as an UnexpectedResponseError. HTTP and
                    // network failures arrive as RetrofitError and are converted with
                    // fromRetrofitError.
                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable throwable) {
                        state = State.IDLE;
                        if (throwable instanceof RetrofitError) {
                            listener.onFailWithError(DDCOnlineBasketController.this,
                                    AccountError.fromRetrofitError((RetrofitError) throwable));
                        } else {
                            listener.onFailWithError(DDCOnlineBasketController.this, new UnexpectedResponseError());
                        }
                    }

                    @Override
                    public void onComplete() {
                        state = State.IDLE;
                        listener.onFinishAddingProductsToBasket(DDCOnlineBasketController.this);
                    }
                });
    }

    /**
     * Converts the RxJava 1 Retrofit call to an RxJava 2 Observable and maps the response to true.
     * Any type other than "success", a null type included, becomes an error. The quantity is sent
     * as a decimal string, for example 2 becomes "2".
     */
    private Observable<Boolean> addSavedSkuToBasket(final ProductSku sku) {
        return RxJavaInterop.toV2Observable(basketService.addItem(getOnlineItemId(sku),
                String.valueOf(sku.getQuantity()),
                getOnlineNote(sku),
                "")).map(new Function<AddItemResponse, Boolean>() {
            @Override
            public Boolean apply(@io.reactivex.annotations.NonNull AddItemResponse addItemResponse) {
                if (!"success".equals(addItemResponse.type)) {
                    throw new IllegalArgumentException();
                }
                return true;
            }
        });
    }

    private String getOnlineItemId(ProductSku sku) {
        return sku.getSkuId();
    }

    /**
     * Builds the note that is sent with an item and also used for matching: the colour's code, or
     * an empty string when the code is null. A SKU without a code therefore matches only online
     * items whose note is exactly empty.
     */
    private String getOnlineNote(ProductSku sku) {
        final int colourId = sku.getColourId();
        final Colour colour = colourRepo.getColourWithId(colourId);
        final String code = colour.getCode();
        return (code == null) ? "" : code;
    }

    /**
     * Unlike addLocalSkusToOnlineBasket, a call made while busy is silently ignored. State returns
     * to IDLE before the local items are reconciled.
     */
    public void updateLocalBasket() {
        if (state != State.IDLE) {
            return;
        }

        state = State.UPDATING_LOCAL_BASKET;

        basketService.getOnlineBasket(new Callback<List<OnlineBasketItem>>() {

            @Override
            public void success(List<OnlineBasketItem> onlineBasketItems, Response response) {
                state = State.IDLE;
                updateLocalBasketAgainstCurrentOnlineItems(onlineBasketItems);
            }

            @Override
            public void failure(RetrofitError error) {
                state = State.IDLE;
                listener.onFailWithError(DDCOnlineBasketController.this, AccountError.fromRetrofitError(error));
            }
        });
    }

    /**
     * For each local SKU, the first online item with the same id and note sets the local quantity,
     * and a local SKU with no match is removed. Online items with no local counterpart are not
     * added. The quantity string is parsed with Integer.valueOf, so "3" gives 3 and a non-numeric
     * value throws NumberFormatException.
     */
    private void updateLocalBasketAgainstCurrentOnlineItems(List<OnlineBasketItem> onlineBasketItems) {
        for (final ProductSku localSku : localBasketRepository.getSavedSkus()) {
            boolean matchedOnlineSku = false;

            final BasketItemMatcher matcher = new BasketItemMatcher(localSku);
            for (OnlineBasketItem onlineItem : onlineBasketItems) {
                if (matcher.isMatch(onlineItem)) {
                    matchedOnlineSku = true;
                    localBasketRepository.updateBasketItemQuantity(localSku, Integer.valueOf(onlineItem.quantity));
                    break;
                }
            }

            if (!matchedOnlineSku) {
                // If item no longer exists on the server, then remove it
                localBasketRepository.removeBasketItem(localSku);
            }
        }
    }

    /**
     * Collects the distinct product codes in the local basket and runs one request per code in
     * parallel; for example, three saved SKUs from two products give two requests. Each returned
     * map, keyed by SKU id, updates the saved prices of the local SKUs it contains. Local SKUs
     * missing from that map are logged and skipped. An empty basket merges an empty list, which
     * completes at once and still posts the event. This method does not check or change state.
     */
    @Override
    public void updateLocalPrices() {
        // A new call cancels any price request still running, so only the newest call writes
        // prices or posts the event.
        if (skuSubscription != null) skuSubscription.dispose();
        final Set<String> productCodes = Sets.newHashSet();
        for (ProductSku localSku : localBasketRepository.getSavedSkus()) {
            productCodes.add(localSku.getProductCode());
        }

        final List<Observable<Map<String, ProductSku>>> observables = new ArrayList<>();
        for (String productCode : productCodes) {
            observables.add(skuService.getSkus(productCode));
        }
        Observable.merge(observables).subscribe(new Observer<Map<String, ProductSku>>() {
            @Override
            public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                skuSubscription = d;
            }

            @Override
            public void onNext(@io.reactivex.annotations.NonNull Map<String, ProductSku> skuMap) {
                for (ProductSku localSku : localBasketRepository.getSavedSkus()) {
                    ProductSku remoteSku = skuMap.get(localSku.getSkuId());
                    if (remoteSku == null) {
                        Log.e(TAG, String.format("Local SKU with ID '%s' not found in remote SKUs.", localSku.getSkuId()));
                        continue;
                    }
                    productRepo.updateSavedSkuPrices(localSku.getSkuId(), remoteSku.getPriceExcVat(), remoteSku.getPriceIncVat());
                }
            }

            @Override
            public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                Log.e(TAG, "Error while retrieving product SKUs", e);
                skuSubscription = null;
                // The SKU grid refreshes its list when this event arrives, so the event is sent
                // even when prices could not be fetched.
                bus.post(new OnlineBasketUpdatedPrices()); // posted on error as well
            }

            @Override
            public void onComplete() {
                skuSubscription = null;
                bus.post(new OnlineBasketUpdatedPrices());
            }
        });
    }

    /**
     * Compares one local SKU with online items, requiring both the SKU id and the colour-code note
     * to be equal. The id and note are computed once in the constructor and reused for every
     * online item.
     */
    private class BasketItemMatcher {

        String localItemId;
        String localItemNote;

        public BasketItemMatcher(final ProductSku localItem) {
            this.localItemId = getOnlineItemId(localItem);
            this.localItemNote = getOnlineNote(localItem);
        }

        public boolean isMatch(final OnlineBasketItem onlineItem) {
            boolean matchedId = this.localItemId.equals(onlineItem.itemId);

            boolean matchedNote = this.localItemNote != null
                    && this.localItemNote.equals(onlineItem.note);

            return matchedId && matchedNote;
        }
    }

    /**
     * Declares the Retrofit 1 endpoints. getOnlineBasket and clearOnlineBasket run asynchronously
     * and report through a Callback, while addItem returns an RxJava 1 Observable. The empty
     * string bodies give the POST requests a body.
     */
    private interface BasketWebService {

        @GET("/api/basketdata")
        void getOnlineBasket(Callback<List<OnlineBasketItem>> callback);

        @POST("/api/addtobasket")
        rx.Observable<AddItemResponse> addItem(@Query("ItemID") String itemId,
                                            @Query("Quantity") String quantity,
                                            @Query("Note") String note,
                                            @Body String emptyBody);

        @POST("/api/clearbasket")
        void clearOnlineBasket(@Body String emptyBody, Callback<Boolean> callback);

    }

    private class AddItemResponse {
        private String type;
    }

    /**
     * Gson fills these fields from the JSON response: itemid is mapped explicitly, while note and
     * quantity use their field names. The quantity arrives as a string.
     */
    private class OnlineBasketItem {
        @SerializedName("itemid")
        private String itemId;

        private String note;

        private String quantity;
    }

    /**
     * A bus event with no payload, posted when a price update ends, whether it succeeded or
     * failed.
     */
    public static final class OnlineBasketUpdatedPrices {

    }

    private enum State {
        IDLE,
        /**
         * Set while logging in and clearing the online basket.
         */
        CLEARING_ONLINE_BASKET,
        /**
         * Set while the saved SKUs are being posted.
         */
        UPDATING_ONLINE_BASKET,
        /**
         * Set while the online basket is being fetched.
         */
        UPDATING_LOCAL_BASKET
    }

}
