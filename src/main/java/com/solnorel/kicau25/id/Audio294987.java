/*
 * Runs a screen that lists a playlist of audio tracks with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Audio294987_PlaylistManager service. That service hands the result back through a static field
 * plus a local broadcast, which PlaylistManagerReceiver adopts and reconciles with the service's
 * own playlist. AudioServiceReceiver turns playback broadcasts into seek bar, time, title and
 * button updates. A track's context menu starts flows that fetch track info into a progress dialog
 * and then an info dialog, set a track as ringtone after permission prompts, share a track, or
 * manage its cached download.
 */
package com.solnorel.kicau25.id;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the control buttons and, through the three `this` arguments given
 * to PlaylistAdapter in refreshList, as the row click and row context menu listener for the list.
 */
public class Audio294987 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop; the null checks in onStart stop a second registration when onStart runs again
     * without an onStop in between.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Captured in onCreateOptionsMenu only when needRefreshAction is set, and null otherwise.
     * While it is null, showRefreshProgress can only remember the request in
     * actionProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is asked for before the menu item exists. onCreateOptionsMenu
     * replays it, and it is kept across recreation under "StartProgressWhenActionReady".
     */
    private boolean actionProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable, so playlists built only from resources get no refresh action.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the resource track lists need the manager
     * service. It gates saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true once both playlist and service exist, refreshList or onServiceConnected starts
     * track 0. Both paths clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * The running metadata fetch, if any. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * The track whose info is being fetched. It is set before dialog 3 is shown, read by
     * onPrepareDialog to start the fetch, cleared when the fetch ends, and saved as
     * "GettingTrackInfo" so a fetch survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onCreate uses it to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it from the
     * live view, and onPrepareDialog scrolls back to it once layout has run.
     */
    int trackInfoScrollY;
    /**
     * These strings are written by setTrackInfoFields and read by onPrepareDialog; a null or empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The URI that isNewTrackHtml compares against; a live stream whose URI equals it skips the
     * Shoutcast fetch. Being volatile, a write is seen by every thread at once, and it is saved
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist this screen shows. It may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's loaded instance in PlaylistManagerReceiver, so both
     * sides share one object.
     */
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex this remembers a ringtone request across permission screens.
     * Codes 1, 2 and 3 mean ringtone, notification and alarm, and -1 in either field means nothing
     * is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing so
     * later comparisons with the no_track placeholder still work.
     */
    private String statusText;
    /**
     * Holds the value returned by StationNames.getDefaultIndex and is passed to
     * StationNames.getName to build the fallback share text; -1 means not yet set.
     */
    int accentColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or unbind.
     * bindRequested stops onStart from binding twice while a connection is still pending.
     */
    private boolean serviceBound;
    /**
     * Taken from the binder's serviceReference in onServiceConnected and set to null in onDestroy.
     * A disconnect only clears serviceBound, so code must null-check this field rather than rely
     * on the flag.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Context menu groups 11, 12 and 19 fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean bindRequested;
    private boolean cacheBound;
    private SeekBar seekBar;
    /**
     * One Toast is reused so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast;
    /**
     * primaryColor tints the play, pause, previous and next buttons, the title and the times, and
     * marks an active indicator. secondaryColor tints an inactive shuffle or repeat indicator.
     * Both are set by applyThemeColors.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * All five are true from the constructor. They decide which context menu entries appear and
     * are checked again when an entry is chosen.
     */
    private boolean allowRingtone;
    private boolean allowNotificationSound;
    private boolean allowAlarmSound;
    private boolean allowShare;
    private boolean showShareAction;
    private int toolbarColor;
    /**
     * Shared by all instances and created in the static initialiser at the end of the class;
     * isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentReachability helper;
    /**
     * Flipped by the blinker runnable on every tick so the current time view alternates between
     * shown and hidden.
     */
    private boolean titleBlinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity.
     * showTrackInfo and onPrepareDialog use it to move dialog work out of the current call.
     */
    private final Handler handler;
    private Blinker titleBlinker;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingCacheInfo;
    /**
     * The display rotation read at the end of onCreate, or -1 when no display was returned.
     */
    private int rotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Whichever of onServiceConnected and refreshList first sees both a playlist
     * and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    /**
     * Puts the -1 sentinels in place and builds the blinker, both service connections and the
     * progress updater as inner objects that read and write this activity's fields.
     */
    public Audio294987() {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.allowRingtone = true;
        this.allowNotificationSound = true;
        this.allowAlarmSound = true;
        this.allowShare = true;
        this.showShareAction = true;
        this.titleBlinkVisible = false;
        this.handler = new Handler();
        // Each run flips currentTimeView between VISIBLE (0) and INVISIBLE (4), which makes the
        // time blink while playback is paused; stopTitleBlink forces it back to VISIBLE.
        this.titleBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio294987.this.currentTimeView != null) {
                    Audio294987.this.currentTimeView.setVisibility(Audio294987.this.titleBlinkVisible ? 0 : 4);
                    Audio294987.this.titleBlinkVisible = !Audio294987.this.titleBlinkVisible;
                }
            }
        });
        this.rotation = -1;
        this.accentColor = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            // Runs whenever the playback service binds. It first redraws the controls, then
            // reconciles playlists, then consumes any pending autoplay request, in that order so
            // the autoplay sees the reconciled playlist.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio294987.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio294987.this.serviceBound = true;
                Audio294987.this.updatePlaybackUi();
                // When the service is already paused on this playlist, the time starts blinking at
                // once instead of waiting for the next STATE_CHANGED broadcast.
                if (Audio294987.this.audioService != null && Audio294987.this.isPlayingCurrentPlaylist() && Audio294987.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio294987.this.titleBlinker != null) {
                        Audio294987.this.titleBlinker.start();
                    }
                }
                // Reconciliation: a service with no playlist, or an empty one, receives this
                // screen's playlist. If the service already holds a playlist isSameAs this one,
                // the screen adopts the service's instance and points the adapter at it so both
                // share the current index. Any other playlist is left alone.
                if (Audio294987.this.playlist != null && Audio294987.this.audioService != null) {
                    final Playlist playlist = Audio294987.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio294987.this.audioService.setPlaylist(Audio294987.this.playlist);
                        Audio294987.this.audioService.resumePosition = 0;
                        Audio294987.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio294987.this.playlist.isSameAs(playlist)) {
                        Audio294987.this.playlist = playlist;
                        Audio294987.this.audioService.resumePosition = 0;
                        Audio294987.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio294987.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // Autoplay starts only when the service is stopped, or paused on a different
                    // playlist, so a track already running from this playlist is not restarted.
                    // For example, with autoPlayTrack 2 and the service playing this playlist,
                    // nothing is played, yet the request is still cleared.
                    if (Audio294987.this.autoPlayTrack >= 0) {
                        if (Audio294987.this.audioService.isStopped() || Audio294987.this.audioService.isPaused() && !Audio294987.this.isPlayingCurrentPlaylist()) {
                            Audio294987.this.playTrack(Audio294987.this.autoPlayTrack);
                        }
                        Audio294987.this.autoPlayTrack = -1;
                        Audio294987.this.autoPlayPending = false;
                    }
                    else if (Audio294987.this.autoPlayPending) {
                        Audio294987.this.playTrack(0);
                        Audio294987.this.autoPlayPending = false;
                    }
                }
                // The indicators are redrawn from the stored preferences, which may differ from
                // the modes the service had.
                Audio294987.this.updateShuffleIndicator(Audio294987.this.getShuffleMode());
                Audio294987.this.updateRepeatIndicator(Audio294987.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio294987.this.serviceBound = false;
            }
        };
        // On connect, the cache service is pointed at "audio_cache.dat" and then asked to merge
        // entries from this screen's own "Audio294987_cache.dat" file.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio294987.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio294987.this.cacheBound = true;
                Audio294987.this.audioCacheService.changeFile("audio_cache.dat");
                Audio294987.this.audioCacheService.loadForMerge("Audio294987_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio294987.this.cacheBound = false;
                Audio294987.this.pendingCacheInfo = null;
            }
        };
        // Repaints the seek bar and current time from the service's position and re-posts itself
        // every 1000 ms while playback is running. The chain ends once the service is no longer
        // playing, the service is null, or onStop has set seekBar to null.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio294987.this.audioService == null) {
                    return;
                }
                if (Audio294987.this.seekBar != null) {
                    final int position = Audio294987.this.audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" instead of formatting it.
                    if (position != -1) {
                        Audio294987.this.seekBar.setProgress(position);
                        Audio294987.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio294987.this.seekBar.setProgress(position);
                        Audio294987.this.setCurrentTime("0:00");
                    }
                    if (Audio294987.this.audioService.isPlaying()) {
                        Audio294987.this.seekBar.postDelayed(Audio294987.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Album, artist and year that are present go in
     * parentheses after the title, joined by ", ", and remote items also get their URI after a
     * space. For example, title "Song", artist "Bob" and year "1999" with no album give "Song
     * (Bob, 1999)". With no title the URI alone is used, and an item with neither gives "".
     */
    private String buildListeningText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean b = album != null && album.length() > 0;
                final boolean b2 = artist != null && artist.length() > 0;
                final boolean b3 = year != null && year.length() > 0;
                if (b || b2 || b3) {
                    String string = title + " (";
                    // Without an album, the artist comes first and the year follows after ", ", or
                    // the year stands alone when there is no artist; parentheses are only added
                    // when at least one of the three is present.
                    if (b) {
                        string = string + album;
                        if (b2) {
                            string = string + ", " + artist;
                        }
                        if (b3) {
                            string = string + ", " + year;
                        }
                    }
                    else if (!b2) {
                        if (b3) {
                            string = string + year;
                        }
                    }
                    else {
                        string = string + artist;
                        if (b3) {
                            string = string + ", " + year;
                        }
                    }
                    title = string + ")";
                }
                // Only remote items carry their URI in the text; local items share just the title
                // part.
                if (audioItem.isRemote()) {
                    String s6 = title;
                    if (title.length() > 0) {
                        s6 = title + " ";
                    }
                    s = s6 + audioItem.uri;
                }
                else {
                    s = title;
                }
            }
            else {
                // A track with no title falls back to its raw URI, whether or not it is remote.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        // The result goes through the listening_to format string, or is empty when the text built
        // above is empty.
        return s.length() > 0 ? this.getString(R.string.listening_to, s) : "";
    }

    /**
     * From API 23 the WRITE_SETTINGS grant must be checked at runtime with
     * Settings.System.canWrite. Older releases grant it at install time, so the method returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager type constants 1 (ringtone), 2 (notification) and 4 (alarm) to
     * display names. Any other value throws IllegalArgumentException, so callers must pass only
     * these three.
     */
    private String getRingtoneTypeName(final int n) {
        int n2;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A device without that service, where the
     * manager is null, is still treated as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewTrackHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * The test that gates most UI reactions. It is false whenever the service or the playlist is
     * missing, and otherwise defers to Playlist.isSameAs on the service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the allowed age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and NOT_LOADED falls through to expandPlaylist.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294987.PlaylistManager.action.LOAD", null, this, Audio294987_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294987_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * n is the track index and n2 a RingtoneManager type. The checks run in order (external
     * storage mounted, playlist present, index valid, not a live stream, telephony for ringtones),
     * and the first one that fails shows a toast and stops. Only then is the work handed to
     * SetRingtoneService, together with the playlist folder.
     */
    private void setTrackAsRingtoneType(final int n, final int n2) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            final AudioItem item;
            if (this.playlist.isValidIndex(n)) {
                item = this.playlist.getItem(n);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type (1) needs telephony; notification and alarm sounds are
                // still allowed on devices without a phone.
                if (!this.hasTelephony() && n2 == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", n2);
                this.startService(intent);
                return;
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Fills the info-dialog fields. Shoutcast info is used only when it is non-null and is not the
     * instance ShoutcastInfo.empty() returns, since != compares references. A non-empty song title
     * is appended to the item title after two line separators, and a non-zero status selects the
     * online string. Artist, album and year are always set to "", so those sections stay hidden.
     */
    private void setTrackInfoFields(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        final String trackInfoShoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcastText = this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        }
        else {
            this.trackInfoTitle = audioItem.title;
            trackInfoShoutcastText = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Both time setters look the view up only while the cached reference is null and do nothing
     * when the layout lacks that view.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it, and without one
     * nothing is updated. When the service is playing this playlist, the bar, times, title and
     * buttons are taken from the service. Otherwise everything is reset to the idle "no track"
     * state.
     */
    private void updatePlaybackUi() {
        boolean playing = true;
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten only when no title view is cached yet, no status has been
                // set, or the status is the no_track placeholder, so an error message shown as the
                // title is not overwritten. playTrack nulls trackTitleView to force this refresh.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int duration = this.audioService.getDuration();
                String time;
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                }
                else {
                    time = "0:00";
                }
                this.setTotalTime(time);
                // The first progress tick is posted only while audio is actually playing; a paused
                // track keeps a still bar.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // The listener is installed again on each refresh. Only changes made by the user
            // (fromUser) seek the service, and only when it is playing this playlist; the time
            // label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                    if (b && Audio294987.this.audioService != null) {
                        if (Audio294987.this.isPlayingCurrentPlaylist()) {
                            Audio294987.this.audioService.seekTo(n);
                        }
                        Audio294987.this.setCurrentTime(TimeFormatter.format(n));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // Pause shows and play hides only when the service is playing and the playlist is this
            // screen's.
            final boolean b = this.audioService.isPlaying();
            if (!b || !this.isPlayingCurrentPlaylist()) {
                playing = false;
            }
            if (this.playButton == null) {
                this.playButton = (ImageButton)this.findViewById(R.id.play);
            }
            if (this.playButton != null) {
                if (playing) {
                    this.playButton.setVisibility(View.GONE);
                }
                else {
                    this.playButton.setVisibility(View.VISIBLE);
                }
            }
            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
            }
            if (this.pauseButton != null) {
                if (playing) {
                    this.pauseButton.setVisibility(View.VISIBLE);
                }
                else {
                    this.pauseButton.setVisibility(View.GONE);
                }
            }
        }
        else {
            // Idle state: the seek bar is disabled and zeroed, play is shown, blinking stops and
            // the list is redrawn so its rows re-render without a current track.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The requested playing state is ANDed with isPlayingCurrentPlaylist, so a service playing
     * some other playlist still shows play. The two buttons always have opposite visibility.
     */
    private void updatePlayPauseButtons(boolean b) {
        if (b && this.isPlayingCurrentPlaylist()) {
            b = true;
        }
        else {
            b = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain repeat icon, and both are tinted
     * with primaryColor. OFF and any other value show the plain icon in secondaryColor, so the
     * tint marks whether repeat is on.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * SHUFFLE only retints the button with primaryColor and keeps whatever drawable it has;
     * SEQUENTIAL and any other value reset the shuffle icon with the inactive secondaryColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * A primaryColor of -1 means the toolbar theme's primary colour is used, and the existing
     * value is kept when the theme attribute is missing. secondaryColor starts equal to
     * primaryColor and is replaced with the theme's secondary colour when a toolbar theme exists.
     * onCreate calls this with -1 and onToolbarSwatchReady with the swatch colour.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        final int themeResId2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId2), this.primaryColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE, the persisted repeat and shuffle choices.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is turned into an enum with valueOf, with OFF as the default. The playlist,
     * service and OFF fallbacks are used only when the preferences object is null. A stored name
     * that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        Playlist.RepeatMode repeatMode2 = repeatMode;
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode2 = Playlist.RepeatMode.OFF;
        }
        return repeatMode2;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, and persists
     * it with commit, which writes at once. A toast is shown only for a non-empty message; the
     * options-menu path passes null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Reads the shuffle mode from the same preferences, under the key PLAYLIST_MODE, with
     * SEQUENTIAL as the default. The fallbacks follow the same rule as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        Playlist.ShuffleMode shuffleMode2 = shuffleMode;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode2;
    }

    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
     * reshuffled only when there is no local playlist or hasSameOrder reports the two differ, so a
     * playlist that already matches the local order is not shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the shared Toast is created once and reused via
     * setText.
     */
    private void showToast(final String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * Both OK and Cancel are wired to the same listener, which tells them apart by `which`: -1 is
     * BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Back or an outside touch goes to the cancel
     * listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveButton, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButton).setNegativeButton(android.R.string.cancel, positiveButton).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Stores the pending request and asks the user. OK opens the system WRITE_SETTINGS screen for
     * this package with request code 50, which onActivityResult matches to resume the request.
     * Cancel, back or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                        Audio294987.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default: {
                        Audio294987.this.pendingRequestCode = -1;
                        Audio294987.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio294987.this.pendingRequestCode = -1;
                Audio294987.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Saves into the activity's own preferences. listIndex is the first fully visible row, using 0
     * when findFirstCompletelyVisibleItemPosition returns -1, and refreshList scrolls back to it.
     * The player state and current track are added when a playlist exists, and nothing at all is
     * saved without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. When the service's
     * playlist differs from this.playlist but isSameAs the new one, the current track is carried
     * over. Its index is looked up again in the new list by item, then by URI, whenever the old
     * index no longer matches the service's current item. For example, a current item at index 3
     * before and at index 5 in the new list makes 5 current.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService == null || playlist == null) {
            return;
        }
        final Playlist playlist2 = this.audioService.getPlaylist();
        if (playlist2 != null) {
            Playlist.sync();
            if (!playlist2.isEqualTo((Object)this.playlist)) {
                // A service playing an unrelated playlist is left untouched, and the method
                // returns before handing the new list over.
                if (!playlist2.isSameAs(playlist)) {
                    return;
                }
                int currentIndex = playlist2.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(playlist2.getItem(currentIndex), this.audioService.getCurrentItem())) {
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = playlist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        currentIndex = -1;
                    }
                }
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }
            // Copying the service's state keeps playerState, which savePlaybackState writes out,
            // in step with real playback.
            playlist.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.resumePosition = 0;
    }

    /**
     * Records the text even when the view is missing so comparisons in updatePlaybackUi and the
     * receivers still see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through the
     * static setLoadedPlaylist before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294987.PlaylistManager.action.SAVE", null, this, Audio294987_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294987_playlist.json");
        Audio294987_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Forces the time view visible so stopping mid-blink does not leave it hidden. It does nothing
     * until currentTimeView has been found.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores a skeleton playlist, carrying the current shuffle and repeat modes, in the manager's
     * static slot. The manager is then asked to expand it from the four resource arrays and save
     * the result to the JSON file. The refresh spinner shown here is hidden on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294987.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio294987_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio294987/playlist_718718_671848_294987";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio294987_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294987_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294987_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294987_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294987_track_types);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294987_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist in. It then
     * restores the saved scroll row and runs the same autoplay rule as onServiceConnected. This is
     * the path for a playlist that arrives after the service is already bound.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio294987));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no pending autoplay the method returns early, and autoPlayPending is left
                // as it was.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Request codes 1, 2 and 3 become RingtoneManager types 1, 2 and 4; for example code 3 for
     * track 7 calls setTrackAsRingtoneType(7, 4). Without WRITE_EXTERNAL_STORAGE (a check result
     * other than 0), a rationale dialog or the system prompt is shown. The request then finishes
     * in onRequestPermissionsResult under the same code, with the pending pair kept until then.
     */
    private void setRingtoneWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                // The stored pendingRequestCode becomes the permission request
                                // code so onRequestPermissionsResult can tell which sound type was
                                // asked for.
                                ActivityCompat.requestPermissions(Audio294987.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio294987.this.pendingRequestCode);
                                return;
                            }
                            case -2:
                            default: {
                                Audio294987.this.pendingRequestCode = -1;
                                Audio294987.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio294987.this.pendingRequestCode = -1;
                        Audio294987.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        switch (pendingRequestCode) {
            case 1: {
                this.setTrackAsRingtoneType(pendingTrackIndex, 1);
                break;
            }
            case 2: {
                this.setTrackAsRingtoneType(pendingTrackIndex, 2);
                break;
            }
            case 3: {
                this.setTrackAsRingtoneType(pendingTrackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        // When the permission is already granted, the request is carried out at once and the
        // pending pair is cleared.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Clears the fetch state first, so onSaveInstanceState no longer stores a finished fetch. The
     * dialog work is then posted to the handler. There the progress dialog is removed
     * (removeDialog makes it be rebuilt the next time), the fields are filled, scroll is reset,
     * and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio294987.this.removeDialog(3);
                    Audio294987.this.setTrackInfoFields(trackInfoItem, shoutcastInfo);
                    Audio294987.this.trackInfoScrollY = 0;
                    Audio294987.this.showingTrackInfo = true;
                    Audio294987.this.showDialog(2);
                    Audio294987.this.isNewTrackHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Spins the refresh action when the menu item exists; otherwise it leaves
     * actionProgressPending set for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean actionProgressPending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            actionProgressPending = false;
        }
        this.actionProgressPending = actionProgressPending;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.actionProgressPending = false;
    }

    /**
     * Negative positions, such as RecyclerView's -1 NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as its item id and the action as its group: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group and
     * reads the index back from the id. The info entry is added only when the item exists, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.allowRingtone && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.allowNotificationSound) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.allowAlarmSound) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.allowShare) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio294987_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent activity class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio294987.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the WRITE_SETTINGS screen. If the grant is now present, the
     * stored request resumes through setRingtoneWithPermission, which checks storage permission
     * next. Otherwise the pending pair is dropped. super still receives every result.
     */
    @Override
    protected void onActivityResult(final int n, final int resultCode, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends its play action with the playlist's current
     * index (0 without a playlist) and player type 0. Pause and stop only send the service's
     * actions. Previous and next go through the service when it plays this playlist; otherwise
     * they move the local cursor and redraw the list. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio294987.getEventName();
                this.getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.prev) {
            // When another playlist is playing, previous and next only move this list's current
            // index, so the chosen track starts on the next press of play.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * An item id of -1 is passed straight to super because ids are track indexes. The group number
     * then selects the action, and every handled group returns true, even when its preconditions
     * fail.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Stores the item and shows progress dialog 3; onPrepareDialog then reads
            // trackInfoItem and starts the matching fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Groups 1 to 3 need WRITE_SETTINGS first, through the system screen when not granted;
            // setRingtoneWithPermission then checks storage permission.
            case 1: {
                if (this.allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                return true;
            }
            case 2: {
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                return true;
            }
            case 3: {
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                return true;
            }
            case 4: {
                if (this.allowShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // An empty share text, as for an item with neither title nor URI,
                            // falls back to "listening to" plus the station name.
                            final String listeningText = this.buildListeningText(item);
                            final String string = listeningText.length() == 0
                                    ? this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor))
                                    : listeningText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            // Download, then play. A PendingIntent that starts AudioService's PLAY action for this
            // index carries the playlist id, the manager's action prefix, and a nested
            // PendingIntent that reloads the playlist JSON. It goes to the cache service as the
            // autoplay intent, through a direct call when bound and otherwise through a DOWNLOAD
            // intent. Each PendingIntent gets its own IdGenerator request code so they are not
            // matched to each other.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        final int nextId = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item3.title;
                        final Intent intent4 = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
                        intent4.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", itemId);
                        intent4.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent4.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent4.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294987_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent4.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio294987_PlaylistManager.createLoadIntent(this, "Audio294987_playlist.json");
                        intent4.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, nextId, intent4, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item3.uri, false, true, service);
                        }
                        else {
                            final Intent intent5 = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item3.uri);
                            intent5.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                            intent5.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", service);
                            this.startService(intent5);
                        }
                        Audio294987.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Queues a plain download with autoplay off, through the bound cache service or a
            // DOWNLOAD intent. Live streams and items that are not downloadable are skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item4.uri);
                            return true;
                        }
                        final Intent intent6 = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent6.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item4.uri);
                        intent6.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                        this.startService(intent6);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        this.audioCacheService.cancelDownload(item5.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio294987.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service is playing; for any other row they do nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Restarts a track's progress. The current track also seeks to 0, while other rows
            // only have their cached progress reset, and that needs a bound cache service. The
            // list is redrawn only when something was reset.
            case 18: {
                boolean b = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        b = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        b = true;
                    }
                    if (b) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy through the bound cache service or, when unbound, through a
            // DELETE intent to AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item6.uri);
                            return true;
                        }
                        final Intent intent7 = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent7.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item6.uri);
                        this.startService(intent7);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * The music controls stub is inflated before any button lookup, because the buttons live in
     * that layout. A saved bundle restores dialog, refresh and permission state. The playlist is
     * then either requested from the manager, built from resources, or, if the manager is already
     * busy, left to arrive by broadcast.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio294987_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout, and
            // onToolbarSwatchReady finds it by R.id.music_controls.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showingTrackInfo = false;
        // Only the first creation picks the default station value; a constructor-set -1 is the
        // sole trigger.
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultIndex(this);
        }
        // These keys mirror onSaveInstanceState exactly, and renaming one on either side silently
        // loses that piece of state.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A non-null item means a fetch was in progress, which, like an open info dialog,
            // changes the max age passed to loadPlaylist.
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.actionProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = bundle.getInt("PendingRequestType", -1);
            this.pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
        }
        final Intent intent = this.getIntent();
        // Autoplay is read only on a fresh start, so recreation with a saved bundle does not start
        // the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is sent. Its
        // broadcast will deliver the playlist, and the flags are recomputed only on a fresh start.
        if (!Audio294987_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294987_track_types, R.array.Audio294987_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. A max age of 0 is passed instead when the info dialog
                // was showing or a fetch was pending.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A playlist that needs no expanding is built at once from the four resource
                // arrays, with the stored modes, and shown without waiting for any service.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio294987/playlist_718718_671848_294987";
                final Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Audio294987_track_files, R.array.Audio294987_track_titles, R.array.Audio294987_track_descriptions, R.array.Audio294987_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294987_track_types, R.array.Audio294987_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio294987_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and OK or cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch
     * and removes the dialog, so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio294987.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio294987.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog does nothing when no fetch task is
                        // recorded.
                        if (Audio294987.this.infoTask != null) {
                            Audio294987.this.infoTask.cancel(true);
                            Audio294987.this.infoTask = null;
                            Audio294987.this.trackInfoItem = null;
                            Audio294987.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Shown share actions use setShowAsAction(2), which is SHOW_AS_ACTION_ALWAYS, with an
        // explicit icon.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Keeping the reference lets a
        // progress request made before the menu existed start now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.actionProgressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch so its result cannot reach a destroyed activity, and drops the item and
     * service references.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position, then re-expands the playlist through the manager. The
     * repeat items need a playlist. The shuffle items apply the mode but leave b false, so
     * super.onOptionsItemSelected also receives them. goto_current_track always answers with the
     * no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio294987.getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                b = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                b = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                b = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case R.id.share: {
                String listeningText = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the URI for remote items. Without a track in the
                // service it builds the text from the playlist's current item, and the station
                // name is the final fallback.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String listeningText2 = listeningText;
                        if (listeningText.length() > 0) {
                            listeningText2 = listeningText + " ";
                        }
                        listeningText = listeningText2 + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.buildListeningText(this.playlist.getCurrentItem());
                }
                final String s;
                if (listeningText.length() == 0) {
                    s = this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                }
                else {
                    s = listeningText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll row and playback state on every pause so refreshList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Every section of the info dialog has a heading, a divider and a text, which are shown
        // only when the matching field is non-empty and hidden otherwise. The title falls back to
        // track_has_no_title instead of hiding.
        if (n == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                }
                else {
                    textView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the view has been laid out;
                        // scrolling earlier would have no content height to scroll into.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio294987.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (n == 3) {
            // Dialog 3 is the progress dialog shown while track info is fetched. With no item to
            // fetch it is removed, and the failure shown, on the next loop pass instead of during
            // this prepare call.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Audio294987TrackInfoMissingRunnable(this));
                }
                return;
            }
            // Live streams with a URI different from lastBadHtml start a Shoutcast metadata fetch.
            // Otherwise the dialog opens at once with empty Shoutcast info.
            if (trackInfoItem.type.isLiveStream()) {
                if (this.isNewTrackHtml(trackInfoItem.uri)) {
                    this.trackInfoItem = trackInfoItem;
                    final MetadataFetchTask.ItemCallback shoutcastListener = new Audio294987ShoutcastInfoListener(this, trackInfoItem);
                    final MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(shoutcastListener);
                    this.infoTask = shoutcastInfoTask;
                    shoutcastInfoTask.execute(new String[] { trackInfoItem.uri });
                    return;
                }
                this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                return;
            }
            this.trackInfoItem = trackInfoItem;
            final TrackInfoListener metadataListener = new Audio294987TrackInfoReceivedListener(this, trackInfoItem);
            // Assets are read through a file descriptor opened on the asset path; other tracks go
            // to StreamInfoTask with their URI.
            if (trackInfoItem.isAsset()) {
                final AssetInfoTask assetFetchTask = new AssetInfoTask(metadataListener);
                this.infoTask = assetFetchTask;
                try {
                    final String url = trackInfoItem.uri;
                    final String folder = this.playlist != null ? this.playlist.folder : null;
                    // With folder "music" and URI "a.mp3" the path is "music/a.mp3"; a null or
                    // empty folder leaves "a.mp3".
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    assetFetchTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.infoTask = null;
                    this.trackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Audio294987TrackInfoFailedRunnable(this, trackInfoItem));
                    }
                    return;
                }
            }
            final StreamInfoTask streamMetadataTask = new StreamInfoTask(metadataListener);
            this.infoTask = streamMetadataTask;
            streamMetadataTask.execute(new String[] { trackInfoItem.uri });
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current stored modes each time
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item2 = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item2 = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the request codes set by setRingtoneWithPermission and map to types 1,
     * 2 and 4. A grant result of 0 is PERMISSION_GRANTED, and an empty result array counts as a
     * denial. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setTrackAsRingtoneType(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setTrackAsRingtoneType(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setTrackAsRingtoneType(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist re-checks the manager's status file. An EXPANDED status
     * expands again, and SAVED reloads the JSON with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio294987_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while it is showing; otherwise the
     * last stored value is not written. Every other key is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.actionProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        bundle.putInt("PendingRequestType", this.pendingRequestCode);
        bundle.putInt("PendingTrackIndex", this.pendingTrackIndex);
    }

    /**
     * Binds the playback service once, guarded by bindRequested, using its START action and player
     * type 0. It then registers the three local receivers and refreshes the controls, so state
     * changes made while the screen was stopped are shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.solnorel.kicau25.id.Audio294987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.solnorel.kicau25.id.Audio294987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.solnorel.kicau25.id.Audio294987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.solnorel.kicau25.id.Audio294987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.solnorel.kicau25.id.Audio294987.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding. It then unbinds,
     * unregisters the receivers, and drops the cached title and seek bar so they are looked up
     * again after the next onStart; a null seekBar also ends the progress updater's loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio294987_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blinker is started again when the service reconnects in a paused state.
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A toolbarColor of -1 means no swatch colour, and the control bar background is left
     * unchanged. The second value goes to applyThemeColors, where -1 again means the theme colour
     * is used.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Moves the local current index even when the service is unbound. Playback starts only when
     * the adapter has an item at n and the service is bound. Nulling trackTitleView forces
     * updatePlaybackUi to rewrite the title. An unbound service is bound with the same play
     * intent, and onServiceConnected then updates the UI.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(n);
        }
        else {
            item = null;
        }
        if (item == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.resumePosition = 0;
        this.audioService.setAutoPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", n);
        this.startService(intent);
        this.trackTitleView = null;
        if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.updatePlaybackUi();
        }
    }

    static {
        Audio294987.helper = new AndromoActivity.ParentReachability();
    }

    /**
     * Recognises the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; neither changes
     * anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the manager's static playlist with
     * the stored modes, reconcile it with the service and redraw. NOT_LOADED falls back to
     * expanding from resources. SAVED is ignored, and an ERROR with status ERROR_EXPANDING hides
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it asks whether the service had no
                // playlist or one matching the previous playlist.
                boolean b = Audio294987.this.audioService != null && (Audio294987.this.audioService.getPlaylist() == null || Audio294987.this.audioService.getPlaylist().isSameAs(Audio294987.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio294987.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio294987.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio294987_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio294987.this.playlist = loadedPlaylist;
                    Audio294987.this.playlist.repeatMode = repeatMode;
                    Audio294987.this.playlist.shuffleMode = shuffleMode;
                    Audio294987.this.syncServicePlaylist(Audio294987.this.playlist);
                    Audio294987.this.refreshList();
                    Audio294987.this.updateShuffleIndicator(Audio294987.this.getShuffleMode());
                    Audio294987.this.updateRepeatIndicator(Audio294987.this.getRepeatMode());
                    // A loaded playlist is saved again straight away, through the same manager
                    // service.
                    Audio294987.this.savePlaylist();
                    if (b) {
                        Audio294987.this.audioService.setPlaylist(Audio294987.this.playlist);
                        Audio294987.this.audioService.resumePosition = 0;
                    }
                    Audio294987.this.updatePlaybackUi();
                    if (Audio294987.this.audioService != null && Audio294987.this.isPlayingCurrentPlaylist() && Audio294987.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio294987.this.titleBlinker != null) {
                            Audio294987.this.titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.solnorel.kicau25.id.Audio294987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio294987.this.expandPlaylist();
                return;
            }
            // Like LOADED but without saving or blinking, and the refresh spinner is hidden even
            // when no playlist came back.
            if ("com.solnorel.kicau25.id.Audio294987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean b2 = Audio294987.this.audioService != null && (Audio294987.this.audioService.getPlaylist() == null || Audio294987.this.audioService.getPlaylist().isSameAs(Audio294987.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio294987.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio294987.this.getShuffleMode();
                final Playlist loadedPlaylist2 = Audio294987_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist2 != null) {
                    Audio294987.this.playlist = loadedPlaylist2;
                    Audio294987.this.playlist.repeatMode = repeatMode2;
                    Audio294987.this.playlist.shuffleMode = shuffleMode2;
                    Audio294987.this.syncServicePlaylist(Audio294987.this.playlist);
                    Audio294987.this.refreshList();
                    Audio294987.this.updateShuffleIndicator(Audio294987.this.getShuffleMode());
                    Audio294987.this.updateRepeatIndicator(Audio294987.this.getRepeatMode());
                    if (b2) {
                        Audio294987.this.audioService.setPlaylist(Audio294987.this.playlist);
                        Audio294987.this.audioService.resumePosition = 0;
                    }
                }
                Audio294987.this.hideRefreshProgress();
                return;
            }
            if (!"com.solnorel.kicau25.id.Audio294987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solnorel.kicau25.id.Audio294987.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio294987.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays a different playlist. STATE_CHANGED resets
     * or refreshes the controls for the new state and redraws the list. POSITION_CHANGED moves the
     * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio294987.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio294987.this.audioService != null) {
                            Audio294987.this.setTrackTitle(Audio294987.this.audioService.getNowPlayingText());
                        }
                        Audio294987.this.updatePlayPauseButtons(true);
                        Audio294987.this.stopTitleBlink();
                        if (Audio294987.this.seekBar != null) {
                            Audio294987.this.seekBar.setProgress(0);
                        }
                        Audio294987.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio294987.this.seekBar == null) {
                            Audio294987.this.seekBar = (SeekBar)Audio294987.this.findViewById(R.id.seekbar);
                        }
                        if (Audio294987.this.seekBar != null) {
                            Audio294987.this.seekBar.setProgress(0);
                        }
                        Audio294987.this.setCurrentTime("0:00");
                        Audio294987.this.updatePlayPauseButtons(false);
                        Audio294987.this.stopTitleBlink();
                        // After a stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (Audio294987.this.statusText != null && !Audio294987.this.statusText.equals(Audio294987.this.getString(R.string.no_track))) {
                            Audio294987.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio294987.this.updatePlaybackUi();
                        Audio294987.this.updatePlayPauseButtons(true);
                        Audio294987.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio294987.this.updatePlayPauseButtons(false);
                        if (Audio294987.this.titleBlinker != null) {
                            Audio294987.this.titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio294987.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio294987.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    Audio294987.this.seekBar.setProgress(intExtra);
                    Audio294987.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                String s;
                // Empty now-playing text shows the placeholder. While the service is stopped and
                // the title is not the placeholder, new text is replaced by "" so a stopped screen
                // stays blank.
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    s = Audio294987.this.getString(R.string.no_track);
                }
                else {
                    s = stringExtra2;
                    if (Audio294987.this.audioService != null
                            && Audio294987.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio294987.this.statusText != null
                            && !Audio294987.this.statusText.equals(Audio294987.this.getString(R.string.no_track))) {
                        s = "";
                    }
                }
                Audio294987.this.setTrackTitle(s);
            }
            else if (!"com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                    final String stringExtra3 = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                    if (stringExtra3 != null) {
                        Audio294987.this.setTrackTitle(stringExtra3);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track flags and states with the
     * files on disk and with current playback, returning whether anything changed. activity must
     * be set before execute, because doInBackground reads the playlist and both services through
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio294987 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean b = false;
            final Playlist playlist = this.activity.playlist;
            if (playlist != null && this.activity.audioCacheService != null) {
                // keepOffline comes from CacheSettings.isCacheEnabled. A cached flag is kept only
                // while caching is on and the named cache file exists.
                final boolean keepOffline = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem item;
                    // When the service is on another playlist, its current item is replaced by
                    // AudioItem.empty(), so no row counts as the playing track.
                    if (matches) {
                        item = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        item = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item2 = this.activity.playlist.getItem(i);
                        if (item2 == null) {
                            continue;
                        }
                        final String url = item2.uri;
                        final boolean sameTrack = item2.isSameAs(item);
                        if (this.activity.audioCacheService.isTracked(url)) {
                            final CacheItem item3 = this.activity.audioCacheService.getItem(url);
                            // A cached flag without a usable file, or with caching turned off, is
                            // cleared.
                            if (item3.cached) {
                                if (!(keepOffline && this.activity.audioCacheService != null && item3.fileName != null && item3.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachePath(item3.fileName)).exists())) {
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                    b = true;
                                }
                            }
                            else if (item3.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepOffline && this.activity.audioCacheService != null && item3.fileName != null && item3.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachePath(item3.fileName)).exists()) {
                                    this.activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                b = true;
                            }
                            // The state is read from the CacheItem fetched above. Queued items are
                            // re-queued when auto-download is on, and rows marked PLAYING or
                            // STREAMING that are no longer the playing track become STOPPED.
                            final CacheItem.CacheState state = item3.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                    this.activity.audioCacheService.queueDownload(item2.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                b = true;
                            }
                        }
                        // The playing track is marked STREAMING or PLAYING depending on
                        // isStreaming, or PAUSED when paused, even when the cache service does not
                        // yet track its URI.
                        if (matches && sameTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                b = true;
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                b = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound playback service, only the file-and-flag reconciliation
                    // runs, and no playback states are touched.
                    final int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item4 = this.activity.playlist.getItem(j);
                        if (item4 == null) {
                            continue;
                        }
                        final String url2 = item4.uri;
                        if (this.activity.audioCacheService.isTracked(url2)) {
                            final CacheItem item5 = this.activity.audioCacheService.getItem(url2);
                            if (item5.cached) {
                                if (keepOffline && this.activity.audioCacheService != null && item5.fileName != null && item5.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachePath(item5.fileName)).exists()) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemFlag(url2, false);
                            }
                            else {
                                if (item5.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepOffline && this.activity.audioCacheService != null && item5.fileName != null && item5.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachePath(item5.fileName)).exists()) {
                                    this.activity.audioCacheService.setItemFlag(url2, true);
                                }
                                else {
                                    this.activity.audioCacheService.setItemState(url2, CacheItem.CacheState.NONE);
                                }
                            }
                            b = true;
                        }
                    }
                }
            }
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass changed something, was not cancelled, and the
         * activity still has its RecyclerView.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
