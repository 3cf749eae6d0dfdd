package com.mivorio.dev640283.app689867;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer. The screens bind it for its state and start
 * it with the play, pause, stop, previous and next actions; every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.mivorio.dev640283.app689867.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev640283.app689867.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev640283.app689867.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev640283.app689867.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev640283.app689867.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev640283.app689867.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev640283.app689867.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev640283.app689867.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev640283.app689867.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev640283.app689867.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev640283.app689867.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.mivorio.dev640283.app689867.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev640283.app689867.extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev640283.app689867.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev640283.app689867.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev640283.app689867.extra.ERROR_MESSAGE";

    /** Offset in milliseconds at which the next prepared track starts. */
    public int startPosition;

    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    // The item the player holds; it can differ from the playlist's current item after the
    // screens hand over a reloaded list.
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, wrapping this service so screens can call its methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the service is not restarted with a null intent, so intent is read
        // without a check.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // The index defaults to 0; an out-of-range index or a missing playlist makes this
            // action do nothing.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            if (playlist != null && playlist.isValidIndex(index)) {
                // The track already in the player (the same track, also in a reloaded list)
                // resumes when paused and is left alone when it is playing; any other track
                // starts from the beginning.
                if (!AudioItem.areSame(playlist.getItem(index), currentItem)) {
                    play(index);
                } else if (state == PlaybackState.Paused) {
                    // player is non-null here: Paused is only set while a player holds a prepared
                    // track.
                    player.start();
                    setState(PlaybackState.Playing);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next need a playlist to have been handed over.
            playlist.previous();
            play(playlist.currentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            playlist.advance(Playlist.AddReason.MANUAL);
            play(playlist.currentIndex());
        }
        // A killed service is not restarted; a new action has to start it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Makes the track at index current and prepares it; onPrepared starts it. Asset tracks open
     * inside the playlist's folder, the way the screens open them for track info.
     */
    private void play(int index) {
        if (player != null) {
            // The old player is released before it is replaced, so no player is reused across
            // tracks.
            player.release();
        }
        // The index moves before currentItem is read, so both refer to the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset path: folder/uri, or the bare uri when the folder is null or empty. For
                // example, folder music and uri a.mp3 give music/a.mp3.
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken the descriptor, so it can be closed here.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed open stops and reports; no track-changed broadcast goes out.
            fail();
            return;
        }
        // Order: track change, then the new title, then the Preparing state.
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title));
        setState(PlaybackState.Preparing);
        // Asynchronous: onPrepared starts playback, or onError reports the failure.
        player.prepareAsync();
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared before the Stopped broadcast, which therefore carries a null item.
        currentItem = null;
        setState(PlaybackState.Stopped);
        // A stopped service lives on only while a screen is bound to it.
        stopSelf();
    }

    /**
     * Stops and reports that the current track cannot be played; the report comes after the
     * Stopped broadcast, which clears the screens' title, so the title keeps the message.
     */
    private void fail() {
        // The message is built before stop clears currentItem, which it reads.
        String message = getString(R.string.unable_to_play, currentItem.title);
        stop();
        sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Keeps the playlist's state in step with the service and tells the receivers. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state, so holders of the list see it without asking the
            // service.
            playlist.playbackState = newState;
        }
        // Every change is broadcast with the current item, which is null after a stop.
        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition applies to every prepared track and is not reset here; 0 or less starts at
        // the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on by the playlist's repeat mode: one track plays again, all tracks wrap round, and
     * with repeat off playback stops after the last track in play order.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK prepares the same index again from startPosition.
            play(playlist.currentIndex());
        } else if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS || playlist.hasNext()) {
            playlist.advance(Playlist.AddReason.MANUAL);
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled, so onCompletion is not called as well.
        return true;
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Hands over the list to play from without touching the track in the player. A null list
     * keeps the one held, so the play button of a screen without a list plays from it.
     */
    public void setPlaylist(Playlist playlist) {
        // A new list leaves the player alone, and currentItem may not be in it; ACTION_PLAY
        // compares with areSame.
        if (playlist != null) {
            this.playlist = playlist;
            if (autoStart) {
                // This restarts the current index even when that track is already playing, as play
                // always releases the player.
                play(playlist.currentIndex());
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** When set, a list handed over by setPlaylist starts playing at once. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        // A late Preparing broadcast can ask after a stop.
        return currentItem != null ? currentItem.title : "";
    }

    public boolean hasTrack() {
        return currentItem != null;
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

    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isStream();
    }

    /** Position in milliseconds, or -1 while no track is prepared. */
    public int getPosition() {
        // player is non-null in Playing and Paused, so it is only touched then.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, or -1 while no track is prepared. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored while no track is prepared, and then nothing is broadcast.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }
}
