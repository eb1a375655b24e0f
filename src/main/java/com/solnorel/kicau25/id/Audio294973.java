/*
 * An Android screen that plays one fixed playlist through a bound AudioService and shows its play
 * controls, seek bar, track list, shuffle and repeat indicators and a track info dialog. At
 * creation the playlist is either built at once from resource arrays or requested from
 * Audio294973_PlaylistManager, which answers with local broadcasts that replace the activity's
 * playlist and reconcile it with the service's copy. onStart binds the service and registers the
 * local receivers, service broadcasts then drive the controls, and onStop saves, unbinds and
 * unregisters again. Shuffle and repeat modes live in one SharedPreferences file that every getter
 * reads first, while context menu actions go through permission steps, a ringtone service, a cache
 * service or share intents.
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
 * The activity is its own click listener for the control buttons and is handed to PlaylistAdapter
 * in refreshPlaylistView as the item click and context menu listener, so row taps arrive in
 * onItemClick and row menus in onCreateContextMenu and onContextItemSelected.
 */
public class Audio294973
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Helpers
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" theme.
     */
    private static AndromoActivity.ParentReachability themeChecker = new AndromoActivity.ParentReachability();
    // Customization
    int themeColorRes = -1;
    /**
     * Last background colour from onToolbarSwatchReady, painted onto the music_controls layout; it
     * stays at its default when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Both colours start at the same value until applyThemeColors replaces them.
     * pendingPermissionRequest holds the action kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex the playlist position; -1 in either means nothing is pending, and both are
     * saved in instance state so a request survives recreation and a trip to the system settings
     * screen.
     */
    private int normalColor = -536870913, activeColor = -536870913, pendingPermissionRequest = -1, pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a custom message such as an error should stay on screen; it is saved and
     * restored with the instance state.
     */
    private String statusText;
    // Service connection
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, and almost every method checks it before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection connects; cache actions that find it null send the same
     * request to AudioCacheService through startService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart does not bind twice while a bind is still pending;
     * onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Both connections are created in onCreate, so binding before onCreate has run would pass a
     * null connection.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop; the null checks there stop a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered here, so they hear only broadcasts sent through
     * LocalBroadcastManager within this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    // Playlist
    private Playlist playlist;
    // Cache
    private CacheConnection cacheConnection;
    /**
     * Cancelled and dropped in onStop so a sync does not keep touching the list after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    // Track Information View
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; it is saved, and while
     * true onCreate loads the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description area, reset to 0 for each new info, captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2; an empty or null value hides that section's heading, line and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when showTrackInfo
     * runs, when the fetch is cancelled or when the asset cannot be opened, and saved as a
     * parcelable so onCreate can tell a fetch was pending.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream uri to decide whether to fetch metadata;
     * volatile, so a write on any thread is seen by the main thread's reads. It is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    // Configuration
    private boolean showShare = true, ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = true;
    // Dynamic Views
    private SeekBar seekBar;
    /**
     * Play and pause buttons are looked up lazily and kept; updatePlayPauseButtons shows exactly
     * one of them.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Looked up lazily by the setters; onStop clears trackTitleView so the next setTrackTitle
     * finds the view again.
     */
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    // Dynamic Playlist
    private boolean playlistExpandable, pendingRefresh;
    // Preferences
    private boolean retaining;
    // Saved instance state
    private boolean needRefresh, refreshProgress;
    /**
     * Set in onCreateOptionsMenu only when needRefresh holds, null otherwise; updateRefreshMenu
     * uses refreshProgress to defer the animation while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Looked up in onCreate without a null check, so the audio_main layout must contain the
     * recycler id; many methods call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the scroll position in refreshPlaylistView and to read the first fully
     * visible row in savePlaylistPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra and is reset to -1 once a
     * service and playlist are both present, so it plays at most once; rotation records the
     * display rotation at creation.
     */
    private int autoPlayTrack = -1, rotation = -1;
    /**
     * One toast reused by showToast, so quick successive messages update a single toast rather
     * than creating one per message.
     */
    private Toast toast = null;
    // Message handling
    private final Handler mainHandler = new Handler();
    /**
     * Visibility the next blink tick applies to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Started when playback pauses and stopped by stopBlinking or onStop; each tick sets the
     * current-time view visible or invisible and flips the flag, so ticks alternate.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The view may not have been looked up yet; skipping the tick also leaves blinkVisible
            // unchanged.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: it copies the position into the seek bar and
     * time text and reposts itself only while isPlaying holds, so the chain ends by itself after a
     * pause or stop. refreshControls starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing to poll before the service connects or after onDestroy clears it.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is known, so the text falls back to
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Reposted on the seek bar, so the next tick runs on the main thread while
                    // that view is attached.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Build the share text for an item.
    private String describeItem(AudioItem audioItem) {
        // Title first, then album, artist and year in parentheses, separated by commas, skipping
        // empty ones, then the uri if the item has a share link. For title "Song", album "A", no
        // artist and year "G" this gives "Song (A, G)". Without a title, only a non-empty uri is
        // used. The result goes through listening_to, or is empty when the description is empty.
        String retVal = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                retVal = audioItem.title;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String genre = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasArtist || hasGenre) {
                    retVal += " (";
                    if (hasAlbum) {
                        retVal += album;
                        if (hasArtist) {
                            retVal += ", " + artist;
                        }
                        if (hasGenre) {
                            retVal += ", " + genre;
                        }
                    } else {
                        if (hasArtist) {
                            retVal += artist;
                            if (hasGenre) {
                                retVal += ", " + genre;
                            }
                        } else {
                            if (hasGenre) {
                                retVal += genre;
                            }
                        }
                    }
                    retVal += ")";
                }
                if (audioItem.isRemote()) {
                    if (retVal.length() > 0) {
                        retVal += " ";
                    }
                    retVal += audioItem.uri;
                }
            } else {
                final String link = audioItem.uri;
                if (link != null && link.length() > 0) {
                    retVal = audioItem.uri;
                }
            }
        }
        return retVal.length() > 0 ? getString(R.string.listening_to, retVal) : "";
    }

    // If storage writing permission has not been granted, this method will ask for it.
    private void requestSetAsPermission(int item, final int pendingAction) {
        // Stored before any dialog or request so the callbacks, and a recreated activity, can find
        // the pending action.
        pendingPermissionRequest = item;
        pendingTrackIndex = pendingAction;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, the request is sent only after the user
            // taps OK in the confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is pendingPermissionRequest, which equals item
                                // here; the answer comes back in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio294973.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            // Declining in the explanation dialog drops the pending action so a
                            // later settings result cannot replay it.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, so the system prompt is shown straight away with item as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, item);
            }
        } else {
            // Permission is already held: map the kind to its RingtoneManager type and act now; a
            // kind other than 1, 2 or 3 does nothing.
            switch (item) {
                case 1: {
                    setAsRingtoneOrSound(pendingAction, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(pendingAction, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Cleared after acting so onActivityResult cannot run the same action a second time.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // Track info (group 6) is offered only when the row has an item; otherwise the header
            // falls back to the generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, so devices reporting no phone type never
            // see it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // If settings modification permission has not been granted, this method will ask for it.
    private void requestWriteSettingsPermission(final int item, final int pendingAction) {
        // Stored first because the answer arrives only after the settings screen returns, possibly
        // in a recreated activity that restores them from instance state.
        pendingPermissionRequest = item;
        pendingTrackIndex = pendingAction;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The uri names this app's package so the settings screen opens this app's
                        // own write-settings switch.
                        intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
                        Audio294973.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Any answer other than OK forgets the pending action.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Show the track info dialog with the given station metadata.
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 also discards its cached instance, so the next info
                    // request builds a new progress dialog.
                    removeDialog(3);
                    String station;
                    // ShoutcastInfo.empty() is compared by reference, so that exact instance is
                    // treated like null and yields no station block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String endl = System.getProperty("line.separator");
                        // The song title goes below the item title after a blank line; with title
                        // "Radio One" and song "Tune" the dialog title reads "Radio One", an empty
                        // line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + endl + endl + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Station block: online or offline status, then current and unique
                        // listeners, peak, maximum and bitrate, one per line with the platform
                        // line separator.
                        station = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl + getString(R.string.metadata_peak_listeners, info.peakListeners) + endl + getString(R.string.metadata_max_listeners, info.maxListeners) + endl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        station = "";
                    }
                    trackInfoShoutcast = station;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Starts the description at the top rather than at the scroll offset of an
                    // earlier info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once and calls onPrepareDialog on every
                    // show, which reads the fields set above.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Highlight shuffle indicator.
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (newMode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Set shuffle mode
    private void setShuffleMode(final Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist there is no order to compare against, so rs defaults to
                // true.
                boolean rs = playlist != null ? !sp.hasSameOrder(playlist) : true;
                if (rs) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads before anything
        // else, so the preference is what later code sees.
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // mode.
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; the shuffle button passes a message for the
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Highlight repeat indicator
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (newMode) {
                case OFF: {
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Set repeat mode
    private void setRepeatMode(final Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Display confirmation dialog.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    // Update button visibility.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and its playlist is this screen's; for
        // example, playback started from another playlist leaves the play button visible here.
        final boolean showPause = isPlaying ? isPlayingCurrentPlaylist() : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Check for new metadata HTML page.
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Apply control colors from the toolbar theme.
    private void applyThemeColors(int newBackground) {
        if (newBackground == -1) {
            final int toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbar != 0) {
                newBackground = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar));
                normalColor = newBackground;
            }
        } else {
            normalColor = newBackground;
        }
        // Reset before the theme lookup so activeColor never keeps a colour from an earlier call.
        activeColor = normalColor;
        final int toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar != 0) {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar), normalColor);
        }
        // Text and transport icons get normalColor; the shuffle and repeat indicators get
        // activeColor until updateShuffleIcon and updateRepeatIcon recolour them by mode.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(normalColor);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }

    // Start background service to handle ringtone.
    private void setAsRingtoneOrSound(int position, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams have no fixed file to assign, so they are refused with a
                    // message naming the chosen type.
                    if (audioItem.type.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist folder travels with the item, matching the folder prefix
                        // used when opening asset files.
                        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // getTypeLabel throws for types other than the three RingtoneManager constants, and
            // every caller passes one of them.
            final String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Set time text.
    private void setTotalTimeText(String text) {
        // Lazy lookup; the view stays cached after the first hit.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    // Play specified track.
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist and a zero resume position before the play
                // action, so playback starts at the beginning of the chosen track.
                audioService.setPlaylist(this.playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                // TRACK_INDEX tells the service which entry to start; startService keeps it
                // running beyond the binding.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look the view up
                // again.
                trackTitleView = null;
                // When the bind has not completed, the intent is reused to bind and
                // refreshControls runs later from onServiceConnected; when bound, controls refresh
                // at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    // Set time text.
    private void setCurrentTimeText(String text) {
        // Lazy lookup, as for the total time view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Start fetching playlist
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON file, passing maxAge as its age
        // limit; onCreate passes 0 while info is pending or shown and 86400000 ms (one day)
        // otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294973.PlaylistManager.action.LOAD", null, this, Audio294973_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294973_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Listen to AudioService state changes
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every broadcast while isPlayingCurrentPlaylist is false, so controls change only
         * when the service is working on this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action and track
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
                final int playerType = intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // string, including null.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped: zero the seek bar and time, show play, end blinking, and blank the
                    // title when it shows anything other than the no_track text.
                    case Stopped: {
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
                    }
                    // Playing: refreshControls rereads duration and position and restarts the
                    // progress polling.
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused: show play and blink the current time until playback resumes or
                    // stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Preparing: show the service's now-playing text and the pause button, and
                    // zero progress until the new track reports a position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Redrawn after every state change so the rows reflect the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until a seek bar has been found.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and the title shows
                // some other text, the new text is blanked; for example stopped with "Song A"
                // shown, an incoming "Song B" leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
                // A service error replaces the title text; null messages are ignored.
                String errorMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receives cache service notifications.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives ringtone service results.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Manage PlaylistManager notifications.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED run the same replace-and-sync steps; only the
         * loaded branch saves and refreshes controls, and only the expanded branch stops the
         * refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist originalPlaylist = null;
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or its playlist isSameAs the old local one, false with no service. When
                // true, the service is handed the new playlist further down whatever syncService
                // decides.
                boolean restart = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true) : false;
                // Modes are read from preferences and applied to the new playlist so it keeps the
                // user's choices.
                Playlist.RepeatMode rs = getRepeatMode();
                Playlist.ShuffleMode ss = getShuffleMode();
                // The manager keeps the loaded playlist in a static slot that this reads.
                originalPlaylist = Audio294973_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    playlist = originalPlaylist;
                    playlist.repeatMode = rs;
                    playlist.shuffleMode = ss;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean syncService = true;
                            Playlist pathPlaylist = audioService.getPlaylist();
                            if (pathPlaylist != null) {
                                Playlist.sync();
                                // isEqualTo and isSameAs are separate tests. If the service's
                                // playlist does not match the new one but isSameAs holds, the
                                // current index is worked out again for the new copy. If it is a
                                // different playlist, syncService becomes false and the service
                                // keeps its own playlist.
                                if (!pathPlaylist.isEqualTo(playlist)) {
                                    if (pathPlaylist.isSameAs(playlist)) {
                                        int position = pathPlaylist.getCurrentIndex();
                                        // The service's index is kept when its entry areSame as
                                        // the service's current item; otherwise the current item
                                        // is searched in the new playlist by item, then by uri,
                                        // leaving -1 when neither finds it. For example, a current
                                        // item that moved from row 3 to row 5 ends as index 5.
                                        if (position == -1 || !AudioItem.areSame(pathPlaylist.getItem(position), audioService.getCurrentItem())) {
                                            AudioItem current = audioService.getCurrentItem();
                                            position = -1;
                                            if (current != null) {
                                                position = playlist.indexOf(current);
                                                if (position == -1) {
                                                    position = playlist.indexOfUri(current.uri);
                                                }
                                            }
                                        }
                                        // An unmatched position leaves the new playlist's own
                                        // index unchanged.
                                        if (playlist.isValidIndex(position)) {
                                            playlist.setCurrentIndex(position);
                                        }
                                    } else {
                                        syncService = false;
                                    }
                                }
                                if (syncService) {
                                    // The player state is copied so savePlaylistPosition stores
                                    // the service's real state with the new playlist.
                                    playlist.playerState = audioService.getState();
                                }
                            }
                            if (syncService) {
                                // The service adopts the new playlist with a zero resume position
                                // only when it was playing an equal or matching list.
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }
                    }
                    // Redraw, icons from preferences, then a save through the manager's SAVE
                    // action; its PLAYLIST_SAVED reply is ignored.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // restart is true only when audioService was non-null, so this dereference is
                    // reached with a service.
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshControls();
                    // A paused service on this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist originalPlaylist = null;
                // Same steps as the PLAYLIST_LOADED branch, except that it neither saves nor calls
                // refreshControls.
                boolean restart = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true) : false;
                Playlist.RepeatMode rs = getRepeatMode();
                Playlist.ShuffleMode ss = getShuffleMode();
                originalPlaylist = Audio294973_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    playlist = originalPlaylist;
                    playlist.repeatMode = rs;
                    playlist.shuffleMode = ss;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean syncService = true;
                            Playlist pathPlaylist = audioService.getPlaylist();
                            if (pathPlaylist != null) {
                                Playlist.sync();
                                if (!pathPlaylist.isEqualTo(playlist)) {
                                    if (pathPlaylist.isSameAs(playlist)) {
                                        int position = pathPlaylist.getCurrentIndex();
                                        if (position == -1 || !AudioItem.areSame(pathPlaylist.getItem(position), audioService.getCurrentItem())) {
                                            AudioItem current = audioService.getCurrentItem();
                                            position = -1;
                                            if (current != null) {
                                                position = playlist.indexOf(current);
                                                if (position == -1) {
                                                    position = playlist.indexOfUri(current.uri);
                                                }
                                            }
                                        }
                                        if (playlist.isValidIndex(position)) {
                                            playlist.setCurrentIndex(position);
                                        }
                                    } else {
                                        syncService = false;
                                    }
                                }
                                if (syncService) {
                                    playlist.playerState = audioService.getState();
                                }
                            }
                            if (syncService) {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }
                    }
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh spinner always stops
                // after an expand reply.
                stopRefreshAnimation();
            } else if ("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // by stopping the refresh spinner.
                final String statusString = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Event name
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294973_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable according to the shared checker for the "material"
        // theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first; the broadcast manager is fetched next because onStart
        // registers receivers on it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set title
        setToolbarTitle(R.string.Audio294973_activity_title);
        // Inflate the music controls.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub swaps itself for the music_controls layout; -1 keeps the id that layout itself
        // sets, and if nothing is inflated the stub is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Initialize ServiceConnections.
        audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                // The binder holds a reference to the service whose get may return null, which the
                // checks below allow for.
                final ServiceBinder binder = (ServiceBinder) arg1;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                // Controls are refreshed at once so the screen reflects whatever the service is
                // already doing.
                refreshControls();
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // If the service already holds a non-empty playlist that isSameAs the local one,
                // the service's instance is adopted, keeping its index and state, and the adapter
                // switches to it; if the service has none or an empty one, the local playlist is
                // pushed to it; a different non-empty playlist is left on both sides.
                Playlist originalPlaylist = null;
                if (playlist != null && audioService != null) {
                    originalPlaylist = audioService.getPlaylist();
                    if (originalPlaylist != null && originalPlaylist.size() != 0) {
                        if (playlist.isSameAs(originalPlaylist)) {
                            playlist = originalPlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(originalPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A launch request plays only when the service is stopped, or paused on
                    // another playlist, so a paused track of this playlist is not restarted; it is
                    // cleared either way so it runs once.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
                // Icons follow the stored modes, which may differ from those of the playlist just
                // adopted.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            // Called when service is connected
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Get service
                ServiceBinder binder = (ServiceBinder) service;
                // The cache service is first pointed at the shared audio_cache.dat file and then
                // merges this playlist's own cache file, in that order.
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                // Set default cache file
                audioCacheService.changeFile("audio_cache.dat");
                // Merge playlist cache
                audioCacheService.loadForMerge("Audio294973_cache.dat");
            }

            // Called when service is disconnected
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // audioCacheService keeps its reference after this; only cacheConnection is
                // dropped.
                cacheBound = false;
                cacheConnection = null;
            }
        };
        // Set button listeners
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
        // Fixed size because row changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The station index from StationNames supplies the fallback name for share texts.
        if (themeColorRes == -1) {
            themeColorRes = StationNames.getDefaultIndex(this);
        }
        // Get instance state
        final Bundle instanceState = savedInstanceState;
        // True when a track info fetch was pending at save time; it then forces a max age of 0 on
        // the playlist load below.
        boolean gettingInfo = false;
        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = instanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
            statusText = instanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown before the service connects and may replace it.
                setTrackTitle(statusText);
            }
            refreshProgress = instanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
            // -1 defaults mean no permission step was pending.
            pendingPermissionRequest = instanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = instanceState.getInt("PendingTrackIndex", -1);
        }
        // Read launch options.
        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && instanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Handle new playlist settings
        pendingRefresh = false;
        // While the manager is idle the playlist is either loaded from the saved JSON, when the
        // resource arrays describe an expandable list, or built synchronously from the arrays and
        // shown now. While it is busy, its next broadcast delivers the playlist instead.
        if (!Audio294973_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294973_track_types, R.array.Audio294973_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long tooOld;
                if (gettingInfo || showingTrackInfo) {
                    tooOld = 0;
                } else {
                    tooOld = 86400000;
                }
                loadPlaylist(tooOld);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same path as in expandPlaylist, so both builds describe the same list.
                expander.path = "Audio294973/playlist_718718_671848_294973";
                final Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio294973_track_files,
                        R.array.Audio294973_track_titles,
                        R.array.Audio294973_track_descriptions,
                        R.array.Audio294973_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // Records this activity's class as the playlist's owner.
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (instanceState == null) {
                // On a fresh start during a running load, the refresh menu is shown only for an
                // expandable list; a restored state already carries needRefresh.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294973_track_types, R.array.Audio294973_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress shows the refresh spinner, or marks it to start
            // once the menu exists.
            if (Audio294973_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set up advertisement
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in rotation.
        final Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // Set control buttons colors.
        applyThemeColors(-1);
    }

    // Menu events

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share becomes an always-visible action with its icon when showShare holds and is removed
        // otherwise. The refresh item is kept only when needRefresh holds, and a spinner deferred
        // by updateRefreshMenu starts now that the item exists.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShare) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the result of the base class's three-argument menu creation.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, checking the radio entries that match the stored
        // modes.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                final MenuItem itemToSelect = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToSelect != null) {
                    itemToSelect.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at repeat off, so an unexpected mode checks that entry.
                int resID = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        resID = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        resID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resID = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem itemToSelect = repeatMenu.findItem(resID);
                if (itemToSelect != null) {
                    itemToSelect.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means handled here; items left unhandled fall through to
        // super.onOptionsItemSelected.
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Shows the no_current_track toast whatever the playback state.
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView can restore it once
                // the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                final String event = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle entries also pass through to super after changing the mode.
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries act only with a playlist; without one they pass to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.stop: {
                // Sends the service's stop action without checking which playlist it plays.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.share: {
                // With a track in the service the text is listening_to with its now-playing text,
                // unless that is the no_track string, plus the uri for a remote item; otherwise
                // describeItem of the local current item is used. An empty result falls back to
                // listening_to with the station name.
                String fullTitle = "";
                String title;
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        fullTitle += getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (fullTitle.length() > 0) {
                            fullTitle += " ";
                        }
                        fullTitle += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            fullTitle += describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (fullTitle.length() == 0) {
                    fullTitle = getString(R.string.listening_to, StationNames.getName(this, themeColorRes));
                }
                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullTitle);
                // The share intent is started directly, without a chooser.
                startActivity(sendIntent);
                break;
            }
            default: {
                processed = false;
                break;
            }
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the kinds from requestSetAsPermission; each acts only when the
        // first result is granted, using pendingTrackIndex as the position.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including denials and codes passed to super, so a request is
        // answered once.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened from requestWriteSettingsPermission.
        if (requestCode == 50) {
            // Returning from Android Settings (WRITE_SETTINGS)
            if (canWriteSettings()) {
                // Permission granted.  Continue as if we came from onRequestPermissionsResult.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    // Continues with the storage step, which may itself show a prompt before the
                    // ringtone service starts.
                    requestSetAsPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Permission not granted.  Give up.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class also sees code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Show a short message, reusing one toast.
    private void showToast(String message) {
        // Null or empty messages are skipped; the toast is created once and its text replaced on
        // later calls.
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

    // Handle context menu events
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu; -1 means an item not
        // built there and goes to super.
        int position = item.getItemId();
        if (position != -1) {
            final int group = item.getGroupId();
            // Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts
            // the info fetch; the menu event counts as handled even without a playlist.
            if (group == 6) {
                AudioItem itemToShare = null;
                if (playlist != null) {
                    itemToShare = playlist.getItem(position);
                    if (itemToShare != null) {
                        itemToShare.type.isLiveStream();
                        pendingItem = itemToShare;
                        showDialog(3);
                    }
                }
                return true;
            }
            Intent sendIntent = null;
            switch (group) {
                case 1: {
                    // set ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                }
                case 2: {
                    // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                }
                case 3: {
                    // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                }
                case 4: {
                    // share audio file link
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String fullTitle = describeItem(item2);
                                if (fullTitle.length() == 0) {
                                    fullTitle = getString(R.string.listening_to, StationNames.getName(this, themeColorRes));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullTitle);
                            } else {
                                final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 11: {
                    // Play request item
                    boolean haveAction = false;
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                    }
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing one made earlier for another track.
                        final int requestCode = IdGenerator.next();
                        haveAction = true;
                        final Playlist trackList = this.playlist;
                        final String trackTitle = selectedItem.title;
                        final Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);
                        intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                        if (trackList != null) {
                            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", trackList.id);
                        }
                        // The PLAY intent carries the track index, player type, playlist id, the
                        // manager's action prefix and the title when one exists.
                        intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294973_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.solnorel.kicau25.id.extra.TITLE", trackTitle);
                        }
                        final Intent reloadIntent = Audio294973_PlaylistManager.createLoadIntent(this, "Audio294973_playlist.json");
                        // A second PendingIntent lets the receiver reload this playlist's JSON
                        // file through the manager.
                        intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
                        final PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (resultPendingIntent != null) {
                            // A bound cache service gets the download directly with the autoplay
                            // intent; otherwise the same request goes out as a DOWNLOAD intent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, resultPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            // Without a PendingIntent there is nothing to start after the
                            // download, so the user is told and the event ends.
                            final Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                    }
                    if (haveAction) {
                        final String event = getEventName();
                        final String activityTitle = getActivityTitleForAnalytics();
                    }
                    return true;
                }
                case 12: {
                    // Download item
                    AudioItem triggerFileToDownload = null;
                    if (playlist != null) {
                        triggerFileToDownload = playlist.getItem(position);
                    }
                    // Queues a background download under the same rule: downloadable and not a
                    // live stream.
                    if (triggerFileToDownload != null && triggerFileToDownload.isDownloadable() && !triggerFileToDownload.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(triggerFileToDownload.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", triggerFileToDownload.uri);
                            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    AudioItem fileToCancel = null;
                    // Cancelling needs the bound cache service; without it the event still ends as
                    // handled.
                    if (playlist != null && audioCacheService != null) {
                        fileToCancel = playlist.getItem(position);
                        if (fileToCancel != null) {
                            audioCacheService.cancelDownload(fileToCancel.uri);
                        }
                        return true;
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Play
                    playTrack(position);
                    final String event = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause
                    boolean playing = false;
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current track; for other rows the event still ends as handled.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playing = true;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        if (playing) {
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop
                    boolean playing = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playing = true;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        if (playing) {
                            return true;
                        }
                    }
                    break;
                }
                case 18: {
                    // Replay current file.
                    boolean playing = false;
                    if (audioService != null && playlist != null) {
                        // For the service's current track the service seeks to 0 and the cached
                        // progress is reset. For any other row only the cached progress for its
                        // uri is reset, which needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playing = true;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                                playing = true;
                            }
                        }
                        if (playing) {
                            // The list is redrawn so rows show the reset progress.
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
                    // Delete cached file
                    AudioItem triggerFileToDelete = null;
                    if (playlist != null) {
                        triggerFileToDelete = playlist.getItem(position);
                        if (triggerFileToDelete != null) {
                            // Deletes the cached file directly or through a DELETE intent when the
                            // cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(triggerFileToDelete.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", triggerFileToDelete.uri);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    // Groups not built by this activity are left to the base class.
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    // Start the refresh animation, or remember to start it once the menu item exists.
    private void updateRefreshMenu() {
        // With the refresh item present the spinner starts now; otherwise refreshProgress asks
        // onCreateOptionsMenu to start it, and the flag is saved so a recreated activity also
        // starts it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so it does not report into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are stored on each pause for refreshPlaylistView
        // to restore.
        savePlaylistPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; each of artist, album, year, station and
        // description shows its heading, line and text only when its field is non-empty.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the track_has_no_title text instead.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumDivider = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearDivider = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description has a height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 can be prepared again after recreation with no fetch pending. It is then
            // removed, and the failure shown, by a posted runnable that runs after this callback
            // returns.
            if (pendingItem == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Audio294973TrackInfoMissingRunnable(this));
                }
                return;
            }
            // Live streams fetch station metadata unless isNewHtml rejects the uri, in which case
            // the dialog opens at once with empty info. Other items use AssetInfoTask for bundled
            // assets and StreamInfoTask for anything else; each listener gets this activity and
            // the item.
            final AudioItem audioItem = pendingItem;
            if (audioItem.type.isLiveStream()) {
                if (isNewHtml(audioItem.uri)) {
                    pendingItem = audioItem;
                    final MetadataFetchTask.ItemCallback receiver = new Audio294973ShoutcastInfoListener(this, audioItem);
                    final MetadataFetchTask metadataTask = new MetadataFetchTask(receiver);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{audioItem.uri});
                } else {
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                }
            } else {
                pendingItem = audioItem;
                final TrackInfoListener receiver = new Audio294973TrackInfoReceivedListener(this, audioItem);
                if (audioItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(receiver);
                    trackInfoTask = assetTask;
                    // openFd throws IOException for a missing asset, handled below.
                    try {
                        // Asset paths are relative to the assets folder; prefix the playlist folder.
                        String path = audioItem.uri;
                        // With folder "tracks" and uri "song.mp3" the asset path becomes
                        // "tracks/song.mp3"; a null or empty folder leaves the uri unchanged.
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            path = playlistFolder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Clears the pending fetch and swaps the progress dialog for the info dialog
                        // with the item's own title and description, so it does not stay up with
                        // nothing running.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio294973TrackInfoFailedRunnable(this, audioItem));
                        }
                    }
                } else {
                    final StreamInfoTask streamTask = new StreamInfoTask(receiver);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending, so a restored null means no fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last known offset is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        // The pending permission step is saved so onActivityResult can continue it after
        // recreation.
        outState.putInt("PendingRequestType", pendingPermissionRequest);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: ads are reset, an expanded playlist is expanded again,
        // and a saved one is reloaded with a one-day age limit; other stored statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio294973_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000);
                }
            }
        }
    }

    // Setup and bind service connections.
    @Override
    protected void onStart() {
        super.onStart();
        // playerType is refreshed from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // (Re)bind service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bound with the START action and player type 0; onServiceConnected completes the
            // setup.
            final Intent sintent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
            sintent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            bindService(sintent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // All three receivers are created and registered only when absent, so onStart after onStop
        // registers each once.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solnorel.kicau25.id.Audio294973.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the bind completes, so without a service it shows the stopped, no-track
        // state.
        refreshControls();
    }

    // Synchronize saved playlist position.
    private void savePlaylistPosition() {
        // The first fully visible row is stored, or 0 when none is; with a playlist, its player
        // state and current index are stored too.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences(0) is this activity's private preferences file, separate from
            // getPrefs; refreshPlaylistView reads listIndex from the same file.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
    }

    // Release local references.
    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio294973_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds after a completed or pending bind and clears both flags, so the next onStart
        // binds again.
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int textColorSuggestion) {
        // -1 means no background colour; the text suggestion still goes to applyThemeColors, where
        // -1 triggers the theme lookup.
        if (background != -1) {
            toolbarColor = background;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColorSuggestion);
    }

    // Save playlist
    private void savePlaylist() {
        // The intent carries only the file name; the playlist is placed in the manager's static
        // slot just before startService so it is set when the service runs.
        Intent intent = new Intent("com.solnorel.kicau25.id.Audio294973.PlaylistManager.action.SAVE", null, this, Audio294973_PlaylistManager.class);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294973_playlist.json");
        Audio294973_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (blinker != null) {
            // The blinker is stopped only when the time view is known, and the view is forced
            // visible so it is not left hidden mid-blink.
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Respond to control button clicks.
    @Override
    public void onClick(View view) {
        // Play hands the service this playlist and starts its current index; prev and next go to
        // the service only when it plays this playlist, and otherwise just move the local
        // selection and redraw the list.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is told to play index 0; with one, its
                    // current index is sent as it is.
                    int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackToPlay);
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    final String event = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent stepUpIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(stepUpIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent stepDownIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(stepDownIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast for the
                // new state.
                Playlist.ShuffleMode mode;
                mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast at each step.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is built once and keeps trackInfoView for onPrepareDialog and
            // onSaveInstanceState; both OK and cancel mark the info as no longer shown.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog; cancelling it stops the fetch and
                // removes the dialog so the next request builds a new one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface d) {
                        // Only a running fetch is cancelled; with no task the cancel just closes
                        // the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service exists and its playlist isSameAs this one, whether it plays,
        // pauses or stops; most UI updates are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Refresh playlist view with current settings.
    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as all three listeners and the row
        // layout; later calls swap its playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294973));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Restores the scroll row stored by savePlaylistPosition, 0 when none is stored.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Start playing if this is a new playlist.
        if (playlist != null && audioService != null) {
            // With both a playlist and a service, a pending launch track plays when the service is
            // stopped, or paused on another playlist, and is then cleared whether it played or
            // not.
            if (autoPlayTrack >= 0) {
                final boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                final boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns here, leaving pendingRefresh untouched.
                return;
            }
            pendingRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        // One private preferences file holds the shuffle and repeat modes read by getShuffleMode
        // and getRepeatMode.
        return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", MODE_PRIVATE);
    }

    // Repeat controls
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name, defaulting to OFF, always wins when preferences exist; valueOf throws
        // for a stored name that is not a RepeatMode constant.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final String savedMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }
        // The playlist, service and OFF fallbacks are reached only when no preferences object is
        // returned.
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

    // Shuffle controls
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL, then playlist,
        // service and SEQUENTIAL only without preferences.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final String savedMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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

    // Begin playlist expansion
    private void expandPlaylist() {
        // The manager gets a playlist built without the resource arrays, plus the ids of the
        // files, titles, descriptions and track types arrays, and saves the result after
        // expanding. Its PLAYLIST_EXPANDED reply installs the list, and the refresh spinner starts
        // now.
        final Intent intent = new Intent("com.solnorel.kicau25.id.Audio294973.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294973_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio294973/playlist_718718_671848_294973";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio294973_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294973_track_files);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294973_track_titles);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294973_track_descriptions);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294973_track_types);
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294973_playlist.json");
        intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    private void refreshControls() {
        // The seek bar is looked up afresh each call because onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            final boolean isPlaying = audioService != null ? isPlayingCurrentPlaylist() : false;
            // When the service is not on this playlist, the controls reset to the stopped state:
            // disabled seek bar, zero times, play button and no_track title.
            if (!isPlaying) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(isPlaying);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Without a track only the progress is zeroed; with one, the maximum is the
                // duration from the service.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView != null) {
                        // A custom title already on screen, such as an error, is kept; the
                        // no_track text or a missing title view is replaced with the service's
                        // now-playing text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    // An unknown duration of -1 shows "0:00".
                    final String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling in progressRunnable while the service
                        // plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time text follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                // Final button state follows the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without a position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String event = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    // Stop the refresh progress animation.
    private void stopRefreshAnimation() {
        // Collapses the spinner if the item exists and clears the deferred flag so a restored
        // state does not start it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    // Label for a ringtone type.
    private String getTypeLabel(int type) {
        String label;
        // Maps the three RingtoneManager types to their labels and throws IllegalArgumentException
        // for any other value.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    // Set track title text.
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // shown after recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Check for telephony
    private boolean hasTelephony() {
        // Defaults to true, so a missing TelephonyManager counts as having telephony; only
        // PHONE_TYPE_NONE returns false.
        boolean has = true;
        TelephonyManager tMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tMan != null) {
            if (tMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant from API 23 on; earlier versions report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Background sync of cache states with the playlist.
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean uiTouched = false;
            if (playlist != null && audioCacheService != null) {
                boolean keepCacheFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueues = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean isActiveList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem playingItem = isActiveList ? audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            final boolean isCurrent = item.isSameAs(playingItem);
                            if (audioCacheService.isTracked(fromUri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // A record marked cached loses its flag when caching is disabled,
                                // its file name is empty or the file is gone.
                                if (cacheItem.cached) {
                                    // Cache item has a cached file.  Does the file still exist?
                                    boolean playableFileExists = keepCacheFiles && (audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!playableFileExists) {
                                        // Nope.  Change cache flag and background state as needed.
                                        audioCacheService.setItemFlag(fromUri, false);
                                        uiTouched = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cache item thinks it is downloaded, but is actually not.  Does a playable file exist?
                                    final boolean playableFileExists = keepCacheFiles && (audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (playableFileExists) {
                                        // Yep.  Restore the cache flag.
                                        audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        // Nope.  Change state to none.
                                        audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    uiTouched = true;
                                }
                                // If we're supposed to, queue anything which should be queued.
                                final CacheItem.CacheState currentState = cacheItem.state;
                                // With auto download on, QUEUED records for downloadable,
                                // non-stream items are queued again.
                                if (resumeQueues && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // Change state from playing to stopped if required.
                                    if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                        // PLAYING or STREAMING records for anything but the
                                        // service's current item of this list become STOPPED.
                                        if (!isActiveList || !isCurrent) {
                                            audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                            uiTouched = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves its record as it is.
                            if (isActiveList && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    uiTouched = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    uiTouched = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queue and playing states are
                    // left alone.
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (audioCacheService.isTracked(fromUri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // Cache item has a cached file.  Does the file still exist?
                                    final boolean playableFileExists = keepCacheFiles && (audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!playableFileExists) {
                                        // Nope.  Change cache flag and background state as needed.
                                        audioCacheService.setItemFlag(fromUri, false);
                                        uiTouched = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cache item thinks it is downloaded, but is actually not.  Does a playable file exist?
                                    final boolean playableFileExists = keepCacheFiles && (audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (playableFileExists) {
                                        // Yep.  Restore the cache flag.
                                        audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        // Nope.  Change state to none.
                                        audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    uiTouched = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }
            // Tell onPostExecute whether the list needs a refresh.
            return new Boolean(uiTouched);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread and redraws only when the task was not
            // cancelled and some record changed.
            final Boolean flag = (Boolean) result;
            if (!isCancelled() && flag) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
