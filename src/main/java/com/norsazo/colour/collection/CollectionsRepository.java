/*
 * Looks up colour collections held by ColourDataRepository. findCollectionWithName walks the
 * top-level list depth first and goes into a collection's sub-collections only when its type is
 * PARENT. It returns the first name match, or Collection.NONE when nothing matches.
 */
package com.norsazo.colour.collection;

import com.norsazo.colour.ColourDataRepository;

import java.util.List;

import javax.inject.Inject;

/**
 * The colour collections of the colour data, each with its sub-collections.
 */
public class CollectionsRepository {
    private final ColourDataRepository colourData;

    @Inject
    public CollectionsRepository(ColourDataRepository colourData) {
        this.colourData = colourData;
    }

    public List<Collection> getCollections() {
        return colourData.getCollections();
    }

    /** The collection with the name, at any depth, or Collection.NONE. */
    public Collection findCollectionWithName(String name) {
        Collection found = find(getCollections(), name);
        return found != null ? found : Collection.NONE;
    }

    /**
     * Depth first, in list order: a parent's own name is checked before its children, so with
     * duplicate names the first one reached wins. Null means no match at this level or below. The
     * name must not be null, since it is the receiver of equals.
     */
    private static Collection find(List<Collection> collections, String name) {
        for (Collection collection : collections) {
            if (name.equals(collection.getName())) {
                return collection;
            }
            if (collection.getType() == Collection.CollectionType.PARENT) {
                Collection found = find(collection.getSubCollections(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
