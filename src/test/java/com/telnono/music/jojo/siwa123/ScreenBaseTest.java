/*
 * Checks the parts around Audio257299 that playback and playlist tests leave alone, each test
 * building only what it needs. start makes a host and screen for the tests that need a running
 * screen, while the interstitial and texture tests work with bare objects. InterstitialHelperBase
 * is driven through Helper, whose ad result is fixed and whose log records whether the ad or the
 * action came first. HardwareCanvas gives the root layout fixed bitmap limits on a hardware-style
 * draw. tearDown unregisters the helper's receiver after any test that made a host, since
 * registration goes through static calls and would otherwise reach into the next test.
 */
package com.telnono.music.jojo.siwa123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen base and the small parts around it: the toolbar and its theme colours, the
 * interstitial timing rules and the receiver of InterstitialHelperBase, the texture limits read by
 * MaxTextureSizeLinearLayout, and the state the screen keeps across a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	private AppHost host;
	private ActivityController<Audio257299> controller;
	private Audio257299 screen;

	@After
	public void tearDown() {
		// Only tests that called start have a host, and so a receiver to unregister.
		if (host != null) {
			InterstitialHelperBase.unregisterReceiver(host.app);
		}
	}

	private void start() {
		host = new AppHost();
		controller = host.startScreen();
		screen = controller.get();
	}



	private CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}

	/** The toolbar is the action bar with the screen's title; the controls take its theme's text colours. */
	@Test
	public void toolbarShowsTitleAndTintsControls() {
		start();
		ActionBar actionBar = screen.getActionBar();
		assertNotNull(actionBar);
		String title = screen.getString(R.string.Audio257299_activity_title);
		assertEquals(title, actionBar.getTitle());
		assertEquals(title, ((android.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		// The only screen listed is this one: no parent to go up to.
		assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		int text = screen.getColor(R.color.toolbar_text);
		// Keeps the low 24 bits, the RGB, of toolbar_text and puts the alpha of
		// toolbar_text_inactive in the top 8 bits.
		int inactive = (text & 0xFFFFFF) | (Color.alpha(screen.getColor(R.color.toolbar_text_inactive)) << 24);
		// Controls are tinted with SRC_IN: play with the full text colour, and shuffle, which is
		// off at start, with the inactive colour.
		assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN),
				((ImageView) screen.findViewById(R.id.play)).getColorFilter());
		assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN),
				((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(text, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
	}

	/** A helper whose ad shows or fails as told, logging the ad and the action in their order. */
	private static final class Helper extends InterstitialHelperBase {
		/**
		 * The ShowState constant returned by getState, which decides when the action runs.
		 */
		final int state;
		/**
		 * What showAd returns, so true means the ad showed and false means it failed.
		 */
		final boolean shows;
		/**
		 * Records "ad" and the action's own label in the order they happen.
		 */
		final List<String> log = new ArrayList<>();

		Helper(int state, boolean shows) {
			this.state = state;
			this.shows = shows;
		}

		@Override protected int getState() { return state; }
		/**
		 * canShow and isReady always return true, so the outcome of show rests only on showAd.
		 */
		@Override protected boolean canShow(Activity activity) { return true; }
		@Override protected boolean showAd(Activity activity) { log.add("ad"); return shows; }
		@Override protected boolean isReady() { return true; }
		@Override protected void load() { }
	}

	/** The action runs once, when its state says; a failed ad runs it at once; a new show replaces it. */
	@Test
	public void showRunsTheActionOnceWhenItsStateSays() {
		int[] states = {ShowState.RUN_BEFORE_SHOW, ShowState.RUN_AFTER_SHOW, ShowState.RUN_ON_DISMISSED, ShowState.RUN_ON_CLOSED};
		// The log after show, after handleClosed, then after handleDismissed, for an ad that shows;
		// an ad that fails gives the same log at all three.
		String[][] shown = {
				{"[action, ad]", "[action, ad]", "[action, ad]"},
				{"[ad, action]", "[ad, action]", "[ad, action]"},
				{"[ad]", "[ad]", "[ad, action]"},
				{"[ad]", "[ad, action]", "[ad, action]"}};
		// When the ad fails, only RUN_BEFORE_SHOW ran the action first; the other states run it
		// right after the failed ad, and closing or dismissing adds nothing.
		String[] failed = {"[action, ad]", "[ad, action]", "[ad, action]", "[ad, action]"};
		for (int i = 0; i < states.length; i++) {
			for (boolean shows : new boolean[] {true, false}) {
				Helper helper = new Helper(states[i], shows);
				// show returns showAd's result for every state.
				assertEquals(shows, helper.show(null, () -> helper.log.add("action")));
				String[] expected = shows ? shown[i] : new String[] {failed[i], failed[i], failed[i]};
				String at = "state " + states[i] + (shows ? " shown" : " failed");
				assertEquals(at, expected[0], helper.log.toString());
				helper.handleClosed();
				assertEquals(at, expected[1], helper.log.toString());
				helper.handleDismissed();
				assertEquals(at, expected[2], helper.log.toString());
			}
		}

		// Two shows before a dismissal: the second action replaces the first, so only "second"
		// runs while both ads are logged.
		Helper helper = new Helper(ShowState.RUN_ON_DISMISSED, true);
		helper.show(null, () -> helper.log.add("first"));
		helper.show(null, () -> helper.log.add("second"));
		helper.handleDismissed();
		assertEquals("[ad, ad, second]", helper.log.toString());
		// A dismissal alone runs an action meant for the close.
		Helper closing = new Helper(ShowState.RUN_ON_CLOSED, true);
		closing.show(null, () -> closing.log.add("action"));
		closing.handleDismissed();
		assertEquals("[ad, action]", closing.log.toString());
		closing.handleClosed();
		// The action already ran on the dismissal, so a later close does not run it again.
		assertEquals("[ad, action]", closing.log.toString());
	}

	/** Registered once, the receiver keeps the item of the first Paused broadcast from the player only. */
	@Test
	public void receiverKeepsTheItemOfTheFirstPause() {
		start();
		// These fields are static, so they are reset before the test relies on them.
		InterstitialHelperBase.currentItem = null;
		InterstitialHelperBase.awaitingCurrentItem = true;
		InterstitialHelperBase.registerReceiver(host.app);
		// A second registration must not add a second receiver, as the count below checks.
		InterstitialHelperBase.registerReceiver(host.app);
		// This intent is used only to look up which receivers match STATE_CHANGED in the default
		// category.
		Intent stateChanged = new Intent("com.telnono.music.jojo.siwa123.broadcast.STATE_CHANGED")
				.addCategory(Intent.CATEGORY_DEFAULT);
		long receivers = shadowOf(host.app).getReceiversForIntent(stateChanged).stream()
				.filter(r -> r instanceof InterstitialHelperBase.AudioServiceReceiver).count();
		assertEquals(1, receivers);

		// Playing alone leaves currentItem unset; only a pause fills it.
		host.tapRow(screen, 0);
		assertNull(InterstitialHelperBase.currentItem);
		assertTrue(InterstitialHelperBase.awaitingCurrentItem);
		host.click(screen, R.id.pause);
		// The second pause, of Track 2, does not replace the kept item, because the first pause
		// cleared awaitingCurrentItem.
		host.tapRow(screen, 1);
		host.click(screen, R.id.pause);
		assertFalse(InterstitialHelperBase.awaitingCurrentItem);
		assertEquals("Track 1", InterstitialHelperBase.currentItem.title);
	}

	/** A canvas that reports itself hardware accelerated with the given bitmap limits. */
	private static final class HardwareCanvas extends Canvas {
		/**
		 * The limits this canvas reports, set per draw so the test can see which draw the layout
		 * read.
		 */
		final int maxWidth, maxHeight;

		HardwareCanvas(int maxWidth, int maxHeight) {
			// Backed by a 480 by 800 bitmap so the draw has a real target.
			super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		@Override public boolean isHardwareAccelerated() { return true; }
		@Override public int getMaximumBitmapWidth() { return maxWidth; }
		@Override public int getMaximumBitmapHeight() { return maxHeight; }
	}

	/**
	 * The screen's root layout reads the limits from the first hardware-accelerated draw, then is
	 * skipped by its parent. Inflated off the window, so the canvas's software path draws it.
	 */
	@Test
	public void rootLayoutReadsTextureLimitsOnce() {
		// The limits are static and read only once, so they are zeroed before this test's first
		// draw.
		TextureLimits.maxWidth = 0;
		TextureLimits.maxHeight = 0;
		// A themed context so the layout's theme attributes resolve when it is inflated.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		FrameLayout parent = new FrameLayout(context);
		View root = LayoutInflater.from(context).inflate(R.layout.audio_main, parent, false);
		parent.addView(root);
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 480, 800);
		// The root draws at first, so its first draw can read the limits.
		assertFalse(root.willNotDraw());

		parent.draw(new HardwareCanvas(4096, 2048));
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		// Once the limits are read the root sets willNotDraw, so the parent skips it and the 8192
		// canvas below changes nothing.
		assertTrue(root.willNotDraw());

		parent.draw(new HardwareCanvas(8192, 8192));
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
	}

	/** A rotation keeps the open track info dialog and the title line. */
	@Test
	public void rotationKeepsTrackInfoAndTitleLine() {
		start();
		host.tapRow(screen, 0);
		// Selecting this context item opens the track info dialog, as the checks below show; it
		// shows "Track 2" while "Track 1" plays.
		RoboMenuItem info = new RoboMenuItem(1);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		host.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Track 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

		// recreate builds a new activity instance, as a rotation would.
		controller.recreate();
		host.pump();
		Audio257299 rotated = controller.get();
		assertTrue(rotated != screen);
		// The title line still shows the track that plays after the rotation.
		assertEquals("Track 1", text(rotated, R.id.track_title).toString());
		// Android restores a managed dialog by creating and preparing it again; Robolectric's
		// activity keeps its dialogs itself, so the test asks for the dialog as Android would.
		rotated.showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		// The restored dialog is a new object that shows the same track as before.
		assertTrue(restored != dialog);
		assertEquals("Track 2", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
	}
}
