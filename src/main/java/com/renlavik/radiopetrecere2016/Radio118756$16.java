package com.renlavik.radiopetrecere2016;

final class Radio118756$16 implements MetadataListener
{
  final Radio118756 this$0;
  final AudioItem val$a;

  Radio118756$16(Radio118756 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    this$0.removeDialog(3);
    Radio118756.access$5200(this$0);
    this$0.trackInfoTitle = val$a.title;
    // With no info, the fields are blanked so values from an earlier track are not shown.
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Radio118756.access$5000(this$0);
    // This is set before showDialog so the dialog sees the flag already on.
    this$0.showingTrackInfo = true;
    Radio118756.access$5400(this$0);
    this$0.showDialog(2);
  }
}
