/*
 * Converts a category tree between JSON and CategoryEntry objects, one object per node, with
 * nested nodes under "categories". Reading recurses through readEntry and marks only the outermost
 * node as top level; writing recurses in the same shape, so a written tree reads back with the
 * same ids, names, products and children.
 */
package com.norsazo.cooper.infrastructure;

import com.norsazo.product.CategoryEntry;
import com.google.common.collect.Lists;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes a tree of categories (or of filter questions and answers):
 * {"id", "name", "products": [code...], "categories": [the same...]}, the outer object being the
 * root.
 */
public class ProductCategoryParser {

    public CategoryEntry readProductCategories(JsonReader reader) throws IOException {
        return readEntry(reader, true);
    }

    private CategoryEntry readEntry(JsonReader reader, boolean topLevel) throws IOException {
        String id = null;
        String name = null;
        List<String> products = Lists.newArrayList();
        List<CategoryEntry> children = Lists.newArrayList();
        reader.beginObject();
        // Keys may come in any order; unknown keys are skipped whole, nested values included.
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "id":
                    id = reader.nextString();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "products":
                    products = Lists.newArrayList(Arrays.asList(JsonParsing.readStringArray(reader)));
                    break;
                case "categories":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Example: {"id":"r","categories":[{"id":"a","products":["P1"]}]} gives
                        // root r, top level, with one child a, not top level, holding product P1.
                        children.add(readEntry(reader, false));
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // The check runs after the whole object is read, so the message can name the node whatever
        // the key order; with no name it reads 'null'.
        if (id == null) {
            throw new IOException("Category '" + name + "' without an id");
        }
        return new CategoryEntry(id, name, topLevel, children, products);
    }

    public void writeProductCategories(JsonWriter writer, CategoryEntry entry) throws IOException {
        writer.beginObject();
        writer.name("id").value(entry.getUniqueID());
        // The name is left out when null, while products and categories are always written, as
        // empty arrays when there are none.
        if (entry.getName() != null) {
            writer.name("name").value(entry.getName());
        }
        writer.name("products");
        JsonParsing.writeStringArray(writer, entry.getProductCodes());
        writer.name("categories").beginArray();
        for (CategoryEntry child : entry.getChildEntries()) {
            writeProductCategories(writer, child);
        }
        writer.endArray();
        writer.endObject();
    }
}
