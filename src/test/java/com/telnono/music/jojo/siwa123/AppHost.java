package com.telnono.music.jojo.siwa123;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, which runs none by itself: the
 * services that the screen binds are created once and their binders registered before the screen
 * starts, each started intent goes to its service's onStartCommand, and the loopers are idled
 * until no work is left. The media player gets a media info provider, standing in for the
 * device's decoder.
 */
final class AppHost {

	/** Duration that the stand-in decoder gives every track, in ms. */
	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per class, so a bound service and its started intents reach the same object, as
	 * on a device.
	 */
	final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Increases with every delivery, so each onStartCommand gets a new start id.
	 */
	private int startId;

	AppHost() {
		// Every source reports TRACK_MILLIS of duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// AsyncTasks run their background part at once, on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A device's shared storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The intents that the screen binds with, matched by action and class.
		bindable(AudioService.class, new Intent("com.telnono.music.jojo.siwa123.audio.action.START", null, app, AudioService.class));
		bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	private void bindable(Class<? extends Service> type, Intent intent) {
		// The service is created before binding, so its onCreate has run by the time the screen's
		// bind reaches its binder.
		Service service = Robolectric.buildService(type).create().get();
		services.put(type, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) services.get(type);
	}

	/** Builds, starts and shows the screen, then lets its playlist load. */
	ActivityController<Audio257299> startScreen() {
		ActivityController<Audio257299> controller = Robolectric.buildActivity(Audio257299.class).setup();
		pump();
		return controller;
	}

	/**
	 * Stops the screen as Android would. The cache service is only bound (never started), so when
	 * its last client unbinds, Android unbinds and destroys it (its onDestroy saves the cache file)
	 * and the next bind creates a new one.
	 */
	void stopScreen(ActivityController<Audio257299> controller) {
		controller.stop();
		Intent intent = new Intent(app, AudioCacheService.class);
		Service cache = services.get(AudioCacheService.class);
		// onUnbind then onDestroy follows Android's order for a bound-only service. A new instance
		// is then registered for the next bind.
		cache.onUnbind(intent);
		cache.onDestroy();
		bindable(AudioCacheService.class, intent);
		pump();
	}

	/** Taps a playlist row, as a person would. */
	void tapRow(Activity screen, int row) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		pump();
	}

	/** Clicks the view with that id, as a person would. */
	void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		pump();
	}

	/** Delivers started intents and idles every looper until nothing is left to do. */
	void pump() {
		// The 200 rounds cap the loop, so a service that keeps posting work ends the pump with
		// that work undone instead of hanging the test.
		for (int round = 0; round < 200; round++) {
			boolean busy = false;
			Intent intent;
			// Started intents are drained before the loopers idle, since delivering one can post
			// looper work and idling can start more services. A round with neither ends the pump.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				deliver(intent);
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (!shadowOf(looper).isIdle()) {
					busy = true;
					shadowOf(looper).idle();
				}
			}
			if (!busy) return;
		}
	}

	private void deliver(Intent intent) {
		try {
			// The intent must name its component, and the service class is loaded by that name.
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			Service service = services.get(type);
			// Binds show among the started intents too. The screen binds the cache service with a
			// plain intent and starts it only with an action.
			if (type == AudioCacheService.class && intent.getAction() == null) {
				return;
			}
			if (service == null) {
				// A service that was never bound, such as a downloader, is built on its first
				// start and reused afterwards.
				service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
				services.put(type, service);
			}
			service.onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Serves stubs/media on port 8000, the media server that the track list names, unless one is
	 * running there already. Returns the server to stop, or null.
	 */
	static HttpServer startMediaServer() throws IOException {
		Path root = Paths.get("stubs/media").toAbsolutePath();
		HttpServer server;
		try {
			// Binding fails when port 8000 is taken, which is read as a server already running
			// there, and null is returned.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		} catch (IOException e) {
			return null;
		}
		server.createContext("/", exchange -> {
			// normalize plus the startsWith check keeps ".." paths inside root. Anything else gets
			// a 404 with no body (-1).
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				exchange.getResponseHeaders().set("Content-Type",
						file.toString().endsWith(".html") ? "text/html" : "audio/x-wav");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
