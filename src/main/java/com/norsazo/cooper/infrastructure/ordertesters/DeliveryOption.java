package com.norsazo.cooper.infrastructure.ordertesters;

import java.math.BigDecimal;

/**
 * One way of delivering testers. A capped option is offered only while it is the cheapest.
 */
public class DeliveryOption {

    public final String code;
    public final String name;
    public final boolean capped;

    private final PriceRepository priceRepository;

    public DeliveryOption(PriceRepository priceRepository, String code, String name, boolean capped) {
        this.priceRepository = priceRepository;
        this.code = code;
        this.name = name;
        this.capped = capped;
    }

    public BigDecimal getPrice(int itemCount) {
        // The price is asked of PriceRepository on every call. An unknown code fails there with
        // IllegalArgumentException, and an item count of zero or less costs nothing.
        return priceRepository.getDeliveryPrice(code, itemCount);
    }
}
