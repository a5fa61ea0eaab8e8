package com.allefen.soyluna;

/**
 * Routes download results back to owner. Only ERROR_BAD_URL and ERROR_BAD_HTML record the failing url
 * in lastBadHtml; every other failure is ignored.
 */
final class TrackInfoDownloadCallback implements StreamInfoTask.FileLoadCallback {
    final Audio376350 owner;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio376350 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if ((errorCode == StreamInfoTask.ERROR_BAD_URL)
         || (errorCode == StreamInfoTask.ERROR_BAD_HTML))
        {
            owner.lastBadHtml = url;
        }
    }
}
