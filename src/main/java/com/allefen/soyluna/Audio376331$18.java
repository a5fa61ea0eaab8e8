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
		 
		 activity.clearTrackInfo();
		 // The toggle runs before showingTrackInfo is set, the reverse of the order in
		 // Audio376331$17.
		 activity.toggleTrackInfoFrameVisibility();
		 
		 activity.trackTitle = item.title;
		 activity.trackArtist = "";
		 activity.trackAlbum = "";
		 activity.trackYear = "";
		 activity.trackShoutcast = "";
		 activity.trackDescription = item.description;	
		 
		 activity.setTrackInfoFrame();
		 activity.showingTrackInfo = true;
		 activity.showDialog( 2 );
	}
}
