/*
 * Failure path on an Audio376337: closes dialog 3 and shows a long toast, leaving the track info
 * fields unchanged.
 */
package com.allefen.soyluna;

import android.widget.Toast;

final class Audio376337ToastRunnable implements Runnable
{
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio376337ToastRunnable(Audio376337 audio)
    {
        this.audio = audio;
    }

    final Audio376337 audio;
}
