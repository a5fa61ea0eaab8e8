/*
 * Receives the result of a track info lookup and fills owner's info fields before opening the
 * dialog; infoTask and pendingInfoItem are cleared first, and the scroll position resets to 0.
 */
package com.allefen.soyluna;

/**
 * Replaces dialog 3 with dialog 2. A null trackInfo blanks artist, album and year rather than
 * leaving earlier values. A non-empty tag title replaces item's.
 */
final class TrackInfoLoadedCallback implements InfoCallback {
    final Audio376350 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio376350 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingInfoItem = null;

        // Example: a tag title of null or "" falls back to item.title, while a tag title "Intro"
        // is shown instead.
        owner.trackInfoTitle = ((trackInfo != null) && (trackInfo.title != null) && (trackInfo.title.length() > 0)) ? trackInfo.title : item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast and description never come from trackInfo: the first is always blanked and the
        // description is item's.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
