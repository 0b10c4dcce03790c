package com.renlavik.radiopetrecere2016;

final class LoadFailureRunnable implements Runnable
{
  final Radio118756 this$0;
  final AudioItem val$a;

  LoadFailureRunnable(Radio118756 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // This is the same sequence as the metadata path, but all fetched fields are blank.
    this$0.removeDialog(3);
    this$0.trackInfoLoader = null;
    this$0.trackInfoItem = null;
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
