/*
 * Tests Playlist's shuffled order of play on a six-track playlist built by a PlaylistExpander. The
 * single test changes one playlist through a series of steps, so each assertion depends on the
 * state the steps before it leave. It walks the order by track ends until the current index
 * becomes -1, then checks manual wrap-around, previous, both repeat modes and a reshuffle from a
 * chosen track.
 */
package com.solnorel.kicau25.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The order of play of a shuffled playlist and the repeat rules at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Six distinct names, passed for three of expand's arguments, so index 3 holds "d.mp3", which
     * the reshuffle check relies on.
     */
    private static final String[] FILES = {"a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3", "f.mp3"};
    private static final String[] TYPES = {"file", "file", "file", "file", "file", "file"};

    private static Playlist build(Playlist.ShuffleMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        expander.shuffleMode = mode;
        return expander.expand(FILES, FILES, FILES, TYPES).build();
    }

    /**
     * The tracks that the ends of tracks play from the current one on, until playback ends.
     */
    private static List<Integer> playToTheEnd(Playlist playlist) {
        List<Integer> played = new ArrayList<Integer>();
        // The size bound ends the loop after at most seven entries even if the index never reaches
        // -1, so an order that loops fails the size assertion instead of hanging.
        while (playlist.getCurrentIndex() != -1 && played.size() <= FILES.length) {
            played.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        }
        return played;
    }

    @Test
    public void shuffledNextAndPreviousFollowTheOrderOfPlayAndTheRepeatRules() {
        Playlist playlist = build(Playlist.ShuffleMode.SHUFFLE);
        // playToTheEnd records from the current index, so one track end first puts the playlist on
        // a track of the order.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        List<Integer> order = playToTheEnd(playlist);
        assertEquals(FILES.length, order.size());
        // Six entries that are all distinct mean each track is played exactly once before playback
        // ends.
        assertEquals(FILES.length, new HashSet<Integer>(order).size());

        int last = order.get(FILES.length - 1);
        // From the last track a track end ended playback, but a manual next wraps to the first
        // track of the order.
        playlist.setCurrentIndex(last);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(order.get(0).intValue(), playlist.getCurrentIndex());
        // previous walks the order backwards, also across the wrap: from the first track back to
        // the last, then to the one before it.
        playlist.previous();
        assertEquals(last, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(order.get(FILES.length - 2).intValue(), playlist.getCurrentIndex());

        // ALL_TRACKS makes a track end at the last track wrap to the first; ONE_TRACK then keeps
        // the current track.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(last);
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(order.get(0).intValue(), playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(order.get(0).intValue(), playlist.getCurrentIndex());

        // A new order keeps the tracks where they are and starts at the current one.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        assertEquals("d.mp3", playlist.getUri(3));
        // A fresh sequential playlist plays in index order, so a mismatch shows that the new order
        // is not plain index order.
        assertFalse(playlist.hasSameOrder(build(Playlist.ShuffleMode.SEQUENTIAL)));
        order = playToTheEnd(playlist);
        assertEquals(3, order.get(0).intValue());
        assertEquals(FILES.length, new HashSet<Integer>(order).size());
    }
}
