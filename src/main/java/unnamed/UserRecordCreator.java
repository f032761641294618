/*
 * Parcelable.Creator for UserRecord. createFromParcel rebuilds one record through its parcel
 * constructor and newArray allocates a null-filled array of the given size; both delegate to
 * public helpers.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.miletix.satprep.UserRecord;

public class UserRecordCreator implements Parcelable.Creator<UserRecord> {
    @Override
    public UserRecord createFromParcel(Parcel in) {
        return parseRecord(in);
    }

    @Override
    public UserRecord[] newArray(int size) {
        return newRecordArray(size);
    }

    public UserRecord parseRecord(Parcel in) {
        return new UserRecord(in);
    }

    public UserRecord[] newRecordArray(int size) {
        return new UserRecord[size];
    }
}
