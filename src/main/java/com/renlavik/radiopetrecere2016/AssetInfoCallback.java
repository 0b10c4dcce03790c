/*
 * Answers a TrackInfoTask for one AudioItem of Radio118756: it clears the pending load, copies the
 * tags into the activity's track-info fields and shows dialog 2 in place of dialog 3.
 */
package com.renlavik.radiopetrecere2016;

final class AssetInfoCallback implements TrackInfoTask.Listener
{
  final Radio118756 this$0;
  final AudioItem val$a;

  AssetInfoCallback(Radio118756 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void onTrackInfoLoaded(String title, String album, String artist, String year)
  {
    this$0.removeDialog(3);
    this$0.trackInfoLoader = null;
    this$0.trackInfoItem = null;
    // The title is the item's own; the loaded title is ignored.
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = artist;
    this$0.trackInfoAlbum = album;
    this$0.trackInfoYear = year;
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  @Override
  public final void onTrackInfoFailed()
  {
    // A failure takes the same path with blank tags.
    onTrackInfoLoaded(null, "", "", "");
  }
}
