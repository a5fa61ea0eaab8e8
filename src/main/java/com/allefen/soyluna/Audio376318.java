/*
 * Shows one playlist of audio tracks with playback, shuffle and repeat controls, and drives
 * playback through a bound AudioService. onCreate builds the playlist from resource arrays or asks
 * Audio376318_PlaylistManager to load or expand it, and the manager replies to
 * PlaylistManagerReceiver; both paths end in refreshList, which fills the list and may start a
 * track. onStart binds the service and registers three local receivers, and onStop undoes both, so
 * playlist, audioService and the cached views are shared between these callbacks. Context-menu
 * actions set ringtones after permission round trips, share tracks, manage cache entries or open a
 * track-info dialog fed by a background lookup.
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
 * refreshList passes this activity three times to the PlaylistAdapter it creates, which is how row
 * taps and long presses reach onItemClick and onCreateItemContextMenu; the buttons wired in
 * onCreate reach onClick.
 */
public class Audio376318 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Shared by all instances; only isParentReachable reads it, to test for the material theme
     * style.
     */
    private static AndromoActivity.ThemeHelper themeHelper;

    static {
        Audio376318.themeHelper = new AndromoActivity.ThemeHelper();
    }

    /**
     * Stays -1 until onCreate replaces it with AppInfo.getLabelId; both share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int defaultColor;
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, carries a ringtone request (codes 1, 2 and 3 from the
     * context-menu groups) across the permission dialogs and the write-settings screen. A -1 in
     * either field means nothing is pending, and onActivityResult then goes no further.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * serviceBinding is set when bindService is called and cleared only in onStop, so while either
     * is true onStart does not bind again, and onStop knows it has to unbind.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * All five switches start true in the constructor. The context menu and onContextItemSelected
     * check the first four, one per action, and shareMenuEnabled decides whether the toolbar share
     * item stays in the menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Phase of the blink on the current-time text while paused; it flips on every BlinkTimer tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
     * and the track-info lookup use it to close and open dialogs from task callbacks.
     */
    private final Handler handler;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text for dialog 2. showTrackInfo fills them, onPrepareDialog
     * copies them into the dialog view, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to run. It is saved as GettingTrackInfo, so a
     * recreated activity still counts the lookup as pending when it picks the load age in
     * onCreate.
     */
    AudioItem pendingTrackItem;
    InfoTask trackInfoTask;
    /**
     * Restored from and saved under the bundle key LastBad7Html. isNewBadHtml reports a uri equal
     * to it as not new, and onPrepareDialog then shows a live stream's info without fetching it.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable means the playlist comes through Audio376318_PlaylistManager rather than
     * straight from resources; it decides saving in onStop and reloading in onRestart.
     * refreshPending asks refreshList and onServiceConnected to start track 0.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the options menu existed, so
     * onCreateOptionsMenu can start it. needRefreshAction keeps the refresh item in the menu and
     * is set only for an expandable playlist.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; its OK button and cancel clear it. onSaveInstanceState saves the
     * dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioStatusCallback playlistAdapter;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTimer blinkRunnable;
    private Runnable progressRunnable;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * later updates may overwrite the title, and it is saved across recreation as StatusText.
     */
    private String statusText;


    /**
     * Sets the starting values the rest of the class tests for, chiefly -1 for no pending request,
     * no known rotation and no autoplay track. It also builds the two service connections and the
     * two runnables that are used after binding.
     */
    public Audio376318() {
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colors keep this value only until applyThemeColors runs from onCreate. That call
        // replaces both, except when color is -1 and the toolbar theme attribute resolves to 0;
        // then primaryColor keeps this value and secondaryColor copies it.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Binding callback for AudioService. It stores the service, refreshes the controls and
        // resumes the pause blink, then reconciles playlists. A non-empty service playlist that
        // isSamePlaylist as ours replaces ours, an empty or missing one receives ours, and a
        // different non-empty one is left alone. Autoplay or a pending refresh may then start a
        // track, and the mode indicators are redrawn from the saved preferences.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // serviceRef is read through get(), which may give null. Every use below checks
                // audioService first, and updatePlaybackUi handles a null service itself.
                Audio376318.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio376318.this.serviceBound = true;
                Audio376318.this.updatePlaybackUi();
                if (Audio376318.this.audioService != null && Audio376318.this.isPlayingCurrentPlaylist() && Audio376318.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio376318.this.blinkRunnable != null) {
                        Audio376318.this.blinkRunnable.start();
                    }
                }
                if (Audio376318.this.playlist != null && Audio376318.this.audioService != null) {
                    final Playlist servicePlaylist = Audio376318.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Example: the service is still playing this playlist from an earlier
                        // visit, so the activity takes the service's object and the list shows the
                        // service's current track. The adapter is updated in place rather than
                        // rebuilt.
                        if (Audio376318.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio376318.this.playlist = servicePlaylist;
                            final AudioService service = Audio376318.this.audioService;
                            // startIndex is reset to 0 and auto-resume turned off after each
                            // hand-over of a playlist in this class, here and in playTrack,
                            // onClick and the receivers.
                            service.startIndex = 0;
                            service.setAutoResume(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio376318.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio376318.this.audioService.setPlaylist(Audio376318.this.playlist);
                        final AudioService service = Audio376318.this.audioService;
                        service.startIndex = 0;
                        service.setAutoResume(false);
                    }
                    // autoPlayTrack comes from the "AutoPlayTrack" intent extra and is -1 when
                    // none was given. It is cleared after one use so a later reconnect does not
                    // restart the track, and as in refreshList it plays only on a stopped service
                    // or one paused on another playlist.
                    if (Audio376318.this.autoPlayTrack >= 0) {
                        if (Audio376318.this.audioService.isStopped() || Audio376318.this.audioService.isPaused() && !Audio376318.this.playlist.isSamePlaylist(Audio376318.this.audioService.getPlaylist())) {
                            Audio376318.this.playTrack(Audio376318.this.autoPlayTrack);
                        }
                        Audio376318.this.autoPlayTrack = -1;
                        Audio376318.this.refreshPending = false;
                    } else if (Audio376318.this.refreshPending) {
                        Audio376318.this.playTrack(0);
                        Audio376318.this.refreshPending = false;
                    }
                }
                Audio376318.this.updateShuffleIndicator(Audio376318.this.getSavedShuffleMode());
                Audio376318.this.updateRepeatIndicator(Audio376318.this.getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only serviceBound changes here; audioService keeps its reference until onDestroy
                // clears it.
                Audio376318.this.serviceBound = false;
            }
        };
        // Binding callback for AudioCacheService. Once connected, audioCacheService is non-null,
        // and isCachedFilePresent, CacheSyncTask and the cache context actions test that to choose
        // between calling the service directly and sending it an intent.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio376318.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio376318.this.cacheBound = true;
                // selectCache with audio_cache.dat runs before loadFromDisk with this screen's own
                // cache file.
                Audio376318.this.audioCacheService.selectCache("audio_cache.dat");
                Audio376318.this.audioCacheService.loadFromDisk("Audio376318_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio376318.this.cacheBound = false;
                Audio376318.this.playlistAdapter = null;
            }
        };
        // Each tick toggles the current-time text: with blinkVisible false it hides the text and
        // sets the flag, and the next tick shows the text and clears the flag. stopBlink leaves
        // the flag as it is and forces the text visible, so a later start may begin on either
        // phase.
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio376318.this.currentTimeView != null) {
                    final TextView textView = Audio376318.this.currentTimeView;
                    if (Audio376318.this.blinkVisible) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.INVISIBLE);
                    }
                    Audio376318.this.blinkVisible = !Audio376318.this.blinkVisible;
                }
            }
        });
        // Refreshes the seek bar and current time once, then reposts itself after 1000 ms only
        // while the service reports playing. The loop therefore ends on its own at pause or stop,
        // and updatePlaybackUi or the Playing broadcast starts it again.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio376318.this.audioService != null) {
                    if (Audio376318.this.seekBar != null) {
                        final int position = Audio376318.this.audioService.getCurrentPosition();
                        // -1 means the service has no position. The bar is still given -1, which
                        // SeekBar clamps to its minimum, and the text shows 0:00.
                        if (position != -1) {
                            Audio376318.this.seekBar.setProgress(position);
                            Audio376318.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio376318.this.seekBar.setProgress(position);
                            Audio376318.this.setCurrentTime("0:00");
                        }
                        if (Audio376318.this.audioService.isPlaying()) {
                            Audio376318.this.seekBar.postDelayed(Audio376318.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one item: the title, then a parenthesised list of whichever of artist,
     * album and year are non-empty, joined by comma and space. Example: title Song, artist A,
     * empty album and year 2001 give Song (A, 2001). A null item gives an empty description, and
     * the result always goes through the listening_to format string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String result;
        final String empty = result = "";
        if (audioItem != null) {
            String text;
            if ((text = audioItem.title) != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = audioItem.title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        String withAlbum = text + album;
                        if (hasYear) {
                            withAlbum = withAlbum + ", " + year;
                        }
                        text = withAlbum;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                result = text;
                // Remote items get their uri after the text, so Song (A, 2001) with uri u becomes
                // Song (A, 2001) u.
                if (audioItem.isRemote()) {
                    result = empty;
                    if (text.length() > 0) {
                        result = text + " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                // With no title the uri alone becomes the description, or an empty one when the
                // uri is null or empty.
                result = empty;
                if (audioItem.uri != null) {
                    result = empty;
                    if (audioItem.uri.length() > 0) {
                        result = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * Entry point for ringtone, notification and alarm requests once write-settings access is
     * settled. It stores the request, then asks for WRITE_EXTERNAL_STORAGE, with a rationale
     * dialog first when the platform says one should be shown, or calls setRingtone at once when
     * access is already granted. After a permission request the work resumes in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive button keeps the pending values, because the permission
                        // result still needs them.
                        switch (which) {
                            default: {
                                Audio376318.this.pendingRequestCode = -1;
                                Audio376318.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio376318.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio376318.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio376318.this.pendingRequestCode = -1;
                                Audio376318.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio376318.this.pendingRequestCode = -1;
                        Audio376318.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt appears directly, and the pending
                // values stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // When the permission is already granted, the action runs at once. Request code 3 maps
            // to TYPE_ALARM, the same mapping onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio376318_PlaylistManager to load the saved playlist JSON, passing maxAge in
     * milliseconds as MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand the playlist from
     * resources instead.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.allefen.soyluna.Audio376318.PlaylistManager.action.LOAD", null, this, Audio376318_PlaylistManager.class);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376318_playlist.json");
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called when a track-info lookup finishes. It drops the task and the pending item at once,
     * then on the handler's thread closes progress dialog 3, fills the dialog fields and opens
     * dialog 2. Artist, album and year are always blanked here, so onPrepareDialog hides those
     * rows and the dialog shows only title, stream status and description.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio376318.this.removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    String shoutcast;
                    // Without stream info the title is the item title and the stream-status text
                    // is empty, which hides that row in the dialog.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Audio376318.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        // Example: item title Radio and song title Tune give Radio, a blank line,
                        // then Tune, using the platform line separator.
                        if (streamInfo.getSongTitle().length() > 0) {
                            Audio376318.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            Audio376318.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline from status, where any non-zero value
                        // counts as online, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each through its own format string.
                        shoutcast = Audio376318.this.getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio376318.this.getString(R.string.metadata_current_listeners, new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners}) + lineSeparator + Audio376318.this.getString(R.string.metadata_peak_listeners, new Object[]{streamInfo.peakListeners}) + lineSeparator + Audio376318.this.getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners}) + lineSeparator + Audio376318.this.getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate});
                    }
                    Audio376318.this.trackInfoShoutcast = shoutcast;
                    Audio376318.this.trackInfoArtist = "";
                    Audio376318.this.trackInfoAlbum = "";
                    Audio376318.this.trackInfoYear = "";
                    Audio376318.this.trackInfoDescription = audioItem.description;
                    // The scroll offset resets to the top for new content; only a dialog rebuilt
                    // after recreation restores a saved offset.
                    Audio376318.this.trackInfoScrollY = 0;
                    Audio376318.this.showingTrackInfo = true;
                    Audio376318.this.showDialog(2);
                    Audio376318.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }


    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor, and SHUFFLE keeps the current icon and
     * uses primaryColor. Any other value gets the icon in secondaryColor and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this.playlist and to the service's playlist, then stores it under
     * PLAYLIST_MODE. Switching to SHUFFLE reorders this.playlist, and reorders the service's
     * playlist only when isEqualTo says it differs from this.playlist, so two matching playlists
     * are not shuffled twice. text is toasted when non-empty; the options-menu callers pass null
     * and show no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        final Playlist playlist = servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean b = true;
                if (this.playlist != null) {
                    b = !playlist.isEqualTo(this.playlist);
                }
                if (b) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The stored value is what getSavedShuffleMode returns from now on, so it drives the
        // shuffle button's toggle and the menu check mark.
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor, because the final
     * setColorFilter replaces the theme color set in that case. Call this after applyThemeColors,
     * which resets both indicators to secondaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE. getSavedRepeatMode reads it back for the repeat button's
     * cycle and the menu check marks.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        this.updateRepeatIndicator(repeat);
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which: BUTTON_POSITIVE goes ahead,
     * and anything else abandons the request. Cancelling the dialog goes to onCancelListener
     * instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist. Example: while the service plays a different playlist, play stays visible
     * here even though playing is true. Both views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    // Checks that a cached file name points at a file that still exists on disk
    private boolean isCachedFilePresent(final String fileName) {
        // Needs the cache service to be bound; without it the answer is false, which CacheSyncTask
        // treats the same as a missing file.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reuses one Toast and replaces its text instead of creating a Toast for each message; null or
     * empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Used when the app cannot write system settings, which canWriteSettings reports only on API
     * 23 and later. It stores the request, and on OK opens the system write-settings screen for
     * this package with request code 50, where onActivityResult picks the request up again. The
     * negative button, any other button and cancel clear the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio376318.this.pendingRequestCode = -1;
                        Audio376318.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.allefen.soyluna"));
                        Audio376318.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio376318.this.pendingRequestCode = -1;
                        Audio376318.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio376318.this.pendingRequestCode = -1;
                Audio376318.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks up and caches the total-time view on first use; onStop does not clear this cache.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Derives the two control colors and paints the controls. A color of -1 means primaryColor
     * comes from the toolbar theme; any other color is used as given. secondaryColor starts equal
     * to primaryColor and is then derived from the toolbar theme and primaryColor. The shuffle and
     * repeat indicators get secondaryColor until updateShuffleIndicator or updateRepeatIndicator
     * repaints them.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and primaryColor then keeps its
            // previous value.
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * trackIndex is the playlist index and ringtoneType a RingtoneManager type. The checks run in
     * this order: external storage mounted, a playlist present, a valid index, not a live stream,
     * and a phone for TYPE_RINGTONE. Each failure shows a toast and stops.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // The storage state must equal MEDIA_MOUNTED, so read-only or removed storage stops here
        // with a toast naming the requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work. It receives the item, the playlist folder
                    // and the RingtoneManager type, and reports back with RINGTONE_SET or ERROR to
                    // SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up on first use and cached; stopBlink and the blink runnable work on the same cached
     * view, and onStop does not clear it.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track on the service. The index is set on this.playlist, but the item is looked up
     * through the adapter, so nothing plays while the adapter is missing or returns no item. It
     * then hands this.playlist to the service, sends the play action with TRACK_INDEX, and either
     * binds on first use or refreshes the controls. recyclerView must already exist, which
     * onCreate ensures.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            final AudioService audioService = this.audioService;
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again, and
            // lets updatePlaybackUi replace the title with the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // serviceBinding stops onStart from binding a second time before
                // onServiceConnected arrives.
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any other value throws
     * IllegalArgumentException, so a new type must be added here too.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int typeStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeStringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeStringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeStringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(typeStringId);
    }

    /**
     * Stores the text in statusText even when the view is missing, so the text survives recreation
     * and still guides later decisions about overwriting the title.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks Audio376318_PlaylistManager to rebuild the playlist from the four resource arrays and
     * to save the result. First a playlist with this screen's name, this class's name as id and
     * the saved modes becomes the manager's current playlist. The spinner started here stops when
     * PLAYLIST_EXPANDED arrives, or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.allefen.soyluna.Audio376318.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio376318_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio376318/playlist_843550_686881_376318";
        playlistBuilder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getSavedShuffleMode();
        playlistBuilder.repeatMode = this.getSavedRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio376318_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376318_track_files);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376318_track_titles);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376318_track_descriptions);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376318_track_types);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376318_playlist.json");
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use and swapping its playlist
     * afterwards, then scrolls to the listIndex saved by savePlaylistState. With a playlist and a
     * connected service it may start a track: autoPlayTrack when set, otherwise track 0 if
     * refreshPending. Either starts only when the service is stopped or paused on another
     * playlist, so ongoing playback is not interrupted.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio376318));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Example: autoPlayTrack 2 with the service paused on another playlist plays track 2.
            // With the service paused on this playlist nothing starts, but autoPlayTrack is still
            // cleared, so it is tried only once.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.refreshPending) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        } else {
            return;
        }
        this.refreshPending = false;
    }

    /**
     * A named preference file, separate from the activity-private file that getPreferences(MODE_PRIVATE)
     * returns. Shuffle and repeat modes live here; the list position lives there.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.allefen.soyluna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null, so the playlist and
     * service fallbacks run only when getModePreferences returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, for PLAYLIST_MODE with default SEQUENTIAL, and with the
     * same exception for an unknown stored name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
     * playlist's playback state name and current index when there is a playlist. Runs from onPause
     * and before a refresh, and refreshList reads listIndex back. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist as this one, whether it is
     * playing, paused or stopped; false while either side is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the refresh item's action view to the refresh_progress layout when the menu exists.
     * Otherwise it records the request, so onCreateOptionsMenu starts the spinner once it finds
     * the item.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Clears the spinner and any pending request for one; called from onStop and when expansion
     * finishes or fails.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service, looking up the seek bar afresh each call. When the
     * service holds this playlist the bar is enabled, and once the service is prepared the
     * duration becomes the bar's maximum, position and times are shown with -1 read as 0:00, and
     * the progress loop starts if playing. Otherwise everything resets to 0:00, no_track and play,
     * the blink stops and the list redraws.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when there is no cached view, no status text yet,
                    // or the status is no_track, so an error message or newer broadcast text is
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service holds this playlist; the
                // time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio376318.this.audioService != null) {
                            if (Audio376318.this.isPlayingCurrentPlaylist()) {
                                Audio376318.this.audioService.seekTo(progress);
                            }
                            Audio376318.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // recyclerView is set in onCreate, which runs before onStart's call here and
                // before any binding.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes this.playlist the manager's current playlist and asks the manager to write the JSON
     * file; the PLAYLIST_SAVED reply is ignored. onStop and the PLAYLIST_LOADED handler call it.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.allefen.soyluna.Audio376318.PlaylistManager.action.SAVE", null, this, Audio376318_PlaylistManager.class);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376318_playlist.json");
        Audio376318_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Does nothing until setCurrentTime has cached the view; otherwise it stops the timer and
     * leaves the time text visible.
     */
    private void stopBlink() {
        if (this.blinkRunnable != null && this.currentTimeView != null) {
            this.blinkRunnable.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Example: service index 3 holding the service's current item gives index 3 in
                    // the new playlist. If the service's index is -1 or points at another item,
                    // the current item is searched in the new playlist by identity, then by uri;
                    // found at 5 it becomes 5, and not found leaves the new playlist's index
                    // untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        this.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action (1 ringtone,
     * 2 notification, 3 alarm, 4 share, 6 info) and its item id is the track index, which
     * onContextItemSelected decodes. An invalid index or a missing playlist gives an empty menu.
     * The info entry is added only when the item exists, and the ringtone entry only on a device
     * with phone support.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhone()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio376318_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only under the material theme style.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio376318.themeHelper.isThemeStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * outcome is judged by canWriteSettings rather than resultCode: granted with a request pending
     * continues in requestStoragePermission, and denied clears the pending values. Every result
     * still reaches super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode == -1 || this.pendingTrackIndex == -1) {
                        break;
                    }
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                    break;
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the buttons wired in onCreate. Play, pause and stop need the connected service and
     * do nothing without it. Previous and next go to the service while it holds this playlist;
     * otherwise they only move this.playlist's current index and redraw the list, or toast when
     * there is no playlist. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK and ALL_TRACKS, each starting from the saved mode.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands this.playlist to the service, so pressing it moves the
                    // service off any other playlist; playback starts at this playlist's current
                    // index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int current;
                    if (this.playlist != null) {
                        current = this.playlist.getCurrentIndex();
                    } else {
                        current = 0;
                    }
                    intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", current);
                    intent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: a saved ONE_TRACK goes to ALL_TRACKS with the repeating_all_songs
                // toast, and a saved ALL_TRACKS returns to OFF.
                final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                switch (savedRepeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs a context-menu action. The group id picks the action and the item id is the track
     * index; an item id of -1 and unknown groups go to super. Every group listed here returns
     * true, whether or not its checks let the action run.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // Example for group 2 when settings cannot be written:
                    // requestWriteSettingsPermission(2, index) opens the settings screen,
                    // onActivityResult with code 50 calls requestStoragePermission(2, index), and
                    // once storage access is granted setRingtone(index, TYPE_NOTIFICATION) runs.
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String describeTrack = this.describeTrack(item);
                            if (describeTrack.length() == 0) {
                                describeTrack = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", describeTrack);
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
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.trackType.isLiveStream();
                        // The item is kept in pendingTrackItem and dialog 3 is shown;
                        // onPrepareDialog for dialog 3 then starts the matching lookup.
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download and play applies only to downloadable, non-live items. A PLAY
                    // intent for this track, carrying the playlist id, the manager prefix, the
                    // title and a PendingIntent that reloads the playlist file, is wrapped in a
                    // PendingIntent and passed to the cache download as its autoplay intent.
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // Request codes come from IdGenerator.next so each PendingIntent is
                        // distinct; two PendingIntents for the same service with the same request
                        // code and intents that differ only in extras would otherwise be one and
                        // the same.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.allefen.soyluna.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_MANAGER_PREFIX", Audio376318_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.allefen.soyluna.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio376318_PlaylistManager.createLoadIntent(this, "Audio376318_playlist.json");
                        playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the call is direct; otherwise an
                            // explicit DOWNLOAD intent carries the same uri and autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            this.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // Queue-only download: a direct call when the cache service is bound,
                        // otherwise a DOWNLOAD intent with AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                this.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause (16) and stop (17) act only on the row that is the current track of the
                // service's playlist, and only when that playlist is this one.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                // Restart (18): the service's current track seeks to 0 and its cached progress is
                // reset; for any other row only the cached progress is reset, which needs the
                // cache service. The list redraws only when something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.allefen.soyluna.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up views and listeners, restores state, then gets the playlist. If the manager is idle,
     * an expandable playlist is loaded through it, with the reply reaching PlaylistManagerReceiver
     * once onStart registers it, while a plain one is built from the resource arrays and shown at
     * once. If the manager is busy, the activity waits for its broadcast and shows the spinner
     * only while expansion runs.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must be set here, before onStart registers the receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio376318_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id. A failed inflate hides the
            // stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so adapter updates skip resizing it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getLabelId(this);
        }
        // Local copy of showingTrackInfo that is also true when a lookup was in progress, so a
        // pending info dialog also loads the playlist with max age 0.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Read once per creation; refreshList or onServiceConnected consumes it and resets it
            // to -1.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        if (!Audio376318_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays; onRestart and onStop use the result.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio376318_track_types, R.array.Audio376318_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 0 while track info is showing or pending, otherwise 86400000 ms,
                // which is 24 hours.
                this.loadPlaylist((this.showingTrackInfo || showingTrackInfo) ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio376318/playlist_843550_686881_376318";
                final Playlist.PlaylistBuilder builder = playlistBuilder.fromResources(this, R.array.Audio376318_track_files, R.array.Audio376318_track_titles, R.array.Audio376318_track_descriptions, R.array.Audio376318_track_types);
                builder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
                builder.shuffleMode = this.getSavedShuffleMode();
                builder.repeatMode = this.getSavedRepeatMode();
                builder.id = this.getClass().getName();
                // The non-expandable path needs no manager round trip, so the list appears at
                // once; the playlist id is this class's name, as in expandPlaylist.
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // With a bundle the flags were already restored above; without one they are recomputed
            // from the arrays.
            if (bundle == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio376318_track_types, R.array.Audio376318_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio376318_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors come first; onToolbarSwatchReady may later call applyThemeColors again with
        // a readable color.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs. Dialog 2 is the track-info dialog built from audio_track_info, whose view
     * is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is the
     * indeterminate progress dialog shown during a lookup; cancelling it cancels the running task
     * and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio376318.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio376318.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio376318.this.trackInfoTask != null) {
                            Audio376318.this.trackInfoTask.cancel(true);
                            Audio376318.this.trackInfoTask = null;
                            Audio376318.this.pendingTrackItem = null;
                            Audio376318.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The refresh item exists only when needRefreshAction is set. A refresh requested before the
     * menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only an expandable playlist has a refresh item; otherwise the item is removed and
        // refreshMenuItem cleared, so the spinner methods skip it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow items. b marks an item as handled, and unhandled ones go to
     * super. The two shuffle items set the mode but leave b false, so they reach super as well,
     * and the repeat items reach super when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // goto_current_track always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                // Saving the list position first lets refreshList scroll back to it once expansion
                // completes.
                this.savePlaylistState();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    b = false;
                } else {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    b = false;
                } else {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    b = false;
                } else {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case R.id.share: {
                String describeTrack = "";
                // With a prepared service the text is the listening_to form of its now-playing
                // text, unless that is empty or no_track, plus the current item's uri when remote.
                // Example: now-playing Song with a remote item at uri u gives the listening_to
                // text for Song, a space, then u. Without a prepared service the playlist's
                // current item goes through describeTrack, and empty text falls back to the app
                // name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        describeTrack = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (describeTrack.length() > 0) {
                            describeTrack += " ";
                        }
                        describeTrack += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    describeTrack = this.describeTrack(this.playlist.getCurrentItem());
                }
                String s;
                if (describeTrack.length() == 0) {
                    s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                } else {
                    s = describeTrack;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Runs on each showDialog, including the one the system repeats for a managed dialog after
     * recreation. For dialog 2 it copies the trackInfo fields into the view, showing each heading,
     * rule and text row only when its text is non-empty. For dialog 3 it starts the lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling is skipped when the dialog is not marked as showing or its view was never
            // built.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title;
                // An empty or missing title shows track_has_no_title.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = this.getString(R.string.track_has_no_title);
                }
                titleView.setText(title);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it is applied after the dialog has laid out the
                        // description.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio376318.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
            }
        } else {
            if (id != 3) {
                return;
            }
            // Dialog 3 picks the lookup from the item. A live stream whose uri differs from
            // lastBadHtml gets a StreamInfoTask, and one matching it is shown at once through
            // Audio376318ShowInfoRunnable without a fetch. Other items use AssetMetadataTask when
            // they are assets and CacheTask otherwise. Each started task is kept in trackInfoTask
            // so that cancelling dialog 3, or onDestroy, can stop it.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.trackType.isLiveStream()) {
                    if (this.isNewBadHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final StreamInfoTask.FileLoadCallback streamInfoCallback = new Audio376318DownloadCallback(this, pendingTrackItem);
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingTrackItem.uri});
                        return;
                    }
                    this.handler.post(new Audio376318ShowInfoRunnable(this, pendingTrackItem));
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                final InfoCallback trackInfoCallback = new Audio376318InfoCallback(this, pendingTrackItem);
                if (pendingTrackItem.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoCallback);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        final String uri = pendingTrackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // this.playlist is still null when a lookup restored after a rotation runs
                        // before it loads. Example: folder "sounds" with uri "a.mp3" gives
                        // "sounds/a.mp3". A null or empty folder leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is abandoned and dialog 3
                        // removed on the handler thread, and no info dialog follows.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio376318.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                final CacheTask cacheTask = new CacheTask(trackInfoCallback);
                this.trackInfoTask = cacheTask;
                cacheTask.execute(new String[]{pendingTrackItem.uri});
                return;
            }
            // With no pending item nothing is looked up, and Audio376318ToastRunnable is posted
            // instead.
            if (this.handler != null) {
                this.handler.post(new Audio376318ToastRunnable(this));
            }
        }
    }

    /**
     * Marks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared; a repeat mode other than ONE_TRACK or ALL_TRACKS marks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedShuffleItem = subMenu.findItem((this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                int n = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(n);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, as in
     * requestStoragePermission. Only the first result is checked. The pending values are cleared
     * in every case, denial included.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for an expandable playlist. A manager status of EXPANDED expands the playlist again,
     * and SAVED reloads it with 1000*60*24*60 = 86400000 ms, the same max age onCreate uses; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio376318_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(1000 * 60 * 24 * 60);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back. Dialog 2's scroll offset is read and written only
     * while the dialog shows; otherwise no TrackInfoScrollY is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with the START action unless a bind is live or pending, registers the
     * three local receivers, then redraws the controls. The service may not be connected yet; the
     * controls then show the reset state until onServiceConnected calls updatePlaybackUi again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.allefen.soyluna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.allefen.soyluna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // Each receiver is registered only while its field is null, and onStop unregisters
                // it and nulls the field, so a start and stop pair never leaves two registrations.
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.allefen.soyluna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.allefen.soyluna.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds when a bind is live or pending, unregisters the receivers,
     * and drops the cached title view and seek bar so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio376318_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding stays true from bindService until here, so the unbind happens even if
        // onServiceConnected never ran.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the controls' background as it is. readableColor goes to
     * applyThemeColors, where -1 again means take the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int readableColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(readableColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Matches both SetRingtoneService results and takes no further action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.allefen.soyluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.allefen.soyluna.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED take the manager's current
     * playlist, apply the saved modes, align it with the service through syncServicePlaylist, show
     * it and redraw the indicators; LOADED also saves it back and refreshes the controls.
     * NOT_LOADED falls back to expanding from resources. SAVED is ignored, and ERROR stops the
     * spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the old one; the new list is pushed when the service has none or held this
                // screen's playlist.
                final boolean pushToService = Audio376318.this.audioService != null && (Audio376318.this.audioService.getPlaylist() == null || Audio376318.this.audioService.getPlaylist().isSamePlaylist(Audio376318.this.playlist));
                // Modes are read from preferences before the swap, so the loaded playlist takes
                // the saved modes rather than those stored with it.
                final Playlist.RepeatMode repeatMode = Audio376318.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio376318.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio376318_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio376318.this.playlist = currentPlaylist;
                    Audio376318.this.playlist.repeatMode = repeatMode;
                    Audio376318.this.playlist.shuffleMode = shuffleMode;
                    Audio376318.this.syncServicePlaylist(Audio376318.this.playlist);
                    Audio376318.this.refreshList();
                    Audio376318.this.updateShuffleIndicator(Audio376318.this.getSavedShuffleMode());
                    Audio376318.this.updateRepeatIndicator(Audio376318.this.getSavedRepeatMode());
                    // The loaded playlist, now carrying the saved modes, is written back at once.
                    Audio376318.this.savePlaylist();
                    if (pushToService) {
                        Audio376318.this.audioService.setPlaylist(Audio376318.this.playlist);
                        final AudioService service = Audio376318.this.audioService;
                        service.startIndex = 0;
                    }
                    Audio376318.this.updatePlaybackUi();
                    // A service paused on this playlist makes the time text blink again.
                    if (Audio376318.this.audioService != null && Audio376318.this.isPlayingCurrentPlaylist() && Audio376318.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio376318.this.blinkRunnable != null) {
                        Audio376318.this.blinkRunnable.start();
                    }
                }
                return;
            }
            if ("com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio376318.this.expandPlaylist();
                return;
            }
            if ("com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean pushToService = Audio376318.this.audioService != null && (Audio376318.this.audioService.getPlaylist() == null || Audio376318.this.audioService.getPlaylist().isSamePlaylist(Audio376318.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio376318.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio376318.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio376318_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio376318.this.playlist = currentPlaylist;
                    Audio376318.this.playlist.repeatMode = repeatMode;
                    Audio376318.this.playlist.shuffleMode = shuffleMode;
                    Audio376318.this.syncServicePlaylist(Audio376318.this.playlist);
                    Audio376318.this.refreshList();
                    Audio376318.this.updateShuffleIndicator(Audio376318.this.getSavedShuffleMode());
                    Audio376318.this.updateRepeatIndicator(Audio376318.this.getSavedRepeatMode());
                    if (pushToService) {
                        Audio376318.this.audioService.setPlaylist(Audio376318.this.playlist);
                        final AudioService service = Audio376318.this.audioService;
                        service.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no current playlist.
                Audio376318.this.stopRefreshAnimation();
                return;
            }
            if ("com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        default:
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio376318.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds this
     * playlist; broadcasts that arrive while it holds another playlist, or before binding, are
     * dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio376318.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.allefen.soyluna.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.allefen.soyluna.extra.STATE");
                intent.getIntExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets position and title; Stopped shows play and
                // blanks a real title; Playing redraws through updatePlaybackUi, which restarts
                // the progress loop; Paused shows play and starts the blink. After any state the
                // list redraws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio376318.this.audioService != null) {
                            Audio376318.this.setTrackTitle(Audio376318.this.audioService.getNowPlayingText());
                        }
                        Audio376318.this.updatePlayPauseButtons(true);
                        Audio376318.this.stopBlink();
                        if (Audio376318.this.seekBar != null) {
                            Audio376318.this.seekBar.setProgress(0);
                        }
                        Audio376318.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (Audio376318.this.seekBar == null) {
                            Audio376318.this.seekBar = (SeekBar) Audio376318.this.findViewById(R.id.seekbar);
                        }
                        if (Audio376318.this.seekBar != null) {
                            Audio376318.this.seekBar.setProgress(0);
                        }
                        Audio376318.this.setCurrentTime("0:00");
                        Audio376318.this.updatePlayPauseButtons(false);
                        Audio376318.this.stopBlink();
                        // Stopped clears the title unless it already shows no_track, which then
                        // stays visible.
                        if (Audio376318.this.statusText != null && !Audio376318.this.statusText.equals(Audio376318.this.getString(R.string.no_track))) {
                            Audio376318.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio376318.this.updatePlaybackUi();
                        Audio376318.this.updatePlayPauseButtons(true);
                        Audio376318.this.stopBlink();
                        break;
                    case Paused:
                        Audio376318.this.updatePlayPauseButtons(false);
                        if (Audio376318.this.blinkRunnable != null) {
                            Audio376318.this.blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio376318.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.allefen.soyluna.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio376318.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.allefen.soyluna.extra.SEEK_POSITION", 0);
                    Audio376318.this.seekBar.setProgress(position);
                    Audio376318.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: empty text shows no_track. Non-empty text that arrives while the
                // service is stopped and the title is not no_track shows blank, matching what
                // Stopped leaves; otherwise the text is shown as sent.
                String text = intent.getStringExtra("com.allefen.soyluna.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio376318.this.getString(R.string.no_track);
                } else if (Audio376318.this.audioService != null && Audio376318.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio376318.this.statusText != null && !Audio376318.this.statusText.equals(Audio376318.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio376318.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED takes no action; ERROR shows its message as the title until a later
            // update replaces it.
            if (!"com.allefen.soyluna.broadcast.TRACK_CHANGED".equals(action) && "com.allefen.soyluna.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio376318.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entry for every playlist item with the
     * files on disk and with playback. activity must be set before execute. It returns true when
     * any entry changed, and onPostExecute then redraws the list; the loops stop early once the
     * task is cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio376318 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean b = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = NetworkUtils.isAvailable();
                final boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isServicePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another playlist, AudioItem.empty() is used so that
                    // no row counts as current.
                    if (isServicePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // Example: an entry for uri u marked downloaded whose file was
                                // deleted, or any downloaded entry while cacheEnabled is false,
                                // loses its downloaded flag. An entry in DOWNLOADED state without
                                // the flag regains it when the file exists and drops to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloadFlag(uri, false);
                                        b = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With autoDownload on, a QUEUED downloadable non-live item is
                                // queued again. A row left marked PLAYING or STREAMING that is not
                                // the service's current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and keeps its state when stopped.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                b = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left
                    // alone.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            // Boxed result for onPostExecute.
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skipped after cancellation or when nothing changed; otherwise the whole list redraws.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
