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

public class Audio294995 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The file the playlist manager reads and writes. The same name goes into the load, save and
     * expand intents and into the pending load intent given to the player, so all of them refer to
     * one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio294995_playlist.json";
    /**
     * Handed to the cache service's changeFile when that service connects. CACHE_MERGE_FILENAME is
     * then passed to loadForMerge on the same connection.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_MERGE_FILENAME = "Audio294995_cache.dat";
    /**
     * Set as the path of each PlaylistExpander this activity builds, both in onCreate and in
     * expandPlaylist, so a directly built playlist and an expanded one carry the same path.
     */
    private static final String DEFAULT_REFERRER = "Audio294995/playlist_718718_671848_294995";
    /**
     * The two actions SetRingtoneReceiver is registered for in onStart; it compares the incoming
     * action against these same constants.
     */
    private static final String ACTION_SET_RINGTONE = "com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR = "com.solnorel.kicau25.id.SetRingtoneService.ERROR";
    /**
     * Local broadcast actions from the playlist manager. onStart registers all five in one filter,
     * and PlaylistManagerReceiver branches on them to adopt, expand or give up on a playlist.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.solnorel.kicau25.id.Audio294995.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.solnorel.kicau25.id.Audio294995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.solnorel.kicau25.id.Audio294995.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.solnorel.kicau25.id.Audio294995.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.solnorel.kicau25.id.Audio294995.PlaylistManager.broadcast.ERROR";
    /**
     * Ids for the managed dialogs. showDialog passes them to onCreateDialog, which builds a dialog
     * once per id, and to onPrepareDialog, which fills or starts it on each show.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Request codes for the ringtone, notification and alarm flows. They are passed as permission
     * request codes and are also what applyWithStoragePermission and onRequestPermissionsResult
     * map to setRingtone types: 1 gives type 1, 2 gives type 2 and 3 gives type 4.
     */
    private static final int REQ_SAVE_RINGTONE_PERM = 1;
    private static final int REQ_SAVE_NOTIFICATION_SOUND_PERM = 2;
    private static final int REQ_SAVE_ALARM_SOUND_PERM = 3;
    /**
     * Only used to recognise the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * Keys in the activity-private preferences (getPreferences), not in PREFS_NAME.
     * savePlaybackState writes all three, and refreshList reads PREF_LIST_INDEX back to restore
     * the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    /**
     * The shared preference file holding REPEAT_MODE and PLAYLIST_MODE. getRepeatMode and
     * getShuffleMode read from it, so it is the single source for the menu checks and the
     * indicators.
     */
    private final static String PREFS_NAME = "com.solnorel.kicau25.id.AudioActivity";
    private static boolean sModulesLoadedSuccessfully = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachability sActivityHelper = new AndromoActivity.ParentReachability();
    private int toolbarColor;
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1 so onCreate knows to fill it from StationNames.getDefaultIndex. After that it
     * is only passed to StationNames.getName to build fallback share text.
     */
    int accentColor = -1;
    /**
     * The refresh action item, kept only while the menu includes it. startRefreshProgress and
     * stopRefreshProgress expand and collapse it as a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is requested before the menu exists; onCreateOptionsMenu starts the
     * spinner once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable,
     * and it is saved in instance state so a recreated activity keeps the same menu.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource playlist needs expanding by the manager. It selects the load path in
     * onCreate, the reaction in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours are replaced by updateThemeColors at the end of onCreate and again when the
     * toolbar swatch is ready. The indicator methods tint with whichever values are current.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The playlist this activity shows. It may be a different object from the service's playlist:
     * isSameAs decides whether the two describe the same list, and several paths swap in or hand
     * over one instance so both sides share it.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * bindingRequested stops a second bindService call before onServiceConnected has run. onStop
     * unbinds when either this flag or serviceBound is set, then clears both.
     */
    private boolean bindingRequested = false;
    private boolean serviceBound = false;
    /**
     * Feature switches, all true here. The first four decide which entries onCreateContextMenu
     * adds and whether onContextItemSelected acts; shareMenuEnabled decides whether the toolbar
     * share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the next chance to play, either onServiceConnected or refreshList with a bound
     * service, starts track 0. onCreate resets it to false.
     */
    private boolean resumePending;
    /**
     * Set when the activity is retained across a configuration change; onPause clears it again
     * after saving state.
     */
    private boolean retainingInstance;
    private boolean cacheBound;
    private CacheConnection cacheSession;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no request is parked. The values are saved in instance state, so a request survives
     * recreation while the user is in the system settings screen or the permission dialog.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Cancelled and cleared in onStop, and cancellation is checked between items inside the task's
     * loop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, either when the service connects or in refreshList, and reset to -1 either way.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when the AudioService bind completes. It reconciles the service's playlist with this
     * activity's and restores the controls to the service's current state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // a service just connected
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // updates the UI to reflect mediaplayer state
            updatePlayerUi();

            // if the service is paused, start blinking the time display
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // Both must exist to reconcile. If the playlist is still loading,
            // PlaylistManagerReceiver hands it over to the service once it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the service adopts this activity's
                // list at position 0 and with autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same list, this activity and its adapter switch to
                    // the service's object, so all three share one playlist, and with it one
                    // current index and order.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // use the service's instance of the playlist
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // autoPlayTrack takes precedence over resumePending. The track starts only when
                // the player is stopped, or paused on a different playlist, so a paused track of
                // this playlist is never replaced. The request is consumed whether or not it
                // played.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Read from preferences rather than from the service, so the indicators show the last
            // choice the user stored.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * On connect it points the cache service at CACHE_FILENAME and then asks it to load
     * CACHE_MERGE_FILENAME for merging. Those two calls happen in this order on each connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // a service just connected
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.changeFile(CACHE_FILENAME);
            cacheService.loadForMerge(CACHE_MERGE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheSession together with the flag means a later connection starts a fresh
            // session.
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so runnables that background
     * fetch callbacks post to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * State of the track info dialog. It is kept in fields so onSaveInstanceState can write it out
     * and the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only between choosing Track info and
     * showTrackInfo or a cancel, and onCreate treats a restored non-null value as a fetch that was
     * still running.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml. A live stream URL equal to this value gets empty info straight away,
     * without a new fetch.
     */
    volatile String lastBad7Html;
    boolean trackInfoShowing;
    private View trackInfoView;
    private int displayRotation = -1;
    /**
     * Created lazily by showToast and reused, so repeated messages replace the visible text
     * instead of queuing one toast each.
     */
    private Toast emptyToast = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294995_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return sActivityHelper.isReachable(this, "material");
    }

    /**
     * SHUFFLE keeps whichever drawable is set and only tints it with the active colour; SEQUENTIAL
     * and any other value reset the icon to the plain shuffle drawable and tint it inactive.
     * findViewById returns null when the controls were not inflated, and then nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tintColor = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist, then to the service's playlist, persists it
     * under PLAYLIST_MODE and updates the indicator. The service playlist is only reshuffled when
     * its order differs from this one. So when both are the same object, as set up in
     * onServiceConnected, the shuffle done just above is not repeated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously. getShuffleMode reads this key back, so the menu check, the
        // indicator and later playlist builds all follow the stored value from here on.
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        // Menu selections pass null and show no toast; the shuffle button passes its on or off
        // text.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF, ALL_TRACKS and other values use the plain
     * repeat icon and differ only in tint: active for ALL_TRACKS, inactive otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tintColor = 0;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setRepeatMode rather than by
     * editing its playlist, and the local playlist field is set directly. The value is persisted
     * under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are dropped. Otherwise the single cached toast is retargeted and
     * shown, so quick repeated taps update one toast in place.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (emptyToast == null) {
                emptyToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (emptyToast != null) {
                emptyToast.setText(message);
                emptyToast.show();
            }
        }
    }

    /**
     * The same listener receives both OK and Cancel, and callers switch on the button constant it
     * is given. Back or a touch outside the dialog goes to cancelListener instead, so callers
     * clear their parked state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio294995_activity_title);

        // the music controls stub may be missing from the layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden. The control lookups below may then
            // return null, and each of them is null-checked.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // hook up all the buttons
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // get the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Only the -1 sentinel is replaced, so a value that is already set is kept.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }
        // Each key read here must match one written in onSaveInstanceState. A restored
        // GettingTrackInfo item means a fetch was running, and gettingTrackInfo then changes the
        // load below.
        if (savedInstanceState != null) {
            // restore instance state
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title right away. updatePlayerUi keeps it later unless it is the
                // no-track text or the title view has been reset.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A missing key gives -1, the value that means no request is pending.
            permissionRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            permissionRequestTrack = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a recreated activity does not replay the
        // track it was first launched with.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // check if playlist manager is running load/expand/save etc
        if (!Audio294995_PlaylistManager.isLoading(this)) {
            // not loading, so we own the current playlist. check if it's expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294995_track_types, R.array.Audio294995_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh action, and the playlist arrives through
                // PlaylistManagerReceiver after loadPlaylist.
                refreshNeeded = true;

                // maxAge is in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, one day. When track
                // info is showing or was being fetched, 0 is passed instead.
                loadPlaylist(trackInfoShowing || gettingTrackInfo ? 0 : (24 * 60 * 60 * 1000));
            } else {
                // build the playlist from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = DEFAULT_REFERRER;
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio294995_track_files, R.array.Audio294995_track_titles, R.array.Audio294995_track_descriptions, R.array.Audio294995_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                // restore the list data and scroll position
                refreshList();
            }
        } else {
            // in case activity is recreating.  if this is the first instance we'll find out
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294995_track_types, R.array.Audio294995_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The menu may not exist yet. startRefreshProgress then only sets progressPending, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio294995_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes updateThemeColors take its colours from the toolbar theme, since no swatch is
        // known yet.
        updateThemeColors(-1);
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME if it is not older than maxAge.
     * The answer arrives as PLAYLIST_LOADED, which adopts the list, or PLAYLIST_NOT_LOADED, which
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294995.PlaylistManager.action.LOAD", null, this, Audio294995_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onSaveInstanceState(final Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (pendingTrackItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outstate.putString("LastBad7Html", lastBad7Html);

        // save if track info is showing
        outstate.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // if it's showing, we need to save the scroll position
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", progressPending);
        outstate.putBoolean("NeedRefreshAction", refreshNeeded);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
        outstate.putInt("PendingRequestType", permissionRequestCode);
        outstate.putInt("PendingTrackIndex", permissionRequestTrack);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle instate) {
        super.onRestoreInstanceState(instate);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // load preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent bindIntent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters and nulls all
        // three, so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_SET_RINGTONE);
            intentFilter.addAction(ACTION_SET_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // While audioService is still null, this shows the empty no-track state;
        // onServiceConnected calls it again once the service is there.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio294995_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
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

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem child = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    child = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    child = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem child = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        child = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        child = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        child = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        child = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Saves scroll position and state first, then starts an expansion. The spinner shows
            // until PLAYLIST_EXPANDED or an expand error arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // After applying the change, shuffle selections fall through to the superclass
            // handler. Repeat selections return true only when a playlist exists and otherwise
            // also reach the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            // Prefers the service's now-playing text, wrapped in listening_to, and appends a space
            // and the stream URI for a remote item; here the URI sits outside the listening_to
            // text. Without a loaded track it describes the playlist's current item, and if both
            // give nothing it falls back to the station name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                Intent itShare = new Intent(android.content.Intent.ACTION_SEND);
                itShare.setType("text/plain");
                itShare.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(itShare);
                return true;
            case R.id.stop:
                // The stop command goes through startService with the service's own stop action,
                // rather than through a direct method call.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Extras go in parentheses, in the order album, artist, year. For example "Intro" with album
     * "Live" and artist "Band" gives "Intro (Live, Band)", and with artist alone "Intro (Band)".
     * Remote items add a space and the URL, and an untitled item uses only its URL. The result is
     * wrapped in listening_to, or is empty when there is no text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String currentTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String extraTitle;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    extraTitle = title + " (";
                    if (hasAlbum) {
                        extraTitle += album;
                        if (hasArtist) {
                            extraTitle += ", " + artist;
                        }
                        if (hasYear) {
                            extraTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        extraTitle += artist;
                        if (hasYear) {
                            extraTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        extraTitle += year;
                    }
                    title = extraTitle + ")";
                }
                // Title is non-empty in this branch, so a remote item always gets one space and
                // its URI appended, for example "Intro (Band)" followed by a space and the URI.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        extraTitle = title + " ";
                    } else {
                        extraTitle = title;
                    }
                    extraTitle += audioItem.uri;
                    currentTitle = extraTitle;
                } else {
                    currentTitle = title;
                }
            } else {
                // Without a title only the URI is used. A null or empty URI leaves the text empty,
                // and the method then returns "".
                String extraTitle = audioItem.uri;
                if (extraTitle != null && extraTitle.length() > 0) {
                    currentTitle = audioItem.uri;
                }
            }
        }
        return currentTitle.length() > 0 ? getString(R.string.listening_to, currentTitle) : "";
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // An item id of -1 cannot be a track position, so such items go to the superclass.
        if (index == -1) {
            // this doesn't come from the list view so we don't have per-item menu
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);
            // Ringtone, notification and alarm first need WRITE_SETTINGS. If it is missing, the
            // request is parked and the system screen is offered, and onActivityResult continues
            // with the storage permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQ_SAVE_RINGTONE_PERM, index);
                    } else {
                        requestWriteSettings(REQ_SAVE_RINGTONE_PERM, index);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQ_SAVE_NOTIFICATION_SOUND_PERM, index);
                    } else {
                        requestWriteSettings(REQ_SAVE_NOTIFICATION_SOUND_PERM, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQ_SAVE_ALARM_SOUND_PERM, index);
                    } else {
                        requestWriteSettings(REQ_SAVE_ALARM_SOUND_PERM, index);
                    }
                }
                return true;
            case 4:
                // Builds the same text as the toolbar share but for the long-pressed item. It
                // toasts instead of sharing when there is no playlist or no item at that position.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String nowPlayingText = buildNowPlayingText(item2);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            Intent itShare = new Intent(android.content.Intent.ACTION_SEND);
                            itShare.setType("text/plain");
                            itShare.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            shareIntent = itShare;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                // Only stores the item and shows the progress dialog. The fetch itself starts in
                // onPrepareDialog, which runs every time that dialog is shown.
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingTrackItem = item2;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                // Download then play, for downloadable items that are not live streams. The player
                // intent carries the track index, playlist id, manager prefix, an optional title
                // and a pending intent to load PLAYLIST_FILENAME. It is wrapped in a PendingIntent
                // that goes to the cache service. Each PendingIntent gets a fresh IdGenerator
                // request code, because with flags 0 a matching earlier PendingIntent would be
                // returned with its old extras.
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist thisPlaylist = playlist;
                        final String title = item2.title;
                        final Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294995_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio294995_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound it downloads directly. Otherwise a
                            // DOWNLOAD intent starts the cache service with the same URI, autoplay
                            // flag and pending play intent.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, playPendingIntent);
                            } else {
                                final Intent hintIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                hintIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item2.uri);
                                hintIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                                hintIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(hintIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                // Queues a download without autoplay. It uses the same bound-or-intent choice as
                // the download-then-play case.
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item2.uri);
                        } else {
                            final Intent hintIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            hintIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item2.uri);
                            hintIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                            startService(hintIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pauses only when the chosen row is the service's current track of this same
                // playlist; on any other row it does nothing but still reports the item handled.
                if (audioService != null && playlist != null) {
                    boolean resumed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            resumed = true;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                        }
                    }
                    if (resumed) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 17:
                // Stops under the same rule as pause: same playlist and the chosen row is the
                // current track.
                if (audioService != null && playlist != null) {
                    boolean stopped = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            stopped = true;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                        }
                    }
                    if (stopped) {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 18:
                // For the playing track, this rewinds the player to 0 and resets its cache
                // progress. For any other row it only resets the cache progress, which needs the
                // cache service. The list is redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    // rewind the item, seeking the player too if it is the current track
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        update = true;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        final RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Removes the cached copy of the item's URI, either directly through the bound
                // cache service or by starting it with a DELETE intent.
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item2.uri);
                        } else {
                            final Intent hintIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            hintIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item2.uri);
                            startService(hintIntent);
                        }
                    }
                }
                return true;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                // Each optional section (artist, album, year, stream stats, description) has a
                // heading, a divider and a text view. All three are shown when the value is
                // non-empty and all are hidden otherwise.
                if (trackInfoShowing && trackInfoView != null) {
                    // modify the dialog contents
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier could be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLG_GETTING_TRACK_INFO:
                // Starts the fetch that fits the item: live streams go to MetadataFetchTask unless
                // the URL already failed, assets are read through a file descriptor with
                // AssetInfoTask, and other items go to StreamInfoTask. Results come back through
                // the callback objects handed to each task.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;

                            AudioItemCallback callback = new AudioItemCallback(this, item);
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(callback);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // the url already failed to parse, so don't try again
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        AudioItemInfoListener cb = new AudioItemInfoListener(this, item);
                        // first figure out if we're dealing with an asset file or not
                        boolean local = item.isAsset();
                        if (local) {
                            AssetInfoTask metadataTask = new AssetInfoTask(cb);
                            this.metadataTask = metadataTask;
                            try {
                                String filename = item.uri;
                                // With no playlist there is no folder. A folder prefixes the
                                // asset path, for example folder "audio" and url "a.mp3" give
                                // "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException, for example for a missing asset path.
                                // The catch then clears the task and the pending item and posts
                                // AudioItemRunnable for the item.
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                metadataTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new AudioItemRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamMetadataTask = new StreamInfoTask(cb);
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to fetch, for example after a restore that had none, so
                    // TrackInfoFailureRunnable is posted instead.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog clears trackInfoShowing, so
                                // onSaveInstanceState no longer asks for it to be restored.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DLG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and discards the
                        // dialog. It only does so when a task exists.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Exactly one of play and pause is visible. A service that is playing another playlist counts
     * as not playing here, so this list shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean visible = playing;

        // if the mediaplayer is playing, but not this playlist, show the play button
        if (visible) {
            if (!isPlayingCurrentPlaylist()) {
                visible = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the fetch state at once and posts the dialog update to handler, so it runs on the
     * main thread whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrackItem = null;
        // show the result on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is the no-data value, compared by reference. Without
                    // data only the item title and description are shown.
                    boolean good = info != null && info != ShoutcastInfo.empty();
                    trackInfoTitle = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    if (!good) {
                        trackInfoTitle = item.title;
                    } else {
                        // shoutcast fields
                        String shoutcastString = "";
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title the dialog title becomes the item title, a blank
                            // line, then the song. For example, an item "Radio" playing "Song A"
                            // gives "Radio", a blank line and "Song A".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The stats lines are joined with the
                        // platform line separator, with no separator after the bitrate.
                        shoutcastString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcastString += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcastString += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcastString += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastString;
                    }
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top, and the flag is set before
                    // showDialog so a save during display keeps it.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the URL stored in lastBad7Html, so a URL that failed before is not
     * fetched again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // only update the music controls if we own them in this layout
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        updateThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Parks the request before showing the prompt, because the settings screen returns to
     * onActivityResult with only REQ_WRITE_SETTINGS. OK opens the system screen for this package,
     * while Cancel or dismissing clears the parked request.
     */
    private void requestWriteSettings(int requestCode, int selectedItem) {
        // save the request and item
        permissionRequestCode = requestCode;
        permissionRequestTrack = selectedItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * The storage step. If permission is granted, it maps the request code to a ringtone type (1
     * to 1, 2 to 2, 3 to 4), applies it and clears the parked request at once. If not, it asks,
     * with an explanation first when the platform suggests one, and the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void applyWithStoragePermission(int requestCode, int selectedItem) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = selectedItem;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // permission allowed so apply it
            int type;
            // do it based on incoming request code
            switch (requestCode) {
                case REQ_SAVE_RINGTONE_PERM:
                    type = 1;
                    setRingtone(permissionRequestTrack, type);
                    break;
                case REQ_SAVE_NOTIFICATION_SOUND_PERM:
                    type = 2;
                    setRingtone(permissionRequestTrack, type);
                    break;
                case REQ_SAVE_ALARM_SOUND_PERM:
                    type = 4;
                    setRingtone(permissionRequestTrack, type);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
            return;
        }

        // permission not granted.  should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            String permissions[];
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // Uses the field value, which was set to requestCode at the
                                    // top of this method.
                                    ActivityCompat.requestPermissions(Audio294995.this, permissions, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                        }
                    });
        } else {
            // no reason to explain, request it
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                        applyWithStoragePermission(permissionRequestCode, permissionRequestTrack);
                    }
                } else {
                    // permission was denied
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_SAVE_RINGTONE_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, 1);
                }
                break;
            case REQ_SAVE_NOTIFICATION_SOUND_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, 2);
                }
                break;
            case REQ_SAVE_ALARM_SOUND_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * With -1 the active colour comes from the toolbar theme's primary colour; when the theme
     * attribute is missing, activeColor keeps its earlier value. inactiveColor is a secondary
     * colour derived from activeColor, or equals it without a theme. The controls get the active
     * colour and both indicators start inactive, to be recoloured by the indicator methods.
     */
    private void updateThemeColors(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream and, for type 1, that there is a phone radio. Each failure shows a toast, naming the
     * sound type where it applies. The work itself runs in SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int item, int type) {
        // cannot save ringtone/notification without external storage
        boolean canSave = "mounted".equals(Environment.getExternalStorageState());
        if (!canSave) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 this permission is granted at install time, so only newer versions ask
        // Settings.System.canWrite.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Types 1, 2 and 4 are the values the permission paths pass to setRingtone. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_SET_RINGTONE.equals(action)) {
            } else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from the player service's local broadcasts. Everything is ignored
         * while the service holds a different playlist, so another list's playback never changes
         * these controls.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // if the service is not playing the current playlist, ignore whatever it says
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                // interpret player state based on enums
                final String state = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name, since valueOf rejects any
                // other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position, and
                    // ends the paused blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Stopped finds the seek bar if needed, zeroes it and blanks a real title,
                    // leaving the no_track text in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused swaps to the play button and starts blinking the current time, which
                    // Preparing, Playing and Stopped end again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                }
                // redraw the play icons on the list
                final RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar only moves after updatePlayerUi or the Stopped branch has found it;
                // onStop clears seekBar.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped and a real title is on
                // screen, the title is blanked instead, which matches the Stopped branch.
                String streamName = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                if (streamName == null || streamName.length() == 0) {
                    streamName = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        streamName = "";
                }
                setTrackTitle(streamName);
            } else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                // Errors replace the title text, and updatePlayerUi keeps it because it is not the
                // no_track text.
                String errorMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each URL with the files on
     * disk and with the player's state. It returns whether anything changed, so onPostExecute
     * redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio294995 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean updateView = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // validateFiles decides whether a file on disk can count at all. With it off,
                // every cached flag is cleared and every DOWNLOADED entry falls back to NONE.
                final boolean validateFiles = CacheSettings.isCacheEnabled();
                final boolean enableDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The player's current item only counts when the service plays this playlist;
                    // otherwise the comparison uses AudioItem.empty().
                    final boolean needStatusCheck = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentAudioItem = needStatusCheck ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentAudioItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached entry keeps its flag only if its file name is set and
                                // the file exists. A DOWNLOADED entry that is not yet flagged
                                // becomes cached when its file exists, and otherwise returns to
                                // NONE.
                                if (cacheItem.cached) {
                                    // the file only counts as present when validation is enabled and it exists
                                    boolean change = validateFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!change) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean change = validateFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (change) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                                final CacheItem.CacheState cacheItemState = cacheItem.state;
                                // start queued downloads
                                if (enableDownloads && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!needStatusCheck || !isCurrentTrack)) {
                                    // marked as playing but this isn't the track the player has
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while it
                            // plays, PAUSED while it is paused. A stopped player leaves the entry
                            // as it is.
                            if (needStatusCheck && isCurrentTrack) {
                                // mirror the player's state on the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateView = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, with the same rules as above.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean change = validateFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!change) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean change = validateFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (change) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updateView;
        }

        @Override
        protected final void onPostExecute(Object response) {
            final boolean result = (Boolean) response;
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = (RecyclerView.Adapter) activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Adopts playlists delivered by the manager and reacts to its failures. The loaded and
         * expanded branches follow the same steps, and only the loaded branch saves the list and
         * refreshes the controls.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist field is replaced: the service may take the new list
                // if it has none or holds the list this activity showed until now.
                boolean serviceReady = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceReady = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // The stored modes are read first and written onto the incoming list, so the
                // user's last choice overrides whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio294995_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back through the manager, now with the stored modes.
                    savePlaylist();
                    // serviceReady is only true when audioService was non-null above.
                    if (serviceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // if paused, start blinking the time display
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // no playlist could be loaded, so expand a new one
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same adoption as the loaded branch, but without a save, since expandPlaylist
                // asks the manager to save after expanding. It also ends the spinner.
                boolean serviceReady = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceReady = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio294995_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {

            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                final String status = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be an exact PlaylistStatus name. Only ERROR_EXPANDING
                    // changes anything, by stopping the spinner; load and save errors are ignored.
                    final PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    // hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service holds something other than this activity's playlist, it is
                // replaced only if that list describes the same playlist as the new one. The index
                // is then carried over: the service playlist's current index is kept if it still
                // points at the service's current item; otherwise the item is looked up in the new
                // list, first as an item and then by URI. For example, the service on index 3
                // while its item now sits at 5 in the new list gives a current index of 5.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets savePlaybackState store the service's real state
                // for this list.
                newPlaylist.playerState = audioService.getState();
            }
            // Unless the early return above was taken, the service ends up holding newPlaylist at
            // position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio294995_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind was requested, because bindService already registered the
        // connection.
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Seeds the manager with a playlist built from this activity's settings and stored modes, then
     * asks it to expand the four resource arrays and save to PLAYLIST_FILENAME. The result arrives
     * as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and the spinner runs until either
     * one.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294995.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294995_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = DEFAULT_REFERRER;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio294995_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294995_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294995_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294995_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294995_track_types);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. With the service bound it also consumes autoPlayTrack or
     * resumePending under the same rule as onServiceConnected; without it, autoPlayTrack is left
     * for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                Audio294995.this,
                Audio294995.this,
                playlist,
                R.layout.audio_list_row_audio294995);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean needJump = !playlist.isSameAs(audioService.getPlaylist());
                // play unless the player is busy with this playlist
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && needJump)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (resumePending) {
                    boolean needJump = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                            && needJump)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so resumePending is left as it is.
                    return;
                }
            }
            resumePending = false;
        }
    }

    /**
     * Expanding the refresh action view serves as the spinner. Without a menu item yet, this only
     * sets progressPending for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private SharedPreferences getPreferences4() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored string always yields a value, defaulting to OFF, so the fallbacks run only if
     * getSharedPreferences gives null. The stored name must be an exact RepeatMode name, since
     * valueOf rejects anything else.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences4();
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences4();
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
     * Stores the first fully visible row, or 0 when no row is fully visible, and refreshList
     * scrolls back to it. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_LIST_INDEX, i);
                    if (playlist != null) {
                        ed.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(final String currentPositionString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentPositionString);
        }
    }

    private void setTotalTimeText(final String totalPositionString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalPositionString);
        }
    }

    /**
     * Every title change goes through here because statusText is saved in instance state and
     * compared with no_track by the receivers and updatePlayerUi.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * True only when both exist and the service's playlist describes the same list as this
     * activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The manager takes the list from its static current-playlist slot, so it is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294995.PlaylistManager.action.SAVE", null, this, Audio294995_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio294995_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the index locally, then hands this playlist to the service and starts it with
     * TRACK_INDEX. The item comes from the adapter, so nothing reaches the service before the
     * adapter exists or for a position it has no item for.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updatePlayerUi take the service's now-playing text, so the
            // new track's title replaces the old one.
            titleView = null;
            // Before the bind has completed, it binds with the same PLAY intent and lets
            // onServiceConnected refresh the controls.
            if (!serviceBound) {
                // bind with the same intent so we get the service's state
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // service already exists, update the UI
            updatePlayerUi();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Two states. With no service or another playlist: a disabled bar, zero times, the no_track
     * title and no blink. Otherwise the bar's range is the track duration, position and total time
     * are filled in with 0:00 for -1, and progressUpdater is scheduled while the track plays.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // set up the callback and update the button
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when it is unset or still says no_track, so a
                    // stream title or an error message already on screen stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String seekPositionString = "";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekPositionString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        seekPositionString = "0:00";
                    }
                    setCurrentTimeText(seekPositionString);
                    int totalPosition = audioService.getDuration();
                    String totalPositionString = "";
                    if (totalPosition != -1) {
                        totalPositionString = TimeFormatter.format(totalPosition);
                    } else {
                        totalPositionString = "0:00";
                    }
                    setTotalTimeText(totalPositionString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist. setProgress calls from the
                // receivers and the updater have fromUser false and are not sent back to the
                // service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the bar and the time text once a second and reschedules itself only while the service
     * reports playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    String seekPositionString = "";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekPositionString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        seekPositionString = "0:00";
                    }
                    setCurrentTimeText(seekPositionString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each Blinker tick flips the current-time view between visible and invisible, toggling this
     * flag for the next tick.
     */
    private boolean titleBlinkVisible = false;
    // toggles the current time display while paused
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void stopTitleBlink() {
        // Does nothing until setCurrentTimeText has looked up currentTimeView. When it runs, the
        // view is left visible.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Builds "audio_event": "Audio" lowercased gives "audio", then "_event" is appended.
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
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
                // When the service plays this playlist, the command goes to the service. Otherwise
                // only the local cursor moves and the rows redraw, so a later Play starts from the
                // chosen row.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
}
