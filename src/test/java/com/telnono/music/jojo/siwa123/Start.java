/*
 * Runs one scripted session against the screen and prints its state after each step instead of
 * asserting on it. show reads the toolbar title, list rows, now-playing text, times, seek bar
 * state, visible buttons and any toast, then resets the toast so each step reports only its own.
 * Context menu entries are reached by building RoboMenuItems whose group is the action and whose
 * item id is the row, followed by a pump so posted work runs. The session ends by stopping,
 * restarting and recreating the screen so the cache and playlist state can be seen to survive
 * those lifecycle steps.
 */
package com.telnono.music.jojo.siwa123;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android would, with Robolectric as its host: the screen is created, its
 * playlist loads through the playlist manager, and what the screen shows is printed after each
 * step of a short session; a picture of the window goes to target/screen.png. Run by the README's
 * start command (with the media server running), not by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private AppHost host;
	/**
	 * Kept for the stop, restart and recreate at the end; screen is replaced once recreate builds
	 * a new instance.
	 */
	private ActivityController<Audio257299> controller;
	private Audio257299 screen;

	@Test
	public void start() throws IOException {
		host = new AppHost();
		controller = host.startScreen();
		screen = controller.get();
		show("Started");

		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// The expanded action view is the spinner; it is printed before and after pumping to show
		// that loading runs and then ends.
		System.out.println("== Refresh ==\nSpinner: " + (refresh.isActionViewExpanded() ? "on" : "off"));
		host.pump();
		show("Refreshed (spinner " + (refresh.isActionViewExpanded() ? "on" : "off") + ")");
		// Refresh writes the playlist to the app's private files; its raw text is printed, or
		// "(none)" if it wasn't written.
		System.out.println("Saved playlist file: " + read(host.app.getFileStreamPath("Audio257299_playlist.json")) + "\n");

		host.tapRow(screen, 0);
		show("Tapped row 1");
		host.click(screen, R.id.pause);
		show("Pause");
		host.click(screen, R.id.play);
		show("Play");
		host.click(screen, R.id.next);
		show("Next");
		host.click(screen, R.id.prev);
		show("Prev");
		host.click(screen, R.id.indicator_repeat);
		show("Repeat button");
		host.click(screen, R.id.indicator_shuffle);
		show("Shuffle button");
		// Taken after the control taps so the picture shows the final button state.
		screenshot();

		// Rows 1, 3 and 4: a bundled track, a remote file and a live stream.
		trackInfo(0);
		trackInfo(2);
		trackInfo(3);

		// Group 4 shares the first row; the started send intent is read back below.
		menu(4, 0);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		System.out.println("== Share row 1 ==\nSent (" + sent.getType() + "): " + sent.getStringExtra(Intent.EXTRA_TEXT) + "\n");
		notificationSound(0);

		AudioCacheService cache = host.service(AudioCacheService.class);
		// Third entry of the track file list, the url of row 3, which is the cache key.
		String url = screen.getResources().getStringArray(R.array.Audio257299_track_files)[2];
		// Group 11 downloads row 3 into the cache; its status and file size are printed.
		menu(11, 2);
		File file = new File(cache.getFilePath(url));
		System.out.println("== Download row 3 ==\nCache: " + cache.getStatus(url) + ", " + file
				+ (file.exists() ? " (" + file.length() + " bytes)" : " (no file)") + "\n");
		// Group 19 deletes the cached copy; the same path is checked again.
		menu(19, 2);
		System.out.println("== Delete row 3 ==\nCache: " + cache.getStatus(url) + ", file "
				+ (file.exists() ? "still there" : "gone") + "\n");

		host.stopScreen(controller);
		// Stopping the screen should write the cache file.
		System.out.println("== Screen stopped ==\nCache file saved: " + host.app.getFileStreamPath("Audio257299_cache.dat").exists());
		controller.restart();
		host.pump();
		// The service is fetched again after restart to show which file it loaded the cache from.
		System.out.println("Started again, cache loaded from: " + host.service(AudioCacheService.class).cacheFileName + "\n");
		// recreate runs a configuration change with a new activity, so the reference has to be
		// replaced.
		screen = controller.recreate().get();
		host.pump();
		show("Rotated");
	}



	/** Picks a track context menu entry: the group is the action, the item id the row. */
	private void menu(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		// Pumping lets the handler's posted work and any service it starts run before output is
		// read.
		host.pump();
	}

	/** Picks "Track info" for a row and prints the dialog that opens, or the toast. */
	private void trackInfo(int row) {
		menu(6, row);
		StringBuilder out = new StringBuilder("== Track info, row ").append(row + 1).append(" ==\n");
		// Dialog id 2 is the info dialog; when a lookup fails none shows and only the toast is
		// printed.
		Dialog dialog = shadowOf(screen).getDialogById(2);
		if (dialog != null && dialog.isShowing()) {
			// The scroll view holds one container whose visible TextViews are printed in layout
			// order.
			ViewGroup sections = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.scrollview)).getChildAt(0);
			for (int i = 0; i < sections.getChildCount(); i++) {
				View view = sections.getChildAt(i);
				if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
					out.append(((TextView) view).getText()).append('\n');
				}
			}
			dialog.dismiss();
			// Android prepares a managed dialog each time it shows; Robolectric only when creating it.
			screen.removeDialog(2);
		}
		toast(out);
		System.out.println(out);
	}

	/** Sets a row's track as notification sound, answering yes to the write-settings and storage steps. */
	private void notificationSound(int row) {
		StringBuilder out = new StringBuilder("== Notification sound, row ").append(row + 1).append(" ==\n");
		// The op is set to refused first so the write-settings dialog appears.
		ShadowAppOpsManager ops = shadowOf(screen.getSystemService(AppOpsManager.class));
		ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Group 2 is the notification sound entry.
		menu(2, row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		out.append("Dialog: ").append(((TextView) dialog.findViewById(R.id.alertTitle)).getText()).append(" -> OK\n");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		out.append("Opened: ").append(settings.intent.getAction()).append(" -> allowed\n");
		ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Write access is turned on before the result arrives, mirroring a user allowing it on the
		// settings screen.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		out.append("Asked: ").append(String.join(", ", request.requestedPermissions)).append(" -> allowed\n");
		// Granted on the application shadow so later permission checks agree with the granted
		// result below.
		shadowOf(host.app).grantPermissions(request.requestedPermissions);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.pump();
		out.append("Default notification sound: ")
				.append(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)).append('\n');
		System.out.println(out);
	}

	private void show(String step) {
		StringBuilder out = new StringBuilder("== ").append(step).append(" ==\n");
		out.append("Title: ").append(screen.getActionBar().getTitle()).append('\n');
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The list is measured at a fixed 480 by 800 size before its rows are read; each row view
		// is a TextView.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		for (int i = 0; i < list.getChildCount(); i++) {
			out.append("Row ").append(i + 1).append(": ").append(((TextView) list.getChildAt(i)).getText()).append('\n');
		}
		out.append("Now playing: ").append(text(R.id.track_title)).append('\n');
		SeekBar seekbar = screen.findViewById(R.id.seekbar);
		out.append("Time: ").append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total))
				.append(seekbar.isEnabled() ? " (seek bar on)" : " (seek bar off)").append('\n');
		out.append("Buttons:");
		// Buttons in on-screen order; only visible ones are printed, which shows whether play or
		// pause is offered.
		for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
			ImageButton button = screen.findViewById(id);
			if (button.getVisibility() == View.VISIBLE) {
				out.append(" [").append(button.getContentDescription()).append(']');
			}
		}
		out.append('\n');
		toast(out);
		System.out.println(out);
	}

	private void toast(StringBuilder out) {
		// Printed once and then reset, so the next step doesn't repeat an old toast.
		if (ShadowToast.getLatestToast() != null) {
			out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			ShadowToast.reset();
		}
	}

	private CharSequence text(int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}

	private static String read(File file) throws IOException {
		// Read as UTF-8; "(none)" when the file wasn't written.
		return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8") : "(none)";
	}

	private void screenshot() throws IOException {
		// Drawn at the decor view's laid-out size; native graphics mode on the class lets draw
		// produce real pixels.
		View window = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target directory must already exist; PNG is lossless, so the quality argument
		// changes nothing.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png\n");
	}
}
