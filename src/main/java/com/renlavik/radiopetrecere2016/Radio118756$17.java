package com.renlavik.radiopetrecere2016;

final class Radio118756$17 implements Runnable
{
  final Radio118756 this$0;
  final AudioItem val$a;

  Radio118756$17(Radio118756 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // This is the same sequence as the MetadataListener path, but all fetched fields are blank.
    // Here access$5400 runs before the fields are set.
    this$0.removeDialog(3);
    Radio118756.access$5200(this$0);
    Radio118756.access$5400(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Radio118756.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
