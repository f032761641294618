/*
 * A practice chapter held as a Parcelable record, built from a JSON object, from a resource URI,
 * or from a parcel, and stored and fetched through MiletixDatabase. A recordId of -1 marks a
 * record not yet stored, and that decides how save writes it. Section and chapter-type codes map
 * to a display name and to a timer length in seconds.
 */
package com.miletix.satprep;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import unnamed.ChapterRecordCreator;

public class ChapterRecord extends DatabaseRecord {
	/**
	 * Stays -1 until the database assigns or loads an id; save branches on this value.
	 */
	private long recordId = -1;
	private String resourceUri = "";
	private String chapterUuid = "";
	private int sectionId = -1;
	private String chapterTitle = "";
	private int chapterType = -1;
	private int requiredQuestionCount = 0;
	private int totalQuestionCount = 0;
	
	/* section ids */
	
	public static final int SECTION_MATH = 5;
	/**
	 * Section codes are compared against the "section" value read from JSON.
	 */
	public static final int SECTION_READING = 4;
	public static final int SECTION_VOCAB = 7;
	public static final int SECTION_WRITING = 6;
	
	/* end section ids */
	
	/* chapter types */
	
	public static final int TYPE_REGULAR = 0;
	
	/**
	 * Timed drill types, each mapped by timerLength to its length; TYPE_REGULAR and any other
	 * value get 0.
	 */
	public static final int TYPE_25_MIN_WRITING_DRILL = 1000;
	public static final int TYPE_10_MIN_WRITING_DRILL = 1001;
	public static final int TYPE_25_MIN_MATH_DRILL = 1002;
	public static final int TYPE_20_MIN_MATH_DRILL = 1003;
	public static final int TYPE_25_MIN_CR_DRILL = 1004;
	public static final int TYPE_20_MIN_CR_DRILL = 1005;
	
	public static final int TYPE_5_MIN_MATH_DRILL = 1006;
	public static final int TYPE_5_MIN_READING_DRILL = 1007;
	public static final int TYPE_5_MIN_VOCAB_DRILL = 1008;
	
	/* end chapter types */
	
	public static final Parcelable.Creator CREATOR = new ChapterRecordCreator();
	
	public ChapterRecord(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	public ChapterRecord(String resourceUri) {
		this.resourceUri = resourceUri;
	}
	
	/**
	 * optString gives "" and optInt gives 0 for missing keys, so a missing section reads as 0
	 * rather than -1. recordId stays -1 and totalQuestionCount stays 0.
	 */
	public ChapterRecord(JSONObject jsonData) {
		resourceUri = jsonData.optString("resource_uri");
		chapterUuid = jsonData.optString("uuid");
		sectionId = jsonData.optInt("section");
		chapterTitle = jsonData.optString("title");
		chapterType = jsonData.optInt("chapter_type");
		requiredQuestionCount = jsonData.optInt("question_count");
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match readFromParcel exactly, because a parcel is read back by
	 * position.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(recordId);
		out.writeString(resourceUri);
		out.writeString(chapterUuid);
		out.writeInt(sectionId);
		out.writeString(chapterTitle);
		out.writeInt(chapterType);
		out.writeInt(requiredQuestionCount);
		out.writeInt(totalQuestionCount);
	}
	
	public void readFromParcel(Parcel in) {
		recordId = in.readLong();
		resourceUri = in.readString();
		chapterUuid = in.readString();
		sectionId = in.readInt();
		chapterTitle = in.readString();
		chapterType = in.readInt();
		requiredQuestionCount = in.readInt();
		totalQuestionCount = in.readInt();
	}
	
	public static ChapterRecord load(long id) {
		MiletixDatabase helper = MiletixDatabase.getHelper();
		
		return helper.getChapter(id);
	}
	
	public static ChapterRecord load(String uri) {
		MiletixDatabase helper = MiletixDatabase.getHelper();
		
		return helper.getChapter(uri);
	}
	
	@Override
	public boolean save() {
		MiletixDatabase helper = MiletixDatabase.getHelper();
		
		// Records with id -1 go through addOrUpdateChapter and stored ones through updateChapter;
		// the boolean is whatever the helper returns.
		if (recordId == -1) {
			return helper.addOrUpdateChapter(this);
		} else {
			return helper.updateChapter(this);
		}
	}
	
	/**
	 * Returns seconds, e.g. TYPE_20_MIN_CR_DRILL gives 1200; regular and unknown types give 0.
	 */
	public int timerLength() {
		int timerLength = 0;
		
		switch (type()) {
			case ChapterRecord.TYPE_25_MIN_WRITING_DRILL:
			case ChapterRecord.TYPE_25_MIN_MATH_DRILL:
			case ChapterRecord.TYPE_25_MIN_CR_DRILL:
				// 25 minutes
				timerLength = 1500;
				break;
			case ChapterRecord.TYPE_20_MIN_MATH_DRILL:
			case ChapterRecord.TYPE_20_MIN_CR_DRILL:
				//20 minutes
				timerLength = 1200;
				break;
			case ChapterRecord.TYPE_10_MIN_WRITING_DRILL:
				// 10 minutes
				timerLength = 600;
				break;
			case ChapterRecord.TYPE_5_MIN_MATH_DRILL:
			case ChapterRecord.TYPE_5_MIN_READING_DRILL:
			case ChapterRecord.TYPE_5_MIN_VOCAB_DRILL:
				// 5 minutes
				timerLength = 300;
				break;
		}
		
		return timerLength;
	}
	
	/**
	 * Unknown section ids, including the -1 default, give an empty name.
	 */
	public String sectionName() {
		String sectionName = "";
		
		if (sectionId == ChapterRecord.SECTION_MATH) {
			sectionName = App.getContext().getString(R.string.mathematics);
		} else if (sectionId == ChapterRecord.SECTION_READING) {
			sectionName = App.getContext().getString(R.string.critical_reading);
		} else if (sectionId == ChapterRecord.SECTION_VOCAB) {
			sectionName = App.getContext().getString(R.string.vocabulary);
		} else if (sectionId == ChapterRecord.SECTION_WRITING) {
			sectionName = App.getContext().getString(R.string.writing);
		}
		
		return sectionName;
	}
	
	public long id() {
		return recordId;
	}
	
	public void id(long id) {
		recordId = id;
	}
	
	public String uri() {
		return resourceUri;
	}
	
	public void uri(String uri) {
		resourceUri = uri;
	}
	
	public String uuid() {
		return chapterUuid;
	}
	
	public void uuid(String uuid) {
		chapterUuid = uuid;
	}
	
	public int section() {
		return sectionId;
	}
	
	public void section(int sectionId) {
		this.sectionId = sectionId;
	}
	
	public String title() {
		return chapterTitle;
	}
	
	public void title(String title) {
		chapterTitle = title;
	}
	
	public void type(int type) {
		chapterType = type;
	}
	
	public int type() {
		return chapterType;
	}
	
	public int requiredQuestionCount() {
		return requiredQuestionCount;
	}
	
	public void requiredQuestionCount(int count) {
		requiredQuestionCount = count;
	}
	
	public int totalQuestions() {
		return totalQuestionCount;
	}
	
	public void totalQuestions(int count) {
		totalQuestionCount = count;
	}
}
