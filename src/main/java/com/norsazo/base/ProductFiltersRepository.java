package com.norsazo.base;

import com.norsazo.product.CategoryEntry;

/**
 * A tree of questions (entries with children) and answers (entries with product codes) that
 * narrows the products down.
 */
public interface ProductFiltersRepository {
    /** The root of the tree, or null when there is none. */
    CategoryEntry getProductFilters();
}
