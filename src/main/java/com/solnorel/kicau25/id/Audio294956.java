/*
 * Shows one audio playlist as a list with player controls, and drives playback through a bound
 * AudioService. It also loads, expands and saves the playlist through Audio294956_PlaylistManager,
 * sets tracks as ringtone, notification or alarm sounds, shares what is playing, and shows
 * per-track info dialogs. onStart binds the service and registers three local broadcast receivers;
 * onStop unbinds them and clears cached views. Between those calls, the audioService and playlist
 * fields are the shared state that the click handlers, menus, receivers and the connection
 * callback all read. Replies from the services arrive as local broadcasts, and those replies move
 * the playlist and the controls forward. CacheSyncTask brings per-track cache states in line with
 * files on disk and the current playback.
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls with a track index.
 */
public class Audio294956 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance, so the answer isParentReachable gets for the "material" key is
     * asked of one object across the whole process.
     */
    private static AndromoActivity.ParentReachability parentReachability =
            new AndromoActivity.ParentReachability();

    private CacheConnection cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view was not found, so
     * onSaveInstanceState can keep it. Other code compares it to the no_track string to decide
     * whether the title still needs real text.
     */
    private String statusText;

    /**
     * Set when the bind completes and cleared in onDestroy. Until then it is null, which is why
     * every use checks it first and falls back to local playlist changes or does nothing.
     */
    private AudioService audioService;
    /**
     * Filled by cacheServiceConnection. While it is null, the cache actions in the context menu
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Stays -1 until onCreate swaps in StationNames' default index. It is only used to name the
     * station in share text when nothing better is known.
     */
    int stationId = -1;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private Playlist playlist;

    /**
     * Together with pendingTrackIndex, it records which sound action (1 ringtone, 2 notification,
     * 3 alarm) and which track are waiting on a permission dialog or the system settings screen. A
     * value of -1 means nothing is waiting. Both are saved in the instance state, so a rotation
     * during the dialog does not lose them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a rapid series of mode changes replaces the visible message
     * instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Both colors start from a fixed default and are replaced in applyThemeColors. normalColor
     * tints the transport controls and texts, and accentColor tints the shuffle and repeat
     * indicators.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound turns true only when the connection callback runs. serviceBinding is set just
     * before bindService, so onStart does not bind twice and onStop still unbinds a bind that has
     * not reported back yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * These switches gate the ringtone, notification, alarm and share entries in the context menu.
     * shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Holds the visibility that the blinker gives the current-time label on its next tick; it
     * flips after each tick.
     */
    private boolean blinkOn = false;
    private int toolbarColor;
    /**
     * Created as the activity is built, so the runnables it posts run on the UI thread even when a
     * background fetch listener posts them.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra only on a fresh start. A value of 0
     * or more asks for that track to be played once both the playlist and the service are ready.
     * It is reset to -1 after the first attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the resource arrays say the playlist must be expanded by the manager service. In
     * that case it is loaded from a saved JSON file or expanded in the background instead of being
     * built inline, and onStop and onRestart keep it saved and fresh.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played on the next chance, unless a specific autoPlayTrack is
     * waiting. onCreate clears it, and both refreshAdapter and the service connection clear it
     * once they act.
     */
    private boolean autoPlayPending;

    /**
     * True from the moment dialog 2 is shown until the user dismisses it. onCreate uses it to
     * restore the dialog state and to load the saved playlist without an age limit.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2. It is captured in onSaveInstanceState and
     * reapplied by a posted runnable in onPrepareDialog.
     */
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch for dialog 3 is running or about to start. It is saved as
     * a parcelable, so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written by one thread is seen by the UI thread. A live-stream uri equal
     * to it is shown with empty stream info, without any network fetch.
     */
    volatile String lastBadHtml;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;

    /**
     * Example: title "Song", album "Best" and year "1999" with no artist give "Song (Best, 1999)";
     * with only an artist it is "Song (Artist)". Web links add a space and the uri. An item
     * without a title uses its uri. The result passes through the listening_to format, or is empty
     * when there is no text.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                String temp;
                if (haveAlbum || haveArtist || haveYear) {
                    temp = title + " (";
                    // Album comes first, then artist, then year, and the first present field has
                    // no comma before it; for example, artist "A" and year "2001" with no album
                    // give "Song (A, 2001)".
                    if (haveAlbum) {
                        temp += album;
                        if (haveArtist) {
                            temp += ", " + artist;
                        }
                        if (haveYear) {
                            temp += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        temp += artist;
                        if (haveYear) {
                            temp += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        temp += year;
                    }
                    temp += ")";
                    title = temp;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // An empty result stays empty rather than becoming a format with nothing inside, so
        // callers can test the length to choose the station-name fallback.
        result = result.length() > 0 ? getString(com.solnorel.kicau25.id.R.string.listening_to, result) : "";
        return result;
    }

    /**
     * Stores the request before any dialog opens, so the dialog callbacks and
     * onRequestPermissionsResult can find the track again. The request code doubles as the
     * permission request code, and the result callback maps 1, 2 and 3 back to sound types. If
     * storage permission is already held, it acts at once and clears the pending pair.
     */
    private void requestSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks again only on OK. Cancel, back or any other dismissal
                // clears the pending pair, so a later result cannot set a sound for a stale track.
                String msg = getString(com.solnorel.kicau25.id.R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio294956.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(msg, listener, cancelListener);
            }
            else {
                // No explanation needed; just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted, so we can proceed
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code does
                // nothing here, but still clears the pending pair below.
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the age limit
     * along. The reply comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast,
     * which PlaylistManagerReceiver handles. A not-loaded reply leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.solnorel.kicau25.id.Audio294956.PlaylistManager.action.LOAD",
                null,
                this,
                Audio294956_PlaylistManager.class);
        loadIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
                "Audio294956_playlist.json");
        loadIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Builds the texts shown in dialog 2. Example: title "Song" with stream title "Live" gives
     * "Song", a blank line, then "Live". Artist, album and year are always cleared, so their rows
     * stay hidden in onPrepareDialog. A status of 0 reads as offline, and any other value as
     * online.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        // The comparison is by reference, so only null or the object returned by empty() takes the
        // short path. showTrackInfo is given exactly that object when a live stream's uri matches
        // lastBadHtml.
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        else {
            // Uses the platform line separator, so the blank line between the track title and the
            // stream title matches the system's newline convention.
            String newline = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            String serverStatus;
            // The status line is the only text that depends on status; the listener counts and
            // bitrate below are filled into format strings as they are.
            if (shoutcastInfo.status != 0) {
                serverStatus = getString(com.solnorel.kicau25.id.R.string.metadata_status_online);
            }
            else {
                serverStatus = getString(com.solnorel.kicau25.id.R.string.metadata_status_offline);
            }
            String currentListeners =
                    getString(com.solnorel.kicau25.id.R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            String peakListeners =
                    getString(com.solnorel.kicau25.id.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            String maximumListeners =
                    getString(com.solnorel.kicau25.id.R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            String bitrate =
                    getString(com.solnorel.kicau25.id.R.string.metadata_bitrate, shoutcastInfo.bitrate);

            shoutcast =
                    serverStatus + newline +
                    currentListeners + newline +
                    peakListeners + newline +
                    maximumListeners + newline +
                    bitrate;
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Fetch listeners may call this from a worker thread, so all dialog work is posted to the UI
     * handler. The task and pending item are cleared first, so onSaveInstanceState does not store
     * a finished fetch and a later cancel does not act on it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 3 is the "getting track info" dialog, 2 the track info dialog
                    removeDialog(3);
                    setTrackInfo(item, shoutcastInfo);
                    // A new info dialog always opens scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode gets the shuffle icon in accentColor, and shuffle mode gets normalColor. The
     * two states are told apart by tint alone. A null indicator, before the controls are inflated,
     * is skipped.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator =
                (ImageButton) findViewById(com.solnorel.kicau25.id.R.id.indicator_shuffle);
        if (indicator != null) {
            int color = normalColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the activity's playlist and the service's playlist, redraws the icon, persists the
     * mode under PLAYLIST_MODE (which getShuffleMode reads back), and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // After binding, both fields often refer to the same Playlist object. hasSameOrder
                // then returns true, and the object that was just shuffled is not shuffled a
                // second time. A separate service copy is reshuffled only when its order differs.
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        applyShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after, for example
                // from onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor. ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS the plain icon. For both of those the final tint applied below is normalColor.
     */
    private void applyRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator =
                (ImageView) findViewById(com.solnorel.kicau25.id.R.id.indicator_repeat);
        if (indicator != null) {
            int color = normalColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, com.solnorel.kicau25.id.R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, so the track that is playing now follows it, then to
     * the local playlist, the icon and the REPEAT_MODE preference that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        applyRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value. Back or a touch
     * outside goes to cancelListener, so callers must clear their pending state in both places.
     */
    private void showConfirmDialog(String messageText,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the caller says playback is on and the service holds this
     * playlist. Otherwise play is shown. For example, while the service plays a different
     * playlist, play stays visible even if showingPause is true. Exactly one of the two buttons is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean showingPause) {
        boolean enablePlay = (!showingPause || !isPlayingThisPlaylist())? true: false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.solnorel.kicau25.id.R.id.play);
        }
        if (playButton != null) {
            if (enablePlay) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.solnorel.kicau25.id.R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePlay) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps a cache file name to a path through the bound cache service and checks that the file
     * exists on disk. Without a bound service, or with a null or empty name, the answer is false.
     * CacheSyncTask calls this off the UI thread.
     */
    private boolean isCachedFile(String path) {
        boolean result = false;
        if (audioCacheService != null && path != null && path.length() > 0) {
            String filePath = audioCacheService.getCachePath(path);
            File file = new File(filePath);
            if (file.exists()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A null lastBadHtml makes every non-null uri count as different, so live streams are fetched
     * until some uri is recorded there.
     */
    private boolean differsFromLastBadHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    // Asks the user to allow this app to modify system settings
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(com.solnorel.kicau25.id.R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                                startActivityForResult(intent, 50);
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
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Carries the service's playback position into a freshly loaded playlist, then hands that
     * playlist to the service. If the service holds a playlist that is neither the old local one
     * nor the same as the new one, it returns early, so a different playlist keeps playing
     * untouched. With no service playlist, the new one is set directly.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();
            if (!servicePlaylist.isEqualTo((Object) playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's own index is kept when it still points at the service's current
                // item. Otherwise the item is looked up in the new list by identity and then by
                // uri. Example: the service plays item X at index 3 and the reloaded list holds X
                // at 5, so the new current index becomes 5. If nothing matches, the index is left
                // alone.
                int itemIndex = servicePlaylist.getCurrentIndex();
                if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex),
                        audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        itemIndex = newPlaylist.indexOf(serviceItem);
                        if (itemIndex == -1) {
                            itemIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                    }
                    else {
                        itemIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(itemIndex)) {
                    newPlaylist.setCurrentIndex(itemIndex);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        // Resets the resume position so the handed-over playlist does not restart at a stale
        // offset.
        audioService.resumePosition = 0;
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and then reused; see the toast field.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means no explicit color was given, and the primary color of the toolbar theme
     * is used. If that theme attribute is missing, normalColor keeps its previous value. The
     * accent comes from the theme's secondary color, with normalColor as its fallback. Transport
     * icons and time texts get normalColor, and the shuffle and repeat indicators get accentColor.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.solnorel.kicau25.id.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                normalColor = toolbarColor;
            }
        }
        else {
            normalColor = toolbarColor;
        }
        accentColor = normalColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.solnorel.kicau25.id.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    normalColor);
        }

        ImageView playIcon = (ImageView) findViewById(com.solnorel.kicau25.id.R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(com.solnorel.kicau25.id.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(com.solnorel.kicau25.id.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }
        TextView currentTimeText = (TextView) findViewById(com.solnorel.kicau25.id.R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(normalColor);
        }
        ImageView prevIcon = (ImageView) findViewById(com.solnorel.kicau25.id.R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(com.solnorel.kicau25.id.R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(com.solnorel.kicau25.id.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(com.solnorel.kicau25.id.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(com.solnorel.kicau25.id.R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(normalColor);
        }
    }

    /**
     * Needs mounted external storage and a valid track. Live streams are refused, and so are
     * ringtones on devices without telephony. The actual work is done by SetRingtoneService, which
     * gets the item, the playlist folder and the RingtoneManager type, and answers with a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.solnorel.kicau25.id.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                com.solnorel.kicau25.id.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent setRingtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, com.solnorel.kicau25.id.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, com.solnorel.kicau25.id.R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(com.solnorel.kicau25.id.R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The view is looked up lazily and cached. A missing view, before the controls stub is
     * inflated, is skipped silently.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.solnorel.kicau25.id.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the local current index, then hands the playlist to the service with no resume offset
     * and no autoplay. The play action is sent with startService before any bind, so the service
     * keeps running after the activity unbinds in onStop. When not yet bound, the connection
     * callback refreshes the UI. The adapter item is only checked for existence, so an index the
     * adapter does not know starts nothing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.solnorel.kicau25.id.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by setSound are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = com.solnorel.kicau25.id.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = com.solnorel.kicau25.id.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = com.solnorel.kicau25.id.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * statusText is updated even when no title view exists, so the text survives into
     * onSaveInstanceState and is shown once the view appears.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.solnorel.kicau25.id.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices, such as a row that has no adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0,
                        com.solnorel.kicau25.id.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.solnorel.kicau25.id.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0,
                        com.solnorel.kicau25.id.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0,
                        com.solnorel.kicau25.id.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0,
                        com.solnorel.kicau25.id.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0,
                        com.solnorel.kicau25.id.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds an empty playlist shell with this activity's path and the current modes, and stores
     * it as the manager's current playlist. It then asks the manager service to fill it from the
     * four resource arrays and save the result as JSON. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and the refresh animation runs until then. The application context keeps the service
     * intent free of this activity.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.solnorel.kicau25.id.Audio294956.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio294956_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio294956/playlist_718718_671848_294956";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist newPlaylist =
                expander.build();
        Audio294956_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID",
                com.solnorel.kicau25.id.R.array.Audio294956_track_files);
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID",
                com.solnorel.kicau25.id.R.array.Audio294956_track_titles);
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.solnorel.kicau25.id.R.array.Audio294956_track_descriptions);
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.solnorel.kicau25.id.R.array.Audio294956_track_types);
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
                "Audio294956_playlist.json");
        expandIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist afterwards. It scrolls to
     * the row saved by savePlaylistState and then decides auto-play. Auto-play starts only if the
     * service is stopped, or paused on a different playlist, so playback of this list is never
     * interrupted. Example: autoPlayTrack is 2 while the service is paused on this playlist, so
     * nothing plays, but the request is dropped.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    com.solnorel.kicau25.id.R.layout.audio_list_row_audio294956));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyRunning = true;
                if (!playlist.isSameAs(audioService.getPlaylist())) {
                    alreadyRunning = false;
                }
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !alreadyRunning)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoPlayPending) {
                // With no auto-play request the method ends here, leaving autoPlayPending false as
                // it was.
                return;
            }
            else {
                boolean alreadyRunning = true;
                if (!playlist.isSameAs(audioService.getPlaylist())) {
                    alreadyRunning = false;
                }
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !alreadyRunning)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list position and player state of this activity alone.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws if a stored name is not a
     * RepeatMode constant. If preferences are unavailable, it falls back to the playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (an empty list, for
     * example). When a playlist exists, it also stores its player state and current index.
     * refreshAdapter reads the row back as listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True whenever the service holds the same playlist, in any state. A paused or stopped service
     * on this list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Below API 23 the write-settings permission comes with installation, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a reported phone type of
     * NONE gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets the flag that
     * onCreateOptionsMenu checks once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            // start it once the refresh menu item exists
            progressWhenReady = true;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.solnorel.kicau25.id.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing. A pause, or a seekBar cleared in onStop, ends the loop. refreshPlayerUi
     * starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int msec = audioService.getCurrentPosition();
            if (msec != -1) {
                seekBar.setProgress(msec);
                String timeText = TimeFormatter.format(msec);
                setCurrentTime(timeText);
            }
            else {
                seekBar.setProgress(msec);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Points the cache service at the shared cache file first, then merges this activity's own
     * cache file into it. The merge depends on the file being switched first.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio294956_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The connection is cleared on disconnect, while audioCacheService keeps its last
            // reference.
            cacheConnection = null;
        }
    };

    /**
     * Once bound, it refreshes the controls and blinks the time if this playlist is paused. If the
     * service already holds a non-empty copy of the same playlist, the activity adopts that
     * object, so both share one current index. If the service is empty, it gets ours. A non-empty
     * different playlist is left playing. Pending auto-play requests are resolved here under the
     * same stopped-or-paused-elsewhere rule as refreshAdapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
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
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            refreshModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The seek bar is looked up again on every call because onStop clears it. When the service is
     * absent or holds another playlist, the seek bar is disabled and the times and title are
     * reset. Otherwise it shows duration and position, starts the progress loop while playing, and
     * wires user seeking.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(com.solnorel.kicau25.id.R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);  // show play
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(com.solnorel.kicau25.id.R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing meaningful is shown yet, so an error
                // message or custom text set by a broadcast is not overwritten on each refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(com.solnorel.kicau25.id.R.string.no_track))) {
                    String titleText = audioService.getNowPlayingText();
                    setTrackTitle(titleText);
                }
                int msec = audioService.getCurrentPosition();
                String timeStr = "0:00";
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    timeStr = TimeFormatter.format(msec);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeStr);
                msec = audioService.getDuration();
                timeStr = "0:00";
                if (msec != -1) {
                    timeStr = TimeFormatter.format(msec);
                }
                setTotalTime(timeStr);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only on this playlist. Programmatic
                    // setProgress calls from the progress loop come with fromUser false and are
                    // ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeStr = TimeFormatter.format(progress);
                        setCurrentTime(timeStr);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from a static slot, so it must be set before the save intent
     * is sent. The reply comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.solnorel.kicau25.id.Audio294956.PlaylistManager.action.SAVE",
                null,
                this,
                Audio294956_PlaylistManager.class);
        saveIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
                "Audio294956_playlist.json");
        Audio294956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is forced visible because the blinker may have stopped on a hidden tick. Without a
     * current-time view, nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker == null || currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws both indicators from the persisted modes rather than from the playlist, so the icons
     * follow what getShuffleMode and getRepeatMode report.
     */
    private void refreshModeIcons() {
        applyShuffleIcon(getShuffleMode());
        applyRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.solnorel.kicau25.id.R.string.Audio294956_activity_title);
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
        return getResources().getStringArray(com.solnorel.kicau25.id.R.array.activity_000_classes);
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
     * The retry runs only when both pending values survived. It passes through requestSetSound,
     * which then checks storage permission. If the user did not grant write access, the pending
     * pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play sends the local current index (0 without a playlist) with player type 0, after handing
     * the playlist to the service. Previous and next go to the service only while it holds this
     * playlist. Otherwise they just move the local selection and redraw the list. The shuffle
     * indicator toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.solnorel.kicau25.id.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
            }
            else if (id == com.solnorel.kicau25.id.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == com.solnorel.kicau25.id.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == com.solnorel.kicau25.id.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent skipPreviousIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(skipPreviousIntent);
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
                        Toast.makeText(this,
                                com.solnorel.kicau25.id.R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == com.solnorel.kicau25.id.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent skipNextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(skipNextIntent);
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
                        Toast.makeText(this,
                                com.solnorel.kicau25.id.R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == com.solnorel.kicau25.id.R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.solnorel.kicau25.id.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.solnorel.kicau25.id.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.solnorel.kicau25.id.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.solnorel.kicau25.id.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.solnorel.kicau25.id.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.solnorel.kicau25.id.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set by onCreateContextMenu, and the group id selects the
     * action. Cases that break out of the switch still return true below; only unknown groups and
     * an id of -1 reach the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The ringtone, notification and alarm groups first ask for system-settings write
                // access when it is missing. Otherwise they go straight to the storage permission
                // step in requestSetSound.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, trackIndex);
                        }
                        else {
                            requestWriteSettings(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, trackIndex);
                        }
                        else {
                            requestWriteSettings(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, trackIndex);
                        }
                        else {
                            requestWriteSettings(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareText = describeItem(shareItem);
                                // An item with neither title nor uri gives empty text, so the
                                // station name is shared instead.
                                if (shareText.length() == 0) {
                                    String stationName =
                                            StationNames.getName(this, stationId);
                                    shareText = getString(com.solnorel.kicau25.id.R.string.listening_to, stationName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                        com.solnorel.kicau25.id.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    com.solnorel.kicau25.id.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Only shows the progress dialog; onPrepareDialog for dialog 3 starts the actual
                // fetch for pendingTrackItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(trackIndex);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            pendingTrackItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 11: {
                    // download to the cache and start playing once it is available
                    if (playlist != null) {
                        AudioItem cacheDownloadItem = playlist.getItem(trackIndex);
                        if (cacheDownloadItem != null && cacheDownloadItem.isDownloadable()
                                && !cacheDownloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator. A
                            // PendingIntent made with the same code and an equal intent would
                            // otherwise be reused instead of created anew.
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = cacheDownloadItem.title;

                            Intent playPendingIntent = new Intent(
                                    "com.solnorel.kicau25.id.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playPendingIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackIndex);
                            playPendingIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playPendingIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playPendingIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio294956_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playPendingIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", trackTitle);
                            }

                            // The play intent also carries an intent that reloads this playlist's
                            // JSON, plus the playlist id and the manager prefix, so the service
                            // can rebuild the playlist when the download finishes after this
                            // activity is gone.
                            Intent loadPlaylistIntent =
                                    Audio294956_PlaylistManager.createLoadIntent(this, "Audio294956_playlist.json");
                            playPendingIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent startPlayIntent =
                                    PendingIntent.getService(this, playRequestCode, playPendingIntent, 0);

                            if (startPlayIntent == null) {
                                Toast.makeText(this,
                                        com.solnorel.kicau25.id.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                            // A bound cache service takes the request directly. Otherwise
                            // AudioCacheService is started with the uri and the autoplay intent as
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheDownloadItem.uri, false, true, startPlayIntent);
                            }
                            else {
                                Intent playCachedIntent = new Intent(
                                        "com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                playCachedIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI",
                                        cacheDownloadItem.uri);
                                playCachedIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                                playCachedIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT",
                                        startPlayIntent);
                                startService(playCachedIntent);
                            }
                            String eventName = getEventName();
                            String activityName = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                // Queues a download without autoplay, under the same downloadable and not-live
                // rules as the download-and-play case.
                case 12: {
                    if (playlist != null) {
                        AudioItem cacheStartItem = playlist.getItem(trackIndex);
                        if (cacheStartItem != null && cacheStartItem.isDownloadable()
                                && !cacheStartItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(cacheStartItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", cacheStartItem.uri);
                            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling a download needs a bound cache service; there is no intent fallback
                // here.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem pauseCacheItem = playlist.getItem(trackIndex);
                        if (pauseCacheItem != null) {
                            audioCacheService.cancelDownload(pauseCacheItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both groups play the chosen track.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop act only when the chosen track is the one the service is playing
                // from this playlist. For any other track they fall through and do nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                // On the playing track it seeks to 0 and zeroes the stored cache progress. On any
                // other track it only zeroes the stored progress, and only with a bound cache
                // service. The list is redrawn so progress indicators refresh.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(deleteItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                    "com.solnorel.kicau25.id.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters. The controls stub is inflated before the buttons are looked up, and the saved
     * state is restored before the playlist load so its flags steer that load. Auto-play is read
     * from the intent only on a fresh start, so a rotation does not replay a track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.solnorel.kicau25.id.R.string.Audio294956_activity_title);

        ViewStub musicControlsStub =
                (ViewStub)findViewById(com.solnorel.kicau25.id.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(com.solnorel.kicau25.id.R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.solnorel.kicau25.id.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.solnorel.kicau25.id.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.solnorel.kicau25.id.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.solnorel.kicau25.id.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(com.solnorel.kicau25.id.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(com.solnorel.kicau25.id.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.solnorel.kicau25.id.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        Intent intent;

        boolean restoreLater = false;
        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html" as spelled. A saved fetch item or an open info dialog marks the state for
        // restoring.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreLater = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoreLater = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading, a result broadcast is on its way, so no new load
        // starts here. Otherwise an expandable playlist is loaded from its saved file with a limit
        // of 86400000 ms (24 hours), or 0 while an info dialog is being restored. A playlist that
        // cannot be expanded is built inline from the resource arrays and shown at once.
        if (!Audio294956_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.solnorel.kicau25.id.R.array.Audio294956_track_types,
                    com.solnorel.kicau25.id.R.array.Audio294956_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillisecs = !showingTrackInfo && !restoreLater ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Audio294956/playlist_718718_671848_294956";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    com.solnorel.kicau25.id.R.array.Audio294956_track_files,
                    com.solnorel.kicau25.id.R.array.Audio294956_track_titles,
                    com.solnorel.kicau25.id.R.array.Audio294956_track_descriptions,
                    com.solnorel.kicau25.id.R.array.Audio294956_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are recomputed from the
            // resources. After a rotation they keep their restored values.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        com.solnorel.kicau25.id.R.array.Audio294956_track_types,
                        com.solnorel.kicau25.id.R.array.Audio294956_track_files);
            }
            if (Audio294956_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(com.solnorel.kicau25.id.R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // A value of -1 means the colors come from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is built once and reused by showDialog, and onPrepareDialog refills its texts each
     * time it is shown. Dialog 3 is an indeterminate progress dialog whose cancel also cancels the
     * running fetch and removes the dialog, so the next fetch gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(com.solnorel.kicau25.id.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(com.solnorel.kicau25.id.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(com.solnorel.kicau25.id.R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar when sharing is allowed and removed otherwise. The
     * refresh item stays only while refreshNeeded is true, and any deferred refresh animation
     * starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.solnorel.kicau25.id.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(com.solnorel.kicau25.id.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.solnorel.kicau25.id.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.solnorel.kicau25.id.R.id.share);
        }
        if (refreshNeeded) {
            this.refreshItem = menu.findItem(com.solnorel.kicau25.id.R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(com.solnorel.kicau25.id.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adViewLayout = (LinearLayout) findViewById(com.solnorel.kicau25.id.R.id.contentAdLayout);
        AdManager.loadAd(this, adViewLayout);
    }

    /**
     * Cancelling the fetch keeps its listener from showing dialogs on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text plus the uri for remote items.
     * Without a track it uses the current playlist item, and finally the station name. Stop,
     * go-to-track, share, refresh and repeat choices made with a playlist are handled here. Every
     * other item is passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didWork = false;
        switch (item.getItemId()) {
            case com.solnorel.kicau25.id.R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0) {
                        if (!currentTitle.equals(getString(com.solnorel.kicau25.id.R.string.no_track))) {
                            shareText = getString(com.solnorel.kicau25.id.R.string.listening_to, currentTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = StationNames.getName(this, stationId);
                    shareText = getString(com.solnorel.kicau25.id.R.string.listening_to, shareText);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                didWork = true;
                break;
            case com.solnorel.kicau25.id.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                didWork = true;
                break;
            case com.solnorel.kicau25.id.R.id.goto_current_track:
                Toast.makeText(this,
                               com.solnorel.kicau25.id.R.string.no_current_track,
                               Toast.LENGTH_LONG)
                        .show();
                didWork = true;
                break;
            case com.solnorel.kicau25.id.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.solnorel.kicau25.id.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.solnorel.kicau25.id.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didWork = true;
                }
                break;
            case com.solnorel.kicau25.id.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didWork = true;
                }
                break;
            case com.solnorel.kicau25.id.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didWork = true;
                }
                break;
            case com.solnorel.kicau25.id.R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // the same row once the new playlist arrives.
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                didWork = true;
                break;
            default:
                break;
        }
        if (!didWork) {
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
        // Saving in onPause keeps the list position even if the process is killed while in the
        // background.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 each section shows its heading, divider and text only when its value is
     * non-empty, and hides all three otherwise. A title is always shown, with a placeholder when
     * it is missing. For dialog 3 a fetch starts for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = null;
                text = (TextView) trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.title_text);
                if (text != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(com.solnorel.kicau25.id.R.string.track_has_no_title);
                    }
                    text.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.album_line);
                text = (TextView) trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.year_line);
                text = (TextView) trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.description_line);
                text = (TextView) trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    int y = infoScrollY;
                                    scrollView.scrollTo(0, y);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Picks a fetch task by track kind. A live stream is queried with MetadataFetchTask
            // unless its uri equals lastBadHtml, in which case empty info is shown at once. Assets
            // are read through a file descriptor, and other tracks go through StreamInfoTask. Each
            // path reports through showTrackInfo or the task's listener.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.ItemCallback listener = new Audio294956ShoutcastInfoListener(this, item);
                        MetadataFetchTask metaFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metaFetchTask;
                        metaFetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener listener = new Audio294956TrackInfoReceivedListener(this, item);
                // Asset tracks are opened inside the playlist's folder when one is set. For
                // example, folder "music" and uri "a.mp3" open "music/a.mp3". An IOException
                // clears the fetch state and posts the failure runnable instead of leaving the
                // progress dialog up.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio294956TrackInfoFailedRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, dialog 3 is removed and the failure shown. The removal is
            // posted because this runs while showDialog(3) is still in progress.
            if (handler != null) {
                handler.post(new Audio294956TrackInfoMissingRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entry that matches the persisted shuffle and repeat modes each time the
     * menu opens. Repeat defaults to the off entry for any mode other than ONE_TRACK or
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(com.solnorel.kicau25.id.R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        com.solnorel.kicau25.id.R.id.shuffle_mode_off :
                        com.solnorel.kicau25.id.R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleModeMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(com.solnorel.kicau25.id.R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = com.solnorel.kicau25.id.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = com.solnorel.kicau25.id.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.solnorel.kicau25.id.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatModeMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The pending track index is used, not anything from the result, and empty grant results count
     * as denied. The pending pair is cleared in every case, including codes the base class
     * handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean granted = (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (granted) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (granted) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (granted) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen refreshes an expandable playlist according to the manager's
     * last status. EXPANDED expands again and SAVED reloads with a one-day limit. Any other status
     * leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio294956_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Records that the activity is being kept across a configuration change; onPause sets it back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description scroll offset is read from the live view only while dialog 2 is open.
     * Otherwise the last known infoScrollY is not rewritten.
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
            View scrollView = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestType", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds with the START action and player type 0, guarded so a bind already in progress is not
     * doubled. Each receiver is registered only if the field is null, and onStop unregisters it
     * and clears the field, so registrations always come in pairs. refreshPlayerUi runs at once,
     * which shows the idle state until the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.solnorel.kicau25.id.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.solnorel.kicau25.id.Audio294956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.solnorel.kicau25.id.Audio294956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.solnorel.kicau25.id.Audio294956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.solnorel.kicau25.id.Audio294956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.solnorel.kicau25.id.Audio294956.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * The playlist is saved only if the manager is not busy saving or expanding. The bind is
     * released whether or not it completed. Views are cleared so they are looked up again after
     * the next start, and the refresh animation is reset.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio294956_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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
        if (blinker != null) {
            blinker.stop();
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. The top strip color goes to
     * applyThemeColors, where -1 again means using the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorToolbar, int colorTopStrip) {
        if (colorToolbar != -1) {
            this.toolbarColor = colorToolbar;
            LinearLayout musicControls = (LinearLayout)findViewById(com.solnorel.kicau25.id.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(colorTopStrip);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.solnorel.kicau25.id.R.layout.audio_main);
    }


    // CALLBACKS

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet = "com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet) {
                boolean ringtoneError = "com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // alreadyRunning is computed before the local playlist is replaced. It is true when
            // the service exists and either has no playlist or holds one the same as the old local
            // list. The loaded playlist takes the persisted modes, merges the service position,
            // redraws, and is saved back to its file.
            if ("com.solnorel.kicau25.id.Audio294956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean alreadyRunning = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    alreadyRunning = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromAudioFile =
                        Audio294956_PlaylistManager.getCurrentPlaylist();
                if (playlistFromAudioFile != null) {
                    playlist = playlistFromAudioFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    refreshModeIcons();
                    savePlaylistToFile();
                    if (alreadyRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.solnorel.kicau25.id.Audio294956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // File doesn't exist or is expired. Go and get and save it.
                expandPlaylist();
            }
            else if ("com.solnorel.kicau25.id.Audio294956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as the loaded case but without saving, since the manager saves after
                // expanding itself. The refresh animation always stops, even if no playlist came
                // back.
                boolean alreadyRunning = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    alreadyRunning = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromAssets = Audio294956_PlaylistManager.getCurrentPlaylist();
                if (playlistFromAssets != null) {
                    playlist = playlistFromAssets;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    refreshModeIcons();
                    if (alreadyRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.solnorel.kicau25.id.Audio294956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.solnorel.kicau25.id.Audio294956.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a name that is not a PlaylistStatus constant. Only an
                // expansion error has a visible effect, stopping the refresh animation.
                String statusString =
                        intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist, so its state
            // changes never touch these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                int playerTypeExtra = intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                // Preparing shows the pause button and resets the time; Stopped resets progress
                // and blanks any real title; Playing refreshes everything; Paused shows play and
                // starts blinking. The list is redrawn after every state change.
                AudioService.PlaybackState mediaPlayerState = AudioService.PlaybackState.valueOf(stateText);

                switch (mediaPlayerState) {
                    case Preparing:
                        if (audioService != null) {
                            String titleText = audioService.getNowPlayingText();
                            setTrackTitle(titleText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(com.solnorel.kicau25.id.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track string. A non-empty text is shown as blank
                // while the service is stopped and a real title is displayed, which keeps the
                // stopped screen from showing the old title.
                String displayText;
                String nowPlaying = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    displayText = nowPlaying;
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.solnorel.kicau25.id.R.string.no_track))) {
                        displayText = "";
                    }
                }
                else {
                    displayText = getString(com.solnorel.kicau25.id.R.string.no_track);
                }
                setTrackTitle(displayText);
            }
            else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    // CLASSES

    // Brings the cache states of the playlist items in line with the cached files
    // and the current playback state
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Reads the activity's playlist and services directly from the background thread.
         */
        Audio294956 activity;

        /**
         * With the audio service bound, each tracked item's cache flag is checked against the file
         * on disk. A flagged item whose file is gone, or whose caching is off, loses the flag. A
         * DOWNLOADED item gains the flag or falls back to NONE. QUEUED items are queued when
         * auto-download is on. The current item gets PLAYING, STREAMING or PAUSED, and other
         * PLAYING or STREAMING items become STOPPED. Without the service, only the flags are
         * reconciled. The loops stop early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoStart = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current one, so no row here matches it.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemId = item.uri;
                        boolean sameItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(itemId)) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getItem(itemId);
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(itemId, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(itemId, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoStart && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !sameItem)) {
                                activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        if (samePlaylist && sameItem) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                // A current item that is neither playing nor paused keeps its
                                // stored state.
                                continue;
                            }
                            activity.audioCacheService.setItemState(itemId, cacheState);
                            updated = true;
                        }
                    }
                }
                else {
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemId = item.uri;
                        if (activity.audioCacheService.isTracked(itemId)) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getItem(itemId);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(itemId, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(itemId, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when some state changed and the task was not cancelled. For
         * example, if a cached file was deleted, its flag is cleared and the row is redrawn.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
