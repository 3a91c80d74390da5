/*
 * A screen binds to get the service object through ServiceBinder, gives it a Playlist with
 * setPlaylist, optionally arms setPlayOnReady, and then sends intents. play resets the single
 * MediaPlayer, points it at an asset descriptor or a url, and prepares it asynchronously.
 * onPrepared starts playback unless a PAUSE arrived in the meantime, onCompletion advances the
 * playlist, and onError resets the player and reports. Every state change goes through setState,
 * which copies the state into the playlist and broadcasts it together with the player type and the
 * current item.
 */
package com.telnono.music.jojo.siwa123;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist through a single MediaPlayer.
 * Commands arrive as START/PAUSE/STOP/PREV/NEXT intents, and every change is broadcast (category
 * DEFAULT) for the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing spans the time from prepareAsync to onPrepared. Stopped is also the state before
	 * the first track and after an error.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_START = "com.telnono.music.jojo.siwa123.audio.action.START";
	private static final String ACTION_PAUSE = "com.telnono.music.jojo.siwa123.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.telnono.music.jojo.siwa123.audio.action.STOP";
	private static final String ACTION_PREV = "com.telnono.music.jojo.siwa123.audio.action.PREV";
	private static final String ACTION_NEXT = "com.telnono.music.jojo.siwa123.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.telnono.music.jojo.siwa123.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.telnono.music.jojo.siwa123.extra.PLAYER_TYPE";

	private static final String BROADCAST_STATE_CHANGED = "com.telnono.music.jojo.siwa123.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.telnono.music.jojo.siwa123.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.telnono.music.jojo.siwa123.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.telnono.music.jojo.siwa123.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.telnono.music.jojo.siwa123.broadcast.ERROR";

	/**
	 * The track a START without a TRACK_INDEX plays, but only once setPlayOnReady(true) asked for
	 * it. The screens reset it to 0 at every playlist hand-over.
	 */
	int startIndex;

	/**
	 * Set by setPlayOnReady and cleared by the first START it lets through, so it arms exactly one
	 * START without TRACK_INDEX.
	 */
	private boolean playOnReady;
	private Playlist playlist;
	private MediaPlayer player;
	/** True from onPrepared until the player is reset or released: position and duration are valid. */
	private boolean prepared;
	/** The item loaded into the player, kept after it stops. Null before the first track. */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Sent with every state broadcast. A START without EXTRA_PLAYER_TYPE keeps the previous value.
	 */
	private int playerType;

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * START plays TRACK_INDEX, or resumes when paused on that track. An invalid index falls back
	 * to the playlist's current index, then 0. A START without TRACK_INDEX plays startIndex only
	 * after setPlayOnReady(true); otherwise it changes nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_START.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Without a playlist nothing plays, although the player type has already been taken.
			if (playlist != null && (intent.hasExtra(EXTRA_TRACK_INDEX) || playOnReady)) {
				playOnReady = false;
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
				if (!playlist.isValidIndex(index)) {
					// For example, if the playlist rejects TRACK_INDEX 7 and the current index is
					// 2, track 2 plays. If 2 is rejected too, track 0 plays.
					index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
				}
				final AudioItem item = playlist.getItem(index);
				// When the url matches the loaded item and playback is not stopped, nothing
				// restarts. Only the index is updated; a paused track resumes and a playing or
				// preparing one continues.
				if (item != null && state != PlaybackState.Stopped && AudioItem.isSameTrack(currentItem, item)) {
					playlist.setCurrentIndex(index);
					if (state == PlaybackState.Paused) {
						resume();
					}
				} else {
					play(index);
				}
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			} else if (state == PlaybackState.Preparing) {
				// onPrepared leaves the player paused.
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			// Releasing frees the MediaPlayer, and the next play creates a new one. stopSelf ends
			// the started state, but a bound screen keeps the service alive.
			releasePlayer();
			setState(PlaybackState.Stopped);
			stopSelf();
		} else if (ACTION_PREV.equals(action)) {
			// A new track starts only when the playlist actually moved; otherwise nothing changes.
			if (playlist != null && playlist.movePrevious()) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			// Passes MANUAL here, whereas onCompletion passes AUTOMATIC.
			if (playlist != null && playlist.moveNext(Playlist.TrackAdvance.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY means a killed service is not recreated unless intents are still
		// pending, so playback never restarts on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Makes index the playlist's current track and prepares it asynchronously. onPrepared starts
	 * it.
	 */
	private void play(final int index) {
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		// Cleared before the reset so that getProgress and getDuration return -1 until the new
		// track is prepared.
		prepared = false;
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		// reset returns a reused player to its idle state, which setDataSource requires.
		player.reset();
		try {
			if (item.isAsset()) {
				// Asset urls are relative to playlist.folder when one is set: folder "tracks" and
				// url "a.mp3" open "tracks/a.mp3".
				final String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.url : item.url;
				final AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// Closed in finally, so the descriptor is released even when setDataSource
					// throws.
					afd.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			// Set before prepareAsync, so a PAUSE that arrives during preparation sees Preparing
			// and can switch to Paused.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// Any failure to open the source or prepare ends in fail(), which leaves the state
			// Stopped.
			fail();
		}
	}

	private void resume() {
		// A track paused during preparation goes back to Preparing, so the pending onPrepared
		// starts it.
		if (prepared) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Preparing);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	/**
	 * The current track cannot be played: the player is reset, the state is Stopped and an ERROR
	 * broadcast names the track.
	 */
	private void fail() {
		if (player != null) {
			player.reset();
		}
		prepared = false;
		setState(PlaybackState.Stopped);
		// The message names the title, or the url when the title is empty, or "" when there is no
		// item.
		String name = currentItem != null ? currentItem.title : null;
		if (name == null || name.length() == 0) {
			name = currentItem != null && currentItem.url != null ? currentItem.url : "";
		}
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra("com.telnono.music.jojo.siwa123.extra.ERROR_MESSAGE",
				getString(R.string.error_playing_track, name));
		broadcast(broadcast);
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// Set even while paused, so a later resume starts the player directly.
		prepared = true;
		// A pause during preparation keeps the track paused at its start.
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
			// TRACK_CHANGED and the now-playing text are sent only when playback starts here. A
			// track prepared while paused and resumed later sends neither.
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			final Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			text.putExtra("com.telnono.music.jojo.siwa123.extra.NOW_PLAYING_TEXT", getTitle());
			broadcast(text);
		}
	}

	/**
	 * Moves on by the playlist's repeat and shuffle modes, or stops after the last track.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (playlist != null && playlist.moveNext(Playlist.TrackAdvance.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			// When moveNext reports no next track, the player is reset but kept for the next play,
			// and the service keeps running.
			mp.reset();
			prepared = false;
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(final PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist carries the state too, so code holding it can read the state without
			// the service.
			playlist.playbackState = newState;
		}
		final Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
		broadcast.putExtra("com.telnono.music.jojo.siwa123.extra.STATE", newState.name());
		broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// The cast selects the Parcelable overload of putExtra. currentItem is null before the
		// first track.
		broadcast.putExtra("com.telnono.music.jojo.siwa123.extra.CURRENT_ITEM", (Parcelable) currentItem);
		broadcast(broadcast);
	}

	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	public void setPlayOnReady(final boolean playOnReady) {
		this.playOnReady = playOnReady;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when the current track comes from the network (a remote file or a live stream), not
	 * from the app's assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public String getTitle() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null ? currentItem.title : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Position in ms, -1 without a prepared track. */
	public int getProgress() {
		// Without a prepared track this returns -1 without touching the player, which is null
		// after STOP.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 without a prepared track or when the player does not know it. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(final int position) {
		if (prepared) {
			player.seekTo(position);
		}
		// The position is broadcast whether or not the player could seek.
		final Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
		broadcast.putExtra("com.telnono.music.jojo.siwa123.extra.SEEK_POSITION", position);
		broadcast(broadcast);
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist this answers with SEQUENTIAL, and getRepeatMode with OFF.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public String getStartAction() {
		return ACTION_START;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
