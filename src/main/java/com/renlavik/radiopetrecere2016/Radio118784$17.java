/*
 * Runnable that shows dialog 2 for one item without metadata, after removing dialog 3. Artist,
 * album, year and Shoutcast text are blanked, and only the title and description are filled from
 * the item.
 */
package com.renlavik.radiopetrecere2016;

final class Radio118784$17 implements Runnable {
    final Radio118784 activity;
    final AudioItem item;

    Radio118784$17(Radio118784 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();

        // Unlike the metadata callback, this refreshes the state before the new text is set and
        // before showingTrackInfo becomes true.
        activity.refreshTrackInfoState();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
