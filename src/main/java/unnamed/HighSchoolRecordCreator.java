/*
 * Rebuilds HighSchoolRecord objects from a Parcel for the Parcelable framework; both interface
 * methods forward to typed helpers that call HighSchoolRecord's Parcel constructor or allocate an
 * empty array.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.miletix.satprep.HighSchoolRecord;

public class HighSchoolRecordCreator implements Parcelable.Creator {
	@Override public Object createFromParcel(Parcel data) {
		return parseHighSchool(data);
	}
	@Override public Object[] newArray(int size) {
		return newHighSchoolArray(size);
	}
	public HighSchoolRecord parseHighSchool(Parcel data) {
		return new HighSchoolRecord(data);
	}
	public HighSchoolRecord[] newHighSchoolArray(int size) {
		return new HighSchoolRecord[size];
	}
}
