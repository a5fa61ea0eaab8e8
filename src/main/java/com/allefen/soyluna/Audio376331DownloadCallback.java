package com.allefen.soyluna;

/**
 * Callback that shows the stream info for one track.
 */
final class Audio376331DownloadCallback implements StreamInfoTask.FileLoadCallback {
  	final Audio376331 activity;
  	final AudioItem item;

	Audio376331DownloadCallback( Audio376331 inActivity, AudioItem inAudioItem ) {
		activity = inActivity;
		item = inAudioItem;
	}
	
	@Override
	public final void onLoaded( StreamInfo inInfo ) {
		activity.showTrackInfo( item, inInfo );
	}
	
	@Override
	public final void onError( String inTitle, int inCode ) {
		// Only ERROR_BAD_URL and ERROR_BAD_HTML store the title in lastBadHtml; every other code is ignored.
		switch ( inCode ) {
		case StreamInfoTask.ERROR_BAD_URL:
		case StreamInfoTask.ERROR_BAD_HTML:
			activity.lastBadHtml = inTitle;
			break;

		default:
		}
	}
}
