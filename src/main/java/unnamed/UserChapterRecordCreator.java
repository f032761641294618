/*
 * Parcelable.Creator for UserChapterRecord. createFromParcel rebuilds one record through its
 * parcel constructor and newArray allocates a null-filled array of the given size; both delegate
 * to public helpers.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.miletix.satprep.UserChapterRecord;

public class UserChapterRecordCreator implements Parcelable.Creator<UserChapterRecord> {
    @Override
    public UserChapterRecord createFromParcel(Parcel in) {
        return parseRecord(in);
    }

    @Override
    public UserChapterRecord[] newArray(int size) {
        return newRecordArray(size);
    }

    public UserChapterRecord parseRecord(Parcel in) {
        return new UserChapterRecord(in);
    }

    public UserChapterRecord[] newRecordArray(int size) {
        return new UserChapterRecord[size];
    }
}
