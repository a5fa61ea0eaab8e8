/*
 * Handles the result of a track-info lookup for one AudioItem. It clears the activity's pending
 * task and item, fills the display fields from the item and the result, and replaces dialog 3 with
 * dialog 2.
 */
package com.allefen.soyluna;

final class Audio376318InfoCallback
implements InfoCallback {
    final Audio376318 audio;
    final AudioItem item;

    Audio376318InfoCallback(Audio376318 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // When there is no result, empty strings stand in for artist, album and year, and the
        // dialog still shows the item's title and description.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
