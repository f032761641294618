package com.miletix.satprep;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.HighSchoolRecordCreator;

/**
 * Class: HighSchoolRecord
 * Description: Record class for High Schools.
 */
public class HighSchoolRecord extends DatabaseRecord {
	// Table column data.
	private long recordId = -1;
	/**
	 * A record built from a uri alone has id -1, empty strings and 0,0 coordinates, so a 0
	 * latitude or longitude is not proof of a real location.
	 */
	private String uri = "", uuid = "", name = "", city = "", state = "", zip = "";
	private double latitude = 0, longitude = 0;

	/** Constructors. */
	public HighSchoolRecord(String uri) { this.uri = uri; }
	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	public HighSchoolRecord(Parcel in) { readFromParcel(in); }

	/** Defines a Parcelable interface for this object. */
    public static final Parcelable.Creator CREATOR = new HighSchoolRecordCreator();

    /** Describes the kinds of special objects an Parcel's marshaled representation contains. */
	@Override
    public int describeContents() { return 0; }

    /** Flatten this object into a Parcel. */
	@Override
    public void writeToParcel(Parcel dest, int flags) {
		// Parcel data is positional: this order must match readFromParcel field for field. Adding,
		// removing or reordering a field on one side only shifts every later read.
		dest.writeLong(recordId);
		dest.writeString(uri);
		dest.writeString(uuid);
		dest.writeString(name);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zip);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
    }

	/** Reads this object's fields from a Parcel. */
    public void readFromParcel(Parcel in) {
		recordId = in.readLong();
		uri = in.readString();
		uuid = in.readString();
		name = in.readString();
		city = in.readString();
		state = in.readString();
		zip = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
    }
		
	/** Loads a high school record by id or by key. */
	public static HighSchoolRecord load(long id) { return HighSchoolDatabase.getHelper().getHighSchool(id); }
	public static HighSchoolRecord load(String uri) { return HighSchoolDatabase.getHelper().getHighSchool(uri); }

	/** High school records are not stored; always returns false. */
	@Override
	public boolean save() { return false; }
	
	// Table column accessors.
	public long id() { return this.recordId; }
	public void id(long recordId) { this.recordId = recordId; }
	public String uri() { return this.uri; }
	public void uri(String uri) { this.uri = uri; }
	public String uuid() { return this.uuid; }
	public void uuid(String uuid) { this.uuid = uuid; }
	public String name() { return this.name; }
	public void name(String name) { this.name = name; }
	public String city() { return this.city; }
	public void city(String city) { this.city = city; }
	public String state() { return this.state; }
	public void state(String state) { this.state = state; }
	public String zip() { return this.zip; }
	public void zip(String zip) { this.zip = zip; }
	public double lat() { return this.latitude; }
	public void lat(double lat) { this.latitude = lat; }
	public double lng() { return this.longitude; }
	public void lng(double lng) { this.longitude = lng; }
}
