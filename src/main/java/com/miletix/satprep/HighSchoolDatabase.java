/*
 * Answers read-only lookups of high schools from a bundled SQLite file, publicSchoolData.db, which
 * SQLiteAssetHelper opens from the app's assets. getHelper hands out one shared instance built on
 * the application context. Each lookup takes its own database reference, queries the HighSchool
 * table, turns each row into a HighSchoolRecord through parseHighSchool, and closes that reference
 * before returning. A SQLiteException is logged and swallowed, so callers get null or an empty
 * list instead of an error. List searches return at most 50 rows, and the location searches rank
 * rows by the sum of the absolute latitude and longitude differences.
 */
package com.miletix.satprep;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class HighSchoolDatabase extends SQLiteAssetHelper {

    /**
     * Created on first use by getHelper and then shared by every caller.
     */
    private static HighSchoolDatabase instance;

    public HighSchoolDatabase(Context context)
    {
        super(context, "publicSchoolData.db", null, 1);
    }

    /**
     * Synchronized so two threads calling at once cannot each build a helper.
     */
    public static synchronized HighSchoolDatabase getHelper()
    {
        if (instance == null)
            instance = new HighSchoolDatabase(App.getContext());

        return instance;
    }

    /**
     * Each lookup closes the database that it gets here, and that close gives back only the
     * reference taken here: the shared database stays open for a lookup on another thread.
     */
    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Get the high school with the given high school id
     */
    public HighSchoolRecord getHighSchool(long id)
    {
        // Returns null when no row has this id or the query fails.
        SQLiteDatabase db = getReadableDatabase();
        HighSchoolRecord highSchool = null;
        Cursor cursor = null;

        try {
            // Get the high school by id
            cursor = db.query(
                    "HighSchool",
                    null,
                    "id = ?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null,
                    null);

            // Only the first matching row is read.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                highSchool = parseHighSchool(cursor);
                Log.d("HighSchoolDatabase", "High school fetched from db: " + id);
            }

            cursor.close();
        }
        catch (SQLiteException exc) {
            Log.e("HighSchoolDatabase", "Error fetching high school from db: " + exc.getMessage());
        }

        // Gives back the reference acquired in getReadableDatabase.
        db.close();
        return highSchool;
    }

    /**
     * Get the high school with the given high school resourceURI
     */
    public HighSchoolRecord getHighSchool(String resourceURI)
    {
        // Same as the id lookup, but matched on resourceURI; null when nothing matches or the
        // query fails.
        SQLiteDatabase db = getReadableDatabase();
        HighSchoolRecord highSchool = null;
        Cursor cursor = null;

        try {
            // Get the high school by resourceURI
            cursor = db.query(
                    "HighSchool",
                    null,
                    "resourceURI = ?",
                    new String[]{resourceURI},
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                highSchool = parseHighSchool(cursor);
                Log.d("HighSchoolDatabase", "High school fetched from db: " + resourceURI);
            }

            cursor.close();
        }
        catch (SQLiteException exc) {
            Log.e("HighSchoolDatabase", "Error fetching high school from db: " + exc.getMessage());
        }

        db.close();
        return highSchool;
    }

    /**
     * Search high schools by name
     */
    public ArrayList<HighSchoolRecord> searchHighSchoolsByName(String name)
    {
        SQLiteDatabase db = getReadableDatabase();
        final ArrayList<HighSchoolRecord> highSchools = new ArrayList<>();
        Cursor cursor = null;

        try {

            // The name is wrapped in % for a substring match, so "lake" also finds "Blake"; the
            // limit argument caps the list at 50, and with no ORDER BY which 50 rows come back is
            // left to SQLite.
            cursor = db.query(
                    "HighSchool",
                    null,
                    "name LIKE ?",
                    new String[]{ "%" + name + "%" },
                    null,
                    null,
                    null,
                    String.valueOf(50)); // Max number of records

            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                // moveToFirst has placed the cursor on the first row; the loop reads until it
                // passes the last row.
                while (!cursor.isAfterLast()) {
                    final HighSchoolRecord record = parseHighSchool(cursor);
                    highSchools.add(record);
                    cursor.moveToNext();
                }
                Log.d("HighSchoolDatabase", highSchools.size() + " high schools fetched from db");
            }

            // The cursor is closed inside the try, before db.close releases the database.
            cursor.close();
        }
        catch (SQLiteException exc) {
            Log.e("HighSchoolDatabase", "Error fetching high schools from db: " + exc.getMessage());
        }

        db.close();
        return highSchools;
    }

    /**
     * Search high school by location
     */
    public ArrayList<HighSchoolRecord> searchHighSchoolsByLocation(Location location)
    {
        SQLiteDatabase db = getReadableDatabase();
        final ArrayList<HighSchoolRecord> highSchools = new ArrayList<>();
        Cursor cursor = null;

        try {

            // distance is a rough ranking in degrees, not a true distance: for a search at 40.0,
            // -73.5 a school at 40.5, -74.0 scores 0.5 + 0.5 = 1.0. The 50 lowest scores are
            // returned, nearest first.
            String sqlQuery = "SELECT *, abs(lat - ?)"
                    + " + abs(lng - ?) AS distance"
                    + " FROM HighSchool ORDER BY distance"
                    + " LIMIT ?";

            // Arguments bind in placeholder order: latitude, longitude, then the row limit.
            cursor = db.rawQuery(sqlQuery, new String[] {
                    String.valueOf(location.getLatitude()),
                    String.valueOf(location.getLongitude()),
                    String.valueOf(50) });

            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    final HighSchoolRecord record = parseHighSchool(cursor);
                    highSchools.add(record);
                    cursor.moveToNext();
                }
                Log.d("HighSchoolDatabase", highSchools.size() + " high schools fetched from db");
            }

            cursor.close();
        }
        catch (SQLiteException exc) {
            Log.e("HighSchoolDatabase", "Error fetching high schools from db: " + exc.getMessage());
        }

        db.close();
        return highSchools;
    }

    /**
     * Search high schools by name and location
     */
    public ArrayList<HighSchoolRecord> searchHighSchoolsByNameAndLocation(
            String name, Location location)
    {
        SQLiteDatabase db = getReadableDatabase();
        final ArrayList<HighSchoolRecord> highSchools = new ArrayList<>();
        Cursor cursor = null;

        try {

            // Same ranking as the location search, restricted to names containing the text; the
            // bind order below must stay latitude, longitude, name pattern, limit.
            String sqlQuery = "SELECT *, abs(lat - ?)"
                    + " + abs(lng - ?) AS distance"
                    + " FROM HighSchool WHERE name"
                    + " LIKE ?"
                    + " ORDER BY distance"
                    + " LIMIT ?";

            cursor = db.rawQuery(sqlQuery, new String[] {
                    String.valueOf(location.getLatitude()),
                    String.valueOf(location.getLongitude()),
                    "%" + name + "%",
                    String.valueOf(50) });

            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    final HighSchoolRecord record = parseHighSchool(cursor);
                    highSchools.add(record);
                    cursor.moveToNext();
                }
                Log.d("HighSchoolDatabase", highSchools.size() + " high schools fetched from db");
            }

            cursor.close();
        }
        catch (SQLiteException exc) {
            Log.e("HighSchoolDatabase", "Error fetching high schools from db: " + exc.getMessage());
        }

        db.close();
        return highSchools;
    }

    /**
     * Parse a high school record from a query cursor
     */
    private HighSchoolRecord parseHighSchool(Cursor cursor)
    {
        // Reads the row the cursor is on; extra columns such as distance are ignored because each
        // field is looked up by column name. Returns null for a null or empty cursor.
        final HighSchoolRecord highSchool;

        if (cursor != null && cursor.getCount() >= 1) {
            String resourceURI = cursor.getString(
                    cursor.getColumnIndex("resourceURI"));

            // The record is built from resourceURI and then filled through its setters.
            highSchool = new HighSchoolRecord(resourceURI);
            highSchool.id(
                    cursor.getLong(cursor.getColumnIndex("id")));
            highSchool.uuid(
                    cursor.getString(cursor.getColumnIndex("uuid")));

            highSchool.name(cursor.getString(
                    cursor.getColumnIndex("name")));
            highSchool.city(cursor.getString(
                    cursor.getColumnIndex("city")));
            highSchool.state(cursor.getString(
                    cursor.getColumnIndex("state")));
            highSchool.zip(cursor.getString(
                    cursor.getColumnIndex("zip")));
            highSchool.lat(cursor.getDouble(
                    cursor.getColumnIndex("lat")));
            highSchool.lng(cursor.getDouble(
                    cursor.getColumnIndex("lng")));
        }
        else {
            highSchool = null;
        }

        return highSchool;
    }
}
