package com.mivorio.dev729177.app802314;

/** How remote tracks reach the player: streamed as they play, or downloaded first. */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
