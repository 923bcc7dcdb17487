package com.norsazo.cooper.stockist;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

/**
 * Value object to store opening hours for a branch, shop or office.
 */
public class OpeningHours implements Parcelable {

    public OpeningHours() {
    }

    public OpeningHours(ArrayList<String> open, ArrayList<String> closed) {
        this.open = open;
        this.closed = closed;
    }

    /**
     * Opening hour times.
     */
    public ArrayList<String> open;

    /**
     * Closing hours times.
     */
    public ArrayList<String> closed;

    /**
     * Open values are collected before closed ones; only keys with suffixes 1 and 2 are read, in
     * that order.
     */
    public static OpeningHours getInstance(Map<String, String> openingHours) {
        // Run in 2 stages - Add Open_1, Open_2 etc
        ArrayList<String> open = new ArrayList<String>();
        appendData(openingHours, "Open_1", open);
        appendData(openingHours, "Open_2", open);

        // Then add Closed_1, Closed_2 etc
        ArrayList<String> closed = new ArrayList<String>();
        appendData(openingHours, "Closed_1", closed);
        appendData(openingHours, "Closed_2", closed);

        return new OpeningHours(open, closed);
    }

    private static void appendData(Map<String, String> openingHours,
                                   String key, ArrayList<String> array) {
        // Missing keys and empty strings are skipped, so the lists can be shorter than two or
        // empty.
        if (openingHours.containsKey(key) && !openingHours.get(key).isEmpty()) {
            array.add(openingHours.get(key));
        }
    }

    /**
     * The creator is a static field with the name CREATOR and is an object
     * implementing the Parcelable.Creator interface.
     */
    public static final Parcelable.Creator<OpeningHours> CREATOR = new Parcelable.Creator<OpeningHours>() {
        @Override
        public OpeningHours createFromParcel(Parcel in) {
            return new OpeningHours(in);
        }

        @Override
        public OpeningHours[] newArray(int size) {
            return new OpeningHours[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in OpeningHours(Parcel) must match this write order: open, then closed.
        dest.writeList(open);
        dest.writeList(closed);
    }

    /**
     * Recreate an instance from its parcelled representation.
     */
    public OpeningHours(Parcel in) {
        // A null class loader means the elements are read with the framework loader, which handles
        // the String items written here.
        open = in.readArrayList(null);
        closed = in.readArrayList(null);
    }
}
