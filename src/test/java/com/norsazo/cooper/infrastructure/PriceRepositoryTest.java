/*
 * Checks tester prices from the app resources and how each delivery option costs a number of
 * testers. Post charges a first price plus a smaller one for each further tester. Courier charges
 * one flat price.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;

import com.norsazo.cooper.infrastructure.ordertesters.DeliveryOption;
import com.norsazo.cooper.infrastructure.ordertesters.PriceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class PriceRepositoryTest {

    @Test
    public void deliveryCostsTheFirstPriceThenTheAdditionalOneForEachFurtherTester() {
        PriceRepository prices = new PriceRepository(RuntimeEnvironment.getApplication().getResources());
        // The last flag is false for post, whose price grows with the count, and true for courier,
        // whose price does not.
        DeliveryOption post = new DeliveryOption(prices, "POST", "Standard post", false);
        DeliveryOption courier = new DeliveryOption(prices, "COURIER", "Courier", true);

        assertEquals(new BigDecimal("0.99"), prices.getTesterPrice());
        // Zero testers cost nothing, not the first-tester price.
        assertEquals(BigDecimal.ZERO, post.getPrice(0));
        assertEquals(new BigDecimal("1.50"), post.getPrice(1));
        // Five testers by post: 1.50 for the first plus 4 × 0.50 for the rest gives 3.50.
        assertEquals(new BigDecimal("3.50"), post.getPrice(5));
        assertEquals(new BigDecimal("4.95"), courier.getPrice(1));
        // The courier price is the same for 1 and for 9 testers.
        assertEquals(new BigDecimal("4.95"), courier.getPrice(9));
    }
}
