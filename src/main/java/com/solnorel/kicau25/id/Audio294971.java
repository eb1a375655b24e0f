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
 * The activity is itself the click listener for the player buttons and the adapter's item-click
 * and context-menu listener. Row taps arrive in onItemClick, long-press menus are built in
 * onCreateContextMenu and acted on in onContextItemSelected, and button presses go through
 * onClick.
 */
public class Audio294971 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean ready = true;
    /**
     * Static, so one instance serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and both
     * share paths pass it to StationNames.getName when no track text can be built.
     */
    int appIconId = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing; it survives
     * recreation through the "StatusText" key, and several paths compare it with R.string.no_track
     * to decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Request code of a sound-setting action waiting on a permission answer: 1 ringtone, 2
     * notification, 3 alarm, -1 none. Together with pendingTrackIndex it is set before any
     * permission prompt, saved in onSaveInstanceState and reset to -1 after each outcome, so a
     * late answer can still find the track it was for.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate; onStart registers all three receivers on it and onStop unregisters
     * them, so the activity only hears in-process broadcasts while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created on first use and then reused with its text replaced for each message, so repeated
     * shuffle or repeat taps update one toast.
     */
    private Toast toast = null;

    /**
     * Tint for the playback controls and for the shuffle and repeat indicators in their on state;
     * applyToolbarTheme overwrites it, and inactiveTint, from the toolbar theme or swatch before
     * the icons are recolored.
     */
    private int activeTint = -536870913;

    private int inactiveTint = -536870913;

    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds; playTrack
     * binds only while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set whenever bindService is called, so onStart does not bind a second time while a
     * connection is still pending; onStop unbinds if either this or serviceBound is set and then
     * clears both.
     */
    private boolean serviceBindRequested = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These feature switches start true and are not changed here. They decide which context menu
     * entries onCreateContextMenu adds, whether onContextItemSelected acts on them, and whether
     * the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuItemEnabled = true;

    /**
     * Flipped on each blinker tick, so the current time alternates between shown and hidden while
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, the main thread; showTrackInfo and the track-info fetch use it to touch
     * dialogs from there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, -1 for
     * none. It is consumed once the playlist and the service are both present, in
     * onServiceConnected or refreshPlaylistView, and reset to -1 whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * The fields from here to trackInfoDescription hold the content of track-info dialog 2.
     * fillTrackInfo writes them, onPrepareDialog reads them, and onSaveInstanceState stores each
     * under its own key so the dialog can be rebuilt with the same text and scroll position after
     * recreation; trackInfoShowing stays true until the dialog's OK button or cancel clears it.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile, so a read on any thread sees the latest write. isDifferentFromLast compares a live
     * stream's uri with it, and it round-trips through the "LastBad7Html" instance-state key.
     */
    volatile String lastHtmlSeen;

    /**
     * The track whose info is being fetched and the background task fetching it. onPrepareDialog
     * sets both when progress dialog 3 opens, and showTrackInfo and the failure path clear them.
     * Cancelling dialog 3 or destroying the activity cancels the task; pendingItem is also saved
     * so a fetch in flight can be resumed after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * When true, track 0 is started once the service and the playlist meet; onCreate sets it
     * false, and each path that reads it resets it after use.
     */
    private boolean refreshOnResume;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs when the activity is recreated
     * for a configuration change, until the next onPause clears it.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is null until onCreateOptionsMenu keeps the refresh item, and it stays null
     * when refreshNeeded is false. refreshInProgress remembers a refresh animation asked for
     * before the item existed, so the menu can start it once built; it is saved across recreation
     * like refreshNeeded.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;

    /**
     * Result of Playlist.isExpandable for this activity's track arrays. When true, the playlist
     * comes from the playlist manager service (load, or expand after a failed load), is saved in
     * onStop and is reloaded in onRestart. When false, onCreate builds it directly from the
     * resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * May be replaced by the service's own instance in onServiceConnected when isSameAs matches,
     * or by the manager's current playlist after a load or expand; each reader checks it for null.
     */
    private Playlist playlist;

    /**
     * Null until onServiceConnected and again after onDestroy; onServiceDisconnected leaves the
     * last reference in place.
     */
    private AudioService audioService;

    /**
     * Set when cacheServiceConnection connects. While it is null, the download, queue and delete
     * actions fall back to intents sent to AudioCacheService, and isCachedFile reports false.
     */
    private AudioCacheService audioCacheService;

    private CacheConnection cacheHandle;

    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles the
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through serviceReference; the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            // Refreshing the controls first lets the seek bar, title and buttons reflect whatever
            // the service is already doing before the playlists are compared.
            updateServiceState();

            // make sure we show play/pause blinking correctly
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist that isSameAs ours, the activity adopts
            // the service's instance so both share one object and its current index. If the
            // service holds none or an empty one, ours is handed over, and a differing non-empty
            // service playlist is left alone. setAutoPlay(false) and a resumePosition of 0 keep
            // the handover itself from starting playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The requested track is played only when the service is stopped, or paused on a
                // different playlist, so an ongoing session of this playlist is not restarted.
                // Example: launched with AutoPlayTrack 3 while the service is paused on another
                // playlist, playTrack(3) runs; while the service plays this playlist, nothing
                // starts. Either way the request is dropped.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                } else if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            // The icons follow the modes stored in preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the last service.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio294971_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;
    /**
     * onStop cancels and drops a running task.
     */
    private CacheUpdateTask cacheUpdateTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // toggles the current time display while playback is paused
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the time and flips blinkVisible, so two ticks make one
                // full blink; stopBlinking forces the view visible again so it is not left hidden.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one track. Worked example: title "Song", album "Album", year
     * "1999" and no artist give "Song (Album, 1999)"; with only a title the result is "Song". A
     * remote item has its uri appended after a space. An item without a title falls back to its
     * uri alone, and a null item gives an empty string. A non-empty text is passed through
     * R.string.listening_to.
     */
    private String buildTrackTitle(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Second permission step for a sound action, after write-settings access is in hand. The code
     * and index are stored first so any later callback can finish the job. If storage write access
     * is already granted, the sound is set at once. Otherwise the system request dialog is shown,
     * preceded by an explanation dialog when shouldShowRequestPermissionRationale says so, and the
     * answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is used rather than the parameter because this click
                                // runs later; declining or cancelling clears both pending fields,
                                // so a later grant finds nothing to do.
                                ActivityCompat.requestPermissions(Audio294971.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting one no older
     * than maxAgeMillis. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, the latter by expanding from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylist = new Intent("com.solnorel.kicau25.id.Audio294971.PlaylistManager.action.LOAD", null, this, Audio294971_PlaylistManager.class);
        loadPlaylist.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294971_playlist.json");
        loadPlaylist.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylist);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service without disturbing what it
     * plays. It does nothing while the service is not bound or the playlist is null. If the
     * service holds a playlist that is not the same as the loaded one, it is left alone and
     * nothing is handed over. Otherwise the loaded playlist takes over the service's current index
     * and playback state, then replaces the service's playlist with resumePosition reset to 0.
     */
    private static void applyPlaylist(Audio294971 activity, Playlist playlist) {
        if (activity.audioService == null) {
            return;
        }

        if (playlist == null) {
            return;
        }

        Playlist servicePlaylist = activity.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();
            // Callers assign activity.playlist to the new playlist before calling, so this asks
            // whether the service already holds an equal playlist; if it does, the index search is
            // skipped and only the player state is copied.
            if (!servicePlaylist.isEqualTo((Object) activity.playlist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    // the service plays another playlist; leave it alone
                    return;
                }
                // find the service's current track in the loaded playlist
                int serviceIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is kept when it points at the item the service is
                // playing; otherwise the playing item is looked up in the loaded playlist, first
                // as an item and then by uri. Example: the service reports index -1 while playing
                // an item found at position 5 of the loaded list, so the loaded playlist's index
                // becomes 5.
                if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), activity.audioService.getCurrentItem())) {
                    AudioItem serviceTrack = activity.audioService.getCurrentItem();
                    if (serviceTrack != null) {
                        serviceIndex = playlist.indexOf(serviceTrack);

                        if (serviceIndex == -1) {
                            serviceIndex = playlist.indexOfUri(serviceTrack.uri);
                        }
                    } else {
                        serviceIndex = -1;
                    }
                }
                // A result of -1 or one outside the loaded playlist leaves its current index
                // unchanged.
                if (playlist.isValidIndex(serviceIndex)) {
                    playlist.setCurrentIndex(serviceIndex);
                }
            }
            // take over the player state from the service
            playlist.playerState = activity.audioService.getState();
        }

        activity.audioService.setPlaylist(playlist);
        activity.audioService.resumePosition = 0;
    }

    /**
     * Null or empty messages are dropped without showing anything.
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
     * Fills the dialog fields for a track, adding stream metadata when info is given and is not
     * the ShoutcastInfo.empty() instance, compared by reference. Artist, album and year are always
     * cleared, so onPrepareDialog hides those sections for each track shown this way.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the track title, two line separators,
            // then the song: "Radio", a blank line, then "Tune". An empty song title leaves just
            // the track title.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
            // A nonzero status picks the online text and zero the offline one; listener counts,
            // peak, maximum and bitrate follow, one per line.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                sep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                sep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                sep + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch state at once. Then, on the handler's thread, it removes progress
     * dialog 3 so a later showDialog(3) builds a fresh one, fills the fields, resets the scroll to
     * the top and opens dialog 2.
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
                    trackInfoShowing = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * A systemBarColor of -1 means no swatch color, so the active tint comes from the primary
     * color of the toolbar theme, or stays as it was if that theme attribute resolves to 0. The
     * inactive tint is the theme's secondary color for that active tint, or the active tint itself
     * when there is no theme. Playback buttons, the title and the times get the active tint; the
     * shuffle and repeat indicators start inactive until updateShuffleIcon and updateRepeatIcon
     * recolor them.
     */
    private void applyToolbarTheme(int systemBarColor) {
        if (systemBarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeTint = toolbarTextColor;
            }
        } else {
            activeTint = systemBarColor;
        }
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
            inactiveTint = toolbarTextColor;
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleState = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleState != null) {
            shuffleState.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatState = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatState != null) {
            repeatState.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing by
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Gives the display name for a RingtoneManager type; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: stringResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringResId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * False while the cache service is not connected or the uri is null or empty; otherwise true
     * only if the file at the service's cache path for it exists on disk.
     */
    private static boolean isCachedFile(Audio294971 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * False for a null summary; true when lastHtmlSeen is null and the summary is not.
     */
    private boolean isDifferentFromLast(String summary) {
        return summary != null && !summary.equals(lastHtmlSeen);
    }

    /**
     * First permission step from Build.VERSION_CODES.M on, where changing system sounds needs the
     * write-settings grant, which is given on the system settings screen. The positive button
     * opens that screen for this package with request code 50. onActivityResult then rechecks the
     * grant and continues with setSoundWithPermission using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up on first use and cached; if the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, shared by any activity that
     * opens the same name. The list position instead goes through getPreferences, which is private
     * to this activity class.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Static helper taking the activity: it zeroes the seek bar, looking it up first if onStop
     * dropped it, and shows "0:00".
     */
    private static void resetProgress(final Audio294971 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False without a service or a playlist; sameness is decided by Playlist.isSameAs, not by
     * reference.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * SHUFFLE tints the current drawable with the active color; SEQUENTIAL and any other value
     * reset the shuffle drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int stateColor;
        ImageButton shuffleState = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleState != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleState.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    stateColor = inactiveTint;
                    break;
                case SHUFFLE:
                    stateColor = activeTint;
                    break;
                default:
                    shuffleState.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    stateColor = inactiveTint;
                    shuffleState.setColorFilter(stateColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleState.setColorFilter(stateColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon; any other value falls back to the plain icon in the inactive
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int stateColor;
        ImageView repeatState = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatState != null) {
            switch (mode) {
                case OFF:
                    repeatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    stateColor = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    stateColor = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatState.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    stateColor = activeTint;
                    break;
                default:
                    repeatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    stateColor = inactiveTint;
                    repeatState.setColorFilter(stateColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatState.setColorFilter(stateColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads REPEAT_MODE from the app preferences, OFF when unset; Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The fallback to the
     * playlist's or the service's mode runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL when unset.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the activity's playlist, recolors the icon, then commits
     * the mode to preferences synchronously. Because getRepeatMode reads the stored value, the
     * next tap on the repeat indicator cycles on from this mode. It toasts only for non-empty
     * text, so menu choices pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the activity's playlist, and also the service's playlist
     * unless hasSameOrder reports that it already matches; with no activity playlist, the
     * service's one is shuffled. Switching to SEQUENTIAL only sets the mode field. The mode is
     * then shown and committed as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it also forces the time
     * visible, since stopping may catch it in the hidden half of a blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view if the menu is built; otherwise it records the
     * request so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // the menu item isn't there yet; start once the options menu is created
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false,
     * which hides and blocks the ringtone option.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Build.VERSION_CODES.M there is no write-settings grant to check, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Syncs the control bar with the service; the seek bar is looked up every time because onStop
     * drops it. While the service plays this playlist, the bar is enabled, its maximum set to the
     * track duration and the title taken from the service only when none is shown yet or it reads
     * "no track". Position and duration are shown with -1 read as 0:00, and the once-a-second
     * updater is scheduled if playing. Otherwise the bar is disabled and everything is reset to
     * the idle "no track" state.
     */
    private void updateServiceState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    position = audioService.getDuration();
                    time = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one each time this runs.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the updater report
                        // fromUser false, so they cannot feed back into seekTo. When the service
                        // plays another playlist, the label still follows the drag but nothing
                        // seeks.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only when playing and the service is on this playlist; otherwise the
     * play button shows, so a service playing another playlist leaves this screen offering play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Runs once a second while the service plays: it copies the position into the seek bar and
     * time label, then posts itself again. It stops rescheduling when playback stops, when
     * audioService is null, or when onStop has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio294971.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves the playlist's current index first, so the index changes even when the method then
     * returns because the adapter has no item there or no service is connected. Otherwise the
     * playlist is handed to the service and a play command with TRACK_INDEX is sent. The cached
     * title view is dropped so it is looked up again, and the service is bound if not yet bound,
     * in which case updateServiceState runs from onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateServiceState();
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, not from the intent,
     * so the slot is filled before the service is started.
     */
    private void savePlaylist() {
        Intent savePLaylist = new Intent("com.solnorel.kicau25.id.Audio294971.PlaylistManager.action.SAVE", null, this, Audio294971_PlaylistManager.class);
        savePLaylist.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294971_playlist.json");
        Audio294971_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePLaylist);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences so refreshPlaylistView can scroll back to it, plus the playlist's player state
     * and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls back
     * to the saved row. The autoplay check mirrors onServiceConnected, but here a resume-refresh
     * also waits for the service to be stopped, or paused on another playlist, before starting
     * track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294971));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int viewIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(viewIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshOnResume = false;
            } else if (refreshOnResume) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Re-creates the playlist from the track resource arrays through the manager service. An empty
     * expander with this activity's path, modes and class name goes into the manager's static
     * slot. The intent carries the four array ids and the JSON file name, with
     * SAVE_AFTER_EXPANDING set. The refresh animation runs until PLAYLIST_EXPANDED, or an ERROR
     * broadcast with ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent("com.solnorel.kicau25.id.Audio294971.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294971_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio294971/playlist_718718_671848_294971";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio294971_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandPlaylist.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294971_track_files);
        expandPlaylist.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294971_track_titles);
        expandPlaylist.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294971_track_descriptions);
        expandPlaylist.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294971_track_types);
        expandPlaylist.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294971_playlist.json");
        expandPlaylist.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        startRefreshAnimation();
    }

    /**
     * statusText is recorded before the view lookup, so the last title survives while the view is
     * missing and can be saved and restored.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones only, that the device has a phone radio.
     * Each failing check shows a long toast. When all pass, SetRingtoneService is started with the
     * item, the playlist's folder and the ringtone type.
     */
    private void setSoundFromTrack(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtone.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtone);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String ringtoneName = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, ringtoneName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A negative index, such as -1 for no position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the track index and group ids the action: 6 track info (added only when the
     * item exists), 1 ringtone, 2 notification sound, 3 alarm sound and 4 share. Each sits behind
     * its switch, and the ringtone also behind hasCellularRadio. onContextItemSelected dispatches
     * on the group and reads the index back from the item id.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission; only a granted first result
     * continues, using the track index stored before the prompt. Other codes go to the superclass,
     * and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    switch (requestCode) {
                    case 1:
                        ringtoneType = RingtoneManager.TYPE_RINGTONE;
                        break;
                    case 2:
                        ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                        break;
                    case 3:
                        ringtoneType = RingtoneManager.TYPE_ALARM;
                        break;
                    }
                    setSoundFromTrack(pendingTrackIndex, ringtoneType);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is not used; the
     * grant is checked directly. When it is granted and a sound action is pending, the storage
     * step runs next; when it is not granted, the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294971_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the audio service's broadcasts while the activity is started; each is ignored
     * unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = broadcastIntent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                broadcastIntent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
                // Preparing shows the pause button and zeroes the position; Playing runs a full
                // refresh, which also schedules the progress updater; Paused starts the time
                // blinking. Stopped resets progress and blanks the title unless it already reads
                // "no track". The list is then redrawn so its rows reflect the new state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress(Audio294971.this);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label directly, and are skipped once onStop
                // has dropped the seek bar.
                if (seekBar != null) {
                    int position = broadcastIntent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = broadcastIntent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the service is stopped, other text is
                // replaced with an empty title unless the title already reads "no track". Example:
                // stopped with the title "Song A", a new text clears the title.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitleText(status);
            } else if (!"com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is not handled here; ERROR shows its message in the title line
                // when one is given.
                String message = broadcastIntent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if (!"com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers to the load, expand and save requests started by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.solnorel.kicau25.id.Audio294971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tells whether the service was on
                // the old playlist or had none.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read before the loaded playlist is adopted and then written
                // onto it, so the file's own modes do not override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio294971_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // keep the shuffle/repeat state the user has chosen
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // After the handover, the loaded playlist is shown and saved back with those
                    // modes. If the service was on this playlist or had none, it is given the new
                    // instance again; then the controls resync, and the time blinks if playback is
                    // paused.
                    applyPlaylist(Audio294971.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateServiceState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.solnorel.kicau25.id.Audio294971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.solnorel.kicau25.id.Audio294971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, minus the save, since the expand request already asked
                // the manager to save after expanding. The refresh animation is stopped whether or
                // not a playlist arrived.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio294971_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // keep the shuffle/repeat state the user has chosen
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio294971.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();

            } else if (!"com.solnorel.kicau25.id.Audio294971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solnorel.kicau25.id.Audio294971.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws for an unknown status. Only ERROR_EXPANDING needs action: it
                // stops the refresh animation that expandPlaylist started.
                String status = broadcastIntent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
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

    // Reconciles the cache state of the playlist's tracks with the cached files and the player state.
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio294971 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
                return false;
            }
            boolean foundDeleted = false;
            boolean writeSettingsEnabled = CacheSettings.isCacheEnabled();
            boolean isAutoDeleteCache = CacheSettings.isAutoDownloadEnabled();
            // Without a service, each tracked track's cache record is reconciled with the disk,
            // using the cache-enabled setting. A record flagged cached keeps its flag only if
            // caching is enabled and the file exists; otherwise the flag is cleared. An unflagged
            // record in DOWNLOADED state gets the flag back under those same conditions, or falls
            // back to NONE. Records in other states are skipped. Example: a track flagged cached
            // whose file was deleted is unflagged, and the result becomes true.
            if (activity.audioService == null) {
                int count = activity.playlist.size();
                for (int i=0; i<count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    if (activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (writeSettingsEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (writeSettingsEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        foundDeleted = true;
                    }
                }
            }
            else {
                // With a service, the same reconciliation runs, and then play states are matched
                // to the service. If the service plays another playlist, each item is compared
                // with AudioItem.empty() instead of the service's current item.
                boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem audioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i=0; i<count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameAs(audioItem);
                    if (activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (!writeSettingsEnabled || !isCachedFile(activity, cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                foundDeleted = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (writeSettingsEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            foundDeleted = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With automatic download enabled, a QUEUED track that is downloadable and
                        // not a live stream is queued again. Otherwise, a track recorded as
                        // PLAYING or STREAMING that is not this playlist's current track is set to
                        // STOPPED.
                        if (isAutoDeleteCache && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                && (!isPlayingThisPlaylist || !isCurrentItem)) {
                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                            foundDeleted = true;
                        }
                    }
                    // The current track of this playlist is marked STREAMING or PLAYING while the
                    // service plays it, or PAUSED while paused; a stopped service leaves its
                    // record as it is.
                    if (isPlayingThisPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            AudioCacheService cacheHandle = activity.audioCacheService;
                            if (activity.audioService.isStreaming()) {
                                cacheHandle.setItemState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheHandle.setItemState(uri, CacheItem.CacheState.PLAYING);
                            }
                            foundDeleted = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            foundDeleted = true;
                        }
                    }
                }
            }
            // True when any record changed; onPostExecute then redraws the list unless the task
            // was cancelled.
            return new Boolean(foundDeleted);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean foundDeleted = (Boolean)result;
            if (!isCancelled() && foundDeleted) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, then picks the
     * playlist source; the service binding and receivers are set up in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio294971_activity_title);

        // The stub is replaced with the music_controls layout; NO_ID lets the inflated view keep
        // whatever id its layout gives it. If inflation yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleState = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleState != null) {
            shuffleState.setOnClickListener(this);
        }
        ImageButton repeatState = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatState != null) {
            repeatState.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconId == -1) {
            appIconId = StationNames.getDefaultIndex(this);
        }

        boolean handlePendingTrackInfo;
        // A saved bundle means recreation, so the track-info dialog text, the status line, the
        // refresh flags and any pending sound request come back. handlePendingTrackInfo turns true
        // when the dialog was showing or a fetch was in flight.
        if (savedInstanceState != null) {
            handlePendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = handlePendingTrackInfo;
            lastHtmlSeen = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                handlePendingTrackInfo = true;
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
                setTrackTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            handlePendingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshOnResume = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, where 24
        // * 60 * 60 * 1000 is 86,400,000 ms; a fixed playlist is built and shown at once. When the
        // manager is busy, its broadcast will bring the playlist, so only the flags are set and
        // the refresh animation resumes if it is expanding.
        if (!Audio294971_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294971_track_types, R.array.Audio294971_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // reload at once while track info is pending, otherwise accept a playlist up to a day old
                long maxAgeMillis = (!trackInfoShowing && !handlePendingTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // The expander is filled from the four track arrays and build() returns the
                // playlist directly, so refreshPlaylistView can show the list without waiting for
                // a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio294971/playlist_718718_671848_294971";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio294971_track_files, R.array.Audio294971_track_titles, R.array.Audio294971_track_descriptions, R.array.Audio294971_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294971_track_types, R.array.Audio294971_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio294971_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch yet; onToolbarSwatchReady applies the real colors when they arrive.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The share action is pinned to the bar with its icon, or removed. The refresh item is kept
     * only when refreshNeeded is set, and an animation requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuItemEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // Saves the list position, then rebuilds the playlist from resources; the manager's
            // answer arrives in PlaylistManagerReceiver.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The share text comes from the service's now-playing text, with a remote track's uri
            // appended after a space. Failing that, it comes from the playlist's current item via
            // buildTrackTitle, and when both give nothing, from the station name. Example:
            // now-playing "Song" for a remote track with uri u gives the listening_to text for
            // "Song", a space, then u.
            case R.id.share:
                handled = true;
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildTrackTitle(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, StationNames.getName(this, appIconId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                break;

            // Menu choices pass null so no toast appears; onPrepareOptionsMenu sets the radio
            // check in the submenu again.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat choices act only when a playlist exists; otherwise handled stays false and
            // the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Player buttons; play, pause and stop act only when the service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service and starts its current index,
                // or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next are commands to it.
            // Otherwise only the activity's current index moves and the list is redrawn, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(backIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent forwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(forwardIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id holds the track index and the group id the action, as set in
     * onCreateContextMenu; -1 marks items not made there.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        switch (id) {
            // Sound actions first ask for the write-settings grant when it is missing, then for
            // storage access in setSoundWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            case 4:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String status = buildTrackTitle(audioItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, StationNames.getName(this, appIconId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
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

            // Stores the track and opens progress dialog 3; onPrepareDialog starts the fetch, and
            // its result replaces the progress dialog with dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next, so
                        // the reload intent and the play intent are distinct and neither replaces
                        // the other. The play intent asks AudioService to play this index of this
                        // playlist and carries a PendingIntent that reloads the playlist file.
                        int startId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playFileIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
                        playFileIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", itemIndex);
                        playFileIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playFileIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playFileIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294971_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playFileIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio294971_PlaylistManager.buildLoadIntent(this, "Audio294971_playlist.json");
                        playFileIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent playFileAction = PendingIntent.getService(this, startId, playFileIntent, 0);
                        if (playFileAction == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service downloads directly and is handed the play
                        // intent. Otherwise the same request goes to AudioCacheService as a
                        // DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, playFileAction);
                        } else {
                            Intent download = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", trackItem.uri);
                            download.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                            download.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", playFileAction);
                            startService(download);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Queues a download without playing, through the connected cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                        } else {
                            Intent download = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", trackItem.uri);
                            download.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause here, and stop in group 17, act only when the row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Resets the row's saved progress to 0; when it is the service's current track,
            // playback also seeks to 0. The list redraws only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean found = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }
                        found = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        found = true;
                    }
                    if (found) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent delete = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", trackItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;

            // Group 5 and any group without a case go to the superclass.
            case 5:
            default:
                if (id == 5 || id < 1 || id > 4) {
                    return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    /**
     * A tintColor of -1 leaves the control bar background as it is; the tints are reapplied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int tintColor, int systemBarColor) {
        if (tintColor != -1) {
            toolbarColor = tintColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(systemBarColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the service with a START intent unless it is already bound or a bind is pending, and
     * registers the three receivers, each only when not yet registered. The final sync shows the
     * idle state while audioService is still null; onServiceConnected resyncs once connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent startIntent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.solnorel.kicau25.id.Audio294971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.solnorel.kicau25.id.Audio294971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.solnorel.kicau25.id.Audio294971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.solnorel.kicau25.id.Audio294971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.solnorel.kicau25.id.Audio294971.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updateServiceState();
    }

    /**
     * The keys match those restored in onCreate. The scroll position is read from the live dialog
     * view only while dialog 2 shows; otherwise TrackInfoScrollY is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastHtmlSeen);

        state.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
        state.putInt("PendingRequestType", pendingRequestCode);
        state.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Runs when returning after onStop. An expandable playlist is expanded again if the manager
     * last reported EXPANDED, or reloaded from its file if up to one day old when the status is
     * SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio294971_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onPause() {
        // Storing the list position here lets refreshPlaylistView scroll back after any pause.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog, so each showDialog(3) starts a new fetch and
     * each showDialog(2) rebinds the text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The title falls back to the no-title string. Artist, album, year, stream info
                // and description each show their heading, divider and text only when the text is
                // non-empty. The saved scroll position is reapplied only when a description is
                // shown.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView wrapText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (wrapText != null) {
                        wrapText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineLayout = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingLayout != null) {
                            artistHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (artistLineLayout != null) {
                            artistLineLayout.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingLayout != null) {
                            artistHeadingLayout.setVisibility(View.GONE);
                        }
                        if (artistLineLayout != null) {
                            artistLineLayout.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingLayout = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineLayout = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingLayout != null) {
                            albumHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (albumLineLayout != null) {
                            albumLineLayout.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingLayout != null) {
                            albumHeadingLayout.setVisibility(View.GONE);
                        }
                        if (albumLineLayout != null) {
                            albumLineLayout.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingLayout = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineLayout = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingLayout != null) {
                            yearHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (yearLineLayout != null) {
                            yearLineLayout.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingLayout != null) {
                            yearHeadingLayout.setVisibility(View.GONE);
                        }
                        if (yearLineLayout != null) {
                            yearLineLayout.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View ShoutcastHeadingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView ShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (ShoutcastHeadingLayout != null) {
                            ShoutcastHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineLayout != null) {
                            shoutcastLineLayout.setVisibility(View.VISIBLE);
                        }
                        if (ShoutcastText != null) {
                            ShoutcastText.setText(trackInfoShoutcast);
                            ShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ShoutcastHeadingLayout != null) {
                            ShoutcastHeadingLayout.setVisibility(View.GONE);
                        }
                        if (shoutcastLineLayout != null) {
                            shoutcastLineLayout.setVisibility(View.GONE);
                        }
                        if (ShoutcastText != null) {
                            ShoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingLayout = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineLayout = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingLayout != null) {
                            descriptionHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineLayout != null) {
                            descriptionLineLayout.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the scroll position once the dialog is laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingLayout != null) {
                            descriptionHeadingLayout.setVisibility(View.GONE);
                        }
                        if (descriptionLineLayout != null) {
                            descriptionLineLayout.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // A live stream fetches metadata unless its uri equals lastHtmlSeen, in which case
            // empty info is shown at once. An asset is opened from the app's assets, prefixed with
            // the playlist folder: folder "audio" and uri "a.mp3" give "audio/a.mp3". Any other
            // track goes to StreamInfoTask with its uri.
            case 3:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLast(audioItem.uri)) {
                            pendingItem = audioItem;
                            MetadataFetchTask.ItemCallback callback = new Audio294971ShoutcastInfoListener(this, audioItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        final TrackInfoListener callback = new Audio294971TrackInfoReceivedListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String filePath = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filePath = audioFolder + "/" + filePath;
                                }
                                assetInfoTask.execute(getAssets().openFd(filePath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio294971TrackInfoFailedRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, the missing-item runnable is posted instead of
                    // starting a fetch.
                    if (handler != null) {
                        handler.post(new Audio294971TrackInfoMissingRunnable(this));
                    }
                }
                break;
        }

    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; closing it either way clears trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
            // Cancelling the progress dialog cancels a running fetch and removes the dialog, so
            // the next request builds a fresh one; with no task running, cancelling only dismisses
            // it.
            case 3:
                ProgressDialog getInfoDialog = new ProgressDialog(this);
                getInfoDialog.setMessage(getString(R.string.getting_track_info));
                getInfoDialog.setIndeterminate(true);
                getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return getInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle mode; fixRepeatMenuItem does the
     * same for repeat, where OFF and any unlisted mode both check the off entry.
     */
    private void fixShuffleMenuItem(Menu optionsMenu) {
        MenuItem subMenuItem = optionsMenu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
    }

    private void fixRepeatMenuItem(Menu optionsMenu) {
        MenuItem subMenuItem = optionsMenu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
    }

    /**
     * Runs before each display of the options menu, so the checked entries follow the modes in
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        fixShuffleMenuItem(optionsMenu);
        fixRepeatMenuItem(optionsMenu);
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task and unbinds when bound or a bind is pending. It
     * unregisters the receivers and nulls them so onStart registers fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio294971_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (blinkTask != null) {
            blinkTask.stop();
        }

        // The cached views are dropped so the next lookups find the current layout, and the null
        // seek bar also halts the progress updater.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels an in-flight track-info fetch and drops the service reference before the activity
     * goes away.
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
