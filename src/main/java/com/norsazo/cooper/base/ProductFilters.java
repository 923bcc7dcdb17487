package com.norsazo.cooper.base;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * The two question-and-answer trees that filter the products (qualifiers of the injected
 * ProductFiltersRepository).
 */
public final class ProductFilters {

    /**
     * Never instantiated; only the nested qualifiers are used.
     */
    private ProductFilters() {
    }

    /** The filters of the products screen. */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ProductWizard {
    }

    /** The questions that lead to the products of a project's surface. */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SurfaceWizard {
    }
}
