/*
 * Exercises setting a track as the ringtone, notification sound or alarm sound from Audio473382's
 * long-press track menu, together with the SetRingtoneService that does the work. setUp mounts
 * external storage, grants storage write permission and registers a local receiver that records
 * each RINGTONE_SET or ERROR broadcast in answers. Tests open the screen from home, pick a menu
 * entry and answer any dialog or permission request, and Host.runServices() runs after each pick.
 * assertDefault then checks the outcome through RingtoneManager and the MediaStore row. The last
 * test starts the service directly with an intent and checks the ERROR answer.
 */
package com.mivorio.dev729177.app802314;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix shared by SetRingtoneService's action and extra names; the trailing dot lets tests
	 * append the bare name, for example P + "ERROR".
	 */
	private static final String P = "com.mivorio.dev729177.app802314.SetRingtoneService.";
	/**
	 * Remote track used as the key of the cache entry written in alarmSoundFromTheKeptDownload.
	 */
	private static final String CHIME = "http://localhost:8089/audio/chime.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp, in arrival order; actions() reads back the
	 * action of each entry.
	 */
	private final List<Intent> answers = new ArrayList<>();
	private Audio473382 activity;

	@Before
	public void setUp() throws Exception {
		StandInServer.ensureStarted();
		Host.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered with LocalBroadcastManager, so only broadcasts sent through the local manager
		// reach answers.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
	}

	private void open() throws Exception {
		activity = Screens.open(Audio473382.class).get();
		Host.runServices();
	}

	/** Long-presses the row and answers the track menu dialog it opens. */
	private ListView trackMenu(int position) {
		// Lays the list out at a fixed size so the row at position has a view holder before the
		// long click.
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		// The long click is expected to show a platform AlertDialog whose list view holds the menu
		// entries; any other dialog type makes this cast fail.
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private List<String> entries(ListView menu) {
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			entries.add(menu.getAdapter().getItem(i).toString());
		}
		return entries;
	}

	private void pick(ListView menu, int entry) throws Exception {
		// Finds the entry by its text, so tests do not depend on menu order; a missing entry gives
		// -1 and fails the assertion.
		int i = entries(menu).indexOf(app.getString(entry));
		assertTrue(i >= 0);
		// Passes the index as both position and id; no row view is needed, so the view argument is
		// null.
		menu.performItemClick(null, i, i);
		Host.runServices();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clicks the positive button of the latest support AlertDialog, then idles the main looper
		// so work the click posts has run before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The track is copied into the type's shared folder, added with the type's flag and made the default. */
	private void assertDefault(int type, String folder, String flag, byte[] content) throws Exception {
		// Exactly one answer, RINGTONE_SET, must have arrived; an ERROR or a second broadcast
		// fails the list comparison.
		assertEquals(Arrays.asList(P + "RINGTONE_SET"), actions());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The DATA column holds the copied file's path; its parent must be the type's public
			// folder under external storage, for example DIRECTORY_RINGTONES for TYPE_RINGTONE.
			File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
			assertArrayEquals(content, Files.readAllBytes(file.toPath()));
			for (String column : Arrays.asList(MediaStore.Audio.AudioColumns.IS_RINGTONE,
					MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM)) {
				// Each of the three flags must read 1 only for the column named by flag; the
				// column name is used as the failure message.
				assertEquals(column, column.equals(flag), row.getInt(row.getColumnIndexOrThrow(column)) == 1);
			}
		}
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent answer : answers) {
			actions.add(answer.getAction());
		}
		return actions;
	}

	private byte[] asset(String name) throws Exception {
		// Reads the bundled asset straight from the source tree, relative to the working
		// directory.
		return Files.readAllBytes(Paths.get("src/main/assets/Audio473382", name));
	}

	@Test
	public void ringtoneAfterTheWriteSettingsScreen() throws Exception {
		// With WRITE_SETTINGS at MODE_DEFAULT, the test expects the confirmed pick to start
		// ACTION_MANAGE_WRITE_SETTINGS for a result instead of setting the ringtone.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		open();
		pick(trackMenu(0), R.string.audio_context_menu_ringtone);
		confirm();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(50, settings.requestCode);

		// The permission is granted before the result comes back, and the result is
		// RESULT_CANCELED; the ringtone is still expected to be set, so the outcome follows the
		// permission and not the result code.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
		Host.runServices();
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, asset("bell.wav"));
	}

	@Test
	public void notificationSoundFromTheWebAfterTheStorageRationale() throws Exception {
		// Storage permission is denied and the rationale flag is set, so the confirm below answers
		// the rationale dialog, after which a request for WRITE_EXTERNAL_STORAGE is expected.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		open();
		pick(trackMenu(2), R.string.audio_context_menu_notification_sound);
		confirm();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Passes back the request's own code and permission list, so the activity can match the
		// result to its pending request.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		Host.runServices();
		// Track 2 is fetched from the server, so the expected bytes come from the file under
		// stubs/host/data, not from the app's assets.
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Files.readAllBytes(Paths.get("stubs/host/data/audio/chime.wav")));
	}

	@Test
	public void alarmSoundFromTheKeptDownload() throws Exception {
		// Stores click.wav's bytes under the remote track's cache name and records that path,
		// locked, in the screen's cache file.
		File kept = new File(app.getFilesDir(), "audio_cache/chime.wav");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), asset("click.wav"));
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(CHIME, kept.getPath());
		map.setLocked(CHIME, true);
		AudioCacheSaver.write(app, "Audio473382_cache.dat", map);

		open();
		// No confirm is needed here; the alarm set from the remote track must contain click.wav's
		// bytes, which shows the kept file was used instead of a fresh download.
		pick(trackMenu(2), R.string.audio_context_menu_alarm_sound);
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
				MediaStore.Audio.AudioColumns.IS_ALARM, asset("click.wav"));
	}

	@Test
	public void refusalsToastAndSetNothing() throws Exception {
		open();
		// Position 3 is expected to be a live stream, which is refused with a toast naming the
		// ringtone type.
		pick(trackMenu(3), R.string.audio_context_menu_ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());

		ListView menu = trackMenu(0);
		// The phone type is set to none while this menu is open; picking ringtone then shows the
		// wifi toast, and a menu opened afterwards no longer offers the ringtone entry.
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		pick(menu, R.string.audio_context_menu_ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertFalse(entries(trackMenu(0)).contains(activity.getString(R.string.audio_context_menu_ringtone)));

		// With storage removed, the alarm pick is refused with the no-storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(trackMenu(0), R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// None of the three refusals reached the service, so no broadcast was recorded.
		assertEquals(0, answers.size());
	}

	@Test
	public void aTrackThatCannotBeCopiedAnswersErrorWithTheReason() throws Exception {
		// Starts the service directly, without the screen; the item points at a file the server
		// answers with 404, and the extras give the item, the asset folder and the type.
		AudioItem missing = new AudioItem("http://localhost:8089/audio/missing.wav", "Missing", null, AudioItem.Type.REMOTE_FILE);
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", missing)
				.putExtra(P + "AUDIO_FOLDER", "Audio473382").putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		Host.runServices();
		assertEquals(Arrays.asList(P + "ERROR"), actions());
		// The message is unable_to_set_track formatted with the item's title and the HTTP status
		// line.
		assertEquals(app.getString(R.string.unable_to_set_track, "Missing", "HTTP 404 Not Found"),
				answers.get(0).getStringExtra(P + "ERROR_MESSAGE"));
		// Because the copy failed, no default alarm was recorded and the lookup returns null.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
