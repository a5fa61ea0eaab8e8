/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * through local broadcasts and a status kept in shared preferences. Callers send action intents,
 * and onHandleIntent handles them one at a time on the service's worker thread. It calls
 * loadPlaylist or savePlaylist, and for expansion it builds a larger playlist from string-array
 * resources. Each status change is written through setStatus, so the static isLoading, isExpanding
 * and isSaving checks can read progress from any context. Expansion and saving both start from the
 * static current playlist, so a load or setCurrentPlaylist has to come first. Cancel intents are
 * handled in onStartCommand on the main thread, so they can reach a job that is still running.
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

public class Audio376331_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, before any intent is handled; every broadcast from this service goes
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * the initial UNKNOWN is never written to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save. The main thread may mark it cancelled while the worker
     * thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent in onStartCommand, and checked by the load and expand paths.
     */
    private volatile boolean cancelled;
    /**
     * Shared by every instance of the service, and read by expand and save when they have no
     * playlist of their own.
     */
    private static Playlist currentPlaylist;
    private static final String INTENT_PREFIX = "com.allefen.soyluna.Audio376331.PlaylistManager.";
    /**
     * Extra keys use a different prefix from INTENT_PREFIX, so getPrefix does not produce them.
     */
    private static final String EXTRA_PREFIX = "com.allefen.soyluna.PlaylistManager.extra.";
    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = INTENT_PREFIX + "broadcast.ERROR";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFS_KEY = "com.allefen.soyluna.Audio376331.PlaylistManager";
    private static final String STATUS = "STATUS";

    public Audio376331_PlaylistManager() {
        super("Audio376331_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, which turns off the staleness check in loadPlaylist. An
     * intent built without this extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio376331_PlaylistManager.ACTION_LOAD, null, context, Audio376331_PlaylistManager.class);
        intent.putExtra(Audio376331_PlaylistManager.FILENAME, filename);
        intent.putExtra(Audio376331_PlaylistManager.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns the playlist only when the loader finishes without cancelling or failing and the
     * file is fresh enough; otherwise it returns null. After a cancel or a failure it leaves the
     * status as LOADING, as the caller set it, and onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(String filename, long expiry) {
		Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            boolean skipRead = false;
            long startTime;
            long age;
			try {
				// The time is taken before loading starts, so a slow load does not make the file
				// look older.
				startTime = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (this.playlistStore.isCancelled()) {
                    skipRead = true;
                } else if (this.playlistStore.hasFailed()) {
					skipRead = true;
				}
                if (!skipRead) {
                    // Example: with expiry 86,400,000 and lastModified 90,000,000 ms before
                    // startTime, age is 90,000,000, which is greater than expiry, so the result is
                    // STALE. A negative age, meaning a timestamp after the start time, also counts
                    // as stale.
                    age = (startTime - this.playlistStore.lastModified);
                    if ((expiry > 0) && ((age < 0) || (age > expiry))) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    } else {
                        // The status is set to FRESH and AudioService is notified only after read
                        // returns without throwing.
                        playlist = this.playlistStore.read(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
			} catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
				e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
		return playlist;
	}

    /**
     * Reads the status from shared preferences, so any component can check on the service without
     * binding to it. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Audio376331_PlaylistManager.PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio376331_PlaylistManager.STATUS)) {
                // valueOf needs the stored string to be a PlaylistStatus constant name, which is
                // what setStatus writes.
                status = PlaylistStatus.valueOf(prefs.getString(Audio376331_PlaylistManager.STATUS,
                        PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

    /**
     * Lets receivers build the same action strings that this service broadcasts.
     */
    public static String getPrefix() {
        return Audio376331_PlaylistManager.INTENT_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio376331_PlaylistManager.currentPlaylist = playlist;
	}

    /**
     * Saves only when the playlist is non-null and the filename is neither null nor empty; any
     * other input goes straight to the error path. On success it broadcasts PLAYLIST_SAVED with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null) {
            if (filename != null) {
				if (!"".equals(filename)) {
					error = false;
				}
			}
		}
		if (!error) {
            this.status = PlaylistStatus.SAVING;
            setStatus(this.status);
            // A new loader wrapping the playlist is created for each save and replaces any earlier
            // loader in playlistStore.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    this.status = PlaylistStatus.SAVED;
                    setStatus(this.status);
                    Intent intent = new Intent();
                    intent.setAction(Audio376331_PlaylistManager.PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio376331_PlaylistManager.FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
				}
			}
		}
		// Reached both for bad input and for an IOException from save, and reports ERROR_SAVING
		// along with the filename.
		if (error) {
            this.status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
            broadcastError(filename, null);
        }
	}

    /**
     * Uses commit, which writes synchronously, so the new status can be read from another
     * component as soon as this returns. Blocking here is acceptable because it runs on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(Audio376331_PlaylistManager.PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
                editor.putString(Audio376331_PlaylistManager.STATUS, status.name());
				editor.commit();
			}
		}
    }

    /**
     * Every error broadcast carries the current status name. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio376331_PlaylistManager.ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio376331_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
            intent.putExtra(Audio376331_PlaylistManager.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio376331_PlaylistManager.PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio376331_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

		// True only when the stored status is EXPANDING.
		PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean result = false;

		PlaylistStatus status = getStatus(context);
        // An expansion also counts as loading.
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
		return result;
	}

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;

		PlaylistStatus status = getStatus(context);
        // EXPANDING also counts here, since an expansion can finish by saving the result.
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
		return result;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Runs on the main thread even while onHandleIntent is busy, so a cancel intent can reach a
     * load or expansion that is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (Audio376331_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    // Marks the running loader as cancelled so that the load and onHandleIntent
                    // see isCancelled afterward.
                    this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed to super, which queues it for
        // onHandleIntent; that is why onHandleIntent has an empty cancel branch.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override 
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
            // The status is set to LOADING before the filename is checked, so a missing or empty
            // filename still moves from LOADING to ERROR_LOADING.
            if (Audio376331_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.status = PlaylistStatus.LOADING;
                setStatus(this.status);
                String filename = intent.getStringExtra(Audio376331_PlaylistManager.FILENAME);
                // When the extra is absent the maximum age is 24*60*60*1000 = 86,400,000 ms.
                long expiry = intent.getLongExtra(Audio376331_PlaylistManager.MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null) {
					if (!"".equals(filename)) {
						Playlist playlist = loadPlaylist(filename, expiry);
                        // Cancellation is checked before the result, because a cancelled load also
                        // returns null and would otherwise be reported as not loaded.
                        if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled())
                                || (this.expander != null && this.expander.isCancelled())) {
                            this.status = PlaylistStatus.CANCELLED_LOADING;
                            setStatus(this.status);
                            broadcastError(filename, null);
                        } else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio376331_PlaylistManager.PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            Audio376331_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio376331_PlaylistManager.FILENAME, filename);
                            broadcastIntent.putExtra(Audio376331_PlaylistManager.PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reported a failure.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio376331_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Audio376331_PlaylistManager.EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(Audio376331_PlaylistManager.FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
					} else {
                        this.status = PlaylistStatus.ERROR_LOADING;
                        setStatus(status);
                        broadcastError(filename, null);
                    }
				} else {
                    this.status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                }
            } else if (Audio376331_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist and keeps its id and name for the built
                // playlist.
                this.status = PlaylistStatus.EXPANDING;
                setStatus(this.status);
                Playlist playlist = null;
                if (Audio376331_PlaylistManager.currentPlaylist != null) {
                    String id = Audio376331_PlaylistManager.currentPlaylist.id;
                    String name = Audio376331_PlaylistManager.currentPlaylist.name;
                    // A resource id that is missing from the intent arrives as 0 and is passed to
                    // getStringArray unchanged.
                    int filesResId = intent.getIntExtra(Audio376331_PlaylistManager.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio376331_PlaylistManager.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio376331_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio376331_PlaylistManager.TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio376331_PlaylistManager.FILENAME);
                    boolean save = false;
					// The save flag is read only when the filename is not the empty string, so an
					// empty filename never triggers a save.
					if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(Audio376331_PlaylistManager.SAVE_AFTER_EXPANDING, false);
					}
                    // A cancel that arrived before expansion starts ends the job here, with no
                    // expander created.
                    if (this.cancelled) {
                        this.status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(this.status);
                        broadcastError(null, Audio376331_PlaylistManager.currentPlaylist.id);
                        return;
                    } else if (Audio376331_PlaylistManager.currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(id, name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeIds = resources.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's track lists
                                // before addTracks receives the resource arrays.
                                this.expander.trackFiles = Audio376331_PlaylistManager.currentPlaylist.trackFiles;
                                this.expander.trackTitles = Audio376331_PlaylistManager.currentPlaylist.trackTitles;
                                this.expander.trackDescriptions = Audio376331_PlaylistManager.currentPlaylist.trackDescriptions;
                                this.expander.trackTypes = Audio376331_PlaylistManager.currentPlaylist.trackTypes;
                                playlist = this.expander.addTracks(files, titles, descriptions,
                                        trackTypeIds).build();
                            }
                        }
                    }
                    // If the builder was cancelled during expansion, the result is not used.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(this.status);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        this.status = PlaylistStatus.EXPANDED;
                        setStatus(this.status);
                        // AudioService gets the expanded playlist before it replaces the current
                        // one and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio376331_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio376331_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio376331_PlaylistManager.PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
						// The save runs after the expanded broadcast. Its SAVING and SAVED or
						// ERROR_SAVING statuses replace EXPANDED in preferences.
						if (save) {
							savePlaylist(playlist, filename);
						}
                    } else {
                        this.status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(this.status);
                        broadcastError(null, id);
					}
                } else {
                    // Without a current playlist there is nothing to expand, so the error is sent
                    // with neither a filename nor a playlist id.
                    this.status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(this.status);
                    broadcastError(null, null);
                }
            } else if (Audio376331_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.status = PlaylistStatus.SAVING;
                setStatus(this.status);
                // Saves whatever playlist is current. A null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(Audio376331_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio376331_PlaylistManager.FILENAME));
            } else if (Audio376331_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The intent is processed in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked cancelled unless the status is
        // SAVING, in which case the loader is left alone so the save can finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)) {
            if (this.playlistStore.isRunning() || this.playlistStore.isPending()) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expander that is still running or pending is cancelled before the service is torn
        // down.
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

}
