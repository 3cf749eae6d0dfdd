/*
 * Drives a screen that lists an audio playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloads and per-track state. When
 * Playlist.isExpandable says so, the playlist is loaded, expanded and saved by
 * Audio213096_PlaylistManager. Requests go out as intents and results come back as broadcasts to
 * PlaylistManagerReceiver; otherwise the playlist is built at once from four resource arrays.
 * onStart binds both services and registers the receivers that onStop unbinds and unregisters.
 * Because audioService is set only when the connection arrives, code that uses it checks it for
 * null. Shuffle and repeat modes are kept in shared preferences and pushed into both the local and
 * the service's playlist; row context menus lead to track-info dialogs, sharing, cache actions and
 * a two-step permission flow for setting a ringtone, notification or alarm sound.
 */
package com.mivorio.dev640283.app689867;

import android.Manifest;
import android.app.AlertDialog;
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

/**
 * The three interfaces make this activity the click target for the transport buttons and the
 * receiver of row taps and row context-menu requests from AudioListAdapter, which is created in
 * refreshAdapter with this activity passed in for those roles.
 */
public class Audio213096 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getListeningType, and the share
     * paths pass it to AppInfo.getListeningLabel to build a fallback text when no track text can
     * be built.
     */
    int listeningType = -1;
    /**
     * Written only when onToolbarSwatchReady receives a value other than -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    // state
    private String statusText;
    /**
     * Saved and restored under the key "LastBad7Html"; isNewHtml compares a stream url against it,
     * and a url equal to it skips the remote stream-info fetch and shows the dialog with empty
     * stream info instead.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. showTrackInfo sets it; the
     * dialog's OK button and cancel clear it. It is kept across recreation, and while it is true
     * onCreate passes a max age of 0 instead of one day when loading the playlist.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onCreate restores it, and updateTrackInfoViews scrolls back to it once the
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. A null or empty value hides that section's heading,
     * separator and text; showTrackInfo and clearTrackInfo overwrite them, and all six are stored
     * in the saved-instance bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the lookup, and cleared when the lookup ends or is cancelled. Being parcelled into
     * the bundle, it survives recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed, and set to null once its result has been shown.
     */
    TrackInfoTask trackInfoTask;
    private static boolean sFirstLaunch = true;
    /**
     * When true, refreshAdapter and the audio service connection start track 0. onCreate resets it
     * to false on every creation.
     */
    private boolean pendingRefresh;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which the support library calls while
     * retaining state across a configuration change, and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a refresh animation that was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is available; it is also kept in the
     * saved-instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable when it starts a load, or when it finds a load already running on a fresh
     * start.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track-type and file arrays. It selects between the
     * manager-driven load path and the build-from-resources path, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One static checker is shared by every instance and is queried by isParentReachable with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    /**
     * Both pending fields hold -1 when no request is waiting. Otherwise they keep the requested
     * kind (1 ringtone, 2 notification sound, 3 alarm sound) and the row position. This lets a
     * set-sound request survive the trip to the system write-settings screen or the runtime
     * storage-permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Builds "audio_event" from the lower-cased "Audio" plus "_event"; being static, it can be
     * called without touching instance state.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // view references
    private MenuItem refreshMenuItem;
    /**
     * These view references are filled lazily by the setters and lookups further down. onStop
     * clears trackTitleView and seekBar so they are looked up again after a restart.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // data
    private Playlist playlist;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences.getPlayerMode on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore pendingTrackInfoCache;

    // services
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindingInProgress is set as soon as
     * bindService is called and reset in onStop. Together they stop onStart from binding a second
     * time, and they tell onStop that an unbind is owed even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Non-null after the cache connection arrives. The cache actions in the context menu call it
     * directly when set, and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one already shown instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Placeholder colours until applyThemeColors runs at the end of onCreate. After that, dimColor
     * tints inactive shuffle and repeat indicators and highlightColor tints active controls and
     * text.
     */
    private int dimColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, on the main thread, so posted runnables run
     * on the UI thread; it defers dialog removal and showing until the current callback has
     * returned.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as seen in onCreate.
     */
    private int displayRotation = -1;

    // context menu options
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    // toggles the current time label while playback is paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily by setCurrentTime, so ticks before it has been looked up
            // do nothing. When it exists, it is shown when blinkVisible is true and hidden when
            // false, and the flag then flips for the next tick.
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
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds
     * (one day is 1000 * 60 * 60 * 24 = 86,400,000). The outcome arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.action.LOAD", null, this, Audio213096_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", "Audio213096_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist object is not put into the intent. It is handed over through the static
     * Audio213096_PlaylistManager.setPlaylist before the service starts, so that call has to come
     * first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.action.SAVE", null, this, Audio213096_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", "Audio213096_playlist.json");
        Audio213096_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the storage key, the current shuffle
     * order and repeat mode, and this class's name as expander. It then sends the ids of the four
     * track arrays to build from. SAVE_AFTER_EXPANDING asks the manager to write the result to the
     * same json file. The refresh animation started here is stopped when PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio213096_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = "Audio213096/playlist_689867_640283_213096";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.order = this.getPlaylistMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.expanderClass = this.getClass().getName();
        Audio213096_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213096_track_files);
        intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213096_track_titles);
        intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213096_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213096_track_types);
        intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", "Audio213096_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Request code 50 is the system write-settings screen opened from showWriteSettingsDialog. Its
     * result code is ignored; canWriteSettings is checked afresh instead. If the permission is now
     * granted and a request is pending, it continues to the storage-permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.checkPermissionThenSet(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop act only once the audio
     * service is bound, so a tap before the connection arrives does nothing. Prev and next fall
     * back to moving the local playlist cursor when the service is playing a different playlist or
     * none.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this screen's playlist before the play intent is sent,
                    // so TRACK_INDEX is read against it; without a playlist the index falls back
                    // to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.currentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev640283.app689867.extra.TRACK_INDEX", playIndex);
                    playIntent.putExtra("com.mivorio.dev640283.app689867.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, stepping is left to the service so its
                // cursor and playback stay together. Otherwise only the local cursor moves, and
                // the list is redrawn to show the new current row without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two orders using the mode stored in preferences. For
                // example, a stored SEQUENTIAL leads to SHUFFLE with the "shuffle is on" toast.
                if (this.getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, toastMessage);
                } else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, toastMessage);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step persists the
                // new mode, applies it to the service and the local playlist, and shows a matching
                // toast.
                switch (repeatMode) {
                    case OFF:
                        String toastMessage = getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                }
            }
        }
    }

    /**
     * Setup order matters. The controls stub is inflated before the buttons are looked up so they
     * exist. The list is wired before any playlist is shown. Saved state is restored before
     * choosing how to obtain the playlist, because restored track-info state changes the max age
     * passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio213096_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A button is looked up only if the field is still null, then given this activity as click
        // listener; a missing view is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout is expected to contain R.id.recycler, since it is used without a null check;
        // the fixed-size hint tells RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(listeningType == -1) {
            listeningType = AppInfo.getListeningType(this);
        }

        boolean restoredInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // restoredInfo is true when the info dialog was showing or a lookup was pending at
            // save time; either case later selects a max age of 0 for the playlist load.
            restoredInfo = this.showingTrackInfo;
            if (pendingTrackInfoItem != null) {
                restoredInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredInfo = false;
        }

        this.pendingRefresh = false;
        // If the manager is already loading, no second load is started. On a fresh start the
        // expandable flag is recomputed; after recreation the bundled values are kept. The refresh
        // animation resumes only if the manager reports it is expanding.
        if (Audio213096_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio213096_track_types,
                        R.array.Audio213096_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio213096_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio213096_track_types,
                    R.array.Audio213096_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                int maxAgeMilliseconds;
                // Normally a saved playlist up to one day old (86,400,000 ms) is accepted; when
                // track-info state was restored, 0 is passed instead.
                if (!this.showingTrackInfo && !restoredInfo) {
                    maxAgeMilliseconds = 1000 * 60 * 60 * 24;
                } else {
                    maxAgeMilliseconds = 0;
                }
                this.loadPlaylist(maxAgeMilliseconds);
            } else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays with the stored order and repeat mode, so the adapter can be filled at
                // once and no manager broadcast is involved.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Audio213096/playlist_689867_640283_213096";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio213096_track_files,
                        R.array.Audio213096_track_titles, R.array.Audio213096_track_descriptions, R.array.Audio213096_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = this.getPlaylistMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.expanderClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme, since no palette
        // swatch is known yet.
        this.applyThemeColors(-1);
    }

    /**
     * toolbarTextColor of -1 means "derive from theme". In that case highlightColor comes from the
     * toolbar theme when R.attr.toolbar_theme resolves to a non-zero resource, and otherwise keeps
     * its previous value. dimColor starts equal to highlightColor and is replaced by the theme's
     * accent for it when the theme resolves. Play, pause, prev, next and the time and title texts
     * get the highlight; shuffle and repeat get the dim colour until their indicators are updated.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if(toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.highlightColor = ThemeUtils.colorFor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        } else {
            this.highlightColor = toolbarTextColor;
        }
        this.dimColor = this.highlightColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.dimColor = ThemeUtils.accentColorFor(ThemeUtils.themeFor(this, toolbarTheme), highlightColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(highlightColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(highlightColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls background alone; the text colour is reapplied in
     * either case, and -1 there again means "derive from theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(toolbarTextColor);
    }

    /**
     * Managed dialogs are created once per id and then reused by showDialog until removeDialog
     * drops them. Id 2 is the track-info dialog; its content view is kept in trackInfoView so
     * updateTrackInfoViews can fill it. Id 3 is the indeterminate "getting track info" progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup with interruption and removes
                // the dialog, so the next showDialog(3) builds a fresh one. If no task is running,
                // the cancel leaves all state unchanged.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it refreshes the text from the trackInfo fields. For id 3
     * it starts the lookup for pendingTrackInfoItem: remote stream info for a stream whose url
     * differs from lastBadHtml, or tag reading for an asset or other uri. Results reach the
     * Audio213096_* listeners, which are given this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isStream()) {
                    // For a live stream, a url that is new by isNewHtml fetches stream
                    // info; any other url shows the dialog with empty stream info.
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(new Audio213096_ShoutcastInfoListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener metadataListener = new Audio213096_TagInfoListener(this, item);
                    if (item.isAsset()) {
                        // Assets are opened by path relative to the asset root, prefixed by the
                        // playlist folder when it is non-empty. For example, folder "tracks" and
                        // uri "a.mp3" give "tracks/a.mp3", while a null or "" folder gives
                        // "a.mp3".
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio213096_ItemInfoFallback(this, item));
                            }
                        }
                    } else {
                        LocalTrackInfoTask urlTask = new LocalTrackInfoTask(metadataListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the empty progress dialog is removed through a post, so
                // the removal runs after this preparation call has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Fills the track-info dialog's view from the trackInfo* fields while it is showing.
     */
    void updateTrackInfoViews() {
        // Does nothing unless the dialog is flagged as showing and its view exists. Each of the
        // five optional sections (artist, album, year, stream info, description) has a heading, a
        // separator line and a text. All three are made visible with the text set when the field
        // is non-empty, and all three are GONE otherwise; an empty title shows the "no title"
        // string instead.
        if (this.showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted to the ScrollView, so it runs after the new description
                    // text has been laid out and the saved offset can be reached. It is restored
                    // only when a description is present.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio213096.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Blanks the trackInfo* fields before a new track's info goes in.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        // Resetting the offset makes the next track's dialog open at the top instead of at the
        // previous track's scroll position.
        trackInfoScrollY = 0;
    }

    /**
     * Ends the lookup: removes the wait dialog and drops the task and the pending item.
     */
    void dismissTrackInfoProgress() {
        removeDialog(3);
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when showShareAction is
     * false. The refresh item is kept only for expandable playlists, and its reference is stored
     * so startRefreshAnimation can act on it. An animation requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Marks the submenu entries that match the stored shuffle order and repeat mode before the
     * menu opens; an unexpected repeat mode falls back to checking "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A lookup still running is cancelled with interruption so its listener, which holds this
     * activity, gets no further work. The service reference is also dropped, since the binding was
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;

        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String listeningText;
        switch (item.getItemId()) {
            // Share text prefers the service's current track. It uses "listening to <title>"
            // unless the title is empty or equals the no-track string, and appends the item's uri
            // when showUrl() allows it. Without a service track it uses the local current item
            // through buildNowPlayingText, and with nothing at all a generic listening label. For
            // example, title "Intro" with a shown url "u" gives "listening to Intro u" in the
            // string's wording.
            case R.id.share: {
                listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentStatus = audioService.getCurrentTitle();
                    if (currentStatus != null && currentStatus.length() > 0 && !currentStatus.equals(getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, currentStatus);
                    }

                    AudioItem i = audioService.getCurrentItem();
                    if (i != null && i.showUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + i.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    AudioItem current = this.playlist.getCurrentItem();
                    listeningText = this.buildNowPlayingText(current);
                }

                if (listeningText.length() == 0) {
                    listeningText = this.getString(R.string.listening_to, AppInfo.getListeningLabel(this, listeningType));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                this.startActivity(intent);
                return true;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            // Saves the list position first, then rebuilds the playlist from resources through the
            // manager; the refresh animation runs until the manager reports the result.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Shuffle entries change the mode silently (null message) and still pass the item to
            // the base class; the repeat entries below return true only when a local playlist
            // exists.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                return super.onOptionsItemSelected(item);
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Saves the first fully visible row and the playlist's playback state and index each time the
     * screen loses focus, so refreshAdapter can scroll back to that row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Negative positions, such as -1 for a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position, so
     * onContextItemSelected can recover both from one MenuItem. The ringtone entry also requires a
     * device with a phone type other than none.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.allowNotificationSound) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.allowAlarmSound) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes to the base class. Groups 1, 2 and 3 set a
     * ringtone, notification or alarm sound, first sending the user to the write-settings screen
     * when that permission is missing. The other groups share, play, show info, or drive the cache
     * service for the row's uri.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1: {
                    if(this.allowRingtone) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionThenSet(1, position);
                        } else {
                            this.showWriteSettingsDialog(1, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if(this.allowAlarmSound) {
                        if (canWriteSettings()) {
                            this.checkPermissionThenSet(3, position);
                        } else {
                            this.showWriteSettingsDialog(3, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if(this.allowNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionThenSet(2, position);
                        } else {
                            this.showWriteSettingsDialog(2, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if(this.allowShare) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem shareTrack = this.playlist.getItem(position);
                            if (shareTrack != null) {
                                String shareText = this.buildNowPlayingText(shareTrack);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getListeningLabel(this, listeningType));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrackAt(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 6: {
                    if(this.playlist != null) {
                        AudioItem i = this.playlist.getItem(position);
                        if(i != null) {
                            i.source.isStream();
                            // The info lookup itself is started by onPrepareDialog(3), which reads
                            // pendingTrackInfoItem, so the item must be stored before showDialog
                            // is called.
                            this.pendingTrackInfoItem = i;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if(playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        // Downloads apply only to downloadable, non-stream items. Group 11 asks
                        // for autoplay after download and group 12 does not. The bound cache
                        // service is called directly when available, and otherwise the DOWNLOAD
                        // intent starts AudioCacheService with the same choice.
                        if(i != null && i.isDownloadable()  && !i.source.isStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(i.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640283.app689867.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", i.uri);
                                intent.putExtra("com.mivorio.dev640283.app689867.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if(playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if(i != null && i.isDownloadable() && !i.source.isStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(i.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640283.app689867.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", i.uri);
                                intent.putExtra("com.mivorio.dev640283.app689867.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if(playlist != null && this.audioCacheService != null) {
                        AudioItem i = playlist.getItem(position);
                        if(i != null) {
                            this.audioCacheService.cancelDownload(i.uri);
                        }
                    }
                    break;
                }
                case 19: {
                    if(playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if(i != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(i.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640283.app689867.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", i.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // Restarting from zero differs by case. For the track the service is currently
                    // on, the service is seeked to 0 without auto-start and the cached progress is
                    // also zeroed. For any other row, only the cached progress is zeroed, which
                    // needs the cache service. The list redraws only if something changed.
                    boolean shouldNotify = false;
                    if(audioService != null && playlist != null) {
                        boolean isCurrentPlaylist =  playlist.isSameAs(audioService.getPlaylist());
                        boolean isSelectedTrack = playlist.isCurrentTrack(position);
                        if(isCurrentPlaylist && isSelectedTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                String url = playlist.getItemUri(position);
                                audioCacheService.setProgress(url, 0);
                            }
                            shouldNotify = true;
                        } else if(audioCacheService != null) {
                            String url = playlist.getItemUri(position);
                            audioCacheService.setProgress(url, 0);
                            shouldNotify = true;
                        }

                        if(shouldNotify) {
                            RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                            if (viewAdapter != null) {
                                viewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 16: {
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // playlist the service holds; for other rows the tap has no effect.
                    if(audioService != null && playlist != null) {
                        boolean isCurrentPlaylist =  playlist.isSameAs(audioService.getPlaylist());
                        boolean isSelectedTrack = isCurrentPlaylist && playlist.isCurrentTrack(position);
                        if(isCurrentPlaylist && isSelectedTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if(audioService != null && playlist != null) {
                        boolean isCurrentPlaylist =  playlist.isSameAs(audioService.getPlaylist());
                        boolean isSelectedTrack = isCurrentPlaylist && playlist.isCurrentTrack(position);
                        if(isCurrentPlaylist && isSelectedTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the "which" argument;
     * cancelling by back or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * From API 23 (M) writing system settings needs a user grant checked with
     * Settings.System.canWrite. Earlier releases grant it at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request before asking, so onActivityResult can resume it after the user returns
     * from the system screen. The positive button opens that app's write-settings page with
     * request code 50; the negative button, any other button and cancelling clear the pending
     * request.
     */
    private void showWriteSettingsDialog(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The negative button and any other button but positive drop the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev640283.app689867"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Second gate after write-settings: storage write permission. When it is missing, the request
     * code sent to requestPermissions is the kind itself (1, 2 or 3), and
     * onRequestPermissionsResult maps it back. When it is already granted, the kind is turned into
     * the matching RingtoneManager type at once and the pending request is cleared. The pending
     * fields are filled first so the asynchronous branches still know the track.
     */
    private void checkPermissionThenSet(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = position;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permission != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType equals the type passed in at this
                                        // point, so the request code matches the non-rationale
                                        // branch below.
                                        ActivityCompat.requestPermissions(Audio213096.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch(type) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 come from checkPermissionThenSet and select ringtone, notification
     * or alarm. An empty grantResults, as for an interrupted request, counts as a denial. The
     * pending request is cleared afterwards for every request code, including ones passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneOrSound(this.pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneOrSound(this.pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneOrSound(this.pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists are refreshed here. If the manager's stored status is EXPANDED the
     * playlist is rebuilt from resources; if SAVED it is reloaded with a one-day (86,400,000 ms)
     * max age; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio213096_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(1000 * 60 * 60 * 24);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the same keys onCreate reads back. The scroll offset is taken from the live dialog
     * view only while the info dialog is showing, and the pending item is stored only when a
     * lookup is in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binding uses the START action with player type 0, and both flags guard against a second bind
     * when onStart repeats. The cache service is bound and each receiver registered only if not
     * already done. updateSeekBar runs now, but it disables the bar while audioService is still
     * null; onServiceConnected calls it again once the service arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);
        if(!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev640283.app689867.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640283.app689867.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app689867.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerPackageReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app689867.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640283.app689867.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerPackageReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerPackageReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on every stop unless the manager reports a save
        // already in progress.
        if (this.playlistExpandable && !Audio213096_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // Cancelling the cache status task stops its loop and also makes onPostExecute skip the
        // list refresh.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // The service is unbound, connected or not yet, and all receivers are removed here,
        // matching the binding and registering in onStart.
        if (this.serviceBound || this.bindingInProgress) {
            // unbindService is called whenever a bind was issued, even if the connection never
            // arrived, because a bind with BIND_AUTO_CREATE stays registered until it is unbound.
            unbindService(audioServiceConnection);

            serviceBound = false;
            bindingInProgress = false;
        }
        if (this.cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing these references makes the next updateSeekBar find the views again and reload
        // the title from the service. It also stops positionUpdater, which checks seekBar for null
        // before rescheduling.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, a
     * non-stream item, and a phone type other than none for ringtones. A toast names the reason
     * for any failure. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and its result comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if(!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev640283.app689867.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev640283.app689867.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev640283.app689867.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager constants; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String description;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                description = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                description = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                description = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return description;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE makes
        // this false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the bound service holds a playlist that isSameAs judges equal to the local
        // one; this does not by itself mean audio is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Rebinds the seek bar to the service state. It is disabled unless the service holds this
     * playlist. When a track is loaded, the bar's max is the duration and a reported position or
     * duration of -1 shows "0:00". If playback is running, a 1000 ms position poll starts. A new
     * change listener is attached each call and the play/pause buttons are synced.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if(this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    seekBar.setMax(this.audioService.getDuration());
                    // The title is fetched from the service only when the title view reference is
                    // null, as it is after onStop or playTrackAt.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.positionUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service; progress set by the code itself
                        // arrives with fromUser false and is ignored, so the polling does not feed
                        // back into seeking.
                        if (fromUser && Audio213096.this.audioService != null) {
                            if(Audio213096.this.isPlayingCurrentPlaylist()) {
                                Audio213096.this.audioService.seekTo(progress);
                            }
                            Audio213096.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                this.seekBar.setOnSeekBarChangeListener(seekBarListener);
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position and reschedules itself 1000 ms later while the service reports
     * playing. The loop ends when playback stops or when onStop sets seekBar to null; a position
     * of -1 shows "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with the
     * no-track string when playback stops.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The first call creates the adapter with this activity as click and context-menu listener;
     * later calls only swap in the current playlist. The list then scrolls to the "listIndex"
     * stored by savePreferences (0 if absent). A pending refresh starts track 0 when the service
     * is stopped, or paused on a different playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this,
                        playlist, R.layout.audio_list_row_audio213096));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * With the refresh item known, android.support.v4.view.g.b is applied to it and the deferred
     * flag is cleared. Otherwise the flag is set so onCreateOptionsMenu applies it once the menu
     * exists.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a deferred start, so a menu created later does not start an
     * animation that has already ended.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the activities that can act as parent come from the activity_000_classes
        // array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio213096_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that follow a request sent
     * by setRingtoneOrSound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app689867.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev640283.app689867.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the new playlist, with the stored
     * repeat mode and order applied over the loaded ones, and sync it into the service. NOT_LOADED
     * falls back to expanding from resources. An ERROR carrying ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameService = false;
            Playlist loaded = null;

            if ("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameService is computed before playlist is replaced, so it compares the
                // service's playlist with the old local one. It is true when the service has no
                // playlist or already holds this screen's list.
                sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();
                loaded = Audio213096_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    // playlist already points at the loaded object here, so syncServicePlaylist's
                    // comparison against this.playlist and its argument refer to the same
                    // instance.
                    Audio213096.this.syncServicePlaylist(playlist);

                    Audio213096.this.refreshAdapter();
                    Audio213096.this.updateShuffleIndicator(Audio213096.this.getPlaylistMode());
                    Audio213096.this.updateRepeatIndicator(Audio213096.this.getRepeatMode());
                    // A freshly loaded playlist is saved straight back; the expanded branch below
                    // does not save, because expandPlaylist already asked the manager to save
                    // after expanding.
                    Audio213096.this.savePlaylist();
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    Audio213096.this.updateSeekBar();
                    // If the service holds this playlist and is paused, the current-time label
                    // starts blinking, as it does when a Paused state broadcast arrives.
                    if (audioService != null && Audio213096.this.isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio213096.this.expandPlaylist();
            } else if ("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();
                loaded = Audio213096_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    Audio213096.this.syncServicePlaylist(playlist);

                    Audio213096.this.refreshAdapter();
                    Audio213096.this.updateShuffleIndicator(Audio213096.this.getPlaylistMode());
                    Audio213096.this.updateRepeatIndicator(Audio213096.this.getRepeatMode());
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even if the manager returned no playlist, so the refresh
                // spinner cannot stay on.
                Audio213096.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.mivorio.dev640283.app689867.Audio213096.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name, since Enum.valueOf throws
                    // IllegalArgumentException for any other string; only ERROR_EXPANDING leads to
                    // any action.
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio213096.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist, so another playlist's
     * playback does not change this screen's bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio213096.this.isPlayingCurrentPlaylist()) {
                String serviceState;
                if ("com.mivorio.dev640283.app689867.broadcast.STATE_CHANGED".equals(action)) {
                    serviceState = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640283.app689867.extra.PLAYER_TYPE", 0);
                    // Stopped resets the bar and time and shows the play button. It also stops
                    // blinking and forces the label visible, then blanks the title unless it
                    // already shows the no-track string. Preparing shows the new title and the
                    // pause button with a zeroed bar. Playing rebinds the bar, which restarts
                    // position polling. Paused shows play and starts the blink.
                    switch (AudioService.PlaybackState.valueOf(serviceState)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) Audio213096.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            Audio213096.this.setCurrentTime("0:00");
                            Audio213096.this.updatePlayPauseButtons(false);
                            if (Audio213096.this.blinkHelper != null && Audio213096.this.currentTimeView != null) {
                                Audio213096.this.blinkHelper.stop();
                                Audio213096.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio213096.this.statusText != null
                                    && !Audio213096.this.statusText.equals(Audio213096.this.getString(R.string.no_track))) {
                                Audio213096.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if(audioService != null) {
                                Audio213096.this.setTrackTitle(audioService.getCurrentTitle());
                            }
                            Audio213096.this.updatePlayPauseButtons(true);
                            if(Audio213096.this.blinkHelper != null && Audio213096.this.currentTimeView != null) {
                                Audio213096.this.blinkHelper.stop();
                                Audio213096.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio213096.this.setCurrentTime("0:00");

                            break;
                        case Playing:
                            Audio213096.this.updateSeekBar();
                            Audio213096.this.updatePlayPauseButtons(true);
                            if(Audio213096.this.blinkHelper != null && Audio213096.this.currentTimeView != null) {
                                Audio213096.this.blinkHelper.stop();
                                Audio213096.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            Audio213096.this.updatePlayPauseButtons(false);
                            if(Audio213096.this.blinkHelper != null) {
                                Audio213096.this.blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the adapter can show the new
                    // state of the current track.
                    RecyclerView.Adapter viewAdapter = Audio213096.this.recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640283.app689867.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio213096.this.seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0, which moves the bar to the
                        // start.
                        int position = intent.getIntExtra("com.mivorio.dev640283.app689867.extra.SEEK_POSITION", 0);
                        Audio213096.this.seekBar.setProgress(position);
                        Audio213096.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev640283.app689867.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no-track string. While the service is
                    // stopped and the title already shows something other than that string, the
                    // new text is replaced by "", which keeps the title blank after a stop.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio213096.this.getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio213096.this.statusText != null && !Audio213096.this.statusText.equals(Audio213096.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    Audio213096.this.setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev640283.app689867.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640283.app689867.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio213096.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService. The bar is synced at once, and a paused service starts the time label
            // blinking.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            Audio213096.this.updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Reconciles playlists. An empty or missing service playlist is replaced by ours
            // without auto-start. A service playlist judged the same is adopted, so the screen and
            // the service share one object and one cursor, and the adapter is pointed at it. Any
            // other service playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                if(pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            Audio213096.this.updateShuffleIndicator(Audio213096.this.getPlaylistMode());
            Audio213096.this.updateRepeatIndicator(Audio213096.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // On connection the cache service is asked to load "Audio213096_cache.dat". One
            // CacheStatusTask then reconciles the cache records with the files on disk and the
            // service's playback state, and refreshes the list if anything changed.
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad("Audio213096_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio213096.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTrackInfoCache = null;
        }
    };

    /**
     * Moves the local cursor to the row, then plays it only if the adapter yields an item and the
     * service is known. The service gets the playlist, start position 0 and auto-start off before
     * the explicit play intent with TRACK_INDEX. Nulling the title view makes updateSeekBar fetch
     * the new title. If the service is not yet bound, it is bound with the same intent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = audioListAdapter != null ? audioListAdapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev640283.app689867.extra.TRACK_INDEX", position);
            startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playbackActive) {
        // The pause button shows only while playback is active on this playlist; in every case
        // exactly one of play and pause stays visible, where both exist.
        boolean showPause = playbackActive && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String trackUri) {
        // A null uri gives false. Otherwise it is true unless the uri equals lastBadHtml; for
        // example, with lastBadHtml null any non-null uri counts as new.
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    // hands the freshly loaded playlist to the audio service, carrying over its current track and state
    private void syncServicePlaylist(Playlist loaded) {
        // When the service already has a playlist, it is replaced only if it matches the current
        // local one or is the same playlist as the loaded one. If neither holds, the method
        // returns and the service keeps what it plays. When the service playlist's cursor no
        // longer points at the service's current item, that item is looked up in the loaded list
        // by identity, then by uri. For example, cursor 2 while item X plays, with X at index 4 in
        // the loaded list, gives cursor 4. The service's playback state is copied over.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the loaded list leaves the loaded playlist's
                    // own cursor unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called with the stream info for a track, or with empty info. The task and pending item are
     * cleared at once. The dialog work is posted to the main thread: the progress dialog is
     * removed, the fields are filled, and showDialog(2) runs, whose preparation fills the views
     * from these fields.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // info is compared by reference with what ShoutcastInfo.empty() returns. A
                    // stream title is appended below the track title after a blank line. The
                    // stream block lists online status, current/total listeners, peak, maximum and
                    // bitrate, one per line, using the platform line separator.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + info.getTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.totalListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no tag data, so artist, album and year are blanked and
                    // the description comes from the track itself; the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * The local playlist is reordered first. The service's playlist also gets the new order, but
     * it is shuffled only if it does not hold the same tracks as the local one. The mode is
     * committed synchronously to preferences, where getPlaylistMode reads it, and a toast appears
     * only for a non-empty message.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if(this.playlist != null) {
            this.playlist.order = order;
            if(order == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.order = order;
            if(order == Playlist.PlaylistOrder.SHUFFLE) {
                if(this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(order);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640283.app689867.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            // SHUFFLE keeps the current drawable and uses the highlight tint; SEQUENTIAL and
            // anything else reset the shuffle icon with the dim tint.
            switch(order) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is told first, so it follows the new mode for the next track. The local
     * playlist, the indicator and the stored preference follow, and getRepeatMode later reads that
     * preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640283.app689867.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS keeps the plain repeat icon, and
            // its final tint is the highlight colour set by the last setColorFilter call. OFF and
            // any other value use the plain icon dimmed.
            switch(mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    }

    private void savePreferences() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // 0 is stored then. The playback state name and current index are stored only when a
            // playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored preference decides, with OFF as the default name. Enum.valueOf throws if a stored
     * string is not a RepeatMode name. The playlist and service fallbacks are used only when no
     * preferences object is obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640283.app689867.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode: the stored name decides, with SEQUENTIAL as default, and the
     * fallbacks apply only without a preferences object.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640283.app689867.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if(order == null) {
            if(this.playlist != null) {
                order = this.playlist.order;
            } else if(this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Reconciles the cache service's per-uri records with files on disk and with the service's
     * playback. It reads the activity's fields from a background thread and returns whether any
     * record changed, so onPostExecute can redraw the list on the main thread.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {
        Audio213096 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updatedView = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CachePreferences.isAutoDelete();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if(activity.audioService != null) {
                    // When the service holds a different playlist, the current item is
                    // AudioItem.empty() and sameAsCurrent is false, so no row is treated as the
                    // playing one.
                    boolean sameAsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem cachedItem = activity.playlist.getItem(index);
                        if(cachedItem != null) {
                            String url = cachedItem.uri;
                            boolean isCurrentItem = cachedItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cachedData = activity.audioCacheService.getItem(url);
                                if (cachedData.downloaded) {
                                    // The downloaded flag is cleared when auto-delete is off, or
                                    // when the service's path for the url does not name an
                                    // existing file.
                                    if (!autoDelete || (!(activity.audioCacheService != null && url != null && url.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(url)).exists()))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updatedView = true;
                                    }
                                }
                                CacheItem.CacheState itemState = cachedData.state;
                                // With auto-download on, a QUEUED downloadable, non-stream item
                                // starts downloading without autoplay. In other cases a row left
                                // in PLAYING or STREAMING that is not the service's current item
                                // is reset to STOPPED.
                                if (!autoDownload || itemState != CacheItem.CacheState.QUEUED) {
                                    if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                        if (!sameAsCurrent || !isCurrentItem) {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            updatedView = true;
                                        }
                                    }
                                } else {
                                    if(cachedItem.isDownloadable() && !cachedItem.source.isStream()) {
                                        activity.audioCacheService.download(cachedItem.uri, false, false);
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service leaves it untouched.
                            if (sameAsCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        updatedView = true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        updatedView = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updatedView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags are reconciled,
                    // using the same auto-delete and file-existence rule.
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem cachedItem = activity.playlist.getItem(index);
                        if(cachedItem != null) {
                            String url = cachedItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cachedData = activity.audioCacheService.getItem(url);
                                if (cachedData.downloaded) {
                                    if (!autoDelete || (!(activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getPath(url)).exists()))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updatedView = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updatedView;
        }

        @Override
        protected void onPostExecute(Boolean updatedView) {
            // A cancelled task (onStop cancels it) or one that changed nothing skips the redraw.
            if(!isCancelled() && updatedView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts. For example, title "Intro"
     * with artist "Band" gives "Intro (Band)", and adding album "Live" gives "Intro (Live, Band)".
     * The uri is appended after a space when showUrl() allows it. An untitled item falls back to
     * its uri. A non-empty result is wrapped in the listening_to string, while an empty result
     * stays "" so callers can pick their own fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                nowPlaying = title + " (";
                if (hasAlbum) {
                    nowPlaying = nowPlaying + album;
                    if (hasArtist) {
                        nowPlaying = nowPlaying + ", " + artist;
                    }
                    if (hasYear) {
                        nowPlaying = nowPlaying + ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlaying = nowPlaying + artist;
                    if (hasYear) {
                        nowPlaying = nowPlaying + ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying = nowPlaying + year;
                }
                nowPlaying = nowPlaying + ")";
            } else {
                nowPlaying = title;
            }
            String url = item.uri;
            if (item.showUrl()) {
                nowPlaying = nowPlaying.length() > 0 ?  nowPlaying + " " : nowPlaying;
                nowPlaying = nowPlaying + url;
            }
        } else if(item != null) {
            String url = item.uri;
            if(url != null && url.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        nowPlaying = nowPlaying.length() == 0 ? "" : this.getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * The Toast is created once with an empty text and reused; null or empty messages show
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
}
