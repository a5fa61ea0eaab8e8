/*
 * Receives loaded track info for one audio item and fills the activity's track fields for display.
 * It closes the progress dialog and clears the pending task and item. Title falls back to the
 * item's title, and with no info the other fields are emptied before the track info dialog opens.
 */
package com.allefen.soyluna;

final class Audio376331InfoCallback implements InfoCallback {
  	final Audio376331 activity;
  	final AudioItem item;

	Audio376331InfoCallback( Audio376331 inActivity, AudioItem inAudioItem ) {
		activity = inActivity;
		item = inAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded( TrackInfo inInfo ) {
		activity.removeDialog( Audio376331.DIALOG_PROGRESS );
		
		activity.pendingTask = null;
		activity.pendingItem = null;
		
		// An empty or missing title from the loaded info falls back to the item's own title.
		activity.trackTitle = ( inInfo != null && inInfo.title != null && inInfo.title.length() > 0 ) ? inInfo.title : item.title;
		if( inInfo != null ) {
			activity.trackArtist = inInfo.artist;
			activity.trackAlbum = inInfo.album;
			activity.trackYear = inInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;	

		// Resets scrolling so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog( Audio376331.DIALOG_TRACK_INFO );
	}
}
