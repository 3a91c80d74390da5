/*
 * Drives the Audio257299 screen against the AudioService that AppHost starts, acting through row
 * taps, button clicks, options-menu items and the seek bar's listener, then checking both the
 * service's player state and what the views show. setUp clears the loaded playlist and the
 * Playlist caches before a new host starts the screen, so a list from an earlier test is not
 * carried over. Simulated time moves only when a test calls advance, which idles Robolectric's
 * main looper for a span and then pumps the host. Progress, the paused-time blink, track ends and
 * scheduled player errors therefore happen at points the test chooses. The helpers read views, lay
 * out the recycler so its rows have view holders, and open the screen's SharedPreferences to check
 * the saved modes.
 */
package com.telnono.music.jojo.siwa123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Playback from the screen through AudioService: a tapped row plays, the play, pause, prev and
 * next buttons and the menu's stop act on the player, the seek bar shows and sets the position,
 * a track's end follows the repeat mode, the shuffle and repeat controls cycle, show and keep
 * their mode, and a track that cannot play reports its error on the title line.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Source of row 2, "Track 3"; the broken-source test makes the player refuse it so the error
	 * path can be checked.
	 */
	private static final String REMOTE = "http://localhost:8000/track3.wav";
	/**
	 * Source of row 3, "Live Stream"; the broken-source test schedules a player error 1000 ms into
	 * its playback.
	 */
	private static final String STREAM = "http://localhost:8000/stream";

	private AppHost host;
	private Audio257299 screen;
	private AudioService service;

	@Before
	public void setUp() {
		// Static state, so it must be cleared before the host starts the screen, or a playlist
		// loaded by an earlier test could be shown.
		Audio257299_PlaylistManager.setLoadedPlaylist(null);
		Playlist.clearCaches();
		host = new AppHost();
		screen = host.startScreen().get();
		// Tests read the player's state from this service directly and read the screen's reaction
		// from the views, checking that both agree.
		service = host.service(AudioService.class);
	}

	@Test
	public void tappedRowPlaysThatTrack() {
		// Rows are zero-based adapter positions: 0 is "Track 1", 1 is "Track 2", 2 is "Track 3"
		// and 3 is "Live Stream".
		host.tapRow(screen, 1);
		assertTrue(service.isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
		// The total is AppHost.TRACK_MILLIS written as m:ss, and the bar's maximum is that same
		// duration in ms, so bar positions are player positions.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(AppHost.TRACK_MILLIS, seekBar().getMax());
		assertTrue(seekBar().isEnabled());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		// Only the playing row gets the "▶ " prefix; every other row shows its bare title.
		assertEquals("▶ Track 2", row(1));
		assertEquals("Track 1", row(0));
		// Tapping the playing row again keeps its place.
		advance(1000);
		host.tapRow(screen, 1);
		// Drift of up to 100 ms is allowed, so a restart to 0 would fail here while a kept place
		// of about 1000 passes.
		assertNear("position", 1000, service.getProgress());
	}

	@Test
	public void pauseBlinksTimeThenPlayResumesAndStopEnds() {
		host.tapRow(screen, 0);
		advance(1000);
		host.click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		final int position = service.getProgress();
		advance(500);
		// While paused the current time blinks: it is hidden 500 ms after the pause and shown
		// again 500 ms after that.
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		advance(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		assertEquals("the player holds its place while paused", position, service.getProgress());

		advance(500);
		// This click lands 1500 ms after the pause, in a hidden phase of the blink, so the check
		// below shows that play makes the time visible again.
		host.click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertNear("resumed, not restarted", position, service.getProgress());
		advance(1000);
		// A full second after resuming the time is still shown, so the blink stops with play.
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		// Stop comes only from the options menu; the host is pumped before the service and the
		// views are read.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.pump();
		assertTrue(service.isStopped());
		// A stopped service reports -1 as its progress, not 0.
		assertEquals(-1, service.getProgress());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		// Play after stop starts the track again from its beginning.
		host.click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", text(R.id.track_title));
		assertNear("position", 0, service.getProgress());
	}

	@Test
	public void pauseWhilePreparingKeepsTheTrackPaused() {
		// Clicks the row's view directly instead of through host.tapRow, so the pause below
		// arrives before the host is pumped, while the track is still preparing.
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		host.click(screen, R.id.pause);
		assertTrue(service.isPaused());
		advance(1000);
		assertTrue(service.isPaused());
		// Progress stays exactly 0 after a second of idle time, so the paused track never began to
		// play.
		assertEquals(0, service.getProgress());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		host.click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPrevMoveThroughTheService() {
		// next and prev go through the service, so its current item, the title line and the row
		// marker must all move together.
		host.tapRow(screen, 0);
		host.click(screen, R.id.next);
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("▶ Track 2", row(1));
		assertEquals("Track 1", row(0));
		host.click(screen, R.id.prev);
		assertEquals("Track 1", service.getCurrentItem().title);
		assertEquals("▶ Track 1", row(0));
		// Before the first track, with repeat off, prev leaves the playing track alone.
		advance(1000);
		host.click(screen, R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals("▶ Track 1", row(0));
		// A progress of at least 1000 shows that this prev neither restarted the track nor moved
		// to another one.
		assertTrue(service.getProgress() >= 1000);
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		// OFF: the next track follows, and the last one stops.
		host.tapRow(screen, 0);
		// endTrack idles 100 ms past TRACK_MILLIS so the track's completion has fired before the
		// checks.
		endTrack();
		assertTrue(service.isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("▶ Track 2", row(1));
		host.tapRow(screen, 3);
		endTrack();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// With repeat off the last row stops, yet keeps its "▶" marker.
		assertEquals("▶ Live Stream", row(3));

		// ONE_TRACK: the same track starts again.
		host.click(screen, R.id.indicator_repeat);
		host.tapRow(screen, 1);
		endTrack();
		assertTrue(service.isPlaying());
		assertEquals("▶ Track 2", row(1));
		// A progress under 1000 just after the end means the same track started again rather than
		// stopping or moving on.
		assertTrue(service.getProgress() < 1000);

		// ALL_TRACKS: after the last track the first one plays.
		host.click(screen, R.id.indicator_repeat);
		host.tapRow(screen, 3);
		endTrack();
		assertTrue(service.isPlaying());
		assertEquals("Track 1", text(R.id.track_title));
		assertEquals("▶ Track 1", row(0));
	}

	@Test
	public void seekBarShowsAndSetsThePosition() {
		// A track of an hour and more.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
		host.tapRow(screen, 0);
		advance(1000);
		final SeekBar bar = seekBar();
		assertEquals(3725000, bar.getMax());
		assertNear("bar", 1000, bar.getProgress());
		assertEquals("0:01", text(R.id.time_current));
		// 3725000 ms is 3725 s, which is 62 min 5 s, so the total gains an hour field as 1:02:05;
		// the current time under an hour stays m:ss, as 0:01.
		assertEquals("1:02:05", text(R.id.time_total));

		// The listener is taken from the shadow so the test can call it with fromUser set either
		// way.
		final SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// 215000 ms is 3 min 35 s, so the player seeks there, the bar takes the exact value, and
		// the time reads 3:35.
		listener.onProgressChanged(bar, 215000, true);
		host.pump();
		assertNear("player", 215000, service.getProgress());
		assertEquals(215000, bar.getProgress());
		assertEquals("3:35", text(R.id.time_current));
		// A change the program made, not the user, does not seek.
		listener.onProgressChanged(bar, 500, false);
		host.pump();
		assertNear("player", 215000, service.getProgress());
	}

	@Test
	public void modeControlsCycleShowAndPersist() {
		host.tapRow(screen, 0);
		final ImageButton repeat = (ImageButton) view(R.id.indicator_repeat);
		final ImageButton shuffle = (ImageButton) view(R.id.indicator_shuffle);
		// prev's tint is the active colour; a mode button matches it only while its mode is on.
		final ImageButton active = (ImageButton) view(R.id.prev);
		// Index i of these three arrays holds the toast, mode and icon expected after the (i+1)-th
		// repeat click, starting from OFF: ONE_TRACK, then ALL_TRACKS, then OFF again.
		final String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF};
		// ALL_TRACKS and OFF share one icon, so only the tint checked below tells them apart.
		final int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
				R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < modes.length; i++) {
			host.click(screen, R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
			// The mode is saved by its enum name under REPEAT_MODE.
			assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			// The repeat button takes prev's tint exactly when the mode is not OFF.
			assertEquals(modes[i] != Playlist.RepeatMode.OFF, active.getColorFilter().equals(repeat.getColorFilter()));
		}

		host.click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The shuffle mode is saved under PLAYLIST_MODE, also by its enum name.
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(active.getColorFilter(), shuffle.getColorFilter());
		host.click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		assertNotEquals(active.getColorFilter(), shuffle.getColorFilter());

		// The menu items set the same modes.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(active.getColorFilter(), shuffle.getColorFilter());
		// Next follows the shuffle order.
		final List<Integer> order = service.getPlaylist().shuffleOrder;
		// Starting at the first shuffled entry, each next must land on the following entry of
		// shuffleOrder; the loop stops at the last entry, before ALL_TRACKS would wrap to the
		// start.
		host.tapRow(screen, order.get(0));
		for (int i = 1; i < order.size(); i++) {
			host.click(screen, R.id.next);
			// getCurrentIndex is the row index, not a position in the shuffle order, so it is
			// compared with the order's values.
			assertEquals(order.get(i).intValue(), service.getPlaylist().getCurrentIndex());
		}
	}

	@Test
	public void brokenSourceReportsItsErrorOnTheTitleLine() {
		// A source the player refuses at once.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
		host.tapRow(screen, 2);
		assertTrue(service.isStopped());
		// The failure is shown as "Unable to play " followed by the track's title, in place of the
		// title.
		assertEquals("Unable to play Track 3", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

		// A source that fails while it plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
			if (source.equals(DataSource.toDataSource(STREAM))) {
				// Only this source gets the scheduled player error, at 1000 ms of playback; every
				// other source keeps TRACK_MILLIS and plays without error.
				info.scheduleErrorAtOffset(1000, 1, 0);
			}
			return info;
		});
		host.tapRow(screen, 3);
		assertTrue(service.isPlaying());
		// 1100 ms passes the 1000 ms error offset with room for the drift assertNear allows.
		advance(1100);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Live Stream", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	/** Simulated time creeps a few ms between steps. */
	private static void assertNear(String what, int expected, int actual) {
		// Accepts expected up to expected+99: for 1000, values 1000 through 1099 pass, and
		// anything below fails, since simulated time only moves forward.
		assertTrue(what + ": " + actual, actual >= expected && actual < expected + 100);
	}



	/**
	 * Runs the main looper's queued work for the given simulated span, then pumps the host so the
	 * effects reach the views.
	 */
	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.pump();
	}

	private void endTrack() {
		advance(AppHost.TRACK_MILLIS + 100);
	}

	private RecyclerView list() {
		// The list is measured and laid out at 480 by 800 on every call;
		// findViewHolderForAdapterPosition finds no holder for rows that were never laid out.
		final RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private String row(int row) {
		// Each row's item view is a TextView whose text is the title, with the "▶ " prefix on the
		// playing row.
		return ((TextView) list().findViewHolderForAdapterPosition(row).itemView).getText().toString();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private SeekBar seekBar() {
		return screen.findViewById(R.id.seekbar);
	}

	private SharedPreferences prefs() {
		// The screen keeps its repeat and shuffle modes in this preference file, opened private to
		// the app.
		return screen.getSharedPreferences("com.telnono.music.jojo.siwa123.AudioActivity", Context.MODE_PRIVATE);
	}
}
