/*
 * start() posts tick once after one interval, and tick then reposts itself while running stays
 * set; stop() clears the flag and removes the pending post, which ends the chain.
 */
package com.mivorio.dev476632.app478960;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
final class BlinkTimer {
	static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// If this tick runs after stop() has cleared the flag, it neither runs the task nor
			// reposts.
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	BlinkTimer(Runnable task) {
		this.task = task;
	}

	void start() {
		// Without this guard, a second start() would begin a second chain and run the task twice
		// per interval.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
