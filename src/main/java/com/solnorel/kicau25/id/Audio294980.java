/*
 * Runs a music playlist screen: it shows the tracks in a RecyclerView, binds to AudioService for
 * playback, and reflects the player's state in play/pause buttons, a seek bar, a title and a
 * position text that blinks while paused. When the track resources describe an expandable list,
 * Audio294980_PlaylistManager loads, expands and saves it and reports back through local
 * broadcasts that PlaylistManagerReceiver handles; otherwise the list is built at once from
 * resource arrays. The playback binding and the three local receivers are set up in onStart and
 * released in onStop, so any code that uses the service must allow audioService to be null.
 * Shuffle and repeat modes are kept in shared preferences and applied both to this screen's list
 * and to the service's list. Context-menu actions can set a track as ringtone, notification or
 * alarm sound after settings and storage permission checks, share it, cache it through
 * AudioCacheService, or fetch its details into managed dialogs.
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
 * Implements the adapter's click and context-menu callbacks itself, so refreshList passes this
 * activity as each of the PlaylistAdapter constructor's first three arguments.
 */
public class Audio294980 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * this activity and the string "material".
     */
    private static ParentReachability parentChecker = new ParentReachability();

    /**
     * Obtained in onCreate, before onStart needs it. Each receiver field below is non-null exactly
     * while its receiver is registered: onStart registers it only when the field is null, and
     * onStop unregisters it and nulls the field. This keeps a receiver from being registered
     * twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private CacheConnection pendingCacheTask;

    /**
     * Background reconciliation of cache records; onStop cancels it and drops it so it does not
     * outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. onServiceConnected can swap it for the service's own instance
     * when the two are the same list, and the playlist manager's result replaces it after a load
     * or an expand.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Content view of the track info dialog (id 2). onCreateDialog inflates it, onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is saved across recreation
     * and applied again by a posted scrollTo, and it is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what the track info dialog displays. fillTrackInfo or
     * TrackInfoLoadedCallback fill them, and they survive recreation through the saved-state
     * bundle. A null or empty value hides its row, except the title, which falls back to the
     * track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) so that onPrepareDialog
     * knows what to load, saved as a Parcelable across recreation, and cleared when info arrives
     * or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The single info fetch currently running. onDestroy cancels it, and so does cancelling the
     * progress dialog.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewTrackHtml compares this value with a live stream's uri. When they match, no metadata
     * fetch starts and the dialog shows the basic info with empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * The refresh action from the options menu. It is null until the menu is built, or when the
     * menu does not offer refresh; spinner requests made meanwhile are kept in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before refreshMenuItem existed. onCreateOptionsMenu starts
     * the spinner at that point, and the flag is saved so the request survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * True while the track info dialog is meant to be up. The dialog's OK handler and its cancel
     * handler both clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    int defaultColor = -1;
    /**
     * Tint colours for the player controls. applyTheme may overwrite both, and until it does they
     * keep this initial value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour of the music controls bar, taken from the swatch colour recommended in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when no title view is found. It is saved across
     * recreation, and comparing it with the no_track string tells a real title from the
     * placeholder.
     */
    private String statusText;

    // pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * Request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound; both fields hold
     * -1 when nothing is queued. They are saved in the instance state, so a request that goes
     * through system settings survives recreation of the activity.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * cacheService stays null until cacheConnection reports a connection. Every cache action
     * therefore checks it, and when it is null the action starts AudioCacheService with an intent
     * instead.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * serviceBound becomes true only when playbackConnection connects, while bindRequested is set
     * as soon as bindService is called. onStop unbinds when either flag is set, which releases a
     * bind that has not connected yet as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Display rotation recorded at the end of onCreate; it holds -1 until then.
     */
    private int rotation = -1;
    /**
     * Switches for the context-menu sound and share actions. They are checked both when the menu
     * is built and when a choice is handled, so turning one off hides that action and also ignores
     * it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses whether the share item is pinned to the toolbar with an icon or removed from the
     * options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track resources describe a list that the playlist manager must load or expand.
     * It gates the manager work done in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * The visibility the blinker applies next. It starts false, so the first tick hides the
     * position text.
     */
    private boolean blinkVisible = false;

    /**
     * autoPlayTrack holds the launching intent's AutoPlayTrack extra, or -1 when there is none. It
     * is consumed by whichever of onServiceConnected and refreshList first sees both a list and a
     * bound service. autoPlayPending asks for the first track instead.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * fetch callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * A single Toast that showToast reuses, so quick repeated mode changes replace its text
     * instead of stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Each time the playback service connects, this brings the screen's list and the service's
     * list into line, then starts any requested auto-play and redraws the mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. The get() result is checked for null
            // below before it is used.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // A paused player on this same list makes the position text blink, just as a
                // Paused state broadcast does.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                final Playlist p = audioService.getPlaylist();
                // An empty or missing service list is replaced by this screen's list, with the
                // resume position cleared and auto-play off, so nothing starts playing on its own.
                if ((p == null) || (p.size() == 0)) {
                    // the service doesn't have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both sides hold the same list, the screen adopts the service's instance
                    // and hands it to the adapter. The rows then draw the current index and state
                    // that the service advances.
                    if (playlist.isSameAs(p)) { // same playlist
                        playlist = p;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(p);
                        }
                    }
                }
                // The requested track plays only if the service is stopped, or is paused on
                // another list; a list already playing or paused here is left alone. The request
                // is consumed in every case, so one extra value starts playback at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn from the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Keeps the cache service once it connects and gives it two file names in order: changeFile
     * with the shared cache file name, then loadForMerge with this screen's own file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.changeFile("audio_cache.dat");
            cacheService.loadForMerge("Audio294980_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops any pending cache connection task.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each Blinker tick flips the position text between visible and invisible, but only after the
     * view has been looked up. stopBlinking makes the text visible again, so stopping never leaves
     * it hidden.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // blink by toggling the visible/invisible state of the position text view
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the position text.
     * It posts itself again only while isPlaying is true, so the chain ends on its own at a pause
     * or a stop; updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // update seekbar
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, so the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // post the next update
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next run happens on the UI thread. onStop
                        // nulls seekBar, so the following run finds no bar and does not post
                        // again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294980_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A value of -1 means no mini toolbar colour was recommended, so the controls bar keeps its
     * background. The body text colour goes to applyTheme, where -1 again means fall back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int recommendedMiniToolbarColor, int recommendedBodyTextColor) {
        if (recommendedMiniToolbarColor != -1) {
            toolbarColor = recommendedMiniToolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(recommendedBodyTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio294980_activity_title);

        // The controls bar starts as a ViewStub. With NO_ID the inflated layout keeps its own root
        // id, and the stub is hidden if inflation yields no view.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
        // lazy lookup.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setOnClickListener(this);
        }

        ImageButton repeatIndicatorView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setOnClickListener(this);
        }

        // The recycler must exist in audio_main, because this line and several later methods use
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks `defaultColor` as not set yet. It then takes the value from
        // `StationNames.getDefaultIndex`, which the share fallback uses.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        // showingInfo records that a track info fetch was under way before recreation. Together
        // with showingTrackInfo it forces a fresh playlist load below.
        boolean showingInfo = false;
        // Restores what onSaveInstanceState wrote. Each key must match the one used there exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title so the control bar shows it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so recreating the activity does not
        // repeat it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // if the playlist manager is not working on a playlist
        if (!Audio294980_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294980_track_types, R.array.Audio294980_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 while track info is shown or pending, and one day
                // otherwise: 24 × 60 × 60 × 1000 = 86,400,000 ms. It is sent to the manager with
                // the load request.
                long maxAge = (showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            } else {
                // fromResources returns the expander to use, so its result replaces the local
                // before the modes and the owner class are set and build() runs.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio294980/playlist_718718_671848_294980";
                expander = expander.fromResources(
                        this,
                        R.array.Audio294980_track_files,
                        R.array.Audio294980_track_titles,
                        R.array.Audio294980_track_descriptions,
                        R.array.Audio294980_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes expandability; a recreated
            // activity keeps the values restored above. The list then arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294980_track_types, R.array.Audio294980_track_files);
                needRefresh = playlistExpandable;
            }
            // or if it is working on this one
            if (Audio294980_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys then change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyTheme(-1);
    }

    /**
     * Picks primaryColor from the recommended colour, or for -1 from the toolbar theme's primary
     * colour. secondaryColor becomes a contrasting shade when a toolbar theme exists. Then every
     * control is tinted: play, pause, prev, next, title and both times take primary, while the
     * shuffle and repeat indicators take secondary until their update methods tint them again.
     */
    private void applyTheme(int recommendedBodyTextColor) {
        if (recommendedBodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and no recommended colour, primaryColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                recommendedBodyTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = recommendedBodyTextColor;
            }
        } else {
            primaryColor = recommendedBodyTextColor;
        }
        // Without a toolbar theme the indicators use the same colour as the other controls.
        secondaryColor = primaryColor;

        // if our theme has its own toolbar color, use some contrasting shade of that instead
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Loads the content ad again into the same layout when the delayed-ad signal arrives.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Cancels any running info fetch and forgets its item and the service reference. Unbinding and
     * receiver cleanup have already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop reach the service as start intents that
     * carry its own action strings, and do nothing without a bound service. Prev and next drive
     * the service only while it plays this list; otherwise they just move the local selection. The
     * indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // no-op if service isn't bound
                if (audioService != null) {
                    // Play first hands this list to the service and clears its resume position. It
                    // then starts the service at the list's current index, or at 0 when there is
                    // no list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    final int startIndex =
                        playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", startIndex);
                    // Player type 0 is sent here, as in the start intent from onStart.
                    intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // no-op if service isn't bound
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // no-op if service isn't bound
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // if playing on this activity, go to previous track
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
                } else {
                    // otherwise, adjust the playlist and tell the adapter to update itself
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // if playing on this activity, go to next track
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
                } else {
                    // otherwise, adjust the playlist and tell the adapter to update itself
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other
                // than SEQUENTIAL counts as on and is turned off.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the options menu from audio_list_options_menu, then pins or removes the share item
     * and keeps or removes refresh. Keeping refreshMenuItem here is what lets showRefreshSpinner
     * expand its action view, and a spin requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles share, refresh, the mode items, stop and go-to-current-track. Anything left
     * unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // When the service has a track, the share text is its now-playing text plus the
                // uri of a remote item; otherwise it comes from the list's chosen item. If both
                // give nothing, the station name at index defaultColor is used. Example: now
                // playing "Song A" on a remote item gives the listening_to text for "Song A", a
                // space, then the uri.
                String share = "";
                // metadata is only available from the service while it has a track
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is never shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            share = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (share.length() > 0) {
                                share +=  " ";
                            }
                            share += item2.uri;
                        }
                    }
                } else {
                    // show the currently chosen track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        share = getListeningText(playlist.getCurrentItem());
                    }
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);

                handled = true;
                break;
            case R.id.refresh:
                // refresh playlist from file
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode is set they also reach the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items act only when a list exists; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return (super.onOptionsItemSelected(item) ? true : false);
        }
        return true;
    }

    /**
     * Before each display, checks the submenu entry that matches the stored shuffle mode and
     * repeat mode. A repeat value outside the three known ones checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                // set the check for the current shuffle mode menu option
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                // set the check for the current repeat mode menu option
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ones applySoundWithPermission passes, so a granted storage
     * permission applies the queued sound type to pendingTrackIndex. Afterwards the queue is
     * cleared whatever the code or the outcome, even for codes that the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear the queued request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * True only when the service is bound and holds a list that isSameAs this screen's list. Most
     * player UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as able. Only a device that reports PHONE_TYPE_NONE is
     * refused, which hides the ringtone menu item and blocks the ringtone type in setAsSound.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Queues the request, then explains why settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * cancel, or dismissing the dialog, clears the queue.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt,
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public final void onClick(DialogInterface dialog, int which) {
                                         switch (which) {
                                             default:
                                             case DialogInterface.BUTTON_NEGATIVE:
                                                 // reset the request code and track index
                                                 pendingRequestCode = -1;
                                                 pendingTrackIndex = -1;
                                                 break;
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // launch settings
                                                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                 intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                                                 startActivityForResult(intent, 50);
                                                 break;
                                         }
                                     }
                                 },
                                 new DialogInterface.OnCancelListener() {
                                     @Override
                                     public final void onCancel(DialogInterface dialog) {
                                         // reset the request code and track index
                                         pendingRequestCode = -1;
                                         pendingTrackIndex = -1;
                                     }
                                 });
    }

    /**
     * A sound can only be set with WRITE_EXTERNAL_STORAGE. If it is already granted, the sound is
     * applied at once and the queue cleared. Otherwise the permission is requested, possibly after
     * an explanation dialog, using the request code itself as the permission request code, and
     * onRequestPermissionsResult finishes the job. The queue stays filled while the system prompt
     * is up.
     */
    private void applySoundWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then request the permission if the user agrees
                final String prompt = getString(R.string.file_save_permission_request);

                showConfirmDialog(prompt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // reset the request code and track index
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio294980.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // reset the request code and track index
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // permission already granted
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each entry's item id is the list position, which onContextItemSelected reads back; the group
     * id selects the action. Nothing is added for an invalid position, and the track info entry
     * needs a real item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony; see canSetRingtone.
            if (ringtoneEnabled && canSetRingtone()) {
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
     * Dispatches on the group id given when the menu was built, and also on groups 11 to 19, which
     * cache, play, pause, stop, reset or delete a track. The sound groups check settings access
     * first and the storage permission second. Unknown groups go to the superclass. Every known
     * group returns true, even when its guard did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // the item id carries the position in the list
        final int id = aItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(aItem);
        }

        int groupId = aItem.getGroupId();
        switch (groupId) {
            case 1:
                // Settings access comes first. With it, the storage permission step follows;
                // without it, the user is sent to system settings and onActivityResult resumes the
                // request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    // Setting pendingItem before showDialog(3) is what tells onPrepareDialog which
                    // track to fetch.
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    // Uses the item's listening text, or the station name fallback when the item
                    // has neither a title nor a uri.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String share = getListeningText(item);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // cache the track and play it when the download is done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    // Only downloadable tracks that are not live streams are cached.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two fresh ids from IdGenerator serve as request codes, so the play
                        // PendingIntent and the load PendingIntent differ from each other and from
                        // earlier ones and do not match an existing PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = item.title;
                        // The play intent carries the track index, the list id, the manager's
                        // action prefix, the title when there is one, and a PendingIntent that
                        // reloads the saved playlist file. It is wrapped as a PendingIntent and
                        // handed over with the download request.
                        Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio294980_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio294980_PlaylistManager.createLoadIntent(this, "Audio294980_playlist.json");
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playService = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playService == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same download is
                        // requested by starting AudioCacheService with the uri, the auto-play flag
                        // and the play PendingIntent as extras.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, playService);
                        } else {
                            Intent cacheIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", playService);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // cache the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // stop caching the track
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen position.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only on the track this list is currently playing in the
            // service; for any other position they do nothing.
            case 16:
                if (audioService != null) {
                    if ((playlist != null) &&
                        (isPlayingThisPlaylist()) &&
                        (playlist.isCurrentIndex(id))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if ((playlist != null) &&
                        (isPlayingThisPlaylist()) &&
                        (playlist.isCurrentIndex(id))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // reset the resume position
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if ((isPlayingThisPlaylist()) &&
                        (playlist.isCurrentIndex(id))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        return true;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with the given maximum age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294980.PlaylistManager.action.LOAD", null, this, Audio294980_PlaylistManager.class);
        intent.putExtra(
            "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
            "Audio294980_playlist.json");
        intent.putExtra(
            "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current list to the manager through its static setter before starting the SAVE
     * action, so the service saves this very object. The PLAYLIST_SAVED broadcast needs no
     * handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294980.PlaylistManager.action.SAVE", null, this, Audio294980_PlaylistManager.class);
        intent.putExtra(
            "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
            "Audio294980_playlist.json");
        Audio294980_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // start the expander service, which will generate the playlist
        // and signal back for the activity to contain that new playlist
        Intent intent = new Intent(
            "com.solnorel.kicau25.id.Audio294980.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio294980_PlaylistManager.class);

        // The list handed to the manager carries only the path, the modes and the owner class. The
        // tracks come from the resource ids in the extras below, and the manager saves the result
        // because SAVE_AFTER_EXPANDING is true.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio294980/playlist_718718_671848_294980";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio294980_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio294980_track_files);
        intent.putExtra(
            "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio294980_track_titles);
        intent.putExtra(
            "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio294980_track_descriptions);
        intent.putExtra(
            "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio294980_track_types);
        intent.putExtra(
            "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
            "Audio294980_playlist.json");
        intent.putExtra(
            "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        showRefreshSpinner();
    }

    /**
     * Clearing the flag first means it stays set only when the request cannot be honoured yet.
     */
    private void showRefreshSpinner() {
        refreshSpinning = false;
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;
            MenuItemCompat.expandActionView(item);
        } else {
            // remember to start it once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view when it exists, and always clears any deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;
            MenuItemCompat.collapseActionView(item);
        }
        refreshSpinning = false;
    }

    /**
     * Attaches or updates the adapter with the current list, scrolls to the position saved by
     * savePlaylistState, then starts a pending auto-play under the same rules as
     * onServiceConnected. It returns early when there is nothing to play, so autoPlayPending is
     * cleared only once a list and a service are both present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294980));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // restore scroll
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // start a requested track once both the playlist and the service are there
        if ((playlist != null) && (audioService != null)) {
            // The requested track plays only if the service is stopped, or paused on another list;
            // the request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the list's current index. Then, if the adapter has an item at that index and the
     * service is bound, it hands the service this list and starts it at that index. The item is
     * read through the adapter, so the adapter must already be set. Without a connection it binds
     * with the same intent, and onServiceConnected refreshes the controls; with one, the controls
     * update now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra(
                "com.solnorel.kicau25.id.extra.TRACK_INDEX",
                index);
            startService(intent);
            // Dropping the cached title view makes the next updateControls rewrite the title from
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Negative positions are ignored; RecyclerView uses -1 for "no position".
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text for one item: the title, then whichever of album, artist and year are
     * set, comma-separated in parentheses, then the uri for remote items. Example: title "Song",
     * album "Blue", no artist, year "1999" gives "Song (Blue, 1999)". An item without a title
     * falls back to its uri. With neither, or a null item, it returns an empty string so callers
     * can choose their own fallback.
     */
    private String getListeningText(AudioItem item) {
        String texts = "";

        if (item != null) {
            String newTitle = item.title;
            if (newTitle != null && newTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String albumTrackNumber = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbumTrackNumber = albumTrackNumber != null && albumTrackNumber.length() > 0;
                if (hasAlbum || hasArtist || hasAlbumTrackNumber) {
                    // append the details in parentheses, separated by commas
                    newTitle = newTitle.concat(" (");
                    if (hasAlbum) {
                        newTitle = newTitle.concat(album);
                        if (hasArtist) {
                            newTitle  = newTitle.concat(", ").concat(artist);
                            if (hasAlbumTrackNumber) {
                                newTitle  = newTitle.concat(", ").concat(albumTrackNumber);
                            }
                        } else if (hasAlbumTrackNumber) {
                            newTitle  = newTitle.concat(", ").concat(albumTrackNumber);
                        }
                    } else if (hasArtist) {
                        newTitle  = newTitle.concat(artist);
                        if (hasAlbumTrackNumber) {
                            newTitle  = newTitle.concat(", ").concat(albumTrackNumber);
                        }
                    } else {
                        newTitle  = newTitle.concat(albumTrackNumber);
                    }
                    newTitle  = newTitle.concat(")");
                }
                if (item.isRemote()) {
                    if (newTitle.length() > 0) {
                        newTitle +=  " ";
                    }
                    newTitle += item.uri;
                }
                texts = newTitle;
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    texts = item.uri;
                }
            }
        }
        return texts.length() > 0 ? getString(R.string.listening_to, texts) : "";
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. Enum.valueOf never returns null, so
     * the fallbacks to the list's mode or the service's mode run only when getPrefs yields null. A
     * stored name that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Follows the same pattern as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Both mode keys live in this named preferences file, separate from getPreferences(0), which
     * holds the list position and the player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. Every other mode restores
     * the shuffle drawable tinted with secondaryColor, so the active mode stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the screen's list and the service's list, stores it, and shows the
     * message when one is given. When shuffling, the service's list is shuffled only if its order
     * differs from the freshly shuffled local list, so a shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes to disk before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor. The final SRC_IN filter sets
     * the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through its own setter; then the local list, the icon and the stored
     * preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text, and its text
     * is swapped on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's list is only touched when a new list is given. If the service holds a list
        // that differs from this screen's previous one, the new list takes over only when it
        // isSameAs the service's list, and its current index is then matched to the track the
        // service is playing. The player state is copied to the new list, and the new list is
        // handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // When the service already holds a list equal to the screen's previous one, no
                // index matching is needed.
                if (!current.isEqualTo(playlist)) {
                    // A service busy with an unrelated list is left untouched.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service list's own index is trusted only if the item there is the one
                    // the service reports as current. Otherwise the new list is searched, first by
                    // item and then by uri, and a result of -1 changes nothing. Example: the
                    // service plays the item at index 4, the new list holds it at 2, so index 2 is
                    // set.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * A cache entry counts as valid only when the cache service is bound, a file name is given,
     * and the file exists at the service's cache path.
     */
    private boolean isCachedFileValid(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The track info scroll offset is refreshed from the
     * dialog's ScrollView and written only while that dialog shows; otherwise it is not written,
     * and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Returning to a stopped screen with an expandable list brings the list back in line with the
     * manager's stored status after resetting the ad manager. EXPANDED expands again from
     * resources, SAVED reloads the saved file with a one-day maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio294980_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds to AudioService once per start and registers the three local receivers. Each receiver
     * is guarded by its null field, so a second onStart without an onStop cannot register it
     * twice, and onStop undoes all of this. The bind uses the START action and player type 0, and
     * onServiceConnected completes the setup.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                LocalBroadcastManager manager = broadcastManager;
                manager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                LocalBroadcastManager manager = broadcastManager;
                manager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                LocalBroadcastManager manager = broadcastManager;
                manager.registerReceiver(playlistReceiver, filter);
            }
        }
        // show playing info, if valid
        updateControls();
    }

    /**
     * True for any non-null uri other than lastBadHtml. A null uri counts as not new, so no fetch
     * starts for it.
     */
    private boolean isNewTrackHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Stores in this activity's preferences the first fully visible row, and the list's player
     * state name and current track; refreshList reads listIndex back. It is called from onPause
     * and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0; // empty or no visible items
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                // persist active list index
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

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Looks up the seek bar afresh each time, because onStop drops it. While the service plays
     * this list, it sets the bar's range to the duration, fills in the title, position and total
     * time, restarts the once-a-second updater while playing, and installs a listener that seeks
     * on user drags. Otherwise it disables the bar, shows zero times and the no_track title, stops
     * blinking and redraws the list.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // if this service is valid for this playlist:
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's max and progress take the service's duration and position
                    // directly, so TimeFormatter receives the same units for both.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten when no title view is cached, when nothing has been
                    // shown yet, or when the placeholder is up; otherwise a title set from a
                    // broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int ttl = audioService.getDuration();
                    setTotalTime((ttl != -1 ? TimeFormatter.format(ttl) : "0:00"));
                    // start updating locally
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The updater's own setProgress calls arrive with
                        // fromUser false and are ignored, so they do not feed back into seeks.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // The position text follows the drag whenever the service is
                                // bound, but a seek is sent only while this list is playing.
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while this list is playing, play in every
     * other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldShowPause = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Returns the bar and the position text to zero after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Acts only once the position view has been looked up, then makes it visible so a stop in
     * mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds if a bind was made or requested, unregisters the three receivers and
     * stops the blinker. Cached views are dropped so that onStart and updateControls look them up
     * again, and the refresh spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio294980_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Checking bindRequested as well releases a bind whose connection has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            LocalBroadcastManager manager = broadcastManager;
            manager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            LocalBroadcastManager manager = broadcastManager;
            manager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            LocalBroadcastManager manager = broadcastManager;
            manager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinker is started again when the service reconnects in a paused state.
        if (blinkController != null) {
            blinkController.stop();
        }
        // cleaning up held back references
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this screen's
     * list. Broadcasts during another list's playback, errors included, are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf fails.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // a new track is loading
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
                    case Playing:
                        // kick-start the progress updates
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears a real title but leaves the no_track placeholder in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // blink the current playing time while paused
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the bar directly; a missing extra counts as 0.
                    int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder. While the service is stopped, a new text
                // replaces the title only when nothing or the placeholder is showing; a real title
                // is blanked instead.
                boolean isStopped = (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped);

                String title = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (isStopped) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache service's per-track records into line with the files on disk and with the
     * player, in the background, for each item of the owner's list; owner must be set before
     * execute. It returns whether any record changed, and onPostExecute redraws the list only
     * then. The loops check isCancelled on each item, so a cancel from onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio294980 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // bring the cache states in line with the files on disk and the player
            Playlist list = owner.playlist;
            boolean changed = false;
            if ((list != null) && (owner.cacheService != null)) {
                // A cached file counts as valid only when caching is enabled and the file exists,
                // so with caching off every cached flag is cleared. With auto-download on, queued
                // tracks are queued again.
                final boolean deleteInvalidFiles = CacheSettings.isCacheEnabled();
                final boolean clearInvalidDownloads = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    final boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem playingItem = (isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    final int size = owner.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (owner.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                // A record flagged as cached loses the flag when its file is not
                                // valid. A DOWNLOADED record without the flag gains it when the
                                // file is valid, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(deleteInvalidFiles && owner.isCachedFileValid(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deleteInvalidFiles && owner.isCachedFileValid(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED track is queued again if it is
                                // downloadable and not live. A record left in PLAYING or STREAMING
                                // for a track the service is not playing here becomes STOPPED.
                                if (clearInvalidDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isPlayingItem)) {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service plays becomes STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; it is left alone when
                            // stopped.
                            if (isPlayingThisPlaylist && isPlayingItem) {
                                // mirror the player status on the cache entry
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setItemState(fromUri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and player-related states
                    // are left as they are.
                    final int size = owner.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (owner.cacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                if (deleteInvalidFiles && owner.isCachedFileValid(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (deleteInvalidFiles && owner.isCachedFileValid(cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground. The list is redrawn only when something
         * changed, the task was not cancelled and the owner still has its recycler.
         */
        @Override
        protected final void onPostExecute(Object changedResult) {
            Boolean changed = (Boolean) changedResult;
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes in the manager's results. LOADED and EXPANDED both install the manager's current list
     * with the stored modes, bring the service in line and refresh the list; LOADED also saves the
     * list and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED builds the
     * list from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the new playlist only if it was playing the old one (or none)
                boolean updateService = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                // updateService was computed above against the old list, which is why that check
                // runs before the list is replaced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist p = Audio294980_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The stored modes override whatever modes the loaded list carries.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is written straight back through savePlaylist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The controls are refreshed, and the blinker resumes for a paused player, as
                    // on connection.
                    updateControls();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing is loaded, the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist p = Audio294980_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager had no list to hand over.
                hideRefreshSpinner();
            } else if ("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.solnorel.kicau25.id.Audio294980.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the screen, by stopping the spinner.
                String status = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither one changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is not used;
     * canWriteSettings is checked again instead. Granted access resumes the queued request through
     * the storage permission step, and a denial clears the queue.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // did the user allow modifying system settings?
            if (canWriteSettings()) {
                // apply the pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // reset the request code and track index
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; dismissing the
     * dialog reaches cancelListener.
     */
    private void showConfirmDialog(String prompt,
                                          DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt).
            setPositiveButton(android.R.string.ok, okListener).
            setNegativeButton(android.R.string.cancel, okListener).
            setOnCancelListener(cancelListener).
            create().show();
    }

    /**
     * Checks in order that external storage is mounted, that there is a list, that the index is
     * valid and holds an item, that the item is not a live stream, and, for the ringtone type,
     * that the device has telephony. Each failure shows its own toast. Only when all pass is
     * SetRingtoneService started with the item, the list's folder and the RingtoneManager type.
     */
    private void setAsSound(int contextTrackIndex, int ringtoneType) {
        // without external storage the sound cannot be saved
        boolean success = "mounted".equals(Environment.getExternalStorageState());
        if (success) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(contextTrackIndex)) {
                    item = playlist.getItem(contextTrackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers may pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Builds the managed dialogs: id 2 is the track info dialog around trackInfoView, and id 3 is
     * an indeterminate progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    ).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only an active fetch is cancelled, and removeDialog then discards the
                        // dialog so the next showDialog(3) builds a new one. With no task, the
                        // cancel closes the dialog without clearing pendingItem.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the views from the trackInfo
     * fields. For dialog 3 it starts the fetch that suits pendingItem: stream metadata for live
     * streams, asset file info for assets, and stream info for the rest. Asset and stream results
     * come back through TrackInfoLoadedCallback, which closes dialog 3 and opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll offset is applied again only when the description row is shown.
                if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    // restore the scroll position once laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml gets no network fetch; the basic
                    // info is shown with empty metadata.
                    if (isNewTrackHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoItemCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the list's folder plus the uri, or the uri alone when
                        // the folder is null or empty. Example: folder "music" and uri "a.mp3"
                        // give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // fall back to the basic track info
                            handler.post(new ShowEmptyTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is
            // removed and the failure shown.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    // shows or hides one heading/line/text group of the track info dialog
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
        // The heading, the divider line and the text share one visibility: all shown for a
        // non-empty value, all gone otherwise. The text is set only when there is a value. The
        // method returns true only when the value was actually displayed. Callers make sure
        // trackInfoView exists.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (hasValue) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return hasValue && text != null;
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata, the title becomes the item
     * title, two line separators and the current song, and the extra block lists status, current
     * and unique listeners, peak, maximum and bitrate on separate lines. Otherwise it uses the
     * plain title and no extra block. Artist, album and year are always blanked, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String extra;
        // info is compared by reference with ShoutcastInfo.empty(), so only that exact object
        // counts as having no metadata.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: title "Radio One" and song "Tune" give "Radio One", a blank line, then
            // "Tune"; an empty song title leaves just "Radio One".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Any non-zero status reads as online.
            int status = (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            extra = getString(status) + newline +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            extra = "";
        }
        trackInfoShoutcast = extra;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once. Then, on the main thread, it closes the progress dialog,
     * fills the fields, resets the scroll and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 removeDialog(3);
                                 fillTrackInfo(item, info);
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 isNewTrackHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Receives asset and stream info results. It closes the progress dialog, clears the pending
     * fetch and fills the dialog fields from the item and the result; a null result gives blank
     * artist, album and year. It then shows dialog 2. Because it touches dialogs directly, it
     * relies on being called on the main thread.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoListener {

    	final AudioItem item;
    	final Audio294980 owner;

    	TrackInfoLoadedCallback(Audio294980 parent, AudioItem newItem) {
    		owner = parent; 
    		item = newItem;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo trackInfo) {

    		owner.removeDialog(3);
    		owner.pendingTask = null;
    		owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            if ( trackInfo != null ) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else {
            	owner.trackInfoArtist = "";
            	owner.trackInfoAlbum = "";
            	owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);

    	}
    }

    /**
     * Posted when no item is pending: it closes the progress dialog and shows the
     * unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

    	final Audio294980 owner;

    	TrackInfoErrorRunnable(Audio294980 parent) {
    		owner = parent; 
    	}

    	@Override
    	public final void run() {
    		owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    			.show();
    	}
    }
}
