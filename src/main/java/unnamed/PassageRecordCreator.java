/*
 * Rebuilds PassageRecord objects from a Parcel for the Parcelable framework; both interface
 * methods forward to typed helpers that call PassageRecord's Parcel constructor or allocate an
 * empty array.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.miletix.satprep.PassageRecord;

public class PassageRecordCreator implements Parcelable.Creator {
	@Override public Object createFromParcel(Parcel data) {
		return parsePassage(data);
	}
	@Override public Object[] newArray(int size) {
		return newPassageArray(size);
	}
	public PassageRecord parsePassage(Parcel data) {
		return new PassageRecord(data);
	}
	public PassageRecord[] newPassageArray(int size) {
		return new PassageRecord[size];
	}
}
