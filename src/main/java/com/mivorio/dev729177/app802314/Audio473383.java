package com.mivorio.dev729177.app802314;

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
import android.support.v4.content.ContextCompat;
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
 * Implements the adapter's click and menu callbacks itself, so the same instance is passed to the
 * PlaylistAdapter both as item listener and as menu listener.
 */
public class Audio473383 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ActivityState parentResolver = new MivorioActivity.ActivityState();
    private static boolean firstRun = true;

    /**
     * Resource id handed to AppConfig.getAppName when share text falls back to the app name; -1 is
     * passed through as it stands.
     */
    int defaultNameResId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Filled in by playerConnection from the binder's serviceRef and cleared in onDestroy; nearly
     * every control checks it for null because clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService = null;
    private AudioCacheService cacheService = null;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value, so a bind the system refused leaves it false and onStart
     * tries again on the next start.
     */
    private boolean cacheBound = false;
    /**
     * Set as soon as a player bind is asked for, so onStart does not bind again while the
     * connection is still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * The playlist on screen. It is replaced by the service's own instance when both describe the
     * same list, and by the manager's latest playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist = null;
    /**
     * Looked up lazily; playTrack and onStop reset it to null so the next setStatusText finds the
     * view afresh.
     */
    private TextView titleView = null;
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    /**
     * True when the track resource arrays need the playlist manager to load or expand them;
     * restored across recreation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable = false;

    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
     * onUserLeaveHint read it to leave playback running across a configuration change.
     */
    private boolean configurationChanging;
    private PlaylistLoader pendingTask = null;
    /**
     * Reconciles cache state once the cache service connects; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask = null;

    /**
     * Overwritten on every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int pendingRequestCode = -1; // request code kept while waiting for the write settings permission
    /**
     * Track position paired with pendingRequestCode; both return to -1 once the request is
     * applied, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set when the first track should start once both a playlist and the service are ready;
     * cleared as soon as it is consumed.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the starting intent's "AutoPlayTrack" extra on a fresh start only; -1
     * means none. When set it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Per-action switches consulted both when building the track context menu and again when one
     * of its entries is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the options menu.
     */
    private boolean shareMenuShown = false;
    /**
     * Flipped by blinkHelper on every run to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeBlinkState = false;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator; null until the
     * menu is built, and null when refresh was removed.
     */
    private MenuItem refreshItem;
    /**
     * True while the track-info dialog is on screen; saved so a recreated activity knows the
     * dialog contents are current.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by the metadata callbacks and read by
     * onPrepareDialog; all of them are saved in onSaveInstanceState and restored in onCreate.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the dialog's description, captured on save and restored by a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Records a progress request made before the refresh item existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean progressStartPending;
    /**
     * Last text given to setStatusText, kept so it can be shown again after recreation.
     */
    private String statusText;
    /**
     * Uri of the last stream whose metadata fetch failed with error -1 or -3; a request for the
     * same uri skips the network. Volatile so a write made from the fetch callback is seen by
     * other threads.
     */
    volatile String lastBadHtml;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, which for an Activity is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * One reused Toast so repeated repeat-mode changes replace the message instead of queuing a
     * new toast each time.
     */
    private Toast toast = null;
    /**
     * Display rotation at onCreate, or -1 if no display was returned; onPause stops playback only
     * when the rotation still matches it.
     */
    private int startRotation = -1;
    private int toolbarColor;
    /**
     * Track whose details are being fetched behind the progress dialog; saved as a Parcelable so
     * the fetch is restarted after recreation.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track details; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask metadataLoader;

    /**
     * Connects to the player service, adopts or seeds its playlist, then starts any auto-play that
     * was waiting for the connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the null check below covers a
            // get() that yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Nothing is reconciled until this screen has a playlist; refreshTrackList runs the
            // pending auto-play once the playlist arrives and the service is set.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle player with no playlist or an empty one receives this screen's playlist,
                // with its auto-play flag set to false.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else
                {
                    // When the player already holds the same list, the screen switches to the
                    // player's instance so current index and state come from one object; a player
                    // on a different list is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs after the playlist sync so playTrack hands the reconciled list to the
                // service. An explicit track index wins; otherwise autoPlayPending starts the
                // first track. Both flags are cleared once used.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, points it at this screen's cache file and launches
     * CacheSyncTask to reconcile its entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The merge request for the shared "audio_cache.dat" is issued before selectFile
            // chooses this activity's own file, and both come before the sync task reads any
            // entry.
            cacheService.requestMergeAndDelete("audio_cache.dat");
            cacheService.selectFile("Audio473383_cache.dat");
            // owner must be set before execute because doInBackground reads every activity field
            // through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio473383.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Each run shows or hides the time label and then flips timeBlinkState; starting from false,
     * the first run hides the label and the second shows it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, then reposts itself every 1000
     * ms only while the service reports playing, so the loop ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 means the service has no position to report; the label then reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else
                { // no position available
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text: the title, then whichever of album, artist and year are present inside
     * parentheses, then the uri for remote tracks, all wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem track)
    {
        String value = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                value = title;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only album "Live" it gives "Song (Live)"; with none of the three it
                // stays "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    value += " (";
                    if (hasAlbum)
                    {
                        value += album;
                        if (hasArtist)
                        {
                            value += ", " + artist;
                        }
                        if (hasYear)
                        {
                            value += ", " + year;
                        }
                    } else
                    {
                        if (hasArtist)
                        {
                            value += artist;
                            if (hasYear)
                            {
                                value += ", " + year;
                            }
                        } else if (hasYear)
                        {
                            value += year;
                        }
                    }
                    value += ")";
                }
                // Remote tracks get their uri appended after one space, so "Song (Live)" becomes
                // "Song (Live) " followed by the uri.
                if (track.isRemote())
                {
                    if (value.length() > 0)
                    {
                        value += " ";
                    }
                    value += track.uri;
                }
            } else
            {
                // An untitled track falls back to its bare uri; with no uri either, the value
                // stays empty.
                String source = track.uri;
                if (source != null && source.length() > 0)
                {
                    value = track.uri;
                }
            }
        }
        // Always wrapped, so a null track still yields listening_to formatted with an empty
        // string.
        value = getString(R.string.listening_to, value);
        return value;
    }

    /**
     * Second step of setting a sound: with storage permission already granted it applies the sound
     * at once; otherwise it asks for it, showing a rationale dialog first when the system
     * recommends one. The code 1, 2 or 3 doubles as the permission request code so
     * onRequestPermissionsResult can map the answer back.
     */
    private void requestSoundSetting(final int requestCode, final int position)
    {
        // Parked in fields because the permission answer arrives in a separate callback.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was just set from requestCode, so the
                                        // permission callback receives the same 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio473383.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale abandons the
                                        // parked request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else
        {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
            // code does nothing.
            switch (requestCode)
            {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct path since no later callback will consume them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the allowed age
     * in milliseconds; PlaylistManagerReceiver listens for the LOADED and NOT_LOADED broadcasts
     * under the same action prefix.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent playlistItem = new Intent("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.action.LOAD",
                null, this, Audio473383_PlaylistManager.class);
        playlistItem.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473383_playlist.json");
        playlistItem.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistItem);
    }

    /**
     * Callback target for stream metadata: clears the fetch state, then on the handler removes the
     * progress dialog, fills the dialog fields and shows the track-info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
    {
        metadataLoader = null;
        pendingItem = null;
        if (handler != null)
        {
            // Posted so the dialog work happens on the handler's thread, wherever the callback
            // itself ran.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast = "";
                    // The empty placeholder is compared by reference; only real info adds the
                    // stream's song title and a status block.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Tune" becomes "Radio", two
                        // line separators, then "Tune"; an empty song title leaves just "Radio".
                        trackTitle = info.getSongTitle().length() > 0 ? audioItem.title + separator + separator +
                                info.getSongTitle() : audioItem.title;
                        // Status block lines: online or offline by status != 0, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // separated by the line separator.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                    {
                        trackTitle = audioItem.title;
                    }
                    trackShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so values left over from an
                    // earlier track are cleared.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, persists its name under
     * REPEAT_MODE where getRepeatMode reads it back, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", 0);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes to disk before returning, so the stored mode survives even if the
                // process ends right after.
                editor.commit();
            }
        }
        // Null or empty messages, as passed from the options menu, show no toast.
        if (message != null && message.length() > 0)
        {
            // The toast is created once and reused so each change replaces the previous text.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last one whose fetch failed; a null uri
     * counts as not new.
     */
    private boolean isDifferentFromLastHtml(String source)
    {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument; a
     * back-key dismissal goes to cancelListener instead.
     */
    private void showChoiceDialog(final String message,
                                  final DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Keeps the text in statusText for instance state, then shows it in the title view when that
     * view exists.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * First step of setting a sound where write-settings access is checked: explains the need and,
     * on OK, opens the system screen for this package with request code 50. onActivityResult then
     * resumes through requestSoundSetting with the parked code and position.
     */
    private void requestWriteSettings(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only reached when canWriteSettings is false, which happens only on API
                        // 23 and above where this settings action exists.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the parked request so a later activity result does not
                        // apply it.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Hands newPlaylist to the player service, first carrying over the service's current track
     * when the service holds the same list under another object. If the service is on a different
     * list it returns without touching the service; if the service has no playlist it simply
     * receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Reconciliation runs only when the service's list is not a match for the screen's
                // playlist field.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept only if it still points at the item the
                    // service is playing; otherwise that item is searched in newPlaylist, first as
                    // an item and then by its uri.
                    int listIndex = servicePlaylist.getCurrentIndex();
                    if (listIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(listIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null)
                        {
                            listIndex = newPlaylist.indexOf(trackItem);
                            if (listIndex == -1)
                            {
                                listIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else
                        {
                            listIndex = -1;
                        }
                    }
                    // Example: service index 3 holds X but the service is playing Y; Y is found at
                    // 5 in newPlaylist, so index 5 is set. If Y is absent, -1 is not a valid index
                    // and the current index is left as it was.
                    if (newPlaylist.isValidIndex(listIndex))
                    {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // Copies the service's player state onto the new list before handing it over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Moves the local cursor, then asks the service to play that position. Beyond the cursor
     * change nothing happens unless the service is connected and the adapter has an item at that
     * position.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The item is taken from the adapter, so the adapter must already hold this playlist for
        // the position to match.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                // The service gets the screen's playlist before the play intent, so TRACK_INDEX
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent playItem = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playItem.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", position);
                startService(playItem);
                // Dropped so the next status update looks the view up again.
                titleView = null;
                // Binds when the connection flag is down, with BIND_AUTO_CREATE so the service is
                // created if needed.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(playItem, playerConnection, android.content.Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and a phone radio for ringtones; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type)
    {
        String diskState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(diskState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else
                    {
                        // Ringtones need telephony; notification and alarm sounds do not.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else
                        {
                            final Context context = Audio473383.this;
                            final Intent getRingtoneItem = new Intent(context, SetRingtoneService.class);
                            getRingtoneItem.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM", audioItem);
                            getRingtoneItem.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            getRingtoneItem.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(getRingtoneItem);
                        }
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for anything else; every caller in this class passes one of the three.
     */
    private String soundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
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
     * Lower-cases the activity type, giving "soundboard_event".
     */
    private static String getAnalyticsEvent()
    {
        final String activityType = "Soundboard";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. An empty
     * playlist carrying this screen's name, modes and owner class is published as the latest
     * playlist, the EXPAND request carries the resource ids and file name, and the refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        final Intent playlistItem = new Intent("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio473383_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio473383/playlist_802314_729177_473383";
        builder.addMode = Playlist.AddMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = Audio473383.this.getClass().getName();
        final Playlist emptyPlaylist = builder.build();
        // Published before the EXPAND request is sent.
        Audio473383_PlaylistManager.setLatestPlaylist(emptyPlaylist);
        playlistItem.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473383_track_files);
        playlistItem.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473383_track_titles);
        playlistItem.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473383_track_descriptions);
        playlistItem.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473383_track_types);
        playlistItem.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473383_playlist.json");
        // The PLAYLIST_EXPANDED handler, unlike the PLAYLIST_LOADED one, does not call
        // savePlaylist itself.
        playlistItem.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistItem);
        updateProgressAction();
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter on first use and swapping its
     * playlist afterwards, restores the saved scroll position, then runs any pending auto-play.
     */
    private void refreshTrackList()
    {
        if (trackList == null)
        {
            return;
        }
        if (trackList.getAdapter() == null)
        {
            PlaylistAdapter.TrackMenuListener menuListener = Audio473383.this;
            PlaylistAdapter trackAdapter = new PlaylistAdapter(this, this, menuListener, playlist, R.layout.audio_list_row_audio473383);
            trackList.setAdapter(trackAdapter);
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the row saved by saveListIndex in this activity's private preferences; 0 when
        // nothing was saved.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int top = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(top);
            }
        }
        // Auto-play needs both a playlist and the service; otherwise the flags stay set for the
        // service connection callback.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another list. Paused on this list leaves it alone, yet the
                // flags are still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode name persisted by setRepeatMode, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode storedValue = null;
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", 0);
        if (preferences != null)
        {
            String text = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            storedValue = Playlist.RepeatMode.valueOf(text);
        }
        // The fallback chain runs only when no preferences object was returned.
        if (storedValue == null)
        {
            if (playlist != null)
            {
                storedValue = playlist.repeatMode;
            } else if (audioService != null)
            {
                storedValue = audioService.getRepeatMode();
            } else
            {
                storedValue = Playlist.RepeatMode.OFF;
            }
        }
        return storedValue;
    }

    /**
     * Starts at SEQUENTIAL; the playlist, service and default fallbacks below apply only when that
     * starting value is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode storedValue = Playlist.ShuffleMode.SEQUENTIAL;
        if (storedValue == null)
        {
            if (playlist != null)
            {
                storedValue = playlist.shuffleMode;
            } else if (audioService != null)
            {
                storedValue = audioService.getShuffleMode();
            } else
            {
                storedValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return storedValue;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, under listIndex so
     * refreshTrackList can scroll back after the list is rebuilt.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            final int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1, returned for example while the list is empty.
            final int index = firstVisibleItem != RecyclerView.NO_POSITION ? firstVisibleItem : 0;
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the player service holds the same list as this screen; a null service or playlist
     * gives false.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Assumes telephony when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
     * without a phone radio, which hides the ringtone entry and blocks setting one.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Expands the refresh action view as a progress indicator, or remembers the request when the
     * menu has not been built yet.
     */
    private void updateProgressAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else
        {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the indicator and drops any request still waiting for the menu.
     */
    private void stopProgressAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Publishes the current playlist as the manager's latest and asks the manager to save it to
     * the playlist file.
     */
    private void savePlaylist()
    {
        final Intent playlistItem = new Intent("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.action.SAVE",
                null, Audio473383.this, Audio473383_PlaylistManager.class);
        playlistItem.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473383_playlist.json");
        Audio473383_PlaylistManager.setLatestPlaylist(playlist);
        startService(playlistItem);
    }

    /**
     * Row taps start the tapped track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;
        playTrack(position);
        Audio473383.getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back; groups 1 to 4 follow the allow switches,
     * track info (6) is always added, and CacheMenu adds the cache entries.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // No entries for a missing playlist or an out-of-range row.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both its switch and a phone radio.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        CacheMenu.addEntries(menu, position, audioItem, R.string.audio_context_menu_delete_cached_file);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio473383_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static resolver with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        final boolean useToolbar = true;
        return useToolbar;
    }

    /**
     * Request 50 comes from the write-settings screen opened by requestWriteSettings. If access is
     * now granted and a request is parked, it moves on to the storage permission step; otherwise
     * the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestSoundSetting(pendingRequestCode, pendingTrackIndex);
                    }
                } else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop go to the service; previous and next use the service
     * only when it plays this list, otherwise they move the local cursor and redraw. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Hands over this list before the play intent so its current index, or 0
                    // without a playlist, becomes TRACK_INDEX.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    final Intent playItem = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    final int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    playItem.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", position);
                    playItem.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
                    startService(playItem);
                    Audio473383.getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent pauseItem = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseItem);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent stopItem = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopItem);
                }
            } else if (id == R.id.prev)
            {
                // Delegates to the service only when it is playing this list; otherwise only the
                // local cursor moves and the service's list stays as it is.
                if (isPlayingThisPlaylist())
                {
                    final Intent prevItem = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevItem);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent nextItem = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextItem);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle)
            {
                String status;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    status = getString(R.string.audio_shuffle_is_on);
                } else
                {
                    status = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat)
            {
                String status = "";
                final Playlist.RepeatMode previousMode = getRepeatMode();
                // Example: from OFF a tap sets ONE_TRACK and toasts repeating_current_song; from
                // ALL_TRACKS it returns to OFF.
                switch (previousMode)
                {
                    case OFF:
                        status = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                        break;
                    case ONE_TRACK:
                        status = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                        break;
                    case ALL_TRACKS:
                        status = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, status);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices: the item id is the row position and the group id the
     * action, as set up in onCreateTrackMenu and CacheMenu. Group 6 shows track info; an id of -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        final int position = item.getItemId();
        if (position != -1)
        {
            final int groupId = item.getGroupId();
            // Group 6 is handled in the else branch below; every other group goes through the
            // switch.
            if (groupId != 6) switch (groupId)
            {
                case 1: // set as ringtone
                    if (ringtoneAllowed)
                    {
                        // Write-settings access is checked first; without it requestWriteSettings
                        // parks the code and position and resumes through onActivityResult.
                        if (canWriteSettings())
                        {
                            requestSoundSetting(1, position);
                        } else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    // Reported as handled even when the switch is off, so the choice is not passed
                    // on.
                    result = true;
                    break;
                case 2: // set as notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSetting(2, position);
                        } else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3: // set as alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSetting(3, position);
                        } else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    result = true;
                    break;
                case 4: // share track
                    if (shareAllowed)
                    {
                        Intent sharingItem = null;
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String body = buildTrackLabel(audioItem);
                                if (body.length() == 0)
                                {
                                    body = getString(R.string.listening_to, AppConfig.getAppName(this, defaultNameResId));
                                }
                                sharingItem = new Intent(android.content.Intent.ACTION_SEND);
                                sharingItem.setType("text/plain");
                                sharingItem.putExtra(android.content.Intent.EXTRA_TEXT, body);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingItem != null)
                        {
                            Audio473383.this.startActivity(sharingItem);
                        }
                    }
                    result = true;
                    break;
                case 14: // play track
                case 15:
                    playTrack(position);
                    Audio473383.getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16: // pause track
                    // Pause and stop act only on the row the service is currently on, and only
                    // when the service holds this list.
                    if (audioService != null && this.playlist != null)
                    {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (this.playlist.isCurrentIndex(position))
                            {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                final Intent pauseItem = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pauseItem);
                            }
                        }
                    }
                    result = true;
                    break;
                case 17: // stop track
                    if (audioService != null && this.playlist != null)
                    {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (this.playlist.isCurrentIndex(position))
                            {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                final Intent stopItem = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stopItem);
                            }
                        }
                    }
                    result = true;
                    break;
                case 19: // delete track from cache service
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Without a bound cache service the delete is sent as a DELETE intent
                            // to AudioCacheService instead.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else
                            {
                                Intent deleting = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleting.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                startService(deleting);
                            }
                        }
                    }
                    result = true;
                    break;
                case 18: // reset playback position
                    if (audioService != null && this.playlist != null)
                    {
                        // The current row of this list is also rewound in the player; any other
                        // row only has its saved progress set to 0, which needs the cache service.
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            result = true;
                        } else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            result = true;
                        }
                        // Redraws so the rows reflect the reset progress.
                        if (result)
                        {
                            final RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 13: // delete cached file
                    if (cacheService != null && this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                case 11: // download and play
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded; other items are ignored
                        // without a message.
                        if (audioItem != null && audioItem.isCacheable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // Distinct request codes from IdGenerator keep the play and reload
                                // PendingIntents from being matched with earlier ones built from
                                // equal intents.
                                int id = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String trackTitle = audioItem.title;
                                // The play intent carries track index, player type, playlist id,
                                // manager action prefix and title, plus a PendingIntent that
                                // reloads the playlist file.
                                final Intent playItem = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY",
                                        null, Audio473383.this, SoundboardService.class);
                                playItem.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", position);
                                playItem.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
                                if (playlist != null)
                                {
                                    playItem.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", playlist.id);
                                }
                                playItem.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX", Audio473383_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty())
                                {
                                    playItem.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", trackTitle);
                                }
                                final Intent loadPlaylistItem = Audio473383_PlaylistManager.createLoadIntent(Audio473383.this, "Audio473383_playlist.json");
                                final PendingIntent loadPlaylist = PendingIntent.getService(Audio473383.this, IdGenerator.next(), loadPlaylistItem, 0);
                                playItem.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                                // Handed to the cache service with autoPlay true, either by a
                                // direct call or inside a DOWNLOAD intent when the service is not
                                // bound.
                                final PendingIntent autoPlayItem = PendingIntent.getService(Audio473383.this, id, playItem, 0);
                                if (autoPlayItem != null)
                                {
                                    if (cacheService != null)
                                    {
                                        boolean replace = false;
                                        boolean autoPlay = true;
                                        cacheService.startDownload(audioItem.uri, replace, autoPlay, autoPlayItem);
                                    } else
                                    {
                                        final Intent downloadItem = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD",
                                                null, Audio473383.this.getApplicationContext(), AudioCacheService.class);
                                        downloadItem.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                        downloadItem.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", true);
                                        downloadItem.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", autoPlayItem);
                                        startService(downloadItem);
                                    }
                                    Audio473383.getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else
                                {
                                    Toast.makeText(Audio473383.this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 12: // download into the cache
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // The bound service is used directly; otherwise a DOWNLOAD intent with
                            // AUTOPLAY false is sent to AudioCacheService.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            } else
                            {
                                Intent caching = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                caching.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                caching.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
                                startService(caching);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
            else
            { // show track info
                // Parks the item and shows the progress dialog; onPrepareDialog for dialog 3 then
                // starts the fetch for pendingItem.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                result = true;
            }
        } else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the list, restores dialog and progress state, reads a one-time auto-play request,
     * then obtains the playlist: through the manager when expandable, from resource arrays
     * otherwise, or not at all when the manager is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio473383_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch in progress at save time is restarted, and its presence makes the load below
            // use age 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // Read only on a fresh start so recreation after rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle this screen starts the load itself; otherwise it only mirrors
        // the manager's progress.
        if (!Audio473383_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio473383_track_types,
                    R.array.Audio473383_track_files);
            if (playlistExpandable)
            { // Load playlist in background
                refreshNeeded = true;
                // Age 0 when a track-info dialog is shown or being fetched, else 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, one day.
                long maxAge = showingTrackInfo || showTrackInfo ? 0l : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else
            { // Build playlist from static list
                // Static case: the list is built synchronously from the four resource arrays and
                // shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio473383/playlist_802314_729177_473383";
                final Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio473383_track_files,
                        R.array.Audio473383_track_titles,
                        R.array.Audio473383_track_descriptions,
                        R.array.Audio473383_track_types);
                trackBuilder.addMode = Playlist.AddMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = Audio473383.this.getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else
        { // We're loading the playlist now
            // After recreation playlistExpandable was restored from the bundle, so it is
            // recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio473383_track_types,
                        R.array.Audio473383_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Restarts the spinner for an expansion still running in the manager.
            if (Audio473383_PlaylistManager.isExpanding(this))
            { // update progress
                updateProgressAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final Context context = Audio473383.this;
        final LinearLayout adLayoutView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(context, adLayoutView);

        final WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation is the reference onPause compares against.
        final Display display = windowService.getDefaultDisplay();
        if (display != null)
        {
            startRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate fetch progress. The
     * managed-dialog mechanism creates each id once and calls onPrepareDialog on every show;
     * removeDialog discards one so the next showDialog creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2: // track info
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated and kept in trackInfoView so onPrepareDialog and onSaveInstanceState
                // can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK or cancel ends the showing state so it is not saved for
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = alert.create();
                break;
            case 3: // progress while fetching track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // Cancelling interrupts the fetch task and drops pendingItem, so it is not
                        // saved for a restart.
                        if (metadataLoader != null)
                        {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps share only when shareMenuShown and refresh only when refreshNeeded; refresh also picks
     * up a progress request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuShown)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            // Now that the item exists, a deferred spinner can start.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                updateProgressAction();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        final boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final Context context = Audio473383.this;
        final LinearLayout adLayoutView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(context, adLayoutView);
    }

    /**
     * Stops playback when the activity really goes away, not during a configuration change, and
     * cancels any metadata fetch.
     */
    @Override
    protected void onDestroy()
    {
        if (audioService != null && !configurationChanging)
        {
            if (audioService.isPlaying())
            {
                final Intent stopItem = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopItem);
            }
        }
        if (metadataLoader != null)
        {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Repeat items need a playlist and change the mode without a toast;
     * share builds text from the service's now-playing text or the local current track; refresh
     * saves the scroll position and re-expands the playlist. Unhandled ids fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        boolean result = false;
        Playlist.RepeatMode mode;
        switch (id)
        {
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent stopItem = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopItem);
                }
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.share:
                String sourceText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String sourceTextFirstPart = audioService.getNowPlayingText();
                    // The service's text counts only when non-empty and not the no_track
                    // placeholder.
                    if (sourceTextFirstPart != null && sourceTextFirstPart.length() > 0 &&
                            !sourceTextFirstPart.equals(getString(R.string.no_track)))
                    {
                        sourceText = getString(R.string.listening_to, sourceTextFirstPart);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    // Remote tracks append their uri after a space, as buildTrackLabel does.
                    if (current != null && current.isRemote())
                    {
                        if (sourceText.length() > 0)
                        {
                            sourceText += " ";
                        }
                        sourceText += current.uri;
                    }
                } else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        sourceText = this.buildTrackLabel(audioItem);
                    }
                }
                // Fallback text is listening_to with the app name.
                if (sourceText.length() == 0)
                {
                    sourceText = getString(R.string.listening_to, AppConfig.getAppName(this, defaultNameResId));
                }
                final Intent sharingItem = new Intent(android.content.Intent.ACTION_SEND);
                sharingItem.setType("text/plain");
                sharingItem.putExtra(android.content.Intent.EXTRA_TEXT, sourceText);
                Audio473383.this.startActivity(sharingItem);
                result = true;
                break;
            case R.id.refresh:
                // Saved before expansion so refreshTrackList can return to the same rows.
                saveListIndex();
                expandPlaylist();
                Audio473383.getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Stops playback when leaving with the same rotation as at creation; a changed rotation is
     * taken as a configuration change and left playing. configurationChanging is cleared here
     * because onRetainCustomNonConfigurationInstance, which sets it, runs after onPause and before
     * onDestroy.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (audioService != null)
        {
            if (audioService.isPlaying())
            {
                final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null)
                {
                    final int now = display.getRotation();
                    if (startRotation == now)
                    {
                        final Intent stopItem = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopItem);
                    }
                }
            }
        }
        saveListIndex();
        configurationChanging = false;
    }

    /**
     * Fills dialog 2 from the track fields each time it is shown, and for dialog 3 starts the
     * fetch whose callback fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // track info
                // Each of the five sections, artist, album, year, stream status and description,
                // shows heading, rule and text only when its value is non-empty; the title falls
                // back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View heading, line;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out the
                                // text; before layout there is nothing to scroll.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // progress while fetching track info
                // Live streams use MetadataFetchTask2, assets an AssetInfoTask, anything else
                // MetadataFetchTask; each path ends by showing dialog 2.
                final AudioItem pendingTrack = pendingItem;
                if (pendingTrack != null)
                {
                    final boolean isLiveStream = pendingTrack.type.isLiveStream();
                    if (isLiveStream)
                    {
                        // A uri that failed last time skips the network and shows the dialog with
                        // empty stream info.
                        final boolean isNewSource = isDifferentFromLastHtml(pendingTrack.uri);
                        if (isNewSource)
                        {
                            pendingItem = pendingTrack;
                            final MetadataFetchTask2.MetadataCallback taskCallback = new MetadataFetchTask2.MetadataCallback()
                            {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info)
                                {
                                    showTrackInfo(pendingTrack, info);
                                }

                                @Override
                                public void onMetadataError(String fromHtml, int errorType)
                                {
                                    // Errors -1 and -3 record the uri in lastBadHtml so the next
                                    // request for it goes straight to empty info; other errors
                                    // leave it to be retried.
                                    switch (errorType)
                                    {
                                        case -3:
                                        case -1:
                                            lastBadHtml = fromHtml;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            final MetadataFetchTask2 fetchTask = new MetadataFetchTask2(taskCallback);
                            metadataLoader = fetchTask;
                            fetchTask.execute(new String[]{pendingTrack.uri});
                        } else
                        {
                            showTrackInfo(pendingTrack, ShoutcastInfo.empty());
                        }
                    } else
                    {
                        pendingItem = pendingTrack;
                        final TrackInfoCallback taskCallback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                // The progress dialog is removed before the info dialog is shown.
                                removeDialog(3);
                                pendingItem = null;
                                trackTitle = pendingTrack.title;
                                // A null result still shows the dialog, with artist, album and
                                // year blank.
                                if (trackInfo != null)
                                {
                                    trackArtist = trackInfo.artist;
                                    trackAlbum = trackInfo.album;
                                    trackYear = trackInfo.year;
                                } else
                                {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }
                                trackShoutcast = "";
                                trackDescription = pendingTrack.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                metadataLoader = null;
                                showDialog(2);
                            }
                        };
                        boolean isLocalTrack = pendingTrack.isAsset();
                        if (isLocalTrack)
                        {
                            final AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                            metadataLoader = assetTask;
                            try
                            {
                                String folder = playlist != null ? playlist.folder : null;
                                String fileName = pendingTrack.uri;
                                // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String trackPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                AssetFileDescriptor descriptor = getAssets().openFd(trackPath);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                // An asset that cannot be opened still gets the dialog, posted to
                                // the handler, showing just title and description.
                                metadataLoader = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            pendingItem = null;
                                            metadataLoader = null;
                                            trackTitle = pendingTrack.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = pendingTrack.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else
                        {
                            final TrackInfoTask infoTask = new MetadataFetchTask(taskCallback);
                            metadataLoader = infoTask;
                            infoTask.execute(new String[]{pendingTrack.uri});
                        }
                    }
                } else
                {
                    // Without a pending item the dialog is removed and an error toast shown,
                    // posted so it runs after this preparation returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio473383.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; any other mode checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = repeatModeMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers to the storage permission asked in requestSoundSetting: codes 1, 2 and 3 apply
     * ringtone, notification or alarm to the parked position when granted. The parked request is
     * cleared afterwards whether granted or denied, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's persisted status decides: EXPANDED
     * re-expands, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio473383_PlaylistManager.readStatus(Audio473383.this);
            if (status == PlaylistStatus.EXPANDED)
            { // need to re-build the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                final long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called during a configuration change before onDestroy, so the flag here tells onDestroy
        // not to stop playback.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
        // Only a fetch in progress is saved; onCreate treats its presence as a request to show
        // track info again.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Every key here is read back in onCreate; the key strings must stay identical on both
        // sides.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each only if
     * not already done, mirroring what onStop undoes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        final Context context = this;
        playerType = PodcastPreferences.getPlayerType(context);
        // serviceBindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            final Intent playerServiceItem = new Intent("com.mivorio.dev729177.app802314.soundboard.action.START",
                    null, this, SoundboardService.class);
            playerServiceItem.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
            bindService(playerServiceItem, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Stores whether the bind was accepted, so a refused bind is retried on the next
            // start.
            cacheBound = bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state change, now-playing text, position, track change and error.
            final IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev729177.app802314.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            // Results reported by SetRingtoneService.
            final IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }
        if (playlistReceiver == null)
        {
            // Playlist manager results for load, not-loaded, save, expand and error.
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the sync task,
     * unbinds both services, unregisters the receivers and drops view references, undoing onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio473383_PlaylistManager.isSavingOrExpanding(Audio473383.this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that was requested but has not connected yet must still be unbound.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopProgressAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor)
    {
        // A reported color of -1 leaves toolbarColor unchanged.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    /**
     * Leaving the screen, for example with the Home key, stops playback unless a configuration
     * change is in progress.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !configurationChanging)
        {
            if (audioService.isPlaying())
            {
                final Intent stopItem = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopItem);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies player broadcasts to the list, seek bar and title, but only while the player holds
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            final boolean playingThis = isPlayingThisPlaylist();
            if (!playingThis) return;

            // State changes redraw every row of the list.
            if ("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED".equals(intentAction))
            {
                intent.getStringExtra("com.mivorio.dev729177.app802314.extra.STATE");
                intent.getIntExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                if (seekBar != null)
                {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
            } else if ("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            } else if ("com.mivorio.dev729177.app802314.broadcast.ERROR".equals(intentAction))
            {
                // Errors replace the title text with the service's message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread to reconcile each track's cache entry with files on disk and with
     * what the player is doing, and returns whether anything changed so onPostExecute can redraw.
     * It reads the activity's fields through owner, so owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio473383 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean result = false;
            if (owner.playlist != null && owner.cacheService != null)
            {
                // When the cache cannot be used, foundFile is false for every entry, so downloaded
                // entries are unlocked.
                boolean isCacheServiceLive = NetworkState.canUseCache();
                boolean queueCachedTracks = NetworkState.canDownload();
                boolean isPlayingThisPlaylist = false;
                if (owner.audioService != null)
                {
                    isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the player is on another list, tracks are compared with an empty
                    // placeholder item instead of the player's current one.
                    AudioItem currentTrack = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = owner.playlist.size();
                    // Checks isCancelled on each step so the cancel in onStop ends the walk early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        final AudioItem track = owner.playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            boolean isPlayingThisTrack = false;
                            final String sourceUri = track.uri;
                            isPlayingThisTrack = track.isSameAs(currentTrack);
                            if (owner.cacheService.hasEntry(sourceUri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(sourceUri);
                                // A downloaded entry whose file is gone gets unlocked and counts
                                // as a change.
                                if (cacheItem.downloaded)
                                {
                                    boolean foundFile = isCacheServiceLive && owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!foundFile)
                                    {
                                        owner.cacheService.setLocked(sourceUri, false);
                                        result = true;
                                    }
                                } else
                                {
                                    // An entry not flagged downloaded but in state DOWNLOADED is
                                    // locked if its file exists, or reset to NONE otherwise; both
                                    // count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean foundFile = isCacheServiceLive && owner.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (foundFile)
                                        {
                                            owner.cacheService.setLocked(sourceUri, true);
                                        } else
                                        {
                                            owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when the network allows it; a
                                // PLAYING or STREAMING entry that is not the player's current
                                // track is marked STOPPED.
                                if (queueCachedTracks && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isCacheable() && !track.type.isLiveStream())
                                    {
                                        owner.cacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isPlayingThisTrack))
                                {
                                    owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The player's current track gets STREAMING, PLAYING or PAUSED to
                            // match the player; a stopped player leaves its state unchanged.
                            if (isPlayingThisPlaylist && isPlayingThisTrack)
                            {
                                // update the track state based on playing state
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(sourceUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a player only the file checks run, and no playback state is touched.
                    final int trackCount = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        final AudioItem track = owner.playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            final String sourceUri = track.uri;
                            if (owner.cacheService.hasEntry(sourceUri))
                            {
                                boolean foundFile;
                                CacheItem cacheItem = owner.cacheService.getCacheItem(sourceUri);
                                if (cacheItem.downloaded)
                                {
                                    foundFile = isCacheServiceLive && owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!foundFile)
                                    {
                                        owner.cacheService.setLocked(sourceUri, false);
                                        result = true;
                                    }
                                } else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        foundFile = isCacheServiceLive && owner.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (foundFile)
                                        {
                                            owner.cacheService.setLocked(sourceUri, true);
                                        } else
                                        {
                                            owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else
            {
                if (owner.playlist != null)
                {
                    AudioCacheService service = owner.cacheService;
                }
            }
            // Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(result);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread; redraws the list only when the task finished uncancelled and
         * reported a change.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean refreshList = (Boolean) result;
            if (!isCancelled() && refreshList)
            {
                if (owner.trackList != null)
                {
                    final RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the screen's list
     * with the stored repeat and shuffle modes, is synced to the player and shown; NOT_LOADED
     * falls back to expanding, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, so it compares the player's list with the
                // old one; a player with no list counts as playing this one.
                final boolean playingThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist latestPlaylist = Audio473383_PlaylistManager.getLatestPlaylist();
                if (latestPlaylist != null)
                {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs first so the new list inherits the player's current track, then
                    // redraws, then saves.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    // Hands the new list to the player when it was on the old one.
                    if (playingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            { // re-build the playlist
                // Falls back to rebuilding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean playingThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist latestPlaylist = Audio473383_PlaylistManager.getLatestPlaylist();
                if (latestPlaylist != null)
                {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (playingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Stops the spinner started by expandPlaylist, even when no playlist was
                // published.
                stopProgressAction();
            } else if ("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is no
                    // PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev729177.app802314.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
