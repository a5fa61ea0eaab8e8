package com.allefen.soyluna;

final class Audio375911$17
implements MetadataListener {
    final Audio375911 audio;
    final AudioItem item;

    Audio375911$17(Audio375911 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // A null trackInfo blanks artist, album and year. Title and description always come from
        // the item, and the Shoutcast field is always cleared.
        this.audio.removeDialog(3);
        Audio375911.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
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
        Audio375911.access$5100(this.audio);
        // The flag is set before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        Audio375911.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
