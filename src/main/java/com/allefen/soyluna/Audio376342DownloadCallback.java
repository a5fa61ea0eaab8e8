package com.allefen.soyluna;

final class Audio376342DownloadCallback implements MetadataTask2.FileLoadCallback {
		
		private final Audio376342 activity;
		private final AudioItem item;
		
		Audio376342DownloadCallback(Audio376342 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Passes the loaded track info for the item to the activity.
		 */
		@Override
		public final void onLoaded(StreamInfo info) {
			activity.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String pathname, int errorCode) {
			// Only codes -3 and -1 record the pathname in lastUrl; all other codes are ignored.
			switch (errorCode) {
			case -3:
			case -1:
				activity.lastUrl = pathname;
				break;
			default:
				// ignore
				break;
			}
		}
		
	}
