/*
 * Shows one audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with play, pause, previous, next, shuffle and repeat controls, a seek bar and a blinking time
 * label. When the resource arrays describe an expandable playlist, Audio294943_PlaylistManager
 * loads, expands and saves it, and its results arrive as local broadcasts handled by
 * PlaylistManagerReceiver; otherwise the playlist is built straight from the arrays in onCreate.
 * Player state reaches the screen through AudioServiceReceiver, refreshPlaybackUi and the
 * one-second progressUpdater. Row context menus set ringtones after the write-settings and storage
 * permission steps, share text, fetch track details into dialogs and control cache downloads.
 * onStart binds the service and registers the receivers, and onStop undoes both; shuffle and
 * repeat modes persist in shared preferences.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback target; refreshPlaylistAdapter passes this activity three times to the
 * PlaylistAdapter constructor, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu.
 */
public class Audio294943 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The list of tracks; its adapter is created once in refreshPlaylistAdapter and later only
     * given new playlists, and many handlers call notifyDataSetChanged on it to redraw row state.
     * onCreate dereferences it without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist, null until built in onCreate or delivered by the playlist
     * manager. onServiceConnected replaces it with the service's instance when both describe the
     * same list, so the two then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every control path
     * checks it for null because nothing can be played until the bind completes.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect; together with bindPending
     * it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The ringtone action (a REQUEST_CODE_* value) waiting for a permission, and the playlist row
     * it targets. -1 in either means nothing is pending; the permission flow resets both together
     * when it completes or is refused, and onSaveInstanceState stores them so a rotation during
     * the flow keeps them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs only when the activity is
     * being recreated for a configuration change, and set false again in onPause.
     */
    private boolean configChanging;
    /**
     * When true, refreshPlaylistAdapter and onServiceConnected start track 0. onCreate sets it
     * false on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides between loading through the manager and building the list directly, and
     * onStop and onRestart act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * refreshAnimating records a request to animate the refresh item made while that menu item did
     * not yet exist, so onCreateOptionsMenu can replay it; refreshAvailable decides whether the
     * refresh item stays in the menu at all. Both are saved across rotation.
     */
    private boolean refreshAnimating;
    private boolean refreshAvailable;
    /**
     * The refresh menu item, captured in onCreateOptionsMenu; null when the menu is not built yet
     * or the item was removed, which is why the animation methods check it.
     */
    private MenuItem refreshItem;

    /**
     * True while the track info dialog should be on screen; saved across rotation so onCreate can
     * reopen it, and cleared by the dialog's OK button and by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * The inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    View trackInfoView;

    /**
     * Text shown in the track info dialog, written by fillTrackInfo and restored from the saved
     * instance state. A null or empty value hides that field's heading, divider and text in
     * onPrepareDialog; a missing title shows track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, saved while the dialog is showing and reapplied
     * after it is filled again; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Switches for the context menu entries and the share action; each menu entry is both offered
     * and handled only while its switch is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * -1 until onCreate fills it from StationNames.getDefaultIndex; it is then passed to
     * StationNames.getName to build the fallback share message.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Tints for the control icons and texts. activeColor is used for play, pause, prev, next,
     * title and times, and for the shuffle and repeat indicators when their mode is on;
     * inactiveColor is used for the indicators when the mode is off. applyToolbarColors recomputes
     * both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * One static ParentReachability shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();
    private static boolean enabledByDefault = true;

    /**
     * The cache service and its binding state; the cache context-menu actions call it directly
     * when it is set and otherwise start AudioCacheService with an intent. cacheConnection fills
     * and clears these fields.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound, bindPending = false;
    private CacheConnection cacheBinding;

    /**
     * Obtained in onCreate; all three receivers register through it, so they receive only
     * in-process local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so no reconciliation result lands after the activity has
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Compared by hasNewHtml to decide whether to fetch stream metadata again; volatile so the
     * value is read fresh across threads. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The background fetch behind the progress dialog, and the item it is for. Both are cleared
     * when a result arrives, when the dialog is cancelled and in onDestroy; pendingItem is also
     * saved across rotation so the fetch restarts afterwards.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingItem;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is read only on
     * a fresh start and reset to -1 after its first use, so the track is started at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run of the blinker shows or hides the elapsed-time label and flips blinkVisible, so the
     * time flashes while playback is paused. It is started on the Paused state and stopped by
     * stopBlink and onStop; without a time view it does nothing.
     */
    private boolean blinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stores the text in statusText even when no title view is found, so the value can still be
     * saved and compared later. The view is looked up lazily because onStop clears titleView and
     * playTrack clears it to force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the view up only once and then reuses it; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * On API 23 and later, changing system sounds needs the separately granted write-settings
     * permission; older versions are treated as always allowed.
     */
    private boolean canWriteSettings() {
        int version = Build.VERSION.SDK_INT;

        if (version >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as a phone. Used to hide the ringtone menu entry and to refuse ringtone
     * requests on devices without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294943_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the two managed dialogs. The track info dialog's view is inflated here once and kept
     * in trackInfoView, so onPrepareDialog can fill it on every showDialog call; both OK and
     * cancel clear showingTrackInfo so a later rotation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

                return dialog;
            }
            // An indeterminate progress dialog shown while track details are fetched. Cancelling
            // it stops the running task, forgets the item and removes the dialog so the next
            // showDialog builds a fresh one; when no task exists, cancelling only dismisses it.
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog call. For the progress dialog it starts the fetch for pendingItem,
     * and the fetch later reaches showTrackInfo through the listener objects; for the track info
     * dialog it copies the trackInfo fields into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Metadata for a live stream is fetched only when its path differs from
                        // lastBadHtml. Otherwise the dialog opens at once with empty stream info.
                        if (hasNewHtml(item.uri)) {
                            // pendingItem stays set while the task runs, so a rotation can save it
                            // and restart the fetch in the new activity.
                            pendingItem = item;

                            // Metadata is fetched for live streams; the listener reports the
                            // outcome back into this activity.
                            MetadataFetchTask.ItemCallback callback = new Audio294943ShoutcastInfoListener(this, item);

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Non-stream items are read for their tags; the listener reports the
                        // result or failure back into this activity.
                        TrackInfoListener callback = new Audio294943TrackInfoReceivedListener(this, item);

                        // Bundled assets are opened through the AssetManager; other items go to
                        // StreamInfoTask with their path.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String path = item.uri;
                                // The playlist folder prefixes the asset path: folder "music" and
                                // uri "a.mp3" open "music/a.mp3", while a null or empty folder
                                // opens "a.mp3" unchanged.
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException for a missing or unopenable asset; the
                                // catch clears the fetch state and posts the failure runnable
                                // instead of leaving the progress dialog waiting.
                                AssetFileDescriptor afd = getAssets().openFd(path);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio294943TrackInfoFailedRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio294943TrackInfoMissingRunnable(this));
                    }
                }
                break;
            }

            // Fills the dialog only while showingTrackInfo is true. Artist, album, year, stream
            // metadata and description each have a heading, a divider line and a text view: a
            // non-empty value shows all three with the text, and a null or empty value sets all
            // three to GONE.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (textView != null) {
                            String title;

                            // A null or empty title shows track_has_no_title rather than a blank
                            // line.
                            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                                title = getString(R.string.track_has_no_title);
                            } else {
                                title = trackInfoTitle;
                            }

                            textView.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The restore is posted so it runs after the dialog lays out the
                                // new description text; scrollTo on a view that has not been
                                // measured yet would have nothing to scroll.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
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

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * A swatch colour of -1 means none, so the controls background keeps its colour; otherwise the
     * music_controls bar takes the swatch. The icons and texts are then tinted from tabTitleColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int tabTitleColor) {
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(tabTitleColor);
    }

    /**
     * The value 0xffffffff asks for the toolbar theme's primary colour; if the theme attribute is
     * missing, activeColor keeps its previous value. inactiveColor starts equal to activeColor
     * and, when a toolbar theme exists, becomes the theme's secondary colour derived from
     * activeColor.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == 0xffffffff) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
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
    }

    /**
     * Sets up views and listeners, restores saved state, then obtains the playlist either from the
     * manager or directly from the resource arrays. The service bind does not happen here but in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio294943_activity_title);

        // Inflates the music controls into the stub; an inflated id of -1 leaves the inflated root
        // with its own layout id, and the stub is hidden if nothing is inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons swaps their
        // visibility; the other buttons only need a listener.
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

        //find the button related to the id and setting a listener
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        //find the button related to the id and setting a listener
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a value not yet chosen, so the default index is fetched only on first creation
        // of this instance.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean dialogPending;

        // Handle orientation changes.
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote, under the same keys. dialogPending becomes
            // true when the info dialog was showing or a detail fetch was under way.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dialogPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                dialogPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title back on screen at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            dialogPending = false;
        }

        // The launch extras are read only on a fresh start, so a rotation does not play the track
        // again.
        Intent launchIntent = getIntent();

        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second load or build is started.
        // Only the flags are restored and the refresh animation is resumed if an expansion is running.
        boolean loading = Audio294943_PlaylistManager.isLoading(this);

        // With no load in progress, the playlist is obtained now: an expandable list is requested
        // from the manager, and a fixed list is built on the spot.
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294943_track_types, R.array.Audio294943_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;

                // A pending dialog passes an age limit of 0 instead of 86,400,000 ms (24 hours);
                // the manager applies the limit to the saved file named in the intent.
                boolean shortDelay = showingTrackInfo || dialogPending;

                loadPlaylist(shortDelay ? 0 : 86400000L);
            } else {
                // A fixed playlist is built from the parallel resource arrays of files, titles,
                // descriptions and types, with the saved shuffle and repeat modes, and handed to
                // the adapter right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio294943/playlist_718718_671848_294943";

                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio294943_track_files,
                        R.array.Audio294943_track_titles, R.array.Audio294943_track_descriptions,
                        R.array.Audio294943_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed from the resource arrays; after a rotation
            // the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = refreshAvailable = Playlist.isExpandable(this, R.array.Audio294943_track_types, R.array.Audio294943_track_files);
            }

            if (Audio294943_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content layout; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The 0xffffffff value makes the first tint come from the toolbar theme before any swatch
        // is known.
        applyToolbarColors(0xffffffff);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running detail fetch so it cannot report into this destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    // True when the given page differs from the last one that failed to parse.
    private boolean hasNewHtml(String html) {
        // A null path counts as not new, so onPrepareDialog shows empty stream info for it instead
        // of fetching.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * OK and Cancel go to the same listener, which tells them apart by the button argument;
     * dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * First step of the ringtone flow on API 23 and later: the action and row are remembered, and
     * OK opens the system screen that grants write-settings access. The answer comes back in
     * onActivityResult with REQUEST_CODE_ENABLE_WRITE_SETTINGS; Cancel or back clears the pending
     * action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show system settings so user can allow writing.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI takes the settings screen directly to this app's entry.
                        intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                        startActivityForResult(intent, REQUEST_CODE_ENABLE_WRITE_SETTINGS);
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
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step of the ringtone flow: checks the storage permission. When granted, the request
     * code picks the ringtone type and the pending action is cleared. Otherwise the system
     * permission request is made, after an explanation dialog when the platform asks for one; the
     * request code doubles as the permission request code so onRequestPermissionsResult can tell
     * the three types apart.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission.
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                // pendingRequestCode holds the requestCode stored at the start of
                                // this method, so the permission result comes back under the same
                                // code.
                                ActivityCompat.requestPermissions(Audio294943.this, permissions, pendingRequestCode);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Request permission.
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                ActivityCompat.requestPermissions(Audio294943.this, permissions, requestCode);
            }
        }
    }

    /**
     * The permission result carries no track, so the saved pendingTrackIndex supplies it. An empty
     * grantResults array, which the platform gives for an interrupted request, sets nothing. The
     * pending action is cleared at the end whatever the outcome, including for codes passed on to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the share item in the action bar with its icon when sharing is enabled and removes it
     * otherwise. The refresh item stays only when refreshAvailable; an animation requested before
     * the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Back from the system settings screen, write access is checked again. If granted and both
     * pending values are set, the flow moves on to the storage permission step; if not, the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_WRITE_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings) {
                // Now that we have permission, do what the user wanted.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the submenu entries from the saved preferences rather than from the playlist, so the
     * menu matches what the indicators show. Any repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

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
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled when it consumed the item; anything left unhandled goes to super,
     * whose result becomes the return value. The shuffle cases leave handled false, so super also
     * sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;

                // Stopping goes through a service intent with the service's stop action rather
                // than a direct method call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            // The repeat items act only when a playlist exists; setRepeatMode also tells the
            // service.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);

                    handled = true;
                }
                break;
            }

            // The scroll position is saved first, then the playlist is expanded again from the
            // resource arrays, which also starts the refresh animation.
            case R.id.refresh: {
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Builds the share text from the service's now-playing text when it has a track,
            // appending a remote item's path after a space. Without a service track it uses the
            // playlist's current item through buildNowPlayingText. If both give nothing, the text
            // names the station from StationNames.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else {
                    int currentIndex = (playlist != null ? playlist.getCurrentIndex() : -1);

                    if (currentIndex != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        if (!handled) {
            boolean home = super.onOptionsItemSelected(item);

            if (home) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the list scroll position and the playlist's player state and index each time the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    /**
     * Only for expandable playlists: a status of EXPANDED expands the list again, SAVED reloads it
     * with a 24-hour age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio294943_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, under the same keys. The dialog scroll position
     * is captured only while the dialog is showing; when it is not, no scroll key is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);

                if (v != null) {
                    trackInfoScrollY = v.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestType", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds the audio service, registers the three local receivers and refreshes the controls.
     * Before the bind completes, refreshPlaybackUi shows the stopped, disabled state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bindService while the first connection is still outstanding.
        // It is reset only in onStop, after unbinding.
        if (!serviceBound && !bindPending) {
            // The bind intent carries the service's START action and player type 0;
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindPending = true;

            Intent bindIntent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);

            bindIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver.
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters and nulls them, so each start registers each receiver once.
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");

            filter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            filter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts for this playlist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache reconciliation, unbinds the service, unregisters the receivers, stops blinking,
     * forgets cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio294943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens after onServiceConnected has run and also while a bind is still
        // pending, so bindPending does not stay set across the stop.
        if (serviceBound || bindPending) {
            // Unbinding also clears bindPending, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (blinker != null) blinker.stop();

        // The cached views are forgotten so later lookups find them again; refreshPlaybackUi looks
        // the seek bar up anew on each call.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // Shows the pause button while this playlist is playing, otherwise the play button.
    private void updatePlayButtons(boolean playing) {
        // A true request still shows the play button when the service is playing some other
        // playlist.
        playing = (playing && isPlayingThisPlaylist());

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
     * Moves the playlist cursor to the row, hands the playlist to the service with resume position
     * 0 and autoplay off, and sends the play action with the row index. The item comes from the
     * adapter, and nothing is sent when the adapter, the item or the service is missing. If the
     * service is not bound yet it is bound with the same intent; otherwise the controls are
     * refreshed.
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

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;

                if (!serviceBound) {
                    bindPending = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Shows the time label again after stopping, so it is not left hidden halfway through a blink.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the inactive tint and shuffle mode keeps the
     * current icon in the active tint; any other value falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, in
     * the inactive and active tint respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the active tint applied after the switch.
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * indicator, stores the mode and shows the optional message. Turning shuffle on reshuffles the
     * activity's list first; the service's list is reshuffled only when its order differs from the
     * activity's, so a shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new mode as soon as
                // this returns.
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the repeat mode in the service, the playlist, the indicator and the preferences;
     * nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A missing preference gives SEQUENTIAL; a stored name goes through valueOf, which throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant. The playlist and
     * service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            String s = prefs.getString(PREF_SHUFFLE_MODE, null);

            if (s == null) {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            } else {
                mode = Playlist.ShuffleMode.valueOf(s);
            }
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getSavedShuffleMode: a missing preference gives OFF, and a stored name must
     * match a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            String s = prefs.getString(PREF_REPEAT_MODE, null);

            if (s == null) {
                mode = Playlist.RepeatMode.OFF;
            } else {
                mode = Playlist.RepeatMode.valueOf(s);
            }
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The named PREFS_NAME file holds the shuffle and repeat modes; the scroll and track state use
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row as the scroll position; -1, returned when no row is fully
     * visible such as for an empty list, is stored as 0. The player state and current index are
     * written only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_POSITION, position);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when bound and the service's playlist is the same list as this activity's;
     * controls, the seek bar and AudioServiceReceiver act on the service only when this holds.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the activity's playlist to the service and starts its current index,
                // or index 0 when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                        Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int track = (playlist != null ? playlist.getCurrentIndex() : 0);

                        start.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", track);
                        start.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

                        startService(start);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }

                // While the service plays this playlist, previous goes to the service. Otherwise
                // only the local cursor moves and the rows are redrawn, without starting playback;
                // with no playlist an error toast appears.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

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
                    break;
                }

                // Same routing as previous; the local advance is marked as a manual one.
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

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
                    break;
                }

                // The toggle is based on the stored mode, not the playlist's field, so it always
                // flips relative to what the indicator shows.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getSavedShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getSavedRepeatMode();

                    switch (mode) {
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
        }
    }

    /**
     * With a menu item present, its action view is expanded and the flag cleared; otherwise the
     * flag stays true and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        refreshAnimating = false;

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
    }

    /**
     * The playlist is handed over through the manager's static setLoadedPlaylist before the
     * service starts, so the save writes this instance to "Audio294943_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294943.PlaylistManager.action.SAVE", null, this, Audio294943_PlaylistManager.class);

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294943_playlist.json");
        Audio294943_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * The result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes the receiver
     * expand the list instead.
     */
    private void loadPlaylist(long maxMilliseconds) {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294943.PlaylistManager.action.LOAD", null, this, Audio294943_PlaylistManager.class);

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294943_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilliseconds);

        startService(intent);
    }

    /**
     * Hands the manager a playlist shell carrying the path, modes and owner class, and passes the
     * resource array ids so it builds the tracks; SAVE_AFTER_EXPANDING asks it to write the result
     * to the same file. The application context is used for the intent, and the outcome arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294943.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294943_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio294943/playlist_718718_671848_294943";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio294943_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294943_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294943_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294943_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294943_track_types);

        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294943_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then scrolls to
     * the saved position. When bound, a launch autoplay row or pending autoplay starts only if the
     * service is stopped, or paused on another playlist, so a playing service is never
     * interrupted. For example, autoPlayTrack 2 with a stopped service plays row 2 and then resets
     * to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294943);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int scrollPosition = prefs.getInt(PREF_POSITION, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to autoplay the method ends here; autoPlayPending is already
                    // false on this path.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Extra fields go in parentheses in the order album, artist, year. For example, title
     * "Song", album "A", year "1999" gives "Song (A, 1999)". A remote item then appends a space and
     * its path. An empty title falls back to the path alone, and the result is wrapped in
     * listening_to, or is empty when there is no text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String albumArtist = item.artist;
                String genre = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                if (hasAlbum || hasAlbumArtist || hasGenre) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasAlbumArtist) {
                            title += ", " + albumArtist;
                        }

                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasAlbumArtist) {
                        title += albumArtist;

                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }

                    title += ")";
                }

                boolean shareLink = item.isRemote();

                if (shareLink) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                trackText = title;
            } else {
                // Without a title, the path alone is used, and a null or empty path leaves the
                // text empty.
                String path = item.uri;

                if (path != null && path.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        String nowPlayingText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";

        return nowPlayingText;
    }

    /**
     * The row position is stored as each item's id and the action as its group id;
     * onContextItemSelected reads both back. Nothing is added when the position is not a valid
     * playlist index, and the ringtone entry also needs a telephony device.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the row taken from the item id; an id of -1 goes straight to
     * super. Ringtone-type actions check write-settings access first and, when it is missing,
     * start the settings dialog instead. A consumed action returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, id);
                        }
                        return true;
                    }
                    break;
                }

                case GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, id);
                        }
                        return true;
                    }
                    break;
                }

                case GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, id);
                        }
                        return true;
                    }
                    break;
                }

                // Shares the row's now-playing text, falling back to the station name when the row
                // yields no text; a missing item or playlist shows an error toast and the item
                // falls through to the common true return.
                case GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);

                            return true;
                        }
                    }

                    break;
                }

                // Setting pendingItem before showDialog matters: onPrepareDialog reads it to start
                // the fetch.
                case GROUP_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    return true;
                }

                // A bound cache service deletes directly; otherwise AudioCacheService is started
                // with the DELETE action and the item's path.
                case GROUP_DELETE_CACHE: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }

                            return true;
                        }
                    }

                    break;
                }

                case GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);

                            return true;
                        }
                    }

                    break;
                }

                // Only for downloadable, non-stream items. A PLAY intent for this row, wrapped in
                // a PendingIntent, is given to the cache service to fire once the download
                // completes; it carries the playlist id, the manager's action prefix, the title
                // and a nested PendingIntent that reloads the playlist file. IdGenerator.next
                // supplies distinct request codes so the two PendingIntents stay separate.
                case GROUP_REDOWNLOAD_CACHE: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestId = IdGenerator.next();
                            Playlist listToPlay = playlist;
                            String source = audioItem.title;
                            Intent completedIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);

                            completedIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", id);
                            completedIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

                            if (listToPlay != null) {
                                completedIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", listToPlay.id);
                            }

                            completedIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294943_PlaylistManager.getActionPrefix());

                            if (source != null && !source.isEmpty()) {
                                completedIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", source);
                            }

                            // Add list load intent.
                            Intent loadIntent = Audio294943_PlaylistManager.createLoadIntent(this, "Audio294943_playlist.json");
                            int loadId = IdGenerator.next();
                            PendingIntent loadPending = PendingIntent.getService(this, loadId, loadIntent, 0);

                            completedIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", loadPending);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, completedIntent, 0);

                            // Without a PendingIntent the audio service cannot be started after
                            // the download, so an error toast is shown instead.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                }

                // Queues a background download of the row without autoplay, directly or through a
                // DOWNLOAD intent with AUTOPLAY false.
                case GROUP_ENQUEUE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);

                                startService(intent);
                            }

                            return true;
                        }
                    }

                    break;
                }

                // For the row the service is currently on, playback seeks to 0 and the stored
                // progress is reset; for any other row only the cache service's stored progress is
                // reset. The rows are redrawn only when something changed.
                case GROUP_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                }

                // Acts only on the row the service is currently on in this playlist: resume
                // position is reset, autoplay turned off and the pause action sent.
                case GROUP_RWRESET: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    return true;
                }

                // Same conditions as above, but the stop action is sent.
                case GROUP_FFRESET: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    return true;
                }

                case GROUP_PLAY:
                case GROUP_PLAY_ACTION: {
                    playTrack(id);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Needs mounted external storage and a valid playlist row. Live streams are refused with a
     * toast naming the sound type, and so are ringtones on devices without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setRingtone(int trackIndex, int type) {
        boolean sdCardIsReadyNow = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (sdCardIsReadyNow) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    boolean isStream = audioItem.type.isLiveStream();

                    if (isStream) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, so callers pass only alarm, notification or ringtone.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String typeName = getString(resId);

        return typeName;
    }

    // Fills the track info fields from the item and the stream metadata.
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Identity comparison with ShoutcastInfo.empty() treats that shared instance as no
        // metadata.
        String shoutcast;

        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A song title is added below the item title after two line separators: item "Radio"
            // with song "Tune" gives "Radio", a blank line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            // Status reads online for any non-zero status, followed by current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        // Artist, album and year are always emptied here, so onPrepareDialog hides those rows for
        // this result.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch listeners with the result. The fetch state is cleared at once; the
     * dialog work is posted to the handler, which removes the progress dialog so the next fetch
     * builds a fresh one, fills the fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the same toast rather than creating
     * another each time.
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

    // BroadcastReceiver for receiving status updates from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another playlist's playback cannot change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Not playing this station; ignore.
                return;
            }

            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed.
                String stateString = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button, stops the blink and resets the seek bar
                    // and time to zero before playback starts.
                    case Preparing:
                        if (Audio294943.this.audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // On stop the seek bar is reset and the title cleared, unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // On pause the play button returns and the time label starts blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed.
                if (seekBar != null) {
                    // Updates only when the seek bar is cached, which refreshPlaybackUi ensures
                    // while the activity is started.
                    int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed.
                String message = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While stopped, a non-empty text is blanked if the
                // title already holds something other than no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }

                setTrackTitle(message);
            } else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change.
            } else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                // An error occurred.
                String message = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService; take its instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds a reference to the service; audioService stays null if that
            // reference is gone, and the steps below check for it.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // The controls are refreshed first, then blinking starts if the service is paused on
            // this playlist.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // It's paused.
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                // Hook up the loaded playlist.
                Playlist externPlaylist = audioService.getPlaylist();

                // If the service already holds the same list, its instance is adopted so both
                // sides share one object; if it holds nothing or an empty list, this activity's
                // playlist is handed over. A different non-empty list on the service is left
                // alone.
                if (externPlaylist != null && externPlaylist.size() != 0) {
                    if (playlist.isSameAs(externPlaylist)) {
                        playlist = externPlaylist;

                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(externPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch autoplay row plays only when the service is stopped, or paused on
                // another list; either way it is consumed. A pending autoplay starts row 0
                // unconditionally.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored modes now that the service exists.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService; take its instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;

            // On connect the cache service is switched to "audio_cache.dat" and records from
            // "Audio294943_cache.dat" are loaded for merging.
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            cacheService.changeFile("audio_cache.dat");
            cacheService.loadForMerge("Audio294943_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Called when the service hands over a playlist; keeps the current track if the lists match.
    private void setPlaylistIncoming(Playlist incoming) {
        // If the service's list differs in content from this activity's and is not the same list
        // as the incoming one, the method returns and the service keeps its list. Otherwise the
        // incoming list's cursor is moved to the item the service is on: the stored index when it
        // still matches, else a search by item and then by path. For example, a track at index 4
        // in the old list and at 2 in the new one gives index 2.
        if (audioService != null && incoming != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.sync();

                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(incoming)) {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = incoming.indexOf(currentItem);

                            if (index == -1) {
                                index = incoming.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (incoming.isValidIndex(index)) {
                        incoming.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the incoming list before it replaces
                // the service's list.
                incoming.playerState = audioService.getState();
            }

            audioService.setPlaylist(incoming);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Looks the seek bar up again each time. When bound to this playlist with a track, it sets the
     * duration as maximum, fills the title only when there is none or it reads no_track, shows
     * position and duration with -1 shown as 0:00, and starts one-second updates while playing.
     * Otherwise everything resets to no_track and zero.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);

                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);

                        text = "0:00";
                    }

                    setCurrentTime(text);

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }

                    setTotalTime(text);

                    boolean isPlaying = audioService.isPlaying();

                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for drags by the user and only while this playlist is
                // playing; programmatic progress updates pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs every second while the service is playing and stops rescheduling once playback stops,
     * the service reference is gone or the seek bar was cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // It's playing; update again after one second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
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
     * Applies playlist manager results. A loaded or expanded list replaces the activity's
     * playlist, takes the stored shuffle and repeat modes and updates the service, adapter and
     * indicators; a list that could not be loaded from file is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Successfully loaded; may need refreshing.
                boolean needRefreshing = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // needRefreshing is computed before the playlist field is replaced, so it compares
                // the service with the previous list. Stored modes override those read from the
                // file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio294943_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setPlaylistIncoming runs before the adapter is rebound so the new list
                    // already carries the service's current index.
                    setPlaylistIncoming(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save playlist in case it changed.
                    savePlaylist();

                    if (needRefreshing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // It's paused.
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loaded; need to expand it.
                expandPlaylist();
            } else if ("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Successfully expanded; may need refreshing.
                boolean needRefreshing = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Like the loaded case, but there is no save here, since the expand request
                // already asked the manager to save; the refresh animation stops even if no list
                // came back.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio294943_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistIncoming(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (needRefreshing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.solnorel.kicau25.id.Audio294943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The playlist manager reported an error.
                String statusString = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");

                // valueOf throws for an unknown status name. Only an expansion error stops the
                // refresh animation.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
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

    /**
     * Reconciles the cache service's records with the files on disk and with what the player is
     * doing, off the main thread, and returns whether any record changed. onPostExecute redraws
     * the rows when something changed and the task was not cancelled. The loops read activity
     * fields from the background thread and check isCancelled on each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio294943 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem currentItem;
                boolean playingThisPlaylist = false;
                // With the cache setting off, no cached file counts as valid, so every cached flag
                // below is cleared.
                boolean offerIsStreamCache = CacheSettings.isCacheEnabled();
                boolean enqueuingAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Only the item the service is on in this playlist counts as current;
                    // otherwise an empty item is used that matches no row.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean trackIsCurrentItem = item.isSameAs(currentItem);

                            // First handle issues in the cache.
                            // Check if cache file has been deleted externally.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A record flagged as cached whose file is missing, or whose cache
                                // is disabled, loses its flag.
                                if (cacheItem.cached) {
                                    boolean validIfCached = false;

                                    if (offerIsStreamCache && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        validIfCached = true;
                                    }

                                    if (!validIfCached) {
                                        // File has been deleted; untrack it.
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validIfCached = false;

                                    if (offerIsStreamCache && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        validIfCached = true;
                                    }

                                    if (validIfCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // See if it's queued.
                                if (enqueuingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // A queued record is handed to the download queue again when
                                    // auto-download is allowed and the item is a downloadable
                                    // non-stream.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Audio track.
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Playing.
                                    if (!playingThisPlaylist || !trackIsCurrentItem) {
                                        // A record left in PLAYING or STREAMING for a track that
                                        // is not current becomes STOPPED.
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Now make the cache reflect current data.
                            if (playingThisPlaylist && trackIsCurrentItem) {
                                // Check if playing.
                                if (activity.audioService.isPlaying()) {
                                    // The current track's record follows the player: STREAMING or
                                    // PLAYING while playing, PAUSED while paused; a stopped player
                                    // leaves the record unchanged.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playback states are not
                    // touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean validIfCached = false;

                                    if (offerIsStreamCache && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        validIfCached = true;
                                    }

                                    if (!validIfCached) {
                                        // File has been deleted; untrack it.
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validIfCached = false;

                                    if (offerIsStreamCache && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        validIfCached = true;
                                    }

                                    if (validIfCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is read before checking cancellation; a cancelled task leaves the rows
            // untouched.
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Preference file and keys. The mode keys store enum names read back with valueOf,
     * PREF_POSITION stores the list scroll position, and PREF_TRACK_INDEX and PREF_PLAYER_STATE
     * store the playlist cursor and state.
     */
    private static final String PREFS_NAME = "com.solnorel.kicau25.id.AudioActivity";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_TRACK_INDEX = "currentTrack";
    private static final String PREF_POSITION = "listIndex";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request codes for the three ringtone types; they also serve as runtime permission request
     * codes and as pendingRequestCode values. Code 50 marks the return from the write-settings
     * screen in onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_ENABLE_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids, one per action; the item id carries the row position, so
     * onContextItemSelected needs both.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_ENQUEUE_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE_CACHE = 19;
    private static final int GROUP_REDOWNLOAD_CACHE = 11;
    private static final int GROUP_PLAY_ACTION = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_RWRESET = 16;
    private static final int GROUP_FFRESET = 17;
    private static final int GROUP_RESTART = 18;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView titleView;
    /**
     * Rotation recorded in onCreate; -1 until then or when no display is available.
     */
    private int displayRotation = -1;
    private Toast toast = null;
    /**
     * Created with the instance on the main thread, so posted runnables such as showTrackInfo's
     * dialog work run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The last title text, kept even when no title view exists; saved under "StatusText" and
     * compared against no_track to decide whether to overwrite the title.
     */
    private String statusText;
}
