package com.allefen.soyluna;

/**
 * Keeps the returned HTML only for ERROR_BAD_URL and ERROR_BAD_HTML; any other code leaves
 * lastBadHtml unchanged.
 */
final class Audio376318DownloadCallback
implements StreamInfoTask.FileLoadCallback {
    final Audio376318 audio;
    final AudioItem item;

    Audio376318DownloadCallback(Audio376318 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        this.audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == StreamInfoTask.ERROR_BAD_URL || errorCode == StreamInfoTask.ERROR_BAD_HTML) {
            this.audio.lastBadHtml = html;
        }
    }
}
