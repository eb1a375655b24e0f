/*
 * Hosts one audio playlist screen: it shows the tracks in a list, binds to a playback service and
 * a cache service, and turns button, menu and list actions into intents for those services. The
 * playlist comes from a playlist manager service, either read back from a saved JSON file or
 * expanded from resource arrays. Results come back as local broadcasts, and the inner receivers
 * install the new list, reconcile it with the service's list and redraw. The `playlist` and
 * `audioService` fields are the shared state, and `isPlayingPlaylist()` decides whether controls
 * act on the service or only on the local list. onStart binds and registers the receivers, onStop
 * undoes both, and ringtone requests keep a pending code and track index across permission dialogs
 * and results.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
 * The activity is its own click listener for the control buttons and the row and context-menu
 * listener for the playlist adapter, so every tap arrives in a method of this class.
 */
public class Audio294953 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog and read back in onCreateDialog and onPrepareDialog; 2 is
     * the finished track-info view and 3 is the progress dialog that starts the fetch.
     */
    private static final int STATE_TRACK_INFO = 2;
    private static final int STATE_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    private static final String ACTIVITY_TITLE = "Audio";
    /**
     * File name the playlist manager loads, saves and writes after expansion; every manager intent
     * from this class uses it.
     */
    private static final String PLAYLIST_FILENAME = "Audio294953_playlist.json";
    /**
     * Per-screen cache data that the cache service merges in once it is connected.
     */
    private static final String CACHE_FILENAME = "Audio294953_cache.dat";
    /**
     * Static, so one reachability object is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * -1 means no station chosen; onCreate replaces it with the default index, and the share
     * fallbacks use it for the station name.
     */
    int stationId = -1;
    /**
     * Pending ringtone request (codes 1 to 3) and its track index, held while a permission dialog
     * or the settings screen is open; -1 means nothing is pending and both are saved with the
     * instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    /**
     * Both start as a placeholder colour and are replaced by applyThemeColors from the toolbar
     * theme or the swatch title colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set once the connection reports the service; serviceBinding is set as soon
     * as bindService is called, so onStart does not bind twice while a bind is in flight, and
     * onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private ImageButton playButton, pauseButton;
    /**
     * Flipped on every blinker tick so the current-time label alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the UI thread; track-info results from background tasks are
     * posted through it so dialogs are shown on that thread.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Last text put into the title view; kept even when the view is missing so it can be saved and
     * compared with the no_track string.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    private int swatchColor;
    /**
     * The activity's copy of the playlist; when the service already holds an equivalent list, this
     * field is switched to the service's instance so both share one current index.
     */
    private Playlist playlist;
    /**
     * Track to start from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset
     * after one use so a reconnect does not start it again.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retaining;
    private View trackInfoView;
    private boolean cacheBound;
    private CacheConnection cacheConnection;
    private CacheSyncTask cacheSyncTask;
    /**
     * Playback service connection; on connect it refreshes the controls, reconciles playlists and
     * runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service whose get() may return null, which is
            // why the following steps check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed before the playlists are reconciled, so they show what the
            // service is doing at connect time.
            refreshControls();

            if (audioService != null) {
                // The blinker is stopped in onStop, so it is restarted here when the service
                // reconnects already paused on this list.
                if (isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // With no service playlist, or an empty one, the service is given this list with
            // resume position 0 and auto-play off; with an equivalent list the activity adopts the
            // service's instance and hands it to the adapter, so both agree on the current track;
            // a different list is left in the service.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio294953.this.playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio294953.this.playlist.isSameAs(playlist)) {
                    Audio294953.this.playlist = playlist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A requested track plays only if the service is stopped, or paused on another
                // list, so playback in progress on this list is not restarted; the request is
                // cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !Audio294953.this.playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection; once connected, its file is switched and this screen's cache data
     * merged, in that order, so the merge goes into the switched file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadForMerge(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping cacheConnection lets a later bind create a new one.
            cacheConnection = null;
        }
    };
    /**
     * Blinker ticks toggle the current-time label; nothing happens until the label has been looked
     * up by setTimeCurrent.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Progress loop: reads the service position, moves the seek bar and time label, and posts
     * itself again one second later only while playing, so it ends on its own on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }
            // refreshControls posts this runnable again when playback resumes.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Text shown in the track-info dialog; saved and restored across recreation under the
     * TrackInfo keys.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, read in onSaveInstanceState and applied again
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way, and it is saved so a
     * recreated activity knows one was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Compared with a stream URI by isNewHtml; a match skips the metadata fetch for that URI.
     */
    volatile String lastBadHtml;
    /**
     * refreshItem is the toolbar refresh entry once the menu exists; refreshPending records an
     * animation requested before then; needRefresh decides whether the refresh entry stays in the
     * menu.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefresh;

    /**
     * Example: ACTIVITY_TITLE "Audio" gives "audio_event".
     */
    private static String analyticsEventName() {
        return ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    /**
     * Maps ringtone type codes to a label: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException, so callers pass only these three.
     */
    private String typeLabel(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The title view is looked up on first use and again after onStop or playTrack clear the
     * cached reference.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Starts a background expansion of the playlist; the manager reports PLAYLIST_EXPANDED or
     * ERROR through a broadcast, and the refresh animation runs until then.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294953.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio294953_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio294953/playlist_718718_671848_294953";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The expander takes the saved shuffle and repeat modes, so the expanded list keeps the
        // user's settings.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expanded list is handed over through a static setter before startService, so the
        // service finds it when it handles the intent.
        Audio294953_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids of the four parallel track arrays, plus the file name and a flag to save
        // the list once expanded.
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294953_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294953_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294953_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294953_track_types);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive colour; SHUFFLE keeps the current icon in
     * the active colour; any other mode resets the icon to inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(d);
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(d);
                button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the activity's list and on the service's list, persists it and shows the
     * toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders the list; switching to SEQUENTIAL just records
            // the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the activity's
                // list or there is none; when both fields hold one shared instance it was already
                // shuffled above and is not shuffled twice.
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
                // valueOf, so the name has to match a constant.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        // Menu callers pass null, so changes made from the menu are silent; the toolbar toggle
        // passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon in the active colour; any other value falls back to inactive and
     * returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                image.setColorFilter(color);
                color = activeColor;
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
        }
        image.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the repeat mode to the service and the activity's list, updates the icon and
     * persists it under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Icons follow the persisted modes read by the getters, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Checks run in order, each ending with a long toast: external storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and type 1
     * (ringtone) needs a phone radio; then SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setRingtoneOrSound(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, typeLabel(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // hasPhoneService is false only on devices whose telephony reports no phone type.
                if (!hasPhoneService() && type == 1) {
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
    }

    /**
     * The list is published through the static setter before the SAVE intent starts the manager,
     * which writes it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294953.PlaylistManager.action.SAVE", null, this,
                Audio294953_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio294953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Playing counts only when the service plays this list; play and pause then switch visibility
     * so only one of them is shown.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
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
    }

    /**
     * Returns false for null and true for any other string unless it equals lastBadHtml; with
     * lastBadHtml null, any non-null URI is new.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file at the service's cache path exists. Called from CacheSyncTask on a background
     * thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Receives fetch results, possibly off the UI thread; clearing the task and item first means a
     * later save no longer records a pending fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }
        // The dialog work is posted so it runs on the handler's thread, the UI thread it was
        // created on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not just hidden, so the next fetch creates a new
                // one and runs onPrepareDialog again.
                removeDialog(STATE_GETTING_TRACK_INFO);
                String shoutcastStr;
                // A null value, or the very object empty() returns, counts as no stream info; then
                // only the item title and no status block are shown.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    String NL = System.getProperty("line.separator");
                    // Example: item title "Radio" and song title "Song" give "Radio", two line
                    // separators, then "Song"; an empty song title leaves "Radio".
                    trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                            ? item.title + NL + NL + shoutcastInfo.getSongTitle() : item.title;
                    // Builds five lines: online or offline from a non-zero status, current and
                    // unique listeners, peak listeners, max listeners and bitrate.
                    shoutcastStr = getString(shoutcastInfo.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + NL
                            + getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + NL
                            + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + NL
                            + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + NL
                            + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutcastStr = "";
                }
                trackInfoShoutcast = shoutcastStr;
                // Artist, album and year are left empty so onPrepareDialog hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new result starts at the top of the scroll view.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(STATE_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Without a menu item yet, the request is kept in refreshPending and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu does not start an
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Each control's view id selects the action; ids not listed here are ignored.
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands this list to the service and starts from the list's current index (0 when
            // there is no list) with resume position 0.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackIndex);
            // Player type 0 matches the type used when binding in onStart.
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // While the service plays this list, previous goes to the service; otherwise only the
            // local current index moves and the list is redrawn to show the new highlight.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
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
            // Same rule as previous: the service advances when it plays this list, otherwise the
            // local index moves with a manual advance reason.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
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
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Wires the controls, restores saved state, then either asks the manager to load the saved
     * list or builds the list straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio294953_activity_title);

        boolean showedTrackInfo = false;

        // The inflated controls keep the layout's own id because -1 is the no-id value; if
        // inflation returns null the stub is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout has to contain the recycler; it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station chosen before onCreate is kept; otherwise the default index is used.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved fetch item means track info was being fetched, which later forces a fresh
            // playlist load.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showedTrackInfo = true;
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Pending permission state survives recreation, so a result arriving after rotation
            // still knows its track.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not busy, expandable lists are loaded from file and fixed lists are
        // built here from the resource arrays and shown at once.
        if (!Audio294953_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294953_track_types,
                    R.array.Audio294953_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis;
                // Maximum file age: 0 ms after the track-info dialog was in use, otherwise
                // 86400000 ms (24 × 60 × 60 × 1000, one day).
                if (showingTrackInfo || showedTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio294953/playlist_718718_671848_294953";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio294953_track_files,
                        R.array.Audio294953_track_titles,
                        R.array.Audio294953_track_descriptions,
                        R.array.Audio294953_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the list; the expandable flag
            // is derived only on a fresh start, since a restart restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294953_track_types,
                        R.array.Audio294953_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress restarts the refresh animation lost with the old instance.
            if (Audio294953_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Only expandable lists are refreshed here: EXPANDED status starts a new expansion and
     * returns, and SAVED reloads the file if it is no more than one day old (1000 × 60 × 60 × 24 =
     * 86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio294953_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                final long ONE_DAY = 1000 * 60 * 60 * 24;
                loadPlaylistFile(ONE_DAY);
            }
        }
    }

    /**
     * Binds the playback service, registers the three local receivers and refreshes the controls;
     * each receiver is created only when its field is null, so a repeated onStart does not
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart during the bind does not bind again, and
            // so onStop still unbinds if the bind has not finished.
            serviceBinding = true;

            // The bind intent uses the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts for load, failed load, save, expansion and error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.solnorel.kicau25.id.Audio294953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294953.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the list scroll position and player state so refreshPlaylistView can scroll back
        // later.
        super.onPause();
        savePlaylistState();
        retaining = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving or expanding,
        // since that work writes the file itself.
        if (playlistExpandable) {
            if (!Audio294953_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whether the bind finished or is still pending; both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and their fields nulled, which lets onStart register new
        // ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blinker is started again when the service reconnects in a paused state.
        if (blinker != null) {
            blinker.stop();
        }
        // Cached view references are dropped so later lookups find the views again.
        trackTitleView = null;
        seekBar = null;

        // Stops any refresh animation; onRestart or a manager broadcast may start it again.
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys written here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRequestType", pendingRequestCode);
        bundle.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * For the info dialog, copies the saved text into its views; for the progress dialog, starts
     * the fetch that fills them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == STATE_TRACK_INFO) {
            // Nothing to fill until onCreateDialog has inflated the view and a result has been
            // marked as showing.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A null or empty title shows the track_has_no_title string.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    textView.setText(getString(R.string.track_has_no_title));
                } else {
                    textView.setText(trackInfoTitle);
                }

            }
            View virtualLine = trackInfoView.findViewById(R.id.artist_heading);
            View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text appear only when its value is non-empty and
            // are GONE otherwise; the same rule repeats for album, year, stream info and
            // description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (virtualLine != null) {
                    virtualLine.setVisibility(View.VISIBLE);
                }
                if (horizontalLine != null) {
                    horizontalLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (virtualLine != null) {
                    virtualLine.setVisibility(View.GONE);
                }
                if (horizontalLine != null) {
                    horizontalLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            virtualLine = trackInfoView.findViewById(R.id.album_heading);
            horizontalLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (virtualLine != null) {
                    virtualLine.setVisibility(View.VISIBLE);
                }
                if (horizontalLine != null) {
                    horizontalLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (virtualLine != null) {
                    virtualLine.setVisibility(View.GONE);
                }
                if (horizontalLine != null) {
                    horizontalLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            virtualLine = trackInfoView.findViewById(R.id.year_heading);
            horizontalLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (virtualLine != null) {
                    virtualLine.setVisibility(View.VISIBLE);
                }
                if (horizontalLine != null) {
                    horizontalLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (virtualLine != null) {
                    virtualLine.setVisibility(View.GONE);
                }
                if (horizontalLine != null) {
                    horizontalLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            virtualLine = trackInfoView.findViewById(R.id.shoutcast_heading);
            horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (virtualLine != null) {
                    virtualLine.setVisibility(View.VISIBLE);
                }
                if (horizontalLine != null) {
                    horizontalLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (virtualLine != null) {
                    virtualLine.setVisibility(View.GONE);
                }
                if (horizontalLine != null) {
                    horizontalLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            virtualLine = trackInfoView.findViewById(R.id.description_heading);
            horizontalLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (virtualLine != null) {
                    virtualLine.setVisibility(View.VISIBLE);
                }
                if (horizontalLine != null) {
                    horizontalLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll position is restored in a post so it runs after the new text has
                    // been laid out.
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
                if (virtualLine != null) {
                    virtualLine.setVisibility(View.GONE);
                }
                if (horizontalLine != null) {
                    horizontalLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == STATE_GETTING_TRACK_INFO) {
            // A local copy guards against the field being cleared while the fetch is set up.
            final AudioItem _trackInfoItem = trackInfoItem;
            if (_trackInfoItem != null) {
                // Live streams fetch stream metadata unless the URI equals lastBadHtml; in that
                // case the dialog is shown at once with empty stream info.
                if (_trackInfoItem.type.isLiveStream()) {
                    if (isNewHtml(_trackInfoItem.uri)) {
                        trackInfoItem = _trackInfoItem;
                        MetadataFetchTask.ItemCallback fetchCallback = new Audio294953ShoutcastInfoListener(this, _trackInfoItem);

                        MetadataFetchTask task = new MetadataFetchTask(fetchCallback);
                        trackInfoTask = task;
                        task.execute(_trackInfoItem.uri);
                    } else {
                        showTrackInfo(_trackInfoItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = _trackInfoItem;
                    TrackInfoListener shoutcastCallback = new Audio294953TrackInfoReceivedListener(this, _trackInfoItem);
                    // Assets are opened by file descriptor, with the playlist folder as prefix:
                    // folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (_trackInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(shoutcastCallback);
                        trackInfoTask = task;
                        try {
                            String assetName = _trackInfoItem.uri;
                            String prefix = playlist != null ? playlist.folder : null;
                            if (prefix != null && !"".equals(prefix)) {
                                assetName = prefix + "/" + assetName;
                            }
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio294953TrackInfoFailedRunnable(this, _trackInfoItem));
                            }
                        }
                    } else {
                        // Other items have their info read from the URI by a stream info task.
                        StreamInfoTask task = new StreamInfoTask(shoutcastCallback);
                        trackInfoTask = task;
                        task.execute(_trackInfoItem.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is dismissed and the failure shown on
                // the next handler turn rather than inside onPrepareDialog.
                if (handler != null) {
                    handler.post(new Audio294953TrackInfoMissingRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is shown.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int id;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                id = R.id.shuffle_mode_off;
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // OFF, or any unlisted mode, keeps the off entry checked.
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share entry is always shown as an action with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable lists; a refresh requested before the menu
        // existed starts its animation now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed decides whether the base class also sees the item.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The shuffle entries leave processed false, so the base handler still runs and its
            // result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries only act when a playlist exists; otherwise they go to the base
                // handler.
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
            case R.id.refresh:
                // Saves the scroll position before the refresh rebuilds the list.
                savePlaylistState();
                startPlaylistExpansion();
                analyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share:
                String shareMessage;
                shareMessage = "";
                // The share text is built from the service's now-playing text (unless it is the
                // no_track string) plus the URI of a remote current item, then from the list's
                // current item, then from the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    String listeningTo = getString(R.string.listening_to, stationName);
                    shareMessage = listeningTo;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                processed = true;
                break;
            case R.id.stop:
                // Stop with no service consumes the item without further action.
                if (audioService == null) {
                    return true;
                }
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
                processed = true;
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads; OK or cancel clears showingTrackInfo so the dialog is not
            // reopened after recreation.
            case STATE_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog2, int id2) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case STATE_GETTING_TRACK_INFO:
                // Indeterminate progress while info is fetched; cancelling it cancels the task and
                // removes the dialog, and does nothing once the task has finished.
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(STATE_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's group selects the action and its item id carries the row index, which
        // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the feature flag and a phone radio.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        String shareMessage;
        int selection = menuItem.getItemId();
        // An item id of -1 carries no row index and goes to the base class.
        if (selection == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Stores the item and opens the progress dialog, whose onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                item = this.playlist.getItem(selection);
                if (item != null) {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    showDialog(STATE_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Ringtone, notification and alarm go straight to the storage-permission step
                    // when settings can be written, otherwise to the settings screen first; codes
                    // 1 to 3 later map to types 1, 2 and 4.
                    if (canWriteSettings()) {
                        requestWritePermission(1, selection);
                    } else {
                        requestSettingsPermission(1, selection);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, selection);
                    } else {
                        requestSettingsPermission(2, selection);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, selection);
                    } else {
                        requestSettingsPermission(3, selection);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intentShare = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(selection);
                        if (item != null) {
                            shareMessage = formatNowPlaying(item);
                            // formatNowPlaying returns empty for an item with no title and no URI;
                            // the station name is used instead.
                            if (shareMessage.length() == 0) {
                                String shareString = StationNames.getName(this, stationId);
                                shareMessage = getString(R.string.listening_to, shareString);
                            }
                            intentShare = new Intent(Intent.ACTION_SEND);
                            intentShare.setType("text/plain");
                            intentShare.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intentShare != null) {
                        startActivity(intentShare);
                        return true;
                    }
                }
                break;
            case 11:
                // Download the track and start playing it once the download is done
                if (this.playlist != null) {
                    item = this.playlist.getItem(selection);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code per pending intent keeps them distinct, because
                        // pending intents that differ only in extras are treated as the same.
                        int requestCode = IdGenerator.next();
                        Playlist from = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", selection);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                        if (from != null) {
                            // The playlist id, manager prefix and a pending load intent let the
                            // service find and reload this list when the download finishes and
                            // playback starts.
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", from.id);
                        }
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio294953_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio294953_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is started directly with the
                        // auto-play intent; otherwise the same request is sent as a DOWNLOAD
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Queues a download without auto-play for a downloadable, non-live item.
                if (this.playlist != null) {
                    item = this.playlist.getItem(selection);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    item = this.playlist.getItem(selection);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case 14:
            // Both groups play the selected row.
            case 15:
                playTrack(selection);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop only act when the selected row is the current track of this list
                // in the service.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case 18:
                // Resets progress to 0: on the playing track it also seeks the service to 0; on
                // any other track only the cache service's progress record is reset; the list is
                // redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean playbackChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(selection), 0);
                        }
                        playbackChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(selection), 0);
                        playbackChanged = true;
                    }
                    if (playbackChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file through the bound service, otherwise through a DELETE
                // intent.
                if (this.playlist != null) {
                    item = this.playlist.getItem(selection);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached when a group 1 to 4 entry finds its feature disabled or no share intent was
        // built.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294953_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TITLE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key selects the reachability check the shared object performs.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Example: title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)"; with only
     * an album the result is "Intro (Live)". A remote item adds a space and its URI, and an item
     * without a title uses its URI alone. The result is wrapped in listening_to, or is empty when
     * there is no text.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            // With artist "Band" and year "1999" but no album the result is "Intro
                            // (Band, 1999)"; with only a year it is "Intro (1999)".
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private boolean canWriteSettings() {
        // Below API level 23 writing system settings needs no extra grant, so true is returned;
        // from API 23 on the system check decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding the shuffle and repeat modes; list position and player
        // state go to the activity's own preferences instead.
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored names are read back with valueOf, default OFF; the playlist and service
            // fallbacks are used only if no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme for shuffle, defaulting to SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; position 0 is stored then so the later
            // scrollToPosition gets a valid index.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        // Player state name and current index are written only when a list exists;
                        // commit writes at once.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                boolean canWrite = canWriteSettings();
                // Back from the settings screen: without the grant the pending request is dropped,
                // with it the request continues to the storage-permission step.
                if (!canWrite) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                } else if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4; the pending state is cleared
        // afterwards whether or not the permission was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        // The request is stored first, because the answer arrives later in onActivityResult, after
        // this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int clickID) {
                switch (clickID) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this package; the negative button
                        // and cancel both drop the pending request.
                        writeIntent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                        startActivityForResult(writeIntent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void requestWritePermission(int requestCode, int trackIndex) {
        // Stores the request so the permission result can find the track; with the permission
        // already granted the sound is set at once and the pending state is cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the system asks for one; its OK button requests
            // the permission with the pending code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int clickID) {
                        switch (clickID) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio294953.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the click id it receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okCancelListener,
                                      DialogInterface.OnCancelListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, okCancelListener).
                setNegativeButton(android.R.string.cancel, okCancelListener).
                setOnCancelListener(dismissListener).
                create().show();
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as having phone service; only a reported phone type of none
        // returns false.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound, a list exists and the service's list is equivalent
        // to it; most controls use this to choose between the service and the local list.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        // One toast is reused, so quick toggles replace its text instead of queueing several
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track when the service plays the same list
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // Without a service list, the new list is handed over directly.
            if (audioPlaylist != null) {
                Playlist.sync();
                // Callers have already put the new list in the field, so this compares the
                // service's list with it; if they differ and are not the same list either, the
                // service keeps its own list and nothing is handed over.
                if (!audioPlaylist.isEqualTo((Object) this.playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldIndex = audioPlaylist.getCurrentIndex();
                    // When the service's index does not point at the item actually playing, that
                    // item is looked up in the new list, first as an item and then by URI; -1
                    // means it was not found.
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new list's current index as it was.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call; later calls only swap the list it shows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio294953));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaylistState, or to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a list or bound service, auto-play waits for onServiceConnected, which applies
        // the same rule.
        if (playlist == null || audioService == null) {
            return;
        }
        boolean alreadyPlaylist;
        if (autoPlayTrack >= 0) {
            alreadyPlaylist = playlist.isSameAs(audioService.getPlaylist());
            // A track starts only if the service is stopped, or paused on another list.
            boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !alreadyPlaylist);
            if (shouldPlay) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            alreadyPlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !alreadyPlaylist);
            if (shouldPlay) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

    private void refreshControls() {
        // The seek bar is looked up again on each call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Without the service playing this list, the controls show an idle state and the list is
        // redrawn to clear any highlight.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when it is empty or still "no track", so error text or
            // newer metadata is not overwritten.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String timeString;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                timeString = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setTimeCurrent(timeString);
            int totalDuration = audioService.getDuration();
            // A duration of -1 means none is known and shows 0:00.
            if (totalDuration != -1) {
                timeString = TimeFormatter.format(totalDuration);
            } else {
                timeString = "0:00";
            }
            setTimeTotal(timeString);
            // Restarts the one-second progress loop while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service plays this list; the time label
                // follows the drag either way.
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                }
                setTimeCurrent(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayButtons(audioService.isPlaying());
    }

    private void playTrack(int index) {
        // The index is set before the null checks, so the list remembers the choice even when
        // playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // The item comes from the adapter; a missing row or an unbound service stops here.
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
        startService(intent);
        // The title view is looked up again on the next update.
        trackTitleView = null;
        // If the service is not bound, it is bound with the same play intent and
        // onServiceConnected refreshes the controls; otherwise they are refreshed here.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshControls();
        }
    }

    private void stopBlinking() {
        // Nothing is done until the time label has been looked up; afterwards it is left visible.
        if (blinker == null || timeCurrentView == null) {
            return;
        }
        blinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * The manager uses the file only if it is no older than the given age; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylistFile(long ageInMilliseconds) {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294953.PlaylistManager.action.LOAD",
                null, this, Audio294953_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    private void applyThemeColors(int tint) {
        int themeRes;
        // -1 takes the colour from the toolbar theme; if the theme attribute is missing, the
        // active colour is left as it was.
        if (tint == -1) {
            themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                tint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = tint;
            }
        } else {
            activeColor = tint;
        }
        // The inactive colour matches the active one unless the toolbar theme supplies a secondary
        // colour.
        inactiveColor = activeColor;
        themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }
        // Play, pause, previous, next and the text labels use the active colour; the shuffle and
        // repeat indicators start in the inactive colour until their update methods run.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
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
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        LinearLayout bar;
        // -1 means no swatch: the control bar keeps its background, but the title colour is still
        // applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant for valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress; Stopped resets progress and blanks a real title; Playing
                    // refreshes the controls fully; Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row highlight follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }
                int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track"; while stopped, a real title is blanked instead of
                // replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs lists delivered by the playlist manager and ends the refresh animation on expansion
     * results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean synchronised;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.solnorel.kicau25.id.Audio294953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this list is decided before the field is replaced,
                // so it is checked against the old list.
                synchronised = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(Audio294953.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands the list over through a static getter; the saved shuffle and
                // repeat modes are then applied to it.
                Playlist playlist = Audio294953_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio294953.this.playlist = playlist;
                    Audio294953.this.playlist.repeatMode = repeatMode;
                    Audio294953.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Audio294953.this.playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();

                    // A service that was following the old list, or had none, gets the new list
                    // with resume position 0.
                    if (synchronised) {
                        audioService.setPlaylist(Audio294953.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshControls();

                    // Restarts blinking when the service is paused on the newly installed list.
                    if (audioService != null) {
                        if (isPlayingPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.solnorel.kicau25.id.Audio294953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the list is rebuilt by expansion.
                startPlaylistExpansion();
            } else if ("com.solnorel.kicau25.id.Audio294953.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except that the manager already saved the expanded list
                // and the animation is stopped at the end.
                synchronised = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(Audio294953.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist playlist = Audio294953_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio294953.this.playlist = playlist;
                    Audio294953.this.playlist.repeatMode = repeatMode;
                    Audio294953.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Audio294953.this.playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (synchronised) {
                        audioService.setPlaylist(Audio294953.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.solnorel.kicau25.id.Audio294953.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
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
     * Reconciles the cache service's records for each track with the files on disk and the current
     * playback state in the background; activity must be set before the task runs, because
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio294953 activity;

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            Boolean stateChanged = (Boolean) result;
            if (!isCancelled() && stateChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected Object doInBackground(Object objParams[]) {
            // Returns false when there is no list or the cache service is not bound.
            Playlist currentPlaylist = activity.playlist;
            boolean stateChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageMounted = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Off the current playlist the current item is empty(), so no track matches
                    // it.
                    boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String trackPath = track.uri;
                        boolean isCurrentTrack = track.isSameAs(currentItem);
                        // A cached flag whose file is gone, or with caching off, is cleared; a
                        // DOWNLOADED record whose file exists gets the flag, otherwise it goes
                        // back to NONE.
                        if (activity.audioCacheService.isTracked(trackPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
                            if (cacheItem.cached) {
                                if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(trackPath, false);
                                    stateChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(trackPath, true);
                                } else {
                                    activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.NONE);
                                }
                                stateChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED records are queued again only when auto-download is on and
                            // the track is downloadable and not live.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(track.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!onCurrentPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.STOPPED);
                                stateChanged = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing, or PAUSED
                        // when paused; a stopped service leaves its record alone.
                        if (onCurrentPlaylist && isCurrentTrack) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(trackPath, playState);
                            stateChanged = true;
                        }
                    }
                } else {
                    // Without a bound playback service only the flag and file checks run, and they
                    // skip any track whose record needs no change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String trackPath = track.uri;
                        if (activity.audioCacheService.isTracked(trackPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
                            if (cacheItem.cached) {
                                if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(trackPath, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(trackPath, true);
                                } else {
                                    activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.NONE);
                                }
                            }
                            stateChanged = true;
                        }
                    }
                }
            }
            return stateChanged;
        }
    }
}
