/*
 * Runs local database work off the main thread and reports each result by local broadcast. The
 * static helpers pack an action code, the caller's activity id and any records into an intent and
 * start the service. onHandleIntent, which IntentService calls one intent at a time on its worker
 * thread, dispatches on the action, does the save or query, and passes the resulting records to
 * broadcastResponse. The broadcast carries the same activity id and action back, so a listener can
 * tell which request it answers.
 */
package com.miletix.satprep;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseService extends IntentService {

    /**
     * Action of the local response broadcast; its extras use the EXTRA_ keys below, with the
     * result list under EXTRA_DATABASE_RECORD.
     */
    public static final String BROADCAST_DATABASE_RESPONSE = "BROADCAST_DATABASE_RESPONSE";
    public static final String EXTRA_ACTIVITY_ID = "EXTRA_ACTIVITY_ID";
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String EXTRA_DATABASE_RECORD = "EXTRA_DATABASE_RECORD";
    public static final String EXTRA_CHAPTER_RECORD = "EXTRA_CHAPTER_RECORD";
    public static final String EXTRA_PASSAGE_RECORD = "EXTRA_PASSAGE_RECORD";
    public static final String EXTRA_JSON = "EXTRA_JSON";

    public static final int ACTION_SAVE = 1;
    public static final int ACTION_ADD_QUESTION_TO_CHAPTER = 2;
    public static final int ACTION_GET_CHAPTERS = 3;

    public DatabaseService() {
        // IntentService uses this name for its worker thread.
        super(DatabaseService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Get request data
        ArrayList<DatabaseRecord> data = new ArrayList<>();
        String activityId = intent.getStringExtra(EXTRA_ACTIVITY_ID);
        // A missing action reads as -1, which matches no branch, so the caller still gets a
        // broadcast with an empty list.
        int action = intent.getIntExtra(EXTRA_ACTION, -1);

        if (ACTION_SAVE == action) {
            data = intent.getParcelableArrayListExtra(EXTRA_DATABASE_RECORD);
            if (data != null) {
                DatabaseRecord.save(data);
            }
            else {
                // getParcelableArrayListExtra gives null when the extra is absent; the empty list
                // keeps the broadcast from carrying null.
                data = new ArrayList<>();
            }
        }
        else if (ACTION_GET_CHAPTERS == action) {
            MiletixDatabase database = MiletixDatabase.getHelper();
            data.addAll(database.getChapters());
        }
        else if (ACTION_ADD_QUESTION_TO_CHAPTER == action) {
            ChapterRecord chapter = intent.getParcelableExtra(EXTRA_CHAPTER_RECORD);
            PassageRecord passage = intent.getParcelableExtra(EXTRA_PASSAGE_RECORD);
            String jsonStr = intent.getStringExtra(EXTRA_JSON);

            JSONObject json;
            try {
                // The question arrives as a string because JSONObject is not Parcelable; on a
                // parse error json becomes null and is passed on as is.
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                Log.e("DatabaseService", "Error loading JSONObject from json question string.");
                json = null;
            }

            // Without a chapter nothing is written and the broadcast list stays empty. The passage
            // is saved first, then the question built on it, and only then is the question linked
            // to the chapter.
            if (chapter != null) {
                if (passage != null) {
                    passage.save();
                }
                QuestionRecord question = new QuestionRecord(json, passage);
                question.save();
                MiletixDatabase.getHelper().addChapterQuestion(chapter, question);
                // The saved question is the single record sent back.
                data.add(question);
            }
        }

        broadcastResponse(activityId, action, data);
    }

    public static void getChapters(String activityId)
    {
        Intent intent = new Intent(App.getContext(), DatabaseService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_GET_CHAPTERS);
        intent.putExtra(EXTRA_ACTIVITY_ID, activityId);
        App.getContext().startService(intent);
    }

    public static void save(DatabaseRecord record, String activityId)
    {
        ArrayList<DatabaseRecord> records = new ArrayList<>();
        records.add(record);
        save(records, activityId);
    }

    public static void save(ArrayList<DatabaseRecord> records, String activityId)
    {
        Intent intent = new Intent(App.getContext(), DatabaseService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_SAVE);
        intent.putParcelableArrayListExtra(EXTRA_DATABASE_RECORD, records);
        intent.putExtra(EXTRA_ACTIVITY_ID, activityId);
        App.getContext().startService(intent);
    }

    /**
     * questionJson must not be null, since its string form is taken here and parsed again in
     * onHandleIntent.
     */
    public static void addQuestionToChapter(ChapterRecord chapterRecord, JSONObject questionJson,
                                          PassageRecord passageRecord, int questionNumber,
                                          String activityId)
    {
        Intent intent = new Intent(App.getContext(), DatabaseService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_ADD_QUESTION_TO_CHAPTER);
        intent.putExtra(EXTRA_CHAPTER_RECORD, chapterRecord);
        intent.putExtra(EXTRA_PASSAGE_RECORD, passageRecord);
        intent.putExtra(EXTRA_JSON, questionJson.toString());
        intent.putExtra(EXTRA_ACTIVITY_ID, activityId);
        App.getContext().startService(intent);
    }

    private void broadcastResponse(String activityId, int action, ArrayList<DatabaseRecord> data)
    {
        // With no activity id the database work has still been done; only the reply is skipped.
        if (activityId == null || activityId.length() == 0)
            return;

        Intent intent = new Intent(BROADCAST_DATABASE_RESPONSE);
        intent.putExtra(EXTRA_ACTIVITY_ID, activityId);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putParcelableArrayListExtra(EXTRA_DATABASE_RECORD, data);
        // The local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
