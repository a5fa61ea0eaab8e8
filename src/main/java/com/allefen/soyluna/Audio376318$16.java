package com.allefen.soyluna;

/**
 * Keeps the returned HTML only for error codes -3 and -1; any other code leaves lastBadHtml
 * unchanged.
 */
final class Audio376318$16
implements MetadataTask2.FileLoadCallback {
    final Audio376318 audio;
    final AudioItem item;

    Audio376318$16(Audio376318 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        this.audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
