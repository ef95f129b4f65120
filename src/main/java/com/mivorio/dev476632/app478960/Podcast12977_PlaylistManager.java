/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, while a
 * cancel request acts at once in onStartCommand on the main thread by setting the cancelled flag
 * and marking the active store or expander. Each step records a LoadStatus in the status field and
 * in private shared preferences, which other components read through readStatus and the is*
 * helpers. The loaded or expanded playlist lives in the static currentPlaylist, the input to both
 * expand and save, so a load or setCurrentPlaylist call must come first or those actions end with
 * an error broadcast.
 */
package com.mivorio.dev476632.app478960;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev476632.app478960.Playlist.PlaylistExpander;
import com.mivorio.dev476632.app478960.Playlist.PlaylistExpander.ExpanderState;
import com.mivorio.dev476632.app478960.Playlist.PlaylistStore;
import com.mivorio.dev476632.app478960.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists. Clients send action intents
 * using startService() calls. Results of operations are returned via local broadcast intents.
 */
public class Podcast12977_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.action.CANCEL";
	
	/**
	 * Request extras; the four *_RES_ID values are resource ids of string arrays used only by the
	 * expand branch, and each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app478960.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app478960.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app478960.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app478960.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * createLoadIntent always puts 0 here, which loadPlaylist treats as no age limit; a load
	 * intent without this extra falls back to AlarmManager.INTERVAL_DAY, one day in milliseconds.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app478960.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev476632.app478960.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app478960.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev476632.app478960.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app478960.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.ERROR";

    public static final String PREFS_NAME = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager";
    public static final String STATUS_PREF = "STATUS";

    /**
     * Static, so the playlist stays reachable through getCurrentPlaylist after this service
     * instance is destroyed, and it carries the result of one request into the next.
     */
    private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread; cancelling means setting store.state or
	 * calling expander.cancel.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel request and never cleared on this instance, so a later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Common prefix of the action and broadcast names that contain Podcast12977; the extra names
	 * use a shorter prefix without that segment, so they don't match it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.";
	}
	
	/**
	 * Read the most recent status value saved by the service. Note that the value
	 * may be changed by the service at any time while it is running.
	 * @param ctx context used to open the preferences
	 * @return the stored status, or UNKNOWN if none was stored
	 */
	static LoadStatus readStatus(ContextWrapper ctx) {
		LoadStatus result = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && (prefs.contains(STATUS_PREF))) {
			final String statusString = prefs.getString(STATUS_PREF, LoadStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that isn't a LoadStatus name;
			// writeStatusPref only stores status.name() values.
			result = LoadStatus.valueOf(statusString);
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == LoadStatus.EXPANDING);
	}

	static boolean isExpanded(ContextWrapper ctx) {
		return (readStatus(ctx) == LoadStatus.EXPANDED);
	}

	static boolean isSaved(ContextWrapper ctx) {
		return (readStatus(ctx) == LoadStatus.SAVED);
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so during an expansion isLoading, isSaving and
	 * isExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final LoadStatus status = readStatus(ctx);
		return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		final LoadStatus status = readStatus(ctx);
		return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
	}
	
	/**
	 * Explicit intent for this service to pass to startService; the 0 max age lets a cache file of
	 * any age be accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(Podcast12977_PlaylistManager.ACTION_LOAD, null, ctx, Podcast12977_PlaylistManager.class);
		i.putExtra(Podcast12977_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Podcast12977_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Holds what the last successful load or expand, or a setCurrentPlaylist call, stored; null
	 * before any of these.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Podcast12977_PlaylistManager() {
		super("Podcast12977_PlaylistManager");
	}
	
	/**
	 * Shared by the save branch and the save-after step of the expand branch; it ends with SAVED
	 * and a BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING and an error broadcast without a playlist
	 * id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(LoadStatus.SAVING);
		store = new PlaylistStore(playlist);
		if(store == null) {
			return;
		}
		
		try {
			store.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Load playlist from cache file
	 * @param filename cache file
	 * @param maxAgeInMilliSecs files older than this are treated as stale; zero or less means no limit
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist result = null;
		
		store = new PlaylistStore();
		if(store == null) {
			return result;
		}
		
		try {
			final long now = System.currentTimeMillis();
			store.load(Podcast12977_PlaylistManager.this, filename);
			if(store.isLoaded() && (store.state != PlaylistStore.StoreState.READY)) {
				final long fileAge = now - store.lastModified;
				// Example with a one-day limit of 86,400,000 ms: a file modified 3,600,000 ms ago
				// is FRESH and returned, one modified 90,000,000 ms ago is STALE and gives null; a
				// negative age passes only when the limit is zero or less.
				if((maxAgeInMilliSecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeInMilliSecs))) {
					result = new Playlist(store, this, (byte) 0);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(LoadStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before its superclass IOException, so a missing cache file reports NOT_FOUND
			// without a stack trace.
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return result;
	}

    /**
     * commit in writeStatusPref writes synchronously, so a readStatus from another component right
     * after this call sees the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        writeStatusPref(Podcast12977_PlaylistManager.STATUS_PREF, status);
    }

	
	/**
	 * Sends the current status field as the reason, so setStatus must run first; null filename or
	 * id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);		
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@SuppressLint("CommitPrefEdits")
	private void writeStatusPref(String key, LoadStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A store in its LOADING or SAVING state is marked cancelled unless the service status is
		// SAVING, so a save under way keeps going; an expander is cancelled only while starting or
		// running.
		if((status != LoadStatus.SAVING) && (store != null) && (store.state == StoreState.LOADING || store.state == StoreState.SAVING)) {
			store.state = PlaylistStore.StoreState.CANCELLED;
		}
		if((expander != null) && ((expander.state == ExpanderState.RUNNING) || (expander.state == ExpanderState.STARTING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Runs on the main thread for each startService call before the intent is queued, so a cancel
     * takes effect while an earlier request is still in onHandleIntent; every intent, cancel
     * included, still goes to super and later reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(store != null) {
                    store.state = PlaylistStore.StoreState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so an empty or missing name moves the
				// status straight on to ERROR_LOADING.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if((filename == null) || ("".equals(filename))) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			
				final Playlist builder = this.loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loadPlaylist returns, so a load cut short reports
				// CANCELLED_LOADING in place of whatever status loadPlaylist set.
				if((cancelled) || ((store != null) && (store.state == StoreState.CANCELLED)) || ((expander != null) && (expander.isCancelled()))) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result covers NOT_FOUND, STALE, ERROR_LOADING and a store that loaded
				// nothing usable, where status stays LOADING; receivers tell these apart by the
				// status extra.
				if(builder == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				
				if(builder != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = builder;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, builder.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(LoadStatus.EXPANDING);
				// Expansion starts from the current playlist, so a load or setCurrentPlaylist must
				// have stored one; its id is kept for the error broadcasts below.
				final Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the save flag set
				// savePlaylist still runs and ends in ERROR_SAVING.
				boolean doSave = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if(cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
				} else if(playlist != null) {
					final Resources res = getResources();
					if(res == null) {
						expandedPlaylist = null;
					} else {
						// Stored in the field before expand runs so a cancel from onStartCommand
						// can reach it mid-expansion.
						expander = new PlaylistExpander(playlist.id, playlist.version);
						if(expander == null) {
							expandedPlaylist = null;
						} else {
							// getStringArray throws Resources.NotFoundException for id 0 or any id
							// not naming a string array, so all four resource id extras must be
							// set.
							final String[] files = res.getStringArray(filesId);
							final String[] titles = res.getStringArray(titlesId);
							final String[] descriptions = res.getStringArray(descriptionsId);
							final String[] trackTypes = res.getStringArray(trackTypesId);
							// Copy the display fields of the current playlist onto the expander
							expander.title = playlist.title;
							expander.trackType = playlist.trackType;
							expander.description = playlist.description;
							expander.icon = playlist.icon;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if((expander != null) && (expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(expandedPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				setStatus(LoadStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if(expandedPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				// Runs after the EXPANDED broadcast, so receivers first get that and then SAVED or
				// an error, with status passing from EXPANDED through SAVING.
				if(doSave) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);		
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				return;
			}
		}
	}
}
