/*
 * Holds one node of a collection tree that Gson fills from the JSON keys named in the
 * SerializedName annotations, with child nodes under subcollections. A node with a non-empty child
 * list is a parent and any other is a leaf. Display style and icon colour are kept as raw strings
 * and turned into an enum or an RGB triple when read.
 */
package com.norsazo.colour.collection;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Collection {
    public enum CollectionType { PARENT, LEAF }
    public enum CollectionDisplayStyle { IMAGE, ICON, COLOUR }

    /**
     * Has a null name and null children, so getType reports LEAF.
     */
    public static final Collection NONE = new Collection(null, null);

    @SerializedName("collectionName")
    private String name;

    @SerializedName("collectionImage")
    private String imagePath;

    @SerializedName("displayStyle")
    private String displayStyle;

    @SerializedName("iconColour")
    private String iconColour;

    @SerializedName("subcollections")
    private List<Collection> subCollections;

    @SerializedName("colourArrangement")
    private ColourArrangement colourArrangement;

    public Collection(String name, List<Collection> subCollections) {
        this.name = name;
        this.subCollections = subCollections;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public CollectionDisplayStyle getDisplayStyle() {
        // Matching ignores case, and a missing style counts as IMAGE. Any other string throws
        // AssertionError when read, not when parsed.
        if (displayStyle == null || displayStyle.equalsIgnoreCase("image")) {
            return CollectionDisplayStyle.IMAGE;
        } else if (displayStyle.equalsIgnoreCase("icon")) {
            return CollectionDisplayStyle.ICON;
        } else if (displayStyle.equalsIgnoreCase("colour")) {
            return CollectionDisplayStyle.COLOUR;
        } else {
            throw new AssertionError("Unrecognised collection display type: " + displayStyle);
        }
    }

    /**
     * Defaults to white. Only a complete "rgb(r, g, b)" string matches, with spaces allowed around
     * the numbers: "rgb( 10,20 ,30)" gives [10,20,30], while "#fff" leaves white. Values are not
     * clamped to 255.
     */
    public int[] getIconColourRGB() {
        int[] rgb = new int[] { 255, 255, 255 };
        if (iconColour != null) {
            Matcher matcher = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)").matcher(iconColour);
            if (matcher.matches()) {
                rgb[0] = Integer.parseInt(matcher.group(1));
                rgb[1] = Integer.parseInt(matcher.group(2));
                rgb[2] = Integer.parseInt(matcher.group(3));
            }
        }
        return rgb;
    }

    public List<Collection> getSubCollections() {
        // Read-only view: callers cannot add or remove children through it.
        return Collections.unmodifiableList(subCollections);
    }

    public ColourArrangement getColourArrangement() {
        return colourArrangement;
    }

    public CollectionType getType() {
        return subCollections != null && subCollections.size() > 0 ? CollectionType.PARENT : CollectionType.LEAF;
    }
}
