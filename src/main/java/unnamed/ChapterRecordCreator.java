/*
 * Rebuilds ChapterRecord objects from a Parcel for the Parcelable framework; both interface
 * methods forward to typed helpers that call ChapterRecord's Parcel constructor or allocate an
 * empty array.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.miletix.satprep.ChapterRecord;

public class ChapterRecordCreator implements Parcelable.Creator {
	@Override public Object createFromParcel(Parcel data) {
		return parseChapter(data);
	}
	@Override public Object[] newArray(int size) {
		return newChapterArray(size);
	}
	public ChapterRecord parseChapter(Parcel data) {
		return new ChapterRecord(data);
	}
	public ChapterRecord[] newChapterArray(int size) {
		return new ChapterRecord[size];
	}
}
