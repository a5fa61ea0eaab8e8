/*
 * Runs playlist work on the IntentService's single worker thread, one queued intent at a time. A
 * load reads a stored playlist and checks its age, an expand rebuilds the current playlist with
 * tracks from four string-array resources, and a save writes a playlist to a file. Results go out
 * as local broadcasts, and each status change is also written to private shared preferences so
 * other components can poll it through readStatus and the static status helpers. The loaded or
 * expanded playlist is kept in a static field shared across the process. A cancel intent is acted
 * on in onStartCommand on the main thread, which is why the cancel flag and the worker references
 * are volatile.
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
 * An IntentService for loading playlist from storage or expanding
 * default and saving the expanded playlist. The service exposes
 * shared preferences and broadcasts to provide feedback on its status
 * and results for its operations.
 */
public class Audio376337_PlaylistManager extends IntentService {
	
	/**
	 * Besides naming actions, this prefix minus its trailing dot is the preferences file name used
	 * by setStatus and readStatus, so changing it moves where the status is stored.
	 */
	public static final String ACTION_PREFIX = "com.allefen.soyluna.Audio376337.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /** Broadcast when a playlist could not be loaded, expanded or saved */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extras use their own prefix, not the action prefix, and the four resource-id keys read
	 * during expansion are built from it inline rather than declared as constants.
	 */
	public static final String EXTRA_PREFIX = "com.allefen.soyluna.PlaylistManager.extra.";

    /** Filename is used for ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /** Max allowed age for loaded playlist */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Default max age of a playlist loaded from storage. 
	 * Default is 24 hours.  
	 */
	public static final long MAX_AGE_MILLISECS = 24*60*60*1000L; // 1 day
	
	/** Flag to save the playlist after expanding */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** An ID for the loaded or expanded playlist */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/** Current service status, sent with error and not-loaded broadcasts */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/** Currently loaded or expanded playlist */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate; every result and error is sent through it, so broadcasts stay inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Read by broadcastError and by the not-loaded broadcast, so the status must be set before
	 * either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Replaced by each load and each save on the worker thread, while onStartCommand and onDestroy
     * reach into it from the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Only ever set to true here, so after a cancel every later load and expand handled by the
     * same service instance reports cancellation.
     */
    private volatile boolean cancelled;

	public Audio376337_PlaylistManager() {
        super("Audio376337_PlaylistManager");
    }
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// A loader used for a save is left alone while status is SAVING, so an in-progress write
		// is not cut off; a running or pending load is marked cancelled instead.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Create an explicit load intent that still uses the {@link
	 * Audio376337_PlaylistManager#ACTION_LOAD} action string
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// The explicit component targets this service while the action string still lets
		// onHandleIntent dispatch it as a load.
		Intent loadIntent = new Intent(Audio376337_PlaylistManager.ACTION_LOAD, null, 
				context, Audio376337_PlaylistManager.class);
        loadIntent.putExtra(Audio376337_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a stored playlist of any
        // age is accepted.
        loadIntent.putExtra(Audio376337_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no max age
        return loadIntent;
	}

	@Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Status is set before the filename is checked, so pollers see LOADING even for a
            	// request that fails at once.
            	setStatus(PlaylistStatus.LOADING);
                // optional max age of the stored playlist
                final String filename = workIntent.getStringExtra(
                		Audio376337_PlaylistManager.EXTRA_FILENAME);

                // Defaults to one day when absent; for example, a file modified 30 hours ago gives
                // an age of 108,000,000 ms, above 86,400,000 ms, and is reported STALE.
                final long maxAgeMillis = workIntent.getLongExtra(
                		Audio376337_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                		Audio376337_PlaylistManager.MAX_AGE_MILLISECS);
                
                Playlist playlist = null;
                // broadcastError attaches the filename only when it is non-null, so an empty name
                // is sent but a null one is not.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // Runs synchronously; afterwards the cancel flag, a cancelled loader or a builder
                // cancelled during an earlier expand all discard the result, even a playlist
                // already read and passed to AudioService.
                playlist = loadPlaylist(filename, maxAgeMillis);
                // check cancelled
                if (cancelled || (loader != null && loader.isCancelled()) 
                		|| (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // if success then broadcast
                if (playlist != null) {
                    if (playlist != null) {
	                    Intent loadedIntent = new Intent();
	                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The static playlist is replaced before the broadcast so receivers
	                    // calling getCurrentPlaylist see the new one.
	                    setCurrentPlaylist(playlist);
	                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(loadedIntent);
                	}
                    return;
                }
                // Reached when loadPlaylist returned null; the status sent is what it left behind:
                // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                // cancel or failure.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or earlier expand must
                // have set it; otherwise ERROR_EXPANDING is broadcast with no filename or id.
                final Playlist playlist = getCurrentPlaylist();
                Playlist expanded = null;
                String playlistId = null;
                if (playlist != null) {
                	playlistId = playlist.id;
                } else {
                	// can't expand a null playlist
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                
                // Each resource id defaults to 0 when its extra is missing; all four are fetched
                // as string arrays below.
                final int defaultFilesResId = workIntent.getIntExtra(
        				EXTRA_PREFIX + "FILES_RES_ID", 
        				0);
                final int defaultTitlesResId = workIntent.getIntExtra(
        				EXTRA_PREFIX + "TITLES_RES_ID", 
        				0);
                final int defaultDescriptionsResId = workIntent.getIntExtra(
        				EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 
        				0);
                final int defaultTrackTypesResId = workIntent.getIntExtra(
        				EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 
        				0);
                
                final String filename = workIntent.getStringExtra(
                		Audio376337_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                final boolean shouldSave = !"".equals(filename) &&
                		workIntent.getBooleanExtra(
                		EXTRA_SAVE_AFTER_EXPANDING, 
                		false);
                
                // check cancelled 
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
                } else if (playlist != null) {
                	// expand
                	Resources res = getResources();
                	if (res != null) {
	                	// Stored in the field before building so a cancel from the main thread can
	                	// reach it; the builder keeps the current id and name and copies path,
	                	// folder, type and options, so only the tracks come from the resources.
	                	expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	                	if (expander != null) {
		                	String[] mediaFiles = res.getStringArray(defaultFilesResId);
		        			String[] mediaTitles = res.getStringArray(defaultTitlesResId);
		        			String[] mediaDescriptions = res.getStringArray(defaultDescriptionsResId);
		        			String[] defaultTrackTypes = res.getStringArray(defaultTrackTypesResId);
		        			expander.sourcePath = playlist.path;
		        			expander.targetFolder = playlist.folder;
		        			expander.type = playlist.type;
		        			expander.options = playlist.options;
		        			expanded = expander
		        					.addTracks(mediaFiles, mediaTitles, mediaDescriptions, defaultTrackTypes)
		                        	.build();
	                	}
                	}
                }
                // check cancelled
                if (expander != null && expander.isCancelled()) {
                	// A cancel during the build is detected through the builder even when build
                	// returned a playlist; the result is dropped and the original id reported.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                }
                // if success then broadcast
                if (expanded != null) {
                	// AudioService is told before the broadcast, and the static playlist becomes
                	// the expanded one, so a later save intent writes the expanded version.
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
	                    Intent expandedIntent = new Intent();
	                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    setCurrentPlaylist(expanded);
	                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                    broadcastManager.sendBroadcast(expandedIntent);
                	}
                    
                    // The save runs after the EXPANDED broadcast, so receivers get that first and
                    // then PLAYLIST_SAVED or an error.
                    if (shouldSave) {
                    	savePlaylist(expanded, filename);
                    }
                    
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = workIntent.getStringExtra(
                		Audio376337_PlaylistManager.EXTRA_FILENAME);
                // Writes whatever the static playlist holds at this point; a null playlist or a
                // null or empty filename yields ERROR_SAVING and an error broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * job currently running instead of waiting its turn; the cancel intent is still queued and
	 * then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The time is taken before load so the load's own duration is not counted against the age; on
	 * a cancelled or failed load this returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		 loader = new Playlist.PlaylistLoader();
    	 if (loader != null) {
	        Playlist playlist = null;
	    	try {
	    		final long currentTime = System.currentTimeMillis();
	    		loader.load( Audio376337_PlaylistManager.this, filename);	    		
	    		if (loader.isCancelled() || loader.hasFailed()) {
	            	return playlist;
	            }
	    		long age = currentTime - loader.lastModified;
	    		// a positive max age marks older playlists as stale
	    		if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
	    			setStatus(PlaylistStatus.STALE);
	    			return null;
	    		}
	    		// The playlist is read only after the age check passes; FRESH is set and
	    		// AudioService notified before returning.
	    		playlist = loader.read(Audio376337_PlaylistManager.this);
	    		setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(playlist);
	        } catch (FileNotFoundException fnfe) {
	        	// FileNotFoundException is caught before IOException, its superclass, so a missing
	        	// file gets NOT_FOUND rather than ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    	return playlist;
    	 } else {
    		 return null;
    	 }
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist and a null or empty filename up front with ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now wraps this playlist, so a cancel intent during the write sets this
		// save loader's state, while onDestroy skips it because status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save( Audio376337_PlaylistManager.this, filename);
	        setStatus(PlaylistStatus.SAVED);
	        Intent savedIntent = new Intent();
	        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        savedIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

	/**
	 * commit writes synchronously on the worker thread, so a poll right after sees the value; the
	 * file name comes out as com.allefen.soyluna.Audio376337.PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// preferences are named after the action prefix without its trailing dot
		SharedPreferences prefs = getSharedPreferences(
				Audio376337_PlaylistManager.ACTION_PREFIX.substring(0, 
						Audio376337_PlaylistManager.ACTION_PREFIX.length() - 1), 
				Context.MODE_PRIVATE);
    	if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("STATUS", status.name());
	            editor.commit();
	        }
    	}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored under the STATUS key.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Audio376337_PlaylistManager.ACTION_PREFIX.substring(0, 
						Audio376337_PlaylistManager.ACTION_PREFIX.length() - 1), 
				Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(
        				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
        }
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a load or an expand was the last recorded status, read from preferences, not from
	 * a live service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
