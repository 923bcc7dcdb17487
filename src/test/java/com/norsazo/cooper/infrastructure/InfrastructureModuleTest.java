/*
 * Builds parts with InfrastructureModule and checks them against the configuration. trackers
 * collects the classes of the conversion trackers the module provides for a context, and
 * Settings.with can give that context overridden string values. The basket tests build a
 * ShoppingBasket with UK pound formatting and the bundled colours. They check delivery options,
 * totals, the parameters for two payment options, and that items carry over to a basket built
 * later.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.ConversionTracker;
import com.norsazo.cooper.R;
import com.norsazo.cooper.conversion.FacebookConversionTracker;
import com.norsazo.cooper.conversion.InstallTrackerConversionTracker;
import com.norsazo.cooper.conversion.MATConversionTracker;
import com.norsazo.cooper.infrastructure.ordertesters.DeliveryAddress;
import com.norsazo.cooper.infrastructure.ordertesters.DeliveryOption;
import com.norsazo.cooper.infrastructure.ordertesters.PriceRepository;
import com.norsazo.cooper.ordertesters.ShoppingBasket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/** What InfrastructureModule makes from the configuration: the conversion trackers and the testers' basket. */
@RunWith(RobolectricTestRunner.class)
public class InfrastructureModuleTest {

    private Application app;
    private ColourDataRepository colours;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        colours = new ColourDataRepository(new JsonFileAccess(new AndroidAssetsAccessor(app, "json/")));
    }

    /**
     * Merges the three providers' results into one set of classes, so a provider that returns
     * nothing adds nothing; the MAT provider gets a single-thread executor and the DataVersions
     * preferences through suppliers.
     */
    private static Set<Class<?>> trackers(Context context) {
        InfrastructureModule module = new InfrastructureModule(context);
        Set<ConversionTracker> trackers = new HashSet<>(module.provideFacebookConversionTracker());
        trackers.addAll(module.provideMATConversionTracker(() -> Executors.newSingleThreadExecutor(),
                () -> context.getSharedPreferences("DataVersions", Context.MODE_PRIVATE)));
        trackers.addAll(module.provideInstallTrackerConversionTracker());
        Set<Class<?>> types = new HashSet<>();
        for (ConversionTracker tracker : trackers) {
            types.add(tracker.getClass());
        }
        return types;
    }

    @Test
    public void eachConversionTrackerRunsOnlyWithItsKeys() {
        // With no keys configured, no tracker is made.
        assertEquals(new HashSet<>(), trackers(app));
        // The first key is padded with spaces and still counts as set.
        assertEquals(new HashSet<>(List.of(FacebookConversionTracker.class, MATConversionTracker.class, InstallTrackerConversionTracker.class)),
                trackers(Settings.with(app, R.string.facebookAppId, " 1234 ", R.string.MATAdvertiserId, "adv",
                        R.string.MATConversionKey, "key", R.string.installTrackerAppKey, "app-key")));
        // the ad tracker needs both of its keys; a blank key counts as none
        assertEquals(new HashSet<>(List.of(InstallTrackerConversionTracker.class)),
                trackers(Settings.with(app, R.string.MATAdvertiserId, "adv", R.string.MATConversionKey, "  ",
                        R.string.installTrackerAppKey, "app-key")));
    }

    /**
     * A UK locale with GBP as the currency, so amounts print as in £4.95.
     */
    private ShoppingBasket basket() {
        NumberFormat pounds = NumberFormat.getCurrencyInstance(Locale.UK);
        pounds.setCurrency(Currency.getInstance("GBP"));
        return new InfrastructureModule(app).provideShoppingBasket(new PriceRepository(app.getResources()), pounds, colours);
    }

    /**
     * Reduces options to their codes so that lists compare by code alone.
     */
    private static List<String> codes(List<DeliveryOption> options) {
        List<String> codes = new ArrayList<>();
        for (DeliveryOption option : options) {
            codes.add(option.code);
        }
        return codes;
    }

    @Test
    public void theCappedCourierIsOfferedOnlyWhereItIsTheCheapest() {
        ShoppingBasket basket = basket();
        assertEquals("Testers are sent by post. Courier delivery costs £4.95 whatever the number of testers.", basket.getDeliveryInfo());
        // Both options are available; which of them are enabled depends on the basket, as the next
        // checks show.
        assertEquals(List.of("POST", "COURIER"), codes(basket.getAvailableDeliveryOptions()));

        basket.addItem(colours.getColourWithId(101));
        basket.addItem(colours.getColourWithId(101));
        // Adding the same colour twice keeps a single item.
        assertEquals(1, basket.getItemCount());
        assertEquals(List.of("POST"), codes(basket.getEnabledDeliveryOptions()));
        assertEquals(new BigDecimal("2.49"), basket.getGrandTotal());

        // eight testers by post cost 5.00, so the courier's 4.95 is offered too
        for (int id = 102; id <= 108; id++) {
            basket.addItem(colours.getColourWithId(id));
        }
        assertEquals(List.of("POST", "COURIER"), codes(basket.getEnabledDeliveryOptions()));
        // Index 1 is the courier, following the order of the list above.
        basket.setSelectedDeliveryOption(basket.getEnabledDeliveryOptions().get(1));
        // Eight testers at 0.99 each make 7.92; adding the flat 4.95 courier charge gives 12.87.
        assertEquals(new BigDecimal("12.87"), basket.getGrandTotal());

        // back under the cap, the choice moves back to post, and stays there with the next tester
        for (int id = 102; id <= 107; id++) {
            // Removing 102 to 107 leaves 101 and 108, two testers.
            basket.removeItem(colours.getColourWithId(id));
        }
        assertEquals("POST", basket.getSelectedDeliveryOption().code);
        // Adding 109 makes three testers.
        basket.addItem(colours.getColourWithId(109));
        assertEquals("POST", basket.getSelectedDeliveryOption().code);
        // Three testers at 0.99 make 2.97, so 2.50 of the 5.47 is postage.
        assertEquals(new BigDecimal("5.47"), basket.getGrandTotal());
    }

    @Test
    public void theBasketIsKeptAndOrdersItsTestersByNameWithTheDeliveryDetailsForCards() {
        ShoppingBasket basket = basket();
        basket.addItem(colours.getColourWithId(103));
        basket.addItem(colours.getColourWithId(101));

        // A second basket already holds the first one's items, 103 then 101, so the items are kept
        // outside the basket instance.
        ShoppingBasket reopened = basket();
        assertEquals(List.of(colours.getColourWithId(103), colours.getColourWithId(101)), reopened.getItems());
        DeliveryAddress address = new DeliveryAddress();
        address.firstName = "Ann";
        address.postcode = "AB1 2CD";
        reopened.setDeliveryAddress(address);
        // The returned option is not used; the call is made before the parameters are read.
        reopened.getSelectedDeliveryOption();

        Map<String, String> card = reopened.getQueryStringParameters(ShoppingBasket.PaymentOption.CREDIT_CARD);
        // Item IDs are the colour names lower-cased with spaces turned into underscores, joined by
        // a comma in the order 103 then 101.
        assertEquals(colours.getColourWithId(103).getName().toLowerCase(Locale.US).replace(' ', '_') + ","
                + colours.getColourWithId(101).getName().toLowerCase(Locale.US).replace(' ', '_'), card.get("ItemIDs"));
        assertEquals("N", card.get("courier"));
        assertEquals("Ann", card.get("firstname"));
        assertEquals("AB1 2CD", card.get("postcode"));
        assertTrue(reopened.areDeliveryDetailsNeeded(ShoppingBasket.PaymentOption.CREDIT_CARD));
        Map<String, String> payPal = reopened.getQueryStringParameters(ShoppingBasket.PaymentOption.PAYPAL);
        // The PayPal parameters leave out the postcode.
        assertFalse(payPal.containsKey("postcode"));
        assertEquals("/mobile/checkout/paypal_mobile_checkout.jsp", payPal.get("successURL"));

        // The order ID is taken from a success page's URL; the same query on a failure page gives
        // null.
        assertEquals("A123", reopened.orderIdFromUrl("http://localhost:18089/mobile/checkout/iPhone_success.jsp?orderId=A123"));
        assertNull(reopened.orderIdFromUrl("http://localhost:18089/mobile/checkout/checkout_fail.jsp?orderId=A123"));
    }
}
