/*
 * Holds one practice question: its text, five answer choices, hint, solution and correct-answer
 * index. It is built from a JSON object, restored from a Parcel, or created from a bare URI. The
 * JSON constructor copies each field and derives the Type from class_name, keeping the raw text in
 * json so jsonObject can parse it again later. The linked passage is cached next to its URI; the
 * setters keep the two in step, and passage() loads it lazily through PassageRecord.load.
 * writeToParcel and readFromParcel must keep the same field order, and load and save go through
 * the MiletixDatabase helper.
 */
package com.miletix.satprep;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.QuestionRecordCreator;

public class QuestionRecord extends DatabaseRecord {
    /**
     * class_name values that the JSON constructor maps to a Type; matching is exact and
     * case-sensitive through String.equals.
     */
    protected static final String CLASS_WRITING_ERRORID_QUESTION = "WritingErrorIDQuestion";
    protected static final String CLASS_SENTENCE_CORRECTION_QUESTION = "SentenceCorrectionQuestion";
    protected static final String CLASS_PARAGRAPH_CORRECTION_QUESTION = "ParagraphCorrectionQuestion";
    protected static final String CLASS_CRITICAL_READING_QUESTION = "CriticalReadingQuestion";
    protected static final String CLASS_SENTENCE_COMPLETION_QUESTION = "SentenceCompletionQuestion";
    protected static final String CLASS_MATH_MULTIPLE_CHOICE_QUESTION = "MathMultipleChoiceQuestion";
    /**
     * getCode gives each category a fixed number, for example WRITING is 100 and PASSAGE is 103;
     * the code is set only by the enum constructor.
     */
    public enum Type {
        WRITING(100),
        MATH(101),
        VOCAB(102),
        PASSAGE(103);

        private int code;

        Type(int value) {
            this.code = value;
        }

        public int getCode() {
            return code;
        }
    }

    // fields
    private long recordId = -1;
    private String uri = "";
    private String passageUri = "";
    /**
     * Cached passage; null means either there is no passage or it is not loaded yet, and passage()
     * tells these apart by checking passageUri.
     */
    private PassageRecord passage = null;
    private String json = "";
    private Type type = null;
    private String className = "";
    private String questionText = "";
    private String choiceA = "";
    private String choiceB = "";
    private String choiceC = "";
    private String choiceD = "";
    private String choiceE = "";
    private String hint = "";
    private String solution = "";
    /**
     * Stays -1 for records built from a URI or from JSON without resource_uri; JSON that has
     * resource_uri but no correct key yields 0, because optInt defaults to 0.
     */
    private int correct = -1;
    private String learningCategory = "";
    private String cleanedQuestion = "";

    // constructors
    public QuestionRecord(Parcel parcel) {
        readFromParcel(parcel);
    }

    public QuestionRecord(JSONObject jsonObj) {
        this(jsonObj, null);
    }

    public QuestionRecord(JSONObject jsonObj, PassageRecord passage) {
        // Without resource_uri nothing is copied: every field keeps its default, type stays null
        // and correct stays -1.
        if (jsonObj.optString("resource_uri").length() == 0) return;

        // The whole object is kept as text so jsonObject() can rebuild it; optString returns an
        // empty string for any missing key, so the String fields are never null here.
        json = jsonObj.toString();
        uri = jsonObj.optString("resource_uri");
        className = jsonObj.optString("class_name");

        questionText = jsonObj.optString("question");
        choiceA = jsonObj.optString("choiceA");
        choiceB = jsonObj.optString("choiceB");
        choiceC = jsonObj.optString("choiceC");
        choiceD = jsonObj.optString("choiceD");
        choiceE = jsonObj.optString("choiceE");

        hint = jsonObj.optString("hint");
        solution = jsonObj.optString("solution");
        correct = jsonObj.optInt("correct");
        learningCategory = jsonObj.optString("learningCategory");
        cleanedQuestion = jsonObj.optString("cleaned_question");

        // A null passage leaves passageUri empty, so passage() will not try to load anything.
        if (passage != null) {
            this.passage = passage;
            this.passageUri = passage.uri();
        }

        // The three writing class names all map to WRITING; a class_name outside these six leaves
        // type null, which the review screens show with the title_activity_review_grammer title.
        if (className.equals(CLASS_SENTENCE_CORRECTION_QUESTION)) {
            type = Type.WRITING;
        } else if (className.equals(CLASS_PARAGRAPH_CORRECTION_QUESTION)) {
            type = Type.WRITING;
        } else if (className.equals(CLASS_WRITING_ERRORID_QUESTION)) {
            type = Type.WRITING;
        } else if (className.equals(CLASS_CRITICAL_READING_QUESTION)) {
            type = Type.PASSAGE;
        } else if (className.equals(CLASS_SENTENCE_COMPLETION_QUESTION)) {
            type = Type.VOCAB;
        } else if (className.equals(CLASS_MATH_MULTIPLE_CHOICE_QUESTION)) {
            type = Type.MATH;
        }
    }

    /**
     * Only the URI is set; every other field keeps its default, including recordId -1 and a null
     * type.
     */
    public QuestionRecord(String uri) {
        this.uri = uri;
    }

    // parcelable methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel exactly, because Parcel values are read back by
        // position; adding a field means changing both methods together.
        dest.writeLong(recordId);
        dest.writeString(uri);
        dest.writeString(passageUri);
        // The passage travels inside the same parcel, so the receiver has it without a database
        // load; a null passage is written as null and read back as null.
        dest.writeParcelable(passage, flags);
        dest.writeString(json);
        // Type is an enum and goes through Java serialization; a null type reads back as null.
        dest.writeSerializable(type);
        dest.writeString(className);
        dest.writeString(questionText);
        dest.writeString(choiceA);
        dest.writeString(choiceB);
        dest.writeString(choiceC);
        dest.writeString(choiceD);
        dest.writeString(choiceE);
        dest.writeString(hint);
        dest.writeString(solution);
        dest.writeInt(correct);
        dest.writeString(learningCategory);
        dest.writeString(cleanedQuestion);
    }

    public void readFromParcel(Parcel in) {
        recordId = in.readLong();
        uri = in.readString();
        passageUri = in.readString();
        // PassageRecord's class loader is needed so the nested Parcelable can be rebuilt.
        passage = in.readParcelable(PassageRecord.class.getClassLoader());
        json = in.readString();
        type = (Type) in.readSerializable();

        className = in.readString();

        questionText = in.readString();
        choiceA = in.readString();
        choiceB = in.readString();
        choiceC = in.readString();
        choiceD = in.readString();
        choiceE = in.readString();

        hint = in.readString();
        solution = in.readString();
        correct = in.readInt();
        learningCategory = in.readString();
        cleanedQuestion = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new QuestionRecordCreator();

    // database helper functions
    public static QuestionRecord load(long id) {
        // Both load methods go through the shared database helper; this one looks up by record id,
        // the one below by resource URI.
        MiletixDatabase db = MiletixDatabase.getHelper();
        return db.getQuestion(id);
    }

    public static QuestionRecord load(String uri) {
        MiletixDatabase db = MiletixDatabase.getHelper();
        return db.getQuestion(uri);
    }

    @Override
    public boolean save() {
        MiletixDatabase db = MiletixDatabase.getHelper();
        // A recordId of -1 means no database id has been set on this object, so the add-or-update
        // path is taken; any other id goes to updateQuestion.
        if (recordId == -1) {
            return db.addOrUpdateQuestion(this);
        } else {
            return db.updateQuestion(this);
        }
    }

    // getters and setters
    public long id() {
        return recordId;
    }
    public void id(long id) {
        this.recordId = id;
    }

    public String uri() {
        return uri;
    }
    public void uri(String uri) {
        this.uri = uri;
    }

    public String json() {
        return json;
    }
    public void json(String json) {
        this.json = json;
    }

    /**
     * Parses the stored text on every call and returns a new object; on a parse failure it logs
     * and returns null, so callers must check the result.
     */
    public JSONObject jsonObject() {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
        } catch(JSONException e) {
            Log.e("QuestionRecord", "Failed to parse json.");
            jsonObj = null;
        }
        return jsonObj;
    }
    public void jsonObject(JSONObject jsonObject) {
        // Only the stored text changes; questionText, the choices, correct and type keep their old
        // values until they are set separately.
        json = jsonObject.toString();
    }

    public Type type() {
        return type;
    }
    public void type(Type type) {
        this.type = type;
    }

    public String passageUri() {
        return passageUri;
    }
    public void passageUri(String uri) {
        // Changing the URI drops the cached passage so the next passage() call loads the matching
        // one; setting the same URI keeps the cache.
        if(!passageUri.equals(uri)) {
            passage = null;
        }
        this.passageUri = uri;
    }

    public PassageRecord passage() {
        // Loads on first use and caches the result; if the load yields null the cache stays empty
        // and the next call tries again.
        if(passage == null && passageUri.length() > 0) {
            passage = PassageRecord.load(passageUri);
        }
        return passage;
    }
    public void passage(PassageRecord passage) {
        this.passage = passage;
        // Keeps passageUri in step with the object; passing null clears both, so passage() then
        // returns null without a load.
        this.passageUri = passage != null ? passage.uri() : "";
    }

    public String className() {
        return className;
    }
    public void className(String className) {
        this.className = className;
    }

    public String questionText() {
        return questionText;
    }
    public void questionText(String questionText) {
        this.questionText = questionText;
    }

    public String choiceA() {
        return choiceA;
    }
    public void choiceA(String choice) {
        this.choiceA = choice;
    }

    public String choiceB() {
        return choiceB;
    }
    public void choiceB(String choice) {
        this.choiceB = choice;
    }

    public String choiceC() {
        return choiceC;
    }
    public void choiceC(String choice) {
        this.choiceC = choice;
    }

    public String choiceD() {
        return choiceD;
    }
    public void choiceD(String choice) {
        this.choiceD = choice;
    }

    public String choiceE() {
        return choiceE;
    }
    public void choiceE(String choice) {
        this.choiceE = choice;
    }

    public String hint() {
        return hint;
    }
    public void hint(String hint) {
        this.hint = hint;
    }

    public String solution() {
        return solution;
    }
    public void solution(String solution) {
        this.solution = solution;
    }

    public int correct() {
        return correct;
    }
    public void correct(int correct) {
        this.correct = correct;
    }

    public String learningCategory() {
        return learningCategory;
    }
    public void learningCategory(String learningCategory) {
        this.learningCategory = learningCategory;
    }

    public String cleanedQuestion() {
        return cleanedQuestion;
    }
    public void cleanedQuestion(String cleanedQuestion) {
        this.cleanedQuestion = cleanedQuestion;
    }
}
