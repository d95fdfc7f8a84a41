/*
 * Background music player that owns one MediaPlayer and plays tracks from a Playlist that a bound
 * client sets. Clients bind for direct calls such as setPlaylist, seekTo and position queries.
 * They send started intents for transport commands, which onStartCommand maps onto play, pause,
 * stop, next and previous. play resets the player, announces the track, state and title, then
 * prepares asynchronously; onPrepared starts playback and onCompletion asks the playlist for the
 * next index. Every state change passes through setState, which copies it into the playlist and
 * broadcasts it with the player type and current item.
 */
package net.talnevik.soundtrackofpes2011;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Bound and started service that plays a playlist on MediaPlayer. Commands arrive as started
 * intents (get*Action()), and every change is reported by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "net.talnevik.soundtrackofpes2011";
    static final String ACTION_START = PREFIX + ".audio.action.START";
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + ".extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Index played when a PLAY command names no valid track.
     */
    public int startIndex;
    private boolean autoPlay;
    private int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * -1 until play first runs; together with currentItem it identifies the track that a PLAY may
     * resume.
     */
    private int currentIndex = -1;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, wrapping this service for the direct calls below.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Any command may carry a player type; without one the previous value is kept and later
        // echoed in state broadcasts.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
            // Checked only when a playlist is set; an out-of-range index falls back to startIndex,
            // so index 12 in a 10-track list plays startIndex.
            if (playlist != null && !playlist.isValidIndex(index)) {
                index = startIndex;
            }
            // A paused track asked for again resumes where it stopped.
            if (state == PlaybackState.Paused && index == currentIndex && playlist != null
                    && AudioItem.isSameItem(playlist.itemAt(index), currentItem)) {
                // Resuming needs the same index and, through isSameItem, the same track, because a
                // new playlist may hold a different track at that index.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored in every other state, so a Preparing track still starts when
            // onPrepared runs.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance and movePrevious move the playlist's own index, and play reads it back; when
            // they return false nothing happens.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                play(playlist.getCurrentIndex());
            }
        }
        // With NOT_STICKY, a killed process does not bring the service back with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // Released rather than reset because the service is going away; prepared is cleared so
            // that position queries stop using the player.
            player.release();
            player = null;
        }
        prepared = false;
        super.onDestroy();
    }

    /**
     * Loads the playlist's track at index and prepares it; onPrepared starts it.
     */
    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.itemAt(index) : null;
        // A missing playlist, or an index the playlist has no item for, leaves playback as it was.
        if (item == null) {
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            // The partial wake lock keeps the CPU running during playback with the screen off; the
            // listeners route prepared, completion and error events back to this class.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns a reused player to the idle state, which setDataSource requires.
            player.reset();
        }
        // Cleared before the new source is set, so getCurrentPosition and seekTo do not touch a
        // player that is not prepared.
        prepared = false;
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;

        // Broadcasts go out in the order track, then Preparing state, then title, all before any
        // data is loaded.
        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(trackChanged);
        setState(PlaybackState.Preparing);
        Intent textChanged = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textChanged);

        try {
            if (item.isLocalAsset()) {
                // Bundled tracks are opened through the asset manager, which gives their byte
                // range inside the package; try-with-resources closes fd once setDataSource
                // returns.
                try (AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // Remote uris are handed to MediaPlayer as strings and streamed from the network.
                player.setDataSource(item.uri);
            }
            // Preparation runs asynchronously, and either onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad path, an unreachable URL or an illegal player state all end in fail, which
            // stops playback and broadcasts the error.
            fail();
        }
    }

    private void stop() {
        if (player != null) {
            // The player is kept for reuse by play; only onDestroy releases it.
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops, then reports the failure; the activity shows the message as the title.
     */
    private void fail() {
        stop();
        Intent error = newBroadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.player_error_cannot_play));
        sendBroadcast(error);
    }

    private void setState(PlaybackState newState) {
        // The state is copied into the playlist so that a client holding the playlist can read it
        // without going through the service.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem is null until the first play.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start, so a position query made right after this state broadcast gets real
        // values.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist decides what follows by its repeat and shuffle modes; nothing left stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets the playlist apply its repeat and shuffle modes, unlike the MANUAL
        // reason that NEXT uses.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Playback goes on; the new playlist takes over the current state.
     */
    public void setPlaylist(Playlist playlist) {
        // currentIndex still refers to the old list, so a later PLAY resumes only if isSameItem
        // matches the new list's item at that index.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Milliseconds, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // The prepared flag guards the player, which may be null or not yet prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Any http or https item counts, whether live or not.
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * Seeks the prepared track and reports the new position.
     */
    public void seekTo(int millis) {
        if (prepared) {
            // The broadcast carries the requested position, not a value read back from the player
            // after seeking.
            player.seekTo(millis);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            sendBroadcast(intent);
        }
    }

    /**
     * The current track's title, or the no_track text when there is none.
     */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
