/*
 * Shows an audio playlist in a RecyclerView, with play, pause, previous and next buttons, shuffle
 * and repeat toggles, a seek bar and per-track context actions such as ringtone, cache download,
 * track info and share. Each onStart binds AudioService and AudioCacheService and registers three
 * broadcast receivers, and the matching onStop unbinds and unregisters them. The playlist is
 * either built straight from resource arrays or, when expandable, loaded and expanded by
 * Audio213099_PlaylistManager, which reports back by broadcast and hands the result over through
 * its static current-playlist accessor. Shuffle and repeat choices are stored in a shared
 * preference file and applied both to the local playlist and to the service's copy. Track-info
 * lookups are started from a managed progress dialog, and their results flow back through
 * showTrackInfo into the trackInfo* fields that fill the info dialog.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the transport buttons and as AudioListAdapter's item-click and
 * context-menu listener, so list rows and buttons all route into methods of this class.
 */
public class Audio213099 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * Shared by every instance. isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the listening type has not been resolved yet. onCreate fills it from AppInfo once,
     * and the share actions pass it to AppInfo.getListeningLabel for their fallback text.
     */
    int listeningType = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is set only once the connection callback arrives. serviceBinding is set as soon
     * as bindService is called, so onStart does not issue a second bind while the first is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Receives the AudioService once it is bound and makes the activity and the service agree on
     * one playlist before the controls are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef is dereferenced and cast to
            // AudioService, so this connection must only be used for binds to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // audioService is now non-null, so updateSeekBar can enable the bar and show position
            // and duration if the service is playing this activity's playlist.
            updateSeekBar();

            // A service that was paused before the activity came up gets the same blinking time
            // display that a Paused state broadcast would start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no playlist or an empty one, it takes this activity's playlist
            // without autostart. If the service already holds an equivalent playlist, the activity
            // switches to the service's instance instead, so the list shows the service's current
            // index and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on, playlist and the adapter refer to the service's own Playlist
                    // object, so index changes the service makes are seen by the list without a
                    // reload.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // needsRefresh asks for playback from the first track once the service is
                // available. It is cleared right after, so this happens at most once per request.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // The indicators are drawn from the saved preferences rather than from the service,
            // which keeps them in step with the prefs that setShuffleMode and setRepeatMode write.
            Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();
            updateShuffleIcon(playlistOrder);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, asks it to load its records from "Audio213099_cache.dat",
     * and starts a CacheSyncTask that reconciles those records with the playlist and the playback
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.requestLoad("Audio213099_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference in
            // doInBackground, so it has to be set before execute.
            cacheSyncTask.activity = Audio213099.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts and the brackets when all
     * three are missing. It adds the URI when showUrl() is true. With no title, only the URI is
     * used. With no text at all, as for a null track, it returns "".
     */
    private String getListeningText(AudioItem track) {
        String listeningText = "";
        if (track != null) {
            String trackName = track.title;
            if (trackName != null && trackName.length() > 0) {
                listeningText += trackName;

                String artistName = track.artist;
                String albumName = track.album;
                String releaseYear = track.year;

                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (releaseYear != null && releaseYear.length() > 0);

                // Example: title "Song", artist empty, album "Blue", year "2001" takes the
                // hasAlbum branch and builds "Song (Blue, 2001)". With only an artist "A" it
                // builds "Song (A)".
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";

                    if (hasArtist) {
                        listeningText += artistName;
                        if (hasAlbum) {
                            listeningText += ", " + albumName;
                        }
                        if (hasYear) {
                            listeningText += ", " + releaseYear;
                        }
                    }
                    else if (hasAlbum) {
                        listeningText += albumName;
                        if (hasYear) {
                            listeningText += ", " + releaseYear;
                        }
                    }
                    else if (hasYear){
                        listeningText += releaseYear;
                    }
                    listeningText += ")";
                }
                if (track.showUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += track.uri;
                }

            }
            else {
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    listeningText += track.uri;
                }
            }

        }
        // The empty result is kept unformatted on purpose: both share actions test for length 0
        // and then substitute the AppInfo listening label.
        return listeningText.length() == 0 ? "" : getString(R.string.listening_to, listeningText);
    }

    /**
     * pendingType holds a context-menu group id and pendingIndex a track position while a
     * permission request or the system settings screen is outstanding. -1 in either field means no
     * request is pending, and every outcome path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * ringtoneType is one of the GROUP_ID_SET_* values, not a RingtoneManager type. It is also
     * used as the permission request code, so onRequestPermissionsResult can switch on it and map
     * it to the right RingtoneManager type.
     */
    private void requestStoragePermission(int ringtoneType, int position) {
        pendingType = ringtoneType;
        pendingIndex = position;
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the ringtoneType argument here, because it
                                // was stored at the top of the method and the dialog runs later on
                                // the same activity.
                                ActivityCompat.requestPermissions(Audio213099.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale, the request goes out directly. The answer arrives in
                // onRequestPermissionsResult with the group id as its request code and
                // pendingIndex still holding the track position.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission is already granted. The ringtone, notification and alarm context-menu
            // groups are turned into RingtoneManager types here. Any other value does nothing.
            switch (ringtoneType) {
                case GROUP_ID_SET_RINGTONE:
                    setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_ID_SET_NOTIFICATION_SOUND:
                    setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ID_SET_ALARM_SOUND:
                    setMediaAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back or by touching outside, so pending state is cleared
     * on every exit path.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheStore trackInfoLoader;

    /**
     * Each time the runnable runs, it applies the current blinkVisible value to the elapsed-time
     * text and then flips it. Because blinkVisible starts false, the first run hides the text.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Stopping the blinker alone could leave the text hidden mid-cycle, so visibility is forced
     * back to VISIBLE.
     */
    private void blinkDone() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private int screenRotation = -1;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has run. startProgressWhenReady
     * remembers a refresh-progress request made before that, and needRefreshAction decides whether
     * the refresh item stays in the menu. The two flags are saved in the instance state bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Content of the track-info dialog. These values are saved and restored with the instance
     * state, so the dialog can be rebuilt after recreation without running the lookup again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * showingTrackInfo is true while the info dialog is up. pendingTrack is the item whose info is
     * being fetched. trackInfoTask is the running lookup, which is cancelled when the progress
     * dialog is cancelled and when the activity is destroyed.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream URI against this value. A stream whose URI equals it skips the
     * remote lookup and shows empty stream info. volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. updateTrackInfoViews fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * statusText mirrors the last text passed to setTrackTitle, is saved with the instance state,
     * and is compared against the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * When true, the playlist comes from Audio213099_PlaylistManager. onStop then saves it and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    private boolean needsRefresh;
    private boolean retainingInstance;

    private SeekBar seekBar;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only null ones, and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Created on the thread that constructs the activity. Lookup listeners use it through
     * showTrackInfo and onPrepareDialog to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the view up lazily because trackTitleText is nulled in onStop and in playTrackAt. The
     * next call here finds it again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView trackTitleText;

    private ImageButton pauseButton;
    private ImageButton playButton;

    private Playlist playlist;
    private PlayerMode streamMode = PlayerMode.STREAM;
    private Toast toast = null;

    /**
     * One Toast instance is kept and its text replaced, so each new message reuses it. Null or
     * empty messages show nothing.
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

    private int toolbarColor;
    /**
     * themeColor and accentColor keep this fixed initial value until applyThemeColors assigns real
     * colours.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * These flags decide which context-menu entries onCreateContextMenu adds, and the matching
     * handlers in onContextItemSelected check them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * A toolbarTextColor of -1 means no swatch colour is known, so themeColor is resolved from the
     * toolbar_theme attribute; that lookup runs only when the attribute resolves to a non-zero
     * resource. accentColor starts as themeColor and is replaced by ThemeUtils' accent for the
     * same theme when that theme exists.
     */
    private void applyThemeColors(int toolbarTextColor) {
        // get the theme color if we didn't do it already
        if (toolbarTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.colorFor(ThemeUtils.themeFor(this, toolbarThemeResId));
            }
        }
        else {
            themeColor = toolbarTextColor;
        }

        accentColor = themeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.accentColorFor(ThemeUtils.themeFor(this, toolbarThemeResId), themeColor);
        }

        // The transport buttons and time texts take themeColor. The shuffle and repeat indicators
        // start in accentColor, which updateShuffleIcon and updateRepeatIcon use for their off
        // state, while active modes use themeColor.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(themeColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    /**
     * -1 means the swatch gave no toolbar colour, so the control bar background is left unchanged.
     * The text colours are always reapplied, and applyThemeColors falls back to the theme when
     * toolbarTextColor is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213099_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the order on both the local playlist and the service's playlist. The local one is
     * shuffled whenever SHUFFLE is chosen. The service's one is shuffled only when there is no
     * local playlist or hasSameTracks reports that its tracks differ from the local ones.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;

            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                boolean needsShuffle = playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true;

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // The same preference file and keys are read by getSavedShuffleMode and
        // getSavedRepeatMode. The enum name is stored so valueOf can read it back, which means
        // renaming a constant would make valueOf throw on values already saved. commit writes
        // synchronously.
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev640283.app689867.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the mode to the service before the local playlist, then redraws the indicator and
     * persists the mode under REPEAT_MODE. A null or empty toastMessage, as used by the options
     * menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev640283.app689867.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK count as active and are tinted with themeColor, each with its own
     * drawable. OFF and any other value use the plain repeat drawable in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView currentButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (currentButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    currentButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    currentButton.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    currentButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    currentButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    currentButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    currentButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    currentButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown value reset the drawable and use accentColor. SHUFFLE only
     * retints the current drawable with themeColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton currentButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (currentButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    currentButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    currentButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    currentButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    currentButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    currentButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * position is an adapter position. It is set as the local current index even when nothing can
     * be played. The track is looked up through the adapter, and the service is told to play only
     * when both the item and audioService exist.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem clickedTrack = adapter != null ? ((AudioListAdapter)adapter).getItem(position) : null;
        if (clickedTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                // The intent is addressed to the service's runtime class with its own play action.
                // TRACK_INDEX tells it which entry of the playlist just handed over to start.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev640283.app689867.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes the next updateSeekBar see a null
                // trackTitleText and fetch the new title from the service.
                trackTitleText = null;

                // If the service is not bound yet, binding with the same intent triggers
                // onServiceConnected, which refreshes the seek bar there. Otherwise the seek bar
                // is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as a RecyclerView's no-position value of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the cache service maps it to. CacheSyncTask uses it to decide whether a downloaded flag
     * stays set.
     */
    private boolean isCachedFile(String fromUrl) {
        return cacheService != null && fromUrl != null && fromUrl.length() > 0
                && new File(cacheService.getPath(fromUrl)).exists();
    }

    /**
     * Accepts only the three RingtoneManager TYPE_ constants and throws IllegalArgumentException
     * for anything else, so callers must never pass a GROUP_ID value here.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Assumes telephony is present when no TelephonyManager is returned. Otherwise,
     * PHONE_TYPE_NONE marks a device without a phone radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (teleMgr != null) {
            hasTelephony = (teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone is not requested on a device without telephony.
     * Only when all pass does SetRingtoneService receive the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setMediaAs(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedTrack = null;
                if (playlist.isValidIndex(position)) {
                    selectedTrack = playlist.getItem(position);
                }
                if (selectedTrack != null) {
                    if (selectedTrack.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev640283.app689867.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        setRingtoneIntent.putExtra("com.mivorio.dev640283.app689867.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev640283.app689867.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * maxAge is passed to the manager under MAX_AGE_MILLISECS. onCreate passes
     * DateUtils.DAY_IN_MILLIS (86,400,000) normally and 0 while track info is being restored. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.action.LOAD", null, this, Audio213099_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", "Audio213099_playlist.json");
        loadIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio213099_activity_title);

        // The control bar is a ViewStub replaced by the music_controls layout. If inflation yields
        // no view, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // Passing NO_ID as the inflated id keeps the id that the inflated layout already has.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button reports to onClick, which branches on the view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler, because the view is used here and in later
        // methods without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningType == -1) {
            listeningType = AppInfo.getListeningType(this);
        }

        boolean restoringTrackInfo;
        // These keys must match the ones onSaveInstanceState writes, including the "LastBad7Html"
        // spelling, or restored values silently come back null, false or 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = bundle.getParcelable("GettingTrackInfo");
            // True when a lookup was in flight or the info dialog was open. In that case the
            // playlist reload uses a max age of 0, per the comment below.
            restoringTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        needsRefresh = false;
        // When the playlist manager is not active, an expandable playlist is loaded through it.
        // This uses a 24-hour maximum age, or 0 when track info is being restored. A
        // fixed playlist is built from resources right away. When the manager is already active,
        // only the refresh spinner is restored.
        if (!Audio213099_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio213099_track_types, R.array.Audio213099_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Four parallel resource arrays supply files, titles, descriptions and types.
                // Order and repeat mode come from the saved preferences, and expanderClass records
                // this activity's class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio213099/playlist_689867_640283_213099";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio213099_track_files,
                        R.array.Audio213099_track_titles,
                        R.array.Audio213099_track_descriptions,
                        R.array.Audio213099_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.order = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.expanderClass = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here, and needRefreshAction gets
            // the same value. After recreation both already came from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio213099_track_types, R.array.Audio213099_track_files);
            }
            if (Audio213099_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            screenRotation = defaultDisplay.getRotation();
        }
        // -1 resolves the colours from the theme, since no toolbar swatch has arrived yet.
        applyThemeColors(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Every item built here uses the track position as its item id, so onContextItemSelected
        // reads getItemId() as the index and getGroupId() as the action.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem mediaItem = playlist.getItem(position);
            if (mediaItem != null) {

                menu.setHeaderTitle(mediaItem.title);
                menu.add(GROUP_ID_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when the flag is set and the device has telephony,
            // matching the check setMediaAs makes later.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no track index and goes straight to the superclass. Every group
     * handled here reports true even when its action is skipped because a service, playlist or
     * flag is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case GROUP_ID_PLAY_CURRENT_TRACK:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case GROUP_ID_PLAY_SELECTED_TRACK:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pausing applies only when the local playlist is the one the service holds and
                // the chosen index is its current track. Otherwise the item is consumed without
                // effect.
                case GROUP_ID_PAUSE_SELECTED_TRACK:
                {
                    boolean isSelectedTrack = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            isSelectedTrack = playlist.isCurrentTrack(itemId);
                        }
                    }
                    if (isSelectedTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_STOP_SELECTED_TRACK:
                {
                    boolean isSelectedTrack = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            isSelectedTrack = playlist.isCurrentTrack(itemId);
                        }
                    }
                    if (isSelectedTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
                }
                // For the current track, playback seeks to 0 and the cached progress is reset. For
                // any other track, only the cached progress is reset, which requires the cache
                // service. The list is redrawn whenever something changed.
                case GROUP_ID_RESTART_SELECTED_TRACK:
                {
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;

                        boolean isSelectedTrack = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            isSelectedTrack = playlist.isCurrentTrack(itemId);
                        }
                        if (isSelectedTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String selectedUri = playlist.getItemUri(itemId);
                                cacheService.setProgress(selectedUri, 0);
                            }

                            updateAdapter = true;
                        }
                        else {
                            if (cacheService != null) {
                                String selectedUri = playlist.getItemUri(itemId);
                                cacheService.setProgress(selectedUri, 0);
                                updateAdapter = true;
                            }
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // With the cache service bound, the cached file is deleted directly. Otherwise a
                // DELETE intent is sent through startService with the application context, which
                // works without a binding.
                case GROUP_ID_CLEAR_CACHE:
                {
                    if (playlist != null) {
                        AudioItem deleteTrack = playlist.getItem(itemId);
                        if (deleteTrack != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteTrack.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev640283.app689867.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", deleteTrack.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Setting a sound takes two grants. The write-settings grant comes first, through
                // requestSettingsPermission, the system screen and then onActivityResult. The
                // storage permission follows through requestStoragePermission, and setMediaAs runs
                // at the end. The same chain serves the notification and alarm groups.
                case GROUP_ID_SET_RINGTONE:
                {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(GROUP_ID_SET_RINGTONE, itemId);
                        }
                        else {
                            requestSettingsPermission(GROUP_ID_SET_RINGTONE, itemId);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_SET_NOTIFICATION_SOUND:
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(GROUP_ID_SET_NOTIFICATION_SOUND, itemId);
                        }
                        else {
                            requestSettingsPermission(GROUP_ID_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_SET_ALARM_SOUND:
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(GROUP_ID_SET_ALARM_SOUND, itemId);
                        }
                        else {
                            requestSettingsPermission(GROUP_ID_SET_ALARM_SOUND, itemId);
                        }
                    }
                    handled = true;
                    break;
                }
                // Downloads only downloadable, non-stream tracks. The third download argument
                // matches the AUTOPLAY extra used when the service is not bound: true here, false
                // for GROUP_ID_DOWNLOAD_ONLY.
                case GROUP_ID_DOWNLOAD_TO_CACHE:
                {
                    if (playlist != null) {
                        AudioItem downloadTrack = playlist.getItem(itemId);
                        if (downloadTrack != null) {
                            if (downloadTrack.isDownloadable() && !downloadTrack.source.isStream()) {
                                if (cacheService != null) {
                                    cacheService.download(downloadTrack.uri, false, true);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev640283.app689867.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", downloadTrack.uri);
                                    cacheIntent.putExtra("com.mivorio.dev640283.app689867.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_DOWNLOAD_ONLY:
                {
                    if (playlist != null) {
                        AudioItem downloadTrack = playlist.getItem(itemId);
                        if (downloadTrack != null) {
                            if (downloadTrack.isDownloadable() && !downloadTrack.source.isStream()) {
                                if (cacheService != null) {
                                    cacheService.download(downloadTrack.uri, false, false);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev640283.app689867.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev640283.app689867.extra.FROM_URI", downloadTrack.uri);
                                    cacheIntent.putExtra("com.mivorio.dev640283.app689867.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs a bound cache service. There is no intent fallback as the
                    // download groups have.
                    if (playlist != null && cacheService != null) {
                        AudioItem downloadTrack = playlist.getItem(itemId);
                        if (downloadTrack != null) {
                            cacheService.cancelDownload(downloadTrack.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_SHOW_TRACK_INFO:
                {
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(itemId);
                        if (trackInfoItem != null) {
                            trackInfoItem.source.isStream();
                            // The lookup itself starts in onPrepareDialog, which reads
                            // pendingTrack when the progress dialog is shown.
                            pendingTrack = trackInfoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_SHARE:
                {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareTrack = playlist.getItem(itemId);
                            if (shareTrack != null) {
                                String shareText = getListeningText(shareTrack);
                                // An empty listening text, for example for a track with neither a
                                // title nor a URI, is replaced by the generic label for
                                // listeningType.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getListeningLabel(this, listeningType));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancelling with true allows the running lookup to be interrupted. The fields are cleared
        // so a late callback finds no pending track.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and the playlist's state and index before the activity may be
        // stopped.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save the user's current workflow state
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is shown. Otherwise no
        // TrackInfoScrollY is written, and onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View contentScroller = trackInfoView.findViewById(R.id.scrollview);
            if (contentScroller != null) {
                trackInfoScrollY = contentScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Hands the current playlist to the service and asks it to play from the
                // playlist's current index. With no playlist, index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev640283.app689867.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev640283.app689867.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local index moves, and the list is redrawn without
                // starting playback.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the local playlist advances with AddReason.MANUAL.
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AddReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist's field. SEQUENTIAL
                // switches to SHUFFLE, and any other value switches back to SEQUENTIAL.
                Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();
                if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced by a
                // toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and prepared in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * Groups 1 to 3 also serve as permission request codes in requestStoragePermission and
     * onRequestPermissionsResult, so they must differ from request codes the superclass handles
     * there.
     */
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_SHOW_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_TO_CACHE = 11;
    private static final int GROUP_ID_DOWNLOAD_ONLY = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_SELECTED_TRACK = 14;
    private static final int GROUP_ID_PLAY_CURRENT_TRACK = 15;
    private static final int GROUP_ID_PAUSE_SELECTED_TRACK = 16;
    private static final int GROUP_ID_STOP_SELECTED_TRACK = 17;
    private static final int GROUP_ID_RESTART_SELECTED_TRACK = 18;
    private static final int GROUP_ID_CLEAR_CACHE = 19;

    /**
     * Lowercases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String getEventName() {
        String baseEventName = "Audio".toLowerCase();
        String eventName = baseEventName + "_event";
        return eventName;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the pending track and
                // removes the dialog, so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            Audio213099.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // Inflated without a parent and kept in a field, so updateTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState
                            // stops recording the dialog and it is not brought back after
                            // recreation.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including when the framework re-shows managed dialogs after
     * recreation. A restored pendingTrack therefore restarts its lookup here, and a restored info
     * dialog is refilled from the restored fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackInfoItem = pendingTrack;
            if (trackInfoItem != null) {
                // Streams get a remote stream-info lookup unless their URI equals lastBadHtml, in
                // which case empty info is shown at once. Other tracks read their tags from an
                // asset or from a local URI.
                if (trackInfoItem.source.isStream()) {
                    if (isNewHtml(trackInfoItem.uri)) {
                        pendingTrack = trackInfoItem;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio213099_ShoutcastInfoListener(this, trackInfoItem));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(trackInfoItem.uri);
                    }
                    else {
                        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrack = trackInfoItem;
                    TrackInfoListener listener = new Audio213099_TagInfoListener(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = trackInfoItem.uri;
                            // Asset paths are relative to the playlist folder, which must exist.
                            // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3",
                            // while an empty or null folder opens "a.mp3".
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio213099_ItemInfoFallback(this, trackInfoItem));
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(trackInfoItem.uri);
                    }
                }
            }
            else if (handler != null) {
                // With nothing pending, for example after a recreation that happened once the
                // lookup had finished, the progress dialog is removed by a posted runnable rather
                // than during this prepare call.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Fills the track-info dialog's view from the trackInfo* fields while it is showing.
     */
    void updateTrackInfoViews() {
        // Does nothing unless showingTrackInfo is set, which showTrackInfo does before it calls
        // showDialog.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView txtTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txtTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        txtTitle.setText(trackInfoTitle);
                    } else {
                        txtTitle.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section has a heading, a divider line and a text view. All three
                // are shown when the field is non-empty and set to GONE otherwise, so an empty
                // section takes no space.
                View trackInfoLine;
                View trackInfoHeading;
                TextView trackInfoText;
                trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        final ScrollView contentScroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (contentScroller != null) {
                            // Restoring the scroll is posted so that it runs after the new text
                            // has been laid out. trackInfoScrollY is 0 for a new lookup and the
                            // saved offset after recreation.
                            contentScroller.post(new Runnable() {
                                public void run() {
                                    contentScroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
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
        trackInfoScrollY = 0;
    }

    /**
     * Ends the lookup: removes the progress dialog and drops the task and the pending track.
     */
    void dismissTrackInfoProgress() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Can be called from lookup listeners. It clears the task state at once and posts the dialog
     * work to the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as no info. With info present, the title becomes the item title, two
                    // line separators and the stream title, as in "Song", a blank line, then
                    // "Live".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is treated as a flag: any non-zero value shows the online status.
                        // The lines that follow add current and total listeners, peak, maximum and
                        // bitrate, each separated by the platform line separator.
                        String shoutcastText = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastText += lineEnding + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        shoutcastText += lineEnding + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastText += lineEnding + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastText += lineEnding + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag has to be set before showDialog, because onPrepareDialog calls
                    // updateTrackInfoViews, which returns early while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URI is never new. When lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String trackUri) {
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    /**
     * Checks the submenu entries that match the saved modes. SEQUENTIAL checks off and any other
     * order checks on. Repeat maps ONE_TRACK and ALL_TRACKS to their items, and OFF or anything
     * else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();
                final int[] items = {R.id.shuffle_mode_off, R.id.shuffle_mode_on};
                int toCheck = playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL ? items[0] : items[1];
                MenuItem submenuItem = submenu.findItem(toCheck);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final int[] items = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
                int toCheck;
                switch (repeatMode) {
                    case ONE_TRACK:
                        toCheck = items[1];
                        break;
                    case ALL_TRACKS:
                        toCheck = items[2];
                        break;
                    case OFF:
                    default:
                        toCheck = items[0];
                        break;
                }
                MenuItem submenuItem = submenu.findItem(toCheck);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group id set when the permission was asked for. An
        // empty grantResults, as when the request is interrupted, is treated like a denial, and
        // pending state is cleared in every case.
        switch (requestCode) {
            case GROUP_ID_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_ID_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ID_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * True only when the service is bound and its playlist isSameAs the local one. The transport
     * buttons, seek bar and service receiver all consult it.
     */
    private boolean isPlaylistActive() {
        boolean isPlaylistActive = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                isPlaylistActive = true;
            }
        }
        return isPlaylistActive;
    }

    private void updatePlayPauseButtons(boolean playbackActive) {
        // Pause is shown and play hidden only while playing and while this playlist is the
        // service's. In every other state exactly the reverse holds.
        boolean playing = playbackActive && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player mode from the preferences on each start.
        streamMode = PodcastPreferences.getPlayerMode(this);

        // Binding with the START action and player type 0 creates the service if needed.
        // serviceBinding blocks a second bind until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev640283.app689867.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev640283.app689867.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Service state, position, text, track and error broadcasts go to AudioServiceReceiver,
        // ringtone results to SetRingtoneReceiver, and playlist manager results to
        // PlaylistManagerReceiver. Each is registered only when its field is null.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app689867.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerPackageReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app689867.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640283.app689867.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerPackageReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerPackageReceiver(playlistReceiver, intentFilter);
            }
        }

        // Called before any connection arrives, so on a fresh start this usually disables the seek
        // bar until onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestSettingsPermission uses for the system write-settings
        // screen. On return with the grant and a pending request, the flow continues with the
        // storage permission; without the grant, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only managed playlists are refreshed on restart. An EXPANDED status re-runs the
        // expansion, and a SAVED status reloads the saved playlist with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio213099_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether this activity's parent can be reached, passing the
        // "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as with an empty list. That is stored as 0, so refreshPlaylistView always scrolls to
            // a valid start.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            // getPreferences is private to this activity, unlike the shared file used for the
            // modes. refreshPlaylistView reads listIndex back from it.
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * valueOf either returns a constant or throws for an unknown name. The fallback to the
     * playlist, then the service, then OFF is therefore reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode statusRepeatMode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev640283.app689867.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            statusRepeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (statusRepeatMode == null) {
            if (playlist != null) {
                statusRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                statusRepeatMode = audioService.getRepeatMode();
            }
            else {
                statusRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return statusRepeatMode;
    }

    /**
     * Same pattern as the repeat mode, with SEQUENTIAL as both the preference default and the last
     * fallback.
     */
    private Playlist.PlaylistOrder getSavedShuffleMode() {
        Playlist.PlaylistOrder statusPlaylistOrder = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev640283.app689867.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            statusPlaylistOrder = Playlist.PlaylistOrder.valueOf(pref.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (statusPlaylistOrder == null) {
            if (playlist != null) {
                statusPlaylistOrder = playlist.order;
            }
            else if (audioService != null) {
                statusPlaylistOrder = audioService.getPlaylistOrder();
            }
            else {
                statusPlaylistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return statusPlaylistOrder;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving, which avoids
        // queuing a second save.
        if (playlistExpandable && !Audio213099_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared together with serviceBound, so the next onStart binds again.
        // A binding that has not connected yet, or has lost its service, is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the view references makes the next setTrackTitle look the view up again. A null
        // seekBar also ends the progressUpdater loop at its next run.
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.action.SAVE", null, Audio213099.this, Audio213099_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", "Audio213099_playlist.json");
        // The intent carries only the filename, so the playlist itself is handed over through the
        // manager's static setter before the service starts.
        Audio213099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its own icon, or removed entirely when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need it. A progress request made before
        // the menu existed is applied now through showRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Shuffle and repeat entries apply the mode without a toast and then report unhandled,
            // so the superclass also receives the selection. The repeat entries do nothing when
            // there is no playlist.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
            {
                String listeningText = "";

                // Prefers the service's current title unless it is the no_track placeholder, and
                // appends the track URI when showUrl() is true. Example: title "Song" and URI "x"
                // give the listening_to text for "Song", then a space and "x".
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.showUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += track.uri;
                    }
                }
                else if (playlist != null) {
                    // Without a service track, the local current item is used when the playlist
                    // has one, through the same format as the context-menu share.
                    if (playlist.currentIndex() != -1) {
                        AudioItem shareTrack = playlist.getCurrentItem();
                        // get a snapshot of the currently playing track
                        listeningText = getListeningText(shareTrack);
                    }
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getListeningLabel(this, listeningType));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private void showRefreshAction() {
        // With the menu built, the refresh item is passed to the support helper at once and any
        // deferred request is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // the menu is not ready yet, show the progress once it is created
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // The deferred flag is always cleared, so a menu created later will not start progress for
        // a refresh that already ended.
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (M), write-settings access is granted at install time, so it is reported
        // as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending group and index, then asks for confirmation. Only the positive button
     * opens the system write-settings screen for this package, with request code 50, and the
     * result comes back in onActivityResult.
     */
    private void requestSettingsPermission(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev640283.app689867"));
                        startActivityForResult(changeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev640283.app689867.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev640283.app689867.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands the manager an empty playlist carrying the storage key and the saved modes, plus the
     * resource ids of the four track arrays. The manager fills the playlist and saves it under the
     * same filename, and the result arrives as PLAYLIST_EXPANDED or ERROR while the refresh
     * progress is shown.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio213099_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio213099/playlist_689867_640283_213099";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.expanderClass = getClass().getName();
        Audio213099_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213099_track_files);
        expandIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213099_track_titles);
        expandIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213099_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213099_track_types);
        expandIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.FILENAME", "Audio213099_playlist.json");
        expandIntent.putExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // set the playlist from the saved state
                boolean sameService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder newPlaylistOrder = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio213099_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved modes override whatever the loaded playlist carried, so the user's
                    // latest shuffle and repeat choices win over the stored file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.order = newPlaylistOrder;

                    applyPlaylistFromService(playlist);

                    refreshPlaylistView();
                    Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();
                    updateShuffleIcon(playlistOrder);
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // Saving right after a load writes the playlist back through the manager,
                    // together with the modes just applied.
                    savePlaylist();

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Starts the blinking time if the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // set the playlist from the expansion
                boolean sameService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder newPlaylistOrder = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio213099_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.order = newPlaylistOrder;

                    applyPlaylistFromService(playlist);

                    refreshPlaylistView();
                    Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();
                    updateShuffleIcon(playlistOrder);
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // The expansion intent asked the manager to save after expanding, so unlike
                    // the load branch there is no save here. The refresh progress always ends.
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev640283.app689867.Audio213099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.mivorio.dev640283.app689867.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define. Only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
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

    // keeps the service's current track when it is already playing the new playlist
    private void applyPlaylistFromService(Playlist newPlaylist) {
        // If the service's playlist differs from both the activity's and the new one, the method
        // returns without touching the service. If it is equivalent, the service's current track
        // is located in the new playlist, first as the service's index, then by item, then by URI.
        // The playback state is copied before the new playlist is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.currentIndex();
                    // The service's index is trusted only when the item at that index is the item
                    // the service reports as current. Otherwise the new playlist is searched, and
                    // an index of -1 leaves the new playlist's current index as it was.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as every listener. Later calls only
            // swap its playlist, so list state tied to the adapter survives reloads.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213099));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                // Scrolls to the listIndex saved by saveListPosition, or to 0 when nothing was
                // saved.
                int firstVisiblePosition = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // When a refresh is requested, the first track plays only if the service is
                // stopped, or paused on a different playlist. A pause on this playlist is left
                // alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    private void updateSeekBar() {
        // The bar is looked up again on each call because onStop nulls the field. With no active
        // playlist the bar is disabled, and it is re-enabled once the service is playing this
        // playlist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleText == null) {
                        String currentTitle = audioService.getCurrentTitle();
                        setTrackTitle(currentTitle);
                    }

                    int seekPosition = audioService.getPosition();
                    // The service reports -1 for an unknown position or duration, which is shown
                    // as 0 and "0:00". Otherwise TimeFormatter formats the millisecond value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is scheduled on the bar one second later
                        // and keeps rescheduling itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek, and only while this playlist is the service's. The
                    // time text follows the thumb in both cases.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Refreshes the bar once per second and reposts itself only while the service is playing. A
     * stop, a pause or a null seekBar after onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's playback never changes this screen.
            if (isPlaylistActive()) {
                if ("com.mivorio.dev640283.app689867.broadcast.STATE_CHANGED".equals(action)) {
                    String serviceState = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640283.app689867.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(serviceState);

                    switch (playbackState) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            blinkDone();
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            blinkDone();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            blinkDone();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // show a blinking timer
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the list rows, so per-row state indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev640283.app689867.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev640283.app689867.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev640283.app689867.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track placeholder. A real text that
                    // arrives while the service is stopped is blanked unless the title already
                    // shows the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev640283.app689867.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev640283.app689867.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Runs on a background thread and reads and updates the cache service through the activity
     * reference set before execute. It returns whether any cache record changed, and the main
     * thread then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio213099 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean listNeedsUpdate = false;
            boolean autoDelete;
            boolean autoDownload;

            if (activity.playlist != null && activity.cacheService != null) {
                autoDelete = CachePreferences.isAutoDelete();
                autoDownload = CachePreferences.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this playlist.
                    // Otherwise AudioItem.empty() stands in, and isCurrentTrack is also combined
                    // with isSamePlaylist below.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem cachedItem = activity.playlist.getItem(i);
                        if (cachedItem != null) {
                            String itemUri = cachedItem.uri;
                            boolean isCurrentTrack = cachedItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(itemUri)) {

                                CacheItem cachedData = activity.cacheService.getItem(itemUri);
                                if (cachedData.downloaded) {
                                    // A record marked downloaded keeps the mark only when
                                    // auto-delete is on and its cached file exists. Otherwise the
                                    // mark is cleared.
                                    if (!(autoDelete && activity.isCachedFile(itemUri))) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        listNeedsUpdate = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cachedData.state;
                                // Queued records are downloaded without autoplay when
                                // auto-download is on and the track is downloadable and not a
                                // stream. A record left PLAYING or STREAMING is reset to STOPPED
                                // unless it belongs to the service's current track.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (cachedItem.isDownloadable()) {
                                        if (!cachedItem.source.isStream()) {
                                            activity.cacheService.download(cachedItem.uri, false, false);
                                        }
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!(isSamePlaylist && isCurrentTrack)) {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        listNeedsUpdate = true;
                                    }
                                }
                            }
                            // The current track's record is then set from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and untouched
                            // otherwise.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                        listNeedsUpdate = true;
                                    }
                                    else {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                        listNeedsUpdate = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    listNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the downloaded marks are checked, with
                    // the same rule as above.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem cachedItem = activity.playlist.getItem(i);
                        if (cachedItem != null) {
                            String itemUri = cachedItem.uri;
                            if (activity.cacheService.hasItem(itemUri)) {

                                CacheItem cachedData = activity.cacheService.getItem(itemUri);
                                if (cachedData.downloaded) {
                                    if (!(autoDelete && activity.isCachedFile(itemUri))) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        listNeedsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return listNeedsUpdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast and unboxing never see
            // null. A cancelled task leaves the list alone.
            Boolean listNeedsUpdate = (Boolean)result;
            if (!isCancelled()) {
                if (listNeedsUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
