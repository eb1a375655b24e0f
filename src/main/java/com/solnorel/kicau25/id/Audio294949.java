/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService by sending it action intents and reading its
 * state from local broadcasts. The playlist is either built at once from resource arrays or loaded
 * and expanded in the background by Audio294949_PlaylistManager. That manager hands the result
 * back through its static current-playlist slot and a broadcast, which PlaylistManagerReceiver
 * installs in both the activity and the service. Shuffle and repeat modes are saved in shared
 * preferences and copied into both the activity's list and the service's list. Per-track context
 * menu actions cover the info dialog, ringtone, notification and alarm sounds (after permission
 * checks), sharing and cache downloads. Binding and receiver registration happen in onStart and
 * are undone in onStop, so service updates reach the screen only between those two calls.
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
 * PlaylistAdapter is given this activity three times (as context, item-click listener and
 * context-menu listener), so row taps reach onItemClick and long-presses reach
 * onCreateContextMenu. The control buttons reach onClick.
 */
public class Audio294949 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //
    // Properties.
    //
    private LocalBroadcastManager BroadcastManager;
    /**
     * Cached lookup that is set to null in playTrackAt and onStop, so the next setTrackTitle or
     * updatePlayerUi calls findViewById again instead of keeping a stale view.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's own list. It stays null until it is built from resources in onCreate or
     * delivered by the playlist manager. onServiceConnected may replace it with the service's
     * instance when the two lists match, after which both sides share one object.
     */
    private Playlist playlist;
    /**
     * Reassigned on every updatePlayerUi call. Its range is set from the service's duration, so
     * progress values use the same units as getDuration and getCurrentPosition.
     */
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    /**
     * One toast is kept and its text changed, so quick repeated mode changes replace the message
     * on screen instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Set only when onToolbarSwatchReady receives a light swatch other than -1, and then used as
     * the background of the control strip.
     */
    private int toolbarColor;
    /**
     * Starting tint for play, pause, title and time views until applyThemeColors runs at the end
     * of onCreate and replaces it.
     */
    private int colorLight = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyThemeColors first
     * copies colorLight into it, then replaces it when the toolbar theme gives a secondary color.
     */
    private int colorDark = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Receivers compare it
     * with the no_track string to decide whether to blank the title, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected or onStop. playTrackAt
     * uses it to choose between binding and updating the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not bind a second time while a
     * connection is still pending. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindPending = false;
    private static boolean canUseCache = true;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so that a background sync does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * These flags decide which context-menu and action-bar items are offered, and
     * onContextItemSelected checks them again before acting on a group.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    private View infoDialogView;
    /**
     * True when the track resources need the playlist manager. It makes onStop save the playlist
     * and onRestart reload or re-expand it, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
     * and sets refreshMenuItem to null.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can expand the action view once the item is created.
     */
    private boolean progressRunning;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Its OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean trackInfoShowing;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheConnection ringtoneTask;
    /**
     * Request to start track 0 once both the playlist and the service exist. onCreate clears it,
     * and refreshList and onServiceConnected act on it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none. It is
     * consumed by whichever of refreshList or onServiceConnected first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate; -1 means no display was available.
     */
    private int rotation = -1;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it is tied to the main thread's looper and posted runnables
     * such as showTrackInfo's body run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Pending ringtone request type: 1 for ringtone, 2 for notification, 3 for alarm, -1 for none.
     * It doubles as the runtime permission request code, and every finished or declined request
     * resets it to -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * Track index that goes with pendingPermissionCode and is read when a permission answer
     * arrives. It is saved with the instance state so the answer can still be applied after
     * recreation.
     */
    private int pendingPermissionTrack = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();
    /**
     * -1 until onCreate replaces it with StationNames.getDefaultIndex. It is then passed to
     * StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;

    //
    // Private methods.
    //
    private boolean isPlayingCurrentPlaylist()
    {
        // Most service-driven UI changes are gated on this check, so playback of another playlist
        // does not move this screen's seek bar, title or buttons.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23. On older releases WRITE_SETTINGS is granted
        // at install time, so the method answers true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only a phone type of
        // PHONE_TYPE_NONE makes this return false.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        //noinspection RedundantIfStatement
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;

        return true;
    }

    private void showRefreshAction()
    {
        // Before onCreateOptionsMenu the item is null, so the request is only remembered in
        // progressRunning and replayed when the menu is built.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in both cases so that a later menu rebuild does not restart the spinner.
        progressRunning = false;
    }

    /**
     * Asks the manager service to read the saved playlist file. Files older than maxAgeMillis are
     * not accepted, so 0 forces a fresh result. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Start loading the playlist in the background.
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294949.PlaylistManager.action.LOAD", null, this, Audio294949_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294949_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * absent or playing another list, the controls are reset to an idle state instead.
     */
    private void updatePlayerUi()
    {
        // Looked up every time because onStop nulls the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            int duration;
            if (audioService.hasTrack())
            {
                duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is replaced only when none has been set or it still shows no_track, so
                // an error message or text from a broadcast is not overwritten here.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                String text;
                // A position of -1 from the service is shown as 0:00 with the bar at the start.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }

                setCurrentTime(text);

                duration = audioService.getDuration();
                if (duration != -1)
                    text = TimeFormatter.format(duration);
                else
                    text = "0:00";

                setTotalTime(text);

                // Starts the once-a-second progressRunnable loop, which keeps reposting itself
                // until the service stops playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is attached again on each call. The fromUser check ignores the
            // setProgress calls made by the progress loop and receivers, so those updates never
            // turn into seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        // If we're playing the current playlist, seek the AudioService player.
                        //
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Receives the service's real state here; updatePlayPauseButtons then also requires
            // that this playlist is the one playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Idle state: the bar is disabled at 0, play is shown, both times read 0:00 and the
            // title reads no_track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideCurrentTime();

            // Redraws the rows so that per-row playing markers from an earlier session are
            // cleared.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named file shared under a fixed name, unlike getPreferences in savePlaybackState,
        // which Android ties to this activity's class name.
        return this.getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference read supplies SEQUENTIAL as its default and valueOf never returns null, so
     * the fallback chain below runs only when getPrefs itself returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same pattern as getShuffleMode: a stored name with an OFF default, and fallbacks used only
     * without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Lower-cases the literal, so the result is always audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Passing true still shows the play button unless this activity's playlist is the one the
     * service holds; exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();

        // Play button.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Pause button.
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle drawable with colorDark and SHUFFLE tints the current drawable
     * with colorLight. Any other mode gets the dark tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        int color;
        switch (mode)
        {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = colorDark;
                break;

            case SHUFFLE:
                color = colorLight;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat icon dark, ONE_TRACK the repeat-one icon light, and ALL_TRACKS
     * the plain icon light. The filter set after the switch is what the view keeps for the three
     * named modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        int color;
        switch (mode)
        {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = colorDark;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = colorLight;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = colorLight;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to both lists, redraws the icon and saves it with commit, which writes
     * synchronously. The menu path passes a null message, so no toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Shuffle reorders the list in place, so the order changes as soon as shuffle is
            // switched on, not at the next track.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same playlist twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE, the same key getShuffleMode reads, so the choice survives
        // restarts and reaches lists built later.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service takes the mode through its own setter, while the activity's list takes it
     * through the field; both happen before the icon and preference update.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under REPEAT_MODE so that getRepeatMode and lists built later pick it up.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, which lets callers pass null to change a mode
        // silently.
        if (message != null && message.length() > 0)
        {
            // Reuse a single toast so repeated messages replace each other.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Lazy lookup; if the layout has no time_current view the call does nothing.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Decides whether a live stream's metadata is fetched in onPrepareDialog. While lastBadHtml is
     * null, any non-null URL passes.
     */
    private boolean isSameAsTrack(String trackUrl)
    {
        // True for a non-null URL that differs from lastBadHtml.
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Called from CacheSyncTask's background thread. An empty or null name, or no bound cache
     * service, counts as a missing file without touching the file system.
     */
    private boolean cacheFileExists(String cachePath)
    {
        return audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(audioCacheService.getCachePath(cachePath)).exists();
    }

    /**
     * statusText is updated even when no view exists, so the receivers' later comparisons with
     * no_track still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The blinker may have left the time view INVISIBLE, so stopping it is followed by making the
     * view visible again; nothing changes when either object is null.
     */
    private void hideCurrentTime()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". When
     * isRemote() is true, the URL follows after one space. No title gives the bare URL, and no
     * title or URL gives an empty name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts that are present go inside the brackets, joined by commas. Artist
                // "Band" and album "Live" with no year give "Song (Band, Live)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items have the URI appended after a space, so shared text carries the
                // stream address.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                nowPlaying = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlaying = item.uri;
            }
        }

        // The name goes through listening_to unless it is empty.
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return nowPlaying;
    }

    /**
     * Sets only title, shoutcast and description for dialog 2, and always clears artist, album and
     * year. ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as
     * having no metadata.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // A non-empty song title makes the heading two lines apart, such as "Radio" then a
            // blank line then "Song Name"; otherwise it is just the item title.
            infoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines: online or offline depending on whether status is non-zero, then current
            // and unique listeners, peak, maximum, and bitrate, each from a string resource with
            // its number.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The fetch is over once results arrive, so the task and pending item are cleared at once;
        // the progress dialog's cancel handler then has nothing left to cancel.
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // Dialog changes are posted to the handler so they run on the UI thread: progress
            // dialog 3 is removed, the info fields are filled, and dialog 2 is shown, which
            // onPrepareDialog fills from those fields.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A new item starts at the top of the description; only a restored dialog
                    // keeps its saved scroll offset.
                    infoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isSameAsTrack(item.uri);
                }
            });
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        // -1 means no row is fully visible, for example in an empty list, and is stored as 0 so
        // that refreshList scrolls to the top.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1)
            firstVisible = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null)
                {
                    // Saved only with a playlist present; listIndex is saved in every case.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            // The index is moved even if the method returns early below, so the list's selection
            // reflects the tap without a bound service.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item == null)
            return;

        // Without a bound service nothing plays; onServiceConnected later honours only the
        // autoplay requests, not this tap.
        if (audioService == null)
            return;
        // The list is handed over before the play intent so the service resolves TRACK_INDEX
        // against this playlist.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);
        startService(intent);

        // New track. Clear titleView (the TextView) so it gets looked up again.
        //
        titleView = null;

        // If the service is not bound yet, it is bound now with the same play intent, and
        // onServiceConnected refreshes the UI once the connection arrives.
        if (!serviceBound)
        {
            bindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlayerUi();
        }
    }

    /**
     * Places the expander's settings in the manager's static current-playlist slot before sending
     * the EXPAND intent. The intent carries the four resource array ids and asks for a save
     * afterwards, and the finished list arrives as a PLAYLIST_EXPANDED broadcast. The spinner
     * stays expanded until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294949.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio294949_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio294949/playlist_718718_671848_294949";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = this.getClass().getName();   // The owning activity's class name
        Audio294949_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294949_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294949_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294949_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294949_track_types);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294949_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    
    /**
     * Uses the same static slot to pass the current list to the manager, so the slot must be set
     * before the SAVE intent is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294949.PlaylistManager.action.SAVE", null, this, Audio294949_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294949_playlist.json");
        Audio294949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs or updates the adapter, restores the scroll position saved by savePlaybackState,
     * then handles any pending autoplay once both the playlist and the service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294949));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist. Example: autoPlayTrack 3 while paused on this list
                // leaves playback alone, but 3 is still cleared.
                boolean playerBusy = audioService.isStopped() || audioService.isPaused() && !playingCurrent;
                if (playerBusy)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // A plain refresh returns here without clearing autoPlayPending.
                if (!autoPlayPending)
                    return;
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean playerBusy = audioService.isStopped() || audioService.isPaused() && !playingCurrent;
                if (playerBusy)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    //
    // Public methods.
    //

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id encodes the track position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices whose phone type is NONE.
            if (showRingtoneItem && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationItem)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmItem)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareItem)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // item.getItemId() is the track index.
        //
        int id = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (id == -1)
            return super.onContextItemSelected(item);
        Intent intent;

        // item.getGroupId() is the menu action group.
        //
        switch (item.getGroupId())
        {
            case 6:
                // Show the track info.
                //
                if (playlist != null)
                {
                    // The item is stored in pendingItem before showDialog(3), because
                    // onPrepareDialog for the progress dialog reads it to start the fetch.
                    AudioItem playerItem = playlist.getItem(id);
                    if (playerItem != null)
                    {
                        playerItem.type.isLiveStream();
                        pendingItem = playerItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (showRingtoneItem)
                {
                    // With settings access already granted the flow goes straight to the
                    // storage-permission step; otherwise the system settings screen is offered
                    // first. The group number is reused as the request code, 1 to 3.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                    return true;
                }
                break;

            case 2:
                if (showNotificationItem)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                    return true;
                }
                break;

            case 3:
                if (showAlarmItem)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                    return true;
                }
                break;

            case 4:
                if (showShareItem)
                {
                    intent = null;
                    int errorResId = -1;
                    if (playlist != null)
                    {
                        AudioItem selItem = playlist.getItem(id);
                        if (selItem != null)
                        {
                            // An item with neither title nor URI yields empty text, so the station
                            // name from StationNames is shared instead.
                            String nowPlaying = buildNowPlayingText(selItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorResId = R.string.error_no_playlist;
                    }
                    // An error toast and a share are alternatives: errorResId stays -1 exactly
                    // when an intent was built.
                    if (errorResId != -1)
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // The play intent is wrapped in a PendingIntent that the download handles. Example:
            // each call draws two fresh request codes from IdGenerator, so PendingIntents for
            // different tracks do not replace one another.
            case 11:
                // Download and play once the download has started.
                if (playlist != null)
                {
                    AudioItem playerItem = playlist.getItem(id);
                    if (playerItem != null && playerItem.isDownloadable() && !playerItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist listData = playlist;
                        String title = playerItem.title;
                        Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                        if (listData != null)
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", listData.id);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294949_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                        // A second PendingIntent for loading the playlist file travels inside the
                        // play intent, so the service can reload the list from the same file name
                        // this activity uses.
                        Intent loadIntent = Audio294949_PlaylistManager.createLoadIntent(this, "Audio294949_playlist.json");
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent
                        // attached.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(playerItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", playerItem.uri);
                            intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                            intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues a download without autoplay, using the bound service when available or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem playerItem = playlist.getItem(id);
                    if (playerItem != null && playerItem.isDownloadable() && !playerItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(playerItem.uri);
                            return true;
                        }
                        intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", playerItem.uri);
                        intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the case falls through to the
            // final return true without acting.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem playerItem = playlist.getItem(id);
                    if (playerItem != null)
                    {
                        audioCacheService.cancelDownload(playerItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only on the track the service is currently playing from this
                // list; a pause or stop chosen on any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // For the current track, playback seeks to 0 and the cached progress is reset. For
                // other tracks only the cached progress is reset, which needs the cache service,
                // and the list is redrawn only when something was reset.
                boolean restarted = false;
                if (audioService != null && playlist != null)
                {
                    boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingCurrentPlaylist && this.playlist.isCurrentIndex(id))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(this.playlist.getUri(id), 0);
                        restarted = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(this.playlist.getUri(id), 0);
                        restarted = true;
                    }
                    if (restarted)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    // Deletion goes to the bound cache service directly, or as a DELETE intent
                    // when it is not bound.
                    AudioItem playerItem = playlist.getItem(id);
                    if (playerItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(playerItem.uri);
                            return true;
                        }
                        intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", playerItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached by every listed group, even when its guard failed and it only broke out of the
        // switch, so those menu items count as handled.
        return true;
    }

    //
    // Overridden methods.
    //

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio294949_activity_title);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the ones setRingtoneWithPermission passes to requestPermissions. The
        // track comes from pendingPermissionTrack, which the saved instance state keeps across
        // recreation.
        switch (permsRequestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not and whatever the code, so a later answer
        // cannot reuse an old track index.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play always hands this activity's list to the service first and restarts
                    // from its current index, or index 0 with no playlist, at position 0.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service plays this list, it moves to the previous track. Otherwise only
                // the list's own selection moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // MANUAL tells the playlist that the user asked for the step; the service is
                    // not involved here.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is forced into the action bar with the share icon; otherwise it is
        // removed from the inflated menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed playlists. A spinner request made
        // before the menu existed is replayed here.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload takes the inflater and a false flag alongside the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the "off" entry; every other mode checks "on".
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the "off" entry, so only ONE_TRACK and ALL_TRACKS select another
                // entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList returns to the
                // same row once PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String nowPlaying = "";
                // With a track in the service, its own now-playing text is used (skipping
                // no_track), plus the URI for remote items. Otherwise the list's current item is
                // formatted by buildNowPlayingText.
                if (audioService != null && audioService.hasTrack())
                {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, status);

                    AudioItem item_playerItem = audioService.getCurrentItem();
                    if (item_playerItem != null && item_playerItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item_playerItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem playerItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(playerItem);
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items are handled here but still reported as not consumed, so the
                // base class also receives them.
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they pass to the base class unchanged.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    consumed = false;
                break;

            default:
                consumed = false;
        }

        // Returns false only when neither this switch nor the base class handled the item.
        if (!consumed)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Restore saved state
        super.onCreate(savedInstanceState);
        BroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize
        setToolbarTitle(R.string.Audio294949_activity_title);

        // Initialize custom controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The control strip is inflated into the stub. NO_ID keeps the stub's id off the
            // inflated view, so later lookups by R.id.music_controls reach the strip's own root id
            // from the layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // which saves a layout pass on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // Restore the track information dialog state.
        boolean showingOrPending;
        if (savedInstanceState != null)
        {
            showingOrPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = showingOrPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch counts as showing the dialog, so the saved playlist file is not
            // accepted and a fresh load is forced.
            if (this.pendingItem != null)
                showingOrPending = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingPermissionCode = savedInstanceState.getInt("PendingRequestType", -1);
            this.pendingPermissionTrack = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        else
        {
            showingOrPending = false;
        }

        // Process the intent for autoplay.
        Intent intent = this.getIntent();
        // Read only on a fresh start, so a rotation does not replay the autoplay request.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Expand the playlist items or load the playlist. If the playlist is already being loaded then don't
        // start another load.
        //
        this.autoPlayPending = false;
        if (!Audio294949_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294949_track_types, R.array.Audio294949_track_files);
            if (playlistExpandable)
            {
                // Load the saved playlist file in the background; a day-old file is accepted unless the track info
                // is being restored.
                refreshNeeded = true;
                // 86,400,000 ms is 24 hours; 0 makes any stored file too old.
                long maxAgeMillisecs = !this.trackInfoShowing && !showingOrPending ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMillisecs);
            }
            else
            {
                // Use the track items from resources.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio294949/playlist_718718_671848_294949";
                pe = pe.fromResources(this, R.array.Audio294949_track_files, R.array.Audio294949_track_titles, R.array.Audio294949_track_descriptions, R.array.Audio294949_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = this.getClass().getName();
                // A list built from resources is ready at once, so refreshList runs now instead of
                // waiting for a broadcast.
                this.playlist = pe.build();
                refreshList();
            }
        }
        else
        {
            // A playlist load is already running; only work out whether the playlist is expandable.
            //
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294949_track_types, R.array.Audio294949_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running keeps the refresh spinner going on the recreated
            // activity.
            if (Audio294949_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        //
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Apply the default control colors.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int color)
    {
        // -1 means no color was supplied. The primary color of the toolbar theme is used when the
        // attribute exists; otherwise colorLight keeps its current value.
        if (color == -1)
        {
            int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResourceId));
                colorLight = color;
            }
        }
        else
        {
            colorLight = color;
        }

        // colorDark falls back to colorLight unless the toolbar theme yields a secondary color,
        // which is derived from colorLight.
        colorDark = colorLight;
        int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            colorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResourceId), colorLight);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(colorLight, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(colorLight, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(colorLight);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(colorLight);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(colorLight, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(colorLight, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(colorLight);
    }

    @Override
    protected void onToolbarSwatchReady(int lightSwatch, int darkSwatch)
    {
        // A light swatch of -1 leaves the strip background unchanged. The dark swatch is passed on
        // as the tint, so a -1 there falls back to the theme colors.
        if (lightSwatch != -1)
        {
            toolbarColor = lightSwatch;
            LinearLayout llLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llLayout != null)
                llLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(darkSwatch);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart()
    {
        // For an expandable playlist, resume the ads and re-expand or reload the playlist depending on its status.
        //
        super.onRestart();
        // Only manager-backed playlists are refreshed. EXPANDED re-expands and returns; SAVED
        // reloads with the 24-hour limit; any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio294949_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Note that the instance is being retained across a configuration change.
        //
        this.retainingInstance = true;
        // The flag is cleared again in onPause, so it marks only the stretch between these two
        // callbacks.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save state so we can restore later.
        super.onSaveInstanceState(savedInstanceState);
        // An in-flight info request is parcelled so that onCreate can treat the dialog as pending
        // after recreation.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read only while the info dialog is showing; otherwise the
        // previously saved infoScrollY is not written.
        if (this.trackInfoShowing && infoDialogView != null)
        {
            View sv = infoDialogView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                infoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        // These keys must match the getInt reads in onCreate, where -1 is the default for a
        // missing pending request.
        savedInstanceState.putInt("PendingRequestType", pendingPermissionCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingPermissionTrack);
    }

    @Override
    protected void onStart()
    {
        // Bind to and start the service
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action and BIND_AUTO_CREATE, so the service is created if needed;
        // bindPending stops a second bind before the first one connects.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters it and
        // sets it to null, so registrations never pile up.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                BroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                BroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                BroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // In case the service is being restored, update the player UI.
        //
        updatePlayerUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Save state so we can restore later.
        super.onPause();
        // Runs on every pause, so the scroll row and current track are stored before the activity
        // can be stopped or destroyed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        // Save an expandable playlist unless a save is already running, then release the service and receivers.
        //
        super.onStop();
        // A save already in progress is not started twice.
        if (playlistExpandable && !Audio294949_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindService registers the connection even before onServiceConnected arrives, so a
        // pending bind is unbound as well.
        if (serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            BroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            BroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            BroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinker is started again when the service reconnects in a paused state.
        if (blinkTask != null)
            blinkTask.stop();

        // Force the title and seek bar to be looked up again by updatePlayerUi the next time the activity is started.
        //
        titleView = null;
        // Nulled so that progressRunnable, which checks for a seek bar, stops updating a detached
        // view.
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // The fetch task is cancelled and the pending item dropped so that no result is delivered
        // to a destroyed activity.
        if (this.currentTask != null)
        {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Filling needs both the inflated view from onCreateDialog and trackInfoShowing;
                // otherwise the dialog keeps its old contents.
                if (!this.trackInfoShowing || infoDialogView == null)
                    break;
                TextView textView = (TextView)infoDialogView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                View heading = infoDialogView.findViewById(R.id.artist_heading);
                View line = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line, text) is shown only when its text
                // is non-empty and hidden with GONE otherwise, so empty sections take no space.
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = infoDialogView.findViewById(R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView)infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = infoDialogView.findViewById(R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView)infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                heading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView)infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; an immediate scrollTo could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
                break;

            case 3:
                // Preparing the progress dialog is what starts the fetch, so each showDialog(3)
                // with a pending item begins one background task.
                final AudioItem playerItem = pendingItem;
                if (playerItem != null)
                {
                    // For live items, metadata is fetched only when isSameAsTrack holds, meaning
                    // the URL is non-null and differs from lastBadHtml. Otherwise dialog 2 opens with
                    // empty info.
                    if (playerItem.type.isLiveStream())
                    {
                        if (isSameAsTrack(playerItem.uri))
                        {
                            pendingItem = playerItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio294949ShoutcastInfoListener(this, playerItem));
                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{playerItem.uri});
                        }
                        else
                        {
                            showTrackInfo(playerItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = playerItem;
                        TrackInfoListener trackInfoCallback = new Audio294949TrackInfoReceivedListener(this, playerItem);
                        // Assets are opened through the asset manager, with the playlist folder
                        // prefixed when set. Example: folder "music" and URI "a.mp3" give
                        // "music/a.mp3".
                        if (playerItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                            currentTask = assetTask;
                            try
                            {
                                String filename = playerItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException ie)
                            {
                                // If the asset cannot be opened, the task and item are cleared and
                                // the failure runnable is posted to the UI thread.
                                ie.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio294949TrackInfoFailedRunnable(this, playerItem));
                                }
                            }
                        }
                        else
                        {
                            // Every other non-live item is read from its URI by StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(trackInfoCallback);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{playerItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item, the progress dialog is removed and the failure shown in a
                    // posted call rather than while it is being prepared.
                    handler.post(new Audio294949TrackInfoMissingRunnable(this));
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in infoDialogView because onPrepareDialog and
                // onSaveInstanceState look up its child views later.
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Either way of closing the dialog clears the flag, so
                                // onSaveInstanceState stops saving it as open.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and discards the
                // dialog, so showTrackInfo is never reached for that item.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
        }

        return super.onCreateDialog(id);
    }

    //
    // Inner class - BroadcastReceiver.
    //
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone results are accepted and ignored; the receiver only needs to be
            // registered.
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }

    //
    // Inner class - BroadcastReceiver.
    //
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen never reflects another
            // list's playback.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time to 0:00. Stopped resets the
                // controls and blanks the title. Playing refreshes everything and restarts the
                // progress loop. Paused starts the blinker.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideCurrentTime();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Reset the seek bar and elapsed time.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideCurrentTime();

                        // Blank the title unless it already shows "no track".
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        hideCurrentTime();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                }
                // Rows are redrawn after each state change so per-row playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action))
            {
                // Applied only while a seek bar is cached; between onStop and the next
                // updatePlayerUi it is null and the update is skipped.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            }
            else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real title arriving while the service is
                // stopped is blanked, keeping the title empty after a stop.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Blank the title after a stop event.
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // Show the error in the title.
                    setTrackTitle(message);
                }
            }
        }
    }
    
    //
    // Inner class - BroadcastReceiver.
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //
    // Inner class to handle the progress "blinker".
    //
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            // Each tick flips the time view between visible and invisible; hideCurrentTime stops
            // the blinker and makes the view visible again.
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
    });

    //
    // Updates the seek bar and elapsed time once a second while playing.
    //
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Reposts itself after 1000 ms only while the service is playing, so pausing or
            // stopping ends the loop. A position of -1 is shown as 0:00, and ProgressBar clamps
            // the progress value into its range.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    //
    // Inner class for the playlist manager receiver.
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // list: true when the service has no list or holds the same list as before.
                boolean playerBusy = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is picked up from the manager's static slot, and the saved
                // repeat and shuffle preferences override whatever the file held.
                Playlist listData = Audio294949_PlaylistManager.getCurrentPlaylist();
                if (listData != null)
                {
                    playlist = listData;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is saved straight back through the same static slot.
                    savePlaylist();
                    if (playerBusy)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    // A service paused on this list makes the elapsed time blink again after the
                    // reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist since it could not be loaded.
                expandPlaylist();
            }
            else if ("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playerBusy = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listData = Audio294949_PlaylistManager.getCurrentPlaylist();
                if (listData != null)
                {
                    playlist = listData;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerBusy)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Hidden even when the manager's slot was empty, so the spinner cannot stay on
                // after expansion ends.
                hideRefreshAction();
            }
            else if ("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.solnorel.kicau25.id.Audio294949.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING changes the UI by stopping the spinner; load and save
                    // errors are ignored.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the loaded list to the service and keeps the service's current track selected in
         * it. Both receivers assign playlist = listData before calling, so isEqualTo(playlist)
         * compares the service's list with the loaded one. If they differ and the service's list
         * does not match the loaded one, the method returns and the service keeps its own list.
         */
        private void applyLoadedPlaylist(Playlist listData)
        {
            if (audioService != null && listData != null)
            {
                Playlist listData2 = audioService.getPlaylist();
                if (listData2 != null)
                {
                    Playlist.sync();
                    if (!listData2.isEqualTo(playlist))
                    {
                        if (!listData2.isSameAs(listData))
                            return;

                        // Keep the service's current track selected in the new playlist.
                        int index = listData2.getCurrentIndex();
                        // The service's own index is trusted only when it points at the item
                        // actually playing. Otherwise the playing item is found in the new list,
                        // first by equality and then by URI.
                        if (index == -1 || !AudioItem.areSame(listData2.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null)
                            {
                                index = listData.indexOf(item);
                                if (index == -1)
                                {
                                    index = listData.indexOfUri(item.uri);
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                        // An index that is not found (-1) is not valid, so the new list keeps
                        // whatever index it already had.
                        if (listData.isValidIndex(index))
                            listData.setCurrentIndex(index);
                    }
                    // The list records the service's playback state, which savePlaybackState later
                    // stores by name.
                    listData.playerState = audioService.getState();
                }
                audioService.setPlaylist(listData);
                audioService.resumePosition = 0;
            }
        }
    }

    //
    // Inner class for the cache synchronizer, this keeps the flags and the file system in sync.
    //

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every step reads the activity through this field, so it has to be assigned before the
         * task runs.
         */
        Audio294949 activity;
        
        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground. Rows are redrawn only when some cache
            // entry changed and the task was not cancelled.
            Boolean mustUpdate = (Boolean)result;
            if (!isCancelled() && mustUpdate && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean mustUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Cache flags count as accurate only while caching is enabled; with caching off
                // every cached flag is cleared, because the file check is skipped.
                boolean keepFlagsAccurate = CacheSettings.isCacheEnabled();
                boolean cancelQueued = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null)
                {
                    // The sync process depends on whether the audio service is playing the activity's playlist.
                    //
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // While another playlist plays, each track is compared with AudioItem.empty()
                    // instead of the service's item.
                    AudioItem item = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Each loop also checks isCancelled, so cancel(true) from onStop ends the
                    // sweep between tracks.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i)
                    {
                        AudioItem trackData = activity.playlist.getItem(i);
                        if (trackData != null)
                        {
                            String url = trackData.uri;
                            boolean matchesCurrent = trackData.isSameAs(item);
                            if (activity.audioCacheService.isTracked(url))
                            {
                                // Keep the cache flags in line with the cached files.
                                //
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached flag without a matching file, or with caching off, is
                                // cleared. Example: cached is true but the file is gone, so the
                                // flag becomes false and rows are redrawn.
                                if (cacheItem.cached)
                                {
                                    if (!(keepFlagsAccurate && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        mustUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepFlagsAccurate && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);

                                    mustUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again only when automatic downloads
                                // are enabled.
                                if (cancelQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Queue a download for downloadable, non-live items.
                                    if (trackData.isDownloadable() && !trackData.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(trackData.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Anything marked as playing that isn't the current item is set to stopped.
                                    //
                                    if (!playingCurrent || !matchesCurrent)
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        mustUpdate = true;
                                    }
                                }
                            }

                            // The current item must have the correct playing state based on the state of the audio service.
                            //
                            if (playingCurrent && matchesCurrent)
                            {
                                CacheItem.CacheState state;
                                // The current track takes STREAMING or PLAYING from the service,
                                // or PAUSED. If the service is neither playing nor paused, the
                                // entry is left unchanged by continue.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, state);
                                mustUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // There's no audio service so just keep the cache flags in line with the cached files.
                    //
                    int playlistSize = activity.playlist.size();
                    // Without the audio service, only cached flags and DOWNLOADED states are
                    // checked against the files; playing states are left as they are.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i)
                    {
                        AudioItem trackData = activity.playlist.getItem(i);
                        if (trackData != null)
                        {
                            String url = trackData.uri;
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    if (keepFlagsAccurate && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    // Downloaded state must have the matching flag.
                                    //
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepFlagsAccurate && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                mustUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so that onPostExecute can cast the Object result back to Boolean.
            return new Boolean(mustUpdate);
        }
    }

    //
    // Setting the ring tone.
    //
    private void setRingtoneWithPermission(int permsRequestCode, int position)
    {
        // Set the private pending permission code and extra data, request permission and redirect to onRequestPermissionsResult.
        pendingPermissionCode = permsRequestCode;
        pendingPermissionTrack = position;

        // WRITE_EXTERNAL_STORAGE is checked on top of WRITE_SETTINGS. A request answers in
        // onRequestPermissionsResult with the same code 1–3, and the track is read from
        // pendingPermissionTrack.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, the request is made only after the user confirms.
            // A negative answer or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String body = getString(R.string.file_save_permission_request);
                showConfirmDialog(body, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case AlertDialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio294949.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;

                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permsRequestCode);
            }
        }
        else
        {
            // Storage permission is already granted, so the sound is set at once and the pending
            // request cleared.
            switch (permsRequestCode)
            {
                case 1:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void setRingtoneOfType(int position, int ringtoneType)
    {
        String sdcard = Environment.getExternalStorageState();

        // Anything other than MEDIA_MOUNTED, including read-only media, stops the request with a
        // toast naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(sdcard))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null)
        {
            AudioItem data = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
            if (data != null)
            {
                // Live streams cannot become ringtones, and TYPE_RINGTONE also needs telephony;
                // notification and alarm sounds do not.
                if (data.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    // This device has no telephony services, so a ringtone can't be set.
                    //
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist folder and the type go to SetRingtoneService, which does
                // the actual work outside the activity.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", data);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int messageId;
        // Only the three RingtoneManager types used in this activity are mapped; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    private void requestWriteSettingsPermission(int permsRequestCode, int position)
    {
        // The request is stored before the dialog is shown, because onActivityResult needs it
        // after returning from the system settings screen.
        pendingPermissionCode = permsRequestCode;
        pendingPermissionTrack = position;
        String body = getString(R.string.write_settings_permission_request);
        showConfirmDialog(body, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case AlertDialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own write-settings page, and its answer
                        // returns to onActivityResult with request code 50.
                        intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                        startActivityForResult(intent, 50);
                        break;

                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used for the write settings screen.
        if (requestCode == 50)
        {
            // Granted access continues into setRingtoneWithPermission with the stored type and
            // track, which still has to pass the storage permission check; a refusal clears the
            // pending request.
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1)
                {
                    setRingtoneWithPermission(pendingPermissionCode, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //
    // Inner class, ServiceConnection for the audio service.
    //
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference; updatePlayerUi runs immediately with the new reference.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // If the service is paused on this activity's playlist, let the elapsed time blink.
            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist listData = audioService.getPlaylist();
                // A service with no list or an empty list receives this activity's list. A service
                // holding the same list hands its instance to the activity, so both share one
                // current index and shuffle order.
                if (listData == null || listData.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(listData))
                {
                    playlist = listData;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(listData);
                }

                // Autoplay waits for this point because playTrackAt returns early without a
                // service. Both requests are cleared once one is handled.
                if (autoPlayTrack >= 0)
                {
                    // Same rule as in refreshList: start when stopped or paused on another list.
                    // Both autoplay requests are cleared afterwards so refreshList cannot repeat
                    // them.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            // Icons are drawn only after the service is known, since the modes may have been
            // copied into its list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    //
    // Inner class, ServiceConnection for the audio cache service (AudioCacheService).
    //
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;
            // Later cache actions check audioCacheService for null and fall back to startService
            // intents until this callback has run; the two file calls follow straight after
            // connecting.
            audioCacheService = (AudioCacheService)b.serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio294949_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Cleared together with cacheBound when the cache service connection drops.
            ringtoneTask = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // false keeps the base activity from applying its custom window color to this screen.
        return false;
    }

    //
    // Properties used for passing data to the dialog boxes.
    //
    int infoScrollY;
    /**
     * The info fields are filled by fillTrackInfo or restored in onCreate, and onPrepareDialog
     * copies them into dialog 2.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so it survives recreation,
     * and it is cleared when results arrive or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled by the progress dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Read by isSameAsTrack to decide whether a live stream's metadata is fetched, and carried
     * across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ParentReachability helper with the "material" argument.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls stub and the recycler that onCreate looks up,
        // as onCreate calls setRecyclerView methods on the result without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Reported as a top-level screen, not a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
