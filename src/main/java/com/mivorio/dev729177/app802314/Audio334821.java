/*
 * Runs a playlist screen of sound tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, stop, next and previous requests to
 * a bound AudioService as intents. Loading, expanding and saving of the playlist run in
 * Audio334821_PlaylistManager. PlaylistManagerReceiver turns that manager's broadcasts into a new
 * playlist, which is handed to the service and drawn again. A bound AudioCacheService keeps a
 * download state for each track, and PlaylistCacheTask matches that state against files on disk
 * and against what the service plays. Context-menu actions set a track as ringtone, notification
 * or alarm sound once permissions allow, share it, show its track info, or manage its cached
 * download.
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
 * Services and receivers are bound and registered in onStart and released in onStop. Because of
 * that, every method that touches audioService or cacheService checks it for null first. The
 * activity is its own click listener, item listener and track-menu listener, so PlaylistAdapter
 * reports row taps and context-menu creation straight back into onItemClick and onCreateTrackMenu.
 */
public class Audio334821 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean isFirstRun = true;
    /**
     * Static, so all instances of this activity share it. isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityState parentReachability = new MivorioActivity.ActivityState();

    /**
     * -1 means not read yet. onCreate fills it from AppConfig.getAccentColor, and the share paths
     * pass it to AppConfig.getAppName for the fallback message.
     */
    int themeId = -1;

    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) and the track index that a
     * permission request is for. Together with the next field, this lets the permission and
     * settings callbacks finish the job later. -1 in both means nothing is pending, and every
     * denial, cancel or completion resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The three views below are looked up lazily by the setters that use them. onStop clears
     * titleView and seekBar so that they are found again in the current layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Overwritten in onStart from PodcastPreferences, so the initial value only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Kept so onSaveInstanceState can store the shown status under "StatusText"; onCreate passes
     * it back through setStatusText.
     */
    private String statusText;
    /**
     * Created once by setRepeatMode and then reused, so quick repeated taps replace the text of
     * one toast instead of queuing several.
     */
    private Toast toast = null;

    private int pendingTrackPosition = -536870913;
    private int pendingSeekPosition = -536870913;

    /**
     * Set only by audioConnection. Together with serviceStartRequested it stops onStart and
     * playTrack from binding twice, and it decides whether onStop must unbind.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds. This covers the gap before
     * onServiceConnected reports the binding.
     */
    private boolean serviceStartRequested = false;
    /**
     * True when the playlist is handled by Audio334821_PlaylistManager (loaded, expanded and saved
     * as JSON) rather than built straight from resource arrays. It gates the save in onStop and
     * the reload in onRestart, and it survives recreation through the state bundle.
     */
    private boolean playlistExpandable;
    /**
     * These flags decide which context-menu entries and which share action appear.
     * onContextItemSelected checks them again, so a hidden option is ignored even if its group id
     * arrives.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;

    /**
     * Flipped by statusBlinker on each run to alternate the time view between visible and
     * invisible.
     */
    private boolean statusBlinkVisible = false;
    /**
     * True while the track-info dialog (id 2) should be on screen. It is saved and restored, so a
     * recreated activity shows the dialog again, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info text. It is read from the dialog in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The six strings below are the content of the track-info dialog. They are filled by the fetch
     * callbacks or showTrackInfo just before showDialog(2), and they are saved and restored with
     * the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is non-null while the progress dialog (id 3) is
     * working, and onPrepareDialog reads it to start the fetch. Restoring it in onCreate counts as
     * restoring track info.
     */
    AudioItem pendingItem;

    /**
     * The running track-info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and the completion paths clear it.
     */
    TrackInfoTask activeTask;

    /**
     * Written by the metadata error callback and saved under "LastBad7Html". A live stream whose
     * uri equals this value is shown without a new metadata fetch.
     */
    volatile String lastErrorHtml;

    /**
     * The inflated content of dialog 2. onPrepareDialog fills its fields, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Updated by onToolbarSwatchReady whenever a colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are available. It is
     * reset to false in onCreate and after any auto-play.
     */
    private boolean autoPlayPending;
    /**
     * Created with the activity on the main thread. It defers dialog removal and dialog display
     * out of onPrepareDialog and out of the fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate. onPause compares it with the current rotation to tell a
     * rotation apart from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once by audioConnection or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * The list shown by the adapter. It is replaced whole when the manager broadcasts a loaded or
     * expanded playlist, or when the service already holds the same playlist.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * At most one cache task runs at a time: syncCache cancels the previous one, and onStop
     * cancels and clears it.
     */
    private Audio334821.PlaylistCacheTask cacheTask;
    private PlaylistLoader loadTask;
    /**
     * Local broadcast bus that the audio, ringtone and playlist-manager receivers register on.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running across a configuration change.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh-indicator request made before refreshItem existed. onCreateOptionsMenu
     * replays it, and it is saved in the state bundle.
     */
    private boolean refreshAnimating;
    /**
     * The refresh menu entry; null when the menu has none or has not been created yet.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh entry stays in the options menu. It follows playlistExpandable, because
     * only a manager-handled playlist can be expanded again.
     */
    private boolean refreshNeeded;

    /**
     * On connection, this matches the service's playlist with this activity's and then runs any
     * pending auto-play. An explicit autoPlayTrack wins over autoPlayPending, and both are cleared
     * so the start happens only once.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder exposes the service through serviceRef. The service is taken from it and
            // cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // When the playlist has not arrived yet, nothing is synced here. refreshPlaylistView
            // later does the same auto-play check once the playlist is set.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, adopts this activity's list.
                // Auto-play in the service is turned off so that only the branches below start a
                // track.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one. List and service then share a single object and its current
                    // index, and the adapter is switched over to it. A different playlist in the
                    // service is left untouched.
                    playlist = servicePlaylist;

                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Track ids are 0-based. For example, autoPlayTrack 3 plays the fourth row, while
                // autoPlayPending alone plays row 0.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * On connection, this points the cache service at this activity's cache file and then starts a
     * PlaylistCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // The file selection happens before syncCache, so the task reads cache entries from
            // "Audio334821_cache.dat".
            cacheService.requestMergeAndDelete("audio_cache.dat");
            cacheService.selectFile("Audio334821_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            loadTask = null;
        }
    };

    protected RecyclerView recyclerView;

    /**
     * Each run flips currentTimeView between shown and hidden, so repeated runs of the BlinkTimer
     * make the time blink.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and the time text. It reposts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself once playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                // A position of -1 shows "0:00" instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for a track and wraps it in the listening_to string. For example,
     * title "Song", artist "Band" and year "1999" with no album give "Song (Band, 1999)". A remote
     * item then gets its uri appended after a space. A null item still yields the wrapped empty
     * description.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            description = item.title;

            if ((description != null) && (description.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Don't show album, artist, and year if none are specified:
                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                            description += ", " + artist;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasYear)
                        description += year;
                    description += ")";
                }

                // Remote tracks carry their uri so the recipient can open the stream.
                if (item.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            }
            else
            {
                // Without a title, the description is just the uri, or empty when there is no uri.
                description = "";

                if ((item.uri != null) && (item.uri.length() > 0))
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a sound, after the write-settings check. It needs
     * WRITE_EXTERNAL_STORAGE. The sound type (1, 2 or 3) is used as the permission request code so
     * that onRequestPermissionsResult can map the answer back to the ringtone, notification or
     * alarm type.
     */
    private void setSoundWithPermission(int type, int track)
    {
        // Stored first because the rationale dialog and the system permission prompt both finish
        // asynchronously and need the type and track later.
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, an explanation dialog runs before the system prompt. Its
            // positive button requests the permission, and any other answer or a cancel clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType, not the parameter, is used here because
                                // the dialog button fires after this method has returned.
                                ActivityCompat.requestPermissions(Audio334821.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else
        {
            // Permission already held: the type maps to a RingtoneManager type and the work starts
            // at once. A type other than 1, 2 or 3 does nothing.
            switch (type)
            {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks Audio334821_PlaylistManager to load "Audio334821_playlist.json" and passes maxAge as
     * the extra named MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one makes PlaylistManagerReceiver expand the
     * playlist from resources instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.action.LOAD", null, this, Audio334821_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio334821_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Each entry's group id selects the action and its item id is the track position.
     * onContextItemSelected reads back both values. Invalid positions produce an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || (!playlist.isValidIndex(position)))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry appears only on devices that report a phone type, which matches the
        // check setAsRingtone makes again.
        if (showRingtoneOption && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (showNotificationOption)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (showAlarmOption)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (showShareOption)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

        // Group 6 (track info) is added for every valid track, whatever the option flags say.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // Cache-related entries for the same position are added by CacheMenu.
        CacheMenu.addEntries(menu, position, item, R.string.audio_context_menu_cancel_download);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a new PlaylistCacheTask in place of a running one, once the cache service is bound.
     */
    private void syncCache()
    {
        // Without a bound cache service nothing happens. cacheConnection calls this again once the
        // binding is made.
        if (cacheService != null)
        {
            if (cacheTask != null)
                cacheTask.cancel(true);
            // A fresh task is created each time because an AsyncTask instance can be executed only
            // once.
            cacheTask = new PlaylistCacheTask();
            // The activity reference is set before execute because doInBackground reads the
            // playlist and the services through it.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Runs on a background thread and reconciles each playlist track's cache entry with the files
     * on disk and with the audio service's state. Its Boolean result tells onPostExecute whether
     * anything changed and the list must be redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio334821 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean needRefresh = false;

            // Without a playlist or a cache service there is nothing to check, so no redraw is
            // requested.
            if ((activity.playlist == null) || (activity.cacheService == null))
                return new Boolean(needRefresh);

            // Both network checks are read once per run, and every track in the loop uses the same
            // answers.
            boolean cacheUsable = NetworkState.canUseCache();
            boolean haveMobile = NetworkState.canDownload();

            // Without an audio service, only file presence is checked. With one, the current
            // track's play state is also written into the cache entries.
            if (activity.audioService == null)
            {
                int count = activity.playlist.size();

                for (int index = 0; index < count; index++)
                {
                    // Cancellation is checked before each track, so syncCache or onStop can stop a
                    // long scan part way.
                    if (this.isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null)
                        continue;

                    String fromUri = item.uri;

                    // Tracks the cache service has never seen are skipped.
                    if (!activity.cacheService.hasEntry(fromUri))
                        continue;

                    CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                    // An entry marked downloaded whose file cannot be found, or whose cache is not
                    // usable right now, is unlocked and triggers a redraw.
                    if (cacheItem.downloaded)
                    {
                        File cachedFile;
                        boolean foundCacheFile = false;

                        // A cached file counts only when the cache is usable, the entry has a
                        // non-empty file name, and that path exists on disk.
                        if ((cacheUsable) &&
                                (activity.cacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                ((cachedFile = new File(activity.cacheService.getFilePath(cacheItem.fileName))) != null) &&
                                (cachedFile.exists()))
                        {
                            foundCacheFile = true;
                        }

                        if (!foundCacheFile)
                        {
                            activity.cacheService.setLocked(fromUri, false);
                            needRefresh = true;
                        }
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        // An entry in state DOWNLOADED without the downloaded flag is settled one
                        // way or the other. It is locked when its file exists and reset to NONE
                        // when the file is missing, and both outcomes trigger a redraw.
                        File cachedFile;
                        boolean foundCacheFile = false;

                        if ((cacheUsable) &&
                                (activity.cacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                ((cachedFile = new File(activity.cacheService.getFilePath(cacheItem.fileName))) != null) &&
                                (cachedFile.exists()))
                        {
                            foundCacheFile = true;
                        }

                        if (foundCacheFile)
                            activity.cacheService.setLocked(fromUri, true);
                        else
                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                        needRefresh = true;
                    }
                }
            }
            else
            {
                // The current item counts only when the service plays this same playlist.
                // Otherwise AudioItem.empty() is compared instead, and isCurrent is also paired
                // with samePlaylist before any use.
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem trackItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int index = 0; index < count; index++)
                {
                    if (this.isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null)
                        continue;

                    String fromUri = item.uri;

                    boolean isCurrent = item.isSameAs(trackItem);

                    if (activity.cacheService.hasEntry(fromUri))
                    {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                        if (cacheItem.downloaded)
                        {
                            // The same file checks as in the branch without a service are applied
                            // here.
                            File cachedFile;
                            boolean foundCacheFile = false;

                            if ((cacheUsable) &&
                                    (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    ((cachedFile = new File(activity.cacheService.getFilePath(cacheItem.fileName))) != null) &&
                                    (cachedFile.exists()))
                            {
                                foundCacheFile = true;
                            }

                            if (!foundCacheFile)
                            {
                                activity.cacheService.setLocked(fromUri, false);
                                needRefresh = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            File cachedFile;
                            boolean foundCacheFile = false;

                            if ((cacheUsable) &&
                                    (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    ((cachedFile = new File(activity.cacheService.getFilePath(cacheItem.fileName))) != null) &&
                                    (cachedFile.exists()))
                            {
                                foundCacheFile = true;
                            }

                            if (foundCacheFile)
                                activity.cacheService.setLocked(fromUri, true);
                            else
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                            needRefresh = true;
                        }

                        // Queued entries start downloading only when NetworkState.canDownload
                        // allows it, the item is cacheable and it is not a live stream.
                        if (cacheItem.state == CacheItem.CacheState.QUEUED)
                        {
                            if (haveMobile)
                            {
                                if (item.isCacheable())
                                {
                                    if (!item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                }
                            }
                        }
                        else if (((cacheItem.state == CacheItem.CacheState.PLAYING) ||
                                (cacheItem.state == CacheItem.CacheState.STREAMING)) &&
                                ((!samePlaylist) || (!isCurrent)))
                        {
                            // An entry still marked PLAYING or STREAMING that is not the service's
                            // current track is set back to STOPPED, so a row left over from an
                            // earlier track stops showing as active.
                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                            needRefresh = true;
                        }
                    }

                    // The current track's entry mirrors the service: STREAMING or PLAYING while it
                    // plays, PAUSED while paused. A stopped service leaves the entry as it was.
                    if ((samePlaylist) && (isCurrent))
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                            else
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            needRefresh = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            needRefresh = true;
                        }
                    }
                }
            }

            // Boxed as a Boolean because the untyped AsyncTask returns an Object.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needRefresh = (Boolean) result;

            // A cancelled task leaves the adapter alone, since a newer task or onStop has taken
            // over.
            if (this.isCancelled())
                return;

            if ((needRefresh) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState before drawing it, so the text is kept even when the
     * title view is not found.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * True only for a non-null uri that differs from lastErrorHtml. A null uri gives false.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastErrorHtml);
    }

    /**
     * Plays a track by index. It marks the index as current in the local playlist first, even
     * without a service, so the list shows the selection. It then hands the playlist to the
     * service and sends a play intent with TRACK_INDEX. An index the adapter cannot resolve, or a
     * missing service, stops after the local update.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item == null)
            return;

        if (audioService == null)
            return;

        // The service gets this playlist before the play intent, so the index in the intent refers
        // to this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;

        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", index);
        startService(intent);

        // Forces the next setStatusText to look the title view up again.
        titleView = null;

        // If not bound yet, this binds with the same play intent and marks the request, so onStart
        // does not bind a second time before the connection arrives.
        if (!serviceBound)
        {
            serviceStartRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Validates and then hands the work to SetRingtoneService. The checks run in order: storage
     * mounted, playlist present, index valid, not a live stream, and, for the ringtone type only,
     * a phone service. Each failure shows a toast and stops. SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type)
    {
        final String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService())
        {
            // Notification and alarm sounds are still allowed without a phone service; only the
            // ringtone type is refused.
            if (type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. setAsRingtone passes only those three types.
     */
    private String soundTypeName(int type)
    {
        int nameId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio334821_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    /**
     * Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
     */
    private static String analyticsEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays. A template playlist carrying this screen's
     * name, manual add mode, the current shuffle and repeat modes and the owner class is
     * registered with the manager. The EXPAND intent then names the four track arrays and asks for
     * the result to be saved. The answer comes as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio334821_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio334821/playlist_802314_729177_334821";
        expander.addMode = Playlist.AddMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The template is registered with the manager before the EXPAND intent is sent.
        Audio334821_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID", R.array.Audio334821_track_files);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio334821_track_titles);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio334821_track_descriptions);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio334821_track_types);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio334821_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The indicator stays on until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        showRefreshIndicator();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textVisibility)
    {
        // A colour of -1 leaves the previous toolbar colour in place.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    /**
     * Sets up the list, restores state, and then obtains a playlist in one of three ways. It loads
     * the saved JSON when the playlist is expandable. It builds the playlist directly from
     * resources when it is not. It waits for the manager's broadcast when the manager is already
     * busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio334821_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is read only while themeId is still unset.
        if (themeId == -1)
            themeId = AppConfig.getAccentColor(this);

        boolean restoringTrackInfo = false;

        // These keys match the ones written in onSaveInstanceState. A restored pendingItem means a
        // track-info fetch was interrupted, so it counts as restoring track info.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // restart a track.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, no second request is sent; its broadcast
        // delivers the playlist.
        boolean isPlaylistWorking = Audio334821_PlaylistManager.isLoadingOrExpanding(this);
        if (!isPlaylistWorking)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio334821_track_types, R.array.Audio334821_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms. It drops to 0 when track info is being
                // shown or restored.
                long maxAge = 24 * 60 * 60 * 1000;
                if ((showingTrackInfo) || (restoringTrackInfo))
                    maxAge = 0;

                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built here directly from the four resource arrays
                // and drawn at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio334821/playlist_802314_729177_334821";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio334821_track_files, R.array.Audio334821_track_titles, R.array.Audio334821_track_descriptions, R.array.Audio334821_track_types);
                loaded.addMode = Playlist.AddMode.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation the restored playlistExpandable and refreshNeeded are kept. Only a
            // fresh start computes them again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio334821_track_types, R.array.Audio334821_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion still running from before gets its indicator back.
            if (Audio334821_PlaylistManager.isExpanding(this))
                showRefreshIndicator();
        }

        // Routes the hardware volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation taken here is the baseline that onPause compares against.
        WindowManager manager1 = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager1.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it on
                // every show.
                View view = trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing the dialog clears the flag, so a later recreation does
                                // not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: // Progress while the track info is loading
                ProgressDialog openInfoDialog = new ProgressDialog(this);
                openInfoDialog.setMessage(getString(R.string.getting_track_info));
                openInfoDialog.setIndeterminate(true);
                openInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog drops the fetch and the pending item.
                        // removeDialog discards the managed dialog, so the next request starts
                        // from onCreateDialog.
                        if (activeTask != null)
                        {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return openInfoDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item is promoted to an always-shown action with an icon when showShareAction is
     * set and removed otherwise. The refresh item is kept only when refreshNeeded is true. Its
     * reference is stored for showRefreshIndicator, and an indicator request that came before the
     * menu is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                showRefreshIndicator();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission is now granted and a sound request is pending, it continues to the
        // storage-permission step; otherwise the request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Playback is stopped here only when the activity is really going away. While
        // retainingInstance is set it is a configuration change and the music keeps playing.
        if (audioService != null)
        {
            if (!retainingInstance)
            {
                if (audioService.isPlaying())
                    startService(new Intent(audioService.getStopAction(), null, Audio334821.this, audioService.getClass()));
            }
        }

        if (activeTask != null)
        {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingItem = null;
        // The reference is dropped so callbacks arriving after destruction find no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play sends the playlist's current index, or 0 without a playlist, with player type 1 in
        // the intent.
        if (id == R.id.play)
        {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.playerType = 1;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
            startService(intent);

            analyticsEventName();
            getActivityTitleForAnalytics();

            return;
        }

        if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

            return;
        }

        if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

            return;
        }

        // When the service plays this playlist, previous and next go to the service. Otherwise
        // only the local cursor moves and the list redraws, with no playback.
        if (id == R.id.prev)
        {
            if (isPlaylistPlaying())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        if (id == R.id.next)
        {
            if (isPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
            }

            return;
        }

        // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
        // ALL_TRACKS to OFF. A toast names the new mode.
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }

            return;
        }
    }

    /**
     * Item ids are track positions and group ids pick the action, as set in onCreateTrackMenu and
     * by CacheMenu. A case that breaks out of the switch still ends at the final return true, so
     * only the default case and id -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        // Show the track info:
        if (item.getGroupId() == 6)
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null)
                {
                    trackItem.type.isLiveStream();
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }

            return true;
        }

        Intent intent = null;

        switch (item.getGroupId())
        {
            // Setting a sound takes two steps. Write-settings access is checked first, through a
            // system settings screen, then storage permission in setSoundWithPermission. Both
            // carry the type and the track index.
            case 1:
                if (!showRingtoneOption)
                    break;
                if (canWriteSettings())
                    setSoundWithPermission(1, id);
                else
                    requestWriteSettings(1, id);
                return true;

            case 2:
                if (!showNotificationOption)
                    break;
                if (canWriteSettings())
                    setSoundWithPermission(2, id);
                else
                    requestWriteSettings(2, id);
                return true;

            case 3:
                if (!showAlarmOption)
                    break;
                if (canWriteSettings())
                    setSoundWithPermission(3, id);
                else
                    requestWriteSettings(3, id);
                return true;

            // Share builds the same description as the share action but for the chosen row. The
            // chooser intent is started only when a message was built.
            case 4:
                if (!showShareOption)
                    break;
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null)
                    {
                        String message = "";

                        message = describeTrack(trackItem);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, AppConfig.getAppName(this, themeId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }

                break;

            // Download with auto-play, for cacheable tracks that are not live streams. It prepares
            // a play intent for SoundboardService and a pending intent that reloads the playlist
            // JSON, then wraps the play intent in a PendingIntent handed to the download so
            // playback can start once the file is ready.
            case 11:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(id);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        // IdGenerator supplies distinct request codes, so PendingIntents built for
                        // different tracks are not treated as the same PendingIntent and
                        // overwritten.
                        int requestCode = IdGenerator.next();
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY", null, this, SoundboardService.class);
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX", Audio334821_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", title);

                        Intent loadIntent = Audio334821_PlaylistManager.createLoadIntent(this, "Audio334821_playlist.json");
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent to AudioCacheService.
                            if (cacheService != null)
                                cacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                break;

            // Plain download without auto-play, with the same cacheable and not-live checks as
            // above.
            case 12:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(id);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(trackItem.uri);
                            return true;
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }

                break;

            // Cancelling a download needs the bound cache service; without it the menu item is
            // just consumed.
            case 13:
                if ((playlist == null) || (cacheService == null))
                    break;

                AudioItem item2 = playlist.getItem(id);
                if (item2 != null)
                {
                    cacheService.cancelDownload(item2.uri);
                    return true;
                }

                break;

            case 14:
            case 15:
                playTrack(id);

                analyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service plays; otherwise nothing is sent.
            case 16:
                // Pause the item:
                if ((audioService == null) || (playlist == null))
                    break;

                boolean samePlaylist2 = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((samePlaylist2) && (playlist.isCurrentIndex(id)))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;

            case 17:
                // Stop the item:
                if ((audioService == null) || (playlist == null))
                    break;

                boolean samePlaylist3 = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((samePlaylist3) && (playlist.isCurrentIndex(id)))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;

            // Restart from the beginning. The current track is sought to 0 in the service. For any
            // row the cache service's saved progress is reset to 0. The list redraws when
            // something changed.
            case 18:
                if ((audioService == null) || (playlist == null))
                    break;

                boolean needRefresh2 = false;
                boolean samePlaylist4 = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((samePlaylist4) && (playlist.isCurrentIndex(id)))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);

                    if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(id), 0);

                    needRefresh2 = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUri(id), 0);
                    needRefresh2 = true;
                }

                if (needRefresh2)
                {
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null)
                    {
                        adapter2.notifyDataSetChanged();
                        return true;
                    }
                }

                break;

            // Deleting the cached file goes to the bound service or, without one, through a DELETE
            // intent to AudioCacheService.
            case 19:
                // Delete the item:
                if (playlist == null)
                    break;

                AudioItem cacheItem = playlist.getItem(id);
                if (cacheItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(cacheItem.uri);
                        return true;
                    }
                    else
                    {
                        intent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", cacheItem.uri);
                        startService(intent);
                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();

        // Each case marks handled only when it acted. Unhandled ids fall through to the superclass
        // after the switch.
        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so the view returns to the same row after the
                // expanded playlist is drawn.
                saveListPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String message = "";

                // With a service that has a track, the message is the now-playing text, unless it
                // is empty or equals the no_track string. The uri of a remote current item is
                // appended. Without a service track, the local playlist's current item is
                // described instead. An empty result falls back to the app name.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String songTitle = audioService.getNowPlayingText();
                    if ((songTitle == null) || (songTitle.length() == 0) || (songTitle.equals(getString(R.string.no_track))))
                        message = "";
                    else
                        message = getString(R.string.listening_to, songTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean hasWebUri = ((audioItem != null) && audioItem.isRemote());
                    if (hasWebUri)
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppConfig.getAppName(this, themeId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    /**
     * Checks the repeat submenu entry that matches the stored repeat mode. The OFF entry is the
     * default id.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem1 = menu.findItem(R.id.repeat_mode);
        SubMenu menu1;

        if (menuItem1 != null)
        {
            menu1 = menuItem1.getSubMenu();

            if (menu1 != null)
            {
                MenuItem item;
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = menu1.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills dialogs before each display. Dialog 2 gets its text fields, and dialog 3 starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track info
                // Nothing is filled unless the dialog is meant to show and its view was inflated.
                if ((!showingTrackInfo) || (trackInfoView == null))
                    return;

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each optional field has a heading, a divider line and a text view. All three are
                // shown when the value is non-empty and set to GONE otherwise, so empty fields
                // take no space.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // before layout the view has no height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;

            case 3: // Progress while the track info is loading
                AudioItem item = pendingItem;
                // Without a pending item the progress dialog is removed and an error toast shown.
                // Both are posted so they run after onPrepareDialog returns.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio334821.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

                // Live streams get station metadata unless their uri equals lastErrorHtml. In that
                // case the dialog opens with the plain title at once.
                if (item.type.isLiveStream())
                {
                    boolean isNewBadHtml = ((item.uri != null) && !item.uri.equals(lastErrorHtml));

                    if (isNewBadHtml)
                    {
                        final AudioItem pending = pendingItem = item;

                        MetadataFetchTask2.MetadataCallback callback = new MetadataFetchTask2.MetadataCallback()
                        {
                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(pending, info);
                            }

                            @Override
                            public final void onMetadataError(String errorMessage, int errorCode)
                            {
                                // Error codes -1 and -3 store the error message in lastErrorHtml.
                                // All other codes leave it unchanged.
                                switch (errorCode)
                                {
                                    case -1:
                                    case -3:
                                        lastErrorHtml = errorMessage;
                                        break;

                                    case -2:
                                    case -4:
                                    case -5:
                                    default:
                                        break;
                                }
                            }
                        };

                        MetadataFetchTask2 task = new MetadataFetchTask2(callback);
                        activeTask = task;
                        task.execute(item.uri);
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    // Files and remote tracks go through a TrackInfoTask. Its callback closes the
                    // progress dialog, copies title and description from the item and artist,
                    // album and year from the result, or empty strings when the result is null,
                    // and then opens dialog 2.
                    final AudioItem pending = pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            removeDialog(3);
                            pendingItem = null;

                            trackInfoTitle = pending.title;

                            if (info != null)
                            {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            activeTask = null;
                            showDialog(2);
                        }
                    };

                    TrackInfoTask task;
                    // Bundled assets are read through an asset file descriptor. Any other item is
                    // fetched by its uri with MetadataFetchTask.
                    if (pending.isAsset())
                    {
                        task = new AssetInfoTask(callback);
                        activeTask = task;

                        try
                        {
                            String filename = pending.uri;

                            // A non-empty folder is prefixed: folder "sounds" and uri "a.mp3"
                            // give "sounds/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                                filename = folder + "/" + filename;

                            // openFd can throw IOException, for example for a missing asset or one
                            // that is stored compressed. The catch below then shows the dialog
                            // with title and description only.
                            task.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            activeTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                // Posted so that the dialog switch happens after onPrepareDialog
                                // has finished.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        pendingItem = null;
                                        activeTask = null;

                                        trackInfoTitle = pending.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        task = new MetadataFetchTask(callback);
                        activeTask = task;
                        task.execute(pending.uri);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array, which happens when the request is interrupted, counts as a
        // denial.
        boolean hasPermission = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // The request code is the sound type passed to requestPermissions, 1 to 3. Other codes
        // belong to the superclass.
        switch (requestCode)
        {
            case 1:
                if (hasPermission)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (hasPermission)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (hasPermission)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later result cannot replay it.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-handled playlists are refreshed on restart.
        if (!playlistExpandable)
            return;

        AdManager.reset();

        // An EXPANDED status leads to a new expansion, and SAVED leads to a load of the saved file
        // with a one-day age (86,400,000 ms). Any other status, such as a load still running,
        // leaves things alone.
        PlaylistStatus status = Audio334821_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            long maxage = 24 * 60 * 60 * 1000;
            loadPlaylist(maxage);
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

        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads. The scroll offset is taken from the
        // live dialog only while track info is shown; otherwise the last stored offset is written.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service with a START intent unless a binding exists or is already on its
        // way from playTrack.
        if ((!serviceBound) && (!serviceStartRequested))
        {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev729177.app802314.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound holds bindService's result, so onStop unbinds only a binding that was
        // actually made.
        cacheBound = bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so each start registers it exactly once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio334821.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio334821.PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist on stop unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio334821_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The cache task is cancelled before the cache service is released, because it reads
        // cacheService while it runs.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet. Both flags
        // reset so the next onStart binds again.
        if ((serviceBound) || (serviceStartRequested))
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    /**
     * Leaving the screen by user action, such as pressing Home, stops playback unless the activity
     * is only being recreated.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService == null)
            return;
        if (retainingInstance)
            return;

        if (audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, Audio334821.this, audioService.getClass()));
    }

    /**
     * Stops playback when the screen pauses. A rotation is the exception: if the display rotation
     * differs from the one taken in onCreate, the pause is treated as a configuration change and
     * playback continues. For example, created at ROTATION_0 and paused at ROTATION_90 keeps
     * playing.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        boolean shouldPause = true;

        if (audioService != null && audioService.isPlaying())
        {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            if (display != null)
            {
                int rotation = display.getRotation();
                if (displayRotation != rotation)
                    shouldPause = false;

                if (shouldPause)
                    startService(new Intent(audioService.getStopAction(), null, Audio334821.this, audioService.getClass()));
            }
        }

        // The list position is saved on every pause, and retainingInstance is cleared here so that
        // only a later onRetainCustomNonConfigurationInstance can set it.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Stores the first completely visible row under "listIndex" in this activity's preferences. No
     * fully visible row (-1) is stored as 0. refreshPlaylistView scrolls back to this row.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visiblePosition == -1)
            visiblePosition = 0;

        int index = visiblePosition;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether or not a track is playing right now.
     */
    private boolean isPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the screen from the audio service's local broadcasts. Every broadcast is ignored
     * while the service plays some other playlist. STATE_CHANGED redraws the rows,
     * POSITION_CHANGED moves the seek bar and time text, and ERROR shows the error message as
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.STATE");
                int trackPlayerType = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while the seek bar is not set; onStop clears it.
                if (seekBar == null)
                    return;

                int seekPosition = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);

                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.format(seekPosition));
            }
            else if ("com.mivorio.dev729177.app802314.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");

                if (error != null)
                    setStatusText(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Runs a cache sync, then attaches an adapter or hands the current one the new playlist, and
     * scrolls back to the saved row. Any pending auto-play then starts only if the service is
     * stopped, or is paused on a different playlist. This keeps a paused track of this same
     * playlist as the user left it.
     */
    private void refreshPlaylistView()
    {
        syncCache();
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio334821));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // For example, a service paused on this same playlist keeps its track;
                // autoPlayTrack is still cleared, so the request is not retried later.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                    playTrack(0);
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // A missing service or playlist changes nothing. When the service holds no playlist, the
        // new one is simply handed over.
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();

            // If the service's playlist does not match this activity's but is the same playlist
            // (isSamePlaylist), the service's current track carries over. A service index of -1,
            // or one that no longer points at the service's current item, is found again in the
            // new list, first by identity and then by uri. A service playing another playlist
            // keeps it, because of the early return.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }

                // The found index is applied only when valid, so a track missing from the new list
                // leaves its current index as it was.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The new list also takes over the service's player state, so rows show the right play
            // or pause state.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 1;
    }

    /**
     * Turns playlist-manager broadcasts into a new playlist. LOADED and EXPANDED both adopt the
     * manager's current playlist while keeping the repeat and shuffle modes in use before. They
     * sync it with the service, redraw it, and give it to the service when the service had no
     * playlist or the same one. LOADED also saves the playlist, NOT_LOADED starts an expansion,
     * and errors end the refresh indicator only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local playlist is replaced, because the comparison has to
                // use the old list.
                boolean playingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio334821_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio334821_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshIndicator();
            }
            else if ("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * "REPEAT_MODE" for getRepeatMode. Passing null or empty toast text changes the mode silently,
     * as the options-menu items do.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            if ((toastText != null) && (toastText.length() > 0))
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. For example, a
     * stored "ONE_TRACK" returns ONE_TRACK. valueOf throws for an unknown stored name. The
     * playlist and service fallback applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * The current playlist is registered with the manager before the SAVE intent, and it goes to
     * the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.action.SAVE", null, this, Audio334821_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio334821_playlist.json");
        Audio334821_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below API 23 (M) there is no runtime write-settings permission, so access counts as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Explains the need for write-settings access and, on OK, opens the system screen for this
     * package with request code 50. onActivityResult picks up the answer and continues the pending
     * request; cancel or Cancel clears it.
     */
    private void requestWriteSettings(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, so callers switch on the which value. A back-press cancel
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True when no TelephonyManager is returned or it reports a phone type other than
     * PHONE_TYPE_NONE. Only a device that reports no phone type loses the ringtone option.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * With a menu item present, the action view is expanded at once. Without one, the request is
     * remembered in refreshAnimating for onCreateOptionsMenu to replay.
     */
    private void showRefreshIndicator()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * The request flag is cleared even when there is no menu item, so a later menu creation does
     * not start the indicator.
     */
    private void hideRefreshIndicator()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    /**
     * Builds the track-info dialog content from station metadata. The pending state is cleared at
     * once, while the dialog work is posted to the main thread because the metadata callback may
     * arrive from elsewhere. It closes the progress dialog before opening dialog 2.
     */
    private void showTrackInfo(final AudioItem pending, final ShoutcastInfo info)
    {
        pendingItem = null;
        activeTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference, so the placeholder passed for a
                    // skipped fetch shows only the plain title.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String ls = System.getProperty("line.separator");

                        // A non-empty song title goes below the track title after a blank line.
                        // For example, "Radio" and "Tune" become "Radio", two line separators,
                        // then "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? pending.title + ls + ls + info.getSongTitle() : pending.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";

                        // Any nonzero status counts as online.
                        String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        // The station details are five lines joined by the system line separator:
                        // status, current and unique listeners, peak, maximum, then bitrate.
                        trackInfoShoutcast =
                                status + ls +
                                        currentListeners + ls +
                                        peakListeners + ls +
                                        maxListeners + ls +
                                        bitrate;
                    }
                    else
                    {
                        trackInfoTitle = pending.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    }

                    // The description always comes from the playlist item, whichever branch filled
                    // the other fields.
                    trackInfoDescription = pending.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(pending.uri);
                }
            });
        }
    }
}
