/*
 * Rebuilds AnswerRecord objects from a Parcel for the Parcelable framework; both interface methods
 * forward to typed helpers that call AnswerRecord's Parcel constructor or allocate an empty array.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.miletix.satprep.AnswerRecord;

public class AnswerRecordCreator implements Parcelable.Creator {
	@Override public Object createFromParcel(Parcel data) {
		return parseAnswer(data);
	}
	@Override public Object[] newArray(int size) {
		return newAnswerArray(size);
	}
	public AnswerRecord parseAnswer(Parcel data) {
		return new AnswerRecord(data);
	}
	public AnswerRecord[] newAnswerArray(int size) {
		return new AnswerRecord[size];
	}
}
