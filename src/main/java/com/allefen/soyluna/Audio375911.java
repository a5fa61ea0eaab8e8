/*
 * Drives an audio playlist screen. It shows the tracks in a RecyclerView, binds to AudioService to
 * play them, and talks to AudioCacheService, Audio375911_PlaylistManager and SetRingtoneService
 * through intents and local broadcasts. The track list is either built at once from four resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by the playlist manager
 * service; that result arrives in PlaylistManagerReceiver and is passed to the audio service
 * through syncServicePlaylist. When the activity and the service hold the same playlist, the
 * transport buttons, seek bar and context actions send commands to the service; otherwise they
 * only move the local current index. onStart binds the service and registers three receivers, and
 * onStop undoes each of these, so audioService may be null in any callback.
 */
package com.allefen.soyluna;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * One instance serves as the click listener for every transport and indicator button wired in
 * onCreate. It also serves as the row click and row context-menu listener that PlaylistAdapter
 * receives in refreshPlaylistView.
 */
public class Audio375911 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one helper. It is only asked here whether
     * the current theme style is "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Latest toolbar swatch color reported to onToolbarSwatchReady, used as the background of the
     * music controls bar.
     */
    private int swatchColor;
    /**
     * Text last put in the track title through setTrackTitle. It is saved and restored across
     * recreation, and several checks compare it with the no_track string to decide whether the
     * title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Service instance taken from the binder when the connection comes up. It is null before that,
     * and onDestroy sets it to null again.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Background reconciliation of cache states. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog layout. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved on rotation and
     * reapplied by a posted scrollTo once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. They are written by the lookup callbacks or showTrackInfo, and they
     * all go into the saved state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress, or null. A non-null value restored in onCreate
     * counts as a resume, which changes the playlist load age to 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. It is cancelled by onDestroy and by cancelling the progress dialog.
     */
    InfoTask trackInfoTask;
    /**
     * Stream uri that isNewHtml rejects. It is restored from and saved to the state bundle under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the tracks come from the playlist manager instead of being built directly. This
     * flag decides whether onStop saves the playlist and whether onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are available. The
     * connection callback and refreshPlaylistView clear it after use.
     */
    private boolean playFirstPending;
    /**
     * Set while a non-configuration instance is being retained, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu, or null when the menu has none or is not created yet.
     * startRefreshAnimation and stopRefreshAnimation change its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was requested before refreshMenuItem existed.
     * onCreateOptionsMenu starts the spinner as soon as the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is true for playlists the manager loads or
     * expands.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is up. The dialog's OK button and cancel clear it,
     * and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds the same playlist, this field is
     * replaced by the service's instance, so index and state changes made on either side are seen
     * by both.
     */
    private Playlist playlist;
    private AudioStatusCallback cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until AppInfo.getLabelId has been read once in onCreate.
     */
    int appTag = -1;
    /**
     * Pending sound request: the context group 1 to 3 and the playlist index. Both are -1 when
     * nothing is pending. They carry the request across the write-settings screen (result code 50)
     * and the storage permission request, and each dialog's negative button or cancel resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick mode changes replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the player buttons, title and times. applyToolbarTheme replaces the initial value
     * whenever a color is passed in or the toolbar theme resolves.
     */
    private int toolbarColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyToolbarTheme recomputes
     * it from toolbarColor.
     */
    private int iconColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if both are false, and onStop unbinds if either is set, which
     * also covers a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the ringtone, notification, alarm and share context entries and for the share
     * option in the toolbar. The context menu and onContextItemSelected both check the matching
     * flag.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionShareEnabled = true;
    /**
     * Visibility used by the next blink tick. Each tick applies it to the current-time view and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler, created with the activity. It is used to post result and error dialogs
     * so they run after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once the
     * service and playlist are both ready, then reset to -1 so it runs one time only.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef is read. The null checks that
            // follow cover a reference that yields null.
            Audio375911.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio375911.this.serviceBound = true;
            // Controls are refreshed first, so the seek bar, times and title match the service
            // before any playlist handover below.
            Audio375911.this.refreshPlayerControls();
            // A service paused on this playlist restarts the blinking of the current-time view,
            // the same cue the Paused broadcast gives.
            if (Audio375911.this.audioService != null && Audio375911.this.isPlayingCurrentPlaylist() && Audio375911.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio375911.this.startTitleBlink();
            }
            if (Audio375911.this.playlist != null && Audio375911.this.audioService != null) {
                Playlist servicePlaylist = Audio375911.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed the activity's playlist
                // with start index 0 and auto resume off. A service playing some other playlist is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio375911.this.audioService.setPlaylist(Audio375911.this.playlist);
                    Audio375911.this.audioService.startIndex = 0;
                    Audio375911.this.audioService.setAutoResume(false);
                } else if (Audio375911.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio375911.this.playlist = servicePlaylist;
                    Audio375911.this.audioService.startIndex = 0;
                    Audio375911.this.audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio375911.this.playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending intent track wins over the play-first request, and both requests are
                // cleared so a later reconnect does not start playback again. For example,
                // AutoPlayTrack 3 leads to playTrack(3), then autoPlayTrack becomes -1 and
                // playFirstPending becomes false.
                if (Audio375911.this.autoPlayTrack >= 0) {
                    Audio375911.this.playTrack(Audio375911.this.autoPlayTrack);
                    Audio375911.this.autoPlayTrack = -1;
                    Audio375911.this.playFirstPending = false;
                } else if (Audio375911.this.playFirstPending) {
                    Audio375911.this.playTrack(0);
                    Audio375911.this.playFirstPending = false;
                }
            }
            // Indicator icons follow the stored modes, read after binding so the service can
            // supply a fallback.
            Audio375911.this.updateShuffleIndicator(Audio375911.this.getShuffleMode());
            Audio375911.this.updateRepeatIndicator(Audio375911.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy or
            // the next connection.
            Audio375911.this.serviceBound = false;
        }
    };
    /**
     * Connection to the download cache service. It stores the instance and loads this screen's
     * cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio375911.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio375911.this.cacheBound = true;
            // The cache is selected before the saved state is loaded from "Audio375911_cache.dat",
            // so the loaded data lands in the selected cache.
            Audio375911.this.cacheService.selectCache("audio_cache.dat");
            Audio375911.this.cacheService.loadFromDisk("Audio375911_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio375911.this.cacheBound = false;
            Audio375911.this.cacheHelper = null;
        }
    };
    /**
     * Blinks the current-time view while playback is paused. startTitleBlink starts it, and
     * resetTitleBlink stops it and leaves the view visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens before the current-time view has been looked up by
            // setCurrentTimeText.
            if (Audio375911.this.currentTimeView != null) {
                if (Audio375911.this.blinkVisible) {
                    Audio375911.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio375911.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio375911.this.blinkVisible = !Audio375911.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and moves the seek bar and time text to the current
     * position. It posts itself again only while the service reports playing, so polling ends by
     * itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio375911.this.audioService != null && Audio375911.this.seekBar != null) {
                int position = Audio375911.this.audioService.getCurrentPosition();
                // A position of -1 is written as "0:00" rather than being formatted.
                if (position != -1) {
                    Audio375911.this.seekBar.setProgress(position);
                    Audio375911.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio375911.this.seekBar.setProgress(position);
                    Audio375911.this.setCurrentTimeText("0:00");
                }
                if (Audio375911.this.audioService.isPlaying()) {
                    Audio375911.this.seekBar.postDelayed(Audio375911.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int index) {
        // A negative index from the adapter is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for an index inside the playlist. The group id names the action
        // and the item id carries the track index, which onContextItemSelected reads back. Groups
        // are 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem playlistItem = this.playlist.getItem(index);
            // Without an item there is no title and no info entry, but the sound and share entries
            // are still offered for that index.
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs the switch and phone service; see hasPhoneService.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        // The parent screen is reachable only under the "material" theme style.
        return themeHelper.isThemeStyle(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio375911_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onDestroy() {
        // The pending lookup is cancelled and cleared so it does not finish into a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when the restored state had the info dialog open or a lookup pending. For an
        // expandable playlist it changes the load age from 24 hours to 0.
        boolean checkForResume;
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio375911_activity_title);
        // The controls stub is optional. With inflated id View.NO_ID, the inflated root keeps
        // the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // When the stub yields no view, it is hidden so it takes no space.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons already found earlier are reused. The lookup runs only while a field is still
        // null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // The label id is read once. Later onCreate calls on this instance keep the first value.
        if (this.appTag == -1) {
            this.appTag = AppInfo.getLabelId(this);
        }
        // Each key read here has a matching put in onSaveInstanceState. A renamed key on one side
        // silently restores null, false or 0.
        if (savedInstanceState != null) {
            checkForResume = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = checkForResume;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending lookup counts as resuming, the same as a showing dialog.
            if (this.trackInfoItem != null) {
                checkForResume = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            checkForResume = false;
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // When the manager is not expanding, the playlist is either built now from the files,
        // titles, descriptions and types arrays or requested from the manager. When the manager is
        // already expanding, only the flags are set on a fresh start, and the refresh spinner runs
        // if a save is in progress. Manager results arrive in PlaylistManagerReceiver.
        if (!Audio375911_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio375911_track_types, R.array.Audio375911_track_files);
            if (!this.playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio375911/playlist_843550_686881_375911";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio375911_track_files, R.array.Audio375911_track_titles, R.array.Audio375911_track_descriptions, R.array.Audio375911_track_types);
                trackBuilder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The id is the class name, the same id expandPlaylist gives its model playlist.
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshPlaylistView();
            } else {
                this.needRefreshAction = true;
                // The max age is 86400000 ms, which is 24 hours, on a normal start, and 0 after a
                // recreation that had the info dialog open or a lookup pending.
                loadPlaylist(!this.showingTrackInfo && !checkForResume ? 86400000L : 0L);
            }
        } else {
            // The expandable check runs only on a fresh start. A recreation keeps the restored
            // flags.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio375911_track_types, R.array.Audio375911_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio375911_PlaylistManager.isSaving(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is read from the default display.
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the indeterminate "getting info" progress dialog,
        // which onPrepareDialog uses to start the lookup.
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio375911.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio375911.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops and forgets the lookup. removeDialog discards the managed
                // dialog instead of keeping it for reuse.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio375911.this.trackInfoTask != null) {
                            Audio375911.this.trackInfoTask.cancel(true);
                            Audio375911.this.trackInfoTask = null;
                            Audio375911.this.trackInfoItem = null;
                            Audio375911.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView infoTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (infoTitle != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        infoTitle.setText(this.trackInfoTitle);
                    } else {
                        infoTitle.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Heading, separator line and text are shown together only for a non-empty value;
                // otherwise all three are GONE. The album, year, extra info and description
                // sections below follow the same rule.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // The extra info text is the multi-line status, listener and bitrate block that
                // showTrackInfo builds for a stream. It is empty for plain tracks and for failed
                // stream lookups.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the text has been laid out. A
                            // scroll offset applied before layout has no content height to move
                            // into.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio375911.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // There are three sources: live streams are fetched by StreamInfoTask, assets are read
            // by AssetMetadataTask, and anything else goes to CacheTask. Each callback clears
            // trackInfoTask and trackInfoItem before it shows the result.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // isNewHtml is false for a null uri or one equal to lastBadHtml. In that case
                    // no stream request is made, and the item's own data is shown through
                    // Audio375911ShowInfoRunnable.
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.FileLoadCallback callback = new Audio375911DownloadCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        // The task is stored before execute so the progress dialog's cancel can
                        // reach it.
                        this.trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        this.handler.post(new Audio375911ShowInfoRunnable(this, item));
                    }
                } else {
                    this.trackInfoItem = item;
                    InfoCallback infoCallback = new Audio375911InfoCallback(this, item);
                    // Assets are opened from the app's asset folder. A non-empty playlist folder
                    // is prefixed: folder "music" and uri "a.mp3" become "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(infoCallback);
                        this.trackInfoTask = task;
                        try {
                            String url = item.uri;
                            // The playlist is still null when a lookup restored after a rotation runs before
                            // it loads.
                            String path = this.playlist != null ? this.playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                url = String.valueOf(path) + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(afd);
                        } catch (IOException e) {
                            // On failure the pending state is cleared so a later recreation does
                            // not retry, and the error dialog is posted to run after this
                            // callback.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        new AlertDialog.Builder(Audio375911.this).setTitle(R.string.metadata_error).setMessage(R.string.metadata_error_reading_asset_file).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                // Each way out of the error dialog also removes the
                                                // progress dialog, which showDialog(3) left on
                                                // screen.
                                                Audio375911.this.removeDialog(3);
                                            }
                                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                Audio375911.this.removeDialog(3);
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(DialogInterface dialog) {
                                                Audio375911.this.removeDialog(3);
                                            }
                                        }).create().show();
                                    }
                                });
                            }
                        }
                    } else {
                        CacheTask cacheTask = new CacheTask(infoCallback);
                        this.trackInfoTask = cacheTask;
                        cacheTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        new AlertDialog.Builder(Audio375911.this).setTitle(R.string.metadata_error).setMessage(R.string.metadata_error_no_track_selected).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio375911.this.removeDialog(3);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio375911.this.removeDialog(3);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio375911.this.removeDialog(3);
                            }
                        }).create().show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // SEQUENTIAL checks the "off" entry, and any other shuffle mode checks "on".
                MenuItem shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeSubMenuItem != null) {
                    shuffleModeSubMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat group checks "off" unless the mode is ONE_TRACK or ALL_TRACKS.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeSubMenuItem = repeatModeSubMenu.findItem(id);
                if (repeatModeSubMenuItem != null) {
                    repeatModeSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is kept on the toolbar.
        if (this.optionShareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed starts now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and playback state are written each time the activity leaves
        // the foreground.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For a manager-backed playlist, the manager's stored status decides the next step.
        // EXPANDED triggers a new expansion, and SAVED triggers a load with the 24-hour max age.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus readStatus = Audio375911_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start so it follows preference changes.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind goes out only when no bind is done or in flight. BIND_AUTO_CREATE starts the
        // service if needed, and the connection callback finishes the setup.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The service is created if it isn't running.
            Intent intent = new Intent("com.allefen.soyluna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // each one and nulls its field, so every start registers them anew.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.allefen.soyluna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.allefen.soyluna.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.allefen.soyluna.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // The controls are drawn from whatever service state is known now. If the service is not
        // connected yet, this shows the disabled "no track" state until onServiceConnected
        // refreshes them.
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager-backed playlist is saved on stop, except while the manager is loading one.
        if (this.playlistExpandable && !Audio375911_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // The service is unbound even when only a bind is pending, so the connection is
            // released in both states.
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped, so the next refresh looks them up again
        // in the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a lookup is pending. On restore, a missing key reads back
        // as null.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollable = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollable != null) {
                this.trackInfoScrollY = scrollable.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean res = true;
        // res stays true for actions handled here. It is set false where the parent's
        // onOptionsItemSelected should decide the result instead.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position and playback state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // Shuffle changes are applied here and still passed to the parent, whose answer
                // becomes the result.
                res = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                res = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one, the item goes to the parent
                // unchanged.
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                res = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                res = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                res = false;
                break;
            // Share text comes from the first of these that is available: the service's
            // now-playing text (unless it is the no_track text) followed by the uri of a remote
            // item; the playlist's current track through describeTrack; or, when the text is still
            // empty, the app name.
            case R.id.share:
                String trackTitle = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // A space is added only between a title and the uri. A remote item with no
                        // usable title shares the bare uri.
                        if (trackTitle.length() > 0) {
                            trackTitle = String.valueOf(trackTitle) + " ";
                        }
                        trackTitle = String.valueOf(trackTitle) + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(this.playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, this.appTag));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(intent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop goes to the service through its stop action, so playback is stopped by
                    // the service itself.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                res = false;
                break;
        }
        if (res || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service and starts its current
                    // index, or index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to the service.
                // Otherwise only the local current index moves and the rows are redrawn, with
                // nothing played.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE, and every other mode becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS,
                // then back to OFF, with a toast naming the new mode.
                switch (getRepeatMode()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 go to the parent. For the others, the group is the action and the item
        // id the track index.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the track as the pending lookup and shows the progress dialog;
        // onPrepareDialog for id 3 starts the lookup from trackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.trackType.isLiveStream();
                    this.trackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Sound groups 1 to 3 need permission to write system settings. Without it,
                    // the user is sent to the settings screen first, and onActivityResult picks
                    // the request up again with result code 50.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                // Sharing from a row uses describeTrack for that row, or the app name when that
                // text is empty. A missing playlist or item shows a toast instead.
                if (this.contextShareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            String description = describeTrack(shareItem);
                            String text = description.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appTag)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    // Only a downloadable track that is not a live stream is downloaded. The play
                    // intent names the track index, playlist id, manager prefix, the title when
                    // present and a PendingIntent for loading the saved playlist file, and it is
                    // handed to the cache service as the autoplay intent.
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        // Both PendingIntents take fresh IdGenerator.next() values. With flags 0,
                        // a matching existing PendingIntent is returned unchanged, so a reused
                        // code could carry stale extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.allefen.soyluna.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_MANAGER_PREFIX", Audio375911_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.allefen.soyluna.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio375911_PlaylistManager.createLoadIntent(this, "Audio375911_playlist.json");
                        playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with autoplay on.
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // When no PendingIntent was created, a toast reports that the audio
                        // service could not start, and the item still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem queueItem = this.playlist.getItem(itemId);
                    // Queueing uses the same downloadable, non-stream rule as download, with
                    // autoplay off.
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(queueItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", queueItem.uri);
                        downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel works only through a bound cache service; there is no intent fallback.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when this row is the current track of the playlist the
                // service holds. Otherwise the item falls through and still returns true.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Reset progress: for the current track of the service's playlist it seeks to 0
                // and zeroes the cached progress. For any other track it only zeroes the cached
                // progress, and that needs a bound cache service. The rows are redrawn only when
                // something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemId);
                    // A bound cache service deletes the cached file directly; otherwise a DELETE
                    // intent goes to AudioCacheService.
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(deleteItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.allefen.soyluna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int readableColor) {
        // A swatch of -1 leaves the controls background as it is. The readable color is applied
        // either way.
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(readableColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by requestWriteSettings.
        // With the permission granted and a request still pending, the flow moves on to the
        // storage permission step; without it, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    setSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the context group 1–3, mapped to the setSound types TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. An empty result counts as denied. The pending request is
     * cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    private void applyToolbarTheme(int readableColor) {
        // -1 means the color comes from the toolbar theme's primary color. If the theme attribute
        // does not resolve, toolbarColor keeps its earlier value.
        if (readableColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                readableColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                this.toolbarColor = readableColor;
            }
        } else {
            this.toolbarColor = readableColor;
        }
        // iconColor falls back to toolbarColor and is replaced by the theme's secondary color when
        // the theme resolves.
        this.iconColor = this.toolbarColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), this.toolbarColor);
        }
        // Play, pause, prev, next, the title and both time texts take toolbarColor, while shuffle
        // and repeat take iconColor. The indicator updates later retint those two according to
        // their mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.toolbarColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(this.toolbarColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarColor);
        }
    }

    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        // The adapter is created on the first call. Later calls swap the playlist into the
        // existing adapter so scroll and listeners stay in place.
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio375911));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The list scrolls to the row saved by savePlaybackState, or to row 0 when nothing is
            // saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A pending track is started only when the service is preparing, or is paused on a
            // different playlist. The request is cleared in every case. Example: a service paused
            // on this same playlist keeps its track, and autoPlayTrack still becomes -1.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.playFirstPending = false;
                return;
            }
            if (this.playFirstPending) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.playFirstPending = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the service, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before isEqualTo.
                Playlist.prepareComparison();
                // If the service's playlist differs from the activity's and is not the same
                // playlist as the new one, the service keeps its own playlist and nothing is
                // handed over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise that item is searched in the new playlist, first by
                    // item and then by uri. Example: service index 4 and the item found at 2 in
                    // the new list give index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The pending lookup is cleared before the posted work runs, so a recreation in between
        // does not restart it.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog goes away first, then the info dialog is filled and
                    // shown.
                    Audio375911.this.removeDialog(3);
                    // StreamInfo.empty() is compared by reference. That value or null shows only
                    // the item's title, with no stream details.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is shown under the item title after a blank line, as
                        // "Station", blank line, "Song".
                        if (info.getSongTitle().length() > 0) {
                            Audio375911.this.trackInfoTitle = String.valueOf(item.title) + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Audio375911.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status (online for any non-zero status),
                        // then current and unique listeners, peak listeners, max listeners and
                        // bitrate, each from its formatted string resource.
                        Audio375911.this.trackInfoShoutcast = String.valueOf(Audio375911.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator + Audio375911.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator + Audio375911.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator + Audio375911.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator + Audio375911.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Audio375911.this.trackInfoTitle = item.title;
                        Audio375911.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values from an earlier track do not
                    // show in this dialog.
                    Audio375911.this.trackInfoArtist = "";
                    Audio375911.this.trackInfoAlbum = "";
                    Audio375911.this.trackInfoYear = "";
                    Audio375911.this.trackInfoDescription = item.description;
                    Audio375911.this.trackInfoScrollY = 0;
                    Audio375911.this.showingTrackInfo = true;
                    Audio375911.this.showDialog(2);
                    Audio375911.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // Example: with lastBadHtml set to uri U, isNewHtml(U) is false and isNewHtml(V) is true.
        // A null argument is false.
        if (html == null || html.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    private boolean isFileCached(String path) {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the cache service maps that name to.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty. Artist and year
     * alone give "T (A, 2001)", and album alone gives "T (B)". Remote items get a space and their
     * uri appended. Without a title the uri is used. The result is wrapped in the listening_to
     * string, so a null item still yields that string with an empty value.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean have_artist = artist != null && artist.length() > 0;
                boolean have_album = album != null && album.length() > 0;
                boolean have_year = year != null && year.length() > 0;
                if (have_artist || have_album || have_year) {
                    title = String.valueOf(title) + " (";
                    if (have_artist) {
                        title = String.valueOf(title) + artist;
                        if (have_album) {
                            title = String.valueOf(title) + ", " + album;
                        }
                        if (have_year) {
                            title = String.valueOf(title) + ", " + year;
                        }
                    } else if (have_album) {
                        title = String.valueOf(title) + album;
                        if (have_year) {
                            title = String.valueOf(title) + ", " + year;
                        }
                    } else if (have_year) {
                        title = String.valueOf(title) + year;
                    }
                    title = String.valueOf(title) + ")";
                }
                description = item.isRemote() ? title.length() > 0 ? String.valueOf(title) + " " + item.uri : title + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    private void setSoundWithPermission(int type, int trackIndex) {
        // The request is stored before any dialog, so the permission callback can finish it with
        // the same group and index.
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        // Writing a sound also needs external storage write permission. The system answer reaches
        // onRequestPermissionsResult with the group as request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio375911.this.permissionRequestCode = -1;
                            Audio375911.this.permissionTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio375911.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio375911.this.permissionRequestCode);
                            return;
                        default:
                            Audio375911.this.permissionRequestCode = -1;
                            Audio375911.this.permissionTrackIndex = -1;
                            return;
                    }
                }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio375911.this.permissionRequestCode = -1;
                    Audio375911.this.permissionTrackIndex = -1;
                }
            };
            // The rationale dialog appears only when the system asks for it. Otherwise the system
            // request goes out with the group as request code. In the dialog, the positive button
            // goes on to the request, while the negative button and cancel clear the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission is already granted here, so the request runs at once; group 3 (alarm)
            // becomes TYPE_ALARM.
            switch (type) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending request is cleared once it has been handed to setSound.
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service is known and holds the same playlist as the activity, whether or
        // not it is playing. The buttons, seek bar and receivers use this to decide whether to
        // talk to the service.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 on, system settings need the user's explicit grant. Older versions report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(final int type, final int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio375911.this.permissionRequestCode = -1;
                        Audio375911.this.permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen opens on this app's own package entry. Its return is
                        // handled in onActivityResult under code 50.
                        intent.setData(Uri.parse("package:com.allefen.soyluna"));
                        Audio375911.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio375911.this.permissionRequestCode = -1;
                        Audio375911.this.permissionTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio375911.this.permissionRequestCode = -1;
                Audio375911.this.permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * trackIndex is the playlist index and type a RingtoneManager sound type.
     * External storage must be "mounted". Live streams are refused, and so is a ringtone on a
     * device without phone service. SetRingtoneService does the work and replies with local
     * broadcasts.
     */
    private void setSound(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem selectedItem = null;
            // The request needs a playlist, a valid index and an item. Each missing piece shows
            // its own toast.
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        // The sound name in the message comes from getSoundName, so type must be
                        // one of the three RingtoneManager types it accepts.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        // The playlist folder is sent with the item, matching the folder prefix
                        // used when asset files are opened.
                        setRingtoneIntent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Types match setSound. 3 and anything else throw IllegalArgumentException, so the alarm
     * group's 3 must be mapped to TYPE_ALARM before calling.
     */
    private String getSoundName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads "Audio375911_playlist.json" unless the file is older than
        // maxAgeMillis. The outcome comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR,
        // and NOT_LOADED leads to expandPlaylist.
        Intent load_intent = new Intent("com.allefen.soyluna.Audio375911.PlaylistManager.action.LOAD", null, this, Audio375911_PlaylistManager.class);
        load_intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio375911_playlist.json");
        load_intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load_intent);
    }

    private void savePlaylist() {
        Intent save_intent = new Intent("com.allefen.soyluna.Audio375911.PlaylistManager.action.SAVE", null, this, Audio375911_PlaylistManager.class);
        save_intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio375911_playlist.json");
        // The playlist is passed through the manager's static setCurrentPlaylist, since the intent
        // carries only the file name. It is set before startService so the manager finds it.
        Audio375911_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save_intent);
    }

    private void expandPlaylist() {
        // The manager builds the playlist from the four resource arrays into the empty model set
        // here, which carries name, modes and id, and then saves it to the playlist file. The
        // refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent expand_intent = new Intent("com.allefen.soyluna.Audio375911.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio375911_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio375911/playlist_843550_686881_375911";
        builder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist model_playlist = builder.build();
        Audio375911_PlaylistManager.setCurrentPlaylist(model_playlist);
        expand_intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio375911_track_files);
        expand_intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio375911_track_titles);
        expand_intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio375911_track_descriptions);
        expand_intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio375911_track_types);
        expand_intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio375911_playlist.json");
        expand_intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand_intent);
        startRefreshAnimation();
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast_message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            // The activity's playlist takes the mode and is reshuffled when the mode is SHUFFLE.
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when there is no local playlist
            // or the two orders differ. When both share one instance that was just shuffled above,
            // it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // The mode is stored by enum name. getShuffleMode reads it back with valueOf, so
                // the stored text must stay a constant name.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast_message != null && toast_message.length() > 0) {
            showToast(toast_message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle_mode;
        SharedPreferences preferences = getPrefs();
        String default_shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL.name();
        if (preferences != null) {
            // The stored name defaults to SEQUENTIAL, and a name that is not a ShuffleMode
            // constant makes valueOf throw. The playlist, the service and SEQUENTIAL are used, in
            // that order, only when there are no preferences.
            shuffle_mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", default_shuffle_mode));
        } else {
            shuffle_mode = null;
        }
        if (shuffle_mode == null) {
            if (this.playlist != null) {
                shuffle_mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffle_mode = this.audioService.getShuffleMode();
            } else {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat_mode;
        SharedPreferences preferences = getPrefs();
        String default_repeat_mode = Playlist.RepeatMode.OFF.name();
        if (preferences != null) {
            // Same lookup as getShuffleMode under "REPEAT_MODE", defaulting to OFF, with the same
            // fallback order.
            repeat_mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", default_repeat_mode));
        } else {
            repeat_mode = null;
        }
        if (repeat_mode == null) {
            if (this.playlist != null) {
                repeat_mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeat_mode = this.audioService.getRepeatMode();
            } else {
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }
        return repeat_mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast_message) {
        // The service gets the mode through its setter, while the local playlist's field is set
        // directly. The stored name is read back by getRepeatMode.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast_message != null && toast_message.length() > 0) {
            showToast(toast_message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
        int color;
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // SHUFFLE keeps the current drawable and uses the stronger toolbarColor. SEQUENTIAL
            // and any other mode reset the plain shuffle icon and use iconColor.
            switch (shuffle_mode) {
                case SHUFFLE:
                    color = this.toolbarColor;
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
        int color;
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS keeps the plain icon, and both
            // take toolbarColor. OFF and any other mode use the plain icon with iconColor. The
            // color filter set last decides the tint.
            switch (repeat_mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.toolbarColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.toolbarColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One file, shared by name, holds the shuffle and repeat modes. getPreferences, by
     * contrast, is per activity and holds list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.allefen.soyluna.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text, and each call only changes its text and
            // shows it again.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void refreshPlayerControls() {
        // The seek bar is looked up again on each call, because onStop clears the cached
        // reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When the service holds this playlist, the seek bar is enabled, sized to the duration
            // and positioned. Its range is milliseconds, since the same values go through
            // TimeFormatter.
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced when the title view was dropped (as playTrack and
                    // onStop do), when no text was set yet, or when it still shows no_track.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String timeString = "0:00";
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    String totalTimeString = "0:00";
                    int duration = this.audioService.getDuration();
                    // A duration of -1 leaves the total at "0:00".
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeString);
                    if (this.audioService.isPlaying()) {
                        // Polling starts only while the service is playing; progressUpdater posts
                        // itself again from then on.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only user drags seek, so the programmatic setProgress calls from polling
                        // and broadcasts do not send the player back. The time text follows the
                        // drag even when the service holds another playlist.
                        if (fromUser && Audio375911.this.audioService != null) {
                            if (Audio375911.this.isPlayingCurrentPlaylist()) {
                                Audio375911.this.audioService.seekTo(progress);
                            }
                            Audio375911.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // With no matching service, every control is reset: the seek bar is disabled and at 0,
            // both times read "0:00", the title shows no_track, blinking stops and the rows are
            // redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons shows: pause while playing this playlist, play otherwise.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up only once and then reused.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void playTrack(int track_index) {
        if (this.playlist != null) {
            // The local current index moves first, so the adapter rows and the service handover
            // both see the chosen track.
            this.playlist.setCurrentIndex(track_index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter. Playback starts only when the adapter returns an
            // item and the service is known.
            item = (AudioItem) adapter.getItem(track_index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", track_index);
            startService(intent);
            // Dropping the title view makes the next refreshPlayerControls write the new
            // now-playing text.
            this.trackTitleView = null;
            // Without a bound service, a bind is made with the same play intent and the connection
            // callback refreshes the controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    private void startRefreshAnimation() {
        boolean want_progress;
        // With the menu item known, its action view becomes the progress layout. Without it,
        // progressWhenReady stays true so onCreateOptionsMenu starts the spinner later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            want_progress = false;
        } else {
            want_progress = true;
        }
        this.progressWhenReady = want_progress;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }

    private void savePlaybackState() {
        int index = 0;
        if (this.layoutManager != null) {
            // The first fully visible row, or 0 when none is fully visible, is stored as listIndex
            // for refreshPlaylistView to scroll back to.
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i != RecyclerView.NO_POSITION) {
                index = i;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    // State and current track are written only when a playlist exists. Nothing is
                    // written when layoutManager is null.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later checks see
        // the newest title.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return String.valueOf("Audio".toLowerCase()) + "_event";
    }

    private void startTitleBlink() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    private void resetTitleBlink() {
        // The blinker is stopped only after the time view exists, and the view is left visible so
        // a stop never hides the time.
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.allefen.soyluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.allefen.soyluna.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED starts an expansion, and the expanding results stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if ("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service takes the new
                // playlist if it has none or held the old one.
                boolean need_set_playlist = Audio375911.this.audioService != null && (Audio375911.this.audioService.getPlaylist() == null || Audio375911.this.audioService.getPlaylist().isSamePlaylist(Audio375911.this.playlist));
                Playlist.RepeatMode repeat_mode = Audio375911.this.getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = Audio375911.this.getShuffleMode();
                Playlist loaded_playlist = Audio375911_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    // The loaded playlist keeps the stored repeat and shuffle modes rather than
                    // the ones in the file.
                    Audio375911.this.playlist = loaded_playlist;
                    Audio375911.this.playlist.repeatMode = repeat_mode;
                    Audio375911.this.playlist.shuffleMode = shuffle_mode;
                    Audio375911.this.syncServicePlaylist(Audio375911.this.playlist);
                    Audio375911.this.refreshPlaylistView();
                    Audio375911.this.updateShuffleIndicator(Audio375911.this.getShuffleMode());
                    Audio375911.this.updateRepeatIndicator(Audio375911.this.getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    Audio375911.this.savePlaylist();
                    if (need_set_playlist) {
                        Audio375911.this.audioService.setPlaylist(Audio375911.this.playlist);
                        Audio375911.this.audioService.startIndex = 0;
                    }
                    Audio375911.this.refreshPlayerControls();
                    // A service paused on this playlist starts blinking the time, as it does after
                    // binding.
                    if (Audio375911.this.audioService != null && Audio375911.this.isPlayingCurrentPlaylist() && Audio375911.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio375911.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                Audio375911.this.expandPlaylist();
            } else if ("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean need_set_playlist = Audio375911.this.audioService != null && (Audio375911.this.audioService.getPlaylist() == null || Audio375911.this.audioService.getPlaylist().isSamePlaylist(Audio375911.this.playlist));
                Playlist.RepeatMode repeat_mode = Audio375911.this.getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = Audio375911.this.getShuffleMode();
                Playlist expanded_playlist = Audio375911_PlaylistManager.getCurrentPlaylist();
                if (expanded_playlist != null) {
                    Audio375911.this.playlist = expanded_playlist;
                    Audio375911.this.playlist.repeatMode = repeat_mode;
                    Audio375911.this.playlist.shuffleMode = shuffle_mode;
                    Audio375911.this.syncServicePlaylist(Audio375911.this.playlist);
                    Audio375911.this.refreshPlaylistView();
                    Audio375911.this.updateShuffleIndicator(Audio375911.this.getShuffleMode());
                    Audio375911.this.updateRepeatIndicator(Audio375911.this.getRepeatMode());
                    if (need_set_playlist) {
                        Audio375911.this.audioService.setPlaylist(Audio375911.this.playlist);
                        Audio375911.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion whether or not the manager returned a
                // playlist.
                Audio375911.this.stopRefreshAnimation();
            } else if (!"com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING has an effect,
                // which is stopping the spinner.
                if ("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS")) != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio375911.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Brings the cache service's per-track states in line with connectivity and the current playback.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services are read. It is dereferenced without a null
         * check, so it must be set before execute.
         */
        Audio375911 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            String url;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                return false;
            }
            boolean wifi_available = NetworkUtils.isAvailable();
            boolean mobile_available = NetworkUtils.isAutoDownloadEnabled();
            boolean change = false;
            if (this.activity.audioService != null) {
                boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // When the service holds this playlist, each row is compared with the service's
                // current item; otherwise with AudioItem.empty().
                AudioItem current_item = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        url = item.uri;
                        boolean is_current_item = item.isSameTrack(current_item);
                        if (this.activity.cacheService.isAvailable(url)) {
                            CacheItem cache_item = this.activity.cacheService.getCacheItem(url);
                            // A row marked downloaded loses the mark when the availability flag is
                            // off or its file is gone. A row in DOWNLOADED state without the mark
                            // regains it when both hold, and otherwise drops to NONE. Example:
                            // file present and flag on turns DOWNLOADED plus unmarked into marked.
                            if (cache_item.downloaded) {
                                if (!wifi_available || !this.activity.isFileCached(cache_item.fileName)) {
                                    this.activity.cacheService.setDownloadFlag(url, false);
                                    change = true;
                                }
                            } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi_available && this.activity.isFileCached(cache_item.fileName)) {
                                    this.activity.cacheService.setDownloadFlag(url, true);
                                } else {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                change = true;
                            }
                            CacheItem.CacheState status = cache_item.state;
                            // Queued rows are queued again when the auto-download flag allows it
                            // and the track is downloadable and not a live stream. Rows still
                            // PLAYING or STREAMING that are not the service's current track become
                            // STOPPED.
                            if (mobile_available && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    this.activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playing || !is_current_item)) {
                                this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                change = true;
                            }
                        }
                        // The current track of the service's playlist gets STREAMING, PLAYING or
                        // PAUSED from the service's state, and that counts as a change.
                        if (playing && is_current_item) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                change = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                change = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only the downloaded marks and DOWNLOADED states are
                // reconciled; play states are left as they are.
                int count = this.activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        url = item.uri;
                        if (this.activity.cacheService.isAvailable(url)) {
                            CacheItem cache_item = this.activity.cacheService.getCacheItem(url);
                            if (cache_item.downloaded) {
                                if (!wifi_available || !this.activity.isFileCached(cache_item.fileName)) {
                                    this.activity.cacheService.setDownloadFlag(url, false);
                                    change = true;
                                }
                            } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi_available && this.activity.isFileCached(cache_item.fileName)) {
                                    this.activity.cacheService.setDownloadFlag(url, true);
                                } else {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                change = true;
                            }
                        }
                    }
                }
            }
            return change;
        }

        @Override
        protected final void onPostExecute(Boolean change) {
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list view exists.
            if (!isCancelled() && change && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if (Audio375911.this.isPlayingCurrentPlaylist()) {
                if ("com.allefen.soyluna.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.allefen.soyluna.extra.STATE");
                    intent.getIntExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                    // STATE must name an AudioService.PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // moves the seek bar and time back to zero.
                        case Preparing:
                            if (Audio375911.this.audioService != null) {
                                Audio375911.this.setTrackTitle(Audio375911.this.audioService.getNowPlayingText());
                            }
                            Audio375911.this.updatePlayPauseButtons(true);
                            Audio375911.this.resetTitleBlink();
                            if (Audio375911.this.seekBar != null) {
                                Audio375911.this.seekBar.setProgress(0);
                            }
                            Audio375911.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing runs the full refresh, which sets the duration and starts
                            // position polling.
                            Audio375911.this.refreshPlayerControls();
                            Audio375911.this.updatePlayPauseButtons(true);
                            Audio375911.this.resetTitleBlink();
                            break;
                        case Paused:
                            // Paused shows the play button and blinks the time, and polling stops
                            // by itself because the service no longer reports playing.
                            Audio375911.this.updatePlayPauseButtons(false);
                            Audio375911.this.startTitleBlink();
                            break;
                        case Stopped:
                            Audio375911.this.resetSeekBar();
                            Audio375911.this.updatePlayPauseButtons(false);
                            Audio375911.this.resetTitleBlink();
                            // Stopped blanks the title unless it already shows no_track, so that
                            // message stays.
                            if (Audio375911.this.statusText != null && !Audio375911.this.statusText.equals(Audio375911.this.getString(R.string.no_track))) {
                                Audio375911.this.setTrackTitle("");
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so each row's play state
                    // matches.
                    RecyclerView.Adapter adapter = Audio375911.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.allefen.soyluna.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio375911.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.allefen.soyluna.extra.SEEK_POSITION", 0);
                        Audio375911.this.seekBar.setProgress(position);
                        Audio375911.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.allefen.soyluna.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped and the title
                    // shows something other than no_track, the new text is replaced by "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio375911.this.getString(R.string.no_track);
                    } else if (Audio375911.this.audioService != null && Audio375911.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio375911.this.statusText != null && !Audio375911.this.statusText.equals(Audio375911.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio375911.this.setTrackTitle(nowPlayingText);
                } else if (!"com.allefen.soyluna.broadcast.TRACK_CHANGED".equals(action) && "com.allefen.soyluna.broadcast.ERROR".equals(action)) {
                    // Error messages take the place of the title; a missing message leaves the
                    // title as it is.
                    String error_message = intent.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE");
                    if (error_message != null) {
                        Audio375911.this.setTrackTitle(error_message);
                    }
                }
            }
        }
    }
}
