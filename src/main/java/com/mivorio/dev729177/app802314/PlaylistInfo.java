package com.mivorio.dev729177.app802314;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The descriptive fields that a playlist and its expander share. The managers copy them from the
 * template playlist to the expander, build() copies them into the playlist, and the playlist file
 * keeps them; each of these goes field by field over this class.
 */
class PlaylistInfo {
	public String title;
	public String description;
	public String author;
	public String copyright;
	public String imageUrl;
	public String linkUrl;
	public String artist;
	public String album;
	public String genre;
	public String category;
	public String queue;
	public String appName;
	public String appVersion;
	public String appDomain;
	public String transcodePath;
	public String selectionMode;
	public String selectionFilter;
	public String defaultArtist;
	public String defaultAlbum;
	public String defaultAlbumArtist;
	public String defaultGenre;
	public long lastPlayed;
	public int playCount;

	void copyInfoTo(PlaylistInfo other) {
		try {
			for (Field field : infoFields()) {
				field.set(other, field.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	void writeInfo(JSONObject json) throws JSONException {
		try {
			for (Field field : infoFields()) {
				json.put(field.getName(), field.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	void readInfo(JSONObject json) throws JSONException {
		try {
			for (Field field : infoFields()) {
				if (!json.has(field.getName())) {
					continue;
				}
				if (field.getType() == long.class) {
					field.setLong(this, json.getLong(field.getName()));
				} else if (field.getType() == int.class) {
					field.setInt(this, json.getInt(field.getName()));
				} else {
					field.set(this, json.getString(field.getName()));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Field> infoFields() {
		List<Field> fields = new ArrayList<>();
		for (Field field : PlaylistInfo.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				fields.add(field);
			}
		}
		return fields;
	}
}
