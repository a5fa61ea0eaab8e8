/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * intent action in onHandleIntent. Each step records its progress as a PlaylistStatus, both in the
 * status field and in private shared preferences, so static helpers such as getStatus and
 * isLoading can read it from any context without a service instance. Results go out as local
 * broadcasts carrying file name, playlist id or status extras. A loaded or expanded playlist
 * becomes the static current playlist that a later EXPAND or SAVE works on. A CANCEL intent is
 * caught in onStartCommand, which flags the running loader and builder.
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

public class Audio376318_PlaylistManager extends IntentService {
  	/**
  	 * Loader in use for the current load or save; written on the worker and read from
  	 * onStartCommand and onDestroy, hence volatile.
  	 */
  	private volatile Playlist.PlaylistLoader				store;
  	/**
  	 * Builder for the current expansion, kept so a cancel request can reach it from another
  	 * thread.
  	 */
  	private volatile Playlist.PlaylistBuilder				expander;
  	/**
  	 * Set by a CANCEL intent in onStartCommand and checked by the worker between steps.
  	 */
  	private volatile boolean								cancelled;
  	/**
  	 * Last status set, echoed in error and not-loaded broadcasts; setStatus also persists it.
  	 */
  	private volatile PlaylistStatus							status = PlaylistStatus.UNKNOWN;
  	/**
  	 * Static so it outlives this service instance and can be shared with callers through
  	 * getCurrentPlaylist.
  	 */
  	private static Playlist									currentPlaylist;

	/**
	 * Obtained in onCreate, so broadcasts must not be sent before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio376318_PlaylistManager() {
		super( "Audio376318_PlaylistManager" );

	}

  	static Intent createLoadIntent( Context context, String fileName ) { 		
  		// The explicit component targets this service directly, and onHandleIntent selects the
  		// LOAD branch by this action string.
  		Intent i = new Intent( "com.allefen.soyluna.Audio376318.PlaylistManager.action.LOAD", null, context, Audio376318_PlaylistManager.class  );
  		i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.FILENAME", fileName );
  		// A max age of 0 disables the age check in loadPlaylist; without this extra onHandleIntent
  		// falls back to one day.
  		i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );		// will load if exists no matter how old
  		
  		return i;
  	}

	/**
	 * Returns null on cancel, failure, stale age or I/O error, with status left as STALE,
	 * NOT_FOUND or ERROR_LOADING where applicable; the caller tells these apart through status and
	 * the loader.
	 */
	private	Playlist loadPlaylist( String inFileName, long maxAge ) {
		Playlist				pl = null;
		
  	
		store = new Playlist.PlaylistLoader();
		if ( store == null )
			return pl;

		try {
			// Taken before loading so that the age is measured from when the request began.
			long currentTime = System.currentTimeMillis();
			
			store.load( this, inFileName );
			if ( store.isCancelled() || store.hasFailed() )
				return pl;

			// Example: with maxAge 86400000 and a file modified two days earlier, the age is
			// 172800000, which exceeds the limit, so the status becomes STALE; a negative age,
			// from a timestamp ahead of the clock, is rejected too.
			long playlistAge = currentTime - store.lastModified;
			if ( maxAge > 0 && ( playlistAge < 0 || playlistAge > maxAge ) ) {
				// don't load a playlist the age of which falls outside the max acceptable playlist age	
				setStatus( PlaylistStatus.STALE );
				return pl = null;
			}

			pl = store.read( this );
			setStatus( PlaylistStatus.FRESH );
			// AudioService is told before the LOADED broadcast goes out from onHandleIntent.
			AudioService.onPlaylistLoaded( pl );
		} catch ( FileNotFoundException e ) {
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}

		return pl;
	}

	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus			result = PlaylistStatus.UNKNOWN;

		// The preference file and key are the ones setStatus writes to, so this reads the worker's
		// last persisted status.
		SharedPreferences p = context.getSharedPreferences( "com.allefen.soyluna.Audio376318.PlaylistManager", MODE_PRIVATE );
		if ( p != null )
			if ( p.contains( "STATUS" ) )
				result = PlaylistStatus.valueOf( p.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
				
		return result;
	}
	
	public static String getPrefix() {
		return "com.allefen.soyluna.Audio376318.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist inPlaylist ) {
		currentPlaylist = inPlaylist;
	}
	
	private void savePlaylist( Playlist inPlaylist, String inFileName ) {
		// Null or empty input is reported as ERROR_SAVING in an ERROR broadcast with no playlist
		// id.
		if ( inPlaylist == null || inFileName == null || "".equals( inFileName ) ) {
			// bad parameters: just report an error
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( inFileName, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		try {
			store = new Playlist.PlaylistLoader( inPlaylist );
			if ( store == null )
				return;
			store.save( this, inFileName );
			
			// SAVED is set only after save returns without an IOException.
			setStatus( PlaylistStatus.SAVED );

			// playlist saved
			Intent i = new Intent();
			i.setAction( "com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			i.addCategory( Intent.CATEGORY_DEFAULT );
			i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.FILENAME", inFileName );
			broadcastManager.sendBroadcast( i );
		} catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( inFileName, null );
		}
	}
	
    private void setStatus( PlaylistStatus inStatus ) {
    	status = inStatus;
		// The write is committed synchronously, so a status read right after this call already
		// sees the new value.
		SharedPreferences	p = getSharedPreferences( "com.allefen.soyluna.Audio376318.PlaylistManager", MODE_PRIVATE );
		
		if ( p != null ) {
			SharedPreferences.Editor e = p.edit();
			
	  		if ( e != null ) {
	  			e.putString( "STATUS", inStatus.name() );
	  			e.commit();	
			}
		}
    }

	private void broadcastError( String fileName, String playlistID ) {
		Intent i = new Intent();
		i.setAction( "com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.ERROR" );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries the status set just before the call, so receivers learn which step failed.
		i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.STATUS", status.name() );
		if ( fileName != null )
			i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.FILENAME", fileName );
		if ( playlistID != null )
			i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.PLAYLIST_ID", playlistID );
		
		broadcastManager.sendBroadcast( i );
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus			result = getStatus( context );
		
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus			result = getStatus( context );
		
		// EXPANDING counts here too, since an expansion can end with a save.
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance( this );
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone; only a pending or running load is marked
    	// cancelled when the service is torn down.
    	if ( status != PlaylistStatus.SAVING &&
    		 store != null &&
    		 ( store.isPending() || store.isRunning() ) )
    		store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	
    	if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
    		expander.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent == null )
			return;
		
        final String action = intent.getAction();
        
        if ( "com.allefen.soyluna.Audio376318.PlaylistManager.action.LOAD".equals( action ) ) {
        	// loading
        	setStatus( PlaylistStatus.LOADING );
        	
        	final String fileName = intent.getStringExtra( "com.allefen.soyluna.PlaylistManager.extra.FILENAME" );
        	// Callers that omit the age extra get a one-day limit; createLoadIntent sends 0 to
        	// skip it.
        	long maxAge = intent.getLongExtra( "com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
        	
   			if ( fileName == null || "".equals( fileName ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( fileName, null );					
   				return;
   			}

   			Playlist playlist = loadPlaylist( fileName, maxAge );	
   			
   			// The cancel check runs before the null check, so a cancelled load reports
   			// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
   			if ( cancelled ||
   				 ( store != null && store.isCancelled() ) ||
   				 ( expander != null && expander.isCancelled() ) ) {
   				setStatus( PlaylistStatus.CANCELLED_LOADING );
   				broadcastError( fileName, null );
   				return;
   			}

   			if ( playlist == null ) {
				// playlist not loaded
				Intent i = new Intent();
				i.setAction( "com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
				i.addCategory( Intent.CATEGORY_DEFAULT );
				// The status tells receivers why no playlist came back, such as STALE or
				// NOT_FOUND.
				i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.STATUS", status.name() );
				i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.FILENAME", fileName );
				broadcastManager.sendBroadcast( i );
	        	
				return;
        	}

   			if ( playlist != null ) {
				// playlist loaded
				Intent i = new Intent();
				i.setAction( "com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_LOADED" );
				i.addCategory( Intent.CATEGORY_DEFAULT );
				// Assigned before the broadcast so that receivers calling getCurrentPlaylist
				// already see the new playlist.
				currentPlaylist = playlist;
				i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.FILENAME", fileName );
				i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
				broadcastManager.sendBroadcast( i );
   			}	// play list not null	
   			
        } else if ( "com.allefen.soyluna.Audio376318.PlaylistManager.action.EXPAND".equals( action ) ) {
        	// expanding
        	setStatus( PlaylistStatus.EXPANDING );
        	Playlist workingPlaylist = currentPlaylist;
        	// The id is captured before expanding so that error broadcasts can name the playlist
        	// even when no final playlist results.
        	final String playlistID = workingPlaylist == null ? "" : workingPlaylist.id;
       	
        	 if ( workingPlaylist == null ) {
        		 setStatus( PlaylistStatus.ERROR_EXPANDING );
        		 broadcastError( null, null );
        		 return;
        	 } // current playlist not found

        	 // load the resources
        	 final int fileNamesResID = intent.getIntExtra( "com.allefen.soyluna.PlaylistManager.extra.FILES_RES_ID", 0 );
        	 final int titlesResID = intent.getIntExtra( "com.allefen.soyluna.PlaylistManager.extra.TITLES_RES_ID", 0 );
        	 final int descriptionsResID = intent.getIntExtra( "com.allefen.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
        	 final int trackTypesResID = intent.getIntExtra( "com.allefen.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
        	 final String fileName = intent.getStringExtra( "com.allefen.soyluna.PlaylistManager.extra.FILENAME" );
        	 // Saving needs both the flag and a non-empty file name; savePlaylist still rejects a
        	 // null name with ERROR_SAVING.
        	 boolean savePlaylist = ( !"".equals( fileName ) ) && intent.getBooleanExtra( "com.allefen.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
        	 
        	 Playlist finalPlaylist = null;
        	 
        	 if ( cancelled ) {
        		 setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        		 broadcastError( null, workingPlaylist.id );
        		 return;
        	 } else if ( workingPlaylist != null ) {
        		 Resources res = getResources();
        		 if ( res != null ) {
        			 // The builder starts from the current playlist's id and name and copies its
        			 // metadata before adding tracks from the four string-array resources.
        			 expander = new Playlist.PlaylistBuilder( workingPlaylist.id, workingPlaylist.name );
        			 if ( expander != null ) {
            			 String[] fileNames = res.getStringArray( fileNamesResID );
            			 String[] titles = res.getStringArray( titlesResID );
            			 String[] descriptions = res.getStringArray( descriptionsResID );
            			 String[] trackTypes = res.getStringArray( trackTypesResID );
            			 
            			 expander.description = workingPlaylist.description;
            			 expander.author = workingPlaylist.author;
            			 expander.artwork = workingPlaylist.artwork;
            			 expander.language = workingPlaylist.language;
            			 // The four arrays are passed side by side; the builder's build result
            			 // becomes the expanded playlist.
            			 finalPlaylist = expander.addTracks( fileNames, titles, descriptions, trackTypes ).build();
        			 }
        		 }
        	 }
        	 
   			// A cancel during addTracks or build takes priority over the null-result error.
   			if ( expander != null && expander.isCancelled() ) {
   				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
   				broadcastError( null, playlistID );
 
   				return;
   			}
   			
   			if ( finalPlaylist == null ) {
   				// some error occurred while expanding the playlist
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistID );
				
				return;
   			}
  	
   			setStatus( PlaylistStatus.EXPANDED );
   			// AudioService receives the expanded playlist; currentPlaylist becomes it just below.
   			AudioService.onPlaylistExpanded( finalPlaylist );
   			
   			if ( finalPlaylist != null ) {
   				// notify subscribers that playlist was expanded
   				Intent i = new Intent();
   				i.setAction( "com.allefen.soyluna.Audio376318.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
   				i.addCategory( Intent.CATEGORY_DEFAULT );			
   				// Set before the broadcast so that receivers see the expanded playlist as current.
   				currentPlaylist = finalPlaylist;
   				i.putExtra( "com.allefen.soyluna.PlaylistManager.extra.PLAYLIST_ID", finalPlaylist.id );
   				broadcastManager.sendBroadcast( i );
   			}	
   			
   			// save playlist?
   			if ( savePlaylist )
   				savePlaylist( finalPlaylist, fileName );
   	        
    
        } else if ( "com.allefen.soyluna.Audio376318.PlaylistManager.action.SAVE".equals( action ) ) {
        	// saving
        	setStatus( PlaylistStatus.SAVING );
        	// save current playlist
        	savePlaylist( currentPlaylist, intent.getStringExtra( "com.allefen.soyluna.PlaylistManager.extra.FILENAME" ) );
        	
        } else if ( "com.allefen.soyluna.Audio376318.PlaylistManager.action.CANCEL".equals( action ) ) {
        	
        } 
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
    	// onStartCommand runs on the main thread while the worker may still be busy, so cancelling
    	// here reaches a task in progress; the queued CANCEL intent then does nothing in
    	// onHandleIntent.
    	if ( intent != null && "com.allefen.soyluna.Audio376318.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
    		cancelled = true;
    		if ( store != null )
    			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

    		if ( expander != null )
    			expander.cancel();

    		// Stops the service, and onDestroy then cancels anything still pending or running.
    		stopSelf();
    	}
    	
    	return super.onStartCommand( intent, flags, startId );
    }
}
