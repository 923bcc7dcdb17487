/*
 * Singleton holder that turns a chosen saved item into the detail fragment to show, and hands that
 * fragment out once through the Otto bus. setSaveable picks the fragment by the item's runtime
 * type. The bus calls the @Produce method when a subscriber for Fragment registers, and that call
 * clears the pending value.
 */
package com.norsazo.cooper.saveditems;

import androidx.fragment.app.Fragment;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.colour.ColourScheme;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.colour.ColourSchemeDetailFragment;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.saveditems.Saveable;
import com.google.common.primitives.Ints;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SelectedSaveableFragment {
    private Fragment fragment;
    private ColourDataRepository       colourRepo;

    @Inject
    public SelectedSaveableFragment(Bus bus, ColourDataRepository colourRepo) {
        // Registering in the constructor makes the producer active as soon as the single instance
        // is built; the bus itself is not kept.
        bus.register(this);
        this.colourRepo = colourRepo;
    }

    public void setSaveable(Saveable saveable) {
        // A null item leaves the pending fragment as it was, and so does an item of any type not
        // matched below.
        if (saveable == null) {
            return;
        }

        if (saveable instanceof Colour) {
            Colour colour = (Colour) saveable;
            fragment = ColourDetailFragment.newInstance(colour.getId());
        } else if (saveable instanceof ColourScheme) {
            ColourScheme scheme = (ColourScheme) saveable;
            // Both scheme branches convert the Integer id lists to int arrays for the argument
            // bundles.
            int[] list = Ints.toArray(scheme.getCoordinatingColourIdsByRow());
            fragment = new ColourSchemeDetailFragment();
            fragment.setArguments(ColourSchemeDetailFragment.createSchemeArgsBundle(list));
        } else if (saveable instanceof SavedItemsRepository.ColourSelection) {
            SavedItemsRepository.ColourSelection selection = (SavedItemsRepository.ColourSelection) saveable;
            int[] list = Ints.toArray(selection.colourSelection);
            fragment = new ColourSchemeDetailFragment();
            fragment.setArguments(ColourSchemeDetailFragment.createColourSelectionArgsBundle(list));
        } else if (saveable instanceof SavedItemsRepository.ProductWithColour) {
            SavedItemsRepository.ProductWithColour product = (SavedItemsRepository.ProductWithColour) saveable;
            fragment = ProductDetailsFragment.newInstance(product.productCode, product.colour.getId());
        }
    }

    @Produce
    public Fragment fragmentForSaveable() {
        // Returns the pending fragment and resets it to null, so a second registration gets null
        // until setSaveable runs again.
        Fragment hold = fragment;
        fragment = null;
        return hold;
    }
}
