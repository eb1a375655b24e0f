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
 * Listens to its own player buttons, and also serves as the PlaylistAdapter's item click and
 * context menu listener, so row taps reach onItemClick and long presses reach onCreateContextMenu
 * with the row index.
 */
public class Audio294977 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;

  /**
   * Set in onCreate from StationNames.getDefaultIndex while still -1; both share paths fall back
   * to StationNames.getName with this index when no item text is available.
   */
  int stationIndex = -1; // used to get a description when we are not playing any audio

  /**
   * Primary color from onToolbarSwatchReady, also painted as the music_controls bar background.
   */
  private int toolbarColor;

  /**
   * Static, so every instance shares one checker; isParentReachable asks it with the "material"
   * key.
   */
  private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

  /**
   * Mirrors the text last passed to setTrackTitle. The receivers compare it with the no_track
   * string to decide whether to blank the title, and it is saved and restored across recreation.
   */
  private String statusText;
  /**
   * Set by playerConnection and cleared in onDestroy; nearly every control checks it for null
   * because the screen can be used before binding completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Used to register the three receivers in onStart and to unregister them in onStop.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;

  /**
   * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
   * onPrepareDialog.
   */
  View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a
   * posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Texts for the info dialog sections; a null or empty one hides that section's heading, divider
   * line and text.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set before showDialog(3) and read in onPrepareDialog;
   * it is also saved as a parcelable, and a restored one makes onCreate reload the playlist with a
   * max age of zero.
   */
  AudioItem pendingInfoItem;
  /**
   * Running info task; cancelling the progress dialog or destroying the activity cancels it.
   */
  TrackInfoTask infoTask;
  /**
   * URL compared by hasNewHtml. Being volatile, a write from any thread is seen by readers on
   * other threads; saved and restored under the LastBad7Html key.
   */
  volatile String lastBadHtml;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retained;
  /**
   * True when the track resources need expanding by the playlist manager; then the list is loaded
   * or expanded asynchronously, onStop saves it and onRestart refreshes it.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once list and service are both ready; onCreate clears it and every
   * auto-play attempt clears it again.
   */
  private boolean autoPlayFirst;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose expanded action view serves as the progress animation; null while the
   * menu is not built or lacks the item.
   */
  private MenuItem refreshItem;
  /**
   * Records an animation requested before the menu existed, so onCreateOptionsMenu can start it
   * once refreshItem is found.
   */
  private boolean progressPending;
  /**
   * Whether the refresh item stays in the options menu; set for expandable playlists.
   */
  private boolean refreshPending;

  /**
   * True while the track info dialog is open; onPrepareDialog fills the dialog only then, and
   * onCreate reloads the list with max age zero when it is restored as true.
   */
  boolean showingTrackInfo;


  /**
   * Reads the mode stored under REPEAT_MODE, defaulting to OFF when nothing is stored. The stored
   * name goes through valueOf, so an unknown name throws IllegalArgumentException. The playlist,
   * service and OFF fallbacks below apply only when no mode was read from preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(savedMode);
    }
    if (mode == null) {
      if (currentPlaylist != null) {
        return currentPlaylist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (mode == null) {
      if (currentPlaylist != null) {
        return currentPlaylist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * The list shown on screen. It is replaced by the manager's list on load or expand, and by the
   * service's own instance when onServiceConnected finds they are the same list.
   */
  private Playlist currentPlaylist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheConnection cacheListener;
  /**
   * These views are looked up lazily by the setters and cached; onStop drops titleView and seekBar
   * so they are found again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;



  /**
   * Sound request carried across permission dialogs: type 1, 2 or 3 for ringtone, notification or
   * alarm, and the row index; -1 means none. Both are saved in the instance state.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One reused toast, so a new message replaces the text of the one showing instead of queuing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Tint for the transport buttons, title and time texts; applyThemeColors replaces it.
   */
  private int activeColor = 0xDFFFFFFF;
  /**
   * Tint for shuffle and repeat when off; applyThemeColors derives it from activeColor.
   */
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * serviceBound marks a live connection and serviceBinding a bindService call not yet answered;
   * onStart binds only when both are false and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These menu switches all start true and no code in this class changes them; the context and
   * options menus read them to decide which entries to offer.
   */
  private boolean showRingtone = true;
  private boolean showNotification = true;
  private boolean showAlarm = true;
  private boolean showShare = true;
  private boolean showShareAction = true;

  // toggles the current time display while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each run applies blinkOn before flipping it, so successive runs alternate hidden and
      // shown, making the paused time flash; the first run hides it.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Next visibility the blinker applies; false at first, so the first tick hides the time.
   */
  private boolean blinkOn = false;


  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the main thread.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation recorded once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack extra on a fresh start. refreshList or onServiceConnected,
   * whichever first has both the list and the service, consumes it and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Set and cleared by cacheConnection.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;


  /**
   * Receives the audio service's local broadcasts. Every action is ignored unless the service
   * plays this activity's playlist, so news about another list never touches this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isCurrentPlaylist()) {
        return;
      }
      // The state extra must name an AudioService.PlaybackState constant; valueOf throws on any
      // other name and on null.
      if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
        intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Playing redraws the whole player, which also sets the duration, fills the title and
          // restarts the one-second progress poller.
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows the play button and starts the flashing time display.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

          // Preparing already shows the pause button and zeroes the seek bar and time for the
          // incoming track.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Stopped:
            // Stopped can arrive after onStop cleared seekBar, so it is looked up again before
            // resetting it.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is blanked unless it already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }
        // Every state change redraws all rows through the adapter; recyclerView is expected to be
        // set by onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position shares its units with the seek bar maximum taken from getDuration; a
          // missing extra reads as 0 and shows TimeFormatter's text for zero.
          int seekPosition = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text is blanked while the service is stopped,
        // unless the title already reads no_track, so a stopped player does not keep stale text.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);

      } else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do

      } else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
        // The error text replaces the title; a missing message leaves the title unchanged.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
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
   * Polls the service: each run sets the seek bar and time label, then reposts itself one second
   * later on the seek bar while playback continues. Once isPlaying is false the chain ends, and
   * updatePlayerUi restarts it. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) return;
      if (seekBar != null) {

        int seekBarPosition = audioService.getCurrentPosition();
        if (seekBarPosition != -1) {
          seekBar.setProgress(seekBarPosition);
          setCurrentTime(TimeFormatter.format(seekBarPosition));
        } else {
          seekBar.setProgress(seekBarPosition);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds the share text for an item. For example, title "Song", artist "A", no album and year
   * "1999" gives "Song (A, 1999)". Web links also get their URL appended. Without a title only the
   * URL is used. The result is passed through the listening_to format, or is empty when the
   * description is empty.
   */
  private String describeItem(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        description = title;
        // Traced: no artist, album "B", year "2001" gives "Song (B, 2001)"; year alone gives "Song
        // (2001)"; artist "A" with album "B" gives "Song (A, B)". Empty parts add no separators.
        if (hasArtist || hasAlbum || hasYear) {
          description = title + " (";
          String suffix = ")";
          if (hasArtist) {
            description += artist;
            if (hasAlbum) {
              description += ", " + album;
            }
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasAlbum) {
            description += album;
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasYear) {
            description += year;
          }
          description += suffix;
        }
        if (item.isRemote()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += item.uri;
        }
      } else {
        // Without a title the URI alone is used, for local items too; a null or empty URI leaves
        // the description empty.
        String urlOrFileName = item.uri;
        if (urlOrFileName != null && urlOrFileName.length() > 0) {
          description = item.uri;
        }
      }
    }
    // An empty description stays empty rather than becoming a formatted string with nothing in it,
    // which lets callers detect it and fall back to the station name.
    description = description.length() > 0 ? getString(R.string.listening_to, description) : "";

    return description;
  }

  /**
   * Stores the request first, so the rationale dialog or onRequestPermissionsResult can finish it
   * later. With storage permission already granted it calls setAsSound at once, mapping type 1, 2,
   * 3 to the RingtoneManager ringtone, notification and alarm types. Without it, it shows a
   * rationale when the platform asks for one, otherwise it requests the permission directly.
   */
  private void setAsSoundWithPermission(int type, int which) {
    pendingRequestType = type;
    pendingTrackIndex = which;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The sound type doubles as the request code, so onRequestPermissionsResult's
                // switch knows which sound to set.
                ActivityCompat.requestPermissions(Audio294977.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                // Cancel, or any button other than OK, drops the pending request; so does
                // dismissing the dialog below.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // A type outside 1 to 3 matches no case and sets nothing, but the pending request is still
      // cleared.
      switch (type) {
        case 1: {
          setAsSound(which, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(which, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the max age
   * unchanged; onCreate passes 0 or 86,400,000 ms (24 hours) and onRestart 24 hours. The answer
   * arrives at PlaylistManagerReceiver.
   */
  private void loadPlaylistFile(long timeout) {
    Intent intent = new Intent("com.solnorel.kicau25.id.Audio294977.PlaylistManager.action.LOAD", null, this, Audio294977_PlaylistManager.class);
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294977_playlist.json");
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
    startService(intent);
  }


  /**
   * Clears the task state immediately, then does the dialog work on the handler's thread: it
   * removes the progress dialog (3), fills the info fields from the item and the stream data, and
   * opens the info dialog (2).
   */
  void showTrackInfo(final AudioItem currentItem, final ShoutcastInfo shoutcastInfo) {
    infoTask = null;
    pendingInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // Null or the shared empty instance, compared by identity, means no stream data: only
          // the item title is shown and the stream section stays hidden.
          if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = currentItem.title;
            trackInfoShoutcast = "";
          } else {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after a blank line, for
            // example "Station", two line separators, then "Song".
            trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? (currentItem.title + separator + separator + shoutcastInfo.getSongTitle()) : currentItem.title;
            StringBuilder shoutcastData = new StringBuilder();
            // Status 0 is shown as offline and any other value as online; the next lines add
            // listener counts and bitrate, one per line.
            shoutcastData.append(getString(shoutcastInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(separator);
            shoutcastData.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(separator);
            shoutcastData.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(separator);
            shoutcastData.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(separator);
            shoutcastData.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
            trackInfoShoutcast = shoutcastData.toString();
          }
          // This path fills no artist, album or year, so those sections are always hidden in the
          // dialog it opens.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = currentItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(currentItem.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL resets the
   * drawable and tints with inactiveColor. Without the indicator view nothing happens.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle == null) return;
    int color;
    switch (shuffleMode) {
      case SEQUENTIAL:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE:
        color = activeColor;
        break;
      default:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, which may be
   * separate objects. It then updates the icon, stores the mode under PLAYLIST_MODE with a
   * synchronous commit so getShuffleMode reads it back, and toasts a non-empty message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }
    Playlist pl = null;
    if (audioService != null) {
      pl = audioService.getPlaylist();
    }
    if (pl != null) {
      pl.shuffleMode = shuffleMode;
      // The service's list is reshuffled only when its order differs from the just-shuffled
      // currentPlaylist, or when there is no currentPlaylist; when both share an order it is left
      // alone so the two stay aligned.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? (!pl.hasSameOrder(currentPlaylist)) : true)) {
        pl.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK and ALL_TRACKS show their own drawables tinted with activeColor, OFF shows the plain
   * drawable with inactiveColor. The final SRC_IN filter replaces the colorPrimary filter set for
   * ALL_TRACKS.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat == null) return;
    int color = inactiveColor;
    switch (repeatMode) {
      case ONE_TRACK:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      case ALL_TRACKS:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      case OFF:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      default:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Pushes the mode to the service, then to the activity playlist, the indicator and the
   * REPEAT_MODE preference, so later getRepeatMode calls return it; a null or empty message shows
   * no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Redraws both indicators from the stored modes.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * One listener serves both OK and Cancel, so callers tell them apart by the which argument;
   * dismissal by back press goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    AlertDialog alert = builder.create();
    alert.show();
  }


  /**
   * Pause shows only when playing and the service holds this activity's list; otherwise play
   * shows. The two buttons always get opposite visibilities.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isCurrent = isPlaying && isCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
    }
  }

  private boolean isCachedFileAvailable(String path) {
    // True only when the cache service is bound, the name is non-empty and the file at the path
    // the service maps it to exists on disk.
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
  }

  /**
   * True only for a non-null URL that differs from lastBadHtml.
   */
  private boolean hasNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Stores the request and asks the user to open the system write-settings screen for this
   * package. The screen returns to onActivityResult with request code 50, which continues with the
   * storage step when writing is now allowed.
   */
  private void requestWriteSettingsPermission(final int type, int which) {
    pendingRequestType = type;
    pendingTrackIndex = which;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Reconciles a newly loaded list with what the service plays, then hands it over. If the service
   * list is not isEqualTo currentPlaylist and not isSameAs the new list, it returns without
   * handing over. If it is the same list, the new list's current index is moved to the item the
   * service is playing.
   */
  private void syncPlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        if (!servicePlaylist.isEqualTo(currentPlaylist)) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only when it points at the item the service reports as
          // current; otherwise the playing item is looked up in the new list, first by item and
          // then by URI, and -1 when nothing plays.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              index = playlist.indexOf(playingItem);
              if (index == -1) {
                index = playlist.indexOfUri(playingItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the new list's index untouched.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The service's state is copied so savePosition stores it with the list.
        playlist.playerState = audioService.getState();
      }
      // Reached whenever the service exists and the list is non-null, including when the service
      // had no list yet.
      audioService.setPlaylist(playlist);
      // resumePosition is reset to 0 on every hand-off to the service. Every other place that calls
      // setPlaylist does the same.
      audioService.resumePosition = 0;
    }
  }

  /**
   * Null or empty messages show nothing.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * A swatch of -1 means none: the toolbar theme's primary color becomes activeColor when that
   * theme attribute exists, else activeColor keeps its value. inactiveColor starts equal to
   * activeColor and is replaced by the theme's secondary color for it. The rest tints transport
   * buttons and texts with activeColor and the shuffle and repeat icons with inactiveColor.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeColor = swatchColor;
      }
    } else {
      activeColor = swatchColor;
    }
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }
    // color elements
    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(activeColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(activeColor);
    }
    icon = (ImageView) findViewById(R.id.prev);
    if (icon != null) {
      icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.next);
    if (icon != null) {
      icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null) {
      icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(activeColor);
    }
  }

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's static current
   * list, reapply the stored modes, sync with the service and refresh the list; NOT_LOADED falls
   * back to expanding from resources; an expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before currentPlaylist is replaced: true when the service has no list or plays
        // the same list as the old one, in which case the service is handed the new list object
        // below.
        boolean autoPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist source = Audio294977_PlaylistManager.getCurrentPlaylist();
        if (source != null) {
          // The stored modes override whatever modes the loaded list carried.
          currentPlaylist = source;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          syncPlaylist(currentPlaylist);
          refreshList();
          updateModeIndicators();
          // The adopted list is saved again through the manager straight after loading.
          savePlaylist();

          if (autoPlay) {
            audioService.setPlaylist(currentPlaylist);
            audioService.resumePosition = 0;
          }
          updatePlayerUi();
          // When the service is paused on this list, the flashing time resumes after the swap.
          if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When loading yields no list, the list is built by expanding the track resources instead.
        expandPlaylist();

      } else if ("com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean autoPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist source = Audio294977_PlaylistManager.getCurrentPlaylist();
        if (source != null) {
          currentPlaylist = source;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          syncPlaylist(currentPlaylist);
          refreshList();
          // The expanded list is not saved here; expandPlaylist already told the manager to save
          // after expanding.
          updateModeIndicators();

          if (autoPlay) {
            audioService.setPlaylist(currentPlaylist);
            audioService.resumePosition = 0;
          }
        }
        // Runs whether or not the manager had a list, so the animation ends on every expansion
        // result.
        stopRefreshAnimation();

      } else if ("com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
        if (status != null) {
          // An unknown status name throws from valueOf. Load and save errors change nothing on
          // screen; only an expansion error stops the animation.
          PlaylistStatus ps = PlaylistStatus.valueOf(status);
          switch (ps) {
            case ERROR_SAVING:
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before API 23 no runtime check exists and true is returned; from 23 the system's per-app
    // write-settings grant is asked.
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean isPhoneAvailable() {
    boolean hasPhone;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none, which
    // hides the ringtone menu entry and makes setAsSound refuse ringtones.
    hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return hasPhone;
  }

  /**
   * Expands the refresh item's action view as a progress indicator. Before the options menu exists
   * the request is kept in progressPending and replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    boolean animated = false;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      animated = true;
    }
    progressPending = !animated;
  }

  /**
   * Collapses the view and forgets any deferred request, so a later menu build does not restart
   * it.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  private void stopBlinking() {
    // Leaves the time visible once stopped; without the view the blinker is not stopped either.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private SharedPreferences getPrefs() {
    // A fixed file name holds the shuffle and repeat modes, separate from this activity's
    // getPreferences file that savePosition uses.
    return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
  }

  private boolean isCurrentPlaylist() {
    // True only when the service is bound and plays the same list as currentPlaylist by isSameAs;
    // most player updates are gated on it.
    return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Looks the view up on first use and caches it; a call before the layout has the view does
   * nothing.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is stored even when the view is missing, so the saved state still holds the
    // title.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Selects the row in currentPlaylist, hands the list to the service and sends a play intent
   * carrying the index. Nothing happens when the adapter has no item at that index or no service
   * reference is held. When not bound it binds with the same intent and leaves the redraw to
   * onServiceConnected.
   */
  private void playTrack(int index) {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      audioService.resumePosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropped so the next updatePlayerUi finds the view again and takes the service's new
      // now-playing text, which it does only while titleView is null or the title reads no_track.
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  /**
   * Publishes a playlist built from an expander with this path, the stored modes and this class as
   * owner as the manager's current list, then asks the manager to expand the four track resource
   * arrays into it and save the result to the JSON file. The answer arrives at
   * PlaylistManagerReceiver; the refresh animation runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.solnorel.kicau25.id.Audio294977.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294977_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio294977/playlist_718718_671848_294977";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio294977_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294977_track_files);
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294977_track_titles);
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294977_track_descriptions);
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294977_track_types);
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294977_playlist.json");
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use or gives it the new list, then scrolls to the row saved by
   * savePosition. A requested track from the intent plays when the service is stopped, or paused
   * on another list, and the request is consumed either way; otherwise track 0 plays under the
   * same rule only when autoPlayFirst is set.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio294977));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (currentPlaylist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean same = currentPlaylist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so this reads stopped, or paused and on a different list; a
        // service paused on this same list keeps its position.
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayFirst) {
          return;
        }
        boolean same = currentPlaylist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(0);
        }
      }
      // Reached only with both list and service present and a request served or checked; without a
      // service the requests wait for onServiceConnected.
      autoPlayFirst = false;
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
   * preferences, with the list's player state and current index. Runs on every pause and before a
   * manual refresh.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Redraws the whole player bar. When the service plays this list it enables seeking, sets max to
   * the duration, fills the times and title, restarts the one-second poller while playing and
   * attaches the seek listener; otherwise it disables the bar, zeroes both times, shows no_track
   * and stops the flashing.
   */
  private void updatePlayerUi() {
    // Looked up afresh on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service text is taken only when the title view was dropped, never set, or still
          // reads no_track, so an error text set by the receiver is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          // A duration of -1 shows 0:00, as does a position of -1 above.
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            // Restarts the poller, which progressUpdater itself stops once playback ends.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek the service; progress set by the poller also calls this method
            // but fromUser filters it out. Dragging while the service plays another list only
            // moves the time label.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylist()) {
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
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio294977_activity_title);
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
    // Parent activities are named in the activity_000_classes array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is decided by the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
    // now allowed and a request is pending, the storage-permission step runs next; if not, the
    // request is dropped. Every code still reaches the base class.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Player bar buttons are told apart by view id.
    if (id == R.id.play) {
      if (audioService != null) {
        // Play always hands currentPlaylist to the service first, so pressing play while the
        // service holds another list switches it to this one; the index is the list's current
        // index, or 0 without a list.
        audioService.setPlaylist(currentPlaylist);
        audioService.resumePosition = 0;
        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        play.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
        play.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
        startService(play);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // Previous and next go to the service when it plays this list; otherwise only the list's
      // selection moves and the rows are redrawn, and without a list a toast reports it.
      if (isCurrentPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (currentPlaylist != null) {
        currentPlaylist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isCurrentPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (currentPlaylist != null) {
        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // Sequential turns shuffle on; any other mode turns it off, each with a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
      switch (getRepeatMode()) {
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item id carries the row index and the group id the action, as onCreateContextMenu
    // encodes them. Group 6 opens track info, 1 to 3 set sounds, 4 shares, 11 to 19 handle
    // downloads, playback and progress reset; unknown groups and id -1 go to the base class.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int menuGroupId = item.getGroupId();
    switch (menuGroupId) {
      case 6: {
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(index);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Stored before showDialog(3) because onPrepareDialog reads pendingInfoItem to start
            // the matching fetch.
            pendingInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      }
      case 1: {
        if (showRingtone) {
          // The write-settings grant is needed first; only with it does the storage-permission
          // step run.
          if (canWriteSettings()) {
            setAsSoundWithPermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        return true;
      }
      case 2: {
        if (showNotification) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        return true;
      }
      case 3: {
        if (showAlarm) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        return true;
      }
      case 4: {
        if (showShare) {
          Intent share = null;

          if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.getItem(index);
            if (audioItem != null) {
              String description = describeItem(audioItem);
              // describeItem returns empty only when the item has neither a title nor a URI.
              if (description.length() == 0) {
                // not listening to any item, so use station description
                String stationDescription = StationNames.getName(Audio294977.this, stationIndex);
                description = getString(R.string.listening_to, stationDescription);
              }
              share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, description);
            } else {
              Toast.makeText(Audio294977.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio294977.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (share != null) {
            startActivity(share);
          }
        }
        return true;
      }
      case 11: {
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(index);
          // Download-and-play for non-stream downloadable items: builds a play intent for
          // AudioService with the row index, playlist id and manager prefix, wraps it and a
          // playlist reload intent in PendingIntents, and hands them to the cache service so
          // playback can follow the download.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // A fresh request code for each PendingIntent keeps it from matching an earlier one
            // with the same intent.
            int requestCode = IdGenerator.next();
            Playlist playlist = currentPlaylist;
            String trackTitle = audioItem.title;
            Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", playlist.id);
            }
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294977_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              intent.putExtra("com.solnorel.kicau25.id.extra.TITLE", trackTitle);
            }
            Intent reloadIntent = Audio294977_PlaylistManager.createLoadIntent(Audio294977.this, "Audio294977_playlist.json");
            PendingIntent reloadPendingIntent = PendingIntent.getService(Audio294977.this, IdGenerator.next(), reloadIntent, 0);
            intent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);
            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (playIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise the same download is started by
            // a DOWNLOAD intent carrying the URI and the play intent.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, playIntent);
            } else {
              Intent cacheDownload = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheDownload.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
              cacheDownload.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
              cacheDownload.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", playIntent);
              startService(cacheDownload);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      }
      case 12: {
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Queues the download with auto-play off, through the bound service or by intent.
            if (audioCacheService != null) {
              audioCacheService.queueDownload(audioItem.uri);
            } else {
              Intent cacheQueue = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheQueue.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
              cacheQueue.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
              startService(cacheQueue);
            }
          }
        }
        return true;
      }
      case 13: {
        // Cancelling needs the bound cache service; without it nothing happens.
        if (currentPlaylist != null && audioCacheService != null) {
          AudioItem audioItem = currentPlaylist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      }
      case 14:
      case 15: {
        // Groups 14 and 15 both play the row.
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      }
      case 16: {
        // Pause and stop (16, 17) act only when the service plays this list and the chosen row is
        // its current track.
        if (audioService != null && currentPlaylist != null
            && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
          Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pause);
        }
        return true;
      }
      case 17: {
        if (audioService != null && currentPlaylist != null
            && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
        }
        return true;
      }
      case 18: {
        // Resets saved progress to zero. For the playing row the service is also seeked to 0; for
        // any other row only the cache progress is cleared, which needs the cache service. The
        // rows are redrawn when something changed.
        if (audioService != null && currentPlaylist != null) {
          boolean playlistChanged = false;
          if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
            // reset the player position only if it's playing this track
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress2(currentPlaylist.getUri(index), 0);
            }
            playlistChanged = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(currentPlaylist.getUri(index), 0);
            playlistChanged = true;
          }
          if (playlistChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      case 19: {
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(index);
          // Deletes the cached file through the bound service, or with a DELETE intent when
          // unbound.
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.uri);
            } else {
              Intent cacheClear = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheClear.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
              startService(cacheClear);
            }
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Inflates the player bar from its stub, wires the buttons, sets up the list and restores
   * instance state, then obtains the playlist. Unless the manager is already loading or expanding,
   * an expandable list is requested from the manager and a plain one is built from resources at
   * once; when the manager is busy, only the refresh menu state and animation are set.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio294977_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The layout must contain R.id.recycler: this line and several later methods use recyclerView
    // without a null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationIndex == -1) {
      stationIndex = StationNames.getDefaultIndex(this);
    }

    // This local shadows the retained field; it is true when an info fetch was under way before
    // recreation.
    boolean retained = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The LastBad7Html key must match the spelling used in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      retained = (pendingInfoItem != null);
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
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
    }

    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreating the activity does not
    // replay the requested track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;
    if (!Audio294977_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio294977_track_types, R.array.Audio294977_track_files);
      if (playlistExpandable) {
        refreshPending = true;
        // Max age 0 while an info dialog or fetch is being restored; otherwise a saved file up to
        // 24 hours (86,400,000 ms) old is accepted.
        long timeout = (showingTrackInfo || retained) ? 0L : 86400000L;
        loadPlaylistFile(timeout);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio294977/playlist_718718_671848_294977";
        // A plain list is built synchronously from the four parallel resource arrays and shown at
        // once.
        Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio294977_track_files, R.array.Audio294977_track_titles, R.array.Audio294977_track_descriptions, R.array.Audio294977_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        currentPlaylist = builder.build();

        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // With the manager busy, expandability is worked out again only on a fresh start; a
        // recreated activity keeps the restored flags.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio294977_track_types, R.array.Audio294977_track_files);
        refreshPending = playlistExpandable;
      }
      if (Audio294977_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to use the toolbar theme until onToolbarSwatchReady supplies a
    // swatch.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // Dialog 2 is the track info dialog, built empty here and filled in onPrepareDialog; dialog 3
    // is the indeterminate progress dialog shown while info is fetched.
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio294977.this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK and cancel both clear showingTrackInfo, so a later onPrepareDialog or recreation
            // does not refill the dialog.
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        return builder.create();
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the running fetch, forgets the item and removes the dialog; with no
            // task running, cancelling only dismisses it.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
    }
    return super.onCreateDialog(id);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share becomes an always-visible action with its own icon when enabled, otherwise it is
    // removed.
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        final MenuItem shareItem = item;
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only when refreshPending is set, and a deferred animation starts as
    // soon as the item is known.
    if (refreshPending) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  @Override
  public void onDelayedAdLoad() {
    // The ad is loaded again into the same container after the base class handles the delayed
    // load.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    // Cancels any info fetch and drops the service reference; unbinding already happened in
    // onStop.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handles player menu items; anything left unhandled goes to the base class, and false is
    // returned only when neither handles it.
    int id = item.getItemId();
    boolean handled = false;
    switch (id) {
      case R.id.goto_current_track:
        handled = true;
        // This entry always reports that there is no current track.
        Toast.makeText(Audio294977.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding so refreshList can scroll back to it.
        savePosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Share text precedence: the service's now-playing text plus the URI of a remote item, else
      // a description of the list's current item, else listening_to with the default station name.
      case R.id.share: {
          String shareSubject = "";
          if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            // no_track is not shared, so the subject stays empty and the URI or station fallback
            // applies.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
              shareSubject = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote()) {
              if (shareSubject.length() > 0) {
                shareSubject += " ";
              }
              shareSubject += audioItem.uri;
            }
          } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
            shareSubject = describeItem(currentPlaylist.getCurrentItem());
          }
          if (shareSubject.length() == 0) {
            // not listening to any item, so use station description
            String stationDescription = StationNames.getName(Audio294977.this, stationIndex);
            shareSubject = getString(R.string.listening_to, stationDescription);
          }
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
          startActivity(shareIntent);
          handled = true;
          break;
        }
      case R.id.stop:
        handled = true;
        if (audioService != null) {
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);

        }
        break;

      case R.id.shuffle_mode_on:
      case R.id.shuffle_mode_off:
        {
          // Shuffle entries change the mode without a toast and leave handled false, so the base
          // class also sees them.
          Playlist.ShuffleMode newShuffleMode = (id == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(newShuffleMode, null);
          break;
        }
      case R.id.repeat_mode_off:
        // Repeat entries need a playlist; without one they also fall through to the base class.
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
      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
    }
    if (!handled) {
      boolean triggered = super.onOptionsItemSelected(item);
      if (!triggered) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position is saved on every pause.
    savePosition();
    retained = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }
      TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // An empty or null title shows track_has_no_title instead.
        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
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
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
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
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackInfoYear);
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
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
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
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it runs after the dialog has laid out its content, when the
            // restored offset can take effect.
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
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      final AudioItem currentItem = pendingInfoItem;
      if (currentItem != null) {
        // A live stream's metadata is fetched only when its URL differs from lastBadHtml. Otherwise
        // the dialog shows the title and description alone.
        if (currentItem.type.isLiveStream()) {
          if (hasNewHtml(currentItem.uri)) {
            pendingInfoItem = currentItem;

            MetadataFetchTask.ItemCallback callback = new Audio294977ShoutcastInfoListener(this, currentItem);

            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
            infoTask = metadataTask;
            metadataTask.execute(new String[]{currentItem.uri});

          } else {
            // A URL equal to lastBadHtml skips the fetch and opens the dialog with empty stream
            // data.
            showTrackInfo(currentItem, ShoutcastInfo.empty());
          }
        } else {
          pendingInfoItem = currentItem;

          TrackInfoListener callback = new Audio294977TrackInfoReceivedListener(this, currentItem);

          if (currentItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            infoTask = assetTask;
            try {
              String assetName = currentItem.uri;
              // With no currentPlaylist there is no folder; asset names are relative to the
              // playlist folder when one is set.
              String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
              if (assetFolder != null && !"".equals(assetFolder)) {
                // Example: folder "music" and URI "a.mp3" open the asset "music/a.mp3".
                assetName = assetFolder + "/" + assetName;
              }
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
            } catch (IOException e) {
              // A missing or unreadable asset clears the task state and posts the failure runnable
              // for this item.
              e.printStackTrace();
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new Audio294977TrackInfoFailedRunnable(this, currentItem));
              }
            }
          } else {
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            infoTask = streamTask;
            streamTask.execute(new String[]{currentItem.uri});
          }
        }
      } else {
        // With no pending item the progress dialog is closed and the failure shown.
        if (handler != null) {
          handler.post(new Audio294977TrackInfoMissingRunnable(this));
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checked status of menu items.
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleModeOnOff = subMenu.findItem(id);
        if (shuffleModeOnOff != null) {
            shuffleModeOnOff.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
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
        MenuItem repeatModeOnOff = subMenu.findItem(id);
        if (repeatModeOnOff != null) {
          repeatModeOnOff.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 are the sound types passed to requestPermissions. A grant sets the
    // pending row as ringtone, notification or alarm sound; a denial sets nothing. The pending
    // request is cleared afterwards for every code.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return from the background an expandable list is refreshed by the manager's saved status:
    // EXPANDED expands again from resources, SAVED reloads the file with a 24-hour max age, any
    // other status does nothing.
    if (playlistExpandable) {
      AdManager.reset();

      PlaylistStatus status = Audio294977_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
      }
    }
  }


  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }


  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that this instance's state is kept across a configuration change; onPause clears it.
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // Saves the dialog, menu and pending-request state that onCreate reads back; keys must match
    // those reads.
    super.onSaveInstanceState(outState);

    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll offset is captured only while the info dialog is open; otherwise the last
    // stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshPending);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    outState.putInt("PendingRequestType", pendingRequestType);
    outState.putInt("PendingTrackIndex", pendingTrackIndex);
  }



  @Override
  protected void onStart() {
    // Binds to AudioService unless a binding exists or is pending, and registers each of the three
    // local receivers only if not already registered; updatePlayerUi then redraws with whatever
    // service reference is held.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // BIND_AUTO_CREATE creates the service if needed; playerConnection receives it once
      // connected.
      Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, Audio294977.this, AudioService.class);
      intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
      iFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
      iFilter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.solnorel.kicau25.id.Audio294977.PlaylistManager.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, iFilter);
      }
    }
    updatePlayerUi();
  }

  @Override
  protected void onStop() {
    // Mirrors onStart: saves an expandable list unless the manager is already saving or expanding,
    // cancels the cache sync, unbinds, unregisters receivers, stops the blinker and drops cached
    // views.
    super.onStop();
    if (playlistExpandable && !Audio294977_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding also covers a bind still pending, so a connection that has not arrived yet is
    // abandoned.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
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

    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
    // A primary color of -1 leaves the bar background alone; the swatch color then recolors the
    // controls either way.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout playerBar = (LinearLayout) findViewById(R.id.music_controls);
      if (playerBar != null) {
        playerBar.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(swatchColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * On connect it stores the service, redraws the player and resumes flashing when paused on this
   * list. It then reconciles lists: a non-empty service list that isSameAs currentPlaylist
   * replaces currentPlaylist in the activity and adapter; a missing or empty one receives
   * currentPlaylist with auto-play off. Finally pending auto-play requests are served.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The reference may yield null, which the checks that follow allow for.
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      updatePlayerUi();
      if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (currentPlaylist != null && audioService != null) {
        Playlist pl = audioService.getPlaylist();
        if (pl != null && pl.size() != 0) {
          if (currentPlaylist.isSameAs(pl)) {
            // Taking the service's instance means later index and mode changes act on the list
            // that is actually playing.
            currentPlaylist = pl;
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(pl);
            }
          }
        } else {
          audioService.setPlaylist(currentPlaylist);
          audioService.resumePosition = 0;
          // do not start playing
          audioService.setAutoPlay(false);
        }
        if (autoPlayTrack >= 0) {
          // Same rule as refreshList: play when stopped, or when paused on a different list.
          if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          // Unlike refreshList, track 0 is played here without checking the service state.
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };


  /**
   * On connect it stores the cache service, points it at the shared audio_cache.dat file and asks
   * it to load Audio294977_cache.dat for merging.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.changeFile("audio_cache.dat");
      audioCacheService.loadForMerge("Audio294977_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheListener = null;
    }
  };


  private static String getAnalyticsEventName() {
    // Builds "audio_event" from the activity type string.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display label; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeLabel(int soundType) {
    int resId;
    switch (soundType) {
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    return getString(resId);
  }

  private void setAsSound(int which, int type) {
    // Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
    // a phone for ringtones; each failure shows its own toast. On success SetRingtoneService
    // receives the item, the playlist folder and the type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (currentPlaylist != null) {
        AudioItem audioItem = null;
        if (currentPlaylist.isValidIndex(which)) {
          audioItem = currentPlaylist.getItem(which);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            // cannot set streams as sound
            String text = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          } else {
            boolean hasPhone = isPhoneAvailable();
            // Notification and alarm sounds are allowed on devices without a phone; only ringtones
            // need one.
            if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
              Intent set = new Intent(this, SetRingtoneService.class);
              set.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioItem);
              set.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
              set.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", type);
              startService(set);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }


  @Override
  public final void onItemClick(int which) {
    // Negative positions are ignored; any other row plays that track.
    if (which < 0) {
      return;
    }
    playTrack(which);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int which) {
    // Builds the long-press menu for a valid row; each entry's id is the row index and its group
    // id the action, which onContextItemSelected decodes. The info entry is offered only when the
    // row has an item, and the ringtone entry only with a phone.
    if (currentPlaylist == null) {
      return;
    }
    if (!currentPlaylist.isValidIndex(which)) {
      return;
    }
    AudioItem audioItem = currentPlaylist.getItem(which);
    if (audioItem != null) {
        contextMenu.setHeaderTitle(audioItem.title);
        contextMenu.add(6, which, 0, R.string.audio_context_menu_track_info);
    } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (showRingtone && isPhoneAvailable()) {
      contextMenu.add(1, which, 0, R.string.audio_context_menu_ringtone);
    }
    if (showNotification) {
      contextMenu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
    }
    if (showAlarm) {
      contextMenu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (showShare) {
      contextMenu.add(4, which, 0, R.string.audio_context_menu_share);
    }
  }


  /**
   * The manager takes the list from its static current-playlist slot, so the list is published
   * before the SAVE intent is sent.
   */
  private void savePlaylist() {
    Intent save = new Intent("com.solnorel.kicau25.id.Audio294977.PlaylistManager.action.SAVE", null, this, Audio294977_PlaylistManager.class);
    save.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294977_playlist.json");

    Audio294977_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(save);
  }

  /**
   * Background pass that reconciles the cache service's record for each playlist item with the
   * files on disk and with what the audio service is playing. It reads the activity's fields from
   * the worker thread and returns whether any record changed, so onPostExecute knows whether to
   * redraw the list.
   */
  final static class CacheSyncTask extends AsyncTask<Object, AudioItem, Object> {

    Audio294977 activity;

    public CacheSyncTask(Audio294977 activity) {
      this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object... params) {
      boolean changed = false;
      int count;
      boolean useCache = activity.currentPlaylist != null && activity.audioCacheService != null;
      if (useCache) {
        final boolean retainCache = CacheSettings.isCacheEnabled();
        final boolean autoLoadCache = CacheSettings.isAutoDownloadEnabled();
        final Playlist playlist = activity.currentPlaylist;
        final AudioCacheService backStage = activity.audioCacheService;
        if (activity.audioService != null) {
          boolean isCurrentList = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          count = playlist.size();
          // isCancelled is checked before each item, so a cancel from onStop ends the loop early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (backStage.isTracked(url)) {
                CacheItem cacheItem = backStage.getItem(url);
                if (cacheItem.cached) {
                  // check file
                  if (!(retainCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    backStage.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // check file
                  if (retainCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    backStage.setItemFlag(url, true);
                  } else {
                    backStage.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheItemState = cacheItem.state;
                // With auto-download on, queued downloadable non-stream items are queued with the
                // service again.
                if (autoLoadCache && cacheItemState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    backStage.queueDownload(item.uri);
                  }
                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)) {
                  // A PLAYING or STREAMING mark on anything but the service's current item of this
                  // list is stale and becomes STOPPED.
                  if (!isCurrentList || !isCurrent) {
                    backStage.setItemState(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              if (isCurrentList && isCurrent) {
                // The current item's state follows the service: STREAMING or PLAYING while
                // playing, PAUSED when paused, and nothing is written otherwise.
                CacheItem.CacheState state = activity.audioService.isPlaying() ? (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING : (activity.audioService.isPaused()) ? CacheItem.CacheState.PAUSED : null;
                if (state != null) {
                  backStage.setItemState(url, state);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without an audio service only the file checks run.
          count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (backStage.isTracked(url)) {
                CacheItem cacheItem = backStage.getItem(url);
                if (cacheItem.cached) {
                  // check file
                  if (!(retainCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    backStage.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // check file
                  if (retainCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    backStage.setItemFlag(url, true);
                  } else {
                    backStage.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else {
        if (activity.currentPlaylist != null) {
          AudioCacheService backStage = activity.audioCacheService;
        }
      }
      // Boxed so onPostExecute can cast the Object result back to Boolean.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task or an unchanged cache leaves the list as it is.
      if (!isCancelled() && changed) {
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
