/*
 * Plays a fixed set of tracks through a bound AudioService and lists them in a RecyclerView with
 * playback controls. The playlist comes straight from resource arrays or, when expandable, from a
 * playlist manager service that answers by local broadcast; either way refreshAdapter shows it and
 * the service receives it. Controls send start intents to the service, whose state, position and
 * title broadcasts come back through AudioServiceReceiver. A per-track context menu runs
 * track-info lookups, ringtone setting behind permission checks, sharing and cache actions.
 * Binding and receivers live between onStart and onStop.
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
 * Acts as click listener for the control buttons and as the item-click and context-menu listener
 * for the PlaylistAdapter rows; the context menu encodes the action in each entry's group id and
 * the track index in its item id.
 */
public class Audio376337 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set from the binder in serviceConnection and dropped in onDestroy; while null, play, pause,
     * stop and track starts do nothing, and prev/next only move the activity's own playlist.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called, so onStart does not bind again while a connection is pending. onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private ServiceConnection serviceConnection;
    private boolean cacheBound;
    /**
     * Set when cacheServiceConnection connects; the download, queue and delete actions fall back
     * to sending intents to AudioCacheService while it is null, and CacheSyncTask changes nothing
     * without it.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheServiceConnection;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The activity's own playlist. It is replaced by the list the playlist manager loads or
     * expands, and by the service's instance in onServiceConnected when both are the same
     * playlist; it may be null until the first load finishes.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already created
     * instead of making another.
     */
    private Toast toast;
    /**
     * Feature switches, all true from the constructor; they decide which context menu entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     * shareMenuVisible keeps or removes the share options item.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track arrays need the playlist manager to expand them; the playlist is then
     * loaded, expanded and saved through that service instead of being built in onCreate. Kept
     * across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) and track index held while a
     * permission dialog or the write-settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * blinkOn is the phase of the paused-time blink; blinker drives the toggling Runnable made in
     * the constructor.
     */
    private boolean blinkOn;
    private BlinkTimer blinker;
    /**
     * Created in the constructor, so posted work runs on the thread that built the activity.
     */
    private final Handler handler;
    /**
     * Self-rescheduling poll that updates the seek bar and current time once a second while the
     * service plays.
     */
    private Runnable progressUpdater;
    private static boolean enabled = true;
    /**
     * Compared with a stream URI by isDifferentFromLastHtml; a live stream whose URI equals it
     * gets no stream-info query. Saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) is meant to be up; cleared by its OK button and by
     * cancel, and used in onCreate to pick a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track whose info is being looked up for dialog id 3; parcelled into the saved state so it
     * survives recreation, and cleared when the result arrives or the lookup is cancelled or
     * fails.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; the progress dialog's cancel and onDestroy cancel it.
     */
    InfoTask infoTask;
    /**
     * refreshPending asks for the refresh spinner while the menu item does not exist yet;
     * needRefresh keeps the refresh item in the options menu. Both are kept across recreation.
     */
    private boolean refreshPending;
    private boolean needRefresh;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra, -1 meaning none; refreshAdapter or
     * onServiceConnected plays it once both playlist and service exist, then reset it to -1.
     * autoPlayPending instead asks for track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfigChange;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Contents of the track-info dialog; fillStreamTrackInfo sets them for streams, and
     * onPrepareDialog copies them into trackInfoView, hiding each empty section. All of them are
     * kept in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Toolbar background from onToolbarSwatchReady, also painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Options menu refresh item, or null when the menu has not been created or needRefresh removed
     * it; showRefreshAction puts a spinner in it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cache check task, cancelled and dropped in onStop.
     */
    private CacheSyncTask metadataTask;
    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide whether a
     * title is absent, and restored in onCreate.
     */
    private String statusText;
    private PlayerType playerType;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioStatusCallback pendingRequest;
    /**
     * String resource of the app title used in share text; -1 until onCreate resolves the label
     * id.
     */
    int appTitleRes;
    /**
     * themeColor paints the play, pause and skip buttons, the title and the times, and marks an
     * active shuffle or repeat mode; tintColor paints the indicators when their mode is off. Both
     * are set in applyThemeColors.
     */
    private int themeColor;
    private int tintColor;
    /**
     * Shared by every instance; isParentReachable asks it about the theme style.
     */
    private static AndromoActivity.ThemeHelper themeHelper;

    /**
     * Builds the share text for an item: the title followed by the non-empty ones of artist, album
     * and genre in parentheses, separated by commas; for a remote item the URI follows after a
     * space. With no title the URI alone is used, and a null item gives an empty label. The label
     * is then placed into the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String genre = audioItem.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasArtistFieldsSet = hasArtist || hasAlbum || hasGenre;
                String fullTitle = title;
                if (hasArtistFieldsSet) {
                    // For title Song, no artist, album A and genre G the branches below give Song
                    // (A, G); with only artist X it is Song (X); with none of the three it stays
                    // Song.
                    fullTitle += " (";
                    if (hasArtist) {
                        fullTitle += artist;
                        if (hasAlbum) {
                            fullTitle += ", " + album;
                        }
                        if (hasGenre) {
                            fullTitle += ", " + genre;
                        }
                    } else {
                        if (hasAlbum) {
                            fullTitle += album;
                            if (hasGenre) {
                                fullTitle += ", " + genre;
                            }
                        } else if (hasGenre) {
                            fullTitle += genre;
                        }
                    }
                    fullTitle += ")";
                }
                // Remote items also carry their URI, so Song (A) becomes Song (A), a space, then
                // the URI.
                if (!audioItem.isRemote()) {
                    label = fullTitle;
                } else {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }
                    label = fullTitle + audioItem.uri;
                }
            } else {
                // Without a title the label falls back to the URI; if that is also empty the label
                // stays empty.
                String streamURL = audioItem.uri;
                if (streamURL != null && streamURL.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{label});
    }

    /**
     * Runs a ringtone request once storage write permission is held. The request goes into
     * pendingRequestCode and pendingTrackIndex first, because without permission the answer comes
     * later through onRequestPermissionsResult, which reads the track from that field. When a
     * rationale is due the user confirms before the system prompt; otherwise the prompt appears at
     * once.
     */
    private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so onRequestPermissionsResult can
                                // map it back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio376337.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: codes 1, 2 and 3 are the context menu groups and map to
        // ringtone, notification and alarm; any other code does nothing, and the pending fields
        // are cleared either way.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist saved in Audio376337_playlist.json
     * with the given max age. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and PlaylistManagerReceiver expands the playlist on the latter.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.allefen.soyluna.Audio376337.PlaylistManager.action.LOAD", null, this, Audio376337_PlaylistManager.class);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376337_playlist.json");
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. The StreamInfo.empty() instance is handled
     * like null: the title is just the item title and no statistics are shown. Artist, album and
     * year are always blanked so onPrepareDialog hides those rows, and the description comes from
     * the item.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A known song title goes below the item title after a blank line, e.g. Station, an
            // empty line, then Current Song; an empty song title leaves the item title alone.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners, then bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows fetched stream info. The task and pending item are cleared first so a later
     * onSaveInstanceState does not store a finished lookup. The UI work is posted to the handler:
     * progress dialog id 3 is removed so a later lookup builds a fresh one, the fields are filled,
     * the scroll offset is reset and dialog id 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Colours the shuffle button: SEQUENTIAL uses tintColor, SHUFFLE uses themeColor with the
     * drawable already set, and any other mode gets tintColor. Nothing happens if the button is
     * not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.themeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, stores it and optionally toasts. The activity's
     * list is reshuffled on every switch to SHUFFLE. The service's list gets the mode too, but is
     * reshuffled only when there is no activity list or hasSameOrder says its order differs, so a
     * list already in the activity's new order is not shuffled again. The mode name is committed
     * under PLAYLIST_MODE, which getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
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
     * Shows the repeat mode: OFF has the plain repeat icon in tintColor, ONE_TRACK the repeat-one
     * icon in themeColor, ALL_TRACKS the plain icon in themeColor; other values get the plain icon
     * in tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.themeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.themeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity playlist, refreshes the indicator
     * and commits the mode name under REPEAT_MODE for getRepeatMode; a null or empty message skips
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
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
     * OK and Cancel both go to okListener, which tells them apart by its which argument;
     * cancelling the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enable;
        // The pause button shows only while the service is playing and its playlist is this
        // activity's; in every other case play is shown. At most one of the two is laid out.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            enable = true;
        } else {
            enable = false;
        }
        // Button lookups are cached on first use.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (enable) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (enable) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the cache
     * path that service gives for it exists; CacheSyncTask uses it to check downloads against the
     * disk.
     */
    private boolean isCachedFilePresent(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * A null URI counts as not different, so a stream with a null URI gets no query either; while
     * lastBadHtml is null, any non-null URI differs.
     */
    private boolean isDifferentFromLastHtml(String htmlString) {
        return htmlString != null && !htmlString.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to grant system-settings write access, which onContextItemSelected requires
     * before a ringtone request. OK opens the MANAGE_WRITE_SETTINGS screen for this package with
     * request code 50; onActivityResult then continues the pending request through the storage
     * permission check if access was granted. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.allefen.soyluna"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the service's playlist position in step with a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Two cases here. If the service still holds the activity's current playlist, the new list
        // is handed over with no index work. If it holds another list, the handover goes ahead
        // only when that list isSamePlaylist newPlaylist; otherwise the method returns and the
        // service keeps what it has. A null service playlist skips both checks, and newPlaylist is
        // handed over without copying the player state.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Recovers the position to copy: the service playlist's current index when it
                    // still points at the item the service is playing; otherwise the playing item
                    // is looked up in newPlaylist, first with indexOf, then by URI. Example: the
                    // service list's index is -1 while it plays B, and newPlaylist holds B at 4,
                    // so index becomes 4.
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
                    // An index of -1, from no playing item or no match, leaves newPlaylist's own
                    // position untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into newPlaylist; savePlaylistState later
                // stores it as playerState.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Resets startIndex to 0, as every other handover of a playlist to the service in
            // this class does.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Skips null or empty text; the single Toast is created on first use and its text swapped on
     * each call.
     */
    private void showToast(String text) {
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
     * Resolves the two control colours and paints the player controls. An argument of -1 means
     * take the primary colour of the toolbar theme; if that theme attribute does not resolve,
     * themeColor keeps its earlier value, at first the constructor's. tintColor is the theme's
     * secondary colour derived from themeColor, or themeColor itself without a toolbar theme.
     * Called from onCreate with -1 and from onToolbarSwatchReady with the swatch text colour.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                themeColor = toolbarColor;
            }
        } else {
            themeColor = toolbarColor;
        }
        tintColor = themeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators get tintColor here; updateShuffleIndicator and updateRepeatIndicator repaint
        // them in themeColor when their mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService after checking, in this order, that external storage is
     * mounted, a playlist exists, the index gives an item, the item is not a live stream and, for
     * the ringtone type only, the device has telephony. The first failed check ends with a long
     * toast and nothing is started.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)});
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String text = getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)});
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts a track on the service from this activity's playlist. The index is first made current
     * in the activity playlist, then checked through the adapter; with no item there, or no
     * service, the method returns after only moving the current index. Otherwise the whole
     * playlist goes to the service with startIndex 0 and auto-resume off, and a play intent
     * carrying the index is sent. Relies on recyclerView set in onCreate.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoResume(false);
            } else {
                return;
            }
        } else {
            return;
        }

        Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        startIntent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", trackIndex);
        startService(startIntent);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        titleView = null;
        // The service object outlives the binding (onStop unbinds but keeps audioService), so a
        // new bind is made and onServiceConnected refreshes the controls; when still bound they
        // are refreshed here.
        if (!serviceBound) {
            bindRequested = true;
            bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateControls();
    }

    /**
     * The view is cached on first use; a layout without it makes this a no-op.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Localised name of a RingtoneManager type for messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is absent, so it still holds the last title for
     * onSaveInstanceState and the no_track checks.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Lower-cases the prefix, giving audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. A
     * playlist carrying this activity's name, class-name id, automatic mode and stored shuffle and
     * repeat modes is published through the static setCurrentPlaylist before the intent is sent.
     * The intent names Audio376337_playlist.json and asks for a save after expanding; the result
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.allefen.soyluna.Audio376337.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio376337_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio376337/playlist_843550_686881_376337";
        playlistBuilder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio376337_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376337_track_files);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376337_track_titles);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376337_track_descriptions);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376337_track_types);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376337_playlist.json");
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist and runs any auto-play request. The adapter is created on the
     * first call and later only given the new playlist. The list scrolls back to the listIndex
     * that savePlaylistState stored. With no playlist or no service the auto-play fields stay set,
     * so onServiceConnected can act on them.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio376337));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist; && binds tighter than ||, so a service paused on this playlist keeps its
            // position. Example: autoPlayTrack 3 with the service stopped plays track 3; the field
            // is reset to -1 either way.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a track, autoPlayPending asks for track 0 under the same check; when
                // neither is set the method returns here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file that holds scroll position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.allefen.soyluna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when unset. Enum.valueOf never returns null and throws for
     * an unknown stored name, so the fallbacks to the playlist's or the service's mode run only if
     * getAppPreferences gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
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
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible; 0 is stored instead. refreshAdapter reads listIndex back from these same per-activity
            // preferences.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // With a playlist, its playback state name and current index are stored too,
                    // under playerState and currentTrack.
                    if (playlist != null) {
                        String playerStateString = playlist.playbackState.name();
                        editor.putString("playerState", playerStateString);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is this activity's, by isSamePlaylist, whatever the play
     * state; most UI updates driven by the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 apps write system settings without a runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * An absent TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE means none,
     * which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a spinner in the refresh item. If the menu does not exist yet, refreshPending stays
     * true and onCreateOptionsMenu calls this again once the item is found.
     */
    private void showRefreshAction() {
        this.refreshPending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshPending = false;
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00 as the current time; used when playback stops.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Removes the spinner and drops any pending request for one.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshPending = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again each time because onStop clears it. Controls are live only while the
     * service plays this activity's playlist; otherwise everything resets to 0:00, the seek bar is
     * disabled, the title shows no_track, blinking stops and the rows are redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // Duration and position are read only from a prepared player; the title is
                    // filled from the service if it is absent or still no_track.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    // A value of -1 from getCurrentPosition or getDuration is shown as "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTime(durationText);
                    // Starts the one-second progress poll, which keeps rescheduling itself while
                    // the service plays.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this playlist; the current
                // time label follows the thumb either way. Updates made in code have fromUser
                // false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist to save is published through the
     * static setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.allefen.soyluna.Audio376337.PlaylistManager.action.SAVE", null, this, Audio376337_PlaylistManager.class);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376337_playlist.json");
        Audio376337_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the time visible, since the blink may stop in its hidden phase; nothing happens
     * before currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (blinker != null && this.currentTimeView != null) {
            blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repaints both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // NO_POSITION, like any negative index, is ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio376337_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only with the material theme style.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and a request is pending, it
     * continues to the storage permission check; if not, the pending request is dropped. Every
     * code is passed on to the base class afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands the whole playlist to the service and starts it at
     * the playlist's current index, or 0 without a playlist. Pause and stop only send the matching
     * action. Prev and next move the service when it plays this playlist; otherwise they only move
     * the activity playlist's current index and redraw the rows. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Performs a context menu action; the group id picks the action and the item id is the track
     * index, while items with id -1 go to the base class. Groups 1 to 3 need write-settings access
     * before the storage permission, so without it the user is sent to grant that first, with the
     * request kept pending. Group 6 opens progress dialog id 3, whose onPrepareDialog starts the
     * lookup for pendingItem. Groups 11 to 19 cover playback and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(trackIndex);
                if (infoItem != null) {
                    infoItem.trackType.isLiveStream();
                    this.pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    // Share builds a text/plain SEND intent from getNowPlayingText, falling back
                    // to listening_to with the app name when that text is empty; an absent
                    // playlist or item gives a toast instead.
                    Intent shareIntent = null;
                    int resId;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String nowPlayingText = getNowPlayingText(shareItem);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appTitleRes)})
                                    : nowPlayingText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download then play, skipped for items that are not downloadable or are live streams.
            // A PLAY PendingIntent for AudioService carries the track index, playlist id, manager
            // action prefix, title and a second PendingIntent that reloads the playlist file, and
            // goes to the cache service with the download. Each PendingIntent gets a fresh
            // IdGenerator request code so it is not merged with an earlier matching one.
            case 11: {
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.allefen.soyluna.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_MANAGER_PREFIX", Audio376337_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.allefen.soyluna.extra.TITLE", title);
                        }
                        Intent getPlaylistIntent = Audio376337_PlaylistManager.createLoadIntent(this, "Audio376337_playlist.json");
                        playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), getPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise an
                            // AudioCacheService DOWNLOAD intent carries the URI, AUTOPLAY true and
                            // the play PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Download only: the same checks, then queued on the bound service or sent as a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(downloadItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the track is the current one on the service's playlist,
            // which must be this one; auto-resume is turned off first.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            // Rewind: for the service's current track, seeks to 0 and resets its stored cache
            // progress; for any other track only the stored progress is reset, which needs the
            // cache service. Rows are redrawn when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean stopped = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        stopped = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly on the bound service or through a DELETE intent to
            // AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(trackIndex);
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
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by groups 1 to 4 when their feature is off or the share intent could not be
        // built; the item still counts as handled.
        return true;
    }

    /**
     * Sets up the screen and the playlist. Controls come from the music_controls stub and all get
     * this activity as click listener. Saved state restores the track-info fields, the title and
     * the refresh flags. Unless the playlist manager is already busy, an expandable playlist is
     * loaded through it, and a plain one is built from the resource arrays and shown at once. Ends
     * by loading the content ad, recording the rotation and applying theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio376337_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout rather than one
            // assigned by the stub.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A value set before onCreate is kept; -1 from the constructor means resolve the app
        // label.
        if (this.appTitleRes == -1) {
            this.appTitleRes = AppInfo.getLabelId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no auto-play track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading or expanding, this call starts the work; when it
        // is, as after a rotation during a load, its broadcast will bring the playlist and nothing
        // new is started.
        if (!Audio376337_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio376337_track_types, R.array.Audio376337_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A max age of 86400000 is passed normally, and 0 when the track-info dialog was
                // showing or a lookup was pending at save time.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and this class's name as id, then shown. The service may
                // not be bound yet; onServiceConnected repeats the auto-play check.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio376337/playlist_843550_686881_376337";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio376337_track_files,
                        R.array.Audio376337_track_titles, R.array.Audio376337_track_descriptions,
                        R.array.Audio376337_track_types);
                tracksBuilder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the restored
            // values stand. The spinner shows while an expansion runs.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio376337_track_types, R.array.Audio376337_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio376337_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs, once per id until removeDialog: id 2 is the track-info dialog,
     * id 3 the indeterminate progress shown during a lookup. onPrepareDialog fills or starts them
     * on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the lookup and removes the dialog so the next showDialog(3)
                // makes a new one; without a running task the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh items. The refresh item
     * stays only while needRefresh is set; a spinner requested before the menu existed is applied
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is off, the share item is removed instead.
        if (this.shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and forgets the service; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items. goto_current_track always just toasts no_current_track. Refresh
     * stores the scroll position, then asks the manager to expand again. The repeat items need a
     * playlist, otherwise they go to the base class. Stop sends the stop action when a service
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text while it is prepared, dropping
                // it when it equals no_track, and appends a remote item's URI after a space.
                // Without a prepared service the activity playlist's current item is used; an
                // empty result falls back to listening_to with the app name.
                String playingTitle = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        playingTitle = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null && streamingItem.isRemote()) {
                        if (playingTitle.length() > 0) {
                            playingTitle = playingTitle + " ";
                        }
                        playingTitle = playingTitle + streamingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    playingTitle = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = playingTitle.length() == 0
                        ? getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appTitleRes)})
                        : playingTitle;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items leave handled false, so super.onOptionsItemSelected also receives
                // them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Stores scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainedForConfigChange = false;
    }

    /**
     * Fills dialogs before each show. For id 2 the title falls back to track_has_no_title, and the
     * artist, album, year, stream statistics and description sections each hide heading, divider
     * and text when empty. For id 3 it starts the lookup for pendingItem that fits its kind:
     * stream info, asset metadata or the cache task, each reporting through a callback built for
     * that item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View view = this.trackInfoView.findViewById(R.id.title_text);
                TextView textView;
                if (view != null) {
                    textView = (TextView) view;
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                view = this.trackInfoView.findViewById(R.id.artist_text);
                if (view != null) {
                    textView = (TextView) view;
                } else {
                    textView = null;
                }
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                view = this.trackInfoView.findViewById(R.id.album_text);
                if (view != null) {
                    textView = (TextView) view;
                } else {
                    textView = null;
                }
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                view = this.trackInfoView.findViewById(R.id.year_text);
                if (view != null) {
                    textView = (TextView) view;
                } else {
                    textView = null;
                }
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                view = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (view != null) {
                    textView = (TextView) view;
                } else {
                    textView = null;
                }
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                view = this.trackInfoView.findViewById(R.id.description_text);
                if (view != null) {
                    textView = (TextView) view;
                } else {
                    textView = null;
                }
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied by posting, after layout, so the position
                        // saved across recreation comes back; showTrackInfo resets it to 0 for new
                        // info.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml gets no query and shows the
                    // dialog with empty stream info. Any other stream is queried by
                    // StreamInfoTask.
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.FileLoadCallback streamListener = new Audio376337DownloadCallback(this, item);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(streamListener);
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.handler.post(new Audio376337ShowInfoRunnable(this, item));
                    return;
                }
                this.pendingItem = item;
                InfoCallback fileListener = new Audio376337InfoCallback(this, item);
                // Asset items are read from the app's assets; the file descriptor is opened here
                // and handed to the task.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    this.infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The playlist is still null when a lookup restored after a rotation runs before
                        // it loads.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // With folder music and URI a.mp3 the asset path is music/a.mp3; a null or
                        // empty folder leaves the URI as is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    String string = getString(R.string.error_could_not_get_selected_item);
                                    Toast.makeText(Audio376337.this, string, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item goes to the cache task by URI.
                CacheTask cacheTask = new CacheTask(fileListener);
                this.infoTask = cacheTask;
                cacheTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item a toast runnable is posted instead of a lookup.
            if (this.handler != null) {
                this.handler.post(new Audio376337ToastRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show, so changes made through the indicator buttons appear there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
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
     * Completes a ringtone request after the system permission prompt. Codes 1, 2 and 3 set the
     * ringtone, notification or alarm sound for pendingTrackIndex when the first result is
     * granted; other codes go to the base class. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist, the manager's saved status decides the refresh:
     * EXPANDED expands again, SAVED reloads with a max age of 86400000, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio376337_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The pending item is stored only while a lookup runs, and the
     * dialog's scroll offset is read from the live view and stored only while it shows; otherwise
     * no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service once per start, registers the three local receivers and refreshes
     * the controls. Each receiver is created only when its field is null; onStop unregisters and
     * nulls them, so every start registers fresh ones. The player type preference is read again on
     * each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            // Binding creates the service if it is not running.
            Intent startIntent = new Intent("com.allefen.soyluna.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter bcIntentFilter = new IntentFilter("com.allefen.soyluna.broadcast.STATE_CHANGED");
            bcIntentFilter.addAction("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcIntentFilter.addAction("com.allefen.soyluna.broadcast.POSITION_CHANGED");
            bcIntentFilter.addAction("com.allefen.soyluna.broadcast.TRACK_CHANGED");
            bcIntentFilter.addAction("com.allefen.soyluna.broadcast.ERROR");
            bcIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, bcIntentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter bcIntentFilter = new IntentFilter("com.allefen.soyluna.SetRingtoneService.RINGTONE_SET");
            bcIntentFilter.addAction("com.allefen.soyluna.SetRingtoneService.ERROR");
            bcIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, bcIntentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter bcIntentFilter = new IntentFilter("com.allefen.soyluna.Audio376337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bcIntentFilter.addAction("com.allefen.soyluna.Audio376337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcIntentFilter.addAction("com.allefen.soyluna.Audio376337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcIntentFilter.addAction("com.allefen.soyluna.Audio376337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bcIntentFilter.addAction("com.allefen.soyluna.Audio376337.PlaylistManager.broadcast.ERROR");
            bcIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, bcIntentFilter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. unbindService is called only after a bind, since unbinding an unbound connection
     * throws IllegalArgumentException. The cached title view and seek bar are dropped so the next
     * updateControls finds them afresh, and the refresh spinner is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio376337_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the bar colour alone; the text colour goes to applyThemeColors,
     * where -1 again means take the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the -1 sentinels, feature switches and starting colours, and builds the service
     * connections, the blink timer and the progress poll, all of which refer back to this
     * instance.
     */
    public Audio376337() {
        this.appTitleRes = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // On connect: takes the service from the binder, refreshes the controls and starts
        // blinking if paused on this playlist. The two playlists are then reconciled: a non-empty
        // service playlist that is the same playlist replaces the activity's, so both share one
        // instance, and the adapter switches to it; a null or empty one receives the activity's
        // playlist. A different non-empty playlist is left alone. Mode indicators are repainted
        // last.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updateControls();
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    // Auto-play is repeated here because refreshAdapter may have run before the
                    // bind, when audioService was still null, under the same check: the service
                    // is stopped, or paused on another playlist.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                updateModeIndicators();
            }

            // Only the bound flag changes; audioService keeps its last value.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        // On connect the cache service is told which cache to use, then loads this activity's
        // cache file from disk. Disconnect clears the bound flag and pendingRequest.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadFromDisk("Audio376337_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                pendingRequest = null;
            }
        };
        // Each tick flips the current-time label between VISIBLE (0) and INVISIBLE (4); INVISIBLE
        // keeps its space, so the controls do not shift.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    TextView textView = currentTimeView;
                    if (blinkOn) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }
                    textView.setVisibility(visibility);
                    blinkOn = !blinkOn;
                }
            }
        });
        // Moves the seek bar to the service position every second and reschedules itself only
        // while playing, so the chain ends on pause or stop. A position of -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        // Built once in the static initialiser and shared.
        themeHelper = new AndromoActivity.ThemeHelper();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with the stored repeat and shuffle modes, sync it into the service and show it; LOADED also
     * saves it back and refreshes the controls. NOT_LOADED starts an expansion. An ERROR with
     * status ERROR_EXPANDING removes the spinner, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean startPlayback;
            String action = intent.getAction();
            if ("com.allefen.soyluna.Audio376337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                startPlayback = true;
                // Decided against the old playlist before it is replaced: true when a service
                // exists and has no playlist or one that isSamePlaylist the current one, in which
                // case the new list is handed to the service below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio376337_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The stored preference modes override whatever modes the loaded list carries.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.allefen.soyluna.Audio376337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                Audio376337.this.expandPlaylist();
            } else if ("com.allefen.soyluna.Audio376337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                startPlayback = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio376337_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner shown by expandPlaylist goes away whether or not a playlist came
                // back.
                hideRefreshAction();
            } else if (!"com.allefen.soyluna.Audio376337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.allefen.soyluna.Audio376337.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An absent status changes nothing; a status name outside PlaylistStatus makes
                // valueOf throw.
                String statusString = intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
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
     * Mirrors audio service broadcasts into the controls, but only while the service plays this
     * activity's playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.allefen.soyluna.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.allefen.soyluna.extra.STATE");
                intent.getIntExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for a null
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing already shows the pause button and restarts the time at 0:00 with
                    // the new title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateControls, which also restarts the progress poll.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.allefen.soyluna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.allefen.soyluna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; while the service is stopped any other text is
                // blanked unless the title already reads no_track.
                String text = intent.getStringExtra("com.allefen.soyluna.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.allefen.soyluna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.allefen.soyluna.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; TRACK_CHANGED has no effect here.
                String errorMessage = intent.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background task that reconciles the cache records of each playlist item with the files on
     * disk and with the service's play state, returning whether anything changed. A downloaded
     * flag whose file is gone, or whose storageAvailable check fails, is cleared; a DOWNLOADED
     * state without the flag becomes flagged or NONE depending on the file. onPostExecute redraws
     * the rows when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields the task reads from the background thread; it must be set before
         * execute, since doInBackground dereferences it at once.
         */
        Audio376337 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Both flags are read once per run: storageAvailable gates the file checks and
                // downloadAllowed the re-queueing of QUEUED items.
                boolean storageAvailable = NetworkUtils.isAvailable();
                boolean downloadAllowed = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this playlist, items are compared with AudioItem.empty(); the
                    // current-item branch below also needs isCurrentPlaylist, so it never runs
                    // then.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Stops early when cancelled; onPostExecute then ignores the partial result.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloadFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items are queued again when auto-download is allowed and
                                // the item is downloadable and not a live stream; a PLAYING or
                                // STREAMING mark on anything but the service's current item
                                // becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other service state it is left
                            // as is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download flag checks run; play states are not
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, where the rows may be redrawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
