/*
 * Shows the tracks of one playlist and drives their playback, caching and ringtone use through
 * background services. onCreate builds the playlist from resource arrays, or asks a playlist
 * manager service to load or expand it. Those results come back as local broadcasts to
 * PlaylistManagerReceiver, which installs the new playlist and hands it to the bound audio
 * service. onStart binds that service and registers the receivers; onStop saves, unbinds and
 * unregisters. The playlist, audioService, the pending set-as fields and the trackInfo fields are
 * shared across callbacks, dialogs and configuration changes, and the shuffle and repeat modes
 * persist in shared preferences.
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
 * Handles its own control buttons, plus row clicks and context-menu requests from PlaylistAdapter,
 * which receives this activity as both listeners in updatePlaylistView. Play, pause, stop, next
 * and previous are sent as service intents built from the action names the bound AudioService
 * reports. Seeking and playlist changes go through direct calls on the bound instance instead.
 */
public class Audio294958 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The info dialog shows the fields that showTrackInfo fills in. Its view is inflated once in
     * onCreateDialog and refilled in onPrepareDialog each time the dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog whose preparation starts the info fetch. TrackInfoErrorRunnable removes
     * it by the literal 3, so the two values must stay equal.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * rechecks canWriteSettings rather than relying on the result code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Maximum age in milliseconds sent with the load action: 86,400,000 ms is 24 hours. onCreate
     * sends 0 instead while track info is shown or being fetched, and onRestart sends this value.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    /**
     * Path given to every PlaylistExpander built here, both in onCreate and in expandPlaylist, so
     * lists built directly and lists expanded by the manager carry the same path.
     */
    private static final String PODCAST_ID = "Audio294958/playlist_718718_671848_294958";
    /**
     * File name sent with the load, save and expand actions and to createLoadIntent, so all of
     * them address one stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio294958_playlist.json";

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the row
     * position from the item id. The set-as codes 1, 2 and 3 passed to setAsWithPermission are
     * separate literals, equal to the ringtone, notification and alarm groups.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * The download and remove-cache groups fall back to a service intent when audioCacheService is
     * not connected. Cancel-download does nothing without a connected cache service.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_FULLSCREEN = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_REMOVE_CACHE = 19;

    /**
     * Index into StationNames. It stays -1 until onCreate asks for the default, and it only feeds
     * the fallback "listening to" share text.
     */
    int stationId = -1;

    /**
     * A set-as request waiting for a permission, stored as a code (1 ringtone, 2 notification, 3
     * alarm) plus a playlist position. Both values are -1 when nothing is pending. They are saved
     * in onSaveInstanceState, so a request survives recreation while the permission dialog or the
     * settings screen is open. The callbacks that finish or abandon a request reset them to -1.
     */
    private int pendingSetAsType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bound playback service, obtained in playbackConnection and dropped in onDestroy. Most
     * callers test it for null because it is absent until the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache service instance set by cacheConnection. The download, cancel, reset and cache-removal
     * menu actions use it when it is present.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation of cache states. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheConnection cacheStatusListener;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Initial tint for the controls. applyThemeColors, called from onCreate and from
     * onToolbarSwatchReady, replaces both colors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound turns true when the connection callback runs; serviceBinding turns true as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in flight is not repeated and is still undone on stop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Static, so every instance of this activity shares one reachability helper for
     * isParentReachable.
     */
    private static AndromoActivity.ParentReachability parentReachability =
        new AndromoActivity.ParentReachability();
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean playlistExpandable;
    private boolean showShareAction = true;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when refresh progress is requested before the refresh menu item exists.
     * onCreateOptionsMenu sees the flag and starts the progress once it has found the item. It is
     * saved under StartProgressWhenActionReady.
     */
    private boolean progressAnimating;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean activityRetained;
    private boolean autoPlayFirst;
    private boolean blinkVisible = false;
    /**
     * Track to play on arrival, taken from the launching intent's AutoPlayTrack extra; -1 means
     * none. playbackConnection and updatePlaylistView each consume it when they run with both a
     * playlist and a service, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * The playlist this activity shows. playbackConnection may replace it with the service's own
     * instance when both describe the same list, so index and mode changes made on it are then
     * seen by the service as well.
     */
    private Playlist playlist;
    /**
     * Refresh action item, kept only while refreshNeeded is set. startRefreshProgress and
     * stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean sDefaultFlag = true;

    /**
     * Created with the activity on the main thread. Track info results and errors are posted here
     * so that dialog calls run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Control-bar views, looked up lazily. onStop nulls seekBar and trackTitleView so the next use
     * finds them in the current layout.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private int lastRotation = -1;

    private View trackInfoView;

    /**
     * Text last passed to setTrackTitle. Other methods compare it with the no_track string to
     * decide whether to overwrite or clear the title, and onCreate restores it after recreation.
     */
    private String statusText;

    /**
     * Track info state. showingTrackInfo is true while the info dialog is open. The title, album,
     * artist, year, station text, description and scroll offset are saved in onSaveInstanceState
     * and restored in onCreate, so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream URI by isNewHtml; a match makes onPrepareDialog skip the
     * metadata fetch. It is saved and restored under the key LastBad7Html, and both sides must use
     * that exact spelling.
     */
    volatile String lastBadHtml;
    /**
     * The running fetch task and the item it is for. Both are cleared when showTrackInfo runs,
     * when the progress dialog is cancelled, or after an asset fails to open; onDestroy cancels
     * the task. A non-null item in saved state tells onCreate that a fetch was under way.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Builds "title (album, artist, year)", leaving out empty parts. For example, title "Song",
     * album "A", year "1999" gives "Song (A, 1999)". A remote item gets its URI appended after a
     * space. Without a title only the URI is used. The result is wrapped in the listening_to
     * string, or is empty when there is no text.
     */
    private String nowPlayingText(AudioItem item) {
        // Format metadata to be: item.title (item.album, artist, year)
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = !(album == null || album.length() == 0);
                boolean hasArtist = !(artist == null || artist.length() == 0);
                boolean hasYear = !(year == null || year.length() == 0);
                // Example with no album: title "Song", artist "B", year "2001" gives "Song (B,
                // 2001)". With no album, artist or year, the title stands alone without brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                            if (hasYear) {
                                nowPlaying = nowPlaying + ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                // A remote item's URI is appended, for example "Song (A) <uri>". The separating
                // space is added only when some text comes before it.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                // Without a title, the URI is the whole text. An item with neither yields the
                // empty string, which callers replace with a station-based message.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The built text is the format argument of listening_to. Callers test the returned length
        // for zero to detect that nothing was available.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Second step of a set-as request, reached once canWriteSettings passes. It records the
     * request, then either asks for WRITE_EXTERNAL_STORAGE, showing a rationale first when the
     * platform says one is due, or, if the permission is held, maps the code to a RingtoneManager
     * type and calls setAsItem. Example: code 3 with the permission granted becomes TYPE_ALARM for
     * the stored position, and the pending fields are then reset.
     */
    private void setAsWithPermission(int pendingSetAsType, int pendingTrackPosition) {
        this.pendingSetAsType = pendingSetAsType;
        this.pendingTrackPosition = pendingTrackPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The set-as code doubles as the permission request code so
                                    // that onRequestPermissionsResult can map it back. The
                                    // position is read from pendingTrackPosition there.
                                    ActivityCompat.requestPermissions(Audio294958.this,
                                        new String[]{Manifest.permission
                                            .WRITE_EXTERNAL_STORAGE},
                                        Audio294958.this.pendingSetAsType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, or any other button, abandons the request.
                                default:
                                    Audio294958.this.pendingSetAsType = -1;
                                    Audio294958.this.pendingTrackPosition = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio294958.this.pendingSetAsType = -1;
                    Audio294958.this.pendingTrackPosition = -1;
                }
            });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingSetAsType);
            }
        } else {
            // Any code other than 1, 2 or 3 leaves ringtoneType at -1. Nothing is set in that
            // case, but the pending fields are still cleared.
            int ringtoneType = -1;
            switch (pendingSetAsType) {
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

            if (ringtoneType != -1) {
                setAsItem(pendingTrackPosition, ringtoneType);
            }

            this.pendingSetAsType = -1;
            this.pendingTrackPosition = -1;
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream and, for ringtones, that the device
     * has a phone. The first failing check shows its own toast and stops. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    } // setAsItem

    /**
     * Label used in the toast texts. Any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    } // getRingtoneTypeName

    /**
     * Asks Audio294958_PlaylistManager to load PLAYLIST_FILE with maxAge. The answer arrives in
     * PlaylistManagerReceiver: PLAYLIST_LOADED installs the stored playlist, PLAYLIST_NOT_LOADED
     * triggers expandPlaylist, and ERROR carries a status name.
     */
    private void loadPlaylist(long maxAge) {
        // Start the PlaylistManager service with a load action
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294958.PlaylistManager.action.LOAD",
            null, this, Audio294958_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Last step of a track info fetch. It clears the task and item so a new fetch can start, then,
     * on the handler thread, replaces the progress dialog with the info dialog. The trackInfo
     * fields it sets are what onPrepareDialog reads, which is why they are assigned before
     * showDialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    String NL = System.getProperty("line.separator");
                    // Compared by reference: null, or the object empty() returns, counts as having
                    // no station info.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // A song title is shown below the item title, after two line separators.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online when status is non-zero and offline otherwise,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted from a string resource.
                        shoutcast = getString(shoutcastInfo.status != 0 ? R.string
                            .metadata_status_online
                            : R.string.metadata_status_offline) + NL +
                            getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + NL +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + NL +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + NL +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so that onPrepareDialog hides their rows.
                    // The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top. onSaveInstanceState overwrites this from the
                    // live view while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the button's current image.
     * SEQUENTIAL and any other mode reset the image and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // updateShuffleIndicator

    /**
     * Our playlist is shuffled first. The service's list is shuffled only if hasSameOrder reports
     * it is not ours, so a shared list is not shuffled twice. The mode is stored under
     * "PLAYLIST_MODE" for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The value written here is what getShuffleMode reads first, so it decides the mode shown
        // by the indicator and checked in the options menu.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    } // setShuffleMode

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
     * activeColor. OFF and any other value show the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // updateRepeatIndicator

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode even when it holds a
     * different playlist. The stored REPEAT_MODE value is the one getRepeatMode reads back first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    } // setRepeatMode

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Closing the
     * dialog with back or an outside touch reaches only cancelListener, so callers reset their
     * pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    } // showConfirmDialog

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * holds this activity's playlist, so playback started elsewhere leaves the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playing = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons

    /**
     * False for null, or for a URI equal to lastBadHtml. onPrepareDialog treats a false result as
     * a reason to skip the metadata fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings fails. After confirmation it opens the system page where the user
     * can let this package modify system settings. The return lands in onActivityResult, which
     * continues with setAsWithPermission if the permission is now held.
     */
    private void requestWriteSettings(final int pendingSetAsType, final int pendingTrackPosition) {
        this.pendingSetAsType = pendingSetAsType;
        this.pendingTrackPosition = pendingTrackPosition;

        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the page for this application rather than the
                            // general list.
                            intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                            Audio294958.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio294958.this.pendingSetAsType = -1;
                            Audio294958.this.pendingTrackPosition = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio294958.this.pendingSetAsType = -1;
                    Audio294958.this.pendingTrackPosition = -1;
                }
            });
    } // requestWriteSettings

    /**
     * Null or empty messages are ignored. This is why the options menu passes null to
     * setShuffleMode and setRepeatMode: it changes modes silently.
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
     * An argument of -1 means the active color comes from the toolbar theme's primary color;
     * without a toolbar theme, activeColor keeps its previous value. The inactive color is then
     * the theme's secondary color relative to the active one, or equals the active color when
     * there is no theme. Play, pause, previous, next, the title and both times take the active
     * color. Shuffle and repeat start with the inactive color until their indicators are updated.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            this.activeColor = activeColor;
        }

        // Derive the inactive color from the toolbar theme
        this.inactiveColor = this.activeColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, styleId), this.activeColor);
        }

        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        playIndicator = (ImageView) findViewById(R.id.pause);
        if (playIndicator != null) {
            playIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    } // applyThemeColors

    /**
     * Return the shared preferences used by audio activities
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file. savePlaylistState and
        // updatePlaylistView use getPreferences instead, which is keyed to this activity class.
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
    } // getPrefs

    /**
     * Return the RepeatMode stored in shared preferences, falling back to the playlist,
     * the service or OFF
     */
    private Playlist.RepeatMode getRepeatMode() {
        // When preferences exist, the stored name or the OFF default is returned, so the playlist
        // and service fallbacks apply only if getPrefs yields null. An unrecognised stored name
        // makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
    } // getRepeatMode

    /**
     * Return the ShuffleMode stored in shared preferences, falling back to the playlist,
     * the service or SEQUENTIAL
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same valueOf
        // behaviour for unknown names.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    } // getShuffleMode

    /**
     * Save the UI state of the activity to shared preferences
     */
    private void savePlaylistState() {
        // Stores the first fully visible row under listIndex, or 0 when no row is fully visible.
        // When a playlist exists, it also stores the player state name and the current track
        // index. updatePlaylistView reads listIndex back to restore the scroll position. Nothing
        // is written before the layout manager exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
    } // savePlaylistState

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions grant the permission at
     * install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    } // canWriteSettings

    /**
     * A device without a TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE gives
     * false, which hides the ringtone menu entry and blocks ringtone requests.
     */
    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // hasPhone

    /**
     * With the menu item present, its action view is expanded and the deferred flag cleared.
     * Otherwise progressAnimating records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        // Start refresh item progress
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressAnimating = false;
        } else {
            progressAnimating = true;
        }
    } // startRefreshProgress

    private void stopRefreshProgress() {
        // Stop refresh item progress
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressAnimating = false;
    } // stopRefreshProgress

    /**
     * Stops the pause blinker and makes the current time visible again, since the blinker may have
     * stopped on its invisible phase.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound and its playlist is the same list as ours according to
     * Playlist.isSameAs. The receivers, the seek bar and the prev and next buttons use it to
     * ignore playback of other playlists.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
            playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the control bar in line with the service. The seek bar is looked up on each call
     * because onStop clears the reference. When our playlist is active, it sets the range,
     * position, times and title and, while playing, schedules progressUpdater one second later.
     * Otherwise it disables the seek bar, shows 0:00 and the no_track title, and refreshes the
     * list.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            String timeString;
            if (this.audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Update the track title
                    if (trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // Update the seek bar position and elapsed time
                    int elapsedTime = this.audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known; the bar and the time
                    // then show zero.
                    if (elapsedTime != -1) {
                        this.seekBar.setProgress(elapsedTime);
                        timeString = TimeFormatter.format(elapsedTime);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    // Show the duration if set
                    int duration = this.audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeString);

                    // Starts the once-a-second update chain. progressUpdater reposts itself while
                    // the service keeps playing.
                    if (this.audioService.isPlaying()) {
                        // Update progress again in one second
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. Only user drags seek, and only while
                // our playlist is active; programmatic setProgress calls arrive with fromuser
                // false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
                        if (fromuser && Audio294958.this.audioService != null) {
                            if (isPlaylistActive()) {
                                Audio294958.this.audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                // recyclerView is assigned in onCreate and used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // refreshPlaybackUi

    /**
     * Save the playlist to file
     */
    private void savePlaylist() {
        // Start the PlaylistManager service with a save action
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294958.PlaylistManager.action.SAVE",
            null, this, Audio294958_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist is handed over through a static setter before the service starts, so the
        // SAVE action writes this instance under PLAYLIST_FILE.
        Audio294958_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // savePlaylist

    /**
     * Runs when bindService completes, whether from onStart or playTrack. It refreshes the
     * controls and restarts the blinker when our playlist is paused. It then reconciles playlists:
     * an empty service receives ours, while a service already holding the same list becomes the
     * source, and our field and adapter switch to its instance. Pending autoplay is handled next,
     * and the indicators are set from the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            boolean playing = audioService != null && isPlaylistActive() &&
                (audioService.getState() == AudioService.PlaybackState.Paused);
            if (playing) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // Either way the resume position is reset to 0 and autoplay is turned off before
                // any explicit play request.
                if (p == null || p.size() == 0) {
                    // Start the service with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // There's already a playlist, use it.  Update Playlist status
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // An autoplay request plays only when the service is stopped, or paused on another
                // list. It is consumed here in both cases, so it does not fire again in
                // updatePlaylistView.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service and marks it bound, then calls changeFile and loadForMerge
            // with the two cache file names, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio294958_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect the cache status listener is dropped along with the flag.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Receives the audio service's local broadcasts, registered in onStart, and mirrors them on
     * the control bar. Every broadcast is ignored unless this activity's playlist is the one the
     * service holds, so another playlist's playback does not disturb this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean active = isPlaylistActive();
            if (!active) {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button at once and zeroes the progress, before the
                    // service reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs a full refresh, which sets the duration and title and starts
                    // the one-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused starts blinking the current time. Preparing, Playing and Stopped each
                    // call resetBlink to end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // On stop, a listening-to title is cleared, but the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the "Listening to" text
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is refreshed after each state change so the rows can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                // Update when things change
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solnorel.kicau25.id" +
                        ".extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
                (action)) {
                // Update the now playing text if it changes while we're active
                String nowPlayingText = intent.getStringExtra("com.solnorel.kicau25.id.extra" +
                    ".NOW_PLAYING_TEXT");
                // An empty text becomes no_track. With the service stopped, the incoming title is
                // replaced by empty text unless the bar already shows no_track, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // No song title returned from Service
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService
                    .PlaybackState.Stopped) {
                    // If the service is stopped, clear the text unless no track is shown
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {
                // Don't need to do anything
            } else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                // Show error text in title area
                String errorMessage = intent.getStringExtra("com.solnorel.kicau25." +
                    "id.extra.ERROR_MESSAGE");
                // Errors reuse the title line. A missing message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        } // onReceive
    } // AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive
    } // AudioCacheServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // SetRingtoneReceiver

    /**
     * Handles the playlist manager's broadcasts for this activity. Loaded and expanded results
     * both install the manager's current playlist with the stored repeat and shuffle modes, sync
     * it to the service and redraw. A failed load falls through to expansion, and among errors
     * only an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Computed before playlist is replaced. It is true when a service exists and
                // either has no playlist or holds a list isSameAs the old one, meaning the new
                // list may replace what the service has.
                boolean update = false;
                if (audioService != null) {
                    update = true;
                    Playlist p = audioService.getPlaylist();
                    if (p != null) {
                        update = p.isSameAs(playlist);
                    }
                }
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio294958_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(p);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to PLAYLIST_FILE straight away.
                    savePlaylist();

                    // update can only be true if audioService was non-null when it was computed.
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    boolean playing = audioService != null && isPlaylistActive() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused);
                    if (playing) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                expandPlaylist();
            } else if ("com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Same installation as a load, without the save, since the expand request asked
                // the manager to save after expanding. The refresh spinner stops whether or not a
                // playlist was available.
                boolean update = (audioService != null);
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null) {
                        update = p.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio294958_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(p);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name outside PlaylistStatus. Loading and saving errors
                    // are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                    }
                }
            }
        }

        /**
         * Both callers assign p to playlist first, so the isEqualTo check compares the service's
         * list with p. If they differ and the service's list is not the same list at all, the
         * method returns and the service keeps its own. If it is the same list, p takes over the
         * current position. The service's player state is then copied to p, and p is installed
         * with resume position 0. A service without a playlist simply receives p.
         */
        private void syncPlaylistToService(Playlist p) {
            if (audioService != null && p != null) {
                Playlist other = audioService.getPlaylist();
                if (other != null) {
                    // Called before the isEqualTo comparison on the next line, so the comparison
                    // sees the state that sync sets up.
                    Playlist.sync();
                    if (!other.isEqualTo((Object) playlist)) {
                        if (!other.isSameAs(p)) {
                            return;
                        }
                        int position = other.getCurrentIndex();
                        // Position lookup: the service's index is used if its item is the one
                        // playing; otherwise p's index of the playing item, then of its URI.
                        // Example: the service's list has index 4 but plays an item found at index
                        // 2 in p, so p's index becomes 2. If nothing is found, -1 fails
                        // isValidIndex and p keeps its own index.
                        if (position == -1 || !AudioItem.areSame(other.getItem(position),
                            audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                position = p.indexOf(item);
                                if (position == -1) {
                                    position = p.indexOfUri(item.uri);
                                }
                            } else {
                                position = -1;
                            }
                        }
                        if (p.isValidIndex(position)) {
                            p.setCurrentIndex(position);
                        }
                    }
                    p.playerState = audioService.getState();
                }
                audioService.setPlaylist(p);
                audioService.resumePosition = 0;
            }
        }
    } // PlaylistManagerReceiver

    /**
     * Walks the playlist off the main thread and reconciles each tracked item's cache record with
     * the files on disk and with what the service is playing. It returns whether anything changed,
     * so onPostExecute can redraw the list. The activity field must be set before execute, as
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio294958 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run. Downloads are requeued only with auto
                // download on, and cached files count as present only with caching enabled.
                final boolean queueToDownload = CacheSettings.isAutoDownloadEnabled();
                final boolean cacheOnDownload = CacheSettings.isCacheEnabled();
                if (activity.audioService != null) {
                    // Get the currently playing item
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When our playlist is not in the service, AudioItem.empty() stands in as the
                    // current item, so no row is expected to match it.
                    AudioItem currentItem = playingPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // If we have an item in the Cache, ensure that the cache file exists
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A row flagged as cached whose file is gone, or with caching
                            // disabled, loses the flag and is left to be fetched on demand.
                            if (cacheItem.cached) {
                                boolean fileExists = (cacheOnDownload && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    // Not caching or file does not exist anymore
                                    // Defer this to on-demand
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check that we still have a file
                                boolean fileExists = (cacheOnDownload && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // There is no file or we're not caching anymore
                                    activity.audioCacheService.setItemState(uri, CacheItem
                                        .CacheState.NONE);
                                }
                                updated = true;
                            }

                            // Add a download request back to the download queue if necessary
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED rows are sent to the download queue again, but only for
                            // downloadable items that are not live streams.
                            if (queueToDownload && state == CacheItem.CacheState.QUEUED) {
                                // Download the item if it is downloadable and not a live stream
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                                if (!playingPlaylist || !isCurrent) {
                                    activity.audioCacheService.setItemState(uri, CacheItem
                                        .CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Update the current item
                        if (playingPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem
                                        .CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem
                                        .CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem
                                    .CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        // See if we have the item in the cache
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                final boolean fileExists = (cacheOnDownload && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    // Not caching or file does not exist anymore
                                    // Defer this to on-demand
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check that we still have a file
                                final boolean fileExists = (cacheOnDownload && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // There is no file or we're not caching anymore
                                    activity.audioCacheService.setItemState(uri, CacheItem
                                        .CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updatedAdapter = (Boolean) result;
            // Cancelled runs never redraw, even if they changed records before stopping.
            if (!isCancelled() && updatedAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // CacheSyncTask

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An expander
     * with this activity's path, stored modes and class name is built and handed over as the
     * current playlist before the service starts. The intent carries the resource ids of files,
     * titles, descriptions and types, the file name and a request to save afterwards. The spinner
     * starts at once and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Start the PlaylistManager service with an Expand action
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294958.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio294958_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = PODCAST_ID;
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio294958_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio294958_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio294958_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio294958_track_descriptions);
        int trackTypesResourceId = R.array.Audio294958_track_types;
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            trackTypesResourceId);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    } // expandPlaylist

    /**
     * Installs the playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the saved listIndex. With both a playlist and a service
     * present, it serves a pending autoplay: the requested track, or track 0 when autoPlayFirst is
     * set. Either plays only if the service is stopped or paused on another list. The autoplay
     * track is consumed even when it did not play.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio294958.this,
                Audio294958.this, Audio294958.this, playlist,
                R.layout.audio_list_row_audio294958));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int itemIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean inSync = playlist.isSameAs(audioService.getPlaylist());
                boolean playOk = (audioService.isStopped() || (audioService.isPaused() && !inSync));
                if (playOk) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean inSync = playlist.isSameAs(audioService.getPlaylist());
                boolean playOk = (audioService.isStopped() || (audioService.isPaused() && !inSync));
                if (playOk) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so return before autoPlayFirst is cleared.
                return;
            }
            autoPlayFirst = false;
        }
    } // updatePlaylistView

    /**
     * Makes position current in our list. If the adapter has an item there and the service is
     * bound, it hands the list to the service and starts the service's play action with
     * TRACK_INDEX. Without a service instance nothing is sent, because getPlayAction comes from
     * that instance; the playlist index is still changed.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (currentItem != null && audioService != null) {
            // Play the selected track
            // Set the playlist in the AudioService
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            serviceIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Look up the track title view again
            trackTitleView = null;

            // If the connection is not marked bound, binding with the play intent lets
            // playbackConnection refresh the controls once it connects. Otherwise they are
            // refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    } // playTrack

    /**
     * Looks the view up once and caches it; if the view is missing, the call does nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) (findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    } // setCurrentTime

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) (findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    } // setTotalTime

    /**
     * statusText is updated even when the view is missing, so later no_track comparisons and the
     * saved state reflect the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) (findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    } // setTrackTitle

    /*
     * A timer to blink the current time in the Pause state.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible. The Paused state
            // starts the timer, and resetBlink stops it with the text visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Updates the current time display (for example, under the seek bar)
     * and also the seek bar position.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    // A -1 position is passed to the seek bar as it is, and the time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                    }
                    setCurrentTime(timeString);

                    // Rescheduling stops as soon as the service is no longer playing, so a pause
                    // ends the chain; refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        // Update progress again in one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    }; // progressUpdater

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio294958_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        View contentView = null;
        if (stub != null) {
            // The music_controls layout is inflated into the stub. With setInflatedId(View.NO_ID),
            // the inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            contentView = stub.inflate();
            if (contentView == null) {
                stub.setVisibility(View.GONE);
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

        // recyclerView must exist in audio_main; it is used throughout this class without null
        // checks.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Restore state after a configuration change
        boolean gettingTrackInfo = false;
        // savedInstanceState is non-null only when the activity is recreated, for example after
        // rotation. The keys read here must match those written in onSaveInstanceState.
        final boolean isConfigChange = (savedInstanceState != null);
        if (isConfigChange) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was running, which makes the playlist load below use age
            // 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingSetAsType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackPosition = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        Intent intent = getIntent();
        // Autoplay comes from the launch intent only on first creation, so a rotation does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is idle, an expandable playlist is loaded from file (and expanded if that
        // fails), while a plain one is built directly from the resource arrays. If the manager is
        // busy, its result arrives through PlaylistManagerReceiver, and only the spinner is
        // started here.
        if (!Audio294958_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio294958_track_types,
                R.array.Audio294958_track_files);

            if (playlistExpandable) {
                long age = MAX_PLAYLIST_AGE;
                refreshNeeded = true;
                if (showingTrackInfo || gettingTrackInfo) {
                    // With the info dialog open or being fetched, age 0 is sent instead of
                    // MAX_PLAYLIST_AGE.
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                // Create the Playlist
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = PODCAST_ID;
                Playlist.PlaylistExpander tracks = pe.fromResources(this, R.array.Audio294958_track_files,
                    R.array.Audio294958_track_titles,
                    R.array.Audio294958_track_descriptions,
                    R.array.Audio294958_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // Built synchronously, so the list can be shown right away without the manager.
                playlist = tracks.build();
                updatePlaylistView();
            }
        } else {
            // The playlist manager is running
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio294958_track_types,
                    R.array.Audio294958_track_files);
                // On first creation the refresh action follows expandability. After recreation
                // both flags come from the saved state read above.
                refreshNeeded = playlistExpandable;
            }

            if (Audio294958_PlaylistManager.isExpanding(this)) {
                // Show progress while the playlist manager is busy
                startRefreshProgress();
            }
        }

        // Use the media/music volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady can replace them later.
        applyThemeColors(-1);
    } // onCreate

    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            // Ignore invalid positions
            return;
        }

        playTrack(position);

        Audio294958.this.getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    } // onCreateContextMenu

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294958_activity_title);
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
    protected boolean isDetailActivity() {
        // This is not a detail activity
        return false;
    } // isDetailActivity

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // setContentView

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSetAsType != -1 && pendingTrackPosition != -1) {
                    setAsWithPermission(pendingSetAsType, pendingTrackPosition);
                }
            } else {
                pendingSetAsType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        Intent intent = null;
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Make sure playlist is set in the service
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                // Plays our current index, or index 0 when there is no playlist.
                intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                startService(intent);

                Audio294958.this.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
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
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                // Send the service an action to move to the next track
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Move to the next track within the playlist;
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
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                        .repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                        .repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    } // onClick

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // Showing the progress dialog runs onPrepareDialog, which starts the fetch for
            // trackInfoItem, so the field must be set first.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        trackInfoItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = nowPlayingText(audioItem);
                            // With no item text, the share falls back to listening_to with the
                            // station name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                    StationNames.getName(this, stationId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download, then play. A play intent carrying the position, playlist id, manager
            // prefix, optional title and a pending intent that reloads PLAYLIST_FILE is wrapped in
            // a PendingIntent and handed to the cache service with the download request.
            // IdGenerator supplies a fresh request code for each pending intent, so the platform
            // does not return an earlier pending intent with the same code and an equal intent.
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Download the track and start playing it once it is available
                        final int rc = IdGenerator.next();
                        final Playlist p = playlist;
                        final String title = item1.title;
                        Intent serviceIntent = new Intent(
                            "com.solnorel.kicau25.id.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        serviceIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            serviceIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID",
                                p.id);
                        }
                        serviceIntent.putExtra(
                            "com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio294958_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio294958_PlaylistManager.createLoadIntent(
                            Audio294958.this, PLAYLIST_FILE);
                        serviceIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent
                            .getService(this, rc, serviceIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false,
                                    true, autoplayIntent);
                            } else {
                                String uri = item1.uri;
                                Intent intent =
                                    new Intent(
                                        "com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI",
                                    uri);
                                intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                                intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                startService(intent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: queued on the connected cache service, or sent as a DOWNLOAD action
            // with AUTOPLAY false.
            case MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item1.uri);
                        } else {
                            String uri = item1.uri;
                            Intent itnt = new Intent(
                                "com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            itnt.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", uri);
                            itnt.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                            startService(itnt);
                        }
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            case MENU_PLAY:
            case MENU_PLAY_FULLSCREEN:
                playTrack(position);
                trackEvent = true;
                break;
            case MENU_PAUSE:
                // Pause and stop apply only to the row that is current in our list, and only while
                // that list is the service's list.
                if (audioService != null && playlist != null && isPlaylistActive()
                    && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_STOP:
                // Stop the service if active
                if (audioService != null && playlist != null && isPlaylistActive()
                    && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Reset position. The playing row is also seeked to 0 on the service; any row has its
            // stored cache progress set to 0 when the cache service is connected. The list is
            // redrawn only if something was reset.
            case MENU_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (isPlaylistActive() && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached file, either directly or through a DELETE action when the cache
            // service is not connected.
            case MENU_REMOVE_CACHE: {
                // Remove the file from the cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item1.uri);
                        } else {
                            String uri = item1.uri;
                            Intent intent = new Intent(
                                "com.solnorel.kicau25.id.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        } // switch
        if (trackEvent) {
            Audio294958.this.getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    } // onContextItemSelected

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and drops the pending
                // item, so a late result has no item to attach to.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                return progressDialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    } // onCreateDialog

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            if (progressAnimating) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean retValue = super.onCreateOptionsMenu(inflater, menu, false);
        return retValue;
    } // onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    } // onDelayedAdLoad

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    } // onDestroy

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                Audio294958.this.getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast
                    .LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // Example: the service is playing a remote track whose text is "Song". The result
                // is listening_to with "Song", followed by a space and the track URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this,
                        stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // The shuffle entries leave processed false, so the item is also passed to the base
            // class and its result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
        }
        if (!processed) {
            boolean handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    } // onOptionsItemSelected

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playlist state
        savePlaylistState();
        activityRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id
                    .description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id
                            .scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out.
                            // trackInfoScrollY restores the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    final String html = item.uri;
                    // A live stream whose URI equals lastBadHtml skips the network fetch and shows
                    // the item with empty station info.
                    if (isNewHtml(html)) {
                        trackInfoItem = item;

                        // Start an async task to get the track info
                        MetadataFetchTask mdt = new MetadataFetchTask(new MetadataItemCallback(this, item));
                        trackInfoTask = mdt;
                        mdt.execute(new String[]{html});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoListener streamListener = new TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask aft = new AssetInfoTask(streamListener);
                        trackInfoTask = aft;
                        try {
                            // Assets are opened from the playlist folder when one is set; for
                            // example, folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
                            String filename = item.uri;
                            String localFolder = playlist != null ? playlist.folder : null;
                            if (localFolder != null && !"".equals(localFolder)) {
                                filename = localFolder + "/" + item.uri;
                            }
                            aft.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // A missing asset ends the fetch. The progress dialog is swapped for the
                            // info dialog with the item's own title and description, from the
                            // handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask stm = new StreamInfoTask(streamListener);
                        trackInfoTask = stm;
                        stm.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Preparing the progress dialog without an item posts TrackInfoErrorRunnable,
                // which closes the dialog and shows a toast.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    } // onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adjust the menu according to the playing state
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleModeMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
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
                MenuItem selectedItem = repeatModeMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        boolean retValue = super.onPrepareOptionsMenu(menu);
        return retValue;
    } // onPrepareOptionsMenu

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int ringtoneType = -1;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (ringtoneType != -1) {
            setAsItem(pendingTrackPosition, ringtoneType);
        }

        pendingSetAsType = -1;
        pendingTrackPosition = -1;
    } // onRequestPermissionsResult

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if we can refresh the playlist
        if (playlistExpandable) {
            AdManager.reset();

            // Expand or reload the playlist depending on the playlist manager status
            PlaylistStatus status = Audio294958_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = MAX_PLAYLIST_AGE;
                loadPlaylist(maxAge);
            }
        }
    } // onRestart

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
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", pendingSetAsType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.solnorel.kicau25.id.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter =
                new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
                // process reach these receivers.
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                "com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                "com.solnorel.kicau25.id.Audio294958.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    } // onStart

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist to file
        if (playlistExpandable && !Audio294958_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService and remove listeners
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Cleared so that the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress if it is running
        stopRefreshProgress();
    } // onStop

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    } // onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Posted when the progress dialog is prepared with no item: closes it and reports the failure.
     */
    static final class TrackInfoErrorRunnable
    implements Runnable
    {
        /**
         * Held so that run can remove the progress dialog and show the toast on this activity.
         */
        final Audio294958 activity;
        
        TrackInfoErrorRunnable(Audio294958 activity)
        {
            this.activity = activity;
        }
        
        @Override
        public final void run()
        {
            // 3 is DIALOG_GETTING_TRACK_INFO.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
} // Audio294958
