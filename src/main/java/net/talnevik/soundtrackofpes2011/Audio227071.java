/*
 * Drives one audio playlist screen. It shows a RecyclerView of tracks plus inflated music controls
 * whose buttons, seek bar and time labels mirror a bound playback service, while a second bound
 * service tracks cached downloads of those tracks. The playlist is either built at once from four
 * resource arrays or, when expandable, loaded, expanded and saved by a separate playlist manager
 * service. That service hands results back through a static last-playlist slot and broadcasts
 * caught by an inner receiver. onCreate builds views and the playlist, onStart binds both services
 * and registers three receivers, and onStop saves, unbinds and unregisters them. Shuffle and
 * repeat modes live in a shared preferences file and are pushed into both the local and the
 * service playlist, and the per-track context menu covers sound setting behind a write-settings
 * then storage permission chain, sharing, a track info dialog fed by background loaders, and
 * downloads.
 */
package net.talnevik.soundtrackofpes2011;

import android.Manifest;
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
 * Acts as the click listener for the play, pause, prev, next, shuffle and repeat buttons and as
 * the track adapter's item-click and context-menu listener, so playback, mode toggles and
 * per-track menu actions all funnel into methods of this class.
 */
public class Audio227071 extends AndromoActivity implements
        View.OnClickListener, TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnContextMenuListener {
    /**
     * Playlist file name put on every load, save and expand request sent to the playlist manager,
     * so all three work on the same stored playlist.
     */
    private static final String PERSISTENCE_FILENAME = "Audio227071_playlist.json";
    /**
     * Cache file this screen wants the cache service to hold. cacheConnection loads it directly
     * when nothing is loaded; otherwise it saves the other loaded cache first and queues this name
     * as pendingLoadFile.
     */
    private static final String CACHE_FILENAME = "Audio227071_cache.dat";

    private static boolean sEnabled = true;
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Playlist currently shown. On connection it may be swapped for the service's own Playlist
     * object so item state changes are seen by both, and it is replaced wholesale when the
     * playlist manager reports a loaded or expanded list.
     */
    private Playlist playlist;
    private AudioCacheStore cacheLoadTask;
    /**
     * True from cacheConnection's onServiceConnected until disconnect or onStop; onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheServiceBound;
    /**
     * True between the player connection callback and disconnect or onStop; playTrackAt starts a
     * new bind whenever it is false.
     */
    private boolean serviceBound;
    /**
     * Set when a bind to the player has been requested but not yet connected, so onStart does not
     * bind a second time while one is pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays showRefreshAction when it is set, and the flag survives
     * recreation through instance state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next player connection or updateAdapter call starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; when it is false, onCreateOptionsMenu
     * removes the item and drops refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than fixed resources; it gates
     * saving in onStop and the manager status check in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing so it can
     * be saved and restored, and it is compared against no_track to decide whether a stop or a new
     * now-playing text clears the title.
     */
    private String statusText;
    private int toolbarColor;
    private Toast toast = null;
    private int displayRotation = -1;

    // Audio service
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate, or -1 when
     * absent; it is used to look up the activity title for fallback share text.
     */
    int activityIndex = -1;

    /**
     * Set from the binder on connection. While it is null, the download and delete context actions
     * fall back to sending intents to the cache service.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Current background cache check, started on each cache connection and cancelled and dropped
     * in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Control views looked up lazily by the setters below; onStop nulls the title and seek bar
     * references so they are found again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped by each blinker tick: when it is true the next tick shows the current time view, and
     * when it is false the next tick hides it.
     */
    private boolean blinkState = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity. Track info results
     * and dialog removals are posted through it so they run as separate messages on that looper.
     */
    private final Handler handler = new Handler();
    /**
     * Icon tints for active and inactive controls; both are replaced by applyToolbarTheme, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the swatch text color.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * Feature switches for the per-track context menu: each decides both whether
     * onCreateContextMenu adds the entry and whether onContextItemSelected acts on it. With these
     * values, only the track info and share entries are added.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;

    // Private constants for permission requests
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Permission request in progress, as the request constant (1 ringtone, 2 notification, 3
     * alarm) and the playlist index it is for. Both are -1 when idle and are reset to -1 on
     * decline, cancel or completion, so onActivityResult cannot replay a stale request.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    // Constants for restoring instance state
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; the track info strings
     * use literal keys instead.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Keys for shared preferences
    private static final String SHARED_PREFS_NAME =
            "net.talnevik.soundtrackofpes2011.AudioActivity";
    /**
     * Keys inside the SHARED_PREFS_NAME file. Their values are enum constant names written with
     * mode.name() and parsed back with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Fields for getting and showing track info
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids. onCreateDialog builds each dialog once, and onPrepareDialog either fills
     * the info dialog or starts the matching loader every time showDialog is called.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Item whose info is being fetched; non-null means the progress dialog should have a loader
     * running. It is saved as a parcelable so onCreate can tell a fetch was under way and request
     * the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared with an item's uri by isNewHtml: a live stream whose uri equals it gets empty
     * metadata instead of a fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. showTrackInfo sets it, the dialog's OK
     * and cancel listeners clear it, and it is saved so the scroll position can be captured on
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Running track info loader, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState
     * while the dialog shows, restored in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Field values for the info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * they round-trip through instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Player connection. On connect it takes the service, syncs the seek bar and blink state, then
     * reconciles playlists: it adopts the service's playlist when that matches ours, or hands ours
     * to a service that has none.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's LocalBinder; its service field is dereferenced with get()
            // and cast to AudioService.
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceBound = true;
            syncSeekBar();
            // A service that is already paused is shown at once by blinking the current time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Sync the audio service playlist with ours
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or empty is replaced by ours; a non-empty one
                // that does not match ours is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the current playlist matches the audio service playlist,
                    // get a reference to the latter, so that changes in the state
                    // of individual items will be shared between both
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter switches to the same object, so list rows reflect
                            // per-item state that the service changes.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending start-on-expand plays the first track now that the service exists;
                // updateAdapter handles the same flag when the playlist arrives after the
                // connection.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Icons are refreshed last, so they show the stored modes even when no playlist could
            // be reconciled.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection: switches the cache service to this screen's cache file, then starts a
     * background pass that reconciles the cache state of each item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheServiceBound = true;
            AudioCacheService service = audioCacheService;
            if (CACHE_FILENAME.length() > 0) {
                // When another cache file is loaded, it is saved first and ours is queued as
                // pendingLoadFile. When ours is already loaded, the queue is emptied. With nothing
                // loaded, ours is loaded at once.
                if (service.loadedFile != null && service.loadedFile.length() != 0) {
                    // Save the currently loaded cache before switching to ours
                    if (!CACHE_FILENAME.equals(service.loadedFile)) {
                        service.pendingLoadFile = CACHE_FILENAME;
                        service.saveCache(service.loadedFile);
                    } else {
                        service.pendingLoadFile = "";
                    }
                } else {
                    service.loadCache(CACHE_FILENAME);
                }
            }
            // Bring the cache state of the playlist items up to date
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio227071.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    // Toggles the current time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick shows the time when blinkState is true and hides it when false, then
                // inverts the flag, so two ticks make one blink.
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Seek bar refresher. Each run copies the service position into the bar and time label, and it
     * reposts itself after 1000 ms only while the service is playing, so it winds down on its own
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTimeMillis = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if (currentTimeMillis != -1) {
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
                    } else {
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio227071.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item as "title (artist, album, year)", leaving out empty
     * parts. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
     * remote item also gets " " plus its URI. With no title the URI alone is used. The result is
     * wrapped in listening_to; with neither title nor URI, or a null item, it is empty.
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null &&
                (item.title != null) && (item.title.length() > 0)) {
            nowPlayingText = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);

            if (haveArtist || haveAlbum || haveYear) {
                nowPlayingText += " (";
                if (haveArtist) {
                    nowPlayingText += artist;
                    if (haveAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (haveYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (haveAlbum) {
                    nowPlayingText += album;
                    if (haveYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (haveYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            // Add the URI after the name for a remote item
            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else if (item != null &&
                (item.uri != null) && (item.uri.length() > 0)) {
            nowPlayingText = item.uri;
        }

        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Localized name of a RingtoneManager type, used in toast messages; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                break;
        }

        throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
    }

    /**
     * Treats a missing TelephonyManager as having telephony, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as a progress indicator; when no menu item exists
     * yet, the request is deferred through startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Indicate we should start progress the next time
            // we have a valid refresh menu item.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the menu exists, and drops any deferred request in every case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Handles the control bar. Service commands are sent as intents to the bound service's class,
     * using action names the service itself supplies.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final Context context = this;

            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service first, then asks for the playlist's
                    // current index (or 0 without a playlist) with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start playback
                    Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
                    intent.putExtra("net.talnevik.soundtrackofpes2011.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.talnevik.soundtrackofpes2011.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop send the service's own action intents and do nothing until the
                // service is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, context, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, context, audioService.getClass()));
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored preference rather than from the playlist field, so the
                // button and the menus agree with what was last saved.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.next) {
                // Next and previous go through the service when it holds this playlist. Otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, context, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, context, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a different toast
                // for each step.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; while lastBadHtml is null,
     * every non-null uri counts as new.
     */
    private boolean isNewHtml(final String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * True when the cache service is bound and a file exists at the path it maps the uri to; a
     * null or empty uri never counts as cached.
     */
    private boolean isCachedFileExisting(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that, writing system settings needs no
     * runtime grant, so true is returned.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            // Earlier versions don't have this setting
            return true;
        }
    }

    /**
     * First step of the permission chain for setting a sound. It stores the request, explains it,
     * and on OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult then resumes with ensureStoragePermission. Cancel, any other button, or a
     * dismissal forgets the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.talnevik.soundtrackofpes2011"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards. The expander,
     * carrying the playlist id, owner class and stored modes, travels through the manager's static
     * last-playlist slot, while the ids of the four track resource arrays and the file name travel
     * as extras. The refresh spinner runs until a PLAYLIST_EXPANDED or expansion error broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio227071_PlaylistManager.class);

        // Set up expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio227071/playlist_704648_652434_227071";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio227071_PlaylistManager.setLastPlaylist(expander.build());

        // Store data manager extras
        intent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio227071_track_files);
        intent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio227071_track_titles);
        intent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio227071_track_descriptions);
        intent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio227071_track_types);

        // Set the filename to save and load
        intent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILENAME", PERSISTENCE_FILENAME);

        // Set up the expander to save automatically
        intent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to write
     * PERSISTENCE_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.action.SAVE", null, this,
                Audio227071_PlaylistManager.class);
        intent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILENAME", PERSISTENCE_FILENAME);
        Audio227071_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist and check its age against millisecsUntilStale.
     * The outcome arrives at PlaylistManagerReceiver as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * PLAYLIST_EXPANDED broadcast.
     */
    private void loadPlaylistIfStale(long millisecsUntilStale) {
        Intent intent = new Intent("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.action.LOAD", null, this,
                Audio227071_PlaylistManager.class);

        // Set the filename to save and load
        intent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILENAME", PERSISTENCE_FILENAME);

        // Check age after loading and expand if stale
        intent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsUntilStale);

        startService(intent);
    }

    /**
     * Moves the current index, then plays only if the adapter's playlist has an item at that index
     * and the service is set. The cached title view is dropped so the next syncSeekBar refetches
     * the title from the service. A bind is started if the service is not yet bound, and the
     * connection callback then syncs the seek bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.itemAt(index);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("net.talnevik.soundtrackofpes2011.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncSeekBar();
            }
        }
    }

    /**
     * Rebinds the seek bar to the service. The bar is enabled only while the service holds this
     * playlist; once the service is prepared, its max becomes the track duration and its progress
     * and both time labels are filled from the service, with the progress updater started if
     * playing. An unprepared service leaves the bar enabled at 0, and any other case disables it.
     */
    private void syncSeekBar() {
        // Get a reference to the SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If we are playing this playlist, enable the SeekBar
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the current time
                    int currentTimeMillis = audioService.getCurrentPosition();
                    if (currentTimeMillis != -1) {
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // Update the total time
                    int totalDurationMillis = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    if (totalDurationMillis != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDurationMillis));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start updating the progress
                    if (audioService.isPlaying()) {
                        // Schedules progressUpdater, which keeps reposting itself every second
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each sync. Only user drags act on it: they seek
                // the service when it holds this playlist, and the time label follows the thumb in
                // any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                // The buttons follow the service's playing flag, which updatePlayPauseButtons
                // narrows further to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the SeekBar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Used on Stopped: finds the seek bar again if onStop cleared it, zeroes it and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The running flag keeps a second call from posting another tick while one is already
     * scheduled.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Cancels pending ticks and forces the time visible so a blink cycle cannot leave it hidden;
     * nothing happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. If the service holds
     * a playlist that differs from ours, by identity and by every listed field, newPlaylist must
     * match it or nothing changes. The index is the service's current index when that slot still
     * holds the service's current item; otherwise newPlaylist is searched by equality, then by uri
     * ignoring case. For example, a current item with uri "A.mp3" and a newPlaylist item 2 with
     * uri "a.mp3" give index 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                Playlist current = playlist;
                boolean samePlaylist;
                if (current == servicePlaylist) {
                    samePlaylist = true;
                } else if (current instanceof Playlist) {
                    samePlaylist = ObjectUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
                            && ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.areEqual(servicePlaylist.expandMode, current.expandMode)
                            && ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.areEqual(servicePlaylist.expanderState, current.expanderState)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.areEqual(servicePlaylist.expandTime, current.expandTime)
                            && ObjectUtils.areEqual(servicePlaylist.items, current.items)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    samePlaylist = false;
                }
                if (!samePlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index == -1 && currentItem.uri != null) {
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied before setPlaylist, so the new object
                // reports the state the service is actually in.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the icon, then persists it with a
     * synchronous commit. A null or empty message, which the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders our playlist. The service playlist then copies our order when we have one
     * and its item count matches ours or it has no items, so both play the same sequence;
     * otherwise it shuffles on its own. The copy is a new list, so a later reshuffle of one leaves
     * the other alone. For example, if both hold 5 items, the service takes our 5-entry order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        // Set shuffle mode on playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sharedShuffleOrder = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if ((servicePlaylist.items == null) ||
                                (servicePlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            // Reuse the shuffle order of our playlist
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            sharedShuffleOrder = true;
                        }
                    }
                }

                if (!sharedShuffleOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets a playlist item as a ringtone, notification or alarm sound through SetRingtoneService,
     * passing the item, the playlist folder and the type. External storage must be mounted. Live
     * streams are refused, and ringtones are refused on devices without telephony, each with a
     * toast.
     */
    private void setItemAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the audio item
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.talnevik.soundtrackofpes2011.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.talnevik.soundtrackofpes2011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.talnevik.soundtrackofpes2011.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is shown; other modes reset to the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the active
     * tint, while OFF and unknown values get the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this,
                                    R.attr.colorPrimary));
                    imageView.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Computes the icon tints and applies them to the controls. A color of -1 takes the primary
     * text color of the toolbar theme and keeps the old value when that attribute resolves to 0;
     * any other color is used as is. The inactive tint is the theme's secondary color derived from
     * the active one, or equals the active tint when there is no theme. Shuffle and repeat get the
     * inactive tint here, and updateModeIcons recolors them by mode.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeIconColor);
        }
    }

    /**
     * The text is stored first, so it survives even when the title view cannot be found.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Play is hidden and pause shown only when playing is true and the service holds this
     * playlist; a service playing another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Determine if we are currently playing or paused
        boolean isPlaying = playing && isPlayingThisPlaylist();

        // Hide the play button when we are playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause button when we are playing
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service's playlist matches ours, whatever its playback state;
     * Playlist.matches decides what counts as a match.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when unset. The fallback to the playlist,
     * then the service, then OFF applies only when no preferences object is returned. A stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    // Default
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // Default
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first completely visible list row, or 0 when none is, in this activity's own
     * preferences (separate from SHARED_PREFS_NAME), together with the playback state and current
     * index. updateAdapter reads listIndex back to restore the scroll.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Find the first item visible
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * One Toast is created lazily and reused, with each call replacing its text, so a burst of
     * mode changes updates that toast instead of creating one per call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request code 50 comes from the write-settings screen. If the grant is now in place and a
     * request is pending, the chain continues to the storage check; if the grant is missing, the
     * pending request is dropped. Super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Order matters here: the controls stub must be inflated before the buttons are looked up, and
     * the recycler view and layout manager must exist before updateAdapter runs, which the
     * resource branch below does directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Audio227071_activity_title);

        // Inflate the music controls layout
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with the music controls layout. NO_ID keeps whatever id the layout's
        // root already has, and a null inflate result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add listener to the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Add listener to the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Add listener to the prev button
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Add listener to the next button
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the activity index
        if (activityIndex == -1) {
            // An entry matches when the package name, a dot and the entry together equal this
            // class's full name. The loop stops at the first match and leaves -1 when there is
            // none.
            final String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            final String packageName = this.getPackageName();
            final String currentClassName = this.getClass().getName();
            for (int i = 0, size = activityClasses.length; i < size; i++) {
                final String className = packageName + '.' + activityClasses[i];
                if (currentClassName.equals(className)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Records whether a track info fetch was in progress before recreation, which shortens the
        // staleness limit passed below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore saved instance state
            showingTrackInfo =
                    savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(
                    EXTRA_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // The restored title is shown at once, before any service connection provides a fresh
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        // Start-on-expand never carries over from a previous instance.
        refreshPending = false;

        // If the playlist is already loading or expanding, don't build it here
        if (!Audio227071_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable playlists come from storage. The refresh item is enabled, and the saved
            // list is loaded with a maximum age of 86,400,000 ms (24 hours), or 0 while a track
            // info dialog is showing or being fetched.
            if (playlistExpandable) {
                // Show the refresh action
                needRefreshAction = true;

                // Load the saved playlist, expanding it if stale
                loadPlaylistIfStale(
                        (!showingTrackInfo && !gettingTrackInfo) ?
                                86400000L : 0L);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander gets the four parallel resource arrays and the stored modes, and
                // the built playlist goes to the adapter at once.
                expander.playlistId = "Audio227071/playlist_704648_652434_227071";
                expander.expanderState = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources resources = getResources();
                expander.addTracks(
                        resources.getStringArray(R.array.Audio227071_track_files),
                        resources.getStringArray(R.array.Audio227071_track_titles),
                        resources.getStringArray(R.array.Audio227071_track_descriptions),
                        resources.getStringArray(R.array.Audio227071_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // While the manager is already busy, no new request is sent. A fresh start works out
            // expandability itself, while a recreated instance keeps the flags restored above. The
            // spinner is shown only when the busy work is an expansion.
            if (savedInstanceState == null) {
                // If not previously loaded, check if the playlist is expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // If the playlist manager is expanding, show the refresh action
            if (Audio227071_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume buttons adjust media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the content ad layout
        AdController.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default toolbar theme
        applyToolbarTheme(-1);
    }

    /**
     * Check whether storage permission is available.
     *
     * @param requestType the request type
     * @param itemIndex   the item index
     */
    private void ensureStoragePermission(int requestType, final int itemIndex) {
        // Has three outcomes. If the permission is missing and a rationale is due, a dialog
        // explains first, and its OK requests the permission using the pending request type as the
        // request code. If it is missing and no rationale is due, the request goes out directly.
        // If it is already granted, the sound is set now and the pending request is cleared.
        // Requests end in onRequestPermissionsResult.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio227071.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission is granted
            switch (requestType) {
                case REQUEST_PERMISSION_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Display a dialog for asking for permission.
     *
     * @param message            message to display
     * @param okListener         listener for the dialog buttons
     * @param onCancelListener   listener for any other cancellation
     */
    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument; any
        // other dismissal goes to onCancelListener.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener);
        // Cancel button
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(onCancelListener)
               .create()
               .show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio227071_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds each managed dialog once per id; onPrepareDialog fills it or starts its work on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog alertDialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in a field, so onPrepareDialog can fill its
                // views and onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build the track info dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                alertDialog = builder.setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               showingTrackInfo = false;
                           }
                       })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Build the getting track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                alertDialog = progressDialog;
                progressDialog.setMessage(getResources().getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader, forgets the pending item, and
                // removes the dialog, so the next showDialog builds a fresh one and
                // onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                alertDialog = super.onCreateDialog(dialogId);
            }
        }
        return alertDialog;
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as its
     * click, item-click and context-menu listener, and later calls swap the adapter's playlist.
     * The saved list position is then scrolled to, and a pending start-on-expand is resolved.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Update the recycler adapter with the current playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Read list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle start-on-expand
        if (refreshPending && playlist != null && audioService != null) {
            // Start-on-expand plays the first track only when the service is stopped, or paused on
            // a different playlist; the flag is cleared either way.
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the toolbar with its own icon; otherwise it is
        // removed. The refresh item is kept only when needRefreshAction is set, and a deferred
        // spinner request is replayed on it.
        if (shareMenuEnabled) {
            // Tweak the share menu item
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Returns true for handled items so super is skipped. The shuffle entries leave result false,
     * so super also receives them, and the repeat entries count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        final int menuItemId = item.getItemId();
        // goto_current_track only shows the no_current_track toast.
        if (menuItemId == R.id.goto_current_track) {
            final String message = this.getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            result = true;
        } else if (menuItemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (menuItemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (menuItemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }

        } else if (menuItemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }

        } else if (menuItemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }

        } else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            result = true;
        } else if (menuItemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (menuItemId == R.id.share) {
            // Share text prefers the service's now-playing text when the service is prepared,
            // ignoring no_track and appending the uri of a remote current item. Otherwise the
            // playlist's current item is formatted by getNowPlayingText. An empty result falls
            // back to listening_to with this activity's title.
            String nowPlayingText = "";
            if ((audioService != null) && audioService.isPrepared()) {
                final String title = audioService.getNowPlayingText();
                if (title != null) {
                    if ((title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                }

                // Add the URI for a remote item
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.currentItem();
                nowPlayingText = getNowPlayingText(currentItem);
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                        ActivityUtils.getActivityTitle(this, activityIndex));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);

            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Cancels any track info loader and forgets the service; bindings and receivers were already
     * released in onStop.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved; onCreate treats its presence as a pending track info
        // request.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(EXTRA_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise no
        // scroll is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View rootView = trackInfoView.findViewById(R.id.scrollview);
            if (rootView != null) {
                trackInfoScrollY = rootView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * For the info dialog, each section's heading, rule and text are shown only when its field is
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog, this is
     * where the loader is chosen and started.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;

                // Set the title text
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist
                View headingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View ruleView =
                        trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the album
                headingView =
                        trackInfoView.findViewById(R.id.album_heading);
                ruleView =
                        trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the year
                headingView =
                        trackInfoView.findViewById(R.id.year_heading);
                ruleView =
                        trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the Shoutcast information
                headingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the description text
                headingView =
                        trackInfoView.findViewById(R.id.description_heading);
                ruleView =
                        trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after the current pass, once
                            // the new description text is in place.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;

                // Live streams fetch Shoutcast metadata unless their uri equals lastBadHtml, in
                // which case empty metadata is shown instead. Other items use an asset loader for
                // local assets and a remote loader otherwise, and all of them report through a
                // callback into showTrackInfo.
                if (item.stream.isLive()) {
                    // Start getting track info
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoLoaderCallback callback =
                                new TrackInfoLoaderCallback() {
                                    @Override
                                    public void completionCallback(
                                            ShoutcastMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }
                                };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoLoaderCallback callback =
                            new TrackInfoLoaderCallback() {
                                @Override
                                public final void completionCallback(
                                        ShoutcastMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                    if (item.isLocalAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetUri = item.uri;
                            String assetFolder = playlist.folder;
                            // Assets inside a playlist folder are opened as folder plus '/' plus
                            // uri; for example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            // A null or empty folder leaves the uri as is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetUri = assetFolder + '/' + assetUri;
                            }
                            assetTask.execute(getAssets().openFd(assetUri));
                        } catch (IOException e) {
                            // A missing asset abandons the fetch. Dismissal is posted because this
                            // code runs inside the dialog's own preparation.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, the progress dialog is dismissed by a posted call for the
                // same reason.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The task and pending item are cleared immediately. UI work is posted to the handler created
     * with the activity. Null or the shared empty metadata gives just the item title. Otherwise
     * the title becomes "item title", two line separators, then the stream title, and for a live
     * stream the metadata lines form the Shoutcast section; a file's tags give none. Artist, album
     * and year are always cleared here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineFeed = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineFeed +
                                    lineFeed + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = !item.stream.isLive() ? "" :
                                ((metadata.online != 0) ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineFeed +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + lineFeed +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineFeed +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineFeed +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Clear the content for now
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Only the description comes from the item itself; the emptied artist, album
                    // and year sections are then hidden by onPrepareDialog.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing the dialog runs onPrepareDialog, which copies these fields into its
                    // views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * When a stopped activity is restarted, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED triggers a new expansion, and SAVED triggers a load with the
     * 24-hour staleness limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, check the status of the data manager
        if (playlistExpandable) {
            AdController.resume();

            PlaylistStatus status = Audio227071_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check the age
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and current track on every pause.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the player with a START action and player type 0 unless it is bound or a bind is
     * pending, binds the cache service, and registers the service, ringtone and playlist manager
     * receivers if they are not registered yet. syncSeekBar runs now and again from the connection
     * callback, since the service may not be connected yet.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get player type from preferences
        playerType =
                PodcastPreferences.getPlayerType(this);

        // Bind to controller
        if (!serviceBound && !serviceBindRequested) {
            // Bind to the player service
            serviceBindRequested = true;
            Intent intent = new Intent("net.talnevik.soundtrackofpes2011.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.talnevik.soundtrackofpes2011.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the service receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.talnevik.soundtrackofpes2011.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2011.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2011.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2011.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create the ringtone service receiver
        if (setRingtoneReceiver == null) {
            // Initialize the receiver
            IntentFilter intentFilter = new IntentFilter(
                    "net.talnevik.soundtrackofpes2011.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.talnevik.soundtrackofpes2011.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Create the data manager receiver
        if (playlistManagerReceiver == null) {
            // Initialize the receiver
            IntentFilter intentFilter = new IntentFilter(
                    "net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Synchronize the SeekBar
        syncSeekBar();
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find the parent shuffle mode menu
        final MenuItem shuffleModeItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                final MenuItem menuItem = shuffleModeMenu.findItem(
                        (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int id;
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem menuItem = repeatModeMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the REQUEST_PERMISSION constants sent by ensureStoragePermission, and an
     * empty result array means the request was cancelled. The pending request is cleared after
     * every result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String permissions[], int[] grantResults) {
        switch (requestType) {
            case REQUEST_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds both services, unregisters all three receivers, and drops
     * the cached seek bar and title views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio227071_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache status task
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unregister the service connection
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the service receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone service receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the data manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear controls
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the controls background alone; the text color goes to
     * applyToolbarTheme in every case, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Context items carry the playlist index as their item id and the action as their group id,
     * matching onCreateContextMenu. Every recognized group returns true even when its option is
     * disabled, so super sees only unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case RingtoneManager.TYPE_RINGTONE: {
                    if (ringtoneOptionEnabled) {
                        // Without write-settings access the chain starts at the system settings
                        // screen; with it, the chain goes straight to the storage permission
                        // check.
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_PERMISSION_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_PERMISSION_RINGTONE, itemIndex);
                        }
                    }
                    result = true;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_PERMISSION_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    result = true;
                    break;
                }
                case 3:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_PERMISSION_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_PERMISSION_ALARM_SOUND, itemIndex);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareOptionEnabled) {
                        Intent intent = null;
                        // Shares one item's formatted text, falling back to the activity title
                        // when the item yields no text.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(itemIndex);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ActivityUtils.getActivityTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case 6: { // Get track info
                    final AudioItem audioItem =
                            (playlist == null) ? null : playlist.itemAt(itemIndex);
                    // Storing the item and showing the progress dialog is enough, because
                    // onPrepareDialog picks and starts the loader.
                    if (audioItem != null) {
                        audioItem.stream.isLive();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    result = true;
                    break;
                }
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(itemIndex);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are queued. With the cache service
                            // bound, the download starts directly with autoplay; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts it.
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent =
                                            new Intent("net.talnevik.soundtrackofpes2011.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.talnevik.soundtrackofpes2011.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 12: { // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(itemIndex);
                        if (audioItem != null) {
                            // Same as download and play, but with autoplay off on both paths.
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent =
                                            new Intent("net.talnevik.soundtrackofpes2011.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.talnevik.soundtrackofpes2011.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 13: { // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.itemAt(itemIndex);
                        if (audioItem != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = audioItem.uri;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = service.cache.getStatus(uri);
                                // A cancel is sent to FileDownloader, through the cache service's
                                // context, only for an item whose cache status is DOWNLOADING.
                                if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("net.talnevik.soundtrackofpes2011.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 14: { // Start from beginning
                    // Start from beginning and resume both go through playTrackAt with the item's
                    // index.
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                }
                case 15: { // Resume track
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                }
                case 16: { // Pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only on the item the service is currently on within
                        // this playlist; requests for other rows are ignored.
                        if (playlist.matches(audioService.getPlaylist())) {
                            // Send a pause command directly to the audio service
                            if (playlist.isCurrentItem(itemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 17: { // Stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            // Send a stop command directly to the audio service
                            if (playlist.isCurrentItem(itemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 18: { // Cancel and Remove
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateList = false;
                        // For the current item, the service seeks to 0 and the cached progress is
                        // reset. For any other item only the cached progress is reset, which needs
                        // the cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.uriAt(itemIndex), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.uriAt(itemIndex), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 19: { // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(itemIndex);
                        if (audioItem != null) {
                            // Deletes the cached file directly when the cache service is bound, or
                            // else through a DELETE intent to that service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("net.talnevik.soundtrackofpes2011.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                default:
                    break;
            }
        }

        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuItemIndex) {
        // Builds the per-item menu only for a valid index. Group ids select the action and the
        // item id carries the index back to onContextItemSelected. Track info is offered for each
        // non-null item, and the ringtone entry needs both its option and telephony.
        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
            AudioItem item = playlist.itemAt(menuItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(RingtoneManager.TYPE_RINGTONE, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(RingtoneManager.TYPE_NOTIFICATION, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored; any other tap plays that row.
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.talnevik.soundtrackofpes2011.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.talnevik.soundtrackofpes2011.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED adopt the manager's last
     * playlist with the stored modes, hand it to the service, and refresh the list and icons;
     * LOADED also saves it and resyncs the seek bar and blinking. NOT_LOADED starts an expansion,
     * and an ERROR broadcast carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service is updated
                // directly only when it exists and holds either no playlist or one that matches
                // ours.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio227071_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // As for LOADED, this is decided before the playlist is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio227071_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.talnevik.soundtrackofpes2011.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.STATE");
                    intent.getIntExtra("net.talnevik.soundtrackofpes2011.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and the pause button, with progress at zero.
                    // Stopped resets progress and clears the title unless it shows no_track.
                    // Playing resyncs the seek bar, which restarts the progress updater. Paused
                    // shows play and blinks the time.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            syncSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.talnevik.soundtrackofpes2011.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent and drives both the bar and
                        // the label.
                        int currentTimeMillis = intent.getIntExtra("net.talnevik.soundtrackofpes2011.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
                    }
                } else if ("net.talnevik.soundtrackofpes2011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. A non-empty text arriving while
                    // the service is stopped is blanked when the current title is set and is not
                    // no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"net.talnevik.soundtrackofpes2011.broadcast.TRACK_CHANGED".equals(action)
                        && "net.talnevik.soundtrackofpes2011.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist items up to date
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Owning activity, set by cacheConnection before execute; doInBackground reads the
         * playlist and both services through it.
         */
        Audio227071 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs on a background thread and returns whether any cache record changed, which
            // decides whether onPostExecute redraws the list. The loops stop early once the task
            // is cancelled.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Storage mounted read-only still counts as available for the cached-file
                // existence check.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean canDownload = ConnectivityChecker.isAvailable();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, AudioItem.empty() is used as the
                        // current item.
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.itemAt(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem;
                            // An item is current when the normalized uris are equal ignoring case;
                            // a null uri on either side never matches.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrentItem = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached is reset to unfinished when storage is
                                // unavailable or its file is gone. For example, a cached file
                                // deleted from storage gets setFinished(uri, false), and changed
                                // becomes true.
                                if (cacheItem.cached && !(storageAvailable && activity.isCachedFileExisting(uri))) {
                                    activity.audioCacheService.setFinished(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With connectivity, queued items that are downloadable and not
                                // live are started. PLAYING or STREAMING records are set to
                                // STOPPED unless the item is the current one of the playing
                                // playlist.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached-file check runs.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.itemAt(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached
                                    && !(storageAvailable && activity.isCachedFileExisting(uri))) {
                                activity.audioCacheService.setFinished(uri, false);
                                changed = true;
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

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread; the list is redrawn only when the pass was not cancelled
            // and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
