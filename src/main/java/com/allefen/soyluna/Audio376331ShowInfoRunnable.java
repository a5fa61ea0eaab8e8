/*
 * Runnable that, on an Audio376331, closes DIALOG_PROGRESS, clears pendingTask and pendingItem,
 * fills the track fields and opens DIALOG_TRACK_INFO; unlike Audio376331InfoCallback, it never
 * takes the title from metadata.
 */
package com.allefen.soyluna;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio376331ShowInfoRunnable implements Runnable {
  	final Audio376331 activity;
  	final AudioItem item;

	Audio376331ShowInfoRunnable( Audio376331 inActivity, AudioItem inAudioItem ) {
		activity = inActivity;
		item = inAudioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog( Audio376331.DIALOG_PROGRESS );
		 
		 activity.pendingTask = null;
		 activity.pendingItem = null;
		 
		 activity.trackTitle = item.title;
		 activity.trackArtist = "";
		 activity.trackAlbum = "";
		 activity.trackYear = "";
		 activity.trackShoutcast = "";
		 activity.trackDescription = item.description;	
		 
		 // The scroll restarts at 0, and showingTrackInfo is set before the dialog opens.
		 activity.trackInfoScrollY = 0;
		 activity.showingTrackInfo = true;
		 activity.showDialog( Audio376331.DIALOG_TRACK_INFO );
	}
}
