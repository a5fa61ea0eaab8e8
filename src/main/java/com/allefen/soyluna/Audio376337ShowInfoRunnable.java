package com.allefen.soyluna;

final class Audio376337ShowInfoRunnable implements Runnable
{
    
    @Override
    public final void run()
    {
        // This does the same as the null-result path of Audio376337InfoCallback, using only the item's
        // title and description.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio376337ShowInfoRunnable(Audio376337 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio376337 audio;
    final AudioItem item;
}
