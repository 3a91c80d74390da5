/*
 * Drives the screen's track context menu and options menu under Robolectric and checks what leaves
 * the app: the text of ACTION_SEND intents, the settings and permission requests raised on the way
 * to a sound, and the resulting file and default-sound URI. Each test gets a fresh screen from
 * AppHost, with no loaded playlist and with external storage mounted. It acts through select,
 * answer or optionsShare, and each of these calls host.pump so posted work and started services
 * finish before anything is asserted. Each sound test first sets the write-settings app op and the
 * storage permission, because those two decide which dialog or request shows up next.
 */
package com.telnono.music.jojo.siwa123;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Sharing a track (options menu and the track's context menu) and setting it as ringtone,
 * notification or alarm sound through the write-settings and storage permission steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndSoundTest {

	/**
	 * Storage permission the sound walk asks for; tests grant or deny it on the application's
	 * shadow before picking a menu entry.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * Gives the screen, pump and the map of started services; server is set only by tests that
	 * need remote tracks, and tearDown stops it.
	 */
	private AppHost host;
	private Audio257299 screen;
	private HttpServer server;

	@Before
	public void setUp() {
		// The loaded playlist is static and tests edit its items (details, urls), so it is cleared
		// to make each screen load its own copy.
		Audio257299_PlaylistManager.setLoadedPlaylist(null);
		// Mounted storage lets the sound files be written under the public directories that
		// assertSoundIs reads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AppHost();
		screen = host.startScreen().get();
	}

	@After
	public void tearDown() {
		// Stop at once with no grace delay; server stays null in tests that never start it.
		if (server != null) server.stop(0);
	}

	/** Context menu Share sends the track's title, details and url. */
	@Test
	public void contextShareSendsTrackText() {
		// With no album, artist or year the text is "Listening to", the title, then the url, with
		// no parentheses.
		assertEquals("Listening to Track 1 track1.wav", share(0));
		AudioItem item = Audio257299_PlaylistManager.getLoadedPlaylist().getItem(0);
		item.album = "Album";
		item.artist = "Artist";
		item.year = "1999";
		// Filled details go in parentheses in the order album, artist, year, joined by a comma and
		// a space.
		assertEquals("Listening to Track 1 (Album, Artist, 1999) track1.wav", share(0));
		item.album = "";
		// An empty detail is dropped rather than left as an empty slot, so "(Artist, 1999)" has no
		// leading comma.
		assertEquals("Listening to Track 1 (Artist, 1999) track1.wav", share(0));
		item.artist = "";
		assertEquals("Listening to Track 1 (1999) track1.wav", share(0));
	}

	/** The options menu's share names the screen before anything plays, then the playing track. */
	@Test
	public void optionsShareSendsScreenOrPlayingTrack() {
		// Before anything plays the text names the screen, "Music", and carries no url.
		assertEquals("Listening to Music", optionsShare());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Clicking the second row starts track 2; pumping lets the playing state reach the screen
		// before sharing.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		assertEquals("Listening to Track 2 track2.wav", optionsShare());
	}

	/** Both steps answered yes leave the bundled track as the default notification sound. */
	@Test
	public void notificationSoundAfterPermissionStepsAnsweredYes() throws IOException {
		// With both write access and storage missing, the walk starts at the write-settings
		// dialog.
		canWriteSettings(false);
		shadowOf(host.app).denyPermissions(STORAGE);
		select(R.string.audio_context_menu_notification_sound, 0);

		answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
		// Yes opens the system write-settings screen for this package only, under request code 50.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.intent.getData());
		assertEquals(50, settings.requestCode);

		// Write access is switched on before the result is delivered; the storage request asserted
		// next follows from that result.
		canWriteSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
		// Nothing is set while the storage answer is still pending.
		assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

		// Granted on the application shadow too, so a permission check agrees with the result
		// array passed below.
		shadowOf(host.app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.pump();
		// Row 0 is track1.wav, copied into the public notifications directory and made the default
		// notification sound.
		assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track1.wav");
	}

	/** A no at any step (dialog, settings screen, storage) ends the walk without a sound. */
	@Test
	public void refusedStepsSetNoSound() {
		canWriteSettings(false);
		select(R.string.audio_context_menu_alarm_sound, 0);
		// No at the dialog starts no settings screen.
		answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		select(R.string.audio_context_menu_alarm_sound, 0);
		answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// A cancelled settings screen leads to no storage request.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		// With write access already held, a storage denial asks for storage straight away.
		canWriteSettings(true);
		shadowOf(host.app).denyPermissions(STORAGE);
		select(R.string.audio_context_menu_alarm_sound, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// 3 is the request code this test pins for the alarm sound's storage request.
		assertEquals(3, request.requestCode);
		// An interrupted request answers with empty arrays.
		screen.onRequestPermissionsResult(3, new String[0], new int[0]);
		// Selecting again raises a fresh request, which is then answered with a denial.
		select(R.string.audio_context_menu_alarm_sound, 0);
		screen.onRequestPermissionsResult(3, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		host.pump();
		// SetRingtoneService never started, so no sound was set from any step.
		assertFalse(host.services.containsKey(SetRingtoneService.class));
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
	}

	/** Storage asked for after the rationale dialog keeps the sound's request code. */
	@Test
	public void rationaleDialogAsksForStorage() throws IOException {
		canWriteSettings(true);
		shadowOf(host.app).denyPermissions(STORAGE);
		// With the rationale flag set, the screen shows its explanation dialog instead of
		// requesting right away.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		select(R.string.audio_context_menu_notification_sound, 1);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The request made after the dialog carries 2, the notification sound's code, so its
		// result is routed to that sound.
		assertEquals(2, request.requestCode);
		screen.onRequestPermissionsResult(2, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.pump();
		// Row 1 is track2.wav.
		assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.wav");
	}

	/** With both granted a sound is set at once; ringtones only on phones, remote tracks fetched. */
	@Test
	public void grantedSoundsSetAtOnce() throws IOException {
		// The media server must run so row 2's remote track can be fetched.
		server = AppHost.startMediaServer();
		canWriteSettings(true);
		shadowOf(host.app).grantPermissions(STORAGE);
		TelephonyManager telephony = screen.getSystemService(TelephonyManager.class);

		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone the menu offers no ringtone entry for the row.
		assertNull(find(R.string.audio_context_menu_ringtone, 1));
		// The item is built by hand with row 1 and the group this test expects of the ringtone
		// entry, so the handler itself is reached and has to refuse with the toast.
		RoboMenuItem ringtone = new RoboMenuItem(1);
		ringtone.setGroupId(1);
		screen.onContextItemSelected(ringtone);
		host.pump();
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));

		// On a GSM phone the entry appears and sets the ringtone from the bundled asset.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		select(R.string.audio_context_menu_ringtone, 1);
		assertSoundIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track2.wav");

		// Row 2 is remote: fetched from the media server, then copied into the alarms directory.
		select(R.string.audio_context_menu_alarm_sound, 2);
		assertSoundIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track3.wav");
		// Both grants were in place, so no permission request was raised at any point.
		assertNull(shadowOf(screen).getLastRequestedPermission());
	}

	/** A live stream is refused with its toast; a remote file that can't be fetched sets nothing. */
	@Test
	public void unusableTracksSetNothing() throws IOException {
		server = AppHost.startMediaServer();
		canWriteSettings(true);
		shadowOf(host.app).grantPermissions(STORAGE);
		// Row 3 is a live stream; the toast names the sound type and no service starts.
		select(R.string.audio_context_menu_notification_sound, 3);
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertFalse(host.services.containsKey(SetRingtoneService.class));

		// Pointing row 2 at a path the server lacks makes the fetch fail.
		Audio257299_PlaylistManager.getLoadedPlaylist().getItem(2).url = "http://localhost:8000/missing.wav";
		select(R.string.audio_context_menu_notification_sound, 2);
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// The service's ERROR broadcast must be the last one sent; no partial file is kept and no
		// default is set.
		assertEquals("com.telnono.music.jojo.siwa123.SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
				"missing.wav").exists());
		assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
	}

	/** Clicks button on the shown confirm dialog, checking its title. */
	private void answer(int title, int button) {
		// The title is checked so a button is pressed only on the step the test expects.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(screen.getString(title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		dialog.getButton(button).performClick();
		host.pump();
	}

	private void canWriteSettings(boolean allowed) {
		// MODE_ERRORED stands for refused write access; both modes are set for this app's uid and
		// package.
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), screen.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The context menu item that onCreateTrackContextMenu adds for row with this title, or null. */
	private MenuItem find(int title, int row) {
		// Built the way the screen fills a row's menu and matched by localized title; null when
		// the screen adds no such entry, as for a ringtone without a phone.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateTrackContextMenu(menu, row);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void select(int title, int row) {
		// The handler must report the item as consumed.
		assertTrue(screen.onContextItemSelected(find(title, row)));
		host.pump();
	}

	private String share(int row) {
		select(R.string.audio_context_menu_share, row);
		// Reads the activity the Share entry started and returns its text.
		return sentText(shadowOf(screen).getNextStartedActivity());
	}

	private String optionsShare() {
		// Sent through onOptionsItemSelected as the toolbar's share action would be.
		MenuItem item = new RoboMenuItem(R.id.share);
		assertTrue(screen.onOptionsItemSelected(item));
		return sentText(shadowOf(screen).getNextStartedActivity());
	}

	private static String sentText(Intent intent) {
		// Only a plain-text send intent is accepted; its EXTRA_TEXT is what the tests compare.
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private Uri defaultSound(int type) {
		// Reads the system default for the type; null while nothing has been set.
		return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
	}

	/**
	 * The file must exist in the public directory, be the default sound's URI and match its source
	 * byte for byte.
	 */
	private void assertSoundIs(int type, String directory, String name) throws IOException {
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		assertTrue(file.isFile());
		assertEquals(Uri.fromFile(file), defaultSound(type));
		byte[] expected;
		// track3 comes from stubs/media on disk, the file the media server serves; the other
		// tracks come from the app's assets.
		try (InputStream in = name.startsWith("track3")
				? Files.newInputStream(new File("stubs/media", name).toPath()) : screen.getAssets().open(name)) {
			expected = in.readAllBytes();
		}
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
	}
}
