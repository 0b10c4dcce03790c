/*
 * Runnable that shows the track-info dialog for an item with no metadata: artist, album, year and
 * shoutcast are blank, and the title and description come from the item. It removes dialog 3,
 * clears the pending request, then shows dialog 2.
 */
package com.renlavik.radiopetrecere2016;

final class ShowTrackInfoTask implements Runnable {
    final Radio118935 activity;
    final AudioItem trackInfoItem;

    ShowTrackInfoTask(Radio118935 activity, AudioItem item) {
        this.activity = activity;
        this.trackInfoItem = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Radio118935.clearPendingTrackInfo(activity);

        // Here the dialog is prepared before the fields are set, unlike in
        // Radio118935TrackInfoMetadataListener.
        Radio118935.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = trackInfoItem.title;
        activity.trackInfoArtist =
                activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = trackInfoItem.description;
        Radio118935.refreshTrackInfoFields(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
