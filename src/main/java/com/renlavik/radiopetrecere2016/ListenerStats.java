package com.renlavik.radiopetrecere2016;

/**
 * A Shoutcast server's status page (7.html): "current,status,peak,max,unique,bitrate,song".
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    /** 1 while the source is on air, 0 when it is not. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    /** Stands for stats that could not be had; compared by reference. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * Example: "<html><body>2,1,5,100,1,128,Artist - Song</body></html>" gives 2 listeners (1
     * unique), on air, peak 5, max 100, 128 kbps and the song "Artist - Song", which may hold
     * commas. Throws IllegalArgumentException for a page of another form.
     */
    public static ListenerStats fromHtml(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            throw new IllegalArgumentException("Not a status page: " + html);
        }
        ListenerStats stats = new ListenerStats();
        stats.currentListeners = Integer.parseInt(fields[0].trim());
        stats.online = Integer.parseInt(fields[1].trim());
        stats.peakListeners = Integer.parseInt(fields[2].trim());
        stats.maxListeners = Integer.parseInt(fields[3].trim());
        stats.uniqueListeners = Integer.parseInt(fields[4].trim());
        stats.bitrate = Integer.parseInt(fields[5].trim());
        stats.streamTitle = (fields.length > 6 ? fields[6].trim() : "");
        return stats;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
