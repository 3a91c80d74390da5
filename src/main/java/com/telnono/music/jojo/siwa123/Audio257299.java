package com.telnono.music.jojo.siwa123;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

    /**
     * The activity also acts as the click listener for the transport buttons and as the playlist
     * adapter's selection and context-menu listener. So onCreate, refreshPlaylistView and
     * PlaylistAdapter all pass this instance in where a listener is expected.
     */
    public class Audio257299 extends AndromoActivity
            implements View.OnClickListener,
            PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistItemMenuListener {

        static private boolean firstLaunch = true;
        /**
         * Shared by every instance of this screen; isParentReachable asks it whether the
         * "material" parent can be reached.
         */
        static private AndromoActivity.ParentResolver parentResolver =
                new AndromoActivity.ParentResolver();

        /**
         * Lowercases the fixed area name and appends "_event", so it always returns "audio_event".
         * Callers compute it next to the analytics title without using the result.
         */
        static private String getEventName() {
            final String eventArea = "Audio";
            return eventArea.toLowerCase() + "_event";
        }

        /**
         * Set only in onToolbarSwatchReady when a real swatch arrives (not -1), and used there as
         * the background of the music controls bar.
         */
        private int toolbarSwatchColor;

        /**
         * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
         * under "StatusText", and restored in onCreate. The receivers compare it with the no_track
         * string to decide whether a title is currently shown.
         */
        private String statusText;

        /**
         * Live service instance taken from the binder in playerConnection. It is null until the
         * first connection and is cleared in onDestroy. Nearly every control path checks it before
         * sending intents or reading playback state.
         */
        private AudioService audioService;
        /**
         * Non-null exactly while the receiver is registered. onStart registers it only when null,
         * and onStop unregisters it and sets it back to null, so repeated starts never register it
         * twice.
         */
        private AudioServiceReceiver audioServiceReceiver;

        /**
         * Set by cacheConnection and cleared in onStop after unbinding. onStart binds the cache
         * service only while this is false.
         */
        private boolean cacheServiceBound;
        /**
         * Cache service instance from the binder. Context-menu download, cancel and delete actions
         * call it directly when present, and otherwise send intents to AudioCacheService.
         */
        private AudioCacheService audioCacheService;
        private SetRingtoneReceiver setRingtoneReceiver;
        private PlaylistManagerReceiver playlistManagerReceiver;
        /**
         * Background pass started on every cache-service connection that updates cache flags and
         * states for the playlist. onStop cancels it and drops the reference.
         */
        private CacheSyncTask cacheSyncTask;

        /**
         * Root view of the track-info dialog (id 2), inflated once in onCreateDialog.
         * onPrepareDialog fills its sections and onSaveInstanceState reads its scroll position.
         */
        private View trackInfoView;
        /**
         * Vertical scroll of the track-info dialog. It is reset to 0 whenever new info is shown,
         * captured on save while the dialog is open, and applied after layout in onPrepareDialog,
         * so a rotation reopens the description at the same place.
         */
        int trackInfoScrollY;
        /**
         * The track-info section texts below are filled by fillTrackInfo and saved and restored
         * through the instance state bundle. onPrepareDialog hides the heading, divider line and
         * text of any section whose string is null or empty.
         */
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Item whose details the progress dialog (id 3) is fetching. If it is non-null in saved
         * state, onCreate loads the playlist with a max age of 0 instead of one day.
         */
        AudioItem pendingTrackInfoItem;
        /**
         * The running metadata task for the progress dialog. It is cancelled when that dialog is
         * cancelled or the activity is destroyed, and nulled when showTrackInfo delivers a result.
         */
        TrackInfoTask trackInfoTask;
        /**
         * Set from the html of a live-stream info result. hasNewTrackInfoHtml compares a track url
         * against it, and an equal value makes onPrepareDialog show the stream's info without
         * starting another fetch.
         */
        volatile String lastTrackInfoHtml;


        /**
         * True when the playlist comes from the playlist manager service rather than being built
         * directly from resources. It decides whether onStop saves the playlist and whether
         * onRestart reloads or re-expands it.
         */
        private boolean playlistExpandable;
        /**
         * When true, the first track is started once both a playlist and the service are
         * available. The connection callback and refreshPlaylistView each clear it after acting,
         * and onCreate resets it to false.
         */
        private boolean pendingRefresh;
        /**
         * Set true when the platform asks for a non-configuration instance and back to false on
         * each onPause.
         */
        private boolean retainingInstance;
        protected RecyclerView playlistView;
        /**
         * Position of this class in the activity_000_classes array, found in onCreate, or -1 when
         * not found. Share text falls back to the activity title at this index.
         */
        int activityIndex = -1;
        protected LinearLayoutManager layoutManager;
        /**
         * The refresh item from the options menu, or null when the menu has not been built yet or
         * the item was removed. startRefreshAnimation falls back to refreshSpinnerPending when it
         * is null.
         */
        private MenuItem refreshMenuItem;
        /**
         * Remembers a request to show the refresh spinner made before the menu existed.
         * onCreateOptionsMenu replays it, and the flag is saved so a rotation keeps the spinner
         * running.
         */
        private boolean refreshSpinnerPending;
        /**
         * Whether the refresh item stays in the options menu. It is true for expandable playlists,
         * and onCreateOptionsMenu removes the item when it is false.
         */
        private boolean needRefresh;
        /**
         * True while the track-info dialog is up. The dialog's OK and cancel handlers clear it.
         * When saved state has it true, onCreate reloads the playlist with max age 0 and
         * onSaveInstanceState records the scroll position.
         */
        boolean showingTrackInfo;
        /**
         * -1 means no permission request is pending. pendingTrackIndex holds the track index for
         * that request.
         */
        private int pendingRequestCode = -1;
        private int pendingTrackIndex = -1;
        /**
         * Read from PodcastPreferences on every onStart.
         */
        private PlayerType playerType = PlayerType.STREAM;
        /**
         * One reusable Toast, so a new message replaces the text of the one on screen instead of
         * queueing another.
         */
        private Toast toast = null;
        /**
         * Both colours start with the same value until applyToolbarTheme replaces them from the
         * toolbar theme or the palette swatch. Indicators use active for an enabled mode and
         * inactive otherwise.
         */
        private int activeColor = (0xDFFFFFFF);
        private int inactiveColor = (0xDFFFFFFF);
        /**
         * serviceBound is true between onServiceConnected and unbinding. serviceBindRequested
         * stops onStart from issuing a second bind while one is still pending, and onStop clears
         * both after unbinding.
         */
        private boolean serviceBound = false;
        private boolean serviceBindRequested = false;
        /**
         * This screen's playlist. It may be replaced by a loaded or expanded playlist from the
         * manager, or by the service's own instance when the two are the same list, so the adapter
         * and the service can share one object.
         */
        private Playlist playlist;
        private CacheLoader cacheLoader;
        /**
         * Each flag gates both the context-menu entry added in onCreateTrackContextMenu and the
         * action taken for it in onContextItemSelected.
         */
        private boolean ringtoneMenuEnabled = true;
        private boolean notificationMenuEnabled = true;
        private boolean alarmMenuEnabled = true;
        private boolean shareMenuEnabled = true;
        /**
         * When true the share item is pinned to the toolbar with an icon; otherwise
         * onCreateOptionsMenu removes it.
         */
        private boolean shareActionVisible = true;
        /**
         * The seek bar, looked up again in each updateProgressBar call and nulled in onStop. The
         * progressUpdater chain stops once it is null.
         */
        private SeekBar progressBar;
        /**
         * Next visibility the blink runnable applies to the current-time view. The runnable flips
         * it on each run.
         */
        private boolean blinkVisible = false;
        /**
         * The views in this group are found lazily on first use and cached. trackTitleView is
         * nulled in playTrackAt and onStop so that updateProgressBar reloads the title from the
         * service.
         */
        private TextView currentTimeView;
        private TextView totalTimeView;
        private TextView trackTitleView;
        private ImageButton playButton;
        private ImageButton pauseButton;
        /**
         * Created with the activity, so posted runnables run on the main thread. Task callbacks
         * use it to remove and show dialogs and toasts.
         */
        private final Handler handler = new Handler();
        /**
         * Rotation of the default display at creation, or -1 if no display was returned.
         */
        private int displayRotation = -1;

        /**
         * Connection for AudioService. On connect it stores the service, reconciles the two
         * playlists and refreshes the progress bar, blink state and indicators.
         */
        private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className,
                                                 final IBinder service) {
                // The binder is a ServiceBinder whose serviceRef reference holds the AudioService
                // instance, so no IPC interface is needed.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio257299.this.serviceBound = true;

                updateProgressBar();

                // A paused player makes the current time blink, matching what the state receiver
                // does on a Paused broadcast.
                final AudioService.PlaybackState state = audioService
                        .getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // If the service has no playlist, it gets ours without autoplay. If the service
                // already holds the same list, the activity adopts the service's instance and
                // points the adapter at it, so current index and playback state are shared. A
                // different list in the service is left alone.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayOnReady(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayOnReady(false);

                            final PlaylistAdapter audioAdapter = (PlaylistAdapter) playlistView
                                    .getAdapter();
                            if (audioAdapter != null) {
                                audioAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A refresh that waited for the service now starts track 0 and then clears
                    // itself so it fires once.
                    if (pendingRefresh) {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }

                updateIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName
                                                            className) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio257299.this.serviceBound = false;
            }
        };

        /**
         * Connection for AudioCacheService. It makes the service use this screen's cache file and
         * then starts a CacheSyncTask to update cache states.
         */
        private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className,
                                                 final IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio257299.this.cacheServiceBound = true;

                final AudioCacheService cacheService = audioCacheService;
                // If the service has no cache file open, ours is loaded directly. If another file
                // is open, that file is saved first and ours is recorded as pendingLoadFileName.
                // If ours is already open, the pending name is cleared.
                final String cacheFileName = "Audio257299_cache.dat";
                if (cacheFileName.length() > 0) {
                    if (cacheService.cacheFileName == null
                            || cacheService.cacheFileName.length() == 0) {
                        cacheService.loadCache(cacheFileName);
                    } else {
                        if (!cacheFileName.equals(cacheService.cacheFileName)) {
                            cacheService.pendingLoadFileName = cacheFileName;
                            cacheService.saveCache(cacheService.cacheFileName);
                        } else {
                            cacheService.pendingLoadFileName = "";
                        }
                    }
                }
                // A new task on each connection because every bind can follow playlist or playback
                // changes. It needs both playlist and audioCacheService set before it runs.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio257299.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName
                                                            className) {
                Audio257299.this.cacheServiceBound = false;
                // Dropped with the binding.
                cacheLoader = null;
            }
        };

        /**
         * The runnable toggles the current-time view between visible and invisible; startBlinking
         * and stopBlinking schedule and cancel it through the controller's handler.
         */
        private BlinkController blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        /**
         * Refreshes the seek bar and current time once a second. It reposts itself only while the
         * service reports playing, so pausing or stopping ends the chain; a missing service or
         * seek bar ends it at once.
         */
        private Runnable progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }

                if (Audio257299.this.progressBar == null) {
                    return;
                }

                final int progress = audioService.getProgress();
                // A progress of -1 means the service has no position, so the label shows "0:00".
                if (progress != -1) {
                    final String time = TimeFormatter.format(progress);
                    Audio257299.this.progressBar.setProgress(progress);
                    setCurrentTime(time);
                } else {
                    Audio257299.this.progressBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    Audio257299.this.progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        };

        /**
         * Builds the share text for an item. For example title "Song", album "A", artist "B" and
         * year "2001" give "Song (A, B, 2001)"; with only a year it is "Song (2001)". A url is
         * appended after a space when hasUrl is true, and an item without a title uses its url
         * alone.
         */
        private String buildNowPlayingText(final AudioItem item) {
            String title = "";
            String album = "";
            String artist = "";
            String year = "";
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            if (item != null) {
                if (item.title != null && item.title.length() > 0) {
                    title = item.title;

                    if (item.album != null && item.album.length() > 0) {
                        album = item.album;
                        hasAlbum = true;
                    }

                    if (item.artist != null && item.artist.length() > 0) {
                        artist = item.artist;
                        hasArtist = true;
                    }

                    if (item.year != null && item.year.length() > 0) {
                        year = item.year;
                        hasYear = true;
                    }

                    if (hasAlbum || hasArtist || hasYear) {
                        title += " (";
                        if (hasAlbum) {
                            title += album;

                            if (hasArtist) {
                                title += ", " + artist;
                            }

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasArtist) {
                                title += artist;

                                if (hasYear) {
                                    title += ", " + year;
                                }
                            } else {
                                if (hasYear) {
                                    title += year;
                                }
                            }
                        }
                        title += ")";
                    }

                    if (item.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item.url;
                    }
                } else {
                    if (item.url != null && item.url.length() > 0) {
                        title = item.url;
                    }
                }

            }

            // The result is the listening_to format with the text inserted, so it is not empty
            // even when the item is null.
            return getString(R.string.listening_to, title);
        }

        /**
         * Step two of setting a sound, after write-settings access. The requestCode chooses the
         * sound (1 ringtone, 2 notification, 3 alarm). trackIndex is the playlist index of the
         * track.
         */
        private void requestStoragePermission(final int requestCode,
                                              final int trackIndex) {
            // Stored before asking because the answer arrives later in onRequestPermissionsResult,
            // which reads pendingTrackIndex as the track index. -1 in either field means nothing
            // is pending.
            pendingRequestCode = requestCode;
            pendingTrackIndex = trackIndex;
            // Without the storage permission, either a confirmation dialog explains the request
            // first (when the platform says a rationale should be shown) or the system prompt
            // appears directly. Either way the outcome arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog,
                                                          final int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Uses the pending code stored above as the request
                                            // code, so onRequestPermissionsResult can tell
                                            // ringtone, notification and alarm apart.
                                            ActivityCompat.requestPermissions(Audio257299.this,
                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                            break;

                                        // The cancel button goes to the same listener as OK, so
                                        // anything but the positive button drops the pending
                                        // request.
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(final DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            } else {
                // Permission is already held, so the sound is set now. The code maps 1 to
                // ringtone, 2 to notification and 3 to alarm, and the pending state is cleared at
                // once because no callback follows.
                switch (requestCode) {
                    case 1:
                        setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        /**
         * First step of setting a sound when the app may not change system settings. It records
         * the request, asks for confirmation, and on OK opens the system write-settings screen for
         * this package with request code 50. onActivityResult picks the chain up again from there.
         */
        private void requestWriteSettingsPermission(final int requestCode,
                                                    final int trackIndex) {
            pendingRequestCode = requestCode;
            pendingTrackIndex = trackIndex;
            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog,
                                                  final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:com.telnono.music.jojo.siwa123"));
                                    startActivityForResult(intent, 50);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        }

        /**
         * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
         * as the allowed age. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
         * broadcast, and the second one makes the receiver expand the playlist instead.
         */
        private void loadPlaylistIfStale(final long maxAgeMillis) {
            final Intent intent = new Intent(
                    "com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.action.LOAD",
                    null,
                    Audio257299.this,
                    Audio257299_PlaylistManager.class);
            intent.putExtra("com.telnono.music.jojo.siwa123.PlaylistManager.extra.FILENAME",
                    "Audio257299_playlist.json");
            intent.putExtra("com.telnono.music.jojo.siwa123.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
            startService(intent);
        }

        /**
         * Negative positions from the adapter are ignored; anything else starts that track.
         */
        @Override
        public final void onTrackSelected(final int position) {
            if (position >= 0) {
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        /**
         * Each menu item uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4
         * share, 6 info) and its item id for the track index, which onContextItemSelected reads
         * back. An invalid index adds nothing, and the ringtone entry needs a telephony radio.
         */
        @Override
        public final void onCreateTrackContextMenu(final ContextMenu menu,
                                                   final int index) {
            if (playlist != null && playlist.isValidIndex(index)) {
                final AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && isCellularPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }

        /**
         * Fills the fields that onPrepareDialog shows. For real metadata the title gains the
         * stream title after a blank line, and a five-line status block (online state, listeners,
         * peak, max, bitrate) is built. Artist, album and year are set empty on every path here,
         * so those sections stay hidden.
         */
        private void fillTrackInfo(final AudioItem item,
                                   final StreamMetadata metadata) {
            // The empty-metadata check compares references against StreamMetadata.empty(), so only
            // that exact object is treated as having no metadata.
            if (metadata != null &&
                    metadata != StreamMetadata.empty()) {
                final String EOL = System.getProperty("line.separator");

                if (metadata.getStreamTitle().length() > 0) {
                    trackInfoTitle = item.title + EOL + EOL + metadata.getStreamTitle();
                } else {
                    trackInfoTitle = item.title;
                }

                // A non-zero status counts as online.
                final String current = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                final String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                final String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                final String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                final String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                trackInfoShoutcast =
                        current + EOL +
                                currentListeners + EOL +
                                peakListeners + EOL +
                                maxListeners + EOL +
                                bitrate;

            } else {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            }

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";

            trackInfoDescription = item.description;
        }

        /**
         * Ends a fetch and shows its result. The task and pending item are cleared first; then, on
         * the main thread, the progress dialog is removed, the fields are filled, scroll is reset
         * and the info dialog (id 2) is shown.
         */
        private void showTrackInfo(final AudioItem item,
                                   final StreamMetadata metadata) {
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        fillTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        hasNewTrackInfoHtml(item.url);
                    }
                });
            }
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio257299_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }
        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The same array that onCreate searches to find activityIndex.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return parentResolver.isReachable(this, "material");
        }
        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        /**
         * In shuffle mode only the tint changes to the active colour and the current drawable is
         * kept. Sequential or any other mode resets the shuffle drawable and uses the inactive
         * colour.
         */
        private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
            final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;

                    case SHUFFLE:
                        shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;

                    default:
                        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * Applies a shuffle mode to both the local and the service playlist, updates the
         * indicator, stores the mode name under PLAYLIST_MODE for getShuffleMode, and shows the
         * message if there is one. Turning shuffle on shuffles the local list first so its order
         * can be copied.
         */
        private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode,
                                     final String message) {
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }

            Playlist servicePlaylist = null;
            if (audioService != null) {
                servicePlaylist = audioService.getPlaylist();
            }

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean shuffleOrdersEqual = false;

                    // Reuse this playlist's shuffle order when it fits the service playlist
                    if (playlist != null && playlist.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffleOrdersEqual = true;
                    }

                    if (!shuffleOrdersEqual) {
                        servicePlaylist.shuffle();
                    }
                }
            }

            updateShuffleIndicator(shuffleMode);

            final SharedPreferences prefs = getSharedPreferences("com.telnono.music.jojo.siwa123.AudioActivity", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String preferenceKey = "PLAYLIST_MODE";
                    editor.putString(preferenceKey, shuffleMode.name());
                    // commit writes synchronously, so a following getShuffleMode call reads the
                    // new value.
                    editor.commit();
                }
            }

            if (message != null && message.length() > 0) {
                showToast(message);
            }
        }

        /**
         * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
         * That screen's result code is not used; the permission is checked again directly. If it
         * was granted and a request is pending, the storage step runs next; otherwise the pending
         * request is dropped.
         */
        @Override
        protected void onActivityResult(final int requestCode,
                                        final int resultCode,
                                        final Intent data) {
            if (requestCode == 50) {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
         * drawable, active colour for ALL_TRACKS and inactive for OFF and unknown modes.
         */
        private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
            final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                switch (repeatMode) {
                    case OFF:
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;

                    case ONE_TRACK:
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;

                    case ALL_TRACKS:
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;

                    default:
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        /**
         * Applies a repeat mode to the service and the local playlist, updates the indicator,
         * stores the mode name under REPEAT_MODE for getRepeatMode, and shows the message if there
         * is one.
         */
        private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                                   final String message) {
            if (audioService != null) {
                audioService.setRepeatMode(repeatMode);
            }

            if (playlist != null) {
                playlist.repeatMode = repeatMode;
            }

            updateRepeatIndicator(repeatMode);

            final SharedPreferences prefs = getSharedPreferences("com.telnono.music.jojo.siwa123.AudioActivity", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String preferenceKey = "REPEAT_MODE";
                    editor.putString(preferenceKey, repeatMode.name());
                    editor.commit();
                }
            }

            if (message != null && message.length() > 0) {
                showToast(message);
            }
        }

        /**
         * OK/cancel dialog. confirmListener receives BUTTON_POSITIVE or BUTTON_NEGATIVE in which,
         * and cancelListener handles back or an outside tap. The permission callers clear their
         * pending state in every case except the positive button.
         */
        private void showConfirmDialog(final String title,
                                       final DialogInterface.OnClickListener confirmListener,
                                       final DialogInterface.OnCancelListener cancelListener) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setPositiveButton(android.R.string.ok, confirmListener);

            // The same listener also handles the cancel button
            builder.setNegativeButton(android.R.string.cancel, confirmListener);
            builder.setOnCancelListener(cancelListener).create().show();
        }

        @Override
        public boolean onContextItemSelected(final MenuItem menuItem) {
            // The item id is the track index that onCreateTrackContextMenu put there; the group id
            // picks the action.
            final int index = menuItem.getItemId();
            if (index != -1) {
                    switch (menuItem.getGroupId()) {
                        // Groups 1 to 3 need both write-settings and storage access. Without
                        // write-settings access the chain starts at the settings screen; otherwise
                        // it goes straight to the storage step. The event is consumed even when
                        // the entry is disabled.
                        case 1:
                            if (ringtoneMenuEnabled) {
                                if (canWriteSettings()) {
                                    requestStoragePermission(1, index);
                                } else {
                                    requestWriteSettingsPermission(1, index);
                                }
                            }
                            return true;
                        case 2:
                            if (notificationMenuEnabled) {
                                if (canWriteSettings()) {
                                    requestStoragePermission(2, index);
                                } else {
                                    requestWriteSettingsPermission(2, index);
                                }
                            }
                            return true;
                        case 3:
                            if (alarmMenuEnabled) {
                                if (canWriteSettings()) {
                                    requestStoragePermission(3, index);
                                } else {
                                    requestWriteSettingsPermission(3, index);
                                }
                            }
                            return true;
                        case 4:
                            // The share text is built from the chosen item; if empty, it falls
                            // back to the listening_to text with this activity's title. A missing
                            // item or playlist shows an error toast and starts nothing.
                            if (shareMenuEnabled) {
                                Intent intent = null;
                                if (playlist != null) {
                                    final AudioItem item = playlist.getItem(index);
                                    if (item != null) {
                                        String currentTrack = buildNowPlayingText(item);
                                        if (currentTrack.length() == 0) {
                                            currentTrack = getString(R.string.listening_to,
                                                    ActivityTitles.getTitle(this, activityIndex));
                                        }
                                        intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                }
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                            return true;
                        // Stores the item and shows the progress dialog. onPrepareDialog for id 3
                        // then starts the fetch that fits the item.
                        case 6:
                            if (playlist != null) {
                                final AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    final boolean isStream = item.stream.isLiveStream();
                                    pendingTrackInfoItem = item;
                                    showDialog(3);
                                }
                            }
                            return true;

                        // Downloads the track with autoplay, only for downloadable items that are
                        // not live streams. The bound cache service is called directly when
                        // present; otherwise a DOWNLOAD intent with the url and autoplay flag
                        // starts it.
                        case 11:
                            if (playlist != null) {
                                final AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    if (item.isDownloadable() && !item.stream.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(item.url, false, true);
                                        } else {
                                            final Intent startIntent = new Intent(
                                                    "com.telnono.music.jojo.siwa123.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                            startIntent.putExtra("com.telnono.music.jojo.siwa123.extra.FROM_URI",
                                                    item.url);
                                            startIntent.putExtra("com.telnono.music.jojo.siwa123.extra.AUTOPLAY",
                                                    true);
                                            startService(startIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                }
                            }
                            return true;

                        // Same as the previous case but with autoplay off.
                        case 12:
                            if (playlist != null) {
                                final AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    if (item.isDownloadable() && !item.stream.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(item.url, false, false);
                                        } else {
                                            final Intent startIntent = new Intent(
                                                    "com.telnono.music.jojo.siwa123.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                            startIntent.putExtra("com.telnono.music.jojo.siwa123.extra.FROM_URI",
                                                    item.url);
                                            startIntent.putExtra("com.telnono.music.jojo.siwa123.extra.AUTOPLAY",
                                                    false);
                                            startService(startIntent);
                                        }
                                    }
                                }
                            }
                            return true;

                        // Cancels a download through the cache service's context, and only while
                        // the cache reports DOWNLOADING for that url. It needs the cache service
                        // bound, because the status comes from its cache.
                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                final AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    final AudioCacheService cacheService = audioCacheService;
                                    final String uri = item.url;
                                    if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                        final CacheItem.CacheState status = cacheService.cache.getStatus(uri);
                                        if (status != CacheItem.CacheState.QUEUED
                                                && status == CacheItem.CacheState.DOWNLOADING) {
                                            final Intent cancelIntent = new Intent(
                                                    "com.telnono.music.jojo.siwa123.FileDownloader.action.CANCEL",
                                                    null,
                                                    cacheService.getApplicationContext(),
                                                    FileDownloader.class);
                                            cancelIntent.putExtra("com.telnono.music.jojo.siwa123.extra.FROM_URI", uri);
                                            cacheService.startService(cancelIntent);
                                        }
                                    }
                                }
                            }
                            return true;

                        // Both play groups start the chosen track through playTrackAt.
                        case 14:
                            playTrackAt(index);

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;

                        case 15:
                            playTrackAt(index);

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;

                        // Pause and stop act only when the service holds this playlist and the
                        // chosen index is its current track; for any other track the item is
                        // ignored.
                        case 16:
                            if (audioService != null && playlist != null) {
                                final boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());
                                final boolean playingThisTrack = playlistsSame && playlist.isCurrentTrack(index);
                                if (playingThisTrack) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnReady(false);
                                    final Intent startIntent = new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(startIntent);
                                }
                            }
                            return true;

                        case 17:
                            if (audioService != null && playlist != null) {
                                final boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());
                                final boolean playingThisTrack = playlistsSame && playlist.isCurrentTrack(index);
                                if (playingThisTrack) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnReady(false);
                                    final Intent startIntent = new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(startIntent);
                                }
                            }
                            return true;

                        // For the current track the service seeks to the start. In both branches
                        // the cache order of the track's id is set to 0 when the cache service is
                        // bound, and the list is redrawn only if something changed.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean updated = false;
                                final boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());
                                final boolean playingThisTrack = playlistsSame && playlist.isCurrentTrack(index);
                                if (playingThisTrack) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnReady(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setOrder(playlist.getId(index), 0);
                                    }
                                    updated = true;
                                } else {
                                    if (audioCacheService != null) {
                                        audioCacheService.setOrder(playlist.getId(index), 0);
                                        updated = true;
                                    }
                                }
                                if (updated) {
                                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;

                        // Deletes the cached file for the track, directly or through a DELETE
                        // intent when the cache service is not bound.
                        case 19:
                            if (playlist != null) {
                                final AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCache(item.url);
                                    } else {
                                        final Intent intent = new Intent(
                                                "com.telnono.music.jojo.siwa123.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "com.telnono.music.jojo.siwa123.extra.FROM_URI",
                                                item.url);
                                        startService(intent);
                                    }
                                }
                            }
                            return true;

                        default:
                            return super.onContextItemSelected(menuItem);
                    }
            }
            return super.onContextItemSelected(menuItem);
        }

        /**
         * Handles the transport and mode buttons. Play hands the playlist to the service and
         * starts at the playlist's current index (0 without a playlist). Pause and stop are
         * forwarded as service actions. Prev and next move the service when it plays this
         * playlist, and otherwise move the local cursor and redraw the list.
         */
        @Override
        public void onClick(final View view) {
            if (view == null) {
                return;
            }

            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent startIntent = new Intent(
                            audioService.getStartAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.telnono.music.jojo.siwa123.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.telnono.music.jojo.siwa123.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent startIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent startIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent startIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent startIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.TrackAdvance.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; anything but SEQUENTIAL counts
                // as on.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Inflates the controls, wires the buttons and list, restores saved state, then gets a
         * playlist: loaded through the manager service when expandable, built directly from
         * resource arrays otherwise, or left to a manager job already running. It ends by setting
         * the volume stream, loading the banner and applying the toolbar colours.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio257299_activity_title);

            final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setLayoutResource(R.layout.music_controls);
                // With View.NO_ID the inflated root keeps the id from its own layout.
                musicControls.setInflatedId(View.NO_ID);

                final View controls = musicControls.inflate();
                // A null inflation result hides the stub so no empty space is left.
                if (controls == null) {
                    musicControls.setVisibility(View.GONE);
                }
            }

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }

            final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }

            final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                shuffleIndicator.setOnClickListener(this);
            }

            final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setOnClickListener(this);
            }

            playlistView = (RecyclerView) findViewById(R.id.recycler);
            playlistView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            playlistView.setLayoutManager(layoutManager);

            // Finds this class in the activity list by prefixing each entry with the package. For
            // example, with package "p" the entry "Audio257299" matches when getClass().getName()
            // is "p.Audio257299"; the index of the first match is kept.
            if (activityIndex == -1) {
                final String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
                final String thisActivityClass = getClass().getName();
                final String packagePrefix = getPackageName() + ".";
                int i = 0;
                for (String activityClass : activityClasses) {
                    final String checkThisActivityClass = packagePrefix + activityClass;
                    if (thisActivityClass.equals(checkThisActivityClass)) {
                        activityIndex = i;
                        break;
                    }
                    ++i;
                }
            }

            // Restores what onSaveInstanceState wrote under the same keys; waitingOnTrackInfo
            // records whether an info fetch was in progress.
            boolean waitingOnTrackInfo = false;
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
                pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
                waitingOnTrackInfo = pendingTrackInfoItem != null;
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                // Puts the last status text back on the title view right away.
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
                refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            pendingRefresh = false;
            // A new load or expansion is started only when the manager is not already loading or
            // expanding.
            if (!Audio257299_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this);
                if (playlistExpandable) {
                    needRefresh = true;
                    // The limit is 0 when track info was showing or being fetched.
                    final long maxAgeMillis = showingTrackInfo || waitingOnTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                    loadPlaylistIfStale(maxAgeMillis);
                } else {
                    // A non-expandable playlist is built synchronously from the four parallel
                    // resource arrays with the saved shuffle and repeat modes, then shown.
                    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.playlistId = "Audio257299/playlist_738144_633959_257299";
                    expander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
                    final Resources resources = getResources();
                    final String[] trackFiles = resources.getStringArray(R.array.Audio257299_track_files);
                    final String[] trackTitles = resources.getStringArray(R.array.Audio257299_track_titles);
                    final String[] trackDescriptions = resources.getStringArray(R.array.Audio257299_track_descriptions);
                    final String[] trackTypes = resources.getStringArray(R.array.Audio257299_track_types);
                    expander.setTrackSources(trackFiles, trackTitles, trackDescriptions, trackTypes);
                    expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
                    expander.shuffleMode = getShuffleMode();
                    expander.repeatMode = getRepeatMode();
                    expander.className = getClass().getName();
                    playlist = expander.build();
                    refreshPlaylistView();
                }
            } else {
                // The manager is busy. Only a fresh start recomputes the expandable and refresh
                // flags, since restored values are kept. An expansion in progress starts the
                // spinner, which waits for the menu if needed.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this);
                    needRefresh = playlistExpandable;
                }

                if (Audio257299_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }
            // Volume keys adjust the music stream while this screen is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdsHelper.loadBanner(this, contentAdLayout);

            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }

            // -1 means no swatch yet, so the controls take the toolbar theme's text colour.
            applyToolbarTheme(-1);
        }

        /**
         * Id 2 is the track-info dialog; its OK and cancel both clear showingTrackInfo. Id 3 is an
         * indeterminate progress dialog whose cancel aborts the running task and removes the
         * dialog, so the next showDialog(3) builds and prepares it again. The cancel handler does
         * nothing when no task is running.
         */
        @Override
        protected Dialog onCreateDialog(final int id) {
            switch (id) {
                case 2: {
                    final LayoutInflater factory = LayoutInflater.from(this);
                    final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
                    trackInfoView = textEntryView;

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title);
                    builder.setView(textEntryView);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            showingTrackInfo = false;
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                    return builder.create();
                }

                case 3: {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }

                default: {
                    return super.onCreateDialog(id);
                }
            }
        }

        @Override
        public boolean onCreateOptionsMenu(final Menu menu) {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);

            // When the share action is visible it is pinned to the toolbar with its icon;
            // otherwise it is removed from the menu.
            if (shareActionVisible) {
                MenuItem shareButton = menu.findItem(R.id.share);
                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareButton != null) {
                        shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareButton.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

            // The refresh item is kept and remembered only when needRefresh is set, and a spinner
            // requested earlier starts now that the item exists.
            if (needRefresh) {
                refreshMenuItem = menu.findItem(R.id.refresh);

                if (refreshSpinnerPending) {
                    startRefreshAnimation();
                }
            } else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

            return super.onCreateOptionsMenu(inflater, menu, false);
        }

        /**
         * Cancels a running info fetch so its callback cannot show dialogs after destruction, and
         * drops the service reference.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();

            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }
            pendingTrackInfoItem = null;

            audioService = null;
        }

        /**
         * Returns true for items handled here; otherwise the item also goes to the superclass. The
         * shuffle cases leave result false, so the superclass receives those items as well.
         */
        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                    break;

                // Saves the list position and playback state, then asks the manager to rebuild the
                // playlist from resources.
                case R.id.refresh:
                    savePlaylistState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case R.id.share:
                    String currentTrack = "";
                    // The share text prefers the service's current track: its title unless it
                    // equals no_track, then the item's url after a space. Without a track in the
                    // service, the local current item is used; an empty result falls back to the
                    // activity title.
                    if (audioService != null && audioService.hasTrack()) {
                        final String trackTitle = audioService.getTitle();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            currentTrack = getString(R.string.listening_to, trackTitle);
                        }
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUrl()) {
                            if (currentTrack.length() > 0) {
                                currentTrack += " ";
                            }

                            currentTrack += currentItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentTrack = buildNowPlayingText(playlist
                                .getCurrentItem());
                    }
                    if (currentTrack.length() == 0) {
                        currentTrack = getString(R.string.listening_to,
                                ActivityTitles.getTitle(this, activityIndex));
                    }
                    final Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                    startActivity(intent);
                    result = true;
                    break;

                case R.id.shuffle_mode_on:
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;

                case R.id.shuffle_mode_off:
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;

                // Repeat changes from the menu need a playlist; shuffle changes do not.
                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        result = true;
                    }
                    break;

                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        result = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        result = true;
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        final Intent startIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(startIntent);
                    }
                    result = true;
                    break;

                default:
                    break;
            }

            return result || super.onOptionsItemSelected(item);
        }

        /**
         * Stores the list position and playlist state each time the screen leaves the foreground.
         */
        @Override
        protected void onPause() {
            super.onPause();

            savePlaylistState();

            retainingInstance = false;
        }

        /**
         * Runs each time a managed dialog is shown. For id 2 it copies the info fields into the
         * view; for id 3 it starts the metadata fetch that fits the pending item.
         */
        @Override
        protected void onPrepareDialog(final int id, final Dialog dialog) {
            super.onPrepareDialog(id, dialog);

            if (id == 2) {
                // Each section below (artist, album, year, stream status, description) follows one
                // rule: heading, divider line and text are shown when the string is non-empty and
                // set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Scrolling is posted so it runs after layout, when the text has a
                                // height to scroll within.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (id == 3) {
                // Live streams fetch their HTML page only when the url differs from
                // lastTrackInfoHtml, and otherwise show the dialog at once with empty metadata.
                // Files packaged as assets are read through a file descriptor, and other items are
                // fetched remotely.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.stream.isLiveStream()) {
                        if (hasNewTrackInfoHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            final TrackInfoHtmlCallback trackInfoCallback = new TrackInfoHtmlCallback(item);
                            final StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.url);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final TrackInfoMetadataCallback trackInfoCallback = new TrackInfoMetadataCallback(item);
                        if (item.isAsset()) {
                            final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                            trackInfoTask = assetTask;
                            try {
                                // Asset paths are joined with the playlist folder. For example
                                // folder "audio" and url "a.mp3" open "audio/a.mp3"; an empty or
                                // null folder leaves the url as is.
                                String assetFileName = item.url;
                                final String assetPath = playlist.folder;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    assetFileName = assetPath + "/" + assetFileName;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showToast(item.url);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackInfoCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that saved none, only an
                    // error toast appears.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showToast(getString(R.string.error_no_track_info));
                            }
                        });
                    }
                }
            }
        }

        /**
         * Checks the submenu entries that match the stored shuffle and repeat modes before the
         * menu opens; unknown repeat modes check OFF.
         */
        @Override
        public boolean onPrepareOptionsMenu(final Menu menu) {
            final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleMenuItem != null) {
                final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
                if (shuffleMenu != null) {
                    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    final int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    final MenuItem checkItem = shuffleMenu.findItem(checkId);
                    if (checkItem != null) {
                        checkItem.setChecked(true);
                    }
                }
            }

            final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
                if (repeatMenu != null) {
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    int checkId = 0;
                    switch (repeatMode) {
                        case OFF:
                            checkId = R.id.repeat_mode_off;
                            break;

                        case ONE_TRACK:
                            checkId = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:
                            checkId = R.id.repeat_mode_all;
                            break;

                        default:
                            checkId = R.id.repeat_mode_off;
                            break;
                    }
                    final MenuItem checkItem = repeatMenu.findItem(checkId);
                    if (checkItem != null) {
                        checkItem.setChecked(true);
                    }
                }
            }
            return super.onPrepareOptionsMenu(menu);
        }

        /**
         * Results for codes 1 to 3 come from requestStoragePermission. pendingTrackIndex holds
         * the track index to use. A denial or an empty result array does nothing. The pending
         * values are cleared in every case, including codes passed to super.
         */
        @Override
        public void onRequestPermissionsResult(final int requestCode,
                                               final String[] permissions,
                                               final int[] grantResults) {
            switch (requestCode) {
                case 1:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

        /**
         * Only expandable playlists are refreshed here. The manager's stored status picks the
         * step: EXPANDED asks for a new expansion, SAVED reloads the file if it is older than one
         * day, and any other status does nothing.
         */
        @Override
        protected void onRestart() {
            super.onRestart();

            if (playlistExpandable) {
                AdsHelper.resumeAds();

                final PlaylistState status = Audio257299_PlaylistManager.readStatus(this);
                if (status == PlaylistState.EXPANDED) {
                    expandPlaylist();
                } else if (status == PlaylistState.SAVED) {
                    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
                }
            }
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
        }

        @Override
        protected void onResume() {
            super.onResume();
        }

        /**
         * Marks that the instance is being kept across a configuration change; onPause resets the
         * flag.
         */
        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            retainingInstance = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        /**
         * Writes the keys that onCreate reads back. The scroll position is taken from the live
         * dialog only while it is showing; otherwise no scroll entry is written and onCreate
         * defaults it to 0.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                outState.putParcelable("GettingTrackInfo", item);
            }

            outState.putString("LastBad7Html", lastTrackInfoHtml);

            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

            if (showingTrackInfo && trackInfoView != null) {
                final View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
            outState.putString("TrackInfoTitle", trackInfoTitle);
            outState.putString("TrackInfoAlbum", trackInfoAlbum);
            outState.putString("TrackInfoArtist", trackInfoArtist);
            outState.putString("TrackInfoYear", trackInfoYear);
            outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            outState.putString("TrackInfoDescription", trackInfoDescription);

            outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
            outState.putBoolean("NeedRefreshAction", needRefresh);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

            outState.putString("StatusText", statusText);
        }

        /**
         * Binds AudioService with its START intent and AudioCacheService, each only when not
         * already bound, so the service is created if needed without being told to play. It
         * registers the three receivers that are not yet registered, then refreshes the progress
         * bar.
         */
        @Override
        protected void onStart() {
            super.onStart();

            playerType = PodcastPreferences.getPlayerType(this);

            if (!serviceBound) {
                if (!serviceBindRequested) {
                    serviceBindRequested = true;
                    final Intent startIntent = new Intent(
                            "com.telnono.music.jojo.siwa123.audio.action.START",
                            null,
                            this,
                            AudioService.class);
                    startIntent.putExtra(
                            "com.telnono.music.jojo.siwa123.extra.PLAYER_TYPE",
                            0);
                    bindService(
                            startIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }

            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
            }

            if (audioServiceReceiver == null) {
                final IntentFilter filter = new IntentFilter(
                        "com.telnono.music.jojo.siwa123.broadcast.STATE_CHANGED");
                filter.addAction("com.telnono.music.jojo.siwa123.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.telnono.music.jojo.siwa123.broadcast.POSITION_CHANGED");
                filter.addAction("com.telnono.music.jojo.siwa123.broadcast.TRACK_CHANGED");
                filter.addAction("com.telnono.music.jojo.siwa123.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }

            if (setRingtoneReceiver == null) {
                final IntentFilter filter = new IntentFilter(
                        "com.telnono.music.jojo.siwa123.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.telnono.music.jojo.siwa123.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) {
                    registerReceiver(setRingtoneReceiver, filter);
                }
            }

            if (playlistManagerReceiver == null) {
                final IntentFilter filter = new IntentFilter(
                        "com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) {
                    registerReceiver(playlistManagerReceiver, filter);
                }
            }

            updateProgressBar();
        }

        /**
         * Saves an expandable playlist unless the manager is already saving or expanding, cancels
         * the cache sync, and undoes every binding and registration made in onStart. Cached views
         * are dropped and the spinner stopped, which also clears a pending spinner request.
         */
        @Override
        protected void onStop() {
            super.onStop();

            if (playlistExpandable) {
                if (!Audio257299_PlaylistManager.isSavingOrExpanding(this)) {
                    savePlaylist();
                }
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }

            if (serviceBound) {
                unbindService(playerConnection);
                serviceBound = false;
                serviceBindRequested = false;
            }

            if (cacheServiceBound) {
                unbindService(cacheConnection);
                cacheServiceBound = false;
            }

            if (audioServiceReceiver != null) {
                unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }
            if (setRingtoneReceiver != null) {
                unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
            }
            if (playlistManagerReceiver != null) {
                unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }

            trackTitleView = null;
            progressBar = null;

            stopRefreshAnimation();
        }

        /**
         * A swatch of -1 leaves the controls background alone. The text colour is applied in
         * either case, with -1 meaning the theme colour.
         */
        @Override
        protected void onToolbarSwatchReady(final int swatchColor,
                                            final int swatchColorTextPrimary) {
            if (swatchColor != -1) {
                toolbarSwatchColor = swatchColor;

                LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
                if (musicControls != null) {
                    musicControls.setBackgroundColor(toolbarSwatchColor);
                }
            }
            applyToolbarTheme(swatchColorTextPrimary);
        }

        @Override
        protected void onUserLeaveHint() {
        }

        /**
         * Sets the local current index, then looks up the item through the adapter's playlist and
         * sends the service a START action with the index. Nothing is started when the item or the
         * service is missing. An unbound service is bound with the same intent; a bound one just
         * refreshes the progress bar.
         */
        private void playTrackAt(final int index) {
            if (playlist != null) {
                playlist.setCurrentIndex(index);
            }
            AudioItem item = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null && adapter.playlist != null) {
                item = adapter.playlist.getItem(index);
            }
            if (item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                    final Intent startIntent = new Intent(
                            audioService.getStartAction(),
                            null,
                            this,
                            audioService.getClass());
                    startIntent.putExtra(
                            "com.telnono.music.jojo.siwa123.extra.TRACK_INDEX",
                            index);
                    startService(startIntent);
                    // Forces updateProgressBar to reload the title from the service for the new
                    // track.
                    trackTitleView = null;
                    if (!serviceBound) {
                        serviceBindRequested = true;
                        bindService(
                                startIntent,
                                playerConnection,
                                Context.BIND_AUTO_CREATE);
                    } else {
                        updateProgressBar();
                    }
                }
            }
        }

        /**
         * Chooses the active colour from the swatch text colour, or from the toolbar theme when
         * the argument is -1. The inactive colour is derived from it through the theme, or equals
         * it when no toolbar theme is set. Playback buttons and time labels get the active colour;
         * shuffle and repeat indicators get the inactive one.
         */
        private void applyToolbarTheme(final int swatchColorTextPrimary) {
            if (swatchColorTextPrimary == -1) {
                final int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
                if (toolbarThemeResId != 0) {
                    final Context themedContext = ThemeUtils.createThemedContext(this,
                            toolbarThemeResId);
                    activeColor = ThemeUtils.getTextColor(themedContext);
                }
            } else {
                activeColor = swatchColorTextPrimary;
            }
            inactiveColor = activeColor;

            final int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                final Context themedContext = ThemeUtils.createThemedContext(this,
                        toolbarThemeResId);
                inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
            }

            final ImageView playImageView = (ImageView) findViewById(R.id.play);
            if (playImageView != null) {
                playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
            if (pauseImageView != null) {
                pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            final TextView titleTextView = (TextView) findViewById(R.id.track_title);
            if (titleTextView != null) {
                titleTextView.setTextColor(activeColor);
            }

            final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
            if (currentTimeTextView != null) {
                currentTimeTextView.setTextColor(activeColor);
            }
            final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
            if (prevImageView != null) {
                prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            final ImageView nextImageView = (ImageView) findViewById(R.id.next);
            if (nextImageView != null) {
                nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
            if (totalTimeTextView != null) {
                totalTimeTextView.setTextColor(activeColor);
            }
        }

        /**
         * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService
         * with the item, the playlist folder and the type. It first checks that external storage
         * is mounted, the index is valid, the item is not a live stream, and, for ringtones only,
         * that the device has a telephony radio; each failed check shows its own toast.
         */
        private void setRingtoneOrSound(final int trackIndex,
                                        final int type) {
            final String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                if (playlist != null) {
                    final AudioItem item;
                    if (!playlist.isValidIndex(trackIndex)) {
                        item = null;
                    } else {
                        item = playlist.getItem(trackIndex);
                    }
                    if (item != null) {
                        if (item.stream.isLiveStream()) {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream,
                                            getSoundTypeName(type)),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                                final Intent setAudioItemIntent =
                                        new Intent(Audio257299.this,
                                                SetRingtoneService.class);

                                setAudioItemIntent.putExtra("com.telnono.music.jojo.siwa123.SetRingtoneService.AUDIO_ITEM",
                                        item);
                                setAudioItemIntent.putExtra("com.telnono.music.jojo.siwa123.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);

                                setAudioItemIntent.putExtra("com.telnono.music.jojo.siwa123.SetRingtoneService.RINGTONE_TYPE",
                                        type);
                                startService(setAudioItemIntent);

                            } else {
                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        private void setCurrentTime(String text) {
            if (currentTimeView == null) {
                currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            // The view is looked up once and cached; if it is missing the text is dropped.
            if (currentTimeView != null) {
                currentTimeView.setText(text);
            }
        }

        private void setTotalTime(String text) {
            if (totalTimeView == null) {
                totalTimeView = (TextView) findViewById(R.id.time_total);
            }
            if (totalTimeView != null) {
                totalTimeView.setText(text);
            }
        }

        /**
         * statusText is updated before the view lookup, so the text survives in saved state even
         * when the view is missing.
         */
        private void setTrackTitle(String text) {
            statusText = text;

            if (trackTitleView == null) {
                trackTitleView = (TextView) findViewById(R.id.track_title);
            }
            if (trackTitleView != null) {
                trackTitleView.setText(text);
            }
        }

        /**
         * Null or empty text shows nothing.
         */
        private void showToast(final String text) {
            if (text != null && text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }

        private void updateIndicators() {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            final Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        /**
         * The pause button shows only while the service is playing and holds this playlist; in
         * every other case the play button shows. For example, if the service is playing another
         * screen's playlist, this screen shows play.
         */
        private void updatePlayPauseButtons(final boolean playing) {
            final boolean isNow =
                    playing ? isPlayingCurrentPlaylist() : false;

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                if (isNow) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                if (isNow) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Enables the seek bar only while the service holds this playlist. With a track it sets
         * the range to the duration, shows the position and total (-1 shown as "0:00"), starts the
         * one-second updater while playing, and installs a listener that seeks on user drags. The
         * play/pause buttons are updated at the end.
         */
        private void updateProgressBar() {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
            if (progressBar != null) {
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    progressBar.setEnabled(true);

                    if (audioService.hasTrack()) {
                        progressBar.setMax(audioService.getDuration());

                        if (trackTitleView == null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        final int progress = audioService.getProgress();
                        if (progress != -1) {
                            String currentTime = TimeFormatter.format(progress);
                            progressBar.setProgress(progress);
                            setCurrentTime(currentTime);
                        } else {
                            progressBar.setProgress(0);
                            setCurrentTime("0:00");
                        }

                        int total = audioService.getDuration();
                        if (total != -1) {
                            setTotalTime(TimeFormatter.format(total));
                        } else {
                            setTotalTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            progressBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        progressBar.setProgress(0);
                    }

                    progressBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public final void
                                onProgressChanged(final SeekBar seekBar,
                                                  final int progress,
                                                  final boolean fromUser) {
                                    if (fromUser) {
                                        if (audioService != null) {
                                            if (isPlayingCurrentPlaylist()) {
                                                audioService.seekTo(progress);
                                            }
                                            String currentTime = TimeFormatter.format(progress);
                                            setCurrentTime(currentTime);
                                        }
                                    }
                                }

                                @Override
                                public final void
                                onStartTrackingTouch(final SeekBar seekBar) {
                                }

                                @Override
                                public final void
                                onStopTrackingTouch(final SeekBar seekBar) {
                                }
                            });

                    final boolean playing = audioService.isPlaying();
                    updatePlayPauseButtons(playing);
                } else {
                    progressBar.setEnabled(false);
                }
            }
        }

        /**
         * The playlist is placed in the manager's static holder before the SAVE intent, since the
         * intent carries only the file name.
         */
        private void savePlaylist() {
            final Intent i = new Intent(
                    "com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Audio257299_PlaylistManager.class);
            i.putExtra("com.telnono.music.jojo.siwa123.PlaylistManager.extra.FILENAME",
                    "Audio257299_playlist.json");
            Audio257299_PlaylistManager.setLoadedPlaylist(playlist);
            startService(i);
        }

        /**
         * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
         * row saved by savePlaylistState (0 if none) and, if a refresh is pending, starts track 0
         * when the service is stopped or paused on a different playlist.
         */
        private void refreshPlaylistView() {
            if (playlistView != null) {
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter == null) {
                    playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
                } else {
                    final PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(playlist);
                    }
                }

                final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                if (prefs != null) {
                    int listIndex = prefs.getInt("listIndex", 0);

                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(listIndex);
                    }
                }

                if (pendingRefresh && playlist != null && audioService != null) {
                    final boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlistsSame)) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }
        }

        /**
         * Asks the manager to rebuild the playlist. A skeleton with id, trigger and modes, but no
         * tracks, goes through the static holder; the resource ids of the four track arrays go in
         * the intent so the service builds the items, and it saves the result afterwards. The
         * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
         */
        private void expandPlaylist() {
            final Intent intent = new Intent(
                    "com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Audio257299_PlaylistManager.class);
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistId = "Audio257299/playlist_738144_633959_257299";
            expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();
            final Playlist loadedPlaylist = expander.build();
            Audio257299_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
            intent.putExtra(
                    "com.telnono.music.jojo.siwa123.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio257299_track_files);
            intent.putExtra(
                    "com.telnono.music.jojo.siwa123.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio257299_track_titles);
            intent.putExtra(
                    "com.telnono.music.jojo.siwa123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio257299_track_descriptions);
            intent.putExtra(
                    "com.telnono.music.jojo.siwa123.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio257299_track_types);
            intent.putExtra("com.telnono.music.jojo.siwa123.PlaylistManager.extra.FILENAME",
                    "Audio257299_playlist.json");
            intent.putExtra(
                    "com.telnono.music.jojo.siwa123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startRefreshAnimation();
        }

        /**
         * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
         * playlist's playback state and current index, in this activity's private preferences.
         */
        private void savePlaylistState() {
            if (layoutManager != null) {
                int listIndex = layoutManager
                        .findFirstCompletelyVisibleItemPosition();
                if (listIndex == -1) {
                    listIndex = 0;
                }

                final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                if (prefs != null) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("listIndex", listIndex);
                        if (playlist != null) {
                            editor.putString("playerState", playlist.playbackState.name());
                            editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                        editor.commit();
                    }
                }
            }
        }

        /**
         * The stored name defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for a
         * name that is not a mode. The playlist, the service and SEQUENTIAL are used in that order
         * only when no preferences object is returned.
         */
        private Playlist.ShuffleMode getShuffleMode() {
            Playlist.ShuffleMode shuffleMode = null;
            final SharedPreferences prefs = getSharedPreferences("com.telnono.music.jojo.siwa123.AudioActivity", Context.MODE_PRIVATE);
            if (prefs != null) {
                final String preferenceKey = "PLAYLIST_MODE";
                final String preferenceValue = prefs.getString(preferenceKey, Playlist.ShuffleMode.SEQUENTIAL.name());
                shuffleMode = Playlist.ShuffleMode.valueOf(preferenceValue);
            }

            if (shuffleMode == null) {
                if (playlist != null) {
                    shuffleMode = playlist.shuffleMode;
                } else if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            return shuffleMode;
        }

        /**
         * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default.
         */
        private Playlist.RepeatMode getRepeatMode() {
            Playlist.RepeatMode repeatMode = null;

            final SharedPreferences prefs = getSharedPreferences("com.telnono.music.jojo.siwa123.AudioActivity", Context.MODE_PRIVATE);
            if (prefs != null) {
                final String preferenceKey = "REPEAT_MODE";
                final String preferenceValue = prefs.getString(preferenceKey, Playlist.RepeatMode.OFF.name());
                repeatMode = Playlist.RepeatMode.valueOf(preferenceValue);
            }
            if (repeatMode == null) {
                if (playlist != null) {
                    repeatMode = playlist.repeatMode;
                } else if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }

            return repeatMode;
        }

        /**
         * "Current" means the service holds a playlist that isSameAs ours; it does not require the
         * service to be playing.
         */
        private boolean isPlayingCurrentPlaylist() {
            return audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist());
        }

        /**
         * Before API 23 there is no runtime check for changing system settings, so access counts
         * as granted.
         */
        private boolean canWriteSettings() {
            boolean canWriteSettings = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWriteSettings = Settings.System.canWrite(this);
            }
            return canWriteSettings;
        }

        /**
         * Cancels a scheduled toggle and leaves the time visible. It needs the time view to be
         * looked up already, otherwise nothing changes.
         */
        private void stopBlinking() {
            if (blinkController != null && currentTimeView != null) {
                final BlinkController controller = blinkController;
                controller.handler.removeCallbacks(controller.runnable);
                controller.blinking = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * PHONE_TYPE_NONE means no telephony radio. A missing TelephonyManager is treated as a
         * phone.
         */
        private boolean isCellularPhone() {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                final int phoneType = telephonyManager.getPhoneType();
                return phoneType != TelephonyManager.PHONE_TYPE_NONE;
            } else {
                return true;
            }
        }

        /**
         * Expands the refresh item's action view when the menu exists; otherwise records the
         * request so onCreateOptionsMenu can start it.
         */
        private void startRefreshAnimation() {
            if (refreshMenuItem != null) {
                MenuItemCompat.expandActionView(refreshMenuItem);
                this.refreshSpinnerPending = false;
            } else {
                this.refreshSpinnerPending = true;
            }
        }

        private void stopRefreshAnimation() {
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            this.refreshSpinnerPending = false;
        }

        /**
         * Resets the seek bar to 0 and the label to "0:00", looking the bar up if it is not
         * cached.
         */
        private void resetProgress() {
            if (progressBar == null) {
                progressBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (progressBar != null) {
                progressBar.setProgress(0);
            }

            setCurrentTime("0:00");
        }

        /**
         * Schedules the first toggle after the controller's delay; the blinking flag keeps a
         * second call from scheduling another.
         */
        private void startBlinking() {
            if (blinkController != null) {
                final BlinkController controller = blinkController;
                if (!controller.blinking) {
                    controller.handler.postDelayed(controller.runnable, controller.delayMillis);
                    controller.blinking = true;
                }
            }
        }

        /**
         * True only when the cache service is bound, the uri is non-empty and the cache file path
         * for it exists on disk.
         */
        private boolean hasCacheFile(final String uri) {
            return audioCacheService != null && uri != null && uri.length() > 0
                    && new File(audioCacheService.getFilePath(uri)).exists();
        }

        /**
         * Hands a new playlist to the service while keeping the service's current track. If the
         * activity's playlist differs from the service's and the service holds an unrelated list,
         * nothing changes. Otherwise the current index is located and the playback state copied
         * before the service takes the playlist; a service without a playlist just receives it.
         */
        private void syncPlaylistWithService(Playlist thisPlaylist) {
            if (audioService != null && thisPlaylist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.clearCaches();
                    boolean playlistsEqual = false;
                    // Equal means the same instance, or all listed fields equal through
                    // ObjectUtils.equals.
                    if (playlist == servicePlaylist) {
                        playlistsEqual = true;
                    } else {
                        if (playlist instanceof Playlist) {
                            Playlist saved = playlist;
                            playlistsEqual = ObjectUtils.equals(servicePlaylist.expandTrigger, saved.expandTrigger) &&
                                    ObjectUtils.equals(servicePlaylist.title, saved.title) &&
                                    ObjectUtils.equals(servicePlaylist.id, saved.id) &&
                                    ObjectUtils.equals(servicePlaylist.folder, saved.folder) &&
                                    ObjectUtils.equals(servicePlaylist.shuffleMode, saved.shuffleMode) &&
                                    ObjectUtils.equals(servicePlaylist.className, saved.className) &&
                                    ObjectUtils.equals(servicePlaylist.repeatMode, saved.repeatMode) &&
                                    ObjectUtils.equals(servicePlaylist.expandState, saved.expandState) &&
                                    ObjectUtils.equals(servicePlaylist.items, saved.items) &&
                                    ObjectUtils.equals(servicePlaylist.shuffleOrder, saved.shuffleOrder);
                        }
                    }
                    if (!playlistsEqual) {
                        if (!servicePlaylist.isSameAs(thisPlaylist)) {
                            return;
                        }
                        // The service's index is kept when its item is the service's current
                        // track. Otherwise the track is searched by equals and then by url
                        // ignoring case; for example a current url "Song.MP3" matches "song.mp3"
                        // at position 3, giving index 3.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1
                                || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            // Find the service's current track in the new playlist, first by item, then by url
                            final AudioItem currentItem = audioService.getCurrentItem();
                            index = -1;
                            if (currentItem != null) {
                                if (thisPlaylist.items != null) {
                                    final int size = thisPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentItem.equals(thisPlaylist.items.get(i))) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                                if (index == -1) {
                                    final String currentUrl = currentItem.url;
                                    if (thisPlaylist.items != null && currentUrl != null) {
                                        final int size = thisPlaylist.items.size();
                                        for (int i = 0; i < size; i++) {
                                            if (currentUrl.equalsIgnoreCase(thisPlaylist.items.get(i).url)) {
                                                index = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // An index left at -1 keeps the playlist's own current index.
                        if (thisPlaylist.isValidIndex(index)) {
                            thisPlaylist.setCurrentIndex(index);
                        }
                    }
                    thisPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(thisPlaylist);
                audioService.startIndex = 0;
            }
        }

        /**
         * Maps a RingtoneManager type to its display name; any other type throws
         * IllegalArgumentException.
         */
        private String getSoundTypeName(int soundType) {
            String type = null;
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    type = getString(R.string.ringtone);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    type = getString(R.string.notification_sound);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    type = getString(R.string.alarm_sound);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            return type;
        }

        /**
         * False for a null uri, otherwise true when the uri differs from lastTrackInfoHtml.
         */
        private boolean hasNewTrackInfoHtml(final String uri) {
            return uri != null && !uri.equals(lastTrackInfoHtml);
        }

        /**
         * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
         * service holds this screen's playlist.
         */
        public class AudioServiceReceiver extends
                BroadcastReceiver {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if (Audio257299.this.isPlayingCurrentPlaylist()) {
                    if ("com.telnono.music.jojo.siwa123.broadcast.STATE_CHANGED"
                            .equals(action)) {
                        final String stateExtra =
                                intent.getStringExtra("com.telnono.music.jojo.siwa123.extra.STATE");
                        intent.getIntExtra("com.telnono.music.jojo.siwa123.extra.PLAYER_TYPE", 0);
                        // The state extra carries a PlaybackState name. Preparing and Playing show
                        // the pause button and stop the blink; Paused shows play and blinks the
                        // time; Stopped resets progress and blanks any title other than no_track.
                        // The list is then redrawn for every state.
                        AudioService.PlaybackState state =
                                AudioService.PlaybackState.valueOf(stateExtra);
                        switch (state) {
                            case Preparing: {
                                if (audioService != null) {
                                    setTrackTitle(audioService.getTitle());
                                }
                                updatePlayPauseButtons(true);
                                stopBlinking();
                                if (Audio257299.this.progressBar != null) {
                                    Audio257299.this.progressBar.setProgress(0);
                                }
                                setCurrentTime("0:00");
                                break;
                            }

                            case Stopped: {
                                resetProgress();
                                updatePlayPauseButtons(false);
                                stopBlinking();
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                                break;
                            }

                            case Playing: {
                                updateProgressBar();
                                updatePlayPauseButtons(true);
                                stopBlinking();
                                break;
                            }

                            case Paused: {
                                updatePlayPauseButtons(false);
                                startBlinking();
                                break;
                            }

                            default: {
                                break;
                            }
                        }

                        final RecyclerView.Adapter adapter = Audio257299.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if ("com.telnono.music.jojo.siwa123.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio257299.this.progressBar != null) {
                            // The seek position defaults to 0 when the extra is missing.
                            int currentPosition = intent.getIntExtra("com.telnono.music.jojo.siwa123.extra.SEEK_POSITION",
                                    0);

                            Audio257299.this.progressBar.setProgress(currentPosition);

                            String currentTime = TimeFormatter.format(currentPosition);
                            setCurrentTime(currentTime);
                        }
                    } else if ("com.telnono.music.jojo.siwa123.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.telnono.music.jojo.siwa123.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track. While the player is stopped and a real title
                        // is shown, the new text is replaced with "", so a stopped player keeps a
                        // blank title.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped &&
                                    statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                        setTrackTitle(nowPlayingText);
                    } else if ("com.telnono.music.jojo.siwa123.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.telnono.music.jojo.siwa123.broadcast.ERROR".equals(action)) {
                        // Errors replace the track title; a missing message changes nothing.
                        final String errorMessage =
                                intent.getStringExtra("com.telnono.music.jojo.siwa123.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }

        public class AudioCacheServiceReceiver extends
                BroadcastReceiver {

            @Override
            public void onReceive(final Context context, final Intent intent) {
            }
        }

        /**
         * Background pass that updates cache entries for the playlist. It reads activity fields
         * from the worker thread and returns a Boolean that onPostExecute uses to redraw the list.
         */
        final class CacheSyncTask extends AsyncTask {

            Audio257299 activity;

            @Override
            protected final Object doInBackground(Object[] args) {
                Boolean changed = false;
                if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                    if (this.activity.playlist != null) {
                        final AudioCacheService cacheService = this.activity.audioCacheService;
                    }
                } else {
                    final String externalStorageState = Environment.getExternalStorageState();
                    final boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                            Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

                    final boolean onWifi = NetworkChecker.isOnWifi();

                    // Without the player, only stale entries are checked: an entry loses its flag
                    // when external storage is not mounted (read-only counts as mounted) or its
                    // file is gone.
                    if (this.activity.audioService == null) {
                        final int containerCount = this.activity.playlist.size();
                        for (int i = 0; i < containerCount && !isCancelled(); ++i) {
                            final AudioItem item = this.activity.playlist
                                    .getItem(i);
                            if (item != null) {
                                final String uri = item.url;
                                if (this.activity.audioCacheService.hasItem(uri)) {
                                    final CacheItem cacheItem = this.activity.audioCacheService
                                            .getItem(uri);
                                    if (cacheItem.stale &&
                                    (!(mediaMounted && activity.hasCacheFile(uri))) ) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // When the service plays another playlist, a placeholder item stands in
                        // and samePlaylist is false, so the current-item branch at the end never
                        // runs for this list.
                        final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                        final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                        final int containerCount = this.activity.playlist.size();
                        for (int i = 0; i < containerCount && !isCancelled(); ++i) {
                            final AudioItem item = this.activity.playlist.getItem(i);
                            if (item != null) {
                                boolean sameItem = false;
                                final String uri = item.url;
                                if (currentItem != null && item.url != null && currentItem.url != null) {
                                    // Urls are normalized on both sides and compared ignoring case
                                    // to find the service's current track.
                                    sameItem = AudioItem.normalizeUrl(item.url)
                                            .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                                }
                                if (this.activity.audioCacheService.hasItem(uri)) {
                                    final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                    if (cacheItem.stale) {
                                        if (!(mediaMounted && this.activity.hasCacheFile(uri))) {
                                            this.activity.audioCacheService.setFlag(uri, false);
                                            changed = true;
                                        }
                                    }
                                    final CacheItem.CacheState cacheState = cacheItem.state;
                                    // On Wi-Fi a QUEUED entry starts downloading if downloadable
                                    // and not live. In any other case, an entry marked PLAYING or
                                    // STREAMING that is not the service's current track is reset
                                    // to STOPPED. For example, off Wi-Fi a QUEUED entry is left
                                    // unchanged.
                                    if (!onWifi || cacheState != CacheItem.CacheState.QUEUED) {
                                        if (cacheState == CacheItem.CacheState.PLAYING || cacheState ==
                                                CacheItem.CacheState.STREAMING) {
                                            if (!samePlaylist || !sameItem) {
                                                this.activity.audioCacheService
                                                        .setStatus(uri,
                                                                CacheItem.CacheState.STOPPED);
                                                changed = true;
                                            }
                                        }
                                    } else if (item.isDownloadable() && !item.stream.isLiveStream()) {
                                        this.activity.audioCacheService
                                                .startDownload(item.url, false, false);
                                    }
                                }
                                // The service's current track gets STREAMING or PLAYING while
                                // playing, or PAUSED when paused; a stopped player leaves its
                                // state alone.
                                if (samePlaylist && sameItem) {
                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            this.activity.audioCacheService
                                                    .setStatus(uri,
                                                            CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            this.activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else {
                                        if (this.activity.audioService.isPaused()) {
                                            this.activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return changed;
            }

            @Override
            protected final void onCancelled() {
            }

            /**
             * Redraws the list only when the pass finished uncancelled and changed something.
             */
            @Override
            protected final void onPostExecute(Object result) {
                final Boolean changed = (Boolean) result;
                if (!isCancelled() && changed && activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        /**
         * Handles playlist manager results. LOADED and EXPANDED replace the playlist from the
         * static holder, keeping the stored shuffle and repeat modes over the file's, then sync
         * with the service and redraw. NOT_LOADED falls back to expanding, and an ERROR with
         * ERROR_EXPANDING stops the spinner.
         */
        public class PlaylistManagerReceiver extends
                BroadcastReceiver {

            @Override
            public void onReceive(final Context context,
                                  final Intent intent) {
                final String action = intent.getAction();
                if ("com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action)) {
                    // Measured before the swap: the new playlist goes to the service if the
                    // service has no playlist or holds the one being replaced.
                    boolean playingThis = audioService != null &&
                            (audioService.getPlaylist() == null || audioService
                                    .getPlaylist().isSameAs(playlist));
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    final Playlist newPlaylist = Audio257299_PlaylistManager.getLoadedPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncPlaylistWithService(playlist);
                        refreshPlaylistView();
                        updateIndicators();
                        // A loaded playlist is saved again at once. The EXPANDED branch skips this
                        // because the expand intent already asks the manager to save.
                        savePlaylist();

                        if (playingThis) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }

                        updateProgressBar();

                        if (audioService != null &&
                                isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                } else if ("com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean playingThis = audioService != null &&
                            (audioService.getPlaylist() == null || audioService
                                    .getPlaylist().isSameAs(playlist));
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    final Playlist newPlaylist = Audio257299_PlaylistManager.getLoadedPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncPlaylistWithService(playlist);
                        refreshPlaylistView();
                        updateIndicators();

                        if (playingThis) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    stopRefreshAnimation();
                } else if ("com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.telnono.music.jojo.siwa123.Audio257299.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String state = intent.getStringExtra(
                            "com.telnono.music.jojo.siwa123.PlaylistManager.extra.STATUS");
                    if (state != null) {
                        final PlaylistState status = PlaylistState.valueOf(state);
                        switch (status) {
                            case ERROR_EXPANDING: {
                                stopRefreshAnimation();
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }
            }
        }

        public class SetRingtoneReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.telnono.music.jojo.siwa123.SetRingtoneService.RINGTONE_SET".equals(action)) {
                } else if ("com.telnono.music.jojo.siwa123.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }

        /**
         * Result handler for live-stream HTML. A page with html is remembered in lastTrackInfoHtml
         * and the dialog shows the item with empty metadata; a missing result clears the pending
         * item, removes the progress dialog and shows an error toast.
         */
        private final class TrackInfoHtmlCallback implements TrackInfoTask.AsyncPostExecutor {
            final AudioItem item;

            TrackInfoHtmlCallback(final
                                  AudioItem item) {
                this.item = item;
            }

            @Override
            public final void onPostExecute(StreamMetadata result) {
                if (result != null && result.html != null) {
                    lastTrackInfoHtml = result.html;
                    showTrackInfo(item, StreamMetadata.empty());
                } else {
                    pendingTrackInfoItem = null;
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.error_no_track_info));
                        }
                    });
                }
            }
        }

        /**
         * Result handler for file and remote metadata. Any non-null result is shown as is; null
         * ends like the HTML handler, with the progress dialog removed and an error toast.
         */
        private final class TrackInfoMetadataCallback implements TrackInfoTask.AsyncPostExecutor {
            final AudioItem item;

            TrackInfoMetadataCallback(final AudioItem item) {
                this.item = item;
            }

            @Override
            public final void onPostExecute(StreamMetadata result) {
                if (result != null) {
                    showTrackInfo(item, result);
                } else {
                    pendingTrackInfoItem = null;
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.error_no_track_info));
                        }
                    });
                }
            }
        }
    }
