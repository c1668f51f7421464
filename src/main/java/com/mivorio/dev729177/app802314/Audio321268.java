/*
 * Runs a playlist screen for a fixed set of audio tracks, with a control bar, a seek bar, shuffle
 * and repeat indicators and per-track context menus. Playback goes through a bound AudioService
 * and downloads through a bound AudioCacheService. Both are bound in onStart and released in
 * onStop, so most methods null-check those fields. An expandable playlist is loaded or expanded by
 * Audio321268_PlaylistManager, which hands it over through its static current playlist and reports
 * back by local broadcast; any other playlist is built from resource arrays at once.
 * AudioServiceReceiver, a one-second progress poll and CacheSyncTask keep the rows and controls in
 * step with the two services.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev729177.app802314.AudioService.PlaybackState;
import com.mivorio.dev729177.app802314.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control-bar buttons, its own row-click listener
 * for the playlist adapter and its own builder of per-track context menus, so every user action on
 * the screen ends up in one of its methods.
 */
public class Audio321268 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static MivorioActivity.ActivityState themeChecker = new MivorioActivity.ActivityState();
    private static boolean enabled = true;
    /**
     * Background colour of the music control bar, stored by onToolbarSwatchReady only when a real
     * swatch (not -1) arrives.
     */
    private int toolbarSwatch;

    /**
     * Set by serviceConnection once the binder arrives and cleared in onDestroy; until then play,
     * pause, seek and auto-play requests are skipped or deferred, which is why nearly every caller
     * tests it for null first.
     */
    private AudioService audioService;
    private boolean cacheConnected;
    /**
     * Set by cacheServiceConnection; when it is null, cache actions fall back to sending intents
     * to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Filled in onCreate when still -1 and later passed to AppConfig.getAppName to build the
     * fallback share text.
     */
    int appId = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is absent; it is saved in
     * the instance state and compared with the no_track string to decide whether the service's
     * now-playing text should replace it.
     */
    private String statusText;
    /**
     * The playlist the list shows; it is replaced when the playlist manager reports a load or
     * expansion, and it may become the very same object the service holds after onServiceConnected
     * adopts the service's copy.
     */
    private Playlist currentPlaylist;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;

    /**
     * Carries a ringtone request across permission prompts and the system write-settings screen;
     * -1 in either field means no request is pending, and every branch that ends the flow resets
     * both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Background pass started after the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private Audio321268.CacheSyncTask cacheSyncTask;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reusable toast, so quick repeated messages replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyToolbarColors overwrites both this and dimColor before
     * they are seen.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound is true once the audio service connection reports in; serviceBinding is true
     * from the moment bindService is requested, so onStart does not bind twice while a connection
     * is still pending and onStop unbinds a pending binding too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Per-menu switches checked both when the context menu is built and again when an entry is
     * picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * The share context entry and the share toolbar action are independent: onCreateTrackMenu
     * reads shareMenuEnabled, onCreateOptionsMenu reads shareActionEnabled.
     */
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Visibility that the blink timer will apply to the current-time text on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that builds the activity, so results from background metadata tasks
     * are posted through it before they touch dialogs or fields used by the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated view of track-info dialog 2, kept so onSaveInstanceState can read its scroll
     * position and onPrepareDialog can fill its fields.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents; they are filled before showDialog(2), saved under matching keys
     * in onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after a
     * restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; non-null means a fetch is
     * in flight, and it is saved as a Parcelable so onCreate can tell that a track-info request
     * was interrupted.
     */
    AudioItem gettingTrackInfo;
    /**
     * Current metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose status came back null or empty; onPrepareDialog skips a
     * new fetch for that same URI and shows the dialog without stream statistics.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides whether onStop saves the playlist file and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    /**
     * Auto-play requests wait here until both the playlist and the service exist; refreshList or
     * onServiceConnected, whichever runs with both available, consumes them. autoPlayTrackIndex
     * comes from the launching intent's "AutoPlayTrack" extra and takes precedence over
     * pendingAutoPlay.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrackIndex = -1;
    private boolean retainingInstance;

    /**
     * Toolbar refresh action, present only when needRefreshAction kept it in the menu;
     * refreshInProgress records a refresh that started before this item existed, so
     * onCreateOptionsMenu can start the progress view once it does.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; the dialog's OK and cancel handlers reset it,
     * and it is saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;

    private PlaylistLoader cacheObserver;

    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackDescription = itemTitle;

                // Only fields with text are joined, separated by ", ", and the parentheses appear
                // only when at least one of album, artist and year is present.
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";

                    if (hasAlbum) {
                        trackDescription += album;

                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackDescription += artist;

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackDescription += year;
                    }

                    trackDescription += ")";
                }

                // Append the track URI when it should be shared
                if (audioItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }

                    trackDescription = trackDescription + audioItem.uri;
                }
            }
            else {
                // No usable title: the URI alone is used, without parentheses and without
                // appending it a second time; an item with neither title nor URI gives an empty
                // description.
                String trackUri = audioItem.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Second step of the ringtone flow, after write-settings access is settled. The ringtoneType
     * here is the context-menu group (1, 2 or 3), and it doubles as the permission request code,
     * so onRequestPermissionsResult knows which action to finish. The track index waits in
     * pendingTrackPosition until the grant arrives.
     */
    private void requestSetRingtone(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only after the user has refused once; OK asks again and
            // any other outcome drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still equals ringtoneType here
                                        // unless another request started meanwhile, so the request
                                        // code matches the menu group.
                                        ActivityCompat.requestPermissions(Audio321268.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            }
            else {
                // First request, or the user chose not to be asked again; the system decides
                // whether a prompt appears and reports through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;

                case 2:
                    setRingtone(trackIndex, 2);
                    break;

                case 3:
                    setRingtone(trackIndex, 4);
                    break;

                default:
                    break;
            }

            // The permission was already granted and the ringtone call above has finished, so
            // nothing is left pending.
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, accepting it only if it
     * is no older than maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED triggers a fresh
     * expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.action.LOAD", null,
                this, Audio321268_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio321268_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a stream-info fetch: clears the in-flight markers, then posts the dialog work to the
     * handler so removeDialog and showDialog run on the UI thread even when the callback arrives
     * from a background task.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo streamInfo) {
        metadataTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replace the progress dialog with the track info dialog.
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Any ShoutcastInfo other than the shared empty
     * instance adds its song title under the stream title after a blank line, plus a status block.
     * Example: title "Radio", song "Tune" gives "Radio", an empty line, then "Tune". Artist, album
     * and year are cleared so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo streamInfo) {
        if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : audioItem.title;
            // A non-zero status picks the online text; each counter then sits on its own line, in
            // the order current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, repaints
     * the indicator, persists the mode under PLAYLIST_MODE and optionally shows a toast. The
     * service copy is reshuffled only when it does not already have the same order as the
     * activity's playlist, for example when both fields point at one shared object that was just
     * shuffled above.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        final SharedPreferences audioPreferences = getAudioPreferences();

        if (audioPreferences != null) {
            final SharedPreferences.Editor editor = audioPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a later getShuffleMode in the same click already
                // sees the new name.
                editor.commit();
            }
        }

        // Menu selections pass null here and get no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent colour; every other mode resets
     * the plain shuffle icon and tints it with the dim colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int shuffleBackdropColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBackdropColor = dimColor;
                    break;

                case SHUFFLE:
                    shuffleBackdropColor = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBackdropColor = dimColor;
                    break;
            }

            shuffleButton.setColorFilter(shuffleBackdropColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, repaints the indicator
     * and persists the name under REPEAT_MODE, which getRepeatMode reads back and
     * onPrepareOptionsMenu uses to tick the matching submenu entry.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPreferences = getAudioPreferences();

        if (audioPreferences != null) {
            final SharedPreferences.Editor editor = audioPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon dimmed, ONE_TRACK shows the repeat-one icon in the accent colour,
     * and ALL_TRACKS shows the plain icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int repeatBackdropColor;

            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBackdropColor = dimColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBackdropColor = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatBackdropColor = accentColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBackdropColor = dimColor;
                    break;
            }

            repeatButton.setColorFilter(repeatBackdropColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by button id; the cancel listener
     * covers back-press and outside touches, which call neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog promptDialog = dialogBuilder.create();
        promptDialog.show();
    }

    /**
     * Keeps exactly one of play and pause visible: pause only while the service is playing this
     * activity's playlist, play otherwise. The buttons are looked up lazily because onCreate may
     * not have found them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null URI that differs from the last stream whose info fetch failed; a null
     * URI gives false.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow when the app may not modify system settings. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * case 50 resumes from the stored pending type and position.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Ignores null or empty text; otherwise reuses the single toast so only the latest message
     * stays visible.
     */
    private void showToast(String message) {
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

    /**
     * Sets accentColor and dimColor and tints the control bar. A swatch of -1 means none is known,
     * so the foreground colour of the toolbar theme is used; if that theme attribute cannot be
     * resolved, accentColor keeps its previous value. dimColor is the theme's disabled colour
     * against the accent, or the accent itself when no theme resolves.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResourceId != 0) {
                swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeResourceId));
                accentColor = swatchColor;
            }
        }
        else {
            accentColor = swatchColor;
        }

        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getDisabledColor(ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView timeText = (TextView)findViewById(R.id.time_current);

        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are painted dim here regardless of mode; updateShuffleIndicator and
        // updateRepeatIndicator repaint them by mode later.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView)findViewById(R.id.time_total);

        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
    }

    /**
     * Final step of the ringtone flow; ringtoneType here is the value getRingtoneTypeName accepts
     * (1, 2 or 4). The item must come from a mounted external storage setup, a valid index and a
     * non-live track, and type 1 also needs telephony. Each failed check ends with a long toast;
     * success hands the item, its folder and the type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream has no finite file, so it is refused with a message naming the
                    // requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily because onStop drops some cached views and layouts may lack the
     * label; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Selects a track and starts it. The playlist's current index is set first, then the item is
     * read from the adapter at the same position; with no item or no bound service nothing
     * happens, and onServiceConnected later plays any pending auto-play. Clearing trackTitleText
     * makes updatePlaybackUi look the view up again and take the service's now-playing text.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleText = null;

                // An unbound service is bound with the play intent and redraws through
                // onServiceConnected; a bound one is redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Maps Android ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers must pass the mapped type, not the menu group.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case 1:
                resourceId = R.string.ringtone;
                break;

            case 2:
                resourceId = R.string.notification_sound;
                break;

            case 4:
                resourceId = R.string.alarm_sound;
                break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resourceId);
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back. Track info needs an item at that
     * position; the ringtone entry also needs telephony; CacheMenu.addEntries appends the cache
     * entries, which the selection handler processes as groups 11 to 19.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            CacheMenu.addEntries(menu, position, item, R.string.audio_context_menu_cancel_download);
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(trackTitle);
        }
    }

    /**
     * Starts a full rebuild of the expandable playlist. An empty playlist with the persisted modes
     * is stored in the manager's static slot before the EXPAND intent goes out, and the intent
     * carries the resource arrays and asks for a save afterwards. startRefresh shows progress
     * until the PLAYLIST_EXPANDED or ERROR broadcast calls stopRefresh.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio321268_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio321268/playlist_802314_729177_321268";
        expander.addMode = Playlist.AddMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        final Playlist playlist = expander.build();
        Audio321268_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio321268_track_files);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio321268_track_titles);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio321268_track_descriptions);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio321268_track_types);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio321268_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row saved by saveListState under "listIndex". After
     * that it consumes any auto-play request, but only once the service is bound; otherwise
     * onServiceConnected handles it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio321268));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int firstItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean trackIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // With Java precedence this reads isStopped() || (isPaused() && !trackIsCurrent):
                // a stopped service always starts the track, a paused one only when it is paused
                // on another playlist, and a playing one is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !trackIsCurrent) {
                    playTrack(autoPlayTrackIndex);
                }

                // The explicit index is consumed whether or not playback started, so it cannot
                // fire again on a later refresh.
                autoPlayTrackIndex = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }

                boolean trackIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !trackIsCurrent) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Shared file for settings kept across activities, separate from getPreferences, which
     * saveListState and refreshList use for this activity's scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev729177.app802314.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF. A stored name that is not a constant
     * makes valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks apply
     * only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPreferences = getAudioPreferences();

        if (audioPreferences != null) {
            String repeatModeName = audioPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPreferences = getAudioPreferences();

        if (audioPreferences != null) {
            String shuffleModeName = audioPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Dispatches a row's context-menu entry. The item id is the row position set in
     * onCreateTrackMenu and the group id picks the action; -1 and unknown groups go to the
     * superclass. Cases that break out of the switch end by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();

        // An item id of -1 means that no track was selected.
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int resId = 0;
        Intent intent = null;

        switch (item.getGroupId()) {
            // Only marks the track and shows progress dialog 3; onPrepareDialog for that dialog
            // starts the actual metadata fetch.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                    if (audioItem != null) {
                        final boolean isStream = audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 first need write-settings access; without it requestWriteSettings asks
            // for it and onActivityResult continues. Either way requestSetRingtone receives the
            // group number, and later code maps 3 to ringtone type 4.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, trackPosition);
                    }
                    else {
                        requestWriteSettings(1, trackPosition);
                    }
                }

                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, trackPosition);
                    }
                    else {
                        requestWriteSettings(2, trackPosition);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, trackPosition);
                    }
                    else {
                        requestWriteSettings(3, trackPosition);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                        if (audioItem != null) {
                            String postDescription = describeTrack(audioItem);

                            // A zero-length description falls back to naming the app. resId stays
                            // 0 only when an item was found, so an intent exists whenever
                            // startActivity is reached.
                            if (postDescription.length() == 0) {
                                postDescription = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, postDescription);
                        }
                        else {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        resId = R.string.error_no_playlist;
                    }
                    if (resId != 0) {
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    else {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download-and-play. A PendingIntent that would start AudioService with this track,
            // the playlist id, the manager's action prefix, the title and a nested PendingIntent
            // for reloading the playlist file is given to the cache service to fire when the
            // download allows playback. Fresh IdGenerator request codes keep separate
            // PendingIntents from replacing one another.
            case 11:
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        final int cacheResponseCode = IdGenerator.next();
                        final Playlist playlist = currentPlaylist;
                        final String trackTitle = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio321268_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", trackTitle);
                        }

                        final Intent playlistLoadIntent = Audio321268_PlaylistManager.createLoadIntent(
                                this, "Audio321268_playlist.json");
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        playlistLoadIntent, 0));

                        final PendingIntent cacheResponseIntent = PendingIntent.getService(this,
                                cacheResponseCode, playIntent, 0);

                        if (cacheResponseIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent carries the URI, the autoplay flag and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, cacheResponseIntent);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", cacheResponseIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;

            // Download only: the same bound-or-intent fallback, with AUTOPLAY false and no
            // PendingIntent. Live streams and items that are not cacheable are skipped.
            case 12:
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;

            // Cancelling needs the bound cache service; with no binding the request is dropped.
            case 13:
                if (currentPlaylist != null && audioCacheService != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;

            case 14:
            case 15:
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing, so a menu on another row cannot pause unrelated playback.
            case 16:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Rewind. On the service's current track this seeks to 0 and clears the stored
            // progress; on any other row only the stored progress is cleared, and only when the
            // cache service is bound. The list is redrawn only when something was reset.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean cacheReset = false;

                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(trackPosition)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(trackPosition), 0);
                        }

                        cacheReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(trackPosition), 0);
                        cacheReset = true;
                    }

                    if (cacheReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Deletes the cached copy directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state and current index, in this activity's private preferences.
     * refreshList reads "listIndex" back to restore the scroll position.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItemIndex == -1) {
                firstItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as the activity, whatever its
     * playback state; it gates seeking, the pause button, previous and next, and every
     * AudioServiceReceiver broadcast.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 modifying system settings needs a runtime grant that Settings.System.canWrite
     * reports; below that it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; if no TelephonyManager is
     * returned the device is assumed to have it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. When the menu does
     * not exist yet, the request is remembered in refreshInProgress (also saved in the instance
     * state) and onCreateOptionsMenu starts it later.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and clears the remembered request either way.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up each call. When the
     * service holds this playlist and has a track, the bar's range and position come from the
     * service, and a position or duration of -1 shows "0:00". Otherwise every control is reset and
     * the title shows no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the title still reads no_track, so an error message or a newer
                    // broadcast title is not overwritten on every redraw.
                    if (trackTitleText == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String positionText;

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    duration = audioService.getDuration();
                    setTotalTimeText(
                            duration != -1
                                    ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second poll in progressRunnable, which keeps rescheduling
                    // itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only on this playlist; programmatic setProgress
                // calls also reach this listener with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the audio service once bound and reconciles playlists. A service that already holds
     * a non-empty, matching playlist donates its instance, so the activity and the service share
     * one index and state. A service holding a different non-empty playlist is left alone; an
     * empty or absent one receives the activity's playlist. Any pending auto-play then starts and
     * the indicators are repainted.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Reconnecting while this playlist is paused resumes the blinking time display that
            // the Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                // If the service has no playlist yet, give it ours; if it already
                // holds the same playlist, take over the service's instance.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;

                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * Receives the cache service, then asks it to merge and delete "audio_cache.dat" and to select
     * this activity's own cache file. The sync task is created and started only afterwards, so its
     * hasEntry and getCacheItem lookups run after the selection. The owner field is set before
     * execute because doInBackground reads everything through it.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;

            audioCacheService.requestMergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Audio321268_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio321268.this;
            cacheSyncTask.execute();
        }

        // Marks the cache binding lost and drops the cache observer reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            cacheObserver = null;
        }

    };

    /**
     * Saves the track-info state that onCreate reads back: the in-flight track, the last failed
     * stream URI, the dialog fields and the refresh flags. The dialog's scroll offset is read from
     * its view now, at save time, because nothing tracks scrolling while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, so refreshList can
     * restore it on the next display.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Binds the audio service with a START intent unless bound or already binding, binds the cache
     * service on every start, and registers the three local receivers if they are not registered.
     * onCreate has already created broadcastManager. The closing redraw shows disabled controls
     * until the audio connection reports in.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev729177.app802314.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, both services are unbound, the receivers are
     * unregistered, and cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio321268_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared together with the binding, established or pending.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbound unconditionally because every onStart binds the cache service again.
        unbindService(cacheServiceConnection);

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

        trackTitleText = null;
        seekBar = null;
        // Collapses the refresh progress and clears the remembered request; a later
        // PLAYLIST_EXPANDED broadcast has no receiver after this point.
        stopRefresh();
    }

    /**
     * Cancels any running metadata fetch and drops the track and service references before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The manager reads the playlist from its static slot, so it is stored there before the SAVE
     * intent goes out; the PLAYLIST_SAVED broadcast that follows needs no handling here.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.action.SAVE", null, this, Audio321268_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio321268_playlist.json");
        Audio321268_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected in it. If the service's playlist differs from the activity's and is not the same
     * playlist, the service is left untouched and this returns early. Otherwise the new playlist
     * takes the service's player state and is set on the service.
     */
    private void assignPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist.
                    int playlistIndex = servicePlaylist.getCurrentIndex();

                    if (playlistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            playlistIndex = playlist.indexOf(currentTrack);

                            if (playlistIndex == -1) {
                                playlistIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(playlistIndex)) {
                        playlist.setCurrentIndex(playlistIndex);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * False with no cache service or an empty name; otherwise it checks the file system for the
     * path the service gives, which is why CacheSyncTask calls it off the UI thread.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sets up the screen in order: broadcast manager, control bar, button listeners, list, saved
     * state, launch extras, then the playlist and ad. The broadcast manager comes first because
     * onStart registers receivers with it. An auto-play index from the intent is honoured only on
     * a fresh launch, so recreation after rotation does not restart a track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio321268_activity_title);
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        // The music control bar is a stub inflated here from R.layout.music_controls; if inflation
        // returns nothing the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(0xffffffff);
            View inflatedStub = musicControlsStub.inflate();

            if (inflatedStub == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must exist in the layout, because this line and later calls such as
        // refreshList and playTrack use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppConfig.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted fetch counts as restoring track info too, which changes the maximum
            // playlist age passed to loadPlaylistFile below.
            restoringTrackInfo = restoringTrackInfo || gettingTrackInfo != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent activityIntent = getIntent();

        if (activityIntent != null) {
            autoPlayTrackIndex = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is sent; the running
        // one reports back through the receiver registered in onStart.
        boolean playlistLoadingOrExpanding = Audio321268_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio321268_track_types,
                    R.array.Audio321268_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, the same age onRestart uses. When
                // a track-info dialog is shown or being restored, 0 is passed instead.
                loadPlaylistFile(!this.showingTrackInfo && !restoringTrackInfo ?
                        24 * 60 * 60 * 1000L :
                        0L);
            }
            else {
                // Non-expandable tracks are turned into a playlist synchronously from the four
                // resource arrays, with the persisted modes, and shown immediately.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio321268/playlist_802314_729177_321268";
                final Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        R.array.Audio321268_track_files,
                        R.array.Audio321268_track_titles,
                        R.array.Audio321268_track_descriptions,
                        R.array.Audio321268_track_types);
                loadedExpander.addMode = Playlist.AddMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                currentPlaylist = loadedExpander.build();
                refreshList();
            }
        }
        else {
            // A fresh launch recomputes expandability so the refresh action appears; on recreation
            // the saved flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio321268_track_types,
                        R.array.Audio321268_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio321268_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive colours from the toolbar theme until
        // onToolbarSwatchReady delivers a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk, the
     * network policy and the player's state, and returns whether any entry changed so
     * onPostExecute redraws only when needed. owner must be set before execute. Each loop checks
     * isCancelled, so the cancel in onStop stops it between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio321268 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean playlistUpdated = false;

            // Bring the cache state of every playlist item in line with the
            // cached files and the player's state.
            if (owner.currentPlaylist != null && owner.audioCacheService != null) {
                // Network policy is sampled once per pass, so every row in the pass is judged
                // against the same decision.
                final boolean cacheUsable = NetworkState.canUseCache();
                final boolean downloadAllowed = NetworkState.canDownload();

                if (owner.audioService != null) {
                    final boolean trackIsCurrent = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in so no
                    // row matches as current.
                    final AudioItem currentTrack = trackIsCurrent
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = owner.currentPlaylist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem item = owner.currentPlaylist.getItem(i);

                        if (item != null) {
                            final String trackUri = item.uri;
                            final boolean currentItem = item.isSameAs(currentTrack);

                            if (owner.audioCacheService.hasEntry(trackUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);

                                // An entry flagged downloaded is unlocked when its file is absent
                                // or the cache may not be used now. Example: a file deleted
                                // outside the app leaves downloaded true, and this unlocks it.
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.audioCacheService.setLocked(trackUri, false);
                                        playlistUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheUsable && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setLocked(trackUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(trackUri, CacheState.NONE);
                                    }

                                    playlistUpdated = true;
                                }

                                final CacheState cacheState = cacheItem.state;

                                // Queued entries resume downloading when the network allows it;
                                // live streams and items that are not cacheable are never queued
                                // for download here.
                                if (downloadAllowed && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheState.PLAYING
                                        || cacheState == CacheState.STREAMING)
                                        && (!trackIsCurrent || !currentItem)) {
                                    owner.audioCacheService.setStatus(trackUri, CacheState.STOPPED);
                                    playlistUpdated = true;
                                }
                            }

                            // Mirror the player's state on the current track.
                            if (trackIsCurrent && currentItem) {
                                // Streaming and playing from the cache are told apart by the
                                // service, so the row shows which source is in use.
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setStatus(trackUri,
                                            owner.audioService.isStreaming() ?
                                                    CacheState.STREAMING :
                                                    CacheState.PLAYING);
                                    playlistUpdated = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(trackUri, CacheState.PAUSED);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int playlistSize = owner.currentPlaylist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem item = owner.currentPlaylist.getItem(i);

                        if (item != null) {
                            final String trackUri = item.uri;

                            if (owner.audioCacheService.hasEntry(trackUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);

                                if (cacheItem.downloaded) {
                                    if (cacheUsable && owner.hasCachedFile(cacheItem.fileName)) {
                                        // An entry that is already consistent is skipped so it
                                        // does not set playlistUpdated.
                                        continue;
                                    }

                                    owner.audioCacheService.setLocked(trackUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheUsable && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setLocked(trackUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(trackUri, CacheState.NONE);
                                    }
                                }

                                playlistUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (owner.currentPlaylist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(playlistUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled pass or an unchanged playlist skips the redraw.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean playlistUpdated = (Boolean) result;

            // Redraw the list only if the data was updated.
            if (!isCancelled() && playlistUpdated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If access was
     * granted and a request is still pending, the flow continues with the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                        requestSetRingtone(pendingRingtoneType, pendingTrackPosition);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates managed dialogs 2 (track info) and 3 (progress). Their content is filled in
     * onPrepareDialog on each show, so the view is created once here and kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder( this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                                public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                                public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog(3) creates a fresh one; with no task running nothing is done.
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                        public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. Each section of
     * dialog 2 shows its heading, divider and text only when the field has text and hides all
     * three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (textView != null) {
                            // An empty title shows the track_has_no_title string rather than a
                            // blank line.
                            textView.setText(trackInfoTitle != null && trackInfoTitle
                                    .length() > 0 ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View
                                        .GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null &&
                                trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading
                                        .setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling before layout would have no height to move
                                // within.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Starts the fetch for gettingTrackInfo. Live streams use MetadataFetchTask2 for
            // stream statistics unless this URI failed last time, in which case the dialog appears
            // at once without them. Assets use AssetInfoTask on an asset descriptor, and other
            // tracks use MetadataFetchTask on the URI.
            case 3:
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            final MetadataFetchTask2.MetadataCallback streamListener = new MetadataFetchTask2.MetadataCallback() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo streamInfo) {
                                    // Remember the stream whose status could not be read.
                                    if (streamInfo == null || streamInfo == ShoutcastInfo.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }

                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };

                            final MetadataFetchTask2 shoutcastTask = new MetadataFetchTask2(streamListener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        gettingTrackInfo = audioItem;
                        // Results are posted to the handler so the dialog swap runs on the UI
                        // thread; an empty fetched title falls back to the playlist title, and the
                        // stream section is cleared.
                        final TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
                            @Override
                            public void onMetadata(final String title, final String album,
                                                   final String artist, final String year) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            metadataTask = null;
                                            gettingTrackInfo = null;
                                            removeDialog(3);
                                            trackInfoTitle = title != null && title.length() > 0
                                                    ? title : audioItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;

                            try {
                                String assetFileName = audioItem.uri;
                                // A non-empty playlist folder prefixes the asset name: folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3".
                                final String trackFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                                String assetPath = trackFolder != null && !"".equals(trackFolder)
                                        ? trackFolder + "/" + assetFileName : assetFileName;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }

                                return;
                            }
                        }
                        else {
                            final MetadataFetchTask urlTask = new MetadataFetchTask(listener);
                            metadataTask = urlTask;
                            urlTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    // No track to fetch, for example after a cancel, so the progress dialog is
                    // just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The share action stays only when shareActionEnabled, and the refresh action only when
     * needRefreshAction. A refresh that started before the menu existed gets its progress view
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar items and passes anything not marked handled to the superclass. The repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        String toastMessage;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean menuItemHandled = false;
        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                menuItemHandled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                menuItemHandled = true;
                break;

            // The share text prefers the service's now-playing text plus the remote URI. Without a
            // service track it describes the playlist's current item, and an empty result falls
            // back to the app name.
            case R.id.share:
                menuItemHandled = true;
                String postDescription = "";

                if (audioService != null &&
                        audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        postDescription = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (postDescription.length() > 0) {
                            postDescription = postDescription + " ";
                        }

                        postDescription = postDescription + audioItem.uri;
                    }
                }
                else if (currentPlaylist != null) {
                    final int currentPosition = currentPlaylist.getCurrentIndex();

                    if (currentPosition != -1) {
                        final AudioItem audioItem
                                = currentPlaylist.getCurrentItem();
                        postDescription = describeTrack(audioItem);
                    }
                }

                if (postDescription.length() == 0) {
                    postDescription = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, postDescription);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuItemHandled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = null;
                setShuffleMode(shuffleMode, toastMessage);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = null;
                setShuffleMode(shuffleMode, toastMessage);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    menuItemHandled = true;
                } else {
                    menuItemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    menuItemHandled = true;
                } else {
                    menuItemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    menuItemHandled = true;
                } else {
                    menuItemHandled = false;
                }
                break;

            default:
                break;
        }

        if (!menuItemHandled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            menuItemHandled = superHandled;
        }

        return menuItemHandled;
    }

    /**
     * Ticks the submenu entries that match the persisted modes, reading them fresh each time so
     * changes made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(menuItemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev729177.app802314.SetRingtoneService.ERROR".equals(intentAction);
            }
        }

    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist
     * with the persisted modes, pass it to the service, refresh the list and indicators. LOADED
     * also saves the playlist back, while EXPANDED stops the progress. NOT_LOADED falls back to
     * expansion. ERROR stops progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before currentPlaylist is replaced: the service is updated only when it
                // exists and either has no playlist or holds the same playlist as before, so
                // playback of an unrelated playlist is not taken over.
                boolean updateService = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }

                // Put the repeat and shuffle mode into the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio321268_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    assignPlaylistToService(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean updateService = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }

                // Put the repeat and shuffle mode into the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio321268_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    assignPlaylistToService(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }

                stopRefresh();
            }
            else if ("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.mivorio.dev729177.app802314.Audio321268.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String errorName = intent.getStringExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");

                if (errorName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service holds this
     * activity's playlist; broadcasts about another playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String state = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.STATE");
                intent.getIntExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);

                // Preparing already shows the pause button and zeroes the time; Playing redraws
                // everything; Paused shows play and starts the blinking time; Stopped resets the
                // bar.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // A title that is not no_track is blanked on stop rather than replaced by
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows no_track; a non-empty one arriving while the
                // service is stopped blanks a title that is showing something else.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do for a track change.
            }
            else if ("com.mivorio.dev729177.app802314.broadcast.ERROR".equals(intentAction)) {
                final String message = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");

                // Errors replace the track title with the service's message.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Negative positions are ignored; any other row starts playing and re-selects that track.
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

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the stored visibility and then flips it, so the text alternates
            // between shown and hidden; with no cached view the tick does nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the timer and leaves the time visible, so a play or stop never strands the text in its
     * hidden phase.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service every second while it plays: updates the seek bar and time, then
     * reschedules itself. It stops when the service is gone, the seek bar was dropped in onStop,
     * or playback is not running.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getPosition();

            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Play hands the activity's playlist to the service and plays its current index, or 0 without
     * a playlist. Previous and next go to the service only while it holds this playlist; otherwise
     * they just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        final Intent intent;

        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming the
            // new state.
            String toastMessage;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                toastMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
            }
            else {
                toastMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            String toastMessage;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case ALL_TRACKS:
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                    break;

                case ONE_TRACK:
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                    break;

                case OFF:
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Category name reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio321268_activity_title);
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * For an expandable playlist the manager's last status decides what happens on return:
     * EXPANDED runs a new expansion, SAVED reloads the file if it is at most one day old
     * (86,400,000 ms), and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus status =
                    Audio321268_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request codes 1 to 3 come from requestSetRingtone and map to ringtone types 1, 2 and 4. A
     * denial leaves nothing to do, and the pending request is cleared afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, 1);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, 2);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, 4);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the accent colour is always
     * passed on, and applyToolbarColors derives one from the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            final LinearLayout musicToolbar = (LinearLayout) findViewById(R.id.music_controls);

            if (musicToolbar != null) {
                musicToolbar.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads the ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

}
