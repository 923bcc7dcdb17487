package com.norsazo.cooper.infrastructure;

import android.util.Log;

import com.norsazo.base.JsonFileAccess;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Map;

/**
 * Maps the painting systems that the surface wizard recommends to products, from
 * "&lt;name&gt;.json": {"&lt;painting system id&gt;": "&lt;product code&gt;", ...}.
 */
public class ProductMappingRepository {
    private static final String TAG = ProductMappingRepository.class.getSimpleName();

    private final JsonFileAccess json;
    private final String name;
    private Map<String, String> mapping;

    public ProductMappingRepository(JsonFileAccess json, String name) {
        this.json = json;
        this.name = name;
    }

    /** The product code for the painting system, or null if it has none. */
    public synchronized String getProductIdForPaintingSystemId(String paintingSystemId) {
        // Read on the first lookup only. The method is synchronized so that concurrent first calls
        // read the file once.
        if (mapping == null) {
            Map<String, String> read = Maps.newHashMap();
            try (JsonReader reader = json.openJsonReader(name + ".json")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // For a duplicate key the last value wins. A non-string value such as an
                    // object throws, emptying the whole mapping.
                    read.put(reader.nextName(), reader.nextString());
                }
                reader.endObject();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "No product mapping", e);
                // A missing or malformed file counts as an empty mapping and is not read again;
                // every lookup then returns null.
                read = ImmutableMap.of();
            }
            mapping = read;
        }
        return mapping.get(paintingSystemId);
    }
}
