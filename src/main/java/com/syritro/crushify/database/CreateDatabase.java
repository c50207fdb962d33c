/*
 * Opens or creates a private SQLite database under a caller-given name, makes sure it has a chat
 * table, and appends chat rows through bound arguments. Callers close it when done.
 */
package com.syritro.crushify.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class CreateDatabase {

	SQLiteDatabase database;
	/**
	 * IF NOT EXISTS lets repeated construction on the same file do no harm. The id and created_at
	 * columns fill themselves on each insert.
	 */
	public CreateDatabase( String databaseName, Context context ) {

		database =context.openOrCreateDatabase( databaseName, Context.MODE_PRIVATE, null);
		database.execSQL("CREATE TABLE IF NOT EXISTS chat(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"message VARCHAR," +
				"attachment VARCHAR," +
				"fromuser VARCHAR," +
				"touser VARCHAR," +
				"created_at datetime DEFAULT CURRENT_TIMESTAMP" +
				");");

	}

	public void closeDatabase() {
		database.close();
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * The database must still be open, so call this before closeDatabase.
	 */
	public void insertIntoDatabase(String message, String attachment, String fromuser, String touser) {

		// Values are bound as arguments; String.valueOf keeps nulls stored as "null"
		database.execSQL("INSERT INTO chat " +
				"(" +
				"message," +
				"attachment," +
				"fromuser," +
				"touser" +
				") VALUES(?,?,?,?);",
				new Object[]{
						String.valueOf(message),
						String.valueOf(attachment),
						String.valueOf(fromuser),
						String.valueOf(touser)
				});

	}

}
