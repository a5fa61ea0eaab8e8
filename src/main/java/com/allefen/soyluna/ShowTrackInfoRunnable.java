/*
 * Run to show track details without tag data: it closes dialog 3, clears owner's pending info
 * request, fills the info fields from item with artist, album, year and shoutcast blank, and opens
 * dialog 2.
 */
package com.allefen.soyluna;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio376350 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio376350 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
