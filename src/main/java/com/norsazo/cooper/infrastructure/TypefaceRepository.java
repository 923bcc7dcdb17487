/*
 * Builds the three title typefaces once per instance and keeps them in an EnumMap keyed by
 * variant.
 */
package com.norsazo.cooper.infrastructure;

import android.graphics.Typeface;

import java.util.EnumMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The typefaces of titles, one per variant.
 */
@Singleton
public class TypefaceRepository {

    /**
     * The order is that of the typefaceVariant attribute's values (attrs.xml).
     */
    public enum TypefaceVariant {
        /**
         * Adding a constant needs a matching put in the constructor, or getTypefaceForTitle
         * returns null for it.
         */
        NORMAL, BOLD, LIGHT
    }

    private final Map<TypefaceVariant, Typeface> typefaces = new EnumMap<>(TypefaceVariant.class);

    @Inject
    public TypefaceRepository() {
        typefaces.put(TypefaceVariant.NORMAL, Typeface.create("sans-serif", Typeface.NORMAL));
        typefaces.put(TypefaceVariant.BOLD, Typeface.create("sans-serif", Typeface.BOLD));
        typefaces.put(TypefaceVariant.LIGHT, Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    /**
     * A null variant also returns null, as EnumMap.get accepts null.
     */
    public Typeface getTypefaceForTitle(TypefaceVariant variant) {
        return typefaces.get(variant);
    }
}
