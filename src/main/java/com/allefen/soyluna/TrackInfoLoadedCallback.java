package com.allefen.soyluna;

/**
 * Replaces dialog 3 with dialog 2. A null trackInfo blanks artist, album and year rather than
 * leaving earlier values. Title and description always come from item.
 */
final class TrackInfoLoadedCallback implements InfoCallback {
    final Audio376350 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio376350 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissFloater();

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        // Runs after every field is set and before showDialog(2).
        owner.premuxDialogStrings();
        owner.showingTrackInfo = true;
        owner.clearFloater();
        owner.showDialog(2);
    }
}
