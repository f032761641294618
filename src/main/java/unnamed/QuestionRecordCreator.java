/*
 * Parcelable.Creator for QuestionRecord. createFromParcel rebuilds one record through its parcel
 * constructor and newArray allocates a null-filled array of the given size; both delegate to
 * public helpers.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.miletix.satprep.QuestionRecord;

public class QuestionRecordCreator implements Parcelable.Creator<QuestionRecord> {

    @Override
    public QuestionRecord createFromParcel(Parcel in) {
        return parseRecord(in);
    }

    @Override
    public QuestionRecord[] newArray(int size) {
        return newRecordArray(size);
    }

    public QuestionRecord parseRecord(Parcel in) {
        return new QuestionRecord(in);
    }

    public QuestionRecord[] newRecordArray(int size) {
        return new QuestionRecord[size];
    }
}
