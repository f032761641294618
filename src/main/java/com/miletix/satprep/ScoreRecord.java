/*
 * Stores one user's four section scores and total SAT score. It is built empty for a user id, from
 * a JSON object, or from a Parcel. save and load go through the MiletixDatabase helper, and
 * getScore maps a chapter section id to one of the section scores.
 */
package com.miletix.satprep;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import unnamed.ScoreRecordCreator;

public class ScoreRecord extends DatabaseRecord {
    // database columns
    private long recordId = -1;
    private long userId = -1;

    private int writingScore = 0;
    private int mathScore = 0;
    private int vocabScore = 0;
    private int crScore = 0;
    private int satScore = 0;

    // constructors
    public ScoreRecord(long userID) {
        this.userId = userID;
    }

    public ScoreRecord(long userID, JSONObject jsonObj) {
        this.userId = userID;

        // Without sat_score all scores stay 0. Otherwise all five fields must hold integers:
        // optString turns a JSON number 650 into "650" and parseInt gives 650, but a missing field
        // becomes an empty string and parseInt throws NumberFormatException.
        if(jsonObj.optString("sat_score").length() == 0) return;

        writingScore = Integer.parseInt(jsonObj.optString("writing_score"));
        mathScore = Integer.parseInt(jsonObj.optString("math_score"));
        vocabScore = Integer.parseInt(jsonObj.optString("vocab_score"));
        crScore = Integer.parseInt(jsonObj.optString("cr_score"));
        satScore = Integer.parseInt(jsonObj.optString("sat_score"));
    }

    public ScoreRecord(Parcel parcel) {
        readFromParcel(parcel);
    }

    // parcelable methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel, since a Parcel is read back in the order it was
        // written.
        dest.writeLong(recordId);
        dest.writeLong(userId);
        dest.writeInt(writingScore);
        dest.writeInt(mathScore);
        dest.writeInt(vocabScore);
        dest.writeInt(crScore);
        dest.writeInt(satScore);
    }

    public void readFromParcel(Parcel in) {
        recordId = in.readLong();
        userId = in.readLong();
        writingScore = in.readInt();
        mathScore = in.readInt();
        vocabScore = in.readInt();
        crScore = in.readInt();
        satScore = in.readInt();
    }

    public static final Parcelable.Creator CREATOR = new ScoreRecordCreator();

    // database helper functions
    public static ScoreRecord load(long userId) {
        MiletixDatabase db = MiletixDatabase.getHelper();
        // The lookup key is the user id, not recordId.
        return db.getScore(userId);
    }

    @Override
    public boolean save() {
        MiletixDatabase db = MiletixDatabase.getHelper();
        // A recordId of -1 marks a score without a database id yet and goes to addOrUpdateScore;
        // any other id goes to updateScore.
        if (recordId == -1) {
            return db.addOrUpdateScore(this);
        } else {
            return db.updateScore(this);
        }
    }

    /**
     * Takes a ChapterRecord.SECTION_* id, not the 100 to 103 codes of QuestionRecord.Type.
     * satScore is not reachable here, and any other value returns 0.
     */
    public int getScore(int section) {
        if(section == ChapterRecord.SECTION_MATH) {
            return mathScore();
        } else if(section == ChapterRecord.SECTION_READING) {
            return crScore();
        } else if(section == ChapterRecord.SECTION_VOCAB) {
            return vocabScore();
        } else if(section == ChapterRecord.SECTION_WRITING) {
            return writingScore();
        }

        return 0;
    }

    // getters and setters
    public long id() {
        return recordId;
    }
    public void id(long id) {
        this.recordId = id;
    }

    public long userID() {
        return userId;
    }
    public void userID(long userID) {
        this.userId = userID;
    }

    public int writingScore() {
        return writingScore;
    }
    public void writingScore(int score) {
        this.writingScore = score;
    }

    public int mathScore() {
        return mathScore;
    }
    public void mathScore(int score) {
        this.mathScore = score;
    }

    public int vocabScore() {
        return vocabScore;
    }
    public void vocabScore(int score) {
        this.vocabScore = score;
    }

    public int crScore() {
        return crScore;
    }
    public void crScore(int score) {
        this.crScore = score;
    }

    public int satScore() {
        return satScore;
    }
    public void satScore(int score) {
        this.satScore = score;
    }
}
