/*
 * Shows one audio playlist with its player controls and keeps both in step with a bound
 * AudioService, a playlist-manager service and, when bound, a cache service. onCreate either
 * builds the playlist straight from resource arrays or asks the manager to load or expand it; the
 * answer arrives later as a local broadcast that replaces the shared playlist field and hands it
 * to the player. onStart binds the player and registers three local receivers, and onStop undoes
 * all of that after saving the playlist and the list position. The playlist field and
 * playerService are the shared state that nearly every handler reads. isPlaybackActive decides
 * whether buttons and broadcasts act on the service or only on the local list. Shuffle and repeat
 * modes persist in a named preferences file. Ringtone, notification and alarm requests pass a type
 * code and a row index through permission dialogs using two pending fields.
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
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener for the rows, which is why refreshPlaylistView passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio294959 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * -1 means unset; onCreate swaps in StationNames.getDefaultIndex, and both share paths pass the
   * value to StationNames.getName when there is nothing else to describe.
   */
  int appNameResId = -1;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Must run before the view lookups below, which need the layout to be in place; recyclerView
    // in particular is used without a null check.
    super.onCreate(savedInstanceState);

    // Kept in a field because onStart registers the three receivers through it and onStop
    // unregisters them through the same instance.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio294959_activity_title);

    // Inflate the player controls
    final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      // The stub is swapped for the shared control layout, so every control lookup that follows
      // searches the inflated controls.
      musicControls.setLayoutResource(R.layout.music_controls);
      // An inflated id of -1 (View.NO_ID) makes ViewStub leave the root of music_controls with
      // whatever id its own layout gives it.
      musicControls.setInflatedId(-1);
      View inflated = musicControls.inflate();
      if (inflated == null)
      {
        // If inflation yields no view, the stub is hidden so the empty slot takes no space.
        musicControls.setVisibility(View.GONE);
      }
    }

    // play and pause are cached fields that updatePlayPauseButtons also fills lazily, so whichever
    // runs first does the lookup.
    if (play == null)
    {
      play = (ImageButton)findViewById(R.id.play);
    }
    if (play != null)
    {
      play.setOnClickListener(this);
    }
    if (pause == null)
    {
      pause = (ImageButton)findViewById(R.id.pause);
    }
    if (pause != null)
    {
      pause.setOnClickListener(this);
    }
    // prev, next, shuffle and repeat all share the single onClick(View), which tells them apart by
    // view id, so no per-button listener objects are needed.
    ImageButton theButton;
    theButton = (ImageButton)findViewById(R.id.prev);
    if (theButton != null)
    {
      theButton.setOnClickListener(this);
    }
    theButton = (ImageButton)findViewById(R.id.next);
    if (theButton != null)
    {
      theButton.setOnClickListener(this);
    }

    theButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (theButton != null)
    {
      theButton.setOnClickListener(this);
    }
    theButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (theButton != null)
    {
      theButton.setOnClickListener(this);
    }

    // No null check here: audio_main must contain R.id.recycler, because playTrack, onClick and
    // the receivers all call recyclerView.getAdapter() directly.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Tells RecyclerView that adapter changes never change the view's own size, so
    // notifyDataSetChanged calls do not trigger a full relayout of the parent.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1)
    {
      // Only the -1 sentinel triggers the lookup, so a value already set is kept.
      appNameResId = StationNames.getDefaultIndex(this);
    }

    // Set when the saved state shows a track-info fetch was in flight; it later forces the
    // playlist reload below to use a maximum age of 0 instead of one day.
    boolean stoppedPlayback = false;
    if (savedInstanceState != null)
    {
      // Every key read here must match the key written in onSaveInstanceState exactly, including
      // the spelling of LastBad7Html.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // When the platform restores the managed progress dialog it calls onPrepareDialog again,
      // which starts a new fetch from this restored item.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
      {
        stoppedPlayback = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // A default of 0 opens the description at the top when no position was saved.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        // Pushes the saved status straight into the title view so it shows before the service
        // reconnects and refreshPlaybackUi runs.
        setTrackTitle(statusText);
      }

      // Restored so that onCreateOptionsMenu, which runs after this, can restart the refresh
      // animation once the menu item exists.
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      // -1 in either field means no ringtone request is pending; both survive recreation so
      // onActivityResult can resume the request after the system settings screen returns.
      pendingPermissionType = savedInstanceState.getInt("PendingRequestType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
    }

    Intent startingIntent = getIntent();
    // The auto-play index is read only on a fresh start, so a recreated activity does not pick it
    // up a second time.
    if (startingIntent != null && savedInstanceState == null)
    {
      // -1 means no auto-play; refreshPlaylistView or onServiceConnected consumes the index,
      // whichever first has both a playlist and a service, and resets it to -1.
      autoPlayTrack = startingIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
      startingIntent.getBooleanExtra("fromNotification", false);
    }

    // Only refreshPlaylistView and playerConnection read this flag, and each clears it after
    // acting.
    startPlaybackPending = false;

    // While the manager is already loading, no second load is requested; the playlist arrives
    // through PlaylistManagerReceiver when the running job broadcasts its result.
    if (Audio294959_PlaylistManager.isLoading(this))
    {
      if (savedInstanceState == null)
      {
        // On a fresh start the chained assignment sets both flags from the resources, so the
        // refresh menu item is offered even before the load finishes.
        playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio294959_track_types,
          R.array.Audio294959_track_files);
      }
      if (Audio294959_PlaylistManager.isExpanding(this))
      {
        // If the menu does not exist yet this only sets refreshAnimating, and onCreateOptionsMenu
        // starts the animation later.
        startRefreshAnimation();
      }
    }
    else
    {
      // Expandable means the resource entries must be turned into a list by the manager service;
      // otherwise the list is built right here.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio294959_track_types,
        R.array.Audio294959_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, sent to the manager as the maximum age of the saved
        // playlist file.
        long maxAgeMilliseconds = 24 * 60 * 60 * 1000; // 1 day
        if (showingTrackInfo || stoppedPlayback)
        {
          // After recreation with the info dialog open or a fetch in flight, the age limit sent to
          // the manager drops from one day to 0.
          maxAgeMilliseconds = 0;
        }
        loadPlaylistFile(maxAgeMilliseconds);
      }
      else
      {
        // A non-expandable list is built on the main thread from the four resource arrays and
        // shown at once; no manager broadcast follows on this branch.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same path string is used in expandPlaylist, so both routes produce playlists with
        // the same path.
        builder.path = "Audio294959/playlist_718718_671848_294959";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio294959_track_files,
              R.array.Audio294959_track_titles, R.array.Audio294959_track_descriptions,
              R.array.Audio294959_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Both modes come from the named preferences file, so a list built here starts in the
        // modes the user last chose.
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // onDelayedAdLoad repeats this call on the same container.
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      // rotation stays -1 when no default display is available.
      rotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the text color from the toolbar theme, since no swatch has
    // arrived yet.
    applyThemeColors(-1);
  }

  /**
   * Builds the two managed dialogs: an info dialog around an inflated layout kept in trackInfoView
   * for onPrepareDialog to fill, and an indeterminate progress dialog shown while a track-info
   * task runs. Any other id goes to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch(id)
    {
      case dialogTrackInfo:
      {
        // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState reads
        // its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int whichButton)
          {
            // Closing by OK or by cancel both clear the flag, so onSaveInstanceState stops saving
            // the dialog and a later onCreate does not force the zero-age reload.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      }

      case dialogGettingTrackInfo:
      {
        //noinspection deprecation
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling aborts the running fetch with interruption and clears pendingItem, so the
        // request is not saved or restarted. removeDialog discards the managed instance so the
        // next showDialog builds a fresh one. When no task is set, cancelling changes none of this
        // state.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(dialogGettingTrackInfo);
            }
          }
        });
        dialog = progressDialog;
        break;
      }

      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
   * into the views; for the progress dialog it starts the background task that fits pendingItem: a
   * stream-metadata fetch, an asset read or a media read.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == dialogTrackInfo)
    {
      // Filling is skipped unless showingTrackInfo is set, which happens only in showTrackInfo or
      // when state was restored with the dialog open.
      if (showingTrackInfo && trackInfoView != null)
      {
        // Update dialog with current data
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          // A null or empty title shows the track_has_no_title string instead of an empty line.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
            getString(R.string.track_has_no_title));
        }

        // Artist, album, year, stream statistics and description all follow one pattern: heading,
        // divider line and text are shown together when the value is non-empty and hidden together
        // otherwise, so an empty section leaves no gap.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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

          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after layout has measured the new description;
            // trackInfoScrollY is the saved position after recreation, or 0 after showTrackInfo.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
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
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }

    else if (id == dialogGettingTrackInfo)
    {
      // Read into a local first because pendingItem is cleared as soon as a task or failure path
      // finishes.
      final AudioItem item = pendingItem;
      // Live streams get statistics only when their uri differs from lastBadHtml; otherwise
      // showTrackInfo gets the empty statistics object, so the dialog shows only the item's title
      // and description. Other items go to the asset or media task below.
      if (item != null)
      {
        // Start task for getting track info
        if (item.type.isLiveStream())
        {
          // Live stream
          if (isNewHtml(item.uri))
          {
            // infoTask is stored so the progress dialog's cancel and onDestroy can stop the fetch.
            pendingItem = item;
            MetadataFetchTask.ItemCallback callback = new Audio294959ShoutcastInfoListener(this, item);
            MetadataFetchTask task = new MetadataFetchTask(callback);
            infoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }

        pendingItem = item;
        // One listener object serves both the asset and the media task; which task gets it depends
        // on item.isAsset().
        TrackInfoListener callback = new Audio294959TrackInfoReceivedListener(this, item);
        if (item.isAsset())
        {
          // Asset
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          // Assigned before the asset is opened, so the catch block below can clear it again when
          // opening fails.
          infoTask = assetTask;
          try
          {
            // Load the asset
            String path = item.uri;
            // A non-empty playlist folder is put in front of the uri; for example folder "music"
            // and uri "a.mp3" open "music/a.mp3".
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder))
            {
              path = folder + "/" + path;
            }

            // openFd throws IOException when the asset cannot be opened, which sends control to
            // the catch block below.
            AssetFileDescriptor afd = getAssets().openFd(path);
            assetTask.execute(new AssetFileDescriptor[]{afd});
            return;
          }
          catch (IOException ioe)
          {
            ioe.printStackTrace();
            // State is cleared before the failure runnable is posted, so a save in between does
            // not record a fetch that no longer exists.
            infoTask = null;
            pendingItem = null;
            if (handler != null)
            {
              // Posted so the dialog is removed after the current prepare call returns rather than
              // from inside it. The info dialog then shows the item's own title and description.
              handler.post(new Audio294959TrackInfoFailedRunnable(this, item));
            }
            return;
          }
        }
        // Any item that is neither a live stream nor an asset is read by uri in StreamInfoTask.
        StreamInfoTask mediaTask = new StreamInfoTask(callback);
        infoTask = mediaTask;
        mediaTask.execute(new String[]{item.uri});
        return;
      }
      // Request was canceled
      if (handler != null)
      {
        // Posted for the same reason as the failure path above: removal happens after
        // onPrepareDialog returns, and the failure is shown.
        handler.post(new Audio294959TrackInfoMissingRunnable(this));
      }
    }
  }

  /**
   * Returns false for null or for a value equal to lastBadHtml; any other string counts as new.
   */
  private boolean isNewHtml(String newHtml)
  {
    boolean isNew = true;
    if (newHtml == null || newHtml.equals(lastBadHtml))
    {
      isNew = false;
    }
    return isNew;
  }

  /**
   * Asks the manager service to load the saved playlist file; the answer comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver fall back
   * to expandPlaylist. The filename must match the one used by savePlaylist and expandPlaylist.
   */
  private void loadPlaylistFile(long maxPlaylistAgeInMilliseconds)
  {
    Intent loadPlaylistIntent = new Intent("com.solnorel.kicau25.id.Audio294959.PlaylistManager.action.LOAD", null, this,
      Audio294959_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294959_playlist.json");
    loadPlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeInMilliseconds);
    startService(loadPlaylistIntent);
  }

  /**
   * Builds a playlist shell carrying only path, modes and owner, parks it in the manager's static
   * slot, then sends the four resource array ids so the service can fill it in.
   * SAVE_AFTER_EXPANDING asks for the result to be written to the same json file. The refresh
   * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist()
  {
    Intent expandPlaylistIntent = new Intent("com.solnorel.kicau25.id.Audio294959.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio294959_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio294959/playlist_718718_671848_294959";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // Stored before startService, so the manager already holds the shell by the time the EXPAND
    // intent can be handled.
    Audio294959_PlaylistManager.setLoadedPlaylist(builder.build());
    expandPlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294959_track_files);
    expandPlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294959_track_titles);
    expandPlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294959_track_descriptions);
    expandPlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294959_track_types);
    expandPlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294959_playlist.json");
    expandPlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandPlaylistIntent);
    startRefreshAnimation();
  }

  /**
   * Parks the current playlist in the manager's static slot and asks for a SAVE; onStop calls this
   * for expandable lists, and PlaylistManagerReceiver calls it right after a load.
   */
  private void savePlaylist()
  {
    Intent savePlaylistIntent = new Intent("com.solnorel.kicau25.id.Audio294959.PlaylistManager.action.SAVE", null, this,
      Audio294959_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294959_playlist.json");
    Audio294959_PlaylistManager.setLoadedPlaylist(playlist);
    startService(savePlaylistIntent);
  }

  /**
   * Attaches or updates the adapter, scrolls back to the saved row, and then starts at most one
   * pending playback once both the playlist and the service exist. The auto-play index wins over
   * startPlaybackPending, which starts at row 0.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      // The adapter is created once with this activity as its three listeners; later calls only
      // swap the playlist inside it.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294959));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      // listIndex is written by savePlaylistState; 0 scrolls to the top when nothing was saved.
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && playerService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean isServicePlaylist = playlist.isSameAs(playerService.getPlaylist());
        // && binds tighter than ||, so playback starts when the service is stopped, or when it is
        // paused on a different playlist. A service paused on this same list is left alone so it
        // can be resumed.
        if (playerService.isStopped() || playerService.isPaused() && !isServicePlaylist)
        {
          playTrack(autoPlayTrack);
        }
        // Reset whether or not a track started, so an intent's auto-play fires at most once.
        autoPlayTrack = -1;
      }
      else
      {
        if (!startPlaybackPending)
        {
          // Returning here also leaves startPlaybackPending unchanged, since the reset below is
          // skipped.
          return;
        }
        boolean isServicePlaylist = playlist.isSameAs(playerService.getPlaylist());
        if (playerService.isStopped() || playerService.isPaused() && !isServicePlaylist)
        {
          playTrack(0);
        }
      }
      startPlaybackPending = false;
    }
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to one static ParentReachability shared by every instance of this class.
    return parentReachability.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Binds the player service and registers the three local receivers; each step is guarded so a
   * second onStart without an onStop in between does not bind or register twice. onStop reverses
   * every step.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playbackType = PodcastPreferences.getPlayerType(this);

    // bindPending blocks a second bindService while the first connection is still pending;
    // serviceBound becomes true only in onServiceConnected.
    if (!serviceBound && !bindPending)
    {
      bindPending = true;
      Intent bindIntent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
    }

    // Receivers are created fresh on each start because onStop unregisters them and sets the
    // fields to null.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
      filter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
      filter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
      filter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.Audio294959.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.solnorel.kicau25.id.Audio294959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.solnorel.kicau25.id.Audio294959.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.solnorel.kicau25.id.Audio294959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.solnorel.kicau25.id.Audio294959.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Draws the controls at once from whatever service reference is held; onServiceConnected draws
    // them again when the binding completes.
    refreshPlaybackUi();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back; any new state must be added to both places with
   * identical keys.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
    {
      // Saved only while a fetch is in flight; its presence on restore marks stoppedPlayback in
      // onCreate.
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise no
    // offset is written and the restore uses its default of 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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

    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    outState.putInt("PendingRequestType", pendingPermissionType);
    outState.putInt("PendingTrackIndex", pendingTrackIndex);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the first visible row and the player state before the activity can be stopped or
    // killed.
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Undoes onStart: saves an expandable playlist, cancels the cache pass, unbinds, unregisters the
   * receivers, stops blinking and drops cached views.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // No second save is queued while the manager reports one in progress.
    if (playlistExpandable && !Audio294959_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also covers a bind that is still pending, since bindService was already called;
    // both flags are reset so the next onStart binds again.
    if (serviceBound || bindPending)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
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
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The blinker is started again when the service reconnects in a paused state.
    if (blinker != null)
    {
      blinker.stop();
    }
    // Dropping these forces fresh lookups, and a null trackTitle also makes refreshPlaybackUi
    // fetch the now-playing text from the service again.
    trackTitle = null;
    seekBar = null;
    // Also clears refreshAnimating, so the animation is not restarted by a later menu rebuild.
    stopRefreshAnimation();
  }

  /**
   * Cancels any info task with interruption and drops the service reference before the superclass
   * tears down; this is the only place playerService is set back to null.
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
    playerService = null;
    super.onDestroy();
  }

  /**
   * Stores the first fully visible row in this activity's own preferences, where -1 (no row fully
   * visible) becomes 0. The playlist's state name and current index are stored too when a playlist
   * exists.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
      {
        index = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            // Run time state
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * For expandable lists, refetches according to the manager's last status: EXPANDED expands
   * again, SAVED reloads the file with a one-day age limit, and any other status requests nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Audio294959_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // 86,400,000 ms, the same one-day limit onCreate uses.
        loadPlaylistFile(24 * 60 * 60 * 1000); // 1 day
      }
    }
  }

  /**
   * Handles the return from the system write-settings screen. The result code is not used;
   * canWriteSettings is checked again instead, and on success the stored type and row resume the
   * request at the storage-permission step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_GRANT_MANAGE_WRITE_SETTINGS_PERMISSION)
    {
      if (canWriteSettings())
      {
        // Write Settings permission granted
        if (pendingPermissionType != -1 && pendingTrackIndex != -1)
        {
          // Both fields must still be set, since a cancel in the permission dialog resets them to
          // -1.
          setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
        }
      }
      else
      {
        // Write Settings permission denied
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Dispatches every control button by view id; a null view is ignored.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (playerService != null)
      {
        // The service gets this activity's playlist and a zero resume position first, then the
        // play action for the current row, or row 0 when there is no playlist.
        playerService.setPlaylist(playlist);
        playerService.resumePosition = 0;
        Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
        intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (playerService != null)
      {
        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (playerService != null)
      {
        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When this list is the one playing, the service moves to the previous track; otherwise only
      // the local cursor moves and the rows are repainted, without starting playback.
      if (isPlaybackActive())
      {
        startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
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
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      // Mirrors prev: the service advances when this list is active; otherwise the local list
      // steps with a MANUAL reason and only the display changes.
      if (isPlaybackActive())
      {
        startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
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
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast text names the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
      switch (getRepeatMode())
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
        default:
          break;
      }
    }
  }

  // Callbacks and handlers

  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Both receiver fields are null between onStop and the next onStart, which is how onStart knows
   * to register them again.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  // Private members and methods

  protected LinearLayoutManager layoutManager;
  /**
   * Also read by CacheSyncTask through its activity field when it repaints.
   */
  protected RecyclerView recyclerView;

  /**
   * Replaced in onStart from PodcastPreferences before anything else reads it.
   */
  private PlayerType playbackType = PlayerType.STREAM;
  /**
   * The shared list shown by the adapter; it is replaced by manager broadcasts, and by the
   * service's own instance on connect when the two are the same list.
   */
  private Playlist playlist;

  /**
   * Both colors are reset by applyThemeColors; the shuffle and repeat icons show accentColor for
   * an active mode and dimColor otherwise.
   */
  private int accentColor = 0xdfffffff;
  private int dimColor = 0xdfffffff;

  private LocalBroadcastManager broadcastManager;
  /**
   * Set in onServiceConnected and kept after onStop unbinds; only onDestroy clears it, so null
   * checks elsewhere guard only the time before the first connection.
   */
  private AudioService playerService;
  /**
   * Set by cacheConnection; menu actions fall back to sending intents to AudioCacheService while
   * it is null.
   */
  private AudioCacheService cacheService;
  private CacheConnection cacheSession;

  private boolean serviceBound = false;
  private boolean cacheBound;
  private boolean bindPending = false;

  /**
   * -1 means no automatic start is pending.
   */
  private int autoPlayTrack = -1;

  /**
   * Redraws the seek bar, times, title and play/pause buttons. When this list is the service's, it
   * shows the service's duration and position and starts polling if playing; otherwise it resets
   * every control to its idle state.
   */
  private void refreshPlaybackUi()
  {
    // Looked up on every call because onStop sets the cached field to null.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (playerService != null && isPlaybackActive())
      {
        seekBar.setEnabled(true);
        if (playerService.hasTrack())
        {
          seekBar.setMax(playerService.getDuration());
          // The service title is taken only when no title view is cached, no status exists, or the
          // status still reads no_track, so an error message or restored status is not
          // overwritten.
          if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(playerService.getNowPlayingText());
          }

          int current = playerService.getCurrentPosition();
          String text = "0:00";
          // The service reports -1 for an unknown position, which shows as 0:00 with the bar at
          // zero.
          if (current != -1)
          {
            seekBar.setProgress(current);
            text = TimeFormatter.format(current);
          }
          else
          {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(text);

          current = playerService.getDuration();
          text = "0:00";
          if (current != -1)
          {
            text = TimeFormatter.format(current);
          }
          setTotalTimeText(text);

          if (playerService.isPlaying())
          {
            // Starts the one-second polling loop; progressUpdater keeps reposting itself only
            // while the service is still playing.
            seekBar.postDelayed(progressUpdater, progressPollInterval);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // Replaced on each refresh. Only drags by the user seek, since fromUser filters out the
        // progress updates this class makes itself.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser)
            {
              if (playerService != null)
              {
                if (isPlaybackActive())
                {
                  // Seeking reaches the service only while this list is active, but the time label
                  // follows the drag in either case.
                  playerService.seekTo(progress);
                }

                String text = TimeFormatter.format(progress);
                setCurrentTimeText(text);
              }
            }
          }
        });

        // playerService is non-null here because the outer branch checked it.
        updatePlayPauseButtons(playerService.isPlaying());
      }
      else
      {
        // Reset control states when this playlist is not playing
        seekBar.setEnabled(false);
        // The idle branch also stops blinking and repaints the rows, so no row or label keeps
        // showing a playing or paused state.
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
    }
  }

  /**
   * True only when both exist and the service's playlist isSameAs this one; buttons, the seek bar
   * and AudioServiceReceiver act on the service only in that case.
   */
  private boolean isPlaybackActive()
  {
    boolean isActive = false;
    if (playerService != null && playlist != null)
    {
      if (playlist.isSameAs(playerService.getPlaylist()))
      {
        isActive = true;
      }
    }
    return isActive;
  }

  /**
   * On connect, the cache service is switched to the shared cache file and this activity's own
   * cache file is loaded for merging.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder rawBinder)
    {
      ServiceBinder binder = (ServiceBinder)rawBinder;
      // Get a reference to the service
      cacheService = (AudioCacheService)binder.serviceReference.get();
      // cacheBound and cacheSession are reset on disconnect, but cacheService keeps its last
      // value.
      cacheBound = true;

      // Ensure service is using this activity's cache file
      cacheService.changeFile("audio_cache.dat");
      // Runs after changeFile, so the merge goes into audio_cache.dat, the file just selected.
      cacheService.loadForMerge("Audio294959_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheSession = null;
    }
  };

  /**
   * The main sync point with the player: it stores the service, redraws, and restarts the blinker
   * when this list is paused. If the service holds a non-empty list that isSameAs ours, that
   * instance is adopted so both sides share one current index; if the service holds none or an
   * empty one, it is given ours. A different non-empty list stays in the service. Pending
   * auto-play is then consumed and the mode icons are redrawn.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder rawBinder)
    {
      ServiceBinder binder = (ServiceBinder)rawBinder;
      // Get a reference to the service
      playerService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      // Drawn before the playlist reconciliation below, so the controls update even when no
      // playlist exists yet.
      refreshPlaybackUi();

      if (playerService != null)
      {
        if (isPlaybackActive())
        {
          // Blinking marks a paused track; the blinker was stopped in onStop and is restarted
          // here.
          if (playerService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinker != null)
            {
              blinker.start();
            }
          }
        }
      }

      if (playlist != null)
      {
        if (playerService != null)
        {
          Playlist oldPlaylist = playerService.getPlaylist();
          // A null or empty service list counts as no list, so ours replaces it in the else
          // branch.
          if (oldPlaylist != null && oldPlaylist.size() != 0)
          {
            // Update our playlist to match current service playlist
            if (playlist.isSameAs(oldPlaylist))
            {
              // Use old playlist
              playlist = oldPlaylist;
              // After adopting the service's list, the resume position is zeroed and auto-play
              // turned off before any explicit play below.
              playerService.resumePosition = 0;
              playerService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.setPlaylist(oldPlaylist);
              }
            }
          }
          else
          {
            // Set service playlist to our playlist
            playerService.setPlaylist(playlist);
            // Same reset as on the adopt branch.
            playerService.resumePosition = 0;
            playerService.setAutoPlay(false);
          }
          if (autoPlayTrack >= 0)
          {
            // Same rule as refreshPlaylistView: stopped, or paused on another list. autoPlayTrack
            // is then cleared whether or not it played.
            if (playerService.isStopped()
              || (playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist())))
            {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            startPlaybackPending = false;
          }
          else if (startPlaybackPending)
          {
            playTrack(0);
            startPlaybackPending = false;
          }
        }
      }
      // The icons are drawn from the persisted modes, not from the service's playlist.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the flag is cleared; playerService keeps the old reference.
      serviceBound = false;
    }
  };

  private TextView totalTimeView;
  private TextView currentTimeView;

  private ImageButton play;
  private ImageButton pause;

  private SeekBar seekBar;

  private final Handler handler = new Handler();
  /**
   * Poll period in milliseconds, so the time label updates once per second.
   */
  private final static int progressPollInterval = 1000;
  /**
   * Reads the position, updates the bar and label, and reposts itself while the service is
   * playing. The chain ends by itself when playback stops or when onStop sets seekBar to null.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (playerService != null)
      {
        if (seekBar != null)
        {
          int position = playerService.getCurrentPosition();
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

          if (playerService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, progressPollInterval);
          }
        }
      }
    }
  };

  /**
   * Looks up the label lazily and caches it; stopBlinking and the blinker act only once one of
   * these setters has found the view.
   */
  private void setCurrentTimeText(String timeString)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(timeString);
    }
  }

  private void setTotalTimeText(String timeString)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(timeString);
    }
  }

  private int toolbarColor;

  /**
   * A swatch of -1 means none was found, so the controls background is left as is; the text color
   * is applied in either case.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    LinearLayout controlsLayout = null;

    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null)
      {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);
  }

  /**
   * With textColor -1, the accent becomes the toolbar theme's primary color; any other value is
   * used as given. dimColor starts equal to the accent and becomes the theme's secondary color
   * when a theme exists. Transport controls, title and times get the accent, while shuffle and
   * repeat get the dim color until their update methods recolor them.
   */
  private void applyThemeColors(int textColor)
  {
    if (textColor == -1)
    {
      // Use the text color of the toolbar theme
      final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
        accentColor = textColor;
      }
    }
    else
    {
      accentColor = textColor;
    }
    // When the theme attribute is missing, both colors stay equal, so active and inactive mode
    // icons look the same.
    dimColor = accentColor;

    final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * The item whose info is being fetched: set before showDialog(dialogGettingTrackInfo) and
   * cleared on success, failure, cancel and destroy.
   */
  AudioItem pendingItem;

  /**
   * The running info task; the progress dialog's cancel and onDestroy stop it through this field.
   */
  TrackInfoTask infoTask;

  private View trackInfoView;

  /**
   * volatile makes a write from any thread visible to isNewHtml without locking.
   */
  volatile String lastBadHtml;

  /**
   * Shows fetched stream statistics in the info dialog. The task fields are cleared at once, and
   * the dialog work is posted to the handler, which was created with this activity on the main
   * thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
  {
    infoTask = null;
    pendingItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          // The title, the song title and each statistics line are separated by the platform line
          // separator.
          String newLineText = System.getProperty("line.separator");
          removeDialog(dialogGettingTrackInfo);

          // The check is by identity against the shared empty() instance, which is what the
          // no-fetch path in onPrepareDialog passes in.
          if (result != null && result != ShoutcastInfo.empty())
          {
            // Got Shoutcast statistics
            trackInfoTitle = item.title;
            if (result.getSongTitle().length() > 0)
            {
              // Two separators leave a blank line; for example item "Radio One" with song "Tune"
              // gives "Radio One", a blank line, then "Tune".
              trackInfoTitle += newLineText + newLineText + result.getSongTitle();
            }
            // Any non-zero status counts as online and 0 as offline.
            int statusTextId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String statusText = getString(statusTextId);
            trackInfoShoutcast = statusText +
              newLineText + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
              newLineText + getString(R.string.metadata_peak_listeners, result.peakListeners) +
              newLineText + getString(R.string.metadata_max_listeners, result.maxListeners) +
              newLineText + getString(R.string.metadata_bitrate, result.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are emptied so onPrepareDialog hides those sections for a
          // stream.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new item always opens with the description scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog triggers onPrepareDialog, which copies the fields just set into the views.
          showDialog(dialogTrackInfo);
          isNewHtml(item.uri);
        }
      });
    }
  }

  // Track info while info dialog is shown, for saving to instance state
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Saved in instance state; while true onPrepareDialog fills the view, and onCreate uses it to
   * force the zero-age reload.
   */
  boolean showingTrackInfo;

  private boolean retainingInstance;

  /**
   * Each flag gates one context-menu entry and the matching onContextItemSelected branch;
   * shareMenuEnabled gates the toolbar share action.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * -1 in both means no request in flight. The type is one of the request codes 1–3, which also
   * serves as the storage permission request code.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  /**
   * One listener serves both buttons and tells them apart by which; back or outside taps go to
   * onCancelListener instead.
   */
  private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener onCancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * First stage when the app cannot write system settings: the pending fields are stored and the
   * user is asked. OK opens the system screen for this package, and onActivityResult continues
   * from there; Cancel or back clear both fields.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
  {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = itemIndex;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: uri points the settings screen at this app's own entry.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_GRANT_MANAGE_WRITE_SETTINGS_PERMISSION);
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          default:
          {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };

    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
      onCancelListener);
  }

  /**
   * Second stage: writing the sound file needs external storage permission. Without it, the type
   * code doubles as the request code, through a rationale dialog or directly, so
   * onRequestPermissionsResult knows which sound to set. With it, the type is mapped to a
   * RingtoneManager type at once and the pending fields are cleared.
   */
  private void setRingtoneWithPermission(int ringtoneType, int itemIndex)
  {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                ActivityCompat.requestPermissions(Audio294959.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionDialog(getString(R.string.file_save_permission_request), listener,
          onCancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    }
    else
    {
      // Maps code 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code
      // sets nothing.
      switch (ringtoneType)
      {
        case REQUEST_SET_RINGTONE_PERMISSION:
        {
          setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
        {
          setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        case REQUEST_SET_ALARM_SOUND_PERMISSION:
        {
          setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        }

        default:
          break;
      }

      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as -1 for a row that has no position, are ignored.
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id carries the request code and the item id carries the row, which is how
   * onContextItemSelected recovers both. The entries appear only for a valid index; the track-info
   * entry needs an item, and the ringtone entry needs telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem sizingItem = playlist.getItem(position);
      if (sizingItem != null)
      {
        menu.setHeaderTitle(sizingItem.title);
        menu.add(REQUEST_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        // Show generic text when no item exists
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony())
      {
        menu.add(REQUEST_SET_RINGTONE_PERMISSION, position, 0,
          R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled)
      {
        menu.add(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, position, 0,
          R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled)
      {
        menu.add(REQUEST_SET_ALARM_SOUND_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled)
      {
        menu.add(REQUEST_SHARE_MENU, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    // Before API level 23 (M) the permission is granted at install time, so true is returned
    // without asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
    // device without a phone.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The item id is the row index set in onCreateContextMenu, and -1 goes straight to the
   * superclass. Inside the outer switch, break menuGroups skips the analytics calls and returns
   * true at the end, while a plain break inside the inner switch reaches the analytics calls
   * first. The track-info group is handled in the final else branch.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int requestCode = item.getItemId();
    if (requestCode != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != REQUEST_TRACK_INFO)
      {
        Intent intent = null;

        // The label lets the inner switch's cases leave the outer switch in one step.
        menuGroups:
        switch (groupId)
        {
          case REQUEST_SET_RINGTONE_PERMISSION:
          {
            if (ringtoneEnabled)
            {
              // With settings access the storage stage runs at once; otherwise the write-settings
              // request comes first and onActivityResult continues it. The same pattern repeats
              // for notification and alarm sounds.
              if (canWriteSettings())
              {
                // Set ringtone
                setRingtoneWithPermission(REQUEST_SET_RINGTONE_PERMISSION, requestCode);
                return true;
              }
              // Must request Write Settings permission
              requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, requestCode);
              return true;
            }
            break;
          }

          case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
          {
            if (notificationEnabled)
            {
              if (canWriteSettings())
              {
                // Set notification sound
                setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, requestCode);
                return true;
              }
              // Must request Write Settings permission
              requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, requestCode);
              return true;
            }
            break;
          }

          case REQUEST_SET_ALARM_SOUND_PERMISSION:
          {
            if (alarmEnabled)
            {
              if (canWriteSettings())
              {
                // Set alarm sound
                setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND_PERMISSION, requestCode);
                return true;
              }
              // Must request Write Settings permission
              requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_PERMISSION, requestCode);
              return true;
            }
            break;
          }

          case REQUEST_SHARE_MENU:
          {
            if (shareEnabled)
            {
              if (playlist != null)
              {
                AudioItem sizingItem = playlist.getItem(requestCode);
                if (sizingItem != null)
                {
                  // An item with nothing to describe falls back to "listening to" plus the station
                  // name.
                  String description = describeItem(sizingItem);
                  if (description.length() == 0)
                  {
                    description = getString(R.string.listening_to,
                      StationNames.getName(this, appNameResId));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, description);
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

              if (intent != null)
              {
                startActivity(intent);
                return true;
              }
            }
            break;
          }

          // Cache and playback groups share a nested switch so each can choose between break
          // menuGroups and a plain break.
          default:
          {
            switch (groupId)
            {
              case REQUEST_PLAY_TRACK:
              {
                if (playlist != null)
                {
                  AudioItem sizingItem = playlist.getItem(requestCode);
                  // Only items that can be downloaded and are not live streams are downloaded and
                  // then played.
                  if (sizingItem != null && sizingItem.isDownloadable() && !sizingItem.type.isLiveStream())
                  {
                    // Set play on download
                    int requestPlayId = IdGenerator.next();
                    // The intent carries the row, the playlist id, the manager prefix, an optional
                    // title and a PendingIntent that reloads the playlist file, so everything
                    // needed to start the track travels inside the intent.
                    Playlist pl = playlist;
                    String title = sizingItem.title;
                    Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this,
                      AudioService.class);
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", requestCode);
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
                    if (pl != null)
                    {
                      playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", pl.id);
                    }
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio294959_PlaylistManager.getPackagePrefix());
                    if (title != null && !title.isEmpty())
                    {
                      playIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);
                    }
                    Intent loadSrcIntent = Audio294959_PlaylistManager.createLoadIntent(this,
                      "Audio294959_playlist.json");
                    // Each PendingIntent gets its own IdGenerator request code. With flags 0, a
                    // matching PendingIntent that differs only in extras would otherwise be reused
                    // with its old extras.
                    playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.next(), loadSrcIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestPlayId, playIntent, 0);
                    // A null PendingIntent skips the download and shows the toast that the audio
                    // service could not start.
                    if (pendingIntent != null)
                    {
                      // A bound cache service downloads directly with this PendingIntent;
                      // otherwise a DOWNLOAD intent carries it with AUTOPLAY set to true.
                      if (cacheService != null)
                      {
                        cacheService.download(sizingItem.uri, false, true, pendingIntent);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", sizingItem.uri);
                      downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", pendingIntent);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                // Items that cannot be downloaded end up here and return true without analytics.
                break menuGroups;
              }

              case REQUEST_DOWNLOAD_TRACK:
              {
                if (playlist != null)
                {
                  AudioItem sizingItem = playlist.getItem(requestCode);
                  if (sizingItem != null && sizingItem.isDownloadable() && !sizingItem.type.isLiveStream())
                  {
                    // Queued for download without auto-play, through the bound service or an
                    // intent with AUTOPLAY set to false.
                    if (cacheService != null)
                    {
                      cacheService.queueDownload(sizingItem.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", sizingItem.uri);
                    downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break menuGroups;
              }

              case REQUEST_CANCEL_DOWNLOAD:
              {
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null)
                {
                  AudioItem sizingItem = playlist.getItem(requestCode);
                  if (sizingItem != null)
                  {
                    cacheService.cancelDownload(sizingItem.uri);
                    return true;
                  }
                }
                break menuGroups;
              }

              case REQUEST_PLAY_DOWNLOADED_TRACK:
              case REQUEST_PLAY_CACHED_TRACK:
              {
                // Downloaded and cached rows both play through the normal playTrack path.
                playTrack(requestCode);
                break;
              }

              case REQUEST_TOGGLE_PLAY_IN_PROGRESS:
              {
                // Pause and stop act only when this list is the service's and the row is its
                // current track.
                if (playerService != null && playlist != null
                  && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(requestCode))
                {
                  playerService.resumePosition = 0;
                  playerService.setAutoPlay(false);
                  intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                  startService(intent);
                  return true;
                }
                break menuGroups;
              }

              case REQUEST_STOP_PLAY_IN_PROGRESS:
              {
                if (playerService != null && playlist != null
                  && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(requestCode))
                {
                  playerService.resumePosition = 0;
                  playerService.setAutoPlay(false);
                  intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                  startService(intent);
                  return true;
                }
                break menuGroups;
              }

              case REQUEST_RESTART_PLAY_IN_PROGRESS:
              {
                // For the current track of the active list, playback seeks to 0 and its saved
                // progress is cleared; for any other row only the saved progress is cleared, and
                // only when the cache service is bound. Rows are repainted when anything changed.
                boolean needRepaint = false;
                if (playerService != null && playlist != null)
                {
                  if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(requestCode))
                  {
                    playerService.resumePosition = 0;
                    playerService.setAutoPlay(false);
                    playerService.seekTo(0);
                    if (cacheService != null)
                    {
                      cacheService.setProgress2(playlist.getUri(requestCode), 0);
                    }
                    needRepaint = true;
                  }
                  else if (cacheService != null)
                  {
                    // The saved progress for this row's uri is set back to 0, so the row repaints
                    // without any progress shown.
                    cacheService.setProgress2(playlist.getUri(requestCode), 0);
                    needRepaint = true;
                  }
                  if (needRepaint)
                  {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break menuGroups;
              }

              case REQUEST_DELETE_DOWNLOAD:
              {
                if (playlist != null)
                {
                  AudioItem cacheItem = playlist.getItem(requestCode);
                  if (cacheItem != null)
                  {
                    if (cacheService != null)
                    {
                      cacheService.deleteCached(cacheItem.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", cacheItem.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break menuGroups;
              }

              default:
              {
                // Groups this class does not know go to the superclass.
                return super.onContextItemSelected(item);
              }
            }

            // Reached only by plain breaks from the inner switch, meaning an action was started.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      }
      else if (playlist != null)
      {
        AudioItem sizingItem = playlist.getItem(requestCode);
        if (sizingItem != null)
        {
          sizingItem.type.isLiveStream();
          // Storing the item first lets onPrepareDialog, triggered by showDialog, start the right
          // fetch.
          pendingItem = sizingItem;
          showDialog(dialogGettingTrackInfo);
        }
      }
      // Every row action returns true, even when no item could be found.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A web link appends its
   * uri after a space, and a missing title falls back to the uri. The result is wrapped in the
   * listening_to format, or is empty when there is no description.
   */
  private String describeItem(AudioItem item)
  {
    String description = "";

    if (item != null)
    {
      if (item.title != null && item.title.length() > 0)
      {
        description = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parentheses appear only when at least one of artist, album or year exists; for
        // example title "Song" with album "B" only gives "Song (B)".
        if (hasArtist || hasAlbum || hasYear)
        {
          description += " (";
          if (hasArtist)
          {
            description += artist;
            if (hasAlbum)
            {
              description += ", " + album;
            }
            if (hasYear)
            {
              description += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            description += album;
            if (hasYear)
            {
              description += ", " + year;
            }
          }
          else if (hasYear)
          {
            description += year;
          }
          description += ")";
        }
        // Remote items get their uri appended after a space.
        if (item.isRemote())
        {
          if (description.length() > 0)
          {
            description += " ";
          }
          description += item.uri;
        }
      }
      else
      {
        // With no title, the bare uri is used, so a titled item always shows its title first.
        if (item.uri != null && item.uri.length() > 0)
        {
          description = item.uri;
        }
      }
    }

    // An empty description stays empty, so callers can detect it and fall back to the station
    // name.
    description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
    return description;
  }

  /**
   * Always returns "audio_event"; it reads no state and changes nothing.
   */
  private static String getEventName()
  {
    String eventName = "Audio".toLowerCase() + "_event";
    return eventName;
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream, and that ringtones go only to devices with
   * telephony. The item, the folder and the RingtoneManager type then go to SetRingtoneService.
   * Each failed check shows its own toast.
   */
  private void setRingtoneOrSound(int trackIndex, int ringtoneType)
  {
    String status = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(status))
    {
      // External storage is available
      if (playlist != null)
      {
        AudioItem item = null;
        // An invalid index leaves item null, which shows the could-not-get-item toast.
        if (playlist.isValidIndex(trackIndex))
        {
          item = playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // A live stream cannot be set as a ringtone or sound
            String ringtoneTypeText = getRingtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeText);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            // A ringtone can't be set on a device without telephony
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // The folder travels with the item because asset uris are relative to it, as in
            // onPrepareDialog.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
          }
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
    else
    {
      // External storage is not available
      String ringtoneTypeText = getRingtoneTypeName(ringtoneType);
      String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeText);
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other value; setRingtoneOrSound passes only those three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId = 0;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        resId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        resId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        resId = R.string.alarm_sound;
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    String text = getString(resId);
    return text;
  }

  private void playTrack(int position)
  {
    // Makes the chosen row current before starting playback, so the service and the adapter agree
    // on the current track.
    Playlist playlist = this.playlist;
    if (playlist != null)
    {
      // Ensure playlist has current track
      playlist.setCurrentIndex(position);
    }

    // Start playback
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item comes from the adapter at the same position; with no adapter or no item, nothing is
    // played.
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if (item != null)
    {
      if (playerService != null)
      {
        playerService.setPlaylist(playlist);
        playerService.resumePosition = 0;
        playerService.setAutoPlay(false);
        // The intent names the row explicitly, so playback does not depend on the service reading
        // the playlist's current index.
        Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
        intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", position);
        startService(intent);
        // A null trackTitle makes the next refreshPlaybackUi fetch the new now-playing text.
        trackTitle = null;
        if (!serviceBound)
        {
          bindPending = true;
          // If the service was not bound, the play intent is used to bind, and onServiceConnected
          // then redraws the controls.
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * When set, refreshPlaylistView or onServiceConnected starts row 0 once both a playlist and a
   * service exist.
   */
  private boolean startPlaybackPending;

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      // Enum.valueOf never returns null, so the fallback chain below runs only when the
      // preferences object is null; an unknown stored name would throw instead.
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (playerService != null)
      {
        shuffleMode = playerService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      // Same scheme as getShuffleMode, with OFF as the default name.
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (playerService != null)
      {
        repeatMode = playerService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private SharedPreferences getPrefs()
  {
    // A named file, unlike the per-activity getPreferences file used for the list position, so any
    // code opening the same name sees these modes.
    return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", MODE_PRIVATE);
  }

  private static boolean defaultFlag = true;

  /**
   * -1 means the display could not be read in onCreate.
   */
  private int rotation = -1;

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  // Start refresh action button animation
  private void startRefreshAnimation()
  {
    // Until the menu exists, only refreshAnimating is set, and onCreateOptionsMenu later calls
    // this again to expand the item and clear the flag.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    }
    else
    {
      refreshAnimating = true;
    }
  }

  // Stop refresh action button animation
  private void stopRefreshAnimation()
  {
    // Works with or without a menu item and always clears the flag, so a later menu rebuild does
    // not restart the animation.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  // Action bar item with refresh indicator
  private MenuItem refreshMenuItem;

  // True if refresh action button should be animating, false if not
  private boolean refreshAnimating;

  private void stopBlinking()
  {
    // The label is made visible again so a stop in the middle of a blink does not leave the time
    // hidden.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each tick sets visibility from blinkVisible and then flips it; starting from false, the first
   * tick hides the time and the second shows it.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private boolean blinkVisible = false;

  /**
   * ONE_TRACK shows the repeat-one icon in the accent color, ALL_TRACKS the plain repeat icon in
   * the accent color, and OFF the plain icon in the dim color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      int color = dimColor;
      switch (repeatMode)
      {
        case ONE_TRACK:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        }
        case ALL_TRACKS:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        }
        case OFF:
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        }
      }

      // This final filter decides the icon's color for every mode.
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton ImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (ImageButton != null)
    {
      int color = dimColor;
      // SHUFFLE changes only the color and keeps the current drawable; SEQUENTIAL also sets the
      // shuffle drawable and uses the dim color.
      switch (shuffleMode)
      {
        case SHUFFLE:
        {
          color = accentColor;
          break;
        }
        case SEQUENTIAL:
        default:
        {
          ImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          break;
        }
      }
      ImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Active means playing and this list being the service's; for example, a service playing
    // another playlist leaves the play button showing here. Exactly one of play and pause is
    // visible.
    boolean active = isPlaying;
    active = active && isPlaybackActive();
    // Control panel play icon is hidden while this playlist is playing

    if (play == null)
    {
      play = (ImageButton)findViewById(R.id.play);
    }
    if (play != null)
    {
      if (active)
      {
        play.setVisibility(View.GONE);
      }
      else
      {
        play.setVisibility(View.VISIBLE);
      }
    }

    // Control panel pause icon is shown only while this playlist is playing
    if (pause == null)
    {
      pause = (ImageButton)findViewById(R.id.pause);
    }
    if (pause != null)
    {
      if (active)
      {
        pause.setVisibility(View.VISIBLE);
      }
      else
      {
        pause.setVisibility(View.GONE);
      }
    }
  }

  private String statusText;
  private TextView trackTitle;

  private void setTrackTitle(String text)
  {
    // statusText is what onSaveInstanceState stores and what several handlers compare with the
    // no_track string.
    statusText = text;
    if (trackTitle == null)
    {
      trackTitle = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitle != null)
    {
      trackTitle.setText(text);
    }
  }

  /**
   * The share action always shows in the bar when enabled. The refresh item exists only for
   * expandable lists and is kept in refreshMenuItem for animation, resuming any animation that was
   * flagged before the menu existed. The three-argument superclass call finishes the menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled)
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

    if (needRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The false flag is passed as given to the superclass overload.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  private boolean needRefresh;

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Unhandled items and the shuffle items, which leave processed false, are also offered to the
    // superclass.
    boolean processed = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      }

      case R.id.refresh:
      {
        // The list position is saved before the expansion replaces the playlist.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        processed = true;
        break;
      }

      // The service's now-playing text is preferred whenever it has a track, even one from another
      // playlist, with the uri appended for remote items. Otherwise the current playlist item is
      // described, and finally the station name is used.
      case R.id.share:
      {
        String description = "";
        if (playerService != null && playerService.hasTrack())
        {
          String title = playerService.getNowPlayingText();
          // A title equal to the no_track string is not shared as a track name.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            description = getString(R.string.listening_to, title);
          }

          final AudioItem currentItem = playerService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (description.length() > 0)
            {
              description += " ";
            }
            description += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          description = describeItem(playlist.getCurrentItem());
        }

        if (description.length() == 0)
        {
          description = getString(R.string.listening_to,
            StationNames.getName(this, appNameResId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
        processed = true;
        break;
      }

      case R.id.stop:
      {
        if (playerService != null)
        {
          startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
        processed = true;
        break;
      }

      case R.id.repeat_mode_off:
      {
        // Repeat modes from the menu apply only when a playlist exists; with no playlist the item
        // falls through to the superclass.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      default:
        break;
    }

    if (!processed)
    {
      if (super.onOptionsItemSelected(item))
      {
        return true;
      }
    }

    return processed;
  }

  /**
   * Sets the mode on the service and the local list, redraws the icon, persists it under
   * REPEAT_MODE, and shows msg only when non-empty; the menu passes null, so no toast appears.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg)
  {
    if (playerService != null)
    {
      playerService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0)
    {
      showToast(msg);
    }
  }

  /**
   * Switching to SHUFFLE reshuffles the local list, and reshuffles the service's list only when
   * its order differs from ours. When the service holds the same instance, hasSameOrder is true,
   * so that list is not shuffled a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
  {
    Playlist servicePlaylist = null;
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    if (playerService != null)
    {
      servicePlaylist = playerService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
        {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Persisted under PLAYLIST_MODE, which getShuffleMode reads back on the next start.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0)
    {
      showToast(msg);
    }
  }

  /**
   * A single Toast is reused, so quick repeated taps replace its text instead of queueing new
   * toasts.
   */
  private Toast toast = null;

  private void showToast(String msg)
  {
    if (msg != null && msg.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Checks the submenu entries that match the modes read from preferences each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        int modeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeItem = subMenu.findItem(modeItemId);
        if (modeItem != null)
        {
          modeItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        int modeItemId = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case ALL_TRACKS:
          {
            modeItemId = R.id.repeat_mode_all;
            break;
          }
          case ONE_TRACK:
          {
            modeItemId = R.id.repeat_mode_single;
            break;
          }
          default:
            break;
        }
        MenuItem modeItem = subMenu.findItem(modeItemId);
        if (modeItem != null)
        {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * True when the resources say the list must be expanded by the manager; it controls saving in
   * onStop and refetching in onRestart.
   */
  private boolean playlistExpandable;

  // Hands the loaded playlist to the service, keeping the current track where possible
  private void syncServicePlaylist(Playlist loadedPlaylist)
  {
    // When the service's list is not equal to ours but isSameAs the loaded one, the service's
    // current item is found again in the loaded list, first by item and then by uri. For example,
    // if the playing item sat at index 3 and now sits at 5, the loaded list's current index
    // becomes 5. A service on a different list returns early and keeps its own list.
    if (playerService != null && loadedPlaylist != null)
    {
      Playlist oldPlaylist = playerService.getPlaylist();
      if (oldPlaylist != null)
      {
        Playlist.sync();
        if (!oldPlaylist.isEqualTo(playlist))
        {
          if (!oldPlaylist.isSameAs(loadedPlaylist))
          {
            return;
          }
          // The stored index is kept only while it still points at the item the service is
          // actually playing.
          int oldTrackIndex = oldPlaylist.getCurrentIndex();
          // Track positions may differ, so compare the items themselves
          if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), playerService.getCurrentItem()))
          {
            AudioItem playingItem = playerService.getCurrentItem();
            if (playingItem != null)
            {
              oldTrackIndex = loadedPlaylist.indexOf(playingItem);
              if (oldTrackIndex == -1)
              {
                oldTrackIndex = loadedPlaylist.indexOfUri(playingItem.uri);
              }
            }
            else
            {
              oldTrackIndex = -1;
            }
          }

          if (loadedPlaylist.isValidIndex(oldTrackIndex))
          {
            loadedPlaylist.setCurrentIndex(oldTrackIndex);
          }
        }
        // Copying the player state makes the loaded list report playing or paused the same way the
        // service does.
        loadedPlaylist.playerState = playerService.getState();
      }

      playerService.setPlaylist(loadedPlaylist);
      playerService.resumePosition = 0;
    }
  }

  private CacheSyncTask cacheSyncTask;

  /**
   * Background pass that reconciles cache entries for every row with the files on disk and with
   * the player's current track. The activity field must be set before execute. Each loop stops
   * early once the task is cancelled, as onStop does.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio294959 activity;

    @Override
    protected Boolean doInBackground(Void[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean cacheModified = false;

      if (currentPlaylist != null && activity.cacheService != null)
      {
        // A cache service is available
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        // With auto-download on, entries still QUEUED are queued again below.
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.playerService != null)
        {
          // A playerService is available
          boolean playlistIsPlaying = activity.playlist.isSameAs(activity.playerService.getPlaylist());
          // When this list is not playing, the current item is the empty placeholder; currentTrack
          // is then used only together with playlistIsPlaying.
          AudioItem currentItem = playlistIsPlaying ? activity.playerService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          cacheModified = false;
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
          {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item != null)
            {
              String fromUri = item.uri;
              boolean currentTrack = item.isSameAs(currentItem);
              if (activity.cacheService.isTracked(fromUri))
              {
                // Track has an entry in the cache
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                // A cached flag is kept only while caching is enabled and a non-empty file name
                // points to an existing file; otherwise the flag is cleared.
                if (cacheItem.cached)
                {
                  if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null ||
                    cacheItem.fileName.length() <= 0 ||
                    !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists())
                  {
                    // Caching is disabled or the cached file is missing
                    activity.cacheService.setItemFlag(fromUri, false);
                    cacheModified = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED entry becomes flagged as cached when its file exists and drops to
                  // NONE when it does not; either way the pass counts as a change.
                  if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null ||
                    cacheItem.fileName.length() <= 0 ||
                    !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()))
                  {
                    // Caching is disabled or the cached file is missing
                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                  }
                  else
                  {
                    activity.cacheService.setItemFlag(fromUri, true);
                  }
                  cacheModified = true;
                }
                CacheItem.CacheState displayState = cacheItem.state;
                // Re-queues only downloadable items that are not live streams.
                if (autoDownload && displayState == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.cacheService.queueDownload(item.uri);
                  }
                }
                else if (displayState == CacheItem.CacheState.PLAYING ||
                  displayState == CacheItem.CacheState.STREAMING)
                {
                  // A PLAYING or STREAMING entry that is not this list's current track is marked
                  // STOPPED.
                  if (!playlistIsPlaying || !currentTrack)
                  {
                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                    cacheModified = true;
                  }
                }
              }
              // The current track's entry then takes the live state: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (playlistIsPlaying && currentTrack)
              {
                // Playlist is playing and this item is the current track
                if (activity.playerService.isPlaying())
                {
                  if (activity.playerService.isStreaming())
                  {
                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                    cacheModified = true;
                  }
                  else
                  {
                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                    cacheModified = true;
                  }
                }
                else if (activity.playerService.isPaused())
                {
                  // Paused
                  activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                  cacheModified = true;
                }
              }
            }
          }
        }
        else
        {
          // PlayerService is not bound; cannot detect current track
          int trackCount = activity.playlist.size();
          // Without a player only the file checks run, because the current track cannot be known.
          cacheModified = false;
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
          {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item != null)
            {
              String fromUri = item.uri;
              if (activity.cacheService.isTracked(fromUri))
              {
                // Track has an entry in the cache
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                if (cacheItem.cached)
                {
                  if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null ||
                    cacheItem.fileName.length() <= 0 ||
                    !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()))
                  {
                    // Caching is disabled or the cached file is missing
                    activity.cacheService.setItemFlag(fromUri, false);
                    cacheModified = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null ||
                    cacheItem.fileName.length() <= 0 ||
                    !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()))
                  {
                    // Caching is disabled or the cached file is missing
                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                  }
                  else
                  {
                    activity.cacheService.setItemFlag(fromUri, true);
                  }
                  cacheModified = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        // Cache is unavailable
        AudioCacheService cacheService2 = activity.cacheService;
      }

      // onPostExecute repaints the rows only when this is true and the task was not cancelled.
      return new Boolean(cacheModified);
    }

    @Override
    protected void onPostExecute(Boolean cacheModified)
    {
      if (!isCancelled() && cacheModified.booleanValue() && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {}
  }

  /**
   * Intent extra key for the row to auto-play, read once in onCreate.
   */
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

  /**
   * Codes 1–3 serve as context-menu group ids, permission request codes and pendingPermissionType
   * values at once, so they must stay distinct from the other codes here.
   */
  private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSION = 2;
  private static final int REQUEST_SET_ALARM_SOUND_PERMISSION = 3;
  private static final int REQUEST_SHARE_MENU = 4;
  private static final int REQUEST_TRACK_INFO = 6;
  private static final int REQUEST_PLAY_TRACK = 11;
  private static final int REQUEST_DOWNLOAD_TRACK = 12;
  private static final int REQUEST_CANCEL_DOWNLOAD = 13;
  private static final int REQUEST_PLAY_DOWNLOADED_TRACK = 14;
  private static final int REQUEST_PLAY_CACHED_TRACK = 15;
  private static final int REQUEST_TOGGLE_PLAY_IN_PROGRESS = 16;
  private static final int REQUEST_STOP_PLAY_IN_PROGRESS = 17;
  private static final int REQUEST_RESTART_PLAY_IN_PROGRESS = 18;
  private static final int REQUEST_DELETE_DOWNLOAD = 19;

  /**
   * Ids passed to showDialog and removeDialog and handled in onCreateDialog and onPrepareDialog.
   */
  private static final int dialogTrackInfo = 2;
  private static final int dialogGettingTrackInfo = 3;

  /**
   * Request code for the write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_GRANT_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

  private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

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
   * Handles the manager's answers. LOADED adopts the list, restores the modes, syncs the service,
   * redraws, saves and restarts blinking if this list is paused. NOT_LOADED falls back to
   * expansion. EXPANDED adopts the list like LOADED without saving and stops the refresh
   * animation. An ERROR status of ERROR_EXPANDING also stops the animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.solnorel.kicau25.id.Audio294959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean playServicePlaylist = true;
        // Decided before the playlist field is replaced: false when there is no service, or when
        // it holds a different list; a service holding no list counts as true.
        if (playerService == null
          || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist))
        {
          playServicePlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio294959_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          // The loaded list replaces the field but takes its modes from preferences, so the user's
          // current choice wins over what was stored in the file.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The freshly loaded list is written back through the manager at once.
          savePlaylist();

          if (playServicePlaylist)
          {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
          }
          refreshPlaybackUi();

          // Restart blinking if this playlist is paused
          if (playerService != null && isPlaybackActive()
            && playerService.getState() == AudioService.PlaybackState.Paused)
          {
            // Blinking restarts because the replaced list may be the one the service is pausing.
            if (blinker != null)
            {
              blinker.start();
            }
          }
        }
        return;
      }

      if ("com.solnorel.kicau25.id.Audio294959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }

      if ("com.solnorel.kicau25.id.Audio294959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Update playlist with new expanded state
        boolean playServicePlaylist = true;
        // Same decision as in the LOADED branch, made before the field is replaced.
        if (playerService == null
          || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist))
        {
          playServicePlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio294959_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (playServicePlaylist)
          {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }

      // The condition reduces to an ERROR action; PLAYLIST_SAVED needs no handling here.
      if (!"com.solnorel.kicau25.id.Audio294959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.solnorel.kicau25.id.Audio294959.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status name the enum does not define.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
            {
              break;
            }
            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();
              break;
            }
            default:
            {
              break;
            }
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
   * Every broadcast is ignored unless this list is the service's. State changes drive the buttons,
   * blinker and bar and then repaint the rows; position changes move the bar; now-playing text
   * goes to the title; errors replace the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlaybackActive())
      {
        return;
      }

      if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
        intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // Preparing already shows the pause button and resets the position, so the controls
          // change before audio starts.
          case Preparing:
          {
            if (playerService != null)
            {
              setTrackTitle(playerService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          }

          case Stopped:
          {
            // The bar may have been dropped by onStop, so it is looked up again before being
            // reset.
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is blanked on stop unless it already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }

          case Playing:
          {
            // Playing redraws everything, which also starts the one-second polling.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }

          case Paused:
          {
            updatePlayPauseButtons(false);
            if (blinker != null)
            {
              blinker.start();
            }
            break;
          }

          default:
            break;
        }
        // Repaint playlist
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action))
      {
        // Track progress in seek bar
        if (seekBar != null)
        {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          String text = TimeFormatter.format(position);
          setCurrentTimeText(text);
        }
        return;
      }

      if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Title for currently playing/paused/stopped item
        String text = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
        // For example, while stopped with the status "Song X", new text is replaced by an empty
        // title; with the status still no_track the new text is shown. Missing or empty text
        // becomes no_track.
        if (text != null && text.length() != 0)
        {
          // Don't override status values like 'No Track'
          if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }

        setTrackTitle(text);
        return;
      }

      // The condition reduces to an ERROR action; TRACK_CHANGED needs no handling here.
      if (!"com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)
        && "com.solnorel.kicau25.id.broadcast.ERROR".equals(action))
      {
        String errorMsg = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
        if (errorMsg != null)
        {
          setTrackTitle(errorMsg);
        }
      }
    }
  }

  /**
   * Supplies audio_main, the layout whose view ids every lookup in this class expects.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio294959_activity_title);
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

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * The request code is the ringtone type code set by setRingtoneWithPermission, and
   * pendingTrackIndex carries the row. An empty grantResults, as when the request is interrupted,
   * counts as denied. Every path, including the superclass branch, clears both pending fields at
   * the end.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_SET_RINGTONE_PERMISSION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Set ringtone
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Set notification sound
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_SET_ALARM_SOUND_PERMISSION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Set alarm sound
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }
}
