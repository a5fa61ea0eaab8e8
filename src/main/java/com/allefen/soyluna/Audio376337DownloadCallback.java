package com.allefen.soyluna;

final class Audio376337DownloadCallback implements StreamInfoTask.FileLoadCallback
{
    
    @Override
    public final void onLoaded(StreamInfo info)
    {
        // Hands the loaded info, together with the captured item, back to the owning Audio376337.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // The url is kept only for ERROR_BAD_URL and ERROR_BAD_HTML. All other codes are ignored.
        if(errorCode == StreamInfoTask.ERROR_BAD_URL || errorCode == StreamInfoTask.ERROR_BAD_HTML)
            audio.lastBadHtml = url;
    }

    Audio376337DownloadCallback(Audio376337 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio376337 audio;
    final AudioItem item;
}
