/*
 * Lists one playlist of audio tracks and drives playback through a bound AudioService, mirroring
 * its state in a seek bar, time labels, play or pause buttons and a time label that blinks while
 * paused. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by Audio295019_PlaylistManager. That manager returns it through a static shared
 * playlist plus a local broadcast. onStart binds the service and registers three local receivers,
 * and onStop undoes both, so service calls first check audioService. Shuffle and repeat modes
 * persist in private preferences and are copied onto both the local and service playlists.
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
import android.text.format.DateUtils;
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
 * The activity is the listener for its own controls and for PlaylistAdapter row clicks and
 * long-presses. refreshAdapter builds the adapter with this as its first three arguments, so
 * onItemClick and onCreateContextMenu below receive the row position.
 */
public class Audio295019 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Both are set up in onCreate before any code that reads them. savePosition saves
     * layoutManager's first fully visible row, and refreshAdapter scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track-info dialog state. showTrackInfo or TrackInfoCallback fills these strings, and
     * onPrepareDialog copies them into dialog 2, hiding any empty section. onSaveInstanceState and
     * onCreate carry them across recreation, so the dialog is rebuilt with the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the running fetch task. Both are set when
     * onPrepareDialog for dialog 3 starts a task, and cleared by the result handlers, the
     * progress-dialog cancel or onDestroy. The item is parcelled into saved state, so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream uri equal to this value makes isNewHtml return false. onPrepareDialog then
     * shows empty Shoutcast details instead of starting MetadataFetchTask. The value is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private static boolean defaultEnabled = true;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding. In that
     * case onStop saves the playlist, and onRestart reloads or re-expands it through the playlist
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready.
     * onServiceConnected or refreshAdapter consumes it and resets it to false, and onCreate always
     * starts it as false.
     */
    private boolean autoPlayPending;
    private int toolbarColor;
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a new title may overwrite it, and it is saved so the title survives
     * recreation.
     */
    private String statusText;
    /**
     * True while dialog 2 (track info) is meant to be visible; the dialog's OK button or cancel
     * clears it. On recreation it makes onCreate load the playlist with a zero max age, and it
     * decides whether the dialog's scroll offset is saved.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the options menu existed, and
     * onCreateOptionsMenu then starts it. It is also saved, so a pending spinner survives
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; only expandable playlists keep
     * it.
     */
    private boolean needsRefresh;
    /**
     * Local playlist shown in the list. It may be replaced by the service's own instance when both
     * describe the same tracks, and by the manager's shared playlist after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private CacheConnection cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex. The share paths pass
     * it to StationNames.getName when a track yields no text.
     */
    int themeColor = -1;
    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentReachability sharedHelper = new AndromoActivity.ParentReachability();

    private View trackInfoView;

    /**
     * Context-menu action (1 ringtone, 2 notification, 3 alarm) and track position that wait on a
     * permission step; -1 in either means nothing is pending. They survive the rationale dialog,
     * the system settings screen and activity recreation through saved state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private CacheSyncTask syncTask;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the visible toast
     * rather than queueing another one.
     */
    private Toast toast = null;
    /**
     * primaryTint colors the main controls and secondaryTint the shuffle and repeat indicators.
     * applyThemeColors overwrites both from the theme or from the toolbar swatch.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;

    /**
     * serviceBound follows the player connection callbacks. bindRequested marks a bindService call
     * still awaiting onServiceConnected, so onStart and playTrack do not bind twice, and onStop
     * unbinds whenever either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Per-screen switches, checked both when the context menu is built and again when an item is
     * chosen. shareMenuVisible decides whether the toolbar share action is pinned or removed.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies on its next tick. It flips after each tick, so the
     * current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that constructs the activity, which is the main thread.
     * Track-info results are posted through it so dialogs are shown on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means no auto play. It is consumed once both the service and the playlist are available.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Connection to AudioService. On each connect it refreshes the UI, reconciles the activity's
     * playlist with the service's and performs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get(); // get a reference to the service
            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so the controls already
            // reflect whatever the service is doing.
            updatePlayerUi();

            // onStop stops the blinker, so a service that is still paused on this playlist after
            // reconnecting needs it restarted here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this playlist from position 0 with auto play off.
                // Playback then begins only through playTrack or the play button.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {

                    // When the service already holds the same tracks, the activity switches to the
                    // service's instance. The list then reflects the current index and player
                    // state that the service keeps on that instance.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An intent-requested track starts only when the service is stopped, or paused on
                // another playlist, so a paused track of this list is not restarted. The request
                // is cleared either way, so it runs at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators come from the stored modes, which may differ from what the service
            // playlist carries.
            updateShuffleIcon(getShuffleMode());

            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it stores the service, then calls changeFile and
     * loadForMerge in that order with the shared and this screen's cache file names. On disconnect
     * it clears the bound flag and cacheStatus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get(); // get a reference to the service
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio295019_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Toggles the current-time label on each tick the Blinker runs, and does nothing until
     * currentTimeView has been looked up. stopBlinking stops it and forces the label back to
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run updates the seek bar and time label
     * and reposts itself only if the service is still playing, so the loop ends on pause or stop,
     * and also once onStop nulls seekBar. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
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
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track position, which onContextItemSelected reads back.
     * Nothing is added for an index outside the playlist, and track info is offered only when the
     * item exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs ringtoneAllowed and a phone radio, matching the telephony
            // check that setAudioAsSound repeats later.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {

                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio295019_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the event name from the activity type: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getEventName() {
        String temp = "Audio";

        temp = temp.toLowerCase();
        return temp + "_event";
    }

    private SharedPreferences getPrefs() {
        // One preferences file, named after the audio activity, holds REPEAT_MODE and
        // PLAYLIST_MODE. Any screen that opens the same file name shares these modes.
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode, and the stored value wins; a missing key yields OFF. A stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException. The
     * playlist, service and OFF fallbacks below apply only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same resolution as getRepeatMode, applied to PLAYLIST_MODE, with SEQUENTIAL as the default
     * when the key is missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode = null;

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null){
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Builds "title (album, artist, shoutcast)" with only the non-empty parts. For example, title
     * "Song", album "A", artist "B" and a link give "Song (A, B) " followed by the uri. A track
     * without a title falls back to its uri. The result is wrapped in the listening_to string,
     * or is empty when nothing was found.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

                nowPlaying = title;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    nowPlaying = title + " (";

                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasShoutcast) {
                            nowPlaying += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasShoutcast) {
                            nowPlaying += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        nowPlaying += shoutcast;
                    }

                    nowPlaying += ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        String message = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return message;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryTint. SEQUENTIAL and any other mode
     * reset the shuffle drawable and tint it secondaryTint; the default case does so and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;

                case SHUFFLE:
                    color = primaryTint;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the indicator, persists the mode and
     * optionally shows a toast. The local playlist is reshuffled first. The service's playlist is
     * shuffled only when its order differs from the local one, so two lists already in the same
     * order are not split apart. Menu paths pass a null message to stay silent.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist serviceClone;

        if (audioService != null) {
            serviceClone = audioService.getPlaylist();
        } else {
            serviceClone = null;
        }

        if (serviceClone != null) {
            serviceClone.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameAsLocal = (playlist != null ? serviceClone.hasSameOrder(playlist) : false);
                if (!sameAsLocal) {

                    serviceClone.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously and returns only after the mode is stored.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat drawable, ONE_TRACK the repeat-one drawable. OFF
     * ends with secondaryTint, while ONE_TRACK and ALL_TRACKS end with primaryTint, because the
     * SRC_IN filter set after the switch replaces the colorPrimary filter set in the ALL_TRACKS
     * case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {

            int color;

            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as applyShuffleMode, except that the service gets the mode through
     * setRepeatMode rather than a field on its playlist, and the local playlist is updated after
     * the service.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {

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
     * Starts a background expand of the resource tracks. The expander-built playlist is placed in
     * the manager's static shared slot before the service is started, so the slot is filled when
     * the service reads it. The intent carries the four resource array ids, the JSON file name and
     * a save-after-expanding flag. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast,
     * which hides the spinner shown here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.solnorel.kicau25.id.Audio295019.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio295019_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio295019/playlist_718718_671848_295019";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        playlistExpander.shuffleMode = getShuffleMode();

        playlistExpander.repeatMode = getRepeatMode();

        playlistExpander.ownerClassName = getClass().getName();

        Audio295019_PlaylistManager.setSharedPlaylist(playlistExpander.build());

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio295019_track_files);

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio295019_track_titles);

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio295019_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio295019_track_types);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio295019_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Saves the current playlist to the JSON file through the manager. As in expandPlaylist, the
     * static shared slot is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio295019.PlaylistManager.action.SAVE", null, this,
                Audio295019_PlaylistManager.class);

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio295019_playlist.json");

        Audio295019_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as the allowed age.
     * onCreate passes 0 while track info is shown or being fetched, and one day otherwise. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio295019.PlaylistManager.action.LOAD", null, this,
                Audio295019_PlaylistManager.class);

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio295019_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, selecting the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service has no playlist, the new list is handed over directly.
            Playlist remotePlaylistClone = audioService.getPlaylist();
            if (remotePlaylistClone != null) {
                Playlist.sync();
                // Index matching happens only when the service's playlist differs from the
                // activity's playlist field, which the receivers have already set to newPlaylist.
                // If the service plays a list with different tracks, the method returns and the
                // service keeps its own list.
                if (!remotePlaylistClone.isEqualTo((Object) playlist)) {
                    if (!remotePlaylistClone.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept when the item at that index is
                    // the one the service is playing. Otherwise the playing item is looked up in
                    // the new list, by item first and then by uri. For example, a playing "b.mp3"
                    // at index 5 of the new list gives 5, and one missing from it gives -1, which
                    // the isValidIndex check then ignores.
                    int trackNumber = remotePlaylistClone.getCurrentIndex();
                    boolean sameTrack = (
                            trackNumber != -1
                                    && AudioItem.areSame(remotePlaylistClone.getItem(trackNumber),
                                    audioService.getCurrentItem())
                    );
                    if (!sameTrack) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackNumber = newPlaylist.indexOf(trackItem);
                            if (trackNumber == -1) {
                                trackNumber = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            trackNumber = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackNumber)) {

                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's playlist, and the resume position restarts at 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row and runs any pending
     * auto play. The adapter is created only once, and later calls swap its playlist.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio295019));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is private to this activity class and separate from getPrefs;
        // savePosition writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play here mirrors onServiceConnected: whichever of the two runs after both the
        // playlist and the service exist performs it and clears the flags. Unlike the connect
        // path, autoPlayPending here also requires the service to be stopped, or paused on another
        // list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the scroll row, player state and current track in this activity's preferences.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
     * case is stored as 0.
     */
    private void savePosition() {

        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", scrollPosition);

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
     * Selects and plays one track. The local index is set even when the service is not connected,
     * but playback needs both the adapter item and the service. The playlist is handed to the
     * service, then a play command with TRACK_INDEX is sent through startService, so playback
     * keeps running after unbinding.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (playItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);

            startService(intent);
            // Forgets the cached title view, so the next setTrackTitle looks it up again.
            titleView = null;
            // Binds only when not yet bound, and the connection callback then refreshes the UI;
            // otherwise the UI is refreshed straight away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * True only when the service holds a playlist with the same tracks as the local one. While it
     * is false, the receivers ignore service broadcasts and the seek bar stays disabled.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Needs the cache service to be connected, since it maps the file name to a path; a null or
     * empty name is never available.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Records the title in statusText even when the view cannot be found, so it can still be saved
     * and compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause shows only when playing is true and the
     * service plays this playlist, and play shows in every other case.
     */
    private void updatePlayButtons(boolean playing) {
        boolean forThisPlaylist = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so this reports
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Second step of setting a sound: it remembers the request, then either acts at once when
     * storage permission is already granted or asks for it. Request codes 1, 2 and 3 map to
     * ringtone, notification and alarm, both here and in onRequestPermissionsResult. The pending
     * values are cleared when the user declines the rationale or once the action has run.
     */
    private void requestStoragePermission(int requestCode, int trackPosition) {

        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackPosition;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // The code sent to the system is the stored pending request, so
                                // onRequestPermissionsResult receives the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio295019.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the sound action runs now; codes other than 1 to 3 do
            // nothing.
            switch (requestCode) {

                case 1:
                    setAudioAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step on Android 6.0 and later when the app cannot write settings. After confirmation
     * it opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues to the storage step. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {

        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackPosition;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }

        });
    }

    /**
     * One listener serves both buttons, which it tells apart by the which argument; cancelling the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeId = R.string.ringtone;
        switch (type) {

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String ringtoneTypeName;
        ringtoneTypeName = getString(typeId);
        return ringtoneTypeName;
    }

    /**
     * Assumes telephony when no TelephonyManager is returned. Otherwise a device reporting
     * PHONE_TYPE_NONE, such as a tablet without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = true;
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            result = !(phoneType == TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Derives the two tints and paints the player controls. With -1 the primary tint comes from
     * the toolbar theme's primary color, and any other value is used as given. The secondary tint
     * starts equal to the primary and is then derived from it by ThemeUtils.getSecondaryColor.
     * Without a toolbar_theme attribute, the primary keeps its previous value and the secondary
     * equals it.
     */
    private void applyThemeColors(int primaryColor) {

        if (primaryColor == -1) {

            int darkResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (darkResId != 0) {
                Context foregroundTheme = ThemeUtils.getThemedContext(this, darkResId);
                int foregroundColor = ThemeUtils.getPrimaryColor(foregroundTheme);
                primaryTint = foregroundColor;
            }
        } else {
            primaryTint = primaryColor;
        }
        secondaryTint = primaryTint;
        int darkResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (darkResId != 0) {
            Context baseTheme = ThemeUtils.getThemedContext(this, darkResId);
            secondaryTint = ThemeUtils.getSecondaryColor(baseTheme, primaryTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the secondary tint; updateShuffleIcon and
        // updateRepeatIcon later switch an active mode to primaryTint.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the item is valid, it
     * is not a live stream and, for ringtones, the device has a phone radio. Each failure shows a
     * long toast and stops. On success SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAudioAsSound(int position, int type) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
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

            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored.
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

    /**
     * If the refresh menu item exists, its action view is expanded. Otherwise refreshSpinning is
     * set, so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshSpinner() {
        boolean started = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            started = true;
        }

        refreshSpinning = !started;
    }

    /**
     * Always clears the pending flag, even when no menu item exists yet.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up on every call
     * because onStop clears it. The bar is enabled and filled only when the service plays this
     * playlist. Otherwise every control is reset to the idle state with the no_track title,
     * blinking stops and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                // The bar's range is the track duration, so progress and seekTo share the unit
                // that getCurrentPosition reports.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or the title reads no_track, so text set by the receivers is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = null;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    // Starts the once-a-second progress loop; progressRunnable keeps rescheduling
                    // itself while the service plays.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags count. They seek the service when it plays this playlist, and
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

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
     * Needs currentTimeView to have been looked up. It resets the label to visible, since the
     * blinker may have stopped while the label was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for null and for the uri stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fills the track-info fields for a live stream. Real Shoutcast data, meaning non-null and not
     * the ShoutcastInfo.empty() instance, appends the song title after a blank line: "Radio" and
     * "Song" give "Radio", two line breaks, then "Song". It also builds the status, listener,
     * peak, max and bitrate lines, and any nonzero status reads as online. Artist, album and year
     * are always cleared here.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {

        String newline = System.getProperty("line.separator");

        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle += newline + newline + shoutcastInfo.getSongTitle();
            }

            String status;
            if (shoutcastInfo.status != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }

            trackInfoShoutcast = status + newline
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoShoutcast = "";
            trackInfoTitle = item.title;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;

    }

    /**
     * Result path for live-stream metadata. It clears the fetch markers at once, then on the
     * handler's thread removes progress dialog 3, fills the fields, resets the scroll offset and
     * shows dialog 2.
     */
    void postTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands the local playlist to the service and sends a play command for the
            // playlist's current index, or 0 without a playlist, with player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackIndex);

                intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays another list, previous and next only move the local current
            // index and redraw the list, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast confirming the new
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {

                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:

                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:

                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:

                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not checked; canWriteSettings decides
     * whether to continue with the storage step or drop the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {

                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches long-press actions. The item id is the track position set in onCreateContextMenu
     * and the group id is the action; a -1 position goes to the base class. Any case that breaks
     * out of the switch is still reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position == -1) {

            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 only records the item and shows progress dialog 3; onPrepareDialog starts the
        // actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    selected.type.isLiveStream();

                    gettingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {

            // Groups 1 to 3 share one permission chain: write settings first when that grant is
            // missing, then storage permission, then setAudioAsSound.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Share sends plain text built by formatNowPlaying. When the track yields no text, it
            // falls back to "listening to" the station name chosen by themeColor.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {

                            String message = formatNowPlaying(selected);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Group 11 downloads a downloadable, non-live track and plays it afterwards. The play
            // command is wrapped in a PendingIntent for the cache service to fire. It carries the
            // playlist id, the manager action prefix, an optional title and a PendingIntent that
            // reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable()
                            && !selected.type.isLiveStream()) {

                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since the system reuses an existing PendingIntent whose request code and
                        // intent match.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;

                        Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio295019_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio295019_PlaylistManager.createLoadIntent(this,
                                "Audio295019_playlist.json");
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingIntent != null) {
                            // A connected cache service is called directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent with autoplay on, which starts
                            // the cache service.
                            if (audioCacheService != null) {

                                audioCacheService.download(selected.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent;
                                intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                                intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Group 12 queues a download without playing it, making the same direct-or-intent
            // choice as group 11 but with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable()
                            && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selected.uri);
                        }
                        else {
                            Intent intent;
                            intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Group 13 cancels a download and needs a connected cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {

                        audioCacheService.cancelDownload(selected.uri);

                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the track at the position.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Groups 16 and 17 pause or stop only when the service plays this list and the
            // position is its current track; otherwise they break to the final return.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;

            // Group 18 restarts a track. If the track is the service's current track from this
            // list, the service also seeks to 0. The cache service's stored progress for the uri
            // is reset to 0, and the list is redrawn when anything was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    if (samePlaylist) {

                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);

                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;

            // Group 19 deletes the cached copy, either directly or through a DELETE intent to the
            // cache service.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selected.uri);
                        } else {
                            Intent intent;
                            intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", selected.uri);

                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the player screen in order: views and listeners first, then saved state, then the
     * launch intent's auto play track, and only then the playlist, since loading reads the
     * restored track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio295019_activity_title);

        // The music controls live in a ViewStub. An inflated id of -1 (View.NO_ID) leaves the
        // inflated layout's own root id unchanged, and the stub is hidden if inflation returns
        // null.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {

                musicControls.setVisibility(View.GONE);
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

        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is still -1 on a fresh instance, so it takes the default station index.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean scrolling = false;
        // Restores track-info, title, spinner, menu and permission state under the keys
        // onSaveInstanceState writes. scrolling becomes true when a dialog was showing or a fetch
        // was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            scrolling = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                scrolling = true;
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
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingRequestType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a first launch, so recreation after rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play of track 0 is never requested from this screen's start-up.
        autoPlayPending = false;

        // If the playlist manager is idle, an expandable playlist is loaded from the saved file,
        // and a plain one is built straight from the resource arrays and shown. If the manager is
        // busy, this instance waits for its broadcast and shows the spinner when an expand is in
        // progress.
        if (!Audio295019_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio295019_track_types,
                    R.array.Audio295019_track_files);
            if (playlistExpandable) {

                needsRefresh = true;

                // A zero max age is passed while track info is shown or being fetched, and one day
                // otherwise.
                loadPlaylist((showingTrackInfo || scrolling ? 0L : DateUtils.DAY_IN_MILLIS));
            }
            else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio295019/playlist_718718_671848_295019";
                Playlist.PlaylistExpander playlistExpander = expander.fromResources(this,
                        R.array.Audio295019_track_files, R.array.Audio295019_track_titles,
                        R.array.Audio295019_track_descriptions, R.array.Audio295019_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                playlistExpander.shuffleMode = getShuffleMode();

                playlistExpander.repeatMode = getRepeatMode();

                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        }
        else {

            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio295019_track_types,
                        R.array.Audio295019_track_files);
                // On a first launch while the manager is busy, expandability is still worked out
                // so the refresh item appears; on recreation the saved value is kept.
                needsRefresh = playlistExpandable;
            }

            if (Audio295019_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // The controls take their tints from the theme until onToolbarSwatchReady supplies the
        // toolbar colors.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog, whose content view is kept in
     * trackInfoView for onPrepareDialog to fill. Id 3 is the indeterminate progress dialog shown
     * while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the progress dialog aborts the fetch and removes the dialog, so
                    // the next showDialog(3) creates a fresh one. Without a running task, the
                    // cancel does nothing more.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Builds the options menu. The share action is pinned to the toolbar or removed. The refresh
     * item is kept only when needsRefresh is set, and a spinner requested earlier starts once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        }
        else {

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; onStop has already unbound the
     * service and removed the receivers.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow items; any item not marked handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh stores the scroll position before re-expanding the playlist.
            case R.id.refresh:
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;

            // Share prefers the service's now-playing text, skipping the no_track text, plus the
            // uri for a remote track. Without a service track it formats the local current item,
            // and empty text falls back to the station name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message += getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem selected = audioService.getCurrentItem();
                    if (selected != null && selected.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += selected.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position and current track each time the screen goes to the background.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown. For dialog 2, each section's heading, divider
     * and text are shown together, or all hidden when the text is empty. The description section
     * also restores the scroll offset.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content.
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

            // For dialog 3 the fetch starts here, so showing the progress dialog is what triggers
            // it. Live streams use MetadataFetchTask unless their uri matches lastBadHtml. Assets
            // use AssetInfoTask on a descriptor opened from the playlist folder, and anything else
            // uses StreamInfoTask. With no item, a TrackInfoErrorTask is posted.
            case 3:
                final AudioItem trackInfoItem = gettingTrackInfoItem;

                if (trackInfoItem != null) {

                    if (trackInfoItem.type.isLiveStream()) {

                        if (isNewHtml(trackInfoItem.uri)) {
                            gettingTrackInfoItem = trackInfoItem;

                            AudioItemResultListener listener = new AudioItemResultListener(this, trackInfoItem);

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;

                            String[] params = new String[]{trackInfoItem.uri};
                            task.execute(params);
                        } else {
                            postTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {

                        gettingTrackInfoItem = trackInfoItem;

                        TrackInfoCallback callback = new TrackInfoCallback(this, trackInfoItem);

                        if (trackInfoItem.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String filename = trackInfoItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder prefixes the asset name: folder "tracks" and
                                // uri "a.mp3" open "tracks/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new ShowTrackDialogTask(this, trackInfoItem));
                                }
                            }
                        } else {

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;

                            String[] params = new String[]{trackInfoItem.uri};
                            task.execute(params);

                            return;
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu is
     * displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request from requestStoragePermission. When granted, codes 1,
     * 2 and 3 set a ringtone, notification or alarm sound for the pending track. The pending
     * request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAudioAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAudioAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAudioAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When an expandable playlist returns to the foreground, the manager's last status decides the
     * step. EXPANDED re-expands, SAVED reloads with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.reset();

            PlaylistStatus currentStatus = Audio295019_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {

                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves track-info, title, spinner, menu and permission state under the keys onCreate reads.
     * The dialog's scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", pendingPermissionRequest);
        savedInstanceState.putInt("PendingTrackIndex", pendingPermissionTrack);

    }

    /**
     * Binds AudioService with a START action intent and registers the service, ringtone and
     * playlist-manager receivers with the local broadcast manager. The null check on each receiver
     * keeps it from being registered twice, and onStop unregisters and clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this,
                    AudioService.class);

            audioIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solnorel.kicau25.id.Audio295019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio295019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio295019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solnorel.kicau25.id.Audio295019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solnorel.kicau25.id.Audio295019.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, this shows the idle controls; onServiceConnected refreshes
        // them again.
        updatePlayerUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio295019_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested) {

            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinker is started again when the service reconnects in a paused state.
        if (blinker != null) {
            blinker.stop();
        }

        titleView = null;

        // Clearing seekBar also ends progressRunnable's loop, which needs a non-null bar to
        // reschedule itself.
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Colors the controls bar with the toolbar swatch and tints the controls with its text color;
     * a -1 text color makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache service's per-uri records with files on disk and
     * with what the service plays. It returns whether any record changed, so onPostExecute can
     * redraw the list, and it stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio295019 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // autoCache comes from isCacheEnabled; when it is false no file counts as
                // downloaded, so every cached flag is cleared. clearQueued comes from
                // isAutoDownloadEnabled and makes QUEUED items be queued again.
                boolean autoCache = CacheSettings.isCacheEnabled();

                boolean clearQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        // In this branch currentItem is AudioItem.empty() when the service
                        // plays another list, so isCurrentItem is then assumed false.
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                            // A record flagged cached keeps the flag only if its file exists. A
                            // DOWNLOADED record without the flag gets it set when the file exists,
                            // and drops back to NONE when it does not. For example, a deleted file
                            // under a cached record clears the flag and marks the pass as changed.
                            if (cacheItem.cached) {
                                boolean isDownloaded;

                                isDownloaded = (autoCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                if (!isDownloaded) {

                                    activity.audioCacheService.setItemFlag(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloaded;

                                isDownloaded = (autoCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                if (isDownloaded) {

                                    activity.audioCacheService.setItemFlag(filename, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (clearQueued && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else {
                                // A PLAYING or STREAMING record for a track that the service is
                                // not currently playing from this list is set to STOPPED.
                                if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)
                                ) {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The track the service is on gets STREAMING, PLAYING or PAUSED from the
                        // service's state; a stopped service leaves its record unchanged.
                        if (samePlaylist && isCurrentItem) {

                            CacheItem.CacheState stateToSet = null;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    stateToSet = CacheItem.CacheState.STREAMING;
                                } else {
                                    stateToSet = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                stateToSet = CacheItem.CacheState.PAUSED;
                            }

                            if (stateToSet != null) {
                                activity.audioCacheService.setItemState(filename, stateToSet);
                                changed = true;
                            }
                        }
                    }
                }
                else {

                    // Without a service, only cached and downloaded records are reconciled, and
                    // records in other states are skipped.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;

                        if (activity.audioCacheService.isTracked(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                            if (cacheItem.cached) {
                                if (!(autoCache ? activity.isCachedFileAvailable(cacheItem.fileName) : false)) {

                                    activity.audioCacheService.setItemFlag(filename, false);
                                    changed = true;
                                }

                                continue;
                            }
                            else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                continue;
                            }

                            if (autoCache ? activity.isCachedFileAvailable(cacheItem.fileName) : false) {

                                activity.audioCacheService.setItemFlag(filename, true);
                            } else {

                                activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {

                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean changedValue;
            boolean changed;

            changedValue = (Boolean) result;
            changed = changedValue.booleanValue();

            if (!isCancelled() && changed && activity.recyclerView != null) {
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

    /**
     * Applies AudioService broadcasts to the controls; every broadcast is ignored while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");

                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws for null or any
                // other value.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped resets the bar and time, shows play, stops blinking and blanks the
                    // title unless it already reads no_track.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:

                        updatePlayerUi();

                        updatePlayButtons(true);

                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time label; Playing stops the
                    // blinking again.
                    case Paused:

                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move only a bar that has already been looked up.
                    int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, other text becomes a
                // blank title unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                }
                else {

                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            if ("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }

    /**
     * Receives the playlist manager's results and swaps the loaded or expanded playlist into the
     * activity and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solnorel.kicau25.id.Audio295019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the field is replaced. It is true when the service has no
                // playlist or one matching the old local list, and false without a service.
                // Because of the last case, audioService is non-null whenever the samePlaylist
                // branch below runs.
                boolean samePlaylist = (audioService != null ? (audioService.getPlaylist() != null
                        ? audioService.getPlaylist().isSameAs(playlist) : true) : false);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio295019_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back to the file.
                    savePlaylist();

                    if (samePlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.solnorel.kicau25.id.Audio295019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No usable saved playlist was found, so the tracks are expanded from resources
                // instead.
                expandPlaylist();
            } else if ("com.solnorel.kicau25.id.Audio295019.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same steps as PLAYLIST_LOADED, except that the file is not saved here, since
                // expandPlaylist asked the manager to save after expanding. The spinner is hidden
                // at the end whether or not a playlist came back.
                boolean samePlaylist = (audioService != null ? (audioService.getPlaylist() != null
                        ? audioService.getPlaylist().isSameAs(playlist) : true) : false);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio295019_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.solnorel.kicau25.id.Audio295019.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.solnorel.kicau25.id.Audio295019.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only an expand failure needs handling
                // here, to stop the spinner.
                String statusString = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    /**
     * Receives the info for assets and streams. Being a static class, it holds the activity
     * explicitly. On a result it removes the progress dialog, clears the fetch markers and fills
     * the fields, resetting artist, album and year to empty when no info came, then shows dialog
     * 2. Unlike postTrackInfo, it does not post through the handler.
     */
    static final class TrackInfoCallback implements TrackInfoListener
    {
        final Audio295019 this$0;
        final AudioItem item;

        TrackInfoCallback(Audio295019 activity, AudioItem audioItem)
        {
            this$0 = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            this$0.removeDialog(3);

            this$0.trackInfoTask = null;
            this$0.gettingTrackInfoItem = null;

            this$0.trackInfoTitle = item.title;

            if (trackInfo != null)
            {
                this$0.trackInfoArtist = trackInfo.artist;
                this$0.trackInfoAlbum = trackInfo.album;
                this$0.trackInfoYear = trackInfo.year;
            }
            else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = item.description;

            this$0.trackInfoScrollY = 0;

            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
    }
}
