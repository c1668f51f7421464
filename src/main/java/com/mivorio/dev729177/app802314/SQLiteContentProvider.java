/*
 * Base for providers whose writes go through one SQLiteOpenHelper. onCreate asks the subclass for
 * the helper. insert, update and delete each open its writable database, begin a transaction, call
 * the subclass's row method and mark the transaction successful. If the row method throws, that
 * mark is skipped and endTransaction rolls the changes back.
 */
package com.mivorio.dev729177.app802314;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite database: insert, update and delete each run the subclass's
 * row method inside a transaction.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	protected SQLiteOpenHelper databaseHelper;

	public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

	public abstract Uri insertRow(Uri uri, ContentValues values);

	public abstract int updateRows(Uri uri, ContentValues values, String where, String[] whereArgs);

	public abstract int deleteRows(Uri uri, String where, String[] whereArgs);

	@Override
	public boolean onCreate() {
		// Only the helper is created here; the database itself opens on the first
		// getWritableDatabase call.
		databaseHelper = getDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The row method's writes join this transaction when they use the same helper's
			// database on this thread.
			Uri result = insertRow(uri, values);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			int result = updateRows(uri, values, where, whereArgs);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			int result = deleteRows(uri, where, whereArgs);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	protected void notifyChange(Uri uri) {
		// A null observer means no registered observer of the URI is left out, the caller's
		// included.
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
