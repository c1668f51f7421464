/*
 * Stores RSS channels and their entries in a SQLite database and exposes them through content
 * URIs. The matcher turns each URI into a code, and query, updateRows, deleteRows, insertRow and
 * getType switch on that code to pick the table and, for single-row URIs, an _id filter. insertRow
 * avoids duplicates: a channel is reused when title and link both match, and an entry is looked up
 * by guid, then by title and thumbnail, before it is inserted, rewritten or left alone. Each entry
 * row carries a _data path to a thumbnail file in a cache directory, which openFile serves and
 * DatabaseHelper removes when entries are trimmed or the schema is reset.
 */
package com.mivorio.dev729177.app802314;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider
{

  /**
   * Codes: 1 and 2 are the channel list and one channel, 3 and 4 the entry list and one entry, 5
   * the entries of the channel whose id follows entrieslist/, and 7 is registered for
   * channels/#/icon; in every # pattern the id is path segment 1.
   */
  static private final UriMatcher	uriMatcher;
  /**
   * Identity maps from requested column to table column, which query applies only to the list URIs
   * (codes 1, 3 and 5); single-row URIs set no map.
   */
  static private HashMap<String, String>	channelProjectionMap;
  static private HashMap<String, String>	entryProjectionMap;

  static
  {
    uriMatcher = new UriMatcher(-1);
    uriMatcher.addURI("com.mivorio.dev729177.app802314.provider.RSSFeed", "channels", 1);
    uriMatcher.addURI("com.mivorio.dev729177.app802314.provider.RSSFeed", "channels/#", 2);
    uriMatcher.addURI("com.mivorio.dev729177.app802314.provider.RSSFeed", "channels/#/icon", 7);

    uriMatcher.addURI("com.mivorio.dev729177.app802314.provider.RSSFeed", "entries", 3);
    uriMatcher.addURI("com.mivorio.dev729177.app802314.provider.RSSFeed", "entries/#", 4);
    uriMatcher.addURI("com.mivorio.dev729177.app802314.provider.RSSFeed", "entrieslist/#", 5);

    channelProjectionMap = new HashMap<String, String>();
    channelProjectionMap.put("_id", "_id");
    channelProjectionMap.put("title", "title");
    channelProjectionMap.put("last_update", "last_update");
    channelProjectionMap.put("link", "link");

    entryProjectionMap = new HashMap<String, String>();
    entryProjectionMap.put("_id", "_id");
    entryProjectionMap.put("channel_id", "channel_id");
    entryProjectionMap.put("title", "title");
    entryProjectionMap.put("description", "description");
    entryProjectionMap.put("summary", "summary");
    entryProjectionMap.put("content", "content");
    entryProjectionMap.put("guid", "guid");
    entryProjectionMap.put("link", "link");
    entryProjectionMap.put("pubdate", "pubdate");
    entryProjectionMap.put("updated", "updated");
    entryProjectionMap.put("author", "author");
    entryProjectionMap.put("thumb", "thumb");
    entryProjectionMap.put("has_been_read", "has_been_read");
    entryProjectionMap.put("last_update", "last_update");
    entryProjectionMap.put("media_link", "media_link");
    entryProjectionMap.put("_data", "_data");
  }

  /**
   * Static and assigned only in the DatabaseHelper constructor, so it stays null until
   * getDatabaseHelper has built a helper; insertRow creates thumbnail file names inside it.
   */
  private static File thumbnailDir;

  private DatabaseHelper dbHelper;

  /**
   * Returns the _id (column 0 in onCreate's schema) of the first channel whose title and link both
   * equal the arguments, or null when no row matches; the cursor is closed on every path,
   * including a thrown query.
   */
  private static Long findChannelId(SQLiteDatabase db, String title, String link) {
    Long result = null;
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(
          "SELECT * FROM rssfeed_channel WHERE title=? AND link=?",
          new String[]{title, link});
      if (cursor.moveToFirst()) {
        result = cursor.getLong(0);
      }
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Returns null without querying when guid is null or empty, which sends insertRow on to
   * findEntryByTitleAndThumb. Otherwise the title condition is added only for a non-null title,
   * and the first matching row is returned as a map from column name to string value, with _id
   * taken from column 0.
   */
  private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channel_id, String guid, String title) {
    Map<String, String> result = null;
    Cursor cursor = null;
    try {
      if (guid != null && guid.length() > 0) {
        List<String> args = new ArrayList<String>();
        args.add(guid);
        args.add(Long.toString(channel_id));
        String sql = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
        if (title != null) {
          args.add(title);
          sql += " AND title=?";
        }
        cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));

        if (cursor.moveToFirst()) {
          Long entry_id = cursor.getLong(0);
          result = new HashMap<String, String>();
          result.put("_id", Long.toString(entry_id));
          // getColumnIndexOrThrow throws if the row has no updated column; the loop below starts
          // at column 1 and puts the same value under the same key again.
          result.put("updated",
              cursor.getString(cursor.getColumnIndexOrThrow("updated")));
          for (int i = 1; i < cursor.getColumnCount(); i++) {
            String key = cursor.getColumnName(i);
            result.put(key, cursor.getString(i));
          }
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Fallback match: title, channel and thumb must be equal, and pubdate too only when it is
   * non-null. insertRow passes null when has_date is false, so entries then match whatever their
   * date. The map has the same shape as findEntryByGuid's result.
   */
  private static Map<String, String> findEntryByTitleAndThumb(
      SQLiteDatabase db, long channel_id, String title, String pubdate, String thumb) {
    Map<String, String> result = null;
    Cursor cursor = null;
    try {
      List<String> args = new ArrayList<String>();
      args.add(title);
      args.add(Long.toString(channel_id));
      args.add(thumb);
      String sql = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
      if (pubdate != null) {
        args.add(pubdate);
        sql += " AND pubdate=?";
      }
      cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));

      if (cursor.moveToFirst()) {
        Long entry_id = cursor.getLong(0);
        result = new HashMap<String, String>();
        result.put("_id", Long.toString(entry_id));
        result.put("updated",
            cursor.getString(cursor.getColumnIndexOrThrow("updated")));
        for (int i = 1; i < cursor.getColumnCount(); i++) {
          String key = cursor.getColumnName(i);
          result.put(key, cursor.getString(i));
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Returns true if any listed key differs: two non-null values are compared with equals, and
   * exactly one null counts as a change. A key absent from values reads as null, so a stored
   * author of "x" with no author supplied counts as changed, and a new value that is not a String
   * never equals the stored text.
   */
  private static boolean hasChangedFields(Map<String, String> old_fields, ContentValues values, List<String> keys) {
    boolean result = false;
    for (String key : keys) {
      Object old_value = old_fields.get(key);
      Object new_value = values.get(key);
      if (old_value != null && new_value != null ? (!old_value.equals(new_value)) : (old_value != new_value))
        result = true;
    }
    return result;
  }

  /**
   * For a single-row URI the id from path segment 1 is prefixed to the caller's where, and the
   * case falls through to the list case to pick the table; e.g. channels/5 with where title=?
   * becomes _id=5 AND (title=?). The given URI is notified even when no row changed.
   */
  @Override
  public final int updateRows(Uri uri, ContentValues values, String where, String[] whereArgs)
  {
    SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    String table;
    switch (uriMatcher.match(uri))
    {
      case 2:
        where = "_id=" + (String)uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
      case 1:
        table = "rssfeed_channel";
        break;
      case 4:
        where = "_id=" + (String)uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
      case 3:
        table = "rssfeed_entry";
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    int result = db.update(table, values, where, whereArgs);
    notifyChange(uri);
    return result;
  }

  /**
   * Builds the table and where clause exactly as updateRows does, deletes, and notifies the given
   * URI whatever the row count.
   */
  @Override
  public final int deleteRows(Uri uri, String where, String[] whereArgs)
  {
    SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    String table;
    switch (uriMatcher.match(uri))
    {
      case 2:
        where = "_id=" + (String)uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
      case 1:
        table = "rssfeed_channel";
        break;
      case 4:
        where = "_id=" + (String)uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
      case 3:
        table = "rssfeed_entry";
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    int result = db.delete(table, where, whereArgs);
    notifyChange(uri);
    return result;
  }

  /**
   * Builds the helper once and reuses it; constructing it also sets thumbnailDir and trims old
   * entries, so the first call opens the database and may delete rows.
   */
  @Override
  public final SQLiteOpenHelper getDatabaseHelper(Context context)
  {
    if (this.dbHelper == null) {
      this.dbHelper = new DatabaseHelper(context);
    }
    return this.dbHelper;
  }

  @Override
  public final Uri insertRow(Uri uri, ContentValues values)
  {
    Uri result = null;
    // has_date is a control flag, not a column: absent means true, and it decides whether pubdate
    // takes part in the fallback entry match. It is stripped from the copy that gets written.
    Boolean has_date = values.getAsBoolean("has_date");
    if (has_date == null) {
      has_date = Boolean.valueOf(true);
    }
    ContentValues initialValues;
    if (values != null) {
      initialValues = new ContentValues(values);
    } else {
      initialValues = new ContentValues();
    }
    if (initialValues.containsKey("has_date")) {
      initialValues.remove("has_date");
    }
    int match = uriMatcher.match(uri);
    SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    switch (match)
    {
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
      // Missing title, link and last_update get defaults so the duplicate check and the insert
      // always have values to bind.
      case 1:
        if (!initialValues.containsKey("title"))
          initialValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
        if (!initialValues.containsKey("link"))
          initialValues.put("link", "");
        if (!initialValues.containsKey("last_update")) {
          initialValues.put("last_update", "");
        }
        String title = (String)initialValues.get("title");
        String link = (String)initialValues.get("link");
        // A channel whose title and link both match is reused: its URI is returned with no write
        // and no notification. title and link are each UNIQUE, so a channel matching only one of
        // them makes insert return -1 and raises IllegalStateException.
        Long existing = findChannelId(db, title, link);
        if (existing == null)
        {
          long rowId = db.insert("rssfeed_channel", "title", initialValues);
          if (rowId < 0L) {
            throw new IllegalStateException("could not insert content values: " + initialValues);
          }
          Uri channelUri = ContentUris.withAppendedId(RSSFeedContract.ChannelUris.CONTENT_URI, rowId);
          assert (channelUri != null);
          notifyChange(channelUri);
          result = channelUri;
        }
        else
        {
          result = ContentUris.withAppendedId(RSSFeedContract.ChannelUris.CONTENT_URI, existing);
        }
        break;
      // Every column except author and _data gets a default here: channel_id 0, pubdate the
      // current time from TimeUtils.now(), and last_update the current time when absent or empty.
      case 3:
        Boolean update_thumb;
        if (!initialValues.containsKey("channel_id")) {
          initialValues.put("channel_id", Integer.valueOf(0));
        }
        if (!initialValues.containsKey("title"))
          initialValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
        if (!initialValues.containsKey("description"))
          initialValues.put("description", "");
        if (!initialValues.containsKey("summary"))
          initialValues.put("summary", "");
        if (!initialValues.containsKey("content"))
          initialValues.put("content", "");
        if (!initialValues.containsKey("link"))
          initialValues.put("link", "");
        if (!initialValues.containsKey("pubdate")) {
          initialValues.put("pubdate", TimeUtils.now());
        }
        if (!initialValues.containsKey("updated")) {
          initialValues.put("updated", "");
        }
        if (!initialValues.containsKey("thumb"))
          initialValues.put("thumb", "");
        if (!initialValues.containsKey("has_been_read"))
          initialValues.put("has_been_read", Boolean.valueOf(false));
        // Computed after the defaults, so it is true only when the caller supplied a non-empty
        // updated value; for an existing entry it forces a rewrite.
        update_thumb = (!initialValues.get("updated").equals(""));
        if (!initialValues.containsKey("media_link")) {
          initialValues.put("media_link", "");
        }
        if (!initialValues.containsKey("guid")) {
          initialValues.put("guid", "");
        }
        if (!initialValues.containsKey("last_update") || initialValues.get("last_update").equals("")) {
          initialValues.put("last_update", TimeUtils.now());
        }
        Long channel_id = initialValues.getAsLong("channel_id");
        String entry_title = (String)initialValues.get("title");
        String entry_guid = (String)initialValues.get("guid");
        String entry_thumb = (String)initialValues.get("thumb");
        // Duplicate lookup: first by guid within the channel (and with the same title), then by
        // title and thumb, with pubdate included only when has_date is true.
        Map<String, String> old_entry = findEntryByGuid(db, channel_id, entry_guid, entry_title);
        if (old_entry == null) {
          String title_pubdate = has_date ? (String)initialValues.get("pubdate") : null;
          old_entry = findEntryByTitleAndThumb(db, channel_id, entry_title, title_pubdate, entry_thumb);
        }
        if (old_entry == null) {
          try {
            // The row is inserted before the thumbnail path is built because the file name needs
            // its id: rowId 42 gives thumb_42.bmp in thumbnailDir, which the second write stores
            // in _data, creating the directory if needed. An entry without a thumb gets an empty
            // _data.
            long rowId = db.insert("rssfeed_entry", "title", initialValues);
            if (rowId < 0L) {
              throw new IllegalStateException("could not insert content values: " + initialValues);
            }
            Uri rowUri = result = ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, rowId);

            if (entry_thumb != null && !entry_thumb.equals(""))
            {
              if (!thumbnailDir.exists()) {
                thumbnailDir.mkdirs();
              }
              File thumbFile = new File(thumbnailDir, "thumb_" + rowId + ".bmp");
              initialValues.put("_data", thumbFile.getPath());
            } else {
              initialValues.put("_data", "");
            }
            db.update("rssfeed_entry", initialValues, "_id=?", new String[]{String.valueOf(rowId)});
            assert (rowUri != null);
            notifyChange(rowUri);
          } catch(Exception e) {
            e.getMessage();
          }
        } else {
          // With update_thumb the existing row is overwritten unconditionally, but observers are
          // notified only when the stored updated text differs from the new one; a stored null
          // counts as different.
          String old_id_str = old_entry.get("_id");
          Long id_val = (old_id_str != null) ? Long.parseLong(old_id_str) : null;
          if (update_thumb && id_val != null) {
            String old_updated = (String)old_entry.get("updated");
            String new_updated = (String)initialValues.get("updated");
            result = ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, id_val);
            db.update("rssfeed_entry", initialValues, "_id=?", new String[]{String.valueOf(id_val)});
            assert (result != null);
            if ((old_updated == null) || !old_updated.equals(new_updated)) {
              notifyChange(result);
            }
          }
          else {
            // only changes to these fields notify observers
            boolean entry_title_changed = hasChangedFields(old_entry, initialValues,
                Arrays.asList("title",
              "pubdate",
              "updated",
              "thumb",
              "media_link"));
            // Without update_thumb the row is rewritten only if a field in either list changed,
            // and the entry URI is returned either way; changes confined to this second list are
            // written without notifying.
            boolean update_needed = entry_title_changed || hasChangedFields(old_entry, initialValues,
                Arrays.asList(
                "description",
                "summary",
                "content",
                "link",
                "author",
                "last_update"));
            if (update_needed) {
              result = ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, id_val);
              db.update("rssfeed_entry", initialValues, "_id=?", new String[]{String.valueOf(id_val)});
              assert (result != null);
              if (entry_title_changed)  {
                notifyChange(result);
              }
            }
            else {
              result = ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, id_val);
            }
          }
        }
        break;
      }
    return result;
  }

  /**
   * entrieslist/# (code 5) is a list of entries, so it shares code 3's dir type.
   */
  @Override
  public String getType(Uri uri)
  {
    String result;
    switch (uriMatcher.match(uri))
    {
      case 1:
        result = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
        break;
      case 2:
        result = "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
        break;
      case 3:
        result = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
        break;
      case 4:
        result = "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
        break;
      case 5:
        result = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    return result;
  }

  /**
   * Only single-entry URIs are accepted; openFileHelper opens the file whose path is in that row's
   * _data column, which insertRow fills with the thumbnail path.
   */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
    throws FileNotFoundException
  {
    if (uriMatcher.match(uri) != 4) {
      throw new IllegalArgumentException("openFile only supported for entry id");
    }
    try {
      return openFileHelper(uri, mode);
    } catch (FileNotFoundException e) {
      throw new FileNotFoundException();
    }
  }

  /**
   * Entry lists sort by pubdate DESC unless the caller gives a sort order. Single-row URIs and
   * entrieslist/# add a where on _id or channel_id taken from path segment 1. The cursor watches
   * the requested URI, so a notifyChange on that URI reaches it.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    String defaultSort = null;
    switch (uriMatcher.match(uri))
    {
      case 1:
        qb.setTables("rssfeed_channel");
        qb.setProjectionMap(channelProjectionMap);
        break;
      case 2:
        qb.setTables("rssfeed_channel");
        qb.appendWhere("_id=" + (String)uri.getPathSegments().get(1));
        break;
      case 3:
        qb.setTables("rssfeed_entry");
        qb.setProjectionMap(entryProjectionMap);
        defaultSort = "pubdate DESC";
        break;
      case 4:
        qb.setTables("rssfeed_entry");
        qb.appendWhere("_id=" + (String)uri.getPathSegments().get(1));
        break;
      case 5:
        qb.setTables("rssfeed_entry");
        qb.appendWhere("channel_id=" + (String)uri.getPathSegments().get(1));
        qb.setProjectionMap(entryProjectionMap);
        defaultSort = "pubdate DESC";
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    String orderBy = TextUtils.isEmpty(sortOrder) ? defaultSort : sortOrder;

    SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  /**
   * Opens rssfeed.db at schema version 4.
   */
  private static final class DatabaseHelper extends SQLiteOpenHelper
  {
    DatabaseHelper(Context context)
    {
      super(context, "rssfeed.db", null, 4);
      // thumbnailDir must be set before trimOldEntries, because getWritableDatabase there can run
      // onUpgrade, whose reset path clears that directory. The internal cache is the fallback when
      // getExternalCacheDir returns null because external storage is unavailable.
      RSSFeedProvider.thumbnailDir = context.getExternalCacheDir();
      if (RSSFeedProvider.thumbnailDir == null) {
        RSSFeedProvider.thumbnailDir = context.getCacheDir();
      }
      trimOldEntries();
    }

    /**
     * Deletes every file directly inside thumbnailDir, not only thumb_ files; if it is not a
     * directory, nothing happens.
     */
    private static void deleteThumbnails()
    {
      if (RSSFeedProvider.thumbnailDir.isDirectory())
      {
        String[] children = RSSFeedProvider.thumbnailDir.list();
        for (int i = 0; i < children.length; i++)
          new File(RSSFeedProvider.thumbnailDir, children[i]).delete();
      }
    }

    // Once a channel has more than 200 entries, keep only the newest 100 and delete the thumbnails of the rest.
    private void trimOldEntries()
    {
      SQLiteDatabase db = getWritableDatabase();

      Cursor cursor = null;
      Cursor cursor2 = db.rawQuery("SELECT * FROM rssfeed_channel", null);
      if ((cursor2 != null) && (cursor2.moveToFirst())) {
        do {
          long channel_id = cursor2.getLong(0);
          // Channels with at most 200 entries are skipped; continue in a do-while jumps to the
          // moveToNext test, so the loop goes on to the next channel.
          long rows = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channel_id, null);
          if (rows <= 200L)
            continue;
          if (cursor != null) cursor.close();
          // LIMIT -1 means no limit in SQLite, so OFFSET 100 selects every entry after the newest
          // 100 by pubdate text; e.g. 250 entries keep 100 and lose 150. Files are deleted before
          // the rows because their paths are stored only in _data.
          cursor = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channel_id + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);

          if (cursor.moveToFirst())
            do {
              int index = cursor.getColumnIndex("_data");
              if (index != -1) {
                String filename = cursor.getString(index);
                File file = new File(filename);
                if (file.exists()) file.delete();
              }
            }
            while (cursor.moveToNext());
          db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channel_id + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
        }
        while (cursor2.moveToNext());
      }
      if (cursor2 != null) cursor2.close();
      if (cursor != null) cursor.close();
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
      db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");

      // _data holds the thumbnail path that openFileHelper reads; entries refer to their channel
      // only through channel_id, with no foreign key.
      db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      assert (newVersion == 4);
      // Versions 1 to 3 are upgraded in place by adding the later columns, e.g. oldVersion 2 adds
      // guid and last_update. Each SQLException is ignored so a column that already exists does
      // not stop the rest, and version 4 returns unchanged.
      if ((newVersion == 4) && (oldVersion > 0) && (oldVersion <= 4)) {
        // falls through so every column added after oldVersion gets created
        switch (oldVersion) {
        case 4:
        default:
          return;
        case 1:
          try {
            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
          }
          catch (SQLException e)
          {
          }
        case 2:
          try {
            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
          }
          catch (SQLException e)
          {
          }
        case 3:
          try {
            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
          }
          catch (SQLException e)
          {
          }
        }

        return;
      }

      // Any other old version drops both tables, clears thumbnailDir because its files belong to
      // the dropped rows, and recreates the schema.
      db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
      db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");

      deleteThumbnails();

      onCreate(db);
    }
  }
}
