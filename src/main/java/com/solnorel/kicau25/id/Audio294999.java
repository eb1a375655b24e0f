/*
 * Shows a list of audio tracks in a RecyclerView, plays them through a bound AudioService and
 * keeps per-track cache records in step with files on disk and with playback. The playlist is
 * either built directly from four resource arrays or loaded and expanded by a playlist manager
 * service, which answers through local broadcasts handled by PlaylistManagerReceiver. The audio
 * service reports state, position, now-playing text and errors the same way, and
 * AudioServiceReceiver mirrors these into the control strip. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them. The
 * playlist field, audioService and the repeat and shuffle modes stored in shared preferences are
 * the state most paths read. Row context menus lead to track-info dialogs, share intents, cache
 * downloads, and setting a track as a ringtone, notification or alarm sound after write-settings
 * and storage permission checks.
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

// Audio activity.
public class Audio294999 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //***************************************************************************************
    // Constants

    private static final String PLAYLIST_FILENAME = "Audio294999_playlist.json";
    /**
     * Keys in the activity's getPreferences file written by savePlaybackState; refreshPlaylistView
     * reads the list index back to restore the scroll position of the track list.
     */
    private static final String PLAYBACK_STATE_LIST_INDEX = "listIndex";
    private static final String PLAYBACK_STATE_PLAYER_STATE = "playerState";
    private static final String PLAYBACK_STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track-info dialog,
     * its scroll offset, the refresh spinner, the status line and a pending ringtone request
     * survive activity recreation.
     */
    private static final String INSTANCE_ACTIVITY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_ACTIVITY_LAST_HTML = "LastBad7Html";
    private static final String INSTANCE_ACTIVITY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_ACTIVITY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_ACTIVITY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_ACTIVITY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_ACTIVITY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_ACTIVITY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_ACTIVITY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_ACTIVITY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_ACTIVITY_START_PROGRESS_ANIM = "StartProgressWhenActionReady";
    private static final String INSTANCE_ACTIVITY_REFRESH_ACTION_ENABLED = "NeedRefreshAction";
    private static final String INSTANCE_ACTIVITY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    /**
     * Intent extra carrying a track index to play once the service is connected; it is read only
     * on first creation, and -1 or a missing extra means no autoplay.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Values 1 to 3 serve both as runtime permission request codes and as the pendingRequestType
     * that says which sound kind to set; 50 is the request code for the system write-settings
     * screen, seen again in onActivityResult. The four values must stay distinct so the two result
     * callbacks can map them back.
     */
    private static final int WRITE_REQUEST_RINGTONE = 1;
    private static final int WRITE_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_REQUEST_ALARM = 3;
    private static final int WRITE_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog; TrackInfoRunnable
     * uses the literal values 3 and 2 for these same dialogs, so changing them here means changing
     * it there too.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; onCreateContextMenu puts the row position in the item id, and
     * onContextItemSelected decodes both.
     */
    private static final int TYPE_TRACK_INFO = 6;
    /**
     * onContextItemSelected switches on the group id to pick the action and reads the row position
     * from the item id, so every group value here must differ from the others.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 3;
    private static final int TYPE_SHARE = 4;
    private static final int TYPE_DOWNLOAD_AND_PLAY = 11;
    private static final int TYPE_DOWNLOAD = 12;
    private static final int TYPE_CANCEL_DOWNLOAD = 13;
    private static final int TYPE_PLAY = 14;
    private static final int TYPE_PLAY_NOW = 15;
    private static final int TYPE_PAUSE = 16;
    private static final int TYPE_STOP = 17;
    private static final int TYPE_START_OVER = 18;
    private static final int TYPE_DELETE_FROM_CACHE = 19;

    //***************************************************************************************
    // Static variables

    private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();
    private static boolean enabled = true;

    //***************************************************************************************
    // internal classes

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results: a loaded or expanded list replaces the playlist
         * field, keeps the repeat and shuffle modes in use before, and is pushed to the audio
         * service; a failed load falls back to expanding; an expand error only stops the refresh
         * spinner.
         */
        @Override
        public void onReceive(Context c, Intent i)
        {
            String a = i.getAction();

            if ("com.solnorel.kicau25.id.Audio294999.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(a))
            {
                // Decided before the playlist field is replaced, because afterwards isSameAs would
                // compare against the new list; true when the service holds no playlist yet or
                // holds one that is the same as the old list.
                boolean isPlaying = false;

                if ((audioService != null) && (
                        (audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))))
                {
                    isPlaying = true;
                }

                // Set the repeat/shuffle modes that were in use before refreshing the playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager exposes its result through a static current-playlist slot;
                // expandPlaylist and savePlaylist also write to that slot, so this reads whatever
                // was stored there last.
                Playlist newList = Audio294999_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the old list, the service and the view as they were.
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once with the carried-over modes; the
                    // PLAYLIST_SAVED broadcast that follows is ignored below.
                    savePlaylist();

                    // When the service was idle or on this list it is pointed at the new object
                    // with resumePosition reset to 0.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Re-reads seek bar, times, title and buttons from the service now that the
                    // playlist object changed, since isPlayingCurrentPlaylist compares against the
                    // field just replaced.
                    updateControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState()
                            == AudioService.PlaybackState.Paused))
                    {
                        // Paused and playing the right music source, just request the blinker on
                        // the progress indicator.
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }
            else if ("com.solnorel.kicau25.id.Audio294999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(a))
            {
                // Could not load, gotta expand.
                expandPlaylist();
            }
            else if ("com.solnorel.kicau25.id.Audio294999.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(a))
            {
                // Same steps as the loaded case, except that nothing is saved here (the expand
                // request asked the manager to save) and updateControls is not called.
                boolean isPlaying = false;

                if ((audioService != null) && (
                        (audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))))
                {
                    isPlaying = true;
                }

                // Set the repeat/shuffle modes that were in use before refreshing the playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newList = Audio294999_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner started by
                // expandPlaylist is collapsed on every expand result.
                stopRefreshSpinner();
            }
            else if ("com.solnorel.kicau25.id.Audio294999.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(a))
            {
                // Do nothing.
            }
            else if ("com.solnorel.kicau25.id.Audio294999.PlaylistManager.broadcast.ERROR"
                    .equals(a))
            {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name that matches no constant. Only
                // ERROR_EXPANDING has a visible effect; save and load errors are ignored.
                String st = i.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");

                if (st != null)
                {
                    PlaylistStatus ps = PlaylistStatus.valueOf(st);

                    switch (ps)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both are
     * accepted and dropped, so setting a sound gives no feedback here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            String a = i.getAction();

            if ("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(a))
            {
                // Do nothing.
            }
            else if ("com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(a))
            {
                // Do nothing.
            }
        }
    }

    /**
     * Mirrors audio service broadcasts into the control strip and list. Every broadcast is dropped
     * unless the service's playlist is the same as this activity's, so playback started from
     * another list never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            String a = i.getAction();

            // Bail if the currently playing track is not from this activity.
            if (!isPlayingCurrentPlaylist())
                return;

            String state, text;

            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(a))
            {
                // The state extra is a PlaybackState constant name; valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                state = i.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                i.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the seek position and starts the blinker on the current-time
                    // text instead of moving anything.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                            progressBlinker.start();

                        break;

                    // The seek bar is looked up again because onStop nulls the field. The title is
                    // cleared unless it already shows the no-track text, so that text survives a
                    // stop.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing counts as playing for the buttons, so pause is shown while the
                    // track loads, and the seek bar and time restart at zero.
                    case Preparing:
                        // Display something useful if possible.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        // Nothing.
                        break;
                }

                // Every state change redraws all rows of the list.
                RecyclerView.Adapter ra = recyclerView.getAdapter();

                if (ra != null)
                {
                    ra.notifyDataSetChanged();
                }
            }
            else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(a))
            {
                // A missing position extra counts as 0. While seekBar is null (after onStop and
                // before updateControls finds it again) position broadcasts are dropped, time text
                // included.
                if (seekBar != null)
                {
                    int position = i.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(a))
            {
                // Example: service stopped, title showing a track name, broadcast text "X": the
                // title becomes empty. If the title already showed the no-track string, "X" is
                // shown. A null or empty text becomes the no-track string in either case.
                text = i.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");

                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // Don't display any new text while stopped, except for "No track".
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(Audio294999.this.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(a))
            {

            }
            else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(a))
            {
                // The service's error message replaces the title line; a broadcast without a
                // message leaves the title as it is.
                String message = i.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            // Do nothing.
        }
    }

    /**
     * Reconciles the cache service's per-url records with files on disk and with the audio
     * service's playback state, off the UI thread, and returns Boolean true when any record
     * changed. The activity field is read without a null check, so it has to be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        Audio294999 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;

            // With no playlist or no cache service bound there is nothing to reconcile and the
            // result is false.
            if ((list == null) || (activity.cacheService == null))
                return new Boolean(changed);

            // Both settings are read once per run; the loop uses these copies for every item.
            boolean flagsEnabled = CacheSettings.isCacheEnabled();
            boolean syncEnabled = CacheSettings.isAutoDownloadEnabled();

            // With the audio service present, the loop also fixes playing, streaming and paused
            // marks; the branch at the else only reconciles cache flags and downloaded state.
            if (activity.audioService != null)
            {
                // When the service is playing another list, AudioItem.empty() is compared in place
                // of a real current item.
                boolean isPlayingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                int count = activity.playlist.size();

                for (int i = 0; (i < count) && !isCancelled(); ++i)
                {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null)
                        continue;

                    String url = item.uri;

                    // Update the flags and downloaded state of all items, but only update the
                    // queued, playing, and paused state for the currently tracked item and cache.
                    boolean isCurrent = item.isSameAs(currentItem);

                    // Urls the cache service does not track skip the flag checks, but the current
                    // track can still get a playing mark further down.
                    if (activity.cacheService.isTracked(url))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // Example: caching turned off. A cached record loses its flag; a
                        // DOWNLOADED record without the flag is reset to NONE; both set changed.
                        // With caching on, a DOWNLOADED record whose file exists gets its flag
                        // instead.
                        if (cacheItem.cached)
                        {
                            if (!(flagsEnabled && activity.cacheFileExists(cacheItem.fileName)))
                            {
                                activity.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (flagsEnabled && activity.cacheFileExists(cacheItem.fileName))
                            {
                                activity.cacheService.setItemFlag(url, true);
                            }
                            else
                            {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }

                            // Both outcomes of the DOWNLOADED branch count as a change, so the
                            // list is redrawn.
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // With auto-download on, queued items are handed to the download queue
                        // again, but only downloadable items that are not live streams.
                        if ((syncEnabled) && (state == CacheItem.CacheState.QUEUED))
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                activity.cacheService.queueDownload(item.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING) ||
                                (state == CacheItem.CacheState.STREAMING))
                        {
                            // A PLAYING or STREAMING mark left on any item other than the
                            // service's current one on this list is turned into STOPPED.
                            if (!isPlayingCurrent || !isCurrent)
                            {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Set the state of the currently playing track, which may or may not have been
                    // cached already.
                    if (isPlayingCurrent && isCurrent)
                    {
                        // The current item is marked STREAMING or PLAYING while the service plays,
                        // PAUSED while it is paused; any other state leaves its mark as it is.
                        if (activity.audioService.isPlaying())
                        {
                            // Show the item as playing or streaming.
                            if (activity.audioService.isStreaming())
                            {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                            }

                            changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                // Without the audio service the same flag and DOWNLOADED reconciliation runs, with
                // no playing-state changes.
                int count = activity.playlist.size();

                for (int i = 0; (i < count) && !isCancelled(); ++i)
                {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null)
                        continue;

                    String url = item.uri;

                    if (activity.cacheService.isTracked(url))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        if (cacheItem.cached)
                        {
                            if (!(flagsEnabled && activity.cacheFileExists(cacheItem.fileName)))
                            {
                                activity.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (flagsEnabled && activity.cacheFileExists(cacheItem.fileName))
                            {
                                activity.cacheService.setItemFlag(url, true);
                            }
                            else
                            {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean on every path. This runs on the UI thread, so the
            // adapter can be redrawn here; a cancelled task skips the redraw.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();

                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
        }

        /**
         * The loops check isCancelled between items, so there is nothing to undo here.
         */
        @Override
        protected final void onCancelled()
        {

        }
    }

    //***************************************************************************************
    // Instance variables
    protected RecyclerView recyclerView;
    /**
     * Built in onCreate; savePlaybackState and refreshPlaylistView use it to save and restore the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not set yet; onCreate fills it from StationNames, and the share paths use it for
     * fallback text when a track gives no text.
     */
    int defaultIconRes = -1;
    /**
     * Hold the sound kind (1 to 3) and the row across the permission dialog, the settings screen
     * and recreation; both go back to -1 when the request ends or is declined.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick toggles of shuffle or repeat replace the message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Replaced in applyTheme from the toolbar theme or the toolbar swatch; the initial value stays
     * only when neither gives one.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    private int iconColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true when bindService is
     * called. Together they stop onStart and playTrack from binding twice and let onStop unbind a
     * bind still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Compared by isNewUrl before a live stream's info is fetched; carried through the
     * instance-state bundle.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched and its background task; onDestroy and the progress
     * dialog's cancel listener cancel the task and clear both.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Gate the ringtone, notification, alarm and share entries both when the context menu is built
     * and when an entry is picked.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no-track string, and it is saved in instance state.
     */
    private String statusText;
    /**
     * True when the track list has to be loaded or expanded by the manager service; onStop then
     * saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection without an autoplay index
     * starts track 0, then clears it.
     */
    private boolean pendingRefresh;
    /**
     * Set when the activity hands over a non-configuration instance, cleared again in onPause.
     */
    private boolean retained;
    /**
     * A spin request made while the refresh menu item did not exist yet; onCreateOptionsMenu
     * starts the spinner and clears it.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; true only for lists the manager
     * expands.
     */
    private boolean refreshEnabled;
    /**
     * True while the track-info dialog should be shown; the dialog's OK and cancel clear it, and
     * onCreate uses it to load with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * Local broadcasts stay inside the app process; created in onCreate before onStart registers
     * the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Null until the options menu is built, and null when refresh is disabled; the spinner methods
     * check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheConnection cacheHelper;

    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so every use checks it.
     */
    private AudioService audioService;
    /**
     * On connection: store the service, refresh controls, restart the blinker when paused on this
     * list, then reconcile the service's playlist with this one and run any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName a, IBinder s)
        {
            // The binder holds a reference to the service whose get() may return null; the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) s).serviceReference.get();

            serviceBound = true;
            updateControls();

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // Paused and playing the right music source, just request the blinker on
                // the progress indicator.
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist newList = audioService.getPlaylist();

                    // A service with no or an empty playlist gets this list without autoplay. When
                    // the service already plays the same list, its object is adopted so the
                    // current index shown matches playback, and the adapter switches to it.
                    if ((newList == null) || (newList.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(newList))
                    {
                        playlist = newList;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newList);
                        }
                    }

                    // Example: launched with AutoPlayTrack 3 while the service is paused on this
                    // same list: nothing plays. Stopped, or paused on another list: track 3 plays.
                    // The index is cleared either way so a reconnect does not play it again.
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    }
                    else if (pendingRefresh)
                    {
                        // Make sure the first track starts to play with this playlist.
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Refreshed even when no playlist exists yet, from the stored preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName a)
        {
            // Only the flag drops; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName a, IBinder s)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) s).serviceReference.get();
            cacheBound = true;

            // Switches the cache service to the shared file first and then calls loadForMerge with
            // this activity's own file, in that order on every connect.
            cacheService.changeFile("audio_cache.dat");

            cacheService.loadForMerge("Audio294999_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName a)
        {
            // cacheHelper is dropped along with the bound flag.
            cacheBound = false;
            cacheHelper = null;
        }
    };
    private boolean cacheBound;

    /**
     * Looked up lazily by the setters; onStop and playTrack null some of them so they are found
     * again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped after each blinker tick, so the current-time text alternates between visible and
     * invisible on successive ticks.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the current-time text; stopBlinking stops it and forces the text visible
     * again.
     */
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
         @Override
         public void run()
         {
             if (currentTimeView != null)
             {
                 if (blinkVisible)
                 {
                     currentTimeView.setVisibility(View.VISIBLE);
                 }
                 else
                 {
                     currentTimeView.setVisibility(View.INVISIBLE);
                 }

                 blinkVisible = !blinkVisible;
             }
         }
     }
    );

    // Updates the seek bar and the current time every second while playing.
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposts itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself on pause or stop; updateControls starts it again. A position of -1
            // shows "0:00".
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the UI thread, so runnables posted from fetch results run
     * there, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated in onCreateDialog for the info dialog and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values the info dialog shows; filled by the fetch results, saved in instance state and
     * restored in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Display rotation recorded in onCreate; -1 when no display was found.
     */
    private int rotation = -1;

    /**
     * Row to play once the service is available; -1 means none.
     */
    private int autoPlayTrack = -1;

    //***************************************************************************************
    // Internal methods

    private static String getEventName()
    {
        // Lower-casing "Audio" and adding the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, passing age as the maximum age in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long age)
    {
        Intent i = new Intent("com.solnorel.kicau25.id.Audio294999.PlaylistManager.action.LOAD",
                null, this, Audio294999_PlaylistManager.class);
        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        this.startService(i);
    }

    /**
     * Stores a playlist built with only the path, modes and owner class in the manager's slot,
     * then asks the manager to expand it from the four resource arrays and save it. The EXPANDED
     * broadcast replaces the field and stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.solnorel.kicau25.id.Audio294999.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio294999_PlaylistManager.class);

        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.path = "Audio294999/playlist_718718_671848_294999";
        creator.expandMode = Playlist.ExpandMode.AUTOMATIC;
        creator.shuffleMode = getShuffleMode();
        creator.repeatMode = getRepeatMode();
        creator.ownerClassName = getClass().getName();

        Playlist pl = creator.build();
        Audio294999_PlaylistManager.setCurrentPlaylist(pl);

        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio294999_track_files);

        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio294999_track_titles);

        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294999_track_descriptions);

        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294999_track_types);

        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to write the expanded list to PLAYLIST_FILENAME, which later loads
        // read.
        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefreshSpinner();
    }

    /**
     * Publishes the playlist field into the manager's slot, then asks the manager to write it to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.solnorel.kicau25.id.Audio294999.PlaylistManager.action.SAVE",
                null, this, Audio294999_PlaylistManager.class);
        i.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio294999_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(i);
    }

    /**
     * With the menu item present the action view expands at once; otherwise refreshSpinning
     * records the request and onCreateOptionsMenu calls back here once the item exists. The flag
     * stays false while the spinner shows.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the pending request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Maps the three RingtoneManager types to labels for error toasts; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name =  getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and then only
     * its text changes.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, so the listener must switch on the button id;
     * cancelListener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when isPlaying is true and the service is on this list; in every other
     * case play is shown. Exactly one of the two buttons is visible after this call.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showingPlay = true;

        if (isPlaying)
        {
            if (isPlayingCurrentPlaylist())
            {
                showingPlay = false;
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showingPlay)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showingPlay)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Example: title T, album A, year Y and url U give "T (A, Y) U", which is then placed into
     * listening_to. Album, artist and year are joined with ", " inside one pair of parentheses.
     * With no title the url is used alone, and with neither, the result is empty.
     */
    private String buildTrackText(AudioItem item)
    {
        // Example for a title with artist and year but no album: "T (R, Y)". The order is always
        // album, artist, year, each separated by ", ".
        String text = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    StringBuilder sb = new StringBuilder();

                    sb.append(" (");
                    boolean added = true;

                    if (hasAlbum)
                    {
                        sb.append(album);

                        if (hasArtist)
                        {
                            sb.append(", ");
                            sb.append(artist);
                        }

                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasArtist)
                    {
                        sb.append(artist);

                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear)
                    {
                        sb.append(year);
                    }
                    else
                    {
                        // Should never happen.
                        added = false;
                    }

                    if (added)
                    {
                        sb.append(")");
                        text += sb.toString();
                    }
                }

                // A remote item's uri is appended after a space, so a local item with title T
                // alone gives just "T".
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                text = item.uri;
            }
        }

        // An empty result makes the share paths fall back to the station name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks the path the
     * cache service builds for the name. CacheSyncTask calls this from its background thread.
     */
    private boolean cacheFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    // Hands the reloaded playlist to the audio service, keeping the current track where possible.
    private void updateServicePlaylist(Playlist newList)
    {
        // With a service and a list, the new list is handed over, and when the service already had
        // a list, the service's current track is carried over where it can be found.
        if ((audioService != null) && (newList != null))
        {
            Playlist current = audioService.getPlaylist();

            // A service without a list gets newList directly at the end.
            if (current != null)
            {
                Playlist.sync();

                // When the service's list is not equal to the playlist field, one that is not even
                // the same list as newList means the service is playing something else, and the
                // method returns without touching it.
                if (!current.isEqualTo((Object) playlist))
                {
                    if (!current.isSameAs(newList))
                    {
                        return;
                    }

                    // The old index is kept when it still points at the service's current item;
                    // otherwise the item is looked up in newList, first with indexOf, then by uri.
                    // Example: current item moved from row 5 to row 2: indexOf gives 2.
                    int index = current.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newList.indexOf(item);

                            if (index == -1)
                            {
                                index = newList.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range is not applied, so newList keeps its own
                    // current index.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list records the service's present playback state before the service
                // receives it.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Fills the info-dialog fields for a live stream from fetched stream metadata; artist, album
     * and year are cleared so values from an item shown earlier do not appear.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String text;

        // A null info, or the shared empty() instance (compared by reference), gives only the item
        // title and an empty status block.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title is shown two line breaks below the item title.
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;

            // The status block lists online or offline (status nonzero means online), current and
            // unique listeners, peak, maximum and bitrate, one per line.
            text = getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            text = "";
        }

        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch and posts the dialog switch to the UI-thread handler, so it runs
     * outside the caller's thread and outside the current dialog callback.
     */
    void showShoutcastTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog opens, and the scroll
                    // offset reset so the new item opens at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Non-stream counterpart: takes title, album, artist, year and description from the item
     * itself and clears the stream status block.
     */
    private void showItemTrackInfo(AudioItem item)
    {
        removeDialog(DIALOG_GETTING_TRACK_INFO);

        trackInfoTitle = item.title;
        trackInfoAlbum = item.album;
        trackInfoArtist = item.artist;
        trackInfoYear = item.year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;

        showDialog(DIALOG_TRACK_INFO);
    }

    //***************************************************************************************
    // Overridden methods from the parent class

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the control strip, wires the buttons, restores dialog and status state from the
        // bundle, then either asks the manager to load the list, builds it directly from
        // resources, or waits for a load already in progress.
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio294999_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // NO_ID leaves the inflated root with the id from its own layout, which
            // onToolbarSwatchReady looks up by R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons absent from the layout are skipped; onClick tells the rest apart by view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b;
        b = (ImageButton) findViewById(R.id.prev);

        if (b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);

        if (b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);

        if (b != null)
        {
            b.setOnClickListener(this);
        }

        // Assumed present in audio_main; many methods use recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1)
        {
            defaultIconRes = StationNames.getDefaultIndex(this);
        }

        boolean restoreTrackInfo;

        if (savedInstanceState != null)
        {
            restoreTrackInfo = savedInstanceState.getBoolean(INSTANCE_ACTIVITY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = savedInstanceState.getString(INSTANCE_ACTIVITY_LAST_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_ACTIVITY_GETTING_TRACK_INFO);

            // A pending info fetch counts as restoring the dialog, so the load further down uses
            // max age 0.
            if (pendingItem != null)
            {
                restoreTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(INSTANCE_ACTIVITY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_ACTIVITY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_ACTIVITY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_ACTIVITY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_ACTIVITY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_ACTIVITY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_ACTIVITY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);

            // The saved title is put back at once, before the service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(INSTANCE_ACTIVITY_START_PROGRESS_ANIM);
            refreshEnabled = savedInstanceState.getBoolean(INSTANCE_ACTIVITY_REFRESH_ACTION_ENABLED);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_ACTIVITY_PLAYLIST_IS_EXPANDABLE);
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingRingtoneIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        else
        {
            restoreTrackInfo = false;
        }

        Intent intent = getIntent();

        // Read only on first creation; after recreation a consumed autoplay index is not taken
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // No manager work in progress: an expandable list is loaded with a maximum age of 86400000
        // ms, the same one day that onRestart writes as 24 * 60 * 60 * 1000, or 0 while an info
        // dialog is being restored; any other list is built synchronously from the four resource
        // arrays.
        if (!Audio294999_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294999_track_types,
                    R.array.Audio294999_track_files);

            if (playlistExpandable)
            {
                refreshEnabled = true;
                loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
                creator.path = "Audio294999/playlist_718718_671848_294999";

                Playlist.PlaylistExpander tracks = creator.fromResources(this, R.array.Audio294999_track_files,
                        R.array.Audio294999_track_titles,
                        R.array.Audio294999_track_descriptions,
                        R.array.Audio294999_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio294999_track_types, R.array.Audio294999_track_files);
            }

            if (Audio294999_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme take the colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Loads the ad into the same layout once the parent signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and clears the service reference before the parent tears
     * down.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is saving or expanding, cancels
     * the sync task, unbinds, unregisters the three receivers, stops the blinker and drops view
     * references.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the current playlist even if it wasn't changed, in case audio items were flagged.
        if (playlistExpandable && !Audio294999_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight is released too; both flags reset so the next onStart binds
        // again.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker is started again when the service reconnects in a paused state.
        if (progressBlinker != null)
            progressBlinker.stop();

        // Nulled so setTrackTitle and the Stopped handler look the views up again.
        trackTitleView = null;
        seekBar = null;

        // onCreateOptionsMenu or a later expand can start the spinner again.
        stopRefreshSpinner();
    }

    /**
     * For manager-built lists, re-reads the manager's last status: EXPANDED triggers a new expand,
     * SAVED a load with a one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio294999_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * True only with a bound service, a playlist, and the service's playlist the same as this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean sameList = false;

        if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
        {
            sameList = true;
        }

        return sameList;
    }

    /**
     * bg of -1 means no swatch colour, and the strip background is left as it is; the title text
     * colour is passed on to applyTheme as the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int swatchTitleTextColor)
    {
        if (bg != -1)
        {
            toolbarColor = bg;

            LinearLayout a = (LinearLayout) findViewById(R.id.music_controls);

            if (a != null)
            {
                a.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(swatchTitleTextColor);
    }

    /**
     * With bg -1 the accent comes from the toolbar theme's primary colour, otherwise bg is the
     * accent; the shuffle and repeat icons get the theme's secondary colour for it. Play, pause,
     * prev, next and the time and title texts use the accent.
     */
    private void applyTheme(int bg)
    {
        if (bg == -1)
        {
            int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbar_theme != 0)
            {
                Context base = ThemeUtils.getThemedContext(this, toolbar_theme);
                int c = ThemeUtils.getPrimaryColor(base);

                accentColor = c;
            }
        }
        else
        {
            accentColor = bg;
        }

        iconColor = accentColor;

        int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbar_theme != 0)
        {
            Context base = ThemeUtils.getThemedContext(this, toolbar_theme);
            int c = ThemeUtils.getSecondaryColor(base, accentColor);

            iconColor = c;
        }

        ImageView a;
        a = (ImageView) findViewById(R.id.play);

        if (a != null)
        {
            a.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        a = (ImageView) findViewById(R.id.pause);

        if (a != null)
        {
            a.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t;
        t = (TextView) findViewById(R.id.track_title);

        if (t != null)
        {
            t.setTextColor(accentColor);
        }

        t = (TextView) findViewById(R.id.time_current);

        if (t != null)
        {
            t.setTextColor(accentColor);
        }

        a = (ImageView) findViewById(R.id.prev);

        if (a != null)
        {
            a.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        a = (ImageView) findViewById(R.id.next);

        if (a != null)
        {
            a.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        a = (ImageView) findViewById(R.id.indicator_shuffle);

        if (a != null)
        {
            a.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        a = (ImageView) findViewById(R.id.indicator_repeat);

        if (a != null)
        {
            a.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);

        if (t != null)
        {
            t.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio294999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The layout whose views onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands this playlist to the service and starts the current index, or 0 without a
     * playlist; pause and stop forward actions. Prev and next go to the service only when it plays
     * this list; otherwise they move the list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View a)
    {
        if (a == null)
        {
            return;
        }

        int aId = a.getId();

        if (aId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (aId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (aId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (aId == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter a2 = recyclerView.getAdapter();

                if (a2 != null)
                    a2.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Audio294999.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (aId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent i = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter a2 = recyclerView.getAdapter();

                if (a2 != null)
                    a2.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Audio294999.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (aId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            Playlist.ShuffleMode m = getShuffleMode();

            if (m == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (aId == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
            Playlist.RepeatMode m = getRepeatMode();

            switch (m)
            {
                case OFF:
                    m = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(m, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    m = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(m, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    m = Playlist.RepeatMode.OFF;
                    setRepeatMode(m, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    //***************************************************************************************
    // Shuffle and repeat modes

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current drawable and tints it with the accent; every other mode resets
        // the shuffle icon and tints it with iconColor.
        ImageButton a = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (a != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    a.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    a.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    a.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    a.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    a.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Single repeat gets the repeat-one icon, all-tracks the plain repeat icon, both in the
        // accent; OFF and anything else get the plain icon in iconColor. In the ALL_TRACKS case
        // the second setColorFilter call is the one left in effect.
        ImageView a = (ImageView) findViewById(R.id.indicator_repeat);

        if (a != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    a.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    a.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    a.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    a.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    a.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    a.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    a.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Private file holding REPEAT_MODE and PLAYLIST_MODE, which the getters read back.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and stores it with
     * commit, which writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPrefs();

        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null)
            {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The stored value wins and defaults to OFF, so the fallbacks apply only when no preferences
     * object is returned; a stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sp = getPrefs();
        Playlist.RepeatMode rm = null;

        if (sp != null)
        {
            String rmString = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            rm = Playlist.RepeatMode.valueOf(rmString);
        }

        if (rm == null)
        {
            if (playlist != null)
            {
                rm = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                rm = audioService.getRepeatMode();
            }
            else
            rm = Playlist.RepeatMode.OFF;
        }

        return rm;
    }

    /**
     * Reshuffles this list, then reshuffles the service's list only when its order differs, so
     * when both are the same object it is shuffled once and both keep one order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playlist2 = null;

        if (audioService != null)
            playlist2 = audioService.getPlaylist();

        if (playlist2 != null)
        {
            playlist2.shuffleMode = shuffleMode;

            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !playlist2.hasSameOrder(playlist)))
            {
                playlist2.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = getPrefs();

        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null)
            {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                spe.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sp = getPrefs();
        Playlist.ShuffleMode sm = null;

        if (sp != null)
        {
            String smString = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            sm = Playlist.ShuffleMode.valueOf(smString);
        }

        if (sm == null)
        {
            if (playlist != null)
            {
                sm = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                sm = audioService.getShuffleMode();
            }
            else sm = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return sm;
    }

    /**
     * Before API 23 no special permission exists and the result is true; from API 23 the system's
     * canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    /**
     * Remembers the request, then asks the user; OK opens the system write-settings screen for
     * this package with request code 50, whose result arrives in onActivityResult. Cancel or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRequestType = type;
        pendingRingtoneIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface a, int w)
                    {
                        switch (w)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.solnorel.kicau25.id");
                                intent.setData(uri);
                                startActivityForResult(intent, WRITE_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface a)
                    {
                        pendingRequestType = -1;
                        pendingRingtoneIndex = -1;
                    }
                }
        );
    }

    /**
     * Second gate after write-settings: storage permission. Without it a rationale dialog or a
     * direct request follows, using the sound kind as request code so onRequestPermissionsResult
     * can map it back; with it the sound is set at once and the pending request cleared.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        pendingRequestType = type;
        pendingRingtoneIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface a, int w)
                            {
                                switch (w)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType holds the same value as type here,
                                        // since it was set at the top of this method.
                                        ActivityCompat.requestPermissions(Audio294999.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface a)
                            {
                                pendingRequestType = -1;
                                pendingRingtoneIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Safe to set the ringtone.
            switch (type)
            {
                case WRITE_REQUEST_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_REQUEST_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_REQUEST_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the player state name and current
     * index when a playlist exists; nothing is stored without a layout manager.
     */
    private void savePlaybackState()
    {
        // Save the scroll position and playback state.
        int listIndex = 0;

        if (layoutManager != null)
        {
            int li = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (li != RecyclerView.NO_POSITION)
            {
                listIndex = li;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            if (sp != null)
            {
                SharedPreferences.Editor edit = sp.edit();

                if (edit != null)
                {
                    edit.putInt(PLAYBACK_STATE_LIST_INDEX, listIndex);

                    if (playlist != null)
                    {
                        edit.putString(PLAYBACK_STATE_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(PLAYBACK_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the saved scroll row,
     * then handles autoplay or a pending refresh the same way onServiceConnected does, but only
     * with the service already bound.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294999));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if (sp != null)
        {
            int listIndex = sp.getInt(PLAYBACK_STATE_LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without the service, autoPlayTrack and pendingRefresh stay set for onServiceConnected to
        // handle.
        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (pendingRefresh)
                {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    {
                        // Make sure the first track starts to play with this playlist.
                        playTrack(0);
                    }
                }
                else
                {
                    // Returning here leaves pendingRefresh untouched.
                    return;
                }

                pendingRefresh = false;
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index, takes the item from the adapter, and returns when there is none.
     * With the service present it gets this playlist and a play intent for the index; if not yet
     * bound, the same intent is used to bind.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
            startService(i);

            // Nulled so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;

                bindService(i, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Saves the scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retained = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being carried across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Shows share as an action, keeps refresh only when refreshEnabled, and starts a spinner
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, m);

        MenuItem item;

        if (shareMenuShown)
        {
            item = m.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            m.removeItem(R.id.share);
        }

        if (refreshEnabled)
        {
            refreshMenuItem = m.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;

            m.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, m, false);
    }

    /**
     * Stops the blinker only when the time view has been found, and then forces the time text
     * visible so a stop never leaves it hidden.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null)
        {
            if (currentTimeView != null)
            {
                progressBlinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Central refresh of the strip. When the service is missing or plays another list, everything
     * is reset to zero and the no-track title. Otherwise the seek bar is set from the current
     * track, the title updated when no title view was cached or it shows no-track, and the
     * one-second update loop started while playing.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService == null) || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    else if ((statusText == null) || (
                            (statusText != null) && (statusText.equals(
                                    getString(R.string.no_track)))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    String cur;
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        cur = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        cur = "0:00";
                    }

                    setCurrentTimeText(cur);

                    int dur = audioService.getDuration();
                    String total;

                    if (dur != -1)
                    {
                        total = TimeFormatter.format(dur);
                    }
                    else
                    {
                        total = "0:00";
                    }

                    setTotalTimeText(total);

                    if (audioService.isPlaying())
                    {
                        // Update again after a second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. The fromUser flag filters out
                // programmatic setProgress calls, so updates from the loop and broadcasts never
                // seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar a, final int p, boolean f)
                    {
                        if (f && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                // Use the new position
                                audioService.seekTo(p);
                            }

                            // The time text follows the drag even when the service plays another
                            // list, although no seek is made then.
                            setCurrentTimeText(TimeFormatter.format(p));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar a)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar a)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Each entry uses its action as group and the row position as item id. The ringtone entry
     * needs a phone radio; an invalid position adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu m, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            m.setHeaderTitle(item.title);
            m.add(TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            m.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed)
        {
            if (hasPhoneService())
            {
                m.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed)
        {
            m.add(TYPE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            m.add(TYPE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            m.add(TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        // An id of -1 is passed to the parent unhandled.
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId)
        {
            case TYPE_TRACK_INFO:
            {
                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch for pendingItem.
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null)
                    {
                        if (item2.type.isLiveStream())
                        {
                            pendingItem = item2;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        else
                        {
                            pendingItem = item2;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }

                break;
            }

            case TYPE_RINGTONE:
                // Each sound kind passes the write-settings gate first, then the storage
                // permission check.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(WRITE_REQUEST_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(WRITE_REQUEST_RINGTONE, index);
                    }
                }

                break;

            case TYPE_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(WRITE_REQUEST_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(WRITE_REQUEST_NOTIFICATION, index);
                    }
                }

                break;

            case TYPE_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(WRITE_REQUEST_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(WRITE_REQUEST_ALARM, index);
                    }
                }

                break;

            case TYPE_SHARE:
            {
                if (shareAllowed)
                {
                    AudioItem audioItem;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    if (audioItem != null)
                    {
                        // With no text from the item, the station name is used.
                        String text = buildTrackText(audioItem);

                        if ((text == null) || (text.length() == 0))
                            text = getString(R.string.listening_to,
                                    StationNames.getName(this, defaultIconRes));

                        Intent intent =
                                new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case TYPE_DOWNLOAD_AND_PLAY:
            {
                // Wraps a play intent in a PendingIntent and hands it to the download so playback
                // starts when the file arrives. IdGenerator.next gives each PendingIntent its own
                // request code, and a second PendingIntent reloads the playlist file.
                if (playlist == null)
                    return true;

                AudioItem selItem = playlist.getItem(index);

                if ((selItem == null) || !selItem.isDownloadable() || selItem.type.isLiveStream())
                {
                    break;
                }

                int requestCode = IdGenerator.next();
                Playlist playlist2 = playlist;
                String title = selItem.title;

                Intent parentIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null,
                        this, AudioService.class);
                // Add the track index to start autoplaying it.
                parentIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
                parentIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

                if (playlist2 != null)
                parentIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", playlist2.id);

                parentIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio294999_PlaylistManager.getPackagePrefix());

                if ((title != null) && !title.isEmpty())
                {
                    parentIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                }

                Intent i = Audio294999_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                // Specify an Intent to send back to reload the playlist in case it is lost in the
                // meantime.
                PendingIntent pi = PendingIntent.getService(this,
                        IdGenerator.next(), i, 0);
                parentIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", pi);

                PendingIntent parentPendingIntent =
                        PendingIntent.getService(this,
                                requestCode, parentIntent, 0);

                // Without a bound cache service the same request goes out as a DOWNLOAD intent
                // with autoplay on.
                if (parentPendingIntent != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.download(selItem.uri, false, true, parentPendingIntent);
                    }
                    else
                    {
                        Intent intent =
                                new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", selItem.uri);
                        intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                        intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", parentPendingIntent);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case TYPE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem selItem = playlist.getItem(index);

                    // Only downloadable items that are not live streams are queued; without the
                    // cache service a DOWNLOAD intent with autoplay off is sent.
                    if ((selItem != null) && selItem.isDownloadable() && !selItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(selItem.uri);
                        }
                        else
                        {
                            Intent i = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", selItem.uri);
                            i.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }

                break;
            }

            case TYPE_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem selItem = playlist.getItem(index);

                    if (selItem != null)
                    {
                        cacheService.cancelDownload(selItem.uri);
                    }
                }

                break;
            }

            case TYPE_PLAY:
            case TYPE_PLAY_NOW:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case TYPE_PAUSE:
            {
                // Pause the currently playing track, if visible.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }

                break;
            }

            case TYPE_STOP:
            {
                // Stop the currently playing track, if visible.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }

                break;
            }

            case TYPE_START_OVER:
            {
                // If visible and playing, start it over back at the start.
                if ((audioService != null) && (playlist != null))
                {
                    // On the current track the service seeks to 0 and the cache progress resets;
                    // on any other row only the cache progress resets. The rows redraw when either
                    // applied.
                    boolean handled = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }

                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case TYPE_DELETE_FROM_CACHE:
            {
                if (playlist != null)
                {
                    AudioItem selItem = playlist.getItem(index);

                    if (selItem != null)
                    {
                        // Without the cache service a DELETE intent is sent to it instead.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(selItem.uri);
                        }
                        else
                        {
                            Intent i = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", selItem.uri);

                            startService(i);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above counts as consumed.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // The request code is the sound kind; when granted the stored row is set. An empty result
        // array means the request was cancelled.
        switch (requestCode)
        {
            case WRITE_REQUEST_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case WRITE_REQUEST_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case WRITE_REQUEST_ALARM:
            {
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every path, the parent's codes included.
        pendingRequestType = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Back from the settings screen: resultCode is not used, canWrite is checked again, and a
        // still-pending request continues to the storage check.
        switch (requestCode)
        {
            case WRITE_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingRequestType != -1) &&
                            (pendingRingtoneIndex != -1))
                    {
                        setRingtoneWithPermission(pendingRequestType, pendingRingtoneIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingRingtoneIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @SuppressWarnings("deprecation")
    private void setAsRingtone(int position, int type)
    {
        // Refuses without mounted external storage, without a playlist, for an invalid row, for
        // live streams, and for ringtones on a device without a phone radio; otherwise passes
        // item, folder and type to SetRingtoneService.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                audioItem= playlist.getItem(position);
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem != null)
        {
            if (audioItem.type.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else
            {
                if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager
     * counts as a phone.
     */
    private boolean hasPhoneService()
    {
        // Check if this device is a tablet or phone, if possible
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean phone = true;

        if (tm != null)
        {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                phone = false;
        }

        return phone;
    }

    /**
     * Looks the view up once and caches it; a layout without the view makes this a no-op.
     */
    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s)
    {
        // statusText is updated even when the view is missing, so comparisons and saved state see
        // the latest text.
        statusText = s;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                // The cancel listener acts only while a task is pending; removeDialog makes the
                // next show build a fresh dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface a)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;
                            Audio294999.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface a, int s)
                            {
                                // Clearing the flag stops the dialog from being restored after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface a)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Runs each time the progress dialog is shown and starts the fetch for
                // pendingItem; a null item posts a ToastRunnable instead.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    // Live streams fetch stream info only for a url different from lastBadHtml;
                    // otherwise the dialog opens at once with empty info.
                    if (item.type.isLiveStream())
                    {
                        if (isNewUrl(item.uri))
                        {
                            pendingItem = item;

                            // The result reaches the activity through TrackInfoAudioItemListener,
                            // which receives the activity and the item.
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new TrackInfoAudioItemListener(this, item));
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showShoutcastTrackInfo(item, ShoutcastInfo.empty());
                        }

                        break;
                    }

                    pendingItem = item;

                    TrackInfoListener listener = new TrackInfoCallbackListener(this, item);

                    // Asset items are opened from the app's assets. Example: folder "music" and
                    // uri "a.mp3" open "music/a.mp3"; an empty or missing folder opens the uri
                    // alone.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try
                        {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened shows the item's own title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }

                        break;
                    }

                    // Any other item has its info read from its uri by StreamInfoTask.
                    StreamInfoTask urlTask = new StreamInfoTask(listener);
                    pendingTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                }
                else if (handler != null)
                {
                    // Nothing to fetch, so removal of the progress dialog and the failure toast are
                    // posted to run after this prepare call returns.
                    handler.post(new ToastRunnable(this));
                }

                break;
            }

            case DIALOG_TRACK_INFO:
                // Skipped unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || (trackInfoView == null))
                    return;

                TextView t;
                String s, text;

                t = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (t != null)
                {
                    // A missing title shows the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        text = trackInfoTitle;
                    }
                    else
                    {
                        text = getString(R.string.track_has_no_title);
                    }

                    t.setText(text);
                }

                s = trackInfoArtist;
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section (artist, album, year, stream status, description) shows only when
                // its text is non-empty; heading, rule and text are shown or hidden together.
                if ((s != null) && (s.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(s);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                s = trackInfoAlbum;
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((s != null) && (s.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(s);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                s = trackInfoYear;
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((s != null) && (s.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(s);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                s = trackInfoShoutcast;
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((s != null) && (s.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(s);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                s = trackInfoDescription;
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((s != null) && (s.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(s);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll
                        ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the new text is laid out; the
                            // offset is only restored when a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            default:
                // do nothing
                break;
        }
    }

    @Override
    protected void onStart()
    {
        // Reads the player type, binds to the audio service with a START action unless already
        // bound or binding, registers the three receivers once, and refreshes the controls.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so a second onStart or playTrack does not bind again.
            bindRequested = true;
            Intent a = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
            a.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

            bindService(a, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Register for only the particular broadcasts we are interested in.
            IntentFilter filter =
                    new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Register for the ringtones as well as service errors.
            IntentFilter filter =
                    new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.solnorel.kicau25.id.Audio294999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solnorel.kicau25.id.Audio294999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solnorel.kicau25.id.Audio294999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Until the service connects this shows the no-track state; onServiceConnected calls
        // updateControls again.
        updateControls();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is parcelled so the fetch can start again after recreation.
        if (pendingItem != null)
            outState.putParcelable(INSTANCE_ACTIVITY_GETTING_TRACK_INFO, pendingItem);

        outState.putString(INSTANCE_ACTIVITY_LAST_HTML, lastBadHtml);
        outState.putBoolean(INSTANCE_ACTIVITY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View a = trackInfoView.findViewById(R.id.scrollview);

                if (a != null)
                {
                    trackInfoScrollY = a.getScrollY();

                    outState.putInt(INSTANCE_ACTIVITY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(INSTANCE_ACTIVITY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_ACTIVITY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_ACTIVITY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_ACTIVITY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_ACTIVITY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_ACTIVITY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_ACTIVITY_START_PROGRESS_ANIM, refreshSpinning);
        outState.putBoolean(INSTANCE_ACTIVITY_REFRESH_ACTION_ENABLED, refreshEnabled);
        outState.putBoolean(INSTANCE_ACTIVITY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
        outState.putInt("PendingRequestType", pendingRequestType);
        outState.putInt("PendingTrackIndex", pendingRingtoneIndex);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes.
        MenuItem smItem = m.findItem(R.id.shuffle_mode);

        if (smItem != null)
        {
            SubMenu sm = smItem.getSubMenu();

            if (sm != null)
            {
                boolean sequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;

                int b = sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                smItem = sm.findItem(b);

                if (smItem != null)
                {
                    smItem.setChecked(true);
                }
            }
        }

        smItem = m.findItem(R.id.repeat_mode);

        if (smItem != null)
        {
            SubMenu sm = smItem.getSubMenu();

            if (sm != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int b = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        b = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        b = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                smItem = sm.findItem(b);

                if (smItem != null)
                {
                    smItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(m);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle entries and repeat entries without a playlist set done to false, so the parent
        // sees them too; goto_current_track only shows a toast.
        boolean done = true;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    done = false;

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    done = false;

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    done = false;

                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(Audio294999.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            case R.id.refresh:
            {
                // The scroll row is saved before the expand so refreshPlaylistView can restore it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }

                break;
            }

            case R.id.share:
            {
                String text = "";

                // Uses the service's now-playing text plus a remote uri while it has a track,
                // otherwise the playlist's current item; the station name is the last fallback.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String titleText = audioService.getNowPlayingText();

                    if ((titleText != null) && (titleText.length() > 0) &&
                            !titleText.equals(getString(R.string.no_track)))
                    {
                        titleText = getString(R.string.listening_to, titleText);

                        text = titleText;
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null)
                            && (audioItem.isRemote()))
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int index = playlist.getCurrentIndex();

                        if (index != -1)
                        {
                            text = buildTrackText(playlist.getCurrentItem());
                        }
                    }
                }

                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                break;
            }

            default:
                done = false;
                break;
        }

        if (!done)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Fallback when an asset cannot be opened: removes the progress dialog (id 3,
     * DIALOG_GETTING_TRACK_INFO), shows the info dialog (id 2, DIALOG_TRACK_INFO) with only the
     * item's title and description, and clears the pending fetch. Being static, it reaches the
     * activity through owner.
     */
    static final class TrackInfoRunnable implements Runnable {

        final Audio294999 owner;

        final AudioItem item;

        TrackInfoRunnable(Audio294999 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.pendingTask = null;
            owner.pendingItem = null;

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2); // Track info dialog.
        }
    }
}
