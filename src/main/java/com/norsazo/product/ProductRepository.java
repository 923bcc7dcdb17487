package com.norsazo.product;

import com.norsazo.colour.Colour;
import com.google.common.collect.ListMultimap;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

/**
 * The product store: products, their categories, colour availability, barcodes and the saved SKUs.
 */
public interface ProductRepository {

    /** How freely a product can be tinted: any colour, a restricted list, one collection, or none. */
    enum ProductColourAvailability {
        HIGH, LOW, COLLECTION, NONE
    }

    /** Category name to the codes of the live products in it that come in the colour. */
    ListMultimap<String, String> getCategorisedProductCodesForColour(Colour colour);

    ProductColourAvailability getColourAvailabilityForProductCode(String productCode);

    String getAvailabilityCollectionNameForProductCode(String productCode);

    Set<String> getAvailabilityGroupsForProductCode(String productCode);

    void updateProductAvailability(ProductAvailability availability);

    void updateProductCategories(String language, CategoryEntry categoryRoot);

    /** The product with the given attributes in the configuration language, or null if unknown. */
    Product getProductByCode(String productCode, Set<Product.Attribute> attributeSet);

    List<String> getProductCodesForNamesContaining(String text);

    boolean containsProductWithCode(String productCode);

    void removeAllProductsNotIn(List<Product> products);

    void insertOrUpdateProduct(String language, Product product);

    String getProductCodeForBarcode(String barcode);

    CategoryEntry getCategoryHierarchy();

    CategoryEntry getCategoryById(String id);

    void insertSavedSku(ProductSku sku);

    void deleteSavedSku(ProductSku sku);

    ProductSku getSavedSku(String skuId, int colourId);

    List<ProductSku> getSavedSkus();

    void updateSavedSkuQuantity(ProductSku sku, int quantity);

    /**
     * BigDecimal keeps money amounts as exact decimals.
     */
    void updateSavedSkuPrices(String skuId, BigDecimal priceExVat, BigDecimal priceIncVat);
}
