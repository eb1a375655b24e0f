/*
 * Shows one screen's fixed audio playlist in a list and drives playback through a bound audio
 * service, with per-track menus for track info, sharing, downloads and setting the track as
 * ringtone, notification or alarm sound. onStart binds the service and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so service calls and broadcast
 * updates only happen between those two calls. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by the playlist manager service, whose broadcasts
 * replace the playlist field and resync it with the service. Shuffle and repeat modes persist in
 * shared preferences and are pushed to both the local and the service playlist. Track info is
 * looked up by background tasks started when the waiting dialog is prepared, and the result comes
 * back through showTrackInfo.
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
import com.solnorel.kicau25.id.Playlist.AdvanceReason;
import com.solnorel.kicau25.id.Playlist.ExpandMode;
import com.solnorel.kicau25.id.Playlist.RepeatMode;
import com.solnorel.kicau25.id.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio294991 extends AndromoActivity 
                                                  implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                  PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance of this screen; its isReachable check for the "material" style is
   * what isParentReachable answers.
   */
  private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();
  /**
   * Last text given to setTrackTitle, kept even when the title view is not found; it is saved in
   * instance state and compared with the no_track string to decide whether a new now-playing text
   * may overwrite it.
   */
  private String statusText;
  /**
   * Last toolbar swatch color, used as the background of the music controls bar.
   */
  private int toolbarColor;

  /**
   * -1 means no station index chosen yet; onCreate replaces it with the default index, and the
   * share actions use it to name the station when no track text is available.
   */
  int themeColorIndex = -1;

  /**
   * Vertical scroll offset of the track info description; captured in onSaveInstanceState and
   * reapplied with a posted scrollTo after the dialog is prepared, and reset to 0 for each new
   * lookup result.
   */
  int trackInfoScrollY;

  /**
   * Texts shown in the track info dialog; for artist, album, year, shoutcast and description a
   * null or empty value hides the heading, divider line and text of that section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The running lookup, if any; it is cancelled in onDestroy and when the waiting dialog is
   * cancelled, and cleared by showTrackInfo once a result arrives.
   */
  TrackInfoTask metadataTask;
  /**
   * A live stream whose URL equals this value is shown without a metadata lookup; it is saved and
   * restored under the "LastBad7Html" key.
   */
  volatile String lastFailedUrl;
  /**
   * Item whose info is being looked up; set before the waiting dialog is shown, because preparing
   * that dialog reads it to start the lookup. A non-null value in saved state makes onCreate treat
   * track info as still showing.
   */
  AudioItem pendingItem;
  /**
   * True while the track info dialog is up; cleared by its OK button or by cancelling it.
   */
  boolean showingTrackInfo;

  /**
   * Display rotation read in onCreate; stays -1 when no display is returned.
   */
  private int displayRotation = -1;

  /**
   * The list and its layout manager; the first fully visible position is saved as "listIndex" by
   * savePlaybackState and scrolled back to by refreshPlaylistAdapter.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The playlist shown in the list; replaced by the load and expand broadcasts, or by the
   * service's own instance when onServiceConnected finds both describe the same playlist.
   */
  private Playlist playlist;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set from the binder when the service connects and set to null in onDestroy; every use in this
   * class first checks it for null or goes through isPlayingCurrentPlaylist.
   */
  private AudioService audioService;
  /**
   * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
   * soon as bindService is called, so onStart does not bind a second time before the connection
   * arrives; onStop clears both.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested = false;
  /**
   * Set when cacheConnection connects; the download, delete and play-from-start menu actions fall
   * back to starting the cache service with an intent, or do nothing, while it is null.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private TextView titleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Records that the refresh spinner was asked for before the refresh menu item existed;
   * onCreateOptionsMenu starts the spinner when it finds this set, and it survives rotation
   * through instance state.
   */
  private boolean progressPending;
  /**
   * Whether the refresh menu item is kept; true only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Whether the track resources describe a playlist the manager service must load or expand, as
   * opposed to one built directly in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or adapter refresh plays track 0.
   */
  private boolean refreshPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;
  /**
   * Inflated once in onCreateDialog and filled with the current track info texts each time the
   * dialog is prepared.
   */
  private View trackInfoView;
  /**
   * A single Toast reused by showToast so each new message replaces the text of the previous one.
   */
  private Toast toast = null;
  /**
   * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism; the request code is
   * passed to startActivityForResult and checked in onActivityResult.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int WAITING_DIALOG_ID = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Null when the refresh action was removed from the menu or the menu has not been built yet; the
   * spinner methods check it before expanding or collapsing the action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * ARGB tints; applyThemeColors replaces both, using activeColor for the transport controls,
   * title and times and inactiveColor for the shuffle and repeat indicators when their mode is
   * off.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * Switches for the context menu entries; each is checked both when the menu is built and again
   * when an entry is chosen.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Current phase of the blinking time label; flipped on every tick of blinkTimer.
   */
  private boolean blinkVisible = false;
  
  private CacheConnection cacheServiceHandle;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheUpdateTask cacheTask;

  /**
   * Each receiver is registered in onStart only when its field is null and unregistered and nulled
   * in onStop, so at most one of each is registered at a time.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Local broadcasts only reach receivers in this process; obtained in onCreate because onStart
   * uses it to register the receivers.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Created with the looper of the thread constructing the activity, so runnables posted here run
   * on the UI thread; lookup results and failures are delivered through it.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; when 0 or more, that track is
   * played once both the service and the playlist are available, then it is reset to -1 so it
   * plays at most once.
   */
  private int autoPlayTrack = -1;
  /**
   * A pending ringtone request: the code is 1, 2 or 3 for ringtone, notification or alarm sound,
   * and the index is the track; -1 in both means none. They survive rotation and the trip to the
   * system settings screen.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Runs on each bind: adopts the service, reconciles its playlist with this screen's, and then
   * handles any pending auto-play or refresh request.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder localBinder)
    {
      // The binder carries a reference to the service object; get() may return null, which is why
      // the code below checks audioService again.
      audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
      
      serviceBound = true;
      
      // Updates the controls before the playlist reconciliation so the seek bar and buttons
      // reflect the service state as soon as it is known.
      refreshPlaybackUi();
      
      // onStop stops the blinker, so it is restarted here when the service comes back paused on
      // this playlist.
      if(audioService != null)
      {
        if(isPlayingCurrentPlaylist())
        {
          if(audioService.getState() == PlaybackState.Paused)
          {
            if(blinkTimer != null)
              blinkTimer.start();            
          }
        }
      }
      
      // Three cases: the service has no playlist and gets this one; it holds the same playlist and
      // this screen adopts the service's instance, so current index and shuffle order match; or it
      // holds a different playlist and neither is changed.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
        }
        else
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // From here on both sides share one Playlist object, so index changes made by the
            // service appear in the list without copying.
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        
        // An auto-play request is honoured only when the service is stopped or paused on another
        // playlist, so a track of this playlist that is already playing is not restarted. For
        // example, AutoPlayTrack 3 while the service is playing this playlist plays nothing, yet
        // the request is still cleared.
        if (autoPlayTrack >= 0)
        {
          if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
            playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending)
        {
          // A pending refresh starts playback from the first track.
          playTrackAt(0);
          refreshPending = false;
        }
      }

      // Mode icons are redrawn after the service is known because getShuffleMode and getRepeatMode
      // can fall back to the service's modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };
  
  /**
   * Connection for the download cache service; on connect it switches the service to the shared
   * cache file and then loads this screen's own cache file for merging.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder localBinder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();

      cacheServiceBound = true;
      cacheService.changeFile("audio_cache.dat");
      cacheService.loadForMerge("Audio294991_cache.dat");      
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // The handle is dropped together with the bound flag so nothing keeps using the disconnected
      // service through it.
      cacheServiceBound = false;
      cacheServiceHandle = null;
    }
  };

  // Toggles the current time label on and off while playback is paused.
  private Blinker blinkTimer = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      // Each tick applies the current phase and then flips it, so the label alternates visible and
      // invisible on successive ticks.
      if(currentTimeView != null)
      {
        if(blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * Polls the service position once a second; it reposts itself only while the service reports
   * playing, so the chain ends on its own after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      int newTime;
      
      // The service is null before the first connection and after onDestroy.
      if (audioService == null)
        return;
      
      if(seekBar != null)
      {
        newTime = audioService.getCurrentPosition();
        
        // -1 means the service has no position; the label then shows 0:00.
        if(newTime != -1)
        {
          seekBar.setProgress(newTime);          
          setCurrentTime(TimeFormatter.format(newTime));          
        }
        else
        {
          seekBar.setProgress(newTime);
          setCurrentTime("0:00");          
        }
        
        if(audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);        
      }
    }
  };
  
  /**
   * Background pass that reconciles the cache record of each playlist item with the files on disk
   * and, when the service holds this playlist, with the current playback state; the list is
   * redrawn afterwards only if a record changed. The activity field must be set before execute.
   */
  final class CacheUpdateTask extends AsyncTask<Object, Object, Object>
  {
    Audio294991 activity;
    
    @Override
    protected Object doInBackground(Object...args)
    {
      boolean modified;
      
      modified = false;
      
      // Without a playlist or a bound cache service there is nothing to reconcile and the result
      // is false.
      if(activity.playlist == null || activity.cacheService == null)
      {
        if(activity.playlist != null)
        {
          AudioCacheService serviceRef = activity.cacheService; 
        }        
      }
      else
      {        
        boolean keepCaching;
        boolean autoCaching;
        boolean isPlaying;
        int count;
        AudioItem playing;
        
        // The cache settings are read once per run, so a change during the pass only takes effect
        // on the next run.
        keepCaching = CacheSettings.isCacheEnabled();
        autoCaching = CacheSettings.isAutoDownloadEnabled();
        
        // With the audio service the pass also updates playing, streaming and paused states;
        // without it, only cached flags and downloaded states are checked against the files.
        if(activity.audioService != null)
        {
          // True when the service holds this same playlist, whether or not it is currently
          // playing.
          isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          
          // When the service holds another playlist, an empty placeholder is compared instead, so
          // no item counts as current.
          if(isPlaying)
            playing = activity.audioService.getCurrentItem(); 
          else
            playing = AudioItem.empty();
          
          count = activity.playlist.size();
          
          // The loop also ends early when the task is cancelled, as onStop does.
          for(int i = 0;i < count && !this.isCancelled();i++)
          {
            AudioItem aItem;
            boolean isCurrent;
            
            aItem = activity.playlist.getItem(i);
            
            if(aItem != null)
            {
              String foreignUrl;
              
              foreignUrl = aItem.uri;              
              isCurrent = aItem.isSameAs(playing);
              
              // Items the cache service does not track are skipped by the reconciliation but can
              // still receive a playback state below.
              if(activity.cacheService.isTracked(foreignUrl))
              {
                CacheItem cItem;
                
                cItem = activity.cacheService.getItem(foreignUrl);
                
                // A cached flag survives only while caching is enabled and the named file exists;
                // with caching disabled, fileExists stays false and every cached flag is cleared.
                if(cItem.cached)
                {
                  boolean fileExists;

                  fileExists = false;

                  if(keepCaching)
                  {
                    if(activity.cacheService != null)
                      fileExists = cItem.fileName != null && cItem.fileName.length() > 0
                                   && new File(activity.cacheService.getCachePath(cItem.fileName)).exists();                        
                  }

                  if(!fileExists)
                  {
                    activity.cacheService.setItemFlag(foreignUrl, false);
                    modified = true;
                  }                    
                }
                else
                {
                  // A record marked DOWNLOADED but not flagged is flagged when its file exists,
                  // otherwise its state is reset to NONE.
                  if(cItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean fileExists;

                    fileExists = false;

                    if(keepCaching)
                    {
                      if(activity.cacheService != null)
                        fileExists = cItem.fileName != null && cItem.fileName.length() > 0
                                     && new File(activity.cacheService.getCachePath(cItem.fileName)).exists();                        
                    }

                    if(fileExists)
                    {
                      activity.cacheService.setItemFlag(foreignUrl, true);
                      modified = true;
                    }
                    else
                    {
                      activity.cacheService.setItemState(foreignUrl, CacheItem.CacheState.NONE);
                      modified = true;
                    }                    
                  }                  
                }
                
                CacheItem.CacheState cItemState;
                
                // The state is read before the current item's state is rewritten below, so the
                // QUEUED and PLAYING checks see the state from before this pass.
                cItemState = cItem.state;
                
                // With auto-download enabled, a queued item is handed to the download queue again
                // if it is downloadable and not a live stream.
                if(autoCaching && cItemState == CacheItem.CacheState.QUEUED)
                {
                  if(aItem.isDownloadable())
                    if(!aItem.type.isLiveStream())                
                      activity.cacheService.queueDownload(aItem.uri);                        
                }
                else if(cItemState == CacheItem.CacheState.PLAYING
                        || cItemState == CacheItem.CacheState.STREAMING)
                {
                  // An item still marked PLAYING or STREAMING that is not the service's current
                  // item of this playlist is marked STOPPED.
                  if(!isPlaying || !isCurrent)
                  {
                    activity.cacheService.setItemState(foreignUrl, CacheItem.CacheState.STOPPED);                      
                    modified = true;
                  }
                }                
              }
              
              // The current item's state mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED when paused; a stopped service leaves the state as it is.
              if(isPlaying && isCurrent)
              {
                if(activity.audioService.isPlaying())
                {
                  if(activity.audioService.isStreaming())
                  {
                    activity.cacheService.setItemState(foreignUrl, CacheItem.CacheState.STREAMING);
                    modified = true;
                  }
                  else
                  {
                    activity.cacheService.setItemState(foreignUrl, CacheItem.CacheState.PLAYING);
                    modified = true;                    
                  }
                }
                else if(activity.audioService.isPaused())
                {
                  activity.cacheService.setItemState(foreignUrl, CacheItem.CacheState.PAUSED);
                  modified = true;                    
                }                
              }                            
            }            
          }
        }
        else
        {
          // Same file reconciliation as the first branch, without any playback state changes.
          count = activity.playlist.size();
          
          for(int i = 0;i < count && !this.isCancelled();i++)
          {
            AudioItem aItem;
           
            aItem = activity.playlist.getItem(i);

            if(aItem != null)
            {
              String foreignUrl;
              
              foreignUrl = aItem.uri;
              
              if(activity.cacheService.isTracked(foreignUrl))
              {
                CacheItem cItem;
                
                cItem = activity.cacheService.getItem(foreignUrl);
                
                if(cItem.cached)
                {
                  boolean fileExists;

                  fileExists = false;

                  if(keepCaching)
                  {
                    if(activity.cacheService != null)
                      fileExists = cItem.fileName != null && cItem.fileName.length() > 0
                                   && new File(activity.cacheService.getCachePath(cItem.fileName)).exists();                        
                  }

                  if(!fileExists)
                  {
                    activity.cacheService.setItemFlag(foreignUrl, false);
                    modified = true;
                  }                    
                }
                else
                {
                  if(cItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean fileExists;

                    fileExists = false;

                    if(keepCaching)
                    {
                      if(activity.cacheService != null)
                        fileExists = cItem.fileName != null && cItem.fileName.length() > 0
                                     && new File(activity.cacheService.getCachePath(cItem.fileName)).exists();                        
                    }

                    if(fileExists)
                    {
                      activity.cacheService.setItemFlag(foreignUrl, true);
                      modified = true;
                    }
                    else
                    {
                      activity.cacheService.setItemState(foreignUrl, CacheItem.CacheState.NONE);
                      modified = true;
                    }                    
                  }                  
                }                
              }              
            }
          }          
        }
      }
      
      // The flag is boxed because the task's result type is Object.
      return new Boolean(modified);
    }
    
    @Override
    protected void onPostExecute(Object result)
    {
      Boolean modified = (Boolean)result;
      
      // A cancelled task does not touch the list, and an unchanged cache causes no redraw.
      if(!this.isCancelled())
      {
        if(modified)
        {
          if(activity.recyclerView != null)
          {
            RecyclerView.Adapter adapter;            
            
            adapter = activity.recyclerView.getAdapter();
            
            if(adapter != null)
            {
              adapter.notifyDataSetChanged();            
            }            
          }          
        }
      }
    }
    
    @Override
    protected void onCancelled()
    {
    }
  }
  
  /**
   * The base class does not apply its own window coloring for this screen.
   */
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio294991_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Lowercases the type name and appends "_event", giving "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Class names from the activity_000_classes array, returned to the base class.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
        return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared helper, asking about the "material" style.
   */
  @Override
  protected boolean isParentReachable()
  {
    return Audio294991.themeHelper.isReachable(this, "material");
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);    
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  /**
   * Builds the controls, restores state saved by onSaveInstanceState, and then either builds the
   * playlist directly, asks the playlist manager for it, or waits for a manager job already
   * running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    String playlistPath;

    super.onCreate(savedInstanceState);
          
    // Obtained before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio294991_activity_title);

    // The music controls are inflated into their stub; with NO_ID as the inflated id the inflated
    // view keeps the id from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);

      View newView = stub.inflate();

      if (newView == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // This activity is the click listener of all six control buttons; onClick dispatches on the
    // view id. Buttons not present in the layout are skipped.
    if(playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if(playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if(pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if(pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if(prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if(nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton button1 = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(button1 != null)
    {
      button1.setOnClickListener(this);
    }

    ImageButton button2 = (ImageButton) findViewById(R.id.indicator_repeat);
    if(button2 != null)
    {
      button2.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Path given to the expander when the playlist is built from resources; requestPlaylistExpand
    // uses the same value.
    playlistPath = "Audio294991/playlist_718718_671848_294991";

    // Only the first onCreate chooses the default station index.
    if (themeColorIndex == -1)
    {
      themeColorIndex = StationNames.getDefaultIndex(this);
    }

    boolean showingTrackInfoAtStart = false;

    // The keys read here match those written in onSaveInstanceState.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfoAtStart = showingTrackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      
      // A lookup that was still running when the state was saved counts as showing track info,
      // which later forces a max age of 0 for the playlist load.
      if(pendingItem != null)
        showingTrackInfoAtStart = true;
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");      
      
      if(statusText != null)
        setTrackTitle(statusText);
      
      // Restores the spinner request, the refresh action flag, expandability and any pending
      // ringtone request, with -1 meaning no pending request.
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
    }

    Intent bootIntent;

    bootIntent = getIntent();

    // The auto-play extra is read only on a fresh start, so a rotation does not play the track
    // again.
    if(bootIntent != null && savedInstanceState == null)
    {
      autoPlayTrack = bootIntent.getIntExtra("AutoPlayTrack", -1);
      bootIntent.getBooleanExtra("fromNotification", false);
    }
    
    // A refresh request never survives recreation.
    refreshPending = false;

    // When the manager is idle the playlist is requested now; when it is loading or expanding, the
    // result arrives later through PlaylistManagerReceiver.
    if(!Audio294991_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio294991_track_types, R.array.Audio294991_track_files);
      
      if (playlistExpandable)
      {      
        // 86,400,000 ms is 24 hours; the value is passed to the manager as the maximum age of the
        // saved playlist.
        long maxAgeMsecs = 86400000L;

        needRefreshAction = true;

        // While track info is showing or being looked up, a max age of 0 is passed instead.
        if (showingTrackInfo || showingTrackInfoAtStart)
          maxAgeMsecs = 0;

        loadPlaylistWithMaxAge(maxAgeMsecs);
      }
      else
      {
        // Not expandable: the playlist is built at once from the four resource arrays, with the
        // saved shuffle and repeat modes, and shown in the list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = playlistPath;

        Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio294991_track_files,
            R.array.Audio294991_track_titles, R.array.Audio294991_track_descriptions,
            R.array.Audio294991_track_types);
        tracksExpander.expandMode = ExpandMode.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = getRepeatMode();
        // Records which screen owns the playlist.
        tracksExpander.ownerClassName = getClass().getName();

        playlist = tracksExpander.build();

        refreshPlaylistAdapter();      
      }
    }
    else
    {
      // On a fresh start the manager's job is already running, so expandability is worked out here
      // because no saved state can supply it.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio294991_track_types, R.array.Audio294991_track_files);
        needRefreshAction = playlistExpandable;
      }

      // The spinner is resumed only for an expansion; a plain load shows none.
      if (Audio294991_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    // This makes the volume rocker up and down keys control the music stream only.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout;

    adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    // The rotation is read once, at creation.
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Chooses the active and inactive tints and applies them: active to play, pause, previous, next,
   * the title and both time labels; inactive to the shuffle and repeat indicators.
   */
  private void applyThemeColors(int newColor)
  {
    ImageView buttonImage;

    // -1 means use the toolbar theme's primary color; when the theme attribute is missing,
    // activeColor keeps its previous value. As an int, -1 is also opaque white 0xFFFFFFFF, so that
    // color passed in takes the theme path too.
    if (newColor == -1)
    {
      int themeAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeAttrId != 0)
      {
        newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttrId));

        activeColor = newColor;
      }
    }
    else
    {
      activeColor = newColor;
    }

    // The inactive tint is derived from the active one through the toolbar theme, and equals it
    // when the theme attribute is missing.
    inactiveColor = activeColor;
    int themeAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeAttrId != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttrId), activeColor);
    }

    buttonImage = (ImageView) findViewById(R.id.play);

    if (buttonImage != null)
    {
      buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    buttonImage = (ImageView) findViewById(R.id.pause);

    if (buttonImage != null)
    {
      buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);

    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    textView = (TextView) findViewById(R.id.time_current);

    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    buttonImage = (ImageView) findViewById(R.id.prev);

    if (buttonImage != null)
    {
      buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    buttonImage = (ImageView) findViewById(R.id.next);

    if (buttonImage != null)
    {
      buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);

    if (buttonImage != null)
    {
      buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    buttonImage = (ImageView) findViewById(R.id.indicator_repeat);

    if (buttonImage != null)
    {
      buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);

    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Inflates the options menu, then keeps or removes the share and refresh entries according to
   * the screen's flags.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share entry is forced onto the toolbar with its own icon, or removed entirely.
    if (shareMenuVisible)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);

      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // Keeps a handle to the refresh entry so the spinner can be shown on it; a spinner requested
    // before the menu existed is started now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout adLayout;

    adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  /**
   * Cancels the track info lookup so its callback has nothing to report to, and drops the pending
   * item and the service reference.
   */
  @Override
  protected void onDestroy() 
  {
    if(metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    
    pendingItem = null;
    
    audioService = null;
    
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the options menu; entries left unhandled are passed to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    boolean handled = false;

    switch(item.getItemId())
    {      
      // The list position and playback state are saved before the manager is asked to rebuild the
      // playlist.
      case R.id.refresh:
        savePlaybackState();
        requestPlaylistExpand();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;

        break;
      
      case R.id.share:
        String nowPlaying = "";

        // The share text prefers the service's now-playing text, wrapped in listening_to, with the
        // URL of a remote current item appended after a space.
        if ((audioService != null) && audioService.hasTrack())
        {
          nowPlaying = audioService.getNowPlayingText();

          // A null, empty or no_track text yields no words, so only the URL, if any, is shared.
          if ((nowPlaying == null) || (nowPlaying.length() <= 0) || nowPlaying.equals(getString(R.string.no_track)))
          {
            nowPlaying = "";
          }
          else
          {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem item1 = audioService.getCurrentItem();

          if ((item1 != null) && item1.isRemote())
          {
            if (nowPlaying.length() > 0)
            {
              nowPlaying += " ";
            }

            nowPlaying += item1.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          // Without a track in the service, the playlist's current item is described instead.
          nowPlaying = getNowPlayingText(playlist.getCurrentItem());
        }

        // The last fallback names the station, so the shared text is never empty.
        if (nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeColorIndex));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        startActivity(sendIntent);

        handled = true;

        break;
        
      // Stop is sent as an intent to the service rather than as a direct call.
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

        handled = true;

        break;

      // This entry always shows the no_current_track message.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;

        break;

      // handled stays false for both shuffle entries, so the base class receives them too.
      case R.id.shuffle_mode_on:
        setPlaylistMode(ShuffleMode.SHUFFLE, null);

        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(ShuffleMode.SEQUENTIAL, null);

        break;

      // The repeat entries change the mode only when a playlist exists.
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);

          handled = true;
        }

        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);

          handled = true;
        }

        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);

          handled = true;
        }

        break;
    }

    if (!handled)
    {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  /**
   * Saves the list position and playback state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() 
  {
    super.onPause();
    
    savePlaybackState();
    
    retainingConfig = false;
  }

  /**
   * Fills the track info dialog from the stored texts, or starts a lookup for the waiting dialog;
   * it runs on each showDialog call, not only on creation.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch(id)
    {
      case TRACK_INFO_DIALOG_ID:

        // The dialog is only filled while showingTrackInfo is set; otherwise it keeps its previous
        // contents.
        if (showingTrackInfo)
        {
          if (trackInfoView != null)
          {
            TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTextView != null)
            {
              // An empty title is replaced by the track_has_no_title text, so the title section is
              // never hidden.
              String text = trackInfoTitle;
              if ((text == null) || (text.length() <= 0))
                text = getString(R.string.track_has_no_title);
              trackInfoTextView.setText(text);
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
              if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
              if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
              if (trackInfoTextView != null)
              {
                trackInfoTextView.setText(trackInfoArtist);
                trackInfoTextView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (headingView != null)
                headingView.setVisibility(View.GONE);
              if (lineView != null)
                lineView.setVisibility(View.GONE);
              if (trackInfoTextView != null)
                trackInfoTextView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
              if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
              if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
              if (trackInfoTextView != null)
              {
                trackInfoTextView.setText(trackInfoAlbum);
                trackInfoTextView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (headingView != null)
                headingView.setVisibility(View.GONE);
              if (lineView != null)
                lineView.setVisibility(View.GONE);
              if (trackInfoTextView != null)
                trackInfoTextView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
              if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
              if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
              if (trackInfoTextView != null)
              {
                trackInfoTextView.setText(trackInfoYear);
                trackInfoTextView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (headingView != null)
                headingView.setVisibility(View.GONE);
              if (lineView != null)
                lineView.setVisibility(View.GONE);
              if (trackInfoTextView != null)
                trackInfoTextView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
              if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
              if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
              if (trackInfoTextView != null)
              {
                trackInfoTextView.setText(trackInfoShoutcast);
                trackInfoTextView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (headingView != null)
                headingView.setVisibility(View.GONE);
              if (lineView != null)
                lineView.setVisibility(View.GONE);
              if (trackInfoTextView != null)
                trackInfoTextView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
              if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
              if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
              if (trackInfoTextView != null)
              {
                trackInfoTextView.setText(trackInfoDescription);
                trackInfoTextView.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the dialog has laid out the description;
                // scrolling earlier would have no content height to scroll within.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
              if (headingView != null)
                headingView.setVisibility(View.GONE);
              if (lineView != null)
                lineView.setVisibility(View.GONE);
              if (trackInfoTextView != null)
                trackInfoTextView.setVisibility(View.GONE);
            }
          }
        }

        break;
        
      // The lookup starts each time the waiting dialog is prepared, for the item stored in
      // pendingItem. With no pending item, the dialog is removed again through the handler and
      // the failure shown.
      case WAITING_DIALOG_ID:
        AudioItem thisItem = pendingItem;
        String fileName;
        
        if(thisItem != null)
        {
          // Live streams get a metadata fetch for their URL unless it matches lastFailedUrl, in
          // which case track info opens with empty stream info.
          if(thisItem.type.isLiveStream())
          {
            fileName = thisItem.uri;            
            
            if(isNewUrl(fileName))
            {
              MetadataFetchTask.ItemCallback callback;
              MetadataFetchTask fetchTask;
              
              pendingItem = thisItem;
              
              callback = new Audio294991ShoutcastInfoListener(this, thisItem);
              
              fetchTask = new MetadataFetchTask(callback);
              metadataTask = fetchTask;

              fetchTask.execute(new String[] { fileName });
            }
            else
            {
              showTrackInfo(thisItem, ShoutcastInfo.empty());
            }
          }
          else
          {
            TrackInfoListener callback;
            
            pendingItem = thisItem;
            
            callback = new Audio294991TrackInfoReceivedListener(this, thisItem);
            
            // Bundled assets are read through a file descriptor; other items are read by URL in
            // the branch below.
            if(thisItem.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              metadataTask = assetTask;              
              
              try
              {
                AssetFileDescriptor assetFile;
                String distFolder;
                String assetName;
                
                assetName = thisItem.uri;                
                
                // The asset path is prefixed with the playlist folder when one is set; for example
                // folder "f" and item "a.mp3" open "f/a.mp3".
                distFolder = this.playlist != null ? this.playlist.folder : null;
                
                if(distFolder != null && !"".equals(distFolder))
                {
                  assetName = distFolder + "/" + assetName;
                }
                
                assetFile = this.getAssets().openFd(assetName);              

                assetTask.execute(new AssetFileDescriptor[] { assetFile });
              }
              catch(IOException e)
              {
                // On failure the request is dropped and the info dialog shows only the item's own
                // title and description.
                e.printStackTrace();
                
                metadataTask = null;
                pendingItem = null;
                
                if(uiHandler != null)
                  uiHandler.post(new Audio294991TrackInfoFailedRunnable(this, thisItem));
                
                return;
              }
            }
            else
            {
              // Items that are neither live streams nor assets are read by a stream task using
              // their URI.
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              metadataTask = streamTask;
              
              fileName = thisItem.uri;

              streamTask.execute(new String[] { fileName });              
            }            
          }          
        }
        else
        {
          if(uiHandler != null)
            uiHandler.post(new Audio294991TrackInfoMissingRunnable(this));
        }

        break;

      default:
        break;
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the current modes before the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem repeatModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (repeatModeMenuItem != null)
    {
      SubMenu subMenu = repeatModeMenuItem.getSubMenu();
      if (subMenu != null)
      {
        ShuffleMode shuffleMode = getShuffleMode();
        // The initial values are the defaults used when the mode matches no case.
        int subMenuItem = R.id.shuffle_mode_on;

        switch (shuffleMode)
        {
          case SEQUENTIAL:
            subMenuItem = R.id.shuffle_mode_off;
            break;
          case SHUFFLE:
            subMenuItem = R.id.shuffle_mode_on;
            break;
        }

        MenuItem subMenuItem1 = subMenu.findItem(subMenuItem);
        if (subMenuItem1 != null)
          subMenuItem1.setChecked(true);
      }
    }

    repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null)
    {
      SubMenu subMenu = repeatModeMenuItem.getSubMenu();
      if (subMenu != null)
      {
        RepeatMode myRepeatMode = getRepeatMode();
        int subMenuItem = R.id.repeat_mode_off;

        switch (myRepeatMode)
        {
          case OFF:
            subMenuItem = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            subMenuItem = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            subMenuItem = R.id.repeat_mode_single;
            break;
        }

        MenuItem subMenuItem1 = subMenu.findItem(subMenuItem);
        if (subMenuItem1 != null)
          subMenuItem1.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * On return from the background, an expandable playlist is re-expanded if the manager last
   * expanded it, or reloaded with a 24-hour max age if it was saved; other statuses start nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.reset();

      PlaylistStatus playlistStatus;

      playlistStatus = Audio294991_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        requestPlaylistExpand();
      }
      else if(playlistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylistWithMaxAge(86400000L);        
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Only records that a configuration change is in progress; the base class supplies the retained
   * object.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back, including the pending lookup item and the pending
   * ringtone request.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    
    if(pendingItem != null)
      bundle.putParcelable("GettingTrackInfo", pendingItem);    
    
    bundle.putString("LastBad7Html", lastFailedUrl);
    
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // The scroll offset is captured from the live view only while the dialog is showing; otherwise
    // the key is absent and onCreate falls back to 0.
    if(showingTrackInfo && trackInfoView != null)
    {
      View view = trackInfoView.findViewById(R.id.scrollview);
      
      if(view != null)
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
    bundle.putBoolean("StartProgressWhenActionReady", progressPending);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
    bundle.putInt("PendingRequestType", pendingRequestCode);
    bundle.putInt("PendingTrackIndex", pendingTrackIndex);
  }

  /**
   * Binds the audio service at most once, registers the three receivers, and updates the controls;
   * the update runs again when the service connects.
   */
  @Override
  protected void onStart()
  {
   super.onStart();

   playerType = PodcastPreferences.getPlayerType(this);
    
  if (!serviceBound)
  {
     if(!serviceBindRequested)
     {
       serviceBindRequested = true;
       
       // The bind intent names the service's start action and player type 0; BIND_AUTO_CREATE
       // creates the service if it is not running.
       Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START", null,
            Audio294991.this, AudioService.class);
       
       intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);          
       
       bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
     }
  }  
    
    // Playback state, now-playing text, position, track and error broadcasts from the audio
    // service go to AudioServiceReceiver.
    if(audioReceiver == null)
    {
      IntentFilter iFilter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");

      iFilter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");

      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioReceiver = new AudioServiceReceiver();
      
      if(audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, iFilter);
    }
    
    // Results of setting a ringtone go to SetRingtoneReceiver.
    if(ringtoneReceiver == null)
    {
      IntentFilter iFilter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");

      iFilter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");

      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      ringtoneReceiver = new SetRingtoneReceiver();
      
      if(ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
    }
    
    // Load, expand, save and error broadcasts from this screen's playlist manager go to
    // PlaylistManagerReceiver.
    if(playlistReceiver == null)
    {
      IntentFilter iFilter = new IntentFilter("com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_LOADED");

      iFilter.addAction("com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.ERROR");

      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistReceiver = new PlaylistManagerReceiver();
      
      if(playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, iFilter);
    }
    
    // Before the service connects, this shows the idle no_track state.
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then releases
   * the cache task, the service binding and the receivers.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio294991_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    
    if(cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    // Unbinding also covers a bind still in progress, so a later onStart binds afresh.
    if(serviceBound || serviceBindRequested)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    
    if(audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      
      audioReceiver = null;     
    }
    
    if(ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);

      ringtoneReceiver = null;     
    }

    if(playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);

      playlistReceiver = null;     
    }
    
    // The blinker is started again when the service reconnects in a paused state.
    if(blinkTimer != null)
      blinkTimer.stop();
    
    // The title view and seek bar are looked up again on next use.
    titleView = null;

    seekBar = null;
    
    stopRefreshAnimation();
  }

  /**
   * Uses the toolbar swatch as the controls background when one is given, then retints the
   * controls with the action bar color.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int actionBarColor)
  {
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);      
      
      if(musicControls != null)
      {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    
    applyThemeColors(actionBarColor);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Return from the write-settings screen: with permission now granted the pending ringtone
   * request continues with the storage permission step; without it the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
        {
          requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1, 2 and 3 map to ringtone, notification and alarm sound, matching the codes
   * passed by requestRingtonePermission. The pending request is cleared afterwards in every case,
   * granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
   * Dispatches the control bar buttons; all playback commands go to the service as intents.
   */
  @Override
  public void onClick(View view)
  {
    int viewId;
    
    if(view == null)
      return;
    
    viewId = view.getId();
    
    if(viewId == R.id.play)
    {
      if(audioService != null)
      {
        Intent intent;
        
        // Pressing play hands this playlist to the service and plays the playlist's current index,
        // or index 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        
        intent = new Intent(audioService.getPlayAction(), null, 
            Audio294991.this, audioService.getClass());
        
        intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
        
        this.startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }      
    }
    else if(viewId == R.id.pause)
    {      
      if(audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null,
                     Audio294991.this, audioService.getClass()));
      }
    }
    else if(viewId == R.id.stop)
    {
      if(audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null,
                     Audio294991.this, audioService.getClass()));
      }
    }
    else if(viewId == R.id.prev)
    {
      // While the service plays this playlist, previous and next go to the service; otherwise only
      // the list's current index moves and the list is redrawn, without starting playback.
      if(this.isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null,
                     Audio294991.this, audioService.getClass()));
      }
      else if(playlist != null)
      {
        playlist.previous();
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }        
      }
      else
      {
        Toast.makeText(Audio294991.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if(viewId == R.id.next)
    {
      if(isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null,
                     Audio294991.this, audioService.getClass()));
      }
      else if(playlist != null)
      {
        playlist.next(AdvanceReason.MANUAL);
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(Audio294991.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if(viewId == R.id.indicator_shuffle)
    {
      ShuffleMode mode;
      
      mode = getShuffleMode();

      // Shuffle toggles between SEQUENTIAL and SHUFFLE.
      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        mode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));        
      }
    }
    else if(viewId == R.id.indicator_repeat)
    {
      RepeatMode mode;
      
      mode = getRepeatMode();

      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each
      // step.
      switch (mode)
      {
        case OFF:
          mode =  RepeatMode.ONE_TRACK;
          setRepeatMode(mode, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          mode =  RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          mode = RepeatMode.OFF;
          setRepeatMode(mode, getString(R.string.repeat_is_off));
          break;
      }
    }    
  }
  
  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if (message == null)
      return;
    if (message.length() <= 0)
      return;
    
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
  
  /**
   * Asks the playlist manager to expand the playlist from the resource arrays and save it
   * afterwards; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void requestPlaylistExpand()
  {
    String distFolder;
    Intent intent;
    Playlist.PlaylistExpander expander;
    
    distFolder = "Audio294991/playlist_718718_671848_294991";
    intent = new Intent("com.solnorel.kicau25.id.Audio294991.PlaylistManager.action.EXPAND", null, 
                        this.getApplicationContext(), Audio294991_PlaylistManager.class);

    expander = new Playlist.PlaylistExpander(this);
    expander.path = distFolder;
    expander.expandMode = ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    // The manager receives an expander-built playlist carrying the folder, the modes and the owner
    // class name through its static setter before the intent is sent.
    Audio294991_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio294991_track_files);

    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio294991_track_titles);

    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio294991_track_descriptions);

    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio294991_track_types);

    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
                    "Audio294991_playlist.json");

    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    this.startService(intent);
    
    // The spinner stops when the expanded or expansion-error broadcast arrives.
    startRefreshAnimation();
  }
  
  /**
   * Asks the manager to load the saved playlist file if it is not older than the given age;
   * success arrives as PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes the receiver request an
   * expansion.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMsecs)
  {
    Intent intent;
    
    intent = new Intent("com.solnorel.kicau25.id.Audio294991.PlaylistManager.action.LOAD", null, 
                        Audio294991.this, Audio294991_PlaylistManager.class);
    
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
        "Audio294991_playlist.json");
    
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMsecs);

    startService(intent);    
  }
  
  /**
   * The playlist is handed to the manager through its static setter before the save intent is
   * sent, since the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent;
    
    intent = new Intent("com.solnorel.kicau25.id.Audio294991.PlaylistManager.action.SAVE", null, 
                        Audio294991.this, Audio294991_PlaylistManager.class);    
    
    intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME",
        "Audio294991_playlist.json");
    
    Audio294991_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(intent);
  }
  
  /**
   * Stores the first fully visible list row and the playlist's player state and current index in
   * this activity's own preferences, a different file from the one used by getPrefs.
   */
  private void savePlaybackState()
  {
    int itemIndex;
    
    if(layoutManager == null)
      return;
    
    // -1 means no row is fully visible, and it is saved as 0.
    itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    
    if(itemIndex == -1)
      itemIndex = 0;
    
    SharedPreferences prefs;
    
    prefs = this.getPreferences(0);
    
    if(prefs != null)
    {
      SharedPreferences.Editor prefEditor;
      
      prefEditor = prefs.edit();
      
      if(prefEditor != null)
      {
        prefEditor.putInt("listIndex", itemIndex);
        
        if(playlist != null)
        {
          prefEditor.putString("playerState", playlist.playerState.name());
          prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        
        prefEditor.commit();
      }
    }
  }
  
  /**
   * Creates the list adapter or gives the existing one the current playlist, scrolls back to the
   * saved row, and then serves a pending auto-play or refresh request.
   */
  private void refreshPlaylistAdapter()
  {
    boolean service;
    
    if(recyclerView == null)
      return;
    
    if(recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
                                                  playlist, 
                                                  R.layout.audio_list_row_audio294991));            
    }
    else
    {
      PlaylistAdapter adapter;
      
      adapter = (PlaylistAdapter)recyclerView.getAdapter();
      
      if(adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }    
    
    SharedPreferences prefs;
    
    prefs = this.getPreferences(0);
    
    if(prefs != null)
    {
      int index;
      
      index = prefs.getInt("listIndex", 0);
      
      if(layoutManager != null)
        layoutManager.scrollToPosition(index);      
    }
    
    // Auto-play and refresh need both the playlist and the service; without them the requests stay
    // pending for onServiceConnected.
    if(playlist == null || audioService == null)
      return;
    
    // The same rule as in onServiceConnected: play only when the service is stopped, or paused on
    // another playlist.
    if(autoPlayTrack >= 0)
    {
      service = playlist.isSameAs(audioService.getPlaylist());
      
      if(audioService.isStopped() || (audioService.isPaused() && !service))
      {
        playTrackAt(autoPlayTrack);
      }
      
      autoPlayTrack = -1;
    }
    else if(refreshPending)
    {
      service = playlist.isSameAs(audioService.getPlaylist());
      
      if(audioService.isStopped() || (audioService.isPaused() && !service))
        playTrackAt(0);
    }
    else
      return;
    
    // Reached only after one of the two requests was handled.
    refreshPending = false;    
  }

  /**
   * True only when the service exists and holds a playlist that isSameAs reports as this screen's.
   */
  private boolean isPlayingCurrentPlaylist()
  {
      boolean audioServiceNotNull = audioService != null;
      boolean playlistNotNull = playlist != null;

      if (!audioServiceNotNull || !playlistNotNull) return false;

    return playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The stored mode wins; the default OFF name means a stored value always exists when the
   * preferences are available, so the fallback chain below only runs without them. A stored name
   * that is not a RepeatMode constant makes valueOf throw.
   */
  private RepeatMode getRepeatMode()
  {
    SharedPreferences prefs;
    String repeatModeText;
    RepeatMode repeatMode;

    prefs = getPrefs();
    repeatMode = null;

    if(prefs != null)
    {
      repeatModeText = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(repeatModeText);        
    }    

    if(repeatMode == null)
    {
      if(playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if(audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default stored name.
   */
  private ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs;
    String shuffleModeText;
    ShuffleMode shuffleMode;
    
    prefs = getPrefs();
    shuffleMode = null;
    
    if(prefs != null)
    {
      shuffleModeText = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(shuffleModeText);        
    }    
    
    if(shuffleMode == null)
    {
      if(playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if(audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    
    return shuffleMode;
  }
  
  /**
   * Chooses the repeat icon and tint: OFF uses the plain icon with the inactive tint; ONE_TRACK
   * and ALL_TRACKS use the active tint, ONE_TRACK with the repeat-one icon.
   */
  private void updateRepeatIcon(RepeatMode repeatMode)
  {
    int mode;
    ImageView repeatImageView;

    repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

    if(repeatImageView == null)
      return;

    switch (repeatMode)
    {
      case OFF:
        repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        mode =  inactiveColor;
        break;

      case ONE_TRACK:
        repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        mode = activeColor;
        break;

      // The colorPrimary filter set here is replaced by the active tint applied after the switch.
      case ALL_TRACKS:
        repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        mode = activeColor;
        break;

      default:
        repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }

    repeatImageView.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
  }

  /**
   * SEQUENTIAL shows the shuffle icon with the inactive tint; SHUFFLE keeps the current icon and
   * only applies the active tint.
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode)
  {
    int mode;
    ImageButton shuffleImageView;

    shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);

    if(shuffleImageView == null)
      return;

    switch (shuffleMode)
    {
      case SEQUENTIAL:
        shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        mode =  inactiveColor;
        break;

      case SHUFFLE:
        mode = activeColor;
        break;

      default:
        shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }

    shuffleImageView.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Preferences file shared by the repeat and shuffle modes.
   */
  private SharedPreferences getPrefs()
  {
    return this.getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Views are looked up lazily and cached; onStop clears some caches so they are looked up again.
   */
  private void setCurrentTime(String text)
  {
    if(currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    
    if(currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }
  
  private void setTotalTime(String text)
  {
    if(totalTimeView == null)
       totalTimeView = (TextView)findViewById(R.id.time_total);
    
    if(totalTimeView != null)
    {
      totalTimeView.setText(text);      
    }    
  }
  
  /**
   * The text is recorded even when the title view cannot be found, so it can be saved and compared
   * later.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    
    if(titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    
    if(titleView != null)
    {
      titleView.setText(text);      
    }
  }
  
  /**
   * Exactly one of play and pause is visible; pause shows only while playing and the service holds
   * this playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);    
    
    if(playButton != null)
    {
      if(playingCurrentPlaylist)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    
    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);      
    
    if(pauseButton != null)
    {
      if(playingCurrentPlaylist)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Receives a lookup result, possibly from another thread: clears the lookup state at once and
   * posts the dialog update to the UI thread.
   */
  void showTrackInfo(AudioItem thisItem, ShoutcastInfo info)
  {
    metadataTask = null;
    pendingItem = null;
    
    if(uiHandler == null)
      return;
    
    uiHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        removeDialog(WAITING_DIALOG_ID);

        // Stream info that is non-null and not the shared empty instance adds the song title and
        // listener statistics.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
          String newline = System.getProperty("line.separator");

          // The item title comes first and the song title follows after a blank line; for example
          // "Station" and "Song" give "Station", two line breaks, then "Song".
          trackInfoTitle = info.getSongTitle();
          if (trackInfoTitle.length() > 0)
            trackInfoTitle = thisItem.title + newline + newline + info.getSongTitle();
          else
            trackInfoTitle = thisItem.title;
          // A non-zero status reads as online, zero as offline, followed by lines for current and
          // unique listeners, peak, maximum and bitrate.
          trackInfoShoutcast = (info.status != 0) ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline);
          trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
          trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
          trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
          trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
          // Without stream info only the item title is shown and the shoutcast section is hidden.
          trackInfoTitle = thisItem.title;
          trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = thisItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;

        showDialog(TRACK_INFO_DIALOG_ID);

        isNewUrl(thisItem.uri);
      }
    });    
  }
  
  /**
   * Null is never new; otherwise a URL is new unless it equals lastFailedUrl, so while that field
   * is null every non-null URL is new.
   */
  private boolean isNewUrl(String url)
  {
    if(url == null)
      return false;
    
    return !url.equals(lastFailedUrl);    
  }
  
  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and a
   * phone for the ringtone type; the first failure shows a message and stops. Otherwise the item,
   * its folder and the sound type go to SetRingtoneService.
   */
  private void startSetRingtoneService(int itemIndex, int mode)
  {    
    String state;
    Intent intent;
    AudioItem audioItem;

    state = Environment.getExternalStorageState();

    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(mode)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if(playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    audioItem = null;

    // An invalid index leaves audioItem null and shows the could-not-get-item message.
    if (playlist.isValidIndex(itemIndex))
    {
      audioItem = playlist.getItem(itemIndex);
    }

    if (audioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (audioItem.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(mode)), Toast.LENGTH_LONG).show();
      return;
    }

    // Notification and alarm sounds are allowed without telephony; only the ringtone type needs
    // it.
    if (!isPhoneCapable() && (mode == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    intent = new Intent(Audio294991.this, SetRingtoneService.class);

    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioItem);

    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

    intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", mode);

    startService(intent);
  }

  /**
   * Makes the index current in the playlist and asks the service to play it; without the service
   * or an adapter item only the index changes.
   */
  private void playTrackAt(int selectedIndex)
  {
    PlaylistAdapter adapter;
    AudioItem item;
    Intent intent;

    if(playlist != null)
    {
      playlist.setCurrentIndex(selectedIndex);
    }

    adapter = (PlaylistAdapter)recyclerView.getAdapter();
    item = null;

    if(adapter != null)
    {
      item = (AudioItem)adapter.getItem(selectedIndex);
    }

    if(item == null || audioService == null)
      return;
    
    // The service gets this playlist each time, with resume position 0 and auto-play off, before
    // the play intent names the track.
    audioService.setPlaylist(playlist);
    audioService.resumePosition = 0;
    audioService.setAutoPlay(false);

    intent = new Intent(audioService.getPlayAction(), null,
                        Audio294991.this, audioService.getClass());
    
    intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", selectedIndex);
    
    startService(intent);
    
    // Cleared so the next title update looks the view up again.
    titleView = null;    
    
    // If the service is not bound yet, the same play intent is also used to bind it; the
    // connection callback then updates the controls.
    if(!Audio294991.this.serviceBound)
    {
      serviceBindRequested = true;

      Audio294991.this.bindService(intent, Audio294991.this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      refreshPlaybackUi();
    }
  }
  
  /**
   * Without the menu item, the request is kept in progressPending for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    progressPending = true;
    
    if(refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
            
      progressPending = false;
    }    
  }
  
  /**
   * The flag is cleared even without a menu item, so a queued request does not start the spinner
   * later.
   */
  private void stopRefreshAnimation()
  {
    if(refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);      
    }
    
    progressPending = false;    
  }
  
  /**
   * Below API 23 writing system settings needs no runtime grant.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * A missing telephony manager counts as phone-capable.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null)
    {
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }

  /**
   * Both buttons share one listener, which tells them apart by the button argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * Records the pending request, then asks for storage permission; the permission request code is
   * the same 1, 2 or 3, so onRequestPermissionsResult can map it back. With permission already
   * held, the sound is set at once.
   */
  private void requestRingtonePermission(int requestCode, final int itemNumber)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = itemNumber;

    String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
    {
      // When a rationale is due, the request is made only after the user confirms; declining or
      // cancelling clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            switch (whichButton)
            {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio294991.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface di)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(Audio294991.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
        case 1:
          startSetRingtoneService(itemNumber, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtoneService(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtoneService(itemNumber, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Rebuilds the controls from the service state: idle values unless the service holds this
   * playlist, otherwise duration, position, title and play/pause state, plus a seek listener.
   */
  private void refreshPlaybackUi()
  {
    int position;
    
    // Looked up on every call, since onStop clears the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);      

    if(seekBar != null)
    {
      boolean playingCurrentPlaylist;

      playingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
      
      // When not playing this playlist, everything resets to 0:00 and no_track, the blinking stops
      // and the list is redrawn.
      if(!playingCurrentPlaylist)
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        
        updatePlayPauseButtons(false);
        
        setCurrentTime("0:00");
        setTotalTime("0:00");
        
        setTrackTitle(getString(R.string.no_track));
        
        stopBlinking();
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if(adapter != null)
          adapter.notifyDataSetChanged();        
      }
      else
      {
        int max;
        String timeString;
        
        seekBar.setEnabled(true);
        
        if(audioService.hasTrack())
        {
          max = audioService.getDuration();
          
          seekBar.setMax(max);
          
          // The service title is used only when no title is shown yet or it is the no_track text,
          // so an error message shown earlier is kept.
          if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
          
          position = audioService.getCurrentPosition();
                    
          timeString = "0:00";          
          
          // A position of -1 shows 0:00 at the start of the bar; a duration of -1 likewise shows
          // 0:00 as the total.
          if(position != -1)
          {
            seekBar.setProgress(position);
            
            timeString = TimeFormatter.format(position);            
          }
          else
          {            
            seekBar.setProgress(0);            
          }   
          
          setCurrentTime(timeString);

          timeString = "0:00";          
            
          max = audioService.getDuration();

          if(max != -1)
            timeString = TimeFormatter.format(max);
          
          setTotalTime(timeString);
          
          // Starts the one-second position polling while playing.
          if(audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }          
        }
        else
        {
          seekBar.setProgress(0);
        }
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            String text;
            
            // Only changes made by the user seek; programmatic progress updates are ignored.
            if(!fromUser)
              return;
            
            if(audioService != null)
            {
              // The time label follows the thumb even when the service is on another playlist, but
              // only a drag on this playlist seeks.
              if(Audio294991.this.isPlayingCurrentPlaylist())
                audioService.seekTo(progress);

              text = TimeFormatter.format(progress);
              
              Audio294991.this.setCurrentTime(text);              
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

        // Playing or preparing decides which of play and pause is visible.
        final boolean isPlaying = audioService.isPlaying();

        updatePlayPauseButtons(isPlaying);
      } 
    }    
  }
  
  /**
   * Stops the blinker and leaves the time label visible, whatever phase it was in.
   */
  private void stopBlinking()
  {
    if(blinkTimer == null || currentTimeView == null)
      return;
    
    blinkTimer.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }
  
  /**
   * Builds "title (c1, c2, c3)" with empty contributors skipped, then a space and the link if
   * there is one. For example, "Song" with "A", "" and "C" gives "Song (A, C)". With no title, the
   * URL is used and contributors are ignored. The result is wrapped in listening_to, or empty.
   */
  private String getNowPlayingText(AudioItem aItem)
  {
    String nowPlaying = "";
    String comma;
    
    if(aItem != null)
    {
      String contributor1;
      String contributor2;
      String contributor3;
      
      boolean haveContributor1;
      boolean haveContributor2;
      boolean haveContributor3;
      
      contributor1 = aItem.artist;
      contributor2 = aItem.album;
      contributor3 = aItem.year;
      haveContributor1 = contributor1 != null && contributor1.length() > 0;
      haveContributor2 = contributor2 != null && contributor2.length() > 0;
      haveContributor3 = contributor3 != null && contributor3.length() > 0;
      
      nowPlaying = aItem.title;
      
      if(nowPlaying == null || nowPlaying.length() <= 0)
      {
        if(aItem.uri != null && aItem.uri.length() > 0)
          nowPlaying = aItem.uri;
        else
          nowPlaying = "";
      }
      else
      {
        if(haveContributor1 || haveContributor2 || haveContributor3)
        {
          nowPlaying += " (";
          comma = ", ";
          
          if(haveContributor1)
          {
            nowPlaying += contributor1;
            
            if(haveContributor2)
              nowPlaying += comma + contributor2;            
            
            if(haveContributor3)
              nowPlaying += comma + contributor3;                        
          }
          else if(haveContributor2)
          {
            nowPlaying += contributor2;            
            
            if(haveContributor3)
              nowPlaying += comma + contributor3;                        
          }
          else if(haveContributor3)
            nowPlaying += contributor3;                        
          
          nowPlaying += ")";
        }
      
        if(aItem.isRemote())
        {
          if(nowPlaying.length() > 0)
            nowPlaying += " ";

          nowPlaying += aItem.uri;
        }
      }
    }
    
    // A non-empty description is wrapped in listening_to; otherwise the result is empty.
    return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";    
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
   */
  private String getTypeLabel(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Applies the repeat mode to the service, the playlist and the icon, stores it, and shows the
   * message when one is given.
   */
  private void setRepeatMode(RepeatMode newMode, String toastMessage)
  {
    SharedPreferences prefs;
    SharedPreferences.Editor prefEditor;

    if(audioService != null)
      audioService.setRepeatMode(newMode);

    if(playlist != null)
      playlist.repeatMode = newMode;

    updateRepeatIcon(newMode);

    prefs = this.getPrefs();

    if(prefs != null)
    {
      prefEditor = prefs.edit();

      if(prefEditor != null)
      {
        prefEditor.putString("REPEAT_MODE", newMode.name());
        prefEditor.commit();
      }
    }

    if (toastMessage != null)
    {
      if (toastMessage.length() > 0)
      {
        showToast(toastMessage);
      }
    }
  }

  /**
   * Applies the shuffle mode to the local and the service playlist, redraws the icon, stores it,
   * and shows the message when one is given.
   */
  private void setPlaylistMode(ShuffleMode newMode, String toastMessage)
  {
    final boolean playerServiceActive = audioService != null;

    SharedPreferences prefs;
    SharedPreferences.Editor prefEditor;
    Playlist servicePlaylist;

    servicePlaylist = null;

    // Switching to SHUFFLE reshuffles the local playlist; switching to SEQUENTIAL only changes the
    // mode field.
    if (playlist != null)
    {
      playlist.shuffleMode = newMode;

      if (newMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    if (playerServiceActive)
    {
      servicePlaylist = audioService.getPlaylist();
    }

    // When both playlists already have the same order, for example when they are one shared object
    // that was just shuffled above, the service playlist is not shuffled again.
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = newMode;

      if (newMode == ShuffleMode.SHUFFLE)
      {
        if (playlist != null)
        {
          boolean equal = servicePlaylist.hasSameOrder(playlist);
          if (!equal)
            servicePlaylist.shuffle();
        }
        else
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(newMode);

    prefs = this.getPrefs();

    if (prefs != null)
    {
      prefEditor = prefs.edit();

      if (prefEditor != null)
      {
        prefEditor.putString("PLAYLIST_MODE", newMode.name());
        prefEditor.commit();
      }
    }

    if (toastMessage != null)
    {
      if (toastMessage.length() > 0)
      {
        showToast(toastMessage);
      }
    }
  }

  // Hands the given playlist to the audio service, keeping the service's current track position where possible.
  private void syncWithServicePlaylist(Playlist newPlaylist)
  {
    if (audioService == null || newPlaylist == null)
      return;

    Playlist servicePlaylist;

    servicePlaylist = audioService.getPlaylist();

    // Without a service playlist, the new playlist is handed over as it is.
    if (servicePlaylist != null)
    {
      Playlist.sync();

      // If the service playlist is neither equal to the current one nor the same as the new one,
      // nothing is handed over and the method returns.
      if (!servicePlaylist.isEqualTo(playlist))
      {
        if (!servicePlaylist.isSameAs(newPlaylist))
          return;

        int servicePosition;
        AudioItem aItem;

        servicePosition = servicePlaylist.getCurrentIndex();

        // When the service's index is -1 or no longer points at its current item, the item is
        // looked up in the new playlist, first as an item and then by URI.
        if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
        {
          aItem = audioService.getCurrentItem();

          if (aItem != null)
          {
            servicePosition = newPlaylist.indexOf(aItem);
            if (servicePosition == -1)
              servicePosition = newPlaylist.indexOfUri(aItem.uri);
          }
          else
            servicePosition = -1;
        }

        // An index not found in the new playlist leaves its current index unchanged.
        if (newPlaylist.isValidIndex(servicePosition))
        {
          newPlaylist.setCurrentIndex(servicePosition);
        }
      }

      // The new playlist takes the service's playback state before it replaces the service's
      // playlist.
      newPlaylist.playerState = audioService.getState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.resumePosition = 0;
  }

  /**
   * Negative indexes, which mean no valid row, are ignored.
   */
  @Override
  public void onItemClick(int selectedIndex)
  {
    if(selectedIndex < 0)
      return;
    
    playTrackAt(selectedIndex);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the per-track menu: the group id selects the action and the item id carries the track
   * index, which onContextItemSelected reads back.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int selectedIndex)
  {
    if(playlist != null && playlist.isValidIndex(selectedIndex))
    {
      AudioItem aItem;
      
      aItem = playlist.getItem(selectedIndex);

      if(aItem != null)
      {
        menu.setHeaderTitle(aItem.title);
        // Group 6 opens track info; it is offered only when the item exists.
        menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      // The ringtone entry also requires telephony.
      if(ringtoneMenuEnabled && isPhoneCapable())
      {
        menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
      }
      
      if(notificationMenuEnabled)
      {
        menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      
      if(alarmMenuEnabled)
      {
        menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      
      if(shareMenuEnabled)
      {
        menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
      }
    }    
  }
  
  /**
   * Runs the chosen per-track action; the item id is the track index and the group id selects the
   * action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int group;
    int selectedIndex;

    selectedIndex = item.getItemId();
    group = item.getGroupId();    
    
    // -1 means no track index, and the base class handles the item.
    if(selectedIndex == -1)
      return super.onContextItemSelected(item);
    
    switch(group)
    {
      // The three sound entries first need permission to write settings; without it, the settings
      // screen is requested and the action continues in onActivityResult.
      case 1: // set ringtone
        if (!ringtoneMenuEnabled)
          break;
        if (canWriteSettings())
          requestRingtonePermission(1, selectedIndex);
        else
          requestWriteSettingsPermission(1, selectedIndex);
        break;
        
      case 2: // set notification sound
        if (!notificationMenuEnabled)
          break;
        
        if (canWriteSettings())
          requestRingtonePermission(2, selectedIndex);
        else
          requestWriteSettingsPermission(2, selectedIndex);
        break;
        
      case 3: // set alarm sound
        if (!alarmMenuEnabled)
          break;
        if (canWriteSettings())
          requestRingtonePermission(3, selectedIndex);
        else
          requestWriteSettingsPermission(3, selectedIndex);
        break;
        
      case 4: // share
        if (!shareMenuEnabled)
          break;
        Intent intent = null;
        String itemText;
        String nowPlaying;
        AudioItem aItem;
        
        if (playlist != null)
        { 
          aItem = playlist.getItem(selectedIndex);
          
          if(aItem != null)
          {
            nowPlaying = getNowPlayingText(aItem);
            
            // The shared text falls back to the station name when the item gives no description.
            if(nowPlaying.length() > 0)
              itemText = nowPlaying;
            else
              itemText = getString(R.string.listening_to, StationNames.getName(this, themeColorIndex));
              
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, itemText);            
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
        
        if(intent != null)
          startActivity(intent);
        
        break;
        
      // Stores the item and shows the waiting dialog; preparing that dialog starts the lookup.
      case 6: // track info
        if(playlist != null)
        {
          AudioItem audioItem = playlist.getItem(selectedIndex);

          if(audioItem != null)
          {
            audioItem.type.isLiveStream();

            pendingItem = audioItem;

            showDialog(WAITING_DIALOG_ID);
          }
        }
        
        break;

      // Download then play: the play intent is wrapped in a PendingIntent for the cache service to
      // fire when the download completes, together with a PendingIntent that reloads the saved
      // playlist.
      case 11: // download and play
        if(playlist != null)
        {
          AudioItem audioItem = playlist.getItem(selectedIndex);

          if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Fresh request codes keep the two PendingIntents from matching each other or earlier
            // ones.
            int requestCode = IdGenerator.next();
            String title = audioItem.title;
            Intent playIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", selectedIndex);
            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio294991_PlaylistManager.getPrefixName());

            if(title != null && !title.isEmpty())
              playIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", title);

            Intent loadIntent = Audio294991_PlaylistManager.createLoadIntent(this, "Audio294991_playlist.json");
            playIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if(playPendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              break;
            }

            // A bound cache service is called directly; otherwise the same request is sent as a
            // download intent.
            if(cacheService != null)
            {
              cacheService.download(audioItem.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null,
                                                 getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }

        break;

      // Queues a download without playback; non-downloadable items and live streams are ignored.
      case 12: // download
        if(playlist != null)
        {
          AudioItem audioItem = playlist.getItem(selectedIndex);

          if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if(cacheService != null)
            {
              cacheService.queueDownload(audioItem.uri);
              break;
            }

            Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }

        break;

      // Cancelling needs the bound cache service; without it nothing happens.
      case 13: // cancel download
        if(playlist != null && cacheService != null)
        {
          AudioItem audioItem = playlist.getItem(selectedIndex);

          if(audioItem != null)
            cacheService.cancelDownload(audioItem.uri);
        }

        break;

      // Both groups play the chosen track.
      case 14:
      case 15: // play
        playTrackAt(selectedIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        break;

      // Pause and stop act only when the service holds this playlist and the chosen track is its
      // current one.
      case 16: // pause
        if(audioService != null && playlist != null
           && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
        {
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }

        break;

      case 17: // stop
        if(audioService != null && playlist != null
           && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
        {
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        break;

      // Play from start: on the current track of this playlist the service seeks to 0; for any
      // other track only the saved progress is reset, which needs the cache service.
      case 18: // play from start
        if(audioService != null && playlist != null)
        {
          boolean changed = false;

          if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
          {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if(cacheService != null)
              cacheService.setProgress2(playlist.getUri(selectedIndex), 0);

            changed = true;
          }
          else if(cacheService != null)
          {
            cacheService.setProgress2(playlist.getUri(selectedIndex), 0);
            changed = true;
          }

          if(changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
              adapter.notifyDataSetChanged();
          }
        }

        break;

      // Deletes the cached file directly or through a delete intent.
      case 19: // delete downloaded file
        if(playlist != null)
        {
          AudioItem audioItem = playlist.getItem(selectedIndex);

          if(audioItem != null)
          {
            if(cacheService != null)
            {
              cacheService.deleteCached(audioItem.uri);
              break;
            }

            Intent deleteIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null,
                                             getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
        }

        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }
  
  /**
   * Creates the two custom dialogs; other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    ProgressDialog progressDialog;

    switch(id)
    {
      // The track info view is inflated once here and refilled in onPrepareDialog; OK and cancel
      // both clear showingTrackInfo.
      case TRACK_INFO_DIALOG_ID:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                showingTrackInfo = false;
              }
            }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }

            }
            ).create();
        break;
        
      // An indeterminate progress dialog shown while track info is looked up.
      case WAITING_DIALOG_ID:
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling drops the running lookup and the pending item and removes the dialog, so
            // it is created afresh next time; without a running lookup the cancel does nothing
            // further.
            if (metadataTask != null)
            {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;

              removeDialog(WAITING_DIALOG_ID);
            }
          }
        });

        dialog = progressDialog;
        break;
    }
    
    return dialog != null ? dialog : super.onCreateDialog(id);
  }

  /**
   * Records the pending request and offers the system write-settings screen for this package; the
   * result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(int requestCode, final int itemNumber)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = itemNumber;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        Intent intent;
        switch (whichButton)
        {
          case DialogInterface.BUTTON_POSITIVE:
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface di)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Applies audio service broadcasts to the controls and the list; all are ignored unless the
   * service holds this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action;
      
      action = intent.getAction();
      
      if(!isPlayingCurrentPlaylist())
        return;
      
      if("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action))
      {
        String stopState; 
        PlaybackState newState;

        stopState = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");

        intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
        
        // The STATE extra must be the exact name of a PlaybackState constant; valueOf throws
        // otherwise.
        newState = PlaybackState.valueOf(stopState);
        
        switch(newState)
        {
          // Stopped: resets the bar and time, shows play, stops blinking, and clears the title
          // unless it already shows no_track.
          case Stopped:
            if(seekBar == null)
               seekBar = (SeekBar)findViewById(R.id.seekbar);

            if(seekBar != null)
            {
              seekBar.setProgress(0);
            }
            
            setCurrentTime("0:00");
            
            updatePlayPauseButtons(false);
            
            stopBlinking();
            
            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            
            break;            
            
          // Preparing already shows pause and the new now-playing text, with the position reset.
          case Preparing:
            if(audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            
            updatePlayPauseButtons(true);
            
            stopBlinking();
            
            if(seekBar != null)
              seekBar.setProgress(0);
            
            setCurrentTime("0:00");
            break;
            
          // Playing rebuilds the controls, which also restarts the position polling.
          case Playing:
            Audio294991.this.refreshPlaybackUi();
            
            updatePlayPauseButtons(true);
            
            stopBlinking();
            break;            
          
          // Paused shows play and starts the time label blinking.
          case Paused:

            updatePlayPauseButtons(false);
            
            if(blinkTimer != null)
              blinkTimer.start();            
            break;
            
          default:
            break;
        }
        
        // The list is redrawn after every state change so the rows can reflect the new state.
        RecyclerView.Adapter adapter;
        
        adapter = Audio294991.this.recyclerView.getAdapter();
        
        if(adapter != null)
          adapter.notifyDataSetChanged();        
      }
      else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates are applied only while a seek bar is cached.
        if(seekBar != null)
        {
          int seekPosition;
          
          seekPosition = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          
          setCurrentTime(TimeFormatter.format(seekPosition));
        }          
      }
      else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String trackText;
        
        trackText = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
        
        // An empty text becomes no_track; with the service stopped, a real text is replaced by an
        // empty title unless no_track is already shown.
        if(trackText == null || trackText.length() == 0)
          trackText = getString(R.string.no_track);
        else
        {
          if(audioService != null)
          {          
            if(audioService.getState() == PlaybackState.Stopped)
            {
              if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                trackText = "";
            }
          }
        }
        
        setTrackTitle(trackText);
      }
      else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action))
      {
        // An error message replaces the track title; without a message nothing changes.
        String errorMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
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
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action;
      
      action = intent.getAction();
      
      if("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if("com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action))
      {
      }
    }    
  }

  /**
   * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
   * failed load starts an expansion, and errors stop the spinner for expansions.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action;

      action = intent.getAction();

        boolean playlistStatus;
        Playlist loadedPlaylist;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;

      if("com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Captured before the playlist is replaced: true when the service has no playlist or holds
        // the one shown so far, meaning it may take the new one.
        playlistStatus = false;

        if (audioService != null)
        {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
          {
            playlistStatus = true;
          }
        }

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        loadedPlaylist = Audio294991_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          // The manager's playlist becomes current with the stored modes applied, so the manager's
          // own modes do not override the user's choice.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshPlaylistAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // A freshly loaded playlist is saved back through the manager.
          savePlaylist();

          // Only a service that had no playlist or the old one of this screen is switched to the
          // new playlist.
          if (playlistStatus && audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          Audio294991.this.refreshPlaybackUi();

          if (audioService != null)
          {
            if (isPlayingCurrentPlaylist())
            {
              if (audioService.getState() == PlaybackState.Paused)
              {
                if (blinkTimer != null)
                  blinkTimer.start();
              }
            }
          }
        }
      }
      else if("com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A saved playlist that could not be loaded is rebuilt by expansion.
        requestPlaylistExpand();
      }
      else if("com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as a load, except the playlist is not saved again here, because expansion was
        // requested with saving, and the controls are not rebuilt.
        playlistStatus = false;

        if (audioService != null)
        {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
          {
            playlistStatus = true;
          }
        }

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        loadedPlaylist = Audio294991_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshPlaylistAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (playlistStatus && audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }

        // The spinner stops whether or not a playlist was delivered.
        stopRefreshAnimation();
      }
      else if("com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if("com.solnorel.kicau25.id.Audio294991.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status;
        
        status = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
        
        if(status != null)
        {
          PlaylistStatus errorStatus;

          // The STATUS extra must name a PlaylistStatus constant; only an expansion error stops
          // the spinner, and save and load errors change nothing.
          errorStatus = PlaylistStatus.valueOf(status);
          
          switch(errorStatus)
          {
            case ERROR_SAVING:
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
}
