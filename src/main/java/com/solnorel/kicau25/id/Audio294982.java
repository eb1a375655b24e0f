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
 * The screen that shows a list of audio files to choose from. A track can be played
 * by clicking on it in the list, or it may be set as a device sound.
 */
public class Audio294982 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean allowActions = true;

    /**
     * Static, so one instance serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentReachability parentReachability = new ParentReachability();

    /**
     * the station whose name is used when sharing with nothing selected
     */
    int stationId = -1;

    /**
     * the type of sound this activity is currently trying to set
     * (requires WRITE_SETTINGS/WRITE_EXTERNAL_STORAGE permissions)
     */
    private int soundType = -1;

    /**
     * the index of the track to be set as some sound type
     * (requires WRITE_SETTINGS/WRITE_EXTERNAL_STORAGE permissions)
     */
    private int soundIndex = -1;

    /**
     * Replaced in every onStart with the value from PodcastPreferences, so STREAM holds only until
     * the activity first starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The service that plays the music.
     */
    private AudioService audioService;

    /**
     * the audio cache service
     */
    private AudioCacheService cacheService;

    /**
     * the theme color, used for the background of the control bar
     */
    private int themeColor;

    /**
     * Playlist data containing the audio list.
     */
    private Playlist currentPlaylist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection cacheConnection;

    /**
     * Broadcast receiver for messages from AudioService
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Broadcast receiver for messages from SetRingtoneService
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Broadcast receiver for messages from PlaylistManager service
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * manages all audio broadcast receivers
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * async task that updates the playlist/cache states
     */
    private CacheUpdateTask cacheTask;

    /**
     * the view with track info
     */
    private View trackInfoView;

    /** the scroll position of the track info's ScrollView */
    int trackInfoScrollY;

    /** the info to display in the track info dialog */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;

    /**
     * the item for which we're getting track info
     */
    AudioItem trackInfoItem;

    /**
     * the task to retrieve track info data or metadata
     */
    TrackInfoTask trackInfoTask;

    /**
     * the last HTML that failed to yield any metadata
     */
    volatile String lastBadHtml;

    /**
     * whether the playlist is retrieved through PlaylistManager
     */
    private boolean expandable;

    /**
     * If set, the first track is played once the playlist and the service are ready.
     */
    private boolean needsAutoPlay;

    /**
     * Whether the activity is being recreated for a configuration change.
     */
    private boolean retainingConfig;

    /**
     * the status text displayed in the track title view
     */
    private String statusText;

    /**
     * The RecyclerView which displays the list of audio items.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePosition reads the first fully visible row from it, and refreshList
     * scrolls it back to the stored "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    /** the action bar refresh item */
    private MenuItem refreshItem;

    /**
     * set when the refresh indicator must be started once the refresh item exists
     */
    private boolean refreshing;

    /**
     * If set then the options menu must contain the Refresh item
     */
    private boolean needRefresh;

    /**
     * whether we're showing the track info dialog
     */
    boolean showingTrackInfo;

    /**
     * The ImageButton View which shows the play button (displayed when audio isn't playing)
     */
    private ImageButton playButton;

    /**
     * The ImageButton View which shows the pause button (displayed when audio is playing)
     */
    private ImageButton pauseButton;

    /**
     * Current playback position
     */
    private SeekBar seekBar;

    /**
     * Displays the current time
     */
    private TextView currentTimeView;

    /**
     * Displays the duration of the currently playing audio item
     */
    private TextView totalTimeView;

    /**
     * Displays the track title that's currently playing
     */
    private TextView titleView;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Both colours start out equal and are replaced by applyThemeColors. The active colour tints
     * the play, pause, previous and next buttons and the texts, and the inactive colour tints a
     * shuffle or repeat indicator whose mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * <i>true</i> if the Audio Service is connected and bound to this activity, <i>false</i> otherwise
     */
    private boolean serviceBound = false;

    /**
     * <i>true</i> if we're waiting for the service connection to be established, <i>false</i> otherwise
     */
    private boolean bindPending = false;

    /**
     * Whether the cache service is connected and bound to this activity.
     */
    private boolean cacheBound;

    /**
     * whether the ringtone/notification sound/alarm sound items are offered
     */
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags controls both whether onCreateContextMenu adds the entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * whether to allow sharing track information
     */
    private boolean shareEnabled = true;

    /**
     * whether to show the share button
     */
    private boolean showShare = true;

    /**
     * <i>true</i> if the blinking current time is visible, <i>false</i> otherwise
     */
    private boolean blinkVisible = false;

    /**
     * Created with no Looper argument during field initialisation on the main thread, so
     * everything posted to it, including callbacks from the track info tasks, runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * If set, after binding the service plays this track number.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService. On connect it reads the service from the binder, redraws
     * the control bar and reconciles this screen's playlist with the one the service holds, then
     * applies any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so isPlaylistActive here compares
            // currentPlaylist with whatever the service held before this screen connected.
            refreshPlayer();

            // if the playback is paused, the current time must blink
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (currentPlaylist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service playlist takes the else branch, which hands the service
                // this screen's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        // The activity adopts the service's own instance, so from here on both
                        // sides share one Playlist object, and the adapter is repointed at it so
                        // the list reflects the service's current index and state.
                        currentPlaylist = servicePlaylist;
                        // Resume position 0 and autoplay off are set wherever this activity hands
                        // a playlist to the service, so connecting never leaves an earlier resume
                        // request in place.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // service doesn't know about the current playlist yet
                    audioService.setPlaylist(currentPlaylist);
                    // Same reset as in the branch above, applied after the service receives this
                    // screen's playlist.
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The track from the launch intent is played only if the service is stopped, or
                // paused while not on this playlist. Either way the request is cleared, so it
                // fires at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistActive()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // The shuffle and repeat icons are redrawn from the stored preferences after every
            // connect.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect it calls changeFile and then
     * loadForMerge, in that order, with the two cache file names.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // load cached items
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadForMerge("Audio294982_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Blinks the current time view while the audio is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time view according to blinkVisible and then flips the
            // flag. Starting from false, the first tick hides the view and the second shows it
            // again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // toggle flag so it will alternate
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while audio plays. It posts itself again only while
     * isPlaying is true, so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position; the time label then
                    // reads 0:00 instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // refreshPlayer starts this loop; checking isPlaying here keeps the loop from
                    // running on when nothing plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing shown, the share item is forced into the action bar with its icon;
        // otherwise it is removed from the menu altogether.
        if (showShare) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // remove the share option
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so startRefreshing and stopRefreshing can expand or collapse its
        // action view. A refresh requested before the menu existed is started here.
        if (needRefresh) {
            // cache the refresh item
            refreshItem = menu.findItem(R.id.refresh);

            // start if necessary
            if (refreshing) {
                startRefreshing();
            }
        }
        else {
            // not needed, remove it
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument onCreateOptionsMenu with the inflater and the
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item always answers with a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is stored before expanding, so refreshList can scroll back to
                // it once the PLAYLIST_EXPANDED broadcast delivers the new list.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists; otherwise the item
            // falls through to the superclass.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's now-playing text when the service has a track.
            // If not, it comes from the playlist's selected item, and as a last resort from the
            // station name.
            case R.id.share: {
                String nowListening = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared, because it names no real track.
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowListening = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    // For a remote item the URI is appended after one space, so the text becomes
                    // the listening_to sentence followed by the stream address.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowListening.length() > 0) {
                            nowListening += " ";
                        }

                        nowListening += audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowListening = describeNowPlaying(currentPlaylist.getCurrentItem());
                }

                // Also reached when the service has a track whose title is empty or the
                // placeholder and whose item is not remote.
                if (nowListening.length() == 0) {
                    // nothing is selected, playing, or paused
                    nowListening = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowListening);

                startActivity(intent);
                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so after the mode changes the item is
            // still passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a started intent with its stop action, not as a
                    // direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * When preparing the options menu, mark the active shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                // The stored shuffle setting, not the playlist's own field, decides which radio
                // item is checked.
                final MenuItem modeItem = subMenu.findItem(
                        getShuffleSetting() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatSetting();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the Off item.
                int menuId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem modeItem = subMenu.findItem(menuId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Click events on the control bar buttons are processed here.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                // Pressing play first hands the service this screen's playlist, so the service
                // always plays from the list shown here. The track is the playlist's current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    // connect the service to the current playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;

                    final Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playerIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

                    startService(playerIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, it moves to the previous track itself.
                // Otherwise only the local selection moves and the list is redrawn, with no
                // playback started.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as for previous: the service advances when it is on this playlist,
                // and otherwise the local playlist advances with reason MANUAL.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // get the next shuffle mode and set it
                if (getShuffleSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Two-state toggle: sequential becomes shuffle, and any other mode becomes
                    // sequential, each with its own toast.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // get the next repeat mode and set it
                switch (getRepeatSetting()) {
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
     * Performs an action on the selected context menu item.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index given to menu.add in onCreateContextMenu, and the group
        // id selects the action.
        final int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // Stores the item and shows dialog 3, the progress dialog; onPrepareDialog then starts the
        // task that fetches the track's tags or stream metadata.
        if (groupId == 6) {
            // track info
            if (currentPlaylist != null) {
                final AudioItem audioItem = currentPlaylist.getItem(id);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            // Ringtone, notification and alarm requests share one path. Without permission to
            // write system settings the user is asked for that first; otherwise the flow goes
            // straight to the storage permission. The group number 1, 2 or 3 later serves as the
            // permission request code.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, id);
                    }
                    else {
                        requestWriteSettings(1, id);
                    }
                }
                // The selection counts as handled even when the feature is off, so a disabled
                // entry does nothing.
                return true;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, id);
                    }
                    else {
                        requestWriteSettings(2, id);
                    }
                }
                return true;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, id);
                    }
                    else {
                        requestWriteSettings(3, id);
                    }
                }
                return true;

            // Shares the long-pressed item rather than the playing one, falling back to the
            // station name when describeNowPlaying returns empty text.
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(id);

                        if (audioItem != null) {
                            String nowListening = describeNowPlaying(audioItem);

                            if (nowListening.length() == 0) {
                                nowListening = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Only downloadable items that are not live streams qualify. The play request is built
            // in advance and given to the cache service as a PendingIntent, so playback can begin
            // from that intent rather than from this screen.
            case 11: // download and play
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // With flags 0, getService returns an existing PendingIntent whose request
                        // code and intent match, and extras are not part of that match. A reused
                        // code could therefore deliver an earlier TRACK_INDEX or TITLE.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = currentPlaylist;
                        final String title = audioItem.title;

                        // The play intent names AudioService and the PLAY action directly, because
                        // it may be sent when this activity no longer holds the service.
                        final Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", playlist.id);
                        }

                        // The play intent carries the playlist id, the playlist manager's action
                        // prefix and a PendingIntent that loads Audio294982_playlist.json, so the
                        // play request can refer to this playlist and its file.
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio294982_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio294982_PlaylistManager.createLoadIntent(this,
                                "Audio294982_playlist.json");
                        // The load PendingIntent takes its own IdGenerator code, which keeps it
                        // distinct from the play PendingIntent created next.
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // If no PendingIntent is available, a toast appears and no download
                        // starts.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service gets a direct call. Without one, a DOWNLOAD intent
                        // carrying the URI, the autoplay flag and the PendingIntent starts the
                        // service, using the application context.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            // download the specified URI, cache it, and autoplay it
                            final Intent downloadIntent = new Intent(
                                    "com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);

                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // Same item checks as download-and-play, but the item is only queued; without a bound
            // cache service a DOWNLOAD intent with autoplay off is started instead.
            case 12: // queue this item for download
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        // download the specified URI, cache it, no autoplay
                        final Intent downloadIntent = new Intent(
                                "com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling works only through a bound cache service; there is no intent fallback
            // here.
            case 13: // cancel a pending download of this item
                if (currentPlaylist != null && cacheService != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15: // play the item
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the track the service is currently on within this same
            // playlist. Any other selection is accepted but does nothing.
            case 16: // pause
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17: // stop
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // For the track the service is on, the service seeks to 0 and the stored progress is
            // reset too. For any other track only the stored progress in the cache service is
            // reset. The list is redrawn only when something changed.
            case 18: // rewind the item
                if (audioService != null && currentPlaylist != null) {
                    boolean needsRefresh = false;

                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getUri(id), 0);
                        }

                        needsRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.getUri(id), 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // A bound cache service deletes the cached copy directly; otherwise a DELETE intent
            // with the item's URI does it.
            case 19: // delete the cached copy of this item
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }

                        final Intent cacheIntent = new Intent(
                                "com.solnorel.kicau25.id.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);

                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Dialog 2 shows the collected track info. trackInfoView is kept so onPrepareDialog
            // can fill it and onSaveInstanceState can read its scroll position, and both OK and
            // cancel clear showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Dialog 3 is the indeterminate wait shown while track info loads. Cancelling it stops
            // the task and removes the dialog so the next request builds a fresh one, though only
            // while a task is set.
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are read back in onCreate under the same names, "LastBad7Html" included, so a
        // rename must change both places.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is showing; otherwise onCreate
        // restores the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // save if we're showing the progress indicator
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);

        // save the status text
        outState.putString("StatusText", statusText);
        // The pending sound request survives recreation, because the settings screen or permission
        // prompt may return to a new instance of this activity.
        outState.putInt("PendingRequestType", soundType);
        outState.putInt("PendingTrackIndex", soundIndex);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // The task is cancelled with interruption allowed and dropped, and the service
            // reference is cleared before the superclass tears down.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service if needed and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start, so a change made on another screen takes
        // effect when this one returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending keeps a second bind from being issued while onServiceConnected has not
        // arrived yet. onStop clears it when it unbinds.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type go along in the bind intent.
            final Intent bindIntent = new Intent("com.solnorel.kicau25.id.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register audio broadcast receivers
        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Draws the control bar from whatever is known now; a later onServiceConnected draws it
        // again once the service is bound.
        refreshPlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving on every stop, unless the
        // manager is already saving or expanding.
        if (expandable && !Audio294982_PlaylistManager.isSavingOrExpanding(this)) {
            sendPlaylistToManager();
        }

        // A running cache update is cancelled so its background loop stops reading this activity's
        // fields.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is only unbound when it was bound or a bind is pending, because
        // unbindService throws for an unknown connection.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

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
        if (blinker != null) {
            blinker.stop();
        }

        // clear cached views
        titleView = null;
        // With both views dropped, setTrackTitle and refreshPlayer look them up again the next
        // time they run.
        seekBar = null;

        // Clears the refresh flag and collapses the refresh item; a reload in onRestart may start
        // it again.
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system retains state for a configuration change; onPause sets it back to
        // false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, player state and current track are saved on every pause, so
        // refreshList can restore the scroll position later.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // returning from the write settings screen: continue setting the sound if allowed now
        if (requestCode == 50) {
            // Request code 50 comes from requestWriteSettings. If writing is now allowed, the
            // stored request moves on to the storage permission step; otherwise it is dropped.
            if (canWriteSettings()) {
                if (soundType != -1 && soundIndex != -1) {
                    requestSoundPermission(soundType, soundIndex);
                }
            }
            else {
                soundType = -1;
                soundIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // The request codes are the sound types 1, 2 and 3 used in requestSoundPermission. An
        // empty grantResults array, as after an interrupted prompt, counts as a refusal.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(soundIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(soundIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(soundIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including request codes passed on to
        // the superclass.
        soundType = -1;
        soundIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294982_activity_title);
    }

    private static String getEventName() {
        // Always returns "audio_event", since "Audio" lowercases to "audio".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives broadcast messages from AudioService that affect the user interface
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is bound and playing from this playlist,
            // so playback of another playlist does not change this control bar.
            if (!isPlaylistActive()) {
                // don't process audio callbacks
                return;
            }

            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws on null or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new track's title and the pause button, stops blinking
                    // and resets the position to 0:00 before any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        stopBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // After a stop a real title is blanked; the no_track placeholder is left in
                    // place.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlayer reads the new duration and position and restarts the
                    // once-a-second poll.
                    case Playing:
                        refreshPlayer();
                        updatePlayControls(true);
                        stopBlinker();
                        break;

                    // Paused shows the play button and makes the current time blink until another
                    // state stops it.
                    case Paused:
                        updatePlayControls(false);
                        startBlinker();
                        break;

                    default:
                        break;
                }

                // force repainting of the list view
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The seek position extra defaults to 0 when absent.
            if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }

            // An empty or missing now-playing text becomes the no_track placeholder. A real text
            // that arrives while the service is stopped blanks the title instead, unless the
            // placeholder is showing.
            if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");

                if (title != null && title.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
                return;
            }

            // An ERROR broadcast puts its message in the title line; a missing message leaves the
            // title as it was.
            if (!"com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                // there was an error playing the last selected item
                final String message = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives broadcast messages from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces currentPlaylist,
     * a list that could not be loaded triggers an expansion, and an expansion error stops the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // whether this playlist must also be pushed to the service
                boolean newState = true;

                // newState is true only when the service is bound and has no playlist or one that
                // isSameAs the playlist shown so far. It is computed before currentPlaylist is
                // replaced, so the test uses the old list.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    newState = false;
                }

                // The stored shuffle and repeat settings overwrite whatever modes the loaded file
                // carried.
                final Playlist.RepeatMode repeatMode = getRepeatSetting();
                final Playlist.ShuffleMode shuffleMode = getShuffleSetting();
                final Playlist loadedPlayList = Audio294982_PlaylistManager.getCurrentPlaylist();

                if (loadedPlayList != null) {
                    currentPlaylist = loadedPlayList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergePlaylist(currentPlaylist);

                    refreshList();
                    updateModeIcons();

                    // re-save the file
                    sendPlaylistToManager();

                    if (newState) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }

                    // After the list changes the control bar is redrawn and, if the service is
                    // paused on this playlist, the time starts blinking again.
                    refreshPlayer();

                    // if the playback is paused, the current time must blink
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
                return;
            }

            if ("com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist file available, expand the playlist
                expandPlaylist();
                return;
            }

            // Same takeover as a load, except that nothing is re-saved here, because
            // expandPlaylist asks the manager to save after expanding; the refresh indicator is
            // stopped even when no list came back.
            if ("com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newState = true;

                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    newState = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatSetting();
                final Playlist.ShuffleMode shuffleMode = getShuffleSetting();
                final Playlist loadedPlayList = Audio294982_PlaylistManager.getCurrentPlaylist();

                if (loadedPlayList != null) {
                    currentPlaylist = loadedPlayList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergePlaylist(currentPlaylist);

                    refreshList();
                    updateModeIcons();

                    if (newState) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshing();
                return;
            }

            // Only the ERROR_EXPANDING status stops the indicator; any other status, or a missing
            // one, is ignored.
            if (!"com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solnorel.kicau25.id.Audio294982.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String extraStatus = intent.getStringExtra(
                        "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");

                if (extraStatus != null) {
                    switch (PlaylistStatus.valueOf(extraStatus)) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!"com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the given playlist in line with the service's playlist: keeps the current
     * track and the playback state, then hands the playlist to the service.
     */
    private void mergePlaylist(final Playlist restorePlaylist) {
        // Does nothing while the service is unbound. If the service has no playlist,
        // restorePlaylist is simply handed over.
        if (audioService != null && restorePlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                // The comparison state is reset before isEqualTo() is called, so each merge compares
                // from scratch.
                Playlist.sync();

                // isEqualTo compares the service's list with the currentPlaylist field, which both
                // callers have already set to restorePlaylist. When the two are equal the index
                // search is skipped and only the player state is copied.
                if (!oldPlaylist.isEqualTo(currentPlaylist)) {
                    // A service list that is not the same playlist is left untouched, and
                    // restorePlaylist is not handed over.
                    if (!oldPlaylist.isSameAs(restorePlaylist)) {
                        return;
                    }

                    // The service's current index is kept if that entry is the item the service is
                    // on. Otherwise the item is searched for in the new list, first as an item and
                    // then by URI. For example, a track at index 3 in the old list that sits at
                    // index 5 in the new one becomes current at 5.
                    int trackIndex = oldPlaylist.getCurrentIndex();

                    if (trackIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // try the item first, then its URI
                            trackIndex = restorePlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = restorePlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // A search that found nothing leaves the new list's current index as it was.
                    if (restorePlaylist.isValidIndex(trackIndex)) {
                        restorePlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // restore the playback state
                restorePlaylist.playerState = audioService.getState();
            }

            // Reached after a merge or when the service had no playlist; the service then plays
            // from the merged list.
            audioService.setPlaylist(restorePlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Shows either the play or the pause button according to whether the
     * service is playing audio from the current playlist.
     */
    private void updatePlayControls(final boolean playing) {
        // The pause button is shown only when playback is active on this playlist; in every other
        // case the play button is shown. Exactly one of the two is visible afterwards.
        boolean altered = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (altered) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (altered) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlayer() {
        // The seek bar is looked up on every call, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // enable or disable it according to whether the playlist is active
            if (audioService != null && isPlaylistActive()) {
                // The bar is enabled only while the service is bound and on this playlist;
                // otherwise the else path below disables it and resets everything.
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the service's duration, so positions from
                    // getCurrentPosition map directly onto progress values.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing, or only the placeholder, is shown,
                    // so an error message set earlier stays visible.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String value;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        value = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        value = "0:00";
                    }

                    setCurrentTime(value);

                    // A duration of -1 shows 0:00 as the total time.
                    pos = audioService.getDuration();
                    setTotalTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user reach the service, and only while this playlist is
                // active; the time label follows the drag either way. Progress set by code has
                // fromTouch false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress,
                                                        final boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
                return;
            }

            // With no active playlist the whole control bar is reset to the no-track state and the
            // list is redrawn. Nothing happens at all when the layout has no seek bar.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinker();

            // force repainting of the list view
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetProgress() {
        // Only the progress and the current time are cleared; the maximum and total time stay as
        // they were.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            // Off shows the plain repeat icon in the inactive colour, one-track the repeat-one
            // icon and all-tracks the plain icon, both in the active colour.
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
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        int colorId = -1;

        if (shuffleIndicator != null) {
            // Shuffle changes only the tint to the active colour; sequential restores the plain
            // icon with the inactive tint.
            switch (mode) {
                case SHUFFLE:
                    colorId = activeColor;
                    break;

                default:
                    // case SEQUENTIAL
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleSetting());
        updateRepeatIcon(getRepeatSetting());
    }

    private void setTrackTitle(String title) {
        // statusText records the last title even when no title view exists; it is saved in
        // instance state and compared with the no_track placeholder elsewhere.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(final String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinker() {
        // Acts only once the time view has been looked up. It then leaves the view visible,
        // whichever phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            // The refresh item's expanded action view serves as the busy indicator, so collapsing
            // it ends the indicator.
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshing = false;
    }

    /**
     * Starts the refresh indicator, or remembers to start it once the refresh item exists.
     */
    private void startRefreshing() {
        // With the item available the indicator starts at once and the flag is cleared. Otherwise
        // the flag waits for onCreateOptionsMenu and is also saved in instance state.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        }
        else {
            refreshing = true;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes "material" to the shared ParentReachability helper.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, in which case position 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        // The player state is stored by enum name and the current track by index,
                        // which is -1 when no track is selected.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously before returning, so the values exist before the
                    // activity goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int headerColor, final int labelColor) {
        // color the control bar according to the given swatch
        if (headerColor != -1) {
            themeColor = headerColor;

            final LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(themeColor);
            }
        }

        applyThemeColors(labelColor);
    }

    private void applyThemeColors(int labelColor) {
        // Without a label colour the active colour comes from the toolbar theme's primary colour.
        // If the theme attribute resolves to 0, the previous active colour stays.
        if (labelColor == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                labelColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = labelColor;
            }
        }
        else {
            activeColor = labelColor;
        }

        // The inactive colour falls back to the active colour and is replaced by the theme's
        // secondary colour when a toolbar theme exists.
        inactiveColor = activeColor;

        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Play, pause, previous, next and both time texts take the active colour, while the two
        // mode indicators start in the inactive colour until updateModeIcons tints them by mode.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is created. Restores saved instance state and
     * loads or builds the playlist.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Must be set here, because onStart registers every receiver through it and runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio294982_activity_title);

        // inflate the control bar
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The control bar is inflated from a ViewStub. With NO_ID as the inflated id the new view
        // keeps the id from its own layout, and the stub is hidden if inflation returns nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The control buttons all route to onClick, which tells them apart by view id.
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

        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // Without a station chosen, the default index from StationNames is used, and the share
        // fallback names that station.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Restores what onSaveInstanceState wrote, so a track info dialog, the refresh indicator
        // and a pending sound request survive recreation.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");

            // see if it was getting track information
            trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");

            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            expandable = icicle.getBoolean("PlaylistIsExpandable");
            soundType = icicle.getInt("PendingRequestType", -1);
            soundIndex = icicle.getInt("PendingTrackIndex", -1);
        }

        Intent intent = getIntent();

        if (intent != null && icicle == null) {
            // The autoplay track is read only on a fresh start, so recreation after a rotation
            // does not start the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // When the manager is not already busy, an expandable playlist is requested from the saved
        // file, and its result arrives as a broadcast after onStart has registered the receiver.
        if (!Audio294982_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this, R.array.Audio294982_track_types,
                    R.array.Audio294982_track_files);

            if (expandable) {
                needRefresh = true;

                // reload right away if track info is being shown, otherwise accept a day-old file
                final long autoExpiration = (!showingTrackInfo && trackInfoItem == null) ? 86400000L : 0L;

                // The age limit goes to the manager as MAX_AGE_MILLISECS; a file older than that,
                // or a missing one, is reported as PLAYLIST_NOT_LOADED and leads to an expansion.
                loadPlaylistFromFile(autoExpiration);
            }
            else {
                // A non-expandable playlist is built right away from the files, titles,
                // descriptions and types resource arrays, using the stored shuffle and repeat
                // settings.
                final Playlist.PlaylistExpander listBuilder = new Playlist.PlaylistExpander(this);
                listBuilder.path = "Audio294982/playlist_718718_671848_294982";

                final Playlist.PlaylistExpander builder = listBuilder.fromResources(this,
                        R.array.Audio294982_track_files,
                        R.array.Audio294982_track_titles,
                        R.array.Audio294982_track_descriptions,
                        R.array.Audio294982_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleSetting();
                builder.repeatMode = getRepeatSetting();
                builder.ownerClassName = getClass().getName();

                currentPlaylist = builder.build();

                refreshList();
            }
        }
        else {
            // While the manager is still loading or expanding, only a fresh start recomputes the
            // flags, since recreation restored them; an expansion in progress shows the refresh
            // indicator.
            if (icicle == null) {
                needRefresh = expandable = Playlist.isExpandable(this, R.array.Audio294982_track_types,
                        R.array.Audio294982_track_files);
            }

            if (Audio294982_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a label colour.
        applyThemeColors(-1);
    }

    @Override
    public final void onItemClick(final int id) {
        // A negative id means no track, so the click is ignored.
        if (id < 0) {
            return;
        }

        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int id) {
        // Menus are built only for valid indices. Each entry uses the track index as its item id
        // and a group number that onContextItemSelected maps to its action.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(id)) {
            final AudioItem item = currentPlaylist.getItem(id);

            // set the title to the track, if available
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well, so devices without a phone never offer
            // it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the track fields each time it is shown. Each of the artist,
        // album, year, metadata and description sections hides its heading, divider and text when
        // its value is empty, and the title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                final View viewRow = trackInfoView.findViewById(R.id.artist_heading);
                final View lineRow = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (viewRow != null) {
                        viewRow.setVisibility(View.VISIBLE);
                    }

                    if (lineRow != null) {
                        lineRow.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewRow != null) {
                        viewRow.setVisibility(View.GONE);
                    }

                    if (lineRow != null) {
                        lineRow.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View viewRow2 = trackInfoView.findViewById(R.id.album_heading);
                final View lineRow2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (viewRow2 != null) {
                        viewRow2.setVisibility(View.VISIBLE);
                    }

                    if (lineRow2 != null) {
                        lineRow2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewRow2 != null) {
                        viewRow2.setVisibility(View.GONE);
                    }

                    if (lineRow2 != null) {
                        lineRow2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View viewRow3 = trackInfoView.findViewById(R.id.year_heading);
                final View lineRow3 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (viewRow3 != null) {
                        viewRow3.setVisibility(View.VISIBLE);
                    }

                    if (lineRow3 != null) {
                        lineRow3.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewRow3 != null) {
                        viewRow3.setVisibility(View.GONE);
                    }

                    if (lineRow3 != null) {
                        lineRow3.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View viewRow4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View lineRow4 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (viewRow4 != null) {
                        viewRow4.setVisibility(View.VISIBLE);
                    }

                    if (lineRow4 != null) {
                        lineRow4.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewRow4 != null) {
                        viewRow4.setVisibility(View.GONE);
                    }

                    if (lineRow4 != null) {
                        lineRow4.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View viewRow5 = trackInfoView.findViewById(R.id.description_heading);
                final View lineRow5 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (viewRow5 != null) {
                        viewRow5.setVisibility(View.VISIBLE);
                    }

                    if (lineRow5 != null) {
                        lineRow5.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling earlier would find nothing to scroll yet.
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
                else {
                    if (viewRow5 != null) {
                        viewRow5.setVisibility(View.GONE);
                    }

                    if (lineRow5 != null) {
                        lineRow5.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch. Live streams get stream metadata, assets have their tags
            // read from the APK, and any other item is read from its URI, with each task reporting
            // through a listener that ends in showTrackInfo.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals the last one that produced no metadata is not
                    // fetched again; its info shows at once with empty metadata.
                    if (isNewHtml(item.uri)) {
                        // fetch the stream's metadata
                        trackInfoItem = item;
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio294982ShoutcastInfoListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = item;

                // reads the tags of an asset or remote file
                final TrackInfoListener listener = new Audio294982TrackInfoReceivedListener(this, item);

                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        final String fileName = item.uri;
                        // Asset paths are resolved inside the playlist's folder: folder "tracks"
                        // and URI "a.mp3" open "tracks/a.mp3", and an empty or missing folder uses
                        // the URI alone.
                        final String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        final String path = folder != null && !"".equals(folder)
                                ? folder + "/" + fileName
                                : fileName;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // A file that cannot be opened clears the task state and posts the failure
                        // runnable, so the dialog change happens on the UI thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio294982TrackInfoFailedRunnable(this, item));
                        }
                        return;
                    }
                }

                final StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Reached when onPrepareDialog runs for dialog 3 with no item, as after the progress
            // dialog was cancelled or the activity recreated; the missing-info runnable then
            // reports it.
            if (handler != null) {
                // the task was cancelled, e.g. on screen rotation, so the failure is shown
                handler.post(new Audio294982TrackInfoMissingRunnable(this));
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Makes the given track current and asks the service to play it.
     *
     * @param id
     * 		the index of the track to play
     */
    private void playTrack(final int id) {
        if (currentPlaylist != null) {
            // The selection moves even when the service is unavailable, so the list shows the
            // chosen track.
            currentPlaylist.setCurrentIndex(id);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The service is asked to play only when the adapter has an item at that index and the
        // service is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(id) : null) != null && audioService != null) {
            // connect the service to the current playlist
            audioService.setPlaylist(currentPlaylist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            final Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playerIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", id);

            startService(playerIntent);
            // Clearing the cached title view makes setTrackTitle look it up again on its next
            // call.
            titleView = null;

            // When the service is not bound, the play intent is also used to bind. The control bar
            // is then redrawn by onServiceConnected instead of refreshPlayer here.
            if (!serviceBound) {
                bindPending = true;
                bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayer();
        }
    }

    /**
     * Builds share text from an item. A title with artist "Band" and album "Live" gives "Song
     * (Band, Live)", and a remote item has " " plus its URI appended. Without a title, a non-empty
     * URI is used alone.
     */
    private String describeNowPlaying(final AudioItem item) {
        if (item != null) {
            String playingText = "";

            if (item.title != null && item.title.length() > 0) {
                playingText += item.title;

                final boolean haveArtist = item.artist != null && item.artist.length() > 0;
                final boolean haveAlbum = item.album != null && item.album.length() > 0;
                final boolean haveYear = item.year != null && item.year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    playingText += " (";

                    if (haveArtist) {
                        playingText += item.artist;

                        if (haveAlbum) {
                            playingText += ", " + item.album;
                        }

                        if (haveYear) {
                            playingText += ", " + item.year;
                        }
                    }
                    else if (haveAlbum) {
                        playingText += item.album;

                        if (haveYear) {
                            playingText += ", " + item.year;
                        }
                    }
                    else if (haveYear) {
                        playingText += item.year;
                    }

                    playingText += ")";
                }

                if (item.isRemote()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }

                    playingText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                playingText = item.uri;
            }

            // The text is wrapped in listening_to, or is empty when the item has no title and no
            // URI.
            return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
        }

        return "";
    }

    /**
     * Checks the storage permission before setting a ringtone/notification/alarm sound,
     * asking for it if needed.
     */
    private void requestSoundPermission(final int newSoundType, final int newSoundIndex) {
        // The request is stored first, because the rationale dialog and the permission result both
        // arrive later and read it from these fields.
        soundType = newSoundType;
        soundIndex = newSoundIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes
            // first, and OK inside it makes the actual permission request with soundType as the
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed, then request it
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK and Cancel share this listener; any button other than OK
                                // drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio294982.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                soundType);
                                        break;

                                    default:
                                        // the user cancels the whole process
                                        soundType = -1;
                                        soundIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                soundType = -1;
                                soundIndex = -1;
                            }
                        });
                return;
            }

            // Without a rationale the permission is requested at once; the result arrives in
            // onRequestPermissionsResult under code newSoundType.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, newSoundType);
            return;
        }

        // writing is allowed, go ahead and do it
        switch (newSoundType) {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing but still clears the pending request.
            case 1:
                setAsSound(newSoundIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(newSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(newSoundIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        soundType = -1;
        soundIndex = -1;
    }

    /**
     * Asks the user to allow modifying system settings before setting a device sound.
     */
    private void requestWriteSettings(final int newSoundType, final int newSoundIndex) {
        soundType = newSoundType;
        soundIndex = newSoundIndex;

        // OK opens the system screen that grants this package permission to write settings, with
        // request code 50 handled in onActivityResult; Cancel or dismissing clears the pending
        // request.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                                soundType = -1;
                                soundIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        soundType = -1;
                        soundIndex = -1;
                    }
                });
    }

    /**
     * Asks the manager to load Audio294982_playlist.json no older than autoExpiration
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(final long autoExpiration) {
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294982.PlaylistManager.action.LOAD",
                null, this, Audio294982_PlaylistManager.class);

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294982_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", autoExpiration);

        startService(intent);
    }

    /**
     * Fills the track info fields from the item and, if available, the stream's metadata.
     */
    private void setTrackInfo(final AudioItem item, final ShoutcastInfo mediaInfo) {
        // With stream metadata the current song follows the item title after a blank line, so
        // "Radio" and "Tune" give "Radio", an empty line, then "Tune". The metadata block lists
        // online or offline status, current and unique listeners, peak, maximum and bitrate, one
        // per line.
        if (mediaInfo != null && mediaInfo != ShoutcastInfo.empty()) {
            final String eol = System.getProperty("line.separator");

            if (mediaInfo.getSongTitle().length() > 0) {
                trackTitle = item.title + eol + eol + mediaInfo.getSongTitle();
            }
            else {
                trackTitle = item.title;
            }

            trackShoutcast = new StringBuilder()
                    .append(getString(mediaInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            mediaInfo.currentListeners, mediaInfo.uniqueListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_max_listeners, mediaInfo.maxListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_bitrate, mediaInfo.bitrate))
                    .toString();
        }
        else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        // Artist, album and year are always blanked here, so their sections in dialog 2 stay
        // hidden, and the description comes from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    public void showTrackInfo(final AudioItem item, final ShoutcastInfo mediaInfo) {
        // Called from the task listeners; the task fields are cleared at once, while the dialog
        // swap is posted to the handler.
        trackInfoTask = null;
        trackInfoItem = null;

        // post to the handler so the dialogs are changed on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset starts at the top for new info.
                    removeDialog(3);
                    setTrackInfo(item, mediaInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(final String html) {
        // A null URI is never treated as new, and neither is one equal to lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCached(final String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's cache path exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Change the shuffle mode, and refresh state
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastString) {
        // The local list is shuffled when shuffle is chosen; choosing sequential only changes the
        // mode field.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when its order differs from the local one. When
            // both sides hold the same instance, as after onServiceConnected adopts it, the list
            // is therefore not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE, the key getShuffleSetting reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Change the repeat mode, and refresh state
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastString) {
        // The service gets the mode through its setter and the local playlist through its field,
        // and the choice is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity's own preferences used for the list
        // position.
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatSetting() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Enum.valueOf never returns null, so the fallbacks below are reached only when
            // getPrefs returns null. A stored name that matches no constant throws.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleSetting() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Same pattern as getRepeatSetting, with SEQUENTIAL as both the stored default and the
            // final fallback.
            playlistMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio294982));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        // Scrolls to the row savePosition stored, or to row 0 when none was stored.
        if (prefs != null) {
            final int listPos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }

        // The same autoplay rules as in onServiceConnected, for the case where the playlist
        // arrives after the service is already bound.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean serviceSame = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !serviceSame) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a pending request nothing more happens, and needsAutoPlay stays as it
                // is.
                if (!needsAutoPlay) {
                    return;
                }

                final boolean serviceSame = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !serviceSame) {
                    // start at the beginning
                    playTrack(0);
                }
            }

            needsAutoPlay = false;
        }
    }

    /**
     * @return <i>true</i> if the device has telephony, <i>false</i> otherwise
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a phone type of NONE counts
        // as absent.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @return <i>true</i> if the system settings can currently be changed, <i>false</i> otherwise
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime permission for system settings, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Set the specified sound type (ringtone/notification sound/alarm sound)
     * to the specified audio item from the current playlist
     *
     * @param id
     * 		the index of the item to set
     * @param soundType
     * 		the RingtoneManager type of sound to set
     */
    private void setAsSound(final int id, final int soundType) {
        Playlist currentPlaylist1 = currentPlaylist;

        String errorTitle = null;
        String errorToast = null;

        // External storage must be mounted. A live stream cannot become a sound, and a ringtone
        // needs telephony; each failure ends in a long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist1 != null) {
                AudioItem sound = null;

                if (currentPlaylist1.isValidIndex(id)) {
                    sound = currentPlaylist1.getItem(id);
                }

                if (sound != null) {
                    if (sound.type.isLiveStream()) {
                        // live streams can't be set
                        errorToast = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        errorToast = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                    else {
                        // SetRingtoneService does the actual work, given the item, the playlist
                        // folder for resolving asset paths and the RingtoneManager type.
                        final Intent playerIntent = new Intent(this, SetRingtoneService.class);

                        playerIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", sound);
                        playerIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist1.folder);
                        playerIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE",
                                soundType);

                        startService(playerIntent);
                    }
                }
                else {
                    errorTitle = getString(R.string.error_could_not_get_selected_item);
                    errorToast = errorTitle;
                }
            }
            else {
                errorTitle = getString(R.string.error_no_playlist);
                errorToast = errorTitle;
            }
        }
        else {
            errorToast = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
        }

        if (errorTitle != null || errorToast != null) {
            if (errorTitle != null && errorToast == null) {
                errorToast = errorTitle;
            }

            Toast.makeText(this, errorToast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * returns the name of the specified sound type -- ringtone,
     * notification sound, or alarm sound.
     *
     * @param type
     * 		one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     *
     * @return the string representing the specified sound type
     */
    private String getSoundTypeName(final int type) {
        // Only the three RingtoneManager types have names; any other type throws, and setAsSound
        // passes only those three.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel, and it tells them apart by the button id
        // passed in.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows a short toast, reusing the same Toast instance.
     *
     * @param message
     * 		a message to display
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    @Override
    protected void onRestart() {
        super.onRestart();

        // The manager's broadcast may have arrived while this activity was stopped with its
        // receivers unregistered, so the persisted status decides the next step. EXPANDED expands
        // again, and SAVED reloads the file with a one-day limit of 86400000 ms.
        if (expandable) {
            AdManager.reset();

            // nobody may have caught the manager's broadcast, so expand or load the playlist again
            final PlaylistStatus status = Audio294982_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    /**
     * Expands the contents of the playlist in PlaylistManager
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294982.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio294982_PlaylistManager.class);

        // A fresh playlist with path, modes and owner is placed in the manager's static slot
        // before the intent is sent. The intent then carries the resource array ids and asks for a
        // save after expanding.
        final Playlist.PlaylistExpander playlists = new Playlist.PlaylistExpander(this);
        playlists.path = "Audio294982/playlist_718718_671848_294982";
        playlists.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlists.shuffleMode = getShuffleSetting();
        playlists.repeatMode = getRepeatSetting();
        playlists.ownerClassName = getClass().getName();

        Audio294982_PlaylistManager.setCurrentPlaylist(playlists.build());

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio294982_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio294982_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294982_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294982_track_types);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294982_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshing();
    }

    /**
     * Sends the current playlist to PlaylistManager for saving.
     */
    private void sendPlaylistToManager() {
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294982.PlaylistManager.action.SAVE",
                null, this, Audio294982_PlaylistManager.class);

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294982_playlist.json");

        // The playlist reaches the manager through its static setter, not through the intent, so
        // it must be set before startService.
        Audio294982_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and its playlist isSameAs this screen's; most
        // control and broadcast handling depends on it.
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Brings the cache states of the playlist's items up to date.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before the task runs. doInBackground reads the activity's playlist and
         * services from a background thread through this field.
         */
        Audio294982 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean active = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no entry counts as current.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // An entry marked cached loses the flag when caching is off or its
                                // file is missing.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download allowed, queued items that can be downloaded
                                // are queued with the cache service again.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state mirrors the service: streaming, playing or
                            // paused. A stopped current track is skipped by the continue.
                            if (active && isCurrent) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached flags are reconciled; playback
                    // states are left alone.
                    int count = activity.currentPlaylist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The Boolean tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only for an update that finished and changed something while the
            // list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
