/*
 * Fills the activity's track-info fields from the item and the received TrackInfo, clears its
 * pending task and item, then removes dialog 3 and shows dialog 2 with the scroll position reset
 * to the top.
 */
package com.allefen.soyluna;

final class Audio376342InfoCallback implements InfoCallback {

		private final Audio376342 activity;
		private final AudioItem item;

		Audio376342InfoCallback(Audio376342 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Shows the track info dialog with the received info, or with
		 * empty fields when there is none.
		 */
		@Override
		public final void onTrackInfoLoaded(TrackInfo info) {
			activity.removeDialog(3);
			activity.pendingTask = null;
			activity.pendingItem = null;
			activity.trackInfoTitle = item.title;
			// A null info leaves artist, album and year as empty strings rather than null.
			if (info != null) {
				activity.trackInfoArtist = info.artist;
				activity.trackInfoAlbum = info.album;
				activity.trackInfoYear = info.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
		
	}
