/*
 * Answers a TrackInfoTask for one AudioItem of Radio119123: it drops the pending task and item,
 * copies the loaded tags into the activity's track-info fields and shows dialog 2 in place of
 * dialog 3.
 */
package com.renlavik.radiopetrecere2016;

final class TrackInfoCallback implements TrackInfoTask.Listener {
    final Radio119123 owner;
    final AudioItem item;

    TrackInfoCallback(Radio119123 radio119123, AudioItem item) {
        owner = radio119123;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(String title, String album, String artist, String year) {
        // removeDialog, unlike dismiss, drops the managed dialog, so it is created afresh if shown
        // again.
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    @Override
    public final void onTrackInfoFailed() {
        // With no track info, artist, album and year are blanked, so stale values from an earlier
        // item are not shown.
        onTrackInfoLoaded(null, "", "", "");
    }
}
