/*
 * Opens a row's track info entry the way the screen builds it, lets the progress dialog (id 3)
 * run, and checks either the info dialog (id 2) or the error toast. Track metadata comes from
 * ShadowMediaMetadataRetriever and is registered under the same DataSource key the screen will
 * build. For assets that key is the descriptor offset, made stable by the transform set in setUp.
 * The live stream's numbers come from the media server's status page, and the last test calls
 * StreamMetadataTask.parse directly to check its field order and rejections.
 */
package com.telnono.music.jojo.siwa123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Track info from a row's context menu: the progress dialog gives way to the info dialog for a
 * bundled track, a remote file and a live stream, a failed lookup closes it with the error toast,
 * and the stream server's status page is read into its numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * The dialog joins lines with the platform separator, so the expected texts are built with it.
	 */
	private static final String EOL = System.getProperty("line.separator");
	/**
	 * Row 3's url exactly as the retriever receives it; a metadata key built from any other string
	 * would not match.
	 */
	private static final String TRACK3 = "http://localhost:8000/track3.wav";

	private AppHost host;
	private Audio257299 screen;
	private HttpServer server;

	@Before
	public void setUp() {
		host = new AppHost();
		// Asset descriptors are told apart by their offset, not by the descriptor object.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		screen = host.startScreen().get();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void taggedAssetShowsStreamTitleAndStatistics() throws IOException {
		try (AssetFileDescriptor afd = host.app.getAssets().openFd("track1.wav")) {
			// Offset and length from the asset descriptor give the same key the screen makes when
			// it opens track1.wav.
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Padded with spaces; the dialog shows the title trimmed.
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, " Song One ");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
		}
		trackInfo(0);
		// The playlist title, a blank line, then the tag's title.
		assertEquals("Track 1" + EOL + EOL + "Song One", text(R.id.title_text));
		// A title tag brings up the stream section; with no status page every count is 0, and
		// 128000 bits per second shows as 128 kbps.
		assertEquals("Stream is offline" + EOL + "Listeners: 0 (0 unique)" + EOL + "Peak listeners: 0" + EOL
				+ "Maximum listeners: 0" + EOL + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
		assertEquals("A bundled track.", text(R.id.description_text));
		assertShown(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.description_heading, R.id.description_line);
		// Artist, album and year have no tags, so their headings and texts are gone.
		assertHidden(R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
				R.id.year_heading, R.id.year_text);
	}

	/** A file without tags (only a bitrate) shows no stream section. */
	@Test
	public void untaggedRemoteFileShowsTitleAndDescriptionOnly() {
		// Only a bitrate is registered, so the stream section stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK3, null),
				MediaMetadataRetriever.METADATA_KEY_BITRATE, "1411000");
		trackInfo(2);
		assertEquals("Track 3", text(R.id.title_text));
		assertEquals("A track downloaded from the media server.", text(R.id.description_text));
		assertHidden(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, R.id.artist_text,
				R.id.album_text, R.id.year_text);
	}

	/** The stream server's status page is fetched; the dialog shows the title and description. */
	@Test
	public void liveStreamReadsStatusPageThenShowsInfo() throws IOException {
		// The server supplies the status page that the progress step fetches.
		server = AppHost.startMediaServer();
		trackInfo(3);
		assertEquals("Live Stream", text(R.id.title_text));
		assertEquals("A live stream from the media server.", text(R.id.description_text));
		assertShown(R.id.description_heading, R.id.description_line);
		assertHidden(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, R.id.artist_text,
				R.id.album_text, R.id.year_text);
	}

	/** The stream server down, or a file the retriever can't read: progress closed, error toast. */
	@Test
	public void failedLookupsCloseProgressWithErrorToast() throws IOException {
		// The live stream's server is down: its address names a port where nothing listens.
		int port;
		// Port 0 lets the system pick a free port; the socket closes on leaving the block, so
		// nothing listens there.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		RecyclerView list = screen.findViewById(R.id.recycler);
		((PlaylistAdapter) list.getAdapter()).playlist.getItem(3).url = "http://127.0.0.1:" + port + "/stream";
		select(3);
		assertEquals("No track info available", ShadowToast.getTextOfLatestToast());
		// Neither the progress dialog nor the info dialog is left behind.
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));

		ShadowToast.reset();
		// The retriever now throws for row 3's source.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK3, null),
				new IllegalArgumentException("unreadable"));
		select(2);
		assertEquals("No track info available", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void statusPageParsedIntoNumbers() {
		// Fields are comma separated in the header's order; here listeners 3, status 1, peak 12,
		// max 100, unique 5, bitrate 128, and the rest is the title.
		StreamMetadata page = StreamMetadataTask.parse("<!-- listeners,status,peak,max,unique,bitrate,title -->\n"
				+ "<html><body>3,1,12,100,5,128,Song, Part &amp; &lt;Two&gt;</body></html>");
		assertNotNull(page);
		assertEquals(3, page.currentListeners);
		assertEquals(1, page.status);
		assertEquals(12, page.peakListeners);
		assertEquals(100, page.maxListeners);
		assertEquals(5, page.uniqueListeners);
		assertEquals(128, page.bitrate);
		// The title keeps its comma and has its HTML entities decoded.
		assertEquals("Song, Part & <Two>", page.getStreamTitle());
		assertNotNull(page.html);
		// Six fields, or a first field that isn't a number, give null.
		assertNull(StreamMetadataTask.parse("<html><body>3,1,12,100,5,128</body></html>"));
		assertNull(StreamMetadataTask.parse("<html><body>Not Found,1,12,100,5,128,Song</body></html>"));
	}

	/** Picks "track info" from the row's context menu, as the screen builds it, and lets it run. */
	private void select(int row) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The menu comes from the row's own createContextMenu, so the test covers how the screen
		// fills it; group 6 is track info.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		// The entry's item id is the row it acts on.
		assertEquals(row, info.getItemId());
		screen.onContextItemSelected(info);
		// The progress dialog shows before pumping; the pump runs the lookup that replaces it.
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());
		host.pump();
	}

	private void trackInfo(int row) {
		select(row);
		assertNull("progress dialog closed", shadowOf(screen).getDialogById(3));
		Dialog dialog = shadowOf(screen).getDialogById(2);
		assertNotNull("info dialog", dialog);
		assertTrue(dialog.isShowing());
	}

	private String text(int id) {
		TextView view = shadowOf(screen).getDialogById(2).findViewById(id);
		// A field must be visible before its text is read, so a hidden field fails here rather
		// than matching stale text.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private void assertShown(int... ids) {
		for (int id : ids) {
			assertEquals(View.VISIBLE, shadowOf(screen).getDialogById(2).findViewById(id).getVisibility());
		}
	}

	private void assertHidden(int... ids) {
		for (int id : ids) {
			// GONE, not INVISIBLE: hidden fields take no space in the dialog.
			assertEquals(View.GONE, shadowOf(screen).getDialogById(2).findViewById(id).getVisibility());
		}
	}
}
