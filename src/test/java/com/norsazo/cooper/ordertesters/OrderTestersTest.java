/*
 * Walks the tester order flow of OrderTestersActivity under Robolectric, with the basket seeded
 * through the "ShoppingBasket" shared preferences before the order screen starts. The first test
 * adds a third colour from a colour's detail screen and pays by card through the terms, the
 * delivery details and a payment WebView driven by StandInBrowser. It reaches the complete screen
 * only after the order is marked paid. The second test declines the terms, then accepts them after
 * the activity is recreated and checks the query of the button_paypal payment page. The third test
 * deletes the only tester and expects both payment buttons to be disabled.
 */
package com.norsazo.cooper.ordertesters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.R;
import com.norsazo.cooper.StandInBrowser;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.colour.ColourJourney;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ordering colour testers, from the app's start to the order complete screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderTestersTest {

    /**
     * The flow swaps the fragment in rootViewGroup at each step, so tests read it afresh instead
     * of keeping a reference.
     */
    private static Fragment shown(OrderTestersActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.rootViewGroup);
    }

    @Test
    public void ordersTestersFromAColourScreenByCardAndCompletesOnlyOncePaid() throws Exception {
        // The basket preference is written with commit, which writes synchronously, so it is in
        // place before the order screen reads it.
        Application app = RuntimeEnvironment.getApplication();
        // the basket kept from an earlier visit: two colours
        app.getSharedPreferences("ShoppingBasket", Context.MODE_PRIVATE).edit().putString("SavedBasketColours", "101,102").commit();
        // a third from the colour's screen
        HomeActivity home = ColourJourney.coloursTab();
        // Colour 103 at position 0 is a third colour beside the two already in the basket.
        ColourDetailFragment detail = ColourJourney.openDetail(home, 0, 103);
        ColourJourney.click(detail.getView().findViewById(R.id.order_button));
        // The order button starts a new activity, and the wait ends once that start is pending for
        // HomeScreen.next to hand back.
        HomeScreen.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        OrderTestersActivity activity = HomeScreen.next();
        ChooseTestersFragment choose = (ChooseTestersFragment) shown(activity);
        assertEquals("Order testers", activity.getTitle().toString());
        HomeScreen.idleUntil(() -> choose.getListAdapter() != null);
        // Two saved colours plus 103 give three rows.
        assertEquals(3, choose.getListAdapter().getCount());
        ListView list = choose.getListView();
        // Worked total for the check below: 3 × 0.99 = 2.97, plus 1.50 and 2 × 0.50 = 1.00, makes
        // 5.47.
        assertEquals("White Cotton", ((TextView) choose.getListAdapter().getView(0, null, list).findViewById(R.id.colour_name)).getText().toString());
        // three testers at 0.99, posted for 1.50 and 0.50 for each further one
        assertEquals("£5.47", ((TextView) list.findViewById(R.id.total_price)).getText().toString());

        // Card payment passes through the terms first, then the delivery details.
        list.findViewById(R.id.button_credit_card).performClick();
        HomeScreen.idleUntil(() -> shown(activity) instanceof TermsAndConditionsFragment);
        shown(activity).getView().findViewById(R.id.button_accept_terms).performClick();
        HomeScreen.idleUntil(() -> shown(activity) instanceof DeliveryDetailsFragment);
        // Each field id pairs with the value at the same index in values.
        int[] fields = {R.id.editText_title, R.id.editText_first_name, R.id.editText_last_name, R.id.editText_email,
                R.id.editText_street, R.id.editText_town, R.id.editText_county, R.id.editText_postcode};
        String[] values = {"Ms", "Ada", "Lovell", "ada@example.com", "1 Mill Lane", "Leeds", "West Yorkshire", "LS1 4AB"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) shown(activity).getView().findViewById(fields[i])).setText(values[i]);
        }
        shown(activity).getView().findViewById(R.id.button_testers_delivery_details_next).performClick();
        HomeScreen.idleUntil(() -> shown(activity) instanceof PaymentFragment);

        // the order page, then paying: not paid, so the fail page, and the payment stays on screen
        WebView payment = shown(activity).getView().findViewById(R.id.payment_webview);
        // The order number is expected to end the loaded page's query, so everything after
        // "order=" is taken as the number.
        String orderPage = StandInBrowser.browseLoadedPage(payment);
        assertTrue(orderPage, orderPage.contains("/testers/mobile/checkout/confirm_details.jsp?order="));
        String order = orderPage.substring(orderPage.indexOf("order=") + "order=".length());
        String pay = "http://localhost:18089/testers/mobile/checkout/pay?order=" + order;
        // Before the order is marked paid, the pay URL lands on the fail page.
        assertTrue(StandInBrowser.browse(payment, pay).contains("/checkout_fail.jsp"));
        // A condition that is always true just lets pending work run once, so the check below sees
        // any screen change the fail page caused.
        HomeScreen.idleUntil(() -> true);
        assertTrue(shown(activity) instanceof PaymentFragment);

        // paid (the test's own call), the success page completes the order
        StandInBrowser.post("http://localhost:18089/testers/orders/" + order + "/paid");
        // Once the order is marked paid, the same pay URL leads to the complete screen.
        StandInBrowser.browse(payment, pay);
        HomeScreen.idleUntil(() -> shown(activity) instanceof OrderCompleteFragment);
        TextView message = shown(activity).getView().findViewById(R.id.order_complete_message);
        assertTrue(message.getText().toString().contains(order));
        // Completing the order empties the basket.
        assertEquals(0, activity.basket.getItemCount());
        shown(activity).getView().findViewById(R.id.button_order_complete_done).performClick();
        // The done button finishes the activity.
        HomeScreen.idleUntil(activity::isFinishing);
    }

    @Test
    public void decliningTheTermsGoesBackAndPayPalNeedsNoDeliveryDetails() throws Exception {
        // One tester is in the basket, and the activity is built directly instead of from the home
        // screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("ShoppingBasket", Context.MODE_PRIVATE).edit()
                .putString("SavedBasketColours", "103").commit();
        // The controller is kept so the activity can be recreated below.
        ActivityController<OrderTestersActivity> controller = Robolectric.buildActivity(OrderTestersActivity.class).setup();
        OrderTestersActivity activity = controller.get();
        ChooseTestersFragment choose = (ChooseTestersFragment) shown(activity);
        choose.getListView().findViewById(R.id.button_paypal).performClick();
        HomeScreen.idleUntil(() -> shown(activity) instanceof TermsAndConditionsFragment);
        // Declining returns to the chooser instead of ending the flow.
        shown(activity).getView().findViewById(R.id.button_decline_terms).performClick();
        HomeScreen.idleUntil(() -> shown(activity) instanceof ChooseTestersFragment);

        ((ChooseTestersFragment) shown(activity)).getListView().findViewById(R.id.button_paypal).performClick();
        HomeScreen.idleUntil(() -> shown(activity) instanceof TermsAndConditionsFragment);
        // turned while the terms show, the screen still pays by PayPal
        OrderTestersActivity turned = controller.recreate().get();
        shown(turned).getView().findViewById(R.id.button_accept_terms).performClick();
        HomeScreen.idleUntil(() -> shown(turned) instanceof PaymentFragment);
        // Reads the URL the WebView last loaded from its shadow and parses its query.
        Uri page = Uri.parse(shadowOf((WebView) shown(turned).getView().findViewById(R.id.payment_webview)).getLastLoadedUrl());
        assertEquals("/mobile/checkout/paypal_mobile_checkout.jsp", page.getQueryParameter("successURL"));
        // No postcode is sent, since the button_paypal route skips the delivery details form.
        assertNull(page.getQueryParameter("postcode"));
        assertEquals("N", page.getQueryParameter("courier"));
    }

    @Test
    public void removingTheLastTesterTurnsThePaymentButtonsOff() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ShoppingBasket", Context.MODE_PRIVATE).edit()
                .putString("SavedBasketColours", "103").commit();
        OrderTestersActivity activity = Robolectric.buildActivity(OrderTestersActivity.class).setup().get();
        ChooseTestersFragment choose = (ChooseTestersFragment) shown(activity);
        HomeScreen.idleUntil(() -> choose.getListAdapter() != null);
        ListView list = choose.getListView();
        // Deleting asks for confirmation, and the positive button of the latest dialog gives it.
        choose.getListAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One idle pass lets the removal reach the basket and the buttons.
        HomeScreen.idleUntil(() -> true);
        assertEquals(0, activity.basket.getItemCount());
        // With the basket empty, both payment buttons are disabled.
        assertFalse(list.findViewById(R.id.button_credit_card).isEnabled());
        assertFalse(list.findViewById(R.id.button_paypal).isEnabled());
    }
}
