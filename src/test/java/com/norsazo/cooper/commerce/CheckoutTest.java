/*
 * Runs CheckoutActivity's basket end to end on Robolectric. Items are put straight into the
 * LocalBasketRepository held by SavedSkusFragment, and quantities are then changed through the
 * list rows and their confirm dialogs. The subtotal text and the home options menu title are
 * polled until they match. Checkout passes through AccountFragment, where login is skipped, to
 * WebBasketFragment, whose WebView StandInBrowser drives against the shop; the local basket is
 * only emptied after the shop has been told the basket is paid. The last test stops the activity
 * mid-upload and checks that the switch to the web basket waits for its return.
 */
package com.norsazo.cooper.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.StandInBrowser;
import com.norsazo.cooper.commerce.account.AccountFragment;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.product.ProductSku;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;

/** The shop's basket and checkout, from the order-items menu through the web basket to payment. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Shop base URL that the web basket pages load from; the expected page URLs are built on it.
     */
    private static final String SHOP = "http://localhost:18089/shop";

    /**
     * The fragment currently in the checkout content frame, which moves from basket to account to
     * web basket.
     */
    private static Fragment shown(CheckoutActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.checkout_content);
    }

    /**
     * Builds a one-unit SKU with the same price with and without VAT, so every total below is a
     * plain sum of price × quantity; colourId -1 is passed for the uncoloured gloss.
     */
    private static ProductSku sku(String product, String id, String name, int colourId, String price) {
        return new ProductSku.Builder(product, id, colourId, name, 1, 0).packSize("1L").colourGroup("")
                .priceExcVat(new BigDecimal(price)).priceIncVat(new BigDecimal(price)).build();
    }

    /**
     * Builds a fresh row view from the adapter and clicks one of its buttons, so the click reaches
     * whatever listener getView attaches to that row.
     */
    private static void clickInRow(ListView list, int row, int button) {
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
    }

    /** The order-items entry of the screen's options menu, as shown. */
    private static String orderItemsTitle(HomeActivity home) {
        // A fresh menu is created and prepared so the title reflects the current basket, e.g.
        // Basket (2) while two units remain and plain Basket once it is empty.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_orderitems).getTitle().toString();
    }

    @Test
    public void changesTheBasketAndChecksOutAsAGuestEmptyingItOnlyOncePaid() throws Exception {
        HomeActivity home = HomeScreen.start();
        shadowOf(home).clickMenuItem(R.id.menu_orderitems);
        CheckoutActivity checkout = HomeScreen.next();
        SavedSkusFragment basket = (SavedSkusFragment) shown(checkout);
        View view = basket.getView();
        // The empty-basket view is shown before anything is added.
        assertEquals(View.VISIBLE, view.findViewById(R.id.basket_empty).getVisibility());

        // two SKUs, as the product's SKU screen adds them
        LocalBasketRepository local = basket.basketRepository;
        local.addBasketItem(sku("P100", "5083201", "Matt Emulsion 2.5L", 110, "25.50"));
        local.addBasketItem(sku("P200", "5091001", "High Gloss 1L", -1, "18.96"));
        // The totals only become visible once the list has picked up the added items.
        HomeScreen.idleUntil(() -> view.findViewById(R.id.totals_view).getVisibility() == View.VISIBLE);
        ListView list = view.findViewById(R.id.list_view);
        clickInRow(list, 0, R.id.increase_quantity_button);
        // Row 0 goes from one unit to two: 2 × 25.50 + 18.96 = 69.96.
        HomeScreen.idleUntil(() -> "£69.96".contentEquals(((TextView) view.findViewById(R.id.sub_total)).getText()));
        clickInRow(list, 1, R.id.decrease_quantity_button);
        // Taking row 1 below one unit asks for confirmation; the positive button removes that
        // line, leaving 2 × 25.50 = 51.00.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idleUntil(() -> "£51.00".contentEquals(((TextView) view.findViewById(R.id.sub_total)).getText()));
        // Two units are left in one line, and the menu title counts units.
        assertEquals("Basket (2)", orderItemsTitle(home));

        // check out without logging in: the basket goes to the shop, whose web basket takes over
        view.findViewById(R.id.checkout_button).performClick();
        HomeScreen.idleUntil(() -> shown(checkout) instanceof AccountFragment);
        // Skipping login continues as a guest; the basket is then sent to the shop before the web
        // basket appears.
        shown(checkout).getView().findViewById(R.id.button_skip_log_in).performClick();
        HomeScreen.idleUntil(() -> shown(checkout) instanceof WebBasketFragment);
        WebView web = shown(checkout).getView().findViewById(R.id.web_view);
        assertEquals(SHOP + "/api/mobilebasketdetails", StandInBrowser.browseLoadedPage(web));
        // The shop's basket page lists the matt line with its colour's code and line total, so the
        // upload carried quantity, colour and price.
        assertTrue(StandInBrowser.page, StandInBrowser.page.contains("2 x Matt Emulsion 2.5L (90BG 31/337): &pound;51.00"));

        // not paid: the pending page, and the basket stays
        assertEquals(SHOP + "/api/paymentpending", StandInBrowser.browse(web, SHOP + "/api/pay"));
        HomeScreen.idleUntil(() -> true);
        assertEquals(2, local.getItemCount());

        // paid (the test's own call): the result page, and the basket is read back empty
        StandInBrowser.post(SHOP + "/api/basket/paid");
        // Once the shop is told of payment, the pay URL leads to a result page with an order
        // parameter, and the local basket then empties.
        assertTrue(StandInBrowser.browse(web, SHOP + "/api/pay").startsWith(SHOP + "/api/paymentresult?order="));
        HomeScreen.idleUntil(() -> local.getItemCount() == 0);
        assertEquals("Basket", orderItemsTitle(home));
    }

    @Test
    public void aQuantityStopsAtAHundredZeroRemovesOnlyWhenConfirmedAndARowOpensItsProduct() throws Exception {
        // Home is paused so that the directly built CheckoutActivity is the screen in front; home
        // is resumed later to receive the product opened from the basket.
        ActivityController<HomeActivity> home = HomeScreen.startController();
        home.pause();
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        SavedSkusFragment basket = (SavedSkusFragment) shown(checkout);
        ProductSku gloss = sku("P200", "5091001", "High Gloss 1L", -1, "18.96");
        basket.basketRepository.addBasketItem(gloss);
        basket.basketRepository.updateBasketItemQuantity(gloss, 100);
        HomeScreen.idleUntil(() -> true);
        ListView list = basket.getView().findViewById(R.id.list_view);
        // At 100 units the increase button of the row is disabled, the upper limit for a line.
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.increase_quantity_button).isEnabled());
        // Asking for 0 units opens the removal confirmation; the negative button keeps the line at
        // 100.
        basket.onChangeItemQuantity((SavedSkusListAdapter) list.getAdapter(), basket.basketRepository.getSavedSkus().get(0), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HomeScreen.idleUntil(() -> true);
        assertEquals(100, basket.basketRepository.getItemCount());

        // a row: the basket closes and the home screen shows the product
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(checkout.isFinishing());
        home.resume();
        HomeScreen.idleUntil(() -> home.get().getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof ProductDetailsFragment);
    }

    @Test
    public void leftWhileTheBasketGoesToTheShopTheWebBasketShowsOnReturn() throws Exception {
        HomeScreen.startController().pause();
        ActivityController<CheckoutActivity> controller = Robolectric.buildActivity(CheckoutActivity.class).setup();
        CheckoutActivity checkout = controller.get();
        SavedSkusFragment basket = (SavedSkusFragment) shown(checkout);
        basket.basketRepository.addBasketItem(sku("P200", "5091001", "High Gloss 1L", -1, "18.96"));
        HomeScreen.idleUntil(() -> true);
        basket.getView().findViewById(R.id.checkout_button).performClick();
        HomeScreen.idleUntil(() -> shown(checkout) instanceof AccountFragment);
        shown(checkout).getView().findViewById(R.id.button_skip_log_in).performClick();
        // Stopped right after the guest choice, so the upload finishes while the activity is not
        // started.
        controller.pause().stop();
        // the upload ends while the screen is away
        long away = System.currentTimeMillis() + 2000;
        HomeScreen.idleUntil(() -> System.currentTimeMillis() > away);
        assertTrue(shown(checkout) instanceof AccountFragment);
        // Starting and resuming the activity again lets the held-back switch to the web basket
        // happen.
        controller.start().resume();
        HomeScreen.idleUntil(() -> shown(checkout) instanceof WebBasketFragment);
    }
}
