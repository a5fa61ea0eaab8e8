package com.allefen.soyluna;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio376331$18 implements Runnable {
  	final Audio376331 activity;
  	final AudioItem item;

	Audio376331$18( Audio376331 inPlay, AudioItem inAudioItem ) {
		activity = inPlay;
		item = inAudioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog( 3 );
		 
		 activity.pendingTask = null;
		 activity.pendingItem = null;
		 
		 activity.trackTitle = item.title;
		 activity.trackArtist = "";
		 activity.trackAlbum = "";
		 activity.trackYear = "";
		 activity.trackShoutcast = "";
		 activity.trackDescription = item.description;	
		 
		 activity.trackInfoScrollY = 0;
		 activity.showingTrackInfo = true;
		 activity.showDialog( 2 );
	}
}
