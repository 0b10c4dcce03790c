package com.renlavik.radiopetrecere2016;

final class Radio119123RemoteInfoCallback implements RemoteInfoTask.Listener {
    final Radio119123 owner;
    final AudioItem item;

    Radio119123RemoteInfoCallback(Radio119123 radio119123, AudioItem item) {
        owner = radio119123;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        this.owner.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onStatsFailed() {
        // The failed uri is stored, so the next query for it is skipped; the dialog still shows.
        this.owner.lastBadHtml = item.uri;
        this.owner.showTrackInfo(item, ListenerStats.empty());
    }
}
