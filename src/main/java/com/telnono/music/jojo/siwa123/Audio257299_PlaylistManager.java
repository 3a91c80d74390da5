/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome with a broadcast. The current PlaylistState is kept both in a field and under the
 * key "STATUS" in a private shared-preferences file, so the static readers can query it from any
 * context. A successful load or expand stores the result in the static loadedPlaylist, which SAVE
 * and EXPAND then use as input. CANCEL is acted on in onStartCommand, outside the queue, by
 * flagging the service and cancelling the in-flight PlaylistFile and PlaylistExpander.
 */
package com.telnono.music.jojo.siwa123;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** An IntentService that loads, expands and saves playlists in the background.
 *  The results are reported by broadcasts, and the current state is stored in
 *  shared preferences.
 */
public class Audio257299_PlaylistManager extends IntentService
{
	/** The name of the shared preference file used to store Playlist state. */
	static final String PLAYLIST_STATE_FILENAME =
		"com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager";

	// Intent actions
	static final String ACTION_LOAD             =
		"com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.action.LOAD";
	/**
	 * Writes loadedPlaylist to the file named by EXTRA_FILENAME.
	 */
	static final String ACTION_SAVE             =
		"com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.action.SAVE";
	/**
	 * Builds a new playlist from loadedPlaylist and four string-array resources whose IDs come in
	 * the *_RES_ID extras.
	 */
	static final String ACTION_EXPAND           =
		"com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL           =
		"com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.action.CANCEL";

	// Intent extras
	static final String EXTRA_FILENAME              =
		"com.telnono.music.jojo.siwa123.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID           =
		"com.telnono.music.jojo.siwa123.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING  =
		"com.telnono.music.jojo.siwa123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A long extra; if it is absent, LOAD uses one day, and a value of zero or less turns off the
	 * age check.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS     =
		"com.telnono.music.jojo.siwa123.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID          =
		"com.telnono.music.jojo.siwa123.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID   =
		"com.telnono.music.jojo.siwa123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TITLES_RES_ID         =
		"com.telnono.music.jojo.siwa123.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID    =
		"com.telnono.music.jojo.siwa123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries PlaylistState.name(), set from the status field at the time the broadcast is sent.
	 */
	static final String EXTRA_STATUS                =
		"com.telnono.music.jojo.siwa123.PlaylistManager.extra.STATUS";

	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED      =
		"com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED       =
		"com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED    =
		"com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED  =
		"com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent with EXTRA_STATUS, plus the filename and playlist id when they are known.
	 */
	static final String BROADCAST_ERROR                =
		"com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.ERROR";

	/** The playlist file that is currently being loaded or saved. */
	private volatile Playlist.PlaylistFile    playlistFile;
	/** The expander of the last expand request. */
	private volatile Playlist.PlaylistExpander       expander;

	/** The last successfully loaded or expanded playlist. */
	private static Playlist loadedPlaylist;

	/** Contains either the progress of loading, expanding or saving the playlist, or
	 *  the result of the last attempt.
	 */
	private volatile PlaylistState status     = PlaylistState.UNKNOWN;
	/** Set when a cancel request has been received. */
	private volatile boolean       cancelled;

	/** Loads a playlist from the given file.
	 *  @param  filename the name of the file to be loaded
	 *  @param  maxAgeMillis allowed maximal age of the file in milliseconds. If the saved
	 *          playlist file is older, its contents will not be loaded. Set it to 0 to
	 *          ignore checking age.
	 *  @return the loaded Playlist, or null if the file was not found, could not be read,
	 *          was cancelled or failed, or is older than maxAgeMillis
	 */
	private Playlist loadPlaylist(String filename,
	                                      long   maxAgeMillis)
	{
		Playlist result;
		// Each labelled for(;;) runs only once; breaking to its label works as an early exit to
		// the shared return.
		PlaylistManager_loadPlaylist: for(;;)
		{
			result = null;
			// Assigned to the field so that onStartCommand and onDestroy can cancel this load from
			// another thread.
			playlistFile = new Playlist.PlaylistFile();
			boolean proceed = true;
			PlaylistManager_loadPlaylist_tryCreatingPlaylistFile: for(;;)
			{
				if(playlistFile == null)
				{
					proceed = false;
					break PlaylistManager_loadPlaylist_tryCreatingPlaylistFile;
				}
				break PlaylistManager_loadPlaylist_tryCreatingPlaylistFile;
			}
				try
				{
					if(!proceed)
					{
						break PlaylistManager_loadPlaylist;
					}
					// try loading the playlist file
					long now = System.currentTimeMillis();
					// Besides the exceptions caught below, the outcome of the load is read
					// afterwards from the file's cancelled flag and its state.
					playlistFile.load(this, filename);
					boolean proceed2 = true;
					for(;;)
					{
						// A cancelled load returns null without writing a status, so the status
						// stays LOADING until the caller records the cancellation.
						if(playlistFile.isCancelled())
						{
							proceed2 = false;
						}
						else if(playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
						{
							writeStatus(PlaylistState.ERROR_LOADING);
							proceed2 = false;
						}
						break;
					}
					if(!proceed2)
					{
						break PlaylistManager_loadPlaylist;
					}
					// Example: with maxAgeMillis of one day (86400000), a file stamped 2 hours ago
					// has fileAge 7200000 and is accepted. A file stamped 25 hours ago has fileAge
					// 90000000, so it is stale and null is returned. A timestamp in the future
					// makes fileAge negative and also counts as stale.
					long fileAge = now - playlistFile.timestamp;
					boolean proceed3 = true;
					for(;;)
					{
						// proceed3 stays true only when an age limit is set and fileAge falls
						// outside 0..maxAgeMillis.
						if(maxAgeMillis <= 0)
						{
							proceed3 = false;
						}
						else if((fileAge >= 0) && (fileAge <= maxAgeMillis))
						{
							proceed3 = false;
						}
						break;
					}
					if(proceed3)
					{
						writeStatus(PlaylistState.STALE);
						break PlaylistManager_loadPlaylist;
					}
					// success
					result = new Playlist(playlistFile, this);
					writeStatus(PlaylistState.FRESH);
				}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				writeStatus(PlaylistState.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				writeStatus(PlaylistState.ERROR_LOADING);
			}
			break PlaylistManager_loadPlaylist;
		}
		return result;
	}

	/**
	 * Reads the persisted status instead of the field, so it works without a reference to the
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		boolean result;
		PlaylistManager_isExpanding: for(;;)
		{
			result = readStatus(cw) == PlaylistState.EXPANDING;
			break PlaylistManager_isExpanding;
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		boolean result;
		PlaylistManager_isLoadingOrExpanding: for(;;)
		{
			PlaylistState status = readStatus(cw);
			// EXPANDING counts as busy here and in isSavingOrExpanding, because an expand replaces
			// loadedPlaylist and can end with a save.
			result = (status == PlaylistState.LOADING) || (status == PlaylistState.EXPANDING);
			break PlaylistManager_isLoadingOrExpanding;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		boolean result;
		PlaylistManager_isSavingOrExpanding: for(;;)
		{
			PlaylistState status = readStatus(cw);
			result = (status == PlaylistState.SAVING) || (status == PlaylistState.EXPANDING);
			break PlaylistManager_isSavingOrExpanding;
		}
		return result;
	}

	/**
	 * Returns null until a load or expand has succeeded in this process; the field is static, so
	 * it outlives each service instance.
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/** Sets the last loaded playlist.
	 *
	 * @param result the playlist to be stored
	 */
	static void setLoadedPlaylist(Playlist result) { loadedPlaylist = result; }

	/**
	 * Returns UNKNOWN when the preferences or the "STATUS" key are missing.
	 */
	static PlaylistState readStatus(ContextWrapper cw)
	{
		PlaylistState status;
		PlaylistManager_readStatus: for(;;)
		{
			status = PlaylistState.UNKNOWN;
			SharedPreferences pref = cw.getSharedPreferences
			(
				PLAYLIST_STATE_FILENAME, MODE_PRIVATE
			);
			boolean proceed = true;
			for(;;)
			{
				if(pref == null)
				{
					proceed = false;
				}
				else if(!pref.contains("STATUS"))
				{
					proceed = false;
				}
				break;
			}
			if(proceed)
			{
				String statusValue = pref.getString("STATUS", PlaylistState.UNKNOWN.name());
				// valueOf expects the exact name of a PlaylistState constant, which is what
				// writeStatus stores.
				status = PlaylistState.valueOf(statusValue);
			}
			break PlaylistManager_readStatus;
		}
		return status;
	}

	/**
	 * Writes the playlist to an app-private file, replacing any earlier content, then broadcasts
	 * PLAYLIST_SAVED on success or ERROR with ERROR_SAVING on failure.
	 */
	private void savePlaylist(Playlist playlist,
	                          String   filename)
	{
		PlaylistManager_savePlaylist: for(;;)
		{
			// A null playlist, or a null or empty filename, skips the write and falls through to
			// the ERROR_SAVING path after the loop.
			if((playlist == null) || (filename == null) || "".equals(filename))
			{
				break PlaylistManager_savePlaylist;
			}
			writeStatus(PlaylistState.SAVING);
			// Kept in the field so that onDestroy can see the SAVING state, and held in pf while
			// it is written.
			playlistFile = new Playlist.PlaylistFile(playlist);
			Playlist.PlaylistFile pf = playlistFile;
			if(pf == null)
			{
				return;
			}
			try
			{
				pf.state = Playlist.PlaylistFile.FileState.SAVING;
				DataOutputStream outputStream = null;
				try
				{
					outputStream = new DataOutputStream
						(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					pf.write(outputStream);
					pf.state = Playlist.PlaylistFile.FileState.SAVED;
				}
				catch(IOException e)
				{
					// Rethrown so that the outer catch turns it into the ERROR_SAVING path once
					// the stream has been closed.
					pf.state = Playlist.PlaylistFile.FileState.FAILED;
					throw e;
				}
				finally
				{
					// The nested finally closes the stream even if flush throws, and an
					// IOException from either call also reaches the outer catch.
					if(outputStream != null)
					{
						try
						{
							outputStream.flush();
						}
						finally
						{
							outputStream.close();
						}
					}
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				break PlaylistManager_savePlaylist;
			}
			// success
			writeStatus(PlaylistState.SAVED);
			// send broadcast that file is saved
			Intent intentSaved = new Intent();
			intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
			intentSaved.addCategory("android.intent.category.DEFAULT");
			intentSaved.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intentSaved);
			return;
		}
		// Shared end point for rejected input and for I/O failure.
		writeStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field used by broadcasts and persists the name with commit(). commit() writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void writeStatus(PlaylistState status_)
	{
		this.status = status_;
		SharedPreferences pref = getSharedPreferences(PLAYLIST_STATE_FILENAME, MODE_PRIVATE);
		if(pref == null)
		{
		}
		else
		{
			SharedPreferences.Editor edit = pref.edit();
			if(edit == null)
			{
			}
			else
			{
				edit.putString("STATUS", status_.name());
				edit.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers set the status with writeStatus
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	public Audio257299_PlaylistManager()
	{
		// The name is handed to IntentService, which uses it for its worker thread.
		super("Audio257299_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Runs on the main thread while onHandleIntent may still be working on the worker thread,
		// so cancellation is done through the state of the shared objects.
		boolean cancelFile = false;
		boolean clearFile = false;
		boolean cancelExpander = false;
		boolean clearExpander = false;
		for(;;)
		{
			// Cancel loading or saving playlistFile, unless the playlist is being saved.
			if(status != PlaylistState.SAVING)
			{
				if(playlistFile == null)
				{
				}
				else
				{
					cancelFile =
						(playlistFile.state == Playlist.PlaylistFile.FileState.LOADING);
					clearFile =
						(playlistFile.state == Playlist.PlaylistFile.FileState.SAVING);
					// A file that is LOADING or SAVING is marked CANCELLED, but only when the
					// service status is not SAVING.
					if(cancelFile || clearFile)
					{
						playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
					}
				}
			}
			// cancel expanding playlist
			if(expander == null)
			{
			}
			else
			{
				cancelExpander =
					(expander.state == Playlist.PlaylistExpander.ExpandState.PENDING);
				clearExpander =
					(expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING);
				// Only a PENDING or EXPANDING expander is cancelled; one that has finished is left
				// alone.
				if(cancelExpander || clearExpander)
				{
					expander.cancel();
				}
			}
			break;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its worker thread, one queued intent at a time, so the
		// actions never overlap each other.
		PlaylistManager_onHandleIntent: for(;;)
		{
			if(intent == null)
			{
				break PlaylistManager_onHandleIntent;
			}
			final String action = intent.getAction();
			boolean proceed;
			if(ACTION_LOAD.equals(action))
			{
				writeStatus(PlaylistState.LOADING);
				// get extras
				String  filename       = intent.getStringExtra(EXTRA_FILENAME);
				boolean validFilename  = (filename != null) && !"".equals(filename);
				// default maximal age: one day
				long    maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				if(!validFilename)
				{
					writeStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
					break PlaylistManager_onHandleIntent;
				}
				// start loading the file
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// Checks the service-wide cancel flag and both in-flight objects after
				// loadPlaylist returns. A cancel that arrives during the load is therefore
				// reported as CANCELLED_LOADING through an ERROR broadcast, not as a load result.
				proceed = !cancelled
						&& ((playlistFile == null) || !playlistFile.isCancelled())
						&& ((expander == null) || !expander.isCancelled());
				if(!proceed)
				{
					writeStatus(PlaylistState.CANCELLED_LOADING);
					broadcastError(filename, null);
					break PlaylistManager_onHandleIntent;
				}
				if(result != null)
				{
					if(result != null)
					{
						// send broadcast that playlist has been loaded
						Intent intentLoaded = new Intent();
						intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intentLoaded.addCategory("android.intent.category.DEFAULT");
						// Stored before the broadcast, so receivers that call getLoadedPlaylist
						// see the new playlist.
						loadedPlaylist = result;
						intentLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentLoaded);
					}
				}
				else
				{
					// send broadcast that the playlist couldn't be loaded
					Intent intentNotLoaded = new Intent();
					intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentNotLoaded.addCategory("android.intent.category.DEFAULT");
					// Carries the reason left by loadPlaylist, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
					intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intentNotLoaded);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				writeStatus(PlaylistState.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if(playlist == null)
				{
					writeStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
					break PlaylistManager_onHandleIntent;
				}
				// Captured before expanding, so the error broadcasts name the source playlist.
				String playlistId = playlist.id;
				// get extras
				int resFileNames        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resTitles           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resDescriptions     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resTrackTypeNames   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename         = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saving can still be requested;
				// savePlaylist then rejects the null name and ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// start expanding the loaded playlist
				Playlist expandedPlaylist  = null;
				if(cancelled)
				{
					writeStatus(PlaylistState.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					break PlaylistManager_onHandleIntent;
				}
				else
				{
					// get resources
					Resources res = getResources();
					if(res != null)
					{
						// Stored in the field so that a CANCEL handled on the main thread can
						// reach this expansion.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander != null)
						{
							String[] filenames         = res.getStringArray(resFileNames);
							String[] titles            = res.getStringArray(resTitles);
							String[] descriptions      = res.getStringArray(resDescriptions);
							String[] trackTypeNames    = res.getStringArray(resTrackTypeNames);
							Playlist.PlaylistExpander ex = expander;
							// Copies the playback state so that the expanded playlist keeps the
							// current track, modes and position.
							ex.currentTrack = playlist.currentTrack;
							ex.repeatMode = playlist.repeatMode;
							ex.shuffleMode = playlist.shuffleMode;
							ex.trackPosition = playlist.trackPosition;
							expandedPlaylist =
								ex.expand(
									filenames, titles, descriptions,
									trackTypeNames
								).toPlaylist();
						}
					}
				}
				// Checked before the null-result test, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING and not as ERROR_EXPANDING.
				if((expander != null) && expander.isCancelled())
				{
					writeStatus(PlaylistState.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					break PlaylistManager_onHandleIntent;
				}
				if(expandedPlaylist == null)
				{
					writeStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					break PlaylistManager_onHandleIntent;
				}
				// success
				writeStatus(PlaylistState.EXPANDED);
				if(expandedPlaylist != null)
				{
					// send broadcast that playlist has been expanded
					Intent intentExpanded = new Intent();
					intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentExpanded.addCategory("android.intent.category.DEFAULT");
					// Replaces the source playlist, so a later SAVE or EXPAND works on the
					// expanded version.
					loadedPlaylist = expandedPlaylist;
					intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(intentExpanded);
				}
				// Save the expanded playlist if required
				if(saveAfterExpanding)
				{
					// save expanded playlist in file
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				writeStatus(PlaylistState.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded, loadedPlaylist is null and the request ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
			break PlaylistManager_onHandleIntent;
		}
	}

	@Override
	public int onStartCommand(Intent    intent,
	                          int       flags,
	                          int       startId)
	{
		if(intent == null)
		{
		}
		else
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// cancelled is never reset, so any later LOAD or EXPAND handled by this same
				// instance is reported as cancelled.
				cancelled = true;
				if(playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which cancels any file or expander
				// work that is still in flight.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
