package com.mivorio.dev729177.app802314;

/**
 * The soundboards' player: the same player as AudioService, bound with its own start action
 * (soundboard.action.START) and showing its own notification.
 */
public class SoundboardService extends AudioService {
	@Override
	protected int getNotificationId() {
		return R.id.soundboard_playback_notification;
	}
}
