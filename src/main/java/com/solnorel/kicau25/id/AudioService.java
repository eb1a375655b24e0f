/*
 * Every track gets a fresh MediaPlayer, prepared asynchronously, and the state moves from Stopped
 * to Preparing, then to Playing or Paused once onPrepared runs. When a track completes, the
 * playlist advances by its own rules, and an error stops everything and broadcasts a message.
 * setState copies each state change into the playlist's playerState and broadcasts it. A PLAY for
 * a playlist the service does not hold stores a pending id and index and sends the load intent.
 * Playback then waits until onPlaylistLoaded, posted to the main thread, hands that playlist back.
 */
package com.solnorel.kicau25.id;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Screens bind to it, hand it their playlist
 * with setPlaylist and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it answers with
 * local broadcasts and stays in the foreground while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Playing and Paused are reached only through onPrepared, resume or pause, and they alone
     * allow getCurrentPosition, getDuration and seekTo to touch the player.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    static final String ACTION_START = "com.solnorel.kicau25.id.audio.action.START";
    static final String ACTION_PLAY = "com.solnorel.kicau25.id.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.solnorel.kicau25.id.audio.action.PAUSE";
    static final String ACTION_STOP = "com.solnorel.kicau25.id.audio.action.STOP";
    static final String ACTION_NEXT = "com.solnorel.kicau25.id.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.solnorel.kicau25.id.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.solnorel.kicau25.id.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.solnorel.kicau25.id.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "com.solnorel.kicau25.id.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.solnorel.kicau25.id.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.solnorel.kicau25.id.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.solnorel.kicau25.id.broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist managers' calls from their worker threads.
     */
    private static AudioService instance;
    /**
     * Bound to the main looper, so onPlaylistLoaded changes the service's fields on the same
     * thread as onStartCommand.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Where the next track starts, in ms. The screens reset it to 0 when they hand over a
     * playlist or send a command.
     */
    public int resumePosition;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Change it only through setState, so the playlist's copy and the broadcasts stay in step.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set in play and cleared in stop; hasTrack needs both this and a state other than Stopped.
     */
    private AudioItem currentItem;
    /**
     * Kept apart from any playlist so it can be copied onto each playlist handed over later.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A PLAY request for a playlist the service does not hold yet waits here until its playlist
     * manager has loaded it.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no PLAY is waiting; setAutoPlay(false) restores it.
     */
    private int pendingTrackIndex = -1;
    /**
     * True from requestPlaylist until onPlaylistLoaded or setAutoPlay(false) clears it.
     */
    private boolean autoPlay;
    /**
     * Set when PAUSE arrives while the track is still preparing.
     */
    private boolean pauseWhenPrepared;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static onPlaylistLoaded can reach the service; a newer instance
        // overwrites it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so a newer instance keeps its registration.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, so the call only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without an index extra, PLAY targets the held playlist's current track, or index 0
            // when none is held. For example, current index 3 while Paused and no extra gives 3,
            // which resumes instead of restarting.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Any id when no playlist is held, or one differing from the held playlist's id,
            // defers playback. A missing id plays from the held playlist; with none held, play
            // finds no item and stops.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                // Resume only when paused on the same track; any other index, or PLAY while
                // already playing, restarts the track through play.
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // next and previous move the playlist's current index; play reads it back and stops if
            // that index has no item.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to replay a
        // command.
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager on its worker thread with a freshly loaded playlist. A PLAY
     * request waiting for that playlist is played now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The instance is read when the runnable runs, since the service may be gone by
                // then.
                AudioService service = instance;
                // Only a waiting PLAY for exactly this playlist id is honoured; other loads, or
                // ones arriving after autoPlay was turned off, are ignored.
                if (service != null && loaded != null && service.autoPlay && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    // Copied before setAutoPlay(false) resets pendingTrackIndex to -1; e.g. a
                    // waiting index 2 is still played even though the field becomes -1.
                    int index = service.pendingTrackIndex;
                    service.setAutoPlay(false);
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager with the playlist as it was before expanding. The screens hand
     * the expanded playlist over themselves with setPlaylist, so there is nothing to do here.
     */
    static void onPlaylistExpanded(Playlist source) {
    }

    /**
     * With a null load intent the request just waits for a load started elsewhere.
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        autoPlay = true;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent can never deliver the playlist, so the waiting request is
                // dropped; playback is left as it was.
                setAutoPlay(false);
            }
        }
    }

    /**
     * Turning it off drops a PLAY request still waiting for its playlist.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist without starting playback.
     */
    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist neither stops nor restarts the current track; currentItem keeps
        // the old item until the next play.
        this.playlist = playlist;
        if (playlist != null) {
            // The service's repeat mode overrides the one the playlist arrived with.
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /**
     * True when the current track plays from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * In ms; -1 when no track is playing or paused.
     */
    public int getCurrentPosition() {
        // Preparing is excluded because the player is not prepared yet, so position and duration
        // read -1 until onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 when unknown.
     */
    public int getDuration() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", millis));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or R.string.no_track when none is loaded.
     */
    public String getNowPlayingText() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The held playlist's own mode wins, since its field can be changed without going through
        // this service.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Shuffle lives only on the playlist; with none held, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Starts track index of the playlist; an invalid index stops playback.
     */
    private void play(int index) {
        // The old player goes first, and any callback still arriving from it fails the mp !=
        // player checks.
        releasePlayer();
        // A pause requested for the previous track must not carry over to this one.
        pauseWhenPrepared = false;
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An out-of-range index or missing playlist ends in stop, which clears currentItem and
        // broadcasts Stopped if needed.
        if (item == null) {
            stop();
            return;
        }
        // The playlist index moves only once the item is known to exist.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset URIs are relative to the playlist's folder: folder "tracks" and uri
                // "a.mp3" open "tracks/a.mp3", while a null or empty folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player does not need the descriptor once setDataSource returns, so it is
                    // closed either way.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared later starts the track or leaves it paused.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures stop playback and report the exception text; none of the Preparing
            // broadcasts below are sent.
            fail(e.toString());
            return;
        }
        // The state and track broadcasts go out only after setup succeeded.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Each new track refreshes the foreground notification with its title.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void resume() {
        // Only reached from PLAY while Paused on the current index, so a prepared player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Only a playing track pauses at once; while preparing, the request is stored for
        // onPrepared, and in Stopped or Paused PAUSE does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Already stopped means no broadcast, so repeated STOPs stay silent.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // true also removes the notification.
        stopForeground(true);
    }

    private void fail(String message) {
        // Any Stopped broadcast goes out before the error broadcast.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced are dropped.
        if (mp != player) {
            return;
        }
        // resumePosition applies once: 30000 seeks the next prepared track to 30 s and is then
        // cleared, so later tracks start at 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        // A PAUSE that arrived while preparing leaves the track prepared but not started; a PLAY
        // for the same index then resumes it.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The next track follows the repeat mode; after the last track with repeat off, playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // TRACK_ENDED lets the playlist apply its repeat mode; an index it leaves invalid means
        // the end was reached and playback stops.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail(getString(R.string.error_playing_track, what, extra));
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so code holding only the playlist can read the player state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra("com.solnorel.kicau25.id.extra.STATE", newState.name())
                .putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        // Channels exist only from Android O; creating one with an existing id does not add a
        // second channel, so repeating this per track is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(open)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
