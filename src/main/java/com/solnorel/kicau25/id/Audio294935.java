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

public class Audio294935 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable delegates to it with the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability themeChecker = new AndromoActivity.ParentReachability();
    protected RecyclerView recyclerView;
    /**
     * This flag and the trackInfo* fields below hold the content of the track-info dialog (id 2).
     * showTrackInfo fills them, onPrepareDialog copies them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation so an open dialog can be
     * rebuilt with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved under
     * "GettingTrackInfo" so a recreated activity can start the fetch again, and it is cleared by
     * showTrackInfo, by cancelling the progress dialog, by a failed asset open and by onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, if any. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live-stream URI against this value; on a match no metadata fetch is
     * started and empty info is shown instead. The volatile modifier makes a write on any thread
     * visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no station chosen; onCreate replaces it with the default index from StationNames.
     * Share actions fall back to that station's name when there is no track text.
     */
    int stationId = -1;
    /**
     * Null until cacheServiceConnection connects. Each use checks for null and either skips the
     * action or starts AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every player
     * action checks it for null before use.
     */
    private AudioService service;
    private boolean serviceBound = false;
    /**
     * When true, track 0 is played once both a playlist and the service are available. onCreate
     * resets it to false, and onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh action should spin. When the menu item does not exist yet,
     * startRefreshSpinner leaves this true so onCreateOptionsMenu can start the spin later. It is
     * saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; true for playlists that must be
     * loaded or expanded through the playlist manager.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist is built through the playlist manager rather than directly from
     * resource arrays. onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingServiceTask;
    /**
     * Pending ringtone request kept across the permission dialogs, the system settings screen and
     * activity recreation. Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound; -1
     * in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is reused, so each new message replaces the text of the one on screen rather
     * than queueing another.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to tell
     * a real title from the placeholder, and it is saved as "StatusText".
     */
    private String statusText;
    /**
     * Both colors are replaced by applyThemeColors during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True between a bindService call and the connection arriving. It stops onStart from binding
     * twice and lets onStop unbind a connection that has not completed yet.
     */
    private boolean bindingPending = false;
    /**
     * Next visibility the blinker applies to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * These flags gate the context-menu and share entries; all are true here, and every check
     * reads them at use time.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private boolean cacheBound;
    /**
     * Created in a field initializer, so it runs its posts on the looper of the thread that
     * constructs the activity; showTrackInfo and the info-failure paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either when the service connects or when the adapter is refreshed.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Binds the playback service and reconciles its playlist with this activity's playlist before
     * any auto-play request is acted on.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; its get() result may be null, which
            // the checks below allow for.
            Audio294935.this.service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio294935.this.serviceBound = true;
            // Controls are refreshed first so the seek bar, times and title reflect the service
            // before playlists are compared.
            Audio294935.this.updatePlayerControls();
            // A paused session of this playlist resumes blinking the current time, matching what
            // the Paused broadcast does.
            if (Audio294935.this.service != null && Audio294935.this.isPlayingCurrentPlaylist()) {
                if (Audio294935.this.service.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio294935.this.blinker != null) {
                        Audio294935.this.blinker.start();
                    }
                }
            }
            if (Audio294935.this.playlist != null && Audio294935.this.service != null) {
                Playlist sp = Audio294935.this.service.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list without
                // starting playback or resuming a position.
                if (sp == null || sp.size() == 0) {
                    Audio294935.this.service.setPlaylist(Audio294935.this.playlist);
                    Audio294935.this.service.resumePosition = 0;
                    Audio294935.this.service.setAutoPlay(false);
                } else {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance so both sides share one current index and player state,
                    // and the adapter is redrawn from it. A different list is left alone in the
                    // service.
                    boolean samePlaylist = Audio294935.this.playlist.isSameAs(sp);
                    if (samePlaylist) {
                        Audio294935.this.playlist = sp;
                        Audio294935.this.service.resumePosition = 0;
                        Audio294935.this.service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio294935.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }
                // An explicit auto-play track is only started when the service is stopped, or
                // paused on some other playlist, so a session of this list that is already playing
                // is not restarted. The request is cleared either way, so it fires once. Example:
                // launched with AutoPlayTrack 3 while the service is stopped gives playTrack(3),
                // then autoPlayTrack becomes -1.
                if (Audio294935.this.autoPlayTrack >= 0) {
                    if (Audio294935.this.service.isStopped() || (Audio294935.this.service.isPaused() && !Audio294935.this.isPlayingCurrentPlaylist())) {
                        Audio294935.this.playTrack(Audio294935.this.autoPlayTrack);
                    }
                    Audio294935.this.autoPlayTrack = -1;
                    Audio294935.this.autoPlayPending = false;
                } else if (Audio294935.this.autoPlayPending) {
                    Audio294935.this.playTrack(0);
                    Audio294935.this.autoPlayPending = false;
                }
            }
            // Icons follow the stored modes, which may have changed while the service was unbound.
            Audio294935.this.updateShuffleIcon(Audio294935.this.getShuffleMode());
            Audio294935.this.updateRepeatIcon(Audio294935.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the service field keeps its last reference until
            // onDestroy.
            Audio294935.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it switches the service to the shared cache file
     * and then merges in this playlist's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio294935.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio294935.this.cacheBound = true;
            Audio294935.this.cacheService.changeFile("audio_cache.dat");
            Audio294935.this.cacheService.loadForMerge("Audio294935_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache service also drops the pending task object tied to it.
            Audio294935.this.cacheBound = false;
            Audio294935.this.pendingServiceTask = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible, which makes it flash
     * while playback is paused. stopBlinking turns it back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio294935.this.currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time once a second. It only reposts itself while the
     * service is playing, so the loop ends on its own after a pause or stop, and it stops silently
     * when the service or seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio294935.this.service != null) {
                if (Audio294935.this.seekBar != null) {
                    int pos = Audio294935.this.service.getCurrentPosition();
                    // A position of -1 means the service has none. The progress bar clamps that
                    // value to its minimum and the time text shows "0:00".
                    if (pos != -1) {
                        Audio294935.this.seekBar.setProgress(pos);
                        Audio294935.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Audio294935.this.seekBar.setProgress(pos);
                        Audio294935.this.setCurrentTimeText("0:00");
                    }
                    if (Audio294935.this.service.isPlaying()) {
                        Audio294935.this.seekBar.postDelayed(Audio294935.this.progressRunnable, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, followed by whichever of artist, album and
     * year are present, in parentheses and separated by commas, plus the URI for remote items.
     * With no title, only the URI is used. Example: title "Song", artist "A", empty album and year
     * "1999" give "Song (A, 1999)"; if remote, " " and the URI follow. The result is always
     * wrapped in the listening_to format, so a null item or one with no title and no URI yields
     * listening_to(""), which callers test for.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are only added when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String append = title + " (";
                    if (hasArtist) {
                        String append2 = append + artist;
                        String append3 = ", ";
                        if (hasAlbum) {
                            append2 = append2 + append3 + album;
                        }
                        append = append2;
                        append3 = ", ";
                        if (hasYear) {
                            append = append + append3 + year;
                        }
                    } else if (hasAlbum) {
                        append = append + album;
                        String separator = ", ";
                        if (hasYear) {
                            append = append + separator + year;
                        }
                    } else if (hasYear) {
                        append = append + year;
                    }
                    title = append + ")";
                }
                // Remote items also carry their address, separated by a space only when some title
                // text exists.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound: it makes sure external storage may be written. The request
     * code and track index are stored first so a permission answer, a rationale dialog or activity
     * recreation can finish the request later. With the permission already granted it acts at once
     * and clears the pending values.
     */
    private void requestSetRingtone(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a dialog explains it first; only
            // its positive button goes on to the system request, while the negative button or
            // cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pending code is the request code here, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and can map it
                                // back to a sound type.
                                ActivityCompat.requestPermissions(Audio294935.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Any other code does nothing but still
            // clears the pending values.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
     * a maximum age in milliseconds as extras. The reply comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294935.PlaylistManager.action.LOAD", null, this, Audio294935_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294935_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives fetched track info and turns it into the track-info dialog. The task and pending
     * item are cleared at once, and the UI work is posted to the handler so it runs on the
     * activity's thread whatever thread calls this. The post removes the progress dialog (3),
     * fills the trackInfo* fields and shows dialog 2, whose views onPrepareDialog fills. Nothing
     * happens when the handler field is null.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Info counts as present when it is non-null and is not the object that
                    // ShoutcastInfo.empty() returns.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty stream song title is added below the item title after a
                        // blank line, giving "Item", line break, line break, "Song".
                        Audio294935.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                        // The block lists online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, one per line, using the platform line
                        // separator.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = status + lineSep + listeners + lineSep + peak + lineSep + max + lineSep + bitrate;
                    } else {
                        Audio294935.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Audio294935.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those rows; only the title, stream block and description can show.
                    Audio294935.this.trackInfoArtist = "";
                    Audio294935.this.trackInfoAlbum = "";
                    Audio294935.this.trackInfoYear = "";
                    Audio294935.this.trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top.
                    Audio294935.this.trackInfoScrollY = 0;
                    Audio294935.this.showingTrackInfo = true;
                    Audio294935.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the one the service holds, then
     * updates the icon, stores the mode under "PLAYLIST_MODE" and shows the message if there is
     * one. The options-menu path passes null, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = null;
        if (service != null) {
            sp = service.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is only shuffled again when it is not already in the same order
                // as the local list, which has just been shuffled; a list that already matches is
                // left as is.
                if (playlist == null || !sp.hasSameOrder(playlist)) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL and any other mode use the secondary color with the
     * plain shuffle icon, while SHUFFLE uses the primary color and keeps whatever drawable is set.
     * Nothing happens when the button is not in the layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, refreshes the icon, stores the
     * mode under "REPEAT_MODE" and shows the message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPreferences2();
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
     * Picks the repeat icon and tint: OFF uses the plain icon in the secondary color, ONE_TRACK
     * the repeat-one icon in the primary color, and ALL_TRACKS the plain icon in the primary
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds the permission explanation dialog. Both buttons share one listener, which tells them
     * apart by the button constant, and back or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button only shows when playback is running and the service is playing this
     * activity's playlist; otherwise play shows. The views are looked up lazily because the fields
     * are cleared in onStop.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise the cache path
     * for the name must exist as a file.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns false for null or for a value equal to lastBadHtml, and true otherwise.
     * onPrepareDialog uses it to decide whether to start a metadata fetch for a live stream.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        if (html.equals(this.lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lazy view lookup, so a missing view is simply skipped.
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
     * First step of setting a sound when the app may not yet write system settings. It stores the
     * pending request, then shows an explanation whose positive button opens the system
     * write-settings screen for this app with request code 50. onActivityResult checks the outcome
     * and continues with requestSetRingtone. Declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:com.solnorel.kicau25.id"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing is handed over.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list is not equal to the activity's playlist field, the
                // current-track position is only carried over if the two are the same list; for a
                // different list the method returns here without replacing the service's playlist.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item is the one actually
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI. Example: the service plays a URI that sits at
                    // position 5 in the new list, so the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem playingItem = service.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 from a failed lookup fails isValidIndex and leaves the new list's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the adapter draws the
                // right state.
                newPlaylist.playerState = service.getState();
            }
            // Reached when the lists are equal, the same, or the service had no playlist; the
            // position is reset so playback does not resume mid-track on the new list.
            service.setPlaylist(newPlaylist);
            service.resumePosition = 0;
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
     * statusText is recorded even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A titleColor of -1 means "derive from the toolbar theme". When that theme attribute is
     * missing, primaryColor keeps its previous value. The secondary color starts equal to the
     * primary and is replaced by the theme's secondary color when the theme exists. Player buttons
     * and time texts get the primary color, while the shuffle and repeat indicators get the
     * secondary one.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.primaryColor = titleColor;
            }
        } else {
            this.primaryColor = titleColor;
        }
        this.secondaryColor = this.primaryColor;
        int secondaryColorResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (secondaryColorResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryColorResId), this.primaryColor);
        }
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        TextView current = (TextView) this.findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) this.findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks the preconditions for a sound in order: external storage mounted, a playlist, a valid
     * index, not a live stream, and telephony for the ringtone type. It then starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * a long toast and stops.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String str = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is TYPE_RINGTONE; a device whose phone type is NONE cannot use a
                    // ringtone.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String str = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazy view lookup; a missing view is skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Plays the row at index. The local current index is set first so the list highlights it even
     * without a service, and the item comes from the adapter, so an index the adapter cannot
     * resolve returns early. With a service, the playlist is handed over from position 0 and a
     * play intent carrying the index is started. If no connection is up yet, the same intent is
     * also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null)
            return;
        if (service != null) {
            service.setPlaylist(playlist);
            service.resumePosition = 0;
            service.setAutoPlay(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes updatePlayerControls and setTrackTitle look the title
            // view up again, so the playing title replaces the old text.
            trackTitleView = null;
            if (!serviceBound) {
                bindingPending = true;
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to display names and throws IllegalArgumentException
     * for anything else; the callers only pass those three.
     */
    private String getRingtoneTypeName(int type) {
        int strId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(strId);
    }

    /**
     * Rebuilds the playlist from its source definition. A fresh playlist carrying the stored
     * shuffle and repeat modes and this class name is placed in the manager first, then the EXPAND
     * intent passes the resource array ids, the JSON file name and a save-after-expanding flag.
     * The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294935_PlaylistManager.class);
        Playlist.PlaylistExpander mExpander = new Playlist.PlaylistExpander(this);
        mExpander.path = "Audio294935/playlist_718718_671848_294935";
        mExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        mExpander.shuffleMode = getShuffleMode();
        mExpander.repeatMode = getRepeatMode();
        mExpander.ownerClassName = getClass().getName();
        Playlist expanded = mExpander.build();
        Audio294935_PlaylistManager.setCurrentPlaylist(expanded);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294935_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294935_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294935_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294935_track_types);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294935_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list. The first call creates the adapter, with this
     * activity as click and context-menu listener; later calls only swap the playlist. It then
     * scrolls to the row saved under "listIndex" and acts on any auto-play request once both a
     * playlist and a service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294935);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" lives in the activity's own preferences, written by savePlaybackPosition,
        // not in the shared mode preferences.
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.service == null) {
            return;
        }
        // Same rule as on service connect: play only when the service is stopped or paused on
        // another list. Example: AutoPlayTrack 2 with the service paused on a different playlist
        // gives playTrack(2). Both auto-play markers are cleared afterwards.
        if (this.autoPlayTrack >= 0) {
            boolean isCurrent = this.playlist.isSameAs(this.service.getPlaylist());
            if (this.service.isStopped() || (this.service.isPaused() && !isCurrent)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.autoPlayPending) {
            boolean isCurrent = this.playlist.isSameAs(this.service.getPlaylist());
            if (this.service.isStopped() || (this.service.isPaused() && !isCurrent)) {
                this.playTrack(0);
            }
        } else {
            return;
        }
        this.autoPlayPending = false;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from the
     * per-activity file that getPreferences returns.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. Enum.valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode. The playlist and service fallbacks are only used when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferences2();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferences2();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index, so refreshAdapter can restore the scroll
     * position. Nothing is written without a layout manager.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when a service exists, a playlist exists and the service holds the same list; most
     * UI updates from the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Below API 23 the app can always write settings; from API 23 on the platform is asked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE means none.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tmgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr == null)
            return true;
        final boolean hasTelephony = tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * With the menu item present the action view is expanded and the flag cleared; without it the
     * flag stays true so onCreateOptionsMenu starts the spin once the item exists.
     */
    private void startRefreshSpinner() {
        boolean isRotated = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            isRotated = false;
        } else {
            isRotated = true;
        }
        refreshSpinning = isRotated;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. While the service
     * plays this playlist the bar is enabled, set to the track's duration and given a seek
     * listener; otherwise every control returns to its idle state and the list is redrawn. The
     * seek bar is looked up on every call because onStop clears it.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.service != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The service title only replaces the current one when there is no title view
                    // yet, no status text, or the no_track placeholder, so a message already shown
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int pos = service.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress loop; it stops on its own when playback
                    // stops.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the time text follows the thumb either way.
                        if (fromUser && Audio294935.this.service != null) {
                            if (Audio294935.this.isPlayingCurrentPlaylist()) {
                                Audio294935.this.service.seekTo(progress);
                            }
                            Audio294935.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekListener);
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Idle controls must not be left blinking or hidden.
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the current playlist into the manager ahead of the SAVE intent, which names the JSON
     * file to write.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294935.PlaylistManager.action.SAVE", null, this, Audio294935_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294935_playlist.json");
        Audio294935_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Besides stopping the blinker, the time text is forced visible so it is not left hidden
     * mid-blink. Nothing happens before the time view is found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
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

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem contextItem = this.playlist.getItem(index);
        if (contextItem != null) {
            menu.setHeaderTitle(contextItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.showRingtoneOption && this.hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationOption) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmOption) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareOption) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio294935_activity_title);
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
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, it continues to the storage step; otherwise the request is dropped.
     * super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by view id. Play, pause and stop go to the service as intents;
     * prev and next go to the service only when it plays this list and otherwise just move the
     * local selection. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.resumePosition = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                // The current index is sent so playback starts on the highlighted row; without a
                // playlist, index 0 is sent.
                int idx = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", idx);
                intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                // With no session of this list, the local selection moves and the list is redrawn,
                // but nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(intent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context-menu picks by group id, with the item id as the row index. An item id of
     * -1 goes straight to super, as does any unknown group. Every handled group returns true, even
     * when its action is skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound groups 1 to 3 first make sure the app can write system settings, then storage
            // access, and only then set the sound; group number and request code are the same
            // value.
            case 1:
                if (this.showRingtoneOption) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtone(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationOption) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtone(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmOption) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtone(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                // Shares the row's description text. When buildNowPlayingText yields
                // listening_to(""), the station name is used instead.
                if (this.showShareOption) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            String nowPlaying = buildNowPlayingText(item2);
                            if (nowPlaying.equals(this.getString(R.string.listening_to, ""))) {
                                nowPlaying = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            // Only queues the request and shows the progress dialog; onPrepareDialog for id 3
            // starts the fetch.
            case 6: {
                AudioItem item3;
                if (this.playlist != null && (item3 = this.playlist.getItem(index)) != null) {
                    item3.type.isLiveStream();
                    this.pendingTrackInfoItem = item3;
                    this.showDialog(3);
                }
                return true;
            }
            // Downloads the track and plays it when done. A play intent with the track, playlist
            // id and manager prefix is wrapped in a PendingIntent, together with a pending load of
            // the saved playlist. Each PendingIntent gets its own request code from IdGenerator,
            // because PendingIntents that differ only in extras match each other. Live streams and
            // items that cannot be downloaded are skipped.
            case 11: {
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(index);
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = this.playlist;
                        String itemTitle = item4.title;
                        Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
                        intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294935_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.solnorel.kicau25.id.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent = Audio294935_PlaylistManager.loadIntent(this, "Audio294935_playlist.json");
                        PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
                        PendingIntent pendingStartIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingStartIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the download request
                        // is started as a service intent with auto-play enabled.
                        if (this.cacheService != null) {
                            this.cacheService.download(item4.uri, false, true, pendingStartIntent);
                        } else {
                            Intent startIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item4.uri);
                            startIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", pendingStartIntent);
                            this.startService(startIntent);
                        }
                        Audio294935.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Queues a download without playing it, under the same item checks as group 11.
            case 12: {
                if (this.playlist != null) {
                    AudioItem item5 = this.playlist.getItem(index);
                    if (item5 != null && item5.isDownloadable() && !item5.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(item5.uri);
                        } else {
                            Intent startIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item5.uri);
                            startIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                            this.startService(startIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one the pick is ignored.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item6 = this.playlist.getItem(index);
                    if (item6 != null) {
                        this.cacheService.cancelDownload(item6.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(index);
                Audio294935.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when the row is the current track of the list the service is playing.
            case 16: {
                if (this.service != null && this.playlist != null) {
                    boolean active = this.playlist.isSameAs(this.service.getPlaylist());
                    boolean isVisibleSelection = active && this.playlist.isCurrentIndex(index);
                    if (isVisibleSelection) {
                        this.service.resumePosition = 0;
                        this.service.setAutoPlay(false);
                        this.startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                    }
                }
                return true;
            }
            // Stops under the same current-track condition as pause.
            case 17: {
                if (this.service != null && this.playlist != null) {
                    boolean active = this.playlist.isSameAs(this.service.getPlaylist());
                    boolean isVisibleSelection = active && this.playlist.isCurrentIndex(index);
                    if (isVisibleSelection) {
                        this.service.resumePosition = 0;
                        this.service.setAutoPlay(false);
                        this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                    }
                }
                return true;
            }
            // Restarts a track from the beginning. The current track of the playing list is also
            // sought to 0; for any other row only the stored cache progress is reset, which needs
            // the cache service. The list is redrawn only when something changed.
            case 18: {
                if (this.service != null && this.playlist != null) {
                    boolean updatedPlaylist = false;
                    boolean isCurrentTrack = this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        this.service.resumePosition = 0;
                        this.service.setAutoPlay(false);
                        this.service.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(index), 0);
                        }
                        updatedPlaylist = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(index), 0);
                        updatedPlaylist = true;
                    }
                    if (updatedPlaylist) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem item7 = this.playlist.getItem(index);
                    if (item7 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(item7.uri);
                        } else {
                            Intent startIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item7.uri);
                            this.startService(startIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Wires the player controls, the list and any restored state, then chooses where the playlist
     * comes from. If the manager is idle, an expandable playlist is loaded from JSON and a fixed
     * one is built at once from the resource arrays. If it is busy, its result will arrive by
     * broadcast. The local showingTrackInfo also becomes true when a track-info fetch was in
     * progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio294935_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id they have in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        // Restores the dialog, refresh and pending-permission state with the keys
        // onSaveInstanceState writes; a restored status text is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null)
                showingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not
        // auto-play a second time.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio294935_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294935_track_types, R.array.Audio294935_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The maximum age is 86,400,000 ms (24 hours) normally and 0 when a track-info
                // dialog or fetch is being restored.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio294935/playlist_718718_671848_294935";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio294935_track_files, R.array.Audio294935_track_titles, R.array.Audio294935_track_descriptions, R.array.Audio294935_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshAdapter();
            }
        } else {
            // When the manager is already busy, the flags are only recomputed on a fresh start,
            // because restored values are already in place; the spinner runs if an expansion is
            // under way.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294935_track_types, R.array.Audio294935_track_files);
            }
            if (Audio294935_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means colors are taken from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog;
     * OK or cancel clear showingTrackInfo. Dialog 3 is the indeterminate progress dialog shown
     * while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio294935.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio294935.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3: {
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the managed dialog, so the next
                // showDialog(3) creates and prepares a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio294935.this.infoTask != null) {
                            Audio294935.this.infoTask.cancel(true);
                            Audio294935.this.infoTask = null;
                            Audio294935.this.pendingTrackInfoItem = null;
                            Audio294935.this.removeDialog(3);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Sets up the share and refresh actions. Action flag 2 is SHOW_AS_ACTION_ALWAYS. The refresh
     * item is kept only when the playlist needs refreshing, and a spin requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The ad is loaded again into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * A running fetch is cancelled so it does not report to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.service = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share text is the service's now-playing title plus the URI for
     * remote items, or else the local current item's text, falling back to the station name. The
     * shuffle items leave result false, so super also sees them. The repeat items do nothing
     * without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;
        switch (itemId) {
            case R.id.share: {
                String shareText = "";
                // Example: the service title "Song" for a remote item gives listening_to("Song") +
                // " " + URI.
                if (this.service != null && this.service.hasTrack()) {
                    String title = this.service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    String nowPlayingText = this.buildNowPlayingText(item2);
                    shareText = nowPlayingText;
                }
                // An empty text, or a bare listening_to("") with no track, is replaced by the
                // station name.
                if (shareText.length() == 0 || shareText.equals(this.getString(R.string.listening_to, ""))) {
                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // The scroll position is saved before the list is rebuilt so refreshAdapter can
            // restore it.
            case R.id.refresh: {
                this.savePlaybackPosition();
                this.expandPlaylist();
                Audio294935.getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.stop: {
                if (this.service != null) {
                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                result = true;
                break;
            }
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, fills the title and shows each of the artist, album, year, stream and
     * description sections only when its text is non-empty, hiding heading, divider and text
     * together otherwise. For dialog 3, starts the right background fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String trackTitle = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(trackTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the text,
                        // restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio294935.this.trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem trackInfoItem = this.pendingTrackInfoItem;
            if (trackInfoItem != null) {
                // A live stream gets a metadata fetch unless its URI matches lastBadHtml; in that
                // case the dialog is shown at once with empty info.
                if (trackInfoItem.type.isLiveStream()) {
                    String html = trackInfoItem.uri;
                    boolean showTrackInfoDialog = this.isNewHtml(html);
                    if (showTrackInfoDialog) {
                        this.pendingTrackInfoItem = trackInfoItem;
                        MetadataFetchTask.ItemCallback listener = new Audio294935ShoutcastInfoListener(this, trackInfoItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.infoTask = task;
                        task.execute(new String[]{html});
                        return;
                    }
                    ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                    this.showTrackInfo(trackInfoItem, shoutcastInfo);
                    return;
                }
                // Other items get a tag-reading task: assets open a file descriptor from the app's
                // assets and everything else is read from its URI.
                this.pendingTrackInfoItem = trackInfoItem;
                TrackInfoListener listener = new Audio294935TrackInfoReceivedListener(this, trackInfoItem);
                if (trackInfoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.infoTask = task;
                    try {
                        String file = trackInfoItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder and the file joined by "/", for
                        // example folder "tracks" and "a.mp3" give "tracks/a.mp3"; a null or empty
                        // folder leaves just the file.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio294935TrackInfoFailedRunnable(this, trackInfoItem));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                this.infoTask = task;
                task.execute(new String[]{trackInfoItem.uri});
                return;
            }
            // With no pending item, for example after a restore with nothing left to fetch, the
            // progress dialog is closed and the failure shown. The runnable is posted so it runs
            // after the dialog has been shown.
            if (this.handler != null) {
                this.handler.post(new Audio294935TrackInfoMissingRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes; any unknown repeat
     * mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null && (subMenu = shuffleItem.getSubMenu()) != null) {
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null) {
                modeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null && (subMenu = repeatItem.getSubMenu()) != null) {
            int repeatItemId;

            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
            }
            MenuItem repeatModeItem = subMenu.findItem(repeatItemId);
            if (repeatModeItem != null) {
                repeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission request, mapping codes 1, 2 and 3 to ringtone types 1, 2 and
     * 4 (alarm). A denial does nothing further, and the pending request is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist refreshes it: an EXPANDED status expands it again, and a
     * SAVED status loads the file with a 24-hour maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio294935_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks the coming restart as a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and pending-permission state; the keys must match those onCreate
     * reads. The dialog's scroll offset is read from the live view first so a reopened dialog
     * lands in the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        outState.putInt("PendingRequestType", this.pendingRequestCode);
        outState.putInt("PendingTrackIndex", this.pendingTrackIndex);
    }

    /**
     * Binds the playback service unless bound or already binding, and registers the three
     * receivers on the local broadcast manager; the null checks keep each registration single. The
     * controls are then drawn from whatever the service state is.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            // The bind intent carries the START action and player type 0; binding with
            // BIND_AUTO_CREATE creates the service if needed.
            Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters and clears each receiver, and drops the cached views.
     * Unbinding also covers a bind still pending, which keeps the bound and pending flags
     * consistent for the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio294935_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindingPending) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.serviceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blinker is started again when the service reconnects in a paused state.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // Views are cleared so they are looked up afresh when the activity is shown again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls' color unchanged; the title color goes to
     * applyThemeColors, where -1 again means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the activity's layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings the cache records for each playlist item in line with the files
     * on disk and with what the service is playing. The activity field must be set before execute,
     * since it is used without a null check. The result is a Boolean that says whether any record
     * changed, and onPostExecute then redraws the list. The loops check isCancelled so cancelling
     * in onStop stops them early.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio294935 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean isChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.service != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // item here is treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached loses the mark when caching is off or its
                                // file is gone. A DOWNLOADED record without the mark gains it if
                                // the file exists, and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are queued again. A record
                                // left PLAYING or STREAMING for anything but the current item of
                                // the playing list becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, depending on whether the service streams, or PAUSED;
                            // an item that is neither playing nor paused is left as is. Example:
                            // the service is paused on item 4 of this list, so item 4's record
                            // becomes PAUSED.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playingState;
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.service.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, playingState);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, with the same rules as above.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(isChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            // The list is only redrawn when the task was not cancelled and something changed.
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time and clears the title unless it already shows
                    // the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes every control, which also restarts the progress loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row icons follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is null, for example before
                // updatePlayerControls finds it.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A text arriving while the
                // service is stopped and a real title is shown clears the title instead.
                if (newTitle != null && newTitle.length() != 0) {
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                } else {
                    newTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTitle);
                return;
            }
            // Only the ERROR action reaches this branch; its message replaces the title when
            // present.
            if (!"com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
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
     * Adopts playlists the manager has loaded or expanded and reports errors. After a load or
     * expansion, the manager's current playlist becomes the activity's playlist with the stored
     * modes applied, is synced into the service, and refreshes the list and icons.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the service only gets the new list
                // when it exists and either has no playlist or holds the same list as before. That
                // makes updateService true only while service is non-null.
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sp = Audio294935_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved back to the JSON file.
                    savePlaylistToFile();
                    if (updateService) {
                        service.setPlaylist(playlist);
                        service.resumePosition = 0;
                    }
                    updatePlayerControls();
                    // As on service connect, a paused session of this list starts blinking.
                    if (service != null && isPlayingCurrentPlaylist()
                            && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist, so it is built again from its source through expansion.
            if ("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio294935.this.expandPlaylist();
                return;
            }
            if ("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sp = Audio294935_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        service.setPlaylist(playlist);
                        service.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshSpinner();
                return;
            }
            if ("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.solnorel.kicau25.id.Audio294935.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus, since valueOf throws for an unknown
                // name; only an expansion error changes the UI by stopping the spinner.
                String statusStr = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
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
