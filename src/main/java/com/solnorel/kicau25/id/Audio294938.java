/*
 * Shows an audio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it Intents built from the service's own action strings. The playlist either comes
 * straight from resource arrays or, when Playlist.isExpandable says so, is loaded or expanded by
 * Audio294938_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. The activity and the service pass Playlist objects back and forth, and
 * isSameAs decides whether the list on screen is the one playing; only then do the seek bar, the
 * play/pause buttons and AudioServiceReceiver react. Shuffle and repeat modes are stored in shared
 * preferences and pushed into both lists. onContextItemSelected sets tracks as ringtone,
 * notification or alarm sound through a write-settings step and then a storage-permission step,
 * shares text, shows track info dialogs or drives AudioCacheService downloads.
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

import com.solnorel.kicau25.id.AudioService.PlaybackState;
import com.solnorel.kicau25.id.CacheItem.CacheState;
import com.solnorel.kicau25.id.Playlist.AdvanceReason;
import com.solnorel.kicau25.id.Playlist.RepeatMode;
import com.solnorel.kicau25.id.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio294938 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance of this activity; only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * The list shown on screen and handed to AudioService. onServiceConnected may swap it for the
     * service's own Playlist object when isSameAs matches, and PlaylistManagerReceiver swaps it
     * for the manager's loaded list. After the first kind of swap, this field and
     * audioService.getPlaylist() refer to one object, so index and mode changes made here reach
     * the service directly.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Codes 1 to 3 do several jobs. They are the pending sound type kept in pendingPermissionType
     * and the request code passed to requestPermissions. setTrackAsSoundWithPermission and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM. They also equal the context menu group ids for the same actions.
     */
    private static final int PERMISSION_RINGTONE_REQUEST = 1;
    private static final int PERMISSION_NOTIFICATION_REQUEST = 2;
    private static final int PERMISSION_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult reacts to no other code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    int appIconRes = -1;
    /**
     * Together with pendingPermissionTrack this remembers which sound action and which track are
     * waiting for a permission answer. -1 in either means nothing is pending. The grant, denial
     * and cancel paths set both back to -1. Both survive recreation through onSaveInstanceState
     * while the settings screen or the permission prompt is in front.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved across recreation. It is also compared with the no_track string to decide whether a
     * now-playing text may overwrite the title or whether a stop should blank it.
     */
    private String statusText;
    /**
     * Created on first use by showToast and then reused. A quick series of shuffle or repeat taps
     * therefore replaces the message on screen instead of queueing several toasts.
     */
    private Toast trackToast = null;
    /**
     * Both colors start at the same fixed value. applyThemeColors replaces them at the end of
     * onCreate and again when the toolbar swatch arrives, and the indicator methods read them to
     * tint shuffle and repeat.
     */
    private int activeColor = -536870913;
    private int toolbarColor;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call that has not connected yet. onStart binds only when both are false, so repeated starts
     * do not stack bindings. onStop unbinds when either is set, which also covers a bind still in
     * progress.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until playerConnection connects and again after onDestroy; onServiceDisconnected leaves
     * it set. Its uses are guarded by a null check or by isPlayingCurrentPlaylist, which contains
     * one.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private CacheConnection cacheService;
    /**
     * Each of the four menu flags decides both whether onCreateContextMenu adds its entry and
     * whether onContextItemSelected acts on it. shareOptionEnabled separately keeps or removes the
     * toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick. The runnable flips it after each tick, so
     * the time text alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0, and autoPlayTrackIndex holds the "AutoPlayTrack" extra of
     * the launching Intent. Whichever of onServiceConnected or refreshList first sees both a
     * playlist and a connected service consumes and resets them, so a request is acted on at most
     * once.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * True while the track info dialog is on screen; its OK and cancel handlers clear it.
     * onPrepareDialog fills that dialog only when the flag is set. A restored true value makes
     * onCreate load the playlist with a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * progressWhenReady records that the refresh spinner was asked for before the options menu
     * existed; onCreateOptionsMenu replays it. needRefreshAction decides whether that menu keeps
     * its refresh item at all, and onCreate sets it only for expandable playlists.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. showTrackInfo and the asset failure path use it to get back to the UI thread before
     * touching dialogs.
     */
    private final Handler handler = new Handler();
    private int autoPlayTrackIndex = -1;
    private int rotation = -1;
    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog and onSaveInstanceState
     * can find its views.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog displays. showTrackInfo sets them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * over recreation. trackInfoScrollY is carried as well, so the description reopens at the same
     * scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information dialog 3 is fetching; non-null means a fetch is pending or running.
     * onPrepareDialog starts the matching task from it, and showTrackInfo, the cancel handler and
     * the asset failure path clear it. It is saved as a Parcelable and restored by onCreate.
     */
    AudioItem pendingItem;
    /**
     * Task started by onPrepareDialog for dialog 3, kept so the dialog's cancel handler and
     * onDestroy can cancel it with interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * hasNewHtml compares this with a live stream's uri; when they are equal, the info dialog
     * skips the network fetch and shows empty stream info. It is saved under the "LastBad7Html"
     * key. volatile makes a write from another thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Binding callback for AudioService. On connect it stores the service, draws the player,
     * reconciles which Playlist object both sides use, runs any pending auto-play and retints the
     * mode indicators. On disconnect it clears only serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service must be stored before refreshPlayerUi runs, because that method shows
            // the disconnected look while audioService is null.
            AudioService theService = (AudioService) binder.serviceReference.get();
            audioService = theService;
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Copy the playlist and position from the service UNLESS it's the wrong one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that isSameAs ours, it replaces our
                // object, and the adapter is pointed at it too, so the screen shows the service's
                // current index and state. An empty or missing service list is filled with ours. A
                // non-empty but different service list is left alone, so playback of another list
                // keeps running.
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
                // Auto-play never interrupts playback: it runs only when the service is stopped,
                // or paused on a different list. For example, if the activity is launched with
                // AutoPlayTrack 3 while the service is paused on this same list, nothing starts.
                // The index is still cleared, so refreshList will not try again.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences, which getPlaylistMode and
            // getRepeatMode read before any playlist field.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService. On connect it points the service at
     * "audio_cache.dat" and then merges entries from "Audio294938_cache.dat". On disconnect it
     * clears cacheBound and nulls cacheService, while audioCacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService theService = (AudioCacheService) binder.serviceReference.get();
            audioCacheService = theService;
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio294938_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Received when the service unexpectedly disconnects
            cacheBound = false;
            cacheService = null;
        }
    };
    // Toggles the current time text on and off while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Seek bar poller. Each run reads the service position and shows it; a position of -1 shows
     * "0:00". It posts itself again one second later only while the service reports playing, so
     * the loop ends on its own after a pause or stop. refreshPlayerUi starts it again.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * onStart creates the three receivers and registers them with the local broadcast manager;
     * onStop unregisters and nulls them. The null checks stop a second onStart from registering
     * duplicates.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294938_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends the suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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

    /**
     * Passes this activity and the "material" string to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. The permission is tested again with
     * canWriteSettings instead of reading resultCode. If access was granted and a request is still
     * pending, the flow continues to the storage-permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setTrackAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Every control shares this listener and is told apart by view id; a null view does
        // nothing.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this list before the play Intent, so TRACK_INDEX refers
                    // to this list's order. The index sent is the list's current one, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio294938.getEventName();
                    Audio294938.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service moves to the other track.
                // Otherwise only the local cursor moves and the adapter redraws the new current
                // row, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. Each change shows a toast through setShuffleMode.
                ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with a
                // toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int sequence = item.getItemId();
        // Entries added by onCreateContextMenu always carry a valid track index as their item id.
        // -1 therefore cannot come from them and is passed to the base class.
        if (sequence == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The group id selects the action and the item id is the track position. Groups 1 to 4 and
        // 6 match the entries added in onCreateContextMenu.
        switch (groupId) {
            case 1:
                // Set ringtone
                if (ringtoneMenuEnabled) {
                    // Groups 1 to 3 share one flow. With write-settings access, the
                    // storage-permission step runs at once. Without it, a dialog first sends the
                    // user to the system settings screen, and onActivityResult resumes with the
                    // stored type and track.
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(PERMISSION_RINGTONE_REQUEST, sequence);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST, sequence);
                    }
                }
                break;
            case 2:
                // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(PERMISSION_NOTIFICATION_REQUEST, sequence);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_REQUEST, sequence);
                    }
                }
                break;
            case 3:
                // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(PERMISSION_ALARM_REQUEST, sequence);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_REQUEST, sequence);
                    }
                }
                break;
            case 4:
                // Share
                if (shareMenuEnabled) {
                    // Share builds its text from the chosen row. An empty result, meaning no title
                    // and no uri, falls back to "listening to" plus the default station name. The
                    // Intent is started only when one was built.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(sequence);
                        if (item1 != null) {
                            String textToShare = buildNowPlayingText(item1);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, StationNames.getName(this, appIconRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default: {
                switch (groupId) {
                    case 6:
                        // Show track info dialog
                        if (playlist != null) {
                            // Stores the item and shows the progress dialog; onPrepareDialog for
                            // id 3 picks the fetch task from pendingItem.
                            AudioItem item1 = playlist.getItem(sequence);
                            if (item1 != null) {
                                item1.type.isLiveStream();
                                pendingItem = item1;
                                Audio294938.this.showDialog(3);
                            }
                        }
                        break;
                    case 11:
                        // Download and play
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(sequence);
                            // Download-and-play applies only to downloadable items that are not
                            // live streams. Other rows fall through to the final return true.
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                // Each PendingIntent gets its own IdGenerator request code. With
                                // flags 0, an equal Intent under a reused code would return the
                                // existing PendingIntent instead of a new one.
                                int messageNumber = IdGenerator.next();
                                PendingIntent resultIntent = null;
                                Playlist actionPlaylist = playlist;
                                String trackTitle = item1.title;
                                // The play Intent carries everything it needs: track index, player
                                // type 0, playlist id, manager prefix, the title when present, and
                                // a nested PendingIntent that loads Audio294938_playlist.json
                                // through the playlist manager.
                                Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", sequence);
                                intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                                if (actionPlaylist != null) {
                                    intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID",
                                            actionPlaylist.id);
                                }
                                intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio294938_PlaylistManager.getPackagePrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.solnorel.kicau25.id.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Audio294938_PlaylistManager
                                        .createLoadIntent(this, "Audio294938_playlist.json");
                                intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                resultIntent = PendingIntent.getService(this, messageNumber, intent, 0);
                                if (resultIntent != null) {
                                    // A connected cache service receives the wrapped play request
                                    // directly. Otherwise the same request travels in a DOWNLOAD
                                    // Intent with AUTOPLAY true that starts AudioCacheService.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item1.uri, false, true,
                                                resultIntent);
                                    } else {
                                        intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item1.uri);
                                        intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                                        intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT",
                                                resultIntent);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                Audio294938.getEventName();
                                Audio294938.this.getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;
                    case 12: {
                        // Download in background
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(sequence);
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                // A background download is queued on the connected cache service.
                                // When that service is not connected, it is sent as a DOWNLOAD
                                // Intent with AUTOPLAY false.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item1.uri);
                                } else {
                                    Intent intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Stop download
                        if (playlist != null) {
                            // Stopping a download needs the connected cache service. Without it,
                            // the selection falls through and is still reported as handled.
                            if (audioCacheService != null) {
                                AudioItem item1 = playlist.getItem(sequence);
                                if (item1 != null) {
                                    audioCacheService.cancelDownload(item1.uri);
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        // Delete file
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(sequence);
                            if (item1 != null) {
                                // Deletion uses the connected cache service when present and a
                                // DELETE Intent otherwise.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(item1.uri);
                                } else {
                                    Intent intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item1.uri);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    // Both groups play the chosen row through playTrackAt, which also binds the
                    // service when needed.
                    case 14:
                    case 15: {
                        // Play it
                        playTrackAt(sequence);
                        Audio294938.getEventName();
                        Audio294938.this.getActivityTitleForAnalytics();
                        return true;
                    }
                    case 16: {
                        // Pause it
                        if (audioService != null) {
                            // Pause and stop act only when the service is playing this list and
                            // the chosen row is its current track. Any other row falls through and
                            // is reported as handled with nothing sent.
                            if (playlist != null) {
                                boolean current = playlist.isSameAs(audioService.getPlaylist());
                                if (current && playlist.isCurrentIndex(sequence)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case 17: {
                        // Stop it
                        if (audioService != null) {
                            if (playlist != null) {
                                boolean current = playlist.isSameAs(audioService.getPlaylist());
                                if (current && playlist.isCurrentIndex(sequence)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case 18: {
                        // Reset progress
                        boolean refreshNeeded = false;
                        // Reset progress does nothing unless the player service is present. For
                        // the current track of the playing list, the service also seeks to 0. For
                        // any other row, only the cached progress is zeroed, and only when the
                        // cache service is connected. Either change redraws the list.
                        if (audioService != null) {
                            if (playlist != null) {
                                boolean current = playlist.isSameAs(audioService.getPlaylist());
                                if (current && playlist.isCurrentIndex(sequence)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUri(sequence), 0);
                                    }
                                    refreshNeeded = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(sequence), 0);
                                    refreshNeeded = true;
                                }
                                if (refreshNeeded) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            }
        }
        // The named groups and their fall-through paths end here, so those selections are consumed
        // even when a flag or a check blocked the action.
        return true;
    }

    /**
     * Runs in a fixed order. Controls are inflated and wired, the list view is set up, saved state
     * is restored and the launch Intent is read. The playlist is then built or requested. Theme
     * colors are applied last so they reach the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio294938_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The null checks make these fields lazy caches shared with updatePlayPauseButtons, which
        // fills the same fields.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appIconRes starts at -1 and is looked up once. It feeds StationNames.getName for the share
        // fallback text.
        if (appIconRes == -1) {
            appIconRes = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState stored under the same keys, so the two lists of keys
        // must stay in step. A restored pendingItem counts as pending track info, just like a
        // visible dialog.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown again at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // Extract the initial track to select
        Intent intent = getIntent();
        // The extra is read only on a fresh start, so recreation after a rotation does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is already loading or expanding, no new request starts,
        // because the answer will arrive as a broadcast. Only the expandable flag (on a fresh
        // start) and the spinner are restored here.
        if (!Audio294938_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294938_track_types,
                    R.array.Audio294938_track_files);
            // Expandable playlists are loaded from the saved JSON through the manager. The max age
            // is one day, or zero while track info is showing or pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                long timeToLive = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    timeToLive = 0L;
                }
                loadPlaylist(timeToLive);
            } else {
                // Otherwise the playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander es = new Playlist.PlaylistExpander(this);
                es.path = "Audio294938/playlist_718718_671848_294938";
                // fromResources returns the expander to build from, so its result replaces the
                // local variable before the mode fields are set.
                es = es.fromResources(this, R.array.Audio294938_track_files,
                        R.array.Audio294938_track_titles,
                        R.array.Audio294938_track_descriptions,
                        R.array.Audio294938_track_types);
                es.expandMode = Playlist.ExpandMode.AUTOMATIC;
                es.shuffleMode = getPlaylistMode();
                es.repeatMode = getRepeatMode();
                es.ownerClassName = getClass().getName();
                playlist = es.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294938_track_types,
                        R.array.Audio294938_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio294938_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its colors from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress dialog
     * shown while info is fetched. A created dialog is reused by later showDialog calls, so
     * content that changes per show is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears its state.
                        // removeDialog(3) discards the dialog so the next showDialog(3) builds a
                        // new one. Nothing is cleared when no task is stored.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareOptionEnabled) {
            // Share icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and it is stored for
        // updateRefreshProgress. A spinner requested earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch with interruption, then clears pendingItem and
        // audioService before the base class runs.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            // Refresh first saves the scroll position and current track, then asks the manager to
            // expand the playlist again.
            case R.id.refresh:
                if (true) {
                    savePreferences();
                    refreshPlaylist();
                    Audio294938.getEventName();
                    Audio294938.this.getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                if (true) {
                    String errorMessage = getString(R.string.no_current_track);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.share:
                if (true) {
                    // Share text prefers the service's now-playing text, skipping the no_track
                    // placeholder, and appends the playing item's uri after a space for remote
                    // items. Without a track in the service, it uses the local current item
                    // through buildNowPlayingText. An empty result falls back to the station name.
                    String textToShare = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            textToShare = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += audioItem.uri;
                        }
                    } else {
                        if (playlist != null) {
                            int trackIndex = playlist.getCurrentIndex();
                            if (trackIndex != -1) {
                                AudioItem audioItem = playlist.getCurrentItem();
                                textToShare = buildNowPlayingText(audioItem);
                            }
                        }
                    }
                    if (textToShare.length() == 0) {
                        textToShare = getString(R.string.listening_to,
                                StationNames.getName(this, appIconRes));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                    startActivity(intent);
                    handled = true;
                }
                break;
            // These two cases leave handled false, so after the mode changes the item also goes to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they are passed on unhandled.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (true) {
                    if (audioService != null) {
                        // Tell the AudioService to start the Stop command
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                }
                break;
        }
        // Unhandled items go to the base class, and its answer is returned.
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll position up to date for refreshList, which
        // scrolls back to it.
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Called before each show of a managed dialog. For id 2 it copies the trackInfo fields into
     * the views; for id 3 it starts the right fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (textView != null) {
                            // A null or empty title shows the track_has_no_title text instead.
                            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        {
                            // Each of the following blocks shows its heading, divider line and
                            // text only when its field is non-empty, and hides all three
                            // otherwise. Missing artist, album, year, stream or description data
                            // therefore leaves no empty section.
                            View artistHeadingView = trackInfoView
                                    .findViewById(R.id.artist_heading);
                            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                            final TextView artistTextView = (TextView) trackInfoView
                                    .findViewById(R.id.artist_text);
                            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                                if (artistHeadingView != null) {
                                    artistHeadingView.setVisibility(View.VISIBLE);
                                }
                                if (artistLineView != null) {
                                    artistLineView.setVisibility(View.VISIBLE);
                                }
                                if (artistTextView != null) {
                                    artistTextView.setText(trackInfoArtist);
                                    artistTextView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (artistHeadingView != null) {
                                    artistHeadingView.setVisibility(View.GONE);
                                }
                                if (artistLineView != null) {
                                    artistLineView.setVisibility(View.GONE);
                                }
                                if (artistTextView != null) {
                                    artistTextView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                            View albumLineView = trackInfoView.findViewById(R.id.album_line);
                            TextView albumTextView = (TextView) trackInfoView
                                    .findViewById(R.id.album_text);
                            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                                if (albumHeadingView != null) {
                                    albumHeadingView.setVisibility(View.VISIBLE);
                                }
                                if (albumLineView != null) {
                                    albumLineView.setVisibility(View.VISIBLE);
                                }
                                if (albumTextView != null) {
                                    albumTextView.setText(trackInfoAlbum);
                                    albumTextView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (albumHeadingView != null) {
                                    albumHeadingView.setVisibility(View.GONE);
                                }
                                if (albumLineView != null) {
                                    albumLineView.setVisibility(View.GONE);
                                }
                                if (albumTextView != null) {
                                    albumTextView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                            View yearLineView = trackInfoView.findViewById(R.id.year_line);
                            TextView yearTextView = (TextView) trackInfoView
                                    .findViewById(R.id.year_text);
                            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                                if (yearHeadingView != null) {
                                    yearHeadingView.setVisibility(View.VISIBLE);
                                }
                                if (yearLineView != null) {
                                    yearLineView.setVisibility(View.VISIBLE);
                                }
                                if (yearTextView != null) {
                                    yearTextView.setText(trackInfoYear);
                                    yearTextView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (yearHeadingView != null) {
                                    yearHeadingView.setVisibility(View.GONE);
                                }
                                if (yearLineView != null) {
                                    yearLineView.setVisibility(View.GONE);
                                }
                                if (yearTextView != null) {
                                    yearTextView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            View shoutcastHeadingView = trackInfoView
                                    .findViewById(R.id.shoutcast_heading);
                            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                            TextView shoutcastTextView = (TextView) trackInfoView
                                    .findViewById(R.id.shoutcast_text);
                            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                                if (shoutcastHeadingView != null) {
                                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                                }
                                if (shoutcastLineView != null) {
                                    shoutcastLineView.setVisibility(View.VISIBLE);
                                }
                                if (shoutcastTextView != null) {
                                    shoutcastTextView.setText(trackInfoShoutcast);
                                    shoutcastTextView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (shoutcastHeadingView != null) {
                                    shoutcastHeadingView.setVisibility(View.GONE);
                                }
                                if (shoutcastLineView != null) {
                                    shoutcastLineView.setVisibility(View.GONE);
                                }
                                if (shoutcastTextView != null) {
                                    shoutcastTextView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            View descriptionHeadingView = trackInfoView
                                    .findViewById(R.id.description_heading);
                            View descriptionLineView = trackInfoView
                                    .findViewById(R.id.description_line);
                            TextView descriptionTextView = (TextView) trackInfoView
                                    .findViewById(R.id.description_text);
                            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                                if (descriptionHeadingView != null) {
                                    descriptionHeadingView.setVisibility(View.VISIBLE);
                                }
                                if (descriptionLineView != null) {
                                    descriptionLineView.setVisibility(View.VISIBLE);
                                }
                                if (descriptionTextView != null) {
                                    descriptionTextView.setText(trackInfoDescription);
                                    descriptionTextView.setVisibility(View.VISIBLE);
                                    final ScrollView scrollView = (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // The scroll is posted so it runs after the ScrollView has
                                        // laid out the new text; scrolling at once could not reach
                                        // positions beyond the old content height.
                                        scrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (descriptionHeadingView != null) {
                                    descriptionHeadingView.setVisibility(View.GONE);
                                }
                                if (descriptionLineView != null) {
                                    descriptionLineView.setVisibility(View.GONE);
                                }
                                if (descriptionTextView != null) {
                                    descriptionTextView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;
            case 3: {
                if (pendingItem != null) {
                    // Live streams fetch stream info unless their uri equals lastBadHtml; in that
                    // case the dialog is filled at once with empty info. Other items read their
                    // tags either from an asset file or from the stream uri.
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            AudioItem item = pendingItem;
                            MetadataFetchTask.ItemCallback callback = new Audio294938ShoutcastInfoListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem finalItem = pendingItem;
                        AudioItem item = pendingItem;
                        TrackInfoListener callback = new Audio294938TrackInfoReceivedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            metadataTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                // Assets sit under the playlist's folder when it has one. For
                                // folder "music" and uri "a.mp3", the opened path is
                                // "music/a.mp3".
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                // On failure the pending state is cleared and the item's info,
                                // without tags, is posted through the handler.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio294938TrackInfoFailedRunnable(this, finalItem));
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the missing-info runnable is posted to the UI thread.
                    if (handler != null) {
                        handler.post(new Audio294938TrackInfoMissingRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; the repeat lookup defaults to the
     * off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = null;
                ShuffleMode mode = getPlaylistMode();
                shuffleItem = shuffleMenu
                        .findItem(
                                (mode == ShuffleMode.SEQUENTIAL) ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on
                        );
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatItem = null;
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                }
                repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm. The sound is set only when the
        // first result is granted, so an empty result array from a cancelled prompt sets nothing.
        // The pending state is cleared after every code, including codes passed to the base class.
        switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case PERMISSION_NOTIFICATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. An EXPANDED manager status triggers a
        // fresh expansion, SAVED reloads the file with a one-day max age, and any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio294938_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long oneDayInMillisecs = (long) 86400000;
                loadPlaylist(oneDayInMillisecs);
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
        // Marks that a configuration change is retaining the instance; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Mirrors the keys read in onCreate, so any key added here needs a matching read there.
        // The dialog scroll position is captured from the live view only while the dialog shows;
        // otherwise the last stored value is written.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", pendingPermissionType);
        savedInstanceState.putInt("PendingTrackIndex", pendingPermissionTrack);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses a START action Intent with player type 0 and BIND_AUTO_CREATE, so the
        // service is created if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws at once from whatever service reference is held; the connection callback redraws
        // when binding completes.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio294938_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding on either flag also releases a bind that has not connected yet. Both flags are
        // reset so onStart binds again.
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Dropping the cached title view makes the next refreshPlayerUi take the service's
        // now-playing text. Dropping the seek bar makes position updates skip it until
        // refreshPlayerUi finds it again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int swatchTextColor) {
        // A status bar color of -1 leaves the control bar background unchanged; the tints are
        // refreshed with the swatch text color either way.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            Audio294938.getEventName();
            Audio294938.this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(final android.view.ContextMenu menu,
                                        final int position) {
        // Entries are added only for a valid index. The info entry also needs a non-null item, and
        // the ringtone entry needs telephony hardware.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "listening to" text: the title, then the non-empty values among artist, album and
        // year in parentheses joined with ", ", then the uri for remote items. For title "Song",
        // artist "A", no album and year "1999", the inner text is "Song (A, 1999)". Without a
        // title, a non-empty uri is used alone. With neither, the result is an empty string, which
        // callers replace.
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                result = item.title;
                String[] artists = new String[4];
                artists[0] = item.artist;
                artists[1] = item.album;
                artists[2] = item.year;
                int actualArtists = 0;
                // The loop only counts non-empty fields, to decide whether the parentheses are
                // added at all.
                for (int totalArtists = artists.length, ix = 0; ix < totalArtists; ++ix) {
                    String artist = artists[ix];
                    if (artist != null && artist.length() > 0) {
                        ++actualArtists;
                    }
                }
                if (actualArtists > 0) {
                    result += " (";
                    if (item.artist != null && item.artist.length() > 0) {
                        result += item.artist;
                        if (item.album != null && item.album.length() > 0) {
                            result += ", " + item.album;
                            if (item.year != null && item.year.length() > 0) {
                                result += ", " + item.year;
                            }
                        } else if (item.year != null && item.year.length() > 0) {
                            result += ", " + item.year;
                        }
                    } else if (item.album != null && item.album.length() > 0) {
                        result += item.album;
                        if (item.year != null && item.year.length() > 0) {
                            result += ", " + item.year;
                        }
                    } else if (item.year != null && item.year.length() > 0) {
                        result += item.year;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    private void setAsSound(final int index, int soundType) {
        final AudioItem selectedItem;
        Intent intent;
        // The label is computed first, so a sound type other than the three RingtoneManager types
        // throws before any check runs.
        String typeName = getSoundTypeLabel(soundType);
        String state = Environment.getExternalStorageState();
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones only. Each failure shows its own toast. The work
        // itself goes to SetRingtoneService with the item, the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String info = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasTelephony();
                        if (!hasPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
                            String info = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, info, Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    String info = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, info, Toast.LENGTH_LONG).show();
                }
            } else {
                String info = getString(R.string.error_no_playlist);
                Toast.makeText(this, info, Toast.LENGTH_LONG).show();
            }
        } else {
            String info = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, info, Toast.LENGTH_LONG).show();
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

    private void playTrackAt(int index) {
        // The playlist's current index is set first, then the item is taken from the adapter at
        // the same index. If there is no item or no service, nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newItem = null;
        if (adapter != null) {
            newItem = (AudioItem) adapter.getItem(index);
        }
        if (newItem != null && audioService != null) {
            // The title view is dropped so the next refresh takes the new now-playing text. When
            // the service is not bound, the play Intent also serves as the bind Intent; otherwise
            // the player is redrawn at once.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio294938.this,
                    audioService.getClass());
            intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private String getSoundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    private void setTrackAsSoundWithPermission(int permissionType, int trackIndex) {
        // Second step of the sound flow, for storage access. The request is stored first so
        // onRequestPermissionsResult can finish it. Without the permission, the prompt appears
        // either after a rationale dialog or directly, with permissionType as the request code.
        // With the permission, the sound is set now and the pending state is cleared.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button requests the permission; cancel and any other button
                        // drop the pending request. The positive branch reads
                        // pendingPermissionType, which still holds this call's type.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio294938.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                String userReason = getString(R.string.file_save_permission_request);
                showConfirmDialog(userReason, ocl, ocl2);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            switch (permissionType) {
                case PERMISSION_RINGTONE_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        // First step of the sound flow. OK in the confirmation dialog opens the system screen for
        // modifying system settings for this package, and onActivityResult then checks access and
        // continues. Cancel, any other button and dismissal drop the request.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                        Audio294938.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                }
            }
        };
        DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        String userReason = getString(R.string.write_settings_permission_request);
        showConfirmDialog(userReason, ocl, ocl2);
    }

    private boolean canWriteSettings() {
        // Below API level M, writing system settings needs no runtime grant, so access is reported
        // as available.
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        boolean hasTelephonyHardware = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephonyHardware = true;
        }
        return hasTelephonyHardware;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // May be called from a fetch callback, so it clears the fetch state at once and posts the
        // dialog work to the UI thread. There the progress dialog is removed, the trackInfo fields
        // are set and dialog 2 is shown.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With stream info, the title gains the current song after a blank line. The
                    // stream text lists, on separate lines, the status (online when status is
                    // non-zero), current and unique listeners, peak listeners, maximum listeners
                    // and bitrate. In both cases artist, album and year are blanked and the
                    // description comes from the item.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + nl + nl + info
                                .getSongTitle()) : item.title;
                        trackInfoShoutcast = getString(
                                (info.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio294938.this.showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String userReason,
                                   DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener ocl2) {
        AlertDialog.Builder db = new AlertDialog.Builder(this)
                .setMessage(userReason)
                .setPositiveButton(android.R.string.ok, ocl)
                .setNegativeButton(android.R.string.cancel, ocl)
                .setOnCancelListener(ocl2);
        db.create().show();
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        // SEQUENTIAL sets the plain shuffle icon with the inactive tint; SHUFFLE keeps the current
        // icon and uses the active tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        // The local list is reshuffled each time SHUFFLE is chosen. The service's list is shuffled
        // too, unless hasSameOrder says it already matches the local order; with no local list it
        // is always shuffled. The mode is then stored with commit, which writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist)
                    : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        // ONE_TRACK gets its own icon. ONE_TRACK and ALL_TRACKS end with the active tint, and OFF
        // with the inactive one.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        int color = inactiveColor;
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // The mode is applied to the service and the local list, the indicator is redrawn and the
        // choice is stored under REPEAT_MODE. Menu choices pass a null message and show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private ShuffleMode getPlaylistMode() {
        // The stored preference wins and defaults to SEQUENTIAL, so the fallbacks to the playlist,
        // the service and SEQUENTIAL apply only when no preferences object is returned. A stored
        // string that is not a ShuffleMode name makes valueOf throw IllegalArgumentException.
        final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultVal = ShuffleMode.SEQUENTIAL.name();
            result = ShuffleMode.valueOf(prefs
                    .getString(PREF_KEY_PLAYLIST_MODE, defaultVal));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private RepeatMode getRepeatMode() {
        // Same order as getPlaylistMode, with OFF as both the stored default and the final
        // fallback.
        final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultVal = RepeatMode.OFF.name();
            result = RepeatMode.valueOf(prefs
                    .getString(PREF_KEY_REPEAT_MODE, defaultVal));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (trackToast == null) {
                trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (trackToast != null) {
                trackToast.setText(message);
                trackToast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static setLoadedPlaylist; the SAVE Intent
        // only names the file Audio294938_playlist.json.
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294938.PlaylistManager.action.SAVE", null,
                this, Audio294938_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
                "Audio294938_playlist.json");
        Audio294938_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylist() {
        // Expansion starts from an empty expander carrying the path and the stored modes, handed
        // to the manager through setLoadedPlaylist. The Intent passes the four resource array ids,
        // the file name and a request to save after expanding. The result arrives as a
        // PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294938.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio294938_PlaylistManager.class);
        Playlist.PlaylistExpander es = new Playlist.PlaylistExpander(this);
        es.path = "Audio294938/playlist_718718_671848_294938";
        es.expandMode = Playlist.ExpandMode.AUTOMATIC;
        es.shuffleMode = getPlaylistMode();
        es.repeatMode = getRepeatMode();
        es.ownerClassName = getClass().getName();
        Audio294938_PlaylistManager.setLoadedPlaylist(es.build());
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio294938_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio294938_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294938_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294938_track_types);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294938_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    private void savePreferences() {
        // Writes to the activity's own preferences, separate from the getPrefs file that holds the
        // modes. When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1,
        // which is stored as 0.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences dictionary = getPreferences(Context.MODE_PRIVATE);
            if (dictionary != null) {
                SharedPreferences.Editor ed = dictionary.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so saved state and later
        // comparisons still see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void applyThemeColors(int swatchTextColor) {
        // A swatch color of -1 takes the active color from the toolbar theme's primary color; any
        // other value is used directly. The inactive color starts equal to it and is replaced by
        // the theme's secondary color when a toolbar theme exists. Transport controls and time
        // texts get the active color, and shuffle and repeat get the inactive one until their
        // indicator methods run.
        if (swatchTextColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            activeColor = swatchTextColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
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

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only while this activity's list is
        // playing, play in every other case, including playback of another list.
        boolean playingThisPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCacheFilePresent(String fileName) {
        // True only with a connected cache service, a non-empty file name and an existing file at
        // the service's cache path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void resetBlink() {
        // Stops the blinking and forces the time text visible, but only once the time view has
        // been found.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateRefreshProgress() {
        // If the refresh item does not exist yet, the request is remembered in progressWhenReady
        // so onCreateOptionsMenu starts the spinner later.
        boolean startLater = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startLater = true;
        }
        progressWhenReady = startLater;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean hasNewHtml(String badUrl) {
        // False for a null uri; otherwise true unless the uri equals lastBadHtml.
        return (badUrl != null) && !badUrl.equals(lastBadHtml);
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call. When the service plays this list, the bar
        // gets the duration as its max, the position, total time and possibly the title, the
        // poller starts while playing, and a seek listener is set. Otherwise the player shows the
        // idle state: zeros, the no_track title and a redrawn list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached,
                    // nothing has been shown yet, or the no_track placeholder is showing, so a
                    // restored or broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentText = TimeFormatter.format(position);
                        setCurrentTimeText(currentText);
                    } else {
                        seekBar.setProgress(0);
                        String currentText = "0:00";
                        setCurrentTimeText(currentText);
                    }
                    int max = audioService.getDuration();
                    String maxText = "0:00";
                    if (max != -1) {
                        maxText = TimeFormatter.format(max);
                    }
                    setTotalTimeText(maxText);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only during this list's playback; the time
                        // text follows the thumb either way while the service is present.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String currentText = TimeFormatter
                                        .format(progress);
                                setCurrentTimeText(currentText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // All instances share one named preferences file for the shuffle and repeat modes.
        SharedPreferences prefs = getSharedPreferences("com.solnorel.kicau25.id.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    // Hands a loaded playlist to the service, keeping the service's current track where it matches
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service's list differs from the local list and is not the same list as the loaded
        // one, the method returns without handing anything over. Otherwise the loaded list's
        // current index is aligned with the service's current item, the loaded list takes the
        // service's playback state, and it replaces the service's list with the resume position
        // zeroed. A service without a list simply receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Example: if the service list's current index 2 holds its current item, index
                    // 2 is used in the loaded list too. If it does not, the item is searched in
                    // the loaded list, by item and then by uri; if found at 5, index 5 becomes
                    // current. When both searches return -1, isValidIndex fails and the loaded
                    // index stays untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist
                                        .indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers. playingThisPlaylist is computed before the field
         * is replaced; it is true when the service has no list or holds one that is the same as
         * the old local list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio294938_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored modes, is synced with the service, shown
                    // and saved back through savePlaylist. If the service was on this list, it
                    // receives the new object. The player is then redrawn, and a paused service
                    // restarts the blinker.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion.
                refreshPlaylist();
            } else if ("com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expansion is handled like a load but is not saved here, because
                // refreshPlaylist asked the manager to save after expanding; it always ends the
                // refresh spinner.
                boolean playingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio294938_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solnorel.kicau25.id.Audio294938.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING stops the
                // spinner; load and save errors do nothing here.
                String errorStatus = intent
                        .getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service is not playing this activity's list, so
         * playback of another list never changes this screen. State changes update the buttons,
         * blinking and time text and redraw the list. Position, now-playing text and error
         * broadcasts update the seek bar and the title.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent
                        .getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                final PlaybackState state = PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // A stop resets the bar and the time, shows the play button, and blanks the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentText = TimeFormatter.format(position);
                    setCurrentTimeText(currentText);
                }
            } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new text is
                // replaced by an empty title unless no_track is currently showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void loadPlaylist(long staleOk) {
        // staleOk is passed to the manager as MAX_AGE_MILLISECS; callers pass one day or zero. The
        // answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294938.PlaylistManager.action.LOAD", null,
                this, Audio294938_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
                "Audio294938_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", staleOk);
        startService(intent);
    }

    private void refreshList() {
        // The adapter is created on the first call and reused afterwards, and the list scrolls to
        // the position savePreferences stored. A pending auto-play runs here when the service is
        // already present, under the same stopped or paused-elsewhere rule as onServiceConnected.
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio294938);
                recyclerView.setAdapter(adapter);
            } else {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
            SharedPreferences dictionary = getPreferences(Context.MODE_PRIVATE);
            if (dictionary != null) {
                int keyIndex = dictionary.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(keyIndex);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    final boolean playingThisPlaylist = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    final boolean playingThisPlaylist = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with what the player is doing. It returns whether any record changed, and
     * onPostExecute redraws the list only in that case and only if the task was not cancelled. It
     * reaches the playlist and services through its activity field, and the loops stop early once
     * the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio294938 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentMatches = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentMatches ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int sz = activity.playlist.size();
                    for (int position = 0; position < sz && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean currentItemSame = item.isSameAs(currentItem);
                            // For a tracked uri, a record flagged as cached loses the flag when
                            // caching is off or its file is gone. A DOWNLOADED record without the
                            // flag gains it if the file exists, or drops back to NONE. QUEUED
                            // records are queued again when auto download is on and the item is
                            // downloadable and not live. PLAYING or STREAMING records of any item
                            // other than the current one become STOPPED.
                            if (activity.audioCacheService.isTracked(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(audioUri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService
                                                .setItemFlag(audioUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                audioUri, CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                if (autoQueue && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING
                                        || cacheState == CacheState.STREAMING) {
                                    if (!currentMatches || !currentItemSame) {
                                        activity.audioCacheService.setItemState(
                                                audioUri, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item of this list is marked STREAMING or PLAYING while
                            // playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped player leaves its record alone.
                            if (currentMatches && currentItemSame) {
                                CacheState updateState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        updateState = CacheState.STREAMING;
                                    } else {
                                        updateState = CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemState(
                                            audioUri, updateState);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    updateState = CacheState.PAUSED;
                                    activity.audioCacheService.setItemState(
                                            audioUri, updateState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the cached-flag and DOWNLOADED checks run and
                    // playback states are not touched.
                    int sz = activity.playlist.size();
                    for (int position = 0; position < sz && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.isTracked(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(audioUri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService
                                                .setItemFlag(audioUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                audioUri, CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }
            // The changed flag is boxed because this raw AsyncTask returns Object.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or a pass with no changes leaves the list as it is drawn.
            boolean isChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
