/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.allefen.soyluna;

import android.widget.Toast;

final class Audio376342ToastRunnable implements Runnable {
		private final Audio376342 activity;

		Audio376342ToastRunnable(Audio376342 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();
		}
		
	}
