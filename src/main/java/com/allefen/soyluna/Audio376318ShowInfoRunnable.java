/*
 * Runnable that, on an Audio376318, closes dialog 3, clears the pending task and item, and opens
 * dialog 2 with only the item's title and description filled in.
 */
package com.allefen.soyluna;

final class Audio376318ShowInfoRunnable
implements Runnable {
    final Audio376318 audio;
    final AudioItem item;

    Audio376318ShowInfoRunnable(Audio376318 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the null-info case of the metadata listener.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for the newly shown track.
        this.audio.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
