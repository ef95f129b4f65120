package com.mivorio.dev476632.app478960;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind it for direct calls and send it
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.mivorio.dev476632.app478960.audio.action.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev476632.app478960.extra.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app478960.broadcast.";
	private static final long POSITION_INTERVAL_MILLIS = 1000;

	private static AudioService instance;

	public int playerType;
	public int trackIndex = -1;
	public volatile PlaybackState state = PlaybackState.Stopped;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem playingItem;
	private boolean prepared;
	private boolean streaming;
	private boolean active;
	private boolean playRequested;
	private int pendingSeek;
	private String awaitedPlaylistId;
	private int awaitedTrack;
	private int awaitedSeek;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * The playlist manager has loaded or expanded a playlist; a PLAY that waits for it now plays.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playAwaited(loaded);
				}
			});
		}
	}

	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
			int seek = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Started for a playlist this service does not hold: ask the manager to load it
				// and play once onPlaylistLoaded hands it over.
				awaitedPlaylistId = playlistId;
				awaitedTrack = index;
				awaitedSeek = seek;
				PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						broadcastError(e.toString());
					}
				}
			} else {
				play(index, seek);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			skip(playlist != null && playlist.next(Playlist.Trigger.MANUAL));
		} else if (getPreviousAction().equals(action)) {
			skip(playlist != null && playlist.previous());
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.state = state;
		}
	}

	/** The track the playlist stands on, or AudioItem.empty() when there is none. */
	public AudioItem getCurrentItem() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		return item != null ? item : AudioItem.empty();
	}

	public boolean hasCurrentTrack() {
		return playlist != null && playlist.getCurrentItem() != null;
	}

	public String getNowPlayingText() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		return item != null && item.title != null ? item.title : getString(R.string.no_track);
	}

	/** The player position in milliseconds, -1 before the track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The track length in milliseconds, -1 before the track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
			// The player may report its old position until the seek completes.
			broadcastPosition(millis);
		} else {
			pendingSeek = millis;
		}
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

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	public boolean isPlayingCached() {
		return !streaming && state != PlaybackState.Stopped;
	}

	/** An active service reports its position while playing, which the screens keep. */
	public void setActive(boolean active) {
		this.active = active;
	}

	/** Whether a track that finishes preparing starts playing. */
	public void setPlayRequested(boolean playRequested) {
		this.playRequested = playRequested;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.Order getPlaylistOrder() {
		return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
	}

	public int getSourceType() {
		return playerType;
	}

	private void playAwaited(Playlist loaded) {
		if (loaded.id.equals(awaitedPlaylistId)) {
			awaitedPlaylistId = null;
			setPlaylist(loaded);
			play(awaitedTrack, awaitedSeek);
		}
	}

	/**
	 * Plays the playlist's track at index from seek milliseconds (from the start when seek is
	 * negative). A paused player on that same track resumes instead of starting over.
	 */
	private void play(int index, int seek) {
		playRequested = true;
		if (playlist == null || !playlist.setCurrentIndex(index)) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		AudioItem item = playlist.getCurrentItem();
		if (state == PlaybackState.Paused && prepared && AudioItem.areSame(item, playingItem)) {
			if (seek >= 0) {
				player.seekTo(seek);
			}
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		boolean changed = index != trackIndex;
		trackIndex = index;
		if (playingItem != null && !AudioItem.areSame(item, playingItem)) {
			recordStatus(playingItem.uri, PlaybackState.Stopped);
		}
		releasePlayer();
		playingItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		pendingSeek = Math.max(seek, 0);
		try {
			setDataSource(item);
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_message, String.valueOf(e.getMessage())));
			return;
		}
		if (changed) {
			broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
			broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
		}
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	/**
	 * Assets and local files play directly; a remote track plays from its cached file once it is
	 * downloaded, and streams from its address otherwise.
	 */
	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			String name = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
			AssetFileDescriptor afd = getAssets().openFd(name);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			return;
		}
		if (item.isRemote()) {
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
				player.setDataSource(cache.getFilePath(item.uri));
				return;
			}
			streaming = true;
		}
		player.setDataSource(item.uri);
	}

	private void pause() {
		playRequested = false;
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			broadcastPosition(player.getCurrentPosition());
		}
	}

	private void stop() {
		playRequested = false;
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/** Plays the track the playlist moved to, or stops when it could not move. */
	private void skip(boolean moved) {
		if (moved) {
			play(playlist.getCurrentIndex(), 0);
		} else {
			stop();
		}
	}

	private void releasePlayer() {
		prepared = false;
		playingItem = null;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		prepared = true;
		if (pendingSeek > 0) {
			mp.seekTo(pendingSeek);
		}
		pendingSeek = 0;
		if (playRequested) {
			mp.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * At the end of a track the playlist's repeat mode and order choose the next one; with none
	 * left the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (playlist != null && playlist.next(Playlist.Trigger.END_OF_TRACK)) {
			play(playlist.getCurrentIndex(), 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_message, "MediaPlayer error " + what + ", " + extra));
		return true;
	}

	/** The playlist's state and the current item's cache status follow the player's; every change is broadcast. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		recordStatus(getCurrentItem().uri, newState);
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
		broadcast(intent);
	}

	/**
	 * The cache status of the item at uri: STREAMING or PLAYING while it plays, PAUSED while
	 * paused, and a playing or paused one becomes STOPPED when the player stops or moves on.
	 */
	private void recordStatus(String uri, PlaybackState playerState) {
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache == null) {
			return;
		}
		CacheItem.Status status = cache.getStatus(uri);
		if (playerState == PlaybackState.Playing) {
			cache.setStatus(uri, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
		} else if (playerState == PlaybackState.Paused) {
			cache.setStatus(uri, CacheItem.Status.PAUSED);
		} else if (playerState == PlaybackState.Stopped && (status == CacheItem.Status.PLAYING
				|| status == CacheItem.Status.STREAMING || status == CacheItem.Status.PAUSED)) {
			cache.setStatus(uri, CacheItem.Status.STOPPED);
		}
	}

	/** An active service reports the position and records it in the audio cache, where the next play resumes. */
	private void broadcastPosition(int position) {
		if (active && prepared) {
			String uri = getCurrentItem().uri;
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			if (cache != null) {
				cache.setProgress(uri, position);
			}
			Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "FILE", uri);
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
