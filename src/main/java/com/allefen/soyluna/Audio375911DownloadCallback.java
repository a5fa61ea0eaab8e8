package com.allefen.soyluna;

/**
 * Keeps the returned HTML only for ERROR_BAD_URL and ERROR_BAD_HTML; any other code leaves
 * lastBadHtml unchanged.
 */
final class Audio375911DownloadCallback
implements StreamInfoTask.FileLoadCallback {
    final Audio375911 audio;
    final AudioItem item;

    Audio375911DownloadCallback(Audio375911 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        this.audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == StreamInfoTask.ERROR_BAD_URL || errorCode == StreamInfoTask.ERROR_BAD_HTML) {
            this.audio.lastBadHtml = url;
        }
    }
}
