/*
 * Swaps dialog 3 for dialog 2 like the info callback but with no TrackInfo: artist, album, year
 * and shoutcast are blanked, so only the item's title and description show.
 */
package com.allefen.soyluna;

final class Audio376342ShowInfoRunnable implements Runnable {

		private final Audio376342 activity;
		private final AudioItem item;

		Audio376342ShowInfoRunnable(Audio376342 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.pendingTask = null;
			activity.pendingItem = null;
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
		
	}
