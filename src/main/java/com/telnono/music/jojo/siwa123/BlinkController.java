/*
 * Repeats an action on the main thread: the wrapped runnable runs the action first, then re-posts
 * itself after delayMillis only while blinking is still true, so clearing blinking ends the chain
 * after the current run.
 */
package com.telnono.music.jojo.siwa123;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis on the main thread while blinking is set. The owner posts
 * runnable and sets blinking to start, and removes runnable and clears blinking to stop.
 */
public class BlinkController {

	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable runnable;
	boolean blinking;
	int delayMillis = 500;

	public BlinkController(final Runnable action) {
		runnable = new Runnable() {
			@Override
			public void run() {
				action.run();
				if (blinking) {
					// Posts this wrapper rather than the action, so the next run checks blinking
					// again.
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
