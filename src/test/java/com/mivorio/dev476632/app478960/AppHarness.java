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
 * services, hands their binders to bindService, and carries out the intents the app starts
 * services with, each IntentService request on the calling thread.
 */
final class AppHarness {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();

	AppHarness() {
		// The app's static state outlives a test in Robolectric's sandbox.
		Podcast12977_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Podcast12977_cache.dat", null);
		NetworkUtils.init(app);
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
		for (int round = 0; round < 50; ++round) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				waitForBackgroundTasks();
				shadowOf(Looper.getMainLooper()).idle();
				if (shadowOf(app).peekNextStartedService() == null) {
					return;
				}
				continue;
			}
			dispatch(intent);
		}
	}

	@SuppressWarnings("unchecked")
	void dispatch(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			Service service = running.get(cls);
			if (service != null) {
				service.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent)
						.create().handleIntent().destroy();
			} else {
				Service started = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
				running.put(cls, started);
				started.onStartCommand(intent, 0, 1);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** AsyncTasks run on a background executor; give them a moment to post their results. */
	static void waitForBackgroundTasks() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
