package com.norsazo.cooper.infrastructure;

import android.util.Log;

import com.norsazo.product.ProductAvailability;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Provides methods for serializing and deserializing product availability via JSON.
 */
public class ProductAvailabilityParser {
    private static final String TAG = ProductAvailabilityParser.class.getSimpleName();

    /**
     * Reads product availability defined as an object containing various fields.
     *
     * @param reader the JSON reader.
     * @return the parsed {@code ProductAvailability}
     * @throws IOException if there is a problem reading the availability.
     */
    public ProductAvailability readProductAvailability(JsonReader reader) throws IOException {
        // Missing sections default to empty collections, so the result never holds null maps.
        ImmutableSetMultimap<String, String> availabilityGroups = ImmutableSetMultimap.of();
        ImmutableMap<String, String> colourAvailability = ImmutableMap.of();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "groups":
                    availabilityGroups = readProductAvailabilityGroupsObject(reader);
                    break;
                case "colourAvailability":
                    colourAvailability = readColourAvailabilityGroupsObject(reader);
                    break;
                // Unknown fields are skipped so newer payloads still parse.
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return new ProductAvailability(availabilityGroups, colourAvailability);
    }

    private ImmutableSetMultimap<String, String> readProductAvailabilityGroupsObject(JsonReader reader) throws IOException {
        ImmutableSetMultimap.Builder<String, String> availabilityGroupsBuilder = ImmutableSetMultimap.builder();

        reader.beginObject();
        while (reader.hasNext()) {
            String groupName = reader.nextName();
            String[] groupProductIds = JsonParsing.readStringArray(reader);

            // A set multimap drops a product ID repeated within a group.
            availabilityGroupsBuilder.putAll(groupName, groupProductIds);
        }
        reader.endObject();

        return availabilityGroupsBuilder.build();
    }

    /**
     * Deserializes the colour availability data.
     *
     * @param reader the JSON reader for the data.
     * @return the deserialized map of availability.
     * @throws IOException if there is a problem parsing the JSON.
     */
    private ImmutableMap<String, String> readColourAvailabilityGroupsObject(JsonReader reader) throws IOException {
        // Input is colour to product IDs; it is flipped to product ID to colour, so each product
        // has at most one colour group.
        Map<String, String> colourAvailabilityGroupsBuilder = Maps.newHashMap();

        reader.beginObject();
        while (reader.hasNext()) {
            String groupColour = reader.nextName();
            String[] groupProductIds = JsonParsing.readStringArray(reader);

            // Unpack the array into a map keyed by productId, for a more efficient lookup
            for (String productId : groupProductIds) {
                String previousColourGroup = colourAvailabilityGroupsBuilder.put(productId, groupColour);

                // On a duplicate the later group wins; the earlier one is only logged.
                if (previousColourGroup != null) {
                    Log.e(TAG, "Duplicate colour availability specified for product " +
                            "'" + productId + "' - " + groupColour + " and " + previousColourGroup);
                }
            }
        }
        reader.endObject();

        return ImmutableMap.copyOf(colourAvailabilityGroupsBuilder);
    }

    /**
     * Writes the product availability as JSON. Wrapped in an object with different fields for each
     * availability type (e.g. standard and colour).
     *
     * @param jsonWriter the JSON writer.
     * @param productAvailability the product availability.
     * @throws IOException if there is a problem writing JSON.
     */
    public void writeProductAvailability(JsonWriter jsonWriter, ProductAvailability productAvailability) throws IOException {
        jsonWriter.beginObject();

        // Writes the same shape that readProductAvailability reads, so output can be parsed back.
        writeNamedGroupsSection(jsonWriter, "groups", productAvailability.getAvailabilityGroups().asMap());
        writeNamedGroupsSection(jsonWriter, "colourAvailability", getColourAvailabilityMap(productAvailability));

        jsonWriter.endObject();
    }

    private void writeNamedGroupsSection(JsonWriter jsonWriter, String name,
                                         ImmutableMap<String, Collection<String>> groupMap) throws IOException {
        jsonWriter.name(name);
        jsonWriter.beginObject();
        for (String group : groupMap.keySet()) {
            jsonWriter.name(group);
            JsonParsing.writeStringArray(jsonWriter, groupMap.get(group));
        }
        jsonWriter.endObject();
    }

    /**
     * Gets the colour values as a map.
     *
     * @param productAvailability the product availability.
     * @return the colour availability values.
     */
    private ImmutableMap<String, Collection<String>> getColourAvailabilityMap(ProductAvailability productAvailability) {
        // Inverts the product-to-colour map back to colour-to-products, the form the reader
        // expects; e.g. {p1:red, p2:red} becomes {red:[p1,p2]}.
        ImmutableSetMultimap.Builder<String, String> availabilityMapBuilder = ImmutableSetMultimap.builder();
        Map<String, String> colourMap = productAvailability.getColourAvailability();

        for (Map.Entry<String, String> entry : colourMap.entrySet()) {
            availabilityMapBuilder.put(entry.getValue(), entry.getKey());
        }

        return availabilityMapBuilder.build().asMap();
    }
}
