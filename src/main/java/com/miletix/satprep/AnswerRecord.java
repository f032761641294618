/*
 * Holds one user's answer to one question and moves it between the database helper, Android
 * parcels and a JSON object for the server. The constructor fills choices A to E, and that
 * insertion order fixes how writeToParcel and readFromParcel pair up the choice ints. startTimer
 * and stopTimer add up seconds across runs. save() assigns a position once before storing.
 * question() loads the question lazily from questionUri and then keeps it.
 */
package com.miletix.satprep;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnswerRecordCreator;

/**
 * A user's answer to one question. Choice states: 1 normal, 3 eliminated, 4 selected. Response
 * states: 0 unanswered, 2 correct, 3 incorrect, 4 skipped. Times are seconds from
 * App.currentTimeSeconds().
 */
public class AnswerRecord extends DatabaseRecord {
	
	/**
	 * -1 marks an answer not yet stored, so save() adds it instead of updating it by id.
	 */
	private long recordId = -1;
	private long userId = -1;
	/**
	 * Each constructed record gets a fresh random UUID; readFromParcel and uuid(String) replace
	 * it.
	 */
	private String uuid = UUID.randomUUID().toString();
	private String questionUri = "";
	private QuestionRecord question = null;
	/**
	 * Holds only the keys A to E, put by the constructor. readFromParcel reads exactly one int per
	 * existing key, so an extra key written by writeToParcel would shift every field read after
	 * it.
	 */
	private final Map<String, Integer> choiceStates = new LinkedHashMap<String, Integer>();
	private long dateStarted = 0;
	private long dateFinished = 0;
	/**
	 * Total seconds over all timer runs; stopTimer adds each run to it.
	 */
	private long duration = 0;
	private long timerStartedAt = 0;	// will be 0 if not currently running
	private int responseState = 0;
	private int usedHint = 0;
	private int usedPedagogy = 0;
	/**
	 * 0 means not yet numbered, so save() asks the database for the next position.
	 */
	private int position = 0;
	private int isFavorite = 0;
	private int isSubmitted = 0;
	
	public static final Parcelable.Creator CREATOR = new AnswerRecordCreator();
	
	/**
	 * The question may be null; question() then loads it by questionUri.
	 */
	public AnswerRecord(long userId, QuestionRecord question) {
		this.userId = userId;
		this.question = question;
		if (question != null) {
			questionUri = question.uri();
		}
		// Every choice starts in state 1, normal, inserted in the order A to E.
		for (String choice : new String[] {"A", "B", "C", "D", "E"}) {
			choiceStates.put(choice, 1);
		}
	}
	
	public AnswerRecord(Parcel in) {
		// The main constructor runs first so that the five choice keys exist, which tells
		// readFromParcel how many choice ints to read. Every field is then overwritten.
		this(-1, null);
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Field order must match readFromParcel exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(recordId);
		dest.writeLong(userId);
		dest.writeString(uuid);
		dest.writeString(questionUri);
		dest.writeParcelable(question, flags);
		// LinkedHashMap iterates in insertion order, so the states go out as A, B, C, D, E.
		for (Integer state : choiceStates.values()) {
			dest.writeInt(state);
		}
		dest.writeLong(dateStarted);
		dest.writeLong(dateFinished);
		dest.writeLong(duration);
		dest.writeLong(timerStartedAt);
		dest.writeInt(responseState);
		dest.writeInt(usedHint);
		dest.writeInt(usedPedagogy);
		dest.writeInt(position);
		dest.writeInt(isFavorite);
		dest.writeInt(isSubmitted);
	}
	
	public void readFromParcel(Parcel in) {
		recordId = in.readLong();
		userId = in.readLong();
		uuid = in.readString();
		questionUri = in.readString();
		// The QuestionRecord class loader lets the parcel find that class when it rebuilds the
		// nested question; a question written as null reads back as null.
		question = in.readParcelable(QuestionRecord.class.getClassLoader());
		// Values are set in place, in key order A to E, which matches the order they were written.
		for (Map.Entry<String, Integer> entry : choiceStates.entrySet()) {
			entry.setValue(in.readInt());
		}
		dateStarted = in.readLong();
		dateFinished = in.readLong();
		duration = in.readLong();
		timerStartedAt = in.readLong();
		responseState = in.readInt();
		usedHint = in.readInt();
		usedPedagogy = in.readInt();
		position = in.readInt();
		isFavorite = in.readInt();
		isSubmitted = in.readInt();
	}
	
	public static AnswerRecord load(long id) {
		return MiletixDatabase.getHelper().getAnswer(id);
	}
	
	/**
	 * A new answer is numbered after the user's answers to questions of the same type.
	 */
	@Override
	public boolean save() {
		MiletixDatabase db = MiletixDatabase.getHelper();
		// question() may load the question from its URI here. With no question and an empty URI
		// the position stays 0, and a position already set is kept.
		if (position == 0 && question() != null) {
			position = db.getNextPositionByQuestionType(question().type(), userId);
		}
		if (recordId == -1) {
			return db.addOrUpdateAnswer(this);
		} else {
			return db.updateAnswer(this);
		}
	}
	
	public void startTimer() {
		// A second call before stopTimer moves the start forward, so the earlier run's seconds are
		// not added; stop first to keep them.
		timerStartedAt = App.currentTimeSeconds();
		
		// Only the first start sets dateStarted; later restarts keep it.
		if (dateStarted == 0) {
			dateStarted = App.currentTimeSeconds();
		}
	}
	
	public void stopTimer() {
		if (timerStartedAt != 0) {
			// Example: a timer started at 1000 and stopped at 1045 adds 45 seconds. A stop while
			// the timer is not running changes nothing.
			duration += App.currentTimeSeconds() - timerStartedAt;
			timerStartedAt = 0;
		}
	}
	
	/**
	 * What the server scores: the question, the outcome and how it was reached.
	 */
	public JSONObject toJSON() {
		// Choice states, user id, record id and the submitted flag are not sent. If a put throws,
		// the keys put so far are still returned.
		JSONObject json = new JSONObject();
		try {
			json.put("uuid", uuid);
			json.put("question", questionUri);
			json.put("response_state", responseState);
			json.put("started", dateStarted);
			json.put("finished", dateFinished);
			json.put("time_taken", duration);
			json.put("used_hint", usedHint);
			json.put("used_pedagogy", usedPedagogy);
			json.put("is_favorite", isFavorite);
			json.put("position", position);
		} catch (JSONException e) {
			Log.e("AnswerRecord", "Error creating JSON object: " + e.getMessage());
		}
		return json;
	}
	
	public QuestionRecord question() {
		// The loaded question is cached in the field, so the lookup stops once it returns
		// non-null.
		if (question == null && questionUri.length() > 0) {
			question = QuestionRecord.load(questionUri);
		}
		return question;
	}
	
	/**
	 * The live map is returned, so changes through it show in the getters and in the next parcel.
	 */
	public Map<String, Integer> choiceStates() {
		return choiceStates;
	}
	
	public long id() { return recordId; }
	public void id(long id) { recordId = id; }
	public long userID() { return userId; }
	public String uuid() { return uuid; }
	public void uuid(String uuid) { this.uuid = uuid; }
	public String questionUri() { return questionUri; }
	public void questionUri(String uri) { questionUri = uri; }
	public int stateChoiceA() { return choiceStates.get("A"); }
	public void stateChoiceA(int state) { choiceStates.put("A", state); }
	public int stateChoiceB() { return choiceStates.get("B"); }
	public void stateChoiceB(int state) { choiceStates.put("B", state); }
	public int stateChoiceC() { return choiceStates.get("C"); }
	public void stateChoiceC(int state) { choiceStates.put("C", state); }
	public int stateChoiceD() { return choiceStates.get("D"); }
	public void stateChoiceD(int state) { choiceStates.put("D", state); }
	public int stateChoiceE() { return choiceStates.get("E"); }
	public void stateChoiceE(int state) { choiceStates.put("E", state); }
	public long dateStarted() { return dateStarted; }
	public void dateStarted(long date) { dateStarted = date; }
	public long dateFinished() { return dateFinished; }
	public void dateFinished(long date) { dateFinished = date; }
	public long duration() { return duration; }
	public void duration(long duration) { this.duration = duration; }
	public int responseState() { return responseState; }
	public void responseState(int state) { responseState = state; }
	public int usedHint() { return usedHint; }
	public void usedHint(int used) { usedHint = used; }
	public int usedPedagogy() { return usedPedagogy; }
	public void usedPedagogy(int used) { usedPedagogy = used; }
	public int position() { return position; }
	public void position(int position) { this.position = position; }
	public int isFavorite() { return isFavorite; }
	public void isFavorite(int favorite) { isFavorite = favorite; }
	public int isSubmitted() { return isSubmitted; }
	public void isSubmitted(int submitted) { isSubmitted = submitted; }
}
