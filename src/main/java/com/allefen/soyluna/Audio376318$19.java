package com.allefen.soyluna;

import android.widget.Toast;

final class Audio376318$19
implements Runnable {
    final Audio376318 audio;

    Audio376318$19(Audio376318 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Toast duration 1 is Toast.LENGTH_LONG.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
