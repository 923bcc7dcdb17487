package com.norsazo.cooper.infrastructure.ordertesters;

import android.content.res.Resources;

import com.norsazo.cooper.R;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Tester and delivery prices from the configuration: testerPrice, and deliveryPrices entries
 * "code|first|additional", the price of delivering the first tester and each further one.
 */
public class PriceRepository {

    private final BigDecimal testerPrice;
    private final Map<String, BigDecimal[]> deliveryPrices = new HashMap<String, BigDecimal[]>();

    @Inject
    public PriceRepository(Resources resources) {
        testerPrice = new BigDecimal(resources.getString(R.string.testerPrice));
        for (String entry : resources.getStringArray(R.array.deliveryPrices)) {
            // The bar is escaped because split takes a regular expression. An entry with fewer
            // than three parts fails here, when the repository is built.
            String[] parts = entry.split("\\|");
            // A repeated code keeps its last entry.
            deliveryPrices.put(parts[0], new BigDecimal[] {new BigDecimal(parts[1]), new BigDecimal(parts[2])});
        }
    }

    public BigDecimal getTesterPrice() {
        return testerPrice;
    }

    /**
     * The delivery price of the option with this code for the given number of testers; nothing is
     * charged for an empty basket.
     */
    public BigDecimal getDeliveryPrice(String deliveryOptionCode, int itemCount) {
        BigDecimal[] prices = deliveryPrices.get(deliveryOptionCode);
        Preconditions.checkArgument(prices != null, "No delivery price for option %s", deliveryOptionCode);
        if (itemCount <= 0) {
            return BigDecimal.ZERO;
        }
        // The first tester is charged at the first price and each further one at the additional
        // price. With first 3.50 and additional 1.00, 4 testers cost 3.50 + 1.00 × 3 = 6.50.
        return prices[0].add(prices[1].multiply(new BigDecimal(itemCount - 1)));
    }
}
