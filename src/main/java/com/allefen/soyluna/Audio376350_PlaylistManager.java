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
 * 		An IntentService subclass that loads, expands and saves a Playlist on a background thread.
 * 
 * 		@see	Playlist
 */
public class Audio376350_PlaylistManager extends IntentService
{
	/**
	 * 		Constant - the constantPrefix string for actions and broadcasts of this class:
	 */
	private static final String constantPrefix = "com.allefen.soyluna.Audio376350.PlaylistManager.";
	/**
	 * 		Constant - the name of the SharedPreferences holding the status of this class:
	 */
	private static final String PREFERENCES_NAME = "com.allefen.soyluna.Audio376350.PlaylistManager";
	/**
	 * 		Constant - the actionPrefix string for intents sent to this service:
	 */
	private static final String actionPrefix = constantPrefix + "action.";
	/**
	 * 		Constant - the broadcastPrefix string for broadcasts sent by this service:
	 */
	private static final String broadcastPrefix = constantPrefix + "broadcast.";
	/**
	 * 		Constant - the extraPrefix string for extras of intents and broadcasts:
	 */
	private static final String extraPrefix = "com.allefen.soyluna.PlaylistManager.extra.";
	/**
	 * 		Constant - the LOAD action string for this class:
	 */
	static final String ACTION_LOAD = actionPrefix + "LOAD";
	/**
	 * 		Constant - the SAVE action string for this class:
	 */
	private static final String ACTION_SAVE = actionPrefix + "SAVE";
	/**
	 * 		Constant - the EXPAND action string for this class:
	 */
	private static final String ACTION_EXPAND = actionPrefix + "EXPAND";
	/**
	 * 		Constant - the CANCEL action string for this class:
	 */
	private static final String ACTION_CANCEL = actionPrefix + "CANCEL";

	/**
	 * 		Default maximum age of a loaded Playlist, used when the LOAD action
	 * 		does not pass {@link #EXTRA_MAX_AGE_MILLISECS}.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


	/**
	 * 		Extra containing the filename of a playlist to load or save,
	 * 		also put in broadcasts.
	 */
	private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	/**
	 * 		Extra containing the maximum age of a playlist file.
	 * 		Passed with the LOAD action; zero or less means no limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	/**
	 * 		Extra containing the resource ID of the string-array with the sound files for the playlist.
	 * 		Passed with the EXPAND action.
	 */
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	/**
	 * 		Extra containing the resource ID of the string-array with the sound file titles for the playlist.
	 * 		Passed with the EXPAND action.
	 */
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	/**
	 * 		Extra containing the resource ID of the string-array with the sound file descriptions for the playlist.
	 * 		Passed with the EXPAND action.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	/**
	 * 		Extra containing the resource ID of the string-array with the sound track types for the playlist.
	 * 		Passed with the EXPAND action.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	/**
	 * 		Extra telling whether the expanded playlist is saved to EXTRA_FILENAME.
	 * 		Passed with the EXPAND action.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";


	/**
	 * 		Broadcast that the Playlist was loaded successfully.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
	/**
	 * 		Broadcast that the Playlist was not loaded.
	 * 		Passes the EXTRA_STATUS and EXTRA_FILENAME extras.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	/**
	 * 		Broadcast that the Playlist was saved successfully.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
	/**
	 * 		Broadcast that the Playlist was expanded successfully.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
	/**
	 * 		Broadcast that an error occurred or the work was cancelled
	 * 		while loading, expanding or saving a Playlist.
	 */
	static final String BROADCAST_ERROR = broadcastPrefix + "ERROR";


	/**
	 * 		Extra containing the id of the playlist put in a broadcast.
	 */
	static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
	/**
	 * 		Extra containing the current status of the PlaylistManager when a broadcast was sent.
	 * 		The value is from the
	 * 		{@link PlaylistStatus} enum.
	 */
	private static final String EXTRA_STATUS = extraPrefix + "STATUS";

	/**
	 * 		Store the last loaded or expanded Playlist so it can be saved or expanded.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * 		The loader used for loading or saving a Playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * 		The builder used for expanding a Playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * 		Has this been cancelled?
	 */
	private volatile boolean cancelled;
	/**
	 * 		Status of the PlaylistManager,
	 * 		an enum constant from
	 * 		{@link PlaylistStatus}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * 		A LocalBroadcastManager used to send the broadcasts.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * 		Constructor to set the name of the service.
	 */
	public Audio376350_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio376350_PlaylistManager");
	// End of constructor.
	}


	/**
	 * 		Return an intent for loading the given file with the ACTION_LOAD action
	 * 		and no maximum age.
	 * 
	 * 		@param  context - the current Context.
	 * 		@param  filename - the name of the playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// This is an explicit intent, so it reaches only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio376350_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	// End of createLoadIntent method.
	}

	/**
	 * 		Load a playlist from a file.
	 * 
	 * 		@param  filename - the name of the playlist file.
	 * 		@param  maxAgeMilliseconds - the maximum age of the file; zero or less means no limit.
	 * 
	 * 		@return	the new Playlist, or null if the file could not be loaded,
	 *		        loading was cancelled or the file is older than maxAgeMilliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader == null)
		{
			return(null);
		}

		try
		{
			// The time is taken before loading, so the age is measured from the start of the load.
			long currentTime = System.currentTimeMillis();

			loader.load(this, filename);
			// This path returns null without changing the status, which stays as the caller set
			// it.
			if(loader.isCancelled() || loader.hasFailed())
			{
				return(null);
			}

			// A negative delta means the file's timestamp is later than the start of the load, and
			// it counts as stale unless there is no limit. For example, with the one-day default
			// of 86400000 ms, a file modified 90000000 ms ago is STALE.
			long deltaTime = currentTime - loader.lastModified;
			if(maxAgeMilliseconds <= 0 || (deltaTime >= 0 && deltaTime <= maxAgeMilliseconds))
			{
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return(playlist);
			}
			else
			{
				setStatus(PlaylistStatus.STALE);
				return(null);
			}
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Only an exception path reaches this line, and playlist is still null there.
		return(playlist);
	// End of loadPlaylist method.
	}

	/**
	 * 		Get the status of the PlaylistManager,
	 * 		as stored in the SharedPreferences.
	 * 
	 * 		@param c - the context to use for the SharedPreferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is kept in SharedPreferences so the static queries can read it from any
		// context, not only from this service instance.
		SharedPreferences preferences = c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS"))
		{
			String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusString);
		}

		return(status);
	// End of getStatus method.
	}

	/**
	 * 		Return the prefix String of the actions and broadcasts of this class.
	 */
	public static String getPrefix()
	{
		// This prefix covers actions and broadcasts only. Extras use extraPrefix, which differs,
		// so receivers should use the EXTRA constants rather than build keys from this prefix.
		return constantPrefix;
	// End of getPrefix method.
	}

	/**
	 * 		Set the static currentPlaylist which is used for saving or expanding
	 * 		without needing to reload the Playlist.
	 * 
	 * 		@param playlist - the Playlist to save as the currentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// The field is static, so the playlist outlives this service instance between intents.
		currentPlaylist = playlist;
	// End of setCurrentPlaylist method.
	}

	/**
	 * 		Expand a playlist with the string-array resources for the sound files,
	 * 		<i>titles</i>, <i>descriptions</i> and <i>track types</i>,
	 * 		starting from the files, titles, descriptions and track types
	 * 		of the given playlist.
	 * 
	 * 		@param  oldPlaylist - the Playlist to expand.
	 * 		@param  filesResId - the id of the string-array containing the sound files.
	 * 		@param  titlesResId - the id of the string-array containing the sound file titles.
	 * 		@param  descriptionsResId - the id of the string-array containing the sound file descriptions.
	 * 		@param  trackTypesResId - the id of the string-array containing the sound file track types.
	 * 
	 * 		@return the expanded Playlist, or null if it could not be created.
	 */
	private Playlist expandPlaylist(Playlist oldPlaylist,
											int filesResId,
											int titlesResId,
											int descriptionsResId,
											int trackTypesResId)
	{
		Resources r = getResources();
		if(r == null)
		{
			return(null);
		}

		expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
		if(expander == null)
		{
			return(null);
		}

		// A resource ID extra that is missing reads as 0, which is not a valid resource ID, so
		// getStringArray throws Resources.NotFoundException.
		String[] files = r.getStringArray(filesResId);
		String[] titles = r.getStringArray(titlesResId);
		String[] descriptions = r.getStringArray(descriptionsResId);
		String[] trackTypes = r.getStringArray(trackTypesResId);

		expander.trackFiles = oldPlaylist.trackFiles;
		expander.trackTitles = oldPlaylist.trackTitles;
		expander.trackDescriptions = oldPlaylist.trackDescriptions;
		expander.trackTypes = oldPlaylist.trackTypes;

		Playlist playlist = expander
										.addTracks(files,
												titles,
												descriptions,
												trackTypes)
										.build();

		return(playlist);
	// End of expandPlaylist method.
	}

	/**
	 * 		Save a playlist to a file.
	 * 		Sends {@link #BROADCAST_PLAYLIST_SAVED} if the file is saved,
	 * 		else {@link #BROADCAST_ERROR}.
	 * 
	 * 		@param playlist - the playlist to save.
	 * 		@param filename - the file to save to.
	 * 
	 * 		@see Playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist, gives ERROR_SAVING and an error broadcast
		// instead of an attempt to save.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// This is also set here because the EXPAND path reaches this method without the SAVING
		// status that ACTION_SAVE sets.
		setStatus(PlaylistStatus.SAVING);

		// The same loader field serves for loading and saving, so this replaces any load loader
		// that onStartCommand or onDestroy would cancel.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			// With a category on the intent, a LocalBroadcastManager receiver matches only if its
			// IntentFilter also lists CATEGORY_DEFAULT.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
			return;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	// End of savePlaylist method.
	}

	/**
	 * 		Set the status of the PlaylistManager and store it in the SharedPreferences.
	 * 
	 * 		@param status - the new status, an enum constant from {@link PlaylistStatus}.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is in place before any
				// broadcast that follows it.
				editor.commit();
			}
		}
	// End of setStatus method.
	}

	/**
	 * 		Broadcast that an error occured while loading, expanding or saving a Playlist.
	 * 
	 * 		@param filename - the name of the file, or null.
	 * 		@param playlistId - the id of the playlist, or null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status, so every caller sets the status before calling here.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	// End of broadcastError method.
	}


	/**
	 * 		Return the current Playlist.
	 * 
	 * 		@see #setCurrentPlaylist(Playlist) setCurrentPlaylist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	// End of getCurrentPlaylist method.
	}


	/**
	 * 		Is the PlaylistManager expanding a playlist?
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	// End of isExpanding method.
	}

	/**
	 * 		Is the PlaylistManager loading or expanding a playlist?
	 */
	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as loading, so callers waiting for a load also wait while the playlist
		// is being expanded.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	// End of isLoading method.
	}

	/**
	 * 		Is the PlaylistManager saving or expanding a playlist?
	 */
	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as saving too, because an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	// End of isSaving method.
	}


	/**
	 * 		Get the LocalBroadcastManager as the broadcaster object.
	 * 
	 * 		@see #broadcaster
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	// End of onCreate method.
	}

	/**
	 * 		Cancel a running load or expansion.
	 */
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled here, so a save in progress is not cut off by
		// the service being destroyed.
		if(status != PlaylistStatus.SAVING
		&& loader != null
		&& (loader.isRunning() || loader.isPending()))
		{
			// The state is set directly, without a cancel call on the loader.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	// End of onDestroy method.
	}


	/**
	 * 		Handles the intent, which specifies LOAD, EXPAND or SAVE,
	 * 		and broadcasts the results.
	 * 
	 * 		@see #onStartCommand onStartCommand
	 * 		@see #onDestroy onDestroy
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
		{
			return;
		}
		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent. createLoadIntent passes
			// 0, which means no limit.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

			// The work may have been cancelled by the time we get here.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if(playlist == null)
			{
				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
			else
			{
				if(playlist != null)
				{
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// currentPlaylist is replaced only on a successful load, so a failed or stale
					// load keeps the previous playlist.
					currentPlaylist = playlist;
					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcaster.sendBroadcast(intent);
				}	//	if(playlist != null)
			}	//	if(playlist != null)
			return;
		}	//	if(ACTION_LOAD.equals(action))


		if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// EXPAND works only from a playlist already held in currentPlaylist, either from a
			// successful LOAD or from setCurrentPlaylist.
			Playlist oldPlaylist = currentPlaylist;
			if(oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldId = oldPlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so saveAfter can be true with no file, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename)
										&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldId);
				return;
			}
			else
			{
				playlist = expandPlaylist(oldPlaylist,
													filesResId, titlesResId, descriptionsResId, trackTypesResId);
			}

			// The builder's own cancel flag, set from onStartCommand or onDestroy, is checked
			// after building, since build can finish while a cancel is underway.
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldId);
				return;
			}

			Playlist newPlaylist = playlist;
			if(newPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldId);
				return;
			}	//	if(newPlaylist == null)

			setStatus(PlaylistStatus.EXPANDED);

			AudioService.onPlaylistExpanded(newPlaylist);

			if(newPlaylist != null)
			{
				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The expanded playlist replaces the current one before any save, so a later SAVE
				// writes the expanded version.
				currentPlaylist = newPlaylist;
				newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(newIntent);
			}

			if(saveAfter)
			{
				savePlaylist(newPlaylist, filename);
			}
			return;
		}	//	if(ACTION_EXPAND.equals(action))


		if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}	//	if(ACTION_SAVE.equals(action))


		// The cancellation itself was already done in onStartCommand, so nothing remains to do
		// here.
		if(ACTION_CANCEL.equals(action))
		{
			return;
		}	//	if(ACTION_CANCEL.equals(action))

	// End of onHandleIntent method.
	}

	/**
	 * 		Called when an intent has been received by the Service.
	 * 		The ACTION_CANCEL intent is handled here immediately:
	 * 		running work is cancelled and the service is stopped.
	 * 
	 * 		@see #onDestroy onDestroy
	 * 		@see #onHandleIntent onHandleIntent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, while onHandleIntent runs queued intents one at a time on the
		// worker thread, so a CANCEL sent during a LOAD or EXPAND is acted on here at once instead
		// of waiting its turn. This is why loader, expander, cancelled and status are volatile.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if(expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent returns for it
		// without work.
		return super.onStartCommand(intent, flags, startId);
	// End of onStartCommand method.
	}


	// End of PlaylistManager class.
}
