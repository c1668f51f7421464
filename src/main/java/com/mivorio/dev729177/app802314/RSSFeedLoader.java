package com.mivorio.dev729177.app802314;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches an RSS 2.0 or Atom feed, parses it with XmlParsing and stores its channel and entries
 * through RSSFeedProvider, with each entry's thumbnail downloaded into the file the provider names
 * for it. The channel is stored under the feed's address as its link, so it is found again
 * before the next fetch and updated in place.
 */
class RSSFeedLoader {
	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
	private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
	/** RFC 822 dates of RSS 2.0 (with and without the day name) and RFC 3339 dates of Atom. */
	private static final String[] DATE_FORMATS = {
			"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};

	private final ContentResolver resolver;
	private final String errorText;
	/** The stored channel of the feed, or -1 when it was never stored. */
	long channelId = -1;

	RSSFeedLoader(Context context) {
		resolver = context.getContentResolver();
		errorText = context.getString(R.string.rss_feed_error);
	}

	/** Returns null when the feed was fetched and stored, else the message to show. */
	String load(String feedUrl) {
		channelId = findChannel(feedUrl);
		ContentValues channel = new ContentValues();
		List<ContentValues> entries = new ArrayList<ContentValues>();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return errorText + " (" + connection.getResponseCode() + ")";
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(connection.getInputStream(), null);
				parse(parser, channel, entries);
			} finally {
				connection.disconnect();
			}
		} catch (IOException | XmlPullParserException e) {
			return errorText;
		}
		channel.put("link", feedUrl);
		channel.put("last_update", TimeUtils.now());
		if (channelId < 0) {
			channelId = ContentUris.parseId(resolver.insert(RSSFeedContract.ChannelUris.CONTENT_URI, channel));
		} else {
			resolver.update(ContentUris.withAppendedId(RSSFeedContract.ChannelUris.CONTENT_URI, channelId), channel, null, null);
		}
		for (ContentValues entry : entries) {
			entry.put("channel_id", channelId);
			Uri entryUri = resolver.insert(RSSFeedContract.EntryUris.CONTENT_URI, entry);
			if (entryUri != null && entry.getAsString("thumb").length() > 0) {
				downloadThumbnail(entryUri, entry.getAsString("thumb"));
			}
		}
		return null;
	}

	private long findChannel(String feedUrl) {
		Cursor cursor = resolver.query(RSSFeedContract.ChannelUris.CONTENT_URI, new String[]{"_id"},
				"link=?", new String[]{feedUrl}, null);
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/** Reads the channel title and the items (RSS) or entries (Atom) of a feed document. */
	private static void parse(XmlPullParser parser, ContentValues channel, List<ContentValues> entries)
			throws IOException, XmlPullParserException {
		ContentValues entry = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.END_TAG && entry != null
					&& (parser.getName().equals("item") || parser.getName().equals("entry"))) {
				entries.add(finishEntry(entry));
				entry = null;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			String ns = parser.getNamespace();
			if (parser.getDepth() == 1 && !name.equals("rss") && !(name.equals("feed") && ATOM_NS.equals(ns))) {
				throw new XmlPullParserException("not an RSS or Atom feed: " + name);
			}
			if (name.equals("item") || name.equals("entry")) {
				entry = new ContentValues();
			} else if (entry == null) {
				if (name.equals("title")) {
					putFirst(channel, "title", XmlParsing.readText(parser));
				}
			} else if (MEDIA_NS.equals(ns)) {
				if (name.equals("thumbnail") || (name.equals("content")
						&& XmlParsing.getAttribute(parser, "medium").equals("image"))) {
					putFirst(entry, "thumb", XmlParsing.getAttribute(parser, "url"));
				}
			} else if (name.equals("enclosure")) {
				putLink(entry, XmlParsing.getAttribute(parser, "type"), XmlParsing.getAttribute(parser, "url"));
			} else if (name.equals("link") && ATOM_NS.equals(ns)) {
				String rel = XmlParsing.getAttribute(parser, "rel");
				if (rel.equals("enclosure")) {
					putLink(entry, XmlParsing.getAttribute(parser, "type"), XmlParsing.getAttribute(parser, "href"));
				} else if (rel.isEmpty() || rel.equals("alternate")) {
					putFirst(entry, "link", XmlParsing.getAttribute(parser, "href"));
				}
			} else if (CONTENT_NS.equals(ns) && name.equals("encoded")) {
				putFirst(entry, "content", XmlParsing.readText(parser));
			} else {
				String column = entryColumn(name, ATOM_NS.equals(ns));
				if (column != null) {
					putFirst(entry, column, XmlParsing.readText(parser));
				}
			}
		}
	}

	/** The entry column of a text element of an RSS item or Atom entry, or null. */
	private static String entryColumn(String name, boolean atom) {
		switch (name) {
			case "title":
			case "link":
			case "description":
			case "summary":
			case "content":
			case "guid":
			case "updated":
				return name;
			case "id":
				return "guid";
			case "pubDate":
			case "published":
				return "pubdate";
			case "author":
				// An Atom author holds a name element.
				return atom ? null : "author";
			case "name":
			case "creator":
				return "author";
			default:
				return null;
		}
	}

	/** An enclosure: an image becomes the thumbnail, anything else the media link. */
	private static void putLink(ContentValues entry, String type, String url) {
		putFirst(entry, type.startsWith("image/") ? "thumb" : "media_link", url);
	}

	private static void putFirst(ContentValues values, String key, String value) {
		if (!values.containsKey(key) && value.length() > 0) {
			values.put(key, value);
		}
	}

	/**
	 * Dates become RFC 3339 UTC text, which sorts in time order; an Atom entry without published
	 * dates by updated. An entry without a date is matched without one (has_date).
	 */
	private static ContentValues finishEntry(ContentValues entry) {
		if (!entry.containsKey("pubdate") && entry.containsKey("updated")) {
			entry.put("pubdate", entry.getAsString("updated"));
		}
		for (String key : new String[]{"pubdate", "updated"}) {
			if (entry.containsKey(key)) {
				entry.put(key, normalizeDate(entry.getAsString(key)));
			}
		}
		if (!entry.containsKey("pubdate")) {
			entry.put("has_date", false);
		}
		if (!entry.containsKey("thumb")) {
			entry.put("thumb", "");
		}
		return entry;
	}

	private static String normalizeDate(String text) {
		for (String format : DATE_FORMATS) {
			try {
				return TimeUtils.format(new SimpleDateFormat(format, Locale.US).parse(text.trim()));
			} catch (ParseException e) {
				// try the next format
			}
		}
		return text;
	}

	/** Downloads the thumbnail into the entry's _data file, unless it is there already. */
	private void downloadThumbnail(Uri entryUri, String thumbUrl) {
		Cursor cursor = resolver.query(entryUri, new String[]{"_data"}, null, null, null);
		String path;
		try {
			path = cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
		if (path == null || path.isEmpty() || new File(path).exists()) {
			return;
		}
		File file = new File(path);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(thumbUrl).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// The entry shows without a thumbnail; the next load tries again.
			file.delete();
		}
	}
}
