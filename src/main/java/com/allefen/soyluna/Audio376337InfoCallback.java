/*
 * When a track's tags have loaded, clears the pending info request on the Audio376337 screen,
 * copies the item's title and description and the tags into its track-info fields, and swaps
 * dialog 3 for dialog 2.
 */
package com.allefen.soyluna;

final class Audio376337InfoCallback implements com.allefen.soyluna.InfoCallback
{
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio376337InfoCallback(Audio376337 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio376337 audio;
    final AudioItem item;
}
