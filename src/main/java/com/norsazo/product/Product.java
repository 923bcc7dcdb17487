package com.norsazo.product;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A product: its code, when it is live, and its attribute values in one language. Attributes with
 * several values (e.g. two safety datasheets) keep them in one string, one value a line.
 */
public class Product {

    /** The attribute kinds; the database stores their ordinals, so new ones go at the end. */
    public enum Attribute {
        PRODUCT_NAME,
        PRODUCT_DESCRIPTION,
        MARKETING_DESCRIPTION,
        PRODUCT_BENEFITS,
        PACK_SIZES,
        FINISH,
        COVERAGE,
        APPLICATION_METHOD,
        NUMBER_OF_COATS,
        CLEANING_UP,
        MAINTENANCE,
        DRYING_TIME,
        COMPOSITION,
        CERTIFICATIONS,
        THINNING,
        COLOUR_DESCRIPTION,
        SMALL_PACKSHOT_URL,
        MEDIUM_PACKSHOT_URL,
        LARGE_PACKSHOT_URL,
        PRODUCT_DATASHEET_URL,
        SAFETY_DATASHEET_URL,
        ENVIRO_DATASHEET_URL,
        CERTIFICATE_URL,
        PROMOTIONS_URL;

        public static Attribute valueFromOrdinal(int ordinal) {
            // An ordinal outside 0..23 throws ArrayIndexOutOfBoundsException.
            return values()[ordinal];
        }

        /** Documents shown as buttons that open the document. */
        public boolean isDatasheetAttribute() {
            return this == PRODUCT_DATASHEET_URL || this == SAFETY_DATASHEET_URL
                    || this == ENVIRO_DATASHEET_URL || this == CERTIFICATE_URL;
        }

        /** Web pages shown as buttons that open the browser. */
        public boolean isWebsiteUrlAttribute() {
            return this == PROMOTIONS_URL;
        }
    }

    public enum PackShotPreference {
        PREFER_SMALL, PREFER_MEDIUM, PREFER_LARGE
    }

    /**
     * Compares names in natural (case-sensitive) string order; products with no name sort last.
     */
    public static final Ordering<Product> ORDERING_BY_NAME = Ordering.natural().nullsLast()
            .onResultOf((Product p) -> p.getAttributeValue(Attribute.PRODUCT_NAME));

    /**
     * A value that itself holds a newline reads back as several values.
     */
    private static final String VALUE_SEPARATOR = "\n";

    private final String productCode;
    private final Date liveStartDate;
    private final Date liveEndDate;
    private final boolean deleted;
    /**
     * An EnumMap iterates in declaration order, so getAllAttributeValues and toString list
     * attributes in enum order.
     */
    private final Map<Attribute, String> attributes = new EnumMap<>(Attribute.class);
    /**
     * Starts as an empty immutable set; setBarcodes keeps the caller's set as given.
     */
    private Set<String> barcodes = ImmutableSet.of();

    public Product(String productCode, Date liveStartDate, Date liveEndDate, boolean deleted) {
        this.productCode = productCode;
        this.liveStartDate = liveStartDate;
        this.liveEndDate = liveEndDate;
        this.deleted = deleted;
    }

    public String getProductCode() {
        return productCode;
    }

    public Date getLiveStartDate() {
        return liveStartDate;
    }

    public Date getLiveEndDate() {
        return liveEndDate;
    }

    public boolean getIsDeleted() {
        return deleted;
    }

    /** Not deleted, and today within its live dates (a missing date is no limit). */
    public boolean isLive() {
        Date now = new Date();
        // Both ends are inclusive: a product is live at the exact start and end instants.
        return !deleted && (liveStartDate == null || !now.before(liveStartDate))
                && (liveEndDate == null || !now.after(liveEndDate));
    }

    public void setAttributeValue(Attribute attribute, String value) {
        attributes.put(attribute, value);
    }

    /** Adds one more value to the attribute's values. */
    public void appendAttributeValue(Attribute attribute, String value) {
        String current = attributes.get(attribute);
        // Appending "a.pdf" and then "b.pdf" stores "a.pdf\nb.pdf", which getAttributeValues
        // returns as [a.pdf, b.pdf].
        attributes.put(attribute, current == null ? value : current + VALUE_SEPARATOR + value);
    }

    public String getAttributeValue(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** The attribute's values, or null when it has none. */
    public List<String> getAttributeValues(Attribute attribute) {
        String value = attributes.get(attribute);
        // An empty stored value gives [""], not an empty list.
        return value == null ? null : Splitter.on(VALUE_SEPARATOR).splitToList(value);
    }

    public boolean hasAttributeValue(Attribute attribute) {
        // True even when null was stored with setAttributeValue, while getAttributeValue then
        // returns null.
        return attributes.containsKey(attribute);
    }

    public Map<Attribute, String> getAllAttributeValues() {
        return Collections.unmodifiableMap(attributes);
    }

    public Set<String> getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(Set<String> barcodes) {
        this.barcodes = barcodes;
    }

    /** The pack shot of the preferred size, else the nearest size that the product has; null if none. */
    public String getPackShotUrl(PackShotPreference preference) {
        Attribute[] order;
        switch (preference) {
            case PREFER_SMALL:
                order = new Attribute[] {Attribute.SMALL_PACKSHOT_URL, Attribute.MEDIUM_PACKSHOT_URL, Attribute.LARGE_PACKSHOT_URL};
                break;
            case PREFER_MEDIUM:
                order = new Attribute[] {Attribute.MEDIUM_PACKSHOT_URL, Attribute.LARGE_PACKSHOT_URL, Attribute.SMALL_PACKSHOT_URL};
                break;
            // PREFER_LARGE takes this branch.
            default:
                order = new Attribute[] {Attribute.LARGE_PACKSHOT_URL, Attribute.MEDIUM_PACKSHOT_URL, Attribute.SMALL_PACKSHOT_URL};
                break;
        }
        for (Attribute attribute : order) {
            String url = attributes.get(attribute);
            // An empty URL counts as missing: PREFER_MEDIUM with only a small shot set returns the
            // small one.
            if (url != null && url.length() > 0) {
                return url;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use the code alone, so products with one code but different attributes
        // count as equal, and a set keeps only one.
        return o instanceof Product && java.util.Objects.equals(productCode, ((Product) o).productCode);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(productCode);
    }

    @Override
    public String toString() {
        return "Product{" + productCode + ", " + Joiner.on(", ").withKeyValueSeparator("=").join(attributes) + "}";
    }
}
