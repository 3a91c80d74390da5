/*
 * Drives the cache through the screen's context menu and direct service intents, with AppHost
 * standing in for Android and local HTTP servers for the network. Each test starts from a cleared
 * loaded playlist and a new harness. The cache under test is the AudioCacheService instance the
 * harness pre-bound, so assertions read its state directly once pump has settled the work.
 * Broadcast checks use the application's record of sent intents, so they see every broadcast since
 * the test began.
 */
package com.telnono.music.jojo.siwa123;

import static com.telnono.music.jojo.siwa123.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telnono.music.jojo.siwa123.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Issue 7, the audio cache: the track menu's download (groups 11, 12), cancel (13), restart (18) and
 * delete (19) through AudioCacheService and FileDownloader, refused answers, the cache file kept in
 * step with the screen's start and stop, the save and load round trip and CacheSyncTask.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * The third track's url, served from stubs/media by AppHost.startMediaServer.
	 */
	private static final String REMOTE = "http://localhost:8000/track3.wav";
	/**
	 * The cache file name the screen uses, checked across its start and stop.
	 */
	private static final String CACHE_FILE = "Audio257299_cache.dat";

	private AppHost host;
	private AudioCacheService cache;
	private HttpServer server;

	@Before
	public void setUp() {
		// The loaded playlist is held in a static, so it is cleared to keep an earlier test's
		// playlist from carrying over.
		Audio257299_PlaylistManager.setLoadedPlaylist(null);
		host = new AppHost();
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Frees the port for the next test. server stays null when startMediaServer found a server
		// already running.
		if (server != null) server.stop(0);
	}

	@Test
	public void downloadKeepsRemoteTrackAndDeleteRemovesIt() throws IOException {
		server = AppHost.startMediaServer();
		Audio257299 screen = host.startScreen().get();
		assertTrue(NetworkChecker.isNetworkAvailable());
		// Group 11 on row 2 downloads that row's track. select asserts that the menu handled it
		// and pumps until the download ends.
		select(screen, 11, 2);
		File file = new File(cache.getFilePath(REMOTE));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(REMOTE));
		assertTrue(cache.isCached(REMOTE));
		assertEquals(cache.getCachePath(), file.getParent());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/track3.wav")), Files.readAllBytes(file.toPath()));
		assertFalse(new File(cache.getPartialPath(REMOTE)).exists());
		// A second download finds the file in place and fetches nothing.
		screen.onContextItemSelected(item(12, 2));
		// Nothing was started, because the already-cached case is answered without the downloader.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals(CacheState.READY, cache.getStatus(REMOTE));
		assertTrue(sent(BROADCAST_ALREADY_IN_CACHE));
		select(screen, 19, 2);
		assertFalse(file.exists());
		assertFalse(cache.isCached(REMOTE));
		assertTrue(sent(BROADCAST_DELETED));
	}

	@Test
	public void deleteFinishingAfterServiceDestroyedIsStillReported() throws IOException {
		File file = new File(host.app.getFilesDir(), "cached.wav");
		assertTrue(file.createNewFile());
		// Marks REMOTE as cached at a real file without downloading, so the delete has something
		// to remove.
		cache.setFlag(REMOTE, true);
		cache.setPath(REMOTE, file.getPath());
		assertTrue(cache.deleteCache(REMOTE));
		// The task reports back on the main looper, after the service is gone.
		cache.onDestroy();
		host.pump();
		assertFalse(file.exists());
		assertTrue(sent(BROADCAST_DELETED));
	}

	@Test
	public void refusedAnswersAndNoNetworkLeaveNoFile() throws IOException {
		NetworkChecker.init(host.app);
		// One handler serves both refusals: an .html path gets 200 with a text/html type and any
		// other path gets 404, neither with a body.
		server = serve(exchange -> {
			boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/x-wav");
			exchange.sendResponseHeaders(page ? 200 : 404, -1);
			exchange.close();
		});
		// A page instead of audio and a missing file must each end in ERROR with no complete or
		// partial file left behind.
		for (String url : new String[] {base() + "/page.html", base() + "/missing.wav"}) {
			host.app.startService(new Intent(ACTION_DOWNLOAD, null, host.app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, url));
			host.pump();
			assertEquals(url, CacheState.ERROR, cache.getStatus(url));
			assertFalse(cache.isCached(url));
			assertFalse(new File(cache.getFilePath(url)).exists());
			assertFalse(new File(cache.getPartialPath(url)).exists());
		}
		assertTrue(sent(BROADCAST_ERROR));
		// Without a network nothing is queued.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.startDownload(base() + "/other.wav", false, false));
		assertFalse(cache.hasItem(base() + "/other.wav"));
	}

	@Test
	public void cancelStopsDownloadMidway() throws Exception {
		CountDownLatch streaming = new CountDownLatch(1);
		server = serve(exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			// A length of 0 means chunked transfer. 100 chunks of 4096 bytes sent 50 ms apart keep
			// the download running for about five seconds.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 100; i++) {
					out.write(new byte[4096]);
					out.flush();
					// Signals once the first chunk is flushed, so the test knows bytes are
					// flowing.
					streaming.countDown();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// the client left
			}
			exchange.close();
		});
		Audio257299 screen = host.startScreen().get();
		String url = base() + "/slow.wav";
		// Points row 2 at the slow server instead of the media server.
		host.service(AudioService.class).getPlaylist().getItem(2).url = url;
		screen.onContextItemSelected(item(12, 2));
		// The downloader is started by hand instead of through pump, so the test can inspect the
		// cache between the request and its status updates.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		host.services.put(FileDownloader.class, downloader);
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		assertTrue(streaming.await(5, TimeUnit.SECONDS));
		// Only a download in progress is cancelled: still QUEUED here, nothing is sent.
		assertEquals(CacheState.QUEUED, cache.getStatus(url));
		screen.onContextItemSelected(item(13, 2));
		assertNull(shadowOf(host.app).peekNextStartedService());
		// The test expects idling the main looper to deliver the downloader's progress and move
		// the entry to DOWNLOADING.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheState.DOWNLOADING, cache.getStatus(url));
		long start = System.nanoTime();
		select(screen, 13, 2);
		// The cancel must return well before the server's five or so seconds of data would end.
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(3));
		assertEquals(CacheState.CANCELLED, cache.getStatus(url));
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertFalse(new File(cache.getPartialPath(url)).exists());
	}

	@Test
	public void restartResetsOrderAndSeeksCurrentTrack() {
		Audio257299 screen = host.startScreen().get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.pump();
		AudioService player = host.service(AudioService.class);
		// Advances one second of playback so the progress is above zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(player.getProgress() > 0);
		// Both tracks get order 4 so that restart's reset to 0 is visible.
		cache.setOrder("track1.wav", 4);
		cache.setOrder("track2.wav", 4);
		select(screen, 18, 0);
		assertEquals(0, cache.getItem("track1.wav").order);
		// Restarting the playing row seeks it back near the start, and 500 ms leaves room for
		// clock movement between steps.
		assertTrue(player.getProgress() < 500);
		select(screen, 18, 1);
		assertEquals(0, cache.getItem("track2.wav").order);
		// Restarting another row leaves the current track unchanged.
		assertEquals("track1.wav", player.getCurrentItem().url);
	}

	@Test
	public void screenStopSavesCacheAndStartLoadsIt() {
		ActivityController<Audio257299> controller = host.startScreen();
		assertEquals(CACHE_FILE, cache.cacheFileName);
		// An entry that only the in-memory cache knows, so its return after the restart proves the
		// file round trip.
		cache.setItemState(REMOTE, 3, CacheState.STOPPED);
		host.stopScreen(controller);
		assertTrue(host.app.getFileStreamPath(CACHE_FILE).exists());
		// stopScreen registered a new instance, and the restarted screen must load the saved file
		// into it.
		AudioCacheService fresh = host.service(AudioCacheService.class);
		controller.restart();
		host.pump();
		assertEquals(CACHE_FILE, fresh.cacheFileName);
		assertEquals(CacheState.STOPPED, fresh.getStatus(REMOTE));
		assertEquals(3, fresh.getItem(REMOTE).order);
	}

	@Test
	public void saveAndLoadRoundTrip() throws IOException {
		NetworkChecker.init(host.app);
		// a carries state, path, order and the cached flag, while b carries only a status.
		cache.setItemState("a", 2, CacheState.DOWNLOADING);
		cache.setPath("a", "/music/a.wav");
		cache.setFlag("a", true);
		cache.setStatus("b", CacheState.PAUSED);
		send(ACTION_SAVE_CACHE, "one.dat");
		// Changes made after the save are undone by the load: a's ERROR is replaced, and c, never
		// saved, disappears.
		cache.setStatus("a", CacheState.ERROR);
		cache.setStatus("c", CacheState.READY);
		send(ACTION_LOAD_CACHE, "one.dat");
		assertTrue(sent(BROADCAST_SAVED) && sent(BROADCAST_LOADED));
		assertEquals("one.dat", cache.cacheFileName);
		CacheItem a = cache.getItem("a");
		// A download does not outlive the session that saved it.
		assertEquals(CacheState.QUEUED, a.state);
		assertEquals("/music/a.wav", a.path);
		assertEquals(2, a.order);
		assertTrue(a.stale);
		assertEquals(CacheState.PAUSED, cache.getStatus("b"));
		assertFalse(cache.hasItem("c"));
		// The loaded map still reports its changes.
		cache.setStatus("b", CacheState.READY);
		assertEquals("b", last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_FILE));
		// An unreadable file leaves the cache as it was.
		Files.write(host.app.getFileStreamPath("bad.dat").toPath(), new byte[] {0, 0, 0, 9});
		send(ACTION_LOAD_CACHE, "bad.dat");
		assertTrue(sent(BROADCAST_ERROR));
		assertEquals("one.dat", cache.cacheFileName);
		assertTrue(cache.hasItem("a"));
	}

	@Test
	public void pendingLoadRunsAfterSaveOfOtherFile() {
		NetworkChecker.init(host.app);
		// mine is saved to the screen's own file, and theirs is added only after the load request
		// for other.dat.
		cache.setStatus("mine", CacheState.READY);
		send(ACTION_SAVE_CACHE, CACHE_FILE);
		send(ACTION_LOAD_CACHE, "other.dat");
		cache.setStatus("theirs", CacheState.DOWNLOADED);
		host.startScreen();
		// By the end the loaded file is the screen's own, no load is pending, the state matches
		// what was saved there, and other.dat exists on disk.
		assertEquals(CACHE_FILE, cache.cacheFileName);
		assertEquals("", cache.pendingLoadFileName);
		assertTrue(cache.hasItem("mine"));
		assertFalse(cache.hasItem("theirs"));
		assertTrue(host.app.getFileStreamPath("other.dat").exists());
	}

	@Test
	public void cacheSyncReconcilesEntriesWithDiskAndPlayer() throws IOException {
		// Robolectric's default is no external storage, which counts every cached file as gone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Audio257299> controller = host.startScreen();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.pump();
		// kept.wav exists and gone.wav never does, so the sync should keep one cached entry and
		// drop the other.
		File kept = new File(host.app.getFilesDir(), "kept.wav");
		assertTrue(kept.createNewFile());
		cache.setFlag(REMOTE, true);
		cache.setPath(REMOTE, new File(host.app.getFilesDir(), "gone.wav").getPath());
		cache.setFlag("track2.wav", true);
		cache.setPath("track2.wav", kept.getPath());
		// track2 claims PLAYING while track1 is the one actually playing, and the sync after the
		// restart is expected to swap their statuses.
		cache.setStatus("track2.wav", CacheState.PLAYING);
		cache.setStatus("track1.wav", CacheState.READY);
		// The stop and restart cycle runs the reconciliation checked below.
		controller.stop();
		controller.restart();
		host.pump();
		assertFalse(cache.isCached(REMOTE));
		assertTrue(cache.isCached("track2.wav"));
		assertEquals(CacheState.STOPPED, cache.getStatus("track2.wav"));
		assertEquals(CacheState.PLAYING, cache.getStatus("track1.wav"));
	}

	/**
	 * Builds a context menu item whose group picks the action and whose id is the row index.
	 */
	private RoboMenuItem item(int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		return item;
	}

	private void select(Audio257299 screen, int group, int index) {
		assertTrue(screen.onContextItemSelected(item(group, index)));
		host.pump();
	}

	private void send(String action, String fileName) {
		host.app.startService(new Intent(action, null, host.app, AudioCacheService.class).putExtra(EXTRA_FILENAME, fileName));
		host.pump();
	}

	/**
	 * The latest broadcast with that action, or null, found by searching every broadcast sent
	 * since the test started.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) found = intent;
		}
		return found;
	}

	private boolean sent(String action) {
		return last(action) != null;
	}

	private HttpServer serve(HttpHandler handler) throws IOException {
		// Port 0 picks a free loopback port, so these servers never clash with the media server on
		// 8000.
		HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		created.createContext("/", handler);
		created.start();
		return created;
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
