package com.renlavik.radiopetrecere2016;

final class Radio118756$15 implements RemoteInfoTask.DownloadListener
{
  final Radio118756 this$0;
  final AudioItem val$a;

  Radio118756$15(Radio118756 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void onStats(ListenerStats stats)
  {
    Radio118756.access$3100(this$0, val$a, stats);
  }

  @Override
  public final void onResult(String html, int code)
  {
    // Only codes -3 and -1 store the html. Any other code keeps the previous lastBadHtml.
    if ((code == -3) || (code == -1))
      this$0.lastBadHtml = html;
  }
}
