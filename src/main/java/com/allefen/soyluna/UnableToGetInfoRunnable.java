/*
 * Run when track details cannot be fetched: it closes dialog 3 and shows a long toast with the
 * failure message.
 */
package com.allefen.soyluna;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio376350 owner;

    UnableToGetInfoRunnable(Audio376350 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
