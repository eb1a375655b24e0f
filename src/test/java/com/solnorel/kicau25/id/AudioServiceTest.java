/*
 * Drives AudioService with the intents the screens send: play, pause, next, previous and stop, and
 * what happens at the end of a track under each repeat mode. setUp makes every data source a 2 s
 * track and gives the service the Audio294935 playlist. send delivers one command and idles the
 * main looper, so each assertion sees the state after the command's posted work has run.
 */
package com.solnorel.kicau25.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * AudioService driven by the intents the screens send, on the playlist of Audio294935's arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // The device's part: every data source decodes to a 2 s track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Created without a bind, as when a screen starts it with an intent.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The playlist is built from the resource arrays alone; by the assertions below, index 1
        // is the "Silence" track and index 0 is a live stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(service);
        expander.path = "Audio294935/playlist_718718_671848_294935";
        service.setPlaylist(expander.fromResources(service, R.array.Audio294935_track_files, R.array.Audio294935_track_titles,
                R.array.Audio294935_track_descriptions, R.array.Audio294935_track_types).build());
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index sends the intent without a TRACK_INDEX extra, as the pause, next,
        // previous and stop commands are sent.
        if (trackIndex >= 0) {
            intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the posted prepare and completion callbacks, so the state is settled before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTrackNPausesAndGoesNextAndPrevious() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Silence", service.getNowPlayingText());
        // 2000 comes from the MediaInfo given by the provider in setUp.
        assertEquals(2000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());

        // The test expects next from index 1 to land on index 0, and previous to return to 1.
        send(service.getNextAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentItem().type.isLiveStream());
        send(service.getPreviousAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // A pause sent while the track is still preparing holds once it is ready.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        // 200 ms covers the 100 ms preparation, so the held pause has taken effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(service.isPaused());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With no track loaded the position is reported as -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void movesOnAtTheEndOfATrackByTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // 2100 ms passes the 2000 ms end; with the default repeat mode the service stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());

        // ALL_TRACKS moves on at the end of the track, here from index 1 to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // ONE_TRACK replays the current track, so the index stays 0 after another full length.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }
}
