/*
 * Base for interstitial ad helpers that holds a caller's action until the moment chosen by the
 * subclass's getState(): before showing, after showing, on dismiss, or on close. Static fields
 * keep one process-wide receiver, which stores the current audio item from a Paused broadcast
 * while awaitingCurrentItem is set.
 */
package com.telnono.music.jojo.siwa123;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	boolean enabled = true;
	private Runnable pendingAction;
	private static AudioServiceReceiver audioReceiver;
	static Context appContext;
	static boolean serviceBound, awaitingCurrentItem;
	static AudioItem currentItem;
	
	static void registerReceiver(Context context) {
		if (audioReceiver == null) { // don't do it twice
			IntentFilter audioFilter = new IntentFilter("com.telnono.music.jojo.siwa123.broadcast.STATE_CHANGED");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			context.registerReceiver(audioReceiver, audioFilter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Cleared even when unregistering threw, so a later registerReceiver builds a fresh
			// receiver.
			audioReceiver = null;
		}
	}
	
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running, so the action runs at most once per show, even if several
			// branches reach it.
			pendingAction = null;
		}
	}
	
	abstract protected int getState();
	abstract protected boolean canShow(Activity activity);
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;
		
		if (getState() == ShowState.RUN_BEFORE_SHOW) {
			runPendingAction();
			AdsHelper.onInterstitialFinished();
		}
		
		boolean success = showAd(activity);
		// A failed showAd runs the action here instead of leaving it for a dismiss or close
		// handler.
		if (!success || getState() == ShowState.RUN_AFTER_SHOW) {
			runPendingAction();
			AdsHelper.onInterstitialFinished();
		}
		
		return success;
	}
	
	abstract protected boolean showAd(Activity activity);
	abstract protected boolean isReady();
	abstract protected void load();
	protected void onHidden() {} // Optional

	protected final void handleDismissed() {
		// RUN_ON_CLOSED also runs here, so under that state the action fires on dismissal, and
		// handleClosed then finds nothing pending.
		if (getState() == ShowState.RUN_ON_DISMISSED || getState() == ShowState.RUN_ON_CLOSED)
			runPendingAction();
		AdsHelper.onInterstitialFinished();
	}

	protected final void handleClosed() {
		if (getState() == ShowState.RUN_ON_CLOSED)
			runPendingAction();
		AdsHelper.onInterstitialFinished();
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.telnono.music.jojo.siwa123.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String state = intent.getStringExtra("com.telnono.music.jojo.siwa123.extra.STATE");
				// valueOf throws if the extra is missing or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Paused:
					if (awaitingCurrentItem) {
						currentItem = intent.getParcelableExtra("com.telnono.music.jojo.siwa123.extra.CURRENT_ITEM");
						awaitingCurrentItem = false;
					}
				}
			}
		}
	}
}
