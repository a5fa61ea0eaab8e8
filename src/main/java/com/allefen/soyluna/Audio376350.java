/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService to play them.
 * When the playlist is expandable, onCreate asks the Audio376350_PlaylistManager service to load
 * or expand it; otherwise it builds the playlist at once from resource arrays. The manager answers
 * with local broadcasts that PlaylistManagerReceiver handles by swapping in the new playlist and
 * syncing it to the service. onStart binds the service and registers three local receivers, and
 * onStop unbinds and unregisters them, so the two calls must stay paired. Transport, shuffle and
 * repeat controls send intents to the service or persist modes in shared preferences. Context menu
 * actions set ringtones through a two-step permission flow, share text, load track info in
 * background tasks and manage cached downloads.
 */
package com.allefen.soyluna;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and indicator buttons and as the PlaylistAdapter's
 * row click and row context-menu callbacks, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu with a row position.
 */
public class Audio376350 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener

{
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares it; isParentReachable only uses it to test the current
     * theme style.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * The app's label resource id from AppInfo.getLabelId; -1 means not yet read.
     */
    int labelId = -1;
    /**
     * Sound type of a pending "set as sound" request: 1 ringtone, 2 notification, 3 alarm. The
     * value -1 means no request is pending; it is set before any permission prompt and reset once
     * the request is answered, cancelled or refused.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting for that permission flow, or -1; setAsSound reads it
     * from onRequestPermissionsResult before both pending fields are reset.
     */
    private int pendingIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Sets up the controls and the list, restores dialog and metadata state from the bundle, then
     * either starts playlist loading or notes that it is already running. The recycler and
     * layoutManager are created before any path calls refreshList, because refreshList and the
     * later manager broadcasts read both of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained before anything else because onStart registers all three receivers with this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio376350_activity_title);

        // Replace viewstub
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the music controls layout. Because the inflated id is NO_ID, the
        // inflated root keeps the id its own layout gives it rather than taking a new one.
        // onToolbarSwatchReady later looks that root up as R.id.music_controls.
        if (music_controls != null)
        {
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            View inflated = music_controls.inflate();
            if (inflated == null)
            {
                music_controls.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are kept in fields because updatePlayPauseButtons toggles
        // their visibility later. It also looks them up lazily, so each lookup here happens only
        // when the field is still empty.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // The previous, next, shuffle and repeat buttons only need their click listener here;
        // updateShuffleIndicator, updateRepeatIndicator and applyThemeColors look them up again by
        // id when they restyle them.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatIcon =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setOnClickListener(this);

        // The layout must contain R.id.recycler because it is used without a null check. Fixed
        // size tells RecyclerView that adapter changes never resize the view itself.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // labelId starts at -1 and is read once. Both share paths pass it to AppInfo.getAppName
        // when they fall back to the app name.
        if (labelId == -1)
        {
            labelId = AppInfo.getLabelId(this);
        }

        // Check activity states.
        boolean pendingTrackInfo;
        // pendingTrackInfo is true when the bundle shows that the info dialog was open or that a
        // lookup was still running. In that case the expandable playlist is loaded with a maximum
        // age of 0 instead of one day.
        if (savedInstanceState != null)
        {
            // Get status variables
            pendingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = pendingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A restored pendingInfoItem means a lookup was in flight when the state was saved.
            // When progress dialog 3 is rebuilt, onPrepareDialog reads this item to run the lookup
            // again.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingInfoItem != null)
                pendingTrackInfo = true;

            // Restore metadata
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            // The last status line is put back into the title view at once so that it does not
            // flash empty until the service connects.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            // These flags survive recreation so that onCreateOptionsMenu, called after onCreate,
            // still knows whether to keep the refresh item and whether a spinner was requested
            // before the menu existed.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        else
            pendingTrackInfo = false;

        // Playlist requests
        Intent intent = getIntent();
        // AutoPlayTrack is a row index to start once both the playlist and the bound service
        // exist; -1 means none. refreshList or the service connection consumes it, whichever first
        // sees both ready.
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading, for example after a rotation, no second load is
        // started and the coming PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies the
        // playlist.
        if (!Audio376350_PlaylistManager.isLoading(this))
        {
            // Build playlist from assets resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio376350_track_types, R.array.Audio376350_track_files);

            // An expandable playlist arrives asynchronously through the manager service and its
            // broadcasts, so this.playlist stays null until PlaylistManagerReceiver sets it.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist up to one day old may be used. Passing 0 instead asks for a
                // fresh load while an info dialog or lookup is being restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if ((showingTrackInfo) || pendingTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // A fixed playlist is built at once from the four parallel resource arrays of
                // files, titles, descriptions and types. It picks up the persisted shuffle and
                // repeat modes from getPrefs.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio376350/playlist_843550_686881_376350";
                builder = builder.fromResources(this,
                        R.array.Audio376350_track_files,
                        R.array.Audio376350_track_titles,
                        R.array.Audio376350_track_descriptions,
                        R.array.Audio376350_track_types);
                builder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same value expandPlaylist gives its
                // builder, so playlists from either path carry matching ids.
                builder.id = getClass().getName();
                this.playlist = builder.build();
                // The adapter can be attached now because the playlist was built synchronously.
                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed again here. After a restore the
            // bundle has already supplied both flags, so they are left alone.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio376350_track_types, R.array.Audio376350_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshItem either shows the spinner now or, since the menu does not exist yet,
            // sets startProgressWhenReady so that onCreateOptionsMenu shows it.
            if (Audio376350_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is saved in lastRotation when a default display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 means no toolbar swatch color is known yet, so applyThemeColors takes the accent from
        // the toolbar theme; onToolbarSwatchReady repaints with the real swatch later.
        applyThemeColors(-1);
    }

    /**
     * Handles the return from the system write-settings screen. resultCode is ignored because
     * canWriteSettings asks the system for the current state. If access is now granted and a sound
     * request is pending, the flow goes on to the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            // Both pending fields must still be set; a cancel in the confirm dialog would already
            // have reset them to -1.
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingIndex != -1))
                    requestSoundPermission(pendingType, pendingIndex);
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and indicator buttons by view id. Play and pause are sent to the
     * bound service as startService intents. Previous and next only command the service when it is
     * playing this playlist; otherwise they move the local playlist cursor and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play does nothing until the service is bound, because the target class and action
            // come from the service instance.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is handed this playlist before the play intent, so play always
                    // targets the list on screen. TRACK_INDEX is the playlist's current index, or
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", (playlist != null) ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is playing another playlist, or none, previous must not disturb
                // it, so only the local selection moves.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes, reading the current one from
                // preferences through getShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
                // each step persists the mode and shows its toast.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu items carry the row position as their item id and the action as their group id;
     * onCreateItemContextMenu adds groups 1 to 4 and 6 in this form. Every group handled here
     * returns true even when its guard stops the action, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of ListView.INVALID_POSITION (-1) cannot name a track, so the item is left to
        // the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == ListView.INVALID_POSITION)
            return super.onContextItemSelected(item);

        // Only some actions are reported to analytics.
        boolean tracked = false;
        Intent intent = null;

        // Only download-and-play (11) and play (14 and 15) set tracked, so only those fire the
        // analytics calls at the end.
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 double as the sound type code. Write-settings access comes first,
            // through the system settings screen on Android M and later; requestSoundPermission
            // then handles storage permission, and the request continues later in onActivityResult
            // or onRequestPermissionsResult.
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2: // notification
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3: // alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            // Share sends plain text through ACTION_SEND; the intent is built only when a track
            // item was found, so a missing playlist or item shows a toast instead.
            case 4: // share
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            // The text is built like "Song (Artist, Album)" inside the
                            // listening_to format. An empty result falls back to the app name.
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0)
                            {
                                String appName = AppInfo.getAppName(this,
                                        labelId);
                                text = getString(R.string.listening_to,
                                        appName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // The item is saved and progress dialog 3 is shown; onPrepareDialog for dialog 3 then
            // picks the lookup task from this pendingInfoItem.
            case 6: // metadata
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        trackItem.trackType.isLiveStream();
                        pendingInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and then play. A PendingIntent to the AudioService PLAY action goes to the
            // cache service with the download, so that playback can be started from that intent
            // later. It carries the track index, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the saved playlist.
            case 11:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        // Only downloadable tracks that are not live streams can be cached; other
                        // tracks fall through silently.
                        if ((trackItem.isDownloadable()) && (!trackItem.trackType.isLiveStream()))
                        {
                            // Fresh request codes keep the PendingIntents apart. Extras do not
                            // count when PendingIntents are matched, so two play intents that
                            // differ only in track index would otherwise resolve to the same
                            // PendingIntent under flags 0.
                            int playIntentId = IdGenerator.next();
                            Playlist pl = playlist;
                            String trackTitle = trackItem.title;

                            // The PLAY action and AudioService class are named directly here,
                            // because the audio service may not be bound when this runs.
                            Intent playIntent = new Intent("com.allefen.soyluna.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                                playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_ID", pl.id);
                            playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio376350_PlaylistManager.getPrefix());
                            if ((trackTitle != null) && (!trackTitle.isEmpty()))
                                playIntent.putExtra("com.allefen.soyluna.extra.TITLE", trackTitle);
                            Intent loadIntent = Audio376350_PlaylistManager.createLoadIntent(this,
                                    DEFAULT_FILENAME);
                            // The nested load intent names DEFAULT_FILENAME, the same file that
                            // loadPlaylist and savePlaylist use.
                            playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, playIntentId, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // A bound cache service takes the download directly. Otherwise a
                                // DOWNLOAD intent starts the service with the URI, the autoplay
                                // flag and the play intent as extras.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(trackItem.uri, false, true,
                                            playPendingIntent);
                                }
                                else
                                {
                                    // The application context is used so that the service intent
                                    // is not tied to this activity instance.
                                    intent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.allefen.soyluna.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", true);
                                    intent.putExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                tracked = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }
                break;
            // Queues a download without autoplay, under the same downloadable and not-live rule as
            // group 11, either directly or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        if ((trackItem.isDownloadable()) && (!trackItem.trackType.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(trackItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.allefen.soyluna.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback, so nothing
            // happens while it is unbound.
            case 13:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14: // play
            case 15:
                playTrack(trackIndex);
                tracked = true;
                break;
            // Pause and stop act only if the service holds this playlist and the chosen row is its
            // current track, so pausing a row that is not playing does nothing.
            case 16: // pause
                if ((audioService != null) && (playlist != null))
                {
                    // isCurrentIndex is checked on this activity's playlist object, whose current
                    // index the service uses when it holds the same playlist.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(trackIndex));
                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(trackIndex));
                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset returns a track to the start. For the playing track it seeks the service to 0
            // and clears the stored progress; for any other track it only clears stored progress,
            // which needs the cache service.
            case 18: // reset
                if ((audioService != null) && (playlist != null))
                {
                    boolean updated = false;
                    // startIndex and autoResume are cleared before the seek so that the service
                    // does not jump back to a remembered position.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    }
                    else
                    {
                        // Without the cache service there is nothing to reset for a track that is
                        // not playing, so updated stays false and the list is not redrawn.
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }
                    }
                    // Rows are redrawn only when something changed, so the progress shown in the
                    // list matches the reset.
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy of a track, either directly or by starting the cache service
            // with a DELETE intent for its URI.
            case 19: // delete cached file
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.allefen.soyluna.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.allefen.soyluna.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups return the superclass result straight away and skip the analytics
            // block.
            default:
                return super.onContextItemSelected(item);
        }

        // The returned strings are not used here.
        if (tracked)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds a row's context menu. Each item uses the action as group id and the row position as
     * item id, which onContextItemSelected decodes. Invalid positions or a missing playlist give
     * no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // isValidIndex guards getItem against stale positions after the playlist has been
        // replaced.
        if ((playlist == null) || (!playlist.isValidIndex(position)))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The track info entry (group 6) is offered only when a real item exists; with no item
            // the header falls back to a generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Build menu.
        if ((ringtoneEnabled) && (isCellularPhone()))
        {
            // The ringtone entry also requires isCellularPhone, because setAsSound refuses
            // ringtones on devices without a phone radio.
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio376350_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The up affordance to the parent is offered only when the theme style is "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return (themeHelper.isThemeStyle(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info from a kept trackInfoView that
     * onPrepareDialog fills; dialog 3 is an indeterminate progress dialog shown while the info
     * loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // trackInfoView is kept in a field so that onPrepareDialog and onSaveInstanceState can
            // reach its child views after creation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing showingTrackInfo on both OK and cancel stops
                                // onSaveInstanceState from reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Dialog 3 stays open until showTrackInfo removes it, or until the user cancels it.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel stops the running task and removes the dialog, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new lookup.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            // removeDialog, unlike dismiss, drops the managed instance so that it
                            // is not restored after recreation.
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
     * Inflates the options menu. Share is forced into the action bar or removed; refresh stays
     * only when needRefreshAction is set. The refresh item is kept in refreshItem so that the
     * spinner can be attached to it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as an action with the share icon while shareInActionBar holds.
        if (shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Without refresh, refreshItem is cleared so that showRefreshItem only records the request
        // in startProgressWhenReady.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner that was requested before the menu existed is shown now, which also clears
            // the flag.
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The content ad is loaded again into the same layout once the superclass reports that delayed
     * ads may load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops references. Unbinding and unregistering receivers
     * happen in onStop, which precedes this.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        // Clearing the field stops late callbacks from commanding the service through a destroyed
        // activity.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu items. Shuffle items and repeat items without a playlist set handled to
     * false, so the superclass also sees them; every unhandled item returns the superclass's
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // The shuffle items change the mode silently, with no toast, and still pass the item
            // on to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.refresh:
                // List position and playback state are saved before expanding, because expansion
                // replaces the playlist and refreshList scrolls back to the saved index.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlayingText = "";
                // While the service has a prepared track, its now-playing text is used unless it
                // is empty or the no_track placeholder.
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items get their URI appended, separated by one space when text is
                    // already present.
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a prepared service, the text comes from the local playlist's current
                    // item when one is selected.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);

                }
                // Any path that leaves the text empty falls back to "listening to" plus the app
                // name.
                if (nowPlayingText.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, labelId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items return whatever the superclass returns for them.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return handled;
    }

    /**
     * Saves list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        // retainedInstance is reset here; onRetainCustomNonConfigurationInstance sets it to true
        // again when the activity is torn down for a configuration change, which comes after
        // onPause.
        retainedInstance = false;
    }

    /**
     * Fills dialog 2 with the stored metadata, or starts the info lookup for dialog 3. Dialog 3
     * runs a StreamInfoTask for live streams, an AssetMetadataTask for assets and a CacheTask
     * otherwise. Each task gets a callback that leads to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section of heading, divider and text is shown only when its value is non-empty
            // and hidden with GONE otherwise, so empty fields leave no gap.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0))
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);

                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after the ScrollView has laid
                            // out the new text; scrolling at once would be clamped to the old
                            // content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // A null item here, for example a progress dialog restored without a pending lookup,
            // posts the "unable to get info" runnable instead.
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
                // Live streams get status data over the network; other tracks have their metadata
                // read from the asset or cached file.
                if (item.trackType.isLiveStream())
                {
                    String url = item.uri;
                    // hasChangedHtml returns false for a null URL or one equal to lastBadHtml.
                    // Such a stream skips the network lookup and shows the dialog without the
                    // status block.
                    if (hasChangedHtml(url))
                    {
                        pendingInfoItem = item;
                        StreamInfoTask.FileLoadCallback metadataCallback = new TrackInfoDownloadCallback(this, item);

                        StreamInfoTask metadataTask = new StreamInfoTask(metadataCallback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{url});
                    }
                    else
                    {
                        // StreamInfo.empty() makes fillTrackInfo leave out the status block and
                        // use only the item title.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    // The item is stored again so that a recreation during the task can restart it
                    // through the bundle.
                    pendingInfoItem = item;
                    final InfoCallback trackInfoCallback = new TrackInfoLoadedCallback(this, item);

                    // Assets are read through an AssetFileDescriptor that openFd opens on this
                    // thread before the task starts.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                        infoTask = assetTask;
                        try
                        {
                            String fileName = item.uri;
                            // The playlist is still null when a lookup restored after a rotation runs before
                            // it loads.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist's folder when it has one; for example
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if ((assetFolder != null) && (!"".equals(assetFolder)))
                            {
                                fileName = assetFolder + "/" + fileName;
                            }
                            // openFd throws IOException for a missing or compressed asset, which
                            // the catch below handles.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // On failure the task state is cleared and the info dialog is still
                            // shown through ShowTrackInfoRunnable, posted to the UI handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset tracks are looked up by URI through CacheTask.
                        CacheTask cacheTask = new CacheTask(trackInfoCallback);
                        infoTask = cacheTask;
                        cacheTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Posting defers the message until the current dialog preparation has finished.
                if (uiHandler != null)
                {
                    uiHandler.post(new UnableToGetInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the persisted shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL maps to shuffle_mode_off; every other shuffle mode maps to
                // shuffle_mode_on.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(id);
                if (shuffleModeSubMenuItem != null)
                    shuffleModeSubMenuItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // repeat_mode_off is the default, so any mode other than ONE_TRACK or ALL_TRACKS
                // checks "off".
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeSubMenuItem = repeatModeSubMenu.findItem(itemId);
                if (repeatModeSubMenuItem != null)
                    repeatModeSubMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type 1 to 3, mapped straight to the RingtoneManager type. An
     * empty grantResults array, which happens when the request is interrupted, counts as a
     * refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass, so a stale index is never reused.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * When an expandable playlist's activity comes back from stopped, it follows the manager's
     * last status: EXPANDED expands again for fresh content, SAVED reloads the saved file with a
     * one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads are resumed only on this expandable-playlist path.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio376350_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and metadata state, the menu flags and the status text, for onCreate
     * to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Record task states
        if (pendingInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);

        // Record html
        outState.putString(LAST_BAD_HTML, lastBadHtml);

        // Record status information
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no key is written and onCreate restores 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        // The metadata strings are saved even when the dialog is closed, because a restored lookup
        // or dialog reads them.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service, registers the receivers and refreshes the controls. The controls
     * stay disabled until the service connects, because updateControls needs audioService.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start so that a preference change takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService, so a second onStart, or playTrack, does not
        // bind twice while the connection is pending.
        if (!serviceBound && !serviceBinding)
        {
            // onStop unbinds when serviceBinding is true even if the service never connected,
            // which keeps bind and unbind balanced.
            serviceBinding = true;

            Intent startIntent = new Intent("com.allefen.soyluna.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so registrations never stack.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.allefen.soyluna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.allefen.soyluna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Ringtone results from SetRingtoneService arrive on this receiver.
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneIntentFilter = new IntentFilter(
                    "com.allefen.soyluna.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.allefen.soyluna.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
        }

        // The playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts are all
        // routed to PlaylistManagerReceiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistIntentFilter =
                    new IntentFilter(
                            "com.allefen.soyluna.Audio376350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.allefen.soyluna.Audio376350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.allefen.soyluna.Audio376350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.allefen.soyluna.Audio376350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.allefen.soyluna.Audio376350.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
        }

        // The first refresh usually finds no service and shows the disabled "no track" state; the
        // connection callback refreshes again.
        updateControls();


    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds the service and unregisters
     * all receivers; onStart redoes each step.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // A save is skipped while one is already running, so two writes of the same file do not
        // overlap.
        if ((playlistExpandable) &&
                (!Audio376350_PlaylistManager.isSaving(this)))
        {
            savePlaylist();
        }

        // Cancelling stops the loop in doInBackground at its next isCancelled check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when bound or still binding, and both flags are cleared so that
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updateControls look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Colors the controls bar with the toolbar's swatch, then recolors the buttons and text from
     * the swatch title color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
        // -1 means no swatch color, so the controls background is left unchanged.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Supplies the activity layout when the superclass asks for its content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Metadata shown by dialog 2; fillTrackInfo fills it, onSaveInstanceState saves it and
     * onCreate restores it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Views cached lazily by the setters and updateControls; onStop clears seekBar and
     * trackTitleView.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Only one of the two buttons is visible at a time, as decided by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item that hosts the spinner; null before the menu exists or when refresh
     * was removed.
     */
    private MenuItem refreshItem;

    /**
     * True when the spinner was requested before refreshItem existed; onCreateOptionsMenu shows it
     * and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is loaded and expanded through the manager service instead of being
     * built from resources.
     */
    private boolean playlistExpandable;
    /**
     * Start track 0 on the next chance; refreshList and the service connection both clear it.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives state, position, text and error broadcasts from AudioService. Every broadcast is
     * ignored unless the service is playing this activity's playlist, so another playlist's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The action is read first, but nothing is done until the playlist check passes.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.allefen.soyluna.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName =
                        intent.getStringExtra("com.allefen.soyluna.extra.STATE");
                intent.getIntExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // valueOf throws for any other string.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState)
                {
                    // Preparing shows the new title and the pause button and resets position and
                    // blinking to zero before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped looks up the seek bar if needed, zeroes it and shows the play
                    // button.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A real title is blanked on stop; the no_track placeholder is kept.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    // Playing rereads duration and position through updateControls, which also
                    // schedules the one-second progress updates.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused starts the blinking time display; resetBlink in the other states
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so that their playing or paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.allefen.soyluna.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates arrive in the same units as the seek bar max, which
                // updateControls sets from getDuration.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.allefen.soyluna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
             {
                 String nowPlayingText =
                         intent.getStringExtra("com.allefen.soyluna.extra.NOW_PLAYING_TEXT");
                 // Empty text becomes the no_track placeholder.
                 if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                 {
                     nowPlayingText = getString(R.string.no_track);
                 }
                 else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                 {
                     // When the service has stopped while a real title is shown, new text is
                     // blanked instead of displayed.
                     nowPlayingText = "";
                 }
                 setTrackTitle(nowPlayingText);
             }
             else if ("com.allefen.soyluna.broadcast.ERROR".equals(action))
             {
                 String errorMessage =
                         intent.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE");
                 // Errors replace the title line; a broadcast without a message changes nothing.
                 if (errorMessage != null)
                     setTrackTitle(errorMessage);
             }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist,
     * keep the persisted shuffle and repeat modes, sync it to the service and refresh the list.
     * NOT_LOADED starts an expansion instead, and EXPANDED or ERROR_EXPANDING hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean changingPlaylist = false;
            if ("com.allefen.soyluna.Audio376350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service's playlist is compared with the playlist still shown, before the
                // swap. The service follows the new playlist only if it had none or was already on
                // this one.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    changingPlaylist = true;
                }
                // The modes are read from preferences before the swap so that the new playlist
                // inherits them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the playlist through a static slot; null leaves the
                // current playlist untouched.
                Playlist newPlaylist = Audio376350_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing carries the service's current track over to the new playlist before
                    // the list is drawn.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written straight back through the manager.
                    savePlaylist();

                    // The new instance is handed to the service, and startIndex is reset so that
                    // it is not treated as a resume point.
                    if (changingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Playback that is already paused on this playlist shows the blinking time at
                    // once.
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Paused))
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.allefen.soyluna.Audio376350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With nothing saved to load, the playlist is built by expansion instead, which
                // also shows the spinner.
                expandPlaylist();
            }
            else if ("com.allefen.soyluna.Audio376350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // EXPANDED handles the playlist like LOADED but does not save it, because
                // expandPlaylist already asked the manager to save after expanding.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    changingPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio376350_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (changingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden once expansion finishes, whether or not a playlist came
                // back.
                hideRefreshItem();
            }
            else if ("com.allefen.soyluna.Audio376350.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = intent.getStringExtra(
                        "com.allefen.soyluna.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.allefen.soyluna.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.allefen.soyluna.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shared with CacheSyncTask, which reads it to redraw after syncing.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist on screen. For expandable playlists it is null until the manager answers, and
     * it may later be replaced by the service's own instance on connect.
     */
    private Playlist playlist;
    /**
     * Row to autoplay from the launching intent; -1 means none, and it is reset once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text given to setTrackTitle. Comparisons against the no_track string tell whether a
     * real title is showing, and the text is saved across recreation.
     */
    private String statusText;
    /**
     * The inflated body of dialog 2; null until onCreateDialog(2) runs.
     */
    private View trackInfoView;
    private AudioStatusCallback cacheConnection;

    /**
     * True while dialog 2 is open; the dialog's OK and cancel clear it and showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info text, restored by a posted scrollTo and reset to 0 for each new
     * track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being loaded; non-null means a lookup is in progress, and it is saved in
     * the bundle so the lookup can restart.
     */
    AudioItem pendingInfoItem;

    /**
     * Last swatch color, applied as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Set and cleared by audioCacheServiceConnection.
     */
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * All three receivers are registered with this local manager, so they only see broadcasts from
     * inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Running metadata task; cancelled by the progress dialog's cancel or by onDestroy, and
     * cleared by showTrackInfo.
     */
    InfoTask infoTask;
    /**
     * A stream URL equal to this value skips the network lookup. Declared volatile so that a write
     * from any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The bound playback service, set when the connection completes and cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * The bound cache service; when it is null, cache actions fall back to startService intents.
     */
    private AudioCacheService audioCacheService;

    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between connect and disconnect or onStop; serviceBinding is true from
     * bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * One Toast is reused so that quick successive messages replace each other instead of queuing.
     */
    private Toast toast = null;

    /**
     * These flags decide which context menu entries exist and whether their actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, share is forced into the action bar; when false, it is removed from the menu.
     */
    private boolean shareInActionBar = true;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables
     * touch views safely.
     */
    private final Handler uiHandler = new Handler();

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks before the time view exists do nothing. Each tick applies the current flag and
            // then flips it, so the text alternates between VISIBLE and INVISIBLE; INVISIBLE keeps
            // its layout space.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows exactly one of play and pause, looking up each button if its field is still empty.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        // Pause is shown only when playing and the service is on this playlist, so another
        // playlist's playback leaves play visible here.
        boolean showPause = playing && (isPlayingThisPlaylist());

            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
            {
                if (showPause)
                    playButton.setVisibility(View.GONE);
                else
                    playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
            {
                if (showPause)
                    pauseButton.setVisibility(View.VISIBLE);
                else
                    pauseButton.setVisibility(View.GONE);
            }

    }

    private int lastRotation = -1;

    /**
     * Builds share text from a track. With title "Song", artist "A" and album "B" the inner text
     * is "Song (A, B)"; a remote item also gets its URI appended. A track without a title uses its
     * URI. The result is always wrapped in the listening_to format, and a null item passes an
     * empty string to it.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one of artist, album and year is
                // present; the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                nowPlayingText = title;
                // Remote tracks append their URI after one space.
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // Without a title, the URI stands in; with neither, the inner text stays empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    nowPlayingText = item.uri;
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Ends a lookup and shows dialog 2. The task state is cleared at once, and the dialog work is
     * posted to the UI handler so that task callbacks can call this from any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingInfoItem = null;
        // The posted steps run in order: drop the progress dialog, fill the fields, reset the
        // scroll, then show the info dialog.
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog rather than dismiss, so that the next showDialog(3) rebuilds
                    // the dialog and runs onPrepareDialog again.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Copies the item and stream data into the trackInfo fields. Artist, album and year are always
     * emptied, so dialog 2 hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        // The empty sentinel is compared by reference, so only that exact instance counts as no
        // data.
        if ((info != null) && (info != StreamInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            // The current song, when known, goes under the track title after a blank line.
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                    item.title;
            // The status block has five lines: online or offline (status not 0 means online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString((info.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a new playlist to the service while keeping its place in the old one. If the service's
     * copy differs in content but is the same playlist, its current track is found in the new
     * playlist and selected there. The service's playback state is copied before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // prepareComparison is called before isEqualTo, as the comparison requires.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    // A different playlist in the service returns early, so the service keeps what
                    // it is playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item it is actually
                    // playing. For example, index 3 holding X while Y plays leads to a search for
                    // Y by identity, then by URI.
                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    // An index of -1, when nothing is found, leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new playlist records the service's state so that savePlaybackState writes
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Attaches or updates the adapter, scrolls back to the saved row and handles pending autoplay.
     * Autoplay needs both the playlist and the bound service, so the service connection handles it
     * when this runs too early.
     */
    private void refreshList()
    {
        if (recycler == null)
            return;

        // The adapter is created once with this activity as context, click listener and
        // context-menu listener; later calls only swap its playlist.
        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio376350);
            recycler.setAdapter(adapter);

        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll index comes from getPreferences, the per-activity file written by
        // savePlaybackState, which is separate from the mode file behind getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scroll to correct position
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);


        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // Autoplay starts only if the service is preparing, or paused on a different
                // playlist, so ongoing playback is not interrupted.
                if (autoPlayTrack >= 0)
                {
                    boolean change = !playlist.isSamePlaylist(audioService.getPlaylist());
                    // change is true when the service holds another playlist or none.
                    if ((audioService.isPreparing()) ||
                        ((audioService.isPaused()) && (change)))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // The request is used up whether or not it played, so it fires at most once.
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    boolean change = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isPreparing()) ||
                        ((audioService.isPaused()) && (change)))
                    {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index, for
     * refreshList and later starts.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Save the current list index which is indicated by the first visible
            // item in the list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            // getPreferences is private to this activity, unlike the named file that getPrefs
            // opens.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt(STATE_LIST_INDEX, listIndex); // save list index

                    if (playlist != null)
                    {
                        // Save the playlist playback state.
                        AudioService.PlaybackState state = playlist.playbackState;
                        ed.putString(STATE_PLAYER_STATE, state.name());

                        // Save which track is currently playing.
                        int currentIndex = playlist.getCurrentIndex();
                        ed.putInt(STATE_CURRENT_TRACK, currentIndex);
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; any component using the same
     * name reads the same values.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(STATE_ACTIVITY_PREFIX, MODE_PRIVATE);
    }

    /**
     * True unless the URL is null or equals lastBadHtml; onPrepareDialog uses it to decide whether
     * a stream lookup is worthwhile.
     */
    private boolean hasChangedHtml(String html)
    {
        boolean different = true;
        if (html == null)
        {
            different = false;
        }
        else if (html.equals(lastBadHtml))
        {
            different = false;
        }
        return different;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache path it maps to.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the persisted shuffle mode, with SEQUENTIAL when the key is missing. The stored string
     * must be a ShuffleMode constant name, because valueOf throws otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The playlist and service are consulted only when mode is still null after this read.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(STATE_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads the persisted repeat mode the same way, with OFF when the key is missing.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(STATE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;

    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists the mode and shows an optional toast. Turning shuffle on reshuffles the
     * local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String confirmationMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist may be a different playlist; it still gets the mode.
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // A service playlist that is the same playlist as the local one is not
                    // shuffled a second time.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        servicePlaylist.shuffle();
                }
                else
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is persisted even without a playlist, so the next playlist built or loaded
        // picks it up.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(STATE_PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }

        // The menu items pass null, which changes the mode without a toast.
        if ((confirmationMessage != null) && (confirmationMessage.length() > 0))
            showToast(confirmationMessage);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, persists
     * the mode and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String confirmationMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(STATE_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        if ((confirmationMessage != null) && (confirmationMessage.length() > 0))
            showToast(confirmationMessage);
    }

    /**
     * Tints the shuffle button: SEQUENTIAL uses the plain icon in iconColor, SHUFFLE keeps the
     * current drawable in accentColor, and any other mode falls back to the plain icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color;
        final ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            // Only the SEQUENTIAL and default branches reset the drawable; SHUFFLE changes only
            // the tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints the repeat button: OFF uses the plain repeat icon in iconColor, ONE_TRACK the
     * repeat-one icon in accentColor and ALL_TRACKS the plain repeat icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;
        final ImageView repeatButton =
                (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            // The final setColorFilter after the switch sets the tint for all three named modes.
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only while the service is bound and holds the same playlist as the one shown; controls,
     * broadcasts and prev/next all check this.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean matches = ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
        return matches;
    }

    /**
     * Stops blinking and leaves the time visible; nothing happens before the time view has been
     * looked up.
     */
    private void resetBlink()
    {
        if ((blinkController != null) && (timeCurrentView != null))
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects a row and tells the service to play it. The item comes from the adapter, so the
     * index must be a valid adapter position; without an item or a bound service, only the
     * selection changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The adapter must be a PlaylistAdapter, as set up by refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(index) :
                null;
        if ((item != null) && (audioService != null))
        {
            // The playlist goes to the service before the play intent, and autoResume is off so
            // that the chosen track starts fresh.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so that updateControls looks it up again and refreshes the
            // title.
            trackTitleView = null;
            // If not bound yet, the same intent is used to bind, and the connection callback
            // updates the controls; otherwise they are updated now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateControls();
        }
    }

    /**
     * Background task that reconciles each track's cache record with the files on disk and with
     * live playback state. It returns whether anything changed, and onPostExecute redraws the list
     * in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio376350 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The activity's fields are read from the background thread.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // A downloaded flag is kept only while available is true and the cached file
                // exists; connected decides whether queued downloads restart.
                boolean available = NetworkUtils.isAvailable();
                boolean connected = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in for the
                    // current track, so no row is treated as current.
                    AudioItem currentItem = (playingThis) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled at each step, so onStop's cancel ends it early.
                    for (int i = 0; (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isAvailable(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // Rules: a downloaded flag without a file is cleared. A DOWNLOADED
                                // state without the flag gets the flag if the file exists, or
                                // falls back to NONE if it does not.
                                if (cacheItem.downloaded)
                                {
                                    if (!(available && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloadFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Either outcome counts as a change, so the row is redrawn.
                                    if (available && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloadFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are queued again when connected is true, still
                                // only for downloadable tracks that are not live streams.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && (!item.trackType.isLiveStream()))
                                    {
                                        // Restart download tasks for queued files.
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                         (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A row left marked PLAYING or STREAMING after its track
                                    // stopped being current is set to STOPPED.
                                    if ((!playingThis) || (!currentTrack))
                                    {
                                        // Reset status if file is no longer playing.
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThis && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState newCacheState =
                                            (activity.audioService.isStreaming()) ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(key, newCacheState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the downloaded-flag reconciliation runs; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.audioCacheService.isAvailable(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded)
                                {
                                    if (!(available && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloadFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (available && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloadFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if ((!isCancelled()) && (changed))
            {
                if (activity.recycler != null)
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isCellularPhone()
    {
        boolean cellularPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) &&
                (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            cellularPhone = false;

        return cellularPhone;
    }

    /**
     * Below Android M apps need no runtime grant to write system settings, so this is true; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * Attaches the progress view to the refresh item, or records the request in
     * startProgressWhenReady until the menu exists.
     */
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Removes the spinner and clears any deferred request, so a later menu rebuild does not show
     * it again.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager service to load DEFAULT_FILENAME; the result arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.allefen.soyluna.Audio376350.PlaylistManager.action.LOAD", null,
                this, Audio376350_PlaylistManager.class);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME",
                DEFAULT_FILENAME);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager service to save the current playlist to DEFAULT_FILENAME.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.allefen.soyluna.Audio376350.PlaylistManager.action.SAVE",
                null, this, Audio376350_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        // The playlist is put in the manager's static slot before the SAVE intent is sent.
        Audio376350_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
     * live stream, and a phone radio for ringtones. Each failure shows its own toast; otherwise
     * SetRingtoneService gets the item, folder and RingtoneManager type.
     */
    private void setAsSound(final int index, final int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        // Without mounted storage the sound cannot be set.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;
                if (item != null)
                {
                    // A live stream has no file to install, so getSoundTypeName names the refused
                    // type in the toast.
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean cellularPhone = isCellularPhone();
                    // Ringtones need a phone radio; notification and alarm sounds are allowed on
                    // any device.
                    if ((!cellularPhone) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder is sent along so that the service can locate asset tracks the
                    // same way the asset metadata lookup does.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, then sets the sound at once when storage permission is held. Otherwise
     * it shows the rationale dialog or asks directly, and onRequestPermissionsResult continues
     * with pendingIndex.
     */
    private void requestSoundPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        int selfPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The sound type (1 ringtone, 2 notification, 3 alarm) doubles as
        // the permission request code, so onRequestPermissionsResult can map the code straight
        // back to a RingtoneManager type.
        if (selfPermission != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the system says an explanation is due,
            // usually after an earlier refusal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is read when OK is pressed, so the request
                                        // code matches the type stored when the flow began.
                                        ActivityCompat.requestPermissions(Audio376350.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            // The flow continues in onRequestPermissionsResult, so the pending fields must stay
            // set here.
            return;
        }

        // Type 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm sound; any
        // other value sets nothing.
        if (type == 1)
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        else if (type == 2)
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        else if (type == 3)
            setAsSound(index, RingtoneManager.TYPE_ALARM);
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Records the request and asks the user to confirm before opening the system write-settings
     * screen for this package. onActivityResult resumes the request with
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        String message            = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package name in the data URI makes the settings screen open
                                // on this app's own entry.
                                String packageName = "com.allefen.soyluna";
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + packageName));
                                // The request code is 50, separate from the sound types 1 to 3
                                // that serve as permission request codes.
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Shows an OK and Cancel confirmation. Both buttons share one click listener that tells them
     * apart by which, and a back-press reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Ignores null or empty messages and reuses the single Toast by resetting its text, so a new
     * message replaces the one on screen.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // The Toast is created once with empty text and filled on every call.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor and iconColor and tints the controls. -1 means there is no swatch, so the
     * accent comes from the primary color of the toolbar theme; if no toolbar theme resolves, the
     * accent keeps its current value. Transport buttons, title and times take the accent, while
     * shuffle and repeat take iconColor.
     */
    private void applyThemeColors(int swatchTitleColor)
    {
        // When there is a swatch, its title color becomes the accent unchanged.
        if (swatchTitleColor == -1)
        {
            // No background color could be obtained.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                swatchTitleColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = swatchTitleColor;
            }
        }
        else
        {
            // Title color is derived from background color.
            accentColor = swatchTitleColor;
        }

        // Extract icon color.
        iconColor = accentColor;
        // iconColor is the toolbar theme's secondary color, with the accent as the fallback
        // argument; if no theme resolves, iconColor stays equal to the accent.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        // Each view is looked up by id and skipped when it is absent, so layouts without some
        // controls still work.
        final ImageView playButton =
                (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseButton =
                (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitle =
                (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        final TextView timeCurrent =
                (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);

        final ImageView prevButton =
                (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextButton =
                (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);


        // The indicators get iconColor here; the updateShuffleIndicator and updateRepeatIndicator
        // calls from PlaylistManagerReceiver and the service connection set their mode tints.
        final ImageView shuffleButton =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatButton =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final TextView timeTotal =
                (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    /**
     * Each text setter looks up its view only the first time and does nothing when the view is
     * missing.
     */
    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is recorded even if the view is missing, so the text is saved and later
     * comparisons see it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
     * and shows the spinner. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.allefen.soyluna.Audio376350.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio376350_PlaylistManager.class);

        // The manager first receives an empty playlist with the same name, id and modes as the one
        // onCreate builds, so the expanded result keeps that identity.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio376350/playlist_843550_686881_376350";
        builder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager gets this playlist through its static slot before startService.
        Audio376350_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio376350_track_files);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio376350_track_titles);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio376350_track_descriptions);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio376350_track_types);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME",
                DEFAULT_FILENAME);
        // SAVE_AFTER_EXPANDING lets the EXPANDED branch of PlaylistManagerReceiver skip its own
        // save.
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until the EXPANDED or ERROR_EXPANDING broadcast, or until onStop.
        showRefreshItem();
    }

    /**
     * Rebuilds the control state from the service. When the service is playing this playlist it
     * enables the seek bar, sets max, position and total time when prepared, and starts one-second
     * updates while playing. Otherwise it disables the seek bar and shows zeros and the no_track
     * title.
     */
    private void updateControls()
    {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The controls reflect the service only when it holds this playlist; another
            // playlist's playback shows the idle state.
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when nothing real is shown yet, so that an error
                    // message or blanked title stays.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the position is unknown and is shown as "0:00".
                    int trackPosition = audioService.getCurrentPosition();
                    if (trackPosition != -1)
                    {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(trackDuration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // progressUpdater reposts itself every 1000 ms while the service is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);


                }

                // The listener is attached again on every refresh and forwards only user moves, so
                // programmatic setProgress calls never cause a seek.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                    int progress, boolean fromUser)
                            {
                                // Moves made while the service is on another playlist update the
                                // time text but do not seek.
                                if ((fromUser) && (audioService != null))
                                {
                                    if (isPlayingThisPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());

            }
            else
            {
                // In the idle state the list is also redrawn so that no row stays marked as
                // playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);


                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Moves the seek bar and time text once per run and schedules the next run one second later
     * only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Stopping or pausing ends the chain, and the next call to updateControls
                    // starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns the display name for a RingtoneManager type, used in setAsSound's toasts. Any type
     * other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int textId = 0;
        // The default branch comes first but only runs for values that match none of the three
        // cases.
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
        }
        return getString(textId);
    }

    /**
     * On connect, takes the cache service from the binder's serviceRef, then selects the cache and
     * loads this activity's cache data from disk.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder)
        {
            ServiceBinder audioCacheServiceBinder =
                    (ServiceBinder) serviceBinder;
            audioCacheService =
                    (AudioCacheService)audioCacheServiceBinder.serviceRef.get();
            cacheServiceBound = true;
            // The cache is selected before loadFromDisk runs.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadFromDisk("Audio376350_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // On disconnect the cache status callback is dropped along with the bound flag.
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Handles the AudioService binding. On connect it stores the service, refreshes the controls
     * and reconciles playlists: an empty service gets this playlist, and a service already on this
     * playlist has its instance adopted here. Pending autoplay then runs, and the indicators are
     * updated.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder)
        {
            ServiceBinder audioServiceBinder =
                    (ServiceBinder) serviceBinder;
            // The service is taken from the binder's serviceRef; when that yields null, the steps
            // below that test audioService are skipped.
            audioService =
                    (AudioService)audioServiceBinder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // Playback already paused on this playlist gets the blinking time at once.
            if ((audioService != null) && (isPlayingThisPlaylist()) &&
                    (audioService.getState() ==
                            AudioService.PlaybackState.Paused))
            {
                if (blinkController != null)
                    blinkController.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this playlist with resume
                // turned off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's own instance lets the list show the service's current
                    // index and state instead of a stale copy.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Autoplay runs here when refreshList ran before the service was bound; both
                // requests are cleared so that they fire only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from the persisted modes only once the service is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService stays set until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Bundle keys for onSaveInstanceState and onCreate; both sides must use the same strings.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle key for lastBadHtml.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Keys for the status text and the expandable flag in the saved bundle.
     */
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Playlist file that the manager loads, saves and expands into; the nested load intent of the
     * download-then-play action names it too.
     */
    private static final String DEFAULT_FILENAME = "Audio376350_playlist.json";

    /**
     * Shuffle and repeat modes are stored under STATE_PLAYLIST_MODE and STATE_REPEAT_MODE in the
     * file named by STATE_ACTIVITY_PREFIX, opened through getPrefs.
     */
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_PLAYER_STATE = "playerState";
    /**
     * The list index, player state and current track keys live in the activity's own
     * getPreferences file.
     */
    private static final String STATE_LIST_INDEX   = "listIndex";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_ACTIVITY_PREFIX = "com.allefen.soyluna.AudioActivity";
}
