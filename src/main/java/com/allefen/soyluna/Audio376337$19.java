package com.allefen.soyluna;

import android.widget.Toast;

final class Audio376337$19 implements Runnable
{
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio376337$19(Audio376337 audio)
    {
        this$0 = audio;
    }

    final Audio376337 this$0;
}
