package com.norsazo.base;

import com.norsazo.product.CategoryEntry;

import java.io.IOException;

/**
 * A tree of questions (entries with children) and answers (entries with product codes) that
 * narrows the products down.
 */
public interface ProductFiltersRepository {
    /** The root of the tree, or null when there is none. */
    CategoryEntry getProductFilters();

    /** Stores the tree for the language (by the data update). */
    void updateProductFilters(String language, CategoryEntry root) throws IOException;
}
