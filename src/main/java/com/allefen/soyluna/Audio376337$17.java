package com.allefen.soyluna;

final class Audio376337$17 implements com.allefen.soyluna.InfoCallback
{
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings. Title and description
        // always come from the item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio376337$17(Audio376337 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    final Audio376337 this$0;
    final AudioItem item;
}
