/*
 * Shows an audio playlist in a RecyclerView and drives playback by binding to AudioService,
 * mirroring its state in the buttons, seek bar, time labels and title line. Loading, expanding and
 * saving the playlist run in Audio294997_PlaylistManager, which takes intents and answers with
 * local broadcasts that PlaylistManagerReceiver applies, while AudioServiceReceiver follows player
 * state. onStart binds and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so playback is tracked only while the screen is visible. Row menus set tones after a
 * permission flow, share text, manage cached downloads and open track info dialogs filled by
 * background tasks; shuffle and repeat modes persist in shared preferences.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons and, through the PlaylistAdapter
 * created in refreshList, its own item-click and context-menu listener, so button taps, row taps
 * and row menus all arrive at this one instance.
 */
public class Audio294997
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.solnorel.kicau25.id.R.string.Audio294997_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array resource, read again
        // on each call.
        return getResources().getStringArray(com.solnorel.kicau25.id.R.array.activity_000_classes);
    }
    /**
     * Static, so one reachability tracker is shared by every instance of this activity;
     * isParentReachable asks it with the argument "material" on each call.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Index handed to StationNames.getName when share text has nothing better to say; -1 means not
     * yet chosen, and onCreate replaces it with StationNames.getDefaultIndex.
     */
    int stationIcon;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; onSaveInstanceState reads it
     * from the live view and onPrepareDialog scrolls back to it, so a recreated dialog keeps its
     * place in a long description.
     */
    int trackInfoScrollY;
    private ImageButton pauseButton;
    private ImageButton playButton;

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }
    /**
     * True from onServiceConnected until onStop or a disconnect; together with bindRequested it
     * keeps onStart and playTrack from binding twice and tells onStop whether unbindService is
     * needed.
     */
    private boolean serviceBound;
    private boolean notificationAllowed;
    private boolean shareAllowed;
    private boolean ringtoneAllowed;
    private boolean alarmAllowed;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean shareVisible;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheServiceBound;
    private CacheConnection playbackBinding;
    /**
     * Self-rescheduling progress tick, built in the constructor and started by updateControls.
     */
    private Runnable progressUpdater;
    /**
     * Whether the track resources describe a playlist the playlist manager must expand; it decides
     * between loading through the manager and building the list directly, and whether onRestart
     * and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    private final Handler handler;
    protected RecyclerView recyclerView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, by whichever of onServiceConnected or refreshList first has both a playlist and a
     * service.
     */
    private int autoPlayTrack;
    /**
     * Request to start track 0 once a playlist and a service are both present; the branches that
     * consume autoPlayTrack also clear it.
     */
    private boolean autoPlayPending;
    String trackInfoDescription;
    String trackInfoShoutcast;
    private static boolean initialFlag = true;
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays the request, and the value survives recreation through the saved
     * state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    private Blinker blinker;
    boolean showingTrackInfo;
    String trackInfoAlbum;
    private int accentColor;
    private int iconColor;
    private Playlist playlist;
    /**
     * Set by ShoutcastInfoListener.onError and compared by isNewHtml against a stream uri before
     * fetching live metadata; a match skips the fetch and opens the info dialog with empty info.
     * It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private int swatchColor;
    String trackInfoTitle;
    /**
     * One Toast reused by showToast, so repeated shuffle and repeat taps replace the shown text
     * instead of queueing a toast per tap.
     */
    private Toast toast;
    /**
     * Track index of the pending tone request; it travels with pendingRequestCode.
     */
    private int pendingTrackIndex;
    String trackInfoArtist;
    private String statusText;
    private ServiceConnection playbackConnection;
    /**
     * Menu action being authorised (1 ringtone, 2 notification sound, 3 alarm), paired with
     * pendingTrackIndex; both stay set across the permission dialogs, the system write-settings
     * screen and a recreation of the activity, and return to -1 when the flow ends.
     */
    private int pendingRequestCode;
    private PlayerType playerType;
    String trackInfoYear;
    /**
     * Background task fetching info for dialog 3; the progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;
    private boolean blinkOn;
    private Audio294997.CacheSyncTask cacheTask;
    /**
     * Item whose info is being fetched; saved under "GettingTrackInfo" so a recreated activity
     * knows a fetch was in progress, in which case onCreate loads the playlist with a zero maximum
     * age.
     */
    AudioItem pendingItem;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private AudioServiceReceiver audioReceiver;
    private ServiceConnection cacheServiceConnection;
    private boolean bindRequested;
    private AudioService audioService;
    private boolean retainedInstance;
    private int displayRotation;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;

    /**
     * The constructor only wires callbacks; views are looked up lazily later because none exist
     * before the content view is set. The Handler created here binds to the thread constructing
     * the activity, which for an activity is the main thread, so runnables posted to it can touch
     * views.
     */
    public Audio294997()
    {
        handler = new Handler();
        // Starting accent and icon colour, used until applyThemeColors derives real ones from the
        // theme or the toolbar swatch.
        accentColor = 0xdfffffff;
        iconColor = 0xdfffffff;
        stationIcon = -1;
        bindRequested = false;
        retainedInstance = false;
        toast = null;
        shareAllowed = true;
        shareVisible = true;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        displayRotation = -1;
        showingTrackInfo = false;
        playerType = PlayerType.STREAM;
        blinkOn = false;
        serviceBound = false;
        cacheServiceBound = false;
        // The -1 values for the auto-play track, pending request and pending index all mean
        // nothing is pending.
        autoPlayTrack = -1;
        autoPlayPending = false;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        // On connection the cache service instance is taken from the ServiceBinder and marked
        // bound, then pointed at the shared audio_cache.dat file and asked to merge entries from
        // this screen's own Audio294997_cache.dat, in that order.
        cacheServiceConnection = new ServiceConnection()
        {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.changeFile("audio_cache.dat");
                audioCacheService.loadForMerge("Audio294997_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheServiceBound = false;
                playbackBinding = null;
            }

        };
        // Runs each time the playback service connects after a bind. It stores the service,
        // refreshes the controls, restarts the pause blink when this screen's list is paused in
        // the service, then reconciles playlists and settles any pending auto-play.
        playbackConnection = new ServiceConnection()
        {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
                serviceBound = true;
                updateControls();

                if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                {
                    blinker.start();
                }
                // Reconciliation: when the service holds a non-empty list that isSameAs ours, the
                // service's instance replaces ours so both share its current index and state; when
                // the service holds none or an empty one, ours is handed over; a different
                // non-empty list in the service is left alone. In the first two cases
                // resumePosition is reset and service auto-play turned off.
                if (playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    if (playlist1 != null && playlist1.size() != 0)
                    {
                        if (playlist.isSameAs(playlist1))
                        {
                            playlist = playlist1;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            // The adapter is switched to the adopted instance so the rows read
                            // from the same object the service advances.
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (playlistadapter != null)
                            {
                                playlistadapter.setPlaylist(playlist1);
                            }
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Auto-play starts the requested track only when the service is stopped, or
                    // paused on a different list, so a track of this list that is playing or
                    // paused is left as it is. Example: launched with AutoPlayTrack 3 while the
                    // service is paused on this same list, nothing plays and the request is
                    // dropped to -1.
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Icons are refreshed from the persisted modes last, after any playlist swap
                // above.
                setPlaybackModes();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        };
        // Blink tick for the elapsed-time label while paused: each run flips it between VISIBLE
        // (0) and INVISIBLE (4); INVISIBLE keeps the label's space, so the layout does not jump.
        // stopBlinking forces it back to VISIBLE.
        blinker = new Blinker(new Runnable()
        {

            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    int visibility;
                    if (blinkOn)
                    {
                        visibility = 0;
                    } else
                    {
                        visibility = 4;
                    }
                    currentTimeView.setVisibility(visibility);
                    blinkOn = !blinkOn;
                }
            }

        });
        // Progress tick: copies the service position into the seek bar and time label, then
        // reposts itself after 1000 ms only while the service reports playing, so the loop ends on
        // its own at pause or stop and updateControls restarts it.
        progressUpdater = new Runnable()
        {

            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int i = audioService.getCurrentPosition();
                        // A position of -1 means the service has none; the label then shows 0:00.
                        if (i != -1)
                        {
                            seekBar.setProgress(i);
                            setCurrentTime(TimeFormatter.format(i));
                        } else
                        {
                            seekBar.setProgress(i);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                            return;
                        }
                    }
                }
            }

        };
    }

    /**
     * Builds the share line for one item. Worked examples: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)"; album "B" and year "1999" without artist give "Song (B,
     * 1999)"; only a year gives "Song (1999)". A remote item gets a space and its uri appended.
     * With an empty title the uri alone is used; a null item, or one with neither title nor uri,
     * yields "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // never ends in "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else
                    if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    s = item.uri;
                }
            }
        }
        // The result goes through the listening_to format, or is empty when the item part is.
        return s.length() > 0 ? getString(com.solnorel.kicau25.id.R.string.listening_to, s) : "";
    }

    /**
     * Storage step of the tone flow, reached once write-settings access is confirmed. The action
     * code i (1, 2 or 3) also serves as the permission request code, so onRequestPermissionsResult
     * can tell which tone to set. When storage write access is already granted the tone is set at
     * once, mapping action 3 to tone type 4, because setRingtone and ringtoneTypeName use 1, 2 and
     * 4.
     */
    private void requestRingtonePermission(int i, int j)
    {
        pendingRequestCode = i;
        pendingTrackIndex = j;
        // checkSelfPermission returns 0, PackageManager.PERMISSION_GRANTED, when access is
        // granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says an explanation is due, the request is made only after the
            // user confirms the dialog; otherwise it goes straight to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.solnorel.kicau25.id.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k) {
                        // One listener serves both buttons, so the button value decides: -1 is
                        // DialogInterface.BUTTON_POSITIVE and requests the permission with the
                        // saved code, while -2 (BUTTON_NEGATIVE) and any other value abandon the
                        // flow by resetting both pending values.
                        switch (k) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case -1:
                                ActivityCompat.requestPermissions(Audio294997.this,
                                                                  new String[] {
                                                                      "android.permission.WRITE_EXTERNAL_STORAGE"
                                                                  },
                                                                  pendingRequestCode);
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
                return;
            }
        } else
        {
            switch (i)
            {
                default:
                    break;

                case 1:
                    setRingtone(j, 1);
                    break;

                case 2:
                    setRingtone(j, 2);
                    break;

                case 3:
                    setRingtone(j, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
    }

    /**
     * Asks the playlist manager to load the saved Audio294997_playlist.json, passing l as the
     * maximum age in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. onCreate passes 0 while a track info dialog is showing or being fetched and
     * 86400000 (one day) otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294997.PlaylistManager.action.LOAD", null, this, Audio294997_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294997_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Turns fetched stream info into dialog state. Clearing pendingItem and infoTask first means a
     * state save from here on no longer records a fetch in progress. The UI work is posted through
     * handler so it runs on the handler's thread whichever thread delivers the callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingItem = null;
        infoTask = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {

                @Override
                public final void run()
                {
                    // The progress dialog (id 3) is removed rather than dismissed, so the next
                    // showDialog(3) builds it afresh through onCreateDialog.
                    removeDialog(3);
                    String s;
                    // With real info the title gains the current song after a blank line, as item
                    // title, separator, separator, song title, and five status lines are built:
                    // online or offline from a non-zero status, current and unique listeners,
                    // peak, maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String s1 = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + s1 + s1 + info.getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        s = (new StringBuilder()).append(getString(info.status != 0 ? com.solnorel.kicau25.id.R.string.metadata_status_online : com.solnorel.kicau25.id.R.string.metadata_status_offline)).append(s1).append(getString(com.solnorel.kicau25.id.R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        })).append(s1).append(getString(com.solnorel.kicau25.id.R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(info.peakListeners)
                        })).append(s1).append(getString(com.solnorel.kicau25.id.R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(info.maxListeners)
                        })).append(s1).append(getString(com.solnorel.kicau25.id.R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(info.bitrate)
                        })).toString();
                    } else
                    {
                        // Without info only the item title and an empty status section remain, so
                        // onPrepareDialog hides that section.
                        trackInfoTitle = item.title;
                        s = "";
                    }
                    trackInfoShoutcast = s;
                    // Artist, album and year are cleared so values from an earlier dialog do not
                    // show; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the view only while that flag is on.
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
            return;
        } else
        {
            return;
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and the service's, refreshes the icon,
     * persists the mode under PLAYLIST_MODE and toasts only when a message is given: the indicator
     * button passes text, the menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        Playlist playlist1;
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            // Only switching to SHUFFLE reorders; SEQUENTIAL changes the mode field and keeps the
            // current order.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        playlist1 = null;
        if (audioService != null)
        {
            playlist1 = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when hasSameOrder reports its order differs from
        // ours after our shuffle; when both fields name one object, as after onServiceConnected
        // adopts the service's instance, our shuffle has already reordered it. With no playlist
        // here, the service's list is shuffled whenever SHUFFLE is chosen.
        if (playlist1 != null)
        {
            playlist1.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean flag;
                if (playlist != null)
                {
                    flag = !playlist1.hasSameOrder(playlist);
                } else
                {
                    flag = true;
                }
                if (flag)
                {
                    playlist1.shuffle();
                }
            }
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears;
                // getPlaylistMode reads it back by enum name.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * Picks the repeat indicator's drawable and tint: ONE_TRACK uses the repeat-one drawable and
     * ALL_TRACKS the plain repeat drawable, both ending tinted with accentColor; OFF and any other
     * value use the plain drawable in iconColor, so the tint alone tells ALL_TRACKS from OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(com.solnorel.kicau25.id.R.id.indicator_repeat);
        if (imageview != null)
        {
            switch (repeatmode)
            {
                default:
                    imageview.setImageDrawable(getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(com.solnorel.kicau25.id.ThemeUtils.getAttrColor(this, com.solnorel.kicau25.id.R.attr.colorPrimary));
                    imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;

                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service is told first through its own setter,
     * then this playlist's field, the icon, the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button value; back or an
     * outside tap goes to the cancel listener instead, and the callers reset pending state there
     * too.
     */
    private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when flag is true and the service
     * holds this screen's playlist; e.g. while the service plays another screen's list, a true
     * flag still shows play here. The button views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        boolean flag1 = flag && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.solnorel.kicau25.id.R.id.play);
        }
        if (playButton != null)
        {
            if (flag1)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.solnorel.kicau25.id.R.id.pause);
        }
        if (pauseButton != null)
        {
            if (flag1)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the file at the cache
     * service's path for that name must exist.
     */
    private boolean cachedFileExists(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getCachePath(s)).exists();
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml; onPrepareDialog then skips the
     * metadata fetch for a live stream.
     */
    private boolean isNewHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Null or empty text shows nothing. The single Toast is created lazily with empty text and
     * reused, so rapid taps update one toast.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * First step of the tone flow when the app may not change system settings: after the user
     * confirms, the system MANAGE_WRITE_SETTINGS screen opens for this package with request code
     * 50, and onActivityResult resumes the flow from the saved pending values. Declining or
     * cancelling clears them.
     */
    private void requestWriteSettingsPermission(int i, int j)
    {
        pendingRequestCode = i;
        pendingTrackIndex = j;
        showConfirmDialog(getString(com.solnorel.kicau25.id.R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k)
            {
                switch (k)
                {
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;

                case -2:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;

                case -1:
                    // The package: uri points the settings screen at this app's own entry.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                    startActivityForResult(intent, 50);
                    return;
                }
            }

        }, new android.content.DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Hands the new playlist to the service, carrying over the current track and state when both describe the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a list. When the service holds no playlist, the new
        // one is handed over directly with resumePosition reset.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // Both callers pass the playlist field itself, so playlist and newPlaylist are the
                // same object here. When the service's list is equal to it, only the player state
                // is copied; when it is neither equal nor isSameAs, the service keeps its own list
                // untouched.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is on; otherwise that item is located in the new list, first by item
                    // and then by uri. Example: the service's index is -1 while it plays "b.mp3";
                    // if indexOf finds no match and indexOfUri returns 5, index 5 becomes current
                    // in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is stamped on the list before the hand-over, so the list
                // records whether the service is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(com.solnorel.kicau25.id.R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * Derives control colours: i is an explicit accent, or -1 to take the primary colour of the
     * toolbar theme; without a toolbar theme attribute the previous accent is kept. iconColor,
     * used by shuffle and repeat, is the theme's secondary colour with the accent as fallback
     * argument. -1 is also the int for opaque white 0xFFFFFFFF, so that exact colour takes the
     * theme path.
     */
    private void applyThemeColors(int i)
    {
        if (i == -1)
        {
            int j = com.solnorel.kicau25.id.ThemeUtils.getAttrResourceId(this, com.solnorel.kicau25.id.R.attr.toolbar_theme);
            if (j != 0)
            {
                i = com.solnorel.kicau25.id.ThemeUtils.getPrimaryColor(com.solnorel.kicau25.id.ThemeUtils.getThemedContext(this, j));
                accentColor = i;
            }
        } else
        {
            accentColor = i;
        }
        iconColor = accentColor;
        // The theme attribute is read again here because the first lookup ran only when i was -1.
        int k = com.solnorel.kicau25.id.ThemeUtils.getAttrResourceId(this, com.solnorel.kicau25.id.R.attr.toolbar_theme);
        if (k != 0)
        {
            iconColor = com.solnorel.kicau25.id.ThemeUtils.getSecondaryColor(com.solnorel.kicau25.id.ThemeUtils.getThemedContext(this, k), accentColor);
        }
        // Play, pause, previous, next, both time labels and the title use the accent; shuffle and
        // repeat get iconColor here and are re-tinted by their own update methods.
        ImageView playView = (ImageView)findViewById(com.solnorel.kicau25.id.R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(com.solnorel.kicau25.id.R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(com.solnorel.kicau25.id.R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView)findViewById(com.solnorel.kicau25.id.R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView)findViewById(com.solnorel.kicau25.id.R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(com.solnorel.kicau25.id.R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(com.solnorel.kicau25.id.R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(com.solnorel.kicau25.id.R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(com.solnorel.kicau25.id.R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; any other mode resets the
     * shuffle drawable and tints it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
    {
        ImageView imageview = (ImageView)findViewById(com.solnorel.kicau25.id.R.id.indicator_shuffle);
        if (imageview != null)
        {
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
            {
                imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            } else
            {
                imageview.setImageDrawable(getResources().getDrawable(com.solnorel.kicau25.id.R.drawable.ic_shuffle_black_24dp));
                imageview.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
        }
    }

    /**
     * Sets track i as tone type j (1 ringtone, 2 notification, 4 alarm) by starting
     * SetRingtoneService with the item, the playlist folder and the type. Checks run in order,
     * each failure ending with a long toast: external storage must be "mounted"
     * (Environment.MEDIA_MOUNTED), a playlist must exist, the index must yield an item, the item
     * must not be a live stream, and type 1 needs a phone radio.
     */
    private void setRingtone(int i, int j)
    {
        if ("mounted".equals(Environment.getExternalStorageState())) {
        	if (playlist != null) {
        		AudioItem audioitem = null;
        		if (playlist.isValidIndex(i)) {
	                audioitem = playlist.getItem(i);
        		}
                if (audioitem != null) {
	                if (audioitem.type.isLiveStream())
	                {
	                    Toast.makeText(this, getString(com.solnorel.kicau25.id.R.string.unable_to_set_live_stream, new Object[] {
	                        ringtoneTypeName(j)
	                    }), Toast.LENGTH_LONG).show();
	                    return;
	                }
	                // Only the ringtone type needs telephony; notification and alarm sounds pass
	                // on a device without a phone radio.
	                if (!hasTelephony() && j == 1)
	                {
	                    Toast.makeText(this, com.solnorel.kicau25.id.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                    return;
	                }
	                Intent intent = new Intent(this, SetRingtoneService.class);
	                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioitem);
	                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", j);
	                startService(intent);
	                return;
	            } else
	            {
	                Toast.makeText(this, com.solnorel.kicau25.id.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                return;
	            }
        	} else {
                Toast.makeText(this, com.solnorel.kicau25.id.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
        	}
        } else {
            Toast.makeText(this, getString(com.solnorel.kicau25.id.R.string.unable_to_set_no_external_storage, new Object[] {
                ringtoneTypeName(j)
            }), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(com.solnorel.kicau25.id.R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Starts track i from this screen. The list's current index is set first so the service
     * receives the playlist already pointing at i; the item comes from the adapter, so without an
     * adapter nothing plays. The play intent carries TRACK_INDEX i.
     */
    private void playTrack(int i)
    {
        AudioItem audioitem = null;
        if (playlist != null)
        {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistadapter != null)
        {
            audioitem = (AudioItem)playlistadapter.getItem(i);
        }
        if (audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            // The intent uses the service's own play action and class, so the same intent can both
            // start it and, below, bind to it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing titleView makes the next updateControls take the title from the service,
            // since it refreshes the title whenever that view is null.
            titleView = null;
            // When not yet bound, bind with the same intent and mark the request so onStart does
            // not bind again and onStop unbinds; when bound, refresh the controls at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            } else
            {
                updateControls();
                return;
            }
        } else
        {
            return;
        }
    }

    /**
     * Returns "audio_event" on every call.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a tone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, e.g. the action code 3, so callers convert
     * action 3 to type 4 before calling setRingtone.
     */
    private String ringtoneTypeName(int i)
    {
        int res;
        if (i != 4)
        {
            switch (i)
            {
            case 1:
                res = com.solnorel.kicau25.id.R.string.ringtone;
                break;

            case 2:
                res = com.solnorel.kicau25.id.R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            }
        } else
        {
            res = com.solnorel.kicau25.id.R.string.alarm_sound;
        }
        return getString(res);
    }

    /**
     * The text is kept in statusText even when the view is missing, so the saved state,
     * updateControls and AudioServiceReceiver can compare the last title with the no_track string.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(com.solnorel.kicau25.id.R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(s);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * Playlist built here, carrying the persisted shuffle and repeat modes, goes to the manager
     * through the static setCurrentPlaylist before the intent, which carries only resource ids and
     * the file name. SAVE_AFTER_EXPANDING asks for the result to be written to
     * Audio294997_playlist.json. The refresh animation starts here and stops on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294997.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294997_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Audio294997/playlist_718718_671848_294997";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.ownerClassName = getClass().getName();
        Audio294997_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", com.solnorel.kicau25.id.R.array.Audio294997_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", com.solnorel.kicau25.id.R.array.Audio294997_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.solnorel.kicau25.id.R.array.Audio294997_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.solnorel.kicau25.id.R.array.Audio294997_track_types);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294997_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list view, creating the PlaylistAdapter on first use with
     * this activity as both listeners and a row layout, and swapping the playlist into it
     * afterwards. The scroll position saved as "listIndex" is restored, 0 when none was saved.
     */
    private void refreshList()
    {
    	if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.solnorel.kicau25.id.R.layout.audio_list_row_audio294997));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
            {
                playlistadapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is this activity's own private file (0 is Context.MODE_PRIVATE),
        // separate from the named file getPrefs uses for the modes.
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(i);
            }
        }
        // Auto-play follows the same rule as onServiceConnected: start only when the service is
        // stopped, or paused on a different list. An explicit track wins over the pending start of
        // track 0, and either request is cleared once checked; without a service nothing is
        // consumed.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            if (autoPlayPending)
            {
                boolean flag1 = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag1)
                {
                    playTrack(0);
                }
            } else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, OFF when none is stored. Enum.valueOf never returns null,
     * so the playlist and service fallbacks are reached only when the preferences object is null,
     * and an unknown stored name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode = null;
        if (sharedpreferences != null)
        {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatmode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            } else
            {
                if (audioService != null)
                {
                    return audioService.getRepeatMode();
                } else
                {
                    return Playlist.RepeatMode.OFF;
                }
            }
        } else
        {
            return repeatmode;
        }
    }

    /**
     * Same scheme for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode = null;
        if (sharedpreferences != null)
        {
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shufflemode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            } else
            {
                if (audioService != null)
                {
                    return audioService.getShuffleMode();
                } else
                {
                    return Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        } else
        {
            return shufflemode;
        }
    }

    /**
     * Records the first fully visible row as "listIndex" (-1, when no row is fully visible, is
     * stored as 0), plus the playlist's player state name and current track when a playlist
     * exists. Nothing is written without a layout manager. Runs from onPause and before a manual
     * refresh so refreshList can scroll back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            android.content.SharedPreferences.Editor editor;
            SharedPreferences sharedpreferences;
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            int j = i;
            if (i == -1)
            {
                j = 0;
            }
            sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", j);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                    return;
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this screen's, whether it is playing,
     * paused or stopped; control and broadcast paths use it to ignore playback belonging to
     * another list.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On API 23 and later, changing a system tone needs the user-granted write-settings access
     * checked here; earlier releases have no such runtime check, so true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
     * The result hides the ringtone menu entry and rejects tone type 1.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean flag;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            flag = false;
        } else
        {
            flag = true;
        }
        progressWhenReady = flag;
    }

    /**
     * Caches the seek bar like the other view getters and zeroes both the bar and the elapsed
     * label.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(com.solnorel.kicau25.id.R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view and drops any queued request, so a later menu build does
     * not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Syncs every control with the service. The seek bar is looked up on each call because onStop
     * clears it. When the service holds this screen's list the bar is enabled, sized to the track
     * duration and set to the position, and the progress tick starts if playing; otherwise
     * controls reset to 0:00 and no_track, blinking stops and rows redraw.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(com.solnorel.kicau25.id.R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view has not been
                    // found yet, no title is known, or the title is the no_track placeholder, so
                    // an error message or other title already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.solnorel.kicau25.id.R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int i = audioService.getCurrentPosition();
                    String s;
                    // Position and duration use -1 for unknown and both then show as 0:00; e.g. a
                    // position of -1 sets progress 0 and the label "0:00".
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        s = TimeFormatter.format(i);
                    } else
                    {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);
                    i = audioService.getDuration();
                    if (i != -1)
                    {
                        s = TimeFormatter.format(i);
                    } else
                    {
                        s = "0:00";
                    }
                    setTotalTime(s);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // The listener is installed on each call; only user drags act: they seek the
                // service when it holds this list and update the elapsed label, so setProgress
                // calls from the tick do not feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
                    {
                        if (flag && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(com.solnorel.kicau25.id.TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.solnorel.kicau25.id.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to save to
     * Audio294997_playlist.json; onStop calls this when the list is expandable and the manager is
     * not already saving or expanding.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294997.PlaylistManager.action.SAVE", null, this, Audio294997_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294997_playlist.json");
        Audio294997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Runs only when the time view is known, and forces it VISIBLE so a stop mid-blink does not
     * leave the label hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicator icons follow the persisted modes rather than the playlist's fields.
     */
    private void setPlaybackModes()
    {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as -1, are ignored; any other row starts that track.
     */
    @Override
    public final void onItemClick(int i)
    {
        if (i < 0)
        {
            return;
        } else
        {
            playTrack(i);
            buildEventName();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Builds the row menu for track i. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index;
     * onContextItemSelected decodes both. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int i)
    {
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, com.solnorel.kicau25.id.R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(com.solnorel.kicau25.id.R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check setRingtone
            // makes.
            if (ringtoneAllowed && hasTelephony())
            {
                contextmenu.add(1, i, 0, com.solnorel.kicau25.id.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                contextmenu.add(2, i, 0, com.solnorel.kicau25.id.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                contextmenu.add(3, i, 0, com.solnorel.kicau25.id.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextmenu.add(4, i, 0, com.solnorel.kicau25.id.R.string.audio_context_menu_share);
                return;
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and
     * both pending values are set, the flow continues with the storage permission step; without
     * access both are cleared. The base class is called for every result.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        if (i == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands this playlist to the service and plays
     * its current index, 0 without a playlist; pause and stop send the service's own actions.
     * Nothing is sent while no service is bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int i = view.getId();
            if (i == com.solnorel.kicau25.id.R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (i == com.solnorel.kicau25.id.R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else
            if (i == com.solnorel.kicau25.id.R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else
            if (i == com.solnorel.kicau25.id.R.id.prev)
            {
                // With this list in the service, previous and next are delegated to it; otherwise
                // the list's own current index moves and rows redraw, so the selection changes
                // without starting playback.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, com.solnorel.kicau25.id.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == com.solnorel.kicau25.id.R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, com.solnorel.kicau25.id.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == com.solnorel.kicau25.id.R.id.indicator_shuffle)
            {
                // Shuffle toggles between its two modes; repeat cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each change with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.solnorel.kicau25.id.R.string.audio_shuffle_is_on));
                    return;
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.solnorel.kicau25.id.R.string.audio_shuffle_is_off));
                    return;
                }
            } else
            if (i == com.solnorel.kicau25.id.R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode)
                {
                default:
                    return;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.solnorel.kicau25.id.R.string.repeating_current_song));
                    return;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.solnorel.kicau25.id.R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.solnorel.kicau25.id.R.string.repeat_is_off));
                    return;
                }
            }
        }
    }

    /**
     * Handles row menu picks, with the track index in the item id and the action in the group id.
     * An item id of -1 carries no track and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if (i == -1)
        {
            return super.onContextItemSelected(menuitem);
        }
        int j = menuitem.getGroupId();
        // Group 6 only records the item and shows progress dialog 3; onPrepareDialog starts the
        // actual fetch.
        if (j == 6)
        {
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    audioitem.type.isLiveStream();
                    pendingItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (j)
        {
        // Groups 1 to 3 first make sure system settings may be written, then go through
        // requestRingtonePermission for storage access.
        case 1:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(1, i);
                    return true;
                } else
                {
                    requestWriteSettingsPermission(1, i);
                    return true;
                }
            }
            break;

        case 2:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(2, i);
                    return true;
                } else
                {
                    requestWriteSettingsPermission(2, i);
                    return true;
                }
            }
            break;

        case 3:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(3, i);
                    return true;
                } else
                {
                    requestWriteSettingsPermission(3, i);
                    return true;
                }
            }
            break;

        // Sharing uses buildNowPlayingText for the row's item and falls back to "listening to"
        // with the station name when that is empty.
        case 4:
            if (shareAllowed)
            {
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String s = buildNowPlayingText(audioitem);
                        String text = s.length() == 0
                                ? getString(com.solnorel.kicau25.id.R.string.listening_to, com.solnorel.kicau25.id.StationNames.getName(this, stationIcon))
                                : s;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else
                    {
                        Toast.makeText(this, com.solnorel.kicau25.id.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, com.solnorel.kicau25.id.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        // Group 11 downloads a track and plays it afterwards. The play intent carries the track
        // index, playlist id, the manager's action prefix, the title and a nested PendingIntent
        // that reloads the saved playlist, all wrapped in a PendingIntent handed to the download.
        // Live streams and items that are not downloadable are skipped.
        case 11:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                {
                    // Each PendingIntent gets a fresh IdGenerator request code: the platform
                    // matches PendingIntents by action, data, class and request code but not
                    // extras, so reusing a code with flags 0 would hand back an earlier intent
                    // carrying another track's extras.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String s = audioitem.title;
                    Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294997_PlaylistManager.getActionPrefix());
                    if (s != null && !s.isEmpty())
                    {
                        playIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", s);
                    }
                    Intent loadIntent = Audio294997_PlaylistManager.createLoadIntent(this, "Audio294997_playlist.json");
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service == null)
                    {
                        Toast.makeText(this, com.solnorel.kicau25.id.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With the cache service bound the download is requested directly; otherwise a
                    // DOWNLOAD intent with AUTOPLAY true starts the service and carries the same
                    // PendingIntent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioitem.uri, false, true, service);
                    } else
                    {
                        intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                        intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", service);
                        startService(intent);
                    }
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;

        // Group 12 queues a download with no auto-play, through the bound service or a DOWNLOAD
        // intent with AUTOPLAY false.
        case 12:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.queueDownload(audioitem.uri);
                        return true;
                    }
                    intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioitem.uri);
                    intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;

        // Group 13 cancels a download only through a bound cache service.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    audioCacheService.cancelDownload(audioitem.uri);
                    return true;
                }
            }
            break;

        // Groups 14 and 15 both play the row's track.
        case 14:
        case 15:
            playTrack(i);
            buildEventName();
            getActivityTitleForAnalytics();
            return true;

        // Groups 16 and 17 pause or stop only when the row is the current track of this list in
        // the service; resumePosition is reset and auto-play turned off first.
        case 16:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        // Group 18 rewinds: for the current row of this list it seeks the service to 0 and clears
        // the stored progress for the uri; for another row only the stored progress is cleared,
        // which needs the cache service. Rows redraw only when something changed.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(i), 0);
                    }
                    changed = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(i), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        // Group 19 deletes the cached file, directly through the bound service or through a DELETE
        // intent.
        case 19:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCached(audioitem.uri);
                        return true;
                    }
                    intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioitem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        // Cases that break without acting still report the item as handled.
        return true;
    }

    /**
     * Sets up the screen in a fixed order: controls are inflated and wired, then the RecyclerView
     * and its layout manager exist before anything calls refreshList; saved state is restored,
     * then the playlist is loaded, built or awaited, and colours are applied last.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        boolean flag;
        super.onCreate(bundle);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.solnorel.kicau25.id.R.string.Audio294997_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(com.solnorel.kicau25.id.R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(com.solnorel.kicau25.id.R.layout.music_controls);
            // -1 is View.NO_ID, which lets the inflated controls keep their own root id instead of
            // taking one from the stub.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
            {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.solnorel.kicau25.id.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.solnorel.kicau25.id.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(com.solnorel.kicau25.id.R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(com.solnorel.kicau25.id.R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(com.solnorel.kicau25.id.R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(com.solnorel.kicau25.id.R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(com.solnorel.kicau25.id.R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIcon == -1)
        {
            stationIcon = com.solnorel.kicau25.id.StationNames.getDefaultIndex(this);
        }
        flag = false;
        // Restoring state: flag marks a track info fetch that was still running, and statusText is
        // written back to the title at once.
        if (bundle != null)
        {
            boolean flag1 = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag1;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                flag = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = bundle.getInt("PendingRequestType", -1);
            pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file, with maximum
        // age 0 while an info dialog is up or pending and otherwise 0x5265c00, which is 86400000
        // ms or one day; a plain list is built straight from the resource arrays with the
        // persisted modes and shown at once. When the manager is busy its broadcast delivers the
        // list, and the refresh animation starts if it is expanding.
        if (!Audio294997_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.solnorel.kicau25.id.R.array.Audio294997_track_types, com.solnorel.kicau25.id.R.array.Audio294997_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                long l;
                if (showingTrackInfo || flag)
                {
                    l = 0L;
                } else
                {
                    l = 0x5265c00L;
                }
                loadPlaylist(l);
            } else
            {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Audio294997/playlist_718718_671848_294997";
                Playlist.PlaylistExpander withTracks = playlistexpander.fromResources(this, com.solnorel.kicau25.id.R.array.Audio294997_track_files, com.solnorel.kicau25.id.R.array.Audio294997_track_titles, com.solnorel.kicau25.id.R.array.Audio294997_track_descriptions, com.solnorel.kicau25.id.R.array.Audio294997_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else
        {
            if (bundle == null)
            {
                // On a fresh start while the manager is busy, the expandable flags are computed
                // here because no saved state carries them; after recreation they came from the
                // bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, com.solnorel.kicau25.id.R.array.Audio294997_track_types, com.solnorel.kicau25.id.R.array.Audio294997_track_files);
            }
            if (Audio294997_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)findViewById(com.solnorel.kicau25.id.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Initial colours come from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: id 2 is the track info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog to fill, and id 3 is the indeterminate progress dialog
     * shown while info loads. Closing the info dialog by OK or cancel clears showingTrackInfo so a
     * state save does not bring it back.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch (i)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(com.solnorel.kicau25.id.R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setTitle(com.solnorel.kicau25.id.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(com.solnorel.kicau25.id.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running task and removes the dialog, but
            // only when a task is recorded.
            progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    /**
     * Shows share as an always-visible action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or removes it,
     * and keeps the refresh item only when needRefresh is set, starting its animation if one was
     * queued before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.solnorel.kicau25.id.R.menu.audio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem menuitem = menu.findItem(com.solnorel.kicau25.id.R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(com.solnorel.kicau25.id.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.solnorel.kicau25.id.R.id.share);
        }
        if (needRefresh)
        {
            refreshItem = menu.findItem(com.solnorel.kicau25.id.R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(com.solnorel.kicau25.id.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(com.solnorel.kicau25.id.R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch still running and drops the service and pending item references before
     * the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves list position and state, then asks the manager to
     * expand; the three repeat items apply only with a playlist; stop sends the service's stop
     * action whenever a service is bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        case com.solnorel.kicau25.id.R.id.goto_current_track:
            Toast.makeText(this, com.solnorel.kicau25.id.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case com.solnorel.kicau25.id.R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case com.solnorel.kicau25.id.R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case com.solnorel.kicau25.id.R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case com.solnorel.kicau25.id.R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case com.solnorel.kicau25.id.R.id.share:
            // Share text prefers the service: its now-playing text in "listening to" unless it is
            // empty or the no_track placeholder, plus the uri of a remote current item. Without a
            // loaded track it uses the playlist's current item, and when all of that is empty the
            // station name.
            String s = "";
            if (audioService != null && audioService.hasTrack())
            {
                String s1 = audioService.getNowPlayingText();
                if (s1 != null && s1.length() > 0 && !s1.equals(getString(com.solnorel.kicau25.id.R.string.no_track)))
                {
                    s = getString(com.solnorel.kicau25.id.R.string.listening_to, new Object[] {
                        s1
                    });
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isRemote())
                {
                    if (s.length() > 0)
                    {
                        s = s + " ";
                    }
                    s = s + audioitem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildNowPlayingText(playlist.getCurrentItem());
            }
            String text = s.length() == 0
                    ? getString(com.solnorel.kicau25.id.R.string.listening_to, new Object[] {
                        com.solnorel.kicau25.id.StationNames.getName(this, stationIcon)
                    })
                    : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;

        // The shuffle items leave handled false, so the base class also sees them after the mode
        // changes.
        case com.solnorel.kicau25.id.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case com.solnorel.kicau25.id.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case com.solnorel.kicau25.id.R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Saves list position and player state each time the screen leaves the foreground, and clears
     * retainedInstance, set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Fills or starts each managed dialog as it is shown. For id 2 every section (artist, album,
     * year, stream status, description) shows its heading, divider and text together when the text
     * is non-empty and hides all three otherwise; a missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if (i == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.solnorel.kicau25.id.R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.artist_line);
                TextView textview = (TextView)trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.album_heading);
                line = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.album_line);
                textview = (TextView)trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.year_heading);
                line = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.year_line);
                textview = (TextView)trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.shoutcast_line);
                textview = (TextView)trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.description_heading);
                line = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.description_line);
                textview = (TextView)trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable because the scroll view's
                        // content is not laid out yet while the dialog is prepared.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.scrollview);
                        if (scroller != null)
                        {
                            scroller.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                        return;
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else
        if (i == 3)
        {
            // For id 3 the fetch starts here. A live stream gets a MetadataFetchTask on its uri
            // unless that uri matches lastBadHtml, in which case the info dialog opens at once
            // with empty info. Other items use a TrackInfoResponseListener with an AssetInfoTask
            // for assets or a StreamInfoTask on the uri. Without a pending item an error toast is
            // posted.
            AudioItem audioitem = pendingItem;
            if (audioitem != null)
            {
                if (audioitem.type.isLiveStream())
                {
                    if (isNewHtml(audioitem.uri))
                    {
                        pendingItem = audioitem;
                        ShoutcastInfoListener listener = new ShoutcastInfoListener(this, audioitem);
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = audioitem;
                TrackInfoListener listener1 = new TrackInfoResponseListener(this, audioitem);
                if (audioitem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener1);
                    infoTask = assetTask;
                    try
                    {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset path is the playlist folder, "/", then the uri when a folder is
                        // set, e.g. folder "music" and uri "a.mp3" open "music/a.mp3"; with no or
                        // an empty folder the uri is used as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // If the asset cannot be opened, fetch state is cleared and
                        // TrackInfoFailedRunnable shows the dialog with just the title and
                        // description.
                        ioexception.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new TrackInfoFailedRunnable(this, audioitem));
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(listener1);
                infoTask = urlTask;
                urlTask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            if (handler != null)
            {
                handler.post(new InfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(com.solnorel.kicau25.id.R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                MenuItem checkedItem = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.solnorel.kicau25.id.R.id.shuffle_mode_off
                        : com.solnorel.kicau25.id.R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.solnorel.kicau25.id.R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int j = com.solnorel.kicau25.id.R.id.repeat_mode_off;
                switch (repeatmode)
                {
                case ONE_TRACK:
                    j = com.solnorel.kicau25.id.R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    j = com.solnorel.kicau25.id.R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(j);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the tone actions from requestRingtonePermission and map to tone
     * types 1, 2 and 4. A first result of 0 (PERMISSION_GRANTED) sets the tone for the saved
     * track; an empty result array, as when the request is interrupted, counts as denied. Pending
     * values are cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        switch (i)
        {
        case 1:
            if (ai.length > 0 && ai[0] == 0)
            {
                setRingtone(pendingTrackIndex, 1);
            }
            break;

        case 2:
            if (ai.length > 0 && ai[0] == 0)
            {
                setRingtone(pendingTrackIndex, 2);
            }
            break;

        case 3:
            if (ai.length > 0 && ai[0] == 0)
            {
                setRingtone(pendingTrackIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists only, on return to the screen: if the manager last expanded, the list
     * is expanded again; if it last saved, the saved file is loaded with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio294997_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as being carried across a configuration change; onPause clears the
        // mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys, including the "LastBad7Html" spelling,
     * which both places must share. The dialog's scroll offset is taken from the live scroll view
     * only while the info dialog is showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.solnorel.kicau25.id.R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRequestType", pendingRequestCode);
        bundle.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds the playback service with the START action unless already bound or requested; the
     * connection callback then reconciles playlists. Receivers go through LocalBroadcastManager,
     * so only broadcasts sent within this app's process arrive. updateControls runs at once and
     * shows the unbound state until the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = com.solnorel.kicau25.id.PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds when bound or when a bind is still pending, unregisters the three
     * receivers, and drops the cached title and seek bar views so they are looked up again on the
     * next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio294997_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (blinker != null)
        {
            blinker.stop();
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * i is the swatch colour for the controls background, skipped when -1, and j the accent passed
     * to applyThemeColors, where -1 means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1)
        {
            swatchColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(com.solnorel.kicau25.id.R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.solnorel.kicau25.id.R.layout.audio_main);
    }

    /**
     * Listens for RINGTONE_SET and ERROR from SetRingtoneService; registered in onStart and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. On PLAYLIST_LOADED, attachToService is decided before the
     * list is replaced: it stays true only when a service exists and holds no list or one isSameAs
     * the current list. The loaded list then takes the persisted modes, is synced, shown, saved
     * and possibly attached, and controls and blinking are refreshed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist loadedPlaylist = Audio294997_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist and UI untouched.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    setPlaybackModes();
                    savePlaylist();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            // A failed load falls back to expanding from the resource arrays.
            if ("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // PLAYLIST_EXPANDED is handled like a load but without saving, since expandPlaylist
            // already asked for SAVE_AFTER_EXPANDING, and it stops the refresh animation.
            if ("com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist expandedPlaylist = Audio294997_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    setPlaybackModes();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // An ERROR broadcast with status ERROR_EXPANDING stops the animation; saving and
            // loading errors change nothing here. The status must be a PlaylistStatus name,
            // because valueOf throws on any other string.
            if (!"com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solnorel.kicau25.id.Audio294997.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Follows playback broadcasts, ignoring them all unless the service holds this screen's list.
     * STATE_CHANGED updates buttons, title, progress and blinking for Preparing, Stopped, Playing
     * and Paused, then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
            {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows pause straight away and zeroes progress, so the new track starts
                // from 0:00.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Stopped blanks the title unless it already shows the no_track placeholder.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(com.solnorel.kicau25.id.R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // Playing goes through updateControls, which also restarts the one-second progress
                // tick.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows play and starts blinking the elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED moves the bar and label to the broadcast position, 0 when the extra
            // is missing.
            if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // NOW_PLAYING_TEXT_CHANGED with empty text shows no_track; with text while the service
            // is stopped and the title is not already no_track, the title is blanked instead,
            // matching the Stopped case.
            if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.solnorel.kicau25.id.R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(com.solnorel.kicau25.id.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // An ERROR broadcast puts its message in the title line; TRACK_CHANGED changes nothing
            // here.
            if (!"com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solnorel.kicau25.id.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads from its background thread.
         */
        Audio294997 activity;

        /**
         * Reconciles each playlist item's cache record on a background thread and returns whether
         * any record changed. Records flagged cached lose the flag when caching is off or the file
         * is gone; DOWNLOADED records gain the flag if the file exists or drop to NONE otherwise.
         * With a service, QUEUED items are queued when auto-download is on, PLAYING or STREAMING
         * records of other items become STOPPED, and the current item takes PLAYING, STREAMING or
         * PAUSED. Cancellation ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheUsable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list plays, AudioItem.empty() is compared instead, so no row
                    // counts as current.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistPlaying && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    // A stopped service leaves the current row's record as it is.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a playback service only the file checks run; records needing no
                    // change are skipped before changed is set.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the background pass and redraws rows only when the task
         * was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives live stream metadata for one item: results go to showTrackInfo, which posts the
     * dialog work to the activity's handler, and errors with code -3 or -1 store the given html in
     * lastBadHtml. Being static, it reaches the activity only through its owner field.
     */
    static final class ShoutcastInfoListener implements MetadataFetchTask.ItemCallback
    {
        final Audio294997 owner;
        final AudioItem item;


        ShoutcastInfoListener(final Audio294997 parent, final AudioItem audioItem)
        {
            owner = parent;
            item = audioItem;
        }


        @Override
        public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
        {
            owner.showTrackInfo(item, shoutcastInfo);
        }


        @Override
        public final void onError(String html, int code)
        {
            // only these two error codes carry the offending response text
            switch(code)
            {
                case -3:
                case -1:
                    owner.lastBadHtml = html;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Posted on the handler when an asset's info cannot be read: removes the progress dialog,
     * clears fetch state, and shows the info dialog with only the item's title and description,
     * every other section emptied.
     */
    static final class TrackInfoFailedRunnable implements Runnable
    {
        final Audio294997  owner;
        final AudioItem item;


        TrackInfoFailedRunnable(Audio294997 parent, final AudioItem audioItem)
        {
            owner = parent;
            item = audioItem;
        }


        @Override final public void run()
        {
            owner.removeDialog(3);

            owner.infoTask = null;
            owner.pendingItem = null;

            owner.trackInfoTitle = item.title;

            owner.trackInfoArtist = "";

            owner.trackInfoAlbum = "";

            owner.trackInfoYear = "";

            owner.trackInfoShoutcast = "";

            owner.trackInfoDescription = item.description;

            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;

            owner.showDialog(2);
        }
    }

}
