/*
 * Holds one saved SKU of a product in a colour, with its basket quantity, a timestamp and optional
 * pack size, colour group and prices with and without VAT. Instances are made only through the
 * nested Builder. Its constructor takes the required values, chained setters add the optional
 * ones, and build hands the builder to the private constructor, which turns a null pack size or
 * colour group into an empty string. Every field but colourId is final, so after building only
 * setColourId changes an instance.
 */
package com.norsazo.product;

import java.math.BigDecimal;

/**
 * One sellable item (stock keeping unit) of a product, in a colour, with its quantity in the basket.
 */
public class ProductSku {

    /**
     * One shared placeholder with empty strings, colour id -1 and zero quantity and timestamp; its
     * prices stay null because no price setter is called on its builder.
     */
    public static final ProductSku NONE = new Builder("", "", -1, "", 0, 0).build();

    private final String productCode;
    private final String skuId;
    /**
     * Not final, unlike the other fields, so setColourId can change it after build.
     */
    private int colourId;
    private final String skuName;
    private final int quantity;
    private final long timeStamp;
    private final String packSize;
    private final String colourGroup;
    private final BigDecimal priceExcVat;
    private final BigDecimal priceIncVat;

    private ProductSku(Builder builder) {
        this.productCode = builder.productCode;
        this.skuId = builder.skuId;
        this.colourId = builder.colourId;
        this.skuName = builder.skuName;
        this.quantity = builder.quantity;
        this.timeStamp = builder.timeStamp;
        // Replacing null with an empty string lets getSkuTitle call packSize.length() without a
        // null check, and getPackSize and getColourGroup never return null.
        this.packSize = builder.packSize == null ? "" : builder.packSize;
        this.colourGroup = builder.colourGroup == null ? "" : builder.colourGroup;
        // Prices are stored as given and stay null when the builder's price setters were not
        // called.
        this.priceExcVat = builder.priceExcVat;
        this.priceIncVat = builder.priceIncVat;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getSkuId() {
        return skuId;
    }

    public int getColourId() {
        return colourId;
    }

    public void setColourId(int colourId) {
        this.colourId = colourId;
    }

    public String getSkuName() {
        return skuName;
    }

    /** The name with the pack size, as shown to the user. */
    public String getSkuTitle() {
        // For example, name "Matt" with pack size "2.5L" gives "Matt - 2.5L", and an empty pack
        // size gives the name alone.
        return packSize.length() > 0 ? skuName + " - " + packSize : skuName;
    }

    public int getQuantity() {
        return quantity;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getPackSize() {
        return packSize;
    }

    public String getColourGroup() {
        return colourGroup;
    }

    public BigDecimal getPriceExcVat() {
        return priceExcVat;
    }

    public BigDecimal getPriceIncVat() {
        return priceIncVat;
    }

    public static class Builder {
        private final String productCode;
        private final String skuId;
        private final int colourId;
        private final String skuName;
        private final int quantity;
        private final long timeStamp;
        private String packSize;
        private String colourGroup;
        private BigDecimal priceExcVat;
        private BigDecimal priceIncVat;

        /**
         * The six required values are fixed here; the four optional ones start null, and each
         * setter returns this so the calls can be chained.
         */
        public Builder(String productCode, String skuId, int colourId, String skuName, int quantity, long timeStamp) {
            this.productCode = productCode;
            this.skuId = skuId;
            this.colourId = colourId;
            this.skuName = skuName;
            this.quantity = quantity;
            this.timeStamp = timeStamp;
        }

        public Builder packSize(String packSize) {
            this.packSize = packSize;
            return this;
        }

        public Builder colourGroup(String colourGroup) {
            this.colourGroup = colourGroup;
            return this;
        }

        public Builder priceExcVat(BigDecimal priceExcVat) {
            this.priceExcVat = priceExcVat;
            return this;
        }

        public Builder priceIncVat(BigDecimal priceIncVat) {
            this.priceIncVat = priceIncVat;
            return this;
        }

        /**
         * Each call makes a new ProductSku from the builder's current values, so one builder can
         * build several SKUs.
         */
        public ProductSku build() {
            return new ProductSku(this);
        }
    }
}
