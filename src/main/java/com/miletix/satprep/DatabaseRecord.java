/*
 * Base class for parcelable records that store themselves; the static save calls save on each
 * record, ignores a null list and discards the results.
 */
package com.miletix.satprep;

import android.os.Parcelable;

import java.util.ArrayList;

public abstract class DatabaseRecord implements Parcelable {
	public abstract boolean save();
	
	public static void save(ArrayList<DatabaseRecord> records) {
		if (records != null) {
			for (DatabaseRecord record : records) {
				record.save();
			}
		}
	}
}
