/*
 * Turns the DECO web service's JSON array of product objects into Product instances. Each object
 * is streamed field by field: plain text fields go through ATTRIBUTE_MAP into single-valued
 * attributes, the status and live dates are handled directly, and the selling-point, packshot,
 * document and barcode arrays each have their own reader. createProduct then builds the Product
 * from these pieces. Any field that is not recognised is skipped, so new fields from the service
 * do not break parsing.
 */
package com.norsazo.cooper.infrastructure;

import android.util.Log;

import androidx.annotation.Nullable;

import com.norsazo.product.Product;
import com.norsazo.product.Product.Attribute;
import com.norsazo.product.ProductParser;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Parses product JSON data from the DECO web service.
 */
public class ProductParserDecoWS extends ProductParser {
    private static final String TAG = ProductParserDecoWS.class.getSimpleName();

    /**
     * Live dates are parsed as a four-digit year, a two-digit month and a two-digit day, separated
     * by hyphens. The US locale keeps this independent of the device language.
     */
    private static final DateFormat LIVE_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Covers only fields whose value is one string stored as-is. Names that are neither here nor
     * in readProduct's switch are skipped, so a new plain text field needs just one entry here.
     */
    private static final Map<String, Product.Attribute> ATTRIBUTE_MAP =
            new ImmutableMap.Builder<String, Product.Attribute>()
                    .put("Name", Attribute.PRODUCT_NAME)
                    .put("ProductDescription", Attribute.PRODUCT_DESCRIPTION)
                    .put("PackSizeDescription", Attribute.PACK_SIZES)
                    .put("Finish", Attribute.FINISH)
                    .put("PracticalCoverage", Attribute.COVERAGE)
                    .put("ApplicationDescription", Attribute.APPLICATION_METHOD)
                    .put("NumberCoatsDescription", Attribute.NUMBER_OF_COATS)
                    .put("CleaningDescription", Attribute.CLEANING_UP)
                    .put("UsageDescription", Attribute.MAINTENANCE)
                    .put("DryingTimeDescription", Attribute.DRYING_TIME)
                    .put("Formulation", Attribute.COMPOSITION)
                    .put("Certifications", Attribute.CERTIFICATIONS)
                    .put("Thinning", Attribute.THINNING)
                    .put("MarketingDescription", Attribute.MARKETING_DESCRIPTION)
                    .put("ColorDescription", Attribute.COLOUR_DESCRIPTION)
                    .build();

    /**
     * Expects the top level to be one array of product objects, read in order. An empty array
     * gives an empty list.
     */
    @Override
    public List<Product> readProductsArray(JsonReader reader) throws IOException {
        List<Product> products = Lists.newArrayList();

        reader.beginArray();
        while (reader.hasNext()) {
            products.add(readProduct(reader));
        }
        reader.endArray();

        return products;
    }

    /**
     * Each local below keeps its default unless its field appears with a non-null value. A product
     * missing these fields still has no date limits, is not deleted and has no barcodes set.
     */
    private Product readProduct(JsonReader reader) throws IOException {
        Map<Attribute, String> attributeValues = Maps.newHashMap();
        Multimap<Attribute, String> multipleValues = ArrayListMultimap.create();

        String id = null;
        boolean isDeleted = false;
        ImmutableSet<String> barcodes = null;
        Date availableAfterDate = null;
        Date availableUntilDate = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            // ID is read before the null check, so its value is always consumed through
            // nextString. A numeric ID therefore comes back as text.
            if (name.equals("ID")) {
                id = reader.nextString();
                continue;
            }

            // A null value for any other field is consumed and ignored, leaving that field's
            // default in place.
            if (reader.peek() == JsonToken.NULL) {
                // Skip null value.
                reader.nextNull();
                continue;
            }

            switch (name) {
                case "ProductLiveStart":
                    availableAfterDate = parseStringDate(reader.nextString(), "ProductLiveStart");
                    break;

                case "ProductLiveEnd":
                    availableUntilDate = parseStringDate(reader.nextString(), "ProductLiveEnd");
                    break;

                case "Status":
                    String status = reader.nextString();
                    // Only the exact lowercase text "deleted" marks the product deleted. Any other
                    // status leaves it false.
                    isDeleted = "deleted".equals(status);
                    break;

                case "ArrayOfKeySellingPoints":
                    // The TreeMap orders selling points by OrderNum, so the benefits text follows
                    // that order and not the order of the array.
                    SortedMap<Integer, String> sellingPoints = readSellingPointsArray(reader);
                    String benefitsAttribute = createBenefitsString(sellingPoints.values());
                    attributeValues.put(Attribute.PRODUCT_BENEFITS, benefitsAttribute);
                    break;

                case "ArrayOfPackShots":
                    // Packshot URLs overwrite any value already stored for the same attribute.
                    attributeValues.putAll(readPackshotsArray(reader));
                    break;

                case "ArrayOfDocuments":
                    multipleValues.putAll(readDocumentsArray(reader));
                    break;

                case "ArrayOfBarcodes":
                    // Repeated barcodes collapse into one entry. If this field is absent, barcodes
                    // stays null and createProduct leaves the product's barcodes untouched.
                    barcodes = ImmutableSet.copyOf(JsonParsing.readStringArray(reader));
                    break;

                default:
                    // If a mapped field appears twice, the later value replaces the earlier one.
                    Attribute attribute = ATTRIBUTE_MAP.get(name);
                    if (attribute != null) {
                        attributeValues.put(attribute, reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    break;
            }
        }
        reader.endObject();

        return createProduct(id, attributeValues, multipleValues, barcodes, availableAfterDate, availableUntilDate, isDeleted);
    }

    /**
     * Returns null for a null or blank string and for text that cannot be parsed, logging a
     * warning with the field name in the last case. A bad date therefore leaves that limit unset
     * and does not fail the product.
     */
    @Nullable
    private Date parseStringDate(String dateString, String field) {
        if (dateString == null || dateString.trim().length() == 0) {
            return null;
        }

        try {
            return LIVE_DATE_FORMAT.parse(dateString);
        } catch (ParseException e) {
            Log.w(TAG, "Couldn't parse " + field + " date '" + dateString + "'");
        }

        return null;
    }

    /**
     * Single-valued attributes are set first and document URLs appended afterwards. Multimap
     * entries are appended in the order the documents arrived.
     */
    private Product createProduct(
            String id, Map<Attribute, String> singleValues,
            Multimap<Attribute, String> multipleValues, Set<String> barcodes,
            Date availableAfterDate, Date availableUntilDate, boolean isDeleted) {
        Product product = new Product(id, availableAfterDate, availableUntilDate, isDeleted);

        // Assign single-valued attributes
        for (Map.Entry<Attribute, String> entry : singleValues.entrySet()) {
            product.setAttributeValue(entry.getKey(), entry.getValue());
        }

        // Assign multiple-valued attributes
        for (Map.Entry<Attribute, String> entry : multipleValues.entries()) {
            product.appendAttributeValue(entry.getKey(), entry.getValue());
        }

        if (barcodes != null) {
            product.setBarcodes(barcodes);
        }

        return product;
    }

    /**
     * Entries without an OrderNum are dropped, and a missing Description becomes an empty string.
     * A repeated OrderNum keeps the later description. For example, an array holding {OrderNum 2,
     * "B"}, {OrderNum 1, "A"} and {Description "C"} gives {1=A, 2=B}.
     */
    private SortedMap<Integer, String> readSellingPointsArray(JsonReader reader) throws IOException {
        SortedMap<Integer, String> sellingPoints = Maps.newTreeMap();
        reader.beginArray();
        while (reader.hasNext()) {
            String description = "";
            Integer orderNumber = null;

            reader.beginObject();
            while (reader.hasNext()) {
                String nextName = reader.nextName();

                if (nextName.equals("Description")) {
                    description = reader.nextString();
                } else if (nextName.equals("OrderNum")) {
                    orderNumber = reader.nextInt();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            if (orderNumber != null) {
                sellingPoints.put(orderNumber, description);
            }
        }
        reader.endArray();

        return sellingPoints;
    }

    /**
     * All packshot objects write into one map, so when several supply the same image size, the
     * last one wins. Other keys in each object are skipped.
     */
    private Map<Attribute, String> readPackshotsArray(JsonReader reader) throws IOException {
        Map<Attribute, String> packshots = Maps.newHashMapWithExpectedSize(2);

        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "MediumImageLocation":
                        packshots.put(Attribute.MEDIUM_PACKSHOT_URL, reader.nextString());
                        break;
                    case "ThumbnailLocation":
                        packshots.put(Attribute.SMALL_PACKSHOT_URL, reader.nextString());
                        break;
                    case "LargeImageLocation":
                        packshots.put(Attribute.LARGE_PACKSHOT_URL, reader.nextString());
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }
        reader.endArray();

        return packshots;
    }

    /**
     * ArrayListMultimap keeps duplicate URLs and their array order. A product can therefore carry
     * several datasheets of one kind.
     */
    private Multimap<Attribute, String> readDocumentsArray(JsonReader reader) throws IOException {
        Multimap<Attribute, String> documents = ArrayListMultimap.create();

        reader.beginArray();
        while (reader.hasNext()) {
            String documentType = "";
            String documentUrl = "";

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("DocumentType")) {
                    documentType = reader.nextString();
                } else if (name.equals("Url")) {
                    documentUrl = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // A document is kept only if both its type and its URL are non-blank. Both default to
            // empty strings, so an object missing either key is dropped.
            if (documentType.trim().length() > 0 && documentUrl.trim().length() > 0) {
                // Several service types share one attribute. For example, "MSDS", "MSDS Custom"
                // and "CLP MSDS" all become SAFETY_DATASHEET_URL, and "TDS" and "FDV" both become
                // PRODUCT_DATASHEET_URL. Matching is exact and case-sensitive.
                switch (documentType) {
                    case "ES":
                        documents.put(Attribute.ENVIRO_DATASHEET_URL, documentUrl);
                        break;
                    case "MSDS":
                    case "MSDS Custom":
                    case "CLP MSDS":
                        documents.put(Attribute.SAFETY_DATASHEET_URL, documentUrl);
                        break;
                    case "TDS":
                    case "FDV":
                        documents.put(Attribute.PRODUCT_DATASHEET_URL, documentUrl);
                        break;
                    case "Certificates":
                        documents.put(Attribute.CERTIFICATE_URL, documentUrl);
                        break;
                    default:
                        // Disregard other document types.
                        break;
                }
            }
        }
        reader.endArray();

        return documents;
    }
}
