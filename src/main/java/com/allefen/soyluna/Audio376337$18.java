package com.allefen.soyluna;

final class Audio376337$18 implements Runnable
{
    
    @Override
    public final void run()
    {
        // This does the same as the null-result path of Audio376337$17, using only the item's
        // title and description.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio376337$18(Audio376337 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    final Audio376337 this$0;
    final AudioItem item;
}
