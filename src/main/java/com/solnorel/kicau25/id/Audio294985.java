/*
 * Shows a track list in a RecyclerView and drives playback through a bound AudioService, with a
 * control bar of play, pause, previous, next, seek bar, shuffle and repeat buttons. The playlist
 * is built directly from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Audio294985_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * audio service and registers three receivers, and onStop saves, unbinds and unregisters them.
 * Service state broadcasts are turned into seek bar, title and button updates only while the
 * service plays this activity's playlist. Long-pressing a row can set a ringtone, notification or
 * alarm sound through a write-settings then storage permission chain, share the track, or show
 * track info through progress dialog 3 and then info dialog 2. Shuffle and repeat modes are kept
 * in shared preferences and pushed to both the local and the service playlist.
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

import com.solnorel.kicau25.id.Playlist.RepeatMode;
import com.solnorel.kicau25.id.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is its own row-click, row-context-menu and control-button listener; the adapter
 * reports positions back to onItemClick and onCreateContextMenu, and every control button is
 * routed through onClick by view id.
 */
public class Audio294985 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean featureEnabled = true;

    /**
     * The track list; the adapter is created once in refreshList and after that only has its
     * playlist swapped.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to read the first fully visible row in savePlaybackState and to scroll back to it in
     * refreshList through the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only when needRefreshAction is true while the menu is built; it
     * stays null before onCreateOptionsMenu has run.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu starts it once the item exists; it is also saved in the bundle under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set only when the playlist is expandable.
     */
    private boolean needRefreshAction;

    // Other UI
    private SeekBar seekBar;
    /**
     * Cached views, looked up lazily by the setters below; onStop nulls titleView so it is found
     * again.
     */
    private TextView titleView, totalTimeView, currentTimeView;
    /**
     * Exactly one of these two buttons is visible at a time, chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton, pauseButton;
    /**
     * highlightColor and dimColor hold a fixed starting value until applyThemeColors replaces them
     * from the toolbar theme or the palette swatch; toolbarColor holds the vibrant swatch used as
     * the control bar background.
     */
    private int toolbarColor, highlightColor = -536870913, dimColor = -536870913;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null field means not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local broadcast manager; the receivers only get broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; it is read only to build
     * the fallback share text from the station name.
     */
    int stationId = -1;
    /**
     * True while track info dialog 2 is on screen; the dialog buttons clear it and it survives
     * recreation through the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog; kept in fields rather than only in views so
     * onSaveInstanceState can store it and onPrepareDialog can fill a recreated dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved on recreation and restored by a posted scrollTo
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * Root view of the info dialog layout, inflated in onCreateDialog(2) and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Item whose track info is being fetched; non-null means a fetch is in progress, which is also
     * saved in the bundle so a recreated activity still treats the info dialog as active.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, held so the progress dialog's cancel and onDestroy can cancel it
     * with interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * A uri for which hasNewHtml returns false, so a live stream with this uri skips the metadata
     * fetch and shows empty info; saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled gate the context menu
     * entries; shareAction decides whether the toolbar share item is pinned or removed;
     * serviceStarting is true from bindService until onStop unbinds, so onStart does not bind
     * twice.
     */
    private boolean blinkVisible = false, playlistSorted, serviceStarting = false, cacheBound, ringtoneEnabled = true,
            retainingConfig, playFirstPending, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = true, shareAction = true;
    /**
     * Created with the activity, so posted runnables run on the main thread; used to move dialog
     * work out of callbacks.
     */
    private final Handler mainHandler = new Handler();

    // Misc
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, saved in the bundle; compared with the "no track" string
     * to decide whether a status message should be kept.
     */
    private String statusText;
    /**
     * Every -1 here means none; pendingRequestCode and pendingTrackIndex hold a ringtone request
     * across the permission steps and recreation, and autoPlayTrack holds the launch intent's
     * "AutoPlayTrack" position until the service connects or the list is refreshed.
     */
    private int displayRotation = -1, pendingRequestCode = -1, pendingTrackIndex = -1, autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * The instance of the {@link AudioService}.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * This activity's playlist; onServiceConnected may replace it with the service's instance when
     * both describe the same list, so the two share one object.
     */
    private Playlist playlist;
    /**
     * Set by cacheConnection; many cache actions below fall back to startService intents when it
     * is null.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled in onStop so a background cache sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheConnection playlistSync;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on each connect: restores the control bar, then either adopts the service's
        // playlist when isSameAs matches or hands ours to a service that has none, and finally
        // serves a pending autoplay request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service; its get() may yield null, which is
            // why the steps below check audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Restore UI if necessary
            updatePlayerUi();

            // Check if the service is already playing our stream
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service already paused on our playlist makes the current time blink as the
                // pause cue.
                startBlinking();
            }

            // Check if our playlist is matched
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // Use the playlist in the service if it is ours
                if(serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's instance keeps the current index and shuffle order
                    // seen here identical to what the service plays; the adapter also holds the
                    // old reference, so it is given the new one below.
                    if(playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Each handover in this class sets resumePosition to 0 and
                        // setAutoPlay(false), so playback starts only through an explicit play
                        // intent.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                // Otherwise hand our playlist to the service
                } else {
                    // An empty or missing service playlist is replaced with ours.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // If user selected an item
                if(autoPlayTrack >= 0) {
                    // Plays only when the service is stopped, or is paused on another playlist,
                    // since && binds tighter than ||; a service playing anything, or paused on our
                    // list, is left alone. The request is cleared either way so it is tried once.
                    if(audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;

                // Otherwise if autoplay is requested
                } else if(playFirstPending) {
                    // Autoplay from the top of the list when requested and no row was chosen.
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The icons follow the saved preferences, which setShuffleMode and setRepeatMode
            // write.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache service is pointed at the shared cache file and then merges this
        // activity's own cache file; this order is kept on every connect.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadForMerge("Audio294985_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flags and playlistSync are cleared; cacheService keeps its last reference.
            cacheBound = false;
            playlistSync = null;
        }
    };

    /**
     * Can be used to cause the play time display to blink on and off.
     */
    private Blinker blinkTimer;

    {
        // Blinker runs this toggle repeatedly; each run flips the current time view between
        // visible and invisible, and blinkVisible holds the next state to apply.
        blinkTimer = new Blinker(new Runnable() {

            @Override
            public void run() {
                if(currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * The periodic progress (seek) bar updater.
     */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and current time once, then reposts itself every 1000 ms only
        // while the service reports playing, so the loop ends on its own after pause or stop.
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label shows "0:00"
                    // instead of a formatted time.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Posting through the seek bar runs the update on the UI thread; a null
                        // seek bar after onStop stops the loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called when the toolbar palette is ready; a vibrant color of -1 leaves the control bar
     * background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // Set the music controls background to the toolbar swatch color
        if(vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The muted color becomes the highlight; applyThemeColors treats -1 as resolve from the
        // toolbar theme instead.
        applyThemeColors(mutedColor);
    }

    /**
     * Builds the control bar and list, restores saved state, then either builds the playlist at
     * once from resources or starts the playlist manager to load an expandable one, whose result
     * arrives later as a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Update toolbar title
        setToolbarTitle(R.string.Audio294985_activity_title);

        // Make the controller part of the layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Swaps the placeholder stub for the music_controls layout; an inflated id of -1 keeps the
        // id the layout's own root declares.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find player controls
        if (playButton == null) {
            // Buttons are looked up only when not already cached; all share this activity as click
            // listener and are told apart by id in onClick.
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

        // Set button listeners
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip relayout of its own
        // bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Restore instance state
        boolean trackInfoActive;
        // trackInfoActive is true when the info dialog was showing or a fetch was pending; it
        // decides the playlist max age below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                // A restored status message is shown again at once rather than waiting for a
                // service broadcast.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistSorted = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A ringtone request that was waiting for permission survives recreation, so
            // onActivityResult or onRequestPermissionsResult can still finish it.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            trackInfoActive = false;
        }

        // Read the launch intent
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay an autoplay request.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // Start intent service for loading the playlist
        if(!Audio294985_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager service; the others are built here from
            // the track file, title, description and type arrays and shown at once.
            playlistSorted = Playlist.isExpandable(this, R.array.Audio294985_track_types, R.array.Audio294985_track_files);
            if (playlistSorted) {
                needRefreshAction = true;
                // Max age 86400000 ms, one day, normally, and 0 when the info dialog is or was
                // active; e.g. a fresh start passes 86400000, a recreation with the info dialog
                // open passes 0.
                loadPlaylistService(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Builder fields are set before build(); ownerClassName records this activity as
                // the playlist's owner.
                playlistExpander.path = "Audio294985/playlist_718718_671848_294985";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio294985_track_files, R.array.Audio294985_track_titles, R.array.Audio294985_track_descriptions, R.array.Audio294985_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getSavedShuffleMode();
                playlistExpander.repeatMode = getSavedRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // The manager is already working, so its result will arrive as a broadcast once
            // onStart registers the receiver; only the refresh flags are rebuilt here, and only on
            // a fresh start since a recreation restored them.
            if(savedInstanceState == null) {
                needRefreshAction = playlistSorted = Playlist.isExpandable(this, R.array.Audio294985_track_types, R.array.Audio294985_track_files);
            }
            if (Audio294985_PlaylistManager.isExpanding(this)) {
                // An expansion in progress keeps the refresh spinner going, or defers it until the
                // menu exists.
                startRefreshAnimation();
            }
        }

        // Make media volume buttons control the media volume ALWAYS
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // Rotation of the default display at creation time.
            displayRotation = display.getRotation();
        }

        // Apply theme colors manually
        applyThemeColors(-1);
    }

    /**
     * Reloads the ad into the same container when the base class triggers a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service and registers the three broadcast receivers; each guard lets a
     * second onStart without onStop skip work already done.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the service if it's not already running - this makes it survive past when the activity unbinds from it
        if (!serviceBound && !serviceStarting) {
            // The START action tells the service how it is being started; BIND_AUTO_CREATE creates
            // the service if it is not running, and serviceStarting blocks a second bind before
            // onServiceConnected arrives.
            serviceStarting = true;
            Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio service broadcast receiver
        if(audioServiceReceiver == null) {
            // Service broadcasts this activity reacts to: state, now playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create the ringtone broadcast receiver
        if(ringtoneReceiver == null) {
            // Results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist manager broadcast receiver
        if(playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from this activity's playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.Audio294985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solnorel.kicau25.id.Audio294985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solnorel.kicau25.id.Audio294985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI
        updatePlayerUi();
    }

    /**
     * Cancels a running info fetch with interruption and drops the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        // Clean up task, service
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        // Call inherited onDestroy()
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters receivers, stops the blinker and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist now if it is expandable
        if (playlistSorted && !Audio294985_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Abort the cache task if it's running
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service so it can close if it's not doing anything
        if (serviceBound || serviceStarting) {
            // Unbinding is also needed when only serviceStarting is set, because bindService was
            // already called even if the connection never arrived.
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister listeners
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker is started again when the service reconnects in a paused state.
        if (blinkTimer != null) {
            // The blinker is started again when the service reconnects in a paused state.
            blinkTimer.stop();
        }

        // Null out views
        titleView = null;
        // Nulled so the next updatePlayerUi or state broadcast looks the views up again.
        seekBar = null;
        // Also clears refreshSpinning so the spinner is not resumed from a stale flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        // Call inherited onPause(), save player prefs
        super.onPause();
        // List position and playback state are written every time the activity leaves the
        // foreground.
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets this flag, and it is cleared on every pause.
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        // Call inherited onRestart()
        super.onRestart();
        // Only expandable playlists are refreshed on restart, based on the status the manager last
        // recorded.
        if(playlistSorted) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio294985_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                // Expanded status re-runs the expansion and returns so no load is started as well.
                expandPlaylist();
                return;
            }
            if(playlistStatus == PlaylistStatus.SAVED) {
                // Saved status reloads the file with a one day max age; any other status does
                // nothing.
                loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * Builds the toolbar menu: the share item is pinned with its icon or removed, and the refresh
     * item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            // The refresh item now exists, so a spinner requested earlier through refreshSpinning
            // can start.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the base class overload with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display and checks the radio item that matches the saved shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; every other shuffle mode checks "on".
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                // OFF and any value not named below check "off".
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; anything not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Always answers with the "no current track" toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // List position is saved before the expansion replaces the playlist.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            if(playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            // Share text picks, in order, the service's now playing text plus a remote item's uri,
            // then the local current item, then the station name; e.g. a service playing remote
            // track T shares listening_to(T) followed by a space and the item's uri.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The "no track" placeholder is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = getNowPlayingText(playlist.getCurrentItem());
            }
            // Last fallback so the share sheet never gets empty text.
            if(shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.getName(Audio294985.this, stationId));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null) {
                // The stop request is sent as a service start with the service's own stop action.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        // Handle inherited options ourselves
        if (!handled) {
            // Unhandled items, including both shuffle entries whose handled stays false, go to the
            // base class.
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * START Code for dealing with list item (track) click
     */

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a RecyclerView NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        // Playing goes through playTrack, which also sets the playlist's current index.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * END Code for dealing with list item (track) click
     * START Code for dealing with list item context (long-press / right-click)
     * menu
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Set the menu title
        if (playlist != null && playlist.isValidIndex(position)) {
            // The group id of each entry encodes the action and the item id carries the row
            // position, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
            // notification, 3 alarm, 4 share.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio.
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
    }

    /**
     * END Code for dealing with list item context (long-press / right-click)
     * menu
     */

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; PHONE_TYPE_NONE marks a device
        // without a phone radio.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks that external storage is mounted, that a playlist and a valid row exist, and that the
     * item is allowed for this type, then hands the copy to SetRingtoneService; each failed check
     * is reported as a toast.
     */
    private void setRingtone(int track, int type) {
        // Check for valid playlist and index
        if("mounted".equals(Environment.getExternalStorageState())) {
            // A position outside the playlist yields a null item and the "could not get selected
            // item" toast instead of an exception.
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if(item != null) {

                    // Do not allow setting streams of live content as a ringtone/alarm/notification
                    if(item.type.isLiveStream()) {
                        // Live stream items are refused for every sound type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Otherwise, do not allow setting a ringtone on WiFi-only devices
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm still proceed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the SetRingtoneService
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service gets the item, the playlist's asset folder and the type; its
                    // outcome comes back as a RINGTONE_SET or ERROR local broadcast.
                    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches context menu actions by group id, with the item id as the row position; an id of
     * -1 goes to the base class untouched.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Handle request from the audio list context menu
        int position = item.getItemId();
        // Each handled group returns true even when its preconditions fail and nothing happens.
        if (position != -1) {
            boolean trackEvent = false;
            switch (item.getGroupId()) {
            // Sound settings run a two step permission chain, system write settings first, then
            // storage, e.g. ringtone without write access: requestWriteSettingsPermission(1, pos),
            // then onActivityResult, then requestStoragePermissionThenSet, then setRingtone.
            case 1: // Sets the ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2: // Sets the notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case 3: // Sets the alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                break;
            // Shares one row's text, falling back to the station name when the item yields an
            // empty string.
            case 4: { // Shares the audio item
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        String shareText = getNowPlayingText(item2);
                        if(shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, StationNames.getName(Audio294985.this, stationId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(Audio294985.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio294985.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Keeps the item in pendingItem and opens progress dialog 3, whose onPrepareDialog
            // starts the fetch.
            case 6: // Track metadata
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PLAY pending intent is built for the cache service to fire
            // once the download is done.
            case 11: { // Download to the cache, then play
                AudioItem selectedItem = playlist != null ? playlist.getItem(position) : null;
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                    break;
                }

                // Create a pending intent to play the item we're about to download
                int nextId = IdGenerator.next();
                // Live or non-downloadable items and a missing playlist end the case above with
                // nothing queued.
                Playlist oldList = playlist;
                String title = selectedItem.title;

                // The play intent carries the row, player type, playlist id, manager prefix and
                // title so the service can play the right item even when this activity is gone.
                Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                if (oldList != null) {
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", oldList.id);
                }
                playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294985_PlaylistManager.getPackagePrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                }

                // A nested pending intent lets the service reload the saved playlist file before
                // playing.
                Intent loadIntent = Audio294985_PlaylistManager.createLoadIntent(this, "Audio294985_playlist.json");
                playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                // Each pending intent uses a fresh IdGenerator request code, so separate downloads
                // do not replace each other's pending intent.
                PendingIntent playPending = PendingIntent.getService(this, nextId, playIntent, 0);

                // Start the AudioCacheService
                if (playPending != null) {

                    // If we're already bound, just work with the interface
                    if (cacheService != null) {
                        // A bound cache service downloads directly; otherwise the DOWNLOAD intent
                        // below starts it with the same autoplay request.
                        cacheService.download(selectedItem.uri, false, true, playPending);
                    }

                    // Otherwise, we need to start the service
                    else {
                        Intent cacheIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", playPending);
                        startService(cacheIntent);
                    }
                    trackEvent = true;
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Queues a download without autoplay, directly when bound or through the DOWNLOAD
            // intent.
            case 12: { // Download to the cache
                AudioItem selectedItem = playlist != null ? playlist.getItem(position) : null;
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.queueDownload(selectedItem.uri);
                } else {
                    Intent cacheIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", selectedItem.uri);
                    cacheIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: { // Abort the cache download
                AudioItem selectedItem = playlist != null && cacheService != null ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(position);
                trackEvent = true;
                break;
            // Pause and stop apply only when the row is the current item of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resetting a resume point: the playing row is also sought to 0; any other row only
            // has its stored cache progress cleared, which needs a bound cache service.
            case 18: // Reset the resume position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when something was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file, directly when bound or through a DELETE intent.
            case 19: { // Remove from the cache
                AudioItem item2 = playlist != null ? playlist.getItem(position) : null;
                if (item2 == null) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.deleteCached(item2.uri);
                } else {
                    Intent cacheIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item2.uri);
                    startService(cacheIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }

            // Track the action
            if (trackEvent) {
                // Only groups 11, 14 and 15 set trackEvent.
                getEventName();
                getActivityTitleForAnalytics();
            }

            // Return true so the selection gets handled
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stores the info dialog, refresh, status and pending permission state under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last saved value is not written.
        if(showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if(trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistSorted);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestType", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called by Android when this activity is being removed from the foreground.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /* (non-Javadoc)
     * @see com.solnorel.kicau25.id.AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.solnorel.kicau25.id.AndromoActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.solnorel.kicau25.id.AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string used in analytics calls.
        return "" + getString(R.string.Audio294985_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities, taken from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* (non-Javadoc)
     * @see com.solnorel.kicau25.id.AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.solnorel.kicau25.id.AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent is reachable, keyed by "material".
        return parentChecker.isReachable(this, "material");
    }

    /* (non-Javadoc)
     * @see com.solnorel.kicau25.id.AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text: title plus a parenthesised list of album, artist and year that are
     * present, then the uri for remote items, or only the uri when there is no title; the whole is
     * wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0, hasArtist = artist != null && artist.length() > 0, hasYear = year != null && year.length() > 0;
                // E.g. title T with album A, artist R and year Y gives "T (A, R, Y)"; artist and
                // year only give "T (R, Y)"; year only gives "T (Y)".
                if(hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if(hasAlbum) {
                        nowPlayingText += album;
                        if(hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if(!hasArtist) {
                        if(hasYear) {
                            nowPlayingText += year;
                        }
                    } else {
                        nowPlayingText += artist;
                        if(hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // Remote items add a space and the uri after the title text.
                if(item.isRemote()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title the uri alone is used, and nothing when it is also empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // A null or empty item yields an empty string, never null.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Receives fetched info, clears the fetch state, and posts the dialog work to the main handler
     * so it runs on the UI thread whatever thread called it.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(3);

                    // Format shoutcast stuff
                    String shoutcastInfoText = "";
                    // Stream statistics are shown only for info other than the
                    // ShoutcastInfo.empty() instance, compared by reference.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String NL = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after two line
                        // separators.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + NL + NL + info.getSongTitle() : item.title;
                        // Status 0 reads as offline, anything else as online.
                        shoutcastInfoText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL;
                        shoutcastInfoText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL;
                        shoutcastInfoText += getString(R.string.metadata_peak_listeners, info.peakListeners) + NL;
                        shoutcastInfoText += getString(R.string.metadata_max_listeners, info.maxListeners) + NL;
                        shoutcastInfoText += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfoText;

                    // Set other message texts
                    trackInfoArtist = "";
                    // Artist, album and year are cleared, so only title, stream info and
                    // description appear for this info.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    // Dialog 2 is filled from these fields in onPrepareDialog, which runs on every
                    // showDialog call.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

   /**
     * Code for handling audio cache broadcasts
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates; all of them are ignored unless the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            AudioService.PlaybackState state;
            String textMessage;

            // Broadcasts can only be handled if we are playing our playlist
            if(isPlayingPlaylist()) {
                if("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                    // The state name becomes the enum through valueOf, which throws on an unknown
                    // or missing name.
                    state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE"));
                    intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                    switch(state) {
                    // Preparing shows the new title and the pause button and resets time and
                    // progress before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // here.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title other than the "no track" text is cleared when playback stops.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }

                    // Refresh list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows are redrawn after every state change so each row's state indicator
                    // follows.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                // View the position in the track
                } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position defaults to 0 when the extra is missing.
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                // Display the now playing text
                } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    textMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the "no track" placeholder.
                    if (textMessage == null || textMessage.length() == 0) {
                        textMessage = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

                        // Check if we already have a status message
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // While stopped, a status message already shown other than "no track"
                            // is cleared instead of replaced with the new text.
                            textMessage = "";
                        }
                    }
                    setTrackTitle(textMessage);

                } else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {

                // Display any error
                } else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title; a broadcast without a message changes
                    // nothing.
                    textMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                    if (textMessage != null) {
                        setTrackTitle(textMessage);
                    }
                }
            }
        }
    }

    /**
     * Audio playlist manager receiver to handle loading, expanding and
     * UI refresh requirements. Listens for various playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies load and expand results from the playlist manager and stops the refresh spinner
         * on expansion or expansion error.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Use the playlist we just loaded
            if("com.solnorel.kicau25.id.Audio294985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one matching the old local playlist.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager holds the loaded playlist in a static field; saved shuffle and
                // repeat modes override whatever the file held.
                Playlist loadedPlaylist = Audio294985_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update UI
                    applyPlaylistToService(playlist);
                    // The list, icons and service are updated before the loaded playlist is saved
                    // back.
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    savePlaylist();
                    // When the service was on our old playlist it is switched to the new instance.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Restores the control bar, and the blink cue when the service is paused on
                    // this playlist.
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            // If it wasn't loaded, then expand it
            } else if("com.solnorel.kicau25.id.Audio294985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();

            // Use the playlist that was just expanded
            } else if("com.solnorel.kicau25.id.Audio294985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no save is started here since the expand intent
                // already asks for saving after expanding.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio294985_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update UI
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if("com.solnorel.kicau25.id.Audio294985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            // Handle error
            } else if("com.solnorel.kicau25.id.Audio294985.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string becomes a PlaylistStatus through valueOf; only ERROR_EXPANDING
                // changes the UI.
                String code = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if(code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch(status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Code for handling set ringtone results
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and with what the service
     * is playing, in the background, and returns whether rows need redrawing; activity must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio294985 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set only when a row's cache record changes, so onPostExecute redraws only when
            // needed.
            boolean updateRequired = false;

            // Do the cache sync here
            if(activity.playlist != null && activity.cacheService != null) {
                // With the cache disabled, every file check below counts as absent.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // Downloads of QUEUED items are started only when CacheSettings.isAutoDownloadEnabled()
                // returns true.
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the audio service present, playback states are also corrected; otherwise
                // only the downloaded flags and states are.
                if (activity.audioService != null) {

                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist a placeholder item is compared
                    // instead of the service's current item.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check all the items
                    int size = activity.playlist.size();
                    // isCancelled is checked on each row so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        boolean selectable;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Marks the row the service is currently playing.
                        selectable = item.isSameAs(currentItem);

                        // Fix up the cache states of items on the list
                        if (activity.cacheService.isTracked(uri)) {
                            // Only rows the cache service tracks are inspected.
                            CacheItem ci = activity.cacheService.getItem(uri);

                            // Reset to NONE or DOWNLOADED based upon whether or not item is downloaded
                            if (ci.cached) {
                                // A record flagged as cached whose file is gone has its flag
                                // cleared.
                                boolean found = cacheEnabled && activity.isCacheFilePresent(ci.fileName);
                                if (!found) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    updateRequired = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record without the cached flag gets the flag if the
                                // file exists, or is reset to NONE if not; either way a redraw is
                                // requested.
                                boolean found = cacheEnabled && activity.isCacheFilePresent(ci.fileName);
                                if (found) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                updateRequired = true;
                            }

                            // If auto download is enabled, trigger the download
                            CacheItem.CacheState state = ci.state;
                            // A queued row is started only when it is downloadable and not a live
                            // stream.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }

                            // If it's not actively playing anymore in the current selected playlist, change state
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming but no longer the
                                // service's current item on this playlist is set to STOPPED.
                                if (!playlistMatches || !selectable) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updateRequired = true;
                                }
                            }
                        }

                        // Now update the state for the current selected item
                        if (playlistMatches && selectable) {
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            CacheItem.CacheState state = null;
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if(activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if(state != null) {
                                activity.cacheService.setItemState(uri, state);
                                updateRequired = true;
                            }
                        }
                    }
                } else {
                    // Check all the items
                    int size = activity.playlist.size();
                    // Without the service only file presence is repaired; rows needing no change
                    // skip to the next through continue so no redraw is requested for them.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);

                            // Reset to NONE or DOWNLOADED based upon whether or not item is downloaded
                            if (ci.cached) {
                                boolean found = cacheEnabled && activity.isCacheFilePresent(ci.fileName);
                                if (!found) {
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // E.g. a cached record whose file is present changes nothing
                                    // and does not request a redraw.
                                    continue;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = cacheEnabled && activity.isCacheFilePresent(ci.fileName);
                                if (found) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Records neither cached nor DOWNLOADED are left as they are.
                                continue;
                            }

                            updateRequired = true;
                        }
                    }
                }
            }
            // Boxed for AsyncTask's Object result type.
            return new Boolean(updateRequired);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the flag computed in doInBackground.
            boolean updateRequired = ((Boolean) result).booleanValue();
            // Cancelled syncs and syncs that changed nothing do not redraw.
            if(!isCancelled() && updateRequired && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Whether the given cache path refers to an existing cached file
    private boolean isCacheFilePresent(String path) {
        // False with no cache service or an empty path; otherwise the name is resolved through
        // getCachePath and checked on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if the service plays it
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service's current track; a service
        // playing a different playlist keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The index is carried over only when the service's playlist differs from the
                // local one.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playlist describing another list is left in place and nothing is
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service
                    // reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Otherwise the current item is searched in the new list by item, then
                            // by uri; e.g. service index 3 pointing at another item, current item
                            // found at 5, makes 5 the new current index.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A not-found index of -1 leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum accepted age in
     * milliseconds; the result comes as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylistService(long ageMillisecs) {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294985.PlaylistManager.action.LOAD", null, this, Audio294985_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294985_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched.
     */
    private boolean hasNewHtml(String nextHtml) {
        return nextHtml != null && !nextHtml.equals(lastBadHtml);
    }

    /**
     * Starts a background expansion: a playlist built from the path and saved modes only is stored
     * as the manager's current playlist, and the track resource ids go in the intent so the
     * service fills it.
     */
    private void expandPlaylist() {
        Intent updateIntent = new Intent("com.solnorel.kicau25.id.Audio294985.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294985_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio294985/playlist_718718_671848_294985";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Set before startService so the service finds this playlist when it handles the intent.
        Audio294985_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        updateIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294985_track_files);
        updateIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294985_track_titles);
        updateIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294985_track_descriptions);
        updateIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294985_track_types);
        updateIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294985_playlist.json");
        // The manager saves the result itself, so the EXPANDED handler does not save again.
        updateIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(updateIntent);
        // The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast arrives.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, scrolls to the saved row and serves a pending autoplay request;
     * returns at once before the list view exists.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        // Refresh the list
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is created once; later calls only give it the new playlist.
        if(adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294985));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to specific track if we saved it before
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Row saved by savePlaybackState, 0 when never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Tell the audio service about the loaded playlist
        if(playlist != null && audioService != null) {

            // User selected an item
            if(autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as on connect: play only when the service is stopped, or paused on
                // another playlist; the request is cleared either way.
                if(audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;

                // Otherwise, autoplay if requested
            } else if(playFirstPending) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * The gate used before any control touches the service: true only when the service plays a
     * playlist isSameAs ours.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Makes index current on our playlist and, with a connected service, gives it the playlist and
     * sends a play intent for that index.
     */
    private void playTrack(int index) {

        // Play the selected track
        if (playlist != null) {
            // The current index changes even when no service is connected and nothing plays.
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so nothing plays before the adapter exists or for
        // a position it cannot supply.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {

                // Save the track to play when the audio service is prepared
                audioService.setPlaylist(playlist);
                // The service receives the playlist before the play intent so it plays the index
                // from this list.
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                // The play action comes from the service itself.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);

                // Start the audio service
                startService(intent);

                // Reset track title view
                titleView = null;

                // Rebind to the service if we're not bound
                if (!serviceBound) {
                    // Not bound yet: the play intent is also used to bind, and onServiceConnected
                    // then refreshes the UI; when bound the UI is refreshed now.
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Lazily finds the total time label; missing views are skipped.
     */
    private void setTotalTime(String timeString) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Lazily finds the current time label that the blinker toggles.
     */
    private void setCurrentTime(String timeString) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes the playlist to the manager's static slot first, then starts the SAVE intent so
     * the service finds it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.solnorel.kicau25.id.Audio294985.PlaylistManager.action.SAVE", null, this, Audio294985_PlaylistManager.class);
        saveIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294985_playlist.json");
        Audio294985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Writes the top row, player state and current track to this activity's own preferences.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, such as an empty list or no fully visible row, is stored as row 0.
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", topItem);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    /**
     * These codes double as pendingRequestCode and permission request code, and map to a
     * RingtoneManager type when the chain completes.
     */
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reads the shuffle mode stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL; valueOf
     * throws on an unknown stored name, and the playlist and service fallbacks below apply only
     * when no preferences object is returned.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            playlistMode = ShuffleMode.valueOf(playlistModeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorId;
            // SEQUENTIAL is dimmed, SHUFFLE highlighted, any other mode dimmed with the default
            // icon.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorId = dimColor;
                break;
            case SHUFFLE:
                colorId = highlightColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the icon, saves the
     * preference and shows the message if there is one.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching on reshuffles the local order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set shuffle mode on the service playlist
        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if(sp != null) {
            sp.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when no local playlist exists or hasSameOrder
            // reports a different order, so an already shuffled shared order is not shuffled a
            // second time.
            if(shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !(sp.hasSameOrder(playlist))))  {
                sp.shuffle();
            }
        }

        // Update shuffle icon
        updateShuffleIcon(shuffleMode);

        // Save the playlist mode preference
        SharedPreferences prefs = getPrefs();
        // Stored under the key getSavedShuffleMode reads.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show message
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as for shuffle, under "REPEAT_MODE", defaulting to OFF.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * OFF shows the dimmed repeat icon, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
     * icon; the last two end with the highlight filter applied after the switch.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int colorId = highlightColor;
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorId = dimColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, saves the
     * preference and shows the message if there is one.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        // Set repeat mode on the service
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set repeat mode on the playlist
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update repeat icon
        updateRepeatIcon(repeatMode);

        // Save the repeat mode preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show message
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's playlist; in every other case
        // the play button shows.
        boolean showPause = playing && isPlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the highlight color from the given color, or from the toolbar theme's primary color
     * when it is -1, derives the dim color, and tints the control bar.
     */
    private void applyThemeColors(int color) {
        // Resolve the highlight color from the toolbar theme if none was given
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and -1 given, highlightColor keeps its previous value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                highlightColor = color;
            }
        } else {
            highlightColor = color;
        }
        // The dim color falls back to the highlight color when no toolbar theme supplies a
        // secondary one.
        dimColor = highlightColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);
        }

        // Playback buttons and time labels take the highlight color; shuffle and repeat start
        // dimmed until their icons are updated.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(highlightColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(highlightColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(highlightColor);
        }
    }

    /**
     * Write-settings access needs an explicit grant from API 23 on; older versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then asks whether to open the system write-settings screen for this
     * package; the outcome returns through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // Confirming opens the settings screen; declining or dismissing clears the pending
                // request.
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Remembers the request and, when storage permission is missing, shows the rationale dialog or
     * asks directly with the action as request code; with permission already granted it sets the
     * sound at once and clears the request.
     */
    private void requestStoragePermissionThenSet(int action, int track) {
        pendingRequestCode = action;
        pendingTrackIndex = track;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result arrives in onRequestPermissionsResult, which finishes the request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio294985.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Asks directly when no rationale is needed.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
            return;
        }
        // Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types.
        switch (action) {
            case REQUEST_RINGTONE:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings screen, continues to the storage step if access was granted and a
     * request is pending, otherwise drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code names the sound type and pendingTrackIndex the row; the request is cleared
     * afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE:
            // An empty result array, as when the request is interrupted, sets nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingTrackIndex holds the list position stored by
                // requestStoragePermissionThenSet.
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expands the refresh action view when the item exists; otherwise records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean checkAgain = false;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            checkAgain = true;
        }
        // After a successful start the flag is false, so it is true only while a start is waiting
        // for the menu.
        refreshSpinning = checkAgain;
    }

    /**
     * Collapses the action view if present and clears any waiting start.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the control bar from the service: a reset "no track" state when the service is not
     * playing our playlist, otherwise the duration, position, title and buttons, plus the progress
     * loop while playing.
     */
    private void updatePlayerUi() {

        // Get ref to the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Nothing is updated when the layout has no seek bar.
        if(seekBar != null) {
            int position, duration;
            // Without our playlist in the service, controls are reset and the rows redrawn so no
            // row shows as playing.
            if(audioService == null || audioService != null && !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if(audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when there is no view, no status or the "no track"
                // text, so an error message already shown stays.
                if(titleView == null || (titleView != null && statusText == null || (statusText != null && statusText.equals(getString(R.string.no_track))))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getCurrentPosition();
                // A position or duration of -1 shows "0:00".
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-per-second progress loop only while playing.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Set seek handler
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only on our playlist; the time label
                    // follows the drag in either case. Each call sets a new listener, replacing
                    // the previous one.
                    if(fromUser && audioService != null) {
                        if(isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Get the audio activity preferences.
     */
    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes, separate from the activity
        // preferences used for the list position.
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses one click listener for both OK and Cancel, so callers switch on which button was
     * pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Start / stop the play time blinker
     */

    private void startBlinking() {
        // Starts the blinker that toggles the current time view.
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if(blinkTimer != null) {
            // The blinker is stopped only when the time view exists, and the view is made visible
            // so a blink does not leave it hidden.
            if(currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Dialog 2 is filled from the track info fields; dialog 3 starts the fetch that will later
     * show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Each section's heading, divider and text are shown only when its text is non-empty,
            // and hidden otherwise.
            if(showingTrackInfo && trackInfoView != null) {

                // Populate the track info views
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    String noTitle = getString(R.string.track_has_no_title);
                    // An empty title shows the "no title" string.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : noTitle;
                    titleText.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
                    if(artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {artistHeading.setVisibility(View.GONE);}
                    if(artistLine != null) {artistLine.setVisibility(View.GONE);}
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);}
                    if(albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {albumHeading.setVisibility(View.GONE);}
                    if(albumLine != null) {albumLine.setVisibility(View.GONE);}
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);}
                    if(yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {yearHeading.setVisibility(View.GONE);}
                    if(yearLine != null) {yearLine.setVisibility(View.GONE);}
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {shoutcastHeading.setVisibility(View.VISIBLE);}
                    if(shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);}
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {shoutcastHeading.setVisibility(View.GONE);}
                    if(shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);}
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);}
                    if(descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll applies after the dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);}
                    if(descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Picks the fetch for the pending item: live streams get stream metadata, assets are
            // read from the APK, other items are read as streams.
            final AudioItem item = pendingItem;
            if(item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                    // dialog with empty stream info.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new ShoutcastLookupListener(this, item));
                        metadataTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        // ShoutcastInfo.empty() makes showTrackInfoDialog leave out the stream
                        // statistics.
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {

                    // Execute a task, while promptly showing the dialog
                    pendingItem = item;

                    // Setup the async task
                    TrackInfoListener listener = new TrackInfoReadyListener(this, item);

                    // Execute the info task
                    if (item.isAsset()) {
                        // The task is stored before it runs so the progress dialog's cancel can
                        // stop it.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri, e.g. folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // leaves the uri as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts the
                            // fallback so a result is still shown after this call returns.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if(mainHandler != null) {
                                mainHandler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Other items are read from their uri by a stream task.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Nothing to fetch: the dialog is closed and the failure shown. The runnable is
                // posted so it runs after this prepare call returns.
                if(mainHandler != null) {
                    // Nothing to fetch: the dialog is closed and the failure shown; the runnable
                    // is posted so it runs after this prepare call returns.
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Creates info dialog 2 around an inflated layout kept in trackInfoView, or indeterminate
     * progress dialog 3; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if(id == 2) {
            // The inflated view lives as long as the dialog; showDialog reuses the dialog and
            // onPrepareDialog refills its views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both mark the info dialog closed so it is not saved as
                    // showing.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
                    // creates it anew; a cancel with no task running only closes the dialog.
                    if(metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * Routes control bar clicks by view id to the service or the local playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Handle clicks for main controls
            int id = view.getId();
            // Play hands over the playlist and plays its current index, or index 0 without a
            // playlist; nothing happens before the service connects.
            if (id == R.id.play) {
                if (audioService != null) {

                    // Save the track to play when the audio service is prepared
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    // Start the audio service immediately
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays our list it moves the track; otherwise only the local
                // cursor moves and the rows are redrawn.
                if(isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio294985.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if(isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio294985.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
                // mode.
                if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getSavedRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
                // its toast.
                switch(repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Reuses one Toast so a quick second message replaces the text instead of queueing another
     * toast.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Static runnable holding its owner explicitly; closes progress dialog 3 and reports that
     * track info could not be read.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        private final Audio294985 owner;

        TrackInfoErrorRunnable(final Audio294985 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
