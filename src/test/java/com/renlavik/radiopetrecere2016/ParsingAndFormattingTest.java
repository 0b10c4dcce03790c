/*
 * Plain JUnit checks, with no Android runtime, of three small conversions. ListenerStats splits a
 * comma-separated status body into numbers and a title, RemoteInfoTask derives the status page
 * address from a stream address, and TimeFormatter turns a position in milliseconds into clock
 * text.
 */
package com.renlavik.radiopetrecere2016;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The Shoutcast status page that the remote track-info task reads, and the time the controls show. */
public class ParsingAndFormattingTest {

    @Test
    public void parsesEveryFieldAndASongWithCommas() throws Exception {
        // The six numeric fields come first, in a fixed order. Everything after the sixth comma is
        // the title, so the comma inside "Band, The" stays part of it.
        ListenerStats stats = ListenerStats.fromHtml("<html><body>2,1,5,100,1,128,Band, The - Song</body></html>");
        assertEquals(2, stats.currentListeners);
        assertEquals(1, stats.online);
        assertEquals(5, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(1, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Band, The - Song", stats.getStreamTitle());
        // A body with only the six numbers and no html wrapper still parses, and its title is the
        // empty string.
        assertEquals("", ListenerStats.fromHtml("0,0,0,10,0,64").getStreamTitle());
        // Only the path changes: /stream becomes /7.html on the same host and port.
        assertEquals("http://host:8000/7.html", RemoteInfoTask.statusPage("http://host:8000/stream"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAPageOfAnotherForm() {
        // A body that lacks the numeric fields is refused with IllegalArgumentException rather
        // than parsed as zeros.
        ListenerStats.fromHtml("<html><body>Not found</body></html>");
    }

    @Test
    public void formatsPositions() {
        // A negative position shows as 0:00. 65000 ms is 1 minute 5 seconds, and 3725000 ms is 1
        // hour 2 minutes 5 seconds, which adds an hour field.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
