package com.allefen.soyluna;

/**
 * Routes download results back to owner. Only error codes -3 and -1 record the failing url in
 * lastBadHtml; every other failure is ignored.
 */
final class TrackInfoDownloadCallback implements MetadataTask2.FileLoadCallback {
    final Audio376350 owner;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio376350 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo embeddedTrackInfo) {
        owner.showTrackInfo(item, embeddedTrackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if ((errorCode == -3)
         || (errorCode == -1))
        {
            owner.lastBadHtml = url;
        }
    }
}
