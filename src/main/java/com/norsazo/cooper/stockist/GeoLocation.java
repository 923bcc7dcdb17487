/*
 * Holds a latitude and longitude pair in degrees so Android can pass it between components as a
 * Parcelable. writeToParcel and CREATOR must read and write the two fields in the same order.
 */
package com.norsazo.cooper.stockist;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A position searched from, in degrees.
 */
public class GeoLocation implements Parcelable {

	private final double latitude;
	private final double longitude;

	public GeoLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Parcelable.Creator<GeoLocation> CREATOR = new Parcelable.Creator<GeoLocation>() {
		public GeoLocation createFromParcel(Parcel source) {
			// Java evaluates arguments from left to right, so the first double read becomes the
			// latitude, which matches the order writeToParcel writes them in.
			return new GeoLocation(source.readDouble(), source.readDouble());
		}

		public GeoLocation[] newArray(int size) {
			return new GeoLocation[size];
		}
	};
}
