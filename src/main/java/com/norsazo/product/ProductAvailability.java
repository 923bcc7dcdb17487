package com.norsazo.product;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

/**
 * Which products come in which colour availability groups, and how freely each product can be
 * tinted (product code to "high", "low", "none" or "collection:&lt;name&gt;").
 */
public class ProductAvailability {
    private final ImmutableSetMultimap<String, String> availabilityGroups;
    private final ImmutableMap<String, String> colourAvailability;

    /**
     * Both are Guava immutable collections, so the getters hand out these instances and callers
     * cannot change them.
     */
    public ProductAvailability(ImmutableSetMultimap<String, String> availabilityGroups, ImmutableMap<String, String> colourAvailability) {
        this.availabilityGroups = availabilityGroups;
        this.colourAvailability = colourAvailability;
    }

    public ImmutableSetMultimap<String, String> getAvailabilityGroups() {
        return availabilityGroups;
    }

    public ImmutableMap<String, String> getColourAvailability() {
        return colourAvailability;
    }
}
