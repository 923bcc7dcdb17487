/*
 * Loads the signed-in user's scrapbook from a remote service and turns it into local products and
 * colours. retrieveScrapbookItems first asks the account controller for a valid session. It then
 * fetches the scrapbook, splits it into one entry per product or colour, and fetches each entry's
 * colour name. Each entry's product and colour are looked up in the local repositories, and the
 * resulting list, or an error, goes to the caller's handler. Entries that end with neither a
 * product nor a colour are dropped.
 */
package com.norsazo.cooper.scrapbook;

import androidx.core.util.Pair;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.account.AccountController;
import com.norsazo.cooper.account.errors.LocalisedError;
import com.norsazo.cooper.account.errors.UserDisplayableError;
import com.norsazo.cooper.santamaria.SantaMariaAccountController;
import com.norsazo.cooper.santamaria.SantaMariaModule;
import com.norsazo.cooper.santamaria.SantaMariaSession;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.akarnokd.rxjava.interop.RxJavaInterop;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Path;

@Singleton
public class ScrapbookDataController {
    private final ColourDataRepository colourRepo;
    private final ProductRepository productRepo;
    private final String              acceptLanguage;
    private final String              siteCode;
    private final WebService webService;
    private final SantaMariaAccountController accountController;

    @Inject
    public ScrapbookDataController(ColourDataRepository colourRepo,
                                   ProductRepository productRepo,
                                   @SantaMariaModule.SantaMariaLanguage String acceptLanguage,
                                   @SantaMariaModule.SantaMaria RestAdapter restAdapter,
                                   @SantaMariaModule.Scrapbook AccountController accountController,
                                   @SantaMariaModule.SantaMariaSiteCode String siteCode) {
        // The cast below depends on this check; any other AccountController type makes
        // construction throw IllegalArgumentException.
        Preconditions.checkArgument(accountController instanceof SantaMariaAccountController);

        this.colourRepo = colourRepo;
        this.productRepo = productRepo;
        this.acceptLanguage = acceptLanguage;
        this.accountController = (SantaMariaAccountController) accountController;
        this.siteCode = siteCode;
        // Retrofit builds the WebService implementation from the annotated interface, so requests
        // go to the RestAdapter's endpoint.
        this.webService = restAdapter.create(WebService.class);
    }

    public void retrieveScrapbookItems(final ScrapbookItemHandler handler) {
        accountController.getValidSession(new SantaMariaAccountController.ValidSessionHandler() {
            @Override
            public void onFinish(final SantaMariaSession session) {
                // With no session, stored credentials lead to a generic load error, and their
                // absence leads to ScrapbookCredentialsError.
                if (session == null) {
                    if (accountController.hasStoredCredentials()) {
                        handler.onFinish(null, new LocalisedError(R.string.santamaria_scrapbook_generic_get_items_error));
                    } else {
                        handler.onFinish(null, new ScrapbookCredentialsError());
                    }
                } else if (session.scrapbookId == null) {
                    handler.onFinish(Lists.<ScrapbookItem>newArrayList(), null);
                } else {
                    // The service returns RxJava 1 observables, so each one is converted to RxJava
                    // 2 before chaining.
                    RxJavaInterop.toV2Observable(webService.getScrapbookItems(session.sessionId, session.scrapbookId))
                            .flatMapIterable(new Function<ScrapbookResponse, Iterable<SantaMariaItem>>() {
                                @Override
                                public Iterable<SantaMariaItem> apply(ScrapbookResponse response) {
                                    // One response becomes one stream element per scrapbook entry.
                                    return response.getSantaMariaItems();
                                }
                            })
                            .flatMap(new Function<SantaMariaItem, Observable<Pair<ColourResponse, SantaMariaItem>>>() {
                                @Override
                                public Observable<Pair<ColourResponse, SantaMariaItem>> apply(final SantaMariaItem item) {
                                    // Only entries with a non-empty colour id cost a network call;
                                    // the rest are paired with a null colour response. flatMap
                                    // merges these inner streams, so entries need not keep their
                                    // response order.
                                    if (item.columbusColourId != null && item.columbusColourId.length() > 0) {
                                        return RxJavaInterop.toV2Observable(webService.getColour(acceptLanguage, siteCode, item.columbusColourId))
                                                .map(new Function<ColourResponse, Pair<ColourResponse, SantaMariaItem>>() {
                                                    @Override
                                                    public Pair<ColourResponse, SantaMariaItem> apply(ColourResponse colourResponse) {
                                                        return new Pair<>(colourResponse, item);
                                                    }
                                                });
                                    } else {
                                        return Observable.just(new Pair<>(null, item));
                                    }
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .map(new Function<Pair<ColourResponse, SantaMariaItem>, ScrapbookItem>() {
                                @Override
                                public ScrapbookItem apply(Pair<ColourResponse, SantaMariaItem> pair) {
                                    Colour colour  = Colour.NONE;
                                    ColourResponse apiColour = pair.first;
                                    SantaMariaItem item      = pair.second;

                                    // For example, an entry whose productGlobalId is null or empty
                                    // gets no product; otherwise the repository is asked for that
                                    // product with the listed attributes.
                                    Product product = item.productGlobalId != null && item.productGlobalId.length() > 0 ?
                                            productRepo.getProductByCode(item.productGlobalId, getRequiredProductAttributes()) : null;
                                    // The colour stays Colour.NONE unless the colour call returned
                                    // a name, which is then looked up in the local repository.
                                    colour = apiColour != null && apiColour.name != null ? colourRepo.getColourWithName(apiColour.name) : colour;
                                    return new ScrapbookItem(product, colour);
                                }
                            })
                            .filter(new Predicate<ScrapbookItem>() {
                                @Override
                                public boolean test(ScrapbookItem item) throws Exception {
                                    // An entry is kept if either a product or a real colour was
                                    // found; a colour-only entry whose colour call returned no
                                    // name is dropped.
                                    return item.product != null || item.colour != Colour.NONE;
                                }
                            })
                            .toList()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<List<ScrapbookItem>>() {
                                           @Override
                                           public void accept(List<ScrapbookItem> scrapbookItems) {
                                               handler.onFinish(scrapbookItems, null);
                                           }
                                       },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable error) {
                                            // Any failure in the chain, including a failed
                                            // scrapbook request, is reported as the same generic
                                            // error with a null list.
                                            handler.onFinish(null, new LocalisedError(R.string.santamaria_scrapbook_generic_get_items_error));
                                        }
                                    });
                }
            }
        });
    }

    /**
     * A new set is built on each call, so there is one per product lookup.
     */
    private Set<Product.Attribute> getRequiredProductAttributes() {
        // this data is displayed in the scrapbook
        return Sets.newHashSet(
                Product.Attribute.PRODUCT_NAME,
                Product.Attribute.SMALL_PACKSHOT_URL,
                Product.Attribute.MEDIUM_PACKSHOT_URL,
                Product.Attribute.LARGE_PACKSHOT_URL);
    }

    public interface ScrapbookItemHandler {
        /**
         * Every call from retrieveScrapbookItems passes exactly one non-null argument: either a
         * list, possibly empty, or an error.
         */
        public void onFinish(List<ScrapbookItem> scrapbookItems, UserDisplayableError error);
    }

    /**
     * Shape of the scrapbook JSON body, filled in by the RestAdapter's converter.
     */
    private class ScrapbookResponse {

        private List<ScrapbookResponse.Project> projects = Lists.newArrayList();

        /**
         * Only the first project is read, and an empty project list makes get(0) throw inside the
         * stream, which ends in the generic error. Products come first, each keeping its colour
         * id, then colours with no product id; for example, two products and one colour give three
         * entries, with the colour last.
         */
        private List<SantaMariaItem> getSantaMariaItems() {
            List<SantaMariaItem> items = Lists.newArrayList();
            for (Project.Item item : projects.get(0).products) {
                items.add(new SantaMariaItem(item.globalId, item.colorId));
            }
            for (Project.Item item : projects.get(0).colors) {
                items.add(new SantaMariaItem(null, item.colorId));
            }
            return items;
        }

        private class Project {
            private List<ScrapbookResponse.Project.Item>  products = Lists.newArrayList();
            private List<ScrapbookResponse.Project.Item>  colors   = Lists.newArrayList();

            private class Item {
                private String colorId;
                private String globalId;
            }
        }
    }

    /**
     * Only the colour name is read from the colour response.
     */
    private class ColourResponse {
        private String name;
    }

    /**
     * Both calls use paths relative to the RestAdapter's endpoint; the scrapbook call sends the
     * session id as a header, and the colour call sends the language and site code.
     */
    private interface WebService {
        @GET("/api/scrapbooks/{scrapbook-id}")
        @Headers("Accept: application/json")
        public rx.Observable<ScrapbookResponse> getScrapbookItems(@Header("session-id") String sessionId,
                                                     @Path("scrapbook-id") String id);

        @GET("/api/colors/{site-code}/{colour-id}")
        @Headers("Accept: application/json")
        public rx.Observable<ColourResponse> getColour(@Header("Accept-Language") String language,
                                          @Path("site-code") String siteCode,
                                          @Path("colour-id") String id);
    }

    @SuppressWarnings("unused")
    private class SantaMariaItem {
        /**
         * Null for entries built from the colours list.
         */
        public final String productGlobalId;
        public final String columbusColourId;

        public SantaMariaItem(String productId, String colourId) {
            this.productGlobalId = productId;
            this.columbusColourId = colourId;
        }
    }

    /**
     * Result entry: product is null when none was found, and colour is Colour.NONE when none was
     * resolved; after filtering, at least one of the two is set. The private constructor limits
     * creation to this controller.
     */
    public static class ScrapbookItem {
        public final Product product;
        public final Colour  colour;

        private ScrapbookItem(Product product, Colour colour) {
            this.product = product;
            this.colour = colour;
        }
    }
}
