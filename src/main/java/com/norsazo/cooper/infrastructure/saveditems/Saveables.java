/*
 * Collects the distinct colours referred to by a list of saved items. Items that hold colour ids
 * are turned into colours through the colour repository.
 */
package com.norsazo.cooper.infrastructure.saveditems;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.colour.ColourScheme;
import com.norsazo.saveditems.Saveable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class Saveables {

    private Saveables() {
    }

    /**
     * Every colour the items hold, once each in the order met: saved colours, the colours of
     * schemes and selections, a product's colour and the colours a visualization decorates with.
     */
    public static List<Colour> getAllSavedColours(List<Saveable> saveables, ColourDataRepository colourRepository) {
        // LinkedHashSet drops repeats and keeps the order in which colours are first met: a colour
        // A, then a scheme of A and B, gives [A, B].
        Set<Colour> colours = new LinkedHashSet<>();
        // Items of any other type add nothing.
        for (Saveable saveable : saveables) {
            if (saveable instanceof Colour) {
                colours.add((Colour) saveable);
            } else if (saveable instanceof ColourScheme) {
                addAll(colours, colourRepository.getColoursWithIds(((ColourScheme) saveable).getCoordinatingColourIdsByRow()));
            } else if (saveable instanceof SavedItemsRepository.ColourSelection) {
                addAll(colours, colourRepository.getColoursWithIds(((SavedItemsRepository.ColourSelection) saveable).colourSelection));
            } else if (saveable instanceof SavedItemsRepository.ProductWithColour) {
                colours.add(((SavedItemsRepository.ProductWithColour) saveable).colour);
            } else if (saveable instanceof SavedItemsRepository.Visualization) {
                addAll(colours, colourRepository.getColoursWithIds(((SavedItemsRepository.Visualization) saveable).getUniqueColourIds()));
            }
        }
        // Colour.NONE is removed after collecting, so it is left out even when a scheme or
        // selection includes it.
        colours.remove(Colour.NONE);
        // The result is a new list, which the caller may change.
        return new ArrayList<>(colours);
    }

    private static void addAll(Set<Colour> colours, Iterable<Colour> more) {
        for (Colour colour : more) {
            colours.add(colour);
        }
    }
}
