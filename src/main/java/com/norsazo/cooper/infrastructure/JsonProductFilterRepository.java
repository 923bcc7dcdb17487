/*
 * Keeps product filter questions per language as a JSON file named from the base name. It caches
 * the last filters read or written together with their language. Reads follow the current
 * configuration language, and writes can target any language. Both methods are synchronized
 * because they share the cache.
 */
package com.norsazo.cooper.infrastructure;

import android.util.Log;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.base.ProductFiltersRepository;
import com.norsazo.product.CategoryEntry;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.inject.Provider;

/**
 * Product filter questions stored as "&lt;baseName&gt;-&lt;language&gt;.json" in
 * ProductCategoryParser's format, for the configuration language.
 */
public class JsonProductFilterRepository implements ProductFiltersRepository {
    private static final String TAG = JsonProductFilterRepository.class.getSimpleName();

    private final JsonFileAccess json;
    private final Provider<String> configurationLanguage;
    private final String baseName;
    private final ProductCategoryParser parser = new ProductCategoryParser();
    /**
     * Together with filtersLanguage, this is the cache; the two are always set together.
     */
    private CategoryEntry filters;
    private String filtersLanguage;

    public JsonProductFilterRepository(JsonFileAccess json, Provider<String> configurationLanguage, String baseName) {
        this.json = json;
        this.configurationLanguage = configurationLanguage;
        this.baseName = baseName;
    }

    private String filename(String language) {
        return baseName + "-" + language + ".json";
    }

    @Override
    public synchronized CategoryEntry getProductFilters() {
        String language = configurationLanguage.get();
        // The file is reloaded when nothing is cached or the configuration language has changed.
        // For example, with "en" cached and the language now "de", the base name plus "-de.json"
        // is read.
        if (filters == null || !language.equals(filtersLanguage)) {
            try (JsonReader reader = json.openJsonReader(filename(language))) {
                filters = parser.readProductCategories(reader);
                filtersLanguage = language;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "No product filters in " + filename(language), e);
                return null;
            }
        }
        return filters;
    }

    /** Stores new filters for the language and uses them. */
    @Override
    public synchronized void updateProductFilters(String language, CategoryEntry root) throws IOException {
        // The file is written first; if writing throws, the cache keeps its old filters.
        try (JsonWriter writer = json.openJsonWriter(filename(language))) {
            parser.writeProductCategories(writer, root);
        }
        // The cache takes the written language even when it is not the configuration language. A
        // later read then sees the mismatch and reloads from the file.
        filters = root;
        filtersLanguage = language;
    }
}
