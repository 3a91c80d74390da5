/*
 * Follows the playlist through the screen, the AudioService and Audio257299_PlaylistManager: which
 * list the screen shows on start, what is saved, how refresh and CANCEL act on the list, and where
 * prev and next land. setUp clears the loaded playlist and the caches and makes a host, but each
 * test starts the screen itself, because some must write a saved file first. writeFile plants a
 * two-track saved list of a chosen age, saved reads the manager's file back through
 * Playlist.PlaylistFile, and rows lays out the recycler and joins the text of its rows. Identity
 * checks with assertSame show when the adapter and the service share one Playlist object.
 */
package com.telnono.music.jojo.siwa123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The playlist jobs: Audio257299 shows its list through Audio257299_PlaylistManager, which loads a
 * fresh saved file, expands the shipped tracks otherwise, saves the result and obeys CANCEL; the
 * options menu's refresh expands again with its spinner; prev and next follow the repeat and
 * shuffle modes at both ends of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The saved list lives under this name in the app's private files; writeFile plants it and
	 * saved reads it back.
	 */
	private static final String FILE = "Audio257299_playlist.json";
	/**
	 * The shipped list's rows in order, joined by "|" exactly as rows() returns them.
	 */
	private static final String SHIPPED = "Track 1|Track 2|Track 3|Live Stream";
	/**
	 * One hour in ms; saved files are aged in multiples of it.
	 */
	private static final long HOUR = 3600000;

	private AppHost host;
	private Application app;
	private Audio257299 screen;

	@Before
	public void setUp() {
		Audio257299_PlaylistManager.setLoadedPlaylist(null);
		Playlist.clearCaches();
		host = new AppHost();
		app = host.app;
	}

	@Test
	public void firstStartListsShippedTracksAndSavesThem() throws IOException {
		screen = host.startScreen().get();
		assertEquals(SHIPPED, rows());
		// The adapter and the service hold the very same Playlist object, not two equal ones.
		assertSame(list(), host.service(AudioService.class).getPlaylist());
		assertEquals(PlaylistState.SAVED, Audio257299_PlaylistManager.readStatus(app));
		assertEquals(list().items, saved().items);
	}

	@Test
	public void savedFileIsLoadedWithinADayAndExpandedAgainAfter() throws IOException {
		// 23 hours is within a day, so the saved file is loaded in place of the shipped tracks.
		writeFile(23 * HOUR);
		ActivityController<Audio257299> first = host.startScreen();
		screen = first.get();
		assertEquals("Saved 1|Saved 2", rows());
		// The first screen goes through pause, stop and destroy before the second one starts, so
		// only one screen is live at a time.
		first.pause().stop().destroy();
		host.pump();

		// 25 hours is past a day, so the shipped list is expanded again and its four tracks
		// overwrite the two-item file.
		writeFile(25 * HOUR);
		screen = host.startScreen().get();
		assertEquals(SHIPPED, rows());
		assertEquals(4, saved().size());
	}

	/** The list from the file is the list the service plays (same id), whichever path built it. */
	@Test
	public void loadedListTakesOverTheServicesListAndTrack() throws IOException {
		// A list with the same playlistId as the saved file, built so the service can play it
		// before any screen exists.
		final Playlist.PlaylistExpander own = new Playlist.PlaylistExpander(app);
		own.playlistId = "Audio257299/playlist_738144_633959_257299";
		own.className = Audio257299.class.getName();
		own.setTrackSources(new String[] {"track1.wav", "track2.wav"}, null, null, null);
		final AudioService service = host.service(AudioService.class);
		service.setPlaylist(own.build());
		// The start intent's TRACK_INDEX extra makes the service play index 1 of its list.
		app.startService(new Intent(service.getStartAction(), null, app, AudioService.class)
				.putExtra("com.telnono.music.jojo.siwa123.extra.TRACK_INDEX", 1));
		host.pump();
		// Written after the service is already playing; one hour old, so the screen will load it.
		writeFile(HOUR);

		screen = host.startScreen().get();
		assertSame(list(), service.getPlaylist());
		// The screen puts the file's list into the service and keeps index 1 playing, so row 1
		// carries the marker under the file's title.
		assertEquals("Saved 1|\u25B6 Saved 2", rows());
	}

	@Test
	public void saveWithoutPlaylistReportsErrorSaving() {
		// Stopped before the list arrived: the screen asks to save a null list.
		Robolectric.buildActivity(Audio257299.class).setup().pause().stop();
		host.pump();
		assertEquals(PlaylistState.ERROR_SAVING, Audio257299_PlaylistManager.readStatus(app));
		// The failed save leaves no file behind.
		assertFalse(app.getFileStreamPath(FILE).exists());
		Intent error = null;
		// Every broadcast the app sent is scanned and the last BROADCAST_ERROR is kept; if there
		// is none, error stays null and the read below throws.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (Audio257299_PlaylistManager.BROADCAST_ERROR.equals(i.getAction())) {
				error = i;
			}
		}
		assertEquals("ERROR_SAVING", error.getStringExtra(Audio257299_PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void refreshShowsSpinnerAndExpandsTheShippedList() throws IOException {
		writeFile(HOUR);
		screen = host.startScreen().get();
		assertEquals("Saved 1|Saved 2", rows());
		final MenuItem refresh = refreshItem();
		// Refresh is handled and expands the item's action view as a spinner until the expanded
		// list arrives.
		assertTrue(screen.onOptionsItemSelected(refresh));
		assertTrue(refresh.isActionViewExpanded());
		host.pump();
		// Once the host is pumped the expanded list has arrived, so the spinner is collapsed.
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(SHIPPED, rows());
		assertEquals(list().items, saved().items);
	}

	@Test
	public void cancelStopsAnExpand() throws IOException {
		writeFile(HOUR);
		screen = host.startScreen().get();
		final Playlist before = list();
		// Holds the manager's worker so that CANCEL arrives while EXPAND waits there.
		Looper worker = null;
		// The manager's worker is the looper running on the IntentService thread named after the
		// class.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("IntentService[Audio257299_PlaylistManager]")) {
				worker = looper;
			}
		}
		// While the worker is paused, refresh's EXPAND is queued but not run; CANCEL is sent and
		// pumped, and only then is the worker let go.
		shadowOf(worker).pause();
		screen.onOptionsItemSelected(refreshItem());
		app.startService(new Intent(Audio257299_PlaylistManager.ACTION_CANCEL, null, app,
				Audio257299_PlaylistManager.class));
		host.pump();
		shadowOf(worker).unPause();
		// EXPAND ends as cancelled, and nothing changes: the same list object, the same rows, and
		// the two-item file.
		assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio257299_PlaylistManager.readStatus(app));
		assertSame(before, list());
		assertEquals("Saved 1|Saved 2", rows());
		assertEquals(2, saved().size());
	}

	@Test
	public void prevAndNextFollowRepeatAndShuffleAtBothEnds() {
		screen = host.startScreen().get();
		// Repeat is off at first: next and prev both leave the current index at 0.
		assertEquals(0, press(R.id.next));
		assertEquals(0, press(R.id.prev));
		press(R.id.next);
		press(R.id.next);
		// The third next reaches 3, the last row, and with repeat off a further next stays there.
		assertEquals(3, press(R.id.next));
		assertEquals(3, press(R.id.next));

		menu(R.id.repeat_mode_all);
		// ALL_TRACKS wraps both ways: next from 3 goes to 0, and prev from 0 goes back to 3.
		assertEquals(0, press(R.id.next));
		assertEquals(3, press(R.id.prev));

		menu(R.id.repeat_mode_single);
		// With ONE_TRACK the buttons still move within the list but do not wrap: next at 3 stays
		// 3, and prev goes to 2.
		assertEquals(3, press(R.id.next));
		assertEquals(2, press(R.id.prev));
		// The track's end repeats it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
		host.pump();
		assertEquals(2, list().getCurrentIndex());
		assertTrue(host.service(AudioService.class).isPlaying());

		menu(R.id.shuffle_mode_on);
		// A fixed shuffle order makes the steps known; 2, the current index, is its first entry.
		list().shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
		// prev at the first shuffled entry stays at 2, and next walks the order 0, 3, 1 and then
		// stays at 1, its last entry.
		assertEquals(2, press(R.id.prev));
		assertEquals(0, press(R.id.next));
		assertEquals(3, press(R.id.next));
		assertEquals(1, press(R.id.next));
		assertEquals(1, press(R.id.next));
		menu(R.id.repeat_mode_all);
		// With ALL_TRACKS the shuffle order wraps: next from 1 goes to 2, and prev from 2 goes
		// back to 1.
		assertEquals(2, press(R.id.next));
		assertEquals(1, press(R.id.prev));
	}

	/** A saved list of two bundled tracks, titled "Saved 1" and "Saved 2", saved ageMillis ago. */
	private void writeFile(long ageMillis) throws IOException {
		// The timestamp is now minus the age, so the load test's 23 and 25 hours fall either side
		// of a day; the id matches the one the service's list uses.
		final String json = "{\"timestamp\":" + (System.currentTimeMillis() - ageMillis)
				+ ",\"id\":\"Audio257299/playlist_738144_633959_257299\",\"items\":["
				+ "{\"url\":\"track1.wav\",\"title\":\"Saved 1\",\"stream\":\"ASSET\"},"
				+ "{\"url\":\"track2.wav\",\"title\":\"Saved 2\",\"stream\":\"ASSET\"}]}";
		// Mode 0 is Context.MODE_PRIVATE, and opening the file this way replaces any earlier
		// content.
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
	}

	private Playlist saved() throws IOException {
		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		return file.playlist;
	}

	private Playlist list() {
		// The list the screen's adapter holds, which is the one its rows show.
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private MenuItem refreshItem() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private int press(int id) {
		// The click is pumped before reading, so the index is the one after the service has acted.
		screen.findViewById(id).performClick();
		host.pump();
		return list().getCurrentIndex();
	}

	private void menu(int id) {
		// The menu item is clicked through Robolectric's shadow, so it takes the screen's
		// options-menu path.
		shadowOf(screen).clickMenuItem(id);
		host.pump();
	}

	/** The rows the screen shows, joined by "|". */
	private String rows() {
		final RecyclerView view = screen.findViewById(R.id.recycler);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		final StringBuilder out = new StringBuilder();
		// Only laid-out children are read; the 800 px layout holds every row of these short lists.
		for (int i = 0; i < view.getChildCount(); i++) {
			out.append(i > 0 ? "|" : "").append(((TextView) view.getChildAt(i)).getText());
		}
		return out.toString();
	}
}
