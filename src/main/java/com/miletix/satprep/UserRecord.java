/*
 * Holds one user's account and profile data and moves it between the local database, Android
 * parcels and JSON. A record starts from a login response (api key and customer id), a bare
 * username, or a Parcel; setUserInfo then fills the profile from a server response, and toJSON
 * turns the profile back into JSON, leaving out unset fields. Text fields use an empty string and
 * integer fields use -1 to mean unset. An id of -1 marks a record not yet stored, and save() uses
 * it to choose between adding and updating.
 */
package com.miletix.satprep;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.UserRecordCreator;

public class UserRecord extends DatabaseRecord {
	
	// Data fields
	private long id = -1L;
	/**
	 * Text fields start empty rather than null, and toJSON relies on this when it calls length()
	 * and isEmpty() on highSchool and satTestDate.
	 */
	private String username = "";
	private String apiKey = "";
	private String email = "";
	private String firstName = "";
	private String lastName = "";
	private String avatar = "";
	private String hometown = "";
	private String highSchool = "";
	private String zipCode = "";
	/**
	 * -1 marks gender, grade and familyIncome as unset; toJSON sends only values above -1, so 0
	 * counts as a real value and is sent.
	 */
	private int gender = -1;
	private int grade = -1;
	private String gpa = "";
	private int familyIncome = -1;
	private String satTestDate = "";
	
	// Constructor for Parcelable
	public UserRecord(Parcel in) {
		// Every field, including id, comes from the parcel, so a parceled copy of a stored record
		// keeps its id and save() later updates it rather than adding it.
		readFromParcel(in);
	}
	
	// Constructor from a JSON object
	public UserRecord(JSONObject response) {
		// optString returns "" for an absent key, so a response without api_key gives an empty
		// key, not null; id stays -1 and the first save() adds the record.
		this.apiKey = response.optString("api_key");
		this.username = response.optString("customer_id");
	}
	
	// Constructor from a customer id
	public UserRecord(String username) {
		this.username = username;
	}
	
	/*
	 * Helper methods for Parcelable
	 */
	@Override public int describeContents() {
		// No file descriptors are written into the parcel, so there are no special contents to
		// flag.
		return 0;
	}
	@Override public void writeToParcel(Parcel out, int flags) {
		// The order and types of these writes form the parcel layout that readFromParcel reads
		// back, so a new field must go at the same position in both methods.
		out.writeLong(id);
		out.writeString(username);
		out.writeString(apiKey);
		out.writeString(email);
		out.writeString(firstName);
		out.writeString(lastName);
		out.writeString(avatar);
		out.writeString(hometown);
		out.writeString(highSchool);
		out.writeString(zipCode);
		out.writeInt(gender);
		out.writeInt(grade);
		out.writeString(gpa);
		out.writeInt(familyIncome);
		out.writeString(satTestDate);
	}
	public void readFromParcel(Parcel in) {
		this.id = in.readLong();
		this.username = in.readString();
		this.apiKey = in.readString();
		this.email = in.readString();
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.avatar = in.readString();
		this.hometown = in.readString();
		this.highSchool = in.readString();
		this.zipCode = in.readString();
		this.gender = in.readInt();
		this.grade = in.readInt();
		this.gpa = in.readString();
		this.familyIncome = in.readInt();
		this.satTestDate = in.readString();
	}
	
	/*
	 * Helper methods for serializing this object
	 */
	public static UserRecord load(long id) {
		// Lookup is delegated to the shared database helper.
		return MiletixDatabase.getHelper().getUser(id);
	}
	public static UserRecord load(String username) {
		return MiletixDatabase.getHelper().getUser(username);
	}
	@Override
	public boolean save() {
		MiletixDatabase db = MiletixDatabase.getHelper();
		// If the id is not a valid id, add it as a new record
		if (this.id == -1L) {
			return db.addOrUpdateUser(this);
		// Otherwise update the existing record
		} else {
			return db.updateUser(this);
		}
	}
	
	/*
	 * Helper methods for updating info
	 */
	public void setUserInfo(JSONObject response) {
		// A JSON null comes back from optString as the text "null", which is mapped to the unset
		// value; for example {"email": null} gives "", and {"email": "a@b"} gives "a@b". An absent
		// key gives "" for text fields.
		this.email = (response.optString("email").equals("null") ? "" :
				response.optString("email"));
		this.firstName = (response.optString("first_name").equals("null") ? "" :
				response.optString("first_name"));
		this.lastName = (response.optString("last_name").equals("null") ? "" :
				response.optString("last_name"));
		this.avatar = (response.optString("avatar").equals("null") ? "" :
				response.optString("avatar"));
		this.hometown = (response.optString("hometown").equals("null") ? "" :
				response.optString("hometown"));
		this.highSchool = (response.optString("high_school").equals("null") ? "" :
				response.optString("high_school"));
		this.zipCode = (response.optString("zip_code").equals("null") ? "" :
				response.optString("zip_code"));
		// Integer fields test the text form first and then parse it: {"gender": null} gives -1,
		// {"gender": 2} gives 2, and an absent key gives 0 because optInt defaults to 0.
		this.gender = (response.optString("gender").equals("null") ? -1 :
				response.optInt("gender"));
		this.grade = (response.optString("grade").equals("null") ? -1 :
				response.optInt("grade"));
		this.gpa = (response.optString("gpa").equals("null") ? "" :
				response.optString("gpa"));
		this.familyIncome = (response.optString("family_income").equals("null") ? -1 :
				response.optInt("family_income"));
		this.satTestDate = (response.optString("SAT_test_date").equals("null") ? "" :
				response.optString("SAT_test_date"));
	}
	
	// Convert the profile fields of this object to a JSON object
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			// Add all user info that exists to the JSON object
			json.put("email", this.email);
			json.put("first_name", this.firstName);
			json.put("last_name", this.lastName);
			json.put("avatar", this.avatar);
			json.put("hometown", this.hometown);
			// High school is only added when it is not empty
			if (this.highSchool.length() > 0)
				json.put("high_school", this.highSchool);
			json.put("zip_code", this.zipCode);
			// None of these fields should be set to a empty or invalid value
			if (this.gender > -1)
				json.put("gender", this.gender);
			if (this.grade > -1)
				json.put("grade", this.grade);
			json.put("gpa", this.gpa);
			if (this.familyIncome > -1)
				json.put("family_income", this.familyIncome);
			if (!this.satTestDate.isEmpty())
				json.put("SAT_test_date", this.satTestDate);
			// The id, username and api key are not added
		} catch (JSONException ex) {
			// On failure the error is logged and whatever was built so far is returned, so callers
			// always get a non-null object.
			Log.e("UserRecord", "Error creating JSON object: " + ex.getMessage());
		}
		return json;
	}
	
	/*
	 * Accessors
	 */
	public long id() {
		return id;
	}
	/**
	 * Setting any id other than -1 makes save() call updateUser instead of addOrUpdateUser.
	 */
	public void id(long id) {
		this.id = id;
	}
	
	public String username() {
		return username;
	}
	public void username(String username) {
		this.username = username;
	}
	
	public String apiKey() {
		return apiKey;
	}
	public void apiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public String email() {
		return email;
	}
	public void email(String email) {
		this.email = email;
	}
	
	public String firstname() {
		return firstName;
	}
	public void firstname(String firstName) {
		this.firstName = firstName;
	}
	
	public String lastname() {
		return lastName;
	}
	public void lastname(String lastName) {
		this.lastName = lastName;
	}
	
	public String avatar() {
		return avatar;
	}
	public void avatar(String avatar) {
		this.avatar = avatar;
	}
	
	public String hometown() {
		return hometown;
	}
	public void hometown(String hometown) {
		this.hometown = hometown;
	}
	
	public String highschool() {
		return highSchool;
	}
	public void highschool(String highSchool) {
		this.highSchool = highSchool;
	}
	
	public String zipcode() {
		return zipCode;
	}
	public void zipcode(String zipCode) {
		this.zipCode = zipCode;
	}
	
	public int gender() {
		return gender;
	}
	public void gender(int gender) {
		this.gender = gender;
	}
	
	public int grade() {
		return grade;
	}
	public void grade(int grade) {
		this.grade = grade;
	}
	
	public String gpa() {
		return gpa;
	}
	public void gpa(String gpa) {
		this.gpa = gpa;
	}
	
	public int familyIncome() {
		return familyIncome;
	}
	public void familyIncome(int familyIncome) {
		this.familyIncome = familyIncome;
	}
	
	public String satTestDate() {
		return satTestDate;
	}
	public void satTestDate(String satTestDate) {
		this.satTestDate = satTestDate;
	}
	
	/*
	 * Creator for Parcelable
	 */
	public static final Parcelable.Creator CREATOR = new UserRecordCreator();
	
}
