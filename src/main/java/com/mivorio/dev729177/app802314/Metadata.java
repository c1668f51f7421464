package com.mivorio.dev729177.app802314;

/**
 * Tags of an asset or remote file for Radio234650's track-info dialog. The tag tasks fill title,
 * artist, album and year; no tag carries description or extraInfo, so they stay null there.
 */
public class Metadata {
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String extraInfo;
}
