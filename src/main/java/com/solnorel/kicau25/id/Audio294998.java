/*
 * Shows a list of audio tracks with a player bar (play, pause, previous, next, seek bar, shuffle
 * and repeat). Playback runs through a bound AudioService. Loading, expanding and saving the
 * playlist go to the Audio294998_PlaylistManager service, and caching goes to AudioCacheService.
 * The playlist is either built straight from resource arrays in onCreate or arrives later by a
 * playlist-manager broadcast; that receiver reads the manager's static current playlist and hands
 * it to the player with applyPlaylist. onStart binds the player and registers three local
 * broadcast receivers, and onStop undoes both, so service callbacks and broadcasts only reach the
 * screen between those calls. Shuffle and repeat choices live in one preferences file and are
 * copied onto every playlist the screen builds or receives.
 */
package com.solnorel.kicau25.id;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles its own control buttons through onClick. refreshPlaylistView also passes it
 * to PlaylistAdapter as both the row click listener and the row context-menu listener, so taps and
 * long-presses on rows come back to onItemClick and onCreateContextMenu.
 */
public class Audio294998 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * "material" for this activity.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Background colour received in onToolbarSwatchReady and applied to the music controls panel;
     * it is only stored when the callback gives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. Several
     * checks compare it with the no_track string to decide whether a new text may replace the
     * title. It is saved and restored under "StatusText".
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background cache pass never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, kept from onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its text fields and scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState while the
     * dialog shows, reset to 0 for each new dialog, and reapplied after the description is filled
     * in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of the track info dialog: fillTrackInfo writes them,
     * onPrepareDialog shows each non-empty one with its heading and hides empty ones, and all of
     * them survive recreation through the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for the progress dialog. It is set from the context
     * menu and read in onPrepareDialog, then cleared by showTrackInfo, a cancel, an asset open
     * failure or onDestroy. It is saved as "GettingTrackInfo", and onCreate treats a restored
     * value as a track info flow still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running background fetch for the track info dialog; cancelled with interruption when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask metadataLoader;
    /**
     * Stream URI compared by isDifferentFromLastHtml; when a live stream's URI equals it,
     * onPrepareDialog skips the network fetch and shows the dialog with empty stream info. Being
     * volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that the manager service must expand. It
     * enables the refresh action, the one-day reload on restart and the playlist save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the playlist and the player service exist.
     * It is cleared after the attempt in onServiceConnected and refreshPlaylistView.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs or when the menu
     * drops it, which is why refresh progress requests may have to wait in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * A pending request to show refresh progress, made while refreshMenuItem did not yet exist;
     * onCreateOptionsMenu honours it and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean refreshVisible;
    /**
     * True while the track info dialog is on screen; cleared by its OK button or a cancel, and
     * used in onCreate to avoid reloading the playlist when the activity is recreated under the
     * dialog.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After onServiceConnected finds the service playing an
     * equivalent list, this field holds the service's own instance, so index and state changes are
     * shared by both.
     */
    private Playlist playlist;
    private CacheConnection pendingLoader;
    /**
     * The cached view fields are looked up lazily. onStop clears titleView and seekBar, so they
     * are found again in the next layout pass after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate replaces it with StationNames.getDefaultIndex, and the share
     * actions pass it to StationNames.getName when no track text can be built.
     */
    int defaultColor = -1;
    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm sound, and pendingItemIndex
     * is the playlist row; -1 in either means nothing pending. Both carry the choice across the
     * permission dialog, the system settings screen and recreation of the activity.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyThemeColors runs. primaryColor tints play, pause, previous,
     * next, the time and title texts and any active shuffle or repeat indicator; tintColor tints
     * inactive indicators.
     */
    private int primaryColor = 0xdf_ff_ff_ff;
    private int tintColor = 0xdf_ff_ff_ff;
    /**
     * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice before onServiceConnected arrives; onStop unbinds
     * when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateContextMenu offers and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blinker tick gives the current time label; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no looper argument uses the looper of the constructing thread, the UI
     * thread for an activity, so runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", read only on a fresh launch; -1
     * means none. It is consumed once by whichever of onServiceConnected or refreshPlaylistView
     * first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. On connect it syncs the UI, hands the screen's playlist to
     * the service or adopts the service's equivalent one, then runs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks that follow
            // guard the case where get() yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the blink check so the play and pause buttons and seek
            // bar already match the service state.
            refreshPlayerUi();
            // A service left paused on this screen's playlist makes the current time blink again.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no tracks gets the screen's playlist, positioned at the start and
                // without auto play, so Play works at once.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already plays an equivalent list, the screen switches to the
                    // service's instance and gives it to the adapter, so highlighting and current
                    // index follow the service.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // Because && binds tighter than ||, the track plays when the service is stopped,
                // or paused on a different list. Example: autoPlayTrack 3 with the service paused
                // on this same list leaves the paused track alone, but the index is still cleared
                // so it never fires later.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }
            // Icons are drawn from the stored preferences, which may differ from what the service
            // reported.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service; records the service and loads cache data on connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before the screen's own cache file is loaded for
            // merging; the calls keep that order.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio294998_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Any waiting loader is dropped with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, so repeated ticks make
     * it blink while playback is paused; stopBlinking stops the ticks and leaves the label
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service position, then posts itself again after 1000
     * ms only while the service is playing. A pause or stop therefore ends the loop, and
     * refreshPlayerUi restarts it. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Title "Song", album "A", artist "B" and year "Y" give "Song (A, B, Y)". With only the artist
     * it is "Song (B)", and with none of the three just "Song". A web URI is appended after one
     * space. Without a title the URI is used alone, and with neither, the result is empty.
     */
    private String buildListeningText(AudioItem track) {
        // An empty result is returned as is, so the share actions can fall back to the station
        // name.
        String listeningTo = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                String metadata = trackTitle;
                // The bracket is only opened when at least one of album, artist or year is
                // present, and parts join with ", " in the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    metadata += " (";
                    if (hasAlbum) {
                        metadata += trackAlbum;
                        if (hasArtist) {
                            metadata += ", " + trackArtist;
                        }
                        if (hasYear) {
                            metadata += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        metadata += trackArtist;
                        if (hasYear) {
                            metadata += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        metadata += trackYear;
                    }
                    metadata += ")";
                }
                // Remote tracks carry their URI so the shared text stays usable outside the app.
                if (track.isRemote()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += track.uri;
                }
                listeningTo = metadata;
            } else {
                String streamUri = track.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    listeningTo = track.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string resource; with nothing to show the
        // method returns "" instead of an empty sentence.
        return listeningTo.length() > 0 ? this.getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Second permission step for setting a sound: storage write access. The request is recorded in
     * the pending fields first, so onRequestPermissionsResult or a later dialog click can find the
     * row again. With permission already granted, the sound is set at once and the pending fields
     * are cleared.
     */
    private void handleSetSoundPermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, the request is only made after the
            // user confirms it; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads pendingRequestCode
                                        // from the field rather than the method parameter; the
                                        // request code returns in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio294998.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: the request goes out directly with the caller's code.
                ActivityCompat.requestPermissions(Audio294998.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code does
            // nothing but still clears the pending request below.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Receives player broadcasts through the local broadcast manager while the screen is started.
     * Every event is dropped unless the service is playing this screen's playlist, so another
     * screen's playback cannot overwrite this player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold the name of a PlaybackState constant, since valueOf accepts
                // only an exact constant name.
                String stateAsString = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateAsString);
                switch (playbackState) {
                    case Stopped:
                    {
                        // A stop resets the progress, shows Play, ends blinking, and blanks the
                        // title unless it already reads no_track.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        // While preparing, the title takes the service's now-playing text and
                        // Pause is shown before sound starts, with progress back at 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // refreshPlayerUi reads duration and position and restarts the one-second
                        // progress loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Pause shows the Play button and starts blinking the time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can mark the playing
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, which shows "0:00".
                    int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the service is stopped
                // blanks the title instead, unless the title reads no_track. Example: stopped with
                // title "Song A" gives "", while stopped with title no_track keeps the incoming
                // text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                String errmsg = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (errmsg != null) {
                    setTrackTitle(errmsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager broadcasts. The playlist itself never travels in the intent; it is
     * read from Audio294998_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, against the old list: true when the
                // service has no playlist or plays an equivalent of the one being swapped out. It
                // also guarantees audioService is non-null in the branch below.
                boolean wasPlaying = audioService != null
                                     && (audioService.getPlaylist() == null
                                         || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the swap so the loaded list keeps the
                // user's shuffle and repeat choices rather than whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio294998_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist moves the service onto the new list and keeps its current
                    // track where it can be found.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved here; an expanded list is not, because the
                    // expand request already asks the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else {
                if ("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean wasPlaying = audioService != null
                            && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio294998_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        applyPlaylist(playlist);
                        refreshPlaylistView();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        if (wasPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                        }
                    }
                    // The refresh spinner stops even when the manager had no playlist to give.
                    stopRefreshProgress();
                } else if (!"com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                break;
                            case ERROR_LOADING:
                                break;
                            case ERROR_SAVING:
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the dialog fields from the item and, when present, the stream status. The check
     * compares by identity with ShoutcastInfo.empty(), so only that exact instance counts as
     * having no stream data. Artist, album and year are always emptied here, so those dialog
     * sections stay hidden for this path.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + separator + separator + shoutcastInfo.getSongTitle() : item.title;
            // Status is online for any non-zero status value, followed by listener counts, peak,
            // maximum and bitrate lines, each joined with the line separator.
            trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator
                                 + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator
                                 + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator
                                 + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator
                                 + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a track info fetch and opens the info dialog. The loader and pending item are cleared
     * first so saved state no longer asks for a fetch. Dialog work is posted to the UI-thread
     * handler, whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not merely dismissed, so the next fetch
                    // builds a fresh one; the scroll position resets for the new content.
                    removeDialog(3);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable with the inactive tint; SHUFFLE
     * only recolours the current drawable with the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, updates the
     * icon, stores the mode under "PLAYLIST_MODE" and shows the message when non-empty. The menu
     * passes null to skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the screen's
                // list. When both fields hold the same object, the shuffle already done above is
                // not repeated.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPreferences5();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getShuffleMode read right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ only
     * by colour, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    btn.setColorFilter(colorPrimary);
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the screen's playlist, updates the icon and stores
     * it under "REPEAT_MODE"; as with shuffle, a null or empty message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPreferences5();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button id; dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Despite the parameter name, true asks for the pause button. Pause is shown only when the
     * flag is true and the service plays this screen's playlist; otherwise Play shows. Example:
     * true while the service plays another list still shows Play.
     */
    private void updatePlayPauseButtons(boolean gone) {
        boolean showPause = gone && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks for the cached file at the path the cache service gives for the name; false with no
     * cache service or an empty name.
     */
    private boolean isCached(String filename) {
        if (audioCacheService != null) {
            if (filename != null && filename.length() > 0) {
                String fullPath = audioCacheService.getCachePath(filename);
                File f = new File(fullPath);
                if (f.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * null is never treated as different, so a track with no URI does not start a stream fetch.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First permission step for setting a sound on platforms needing write-settings access. After
     * the user confirms, the system screen for this app opens with request code 50, and
     * onActivityResult continues. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings screen on this app's own entry.
                            intent.setData(Uri.parse("package:" + "com.solnorel.kicau25.id"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Gives newPlaylist to the service while keeping the service on the track it is playing.
     * Nothing happens without a service or a list.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService == null) {
            return;
        }
        if (newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            // Playlist.sync runs before the comparisons.
            Playlist.sync();
            // When the service list differs from the screen's current list, the service keeps its
            // list unless it is equivalent to the new one. When the service list equals the screen
            // list, index carrying is skipped but the list is still replaced.
            if (!currentPlaylist.isEqualTo(playlist)) {
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service list's index is kept only if that row still holds the service's
                // current item; otherwise the new list is searched by item, then by URI. Example:
                // the service plays "b.mp3", now row 5 of the new list, so the new list is set to
                // index 5; with no match it keeps its own index.
                int idx = currentPlaylist.getCurrentIndex();
                if (idx == -1 || !AudioItem.areSame(currentPlaylist.getItem(idx), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    idx = current != null ? newPlaylist.indexOf(current) : -1;
                    if (idx == -1 && current != null) {
                        idx = newPlaylist.indexOfUri(current.uri);
                    }
                }
                if (newPlaylist.isValidIndex(idx)) {
                    newPlaylist.setCurrentIndex(idx);
                }
            }
            // The new list takes over the service's playback state so rows show play or pause
            // correctly.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.resumePosition = 0;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio294998.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no toolbar text colour was supplied, so the primary colour comes from the toolbar
     * theme. When that attribute is missing, primaryColor keeps its current value.
     */
    private void applyThemeColors(int toolbarTextColor) {
        int color;
        if (toolbarTextColor == -1) {
            int defaultThemeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeStyle != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, defaultThemeStyle);
                color = ThemeUtils.getPrimaryColor(themedContext);
                primaryColor = color;
            }
        } else {
            primaryColor = toolbarTextColor;
        }
        // The tint starts equal to the primary colour and is replaced by the theme's secondary
        // colour derived from it when a toolbar theme exists.
        tintColor = primaryColor;
        int defaultThemeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultThemeStyle != 0) {
            color = primaryColor;
            Context toolbarThemeStyle = ThemeUtils.getThemedContext(this, defaultThemeStyle);
            color  = ThemeUtils.getSecondaryColor(toolbarThemeStyle, color);
            tintColor = color;
        }
        // Update button colors
        ImageView btn = (ImageView)this.findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)this.findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView mainbtn = (TextView) this.findViewById(R.id.track_title);
        if (mainbtn != null) {
            mainbtn.setTextColor(primaryColor);
        }
        mainbtn = (TextView) this.findViewById(R.id.time_current);
        if (mainbtn != null) {
            mainbtn.setTextColor(primaryColor);
        }
        btn = (ImageView)this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)this.findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) this.findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones only. The first failure shows a toast and stops. On success,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio294998.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Audio294998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex)
                ? playlist.getItem(itemIndex)
                : null;
        if (item == null) {
            Toast.makeText(Audio294998.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(Audio294998.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Audio294998.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent srintent = new Intent(Audio294998.this, SetRingtoneService.class);
        srintent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", item);
        srintent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        srintent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(srintent);
    }

    /**
     * Lazy lookup keeps working after the layout changes; with no view the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row. The screen's list index is moved first, so it holds even when no item or
     * service is available yet. The list is then given to the service, and the play action carries
     * the row index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter shows the same list, so its item at this position is the one about to play.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                Audio294998.this, audioService.getClass());
        intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);
        startService(intent);
        // The title view is looked up again on the next setTrackTitle.
        titleView = null;
        // With no connection yet, the play intent also binds, and onServiceConnected refreshes the
        // UI; otherwise the UI is refreshed now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * Negative positions are ignored; other rows start playing.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The row position becomes each item's id and the action becomes its group id: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info. onContextItemSelected decodes the pair.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio, matching the check in
        // setAsSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio294998_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Names the sound type for toasts; any type other than the three RingtoneManager constants
     * throws IllegalArgumentException, and callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons against no_track
     * stay right.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The outcome comes from canWriteSettings
     * rather than resultCode. On success the saved request moves to the storage permission step;
     * on refusal it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleSetSoundPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons by view id; each service action is sent as a
     * started-service intent.
     */
    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        switch (v.getId()) {
        case R.id.play:
        {
            // Play gives the screen's list to the service and asks for its current row, or row 0
            // when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        }
        case R.id.pause:
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case R.id.stop:
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        // Previous and next go to the service when it plays this list; otherwise only the screen's
        // list index moves and rows redraw. With no list a toast reports it.
        case R.id.prev:
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio294998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio294998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        }
        case R.id.indicator_repeat:
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode currentMode = getRepeatMode();
            String newModeText;
            switch (currentMode) {
                case OFF:
                    newModeText = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, newModeText);
                    break;
                case ONE_TRACK:
                    newModeText = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, newModeText);
                    break;
                case ALL_TRACKS:
                    newModeText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, newModeText);
                    break;
                default:
                    break;
            }
            break;
        }
        }
    }

    /**
     * The item id is the row position and the group id the action. A break out of the switch
     * reaches the final return true, so those items count as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Sound actions 1 to 3 go straight to the storage step when write-settings access exists,
        // otherwise ask for it first; they return true at once while the permission flow
        // continues.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    handleSetSoundPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    handleSetSoundPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    handleSetSoundPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;
        // Shows the progress dialog; its onPrepareDialog starts the fetch for pendingTrackItem.
        case 6:
        {
            if (playlist != null) {

                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    boolean isLiveStream = ai.type.isLiveStream();
                    pendingTrackItem = ai;
                    showDialog(3);
                }
            }
            return true;
        }
        // Download then play: only for downloadable, non-live tracks.
        case 11:
        {
            if (playlist == null) {
                break;
            }
            AudioItem ai = playlist.getItem(position);
            if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) {
                break;
            }
            // Each PendingIntent gets its own request code from IdGenerator.next, so the system
            // keeps separate pending intents rather than matching and reusing an earlier one.
            int requestId = IdGenerator.next();
            Playlist plist = playlist;
            String trackTitle = ai.title;
            // The play intent carries the row, the playlist id, the manager's action prefix and a
            // pending load of the saved playlist, giving the service all it needs to play the
            // track after the download.
            Intent actionIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
            actionIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);
            actionIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            if (plist != null) {
                actionIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", plist.id);
            }
            actionIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294998_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
                actionIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Audio294998_PlaylistManager.createLoadIntent(this, "Audio294998_playlist.json");
            actionIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent downloadAction = PendingIntent.getService(this, requestId, actionIntent, 0);
            if (downloadAction == null) {
                Toast.makeText(Audio294998.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // Start download and play service using PendingIntent action
            if (audioCacheService != null) {
                audioCacheService.download(ai.uri, /*limitTo128Kbps=*/false, /*playWhenFinished=*/true, downloadAction);
            } else {
                Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", ai.uri);
                downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", downloadAction);
                startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        // Queues a download without auto play, through the bound service when there is one or a
        // DOWNLOAD intent with AUTOPLAY false.
        case 12:
        {
            if (playlist == null) {
                break;
            }
            AudioItem ai = playlist.getItem(position);
            if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) {
                break;
            }
            if (audioCacheService != null) {
                audioCacheService.queueDownload(ai.uri);
            } else {
                Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", ai.uri);
                downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;
        }
        // Cancelling needs a bound cache service; without one the item falls through as handled.
        case 13:
        {
            if (playlist == null || audioCacheService == null) {
                break;
            }
            AudioItem ai = playlist.getItem(position);
            if (ai == null) {
                break;
            }
            audioCacheService.cancelDownload(ai.uri);
            return true;
        }
        case 14:
        case 15:
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Builds the share text for the row, falling back to the station name, and starts a
        // plain-text share. A missing list or item only shows a toast.
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                String listeningTo = "";
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        listeningTo = buildListeningText(item2);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(Audio294998.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio294998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // Pause applies only when the row is the current track of the list the service plays.
        case 16:
        {
            if (audioService == null) {
                break;
            }
            if (playlist == null) {
                break;
            }
            boolean isPlayingTheCurrentPlayList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (!isPlayingTheCurrentPlayList) {
                break;
            }
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
            startService(intent);
            return true;
        }
        // Stop uses the same current-track test as pause.
        case 17:
        {
            if (audioService == null) {
                break;
            }
            if (playlist == null) {
                break;
            }
            boolean isPlayingTheCurrentPlayList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (!isPlayingTheCurrentPlayList) {
                break;
            }
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
            return true;
        }
        // Restarting seeks the current track to 0 and clears its stored progress. For another row
        // only the stored progress is cleared, and only through a bound cache service. True is
        // returned either way.
        case 18:
        {
            if (audioService == null) {
                break;
            }
            if (playlist == null) {
                break;
            }
            boolean handled = false;
            boolean isPlayingTheCurrentPlayList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (isPlayingTheCurrentPlayList) {
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                }
                handled = true;
            } else if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(position), 0);
                handled = true;
            }
            if (handled) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }
        // Deletes the cached copy, directly or by a DELETE intent when no cache service is bound.
        case 19:
        {
            if (playlist == null) {
                break;
            }
            AudioItem ai = playlist.getItem(position);
            if (ai == null) {
                break;
            }
            if (audioCacheService != null) {
                audioCacheService.deleteCached(ai.uri);
            } else {
                Intent deleteIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", ai.uri);
                startService(deleteIntent);
            }
            return true;
        }
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the player bar and list, restores saved screen state, reads a launch auto-play index,
     * then either starts loading the playlist through the manager or builds it directly from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio294998_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout;
            // onToolbarSwatchReady later finds the panel by R.id.music_controls.
            vs.setInflatedId(-1);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when the info dialog was showing or a fetch was under
            // way, so the playlist is not reloaded over it.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            restoringTrackInfo = false;
        }
        // Only a fresh launch reads the auto-play index; after recreation the saved state decides.
        Intent launchIntent = getIntent();
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        // When the manager is busy loading, its broadcast will deliver the playlist, so no list is
        // built here.
        if (!Audio294998_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio294998_track_types,
                    R.array.Audio294998_track_files);
            if (playlistExpandable) {
                refreshVisible = true;
                // Do not auto refresh when returning from the track info dialog
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored modes, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio294998/playlist_718718_671848_294998";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio294998_track_files,
                        R.array.Audio294998_track_titles,
                        R.array.Audio294998_track_descriptions,
                        R.array.Audio294998_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability is only recomputed on a fresh start; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio294998_track_types,
                        R.array.Audio294998_track_files);
                refreshVisible = playlistExpandable;
            }
            if (Audio294998_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme-derived colours apply until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, whose content onPrepareDialog sets each time; dialog 3 is
     * the indeterminate progress shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog so the next
            // request gets a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataLoader != null) {
                        metadataLoader.cancel(true);
                        metadataLoader = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        default:
            break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is forced onto the toolbar with its icon when enabled and removed otherwise. Refresh
     * is kept only for expandable playlists, and a deferred spinner request starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Attempt to show share button
        if (shareMenuEnabled) {
            boolean shareShown = false;
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareShown = true;
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareShown) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshVisible) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, /*showParentOption=*/false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled and the service reference dropped so no callback reaches a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle menu items handle the change yet return false so the base class sees the item too.
     * Repeat items do the same only when there is no playlist. Unknown items fall to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(Audio294998.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh: 
        {
            // The list position is saved before a refresh rebuilds the list.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case R.id.stop: 
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        // Shares the service's now-playing text, plus its URI for remote tracks, when the service
        // has a track. Otherwise it shares the screen's current row, and with neither, the station
        // name.
        case R.id.share:
        {
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack()) {
                String info = audioService.getNowPlayingText();
                if (info != null
                 && info.length() > 0 && !info.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, info);
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += ai.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
            }
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            break;
        }
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            ret = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            ret = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                ret = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                ret = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                ret = false;
            }
            break;
        default:
            ret = false;
            break;
        }
        if (!ret) {
            // Let the superclass handle it
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 shows each info section only when its text is non-empty. Dialog 3 starts the
     * matching fetch for pendingTrackItem; results come back through the listener objects passed
     * to each task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would use the old height.
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                final boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    // A live stream whose URI matches lastBadHtml is not contacted again; the
                    // dialog opens with empty stream info.
                    boolean doConnect = isDifferentFromLastHtml(item.uri);
                    if (doConnect) {
                        pendingTrackItem = item;
                        MetadataFetchTask.ItemCallback listener = new Audio294998ShoutcastInfoListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataLoader = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener metaListener = new Audio294998TrackInfoReceivedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metaListener);
                        metadataLoader = task;
                        try {
                            String assetUri = item.uri;
                            // Assets live under the playlist folder when it is set. Example:
                            // folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetUri = assetFolder + "/" + assetUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio294998TrackInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(metaListener);
                        metadataLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing to fetch, a runnable reports the missing track on the UI thread.
                if (handler != null) {
                    handler.post(new Audio294998TrackInfoMissingRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                boolean isOff = (mode == Playlist.ShuffleMode.SEQUENTIAL);
                shuffleModeItem = shuffleModeMenu.findItem(isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    default: case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                repeatModeItem = repeatModeMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the sound for the pending row only when the first result is granted; a
     * denial does nothing. The pending request is cleared in every case, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, an EXPANDED status triggers a new expansion, while SAVED
        // reloads.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio294998_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Only reload the playlist if it is older than a day
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The dialog scroll offset is only captured while the
     * dialog is showing, so an old value is not written over a closed dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestType", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingItemIndex);
    }

    /**
     * Binds the player once per start and registers three local receivers; the null checks keep a
     * second onStart without onStop from registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to local service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 both names the service for binding and creates
            // it if needed.
            Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setSoundFilter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            setSoundFilter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            setSoundFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setSoundFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter loadExpandFilter = new IntentFilter("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadExpandFilter.addAction("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadExpandFilter.addAction("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loadExpandFilter.addAction("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadExpandFilter.addAction("com.solnorel.kicau25.id.Audio294998.PlaylistManager.broadcast.ERROR");
            loadExpandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, loadExpandFilter);
            }
        }
        // The player bar is refreshed before the connection callback so it shows an idle state
        // until the service is known.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist unless the manager is saving already, cancels the cache pass, unbinds,
     * unregisters receivers, stops blinking and the spinner, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio294998_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blinker is started again when the service reconnects in a paused state.
        if (blinker != null) {
            blinker.stop();
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A colour of -1 leaves the panel background unchanged; the text colour still goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter once, with this activity as both row listeners, and later only swaps its
     * playlist. It then scrolls to the row saved by savePlaybackState, and runs any pending auto
     * play when a service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294998));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto play the method ends here; autoPlayOnLoad is cleared only
                // after an auto-play attempt.
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as on connect: play only when the service is stopped or paused on
                // another list.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * Reads the stored repeat mode, OFF when the key is absent. Enum.valueOf never returns null,
     * so the fallbacks below run only when getPreferences5 yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences5();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences5();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Modes live in this named file, while the list position and player state use the per-activity
     * file from getPreferences.
     */
    private SharedPreferences getPreferences5() {
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the player state name
     * and current index of the screen's list.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file when it is younger than the given age; the
     * receiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent reloadPlaylistIntent = new Intent("com.solnorel.kicau25.id.Audio294998.PlaylistManager.action.LOAD",
                null, Audio294998.this, Audio294998_PlaylistManager.class);
        reloadPlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294998_playlist.json");
        reloadPlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(reloadPlaylistIntent);
    }

    /**
     * The manager's current playlist is seeded with an empty builder result carrying the stored
     * modes before EXPAND is sent. The request names the four resource arrays and asks for a save
     * afterwards; the spinner runs until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.solnorel.kicau25.id.Audio294998.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio294998_PlaylistManager.class);
        Playlist.PlaylistExpander plistBuilder = new Playlist.PlaylistExpander(this);
        plistBuilder.path = "Audio294998/playlist_718718_671848_294998";
        plistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        plistBuilder.shuffleMode = getShuffleMode();
        plistBuilder.repeatMode = getRepeatMode();
        plistBuilder.ownerClassName = getClass().getName();
        Audio294998_PlaylistManager.setCurrentPlaylist(plistBuilder.build());
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio294998_track_files);
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio294998_track_titles);
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294998_track_descriptions);
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294998_track_types);
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294998_playlist.json");
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * True only when the service's list is equivalent to the screen's list; most UI updates depend
     * on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
               && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE means no telephony; an unavailable manager counts as having it.
     */
    private boolean hasTelephony() {
        boolean retVal = true;
        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr != null) {
            int phoneType = tmgr.getPhoneType();
            switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                retVal = false;
                break;
            default:
                break;
            }
        }
        return retVal;
    }

    /**
     * With no refresh item yet, the request waits in refreshSpinning until onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Start the progress once the refresh menu item exists
            refreshSpinning = true;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag too, so a later menu creation does not start a stale spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Syncs the whole player bar with the service. The seek bar is looked up again on each call,
     * and without it nothing happens. When the service does not play this screen's list, the bar
     * shows an idle no_track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is only replaced when it has not been set or still reads no_track, so an
            // error or stream text set by a broadcast stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {

                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of -1 shows "0:00".
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // User drags seek the service only while it plays this list; the time text follows the
        // drag in any case while a service exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager takes the playlist from its static current playlist, so it is set before the
     * SAVE request starts.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.solnorel.kicau25.id.Audio294998.PlaylistManager.action.SAVE",
                null, Audio294998.this, Audio294998_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294998_playlist.json");
        Audio294998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Needs the time view, so the label can be made visible again after blinking.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Brings the cache state of the playlist's items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background pass reads the activity's fields through it
         * without a null check.
         */
        Audio294998 owner;

        /**
         * Walks the playlist rows and corrects their cache records, returning whether any record
         * changed. With a player service it also marks the service's current row as playing,
         * streaming or paused.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A row flagged cached loses the flag when caching is disabled
                                    // or its file is gone. A DOWNLOADED row without the flag gains
                                    // it when the file exists, and otherwise drops back to NONE.
                                    if (!(storageAvailable && owner.isCached(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the record read before the updates above,
                                // so a row just reset to NONE is still judged by its old state
                                // here.
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // The current row is left alone when the service is neither
                                    // playing nor paused.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file check runs. Example: a flagged row
                    // whose file exists hits continue and changes nothing, while a flagged row
                    // whose file is gone is unflagged and marks the pass as changed.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && owner.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only for a pass that finished uncancelled and changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
