/*
 * Parcelable.Creator for ScoreRecord. createFromParcel rebuilds one record through its parcel
 * constructor and newArray allocates a null-filled array of the given size; both delegate to
 * public helpers.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.miletix.satprep.ScoreRecord;

public class ScoreRecordCreator implements Parcelable.Creator<ScoreRecord> {
    @Override
    public ScoreRecord createFromParcel(Parcel in) {
        return parseRecord(in);
    }

    @Override
    public ScoreRecord[] newArray(int size) {
        return newRecordArray(size);
    }

    public ScoreRecord parseRecord(Parcel in) {
        return new ScoreRecord(in);
    }

    public ScoreRecord[] newRecordArray(int size) {
        return new ScoreRecord[size];
    }
}
