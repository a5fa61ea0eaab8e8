/*
 * Runs playlist jobs one at a time on the IntentService worker thread, for the actions LOAD,
 * EXPAND and SAVE. Each step records a PlaylistStatus both in memory and in shared preferences
 * under "STATUS", so the static isLoading, isSaving and isExpanding checks can read progress from
 * any component. Results go out as local broadcasts. A static currentPlaylist links the jobs: LOAD
 * sets it, EXPAND reads it and replaces it with the built playlist, and SAVE writes it. CANCEL is
 * handled earlier, in onStartCommand on the main thread, so it can stop a job that is already
 * running.
 */
package com.allefen.soyluna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio375911_PlaylistManager
extends IntentService {
    /**
     * Static, so one playlist is shared by every service instance and by callers of
     * getCurrentPlaylist and setCurrentPlaylist, even after this service is destroyed.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader hold the job in progress, so that CANCEL and onDestroy can reach it
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio375911_PlaylistManager() {
        super("Audio375911_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only to a
     * positive age, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.allefen.soyluna.Audio375911.PlaylistManager.action.LOAD", null, context, Audio375911_PlaylistManager.class);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only after a fresh read. Cancellation, loader failure, staleness, a
     * missing file or an I/O error all return null. Cancellation and failure leave the status at
     * LOADING, while the other three set STALE, NOT_FOUND or ERROR_LOADING for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            long age;
            // The time is taken before loading, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.hasFailed()) {
                return null;
            }
            // a positive max age rejects files older than it (or dated in the future)
            if (maxAgeMillis > 0 && ((age = now - this.loader.lastModified) < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                playlist = null;
            } else {
                playlist = this.loader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent stores it and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted and falls back to UNKNOWN when the key has never
     * been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.allefen.soyluna.Audio375911.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Matches the start of this service's action and broadcast names, but not the extra keys,
     * which use a different prefix.
     */
    public static String getPrefix() {
        return "com.allefen.soyluna.Audio375911.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and falls through to
     * ERROR_SAVING with an error broadcast, as a failed write does. On success only PLAYLIST_SAVED
     * is sent, carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the persisted status is already in place when the broadcast
     * that follows makes receivers call readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.allefen.soyluna.Audio375911.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio375911_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and also as saving, so both checks report true while an expand
     * runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio375911_PlaylistManager.readStatus(contextWrapper);
        if (!(playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)) {
            return false;
        }
        return true;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio375911_PlaylistManager.readStatus(contextWrapper);
        if (!(playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)) {
            return false;
        }
        return true;
    }

    /**
     * The current status name goes in every error broadcast so receivers can tell which step
     * failed. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless the status is SAVING, so a save in
        // progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.allefen.soyluna.Audio375911.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME");
            // A missing max-age extra defaults to 86400000 ms, which is 24 hours. createLoadIntent
            // always passes 0.
            long maxAgeMillis = intent.getLongExtra("com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                Intent broadcast;
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation takes priority. A playlist that did load is dropped and
                // CANCELLED_LOADING is reported instead.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist == null) return;
                    broadcast = new Intent();
                    broadcast.setAction("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is stored before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", fileName);
                    broadcast.putExtra("com.allefen.soyluna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                } else {
                    broadcast = new Intent();
                    broadcast.setAction("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING if the loader reported failure.
                    broadcast.putExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                }
            } else {
                // A missing or empty file name never reaches loadPlaylist.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
        }
        // Builds a new playlist that keeps the current playlist's id, name and metadata and takes
        // its tracks from four string-array resources named by the intent's extras.
        if ("com.allefen.soyluna.Audio375911.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                boolean saveAfterExpanding = false;
                int filesResId = intent.getIntExtra("com.allefen.soyluna.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.allefen.soyluna.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.allefen.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.allefen.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, because "".equals(null) is false. It is then
                // turned away by savePlaylist, which reports ERROR_SAVING.
                if (!"".equals(saveFileName) && intent.getBooleanExtra("com.allefen.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistBuilder = this.expander;
                            playlistBuilder.description = sourcePlaylist.description;
                            playlistBuilder.category = sourcePlaylist.category;
                            playlistBuilder.author = sourcePlaylist.author;
                            playlistBuilder.artwork = sourcePlaylist.artwork;
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // The cancel check follows the build, because a CANCEL from the main thread can
                // flag the expander while addTracks and build are running.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // In order: status EXPANDED, AudioService notified, currentPlaylist replaced,
                    // PLAYLIST_EXPANDED sent, then the optional save, which moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.allefen.soyluna.Audio375911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.allefen.soyluna.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, saveFileName);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            // With no current playlist there is nothing to expand, so the error carries neither a
            // file name nor an id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if ("com.allefen.soyluna.Audio375911.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again itself and reports a null currentPlaylist as
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME"));
            return;
        }
        // A queued CANCEL does nothing here, since onStartCommand already acted on it.
        if (!"com.allefen.soyluna.Audio375911.PlaylistManager.action.CANCEL".equals(action)) return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.allefen.soyluna.Audio375911.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
