package com.allefen.soyluna;

/**
 * Callback that shows the stream info for one track.
 */
final class Audio376331$16 implements MetadataTask2.FileLoadCallback {
  	final Audio376331 activity;
  	final AudioItem item;

	Audio376331$16( Audio376331 inPlay, AudioItem inAudioItem ) {
		activity = inPlay;
		item = inAudioItem;
	}
	
	@Override
	public final void onLoaded( StreamInfo inInfo ) {
		activity.showTrackInfo( item, inInfo );
	}
	
	@Override
	public final void onError( String inTitle, int inCode ) {
		// Only codes -3 and -1 store the title in lastBadHtml; every other code is ignored.
		switch ( inCode ) {
		case -3:
		case -1:
			activity.lastBadHtml = inTitle;
			break;

		default:
		}
	}
}
