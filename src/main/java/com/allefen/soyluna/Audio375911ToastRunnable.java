/*
 * Failure path on an Audio375911: closes dialog 3 and shows a long toast, leaving the track info
 * fields unchanged.
 */
package com.allefen.soyluna;

import android.widget.Toast;

final class Audio375911ToastRunnable
implements Runnable {
    final Audio375911 audio;

    Audio375911ToastRunnable(Audio375911 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
