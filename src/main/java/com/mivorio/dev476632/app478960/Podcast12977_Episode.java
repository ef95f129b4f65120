/*
 * Shows one episode of a shared podcast playlist and lets the user play, pause, seek, download,
 * cancel or delete it. onStart fetches the playlist, loads the track, binds an audio service and a
 * cache service, and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers. Service callbacks, receivers and menu handlers all
 * feed the same small set of UI helpers: status text, seek bar, play/pause buttons and menu
 * visibility. Most events are matched against the shown episode's uri (getCurrentFile) or the
 * player type before they change anything. audioService and cacheService are null until their
 * connections report in and again after onStop, so almost every path checks them first.
 */
package com.mivorio.dev476632.app478960;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast12977_Episode extends MivorioActivity
{	
	/**
	 * Stays -1 until onCreate finds the Podcast12977 class name in one of the parent class arrays,
	 * then holds that array position; loadTrack passes it to ActivityNames.getTitle.
	 */
	int parentClassIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Set only when onToolbarSwatchReady receives a color other than -1; it is used to paint the
	 * control and header backgrounds.
	 */
	private int toolbarColor;
	/**
	 * The playlist this screen shows. When the bound audio service holds a playlist that isSame
	 * reports as equal, the field is replaced by the service's instance, so the current index and
	 * state are shared with the player.
	 */
	private Playlist playlist;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not issue a
	 * second bind while the first connection is still pending.
	 */
	private boolean audioBinding;
	/**
	 * Set only when onServiceConnected actually obtains a service; startAudioService uses it to
	 * choose between binding and refreshing the seek bar.
	 */
	private boolean audioBound;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Built in onCreate. Its runnable toggles the current-time view between visible and invisible;
	 * it is started while the episode is not paused and stopped on pause.
	 */
	private BlinkTimer blinkTimer;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	/**
	 * Set in the cache connection callback even when the service reference comes back null;
	 * together with cacheStarted it decides whether onStart binds again or re-selects the cache
	 * files.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Position of the shown episode in playlist, or -1 when none is loaded. loadTrack changes it
	 * only when the playlist has an item at the new index, and onSaveInstanceState keeps it under
	 * "Track".
	 */
	private int trackIndex = -1;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	private SeekBar seekBar;
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Flipped on every blink tick so successive ticks alternate the current-time view between
	 * VISIBLE and INVISIBLE.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity, so posted runnables run on the main thread, where they may touch
	 * views; the DELETED branch uses it to restore the status text after a delay.
	 */
	private final Handler handler = new Handler();
	private AudioServiceConnection audioConnection = new AudioServiceConnection();
	private AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection();
	/**
	 * Static, so it is shared by all instances; it gates the download entries of the context menu
	 * and the download items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	private static MivorioActivity.ThemeChecker parentScreenChecker = new MivorioActivity.ThemeChecker();

	/**
	 * When true, onCreateOptionsMenu keeps the share item as an always-visible action with an
	 * icon; when false, the item is removed.
	 */
	private boolean shareEnabled = true;

	/**
	 * Starts as STREAM and is replaced in onStart by the stored preference; play clicks and
	 * context item 15 use it, while context item 14 always streams.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Reacts to cache service broadcasts registered in onStart. Each branch except LOADED acts
	 * only when the broadcast's uri is non-empty and equals the shown episode's uri; the non-empty
	 * check keeps an empty extra from matching the "" that getCurrentFile returns when no track is
	 * loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.LOADED".equals(action))
			{
			    String fileName = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
                // LOADED names a cache file; only the two files this screen selects and merges on
                // connection trigger a menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat")
						|| fileName.equals("Podcast12977_cache.dat")))
				{
				    updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				// A download of this episode has started, so download, cancel and delete
				// visibility may change.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev476632.app478960.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// The finished download hides the byte progress bar before the status and
					// menus are refreshed.
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.Status.DOWNLOADED);
					// When the download finishes, the current player position is stored with the
					// DOWNLOADED status. With no bound player, or one on another episode, the
					// position is -1, and only the status is written.
					if (cacheService != null && playlist != null)
					{
						int seekPosition;
						// audioService.getCurrentItem() is dereferenced directly, so this relies
						// on the service always having a current item while bound.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
						{
							seekPosition = audioService.getPosition();
						}
						else
						{
							seekPosition = -1;
						}
						if (seekPosition != -1)
						{
							cacheService.setProgressAndStatus(fromUri, seekPosition, CacheItem.Status.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// The deleted message shows first, and the delayed runnable replaces it 4500
					// ms later with the real state, so the user sees the confirmation before it is
					// overwritten.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Player state takes precedence: PLAYING or PAUSED when the player
								// reports it, otherwise the cache's stored status for the episode;
								// with no player bound, only the cache status is used, and with
								// neither bound the text is left as is.
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheItem.Status.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheItem.Status.PAUSED);
									}
									else
									{
										if (cacheService != null)
										{
											setStatusText(cacheService.getStatus(getCurrentFile()));
										}
									}
								}
								else
								{
									if (cacheService != null)
									{
										setStatusText(cacheService.getStatus(getCurrentFile()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast12977_Episode.this,
					               context.getString(R.string.downloaded_file_deleted),
					               Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.Status.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// A non-empty error text from the broadcast is shown inside the error_message
					// string; without one, the generic ERROR status label is used.
					String error = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else
					{
						setStatusText(CacheItem.Status.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					// The extra must be the exact name of a CacheItem.Status constant;
					// Enum.valueOf throws IllegalArgumentException for any other non-null string.
					String statusString = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.STATUS");
					if (statusString != null)
					{
						CacheItem.Status status = CacheItem.Status.valueOf(statusString);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to byte-level downloader broadcasts for the shown episode. The filter in onStart also
	 * registers the downloader's DOWNLOADED action, which matches no branch here and so changes
	 * nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app478960.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
				    long progress = intent.getLongExtra("com.mivorio.dev476632.app478960.extra.PROGRESS_BYTES", 0);
				    long total = intent.getLongExtra("com.mivorio.dev476632.app478960.extra.TOTAL_BYTES", 0);
				    // With a known total the text reads "x of y" and the progress bar is updated;
				    // with an unknown total (0 or less) only the downloaded byte count is shown
				    // and the bar is left as it was.
				    if (total > 0)
				    {
					    setStatusMessage(FormatUtils.formatProgress(context,
					                                                progress,
					                                                total,
					                                                context.getString(R.string.downloading_x_of_y_bytesize)));
	                    // ProgressBar takes ints, so both byte counts go through the same
	                    // FormatUtils.formatSize call before being handed to
	                    // updateDownloadProgress.
	                    int progressInt = FormatUtils.formatSize(progress);
                        int totalInt = FormatUtils.formatSize(total);

                        updateDownloadProgress(progressInt, totalInt);
				    }
				    else
				    {
	                    setStatusMessage(FormatUtils.formatProgress(context,
	                                                                progress,
	                                                                context.getString(R.string.downloading_x_bytesize)));
				    }
				    updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app478960.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				// A cancelled download clears the status, hides the bar and refreshes the menu
				// items that depend on the download state.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.Status.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app478960.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String error = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else
					{
						setStatusText(CacheItem.Status.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to audio service broadcasts: playback state, position, track change and errors;
	 * NOW_PLAYING_TEXT_CHANGED is registered but deliberately ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app478960.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app478960.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app478960.extra.CURRENT_ITEM");
				// Any state change that is not for player type 2, this playlist position and this
				// exact item makes the screen look idle (progress 0, play button, blinking). For
				// example, if the playlist's current index is 3 while this screen shows index 5,
				// the check 3 != 5 resets the display instead of mirroring that other track.
				if (playerType != 2
				        || playlist == null || currentItem == null
						|| playlist.getCurrentIndex() != trackIndex
				        || !AudioItem.areSame(currentItem, playlist.getCurrentItem()))
				{
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
				else
				{
					// Reached only when the broadcast is for this track; stateString must name a
					// PlaybackState constant or valueOf throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					updateStatus(state == AudioService.PlaybackState.Playing, state);
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
					{
						updateGoToTrackItem();
					}
				}
			}
			else if ("com.mivorio.dev476632.app478960.broadcast.POSITION_CHANGED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILE");
				// Position updates for other files are dropped; matching ones move the seek bar
				// and are also written to the cache so restoreProgress can resume there later.
				if (isCurrentFile(fromUri))
				{
					int position = intent.getIntExtra("com.mivorio.dev476632.app478960.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					}
					if (cacheService != null)
					{
						cacheService.setProgress(fromUri, position);
					}
				}
            }
			else if ("com.mivorio.dev476632.app478960.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Not used in this activity
			}
			else if ("com.mivorio.dev476632.app478960.broadcast.TRACK_CHANGED".equals(action))
			{
				// A missing extra yields -1; a new index makes this screen follow the player to
				// the track it moved to.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app478960.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex)
				{
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev476632.app478960.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound, whichever track
				// the error concerns.
				if (audioService != null)
				{
                    setStatusText(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * Connects this screen to the audio service and decides whose playlist is used once the
	 * binding completes.
	 */
	private final class AudioServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the service through serviceReference; if that reference is
			// already cleared, the method returns with audioBound still false.
			LocalBinder b = (LocalBinder)binder;
			audioService = (AudioService)b.serviceReference.get();
			if (audioService == null)
			{
				return;
			}
			audioBound = true;
			updateSeekBar();

			// With its own playlist, three cases follow: the service has none, so it is given this
			// one and claimed with player type 2; the service has the same one, so its instance is
			// adopted; the service has a different one that is not preparing, playing or paused,
			// so it is replaced. A different playlist that is still active is left alone.
			if (playlist != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSame(newPlaylist))
				{
					playlist = newPlaylist;
				}
				else if (newPlaylist.state != AudioService.PlaybackState.Preparing
				        && newPlaylist.state != AudioService.PlaybackState.Playing
				        && newPlaylist.state != AudioService.PlaybackState.Paused)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu, since go-to-track visibility depends on which
				// playlist the service now holds.
				supportInvalidateOptionsMenu();

				// When the player is paused on exactly this item, blinking is stopped so the time
				// display stays still.
				if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null && AudioItem.areSame(item, audioService.getCurrentItem()))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// Set the activity's playlist to be the current playlist on the service
				Playlist newPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's playlist only if
				// the service's source type is 2 and the playlist records this activity class,
				// either by exact name or by name fragment.
				if (newPlaylist != null && newPlaylist.size() > 0
						&& audioService.getSourceType() == 2)
				{
					String currentActivityClass = getClass().getName();
					if (currentActivityClass.equals(newPlaylist.activityClass)
						|| currentActivityClass.contains(newPlaylist.activityClassFragment))
					{
						playlist = newPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Called when the service process goes away unexpectedly; clearing the reference makes
			// every later check fall back to the unbound paths.
			audioBound = false;
			audioService = null;
		}
	}

	/**
	 * Connects to the cache service, selects the cache files and brings the shown episode's
	 * status, progress and menus up to date.
	 */
	private final class AudioCacheServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			LocalBinder b = (LocalBinder)binder;
			cacheService = (AudioCacheService)b.serviceReference.get();
			// cacheBound is set even when the reference is null, so onStart will not bind again
			// until onStop clears it.
			cacheBound = true;

			if (cacheService != null)
			{
				// switchFile selects the shared file first, then mergeCache is called with this
				// podcast's file; onStart repeats the same pair when the service is already bound.
				cacheService.switchFile("audio_cache.dat");
				cacheService.mergeCache("Podcast12977_cache.dat");
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateStatus(audioItem.uri);
						// Saved progress is applied only when the player is not on this same
						// track; otherwise updateSeekBar has already shown the live position and
						// restoring would pull the bar back.
						boolean sameTrack = audioService != null
								&& playlist.isSame(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						if (!sameTrack)
						{
							restoreProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	}

	/**
	 * Plays with the preference-based mode read in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Kept as fields so updatePlayPauseButtons can swap these same two instances onto buttonsView
	 * as playback starts and stops.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * A toolbar color other than -1 paints the control and header backgrounds; the title color, or
     * the theme color when it is -1, then tints the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
    {
        // -1 means no toolbar color; the backgrounds then keep their layout color.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
        }
        // The icons and texts are tinted with the title color, not with the toolbar color stored
        // above.
        applyToolbarColor(titleColor);
    }

    /**
     * Supplies the layout that onCreate's view lookups and the music_controls stub rely on.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
	{
        return "Podcast Episode";
	}

    @Override
    protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Podcast12977_activity_title);
	}

	/**
	 * Up navigation is offered only when parentScreenChecker.hasTheme reports "material" for this
	 * activity; the checker instance is static and shared by all instances.
	 */
	@Override
    protected boolean isParentReachable()
	{
		return parentScreenChecker.hasTheme(this, "material");
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The same array onCreate searches first when it computes parentClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Used as the tint when titleColor is -1 and the theme has no toolbar_theme attribute;
     * otherwise applyToolbarColor overwrites it.
     */
    private int iconColor = -536870913;

	/**
	 * onCreate calls this with -1, so the toolbar theme's color is used until onToolbarSwatchReady
	 * passes a real title color. SRC_IN keeps each icon's shape and alpha but replaces its colors
	 * with the tint; the same color goes to all five text views.
	 */
	private void applyToolbarColor(int titleColor)
	{
		if (titleColor == -1) {
			int themeAttr = ThemeUtils.findThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				iconColor = ThemeUtils.resolveColor(ThemeUtils.resolveAttr(this, themeAttr));
			}
		}
		else
		{
			iconColor = titleColor;
		}

		int color = iconColor;
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(color);
		}
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			statusView.setTextColor(color);
		}
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(color);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(color);
		}
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(color);
		}
	}

    /**
     * startService keeps the service running after this screen unbinds; binding happens only if
     * not yet bound, because an existing connection will not call onServiceConnected again, so the
     * seek bar is refreshed directly in that case.
     */
    private void startAudioService(Intent playIntent)
	{
		startService(playIntent);
		if (!audioBound)
		{
			audioBinding = true;
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
		
	/**
	 * Adds the entry only if its id is not already in the menu, so an item placed by
	 * super.onCreateContextMenu or an earlier branch is not duplicated.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int resourceId)
	{
		if (menu.findItem(menuId) == null)
		{
			menu.add(0, menuId, 0, resourceId);
		}
	}
	
	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}		
	}

	/**
	 * Does nothing until timeCurrentView has been looked up; forcing the view visible makes the
	 * blink start from a shown state.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Nothing happens unless the playlist accepts trackIndex as its current index. Local and asset
	 * files play at once; remote downloadable items play if already cached, stream in STREAM mode,
	 * or otherwise start a download whose completion intent plays the track. A live or
	 * non-downloadable remote item sends no intent.
	 */
	private void playEpisode(PlayMode playMode)
	{
		if (playlist != null && playlist.setCurrentIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The service is given this playlist and flagged before the PLAY intent arrives,
				// so it plays from the same instance the screen observes.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayRequested(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isLocalFile() || audioItem.isAssetFile())
				{
					Intent playIntent = new Intent("com.mivorio.dev476632.app478960.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev476632.app478960.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev476632.app478960.extra.PLAYER_TYPE", 2);
					// The seek bar's progress becomes the start position and is saved as the
					// cached progress; a bar at 90000 sends SEEK_TO 90000 and stores 90000 for
					// this uri.
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev476632.app478960.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
					{
						cacheService.setProgress(audioItem.uri, seekPosition);
					}
					setStatusText(CacheItem.Status.PLAYING);
					startAudioService(playIntent);
				}
				else if (!audioItem.isLiveStream() && audioItem.isDownloadable())
				{
					if (cacheService != null)
					{
						if (cacheService.isDownloaded(audioItem.uri))
						{
							Intent playIntent = new Intent("com.mivorio.dev476632.app478960.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev476632.app478960.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev476632.app478960.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev476632.app478960.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(audioItem.uri, seekPosition);
							// If the player is already on this file and streaming, the label says
							// STREAMING; in every other case a cached file is labelled PLAYING.
							setStatusText(audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
							startAudioService(playIntent);
						}
						else if (playMode == PlayMode.STREAM)
						{
							Intent playIntent = new Intent("com.mivorio.dev476632.app478960.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev476632.app478960.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev476632.app478960.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev476632.app478960.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(audioItem.uri, seekPosition);
							// The reverse rule: STREAMING unless the player is already on this
							// file and playing it from cache.
							setStatusText(audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingCached() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
							startAudioService(playIntent);
						}
						else if (isDownloadable(audioItem.uri))
						{
							String uri = audioItem.uri;
							if (uri != null && uri.length() > 0)
							{
								if (StorageHelper.isExternalStorageAvailable())
								{
									cacheService.setProgress(audioItem.uri, getSeekPosition());
									// The PendingIntent plays this track when the download
									// finishes; a fresh request code from RequestCodes.next keeps
									// it from matching and reusing an earlier PendingIntent for an
									// equal intent.
									if (!cacheService.startDownload(uri, false, true, Podcast12977.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next())))
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						// Reached when play is pressed before the cache connection has completed
						// or after it was lost.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Only pauses when the service holds this playlist and is on this track; the cache is marked
	 * PAUSED before the PAUSE intent so a later status lookup already reads PAUSED.
	 */
	private void pausePlayback()
	{
		if (isPlayingCurrentTrack())
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
			}
			startService(new Intent("com.mivorio.dev476632.app478960.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Fills every view for the episode at the given index; an index with no item leaves trackIndex
	 * and the screen unchanged. Status, progress, duration and menus are refreshed afterwards,
	 * then the screen is synced with the player so the buttons match it.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;

				String pubDateString = "";
				// A parseable date is shown relative to now with minute resolution and abbreviated
				// words; an unparseable one is shown as the raw string, and an absent or empty one
				// hides the date view.
				if (item.pubDate != null && item.pubDate.length() > 0)
				{
					Date reference = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (reference != null)
					{
						CharSequence pubDate = DateUtils.getRelativeTimeSpanString(reference.getTime(),
									now.getTime(),
									DateUtils.MINUTE_IN_MILLIS,
									DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						pubDateString = pubDate.toString();
					}
					else
					{
						pubDateString = item.pubDate;
					}
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				}

				TextView trackView = (TextView)findViewById(R.id.track_text);
				String trackString = "";
				if (this.trackIndex != -1 && playlist != null)
				{
					// The position is shown 1-based: index 0 in a 12-item playlist passes 1 and 12
					// to x_of_y.
					trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(trackString);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackView != null)
					{
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (pubDateString != null && pubDateString.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(pubDateString);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateView != null)
					{
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					// A missing or empty description shows the no-description text, not an empty view.
					if (description == null || description.length() == 0)
					{
						description = getString(R.string.no_description);
					}
					descriptionView.setText(description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				// The heading, divider line and artist text are shown or hidden together,
				// depending on whether artistText is non-empty.
				String artistText = "";
				if (artistText.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(artistText);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				// The progress bar is hidden unless the cache reports this episode as DOWNLOADING,
				// so a bar left over from another episode disappears.
				updateStatus(item.uri);
				CacheItem.Status downloadStatus = getDownloadStatus(item.uri);
				if (downloadStatus != CacheItem.Status.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				restoreProgress(item.uri);

				// The seek bar maximum is the item duration times 1000, matching the millisecond
				// positions the player reports; a duration of 1800 gives a maximum of 1800000. A
				// duration of 0 leaves the previous maximum and total time.
				if (item.duration > 0)
				{
					String duration = FormatUtils.formatDuration(item.duration);
					setTotalTimeText(duration);
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Menu and player sync run last so they see the new trackIndex.
				updateGoToTrackItem();
				updateMenuItems();
				syncWithService();
				getActivityTitleForAnalytics();
				String activityTitle = "Podcast (" + ActivityNames.getTitle(this, parentClassIndex) + ")";
			}
		}
	}
	
	/**
	 * A stored progress of 0 or less leaves the seek bar and time text as they are; without a
	 * bound cache service nothing is restored.
	 */
	private void restoreProgress(String uri)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(FormatUtils.formatTime(progress));
			}
		}
	}
	
	/**
	 * Puts the bar back at zero and the time text at "0:00", used when playback stops or another
	 * track is active.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Lazy lookup; onStop nulls seekBar, so the next call finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the position playEpisode sends as SEEK_TO, or 0 when the bar cannot be found.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Always re-finds the bar, then shows the player's live duration and position if it is
	 * prepared on this exact track, or else the cached progress. It then installs the drag
	 * listener and sets the buttons. Without a bound audio service it does nothing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean samePlaylist = playlist != null
                    && playlist.isSame(audioService.getPlaylist());

			boolean sameTrack = samePlaylist &&
					audioService.trackIndex == trackIndex;

			if (audioService.isPrepared() && sameTrack)
			{
				int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int position = audioService.getPosition();
				String currentTime = "";
				// A position of 0 or less shows as 0 and "0:00", so a freshly prepared track never
				// shows a negative time.
				if (position > 0)
				{
					seekBar.setProgress(position);
					currentTime = FormatUtils.formatTime(position);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);
				String totalTime = "";
				duration = audioService.getDuration();
				if (duration > 0)
				{
					totalTime = FormatUtils.formatTime(duration);
				}
				else
				{
					totalTime = "0:00";
				}
				setTotalTimeText(totalTime);
				// Starts the once-a-second refresh only while the player is actually playing;
				// progressUpdater reposts itself from then on.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}
				// Not on this track: the cached resume position for the shown episode is displayed
				// instead, or 0 when neither cache nor item is available.
				if (cacheService != null && audioItem != null)
				{
					int progress = cacheService.getProgress(audioItem.uri);
					String currentTime = "";
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						currentTime = FormatUtils.formatTime(progress);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
	                }
					setCurrentTimeText(currentTime);
				}
				else
				{
					seekBar.setProgress(0);
				}
            }
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user act. The player seeks only when it is on this track;
					// the value is always saved as the resume point, so the next play of this
					// episode starts from where the thumb was left.
					if (fromUser && audioService != null)
					{
						boolean samePlaylist = playlist != null &&
						        playlist.isSame(audioService.getPlaylist());

						boolean sameTrack = samePlaylist &&
								audioService.trackIndex == trackIndex;

						if (sameTrack)
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(FormatUtils.formatTime(progress));
						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			// The pause button shows only when the player is playing this same track.
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * Refreshes the bar every second while playing by reposting itself with postDelayed. Once the
	 * player is paused or stopped it stops reposting, and updateSeekBar starts it again. Positions
	 * of another track are not shown.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null
			        && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean samePlaylist = playlist != null &&
				        playlist.isSame(audioService.getPlaylist());

				boolean sameTrack = samePlaylist &&
						audioService.trackIndex == trackIndex;

				if (sameTrack)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
					    setCurrentTimeText(FormatUtils.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
					    setCurrentTimeText("0:00");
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
	 * Lazy lookup so receivers that fire before or after onStart still find the view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	/**
	 * STOPPED and READY show an empty status line; every other status shows its display text.
	 */
	private void setStatusText(CacheItem.Status status)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			if (status == CacheItem.Status.STOPPED
					|| status == CacheItem.Status.READY)
			{
				statusView.setText("");
			}
			else
			{
				statusView.setText(status.getDisplayText(this));
			}
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(message);
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons, and points the surrounding buttons view at
	 * the matching listener, so tapping anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Playing refreshes the seek bar and blinks; Stopped resets it and blinks; Paused stops
	 * blinking. These three then set a status label. Preparing only blinks and, for a downloadable
	 * item not yet cached, shows "buffering". Any other state returns without touching the status
	 * text.
	 */
	private void updateStatus(boolean isPlaying, AudioService.PlaybackState state)
	{
		updatePlayPauseButtons(isPlaying);
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			startBlinking();
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			startBlinking();
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlinking();
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlinking();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null
						&& audioItem.isDownloadable()
						&& (cacheService == null
							|| !cacheService.isDownloaded(audioItem.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
			return;
		}
		else
		{
			return;
		}
		CacheItem.Status status = CacheItem.Status.NONE;
		if (state == AudioService.PlaybackState.Playing)
		{
			// The cache status wins over the default; an episode whose cache status is DOWNLOADED
			// shows that label while it plays, and PLAYING is used only when the cache reports
			// NONE.
			status = resolveStatus(getCurrentFile(), CacheItem.Status.PLAYING);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			status = resolveStatus(getCurrentFile(), CacheItem.Status.STOPPED);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			// Paused always shows PAUSED, whatever the cache says.
			status = CacheItem.Status.PAUSED;
		}
		setStatusText(status);
	}

	/**
	 * Returns the cache's status for the uri, or defaultValue when the cache is unbound or reports
	 * NONE.
	 */
	private CacheItem.Status resolveStatus(String uri, CacheItem.Status defaultValue)
	{
		CacheItem.Status status;
		if (cacheService != null)
		{
			status = cacheService.getStatus(uri);
		}
		else
		{
			status = CacheItem.Status.NONE;
		}
		if (status == CacheItem.Status.NONE)
		{
			status = defaultValue;
		}
		return status;
	}
	
	/**
	 * Does nothing while the cache service is unbound, leaving the previous status text.
	 */
	private void updateStatus(String fromUri)
	{
		if (cacheService != null)
		{
			CacheItem.Status status = cacheService.getStatus(fromUri);
			setStatusText(status);
		}
	}
	
	/**
	 * Applies the player's current state to this screen, for example after loadTrack switches
	 * episodes.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			updateStatus(audioService.isPlaying(), audioService.getState());
		}
	}
	
	/**
	 * Returns "" when no playlist or item exists, which is why callers reject empty uris before
	 * comparing.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * False for null or empty uris, so broadcasts without a file never match.
	 */
	private boolean isCurrentFile(String fromUri)
	{
		return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
	}
	
	private CacheItem.Status getDownloadStatus(String uri)
	{
		if (cacheService != null)
		{
			return cacheService.getStatus(uri);
		}
		return CacheItem.Status.NONE;
	}
	
	/**
	 * Compares against the playlist's own current index, which the service advances when it shares
	 * this playlist instance.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True for any cache status other than queued, downloading, downloaded or playing, such as
	 * NONE, CANCELLED or ERROR; false while the cache is unbound.
	 */
	private boolean isDownloadable(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.Status status = cacheService.getStatus(uri);
		return status != CacheItem.Status.QUEUED
				&& status != CacheItem.Status.DOWNLOADING
			&& status != CacheItem.Status.DOWNLOADED
			&& status != CacheItem.Status.PLAYING;
	}
	
	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.Status status = cacheService.getStatus(uri);
		return status == CacheItem.Status.QUEUED
			|| status == CacheItem.Status.DOWNLOADING;
	}
	
	private boolean isDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheItem.Status status = cacheService.getStatus(uri);
		return status == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on; isPlayingCurrentTrack
	 * additionally requires the same track index.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist());
	}

	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Go-to-track shows when the player holds this playlist but its current track is not the one
	 * shown; the menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGoToTrackItem()
	{
		if (goToTrackItem != null)
		{
			boolean oldVisible = goToTrackItem.isVisible();
			boolean visible = audioService != null && trackIndex != -1
					&& isPlayingPlaylist() && !isCurrentTrack();
			if (oldVisible != visible)
			{
				goToTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Brings the download, cancel and delete items in line with the cache state and rebuilds the
	 * menu only if one of them changed. onPrepareOptionsMenu applies nearly the same rules; its
	 * cancel rule also covers QUEUED and it checks downloadEnabled.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		if (cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// An episode counts as downloadable only if its item allows it and the cache does not
			// already hold the file; delete uses the opposite cache check.
			boolean isDownloadable = audioItem != null
					&& audioItem.isDownloadable()
					&& !cacheService.isDownloaded(file);
			if (downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean visible = isDownloadable && isDownloadable(file);
				if (oldVisible != visible)
				{
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean visible = isDownloadable && isDownloading(file);
				if (oldVisible != visible)
				{
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				boolean visible = audioItem != null && audioItem.isDownloadable() && cacheService.isDownloaded(getCurrentFile());
				if (oldVisible != visible)
				{
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		// Invalidating only on change keeps frequent broadcasts, such as progress updates, from
		// rebuilding the menu each time.
		if (changed)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}

	}

    /**
     * The bar hides itself once progress reaches the total: 50 of 100 keeps it visible, 100 of 100
     * hides it.
     */
    private void updateDownloadProgress(int progressInt, int totalInt)
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setMax(totalInt);
            downloadProgress.setProgress(progressInt);
            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps references to the four items that updateMenuItems and onPrepareOptionsMenu toggle
     * later.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. Ids 11 to 19 map to the
	 * entries handled in onContextItemSelected: download and play, download, cancel, stream, play,
	 * pause, stop, rewind and delete. Nothing beyond the title is added while the cache is unbound
	 * or no playlist is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		if (contextMenu == null)
		{
			return;
		}
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null
                    && audioItem.isDownloadable()
                    && !cacheService.isDownloaded(getCurrentFile());
			if (isDownloadable)
			{
				// The two download entries appear only when downloads are enabled and the cache
				// status allows a new download.
				if (downloadEnabled && isDownloadable(getCurrentFile()))
				{
					addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}
				String file = getCurrentFile();
				boolean streamable = false;
				if (cacheService != null)
				{
					CacheItem.Status status = cacheService.getStatus(file);
					// Stream is offered only when the episode is not already streaming,
					// downloading, downloaded, playing or paused.
					streamable = status != CacheItem.Status.STREAMING
							&& status != CacheItem.Status.DOWNLOADING
							&& status != CacheItem.Status.DOWNLOADED
							&& status != CacheItem.Status.PLAYING
							&& status != CacheItem.Status.PAUSED;
				}
				if (streamable)
				{
					addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack is checked first, so audioService is non-null whenever
				// isPlaying is called here.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
                if (audioService == null)
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
					}
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
					}
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the bar shows a position past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isDownloaded(getCurrentFile()))
			{
				addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Handles the ids added in onCreateContextMenu; several cases repeat the options menu actions
	 * with the same fallbacks when the cache service is unbound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{		
		case 15:
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
			return true;
		case 14:
			playEpisode(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 16:
			if (isPlayingCurrentTrack())
			{
		        pausePlayback();
			}
			return true;
		case 17:
			if (isPlayingPlaylist())
			{
				Intent stopIntent = new Intent("com.mivorio.dev476632.app478960.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		// Seeks the player to 0 and clears the stored progress of the playlist's current item; the
		// bar is reset only if that item is the one shown.
		case 18:
			if (isPlayingPlaylist())
			{
				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 12:
			if (cacheService != null)
			{
				cacheService.download(getCurrentFile(), false);
			}
			else
			{
				// Without a bound cache service the download is requested with an intent carrying
				// the uri and AUTOPLAY false.
				Intent downloadIntent = new Intent("com.mivorio.dev476632.app478960.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
				    // A fresh request code keeps this play PendingIntent from matching and reusing
				    // an earlier one; it is handed to the bound service or, when unbound, sent
				    // with AUTOPLAY true in the start intent.
				    int requestCode = RequestCodes.next();
		    		PendingIntent playIntent = Podcast12977.createPlayPendingIntent(this,
		    		                                                                playlist,
		    		                                                                trackIndex,
		    		                                                                audioItem.title,
		    		                                                                requestCode);
	                if (cacheService != null)
	                {
	                    cacheService.startDownload(getCurrentFile(), false, true, playIntent);
	                }
	                else
	                {
	                    Intent downloadIntent = new Intent("com.mivorio.dev476632.app478960.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                downloadIntent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", getCurrentFile());
	                    downloadIntent.putExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY", true);
	                    downloadIntent.putExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY_INTENT", playIntent);
	                    startService(downloadIntent);
	                }
	                getActivityTitleForAnalytics();
	                return true;
                }			
			}
			return true;
		case 13:
			if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 19:
			if (cacheService != null)
			{
				cacheService.deleteCache(getCurrentFile());
			}
			else
			{
				Intent intent = new Intent("com.mivorio.dev476632.app478960.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", getCurrentFile());
			    startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
    /**
     * Sets up the blink timer, inflates the controls stub, attaches click and context-menu
     * handlers, and finds this activity's parent index. It then restores or reads the track index
     * and shows the banner. The playlist is normally loaded in onStart, which runs afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Each tick sets the current-time view from blinkVisible and then flips the flag, so
		// consecutive ticks alternate shown and hidden.
		blinkTimer = new BlinkTimer(new Runnable()
		{

			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
			
		});

		setToolbarTitle(R.string.Podcast12977_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    	if (controlsStub != null)
	    {
    		controlsStub.setLayoutResource(R.layout.episode_controls);
    		// NO_ID keeps the id of the inflated layout's own root view.
    		controlsStub.setInflatedId(View.NO_ID);
    		// If inflation yields no view, the stub is hidden so it takes no space.
    		View inflated = controlsStub.inflate();
    		if (inflated == null)
    		{
    			controlsStub.setVisibility(View.GONE);
    		}
	    }

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		// Searches activity_000_classes first, then hidden_activity_classes, and stops at the
		// first array that contains the match. Each entry is prefixed with the package name and a
		// dot before it is compared with the full Podcast12977 name; if the first array holds
		// "Podcast12977" at index 4, parentClassIndex becomes 4.
		if (parentClassIndex == -1)
		{
			int[] relevantResourceIds = new int[] { R.array.activity_000_classes, R.array.hidden_activity_classes };
			for (int i = 0; i < relevantResourceIds.length; i++)
			{
				int parentClassesResourceId = relevantResourceIds[i];
			    String[] parentClasses = getResources().getStringArray(parentClassesResourceId);
	            String activityName = getPackageName() + ".";
	            boolean isChild = false;
                for (int j = 0, length = parentClasses.length; j < length; ++j)
                {
                    if ((activityName + parentClasses[j]).equals("com.mivorio.dev476632.app478960.Podcast12977"))
                    {
	                    parentClassIndex = j;
	            	    isChild = true;
	            	    break;
	                }
	            }
	            if (isChild)
	            {
	            	break;
	            }
			}
		}
		
		if (savedInstanceState != null)
		{
		    // getInt returns 0 when "Track" is absent, so a bundle without that key selects index
		    // 0.
		    trackIndex = savedInstanceState.getInt("Track");
		    if (playlist != null && trackIndex != -1)
		    {
			    loadTrack(trackIndex);
		    }
		}

		// Uses the launch intent's TRACK_INDEX only when no index was restored; loadTrack ignores
		// an index with no item.
		if (playlist != null && trackIndex == -1)
		{
			Intent i = getIntent();
			if (i != null)
            {
				int track = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12977_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
		}

		ActivityTracker.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The shown track index is the only state saved; onCreate reads it back and onStart
        // reloads it.
        savedInstanceState.putInt("Track", trackIndex);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs on every return to the foreground. A loaded track index wins over the intent's
	 * TRACK_INDEX. Both services are bound, and the receivers registered, only if onStop has
	 * cleared them, and updateSeekBar runs last with whatever is bound by then.
	 */
	@Override
    public void onStart()
	{
		super.onStart();
		if (playlist == null)
		{
			playlist = Podcast12977_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
        {
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
            Intent i = getIntent();
            if (i != null)
            {
                int track = i.getIntExtra("TRACK_INDEX", -1);
                if (track != -1)
                {
                    loadTrack(track);
                }
            }
            }
        }
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed;
		// startService is sent later by startAudioService when playback is requested.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev476632.app478960.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev476632.app478960.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds;
		// if it is already bound, only the cache files are reselected.
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			Intent startIntent = new Intent("com.mivorio.dev476632.app478960.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			int flags = BIND_AUTO_CREATE | BIND_IMPORTANT;
			bindService(startIntent, cacheConnection, flags);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCache("Podcast12977_cache.dat");
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so every onStart gets exactly one registration.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev476632.app478960.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app478960.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app478960.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app478960.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app478960.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev476632.app478960.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev476632.app478960.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev476632.app478960.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev476632.app478960.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev476632.app478960.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		updateSeekBar();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * The cache save is requested before the reference is dropped. Both connections are unbound
	 * even if still pending, and the receivers are removed so no broadcast reaches a stopped
	 * screen. statusView and seekBar are cleared so their next lookups find the views again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		AudioCacheService.requestSave(this, cacheService);
		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheStarted)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
		    localBroadcastManager.unregisterReceiver(audioReceiver);
		    audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
		    localBroadcastManager.unregisterReceiver(downloaderReceiver);
		    downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
		    localBroadcastManager.unregisterReceiver(cacheReceiver);
		    cacheReceiver = null;
		}

		statusView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Rebuilds item visibility every time the menu is shown: go-to-track when the service holds
	 * this playlist and its current index is set and differs from the shown track, and download,
	 * cancel and delete from the cache status.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				goToTrackItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && cacheService != null && playlist != null)
		{
		    String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null
					&& audioItem.isDownloadable()
					&& !cacheService.isDownloaded(file);

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isDownloadable(file));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && cacheService.isDownloaded(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Handles the toolbar items; download and delete fall back to service intents when the cache
     * service is unbound, while cancel does nothing in that case.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
		// Jumps to the playlist's current track, or reports by toast that there is none or that no
		// playlist is loaded.
		case R.id.goto_current_track:
			int currentIndex;
			if (playlist != null)
			{
				currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1)
				{
				    loadTrack(currentIndex);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.download:
			if (cacheService != null)
			{
				cacheService.download(getCurrentFile(), false);
			}
			else
			{
				Intent downloadIntent = new Intent("com.mivorio.dev476632.app478960.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (cacheService != null)
			{
				cacheService.deleteCache(getCurrentFile());
			}
			else
			{
				Intent deleteIntent = new Intent("com.mivorio.dev476632.app478960.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", getCurrentFile());
			    startService(deleteIntent);
			}
			return true;
		case R.id.rewind:
			if (isPlayingPlaylist())
			{
				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		// Builds "title (artist, summary, date) uri" from whichever parts exist. With title T,
		// author A, a parseable date D and no summary, the text is "T (A, D) U"; with only a date
		// it is "T (D) U", since no separator precedes it. A date that fails to parse is left out.
		case R.id.share:
            String shareLink = "";
			String subject = getTitle().toString();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					shareLink = audioItem.title;
					String artist = audioItem.author;
					String comment = audioItem.summary;
					String pdate = audioItem.pubDate;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasComment = comment != null && comment.length() > 0;
					boolean hasDate = pdate != null && pdate.length() > 0;
					if (hasArtist || hasComment || hasDate)
					{
						shareLink += " (";
						if (hasArtist)
						{
							shareLink += artist;
							if (hasComment)
							{
								shareLink += ", " + comment;
							}
							if (hasDate)
							{
								Date timestamp = DateParser.parse(pdate);
								if (timestamp != null)
								{
									shareLink = shareLink + ", " +
									        DateUtils.formatDateTime(Podcast12977_Episode.this,
									                                 timestamp.getTime(),
									                                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasComment)
						{
							shareLink += comment;
							if (hasDate)
							{
								Date timestamp = DateParser.parse(pdate);
								if (timestamp != null)
								{
									shareLink = shareLink + ", " +
									        DateUtils.formatDateTime(Podcast12977_Episode.this,
									                                 timestamp.getTime(),
									                                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate)
						{
							Date timestamp = DateParser.parse(pdate);
							if (timestamp != null)
							{
								shareLink = shareLink + DateUtils.formatDateTime(Podcast12977_Episode.this,
								                                                 timestamp.getTime(),
								                                                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						shareLink += ")";
					}
					shareLink = shareLink + " " + audioItem.uri;
				}
				// When the playlist exists but has no item at trackIndex, the subject becomes the
				// empty shareLink rather than the window title.
				subject = shareLink;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text goes into the listening_to string and is sent as plain text through the
			// system share chooser.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
			startActivity(intent);
			return true;
		case R.id.stop:
			if (isPlayingPlaylist())
			{
				Intent stopIntent = new Intent("com.mivorio.dev476632.app478960.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }
    
    /**
     * A new launch intent replaces the stored one. The playlist is replaced only if the manager
     * has one, and a track is loaded only when TRACK_INDEX is present.
     */
    @Override
	public void onNewIntent(Intent newIntent)
	{
		if (newIntent != null)
		{
			setIntent(newIntent);
			Playlist playlist = Podcast12977_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
			    this.playlist = playlist;
			}
			int track = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
			{
			    loadTrack(track);
			}
		}
	}

	/**
	 * Shows the banner again once the delayed ad load completes, in the same layout onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ActivityTracker.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

}
