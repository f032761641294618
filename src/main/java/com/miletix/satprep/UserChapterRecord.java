/*
 * Holds one user's progress through one chapter: start and finish times, total time spent, and
 * whether the chapter is timed or its time ran out. A running timer is kept as its start moment in
 * timerStartedAt, and stopTimer folds the elapsed time into duration, so the timer must be stopped
 * before saving to capture that time. The record moves between activity instances through a Parcel
 * and is stored and loaded through MiletixDatabase.
 */
package com.miletix.satprep;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.UserChapterRecordCreator;

public class UserChapterRecord extends DatabaseRecord {

	/**
	 * -1 marks a record that has no database id yet.
	 */
	private long recordId = -1;
	private long userId = -1;
	private long chapterId = -1;
	private long dateStarted = 0;
	private long dateFinished = 0;
	private long duration = 0;
	private long timerStartedAt = 0;	// will be 0 if not currently running
	private boolean timed = false;
	private boolean timeExpired = false;

	public UserChapterRecord(long userId, long chapterId) {
		this.userId = userId;
		this.chapterId = chapterId;
	}
	
	public UserChapterRecord(Parcel in) {
		readFromParcel(in);
	}

	public UserChapterRecord(UserRecord mUser, ChapterRecord mChapter) {
		this(mUser.id(), mChapter.id());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match readFromParcel exactly; booleans are written as the ints 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(recordId);
		dest.writeLong(userId);
		dest.writeLong(chapterId);
		dest.writeLong(dateStarted);
		dest.writeLong(dateFinished);
		dest.writeLong(duration);
		dest.writeLong(timerStartedAt);
		dest.writeInt(timed ? 1 : 0);
		dest.writeInt(timeExpired ? 1 : 0);
	}

	public void readFromParcel(Parcel in) {
		recordId = in.readLong();
		userId = in.readLong();
		chapterId = in.readLong();
		dateStarted = in.readLong();
		dateFinished = in.readLong();
		duration = in.readLong();
		timerStartedAt = in.readLong();
		timed = (in.readInt() != 0);
		timeExpired = (in.readInt() != 0);
	}

	public static final Parcelable.Creator CREATOR = new UserChapterRecordCreator();
	
	public static UserChapterRecord load(long userId, long chapterId) {
		MiletixDatabase db = MiletixDatabase.getHelper();
		return db.getUserChapter(userId, chapterId);
	}

	@Override
	public boolean save() {
		boolean success = false;
		MiletixDatabase db = MiletixDatabase.getHelper();
		// A record without an id goes through addOrUpdateUserChapter, one with an id is updated
		// directly; the database call's boolean is returned.
		if (recordId == -1) {
			success = db.addOrUpdateUserChapter(this);
		}
		else {
			success = db.updateUserChapter(this);
		}
		return success;
	}

	/**
	 * dateStarted is set only on the first start, so later resumes keep the original start time;
	 * starting again without stopTimer restarts the span from now.
	 */
	public void startTimer() {
		Log.d("UserChapterRecord", "Starting chapter timer");
		timerStartedAt = App.currentTimeSeconds();
		
		if (dateStarted == 0) {
			dateStarted = App.currentTimeSeconds();
		}
	}

	/**
	 * Adds the elapsed span, e.g. a timer started at 1000 and stopped at 1090 adds 90 to duration;
	 * a second call does nothing because timerStartedAt is then 0.
	 */
	public void stopTimer() {
		if (timerStartedAt != 0) {
			Log.d("UserChapterRecord", "Stopping chapter timer");

			duration += App.currentTimeSeconds() - timerStartedAt;
			timerStartedAt = 0;
		}
	}

	public long id() {
		return recordId;
	}

	public void id(long id) {
		recordId = id;
	}

	public long userId() {
		return userId;
	}

	public void userId(long userId) {
		this.userId = userId;
	}

	public long chapterId() {
		return chapterId;
	}

	public void chapterId(long chapterId) {
		this.chapterId = chapterId;
	}

	public long dateStarted() {
		return dateStarted;
	}

	public void dateStarted(long dateStarted) {
		this.dateStarted = dateStarted;
	}

	public long dateFinished() {
		return dateFinished;
	}

	public void dateFinished(long dateFinished) {
		this.dateFinished = dateFinished;
	}

	public long duration() {
		return duration;
	}

	public void duration(long duration) {
		this.duration = duration;
	}
	
	public boolean isTimeExpired() {
		return timeExpired;
	}
	
	public void isTimeExpired(boolean expired) {
		this.timeExpired = expired;
	}

	public boolean isTimed() {
		return timed;
	}

	public void isTimed(boolean timed) {
		this.timed = timed;
	}
}
