/*
 * Keeps the YouTube feeds and their videos in a SQLite database behind a content provider. Every
 * operation passes its uri through table(), so only the channels and videos uris reach the
 * database and any other uri fails with IllegalArgumentException first. Insert, update and delete
 * notify observers of the uri they wrote, and query registers its cursor on the uri it read, so a
 * cursor from query hears of later writes to the same table uri.
 */
package com.mivorio.dev729177.app802314;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the YouTube feeds and their videos (YouTubeContract) in SQLite. A video stored again for
 * the same feed replaces its old row.
 */
public class YouTubeProvider extends ContentProvider {
	private static final int CHANNELS = 1;
	private static final int VIDEOS = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
		MATCHER.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
	}

	private SQLiteOpenHelper helper;

	/**
	 * Creates youtube.db at version 1; its onCreate runs only when no database file exists yet, on
	 * the first getReadableDatabase or getWritableDatabase call.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "youtube.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// url is UNIQUE, so inserting a feed address that is already stored makes
			// insertOrThrow throw instead of adding a second channel row.
			db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE)");
			// ON CONFLICT REPLACE: storing the same video_id again under the same channel_id
			// deletes the old row and inserts a new one with a new _id, while the same video under
			// two channels stays as two rows.
			db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT,"
					+ " title TEXT, description TEXT, pubdate TEXT, thumb TEXT, UNIQUE (channel_id, video_id) ON CONFLICT REPLACE)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CHANNELS:
			return "channels";
		case VIDEOS:
			return "videos";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.mivorio.youtube." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// Gives the new row's uri, e.g. .../channels/5 for _id 5, from which ContentUris.parseId
		// reads the id back.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
