package com.allefen.soyluna;

final class Audio376337$16 implements MetadataTask2.FileLoadCallback
{
    
    @Override
    public final void onLoaded(StreamInfo trackinfo2)
    {
        // Hands the loaded info, together with the captured item, back to the owning Audio376337.
        this$0.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // The text is kept only for error codes -3 and -1. All other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    Audio376337$16(Audio376337 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    final Audio376337 this$0;
    final AudioItem item;
}
