package com.allefen.soyluna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable about every 500 ms on the main thread until stop() is called. The screens
 * blink the elapsed time with it while playback is paused. The Handler is made on the main
 * looper, because the screens build their timers in field initializers.
 */
public class BlinkTimer
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public final void run() {
			BlinkTimer.this.task.run();
			BlinkTimer.this.handler.postDelayed(this, 500L);
		}
	};

	public BlinkTimer(final Runnable task) {
		this.task = task;
	}

	/**
	 * Starts ticking; a timer that already runs starts over, so it never runs twice.
	 */
	public void start() {
		this.handler.removeCallbacks(this.tick);
		this.handler.postDelayed(this.tick, 500L);
	}

	public void stop() {
		this.handler.removeCallbacks(this.tick);
	}
}
