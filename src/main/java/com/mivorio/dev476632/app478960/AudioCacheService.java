/*
 * Keeps a current AudioCacheMap of downloaded audio items, tied to a cache file name, and runs the
 * download, load, save and update work by starting the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services, then reacting to the local broadcasts they send
 * back. startDownload puts the service in the foreground and records each URI in activeDownloads,
 * and the four receivers registered in onCreate update item status, the foreground count and the
 * progress notification as results arrive, re-announcing outcomes as BROADCAST_* local broadcasts.
 * Loads and saves are asynchronous: loadingFile and savingFile name the file in flight,
 * pendingFile waits for a save to end, and lastChangeTime against lastSaveTime decides whether a
 * save is due. A static registry of maps by file name lets switchFile and selectCache reuse maps
 * loaded earlier and lets a save be requested with only a file name.
 */
package com.mivorio.dev476632.app478960;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusSource {

	/**
	 * Handled in onStartCommand as a no-op, so sending it only makes sure the service is created
	 * and its receivers are registered.
	 */
	public static final String ACTION_START = "com.mivorio.dev476632.app478960.AudioCache.action.START";

	/**
	 * Commands read by onStartCommand; SAVE_CACHE and LOAD_CACHE fall back to currentFile when the
	 * intent has no FILENAME extra.
	 */
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev476632.app478960.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev476632.app478960.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev476632.app478960.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev476632.app478960.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev476632.app478960.AudioCache.action.DELETE";

	/**
	 * Outgoing notifications, all sent through LocalBroadcastManager with CATEGORY_DEFAULT, so
	 * only receivers in this process that include that category see them.
	 */
	public static final String BROADCAST_SAVED = "com.mivorio.dev476632.app478960.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev476632.app478960.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev476632.app478960.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev476632.app478960.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev476632.app478960.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.mivorio.dev476632.app478960.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev476632.app478960.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app478960.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app478960.AudioCache.broadcast.ERROR";

	/**
	 * Name of the cache file that currentCache belongs to, empty until switchFile or selectCache
	 * sets one; startDownload stamps it on each download as AUDIO_CACHE_FILENAME so
	 * FileDownloaderReceiver can tell whether a result belongs to the cache in use.
	 */
	private String currentFile = "";
	/**
	 * File whose load waits for the save in flight to end; AudioCacheSaverReceiver starts it on
	 * any save outcome, and loadCache or a matching LOADED result clears it.
	 */
	private String pendingFile = "";
	/**
	 * Stamped on every status change and after each load or merge. Example: a change at 1000, a
	 * save starting at 1200 and reported SAVED gives lastSaveTime 1200 and a clean cache; a
	 * further change at 1300 makes isDirty true again.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Captured when a save starts, not when it ends, so a change made while the saver is writing
	 * still counts as unsaved after SAVED arrives.
	 */
	private long savingStartTime;
	/**
	 * URIs with a download this service counts toward foregroundCount. The set is null whenever
	 * empty, since every removal drops it to null at zero size, so every reader checks for null
	 * first.
	 */
	private Set < String > activeDownloads;

	// Registered AudioCacheMaps, keyed by file name
	private static Map < String, AudioCacheMap > caches;

	/**
	 * File whose save is in flight, or empty when none; startSaving ignores a second request for
	 * the same name, and the saver receiver ignores results naming any other file.
	 */
	private String savingFile;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * File whose plain load is in flight, or empty; loadCache skips a repeat request for it, and
	 * the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
	 */
	private String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
	 * none of them can run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Clamped back to zero by every decrement site, so a stray extra result cannot drive it
	 * negative.
	 */
	private int foregroundCount;

	/**
	 * Size passed to every AudioCacheMap this service creates, including the field initializer,
	 * selectCache and onCreate.
	 */
	public static final int s_defaultCacheSize = 1024 ;
		
	static int defaultCacheSize() {
		return s_defaultCacheSize;
	}

	/**
	 * Uses the same notification id that the PROGRESS handler updates, so progress reports replace
	 * the text of this foreground notification in place.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * With a live instance the save happens directly and only when dirty; otherwise the service is
	 * started with ONLY_IF_CHANGED, which onStartCommand turns into the same dirty check.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveCurrentCache();
		} else {
			Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null,
					context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev476632.app478960.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	/**
	 * A null map removes the entry for that name and an empty or null name is ignored; the
	 * registry is created on first use as a ConcurrentHashMap and is static, so it outlives any
	 * one service instance.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap < String, AudioCacheMap >();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Records the file in the private "AudioCacheService" preferences under "notfound_" plus the
	 * name; mergeCache reads the same key and skips such files. apply writes in the background.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences p = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putBoolean("notfound_" + file, true);
					e.apply();
				}
			}
		}
	}

	/**
	 * Null or empty name or a null map do nothing. The map is registered under the name before the
	 * saver starts because the intent carries only FILENAME, not the map itself.
	 */
	private void startSaving(String file, AudioCacheMap cache) {
		if (file == null || file.length() <= 0 || cache == null)
			return;
		// A save already running for this file is not restarted, so repeated requests while it is
		// in flight collapse into the one save.
		if (file.equals(savingFile))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(file, cache);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FILENAME", file);
		savingFile = file;
		savingStartTime = System.currentTimeMillis();
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no registered map for the file, a fresh one becomes current at once and a load is
	 * started; its result arrives later in AudioCacheLoaderReceiver. With merge set, entries from
	 * the outgoing map are merged into the fresh or the already registered map.
	 */
	private void selectCache(String file, boolean merge) {
		// Any map already registered under the name, for example one kept by switchFile or filled
		// by an earlier load, is reused instead of being reloaded.
		AudioCacheMap cache = getCache(file);
		if (cache == null) {
			AudioCacheMap previous = currentCache;
			currentCache = new AudioCacheMap(s_defaultCacheSize, deleteListener);
			if (merge && previous != null) {
				currentCache.mergeFrom(previous);
			}
			currentCache.statusListener = statusBroadcastListener;
			registerCache(file, currentCache);
			loadCache(file);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusBroadcastListener;
			if (merge && currentCache != null && cache != currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		// Set last in both branches, so a LOADED result for the load started above matches
		// currentFile and is accepted by AudioCacheLoaderReceiver.
		currentFile = file;
	}

	/**
	 * Returns null for a null or empty name, before any map is registered, or when nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap getCache(String file) {
		AudioCacheMap cache = null;
		if (file != null && file.length() > 0 && caches != null) {
			cache = caches.get(file);
		}
		return cache;
	}

	/**
	 * Called when the last counted download finishes and from onDestroy; it saves only when a
	 * change is newer than the last confirmed save.
	 */
	private void saveCurrentCache() {
		if (isDirty()) {
			System.currentTimeMillis();
			startSaving(currentFile, currentCache);
		}
	}
	
	/**
	 * Carries the same FROM_URI and TO_PATH extras as a DOWNLOADED broadcast, so a listener can
	 * treat both in the same way.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every outcome for the file being saved clears savingFile and then starts any pending load,
	 * so a queued load always waits for the save to finish, fail or be cancelled. Only SAVED
	 * advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app478960.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					lastSaveTime = savingStartTime;
					broadcastSaved(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	private boolean isDirty() {
		// Dirty while a status change is newer than the last confirmed save. lastSaveTime is set,
		// to the time that save started, only when the saver reports SAVED for the file being
		// saved, so a cancelled or failed save leaves the cache dirty.
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Built once and kept, so the channel id "audio_cache", matching the channel made in onCreate,
	 * and the ongoing flag apply to every later notification; text and progress set by one update
	 * stay until the next update overwrites them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Unlike saveCurrentCache there is no dirty check, and it writes currentCache under the given
	 * name even when that name is not currentFile; switchFile relies on this by saving the
	 * outgoing map before selectCache replaces it.
	 */
	private void saveCache(String file) {
		if (file == null || file.length() <= 0)
			return;
		startSaving(file, currentCache);
	}

	/**
	 * Declared before the currentCache field, so it is already non-null when that field's
	 * initializer passes it to the first map; it is attached to every map the service creates or
	 * adopts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String anURI, String filepath, boolean deleted) {
			if (deleted) {
				broadcastDeleted(anURI, filepath);
			} else {
				broadcastErrorMessage(anURI, getString(R.string.unable_to_delete_file, filepath));
			}
		}
	};

	/**
	 * When non-null, receives each status change after the local broadcast has been sent.
	 */
	private CacheStatusSource.StatusListener externalListener;

	private CacheStatusSource.StatusListener statusBroadcastListener = new CacheStatusSource.StatusListener() {
		@Override
		public void onStatusChanged(String anURI, CacheItem.Status status) {
			// Every status change marks the cache dirty, which is what later lets saveCurrentCache
			// and the ONLY_IF_CHANGED path start a save.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev476632.app478960.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev476632.app478960.extra.FILE", anURI);
			localBroadcastManager.sendBroadcast(intent);
			
			if (externalListener != null) {
				externalListener.onStatusChanged(anURI, status);
			}
		}
	};	
	
	/**
	 * Created at construction, so onCreate normally finds a map here and only attaches the status
	 * listener; onDestroy sets it to null, which is why the public accessors check for null.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(s_defaultCacheSize, deleteListener);

	/**
	 * Handles loads started two ways: plain loads from loadCache, and merge-and-delete loads from
	 * mergeCache, which carry MERGE_AND_DELETE set to true.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app478960.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.mivorio.dev476632.app478960.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (filename != null && filename.length() > 0) {
							// A merge applies only to a file other than the current one and only
							// when a map is registered under the loaded name; without such a map
							// the result is dropped.
							if (!filename.equals(currentFile)) {
								AudioCacheMap cache = getCache(filename);
								if (cache != null) {
									// take over the loaded cache, merging the current one into it
									if (cache != null) {
										cache.deleteListener = deleteListener;
										cache.statusListener = statusBroadcastListener;
										if (cache != currentCache && currentCache != null) {
											cache.mergeFrom(currentCache);
										}
										currentCache = cache;
										// The loaded map now holds the merged entries and takes
										// over the current file name, so it is the one saved later
										// under currentFile.
										registerCache(currentFile, currentCache);
									}
									// The merged source file, in the app's private files
									// directory, is deleted in the background and marked not found
									// so that mergeCache will not ask for it again; its registry
									// entry is removed as well.
									File file = getFileStreamPath(filename);
									final String path = file.getAbsolutePath();
									if (file.exists()) {
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											@Override
											public void onDeleted(boolean isDeleted) {
											}
										});
										task.execute(path);
									}
									markNotFound(AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0 && caches != null) {
										caches.remove(filename);
									}
									// Stamping a change makes the merged map dirty, so the next
									// saveCurrentCache writes it out under currentFile.
									lastChangeTime = System.currentTimeMillis();
									broadcastLoaded(filename);
								}
							}
						}
					} else if (filename.equals(currentFile)) {
						// selectCache finds the map registered under the name and merges the map
						// in use into it unless both are the same object; with no registered map
						// it creates a fresh one and starts another load.
						selectCache(filename, true);
						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev476632.app478960.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev476632.app478960.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads finished
	 * under a cache file that is not the current one. The foreground count drops only when the key
	 * is still in activeDownloads, so a result for an uncounted download leaves it unchanged.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app478960.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY", false);
					// The autoplay PendingIntent fires before any bookkeeping; a cancelled
					// PendingIntent is ignored.
					if (autoplay) {
						PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isDownloading(key)) {
						if (activeDownloads != null) {
							activeDownloads.remove(key);
							if (activeDownloads.isEmpty()) {
								activeDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						foregroundCount--;
						// Example: with two counted downloads the count is 2; the first result
						// takes it to 1 and keeps the service in the foreground, and the second
						// takes it to 0, saves a dirty cache and removes the notification.
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isDownloading(key)) {
						if (activeDownloads != null) {
							activeDownloads.remove(key);
							if (activeDownloads.isEmpty()) {
								activeDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isDownloading(key)) {
						if (activeDownloads != null) {
							activeDownloads.remove(key);
							if (activeDownloads.isEmpty()) {
								activeDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * isCurrentCache is true when the download was started while its AUDIO_CACHE_FILENAME was the
	 * current file; otherwise the handlers below still act if the map in use holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = filename != null && filename.equals(currentFile);
			if ("com.mivorio.dev476632.app478960.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || currentCache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.TO_PATH");
						currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// The set ignores a URI that startDownload already added, so this repeat
						// add does not change anything.
						addActiveDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.mivorio.dev476632.app478960.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || currentCache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.TO_PATH");
						// The downloaded flag is set before the status, so a status listener
						// reacting to DOWNLOADED already sees the item as complete.
						currentCache.setDownloaded(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Worked out before the URI is removed from activeDownloads, because
						// isDownloading would return false afterwards.
						boolean fgReduce = isCurrentCache || isDownloading(fromUri);
						if (activeDownloads != null) {
							activeDownloads.remove(fromUri);
							if (activeDownloads.isEmpty()) {
								activeDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (fgReduce) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					if (!isCurrentCache) {
						// the download belongs to another cache file, let the updater record it there
						String toPath = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.TO_PATH");
						// All three names must be non-empty. The downloader's own extras, such as
						// AUTOPLAY and AUTOPLAY_INTENT, are copied first and then FILE, KEY and
						// PATH are set, so the updater gets both the original request data and the
						// cache file to write.
						if (filename != null && !filename.isEmpty() && fromUri != null
								&& !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent cacheUpdateIntent = new Intent(
									"com.mivorio.dev476632.app478960.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								cacheUpdateIntent.putExtras(intent.getExtras());
							}
							cacheUpdateIntent.putExtra(
									"com.mivorio.dev476632.app478960.extra.AUDIO_CACHE_FILENAME", filename);
							cacheUpdateIntent.putExtra("com.mivorio.dev476632.app478960.extra.KEY", fromUri);
							cacheUpdateIntent.putExtra("com.mivorio.dev476632.app478960.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(
									AudioCacheService.this, cacheUpdateIntent);
						}
					}
				}
			} else if ("com.mivorio.dev476632.app478960.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || currentCache.contains(fromUri)) {
						long progressBytes = intent.getLongExtra(
								"com.mivorio.dev476632.app478960.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app478960.extra.TOTAL_BYTES", 0);

						// Shows only the last path segment, split at '/' or else at '\\'. Example:
						// "/data/audio/song.mp3" gives "song.mp3", and a path with no separator is
						// shown whole.
						String shortName = "";
						String toPath = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.TO_PATH");
						if (toPath != null) {
							int i = toPath.lastIndexOf('/');
							if (i < 0) {
								i = toPath.lastIndexOf('\\');
							}
							if (i >= 0) {
								shortName = toPath.substring(i + 1);
							} else {
								shortName = toPath;
							}
						}
						Notification notification = getNotificationBuilder().setContentText(
								shortName).setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Posts under the foreground notification's id, so it updates that
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.mivorio.dev476632.app478960.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || currentCache.contains(fromUri)) {
						currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						// The count is lowered only for a download of the current file or one
						// still tracked, matching the rule used for completed downloads.
						if (isCurrentCache || isDownloading(fromUri)) {
							if (activeDownloads != null) {
								activeDownloads.remove(fromUri);
								if (activeDownloads.isEmpty()) {
									activeDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}

					}
				}
			} else if ("com.mivorio.dev476632.app478960.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || currentCache.contains(fromUri)) {
						currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent
								.getStringExtra("com.mivorio.dev476632.app478960.extra.ERROR_MESSAGE");
						// A message from the downloader is passed on with the URI, in the same
						// shape as broadcastErrorMessage; without one the generic error broadcast
						// is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev476632.app478960.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", fromUri);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (isCurrentCache || isDownloading(fromUri)) {
							if (activeDownloads != null) {
								activeDownloads.remove(fromUri);
								if (activeDownloads.isEmpty()) {
									activeDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A repeat request for the file already loading is ignored. The loader is started as a plain
	 * service, and its outcome comes back to AudioCacheLoaderReceiver.
	 */
	void loadCache(String file) {
		if (file != null && file.length() > 0) {
			if (!file.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev476632.app478960.extra.FILENAME", file);
				loadingFile = file;
				startService(intent);
				if (file.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this instance.
		return new LocalBinder < AudioCacheService >(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. Low importance, no lights, no
		// vibration and a hidden lock-screen view keep the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", 
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Normally skipped because the field initializer already made a map; it is replaced here
		// only if null or the shared EMPTY map.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(s_defaultCacheSize, deleteListener);
		}
		currentCache.statusListener = statusBroadcastListener;
		// Each receiver is registered at most once per instance; the in-flight file names are
		// reset alongside, since no result from before this point can reach the new receiver.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev476632.app478960.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev476632.app478960.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev476632.app478960.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev476632.app478960.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev476632.app478960.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev476632.app478960.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev476632.app478960.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev476632.app478960.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev476632.app478960.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev476632.app478960.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev476632.app478960.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev476632.app478960.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev476632.app478960.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev476632.app478960.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev476632.app478960.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers go first so late results cannot reach a map about to be set to null.
		// savingFile is reset before saveCurrentCache runs, so the duplicate check in startSaving
		// cannot skip this final save.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		// The map can still be held in the static registry after this instance is gone, so its
		// listeners back to this service are detached.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system does not restart the service on its own after it is
		// killed.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// no-op
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null
					&& currentFile.length() > 0) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev476632.app478960.extra.ONLY_IF_CHANGED",
					false);
			// Without ONLY_IF_CHANGED a save runs even when nothing changed.
			if (!onlyIfChanged || isDirty()) {
				saveCache(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null
					&& currentFile.length() > 0) {
				filename = currentFile;
			}
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app478960.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
			deleteCache(fromUri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, unlike broadcastErrorMessage, which names the
	 * URI and the message.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String anURI, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", anURI);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", fromURI);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", fromURI);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", fromURI);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The set is created lazily, matching the rule that activeDownloads is null whenever no
	 * download is counted.
	 */
	private void addActiveDownload(String anURI) {
		if (activeDownloads == null) {
			activeDownloads = new android.support.v4.util.ArraySet < String >();
		}
		activeDownloads.add(anURI);
	}

	public void mergeCache(String afile) {
		// A null name throws NullPointerException here; an empty name returns at once.
		if (afile.length() <= 0)
			return;
		boolean knownMissing = false;
		if (afile.length() > 0) {
			SharedPreferences p = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			knownMissing = p != null && p.getBoolean("notfound_" + afile, false);
		}
		// Files marked not found and the current file are skipped; otherwise the loader runs with
		// MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges that file's entries into the map
		// in use and deletes it.
		if (!knownMissing && !afile.equals(currentFile)) {
			// set to merge and delete
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev476632.app478960.extra.FILENAME", afile);
			intent.putExtra("com.mivorio.dev476632.app478960.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Example: with currentFile empty, switching to "b" selects it with merge, so entries gathered
	 * before any file was chosen carry over; from "a" to "b", the "a" map is registered and saved
	 * under "a", then "b" is selected without merge; switching to the current file does nothing.
	 */
	public void switchFile(String fileName) {
		if (fileName.length() <= 0)
			return;
		
		if (currentCache != null) {
			if (fileName.equals(currentFile))
				return;
			if (currentFile != null && currentFile.length() > 0) {
				registerCache(currentFile, currentCache);
				saveCache(currentFile);
			} else {
				selectCache(fileName, true);
				return;
			}
		}
		selectCache(fileName, false);
	}

	public boolean isDownloaded(String anURI) {
		if (currentCache == null)
			return false;
		return currentCache.isDownloaded(anURI);
	}

	/**
	 * False for a null URI or when no download is counted.
	 */
	boolean isDownloading(String anURI) {
		return activeDownloads != null && anURI != null && activeDownloads.contains(anURI);
	}

	public void setProgress(String anURI, int progress) {
		if (currentCache == null)
			return;
		currentCache.setProgress(anURI, progress);
	}

	public void setProgressAndStatus(String anURI, int progress, CacheItem.Status status) {
		if (currentCache == null)
			return;
		currentCache.setProgressAndStatus(anURI, progress, status);
	}

	public void setStatus(String anURI, CacheItem.Status status) {
		if (currentCache == null)
			return;
		currentCache.setStatus(anURI, status);
	}

	public void setCompleted(String anURI, boolean downloaded) {
		if (currentCache == null)
			return;
		currentCache.setDownloaded(anURI, downloaded);
	}

	/**
	 * Never deletes the previous file first and passes no autoplay PendingIntent.
	 */
	public boolean download(String anURI, boolean autoPlay) {
		return startDownload(anURI, false, autoPlay, null);
	}

	/**
	 * Returns true when the URI is already downloading, is already cached with its file still on
	 * disk, or a download has started; returns false with no map in use, an empty URI, or no
	 * network.
	 */
	public boolean startDownload(String anURI, boolean deletePrevFileFirst, boolean autoPlay, PendingIntent autoplayPendingIntent) {
		if (isDownloading(anURI)) 
			return true;

		if (currentCache != null && anURI != null && anURI.length() > 0) {

			// With deletePrevFileFirst set, the already-cached shortcut is skipped and the item is
			// downloaded again.
			if (!deletePrevFileFirst && currentCache.isDownloaded(anURI)) {

				String filepath = currentCache.getFilePath(anURI);
				File f = new File(filepath);
				if (f.exists()) {
					currentCache.setStatus(anURI, CacheItem.Status.READY);
					broadcastAlreadyInCache(anURI, filepath);
					return true;
				}
			}

			if (NetworkUtils.isConnected()){
				// Each started download adds one to foregroundCount. Each completion, cancel or
				// error of a tracked download takes one away, and stopForeground runs only when
				// the count reaches zero.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				currentCache.setStatus(anURI, CacheItem.Status.QUEUED);
				// The directory is made before the target path is chosen, and the path is stored
				// in the map before the downloader starts, so getFilePath returns it while the
				// download runs.
				File dirObj = new File(currentCache.getDirectory());
				dirObj.mkdirs();
				String targetPath = currentCache.newFilePath(anURI);
				currentCache.setFilePath(anURI, targetPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", anURI);
				intent.putExtra("com.mivorio.dev476632.app478960.extra.TO_PATH", currentCache.getFilePath(anURI));
				intent.putExtra("com.mivorio.dev476632.app478960.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.mivorio.dev476632.app478960.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev476632.app478960.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayPendingIntent != null) {
					intent.putExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
				}
				intent.putExtra("com.mivorio.dev476632.app478960.extra.OVERWRITE", false);
				ArrayList < String > unacceptableMimeTypes = new ArrayList < String >();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev476632.app478960.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				startService(intent);
				// Recorded after the downloader starts; the later DOWNLOADING broadcast adds the
				// same URI again with no effect.
				addActiveDownload(anURI);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the outcome arrives later as a
	 * FileDownloader CANCELLED broadcast handled by FileDownloaderReceiver.
	 */
	public void cancelDownload(String anURI) {
		if (currentCache == null || anURI == null || anURI.length() <= 0) {
			return; 
		}
		
		// check status
		CacheItem.Status status = currentCache.getStatus(anURI);
		if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
			// can't cancel at this time
			return; 
		}

			
		Intent intent = new Intent("com.mivorio.dev476632.app478960.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", anURI);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.mivorio.dev476632.app478960.extra.AUDIO_CACHE_FILENAME", currentFile);
		startService(intent);
	}

	/**
	 * Returns true whenever the map marks the URI as downloaded, before the file is actually
	 * deleted. Deletion runs in the background and its callback resets the item or broadcasts an
	 * error; with no network it returns false and nothing is deleted.
	 */
	public boolean deleteCache(String anURI) {
		if (currentCache == null || anURI == null || anURI.length() <= 0) {
			return false;
		}
		boolean hasItem = false;

		if (!NetworkUtils.isConnected()){
			return false;
		}
	
		
		if (currentCache.isDownloaded(anURI)) {
			final String path = currentCache.getFilePath(anURI);
			if (path != null && path.length() > 0) {
				final String theURI = anURI;
				File f = new File(path);
				if (f.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean deleted) {
							if (deleted) {
								currentCache.setDownloaded(theURI, false);
								currentCache.setStatus(theURI, CacheItem.Status.READY);
								broadcastDeleted(theURI, path);
							} else {
								broadcastErrorMessage(theURI, getString(R.string.unable_to_delete_file, path));

							}
						}
					});
					task.execute(path);
				} else {
					currentCache.setDownloaded(anURI, false);
					currentCache.setStatus(anURI, CacheItem.Status.READY);
				}
			}
			hasItem = true;
		}
		return hasItem;
	}

	@Override
	public int getProgress(String anURI) {
		// Returns -1 once onDestroy has cleared the map.
		if (currentCache == null)
			return -1;
		return currentCache.getProgress(anURI);
	}

	public String getCacheDirectory() {
		if (currentCache == null)
			return "";
		return currentCache.getDirectory();
	}

	public CacheItem getItem(String anURI) {
		// Returns an empty item rather than null when there is no map.
		if (currentCache == null)
			return CacheItem.empty();
		return currentCache.getItem(anURI);
	}

	public String getFilePath(String anURI) {
		if (currentCache == null)
			return "";
		return currentCache.getFilePath(anURI);
	}

	public String getKeyFor(String anURI) {
		if (currentCache == null)
			return "";
		return currentCache.getKey(anURI);
	}

	public boolean hasItem(String anURI) {
		if (currentCache == null)
			return false;
		return currentCache.contains(anURI);
	}

	@Override
	public CacheItem.Status getStatus(String anURI) {
		// Returns NONE when there is no map in use, as after onDestroy.
		if (currentCache != null) {
			return currentCache.getStatus(anURI);
		}
		return CacheItem.Status.NONE;
	}

}
