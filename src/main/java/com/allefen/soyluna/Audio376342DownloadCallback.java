package com.allefen.soyluna;

final class Audio376342DownloadCallback implements StreamInfoTask.FileLoadCallback {
		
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
			// Only ERROR_BAD_URL and ERROR_BAD_HTML record the pathname in lastUrl; all other codes are ignored.
			switch (errorCode) {
			case StreamInfoTask.ERROR_BAD_URL:
			case StreamInfoTask.ERROR_BAD_HTML:
				activity.lastUrl = pathname;
				break;
			default:
				// ignore
				break;
			}
		}
		
	}
