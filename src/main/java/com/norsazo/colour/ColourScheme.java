/*
 * Models a colour scheme as a grid of integer colour ids held in rows, with an optional name,
 * category and two image URLs, and streams whole sets of schemes to and from JSON. Both
 * constructors are private, so the nested builder is the way to make instances, and the parser
 * uses it for each scheme object it reads. The JSON is an array of objects, each pairing an
 * integer source with an array of schemes; reading turns this into a map from source to scheme
 * list, and writing walks the same shape back out. The row grid can be read flattened row by row,
 * or transposed into columns.
 */
package com.norsazo.colour;

import com.norsazo.saveditems.Saveable;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColourScheme implements Saveable {
    public enum SchemeType {
        STRIPE_CARD,
        HAND_PICKED
    }

    private String name;
    private String category;
    private String imageURL;
    private String hqImageURL;
    /**
     * Outer list is rows, inner lists are colour ids; the list handed to the builder is stored by
     * reference, so later changes to it show through here.
     */
    private List<List<Integer>> coloursByRow;

    private ColourScheme() { }

    private ColourScheme(String name, String category, String imageURL, String hqImageURL, List<List<Integer>> coloursByRow) {
        this.name = name;
        this.category = category;
        this.imageURL = imageURL;
        this.hqImageURL = hqImageURL;
        this.coloursByRow = coloursByRow;
    }

    public SchemeType getSchemeType() {
        // Only the row count decides the type: 3 rows gives HAND_PICKED, 4 or more gives
        // STRIPE_CARD. This needs coloursByRow to be set, since a scheme built without colours
        // holds null here.
        return coloursByRow.size() < 4 ? SchemeType.HAND_PICKED : SchemeType.STRIPE_CARD;
    }

    public String getSchemeCategory() {
        // A non-empty category always wins; a null or empty one falls back to a label taken from
        // the scheme type.
        if (category != null && category.length() > 0) {
            return category;
        }
        switch (getSchemeType()) {
        case STRIPE_CARD:
            return "stripes";
        case HAND_PICKED:
            return "hand_picked";
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        // Reports the resolved category and the flattened ids, not the raw fields.
        return MoreObjects.toStringHelper(this)
                .add("type", getSchemeCategory())
                .add("colours", getCoordinatingColourIdsByRow())
                .toString();
    }

    /**
     * Builds a fresh list on each call by appending rows in order, e.g. [[1,2],[3,4]] becomes
     * [1,2,3,4].
     */
    public List<Integer> getCoordinatingColourIdsByRow() {
        List<Integer> colourIds = Lists.newArrayList();
        for (List<Integer> row : coloursByRow) {
            colourIds.addAll(row);
        }
        return colourIds;
    }

    /**
     * Transposes rows into columns, with the column count taken from the first row:
     * [[1,2,3],[4,5,6]] becomes [[1,4],[2,5],[3,6]]. A row shorter than the first throws
     * IndexOutOfBoundsException, entries beyond the first row's length are left out, and no rows
     * gives an empty list.
     */
    public List<List<Integer>> getCoordinatingColourIdsByStripe() {
        int numRows = coloursByRow.size();
        int numCols = 0;
        if (numRows > 0) {
            numCols = coloursByRow.get(0).size();
        }
        List<List<Integer>> colourIdsByColumn = new ArrayList<List<Integer>>();
        for (int i = 0; i < numCols; ++i) {
            colourIdsByColumn.add(new ArrayList<Integer>());
        }
        for (int i = 0; i < numRows; ++i) {
            for (int j = 0; j < numCols; ++j) {
                colourIdsByColumn.get(j).add(coloursByRow.get(i).get(j));
            }
        }
        return colourIdsByColumn;
    }

    public String getImageURL() { return imageURL; }

    public String getHQImageURL() { return hqImageURL; }

    /**
     * Every setter is optional and build does no checks, so unset fields reach the scheme as null.
     */
    public static class ColourSchemeBuilder {
        private String name;
        private String category;
        private String imageURL;
        private String hqImageURL;

        private List<List<Integer>> coloursByRow;

        public ColourSchemeBuilder() { }

        public ColourSchemeBuilder name(String name) {
            this.name = name;
            return this;
        }

        public ColourSchemeBuilder category(String category) {
            this.category = category;
            return this;
        }

        public ColourSchemeBuilder imageURL(String imageURL) {
            this.imageURL = imageURL;
            return this;
        }
        public ColourSchemeBuilder hqImageURL(String hqImageURL) {
            this.hqImageURL = hqImageURL;
            return this;
        }

        public ColourSchemeBuilder coloursByRow(List<List<Integer>> coloursByRow) {
            this.coloursByRow = coloursByRow;
            return this;
        }

        public ColourScheme build() {
            return new ColourScheme(name, category, imageURL, hqImageURL, coloursByRow);
        }
    }

    /**
     * The same field-name constants serve reading and writing, so anything written here can be
     * read back by this parser.
     */
    public static class ColourSchemeParser {
        private static final String SOURCE_FIELD = "source";
        private static final String SCHEMES_FIELD = "schemes";
        private static final String CATEGORY_FIELD = "category";
        private static final String IMAGE_FIELD = "image";
        private static final String HQ_IMAGE_FIELD = "hqimages";
        private static final String NAME_FIELD = "name";
        private static final String COLOURS_FIELD = "colours";

        /**
         * Expects a top-level array of scheme-set objects and collects them into one map keyed by
         * source.
         */
        public Map<Integer, List<ColourScheme>> readColourSchemeMap(JsonReader reader) throws IOException {
            HashMap<Integer, List<ColourScheme>> schemesBySource = new HashMap<Integer, List<ColourScheme>>();
            reader.beginArray();
            while (reader.hasNext()) {
                readSchemeSet(reader, schemesBySource);
            }
            reader.endArray();
            return schemesBySource;
        }

        /**
         * Fields may come in any order and unknown ones are skipped. If a field repeats, the last
         * value wins.
         */
        private void readSchemeSet(JsonReader reader, HashMap<Integer, List<ColourScheme>> schemesBySource) throws IOException {
            reader.beginObject();
            Integer source = null;
            List<ColourScheme> colourSchemes = null;
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                case SOURCE_FIELD:
                    source = reader.nextInt();
                    break;
                case SCHEMES_FIELD:
                    colourSchemes = readColourSchemes(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
                }
            }
            reader.endObject();
            // A set missing either source or schemes is dropped. A repeated source replaces the
            // earlier set, because put overwrites the key.
            if (source != null && colourSchemes != null) {
                schemesBySource.put(source, colourSchemes);
            }
        }

        private List<ColourScheme> readColourSchemes(JsonReader reader) throws IOException {
            List<ColourScheme> colourSchemes = new ArrayList<ColourScheme>();
            reader.beginArray();
            while (reader.hasNext()) {
                colourSchemes.add(readColourScheme(reader));
            }
            reader.endArray();
            return colourSchemes;
        }

        /**
         * Absent fields stay null in the builder, and unknown fields are skipped so extra keys in
         * the data do no harm.
         */
        private ColourScheme readColourScheme(JsonReader reader) throws IOException {
            ColourSchemeBuilder builder = new ColourSchemeBuilder();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                case NAME_FIELD:
                    builder.name(reader.nextString());
                    break;
                case CATEGORY_FIELD:
                    builder.category(reader.nextString());
                    break;
                case COLOURS_FIELD:
                    builder.coloursByRow(readColourArray(reader));
                    break;
                case IMAGE_FIELD:
                    builder.imageURL(reader.nextString());
                    break;
                case HQ_IMAGE_FIELD:
                    builder.hqImageURL(reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
                }
            }
            reader.endObject();
            return builder.build();
        }

        /**
         * Reads an array of integer arrays. The capacity of 3 is only a sizing hint, so rows of
         * any length are accepted.
         */
        private List<List<Integer>> readColourArray(JsonReader reader) throws IOException {
            List<List<Integer>> colourRows = new ArrayList<List<Integer>>();
            reader.beginArray();
            while (reader.hasNext()) {
                List<Integer> colourIds = Lists.newArrayListWithCapacity(3);
                reader.beginArray();
                while (reader.hasNext()) {
                    colourIds.add(reader.nextInt());
                }
                reader.endArray();
                colourRows.add(colourIds);
            }
            reader.endArray();
            return colourRows;
        }

        /**
         * Sets are written in the map's iteration order, which for a HashMap is not the order they
         * were read in.
         */
        public void writeColourSchemes(JsonWriter writer, Map<Integer, List<ColourScheme>> schemesBySource) throws IOException {
            writer.beginArray();
            for (Map.Entry<Integer, List<ColourScheme>> schemeSet : schemesBySource.entrySet()) {
                writeSchemeSet(writer, schemeSet.getKey(), schemeSet.getValue());
            }
            writer.endArray();
        }

        private void writeSchemeSet(JsonWriter writer, int source, List<ColourScheme> colourSchemes) throws IOException {
            writer.beginObject();
            writer.name(SOURCE_FIELD);
            writer.value(source);
            writer.name(SCHEMES_FIELD);
            writeColourSchemes(writer, colourSchemes);
            writer.endObject();
        }

        private void writeColourSchemes(JsonWriter writer, List<ColourScheme> schemes) throws IOException {
            writer.beginArray();
            for (ColourScheme scheme : schemes) {
                writeColourScheme(writer, scheme);
            }
            writer.endArray();
        }

        /**
         * Null fields are left out rather than written as JSON null. Reading them back leaves
         * those fields null, and key order does not matter to the reader.
         */
        private void writeColourScheme(JsonWriter writer, ColourScheme scheme) throws IOException {
            writer.beginObject();
            if (scheme.name != null) {
                writer.name(NAME_FIELD);
                writer.value(scheme.name);
            }
            if (scheme.category != null) {
                writer.name(CATEGORY_FIELD);
                writer.value(scheme.category);
            }
            if (scheme.coloursByRow != null) {
                writer.name(COLOURS_FIELD);
                writeColoursArray(writer, scheme.coloursByRow);
            }
            if (scheme.imageURL != null) {
                writer.name(IMAGE_FIELD);
                writer.value(scheme.imageURL);
            }
            if (scheme.hqImageURL != null) {
                writer.name(HQ_IMAGE_FIELD);
                writer.value(scheme.hqImageURL);
            }
            writer.endObject();
        }

        private void writeColoursArray(JsonWriter writer, List<List<Integer>> coloursByRow) throws IOException {
            writer.beginArray();
            for (List<Integer> colourRow : coloursByRow) {
                writer.beginArray();
                for (Integer colourId : colourRow) {
                    writer.value(colourId.intValue());
                }
                writer.endArray();
            }
            writer.endArray();
        }
    }
}
