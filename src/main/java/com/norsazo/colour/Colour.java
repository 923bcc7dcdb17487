package com.norsazo.colour;

import com.norsazo.saveditems.Saveable;

/**
 * A paint colour of the colour data: its id, name (a key of R.array.keyvalue_colourNames), code,
 * RGB value, range, availability group and web page.
 */
public class Colour implements Saveable {

    /** No colour; compared by identity. */
    public static final Colour NONE = new Colour(-1, "", "", 255, 255, 255, null, null, null);

    /** A colour that is not in the data, such as one picked from a photo; compared by identity. */
    public static final Colour CUSTOM = new Colour(-2, "", "", 255, 255, 255, null, null, null);

    /**
     * Gson fills these fields by name when the colours file is read, and writes them back when an
     * update is stored.
     */
    private int id;
    private String name;
    private String code;
    private int red;
    private int green;
    private int blue;
    private String range;
    private String availability;
    private String url;

    public Colour(int id, String name, String code, int red, int green, int blue, String range, String availability, String url) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.range = range;
        this.availability = availability;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    /** The range that the colour belongs to, or null. */
    public String getRange() {
        return range;
    }

    /** The availability group of the colour: the products that come in it list this group. */
    public String getAvailability() {
        return availability;
    }

    /** The colour's web page, or null. */
    public String getUrl() {
        return url;
    }

    /**
     * Only the id counts: two colours with the same id are equal whatever their name, code or RGB
     * value.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Colour && ((Colour) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Colour{" + id + ", " + name + ", " + code + "}";
    }
}
