/*
 * Closes the activity's progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.allefen.soyluna;

import android.widget.Toast;

final class Audio376331ToastRunnable implements Runnable {
	final Audio376331 activity;

  	Audio376331ToastRunnable( Audio376331 inActivity ) {
		activity = inActivity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog( Audio376331.DIALOG_PROGRESS );

		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
