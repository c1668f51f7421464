/*
 * Shows a list of audio tracks in a RecyclerView and drives their playback, caching, sharing and
 * use as system sounds through bound and started services. onCreate either builds the playlist
 * straight from resource arrays or asks Audio321261_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver installs the result, hands it to the audio service through applyPlaylist
 * and refreshes the adapter. onStart binds the audio and cache services and registers three local
 * broadcast receivers, and onStop unbinds, unregisters and saves an expandable playlist. Context
 * menu groups route to ringtone, notification or alarm setting behind the write-settings and
 * storage permissions, to sharing, to a track info dialog filled by background tasks, and to cache
 * download, delete and playback actions. CacheSyncTask reconciles the cache service's entries with
 * files on disk and with what the audio service is playing.
 */
package com.mivorio.dev729177.app802314;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * row-menu callback, so PlaylistAdapter calls back into onItemClick and onCreateTrackMenu with the
 * row position, which is then used as the track index throughout.
 */
public class Audio321261 extends MivorioActivity implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Constants
     */
    private static final int PERMISSION_REQUEST_SAVE_RINGTONE = 1;
    /**
     * Each save code is used twice: as the requestCode given to ActivityCompat.requestPermissions
     * and as the value kept in permissionRequestType, so onRequestPermissionsResult can pick the
     * RingtoneManager type from the code alone; the three values must stay distinct.
     */
    private static final int PERMISSION_REQUEST_SAVE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SAVE_ALARM = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches it to resume a pending sound request.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * Static, so one instance is shared by every Audio321261 and survives recreation;
     * isParentReachable asks it about reachability with the "material" key.
     */
    private static ActivityState activityState = new ActivityState();

    /**
     * Members
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starts at -1 and onCreate fills it from AppConfig.getAccentColor only while it is still -1;
     * the value is later passed to AppConfig.getAppName to build the fallback share text.
     */
    int configId = -1;

    /**
     * Holds whichever track-info task is running (metadata, asset or stream fetch) so the progress
     * dialog's cancel listener and onDestroy can cancel it; every result path sets it back to
     * null.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * The single background cache check; syncCache cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager:
     * onStart creates and registers only when null, and onStop unregisters and nulls it, so
     * repeated onStart calls never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be shown; set when results arrive, cleared by the
     * dialog's OK button or cancel, and saved so a recreated activity knows it was open.
     */
    boolean showingTrackInfo;
    /**
     * The track info texts live in fields rather than in the dialog so onSaveInstanceState can
     * store them and onPrepareDialog can redraw the dialog after recreation; an empty or null
     * value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, reset to 0 for new info and restored from the
     * bundle so a rotated dialog reopens at the same spot.
     */
    int trackInfoScrollY;
    /**
     * Saved as a parcelable while non-null; on restore a non-null value makes onCreate treat track
     * info as in progress and skip the cached-playlist age limit.
     */
    AudioItem pendingItem; // Item waiting for track info
    /**
     * Holds the html value last reported by onMetadataError with error id -3 or -1; isNewBadHtml
     * compares a live item's URI against it, and when they are equal onPrepareDialog shows empty
     * info instead of fetching again. It is kept across recreation under LAST_BAD7_HTML.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it selects the load/expand path in onCreate, re-checks in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshAdapter or the service connection to start track 0 once both a playlist and the
     * service exist; onCreate sets it false, and each consumer clears it after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset at the end of onPause. On a
     * configuration change that method runs after onPause and before onDestroy, so onDestroy sees
     * true and leaves playback running, while an ordinary pause leaves it false.
     */
    private boolean configChanging;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; only a fresh
     * start reads it, and the first consumer resets it to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu refresh item; null when the menu has not been created yet or when
     * onCreateOptionsMenu removed it because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh progress made while refreshItem was null;
     * onCreateOptionsMenu replays it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists in onCreate and
     * saved in the bundle.
     */
    private boolean needRefresh;

    private int toolbarColor;

    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * Both service references come from the ServiceBinder's serviceRef in the connection callbacks
     * and are null before the first connection; onStop clears cacheService, while audioService
     * stays set until onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Views looked up lazily by setTimeText and showStatusText; onStop clears trackTitleView and
     * seekBar so the next use looks them up again.
     */
    private TextView trackTitleView;
    /**
     * Last status message shown, saved in the bundle and reapplied in onCreate so an error text
     * survives rotation.
     */
    private String statusText;

    /**
     * Pending sound request shared by the permission dialogs and callbacks; -1 in either field
     * means nothing is pending. Every outcome path (grant, deny, cancel, negative button) resets
     * both to -1.
     */
    private int permissionRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast reused by setRepeatMode so repeated taps replace the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private int savedFlagsA = 0xDFFFFFFF;
    private int savedFlagsB = 0xDFFFFFFF;

    /**
     * serviceBound follows the audio connection callbacks, bindRequested is set as soon as
     * bindService is called; onStop unbinds when either is true so a bind still in progress is
     * released too, and cacheBound holds the result of the cache bindService call.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean bindRequested;

    /**
     * Feature switches consulted both when building the row context menu and again when handling a
     * selection; shareVisible alone decides the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;

    /**
     * Visibility phase toggled by the blinkTimer runnable each time it runs.
     */
    private boolean blinkOn;

    /**
     * Created with the activity's looper, so posts from task callbacks run the dialog work on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation from a real pause.
     */
    private int displayRotation = -1;

    /**
     * Asks for storage permission if needed, then sets the track as the requested sound.
     *
     * @param soundType PERMISSION_REQUEST_SAVE_RINGTONE, PERMISSION_REQUEST_SAVE_NOTIFICATION, or PERMISSION_REQUEST_SAVE_ALARM
     * @see Audio321261#onRequestPermissionsResult(int, String[], int[])
     */
    private void requestSoundSetting(final int soundType, int trackIndex) {
        // Stored before any dialog or permission request because those answers arrive later in
        // other callbacks, which read both fields to know what to set and for which track.
        permissionRequestType = soundType;
        pendingTrackIndex = trackIndex;

        // Without storage permission the request is asynchronous and finishes in
        // onRequestPermissionsResult; with it, the sound is set immediately below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // which is -1 for DialogInterface.BUTTON_POSITIVE and -2 for BUTTON_NEGATIVE;
                // showPermissionDialog attaches this one listener to both buttons. OK requests the
                // permission with the stored type as request code, any other button drops the
                // pending request.
                android.content.DialogInterface.OnClickListener onSimple = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio321261.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestType);
                                break;
                            case -2:
                            default:
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or outside touch reaches neither button, so the pending
                // request is also cleared here.
                android.content.DialogInterface.OnCancelListener onCancel = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onSimple, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission has already been granted
            switch (soundType) {
                // pendingTrackIndex was just set from trackIndex, so the track is the one
                // requested; an unknown soundType sets nothing and only clears the state.
                case PERMISSION_REQUEST_SAVE_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SAVE_NOTIFICATION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SAVE_ALARM:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No permission callback will follow on this path, so the pending state is cleared
            // here instead of in onRequestPermissionsResult.
            permissionRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands newPlaylist to the audio service while keeping the service's notion of the current
     * track. When the service has no playlist it takes newPlaylist directly. When it has one that
     * differs from the activity's playlist field, newPlaylist is adopted only if isSamePlaylist
     * accepts it, and its current index is moved to the track the service is actually playing;
     * otherwise the method returns and the service keeps its list. Nothing happens while the
     * service is unbound or newPlaylist is null.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The comparison is with the activity's existing playlist field, so index
                // reconciliation only happens when the service is running a list other than the
                // one this activity last had.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Playlists are incompatible
                        return;
                    }
                    // The service list's own index is trusted only when it is valid and names the
                    // item the service is playing; for example index 2 while the service plays a
                    // different item forces a search of newPlaylist instead.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the appropriate current index for the new playlist
                        // based on what the media player is actually playing
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // Looks the playing item up by item first, then by URI, so a reloaded
                            // playlist with new item objects still finds the track; with nothing
                            // playing the index becomes -1.
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                // The playing track is not in the new
                                // playlist, so compare URIs
                                currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index, such as -1 when the track was not found, leaves
                    // newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // We have a current item, so set current index
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's player state into the new playlist so adapter rows drawn
                // from it show the real playing state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Marks trackIndex current in the activity's playlist and starts playback only when the
     * adapter returns an item for that position and the service is bound; the service receives the
     * index through the TRACK_INDEX extra of its play action. The same intent is used to bind when
     * the service is not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the cached title view makes the next showStatusText look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Runs a chain of guards, each of which toasts and returns: external storage must be
     * MEDIA_MOUNTED, a playlist must exist, trackIndex must be valid, the item must not be a live
     * stream, and a ringtone needs a telephony radio. Only then is SetRingtoneService started with
     * the item, the playlist's folder and the RingtoneManager type; its completion broadcasts
     * arrive at SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        // See if we're set up
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // hasTelephony is false only when the phone type is PHONE_TYPE_NONE, so Wi-Fi only devices
        // are refused a ringtone but may still set notification and alarm sounds.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Save the sound to external storage, then call RingtoneManager to set it as the ringtone
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * Only TYPE_NOTIFICATION, TYPE_RINGTONE and TYPE_ALARM have names; any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lower-cases the literal, giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Brings the list up to date with the playlist field: starts a cache sync, creates the adapter
     * the first time or swaps in the playlist, restores the saved scroll row, then performs at
     * most one pending autoplay. Returns early after the sync when the RecyclerView does not
     * exist.
     */
    private void refreshAdapter() {
        syncCache();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio321261.this, this, playlist, R.layout.audio_list_row_audio321261));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a track already playing from this list is not restarted. The request flags are
            // cleared even when nothing was played, so each request is tried once.
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored mode in the named preferences wins. Because getString falls back to the OFF name,
     * the playlist and service fallbacks below are used only when no preferences object is
     * returned. Enum valueOf throws IllegalArgumentException if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The local starts as SEQUENTIAL, so the null branch is not entered and SEQUENTIAL is returned
     * regardless of the playlist or service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex" for refreshAdapter to restore.
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
     * example with an empty list, and that is stored as 0. commit writes synchronously so the
     * value is on disk before onPause returns.
     */
    private void savePosition() {
        // Save the list position
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the view up on first use and again after it is cleared; a layout without time_current
     * makes this a no-op.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this
     * activity's, which decides whether transport buttons go to the service and whether service
     * broadcasts are handled.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the pending request, then asks the user to allow system settings changes. OK opens
     * the system write-settings screen for this package, and onActivityResult resumes the request
     * through requestSoundSetting once canWriteSettings is true; cancel, any other button or
     * dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(final int soundType, int trackIndex) {
        permissionRequestType = soundType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener onSimple = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this application's
                        // entry rather than a list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        android.content.DialogInterface.OnCancelListener onCancel = new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onSimple, onCancel);
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions grant the right at install time,
     * so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the mode to the service and the playlist if present and persists its name under
     * REPEAT_MODE so getRepeatMode returns it later; a null or empty message skips the toast, as
     * the menu handlers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; back or outside
     * touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                         android.content.DialogInterface.OnClickListener onClickListener,
                                         android.content.DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the path
     * comes from cacheService.getFilePath and only its existence on disk is tested.
     */
    private boolean isCached(String fileName) {
        boolean result = false;
        if (cacheService != null && fileName != null && fileName.length() > 0) {
            File file = new File(cacheService.getFilePath(fileName));
            if (file.exists()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A null value is never new, so a live item without a URI does not start a metadata fetch.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields from the item and a ShoutcastInfo result; a null result or the
     * ShoutcastInfo.empty() instance, compared by reference, gives title and description only.
     * With a result, a non-empty song title is appended after a blank line, e.g. item title
     * "Radio" and song "Tune" give "Radio", two line separators, "Tune", and the status line reads
     * online for any non-zero status.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
        if (result != null && result != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(getString((result.status != 0) ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            builder.append(eol);
            builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_bitrate, result.bitrate));

            trackInfoShoutcast = builder.toString();
            // No other metadata is available for a stream
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Called from the metadata task callback, so the fields that mark a fetch in progress are
     * cleared first and the dialog work is posted to the UI thread handler; the progress dialog is
     * removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        // Switch to UI thread to finish up
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the "Getting info" dialog if still showing
                    removeDialog(PROGRESS_DIALOG_ID);

                    // Now show the track info dialog
                    setTrackInfo(item, info);
                    // New info always opens at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The text is remembered even when no title view exists, so onSaveInstanceState can keep it.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Actions sent to Audio321261_PlaylistManager; the broadcasts below are its replies, all
     * matched by PlaylistManagerReceiver.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev729177.app802314.Audio321261.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev729177.app802314.Audio321261.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev729177.app802314.Audio321261.PlaylistManager.action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev729177.app802314.Audio321261.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev729177.app802314.Audio321261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev729177.app802314.Audio321261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev729177.app802314.Audio321261.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev729177.app802314.Audio321261.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcasts from the audio service, registered in onStart and handled by
     * AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev729177.app802314.broadcast.ERROR";

    /**
     * Builds an empty playlist shell with this activity's name, manual add mode, current shuffle
     * and repeat modes and owner class, publishes it through setCurrentPlaylist, then asks the
     * manager to expand it from the four resource arrays and save the result. The refresh progress
     * stays shown until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio321261_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio321261/" + "playlist_802314_729177_321261";
        expander.addMode = Playlist.AddMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        // The shell reaches the manager through this static setter rather than the intent, so it
        // is set before startService.
        Audio321261_PlaylistManager.setCurrentPlaylist(newPlaylist);
        managerIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321261_track_files);
        managerIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321261_track_titles);
        managerIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321261_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321261_track_types);
        managerIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio321261" + "_playlist.json");
        managerIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);
        showRefreshItem();
    }

    /**
     * Publishes the activity's playlist through the manager's static setter, then starts the save
     * action with the playlist file name.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio321261_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio321261" + "_playlist.json");
        Audio321261_PlaylistManager.setCurrentPlaylist(playlist);

        startService(managerIntent);
    }

    /**
     * If the menu is not built yet the flag stays true and onCreateOptionsMenu expands the item
     * later; otherwise the action view is expanded now and the flag is cleared.
     */
    private void showRefreshItem() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears the deferred request as well, so a menu created afterwards does not show progress for
     * finished work.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The age limit lets the manager accept a saved playlist file no older than maxAgeMillis;
     * onCreate passes 0 while restoring track info.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent managerIntent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio321261_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio321261" + "_playlist.json");
        managerIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(managerIntent);
    }

    /**
     * Builds the "listening to" text for an item. Without a title the URI alone is used; with a
     * title, any of album, artist and year are added in that order inside parentheses, and remote
     * items get their URI appended. For example title "Song", album "Live", year "1999" and no
     * artist give "Song (Live, 1999)". A null item yields the format filled with an empty string.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    message = item.uri;
                }

            } else {
                // Starting ID3 info
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Tack on some ID3 tags
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // End ID3 info

                if (item.isRemote()) {
                    // Tack on the item's URI
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                message = title;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, which is
     * how onContextItemSelected recovers both; nothing is added for an invalid position. Group 6
     * opens track info, and CacheMenu.addEntries appends further entries for the same position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a telephony radio as well as the flag, matching the check
            // in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            CacheMenu.addEntries(menu, position, item, R.string.audio_context_menu_cancel_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio321261_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent is reachable only when the shared activityState reports it for this activity
     * under the "material" key.
     */
    @Override // MivorioActivity
    protected boolean isParentReachable() {
        return activityState.isReachable(this, "material");
    }

    @Override // MivorioActivity
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override // MivorioActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen closes, a granted right resumes the stored request through
     * requestSoundSetting, which then checks storage permission; a refused right drops it. The
     * activity's result code is not consulted, only canWriteSettings.
     */
    @Override // MivorioActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && pendingTrackIndex != -1) {
                    requestSoundSetting(permissionRequestType, pendingTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The play button sends the play action with the playlist's current index, or 0 without a
     * playlist; prev and next go to the service when it is running this playlist, and otherwise
     * only move the local index and redraw the list. The repeat indicator cycles OFF to ONE_TRACK
     * to ALL_TRACKS and back to OFF, announcing each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play button
            if (audioService != null) {
                // The service is given this playlist before the play intent so the track index
                // refers to the right list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                // Kick off playback
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause button
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop button
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev button
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next button
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the track index from onCreateTrackMenu and the group id the action; -1
     * ids belong to other menus and go to super. The sound groups first make sure settings may be
     * written, then pass through requestSoundSetting for storage permission. Unknown groups go to
     * super, every handled group returns true.
     */
    @Override // android.app.Activity
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int triggerGroup = item.getGroupId();

        switch (triggerGroup) {
            case CONTEXT_MENU_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    // Save the sound to external storage, then call RingtoneManager to set it as the ringtone
                    if (canWriteSettings()) {
                        requestSoundSetting(PERMISSION_REQUEST_SAVE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_RINGTONE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
                // Save the sound to external storage, then call RingtoneManager to set it as the notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(PERMISSION_REQUEST_SAVE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_GROUP:
                // Save the sound to external storage, then call RingtoneManager to set it as the alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(PERMISSION_REQUEST_SAVE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_ALARM, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_ITEM:
                if (shareEnabled) {
                    // Share text comes from describeTrack; the app name fallback covers an empty
                    // description.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem gotItem = playlist.getItem(trackIndex);
                        if (gotItem != null) {
                            String statusText = describeTrack(gotItem);
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to, AppConfig.getAppName(this, configId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statusText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem gotItem = playlist.getItem(trackIndex);
                    if (gotItem != null) {
                        gotItem.type.isLiveStream();
                        // The item is parked in pendingItem; showing the progress dialog triggers
                        // onPrepareDialog, which starts the fetch for it.
                        pendingItem = gotItem;
                        showDialog(PROGRESS_DIALOG_ID); // Get info for the item at trackIndex
                    }
                }
                break;
            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem gotItem = playlist.getItem(trackIndex);
                    if (gotItem != null && gotItem.isCacheable() && !gotItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent distinct
                        // from earlier ones, so extras of an older download-then-play request are
                        // not reused; the nested load intent gets its own code as well.
                        int requestId = IdGenerator.next();
                        Playlist runningList = playlist;
                        String title = gotItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY", null, this, SoundboardService.class);
                        serviceIntent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
                        if (runningList != null) {
                            serviceIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", runningList.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX", Audio321261_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", title);
                        }
                        // Adding the playlist load intent allows restart from
                        // a notification after process death
                        Intent playlistLoadIntent = Audio321261_PlaylistManager.createLoadIntent(this,
                                "Audio321261_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                        // PendingIntent.getService can return null; the menu event is still
                        // consumed.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is started directly with the
                        // play intent; otherwise a DOWNLOAD action carrying AUTOPLAY true and the
                        // same PendingIntent is sent so the cache service can start playback
                        // itself.
                        if (cacheService != null) {
                            cacheService.startDownload(gotItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", gotItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem gotItem = playlist.getItem(trackIndex);
                    if (gotItem != null && gotItem.isCacheable() && !gotItem.type.isLiveStream()) {
                        // Plain download: direct call when bound, otherwise a DOWNLOAD intent with
                        // AUTOPLAY false; uncacheable and live items are skipped.
                        if (cacheService != null) {
                            cacheService.download(gotItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", gotItem.uri);
                            intent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; unbound, the selection is consumed
                // without effect.
                if (playlist != null && cacheService != null) {
                    AudioItem gotItem = playlist.getItem(trackIndex);
                    if (gotItem != null) {
                        cacheService.cancelDownload(gotItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track, so selecting another row cannot affect unrelated
                // playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // Restart from the beginning
                // For the service's current track this seeks to 0 and resets stored progress; for
                // any other track only the cache service's stored progress is reset. The list is
                // redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean shouldSetMedia = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        shouldSetMedia = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        shouldSetMedia = true;
                    }
                    if (shouldSetMedia) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                // Deletes the cached file directly when bound, otherwise through the cache
                // service's DELETE action.
                if (playlist != null) {
                    AudioItem gotItem = playlist.getItem(trackIndex);
                    if (gotItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(gotItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", gotItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and status state, reads the autoplay request, then builds
     * or requests the playlist. A non-expandable playlist is built synchronously from the resource
     * arrays and shown at once; an expandable one is loaded or expanded by the playlist manager
     * and arrives through PlaylistManagerReceiver. If the manager is already busy, nothing new is
     * requested and its broadcast is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio321261_activity_title);

        // Set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (configId == -1) {
            configId = AppConfig.getAccentColor(this);
        }

        // Init local data
        boolean getInfo;
        if (savedInstanceState != null) {
            // getInfo records that track info was shown or was being fetched; it later forces a
            // fresh playlist load by giving an age limit of 0.
            getInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = getInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                getInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        } else {
            getInfo = false;
        }

        // See if we need to set up the initial track
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay request is read only on a fresh start; a recreated activity passes -1,
            // so rotating does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(PARAM_AUTOPLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(PARAM_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // Only starts playlist work when the manager is not already loading or expanding, to avoid
        // two concurrent requests for the same file.
        if (!Audio321261_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the playlist is expandable; if not fill with the current one right away
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio321261_track_types, R.array.Audio321261_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Accept a saved playlist up to one day old, unless track info is being restored
                requestPlaylistLoad(!showingTrackInfo && !getInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio321261/" + "playlist_802314_729177_321261";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio321261_track_files,
                        R.array.Audio321261_track_titles, R.array.Audio321261_track_descriptions,
                        R.array.Audio321261_track_types);
                loaded.addMode = Playlist.AddMode.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                // The synchronously built playlist is shown at once; the audio service receives it
                // later in audioConnection.
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a restored activity keeps needRefresh and
            // playlistExpandable from the bundle; a fresh one recomputes them.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio321261_track_types,
                        R.array.Audio321261_track_files);
            }
            if (Audio321261_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad, if one is configured
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private static final int PROGRESS_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;


    /**
     * Both dialogs are created once and reused by showDialog; onPrepareDialog fills the track info
     * view and starts the fetch for the progress dialog. Cancelling the progress dialog cancels a
     * running task and removes the dialog so the next request builds a fresh one.
     */
    @Override // Activity
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case PROGRESS_DIALOG_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was running; with no task,
                        // cancelling only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is promoted to the action bar when shareVisible and removed otherwise. The
     * refresh item is kept only when needRefresh, and a progress request made before the menu
     * existed is replayed here.
     */
    @Override // Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity is really finishing, leaving it running across a
     * configuration change, and cancels any track-info task so its callback does not touch this
     * instance.
     */
    @Override // android.app.Activity
    protected void onDestroy() {
        // Stop media playback if running
        if (audioService != null) {
            if (!configChanging) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items set result to true; the shuffle items leave it false, so they, like unknown
     * items, are offered to super. Repeat items act only when a playlist exists.
     */
    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        String message = null;
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll row first because expanding replaces the playlist and
                // refreshAdapter restores the row afterwards.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                if (audioService != null && audioService.hasTrack()) {
                    // It's running, compose a share intent based on what the service is playing
                    String listenTo = audioService.getNowPlayingText();
                    if (listenTo != null && listenTo.length() > 0 && !listenTo.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, listenTo);
                    } else {
                        message = "";
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item1.uri;
                    }
                } else {
                    // It's stopped. See if we have a choice
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeTrack(currentItem);
                    } else {
                        // If not, do the default intent
                        message = "";
                    }
                }
                // Any empty result, from a stopped service with no current item or an empty
                // description, falls back to the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppConfig.getAppName(this, configId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Playback is stopped when the screen goes to the background, except when the display rotation
     * differs from the one captured in onCreate, which is taken as a rotation. The list row is
     * saved and configChanging reset for the next cycle.
     */
    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                boolean rotateDetected = displayRotation != rotation;
                if (!rotateDetected) {
                    // Not a screen rotation, so stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        savePosition();
        configChanging = false;
    }

    /**
     * The framework calls this each time a managed dialog is shown. For the info dialog it fills
     * or hides five sections from the trackInfo fields; for the progress dialog it starts the
     * fetch matching pendingItem's type, so every showing starts a new task.
     */
    @Override // android.app.Activity
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the track_has_no_title string instead
                    // of hiding the title.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasArtist) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasAlbum) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasYear) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasShoutcast) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasDescription) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the new text is laid out; scrolling immediately
                            // would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // Start up the track info task
            final AudioItem info = pendingItem;
            if (info != null) {
                // Live items use MetadataFetchTask2 unless their URI equals lastBadHtml, in which
                // case the dialog opens with empty info.
                boolean isLive = info.type.isLiveStream();
                if (isLive) {
                    if (isNewBadHtml(info.uri)) {
                        // Start off the metadata fetch
                        pendingItem = info;
                        MetadataFetchTask2.MetadataCallback callback = new MetadataFetchTask2.MetadataCallback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(info, shoutcastInfo);
                            }

                            @Override
                            public void onMetadataError(String html, int errorId) {
                                // Remember html that failed so it isn't fetched again
                                switch (errorId) {
                                    // Only error ids -3 and -1 are remembered; other errors leave
                                    // lastBadHtml as it is, so the same URI is fetched again next
                                    // time.
                                    case -3:
                                    case -1:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        MetadataFetchTask2 fetchTask = new MetadataFetchTask2(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{info.uri});
                    } else {
                        showTrackInfo(info, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = info;
                    // One callback serves both the asset and the remote fetch; a null TrackInfo
                    // still opens the dialog with only title and description.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(PROGRESS_DIALOG_ID);
                            pendingItem = null;

                            // Now show the track info dialog
                            trackInfoTitle = info.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = info.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    // Asset items are opened from the app's assets under the playlist's folder;
                    // for example folder "sounds" and URI "a.mp3" give "sounds/a.mp3", while an
                    // empty or missing folder uses the URI alone.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uriValue = info.uri;
                            String internalAudioPath = playlist != null ? playlist.folder : null;
                            String fullPath = uriValue;
                            if (internalAudioPath != null && !"".equals(internalAudioPath)) {
                                fullPath = internalAudioPath + "/" + uriValue;
                            }
                            AssetFileDescriptor testFD = getAssets().openFd(fullPath);
                            assetTask.execute(new AssetFileDescriptor[]{testFD});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // Switch to UI thread to finish up
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        pendingItem = null;
                                        trackInfoTask = null;

                                        // Now show the track info dialog
                                        trackInfoTitle = info.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = info.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{info.uri});
                    }
                }
            } else {
                // Showing the progress dialog without a pending item, for example after a cancel,
                // removes it and reports that no info could be fetched.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                            Toast.makeText(Audio321261.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching getRepeatMode; the default label shares the OFF
     * branch, so any other value checks the off entry.
     */
    @Override // Activity
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int repeatId;
                switch (rm) {
                    default:
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(repeatId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts only on a granted first result for the three save codes, using the stored
     * pendingTrackIndex; other codes go to super. The pending state is cleared for every code,
     * granted or not.
     */
    @Override // Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case PERMISSION_REQUEST_SAVE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case PERMISSION_REQUEST_SAVE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED triggers a new expansion, SAVED a load accepting a file up to one
     * day old, and any other status does nothing.
     */
    @Override // Activity
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio321261_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to one day old
                requestPlaylistLoad(86400000L);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only during a configuration change, which is how onDestroy and onUserLeaveHint know to
     * leave playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves everything onCreate restores, reading the dialog's live scroll offset first so
     * trackInfoScrollY is current. pendingItem is written only when non-null, so a missing key
     * means no fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save GETTING_TRACK_INFO, if non-null
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once per start with a START action and PLAYER_TYPE 1, binds the
     * cache service, and registers the receivers that onStop removes. The bindService result for
     * the cache is kept in cacheBound so onStop unbinds only a successful bind.
     */
    @Override // android.app.Activity
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev729177.app802314.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        cacheBound = bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);

            // CATEGORY_DEFAULT is added to each filter, so only broadcasts that carry no
            // categories or only that one match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired, in any order since none depends on another. The
     * refresh progress is hidden because the playlist receiver that would hide it is gone.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio321261_PlaylistManager.isSavingOrExpanding(this)) {
            // Only start this if not already saving or expanding
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind that has not connected yet; unbindService must still be
        // called for it, and both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A swatch of -1 is ignored, keeping the previous toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int info) {
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    /**
     * Leaving the app, for example through the home key, stops playback unless a configuration
     * change is in progress.
     */
    @Override // android.app.Activity
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!configChanging) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override // MivorioActivity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect, a running non-empty service playlist that is the same playlist replaces the
     * activity's instance, and an empty or missing one is replaced by the activity's; a different
     * running playlist is left alone. Unlike refreshAdapter, any pending autoplay then plays
     * without checking the service state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceLocalBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceLocalBinder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist runningList = audioService.getPlaylist();
                if (runningList != null && runningList.size() != 0) {
                    // It's currently running, see what playlist's active
                    if (playlist.isSamePlaylist(runningList)) {
                        playlist = runningList;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(runningList);
                        }
                    }
                } else {
                    // Make ours the one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service merges and deletes the older "audio_cache.dat" manifest and
     * selects this activity's own manifest before syncCache runs, so the sync checks entries from
     * the right file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceLocalBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceLocalBinder.serviceRef.get();
            cacheBound = true;

            // Load the cache manifest
            cacheService.requestMergeAndDelete("audio_cache.dat");
            cacheService.selectFile("Audio321261" + "_cache.dat");
            syncCache();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each run shows or hides the time text and flips the phase; nothing changes while the view
     * has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service and reschedules itself after 1000 ms
     * only while the service is playing, so it stops by itself on pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set ringtone completion receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives SetRingtoneService's success and error broadcasts; neither action changes any
         * state here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do, so far
            } else if ("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do, so far
            }
        }
    }

    /**
     * Playlist manager completion receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Installs playlists produced by the manager. LOADED and EXPANDED both apply the stored
         * repeat and shuffle modes, hand the list to the service through applyPlaylist and refresh
         * the adapter; only LOADED saves it again. NOT_LOADED falls back to expanding from
         * resources, and an ERROR_EXPANDING status hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // list with the previous playlist: the new list is pushed to the service only if
                // it had none or was running the old one.
                boolean playAfterLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // We have a playlist, finish setting up
                // Migrate prefs previously read
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio321261_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) { // It actually loaded
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    // Do a save
                    savePlaylist();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) { // Success
                // We have a playlist, finish setting up
                // Migrate prefs previously read
                boolean playAfterLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio321261_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) { // It actually loaded
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshItem();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Audio service completion receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every service broadcast while the service runs another playlist, so rows, seek bar
         * and status only follow this activity's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                intent.getStringExtra("com.mivorio.dev729177.app802314.extra.STATE");
                intent.getIntExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The seek bar follows the broadcast position, defaulting to 0 when the extra
                    // is absent.
                    int position = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Now playing text is not shown here
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String description = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");
                if (description != null) {
                    showStatusText(description);
                }
            }
        }
    }

    /**
     * Starts a new CacheSyncTask in place of a running one, once the cache service is bound.
     */
    private void syncCache() {
        // Does nothing until the cache service is bound; cacheConnection calls it again on
        // connect. A running sync is cancelled first so only the newest one updates the list.
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Task to verify cached files against the actual file cache
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * In the background, walks every playlist item known to the cache service: a downloaded
         * flag without a file on disk, or with storage unusable, is unlocked; a DOWNLOADED state
         * is locked when the file exists and reset to NONE otherwise. With the audio service bound
         * it also retries QUEUED downloads when downloading is allowed, marks stale PLAYING or
         * STREAMING entries STOPPED, and gives the playing item PLAYING, STREAMING or PAUSED. It
         * returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (playlist != null && cacheService != null) {
                boolean isStorageAvailable = NetworkState.canUseCache();
                boolean canDownload = NetworkState.canDownload();

                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service runs another playlist, the empty item stands in so no row
                    // matches as playing.
                    AudioItem serviceItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int maxIndex = playlist.size();
                    // The loop checks isCancelled on each item so a replaced sync stops early.
                    for (int i = 0; i < maxIndex && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String cachedName = item.uri;
                            boolean isPlayingItem = item.isSameAs(serviceItem);
                            // See if it thinks it's cached
                            CacheItem.CacheState curState;
                            if (cacheService.hasEntry(cachedName)) {
                                // Yes, make sure it's there
                                CacheItem entry = cacheService.getCacheItem(cachedName);
                                if (entry.downloaded) {
                                    if (!isStorageAvailable || !isCached(entry.fileName)) {
                                        // No, fix it up
                                        cacheService.setLocked(cachedName, false);
                                        updated = true;
                                    }
                                } else {
                                    if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = isStorageAvailable && isCached(entry.fileName);
                                        if (isDownloaded) {
                                            cacheService.setLocked(cachedName, true);
                                        } else {
                                            // It's gone, catch the state change
                                            cacheService.setStatus(cachedName, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // Check for other work
                                curState = entry.state;
                                // See if it's time to try queued items again
                                if (canDownload && curState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.download(item.uri);
                                        }
                                    }
                                } else if (curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming is stopped unless
                                    // it is the item the service is playing from this playlist.
                                    if (!isPlaying || !isPlayingItem) {
                                        cacheService.setStatus(cachedName, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // See if we're playing and it's playing
                            boolean isPlayingThis = isPlaying && isPlayingItem;

                            if (isPlayingThis) {
                                // See if we're actually playing it
                                if (audioService.isPlaying()) {
                                    // We're playing
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(cachedName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(cachedName, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    // We're paused, check up on the pause state
                                    cacheService.setStatus(cachedName, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Don't have a service, so make sure we get the status right
                    int maxIndex = playlist.size();
                    // Without the audio service only the download flags are reconciled; play
                    // states are left untouched.
                    for (int i = 0; i < maxIndex && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String cachedName = item.uri;

                            // See if it thinks it's cached
                            if (cacheService.hasEntry(cachedName)) {
                                // Yes, make sure it's there
                                CacheItem entry = cacheService.getCacheItem(cachedName);
                                if (entry.downloaded) {
                                    boolean isDownloaded = isStorageAvailable && isCached(entry.fileName);
                                    if (!isDownloaded) {
                                        // No, fix it up
                                        cacheService.setLocked(cachedName, false);
                                        updated = true;
                                    }
                                } else {
                                    if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = isStorageAvailable && isCached(entry.fileName);
                                        if (isDownloaded) {
                                            cacheService.setLocked(cachedName, true);
                                        } else {
                                            // It's gone, catch the state change
                                            cacheService.setStatus(cachedName, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled,
            // which avoids needless rebinding of every row.
            boolean updated = ((Boolean) result).booleanValue();
            if (!isCancelled() && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Audio file cache service completion receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Empty receiver for the audio cache service; onReceive does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; changing a value makes
     * state saved under the old key unreadable.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Launch intent extras: AutoPlayTrack selects the track to start on a fresh launch.
     */
    private static final String PARAM_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String PARAM_FROM_NOTIFICATION = "fromNotification";
    /* custom actions menu items */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    /**
     * Group ids for the row context menu, matched in onContextItemSelected together with the
     * literal groups 6 and 11 to 19 used there; they must not collide with those values.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_ITEM = 4;
}
