/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while onStartCommand on the main thread can cancel the step in progress. onHandleIntent
 * dispatches on the action string, calls loadPlaylist or savePlaylist or builds the expanded
 * playlist inline, records each outcome through setStatus, and then sends a local broadcast.
 * setStatus writes the status to both the field and SharedPreferences, so the static getStatus
 * helpers can read it from anywhere holding a ContextWrapper. The static currentPlaylist links the
 * actions: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so a playlist
 * must be loaded or set before either can succeed.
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

/**
 * Loads, saves, and expands Playlist objects on a background thread, reporting completion status
 *  via LocalBroadcastManager broadcasts with the following actions:
 *   <ol>
 *    <li> com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_LOADED
 *    <li> com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 *    <li> com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 *    <li> com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_SAVED
 *    <li> com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.ERROR
 *   </ol>
 *
 * Static methods are provided for inquiring about what Playlist object was most recently created by a
 *  PlaylistManager instance via either loading or expansion.  Saving does not replace that Playlist.
 *
 * The status of the current operation is kept both in a field and in SharedPreferences, so that it may
 *  be obtained statically by passing any ContextWrapper.
 *
 * The expand action builds a new playlist from the current one plus the track files, titles, descriptions
 *  and track types found in string array resources, matched by index.
 */
public class Audio376342_PlaylistManager extends IntentService {
    /**
     * Common prefix of the action and broadcast names. Extra keys use
     * "com.allefen.soyluna.PlaylistManager." without the Audio376342 segment, so senders and
     * receivers must copy the exact strings.
     */
    public static String getPrefix() {
        return "com.allefen.soyluna.Audio376342.PlaylistManager.";
    }
    /**
     * Shared by every instance because it is static; a successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE end in an error status while it is null.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit 0 matters: an intent lacking this extra gets the 86400000 ms (one day)
        // default in onHandleIntent, while 0 makes loadPlaylist skip its staleness check.
        Intent intent = new Intent("com.allefen.soyluna.Audio376342.PlaylistManager.action.LOAD", null,
          context, Audio376342_PlaylistManager.class);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /* Start status as "UNKNOWN" to indicate no previous operation occurred prior */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the status last committed by setStatus from the private preferences file, so it
     * reflects the latest operation of any instance; with no STATUS key yet it returns UNKNOWN.
     * setStatus stores only enum names, which valueOf turns back into constants.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.allefen.soyluna.Audio376342.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                      PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller testing either sees
     * an expansion in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Hold the in-flight operation so onStartCommand and onDestroy, which run on the main thread,
     * can cancel what the worker thread is doing; volatile so those threads see the latest object.
     * cancelled is set by a CANCEL intent and checked after each step.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile boolean cancelled = false;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain a reference to the singular application-wide LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so an interrupted write is not marked cancelled; only a
        // load that is running or pending is flagged CANCELLED through its state field.
        if ((status != PlaylistStatus.SAVING)
         && (loader != null)
         && (loader.isRunning() || loader.isPending()))
        {
             loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Get playlist from disk.  If playlistFullPath doesn't exist, return null.
     * @param playlistFullPath fully qualified file pathname of playlist to load
     * @param maxAgeInMillis maximum accepted age of the file, or 0 to accept any age
     * @return Playlist object if load was successful, or null otherwise
     */
    private Playlist loadPlaylist(String playlistFullPath, long maxAgeInMillis) {
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load so the age is measured from when the request began, not from
                // after the read.
                final long previousFetchTimeInMillis = System.currentTimeMillis();
                this.loader.load(this, playlistFullPath);
                // A cancelled or failed load leaves status at LOADING and returns null;
                // onHandleIntent then reports it as cancelled or as not loaded.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Check to see that the cached file is not too old
                    long ageInMillis = previousFetchTimeInMillis - this.loader.lastModified;
                    if (maxAgeInMillis > 0) {
                        // Enforcing check that cached file is not stale (i.e. too old)
                        if (ageInMillis < 0) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        } else if (ageInMillis > maxAgeInMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                        // else fall through, otherwise!
                    }
                    // Contents are read only after the age check passes, so a stale file is not
                    // parsed.
                    result = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is notified before onHandleIntent updates currentPlaylist
                    // and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error through the STATUS extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String playlistFullPath) {
        // A null playlist, a null path or an empty path skip the write and fall through to
        // ERROR_SAVING and an ERROR broadcast, as does an IOException from save.
        if ((playlist != null) && (playlistFullPath != null)
          && (!"".equals(playlistFullPath)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a CANCEL or onDestroy now sees this save object; onDestroy
            // skips it while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, playlistFullPath);
                // SAVED is set before the broadcast so a receiver calling getStatus already sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", playlistFullPath);
                broadcastManager.sendBroadcast(localIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFullPath, null);
    }

    /**
     * The field feeds broadcastError and onDestroy, and the preference copy serves getStatus.
     * commit writes synchronously on the calling thread, so the value is stored before the next
     * step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.allefen.soyluna.Audio376342.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this. filename
     * and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Set result broadcast accordingly
        Intent localIntent = new Intent();
        localIntent.setAction("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.allefen.soyluna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio376342_PlaylistManager() {
        super("Audio376342_PlaylistManager");
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order; an unknown action
     * does nothing and leaves the status unchanged.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.allefen.soyluna.Audio376342.PlaylistManager.action.LOAD".equals(action)) {
            // Pre-fill status in case we encounter errors below
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME");
            // Without the extra, files older than 86400000 ms, one day, are rejected;
            // createLoadIntent passes 0 to accept any age.
            long maxAgeInMillis = intent.getLongExtra("com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            final Playlist playlist;
            // A null or empty filename fails at once with ERROR_LOADING, before any loader is
            // created.
            if ((filename != null) && (!"".equals(filename))) {
                playlist = loadPlaylist(filename, maxAgeInMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked before the null result, so a load stopped by CANCEL or
            // onDestroy reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. The expander
            // check covers a cancel that reached an expander left from an earlier EXPAND.
            if (cancelled
                || ((this.loader != null) && this.loader.isCancelled())
                || ((this.expander != null) && this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                // Playlist still null as of here, so indicate the error
                Intent localIntent = new Intent();
                localIntent.setAction("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS here is whatever loadPlaylist last set: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING if the loader failed without an exception.
                localIntent.putExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS", status.name());
                localIntent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(localIntent);
                return;
            }

            // Notify registered receivers that the playlist was loaded
            if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // On a load, currentPlaylist changes only here, after every check has passed.
                currentPlaylist = playlist;
                localIntent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", filename);
                localIntent.putExtra("com.allefen.soyluna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(localIntent);
            }

            return;

        } else if ("com.allefen.soyluna.Audio376342.PlaylistManager.action.EXPAND".equals(action)) {
            // Pre-fill status in case we encounter errors below
            setStatus(PlaylistStatus.EXPANDING);

            boolean saveAfterExpanding = false;
            // Expansion builds on the playlist from the last successful load or expansion, or from
            // setCurrentPlaylist; with none it ends in ERROR_EXPANDING.
            final Playlist oldPlaylist = currentPlaylist;
            final Playlist expandedPlaylist;
            if (oldPlaylist != null) {
                final String oldPlaylistId = oldPlaylist.id;
                // Each id defaults to 0 and is passed to getStringArray, so the sender must supply
                // all four string array resource ids.
                final int trackPathsId = intent.getIntExtra("com.allefen.soyluna.PlaylistManager.extra.FILES_RES_ID", 0);
                final int trackTitlesId = intent.getIntExtra("com.allefen.soyluna.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int trackDescriptionsId = intent.getIntExtra("com.allefen.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent.getIntExtra("com.allefen.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String newPlaylistFilename = intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME");
                // The save happens only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty; a missing filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                if ((!"".equals(newPlaylistFilename))
                 && (intent.getBooleanExtra("com.allefen.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                {
                    saveAfterExpanding = true;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is seeded with the old id and name, and the lines below copy
                        // the rest of the old metadata before the new tracks are appended.
                        this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (this.expander != null) {
                            final String[] trackPaths = res.getStringArray(trackPathsId);
                            final String[] trackTitles = res.getStringArray(trackTitlesId);
                            final String[] trackDescriptions = res.getStringArray(trackDescriptionsId);
                            final String[] trackTypes = res.getStringArray(trackTypesId);

                            // Copy old playlist metadata into the expander
                            this.expander.sourceUrl = oldPlaylist.sourceUrl;
                            // The reference is assigned, so the builder starts from the same item
                            // collection the old playlist holds.
                            this.expander.items = oldPlaylist.items;
                            this.expander.sourceType = oldPlaylist.sourceType;
                            this.expander.flags = oldPlaylist.flags;

                            // Add tracks from array resources, using metadata from old playlist
                            expandedPlaylist = this.expander.addTracks(trackPaths, trackTitles, trackDescriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // A cancel that arrives during addTracks or build is reported as
                // CANCELLED_EXPANDING even if a playlist was produced, and currentPlaylist is left
                // unchanged.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Order: status, audio service notice, currentPlaylist swap with broadcast,
                    // then the optional save, which moves the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Notify registered receivers that the playlist was expanded
                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra("com.allefen.soyluna.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    if (saveAfterExpanding) {
                        // Save the expanded playlist under the requested filename
                        savePlaylist(expandedPlaylist, newPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

        } else if ("com.allefen.soyluna.Audio376342.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself; a null currentPlaylist or missing filename
            // ends in ERROR_SAVING and an ERROR broadcast.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
            return;
        } else if ("com.allefen.soyluna.Audio376342.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent would queue it behind
        // the operation it should stop. It sets the flag, marks the loader and expander cancelled,
        // and calls stopSelf; the intent is still passed to super and reaches onHandleIntent,
        // where it does nothing.
        if ((intent != null)
         && "com.allefen.soyluna.Audio376342.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
