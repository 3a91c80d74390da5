package com.telnono.music.jojo.siwa123;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android would, with Robolectric as its host: the screen is created, its
 * playlist loads through the playlist manager, and what the screen shows is printed after each
 * step of a short session; a picture of the window goes to target/screen.png. Run by the README's
 * start command, not by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private AppHost host;
	private Audio257299 screen;

	@Test
	public void start() throws IOException {
		host = new AppHost();
		screen = host.startScreen().get();
		show("Started");

		tapRow(0);
		show("Tapped row 1");
		click(R.id.pause);
		show("Pause");
		click(R.id.play);
		show("Play");
		click(R.id.next);
		show("Next");
		click(R.id.prev);
		show("Prev");
		click(R.id.indicator_repeat);
		show("Repeat button");
		click(R.id.indicator_shuffle);
		show("Shuffle button");

		View window = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private void tapRow(int row) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.pump();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private void show(String step) {
		StringBuilder out = new StringBuilder("== ").append(step).append(" ==\n");
		out.append("Title: ").append(screen.getActionBar().getTitle()).append('\n');
		RecyclerView list = screen.findViewById(R.id.recycler);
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
		for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
			ImageButton button = screen.findViewById(id);
			if (button.getVisibility() == View.VISIBLE) {
				out.append(" [").append(button.getContentDescription()).append(']');
			}
		}
		out.append('\n');
		if (ShadowToast.getLatestToast() != null) {
			out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			ShadowToast.reset();
		}
		System.out.println(out);
	}

	private CharSequence text(int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}
}
