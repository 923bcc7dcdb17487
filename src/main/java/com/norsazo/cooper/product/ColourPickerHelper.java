package com.norsazo.cooper.product;

import androidx.fragment.app.Fragment;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.colour.collection.CollectionsRepository;
import com.norsazo.cooper.colour.ColourListFragment;
import com.norsazo.cooper.colour.ColourPaletteFragment;
import com.norsazo.cooper.colour.collection.SmallCollections;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import dagger.Lazy;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Helper for picking a colour for a product.
 */
public class ColourPickerHelper {
    private final ProductRepository productRepository;
    private final ColourDataRepository colourRepository;
    private final Lazy<CollectionsRepository> collectionsRepository;

    @Inject
    public ColourPickerHelper(
            ProductRepository productRepository,
            ColourDataRepository colourRepository,
            Lazy<CollectionsRepository> collectionsRepository
    ) {
        this.productRepository = productRepository;
        this.colourRepository = colourRepository;
        this.collectionsRepository = collectionsRepository;
    }

    /**
     * Get a list of available palette IDs for which this product can be used.
     *
     * @param allPaletteIds Palette IDs to restrict the result to. If empty, every matching palette ID is returned.
     * @param product       The product you want the palette IDs for.
     * @return Palette IDs for which the product can be used.
     */
    public List<String> getAvailablePaletteIds(String[] allPaletteIds, Product product) {
        // The product's availability groups; they are mapped to palettes on the next call.
        Set<String> availabilityGroups = productRepository.getAvailabilityGroupsForProductCode(
                product.getProductCode());
        Set<String> paletteIdsForAvailabilityGroups = colourRepository
                .getPaletteIdsContainingAvailabilityGroups(availabilityGroups);
        // An empty filter array means "no restriction", so every palette matching the product's
        // groups is returned, in the set's iteration order.
        if (allPaletteIds.length == 0) {
            return Lists.newArrayList(paletteIdsForAvailabilityGroups);
        } else {
            // Keeps the caller's order from allAllPaletteIds and drops any ID the product cannot
            // be used with; duplicates in the input stay duplicated.
            List<String> results = Lists.newArrayList();
            for (String paletteId : allPaletteIds) {
                if (paletteIdsForAvailabilityGroups.contains(paletteId)) {
                    results.add(paletteId);
                }
            }
            return results;
        }
    }

    /**
     * Indicate whether we should show a palette selection screen.
     */
    public boolean shouldShowPaletteSelection(
            ProductRepository.ProductColourAvailability productColourAvailability,
            List<String> paletteIds
    ) {
        // A palette choice is only offered for HIGH availability with at least two palettes; with
        // one palette fragmentForPickingColour picks it itself.
        return productColourAvailability == ProductRepository.ProductColourAvailability.HIGH && paletteIds.size() > 1;
    }

    /**
     * Get the fragment to use for picking colours as matched by the product.
     *
     * @param paletteId                     ID of the palette to get a colour picker for.
     *                                      If {@code null}, use the only palette available.
     * @param product                       The product to pick a colour for.
     * @param productColourAvailability     Availability of colours for the product.
     * @param availablePaletteIds           Palette IDs that could be used to pick a colour for the product.
     * @return Fragment for picking a colour.
     */
    public Fragment fragmentForPickingColour(
            String paletteId,
            Product product,
            ProductRepository.ProductColourAvailability productColourAvailability,
            List<String> availablePaletteIds
    ) {
        // Each availability kind maps to its own picker: a palette grid, a flat list, or a small
        // named collection.
        switch (productColourAvailability) {
            case HIGH:
                if (paletteId == null) {
                    // Throws if availablePaletteIds is empty or holds more than one ID, so callers
                    // must pass a paletteId whenever more than one palette applies.
                    paletteId = Iterables.getOnlyElement(availablePaletteIds);
                }
                return ColourPaletteFragment.newInstance(paletteId, product.getProductCode());
            case LOW:
                return ColourListFragment.newInstance(product.getProductCode());
            case COLLECTION:
                // The collection name comes from the product's availability data and is looked up
                // by name in the collections repository.
                String collectionName = productRepository.getAvailabilityCollectionNameForProductCode(product.getProductCode());
                // The collections repository is resolved lazily, so it is only created once a
                // COLLECTION product needs it.
                return SmallCollections.fragmentForCollection(collectionsRepository.get()
                        .findCollectionWithName(collectionName));
        }
        // Reached only if a new availability value is added without a matching case above.
        throw new AssertionError("Unhandled ProductColourAvailability");
    }

    /**
     * Get the colour availability for a given product.
     *
     * @param product The product to get colour availability for.
     * @return Colour availability for the given product.
     */
    public ProductRepository.ProductColourAvailability getColourAvailability(Product product) {
        return this.productRepository.getColourAvailabilityForProductCode(product.getProductCode());
    }
}
