package com.mivorio.dev729177.app802314;

import android.app.IntentService;
import android.content.Intent;

/**
 * Makes a track the ringtone, notification sound or alarm sound (AUDIO_ITEM, AUDIO_FOLDER,
 * RINGTONE_TYPE). Only the class is here, so that the soundboards build; its work comes with the
 * ringtone issue.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
