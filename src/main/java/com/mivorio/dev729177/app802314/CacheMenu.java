package com.mivorio.dev729177.app802314;

import android.view.ContextMenu;

/**
 * The track menu's cache entries, groups 11 to 19, which the audio screens handle in
 * onContextItemSelected but never add: they are offered for tracks that can be downloaded. Group 15
 * plays like group 14, so it gets no entry of its own.
 */
final class CacheMenu {
	private CacheMenu() {
	}

	/** Adds the entries for the track at position; group13Title names what the screen's group 13 does. */
	static void addEntries(ContextMenu menu, int position, AudioItem item, int group13Title) {
		if (item == null || !item.isCacheable()) {
			return;
		}
		menu.add(11, position, 0, R.string.audio_context_menu_play_and_cache);
		menu.add(12, position, 0, R.string.audio_context_menu_cache);
		menu.add(13, position, 0, group13Title);
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		menu.add(16, position, 0, R.string.audio_context_menu_pause);
		menu.add(17, position, 0, R.string.audio_context_menu_stop);
		menu.add(18, position, 0, R.string.audio_context_menu_restart);
		menu.add(19, position, 0, R.string.audio_context_menu_remove);
	}
}
