package com.norsazo.cooper.infrastructure;

import com.norsazo.product.Product.Attribute;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Parses the "dulux-uk-ddc" products feed: the "dulux-uk" feed with the finish, the medium pack
 * shot and the marketing text besides.
 */
public class ProductParserDuluxDDC extends ProductParserDuluxUK {

    @Override
    protected Map<String, Attribute> createAttributeMap() {
        // ImmutableMap.Builder throws on a duplicate key at build, so these three keys must not
        // also be in the parent's map.
        return new ImmutableMap.Builder<String, Attribute>()
                .putAll(super.createAttributeMap())
                .put("FINISH", Attribute.FINISH)
                .put("MEDIUMIMAGEURL", Attribute.MEDIUM_PACKSHOT_URL)
                .put("MARKETING_DESCRIPTION", Attribute.MARKETING_DESCRIPTION)
                .build();
    }
}
