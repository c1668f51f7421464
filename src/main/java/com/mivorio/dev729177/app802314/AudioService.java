package com.mivorio.dev729177.app802314;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist with MediaPlayer: assets of the playlist's folder, remote files and live
 * streams. Screens bind it, hand it their playlist (the same object, which it keeps) and start it
 * with the play, pause, stop, previous and next actions. It tells them what happens through local
 * broadcasts, and shows a notification that reopens the playlist's screen while it plays.
 */
public class AudioService extends Service {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String TAG = "AudioService";
	private static final String PREFIX = "com.mivorio.dev729177.app802314.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "audio_playback";
	private static final long POSITION_INTERVAL_MS = 1000;
	/** The services that run now, for the managers' calls from their worker threads. */
	private static final List<AudioService> running = new ArrayList<>();

	/** 1 soundboard, 0 music player, 3 radio; the screens set it on every handover. */
	public int playerType;
	private Playlist playlist;
	private boolean autoPlay;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	private String nowPlayingText;
	/** The playlist was expanded since it was handed over, so it may have other tracks. */
	private boolean playlistStale;
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/**
	 * A manager loaded playlist p from its file. A service that waits for that playlist to play a
	 * track (a play request with PLAYLIST_ID) takes it and plays the track.
	 */
	static void onPlaylistLoaded(final Playlist p) {
		for (final AudioService service : runningServices()) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (p != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(p);
						service.playTrack(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * A manager expanded the playlist whose template was oldTemplate. The copy a service holds of
	 * that playlist may now lack tracks, so a play request by playlist id loads it again.
	 */
	static void onPlaylistExpanded(final Playlist oldTemplate) {
		for (final AudioService service : runningServices()) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (service.playlist != null && service.playlist.isSamePlaylist(oldTemplate)) {
						service.playlistStale = true;
					}
				}
			});
		}
	}

	private static List<AudioService> runningServices() {
		synchronized (running) {
			return new ArrayList<>(running);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		nowPlayingText = getString(R.string.no_track);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		synchronized (running) {
			running.add(this);
		}
	}

	@Override
	public void onDestroy() {
		synchronized (running) {
			running.remove(this);
		}
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				startCurrentTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				startCurrentTrack();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the playlist. A request that names another playlist by PLAYLIST_ID (one
	 * sent after a download, when the screen may be gone) first loads that playlist through the
	 * manager's PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded brings it.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null
				&& (playlist == null || playlistStale || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
				sendError(getString(R.string.error_no_playlist));
			}
			return;
		}
		playTrack(index);
	}

	/** A paused track that is asked for again goes on from where it paused. */
	private void playTrack(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		if (state == PlaybackState.Paused && currentItem == playlist.getItem(index)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		startCurrentTrack();
	}

	private void startCurrentTrack() {
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				setState(PlaybackState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onTrackEnded();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				failed(currentItem, "error " + what + "/" + extra);
				return true;
			}
		});
		try {
			if (currentItem.isAsset()) {
				String path = playlist.folder == null || playlist.folder.isEmpty() ? currentItem.uri
						: playlist.folder + "/" + currentItem.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(source(currentItem));
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			failed(currentItem, e.toString());
			return;
		}
		setNowPlayingText(currentItem.title);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
	}

	/** Where a remote track or stream plays from: its downloaded file in the audio cache, else its uri. */
	private String source(AudioItem item) {
		AudioCacheMap cache = AudioCacheMap.forPlaylist(playlist);
		String path = cache == null || !cache.isInCache(item.uri) ? "" : cache.getPath(item.uri);
		return path.length() > 0 && new File(path).exists() ? path : item.uri;
	}

	/**
	 * Repeat ONE_TRACK plays the track again and ALL_TRACKS goes on round the list. With repeat
	 * OFF an AUTOMATIC playlist plays on to its end, and a MANUAL one (a soundboard) stops.
	 */
	private void onTrackEnded() {
		if (getRepeatMode() == Playlist.RepeatMode.OFF
				&& (playlist.addMode == Playlist.AddMode.MANUAL || playlist.isAtEnd())) {
			stopPlayback();
			return;
		}
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		startCurrentTrack();
	}

	private void failed(AudioItem item, String reason) {
		Log.w(TAG, "Unable to play " + item.uri + ": " + reason);
		stopPlayback();
		sendError(getString(R.string.unable_to_play_track, item.title));
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stopPlayback() {
		releasePlayer();
		currentItem = null;
		setNowPlayingText(getString(R.string.no_track));
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.post(positionUpdater);
		}
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(getNotificationId(), buildNotification());
			if (newState == PlaybackState.Paused) {
				stopForeground(false);
			}
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text == null ? "" : text;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	private void sendError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Tapping the notification reopens the playlist's screen, which learns it from "fromNotification". */
	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(nowPlayingText)
				.setContentText(getString(R.string.app_name)).setOngoing(state == PlaybackState.Playing);
		if (playlist != null && playlist.id != null) {
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	/** Each player has its own notification, so two of them do not replace each other's. */
	protected int getNotificationId() {
		return R.id.audio_playback_notification;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		if (playlist != this.playlist) {
			playlistStale = false;
		}
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track comes over the network (a remote file or a live stream). */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** A track is loaded in the player. */
	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title, or R.string.no_track when nothing plays. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The playback position in ms, or -1 when no track is prepared. */
	public int getPosition() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
	}

	/** The track's length in ms, or -1 when no track is prepared. */
	public int getDuration() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			player.seekTo(ms);
		}
	}

	/** The mode goes with the playlist; without one the service keeps it. */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
