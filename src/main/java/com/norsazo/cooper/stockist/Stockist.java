/*
 * Holds one stockist's name, Android Address, website, email and opening hours, and derives
 * display text, a distance and equality from them. The formatted address is the base for the
 * subtitle, the one-line form and the address-plus-phone text. Instances travel between screens as
 * Parcelables, so writeToParcel and readFromParcel must keep the same field order.
 */
package com.norsazo.cooper.stockist;

import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

public class Stockist implements Parcelable {

	public Stockist(String name, Address address, String website, String email, OpeningHours openingHours) {
		super();
		this.name = name;
		this.address = address;
		this.website = website;
		this.emailAddress = email;
		this.openingHours = openingHours;
	}
	/**
	 * Leaves openingHours null, so readers of getOpeningHours must allow for null.
	 */
	public Stockist(String name, Address address, String website, String email) {
		super();
		this.name = name;
		this.address = address;
		this.website = website;
		this.emailAddress = email;
	}
	
	private String name;
	private Address address;
	private String website;
	private String emailAddress;
	private OpeningHours openingHours;
	
	/**
	 * Used by CREATOR to rebuild an instance from a parcel written by writeToParcel.
	 */
	private Stockist(Parcel aParcel) {
		readFromParcel(aParcel);
	}
	
	public String getName() {
		return this.name;
	}
	public void setName(String value) {
		this.name = value;
	}

	public Address getAddress() {
		return this.address;
	}
	public void setAddress(Address value) {
		this.address = value;
	}

	public String getEmailAddress() {
		return this.emailAddress;
	}
	public void setEmailAddress(String value) {
		this.emailAddress = value;
	}

	public String getWebsite() {
		return this.website;
	}
	public void setWebsite(String value) {
		this.website = value;
	}
	
	public OpeningHours getOpeningHours() {
		return this.openingHours;
	}
	public void setOpeningHours(OpeningHours value) {
		this.openingHours = value;
	}
	
	/**
	 * Returns the distance in metres from the given point, which Location.distanceBetween writes
	 * into the one-element array. Returns -1 when the address lacks either coordinate, so callers
	 * must treat a negative value as unknown.
	 */
	public double getDistanceFromLatitudeLongitude( double lat, double lon ){
		double dist = -1;
		if (address.hasLatitude() && address.hasLongitude()) {
			float[] results = new float[1];
			Location.distanceBetween(address.getLatitude(), address.getLongitude(), lat, lon, results);
			dist = results[0];
		} 
		return dist;
	}
	
	/**
	 * Takes the first line of the formatted address and strips its commas; for example "1 High
	 * St,\nTown" gives "1 High St".
	 */
	public String getSubtitle() {
		String addr = getFormattedAddress();
		int lineEnd = addr.indexOf("\n");
		String[] line = new String[1];
		// A single-line address has no line break; use it whole
		line[0] = lineEnd < 0 ? addr : addr.substring(0, lineEnd); 
		return line[0].replace(",", "");
	}
	
	public String getFormattedAddressAndPhoneNumber() {
		return getFormattedAddress() + "\n\n" + getPhoneNumber();
	}
	
	/**
	 * Joins the non-blank, trimmed address lines with a comma and line break. It then adds the
	 * postal code the same way unless the code is blank or "0", and adds the country after a plain
	 * line break. For example, lines "1 High St", " " and "Town", postal code "AB1 2CD" and
	 * country "UK" give "1 High St,\nTown,\nAB1 2CD\nUK".
	 */
	public String getFormattedAddress() {
		StringBuilder address = new StringBuilder();
		Address addr = getAddress();
		for (int x = 0; x <= addr.getMaxAddressLineIndex(); x++) {
			String line = addr.getAddressLine(x);
			if (line != null && !line.trim().equals("")) {
				if (address.length() != 0) {
					address.append(",\n");
		        }
				address.append(line.trim());
			}
		}
		if (addr.getPostalCode() != null && !addr.getPostalCode().trim().equals("") && !addr.getPostalCode().trim().equals("0")) {
			address.append(",\n").append(this.address.getPostalCode().trim());
		}
		if (addr.getCountryName() != null && !addr.getCountryName().trim().equals("")) {
			address.append("\n").append(addr.getCountryName().trim());
		}
		return address.toString();
	}
	
	/**
	 * Each line break becomes a space and the commas stay, so the example above becomes "1 High
	 * St, Town, AB1 2CD UK".
	 */
	public String getFormattedAddressOnOneLine() {
		return getFormattedAddress().replace("\n", " ");
	}
	
	/**
	 * Yields an empty string rather than null when the address has no phone, so callers can test
	 * its length.
	 */
	public String getPhoneNumber() {
		return this.getAddress().getPhone() != null ? this.getAddress().getPhone().trim() : "";
	}
	
	@Override
	public int describeContents() {		return 0; }
	
	/**
	 * Writes email before website, unlike the constructor's argument order. readFromParcel must
	 * read in exactly this order or the fields shift.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeParcelable(address, flags);
		dest.writeString(this.emailAddress);
		dest.writeString(this.website);
		dest.writeParcelable(this.openingHours, flags);
	}
	
	private void readFromParcel(Parcel aParcel) {
		name = aParcel.readString();
		address = aParcel.readParcelable(Address.class.getClassLoader());
		emailAddress = aParcel.readString();
		website = aParcel.readString();
		openingHours = aParcel.readParcelable(OpeningHours.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<Stockist> CREATOR = new Parcelable.Creator<Stockist>() {

		public Stockist createFromParcel(Parcel source) {
			return new Stockist(source);
		}

		public Stockist[] newArray(int size) {
			return new Stockist[size];
		}
	};


	/**
	 * Two stockists match on name, website, email and postal code. Latitude and longitude are
	 * compared only when both addresses have them, so a geocoded and an ungeocoded copy of the
	 * same stockist still match. Opening hours are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		
		Stockist compared = (Stockist) obj;
	    return Objects.equal(this.name, compared.name) &&
	    	Objects.equal(this.website, compared.website) && 
	    	Objects.equal(this.emailAddress, compared.emailAddress) &&
	    	Objects.equal(this.address.getPostalCode(), compared.address.getPostalCode()) &&
	    	(!this.address.hasLatitude() || !compared.address.hasLatitude() || 
	    		Objects.equal(this.address.getLatitude(), compared.address.getLatitude())) &&
	    	(!this.address.hasLongitude() || !compared.address.hasLongitude() || 
	    		Objects.equal(this.address.getLongitude(), compared.address.getLongitude()));
		}

	/**
	 * Hashes only fields that equals always compares, so equal stockists get equal hashes.
	 */
	@Override
	public int hashCode() {
        return Objects.hashCode(name, website, emailAddress);
	}
}
