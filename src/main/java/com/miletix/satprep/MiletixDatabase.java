/*
 * Persists question, passage, answer, user, score, chapter, chapter-question and user-chapter
 * records in one SQLite database, reached through a lazily created shared helper. Writes turn a
 * record into ContentValues through a private toValues helper. Reads turn the current cursor row
 * back into a record through a matching fromCursor helper. questionFromCursor nests
 * passageFromCursor, and answerFromCursor nests questionFromCursor, whenever a join has supplied
 * those columns. Every column name carries its table's prefix, so SELECT * over joins can be read
 * by column name without clashes, and the open-helper callbacks build or migrate the schema from
 * the migrations array before the first query runs.
 */
package com.miletix.satprep;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import unnamed.DatabaseSchema;
import unnamed.MiletixSchema;

/**
 * One SQLite helper for all app tables. Each public method gets the database, runs one operation
 * and closes it before returning; that close gives back only the reference that the get took, so
 * the shared database stays open for a method on another thread. Most failures are logged and
 * reported through return values (-1, false, null or an empty list) rather than thrown.
 */
public class MiletixDatabase extends SQLiteOpenHelper {
    /**
     * Created on the first getHelper call and then reused, so every caller in the process shares
     * this helper and the single SQLiteDatabase it caches. Nothing in this class sets it back to
     * null.
     */
    private static MiletixDatabase instance;
    /**
     * Schema steps indexed by version. onCreate runs all of them from index 0 upward. onUpgrade
     * calls onCreate on the entries from oldVersion to newVersion minus one, and onDowngrade calls
     * onUpgrade on them in descending order. Moving from version 1 to 2 runs
     * migrations[1].onCreate, so a new step goes at the index of the version it starts from, and
     * the version passed to the constructor has to move with it.
     */
    private static final DatabaseSchema[] migrations = new DatabaseSchema[]{
        new MiletixSchema(),
        // Add new versions of migrations here
    };

    // Tables
    protected static final String QUESTIONS_TABLE = "questions";
    protected static final String PASSAGES_TABLE = "passages";
    protected static final String ANSWERS_TABLE = "answers";
    protected static final String USERS_TABLE = "users";
    protected static final String SCORES_TABLE = "scores";
    protected static final String CHAPTERS_TABLE = "chapters";
    protected static final String CHAPTER_QUESTIONS_TABLE = "chapter_questions";
    protected static final String USER_CHAPTERS_TABLE = "user_chapters";
    protected static final String DEFAULT_SORT_ORDER = "timestamp ASC";

    // Question fields
    public static final String COLUMN_Q_ID = "q_id";
    /**
     * Natural key of a question. Answers point at it through a_question_uri and chapter_questions
     * through cq_question_uri, while addOrUpdateQuestion and getQuestion(String) match on it.
     */
    public static final String COLUMN_Q_URI = "q_uri";
    public static final String COLUMN_Q_TYPE = "q_type";
    /**
     * questionToValues writes this and the other content columns only when the JSON text is
     * non-empty; otherwise only q_uri is written.
     */
    public static final String COLUMN_Q_JSON = "q_json";
    public static final String COLUMN_Q_CLASS_NAME = "q_class_name";
    public static final String COLUMN_Q_QUESTION_TEXT = "q_question_text";
    public static final String COLUMN_Q_CHOICE_A = "q_choice_a";
    public static final String COLUMN_Q_CHOICE_B = "q_choice_b";
    public static final String COLUMN_Q_CHOICE_C = "q_choice_c";
    public static final String COLUMN_Q_CHOICE_D = "q_choice_d";
    public static final String COLUMN_Q_CHOICE_E = "q_choice_e";
    public static final String COLUMN_Q_HINT = "q_hint";
    public static final String COLUMN_Q_SOLUTION = "q_solution";
    public static final String COLUMN_Q_CORRECT = "q_correct";
    public static final String COLUMN_Q_LEARNING_CATEGORY = "q_learning_category";
    public static final String COLUMN_Q_CLEANED_QUESTION = "q_cleaned_question";
    public static final String COLUMN_Q_TIMESTAMP = "q_timestamp";
    /**
     * Joined to p_uri in both getQuestion methods to attach the question's passage.
     */
    public static final String COLUMN_Q_PASSAGE_URI = "q_passage_uri";

    // Passage fields
    public static final String COLUMN_P_ID = "p_id";
    public static final String COLUMN_P_URI = "p_uri";
    public static final String COLUMN_P_PASSAGE_TEXT = "p_passage_text";
    public static final String COLUMN_P_PASSAGE_INTRO = "p_passage_intro";
    public static final String COLUMN_P_TIMESTAMP = "p_timestamp";

    // Answer fields
    public static final String COLUMN_A_ID = "a_id";
    /**
     * Identifier matched by addOrUpdateAnswer and getAnswer(String). a_id, by contrast, is the row
     * id matched by updateAnswer and compared by the previous/next navigation queries.
     */
    public static final String COLUMN_A_UUID = "a_uuid";
    public static final String COLUMN_A_USER_ID = "a_user_id";
    public static final String COLUMN_A_QUESTION_URI = "a_question_uri";
    public static final String COLUMN_A_STATE_CHOICE_A = "a_state_choice_a";
    public static final String COLUMN_A_STATE_CHOICE_B = "a_state_choice_b";
    public static final String COLUMN_A_STATE_CHOICE_C = "a_state_choice_c";
    public static final String COLUMN_A_STATE_CHOICE_D = "a_state_choice_d";
    public static final String COLUMN_A_STATE_CHOICE_E = "a_state_choice_e";
    public static final String COLUMN_A_DATE_STARTED = "a_date_started";
    public static final String COLUMN_A_DATE_FINISHED = "a_date_finished";
    public static final String COLUMN_A_DURATION = "a_duration";
    /**
     * Integer state compared in the queries below. 0 is left out by getAnswerCountByChapter,
     * getNextChapterQuestion and the default ALL filter, while getUnfinishedAnswer searches for
     * it. 2, 3 and 4 are the values the CORRECT, INCORRECT and SKIPPED filters select.
     */
    public static final String COLUMN_A_RESPONSE_STATE = "a_response_state";
    public static final String COLUMN_A_USED_HINT = "a_used_hint";
    public static final String COLUMN_A_USED_PEDAGOGY = "a_used_pedagogy";
    /**
     * Running sequence number per user and question type; getNextPositionByQuestionType hands out
     * the highest stored value plus one.
     */
    public static final String COLUMN_A_POSITION = "a_position";
    public static final String COLUMN_A_IS_FAVORITE = "a_is_favorite";
    public static final String COLUMN_A_TIMESTAMP = "a_timestamp";
    /**
     * Read back by getAnswersBySubmitState, which compares it for equality with the caller's state
     * value.
     */
    public static final String COLUMN_A_IS_SUBMITTED = "a_is_submitted";

    // User fields
    public static final String COLUMN_U_ID = "u_id";
    /**
     * Natural key for users: addOrUpdateUser matches on it and getUser(String) looks it up.
     */
    public static final String COLUMN_U_USERNAME = "u_username";
    public static final String COLUMN_U_API_KEY = "u_api_key";
    public static final String COLUMN_U_EMAIL = "u_email";
    public static final String COLUMN_U_FIRST_NAME = "u_first_name";
    public static final String COLUMN_U_LAST_NAME = "u_last_name";
    public static final String COLUMN_U_AVATAR = "u_avatar";
    public static final String COLUMN_U_HOMETOWN = "u_hometown";
    public static final String COLUMN_U_HIGH_SCHOOL = "u_high_school";
    public static final String COLUMN_U_ZIP_CODE = "u_zip_code";
    public static final String COLUMN_U_GENDER = "u_gender";
    public static final String COLUMN_U_GRADE = "u_grade";
    public static final String COLUMN_U_GPA = "u_gpa";
    public static final String COLUMN_U_FAMILY_INCOME = "u_family_income";
    public static final String COLUMN_U_SAT_TEST_DATE = "u_sat_test_date";
    public static final String COLUMN_U_TIMESTAMP = "u_timestamp";

    // Score fields
    public static final String COLUMN_S_ID = "s_id";
    /**
     * addOrUpdateScore and getScore match on this column. A user's score is therefore found
     * through the user id rather than through s_id.
     */
    public static final String COLUMN_S_USER_ID = "s_user_id";
    public static final String COLUMN_S_WRITING_SCORE = "s_writing_score";
    public static final String COLUMN_S_MATH_SCORE = "s_math_score";
    public static final String COLUMN_S_VOCAB_SCORE = "s_vocab_score";
    public static final String COLUMN_S_CR_SCORE = "s_cr_score";
    public static final String COLUMN_S_SAT_SCORE = "s_sat_score";
    public static final String COLUMN_S_TIMESTAMP = "s_timestamp";

    // Chapter fields
    public static final String COLUMN_C_ID = "c_id";
    public static final String COLUMN_C_URI = "c_uri";
    public static final String COLUMN_C_UUID = "c_uuid";
    public static final String COLUMN_C_SECTION = "c_section";
    public static final String COLUMN_C_TITLE = "c_title";
    public static final String COLUMN_C_TYPE = "c_type";
    /**
     * In getAnswerCountByChapter, the number of most recent answers that feed the evalCorrect and
     * evalIncorrect counts.
     */
    public static final String COLUMN_C_REQUIRED_QUESTION_COUNT = "c_required_question_count";
    /**
     * Written by chapterToValues, and so by addChapter, updateChapter and addOrUpdateChapter, but
     * not by the addChapters batch insert.
     */
    public static final String COLUMN_C_TOTAL_QUESTIONS = "c_total_questions";
    public static final String COLUMN_C_TIMESTAMP = "c_timestamp";

    // Chapter Question fields
    public static final String COLUMN_CQ_ID = "cq_id";
    public static final String COLUMN_CQ_CHAPTER_URI = "cq_chapter_uri";
    public static final String COLUMN_CQ_QUESTION_URI = "cq_question_uri";
    /**
     * Order of a question inside its chapter, starting at 1. The add methods append after the
     * highest stored value, and getNextChapterQuestion and getUnfinishedAnswer step through or
     * sort by it.
     */
    public static final String COLUMN_CQ_POSITION = "cq_position";
    public static final String COLUMN_CQ_TIMESTAMP = "cq_timestamp";

    // User Chapter fields
    public static final String COLUMN_UC_ID = "uc_id";
    public static final String COLUMN_UC_USER_ID = "uc_user_id";
    /**
     * Holds the chapter's row id (c_id), whereas chapter_questions refer to chapters by URI.
     */
    public static final String COLUMN_UC_CHAPTER_ID = "uc_chapter_id";
    public static final String COLUMN_UC_DATE_STARTED = "uc_date_started";
    public static final String COLUMN_UC_DATE_FINISHED = "uc_date_finished";
    public static final String COLUMN_UC_DURATION = "uc_duration";
    public static final String COLUMN_UC_IS_TIMED = "uc_is_timed";
    public static final String COLUMN_UC_TIMESTAMP = "uc_timestamp";

    // Filters answers by response state or favorite flag
    public static enum AnswerFilter {
        ALL,
        CORRECT,
        INCORRECT,
        SKIPPED,
        FAVORITE
    }

    // Singleton methods
    public static synchronized MiletixDatabase getHelper() {
        // synchronized makes the null check and the construction one step, so concurrent first
        // calls cannot create two helpers. The context comes from App.getContext() rather than
        // from the caller.
        if (instance == null) {
            instance = new MiletixDatabase(App.getContext());
        }
        return instance;
    }

    //--- Open Helper overrides

    MiletixDatabase(Context context) {
        // Opens nothing yet. The file miletix.db at schema version 1 is created or migrated on the
        // first getReadableDatabase or getWritableDatabase call, which is when onCreate, onUpgrade
        // or onDowngrade runs. The null argument selects the default cursor factory.
        super(context, "miletix.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(MiletixDatabase.class.getSimpleName(), "Creating DB");
        // Clears any leftover tables of these names, so the migrations below build their tables on
        // a database without them.
        db.execSQL("DROP TABLE IF EXISTS " + QUESTIONS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PASSAGES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ANSWERS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SCORES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CHAPTERS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CHAPTER_QUESTIONS_TABLE);

        // Applies every migration in index order, so a fresh database reaches the latest schema
        // directly instead of going through onUpgrade.
        for (int i = 0; i < migrations.length; i++) {
            Log.d(MiletixDatabase.class.getSimpleName(),
                    String.format("Applying migration: %d --> %d", i - 1, i));
            migrations[i].onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(MiletixDatabase.class.getSimpleName(),
                String.format("Upgrading DB: %d --> %d", oldVersion, newVersion));

        // Runs one step per version crossed, starting at the index equal to the old version: going
        // from 1 to 3 would run migrations[1] and then migrations[2].
        for (int i = oldVersion; i < newVersion; i++) {
            migrations[i].onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MiletixDatabase.class.getSimpleName(),
                String.format("Downgrading DB: %d --> %d", oldVersion, newVersion));

        // A stored version higher than the number of known migrations has no steps to walk back
        // through. The database is rebuilt from the first migration instead: its onUpgrade runs,
        // then its onCreate.
        if (oldVersion > migrations.length) {
            Log.w(MiletixDatabase.class.getSimpleName(),
                    String.format("DB version is more recent than this application knows about: %d", oldVersion));
            Log.w(MiletixDatabase.class.getSimpleName(), "Recreating DB from scratch.");

            migrations[0].onUpgrade(db);
            migrations[0].onCreate(db);
            return;
        }

        // Otherwise calls onUpgrade on each entry from oldVersion down to newVersion plus one,
        // newest first.
        for (int i = oldVersion; i > newVersion; i--) {
            migrations[i].onUpgrade(db);
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        // Takes one extra reference on top of the helper's own; the close() at the end of each
        // public method releases it. The helper's reference keeps the cached database open, so the
        // next call gets the same object back.
        db.acquireReference();
        return db;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        // Same pairing as getReadableDatabase: one reference taken here, one released by the
        // caller's close().
        db.acquireReference();
        return db;
    }

    //--- Question CRUD

    // Add
    public long addQuestion(QuestionRecord record) {
        // On success the new row id is written back into the record, so a later updateQuestion can
        // match it by q_id. On failure insert returns -1; that value is passed through and the
        // record's id stays as it was.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = questionToValues(record);

        long result = -1;
        try {
            result = db.insert(QUESTIONS_TABLE, null, values);

            if (result > -1) {
                record.id(result);
                Log.d(MiletixDatabase.class.getSimpleName(), "Question inserted in db: " + result);
            }
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting question in db: " + e.getMessage());
        }

        db.close();
        return result;
    }

    public void addQuestions(ArrayList<QuestionRecord> records) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement statement;

        // Compiled once and re-bound for each record, which avoids building ContentValues per row.
        // OR IGNORE turns a constraint clash on one row into a skipped row instead of an error
        // that would abort the batch. Unlike questionToValues, every column is bound whether or
        // not the JSON is empty.
        statement = db.compileStatement("INSERT OR IGNORE INTO " + QUESTIONS_TABLE + " (" +
            COLUMN_Q_URI + ", " + COLUMN_Q_PASSAGE_URI + ", " + COLUMN_Q_TYPE + ", " +
            COLUMN_Q_JSON + ", " + COLUMN_Q_CLASS_NAME + ", " + COLUMN_Q_QUESTION_TEXT + ", " +
            COLUMN_Q_CHOICE_A + ", " + COLUMN_Q_CHOICE_B + ", " + COLUMN_Q_CHOICE_C + ", " +
            COLUMN_Q_CHOICE_D + ", " + COLUMN_Q_CHOICE_E + ", " + COLUMN_Q_HINT + ", " +
            COLUMN_Q_SOLUTION + ", " + COLUMN_Q_CORRECT + ", " + COLUMN_Q_LEARNING_CATEGORY + ", " +
            COLUMN_Q_CLEANED_QUESTION + ") " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

        // All inserts share one transaction: they commit together only if the loop completes, and
        // are rolled back together otherwise.
        db.beginTransaction();
        try {
            int count = 0;

            for(QuestionRecord r : records) {
                statement.bindString(1, r.uri());
                statement.bindString(2, r.passageUri());
                statement.bindString(3, r.type().name());
                statement.bindString(4, r.json());
                statement.bindString(5, r.className());
                statement.bindString(6, r.questionText());
                statement.bindString(7, r.choiceA());
                statement.bindString(8, r.choiceB());
                statement.bindString(9, r.choiceC());
                statement.bindString(10, r.choiceD());
                statement.bindString(11, r.choiceE());
                statement.bindString(12, r.hint());
                statement.bindString(13, r.solution());
                statement.bindLong(14, r.correct());
                statement.bindString(15, r.learningCategory());
                statement.bindString(16, r.cleanedQuestion());
                // executeInsert gives the new row id, or -1 when OR IGNORE skipped the row; the
                // count below relies on that.
                long result = statement.executeInsert();
                statement.clearBindings();

                if (result > 0) {
                    count++;
                }
            }

            // Skipped is the remainder, records.size() minus count: with ten records of which two
            // were ignored, this logs 8 added and 2 skipped.
            Log.d(MiletixDatabase.class.getSimpleName(),
                    "Successfully added " + count + " questions to db, "
                            + (records.size() - count) + " skipped.");
            // Reached only after every record was attempted. An SQLException jumps past it, so
            // endTransaction rolls the whole batch back. Any other exception also bypasses the
            // catch, but the finally block still ends the transaction unmarked.
            db.setTransactionSuccessful();
        } catch(SQLException e) {
            Log.e(MiletixDatabase.class.getSimpleName(),
                    "Error batch adding questions to db: " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    // Update
    public boolean updateQuestion(QuestionRecord record) {
        // Matches on q_id, so the record needs the id set by an earlier insert or fetch; an id
        // that matches no row changes nothing and returns false. Because of questionToValues, a
        // record with empty JSON rewrites only q_uri.
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = questionToValues(record);

        try {
            int result = db.update(QUESTIONS_TABLE, values, COLUMN_Q_ID + " = ?",
                    new String[]{String.valueOf(record.id())});

            if (result > 0) {
                Log.d(MiletixDatabase.class.getSimpleName(), "Question updated in db: " + record.id());
            } else {
                success = false;
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error updating question in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Insert or update
    public boolean addOrUpdateQuestion(QuestionRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = questionToValues(record);

        try {
            // Tries an update keyed on q_uri first. With CONFLICT_IGNORE a constraint clash skips
            // the row instead of throwing, so the result is the number of rows actually changed.
            // Zero means no row had this URI, or the change was ignored, and leads to an insert.
            long result = db.updateWithOnConflict(QUESTIONS_TABLE, values,
                    COLUMN_Q_URI + " = ?", new String[]{record.uri()}, SQLiteDatabase.CONFLICT_IGNORE);

            if (result == 0) {
                // Insert path: the new id is copied into the record, and a -1 from insert makes
                // the method return false.
                result = db.insert(QUESTIONS_TABLE, null, values);
                if (result > -1) {
                    record.id(result);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Question inserted in db: " + result);
                } else {
                    success = false;
                }
            } else {
                // Update path: when the record's id is still -1, it is read back from the first
                // row with this URI, so the caller's record ends up holding the stored id.
                if (record.id() == -1) {
                    Cursor query = db.query(QUESTIONS_TABLE, null, COLUMN_Q_URI + " = ?",
                            new String[]{record.uri()}, null, null, null, null);

                    if (query.moveToFirst()) {
                        if (query.getCount() > 0) {
                            record.id(query.getLong(query.getColumnIndex(COLUMN_Q_ID)));
                        }
                    }
                    query.close();
                }

                Log.d(MiletixDatabase.class.getSimpleName(), "Question updated in db: " + record.id());
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting or updating question in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Fetch by ID
    public QuestionRecord getQuestion(long id) {
        SQLiteDatabase db = getReadableDatabase();
        QuestionRecord record = null;

        try {
            // SELECT * over the join returns q_ and p_ columns in one row, which
            // questionFromCursor reads by name. Only the first returned row is read.
            Cursor query = db.rawQuery("SELECT * FROM " + QUESTIONS_TABLE
                + " AS Q LEFT JOIN " + PASSAGES_TABLE + " AS P ON Q." + COLUMN_Q_PASSAGE_URI
                + "=P." + COLUMN_P_URI + " WHERE Q." + COLUMN_Q_ID + " = ?",
                new String[]{String.valueOf(id)});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = questionFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Question fetched from db: " + id);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching question from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetch by URI
    public QuestionRecord getQuestion(String uri) {
        SQLiteDatabase db = getReadableDatabase();
        QuestionRecord record = null;

        try {
            // Same join as the id lookup, filtered on q_uri instead; if several rows matched, only
            // the first returned row would be read.
            Cursor query = db.rawQuery("SELECT * FROM " + QUESTIONS_TABLE
                + " AS Q LEFT JOIN " + PASSAGES_TABLE + " AS P ON Q." + COLUMN_Q_PASSAGE_URI
                + "=P." + COLUMN_P_URI + " WHERE Q." + COLUMN_Q_URI + " = ?",
                new String[]{uri});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = questionFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Question fetched from db: " + uri);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching question from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetching helpers
    private ContentValues questionToValues(QuestionRecord record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_Q_URI, record.uri());

        // An empty JSON string leaves every content column out of the values. On insert that
        // stores a row holding only the URI; on update it changes q_uri alone and keeps the stored
        // question content.
        if (record.json().length() > 0) {
            values.put(COLUMN_Q_PASSAGE_URI, record.passageUri());
            values.put(COLUMN_Q_JSON, record.json());
            values.put(COLUMN_Q_TYPE, record.type().name());
            values.put(COLUMN_Q_CLASS_NAME, record.className());
            values.put(COLUMN_Q_QUESTION_TEXT, record.questionText());
            values.put(COLUMN_Q_CHOICE_A, record.choiceA());
            values.put(COLUMN_Q_CHOICE_B, record.choiceB());
            values.put(COLUMN_Q_CHOICE_C, record.choiceC());
            values.put(COLUMN_Q_CHOICE_D, record.choiceD());
            values.put(COLUMN_Q_CHOICE_E, record.choiceE());
            values.put(COLUMN_Q_HINT, record.hint());
            values.put(COLUMN_Q_SOLUTION, record.solution());
            values.put(COLUMN_Q_CORRECT, record.correct());
            values.put(COLUMN_Q_LEARNING_CATEGORY, record.learningCategory());
            values.put(COLUMN_Q_CLEANED_QUESTION, record.cleanedQuestion());
        }

        return values;
    }

    /**
     * Reads the cursor's current row without moving it, so callers position the cursor first and
     * can call this inside their own iteration loops. Columns are found by name, which lets it
     * also work on joined rows that carry answer or chapter-question columns.
     */
    private QuestionRecord questionFromCursor(Cursor cursor) {
        QuestionRecord result = null;

        if (cursor != null && cursor.getCount() >= 1) {
            String uri = cursor.getString(cursor.getColumnIndex(COLUMN_Q_URI));
            result = new QuestionRecord(uri);
            result.id(cursor.getLong(cursor.getColumnIndex(COLUMN_Q_ID)));
            result.passageUri(cursor.getString(cursor.getColumnIndex(COLUMN_Q_PASSAGE_URI)));
            result.json(cursor.getString(cursor.getColumnIndex(COLUMN_Q_JSON)));
            // The stored text is turned back into a Type with valueOf, so it has to be the exact
            // constant name that name() produced in questionToValues or addQuestions.
            result.type(QuestionRecord.Type.valueOf(
                    cursor.getString(cursor.getColumnIndex(COLUMN_Q_TYPE))));
            result.className(cursor.getString(cursor.getColumnIndex(COLUMN_Q_CLASS_NAME)));
            result.questionText(cursor.getString(cursor.getColumnIndex(COLUMN_Q_QUESTION_TEXT)));
            result.choiceA(cursor.getString(cursor.getColumnIndex(COLUMN_Q_CHOICE_A)));
            result.choiceB(cursor.getString(cursor.getColumnIndex(COLUMN_Q_CHOICE_B)));
            result.choiceC(cursor.getString(cursor.getColumnIndex(COLUMN_Q_CHOICE_C)));
            result.choiceD(cursor.getString(cursor.getColumnIndex(COLUMN_Q_CHOICE_D)));
            result.choiceE(cursor.getString(cursor.getColumnIndex(COLUMN_Q_CHOICE_E)));
            result.hint(cursor.getString(cursor.getColumnIndex(COLUMN_Q_HINT)));
            result.solution(cursor.getString(cursor.getColumnIndex(COLUMN_Q_SOLUTION)));
            result.correct(cursor.getInt(cursor.getColumnIndex(COLUMN_Q_CORRECT)));
            result.learningCategory(cursor.getString(cursor.getColumnIndex(COLUMN_Q_LEARNING_CATEGORY)));
            result.cleanedQuestion(cursor.getString(cursor.getColumnIndex(COLUMN_Q_CLEANED_QUESTION)));

            // Passage columns exist only when the query joined the passages table, as both
            // getQuestion methods do, and are NULL for a question without a passage. Rows from
            // other queries, and such questions, leave the passage unset.
            if (cursor.getColumnIndex(COLUMN_P_ID) > -1 && !cursor.isNull(cursor.getColumnIndex(COLUMN_P_ID))) {
                result.passage(passageFromCursor(cursor));
            }
        }

        return result;
    }

    //--- Passage CRUD

    // Add
    public long addPassage(PassageRecord record) {
        // Returns the new row id, or -1 when the insert failed or threw; only a non-negative id is
        // copied into the record.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = passageToValues(record);

        long result = -1;
        try {
            result = db.insert(PASSAGES_TABLE, null, values);

            if (result > -1) {
                record.id(result);
                Log.d(MiletixDatabase.class.getSimpleName(), "Passage inserted in db: " + result);
            }
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(),
                "Error inserting passage in db: " + e.getMessage());
        }

        db.close();
        return result;
    }

    public void addPassages(ArrayList<PassageRecord> records) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement statement;

        // Same batch pattern as addQuestions: one compiled INSERT OR IGNORE, re-bound per record
        // inside a single transaction. The record's topText is stored in p_passage_intro.
        statement = db.compileStatement("INSERT OR IGNORE INTO " + PASSAGES_TABLE + " (" +
                COLUMN_P_URI + ", " + COLUMN_P_PASSAGE_TEXT + ", " +
                COLUMN_P_PASSAGE_INTRO + ") " +
                "VALUES (?, ?, ?);");

        db.beginTransaction();
        try {
            int count = 0;

            for(PassageRecord r : records) {
                statement.bindString(1, r.uri());
                statement.bindString(2, r.passageText());
                statement.bindString(3, r.topText());
                long result = statement.executeInsert();
                statement.clearBindings();

                if (result > 0) {
                    count++;
                }
            }

            Log.d(MiletixDatabase.class.getSimpleName(),
                    "Successfully added " + count + " passages to db, "
                            + (records.size() - count) + " skipped.");
            db.setTransactionSuccessful();
        } catch(SQLException e) {
            Log.e(MiletixDatabase.class.getSimpleName(),
                    "Error batch adding passages to db: " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    // Update
    public boolean updatePassage(PassageRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = passageToValues(record);

        try {
            // Keyed on p_id; a record without a stored id changes no row, and the method reports
            // false.
            int result = db.update(PASSAGES_TABLE, values, COLUMN_P_ID + " = ?",
                    new String[]{String.valueOf(record.id())});

            if (result > 0) {
                Log.d(MiletixDatabase.class.getSimpleName(), "Passage updated in db: " + record.id());
            } else {
                success = false;
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error updating passage in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Insert or update
    public boolean addOrUpdatePassage(PassageRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = passageToValues(record);

        try {
            // Update keyed on p_uri, with the same fall-through to insert as addOrUpdateQuestion
            // when no row changes. An existing row's id is looked up only when the record still
            // holds -1.
            long result = db.updateWithOnConflict(PASSAGES_TABLE, values,
                    COLUMN_P_URI + " = ?", new String[]{record.uri()}, SQLiteDatabase.CONFLICT_IGNORE);

            if (result == 0) {
                result = db.insert(PASSAGES_TABLE, null, values);
                if (result > -1) {
                    record.id(result);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Passage inserted in db: " + result);
                } else {
                    success = false;
                }
            } else {
                if (record.id() == -1) {
                    Cursor query = db.query(PASSAGES_TABLE, null, COLUMN_P_URI + " = ?",
                        new String[]{record.uri()}, null, null, null, null);
                    if (query.moveToFirst()) {
                        if (query.getCount() > 0) {
                            record.id(query.getLong(query.getColumnIndex(COLUMN_P_ID)));
                        }
                    }
                    query.close();
                }

                Log.d(MiletixDatabase.class.getSimpleName(), "Passage updated in db: " + record.id());
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting or updating passage in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Fetch by ID
    public PassageRecord getPassage(long id) {
        SQLiteDatabase db = getReadableDatabase();
        PassageRecord record = null;

        try {
            // Plain single-table query: the row has no q_ columns, and passageFromCursor needs
            // only p_ ones.
            Cursor query = db.query(PASSAGES_TABLE, null, COLUMN_P_ID + " = ?",
                new String[] {String.valueOf(id)}, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = passageFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Passage fetched from db: " + id);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching passage from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetch by URI
    public PassageRecord getPassage(String uri) {
        SQLiteDatabase db = getReadableDatabase();
        PassageRecord record = null;

        try {
            // Looks up by p_uri, the value that questions store in q_passage_uri.
            Cursor query = db.query(PASSAGES_TABLE, null, COLUMN_P_URI + " = ?",
                    new String[] {String.valueOf(uri)}, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = passageFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Passage fetched from db: " + uri);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching passage from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetching helpers
    private ContentValues passageToValues(PassageRecord record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_P_URI, record.uri());
        values.put(COLUMN_P_PASSAGE_TEXT, record.passageText());
        values.put(COLUMN_P_PASSAGE_INTRO, record.topText());

        return values;
    }

    /**
     * Also called by questionFromCursor on a joined question row. It relies only on p_ column
     * names, so there it reads the passage half of that row.
     */
    private PassageRecord passageFromCursor(Cursor cursor) {
        PassageRecord result = null;

        if (cursor != null && cursor.getCount() >= 1) {
            String uri = cursor.getString(cursor.getColumnIndex(COLUMN_P_URI));
            result = new PassageRecord(uri);
            result.id(cursor.getLong(cursor.getColumnIndex(COLUMN_P_ID)));
            result.passageText(cursor.getString(cursor.getColumnIndex(COLUMN_P_PASSAGE_TEXT)));
            result.topText(cursor.getString(cursor.getColumnIndex(COLUMN_P_PASSAGE_INTRO)));
        }

        return result;
    }

    //--- Answer CRUD

    // Add
    public long addAnswer(AnswerRecord record) {
        // The record's id is replaced with the new row id on success. This id is what updateAnswer
        // matches and what getPrevAnswerByType and getNextAnswerByType compare against.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = answerToValues(record);

        long result = -1;
        try {
            result = db.insert(ANSWERS_TABLE, null, values);

            if (result > -1) {
                record.id(result);
                Log.d(MiletixDatabase.class.getSimpleName(), "Answer inserted in db: " + result);
            }
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting answer in db: " + e.getMessage());
        }

        db.close();
        return result;
    }

    // Update
    public boolean updateAnswer(AnswerRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = answerToValues(record);

        try {
            // Keyed on a_id; zero changed rows yields false.
            int result = db.update(ANSWERS_TABLE, values, COLUMN_A_ID + " = ?",
                    new String[] {String.valueOf(record.id())});

            if (result > 0) {
                Log.d(MiletixDatabase.class.getSimpleName(), "Answer updated in db: " + record.id());
            } else {
                success = false;
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error updating answer in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Insert or update
    public boolean addOrUpdateAnswer(AnswerRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = answerToValues(record);

        try {
            // Update keyed on a_uuid, falling through to insert when no row changes. Saving the
            // same answer twice under one UUID therefore updates the first row instead of adding a
            // second, as long as the update is not ignored.
            long result = db.updateWithOnConflict(ANSWERS_TABLE, values,
                    COLUMN_A_UUID + " = ?", new String[] {record.uuid()}, SQLiteDatabase.CONFLICT_IGNORE);

            if (result == 0) {
                result = db.insert(ANSWERS_TABLE, null, values);
                if (result > -1) {
                    record.id(result);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Answer inserted in db: " + result);
                } else {
                    success = false;
                }
            } else {
                if (record.id() == -1) {
                    Cursor query = db.query(ANSWERS_TABLE, null, COLUMN_A_UUID + " = ?",
                            new String[] {record.uuid()}, null, null, null, null);
                    if (query.moveToFirst()) {
                        if (query.getCount() > 0) {
                            record.id(query.getLong(query.getColumnIndex(COLUMN_A_ID)));
                        }
                    }
                    query.close();
                }

                Log.d(MiletixDatabase.class.getSimpleName(), "Answer updated in db: " + record.id());
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting or updating answer in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Fetch by ID
    public AnswerRecord getAnswer(long id) {
        SQLiteDatabase db = getReadableDatabase();
        AnswerRecord record = null;

        try {
            // Single-table query: the row has no q_id column, so answerFromCursor builds the
            // answer without a question.
            Cursor query = db.query(ANSWERS_TABLE, null, COLUMN_A_ID + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = answerFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Answer fetched from db: " + id);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching answer from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetch by UUID
    public AnswerRecord getAnswer(String uuid) {
        SQLiteDatabase db = getReadableDatabase();
        AnswerRecord record = null;

        try {
            // Same as the id lookup but matched on a_uuid; again no question is attached.
            Cursor query = db.query(ANSWERS_TABLE, null, COLUMN_A_UUID + " = ?",
                    new String[]{uuid}, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = answerFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Answer fetched from db: " + uuid);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching answer from db: " + e.getMessage());
        }

        db.close();
        return record;
    }
    
    // Fetch by question type and answer filter and ID
    public AnswerRecord getPrevAnswerByType(long id, QuestionRecord.Type type, AnswerFilter filter, long userId) {
        SQLiteDatabase db = getReadableDatabase();
        AnswerRecord record = null;

        // Response states: 0 unanswered, 2 correct, 3 incorrect, 4 skipped
        String filterOp = " != ?";
        // Defaults used by ALL: a response state other than 0, and a favorite flag other than -1.
        // Each case below changes only one of the two pairs, so CORRECT leaves the favorite test
        // at its default, and FAVORITE still requires a state other than 0.
        String filterValue = String.valueOf(0);
        String favoriteOp = " != ?";
        String favoriteValue = "-1";

        // Worked case: INCORRECT turns the clauses into a_response_state = 3 and a_is_favorite !=
        // -1, while FAVORITE turns them into a_response_state != 0 and a_is_favorite = 1.
        switch(filter) {
            case CORRECT:
                filterOp = " = ?";
                filterValue = String.valueOf(2);
                break;

            case INCORRECT:
                filterOp = " = ?";
                filterValue = String.valueOf(3);
                break;

            case SKIPPED:
                filterOp = " = ?";
                filterValue = String.valueOf(4);
                break;

            case FAVORITE:
                favoriteOp = " = ?";
                favoriteValue = "1";
                break;
        }

        try {
            // The subquery finds the largest a_id below the given id among this user's answers
            // that match the type and filters; the outer query reselects that answer joined to its
            // question. With matching ids 3, 7 and 12 and id 10, it returns answer 7. With id 3
            // the subquery yields NULL, a_id = NULL matches no row, and the method returns null.
            String selectStatement = "SELECT * FROM " + ANSWERS_TABLE
                    + " AS A LEFT JOIN " + QUESTIONS_TABLE + " AS Q ON Q." + COLUMN_Q_URI
                    + "=A." + COLUMN_A_QUESTION_URI + " WHERE A." + COLUMN_A_ID + " = "
                    + "(SELECT max(" + COLUMN_A_ID + ") FROM " + ANSWERS_TABLE
                    + " AS A LEFT JOIN " + QUESTIONS_TABLE + " AS Q ON Q." + COLUMN_Q_URI
                    + "=A." + COLUMN_A_QUESTION_URI + " WHERE"
                    + " Q." + COLUMN_Q_TYPE + " = ?"
                    + " AND A." + COLUMN_A_RESPONSE_STATE + filterOp
                    + " AND A." + COLUMN_A_IS_FAVORITE + favoriteOp
                    + " AND A." + COLUMN_A_USER_ID + " = ?"
                    + " AND A." + COLUMN_A_ID + " < ?)";

            // Arguments fill the placeholders in order: type name, response-state value, favorite
            // value, user id, then the reference id. Reordering either the clauses or this array
            // breaks the match.
            Cursor query = db.rawQuery(selectStatement, new String[]{type.name()
                    , filterValue, favoriteValue, String.valueOf(userId), String.valueOf(id)});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    // The joined row carries q_id, so the returned answer includes its question.
                    record = answerFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Answer fetched from db: " + record.id());
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching answer from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    /**
     * Mirror of getPrevAnswerByType, using min(a_id) above the given id. With matching ids 3, 7
     * and 12 and id 7, it returns answer 12; with id 12 or higher it returns null.
     */
    public AnswerRecord getNextAnswerByType(long id, QuestionRecord.Type type, AnswerFilter filter, long userId) {
        SQLiteDatabase db = getReadableDatabase();
        AnswerRecord record = null;

        String filterOp = " != ?";
        String filterValue = String.valueOf(0);
        String favoriteOp = " != ?";
        String favoriteValue = "-1";

        // Same filter mapping as getPrevAnswerByType. A change to one of these switches has to be
        // repeated in all three methods that carry it, or they stop selecting the same answers.
        switch(filter) {
            case CORRECT:
                filterOp = " = ?";
                filterValue = String.valueOf(2);
                break;

            case INCORRECT:
                filterOp = " = ?";
                filterValue = String.valueOf(3);
                break;

            case SKIPPED:
                filterOp = " = ?";
                filterValue = String.valueOf(4);
                break;

            case FAVORITE:
                favoriteOp = " = ?";
                favoriteValue = "1";
                break;
        }

        try {
            String selectStatement = "SELECT * FROM " + ANSWERS_TABLE
                    + " AS A LEFT JOIN " + QUESTIONS_TABLE + " AS Q ON Q." + COLUMN_Q_URI
                    + "=A." + COLUMN_A_QUESTION_URI + " WHERE A." + COLUMN_A_ID + " = "
                    + "(SELECT min(" + COLUMN_A_ID + ") FROM " + ANSWERS_TABLE
                    + " AS A LEFT JOIN " + QUESTIONS_TABLE + " AS Q ON Q." + COLUMN_Q_URI
                    + "=A." + COLUMN_A_QUESTION_URI + " WHERE"
                    + " Q." + COLUMN_Q_TYPE + " = ?"
                    + " AND A." + COLUMN_A_RESPONSE_STATE + filterOp
                    + " AND A." + COLUMN_A_IS_FAVORITE + favoriteOp
                    + " AND A." + COLUMN_A_USER_ID + " = ?"
                    + " AND A." + COLUMN_A_ID + " > ?)";

            Cursor query = db.rawQuery(selectStatement, new String[]{type.name()
                    , filterValue, favoriteValue, String.valueOf(userId), String.valueOf(id)});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = answerFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Answer fetched from db: " + record.id());
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching answer from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetch by question type and answer filter
    public List<AnswerRecord> getAnswersByType(QuestionRecord.Type type, AnswerFilter filter, long userId) {
        // An empty list, not null, comes back when nothing matches or when the query fails.
        List<AnswerRecord> records = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String filterOp = " != ?";
        String filterValue = String.valueOf(0);
        String favoriteOp = " != ?";
        String favoriteValue = "-1";

        switch(filter) {
            case CORRECT:
                filterOp = " = ?";
                filterValue = String.valueOf(2);
                break;

            case INCORRECT:
                filterOp = " = ?";
                filterValue = String.valueOf(3);
                break;

            case SKIPPED:
                filterOp = " = ?";
                filterValue = String.valueOf(4);
                break;

            case FAVORITE:
                favoriteOp = " = ?";
                favoriteValue = "1";
                break;
        }

        try {
            // Inner JOIN, so answers whose a_question_uri has no question row are left out.
            // Results come in ascending a_date_finished order, and each answer carries its
            // question because the row includes q_id.
            String selectStatement = "SELECT * FROM " + ANSWERS_TABLE
                    + " AS A JOIN " + QUESTIONS_TABLE + " AS Q ON A." + COLUMN_A_QUESTION_URI
                    + "=Q." + COLUMN_Q_URI + " WHERE Q." + COLUMN_Q_TYPE + " = ?"
                    + " AND A." + COLUMN_A_RESPONSE_STATE + filterOp + " AND A." + COLUMN_A_IS_FAVORITE + favoriteOp
                    + " AND A." + COLUMN_A_USER_ID + " = ?"
                    + " ORDER BY A." + COLUMN_A_DATE_FINISHED + " ASC";

            Cursor query = db.rawQuery(selectStatement, new String[]{type.name()
                    , filterValue, favoriteValue, String.valueOf(userId)});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    while (!query.isAfterLast()) {
                        records.add(answerFromCursor(query));
                        query.moveToNext();
                    }
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching answers from db: " + e.getMessage());
        }

        db.close();
        return records;
    }

    /**
     * Counts a user's answers in a chapter.
     * @return correct, incorrect, skipped and total counts, then correct and incorrect
     *         counts among the most recent required answers
     */
    public int[] getAnswerCountByChapter(ChapterRecord chapterRecord, long userId) {
        int correct = 0, incorrect = 0, skipped = 0, total = 0, evalCorrect = 0, evalIncorrect = 0;
        SQLiteDatabase db = getReadableDatabase();

        try {
            // Chains answers to questions and then to chapter_questions, so only answers to
            // questions listed in this chapter count; a question listed twice in the chapter would
            // count each of its answers twice. Newest a_timestamp comes first, which makes the
            // first required rows the most recent ones.
            String selectStatement = "SELECT * FROM " + ANSWERS_TABLE + " AS A JOIN "+ QUESTIONS_TABLE + " AS Q ON A." + COLUMN_A_QUESTION_URI + "=Q." + COLUMN_Q_URI
                    + " JOIN " + CHAPTER_QUESTIONS_TABLE + " AS CQ "
                    + " ON Q." + COLUMN_Q_URI + "=CQ." + COLUMN_CQ_QUESTION_URI
                    + " WHERE CQ." + COLUMN_CQ_CHAPTER_URI + " = ?"
                    + " AND A." + COLUMN_A_RESPONSE_STATE + " != ?"
                    + " AND A." + COLUMN_A_USER_ID + " = ?"
                    + " ORDER BY A." + COLUMN_A_TIMESTAMP + " DESC";
            // Binds the chapter URI, 0 for the excluded unanswered state, and the user id, in
            // placeholder order.
            Cursor query = db.rawQuery(selectStatement, new String[]{chapterRecord.uri()
                    , String.valueOf(0), String.valueOf(userId)});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    while (!query.isAfterLast()) {
                        // Every fetched row raises total, but only states 2, 3 and 4 land in
                        // correct, incorrect or skipped; any other non-zero state counts toward
                        // total alone.
                        int state = query.getInt(query.getColumnIndex(COLUMN_A_RESPONSE_STATE));
                        if (state == 2) {
                            correct++;
                        } else if (state == 3) {
                            incorrect++;
                        } else if (state == 4) {
                            skipped++;
                        }
                        total++;
                        // Only the first requiredQuestionCount rows feed the eval counts. With a
                        // requirement of 3 and newest-first states 2, 3, 4, 2, the result is
                        // correct 2, incorrect 1, skipped 1, total 4, evalCorrect 1, evalIncorrect
                        // 1. The skip takes a slot in the window but counts in neither eval field,
                        // and the last correct answer falls outside the window.
                        if (total <= chapterRecord.requiredQuestionCount()) {
                            if (state == 2) {
                                evalCorrect++;
                            } else if (state == 3) {
                                evalIncorrect++;
                            }
                        }
                        query.moveToNext();
                    }

                    Log.d(MiletixDatabase.class.getSimpleName(), "Count of answers in chapter "
                            + chapterRecord.id() + ": " + correct + " correct, " + incorrect + " incorrect, "
                            + skipped + " skipped, " + total + " total, "
                            + evalCorrect + " evalCorrect, " + evalIncorrect + " evalIncorrect, "
                            + chapterRecord.requiredQuestionCount() + " required");
                }
            }
            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching answers from db: " + e.getMessage());
        }

        db.close();
        // A failed query returns six zeros, the same as a chapter with no answers.
        return new int[]{correct, incorrect, skipped, total, evalCorrect, evalIncorrect};
    }

    // Fetch by question URI and user ID
    public AnswerRecord getAnswerByQuestion(String uri, long userId) {
        SQLiteDatabase db = getReadableDatabase();
        AnswerRecord record = null;

        try {
            // Matches question URI and user. The query has no ORDER BY, so if the user has several
            // answers to the question, SQLite decides which one comes first. No question is
            // attached because the row has no q_ columns.
            Cursor query = db.query(ANSWERS_TABLE, null, COLUMN_A_QUESTION_URI + " = ? AND " + COLUMN_A_USER_ID + " = ?",
                    new String[]{uri, String.valueOf(userId)}, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = answerFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Answer fetched from db: " + record.id());
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching answer from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetch the first unanswered answer in a chapter
    public AnswerRecord getUnfinishedAnswer(ChapterRecord record, long userId) {
        SQLiteDatabase db = getReadableDatabase();
        AnswerRecord answer = null;

        try {
            // Finds this user's answers still in state 0 for questions listed in the chapter and
            // takes the one at the lowest chapter position. The WHERE conditions on A and CQ
            // columns drop the NULL-padded rows of the LEFT JOINs, so only questions with both an
            // answer and a chapter entry remain. The row includes q_id, so the answer carries its
            // question.
            Cursor query = db.rawQuery("SELECT * FROM " + QUESTIONS_TABLE + " AS Q"
                    + " LEFT JOIN " + ANSWERS_TABLE + " AS A ON Q." + COLUMN_Q_URI
                    + "=A." + COLUMN_A_QUESTION_URI + " LEFT JOIN " + CHAPTER_QUESTIONS_TABLE + " AS CQ"
                    + " ON Q." + COLUMN_Q_URI + "=CQ." + COLUMN_CQ_QUESTION_URI
                    + " WHERE A." + COLUMN_A_RESPONSE_STATE + " = ? AND CQ." + COLUMN_CQ_CHAPTER_URI + " = ?"
                    + " AND A." + COLUMN_A_USER_ID + " = ? ORDER BY CQ." + COLUMN_CQ_POSITION + " ASC LIMIT 1",
                    new String[]{String.valueOf(0), record.uri(), String.valueOf(userId)});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    answer = answerFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Existing answer fetched from db for chapter " + record.id());
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching answer from db: " + e.getMessage());
        }

        db.close();
        return answer;
    }

    public int getNextPositionByQuestionType(QuestionRecord.Type type, long userId) {
        SQLiteDatabase db = getReadableDatabase();
        int position = 1;

        try {
            // Highest a_position among this user's answers to questions of the type, plus one.
            // With stored positions 1 to 7 it returns 8; with none, or when the query fails, it
            // returns 1.
            Cursor query = db.rawQuery("SELECT " + COLUMN_A_POSITION + " FROM " + ANSWERS_TABLE
                + " AS A JOIN " + QUESTIONS_TABLE + " AS Q ON A." + COLUMN_A_QUESTION_URI
                + "=Q." + COLUMN_Q_URI + " WHERE Q." + COLUMN_Q_TYPE + " = ?"
                + " AND A." + COLUMN_A_USER_ID + " = ?"
                + " ORDER BY A." + COLUMN_A_POSITION + " DESC LIMIT 1",
                new String[]{type.name(), String.valueOf(userId)});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    position = query.getInt(query.getColumnIndex(COLUMN_A_POSITION)) + 1;
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching position number from db: " + e.getMessage());
        }

        db.close();
        return position;
    }

    public int getDurationByQuestionType(QuestionRecord.Type type, long userId) {
        SQLiteDatabase db = getReadableDatabase();
        int duration = 0;

        try {
            // Total of a_duration over the user's answers of this type, read as an int from the
            // single aggregate row; 0 is returned if the query fails.
            Cursor query = db.rawQuery("SELECT SUM(" + COLUMN_A_DURATION + ") FROM " + ANSWERS_TABLE
                    + " AS A JOIN " + QUESTIONS_TABLE + " AS Q ON A." + COLUMN_A_QUESTION_URI
                    + "=Q." + COLUMN_Q_URI + " WHERE Q." + COLUMN_Q_TYPE + " = ?"
                    + " AND A." + COLUMN_A_USER_ID + " = ?",
                    new String[]{type.name(), String.valueOf(userId)});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    duration = query.getInt(0);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching position number from db: " + e.getMessage());
        }

        db.close();
        return duration;
    }

    // Fetch by submitted state
    public ArrayList<AnswerRecord> getAnswersBySubmitState(int state, long userId) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<AnswerRecord> records = new ArrayList<>();

        try {
            // Matches a_is_submitted exactly against state, for this user's answers only. The
            // list is empty when nothing matches.
            Cursor query = db.query(ANSWERS_TABLE, null,
                    COLUMN_A_IS_SUBMITTED + " = ? AND " + COLUMN_A_USER_ID + " = ?",
                    new String[]{String.valueOf(state), String.valueOf(userId)},
                    null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    while (!query.isAfterLast()) {
                        records.add(answerFromCursor(query));
                        query.moveToNext();
                    }
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching unsubmitted answers from db: " + e.getMessage());
        }

        db.close();
        return records;
    }

    // Fetching helpers
    private ContentValues answerToValues(AnswerRecord record) {
        // The a_id column is never put, so inserts leave the row id to the database and updates
        // keyed on it never change it.
        ContentValues values = new ContentValues();
        values.put(COLUMN_A_UUID, record.uuid());
        values.put(COLUMN_A_USER_ID, record.userID());
        values.put(COLUMN_A_QUESTION_URI, record.questionUri());
        values.put(COLUMN_A_STATE_CHOICE_A, record.stateChoiceA());
        values.put(COLUMN_A_STATE_CHOICE_B, record.stateChoiceB());
        values.put(COLUMN_A_STATE_CHOICE_C, record.stateChoiceC());
        values.put(COLUMN_A_STATE_CHOICE_D, record.stateChoiceD());
        values.put(COLUMN_A_STATE_CHOICE_E, record.stateChoiceE());
        values.put(COLUMN_A_DATE_STARTED, record.dateStarted());
        values.put(COLUMN_A_DATE_FINISHED, record.dateFinished());
        values.put(COLUMN_A_DURATION, record.duration());
        values.put(COLUMN_A_RESPONSE_STATE, record.responseState());
        values.put(COLUMN_A_USED_HINT, record.usedHint());
        values.put(COLUMN_A_USED_PEDAGOGY, record.usedPedagogy());
        values.put(COLUMN_A_POSITION, record.position());
        // The favorite flag is stored as an int. The answer filters take a_is_favorite = 1 for
        // FAVORITE and a_is_favorite != -1 otherwise.
        values.put(COLUMN_A_IS_FAVORITE, record.isFavorite());
        values.put(COLUMN_A_IS_SUBMITTED, record.isSubmitted());

        return values;
    }

    /**
     * Attaches a question only when the cursor has a q_id column, that is, when the query joined
     * the questions table; plain answer queries yield an answer whose question is null. The nested
     * call reads q_ columns from the same row without moving the cursor.
     */
    private AnswerRecord answerFromCursor(Cursor cursor) {
        AnswerRecord result = null;

        if (cursor != null && cursor.getCount() >= 1) {
            QuestionRecord question = null;
            if (cursor.getColumnIndex(COLUMN_Q_ID) > -1) {
                question = questionFromCursor(cursor);
            }

            long userID = cursor.getLong(cursor.getColumnIndex(COLUMN_A_USER_ID));
            result = new AnswerRecord(userID, question);
            result.id(cursor.getLong(cursor.getColumnIndex(COLUMN_A_ID)));
            result.uuid(cursor.getString(cursor.getColumnIndex(COLUMN_A_UUID)));
            result.questionUri(cursor.getString(cursor.getColumnIndex(COLUMN_A_QUESTION_URI)));
            result.stateChoiceA(cursor.getInt(cursor.getColumnIndex(COLUMN_A_STATE_CHOICE_A)));
            result.stateChoiceB(cursor.getInt(cursor.getColumnIndex(COLUMN_A_STATE_CHOICE_B)));
            result.stateChoiceC(cursor.getInt(cursor.getColumnIndex(COLUMN_A_STATE_CHOICE_C)));
            result.stateChoiceD(cursor.getInt(cursor.getColumnIndex(COLUMN_A_STATE_CHOICE_D)));
            result.stateChoiceE(cursor.getInt(cursor.getColumnIndex(COLUMN_A_STATE_CHOICE_E)));
            result.dateStarted(cursor.getLong(cursor.getColumnIndex(COLUMN_A_DATE_STARTED)));
            result.dateFinished(cursor.getLong(cursor.getColumnIndex(COLUMN_A_DATE_FINISHED)));
            result.duration(cursor.getLong(cursor.getColumnIndex(COLUMN_A_DURATION)));
            result.responseState(cursor.getInt(cursor.getColumnIndex(COLUMN_A_RESPONSE_STATE)));
            result.usedHint(cursor.getInt(cursor.getColumnIndex(COLUMN_A_USED_HINT)));
            result.usedPedagogy(cursor.getInt(cursor.getColumnIndex(COLUMN_A_USED_PEDAGOGY)));
            result.position(cursor.getInt(cursor.getColumnIndex(COLUMN_A_POSITION)));
            result.isFavorite(cursor.getInt(cursor.getColumnIndex(COLUMN_A_IS_FAVORITE)));
            result.isSubmitted(cursor.getInt(cursor.getColumnIndex(COLUMN_A_IS_SUBMITTED)));
        }

        return result;
    }

    //--- Score CRUD

    // Add
    public long addScore(ScoreRecord record) {
        // Inserts without first looking for a row of the same user, unlike addOrUpdateScore.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = scoreToValues(record);

        long result = -1;
        try {
            result = db.insert(SCORES_TABLE, null, values);

            if (result > -1) {
                record.id(result);
                Log.d(MiletixDatabase.class.getSimpleName(), "Score inserted in db: " + result);
            }
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting score in db: " + e.getMessage());
        }

        db.close();
        return result;
    }

    // Update
    public boolean updateScore(ScoreRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = scoreToValues(record);

        try {
            // Keyed on s_id, not on the user id that addOrUpdateScore and getScore use.
            int result = db.update(SCORES_TABLE, values, COLUMN_S_ID + " = ?",
                    new String[] {String.valueOf(record.id())});

            if (result > 0) {
                Log.d(MiletixDatabase.class.getSimpleName(), "Score updated in db: " + record.id());
            } else {
                success = false;
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error updating score in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Insert or update
    public boolean addOrUpdateScore(ScoreRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = scoreToValues(record);

        try {
            // Keyed on s_user_id, so the user's existing score row or rows are overwritten. An
            // insert happens only when no row changes.
            long result = db.updateWithOnConflict(SCORES_TABLE, values,
                    COLUMN_S_USER_ID + " = ?",
                    new String[] {String.valueOf(record.userID())},
                    SQLiteDatabase.CONFLICT_IGNORE);

            if (result == 0) {
                result = db.insert(SCORES_TABLE, null, values);
                if (result > -1) {
                    record.id(result);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Score inserted in db: " + result);
                } else {
                    success = false;
                }
            } else {
                if (record.id() == -1) {
                    Cursor query = db.query(SCORES_TABLE, null, COLUMN_S_USER_ID + " = ?",
                            new String[] {String.valueOf(record.userID())}, null, null, null, null);
                    if (query.moveToFirst()) {
                        if (query.getCount() > 0) {
                            record.id(query.getLong(query.getColumnIndex(COLUMN_S_ID)));
                        }
                    }
                    query.close();
                }

                Log.d(MiletixDatabase.class.getSimpleName(), "Score updated in db: " + record.id());
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting or updating score in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Fetch by user ID
    public ScoreRecord getScore(long userId) {
        SQLiteDatabase db = getReadableDatabase();
        ScoreRecord record = null;

        try {
            // Reads only the first row for the user; there is no ORDER BY to decide which row that
            // is if several exist.
            Cursor query = db.query(SCORES_TABLE, null, COLUMN_S_USER_ID + " = ?",
                    new String[]{String.valueOf(userId)}, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = scoreFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Score fetched from db for user: " + userId);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching score from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetching helpers
    private ContentValues scoreToValues(ScoreRecord record) {
        // Neither s_id nor s_timestamp is written; the row id comes from the insert.
        ContentValues values = new ContentValues();
        values.put(COLUMN_S_USER_ID, record.userID());
        values.put(COLUMN_S_WRITING_SCORE, record.writingScore());
        values.put(COLUMN_S_MATH_SCORE, record.mathScore());
        values.put(COLUMN_S_VOCAB_SCORE, record.vocabScore());
        values.put(COLUMN_S_CR_SCORE, record.crScore());
        values.put(COLUMN_S_SAT_SCORE, record.satScore());

        return values;
    }

    private ScoreRecord scoreFromCursor(Cursor cursor) {
        ScoreRecord result = null;

        if (cursor != null && cursor.getCount() >= 1) {
            long userId = cursor.getLong(cursor.getColumnIndex(COLUMN_S_USER_ID));
            result = new ScoreRecord(userId);
            result.id(cursor.getLong(cursor.getColumnIndex(COLUMN_S_ID)));
            result.writingScore(cursor.getInt(cursor.getColumnIndex(COLUMN_S_WRITING_SCORE)));
            result.mathScore(cursor.getInt(cursor.getColumnIndex(COLUMN_S_MATH_SCORE)));
            result.vocabScore(cursor.getInt(cursor.getColumnIndex(COLUMN_S_VOCAB_SCORE)));
            result.crScore(cursor.getInt(cursor.getColumnIndex(COLUMN_S_CR_SCORE)));
            result.satScore(cursor.getInt(cursor.getColumnIndex(COLUMN_S_SAT_SCORE)));
        }

        return result;
    }

    //--- User CRUD

    // Add
    public long addUser(UserRecord record) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = userToValues(record);

        long result = -1;
        try {
            result = db.insert(USERS_TABLE, null, values);

            if (result > -1) {
                record.id(result);
                Log.d(MiletixDatabase.class.getSimpleName(), "User inserted in db: " + result);
            }
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting user in db: " + e.getMessage());
        }

        db.close();
        return result;
    }

    // Update
    public boolean updateUser(UserRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = userToValues(record);

        try {
            // Keyed on u_id; the record needs an id from an earlier insert or fetch, or the method
            // returns false.
            int result = db.update(USERS_TABLE, values, COLUMN_U_ID + " = ?",
                    new String[] {String.valueOf(record.id())});

            if (result > 0) {
                Log.d(MiletixDatabase.class.getSimpleName(), "User updated in db: " + record.id());
            } else {
                success = false;
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error updating user in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Insert or update
    public boolean addOrUpdateUser(UserRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = userToValues(record);

        try {
            // Update keyed on username. Saving the same username twice reuses one row, and the
            // record learns that row's id if it still holds -1.
            long result = db.updateWithOnConflict(USERS_TABLE, values,
                    COLUMN_U_USERNAME + " = ?", new String[] {record.username()}, SQLiteDatabase.CONFLICT_IGNORE);

            if (result == 0) {
                result = db.insert(USERS_TABLE, null, values);
                if (result > -1) {
                    record.id(result);
                    Log.d(MiletixDatabase.class.getSimpleName(), "User inserted in db: " + result);
                } else {
                    success = false;
                }
            } else {
                if (record.id() == -1) {
                    Cursor query = db.query(USERS_TABLE, null, COLUMN_U_USERNAME + " = ?",
                            new String[] {record.username()}, null, null, null, null);
                    if (query.moveToFirst()) {
                        if (query.getCount() > 0) {
                            record.id(query.getLong(query.getColumnIndex(COLUMN_U_ID)));
                        }
                    }
                    query.close();
                }

                Log.d(MiletixDatabase.class.getSimpleName(), "User updated in db: " + record.id());
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting or updating user in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Fetch by ID
    public UserRecord getUser(long id) {
        SQLiteDatabase db = getReadableDatabase();
        UserRecord record = null;

        try {
            Cursor query = db.query(USERS_TABLE, null, COLUMN_U_ID + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = userFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "User fetched from db: " + id);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching user from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetch by username
    public UserRecord getUser(String username) {
        SQLiteDatabase db = getReadableDatabase();
        UserRecord record = null;

        try {
            Cursor query = db.query(USERS_TABLE, null, COLUMN_U_USERNAME + " = ?",
                    new String[] {username}, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = userFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "User fetched from db: " + record.id());
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching user from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetching helpers
    private ContentValues userToValues(UserRecord record) {
        // Every user field except u_id and u_timestamp is written, so an update replaces all of
        // them with the record's current values.
        ContentValues values = new ContentValues();
        values.put(COLUMN_U_USERNAME, record.username());
        values.put(COLUMN_U_API_KEY, record.apiKey());
        values.put(COLUMN_U_EMAIL, record.email());
        values.put(COLUMN_U_FIRST_NAME, record.firstname());
        values.put(COLUMN_U_LAST_NAME, record.lastname());
        values.put(COLUMN_U_AVATAR, record.avatar());
        values.put(COLUMN_U_HOMETOWN, record.hometown());
        values.put(COLUMN_U_HIGH_SCHOOL, record.highschool());
        values.put(COLUMN_U_ZIP_CODE, record.zipcode());
        values.put(COLUMN_U_GENDER, record.gender());
        values.put(COLUMN_U_GRADE, record.grade());
        values.put(COLUMN_U_GPA, record.gpa());
        values.put(COLUMN_U_FAMILY_INCOME, record.familyIncome());
        values.put(COLUMN_U_SAT_TEST_DATE, record.satTestDate());

        return values;
    }

    private UserRecord userFromCursor(Cursor cursor) {
        UserRecord result = null;

        if (cursor != null && cursor.getCount() >= 1) {
            String username = cursor.getString(cursor.getColumnIndex(COLUMN_U_USERNAME));
            result = new UserRecord(username);
            result.id(cursor.getLong(cursor.getColumnIndex(COLUMN_U_ID)));
            result.apiKey(cursor.getString(cursor.getColumnIndex(COLUMN_U_API_KEY)));
            result.email(cursor.getString(cursor.getColumnIndex(COLUMN_U_EMAIL)));
            result.firstname(cursor.getString(cursor.getColumnIndex(COLUMN_U_FIRST_NAME)));
            result.lastname(cursor.getString(cursor.getColumnIndex(COLUMN_U_LAST_NAME)));
            result.avatar(cursor.getString(cursor.getColumnIndex(COLUMN_U_AVATAR)));
            result.hometown(cursor.getString(cursor.getColumnIndex(COLUMN_U_HOMETOWN)));
            result.highschool(cursor.getString(cursor.getColumnIndex(COLUMN_U_HIGH_SCHOOL)));
            result.zipcode(cursor.getString(cursor.getColumnIndex(COLUMN_U_ZIP_CODE)));
            result.gender(cursor.getInt(cursor.getColumnIndex(COLUMN_U_GENDER)));
            result.grade(cursor.getInt(cursor.getColumnIndex(COLUMN_U_GRADE)));
            result.gpa(cursor.getString(cursor.getColumnIndex(COLUMN_U_GPA)));
            result.familyIncome(cursor.getInt(cursor.getColumnIndex(COLUMN_U_FAMILY_INCOME)));
            result.satTestDate(cursor.getString(cursor.getColumnIndex(COLUMN_U_SAT_TEST_DATE)));
        }

        return result;
    }

    //--- Chapter CRUD

    // Add chapter
    public long addChapter(ChapterRecord record) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = chapterToValues(record);

        long result = -1;
        try {
            result = db.insert(CHAPTERS_TABLE, null, values);

            if (result > -1) {
                record.id(result);
                Log.d(MiletixDatabase.class.getSimpleName(), "Chapter inserted in db: " + result);
            }
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting chapter in db: " + e.getMessage());
        }

        db.close();
        return result;
    }

    public void addChapters(ArrayList<ChapterRecord> records) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement statement;

        // Batch version of addChapter, following the addQuestions pattern. c_total_questions is
        // not in the column list, so rows added here leave that column to the schema's default
        // until a chapterToValues write sets it.
        statement = db.compileStatement("INSERT OR IGNORE INTO " + CHAPTERS_TABLE + " (" +
                COLUMN_C_URI + ", " + COLUMN_C_UUID + ", " + COLUMN_C_SECTION + ", " +
                COLUMN_C_TITLE + ", " + COLUMN_C_TYPE + ", " + COLUMN_C_REQUIRED_QUESTION_COUNT +
                ") VALUES (?, ?, ?, ?, ?, ?);");

        db.beginTransaction();
        try {
            int count = 0;

            for(ChapterRecord r : records) {
                statement.bindString(1, r.uri());
                statement.bindString(2, r.uuid());
                statement.bindLong(3, r.section());
                statement.bindString(4, r.title());
                statement.bindLong(5, r.type());
                statement.bindLong(6, r.requiredQuestionCount());
                long result = statement.executeInsert();
                statement.clearBindings();

                if (result > 0) {
                    count++;
                }
            }

            // Marked successful once the loop finishes, with the log after it. An SQLException
            // raised inside the loop skips both and rolls back every chapter in the batch.
            db.setTransactionSuccessful();
            Log.d(MiletixDatabase.class.getSimpleName(),
                    "Successfully added " + count + " chapters to db, "
                            + (records.size() - count) + " skipped.");
        } catch(SQLException e) {
            Log.e(MiletixDatabase.class.getSimpleName(),
                    "Error batch adding chapters to db: " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    // Update chapter
    public boolean updateChapter(ChapterRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = chapterToValues(record);

        try {
            int result = db.update(CHAPTERS_TABLE, values, COLUMN_C_ID + " = ?",
                    new String[] {String.valueOf(record.id())});

            if (result > 0) {
                Log.d(MiletixDatabase.class.getSimpleName(), "Chapter updated in db: " + record.id());
            } else {
                success = false;
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error updating chapter in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Insert or update chapter
    public boolean addOrUpdateChapter(ChapterRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = chapterToValues(record);

        try {
            // Update keyed on c_uri, with fall-through to insert. chapterToValues includes
            // c_total_questions, unlike the batch insert.
            long result = db.updateWithOnConflict(CHAPTERS_TABLE, values,
                    COLUMN_C_URI + " = ?", new String[] {record.uri()}, SQLiteDatabase.CONFLICT_IGNORE);

            if (result == 0) {
                result = db.insert(CHAPTERS_TABLE, null, values);
                if (result > -1) {
                    record.id(result);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Chapter inserted in db: " + result);
                } else {
                    success = false;
                }
            } else {
                if (record.id() == -1) {
                    Cursor query = db.query(CHAPTERS_TABLE, null, COLUMN_C_URI + " = ?",
                            new String[] {record.uri()}, null, null, null, null);
                    if (query.moveToFirst()) {
                        if (query.getCount() > 0) {
                            record.id(query.getLong(query.getColumnIndex(COLUMN_C_ID)));
                        }
                    }
                    query.close();
                }

                Log.d(MiletixDatabase.class.getSimpleName(), "Chapter updated in db: " + record.id());
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting or updating chapter in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Fetch chapter by ID
    public ChapterRecord getChapter(long id) {
        SQLiteDatabase db = getReadableDatabase();
        ChapterRecord record = null;

        try {
            Cursor query = db.query(CHAPTERS_TABLE, null, COLUMN_C_ID + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = chapterFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Chapter fetched from db: " + id);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching chapter from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetch chapter by URI
    public ChapterRecord getChapter(String uri) {
        SQLiteDatabase db = getReadableDatabase();
        ChapterRecord record = null;

        try {
            Cursor query = db.query(CHAPTERS_TABLE, null, COLUMN_C_URI + " = ?",
                    new String[] {uri}, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = chapterFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Chapter fetched from db: " + record.id());
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching chapter from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    // Fetch all chapters
    public ArrayList<ChapterRecord> getChapters() {
        ArrayList<ChapterRecord> records = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        try {
            // No ORDER BY, so the list follows whatever order SQLite returns. It is empty when the
            // table is empty or when the query fails.
            Cursor query = db.query(CHAPTERS_TABLE, null, null, null, null, null, null, null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    while (!query.isAfterLast()) {
                        records.add(chapterFromCursor(query));
                        query.moveToNext();
                    }

                    Log.d(MiletixDatabase.class.getSimpleName(), "All chapters fetched from db");
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching chapter from db: " + e.getMessage());
        }

        db.close();
        return records;
    }

    // Fetch chapters by section
    public ArrayList<ChapterRecord> getChaptersBySection(int section) {
        ArrayList<ChapterRecord> records = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        try {
            // Ordered by c_type ascending within the section.
            Cursor query = db.query(CHAPTERS_TABLE, null, COLUMN_C_SECTION + " = ?",
                    new String[] {String.valueOf(section)}, null, null,
                    COLUMN_C_TYPE + " ASC", null);

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    while (!query.isAfterLast()) {
                        records.add(chapterFromCursor(query));
                        query.moveToNext();
                    }
                    Log.d(MiletixDatabase.class.getSimpleName(), "Chapters fetched from db by section: " + section);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching chapters from db: " + e.getMessage());
        }

        db.close();
        return records;
    }

    // Fetch chapter questions in order by chapter URI
    public ArrayList<QuestionRecord> getChapterQuestions(String chapterUri) {
        ArrayList<QuestionRecord> records = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        try {
            // An inner JOIN with the chapter's chapter_questions rows returns its questions in
            // cq_position order. Questions not listed in the chapter are excluded, and a question
            // listed twice appears twice.
            Cursor query = db.rawQuery("SELECT * FROM " + QUESTIONS_TABLE
                + " AS Q JOIN " + CHAPTER_QUESTIONS_TABLE + " AS CQ ON Q." + COLUMN_Q_URI
                + "=CQ." + COLUMN_CQ_QUESTION_URI + " WHERE CQ." + COLUMN_CQ_CHAPTER_URI + " = ? "
                + "ORDER BY CQ." + COLUMN_CQ_POSITION + " ASC", new String[]{ chapterUri });

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    while (!query.isAfterLast()) {
                        // Rows here carry cq_ columns next to the q_ ones; questionFromCursor
                        // reads only q_ and p_ names, so the chapter data is not kept.
                        records.add(questionFromCursor(query));
                        query.moveToNext();
                    }
                    Log.d(MiletixDatabase.class.getSimpleName(), "Questions fetched from db for chapter: " + chapterUri);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching questions from db: " + e.getMessage());
        }

        db.close();
        return records;
    }

    // Fetching helpers
    private ContentValues chapterToValues(ChapterRecord record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_C_URI, record.uri());
        values.put(COLUMN_C_UUID, record.uuid());
        values.put(COLUMN_C_SECTION, record.section());
        values.put(COLUMN_C_TITLE, record.title());
        values.put(COLUMN_C_TYPE, record.type());
        values.put(COLUMN_C_REQUIRED_QUESTION_COUNT, record.requiredQuestionCount());
        values.put(COLUMN_C_TOTAL_QUESTIONS, record.totalQuestions());

        return values;
    }

    private ChapterRecord chapterFromCursor(Cursor cursor) {
        ChapterRecord result = null;

        if (cursor != null && cursor.getCount() >= 1) {
            String uri = cursor.getString(cursor.getColumnIndex(COLUMN_C_URI));
            result = new ChapterRecord(uri);

            result.id(cursor.getLong(cursor.getColumnIndex(COLUMN_C_ID)));
            result.uuid(cursor.getString(cursor.getColumnIndex(COLUMN_C_UUID)));
            result.section(cursor.getInt(cursor.getColumnIndex(COLUMN_C_SECTION)));
            result.title(cursor.getString(cursor.getColumnIndex(COLUMN_C_TITLE)));
            result.type(cursor.getInt(cursor.getColumnIndex(COLUMN_C_TYPE)));
            result.requiredQuestionCount(cursor.getInt(cursor.getColumnIndex(COLUMN_C_REQUIRED_QUESTION_COUNT)));
            result.totalQuestions(cursor.getInt(cursor.getColumnIndex(COLUMN_C_TOTAL_QUESTIONS)));
        }

        return result;
    }

    //--- Chapter Questions CRUD

    // Add chapter_question
    public long addChapterQuestion(ChapterRecord chapterRecord, QuestionRecord questionRecord) {
        // Finds the chapter's highest cq_position, 0 when it has none, and then inserts this
        // question one past it: the first question added to an empty chapter gets position 1, the
        // next gets 2. If the read fails, position stays 0 and the new row gets 1.
        SQLiteDatabase db = getWritableDatabase();
        int position = 0;

        try {
            Cursor query = db.rawQuery("SELECT * FROM " + CHAPTER_QUESTIONS_TABLE + " WHERE "
                    + COLUMN_CQ_CHAPTER_URI + " = ? ORDER BY " + COLUMN_CQ_POSITION
                    + " DESC LIMIT 1", new String[] { chapterRecord.uri() });

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    position = query.getInt(query.getColumnIndex(COLUMN_CQ_POSITION));
                }
            }

            query.close();
        } catch(SQLException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error getting highest chapter_question position from db: " + e.getMessage());
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_CQ_CHAPTER_URI, chapterRecord.uri());
        values.put(COLUMN_CQ_QUESTION_URI, questionRecord.uri());
        // Append after the highest existing position
        values.put(COLUMN_CQ_POSITION, position + 1);

        long result = -1;
        try {
            // Returns the new row id or -1; unlike the other add methods, nothing is copied into
            // either record.
            result = db.insert(CHAPTER_QUESTIONS_TABLE, null, values);
            Log.d(MiletixDatabase.class.getSimpleName(), "chapter_question entry added in db: " + result);
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting chapter_question in db: " + e.getMessage());
        }

        db.close();
        return result;
    }

    /**
     * Reads the current highest position once, then numbers the new rows one after another inside
     * a single transaction.
     */
    public void addChapterQuestions(ChapterRecord chapterRecord, ArrayList<QuestionRecord> questionRecords) {
        SQLiteDatabase db = getWritableDatabase();
        int position = 0;

        try {
            Cursor query = db.rawQuery("SELECT * FROM " + CHAPTER_QUESTIONS_TABLE + " WHERE "
                    + COLUMN_CQ_CHAPTER_URI + " = ? ORDER BY " + COLUMN_CQ_POSITION
                    + " DESC LIMIT 1", new String[] { chapterRecord.uri() });

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    position = query.getInt(query.getColumnIndex(COLUMN_CQ_POSITION));
                }
            }

            query.close();
        } catch(SQLException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error getting highest chapter_question position from db: " + e.getMessage());
        }

        SQLiteStatement statement;
        statement = db.compileStatement("INSERT OR IGNORE INTO " + CHAPTER_QUESTIONS_TABLE + " (" +
                COLUMN_CQ_CHAPTER_URI + ", " + COLUMN_CQ_QUESTION_URI + ", " + COLUMN_CQ_POSITION +
                ") VALUES (?, ?, ?);");

        db.beginTransaction();
        try {
            int count = 0;

            for(QuestionRecord r : questionRecords) {
                statement.bindString(1, chapterRecord.uri());
                statement.bindString(2, r.uri());
                // Pre-increment assigns the next number before the insert. With a highest stored
                // position of 5 and three questions, the rows get 6, 7 and 8; a row that OR IGNORE
                // skips still uses up its number and leaves a gap.
                statement.bindLong(3, ++position);
                long result = statement.executeInsert();
                statement.clearBindings();

                if (result > 0) {
                    count++;
                }
            }

            db.setTransactionSuccessful();
            Log.d(MiletixDatabase.class.getSimpleName(),
                    "Successfully added " + count + " chapter_questions to db, "
                            + (questionRecords.size() - count) + " skipped.");
        } catch(SQLException e) {
            Log.e(MiletixDatabase.class.getSimpleName(),
                    "Error batch adding chapter_questions to db: " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    /**
     * Returns the chapter's chapter_questions count, or -1 if the query throws. COUNT(*) produces
     * a row even for an empty chapter, so a chapter with nothing listed gives 0.
     */
    public int countChapterQuestions(ChapterRecord chapterRecord) {
        SQLiteDatabase db = getReadableDatabase();
        int result = -1;

        try {
            Cursor query = db.rawQuery("SELECT COUNT(*) FROM " + CHAPTER_QUESTIONS_TABLE
                    + " WHERE " + COLUMN_CQ_CHAPTER_URI + " = ?", new String[]{ chapterRecord.uri() });

            if (query.moveToFirst()) {
                result = query.getInt(0);
                Log.d(MiletixDatabase.class.getSimpleName(), "Counted " + result + " questions in chapter id " + chapterRecord.id());
            }

            query.close();
        } catch(SQLException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error counting chapter_questions: " + e.getMessage());
        }

        db.close();
        return result;
    }

    // Get the chapter question following the user's last answered one
    public QuestionRecord getNextChapterQuestion(ChapterRecord chapterRecord, long userId) {
        SQLiteDatabase db = getReadableDatabase();

        // Get the last answered question position
        int position = 0;

        try {
            // Highest chapter position among this user's answered questions (state other than 0)
            // in the chapter; with none, position stays 0.
            Cursor query = db.rawQuery("SELECT * FROM " + QUESTIONS_TABLE + " AS Q"
                + " LEFT JOIN " + ANSWERS_TABLE + " AS A ON Q." + COLUMN_Q_URI
                + "=A." + COLUMN_A_QUESTION_URI + " LEFT JOIN " + CHAPTER_QUESTIONS_TABLE + " AS CQ"
                + " ON Q." + COLUMN_Q_URI + "=CQ." + COLUMN_CQ_QUESTION_URI
                + " WHERE A." + COLUMN_A_RESPONSE_STATE + " != ? AND CQ." + COLUMN_CQ_CHAPTER_URI + " = ?"
                + " AND A." + COLUMN_A_USER_ID + " = ? ORDER BY CQ." + COLUMN_CQ_POSITION + " DESC LIMIT 1",
                new String[]{String.valueOf(0), chapterRecord.uri(), String.valueOf(userId)});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    position = query.getInt(query.getColumnIndex(COLUMN_CQ_POSITION));
                    Log.d(MiletixDatabase.class.getSimpleName(), "Last answered question in chapter "
                            + chapterRecord.id() + " at position " + position);
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(),
                    "Error fetching last answered question position in db: " + e.getMessage());
        }

        // Try fetching question at the next position
        QuestionRecord record = null;

        try {
            // Fetches the question one past that position, so answers at positions 1, 2 and 4 lead
            // to position 5, and no answers lead to position 1. Null comes back when that position
            // is past the chapter's last question. The row has no p_ columns, so no passage is
            // attached.
            Cursor query = db.rawQuery("SELECT * FROM " + QUESTIONS_TABLE
                + " AS Q LEFT JOIN " + CHAPTER_QUESTIONS_TABLE
                + " AS CQ ON Q." + COLUMN_Q_URI + "=CQ." + COLUMN_CQ_QUESTION_URI
                + " WHERE CQ." + COLUMN_CQ_POSITION + " = ? AND CQ." + COLUMN_CQ_CHAPTER_URI
                + " = ? LIMIT 1", new String[]{String.valueOf(position + 1), chapterRecord.uri()});

            if (query.moveToFirst()) {
                if (query.getCount() > 0) {
                    record = questionFromCursor(query);
                    Log.d(MiletixDatabase.class.getSimpleName(), "Next question " + record.id() + " fetched from db for chapter " + chapterRecord.id());
                }
            }

            query.close();
        } catch(SQLiteException e) {
            Log.e(MiletixDatabase.class.getSimpleName(), "Error fetching question from db: " + e.getMessage());
        }

        db.close();
        return record;
    }

    //--- User Chapter record CRUD

    // Update user chapter
    public boolean updateUserChapter(UserChapterRecord record) {
        // Keyed on uc_id; a record without a stored row id changes nothing and returns false.
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = userChapterToValues(record);

        try {
            int result = db.update(USER_CHAPTERS_TABLE, values, COLUMN_UC_ID + " = ?",
                    new String[] {String.valueOf(record.id())});

            if (result > 0) {
                Log.d(MiletixDatabase.class.getSimpleName(), "User chapter updated in db: " + record.id());
            } else {
                success = false;
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error updating user chapter in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Insert or update user chapter
    public boolean addOrUpdateUserChapter(UserChapterRecord record) {
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = userChapterToValues(record);

        try {
            // The pair of user id and chapter id identifies a user-chapter row, both for this
            // update and for the id lookup below. When no row changes, a new one is inserted,
            // which is how user-chapter rows get created in this class.
            long result = db.updateWithOnConflict(USER_CHAPTERS_TABLE, values,
                    COLUMN_UC_USER_ID + " = ? AND " + COLUMN_UC_CHAPTER_ID + " = ?",
                    new String[] {String.valueOf(record.userId()), String.valueOf(record.chapterId())},
                    SQLiteDatabase.CONFLICT_IGNORE);

            if (result == 0) {
                result = db.insert(USER_CHAPTERS_TABLE, null, values);
                if (result > -1) {
                    record.id(result);
                    Log.d(MiletixDatabase.class.getSimpleName(), "User chapter inserted in db: " + result);
                } else {
                    success = false;
                }
            } else {
                if (record.id() == -1) {
                    Cursor query = db.query(USER_CHAPTERS_TABLE, null,
                                    COLUMN_UC_USER_ID + " = ? AND " + COLUMN_UC_CHAPTER_ID + " = ?",
                                    new String[] {String.valueOf(record.userId()), String.valueOf(record.chapterId())},
                                    null, null, null, null);
                    if (query.moveToFirst()) {
                        if (query.getCount() > 0) {
                            record.id(query.getLong(query.getColumnIndex(COLUMN_UC_ID)));
                        }
                    }
                    query.close();
                }

                Log.d(MiletixDatabase.class.getSimpleName(), "User chapter updated in db: " + record.id());
            }
        } catch(SQLiteException e) {
            success = false;
            Log.e(MiletixDatabase.class.getSimpleName(), "Error inserting or updating user chapter in db: " + e.getMessage());
        }

        db.close();
        return success;
    }

    // Fetch user_chapter record by userId and chapterId
    public UserChapterRecord getUserChapter(long userId, long chapterId) {
        UserChapterRecord record = null;
        SQLiteDatabase db = getReadableDatabase();

        // Unlike the other fetches, this query sits outside any try/catch, so an SQLiteException
        // reaches the caller instead of producing null.
        Cursor query = db.query(USER_CHAPTERS_TABLE, null,
                            COLUMN_UC_USER_ID + " = ? AND " + COLUMN_UC_CHAPTER_ID + " = ?",
                            new String[] {String.valueOf(userId), String.valueOf(chapterId)},
                            null, null, null, null);

        if (query.moveToFirst()) {
            if (query.getCount() > 0) {
                record = userChapterFromCursor(query);
                Log.d(MiletixDatabase.class.getSimpleName(), "User chapter fetched from db: " + record.id());
            }
        }

        query.close();
        db.close();
        return record;
    }

    // Fetching helpers
    private ContentValues userChapterToValues(UserChapterRecord record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UC_USER_ID, record.userId());
        values.put(COLUMN_UC_CHAPTER_ID, record.chapterId());
        values.put(COLUMN_UC_DATE_STARTED, record.dateStarted());
        values.put(COLUMN_UC_DATE_FINISHED, record.dateFinished());
        values.put(COLUMN_UC_DURATION, record.duration());
        // SQLite has no separate boolean column type, so isTimed is stored as 1 or 0, and
        // userChapterFromCursor turns any non-zero value back into true.
        values.put(COLUMN_UC_IS_TIMED, record.isTimed() ? 1 : 0);

        return values;
    }

    private UserChapterRecord userChapterFromCursor(Cursor cursor) {
        UserChapterRecord result = null;

        if (cursor != null && cursor.getCount() >= 1) {
            long userId = cursor.getLong(cursor.getColumnIndex(COLUMN_UC_USER_ID));
            long chapterId = cursor.getLong(cursor.getColumnIndex(COLUMN_UC_CHAPTER_ID));
            result = new UserChapterRecord(userId, chapterId);
            result.id(cursor.getLong(cursor.getColumnIndex(COLUMN_UC_ID)));
            result.dateStarted(cursor.getLong(cursor.getColumnIndex(COLUMN_UC_DATE_STARTED)));
            result.dateFinished(cursor.getLong(cursor.getColumnIndex(COLUMN_UC_DATE_FINISHED)));
            result.duration(cursor.getLong(cursor.getColumnIndex(COLUMN_UC_DURATION)));
            result.isTimed(cursor.getInt(cursor.getColumnIndex(COLUMN_UC_IS_TIMED)) != 0);
        }

        return result;
    }
}
