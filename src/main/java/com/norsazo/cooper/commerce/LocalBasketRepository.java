package com.norsazo.cooper.commerce;

import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.product.ProductRepository;
import com.norsazo.product.ProductSku;
import com.squareup.otto.Bus;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;

/**
 * The basket kept on the device: SKUs with their colour and quantity, stored with the products.
 * Each change is announced on the bus.
 */
public class LocalBasketRepository implements BaseActivity.OrderableItemsContainer {

    /**
     * Carries no data; subscribers read the basket again.
     */
    public static class CommerceBasketChangedContentsEvent {
    }

    private final ProductRepository productRepository;
    private final Bus bus;
    private final NumberFormat currencyFormatter;

    public LocalBasketRepository(ProductRepository productRepository, Bus bus, NumberFormat currencyFormatter) {
        this.productRepository = productRepository;
        this.bus = bus;
        this.currencyFormatter = currencyFormatter;
    }

    /**
     * Read from the repository on each call; nothing is cached here.
     */
    public List<ProductSku> getSavedSkus() {
        return productRepository.getSavedSkus();
    }

    /** The number of items: the quantities added up. */
    @Override
    public int getItemCount() {
        // Example: two SKUs with quantities 2 and 3 give 5, not 2.
        int count = 0;
        for (ProductSku sku : getSavedSkus()) {
            count += sku.getQuantity();
        }
        return count;
    }

    /** A SKU already in the basket in the same colour gets the quantity added. */
    public void addBasketItem(ProductSku sku) {
        ProductSku saved = productRepository.getSavedSku(sku.getSkuId(), sku.getColourId());
        // Absence is the ProductSku.NONE sentinel, compared by identity. A match needs both the
        // same SKU id and the same colour id.
        if (saved == ProductSku.NONE) {
            productRepository.insertSavedSku(sku);
        } else {
            // Example: 2 saved plus 3 added stores 5.
            productRepository.updateSavedSkuQuantity(saved, saved.getQuantity() + sku.getQuantity());
        }
        bus.post(new CommerceBasketChangedContentsEvent());
    }

    public void removeBasketItem(ProductSku sku) {
        productRepository.deleteSavedSku(sku);
        bus.post(new CommerceBasketChangedContentsEvent());
    }

    public void updateBasketItemQuantity(ProductSku sku, int quantity) {
        // The quantity is stored as given, with no check here for zero or negative values.
        productRepository.updateSavedSkuQuantity(sku, quantity);
        bus.post(new CommerceBasketChangedContentsEvent());
    }

    /** The price including VAT of every item, formatted in the shop's currency. */
    public String getFormattedTotal(ProductRepository productRepository) {
        BigDecimal total = BigDecimal.ZERO;
        for (ProductSku sku : productRepository.getSavedSkus()) {
            if (sku.getPriceIncVat() != null) {
                total = total.add(sku.getPriceIncVat().multiply(new BigDecimal(sku.getQuantity())));
            }
        }
        return currencyFormatter.format(total);
    }

    public NumberFormat getCurrencyFormatter() {
        return currencyFormatter;
    }
}
