/*
 * Drives the SKU screen of the home activity under Robolectric. Most tests open a product's
 * details, tap "Add to basket" to reach the SKU grid, and wait both for the grid adapter to hold
 * the expected number of SKUs and for the shop service's executor to go quiet. They then work the
 * rows that the adapter makes. A colour is chosen either through the palette dialog and a palette
 * page or through the colour list, and the flow comes back to the same SKU screen instance, whose
 * basket repository the tests read. The last test injects a screen by hand only to store a product
 * the shop doesn't know.
 */
package com.norsazo.cooper.commerce;

import static com.norsazo.cooper.HomeScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.CooperApplication;
import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.colour.ColourJourney;
import com.norsazo.cooper.colour.ColourListFragment;
import com.norsazo.cooper.colour.ColourPaletteFragment;
import com.norsazo.cooper.colour.ColourPaletteSelectionDialogFragment;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.cooper.product.ProductJobsTest;
import com.norsazo.cooper.project.ProjectScreens;
import com.norsazo.product.Product;
import com.norsazo.product.ProductSku;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A product's SKUs from the shop, a colour chosen for one, and that SKU added to the basket; a
 * product that takes no colour; a product the shop doesn't sell.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductSkuGridTest {

    /** The product's SKU screen, through its details' "Add to basket", once it shows this many SKUs. */
    private static ProductSkuGridFragment skuScreen(HomeActivity home, String productCode, int count) throws Exception {
        // The details screen has to be showing before its "Add to basket" button can be tapped,
        // hence the wait on the next line.
        home.transitionToFragment(ProductDetailsFragment.newInstance(productCode));
        HomeScreen.idleUntil(() -> shown(home) instanceof ProductDetailsFragment);
        ProductJobsTest.click(home, "Add to basket");
        // The cast holds only if the tap has already put the SKU screen in front; any other screen
        // fails here with a ClassCastException.
        ProductSkuGridFragment skus = (ProductSkuGridFragment) shown(home);
        GridView grid = skus.getView().findViewById(R.id.grid_view);
        // The grid fills from the shop's answer, so the wait is on the adapter's count, for
        // example 3 SKUs for P100.
        HomeScreen.idleUntil(() -> grid.getAdapter().getCount() == count);
        awaitTheShop(skus);
        return skus;
    }

    /**
     * Waits for the shop's answers to each SKU request: the screen asks on creation and again on
     * the network status, and a colour chosen before the second answer goes with the list it replaces.
     */
    private static void awaitTheShop(ProductSkuGridFragment skus) throws Exception {
        // The private Retrofit service inside the screen's SkuService is read by reflection, so
        // that awaitServiceQuiet can reach its adapter's executor.
        Field service = SkuService.class.getDeclaredField("webService");
        service.setAccessible(true);
        ProjectScreens.awaitServiceQuiet(service.get(skus.webService));
    }

    @Test
    public void listsTheProductsSkusAndAddsOneInTheChosenColourToTheBasket() throws Exception {
        HomeActivity home = HomeScreen.start();
        ProductSkuGridFragment skus = skuScreen(home, "P100", 3);
        GridView grid = skus.getView().findViewById(R.id.grid_view);

        // a colour for the 2.5L tin: a palette, then a colour on its page
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.sku_colour_button).performClick();
        // The condition always holds, so this call is made only for the idling it does, which lets
        // the palette dialog be added.
        HomeScreen.idleUntil(() -> true);
        // The dialog fragment is found by scanning the manager's fragments, and the last match
        // wins; if none opened, palettes stays null and the next tap fails.
        ColourPaletteSelectionDialogFragment palettes = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ColourPaletteSelectionDialogFragment) {
                palettes = (ColourPaletteSelectionDialogFragment) fragment;
            }
        }
        ((ViewGroup) palettes.getDialog().findViewById(R.id.palette_layout)).getChildAt(0).performClick();
        HomeScreen.idleUntil(() -> shown(home) instanceof ColourPaletteFragment);
        // Colour 110 is the one asserted on the first SKU once the screen comes back.
        ColourJourney.chooseOnPage((ColourPaletteFragment) shown(home), 110);
        // The wait is for the very instance held in skus, so the grid taken earlier still belongs
        // to the screen that shows.
        HomeScreen.idleUntil(() -> shown(home) == skus);
        assertEquals(110, ((ProductSku) grid.getAdapter().getItem(0)).getColourId());

        // A fresh row is made after the colour change, so it binds the updated SKU's colour name
        // and price.
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Lagoon", ((TextView) row.findViewById(R.id.sku_colour_button)).getText().toString());
        assertEquals("£25.50", ((TextView) row.findViewById(R.id.sku_price)).getText().toString());
        row.findViewById(R.id.sku_add_button).performClick();
        HomeScreen.idleUntil(() -> true);
        // The basket is read from the screen's own repository; it holds the 2.5L SKU 5083201 with
        // colour 110.
        List<ProductSku> basket = skus.localBasketRepository.getSavedSkus();
        assertEquals(1, basket.size());
        assertEquals("5083201", basket.get(0).getSkuId());
        assertEquals(110, basket.get(0).getColourId());
    }

    @Test
    public void picksTheColourOfALowAvailabilityProductsSkuFromTheColourList() throws Exception {
        HomeActivity home = HomeScreen.start();
        ProductSkuGridFragment skus = skuScreen(home, "P101", 1);
        GridView grid = skus.getView().findViewById(R.id.grid_view);

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.sku_colour_button).performClick();
        // For P101 the colour button opens the colour list instead of the palette dialog.
        HomeScreen.idleUntil(() -> shown(home) instanceof ColourListFragment);
        ProductJobsTest.click(home, "Charcoal");
        HomeScreen.idleUntil(() -> shown(home) == skus);
        // Choosing Charcoal in the list sets colour 105 on the only SKU.
        assertEquals(105, ((ProductSku) grid.getAdapter().getItem(0)).getColourId());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.sku_add_button).performClick();
        HomeScreen.idleUntil(() -> skus.localBasketRepository.getSavedSkus().size() == 1);
        assertEquals("5084101", skus.localBasketRepository.getSavedSkus().get(0).getSkuId());
    }

    @Test
    public void offersNoColourForTheSkuOfAProductThatTakesNoneAndAddsItWithout() throws Exception {
        HomeActivity home = HomeScreen.start();
        ProductSkuGridFragment skus = skuScreen(home, "P301", 1);
        GridView grid = skus.getView().findViewById(R.id.grid_view);

        View row = grid.getAdapter().getView(0, null, grid);
        // A product that takes no colour gets no colour button on its SKU row.
        assertEquals(View.GONE, row.findViewById(R.id.sku_colour_button).getVisibility());
        row.findViewById(R.id.sku_add_button).performClick();
        HomeScreen.idleUntil(() -> skus.localBasketRepository.getSavedSkus().size() == 1);
        // A SKU saved without a colour keeps -1 as its colour id.
        assertEquals(-1, skus.localBasketRepository.getSavedSkus().get(0).getColourId());
    }

    @Test
    public void closesOnceWithAnErrorForAProductTheShopHasNoSkusFor() throws Exception {
        HomeActivity home = HomeScreen.start();
        // The injected screen is never shown; it serves only to reach productRepo, so that P999 is
        // stored with a name before newInstance gets it.
        ProductSkuGridFragment injected = new ProductSkuGridFragment();
        CooperApplication.get(home).inject(injected);
        Product unsold = new Product("P999", null, null, false);
        unsold.setAttributeValue(Product.Attribute.PRODUCT_NAME, "Garden Stain");
        injected.productRepo.insertOrUpdateProduct("en", unsold);
        // The details of P100 are shown first, so that there is a screen for the failing SKU
        // screen to close back to.
        home.transitionToFragment(ProductDetailsFragment.newInstance("P100"));
        HomeScreen.idleUntil(() -> shown(home) instanceof ProductDetailsFragment);

        // the screen asks the shop on creation and again on the network status it is given
        home.transitionToFragment(ProductSkuGridFragment.newInstance(unsold, null));
        HomeScreen.idleUntil(() -> shown(home) instanceof ProductDetailsFragment && ShadowDialog.getLatestDialog() != null);
        awaitTheShop(injected); // the second answer comes and goes
        // Exactly one dialog is shown, even though the shop was asked twice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(shown(home) instanceof ProductDetailsFragment);
    }
}
