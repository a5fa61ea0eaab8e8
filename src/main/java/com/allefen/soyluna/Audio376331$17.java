package com.allefen.soyluna;

/**
 * Fills the track info fields from metadata, with empty strings when no metadata arrived.
 */
final class Audio376331$17 implements MetadataListener {
  	final Audio376331 activity;
  	final AudioItem item;

	Audio376331$17( Audio376331 inPlay, AudioItem inAudioItem ) {
		activity = inPlay;
		item = inAudioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo inInfo ) {
		// Dialog 3 is removed before anything else, and dialog 2 is shown last.
		activity.removeDialog( 3 );
		
		activity.clearTrackInfo();
		
		activity.trackTitle = item.title;
		if( inInfo != null ) {
			activity.trackArtist = inInfo.artist;
			activity.trackAlbum = inInfo.album;
			activity.trackYear = inInfo.year;
		} else {
			// Empty strings keep values from the previous track from showing.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;	

		activity.setTrackInfoFrame();
		// The flag is set before the visibility toggle. In Audio376331$18 the toggle comes before
		// the flag.
		activity.showingTrackInfo = true;
		activity.toggleTrackInfoFrameVisibility();

		activity.showDialog( 2 );
	}
}
