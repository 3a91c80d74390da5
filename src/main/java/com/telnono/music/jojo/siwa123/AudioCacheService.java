/*
 * Keeps a map of audio cache entries in a service and drives three helper services around it: a
 * saver and a loader that write and read the whole map under a file name, and a downloader that
 * fetches one URI into the cache directory. Commands arrive as intents in onStartCommand or as
 * direct calls through the binder. Each helper reports back by broadcast. One of three inner
 * receivers registered in onCreate catches it, updates the map and the saving or loading state,
 * and then sends this service's own broadcasts. Receivers are registered in onCreate and
 * unregistered in onDestroy, which then starts a final save to the last loaded file name.
 */
package com.telnono.music.jojo.siwa123;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.telnono.music.jojo.siwa123.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by delegation: each interface method reads the field cache at call time,
 * so after a finished load callers see the newly loaded map.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Actions taken by onStartCommand; with save or load, a missing or empty EXTRA_FILENAME falls
     * back to DEFAULT_CACHE_FILE.
     */
    public static final String ACTION_SAVE_CACHE = "com.telnono.music.jojo.siwa123.AudioCache.action.SAVE_CACHE";
    
    public static final String ACTION_LOAD_CACHE = "com.telnono.music.jojo.siwa123.AudioCache.action.LOAD_CACHE";
    
    public static final String ACTION_START = "com.telnono.music.jojo.siwa123.AudioCache.action.START";
    
    public static final String ACTION_SET_ITEM = "com.telnono.music.jojo.siwa123.AudioCache.action.SET_ITEM";
    
    public static final String EXTRA_AUDIO_CACHE = "com.telnono.music.jojo.siwa123.extra.AUDIO_CACHE";

    /**
     * Broadcasts sent by this service, each with category DEFAULT; BROADCAST_SAVED and
     * BROADCAST_LOADED carry the file name under EXTRA_FILENAME.
     */
    public static final String BROADCAST_SAVED = "com.telnono.music.jojo.siwa123.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.telnono.music.jojo.siwa123.AudioCache.broadcast.LOADED";

    public static final String EXTRA_FILENAME = "com.telnono.music.jojo.siwa123.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.telnono.music.jojo.siwa123.extra.FROM_URI";

    public static final String EXTRA_TO_PATH = "com.telnono.music.jojo.siwa123.extra.TO_PATH";
    
    public static final String EXTRA_ERROR_MESSAGE = "com.telnono.music.jojo.siwa123.extra.ERROR_MESSAGE";
    
    public static final String EXTRA_FILE = "com.telnono.music.jojo.siwa123.extra.FILE";
    
    public static final String EXTRA_OVERWRITE = "com.telnono.music.jojo.siwa123.extra.OVERWRITE";

    public static final String BROADCAST_CANCELLED = "com.telnono.music.jojo.siwa123.AudioCache.broadcast.CANCELLED";

    public static final String ACTION_DOWNLOAD = "com.telnono.music.jojo.siwa123.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE = "com.telnono.music.jojo.siwa123.AudioCache.action.DELETE";

    public static final String BROADCAST_DELETED = "com.telnono.music.jojo.siwa123.AudioCache.broadcast.DELETED";

    
    public static final String BROADCAST_DOWNLOADING = "com.telnono.music.jojo.siwa123.AudioCache.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED = "com.telnono.music.jojo.siwa123.AudioCache.broadcast.DOWNLOADED";

    /**
     * Sent by startDownload instead of starting a download when the item is cached and its file
     * still exists.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.telnono.music.jojo.siwa123.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String EXTRA_AUTOPLAY = "com.telnono.music.jojo.siwa123.extra.AUTOPLAY";
    
    public static final String BROADCAST_STATUS_CHANGE = "com.telnono.music.jojo.siwa123.AudioCache.broadcast.STATUS_CHANGE";
    
    public static final String BROADCAST_ERROR = "com.telnono.music.jojo.siwa123.AudioCache.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.telnono.music.jojo.siwa123.extra.STATUS";

    /**
     * Name used for save and load when the intent gives none.
     */
    private static final String DEFAULT_CACHE_FILE = "com.telnono.music.jojo.siwa123_cache.dat";

    /**
     * The three receivers are created and registered together in onCreate and set back to null in
     * onDestroy, so a null field means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    
    private AudioCacheLoaderReceiver loaderReceiver;
    
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * Replaced wholesale when a load finishes and set to null in onDestroy, after which the
     * delegating calls fall back to empty results or do nothing.
     */
    CacheLoader cache;
    
    private boolean saving;
    
    private boolean loading;
    
    /**
     * Name of the save in progress, empty when none; only saver broadcasts naming this file are
     * acted on, and a second save of the same name is skipped while it is set.
     */
    private String savingFileName;
    
    /**
     * Name of the load in progress, empty when none; works for loader broadcasts as savingFileName
     * does for saves.
     */
    private String loadingFileName;
    
    private Listener listener;

    /**
     * Set only when a load finishes, so onDestroy saves back to the file last loaded; while it is
     * empty onDestroy saves nothing.
     */
    String cacheFileName = "";
    
    /**
     * A load to start once the current save ends by any outcome; cleared when that load starts or
     * when a load of the same name finishes.
     */
    String pendingLoadFileName = "";

    private final Handler handler = new Handler();

    /**
     * Builds the map up front; onCreate replaces it only when it is null or the shared DEFAULT
     * instance.
     */
    public AudioCacheService() { cache = new AudioCacheMap(); }

	@Override
    public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
    }

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public void onCreate() {
		if ( cache == null || cache == AudioCacheMap.DEFAULT ) cache = new AudioCacheMap();
		// Each status change of the map is broadcast and then passed to the listener set through
		// setListener; the loader receiver attaches the same pair to a newly loaded map.
		cache.setListener(new Listener() {
			@Override
			public final void onStatusChanged(final String fileName, final CacheState status) {
				broadcastStatus(fileName, status);
				if ( listener != null ) {
					listener.onStatusChanged(fileName, status);
				}
			}
		});
		// Adding category DEFAULT lets broadcasts carrying that category match, since an intent
		// matches only when each of its categories is in the filter.
		if ( downloaderReceiver == null ) {
            IntentFilter broadcast = new IntentFilter("com.telnono.music.jojo.siwa123.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addAction("com.telnono.music.jojo.siwa123.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addAction("com.telnono.music.jojo.siwa123.FileDownloader.broadcast.CANCELLED");
            broadcast.addAction("com.telnono.music.jojo.siwa123.FileDownloader.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                registerAppReceiver(downloaderReceiver, broadcast);
            }
		}
        // Saving state starts cleared; it is set again only by saveCache.
        if ( saverReceiver == null ) {
            IntentFilter broadcast = new IntentFilter("com.telnono.music.jojo.siwa123.AudioCacheSaver.broadcast.SAVED");
            broadcast.addAction("com.telnono.music.jojo.siwa123.AudioCacheSaver.broadcast.CANCELLED");
            broadcast.addAction("com.telnono.music.jojo.siwa123.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                registerAppReceiver(saverReceiver, broadcast);
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if ( loaderReceiver == null ) {
            IntentFilter broadcast = new IntentFilter("com.telnono.music.jojo.siwa123.AudioCacheLoader.broadcast.LOADED");
            broadcast.addAction("com.telnono.music.jojo.siwa123.AudioCacheLoader.broadcast.CANCELLED");
            broadcast.addAction("com.telnono.music.jojo.siwa123.AudioCacheLoader.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                registerAppReceiver(loaderReceiver, broadcast);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
	}
	
	/**
	 * From API 33 the flag form is used with RECEIVER_NOT_EXPORTED, so other apps cannot deliver
	 * to these receivers; older platforms lack that flag.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
        // Receivers go first, so no result of the final save below reaches this service.
        if ( downloaderReceiver != null ) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // Runs after savingFileName was cleared, so a save of the same name still running does not
        // block it; nothing is saved while cacheFileName is empty, that is, when no load has
        // finished.
        saveCache(cacheFileName);
		if ( cache != null ) cache.setListener(null);
		// From here the read calls return fallbacks, setters are dropped, and saveCache,
		// loadCache, startDownload and deleteCache do nothing.
		cache = null;
	}
	
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The action is compared by calling equals on it, so the intent must carry one;
        // ACTION_START only starts the service.
        final String action = intent.getAction();
        if ( action.equals(ACTION_START) ) {
        	return START_NOT_STICKY;
        } 
    	if ( action.equals(ACTION_SAVE_CACHE) ) {
    		String fileName = intent.getStringExtra(EXTRA_FILENAME);
    		if ( fileName == null || fileName.length() == 0 ) fileName = DEFAULT_CACHE_FILE;
    		saveCache(fileName);
    	} else if ( action.equals(ACTION_LOAD_CACHE) ) {
    		String fileName = intent.getStringExtra(EXTRA_FILENAME);
    		if ( fileName == null || fileName.length() == 0 ) fileName = DEFAULT_CACHE_FILE;
    		loadCache(fileName);
    	} else if ( action.equals(ACTION_SET_ITEM) ) {
    		// this action is accepted but changes nothing
		} else if ( ACTION_DOWNLOAD.equals(action) ) {
			// The result of startDownload is dropped here; it is false for a null or empty URI.
			startDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		} else if ( ACTION_DELETE.equals(action) ) {
			deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
    	}
        
        // With START_NOT_STICKY the platform does not restart the service for these commands after
        // its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Matches a result to the save in progress by file name. Each outcome clears the saving state
     * and then starts the queued load, so a queued load starts only after the save it waits for
     * has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( "com.telnono.music.jojo.siwa123.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Broadcasts for any other name, including late ones from an earlier save, are
                // ignored.
                if ( fileName != null && fileName.equals(savingFileName) ) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    // loadCache clears pendingLoadFileName itself when it starts that load; the
                    // clear here also drops the queued name when loadCache skipped it.
                    if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ( "com.telnono.music.jojo.siwa123.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( fileName != null && fileName.equals(savingFileName) ) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ( "com.telnono.music.jojo.siwa123.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( fileName != null && fileName.equals(savingFileName) ) {
                    // The error broadcast carries an empty EXTRA_FILE, not the saved file name.
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
		
	}

    /**
     * Acts only on the load in progress, matched by file name; cancel and error leave the current
     * map and cacheFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( "com.telnono.music.jojo.siwa123.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( fileName != null && fileName.equals(loadingFileName) ) {
                    // The loaded file name becomes the one onDestroy saves back to.
                    cacheFileName = fileName;
                    // The loaded map replaces the current one outright; the cast expects the
                    // loader to have put an AudioCacheMap under EXTRA_AUDIO_CACHE.
                    cache = (AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if ( fileName.equals(pendingLoadFileName) ) pendingLoadFileName = "";
                    // The listener is attached to the new map so its status changes are broadcast
                    // and forwarded like those of the map it replaces.
                    cache.setListener(new Listener() {
                        @Override
                        public final void onStatusChanged(final String fileName, final CacheState status) {
                            broadcastStatus(fileName, status);
                            if ( listener != null ) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ( "com.telnono.music.jojo.siwa123.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( fileName != null && fileName.equals(loadingFileName) ) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ( "com.telnono.music.jojo.siwa123.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( fileName != null && fileName.equals(loadingFileName) ) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Mirrors downloader progress into the map, keyed by the URI under EXTRA_FROM_URI; results for
     * URIs the map has no item for are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( "com.telnono.music.jojo.siwa123.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fileName != null && fileName.length() > 0 && cache.hasItem(fileName) ) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fileName, CacheState.DOWNLOADING);
                    broadcastDownloading(fileName, filePath);
                }
            }
            if ( "com.telnono.music.jojo.siwa123.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fileName != null && fileName.length() > 0 && cache.hasItem(fileName) ) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The item is flagged before its status becomes DOWNLOADED; deleteCache later
                    // clears the flag and sets READY.
                    cache.setFlag(fileName, true);
                    cache.setStatus(fileName, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fileName, filePath, autoplay);
                }
            } else if ( "com.telnono.music.jojo.siwa123.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fileName != null && fileName.length() > 0 && cache.hasItem(fileName) ) {
                    // A cancel only changes the item status; this receiver sends no broadcast of
                    // its own for it.
                    cache.setStatus(fileName, CacheState.CANCELLED);
                }
            } else if ( "com.telnono.music.jojo.siwa123.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fileName != null && fileName.length() > 0 && cache.hasItem(fileName) ) {
                    cache.setStatus(fileName, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message goes out through the one-argument broadcastError under
                    // EXTRA_FILE; otherwise EXTRA_FILE is empty.
                    if ( errorMessage != null && errorMessage.length() > 0 ) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
         
     }

    @Override
    public final CacheItem getItem(final String fileName) {
        // The read calls fall back to CacheItem.empty(), an empty string, false or CacheState.NONE
        // when the map is null.
        return this.cache != null ? this.cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return this.cache != null ? this.cache.getCachePath() : "";
    }

    @Override
    public final void setListener(final Listener listener) {
        // The listener is kept on the service, not on the map, so it stays in place when a load
        // replaces the map.
        this.listener = listener;
    }

    @Override
    public final void setOrder(final String fileName, final int order) {
        // The setters are dropped without notice when the map is null.
        if ( this.cache != null ) this.cache.setOrder(fileName, order);
    }

    @Override
    public final void setItemState(final String fileName, final int order, final CacheState status) {
        if ( this.cache != null ) this.cache.setItemState(fileName, order, status);
    }

    @Override
    public final void setStatus(final String fileName, final CacheState status) {
        if ( this.cache != null ) this.cache.setStatus(fileName, status);
    }

    @Override
    public final void setPath(final String fileName, final String filePath) {
        if ( this.cache != null ) this.cache.setPath(fileName, filePath);
    }

    @Override
    public final void setFlag(final String fileName, final boolean flag) {
        if ( this.cache != null ) this.cache.setFlag(fileName, flag);
    }

    /**
     * Returns true when the file is already cached or a download was handed to FileDownloader. It
     * returns false for a null map, a null or empty URI, or no network.
     */
    public final boolean startDownload(final String fileUri, final boolean overwrite, final boolean autoplay) {
        if ( this.cache != null && fileUri != null && fileUri.length() > 0 ) {
            // an existing cached file is reused unless overwriting was requested
            if ( !overwrite && this.cache.isCached(fileUri) ) {
           		// An item marked cached whose file is gone falls through to a new download. For
           		// example, isCached is true but the file was removed, so the code goes on to the
           		// network check.
           		final String filePath = this.cache.getFilePath(fileUri);
               	final File cachedFile = new File(filePath);
               	if ( cachedFile.exists() ) {
               		// The status becomes READY and the broadcast carries the URI, the existing
               		// path and the autoplay choice, the same extras BROADCAST_DOWNLOADED carries.
               		cache.setStatus(fileUri, CacheState.READY);
               		Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FROM_URI, fileUri);
					broadcast.putExtra(EXTRA_TO_PATH, filePath);
					broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(broadcast);
               		return true;
               	}
            }
			
           	// Without network nothing changes, not even the status, and false is returned.
           	if ( NetworkChecker.isNetworkAvailable() ) {
					
				cache.setStatus(fileUri, CacheState.QUEUED);

				// Creates the cache directory and any parents; the result of mkdirs is not
				// checked, and an existing directory is left as it is.
				File music = new File(this.cache.getCachePath());
				music.mkdirs();

				// The generated path is stored on the item first, so the target path sent to the
				// downloader is the one read back from the map.
				String filePath = this.cache.generatePath(fileUri);

				this.cache.setPath(fileUri, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fileUri);
				intent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(fileUri));
				// Audio types are asked for, and text/html responses are listed as unacceptable
				// for the downloader.
				intent.putExtra("com.telnono.music.jojo.siwa123.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader is told not to overwrite whatever overwrite was passed; here
				// overwrite only decides whether an existing cached file is reused.
				intent.putExtra(EXTRA_OVERWRITE, false);
	        	ArrayList<String> unacceptable = new ArrayList<String>();
	        	unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.telnono.music.jojo.siwa123.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				return true;
           	}
        }
        return false;
    }

    /**
     * Error broadcast with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcast);
	}
    
    
    final void broadcastStatus(final String fileName, final CacheState status) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by enum name; receivers can turn it back with CacheState.valueOf.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(broadcast);
	}

    @Override
    public final boolean hasItem(final String fileName) {
        return this.cache != null ? this.cache.hasItem(fileName) : false;
    }

    @Override
    public final boolean isCached(final String fileName) {
        return this.cache != null ? this.cache.isCached(fileName) : false;
    }

    @Override
    public final CacheState getStatus(final String fileName) {
        return this.cache != null ? this.cache.getStatus(fileName) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(final String fileName) {
        return this.cache != null ? this.cache.getFilePath(fileName) : "";
    }

    @Override
    public final String getPartialPath(final String fileName) {
        return this.cache != null ? this.cache.getPartialPath(fileName) : "";
    }

    @Override
    public final String generatePath(final String fileName) {
        return this.cache != null ? this.cache.generatePath(fileName) : "";
    }

    /**
     * Sends the whole map as a parcelable extra to AudioCacheSaver and marks that name as saving.
     * An empty name, a null map, or a name already being saved is skipped. A different name
     * replaces savingFileName, so results of the earlier save are then ignored.
     */
    final void saveCache(final String fileName) {
		if ( fileName != null && fileName.length() > 0 ) {
			if ( this.cache != null && !fileName.equals(this.savingFileName) ) {
	    		Intent intent = new Intent(this, AudioCacheSaver.class);
	    		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)this.cache);
	    		intent.putExtra(EXTRA_FILENAME, fileName);
	    		this.saving = true;
	    		this.savingFileName = fileName;
	    		this.startService(intent);
			}
		}
	}

	/**
	 * Starts AudioCacheLoader for the name; the map arrives later through the loader receiver. An
	 * empty name, a null map, or the name already loading is skipped. A different name replaces
	 * loadingFileName, so the earlier load's result is then ignored.
	 */
	final void loadCache(final String fileName) {
		if ( fileName != null && fileName.length() > 0 ) {
			if ( this.cache != null && !fileName.equals(this.loadingFileName) ) {
	        	Intent intent = new Intent(this, AudioCacheLoader.class);
        		intent.putExtra(EXTRA_FILENAME, fileName);
        		this.loading = true;
        		this.loadingFileName = fileName;
        		this.startService(intent);
        		// A queued load of the same name is covered by this one.
        		if ( fileName.equals(this.pendingLoadFileName) ) this.pendingLoadFileName = "";
			}
		}
	}

	/**
	 * Same extras as BROADCAST_ALREADY_IN_CACHE, so a receiver can handle both alike.
	 */
	final void broadcastDownloaded(final String fileName, final String filePath, final boolean autoplay) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fileName);
		broadcast.putExtra(EXTRA_TO_PATH, filePath);
		broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(broadcast);
	}
	
   /**
    * The single argument goes under EXTRA_FILE, and no EXTRA_ERROR_MESSAGE is set.
    */
   final void broadcastError(final String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, filePath);
		sendBroadcast(broadcast);
	}

	final void broadcastLoaded(final String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filePath);
		sendBroadcast(broadcast);
	}

	final void broadcastSaved(final String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filePath);
		sendBroadcast(broadcast);
	}

    final void broadcastDownloading(final String fileName, final String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fileName);
		broadcast.putExtra(EXTRA_TO_PATH, filePath);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Used for both save and load cancels, with only the file name under EXTRA_FILENAME.
	 */
	final void broadcastCancelled(final String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}

	/**
	 * This needs a cache, a non-empty name and an item marked cached. It returns
	 * true whenever those hold, even when the path is empty and nothing happens, or the delete is
	 * still running.
	 */
	public final boolean deleteCache(final String fileName) {
		if ( cache != null && fileName != null && fileName.length() > 0 && cache.isCached(fileName) ) {
			final String filePath = cache.getFilePath(fileName);
			if ( filePath != null && filePath.length() > 0 ) {
				if ( new File(filePath).exists() ) {
					// DeleteTask removes the file and reports through the callback; until it does,
					// the item stays flagged as cached.
					new DeleteTask(new DeleteTask.DeleteCallback() {
						@Override
						public final void onDeleted(final boolean success) {
							if ( success ) {
								// The callback uses the service's null-checked setters, since it
								// can arrive after onDestroy has cleared the map.
								setFlag(fileName, false);
								setStatus(fileName, CacheState.READY);
								broadcastDeleted(fileName, filePath);					
							} else {
								// The message is built from the unable_to_delete_file string
								// resource with the path and sent with the URI under EXTRA_FILE.
								String errorContent = getString(R.string.unable_to_delete_file, filePath);
								broadcastError(fileName, errorContent);
							}
						}
					}).execute(new String[]{filePath});
				} else {
					// A file that is already gone just resets the item, without a delete
					// broadcast.
					cache.setFlag(fileName, false);
					cache.setStatus(fileName, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Sent only after a successful delete, with the URI and the removed path.
	 */
	final void broadcastDeleted(final String fileName, final String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fileName);
		broadcast.putExtra(EXTRA_TO_PATH, filePath);
		sendBroadcast(broadcast);
	}

	/**
	 * Carries both the message and the URI, unlike the other two error broadcasts.
	 */
	final void broadcastError(final String fileName, final String content) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, content);
		broadcast.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(broadcast);
	}

}
