/*
 * Forwards the result of a cover fetch for one captured audio item back to the Radio118758
 * instance: a resolved track goes with the item to access$3100, and a failure with code -3 or -1
 * keeps the returned string in lastBadHtml.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118758$15 implements CoverFetchTask.DownloadListener
{
    final Radio118758 this$0;
    final AudioItem val$item;

    Radio118758$15(Radio118758 arg1, AudioItem audioitem)
    {
        this$0 = arg1;
        val$item = audioitem;
    }

    @Override
    public final void onTrackResolved(ListenerStats listenerstats)
    {
        Radio118758.access$3100(this$0, val$item, listenerstats);
    }

    @Override
    public final void onLoadFailed(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
