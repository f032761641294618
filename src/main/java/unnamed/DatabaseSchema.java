/*
 * Empty create and upgrade hooks, which MiletixSchema overrides with its table statements.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseSchema {
	DatabaseSchema() {}
	public void onCreate(SQLiteDatabase db) {}
	public void onUpgrade(SQLiteDatabase db) {}
}
