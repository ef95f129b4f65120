package com.mivorio.dev476632.app478960;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Android system around the app under Robolectric: it creates the bound
 * services, hands their binders to bindService, and hands the intents the app starts services
 * with to onStartCommand, so that IntentServices work on their own threads.
 */
final class AppHarness {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
	private final java.util.List<Thread> stopping = new java.util.ArrayList<Thread>();
	private final Map<Service, Integer> lastStartId = new HashMap<Service, Integer>();
	private int startId;

	AppHarness() {
		// The app's static state outlives a test in Robolectric's sandbox.
		Podcast12977_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Podcast12977_cache.dat", null);
		NetworkUtils.init(app);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		try {
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		bindable(AudioService.class, "com.mivorio.dev476632.app478960.audio.action.START");
		bindable(AudioCacheService.class, "com.mivorio.dev476632.app478960.AudioCache.action.START");
	}

	private void bindable(Class<? extends Service> cls, String action) {
		Service service = Robolectric.buildService(cls).create().get();
		running.put(cls, service);
		ComponentName name = new ComponentName(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(action, null, app, cls), name, service.onBind(null));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		return (T) running.get(cls);
	}

	/** Runs started services and the main looper until nothing is left to do. */
	void settle() {
		for (int round = 0; round < 200; ++round) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				dispatch(intent);
				continue;
			}
			waitForBackgroundTasks();
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	/**
	 * Hands the intent to the service's onStartCommand, creating the service first, as the
	 * system does; an IntentService handles it on its own worker thread. A service that stops
	 * itself is destroyed.
	 */
	@SuppressWarnings("unchecked")
	void dispatch(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = running.get(cls);
			if (service == null) {
				service = Robolectric.buildService(cls, intent).create().get();
				running.put(cls, service);
			}
			setShadowField(service, "selfStopped", false);
			setShadowField(service, "stopSelfId", 0);
			lastStartId.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
			if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == 0) {
				destroy(service);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** stopSelf() ends a service at once; stopSelf(id) ends it once id is its latest start. */
	private void destroy(Service service) {
		running.remove(service.getClass());
		Looper worker = workerLooper(service);
		service.onDestroy();
		if (worker != null) {
			stopping.add(worker.getThread());
		}
	}

	private static void setShadowField(Service service, String name, Object value) {
		try {
			java.lang.reflect.Field field = org.robolectric.shadows.ShadowService.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(shadowOf(service), value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Looper workerLooper(Service service) {
		if (!(service instanceof IntentService)) {
			return null;
		}
		try {
			java.lang.reflect.Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			return (Looper) looper.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the IntentServices' workers and gives AsyncTasks a moment to post results. */
	private void waitForBackgroundTasks() {
		for (Service service : new java.util.ArrayList<Service>(running.values())) {
			Looper worker = workerLooper(service);
			java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
			if (worker != null && new android.os.Handler(worker).post(done::countDown)) {
				try {
					done.await(30, java.util.concurrent.TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				if (shadowOf(service).getStopSelfId() == lastStartId.get(service)) {
					destroy(service);
				}
			}
		}
		for (Thread thread : stopping) {
			try {
				thread.join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		stopping.clear();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The screen's options menu, which its toolbar holds. */
	static android.view.Menu menu(android.app.Activity screen) {
		return ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** The list row, laid out so that its position is known. */
	static android.view.View row(Podcast12977 list, int row) {
		android.support.v7.widget.RecyclerView recycler = (android.support.v7.widget.RecyclerView) list.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 1000);
		return recycler.getChildAt(row);
	}

	/** Long-presses the view and picks the item with that title from its context menu. */
	void pick(android.app.Activity screen, android.view.View view, String title) {
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); ++i) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				screen.onContextItemSelected(menu.getItem(i));
				settle();
				return;
			}
		}
		throw new AssertionError(title + " is not offered");
	}
}
