package com.renlavik.radiopetrecere2016;

final class RemoteInfoCallback implements RemoteInfoTask.Listener
{
  final Radio118756 this$0;
  final AudioItem val$a;

  RemoteInfoCallback(Radio118756 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void onStatsLoaded(ListenerStats stats)
  {
    this$0.showTrackInfo(val$a, stats);
  }

  @Override
  public final void onStatsFailed()
  {
    // The failed uri is kept, so the next query for it is skipped, and the dialog still shows
    // without stats.
    this$0.lastBadHtml = val$a.uri;
    this$0.showTrackInfo(val$a, ListenerStats.empty());
  }
}
