package com.miletix.satprep;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import unnamed.PassageRecordCreator;

/**
 * Class: PassageRecord
 * Description: Record class for Reading Passages.
 */
public class PassageRecord extends DatabaseRecord {
	// Table column data.
	private long recordId = -1;
	private String uri = "", passageText = "", topText = "";

	/** Constructors. */
	public PassageRecord(String uri) { this.uri = uri; }
	public PassageRecord(JSONObject json) {
		// optString gives "" for a missing key, so JSON without a non-empty resource_uri leaves
		// every field at its default ("" and id -1).
		if (json.optString("resource_uri").length() != 0) {
			// Resource URI.
			this.uri = json.optString("resource_uri");
			// Other data.
			this.passageText = json.optString("passage");
			this.topText = json.optString("topText");
		}
	}
	public PassageRecord(Parcel in) { readFromParcel(in); }

	/** Defines a Parcelable interface for this object. */
    public static final Parcelable.Creator CREATOR = new PassageRecordCreator();

    /** Describes the kinds of special objects an Parcel's marshaled representation contains. */
	@Override
    public int describeContents() { return 0; }

    /** Flatten this object into a Parcel. */
	@Override
    public void writeToParcel(Parcel dest, int flags) {
		// Parcel data is positional: this order must match readFromParcel exactly, or every later
		// field is misread.
		dest.writeLong(recordId);
		dest.writeString(uri);
		dest.writeString(passageText);
		dest.writeString(topText);
    }

	/** Reads this object's fields from a Parcel. */
    public void readFromParcel(Parcel in) {
		recordId = in.readLong();
		uri = in.readString();
		passageText = in.readString();
		topText = in.readString();
    }
		
	/** Loads a passage record by id or by key. */
	public static PassageRecord load(long id) { return MiletixDatabase.getHelper().getPassage(id); }
	public static PassageRecord load(String uri) { return MiletixDatabase.getHelper().getPassage(uri); }

	/** Stores this PassageRecord in the cached database. */
	@Override
	public boolean save() {
		MiletixDatabase miletix = MiletixDatabase.getHelper();
		// An id of -1 means the record was never assigned a row, so it goes through
		// addOrUpdatePassage. Any other id updates by id. The -1 default is what makes this check
		// work.
		return (this.recordId == -1) ? miletix.addOrUpdatePassage(this) : miletix.updatePassage(this);
	}
	
	// Table column accessors.
	public long id() { return this.recordId; }
	public void id(long recordId) { this.recordId = recordId; }
	public String uri() { return this.uri; }
	public void uri(String uri) { this.uri = uri; }
	public String passageText() { return passageText; }
	public void passageText(String text) { this.passageText = text; }
	public String topText() { return this.topText; }
	public void topText(String text) { this.topText = text; }
}
