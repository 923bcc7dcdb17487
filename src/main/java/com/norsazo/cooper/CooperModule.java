/*
 * Declares the application's root Dagger 1 module. complete = false lets its bindings depend on
 * types provided by other modules, such as ShoppingBasket and LocalBasketRepository, and library =
 * true lets bindings go unused without a graph error. It supplies two bindings: the product
 * attributes a search scans, qualified by @Named("SearchableProductAttributes"), and the
 * BaseActivity.OrderableItemsContainer. The application context given at construction is its only
 * state, and it is read only when the orderable-items binding is provided.
 * CooperModule$$ModuleAdapter reads the injects list from this annotation and wires both methods
 * into the graph.
 */
package com.norsazo.cooper;

import android.content.Context;

import com.norsazo.cooper.account.LogInFragment;
import com.norsazo.cooper.account.RegistrationActivity;
import com.norsazo.cooper.account.RegistrationFragment;
import com.norsazo.cooper.barcode.CaptureActivity;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.colour.ColourFromPhotoActivity;
import com.norsazo.cooper.colour.ColourFromPhotoFragment;
import com.norsazo.cooper.colour.ColourListFragment;
import com.norsazo.cooper.colour.ColourPaletteFragment;
import com.norsazo.cooper.colour.ColourPaletteSelectionDialogFragment;
import com.norsazo.cooper.colour.ColourSchemeDetailFragment;
import com.norsazo.cooper.colour.ColourSchemesFragment;
import com.norsazo.cooper.colour.ColourSchemesListFragment;
import com.norsazo.cooper.colour.FullScreenColourActivity;
import com.norsazo.cooper.colour.PhotoSourceFragment;
import com.norsazo.cooper.colour.StripeSchemeFragment;
import com.norsazo.cooper.colour.capsure.CapsureColoursListFragment;
import com.norsazo.cooper.colour.capsure.CapsureHomeFragment;
import com.norsazo.cooper.colour.chooser.ChooseColourActivity;
import com.norsazo.cooper.colour.chooser.ChooseColourFragment;
import com.norsazo.cooper.colour.collection.SmallCollections;
import com.norsazo.cooper.connect.ConnectFragment;
import com.norsazo.cooper.news.NewsArticleDetailFragment;
import com.norsazo.cooper.news.NewsGridFragment;
import com.norsazo.cooper.commerce.CheckoutActivity;
import com.norsazo.cooper.commerce.LocalBasketRepository;
import com.norsazo.cooper.commerce.ProductSkuGridFragment;
import com.norsazo.cooper.commerce.SavedSkusFragment;
import com.norsazo.cooper.commerce.WebBasketFragment;
import com.norsazo.cooper.commerce.account.AccountFragment;
import com.norsazo.cooper.commerce.specialoffers.SpecialOffersFragment;
import com.norsazo.cooper.infrastructure.HTMLViewActivity;
import com.norsazo.cooper.infrastructure.PhotoAcquirerActivity;
import com.norsazo.cooper.infrastructure.network.LoginHandlerActivity;
import com.norsazo.cooper.infrastructure.network.MonitoredHTMLViewActivity;
import com.norsazo.cooper.ordertesters.ShoppingBasket;
import com.norsazo.cooper.paintcalculator.MeasureSurfaceDialogFragment;
import com.norsazo.cooper.paintcalculator.PaintCalculatorActivity;
import com.norsazo.cooper.paintcalculator.PaintCalculatorListFragment;
import com.norsazo.cooper.product.FilterProductsFragment;
import com.norsazo.cooper.product.ProductCategoryListFragment;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.cooper.product.ProductFilterDialogFragment;
import com.norsazo.cooper.product.ProductGridFragment;
import com.norsazo.cooper.product.ProductListForColourFragment;
import com.norsazo.cooper.product.ProductListFragment;
import com.norsazo.cooper.product.ProductsFragment;
import com.norsazo.cooper.product.ProductSaveConfirmationFragment;
import com.norsazo.cooper.project.ChooseProjectFragment;
import com.norsazo.cooper.project.ProjectDetailsFragment;
import com.norsazo.cooper.project.overview.ProjectOverviewFragment;
import com.norsazo.cooper.project.overview.SurfaceFilterDialogFragment;
import com.norsazo.cooper.project.overview.SurfaceProductGridFragment;
import com.norsazo.cooper.saveditems.SavedItemsActivity;
import com.norsazo.cooper.saveditems.SavedItemsListFragment;
import com.norsazo.cooper.scrapbook.ScrapbookListFragment;
import com.norsazo.cooper.ordertesters.ChooseTestersFragment;
import com.norsazo.cooper.ordertesters.DeliveryDetailsFragment;
import com.norsazo.cooper.ordertesters.OrderCompleteFragment;
import com.norsazo.cooper.ordertesters.OrderTestersActivity;
import com.norsazo.cooper.ordertesters.PaymentFragment;
import com.norsazo.cooper.ordertesters.TermsAndConditionsFragment;
import com.norsazo.cooper.rate.RateAppPromptDialogFragment;
import com.norsazo.cooper.search.SearchActivity;
import com.norsazo.cooper.stockist.ChooseAddressActivity;
import com.norsazo.cooper.stockist.ChooseAddressFragment;
import com.norsazo.cooper.stockist.ChooseStockistActivity;
import com.norsazo.cooper.stockist.ChooseStockistFragment;
import com.norsazo.cooper.stockist.FindStockistFragment;
import com.norsazo.cooper.stockist.StockistDetailFragment;
import com.norsazo.cooper.stockist.StockistDetailMapFragment;
import com.norsazo.cooper.stockist.StockistMapFragment;
import com.norsazo.cooper.stockist.StockistResultsFragment;
import com.norsazo.cooper.video.VideoDetailFragment;
import com.norsazo.cooper.video.VideoListFragment;
import com.norsazo.cooper.views.ColourSansTextView;
import com.norsazo.cooper.visualizer.LaunchingActivity;
import com.norsazo.cooper.visualizer.VisualizationDetailActivity;
import com.norsazo.product.Product;

import java.util.Arrays;
import java.util.List;

import javax.inject.Named;

import dagger.Provides;

/**
 * The root of the object graph: names every class that injects itself (injects; Dagger refuses to
 * inject any other) and provides what the other modules don't. Its adapter,
 * CooperModule$$ModuleAdapter, lists the same classes.
 */
@dagger.Module(
        injects = {
                CooperApplication.class,
                SplashScreenActivity.class,
                HomeActivity.class,
                HTMLViewActivity.class,
                ColourSansTextView.class,
                RateAppPromptDialogFragment.class,
                PaintCalculatorActivity.class,
                CaptureActivity.class,
                PaintCalculatorListFragment.class,
                MeasureSurfaceDialogFragment.class,
                ProductFilterDialogFragment.class,
                ProductsFragment.class,
                ProductCategoryListFragment.class,
                ProductGridFragment.class,
                ProductListFragment.class,
                ProductListForColourFragment.class,
                FilterProductsFragment.class,
                ProductDetailsFragment.class,
                ProductSkuGridFragment.class,
                ProductSaveConfirmationFragment.class,
                FullScreenColourActivity.class,
                ColourPaletteSelectionDialogFragment.class,
                ChooseColourActivity.class,
                ChooseColourFragment.class,
                ColourListFragment.class,
                ColourPaletteFragment.class,
                ColourDetailFragment.class,
                ColourSchemesFragment.class,
                ColourSchemesListFragment.class,
                ColourSchemeDetailFragment.class,
                StripeSchemeFragment.class,
                PhotoSourceFragment.class,
                ColourFromPhotoActivity.class,
                ColourFromPhotoFragment.class,
                SmallCollections.CollectionFragment.class,
                CapsureHomeFragment.class,
                CapsureColoursListFragment.class,
                PhotoAcquirerActivity.class,
                LaunchingActivity.class,
                VisualizationDetailActivity.class,
                FindStockistFragment.class,
                ChooseAddressFragment.class,
                ChooseStockistFragment.class,
                StockistResultsFragment.class,
                StockistMapFragment.class,
                StockistDetailFragment.class,
                StockistDetailMapFragment.class,
                ChooseAddressActivity.class,
                ChooseStockistActivity.class,
                LoginHandlerActivity.class,
                MonitoredHTMLViewActivity.class,
                ProjectDetailsFragment.class,
                SurfaceFilterDialogFragment.class,
                ChooseProjectFragment.class,
                ProjectOverviewFragment.class,
                SurfaceProductGridFragment.class,
                SavedItemsActivity.class,
                SavedItemsListFragment.class,
                ScrapbookListFragment.class,
                OrderTestersActivity.class,
                ChooseTestersFragment.class,
                TermsAndConditionsFragment.class,
                DeliveryDetailsFragment.class,
                PaymentFragment.class,
                OrderCompleteFragment.class,
                LogInFragment.class,
                RegistrationFragment.class,
                RegistrationActivity.class,
                ConnectFragment.class,
                NewsGridFragment.class,
                NewsArticleDetailFragment.class,
                AccountFragment.class,
                WebBasketFragment.class,
                CheckoutActivity.class,
                SavedSkusFragment.class,
                SpecialOffersFragment.class,
                VideoListFragment.class,
                VideoDetailFragment.class,
                SearchActivity.class,
        },
        complete = false,
        library = true
)
public class CooperModule {

    // Modules.list passes the application context here, which outlives any activity the graph
    // injects; it is read only to decide which basket backs the orderable items.
    private final Context appContext;

    // Modules.list creates one of these on each call, together with the infrastructure, SantaMaria
    // and commerce modules, all sharing the same context.
    public CooperModule(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The product texts that a search looks in besides the name.
     */
    @Provides @Named("SearchableProductAttributes") List<Product.Attribute> provideSearchableProductAttributes() {
        // Neither method has @Singleton, so each provision returns a new list. Arrays.asList makes
        // it fixed size: a consumer may set elements, but adding or removing throws
        // UnsupportedOperationException. The three attributes come in the order description,
        // marketing description, benefits.
        return Arrays.asList(Product.Attribute.PRODUCT_DESCRIPTION, Product.Attribute.MARKETING_DESCRIPTION,
                Product.Attribute.PRODUCT_BENEFITS);
    }

    /**
     * The order-items entry of the menu counts what it opens: the shop's basket where the shop is
     * set (commerceDomain), else the testers in the basket.
     */
    @Provides BaseActivity.OrderableItemsContainer provideOrderableItems(ShoppingBasket basket, LocalBasketRepository shopBasket) {
        // The choice is made at each provision, not once: with no @Singleton, every injection
        // calls CheckoutActivity.isShopConfigured again, so a change in the shop setting reaches
        // later injections but not earlier ones. Both candidates are obtained from the graph
        // whichever is returned, because the adapter calls basket.get() and shopBasket.get()
        // before this method runs. Example: if isShopConfigured returns true, the injected
        // container is the LocalBasketRepository; if it returns false, it is the ShoppingBasket.
        return CheckoutActivity.isShopConfigured(appContext) ? shopBasket : basket;
    }
}
