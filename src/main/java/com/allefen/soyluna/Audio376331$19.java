package com.allefen.soyluna;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio376331$19 implements Runnable {
	final Audio376331 activity;

  	Audio376331$19( Audio376331 inPlay ) {
		activity = inPlay;
	}
	
	@Override
	public final void run() {
		activity.removeDialog( 3 );

		// The track fields are left unchanged.
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
