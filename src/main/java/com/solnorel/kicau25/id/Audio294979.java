/*
 * Runs a playlist screen with transport controls, a seek bar and per-track context actions, while
 * playback itself runs in a bound AudioService. The list is built straight from resource arrays,
 * or it comes from Audio294979_PlaylistManager, which loads, expands and saves it and answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist field. The playlist
 * field and the service's own playlist are the shared state: isPlayingPlaylist decides whether
 * service broadcasts and controls affect this screen, and updateServicePlaylist keeps the two
 * lists aligned. onStart binds and registers receivers, and onStop saves, unbinds and unregisters
 * them. Ringtone actions pass through permission prompts, and track info is fetched by async tasks
 * behind a progress dialog.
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
 * Serves as the click listener for every transport button and as the row click and context-menu
 * listener for PlaylistAdapter. Nearly every method reads the playlist field and the audioService
 * reference, and both may be null at any time: before the playlist is built or loaded, and before
 * the service connects.
 */
public class Audio294979 extends AndromoActivity 
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * These three codes do double duty. They key the switch in setSoundWithPermission, and they are
    * also passed as permission request codes, so onRequestPermissionsResult can tell the three
    * sound types apart. WRITE_SETTINGS_REQUEST_CODE is only matched in onActivityResult, after the
    * system write-settings screen returns.
    */
   private static final int RINGTONE_DIALOG_REQUEST_CODE = 1;
   private static final int NOTIFICATION_SOUND_DIALOG_REQUEST_CODE = 2;
   private static final int ALARM_SOUND_DIALOG_REQUEST_CODE = 3;
   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
   
   /**
    * Ids for the legacy showDialog/removeDialog pair. TrackInfoErrorRunnable removes dialog 3 by
    * its literal value, which equals GETTING_TRACK_INFO_DIALOG_ID, so changing this constant alone
    * would leave the progress dialog on screen after a failed lookup.
    */
   private static final int TRACK_INFO_DIALOG_ID = 2;
   private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

   /**
    * -1 means unset. onCreate replaces it with StationNames.getDefaultIndex, and the share actions
    * use it to fetch a station name when no track text can be built.
    */
   int appId = -1;
   
   private static boolean enabled = true;
   /**
    * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
    * is saved and restored across recreation. The receivers compare it with R.string.no_track to
    * decide whether a stopped state may blank the title.
    */
   private String statusText;
   /**
    * Static, so every instance of this activity shares one checker. isParentReachable asks it
    * about the "material" theme.
    */
   private static ParentReachability themeChecker = new ParentReachability();
   
   /**
    * Remember a sound request while permission prompts are on screen; -1 in either field means
    * nothing is pending. They are put in the saved state, so a request started before the settings
    * screen opened survives recreation. Every grant, denial or cancel path sets both back to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   
   /**
    * Re-read from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   private int toolbarColor;
   private Toast toast = null;
   /**
    * Both start at the same value and are replaced in applyThemeColors. Play, pause, skip and time
    * views use activeColor. Shuffle and repeat indicators use inactiveColor while their mode is
    * off and activeColor while it is on.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   
   private AudioService audioService;
   /**
    * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true as soon
    * as bindService is called. onStop unbinds when either is true, so a binding that never
    * finished connecting is still released, and it clears both flags so the next onStart binds
    * again.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * Reconciles the screen with the service each time a binding completes, which happens on every
    * onStart and after playTrack binds on its own.
    */
   private ServiceConnection playerConnection = new ServiceConnection() 
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder rawBinder) 
      {
         // The binder is cast to ServiceBinder and the service is read from its serviceReference.
         // The steps below check audioService for null before using it.
         audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();
         serviceBound = true;
         refreshPlaybackUi();

         // When the service is paused on this screen's playlist, the current-time text starts
         // blinking. This restores the paused cue that onStop halted.
         if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startTitleBlink();
         }
         
         if (playlist != null && audioService != null)
         {
            // A service playlist that is non-empty and the same as ours replaces ours. A null or
            // empty one is given ours. A non-empty service playlist that differs is left alone,
            // and in that case so is ours.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0)
            {
               if (playlist.isSameAs(serviceList))
               {
                  // service playlist wins
                  playlist = serviceList;
                  // The playlist is attached with position 0 and auto-play off, so attaching alone
                  // never starts sound.
                  audioService.resumePosition = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(serviceList);
                  }
               }
            } 
            else 
            {
               // The service had no usable list, so it adopts the screen's list without starting
               // playback.
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setAutoPlay(false);
            }

            // autoPlayTrack comes from the starting intent's "AutoPlayTrack" extra. The track
            // plays only if the service is stopped, or is paused on another list. So a launch with
            // AutoPlayTrack=2 while this list is already playing leaves playback alone, and the
            // request is used up either way.
            if (autoPlayTrack >= 0)
            {
               if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist())))
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            } 
            else if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         
         // Redraws the shuffle and repeat icons once the service is known.
         updateModeIndicators();
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName className) 
      {
         // Only the connected flag is cleared. audioService keeps its last reference and
         // serviceBindRequested stays set, so onStop still calls unbindService.
         serviceBound = false;
      }
   };
   
   private AudioCacheService cacheService;
   private boolean cacheBound = false;
   private CacheConnection pendingDialog;
   /**
    * When connected, points the cache service at the shared "audio_cache.dat" file and merges in
    * entries from this activity's own cache file. Until it connects, cacheService is null, and the
    * context actions fall back to starting AudioCacheService with intents.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder rawBinder)
      {
         cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
         cacheBound = true;
         cacheService.changeFile("audio_cache.dat");
         
         cacheService.loadForMerge("Audio294979_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         // pendingDialog is dropped together with the binding.
         pendingDialog = null;
      }
   };

   /**
    * Each tick flips the visibility of the current-time text, and titleVisible records which state
    * the next tick applies. stopTitleBlink forces the text visible again, so it never stays hidden
    * after blinking ends.
    */
   private Blinker blinker = new Blinker(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeText != null)
         {
            currentTimeText.setVisibility(titleVisible? View.VISIBLE : View.INVISIBLE);
            titleVisible = ! titleVisible;
         }
      }
   });
   
   /**
    * Polls the service once a second and updates the seek bar and elapsed-time text. It re-posts
    * itself only while the service reports playing, so the loop ends on its own at pause or stop.
    * refreshPlaybackUi starts it again.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();
               // The service reports -1 when no position is available, and the elapsed-time text
               // then shows "0:00" instead of formatting -1.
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
               {
                  seekBar.postDelayed(Audio294979.this.progressRunnable, 1000L);
               }
            }
         }
      }
   };
   
   /**
    * The three receivers are created and registered in onStart and unregistered and nulled in
    * onStop. The null check in onStart is what allows them to be registered again after the next
    * start.
    */
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   
   /**
    * These four switches decide which entries onCreateContextMenu adds, and onContextItemSelected
    * checks them again before acting.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   
   private boolean shareMenuEnabled = true;

   private boolean titleVisible = false;
   
   private final Handler handler = new Handler();
   private int rotation = -1;
   
   /**
    * True when the playlist is fetched through Audio294979_PlaylistManager, by load or expand,
    * rather than built directly from resources. It controls saving in onStop and reloading in
    * onRestart.
    */
   private boolean playlistExpandable;
   private Playlist playlist;
   private int autoPlayTrack = -1;
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean retainingInstance;

   /**
    * refreshMenuItem is non-null only while the refresh item is kept in the menu. progressPending
    * remembers that a spinner was asked for before the menu existed. refreshPending decides
    * whether onCreateOptionsMenu keeps the refresh item. The two booleans are saved in the
    * instance state.
    */
   private MenuItem refreshMenuItem;
   private boolean progressPending;
   private boolean refreshPending;
   
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   
   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView trackTitleText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   
   /**
    * Text for the track info dialog. fillTrackInfo writes these fields and onPrepareDialog reads
    * them. They are saved across recreation, so a rotated dialog shows the same content without
    * fetching it again.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   
   private View trackInfoView;
   
   /**
    * showingTrackInfo is true while the info dialog is open. pendingItem is the track whose info
    * is being fetched, and pendingTask is the fetch in progress. The task is cancelled on destroy
    * or when the progress dialog is cancelled. lastBadHtml is compared by isNewHtml.
    */
   boolean showingTrackInfo;
   AudioItem pendingItem;
   TrackInfoTask pendingTask;
   volatile String lastBadHtml;

   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * Applies the results of load, expand, save and error requests sent to
    * Audio294979_PlaylistManager.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         if ("com.solnorel.kicau25.id.Audio294979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced, because it compares the service's list with
            // the old screen list. It is true when the service has no list or is on the screen's
            // list, so a service playing a different list keeps that list.
            boolean replaceServicePlaylist = 
               audioService != null && 
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // The modes stored in preferences are copied onto the loaded list, so the user's
            // shuffle and repeat choice wins over whatever the saved list carried.
            Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
            
            // The manager hands the result over through a static accessor. A null result leaves
            // the current list and UI untouched.
            Playlist load = Audio294979_PlaylistManager.getCurrentPlaylist();
            if (load != null)
            {
               playlist = load;

               playlist.repeatMode = playlistRepeatMode;
               playlist.shuffleMode = playlistShuffleMode;
               
               // Moves the service's current index and player state onto the new list before the
               // adapter and the service see it.
               updateServicePlaylist(playlist);
               
               refreshPlaylistAdapter();
               updateModeIndicators();
               // The loaded list is written back through the manager. The expanded branch below
               // skips this step, because expandPlaylist already asked for a save after expanding.
               savePlaylist();
               
               if (replaceServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }

               refreshPlaybackUi();

               if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startTitleBlink();
               }
            }
         }
         else if ("com.solnorel.kicau25.id.Audio294979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When the manager reports that no saved list could be loaded, the list is rebuilt
            // from resources, which shows the refresh spinner until PLAYLIST_EXPANDED or ERROR
            // arrives.
            expandPlaylist();
         }
         else if ("com.solnorel.kicau25.id.Audio294979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same capture as in the loaded branch: the check must run before playlist is
            // reassigned.
            boolean replaceServicePlaylist = 
               audioService != null && 
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
            
            Playlist load = Audio294979_PlaylistManager.getCurrentPlaylist();
            if (load != null)
            {
               playlist = load;

               playlist.repeatMode = playlistRepeatMode;
               playlist.shuffleMode = playlistShuffleMode;
               
               updateServicePlaylist(playlist);
               
               refreshPlaylistAdapter();
               
               updateModeIndicators();
               
               if (replaceServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }

            // The spinner stops whether or not a playlist came back.
            stopRefreshAnimation();
         }
         else if ("com.solnorel.kicau25.id.Audio294979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.solnorel.kicau25.id.Audio294979.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The STATUS extra must hold the name of a PlaylistStatus constant, since valueOf
            // throws IllegalArgumentException for any other non-null string. Only expansion errors
            // change the UI, by stopping the spinner. Load and save errors leave the screen as it
            // was.
            String status = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               PlaylistStatus ps = PlaylistStatus.valueOf(status);
               switch (ps)
               {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }
   
   /**
    * Every service broadcast is ignored unless the service is on this screen's playlist, so events
    * from a service playing another list never touch these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         if (isPlayingPlaylist())
         {
            if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action))
            {
               String stateString = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
               intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);

               // The STATE extra must be a PlaybackState constant name, otherwise valueOf throws.
               switch (AudioService.PlaybackState.valueOf(stateString))
               {
               // Playing redraws the whole panel, including duration and the one-second progress
               // loop, then shows the pause button and stops blinking.
               case Playing:
                  refreshPlaybackUi();
                  
                  updatePlayPauseButtons(true);
                  
                  stopTitleBlink();
                  
                  break;
               // Paused shows the play button and blinks the elapsed time, which is the only
               // paused cue on screen.
               case Paused:
                  updatePlayPauseButtons(false);
                  
                  startTitleBlink();
                  
                  break;
               // Preparing shows the new title and the pause button and resets progress to zero
               // before the duration is known.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  
                  stopTitleBlink();
                  
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  
                  setCurrentTime("0:00");
                  
                  break;
               case Stopped:
                  // seekBar is nulled in onStop, so it is looked up again before being reset.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  
                  updatePlayPauseButtons(false);
                  
                  stopTitleBlink();
                  
                  // A title other than the no-track text is blanked. For example, a track name or
                  // an error message becomes "", while "no track" stays as it is.
                  if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  
                  break;
               default:
                  break;
               }
               
               // Every state change redraws all rows so they show the new playback state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  int position = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            }
            else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               // Null or empty text is replaced by the no-track string. Non-empty text that
               // arrives while the service is stopped is blanked unless the title already shows
               // no-track. For example, stopped with title "Song A" and new text "Song B" gives
               // "".
               String titleString = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
               
               if (titleString == null || titleString.length() == 0)
               {
                  titleString = getString(R.string.no_track);
               }
               else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
               {
                  if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                  {
                     titleString = "";
                  }
               }
               
               setTrackTitle(titleString);
            }
            else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action))
            {
               // A non-null error message is shown in the title slot. A missing message changes
               // nothing.
               String errorMessage = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
               if (errorMessage != null)
               {
                  setTrackTitle(errorMessage);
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
    * Registered for the result and error actions of SetRingtoneService. Both branches have empty
    * bodies, so neither outcome changes the screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }
   
   /**
    * Reconciles each playlist entry's record in the cache service with what is on disk and what
    * the player is doing, off the main thread. It returns true when any record changed, and
    * onPostExecute then redraws the list. activity must be assigned before execute, because
    * doInBackground dereferences it with no null check.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio294979 activity;
      
      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean cacheModified = false;
         
         if (activity.playlist != null && activity.cacheService != null)
         {
            boolean cacheSetting = CacheSettings.isCacheEnabled();
            boolean downloadSetting = CacheSettings.isAutoDownloadEnabled();
            
            if (activity.audioService != null)
            {
               // When the service is on another list, currentItem is an empty placeholder, so
               // isCurrentItem is false for every row and no state is set from playback.
               boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               
               AudioItem currentItem = onCurrentPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
               
               int cacheableCount = activity.playlist.size();
               for (int i = 0; i < cacheableCount && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uriString = audioItem.uri;
                     boolean isCurrentItem = audioItem.isSameAs(currentItem);
                     
                     if (activity.cacheService.isTracked(uriString))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uriString);
                        
                        // A record flagged as cached loses the flag when caching is disabled or
                        // its file is gone. A record in the DOWNLOADED state gains the flag when
                        // caching is on and the file exists, and is otherwise reset to NONE. For
                        // example, with caching off, a cached record ends with its flag set to
                        // false.
                        if (cacheItem.cached)
                        {
                           if (! (cacheSetting && activity.isCachedFileAvailable(cacheItem.fileName)))
                           {
                              activity.cacheService.setItemFlag(uriString, false);
                              cacheModified = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (cacheSetting && activity.isCachedFileAvailable(cacheItem.fileName))
                           {
                              activity.cacheService.setItemFlag(uriString, true);
                           }
                           else
                           {
                              activity.cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                           }
                           
                           cacheModified = true;
                        }
                        
                        // QUEUED records start downloading only when auto-download is enabled and
                        // the item is downloadable and not a live stream.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        
                        // start the download for all items that are queued
                        if (downloadSetting && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                           {
                              activity.cacheService.queueDownload(audioItem.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || 
                                    cacheState == CacheItem.CacheState.STREAMING) && 
                                 (! onCurrentPlaylist || ! isCurrentItem))
                        {
                           // check for orphans
                           activity.cacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                           cacheModified = true;
                        }
                     }

                     // The row the service is on gets STREAMING or PLAYING while playing, and
                     // PAUSED while paused. A stopped service leaves the record as it is.
                     if (onCurrentPlaylist && isCurrentItem)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setItemState(uriString, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.cacheService.setItemState(uriString, CacheItem.CacheState.PLAYING);
                           }

                           cacheModified = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);

                           cacheModified = true;
                        }
                     }
                  }
               }
            }
            else // scan the cache items only if there is no current audio service
            {
               // With no service connected, only the cached-flag reconciliation runs. Playback
               // states are not touched because there is nothing to compare them against.
               int cacheableCount = activity.playlist.size();
               for (int i = 0; i < cacheableCount && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uriString = audioItem.uri;
                     
                     if (activity.cacheService.isTracked(uriString))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uriString);
                        
                        if (cacheItem.cached)
                        {
                           if (! (cacheSetting && activity.isCachedFileAvailable(cacheItem.fileName)))
                           {
                              activity.cacheService.setItemFlag(uriString, false);
                              cacheModified = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (cacheSetting && activity.isCachedFileAvailable(cacheItem.fileName))
                           {
                              activity.cacheService.setItemFlag(uriString, true);
                           }
                           else
                           {
                              activity.cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                           }
                           
                           cacheModified = true;
                        }
                     }
                  }
               }
            }
         }
         
         return new Boolean(cacheModified);
      }

      @Override
      protected final void onCancelled()
      {
      }
      
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean cacheModified = (Boolean)result;
         
         // The list is redrawn only for a completed run that changed something. A cancelled run
         // returns without touching the adapter.
         if (! isCancelled() && cacheModified && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private static String getAnalyticsEvent()
   {
      // Produces "audio_event" by lower-casing "Audio" and appending "_event".
      String name = "Audio";
      name = name.toLowerCase() + "_event";
      return name;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio294979_activity_title);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Setup order is: inflate and wire the controls, set up the list, restore saved fields, read
      // the launch intent, then build or request the playlist, and last apply colors. The playlist
      // steps need the recycler view and the restored flags to exist already.
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      
      setToolbarTitle(R.string.Audio294979_activity_title);

      // The stub is optional in the layout. Setting NO_ID as the inflated id keeps the inflated
      // root's own id, which onToolbarSwatchReady later looks up as R.id.music_controls.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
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
      // setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so it
      // can skip relayout when rows change.
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appId == -1)
      {
         // Only filled when nothing set appId before onCreate.
         appId = StationNames.getDefaultIndex(this);
      }

      // these keys are saved by onSaveInstanceState()
      boolean showingInfo = false;
      
      // showingInfo becomes true when the info dialog was open or an info fetch was in flight. The
      // playlist load below then passes a max age of 0 instead of 86400000 ms.
      if (savedInstanceState != null)
      {
         showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingInfo;
         
         // The key really is "LastBad7Html", matching onSaveInstanceState, and both must change
         // together.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            showingInfo = true;
         }
         
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
         pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
      }

      // process arguments passed in by starting intent
      Intent startingIntent = getIntent();
      // Launch extras are read only on a fresh start, so a rotation does not replay the auto-play
      // request.
      if (startingIntent != null && savedInstanceState == null)
      {
         autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
         startingIntent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // If the manager is idle, an expandable playlist is requested from it, and any other
      // playlist is built here at once from the four resource arrays. If the manager is busy, the
      // screen waits for its broadcast instead of sending a second request.
      if (! Audio294979_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio294979_track_types, R.array.Audio294979_track_files);
         if (playlistExpandable)
         {
            refreshPending = true;
            
            // 86400000 ms is one day. The value is sent as the manager's max-age extra.
            loadPlaylist(! showingTrackInfo && ! showingInfo? 86400000L : 0L);
         }
         else 
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio294979/playlist_718718_671848_294979";
            Playlist.PlaylistExpander tracks = expander.fromResources(this, 
               R.array.Audio294979_track_files, 
               R.array.Audio294979_track_titles, 
               R.array.Audio294979_track_descriptions, 
               R.array.Audio294979_track_types);
            // The modes and the owner class name are stamped onto the built list, so isSameAs
            // comparisons and the stored preferences agree with it.
            tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracks.shuffleMode = getShuffleMode();
            tracks.repeatMode = getRepeatMode();
            tracks.ownerClassName = getClass().getName();
            playlist = tracks.build();
            
            refreshPlaylistAdapter();
         }
      }
      else
      {
         if (savedInstanceState == null)
         {
            // On a fresh start the expandable flag is computed again and copied into
            // refreshPending. After recreation both come from the saved state instead.
            refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio294979_track_types, R.array.Audio294979_track_files);
         }

         if (Audio294979_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }
      
      // set volume control to change the media stream volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // AdManager fills the content ad container; onDelayedAdLoad asks again later.
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      // store the current rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         rotation = display.getRotation();
      }

      // -1 makes applyThemeColors derive the colors from the toolbar theme.
      applyThemeColors(-1);
   }
   
   @Override
   protected void onDestroy()
   {
      // A running info lookup is cancelled so it cannot post a dialog to a destroyed activity. The
      // binding itself was already released in onStop.
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      
      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type preference is re-read on every start.
      playerType = PodcastPreferences.getPlayerType(this);
      
      // The guard keeps repeated starts from binding twice. Both flags are cleared only by onStop.
      if (! this.serviceBound && ! this.serviceBindRequested)
      {
         serviceBindRequested = true;
         
         // Binding with the START action and player type 0, with BIND_AUTO_CREATE, creates the
         // service if it is not running.
         Intent intent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
         
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app's
      // process reach these receivers.
      if (audioServiceReceiver == null)
      {
         IntentFilter f = new IntentFilter();
         f.addAction("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
         f.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
         f.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
         f.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
         f.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
         f.addCategory(Intent.CATEGORY_DEFAULT);
         
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, f);
         }
      }
         
      if (setRingtoneReceiver == null)
      {
         IntentFilter f = new IntentFilter();
         f.addAction("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
         f.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
         f.addCategory(Intent.CATEGORY_DEFAULT);
         
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, f);
         }
      }
         
      if (playlistManagerReceiver == null)
      {
         IntentFilter f = new IntentFilter();
         f.addAction("com.solnorel.kicau25.id.Audio294979.PlaylistManager.broadcast.PLAYLIST_LOADED");
         f.addAction("com.solnorel.kicau25.id.Audio294979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         f.addAction("com.solnorel.kicau25.id.Audio294979.PlaylistManager.broadcast.PLAYLIST_SAVED");
         f.addAction("com.solnorel.kicau25.id.Audio294979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         f.addAction("com.solnorel.kicau25.id.Audio294979.PlaylistManager.broadcast.ERROR");
         f.addCategory(Intent.CATEGORY_DEFAULT);
         
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
         }
      }
      
      // Draws the panel from the service reference held now. onServiceConnected draws it again
      // once the binding completes.
      refreshPlaybackUi();
   }
   
   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only manager-backed playlists are refreshed on return. The manager's last status decides
      // the step: a list left EXPANDED is expanded again, and a SAVED one is reloaded if it is no
      // older than one day.
      if (playlistExpandable)
      {
         AdManager.reset();
         
         PlaylistStatus status = Audio294979_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // pendingItem is stored only while a fetch is running. onCreate treats its presence as a
      // sign that the info dialog should come back.
      if (pendingItem != null)
      {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }
      
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog view only while it is showing. Otherwise
      // the key is not written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null)
         {
            trackInfoScrollY = view.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      // Every key written here is read back under the same name in onCreate, so renaming one side
      // alone loses that field after rotation.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
      savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
      
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      
      savedInstanceState.putString("StatusText", statusText);
      savedInstanceState.putInt("PendingRequestType", pendingRequestCode);
      savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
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
   
   @Override
   protected void onPause()
   {
      super.onPause();
      
      // The list scroll position and the playlist's player state are written on every pause, so
      // onCreate and refreshPlaylistAdapter can restore them later.
      savePlaybackState();
      retainingInstance = false;
   }
   
   @Override 
   protected void onStop()
   {
      super.onStop();

      // Skipped while the manager is saving or expanding, since an expand already saves when it
      // finishes.
      if (playlistExpandable && 
         ! Audio294979_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      
      // Unbinding while only a request was made is still done. Both flags are reset so the next
      // onStart binds again.
      if (serviceBound || serviceBindRequested) 
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      
      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      
      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      
      // The blinker is started again when the service reconnects in a paused state.
      if (blinker != null)
      {
         blinker.stop();
      }
      
      // Cached views are dropped so later updates look them up again with findViewById.
      trackTitleText = null;
      seekBar = null;
      
      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor)
   {
      // -1 means no swatch background. In that case the control strip keeps its color and only the
      // text-derived colors are applied.
      if (backgroundColor != -1)
      {
         toolbarColor = backgroundColor;
         
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      
      applyThemeColors(textColor);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() 
   {
      // The answer comes from the shared static checker with the "material" key.
      return themeChecker.isReachable(this, "material");
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override 
   protected void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
      if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
      {
         if (canWriteSettings()) 
         {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
               setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      
      // The share item is forced onto the toolbar with its icon, or removed from the menu
      // entirely.
      if (shareMenuEnabled)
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
      
      // The refresh item exists only for manager-backed playlists. If a spinner was requested
      // before the menu was built, progressPending records that, and it starts here now that
      // refreshMenuItem is available.
      if (refreshPending)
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
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Collapsing the action view ends the spinner, and clearing progressPending stops a later menu
    * creation from restarting it.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      
      progressPending = false;
   }

   /**
    * Without a menu item yet, the request is remembered in progressPending and applied by
    * onCreateOptionsMenu.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      }
      else
      {
         progressPending = true;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item1 = menu.findItem(R.id.shuffle_mode);
      if (item1 != null)
      {
         SubMenu subMenu = item1.getSubMenu();
         if (subMenu != null)
         {
            Playlist.ShuffleMode playerMode = getShuffleMode();
            // Any mode other than SEQUENTIAL checks the "on" entry.
            int checkId = playerMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            
            MenuItem item = subMenu.findItem(checkId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      MenuItem item2 = menu.findItem(R.id.repeat_mode);
      if (item2 != null)
      {
         SubMenu subMenu = item2.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode playerMode = getRepeatMode();
            
            // OFF is the default and also covers any mode the switch does not list.
            int checkId = R.id.repeat_mode_off;
            switch (playerMode)
            {
            case ONE_TRACK:
               checkId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }
            
            MenuItem item = subMenu.findItem(checkId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      
      switch (item.getItemId())
      {
      case R.id.goto_current_track:
         // This entry always answers with the no-current-track message.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
   
         handled = true;
         break;
      case R.id.refresh:
      {
         // The scroll position and player state are saved before the list is rebuilt, so they can
         // be restored when PLAYLIST_EXPANDED arrives.
         savePlaybackState();
         expandPlaylist();

         getAnalyticsEvent();
         getActivityTitleForAnalytics();
         
         handled = true;
         break;
      }
      case R.id.repeat_mode_all:
         // Repeat entries act only when a playlist exists. Without one they are passed on to super
         // as unhandled.
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case R.id.share:
      {
         // Share text comes from the service's track when there is one: "listening to" plus the
         // now-playing text, then the stream URI for remote items. Otherwise it comes from the
         // playlist's selected item through buildNowPlayingText. If both give nothing, the text
         // names the station found through appId.
         String message = "";
         
         if (audioService != null && audioService.hasTrack())
         {
            String statusMessage = audioService.getNowPlayingText();
            if (statusMessage != null && statusMessage.length() > 0 && ! statusMessage.equals(getString(R.string.no_track)))
            {
               message = getString(R.string.listening_to, statusMessage);
            }
            
            AudioItem item2 = audioService.getCurrentItem();
            if (item2 != null && item2.isRemote())
            {
               if (message.length() > 0)
               {
                  message = message + " ";
               }
               
               message = message + item2.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
         {
            message = buildNowPlayingText(playlist.getCurrentItem());
         }
         
         if (message.length() == 0)
         {
            String stationTitle = StationNames.getName(this, appId);
            message = getString(R.string.listening_to, stationTitle);
         }
         
         Intent i = new Intent(Intent.ACTION_SEND);
         i.setType("text/plain");
         i.putExtra(Intent.EXTRA_TEXT, message);
         startActivity(i);
         
         handled = true;
         break;
      }
      // The shuffle entries apply the mode and then still pass the item to super, because handled
      // stays false.
      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if (audioService != null)
         {
            // Stop is sent as a command intent to the service's own class rather than as a direct
            // method call.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         
         handled = true;
         break;
      default:
         break;
      }
      
      if (! handled)
      {
         if (super.onOptionsItemSelected(item))
         {
            return true;
         }
         
         return false;
      }
      
      return true;
   }

   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
         // example on an empty list, and that case is stored as 0.
         int newTopIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (newTopIndex == -1)
         {
            newTopIndex = 0;
         }
   
         // getPreferences(0) is the activity-private file. It is separate from getPrefs, which
         // holds the shuffle and repeat modes.
         SharedPreferences prefs = getPreferences(0);
         if (prefs != null)
         {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
               ed.putInt("listIndex", newTopIndex);
   
               if (playlist != null)
               {
                  ed.putString("playerState", playlist.playerState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               
               // commit writes synchronously before returning, so the values are on disk when
               // onPause finishes.
               ed.commit();
            }
         }
      }
   }

   /**
    * Example: title T, artist A, year Y gives "T (A, Y)", and a shareable URI U is appended as "T
    * (A, Y) U". With no title, only the URI is used. The result is wrapped in listening_to, or is
    * empty when there is no text.
    */
   private String buildNowPlayingText(AudioItem audioItem)
   {
      String message = "";
      
      if (audioItem != null)
      {
         String itemTitle = audioItem.title;
         if (itemTitle != null && itemTitle.length() > 0)
         {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            
            // Empty strings count as absent. Title T with artist "" and year Y gives "T (Y)", and
            // with all three absent the parentheses are left out and the title stands alone.
            if (hasArtist || hasAlbum || hasYear)
            {
               itemTitle = itemTitle + " (";
               if (hasArtist)
               {
                  itemTitle += artist;
                  
                  if (hasAlbum)
                  {
                     itemTitle += ", " + album;
                  }
                  
                  if (hasYear)
                  {
                     itemTitle += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  itemTitle += album;
                  
                  if (hasYear)
                  {
                     itemTitle += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  itemTitle += year;
               }
               
               itemTitle += ")";
            }
            
            message = itemTitle;
            
            if (audioItem.isRemote())
            {
               if (message.length() > 0)
               {
                  message += " ";
               }
               
               message += audioItem.uri;
            }
         }
         else if (audioItem.uri != null && audioItem.uri.length() > 0)
         {
            message = audioItem.uri;
         }
      }
      
      return message.length() > 0 ? getString(R.string.listening_to, message) : "";
   }
   
   @Override
   public void onClick(View v)
   {
      if (v != null) 
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Play always gives the service this screen's list and starts at the list's
               // selected index, or at 0 without a list, even when the service was on another
               // list.
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
               startService(intent);
               
               getAnalyticsEvent();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            // With the service on this list, prev and next are forwarded to it. Otherwise only the
            // list's selection moves and the rows are redrawn, and nothing plays.
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();
               
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
               
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back
            // to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            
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
            default:
               break;
            }
         }
      }
   }

   /**
    * The time views are looked up lazily, because onStop nulls some cached views and the controls
    * may come from a stub.
    */
   private void setTotalTime(String text)
   {
      if (totalTimeText == null)
      {
         totalTimeText = (TextView)findViewById(R.id.time_total);
      }
   
      if (totalTimeText != null)
      {
         totalTimeText.setText(text);
      }
   }

   private void setCurrentTime(String text)
   {
      if (currentTimeText == null)
      {
         currentTimeText = (TextView)findViewById(R.id.time_current);
      }
   
      if (currentTimeText != null)
      {
         currentTimeText.setText(text);
      }
   }

   private void setTrackTitle(String text)
   {
      // The text is recorded before the view is checked, so statusText stays correct even when the
      // title view is missing.
      statusText = text;
      
      if (trackTitleText == null)
      {
         trackTitleText = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleText != null)
      {
         trackTitleText.setText(text);
      }
   }

   /**
    * Asks the manager to load the saved JSON file, passing maxAgeMillis as its max-age extra. The
    * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent("com.solnorel.kicau25.id.Audio294979.PlaylistManager.action.LOAD", null, this, Audio294979_PlaylistManager.class);
      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294979_playlist.json");
      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(intent);
   }
   
   private void expandPlaylist()
   {
      // The intent is built with the application context. Before the service starts, a shell
      // playlist with the path, modes and owner class is placed in the manager's static slot. The
      // resource ids sent alongside supply the tracks, and SAVE_AFTER_EXPANDING makes the manager
      // store the result.
      Intent intent = new Intent("com.solnorel.kicau25.id.Audio294979.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio294979_PlaylistManager.class);
      
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio294979/playlist_718718_671848_294979";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      
      Audio294979_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294979_track_files);
      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294979_track_titles);
      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294979_track_descriptions);
      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294979_track_types);
      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294979_playlist.json");
      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast stops it.
      startRefreshAnimation();
   }

   private void savePlaylist() 
   {
      Intent intent = new Intent("com.solnorel.kicau25.id.Audio294979.PlaylistManager.action.SAVE", null, this, Audio294979_PlaylistManager.class);
      intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294979_playlist.json");
      
      // The list to save travels through the manager's static slot, which is filled before the
      // SAVE request starts.
      Audio294979_PlaylistManager.setCurrentPlaylist(playlist);
      
      startService(intent);
   }

   private void playTrack(int index)
   {
      if (playlist != null)
      {
         // The selection moves even when nothing can play yet, so the row still shows as chosen.
         playlist.setCurrentIndex(index);
      }

      // The track comes from the adapter at the same index, so the adapter must have been set by
      // refreshPlaylistAdapter. Without it nothing plays.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem trackItem = adapter != null? (AudioItem)adapter.getItem(index) : null;
      if (trackItem != null && audioService != null)
      {      
         audioService.setPlaylist(playlist);
         audioService.resumePosition = 0;
         audioService.setAutoPlay(false);
      
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
         
         startService(intent);

         // to force the trackTitleText to be refetched when receiving the now playing text changed broadcast
         trackTitleText = null;
         
         // If the service is not bound yet, the play intent is reused to bind, and
         // onServiceConnected redraws the panel. Otherwise the panel is redrawn here.
         if (! serviceBound)
         {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            refreshPlaybackUi();
         }
      }
   }

   private boolean isPlayingPlaylist()
   {
      // True only when both exist and the service's list is the same as the screen's list
      // according to isSameAs.
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

   private boolean isCachedFileAvailable(String fileName)
   {
      // Requires a connected cache service and a non-empty file name, then checks that the file
      // exists at the service's cache path.
      return cacheService != null && 
         fileName != null && 
         fileName.length() > 0 && 
         new File(cacheService.getCachePath(fileName)).exists();
   }

   private boolean isNewHtml(String html)
   {
      // True for any non-null text that differs from lastBadHtml. With lastBadHtml null, every
      // non-null URI counts as new.
      return html != null && ! html.equals(lastBadHtml);
   }

   private void updateServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.sync();
            
            // When the service's list equals the old screen list, no index mapping is needed.
            // Otherwise a service list that is not the same as the new list is left alone, and the
            // method returns without touching the service.
            if (! servicePlaylist.isEqualTo((Object)playlist))
            {
               if (! servicePlaylist.isSameAs(newPlaylist))
               {
                  return;
               }
               
               int playlistIndex = servicePlaylist.getCurrentIndex();

               // if the current item in the service playlist does not match the current item playing, find the right one
               if (playlistIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
               {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  
                  if (serviceItem != null)
                  {
                     playlistIndex = newPlaylist.indexOf(serviceItem);
                     if (playlistIndex == -1)
                     {
                        playlistIndex = newPlaylist.indexOfUri(serviceItem.uri);
                     }
                  }
                  else
                  {
                     playlistIndex = -1;
                  }
               }
               
               // An index of -1 or out of range leaves the new list's own selection in place.
               if (newPlaylist.isValidIndex(playlistIndex))
               {
                  newPlaylist.setCurrentIndex(playlistIndex);
               }
            }
            
            // The player state is copied so the saved list records whether the service was
            // playing.
            newPlaylist.playerState = audioService.getState();
         }
         
         audioService.setPlaylist(newPlaylist);
         audioService.resumePosition = 0;
      }
   }

   private void refreshPlaybackUi()
   {
      // The seek bar is looked up on every call because onStop clears the cached reference.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingPlaylist())
         {
            seekBar.setEnabled(true);
            
            // Duration and position come from the service. A value of -1 from either shows "0:00".
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               
               if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               
               int position = audioService.getCurrentPosition();
               String currentTime;
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  currentTime = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }
               setCurrentTime(currentTime);
               
               int duration = audioService.getDuration();
               setTotalTime(duration != -1? TimeFormatter.format(duration) : "0:00");
               
               // Starts the one-second polling loop only while sound is playing, and the loop
               // stops by itself afterwards.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            
            // A new listener is installed on each refresh. User drags seek the service only while
            // it is on this list, but the elapsed-time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar)
               {
               }
            });
            
            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }
         
         // Without the service on this list, the panel drops to idle: seek bar disabled, times at
         // "0:00", no-track title, blinking stopped.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopTitleBlink();
         
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }

   private void startTitleBlink()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   private void stopTitleBlink()
   {
      // If the time view has never been looked up, nothing is stopped or shown here.
      if (blinker != null && currentTimeText != null)
      {
         blinker.stop();
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }
   
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         // Shuffling the screen list happens first. The service's list is shuffled separately only
         // when its order differs from the screen list, so a shared list is not shuffled twice.
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      
      Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE &&
             (playlist != null? ! servicePlaylist.hasSameOrder(playlist) : true))
         {
            servicePlaylist.shuffle();
         }
      }
      
      updateShuffleIndicator(mode);
      
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // The mode is stored by enum name under "PLAYLIST_MODE" and read back by
            // getShuffleMode.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      
      if (toastText != null && toastText.length() > 0)
      {
         showToast(toastText);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
   {
      if (audioService != null)
      {
         // The service, the screen list and the stored preference each get the new repeat mode, so
         // all three agree.
         audioService.setRepeatMode(repeatMode);
      }
      
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      
      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0)
      {
         showToast(toastText);
      }
   }

   private void refreshPlaylistAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }
      
      // The adapter is created once. Later calls only give it the new playlist, which keeps the
      // layout manager and the listeners.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(
            this, 
            this, 
            this, 
            playlist, 
            R.layout.audio_list_row_audio294979));
      }
      else
      {
         PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (audioListAdapter != null)
         {
            audioListAdapter.setPlaylist(playlist);
         }
      }
            
      SharedPreferences sharedPrefs = getPreferences(0);
      if (sharedPrefs != null)
      {
         // Restores the scroll position saved by savePlaybackState, defaulting to the top.
         int listIndex = sharedPrefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads as stopped, or else paused on another list,
            // the same test as in onServiceConnected.
            if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist)
            {
               playTrack(autoPlayTrack);
            }
            
            autoPlayTrack = -1;
         }
         else
         {
            // With no auto-play request the method returns here, so nothing below runs.
            if (! autoPlayPending)
            {
               return;
            }
            
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist)
            {
               playTrack(0);
            }
         }
         
         autoPlayPending = false;
      }
   }

   private SharedPreferences getPrefs()
   {
      // A named private file shared by any screen that uses this name, separate from the
      // activity-private preferences.
      return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
   }
   
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode result = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // The mode is stored by enum name and defaults to OFF when the key is missing. valueOf
         // throws IllegalArgumentException if the stored text is not a RepeatMode name.
         result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      
      if (result == null)
      {
         if (playlist != null)
         {
            return playlist.repeatMode;
         }
         if (audioService != null)
         {
            return audioService.getRepeatMode();
         }
         
         result = Playlist.RepeatMode.OFF;
      }
      
      return result;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode result = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // Defaults to SEQUENTIAL when the key is missing. Like repeat, the stored text must be an
         // exact ShuffleMode name.
         result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      
      if (result == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         
         result = Playlist.ShuffleMode.SEQUENTIAL;
      }
      
      return result;
   }

   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         // A single Toast is created on first use and reused, so each call replaces the shown
         // text.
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

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Pause shows only while the service plays this screen's list. Otherwise play shows, and
      // exactly one of the two buttons is visible.
      boolean showPause = isPlaying && isPlayingPlaylist();
      
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setVisibility(showPause? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setVisibility(showPause? View.VISIBLE : View.GONE);
      }
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (indicator != null)
      {
         int color;
         
         // Both branches end with a tint: inactive for SEQUENTIAL and active for SHUFFLE.
         switch (shuffleMode)
         {
         case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;
         case SHUFFLE:
            color = activeColor;
            break;
         default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (indicator != null)
      {
         int color;
         
         // ONE_TRACK uses the repeat-one icon, while OFF and ALL_TRACKS share the plain repeat
         // icon. Only OFF ends with the inactive tint.
         switch (repeatMode)
         {
         case OFF:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveColor;
            break;

         case ONE_TRACK:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeColor;
            break;

         case ALL_TRACKS:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;
            
         default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void applyThemeColors(int color)
   {
      // With -1 the active color is the toolbar theme's primary color. If the theme attribute
      // resolves to 0, activeColor keeps its previous value.
      if (color == -1)
      {
         int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (theme != 0)
         {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            activeColor = color;
         }
      }
      else
      {
         activeColor = color;
      }
      
      // derive the inactive color from the active color
      inactiveColor = activeColor;
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
      }
      
      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null)
      {
         play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null)
      {
         pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      
      TextView title = (TextView)findViewById(R.id.track_title);
      if (title != null)
      {
         title.setTextColor(activeColor);
      }
      
      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null)
      {
         currentTime.setTextColor(activeColor);
      }
      
      ImageView prev = (ImageView)findViewById(R.id.prev);
      if (prev != null)
      {
         prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      
      ImageView next = (ImageView)findViewById(R.id.next);
      if (next != null)
      {
         next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Shuffle and repeat start with the inactive tint here, and updateModeIndicators later tints
      // an active mode.
      ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      
      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null)
      {
         totalTime.setTextColor(activeColor);
      }
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      // One listener serves both buttons and tells them apart by the which value it receives.
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private void setSoundWithPermission(int requestCode, int trackIndex)
   {
      // The request is recorded first, because both the rationale dialog and
      // onRequestPermissionsResult read these fields later.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      
      // Without storage permission, the rationale dialog shows first when Android asks for one,
      // and the request is made directly otherwise. The request code travels to
      // onRequestPermissionsResult. With permission already granted, the code is mapped straight
      // to a sound type, for example 2 to TYPE_NOTIFICATION, and the pending fields are cleared.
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
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio294979.this, 
                           new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                           pendingRequestCode);
                        break;
                     
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                  }
               }, 
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else 
         {
            ActivityCompat.requestPermissions(this, 
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
               requestCode);
         }
      }
      else 
      {
         switch (requestCode)
         {
         case RINGTONE_DIALOG_REQUEST_CODE:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case NOTIFICATION_SOUND_DIALOG_REQUEST_CODE:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case ALARM_SOUND_DIALOG_REQUEST_CODE:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }
         
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   private void startSetRingtoneService(int trackIndex, int ringtoneType)
   {
      // check if the external storage/sd card is mounted
      String storageState = Environment.getExternalStorageState();
      // The steps run in a fixed order: storage mounted, playlist present, valid index, not a live
      // stream, and for ringtones a phone radio. The first failure shows its own toast and nothing
      // is started.
      boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState);
      if (mounted)
      {
         if (playlist == null)
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else
         {
            AudioItem clickedItem = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
            if (clickedItem != null)
            {
               if (clickedItem.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else
               {
                  if ((! hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // The item, the playlist folder and the sound type go to SetRingtoneService,
                     // which reports back through the two actions SetRingtoneReceiver listens for.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", clickedItem);
                     intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   private String getRingtoneTypeName(int type)
   {
      int resId;
      
      switch (type)
      {
      case RingtoneManager.TYPE_RINGTONE:
         resId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         resId = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         resId = R.string.alarm_sound;
         break;
      default:
         // Only the three RingtoneManager types above are accepted. Every call in this class
         // passes one of them.
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      
      return getString(resId);
   }

   private boolean canWriteSettings()
   {
      boolean canWrite = true;

      // Write-settings access needs a runtime check only from API 23 (M). Earlier versions always
      // report true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
      {
         canWrite = Settings.System.canWrite(this);
      }
      
      return canWrite;
   }

   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      
      showConfirmDialog(getString(R.string.write_settings_permission_request), 
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
               case DialogInterface.BUTTON_POSITIVE:
                  // Opens the system write-settings screen for this package. onActivityResult then
                  // checks again and resumes the pending request if access was granted.
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:" + getPackageName()));

                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                  break;
               
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         }, 
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   private boolean hasTelephony()
   {
      TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
      // rules out ringtones.
      return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   @Override
   public final void onItemClick(int index)
   {
      // Negative indexes are ignored before anything plays.
      if (index < 0)
      {
         return;
      }
      
      playTrack(index);
      
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int index)
   {
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            // Each entry's item id carries the track index and its group id picks the action,
            // which is the pair onContextItemSelected decodes. The info entry needs a non-null
            // item, and the ringtone entry also needs a phone radio.
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         
         if (ringtoneEnabled && hasTelephony())
         {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         
         if (notificationSoundEnabled)
         {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         
         if (alarmSoundEnabled)
         {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         
         if (shareEnabled)
         {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the track index from onCreateContextMenu. An id of -1 is passed straight to
      // super.
      int index = item.getItemId();
      if (index == -1)
      {
         return super.onContextItemSelected(item);
      }
      
      // set for the actions that are reported as analytics events
      boolean handled = false;

      Intent intent = null;
      
      switch (item.getGroupId())
      {
      case 1:
         if (ringtoneEnabled)
         {
            // Write-settings access is checked first. Without it, the settings screen opens before
            // the storage permission flow.
            if (canWriteSettings()) 
            {
               setSoundWithPermission(RINGTONE_DIALOG_REQUEST_CODE, index);
            }
            else 
            {
               requestWriteSettingsPermission(RINGTONE_DIALOG_REQUEST_CODE, index);
            }
         }
         
         break;
      case 2:
         if (notificationSoundEnabled)
         {
            if (canWriteSettings()) 
            {
               setSoundWithPermission(NOTIFICATION_SOUND_DIALOG_REQUEST_CODE, index);
            }
            else 
            {
               requestWriteSettingsPermission(NOTIFICATION_SOUND_DIALOG_REQUEST_CODE, index);
            }
         }
         
         break;
      case 3:
         if (alarmSoundEnabled)
         {
            if (canWriteSettings()) 
            {
               setSoundWithPermission(ALARM_SOUND_DIALOG_REQUEST_CODE, index);
            }
            else 
            {
               requestWriteSettingsPermission(ALARM_SOUND_DIALOG_REQUEST_CODE, index);
            }
         }
         
         break;
      case 4:
         if (shareEnabled)
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  // Uses the same text as the share toolbar action, with the station name as the
                  // fallback.
                  String message = buildNowPlayingText(audioItem);
                  if (message.length() == 0) 
                  {
                     String stationTitle = StationNames.getName(this, appId);
                     message = getString(R.string.listening_to, stationTitle);
                  }
                  
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, message);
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
            }
         }
         
         break;
      case 6:
         if (playlist != null)
         {
            AudioItem item2 = playlist.getItem(index);
            if (item2 != null) 
            {
               // Storing pendingItem before showDialog matters, because onPrepareDialog for the
               // progress dialog reads it to start the fetch.
               item2.type.isLiveStream();
               pendingItem = item2;
               showDialog(GETTING_TRACK_INFO_DIALOG_ID);
            }
         }
         
         break;
      case 11:
      {
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
            {
               // Two separate ids from IdGenerator keep the play and load PendingIntents distinct,
               // so one does not replace the other.
               int requestCode = IdGenerator.next();
               
               Playlist plist = playlist;
               String channelName = audioItem.title;
               
               Intent autoPlayIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
               autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", index);
               autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
               if (plist != null)
               {
                  autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", plist.id);
               }
               autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294979_PlaylistManager.getPrefix());
               
               if (channelName != null && ! channelName.isEmpty())
               {
                  autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", channelName);
               }

               Intent playlistLoadIntent = Audio294979_PlaylistManager.createLoadIntent(this, "Audio294979_playlist.json");
               autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
               
               PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
               if (pendingIntent != null)
               {
                  // With the cache service bound, the download starts through a direct call.
                  // Otherwise AudioCacheService is started with a DOWNLOAD intent carrying the
                  // same URI and auto-play intent.
                  if (cacheService != null)
                  {
                     cacheService.download(audioItem.uri, false, true, pendingIntent);
                  }
                  else
                  {
                     Intent intent3 = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent3.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
                     intent3.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
                     intent3.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(intent3);
                  }
                  
                  handled = true;
               }
               else
               {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }

         break;
      }
      case 12:
      {
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(index);
            // Only downloadable, non-live items are queued. Without a bound cache service, a
            // DOWNLOAD intent with auto-play off is sent instead.
            if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
            {
               if (cacheService != null)
               {
                  cacheService.queueDownload(audioItem.uri);
               }
               else
               {
                  Intent intent3 = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent3.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
                  intent3.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
                  startService(intent3);
               }
            }
         }
         
         break;
      }
      case 13:
      {
         if (playlist != null && cacheService != null)
         {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
               cacheService.cancelDownload(audioItem.uri);
            }
         }
         
         break;
      }
      case 14:
      case 15:
         playTrack(index);
         handled = true;
         break;
      case 16:
      {
         // Pause and stop act only when the row is the current track of the list the service is
         // playing. Any other row is ignored.
         if (audioService != null && playlist != null && 
            playlist.isSameAs(audioService.getPlaylist()) && 
            playlist.isCurrentIndex(index)) 
         {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent2);
         }
         break;
      }
      case 17:
      {
         if (audioService != null && playlist != null && 
            playlist.isSameAs(audioService.getPlaylist()) && 
            playlist.isCurrentIndex(index)) 
         {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            
            Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent2);
         }
         break;
      }
      case 18:
      {
         if (audioService != null && playlist != null)
         {
            boolean playlistChanged = false;
            // For the playing row, playback seeks to 0 and the saved progress is reset. Any other
            // row only has its saved progress reset, and that needs the cache service. The rows
            // are redrawn only if something changed.
            if (playlist.isSameAs(audioService.getPlaylist()) && 
               playlist.isCurrentIndex(index)) 
            {
               audioService.resumePosition = 0;
               audioService.setAutoPlay(false);
               audioService.seekTo(0);

               if (cacheService != null)
               {
                  cacheService.setProgress2(playlist.getUri(index), 0);
               }
               playlistChanged = true;
            }
            else if (cacheService != null)
            {
               cacheService.setProgress2(playlist.getUri(index), 0);
               playlistChanged = true;
            }
            
            if (playlistChanged)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }

         break;
      }
      case 19:
      {
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
               if (cacheService != null)
               {
                  cacheService.deleteCached(audioItem.uri);
               }
               else
               {
                  Intent intent3 = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  intent3.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", audioItem.uri);
                  startService(intent3);
               }
            }
         }

         break;
      }
      default:
         return super.onContextItemSelected(item);
      }
      
      if (handled)
      {
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
      }

      return true;
   }

   private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
   {
      String shoutcastListenerInfo;
      
      // The empty ShoutcastInfo is recognized by reference comparison with ShoutcastInfo.empty(),
      // not by content.
      if (info != null && info != ShoutcastInfo.empty())
      {
         String newline = System.getProperty("line.separator");

         // A non-empty song title is added after a blank line. For example, item "Station" and
         // song "Song" give "Station", a blank line, then "Song".
         trackInfoTitle = info.getSongTitle().length() > 0? item.title + newline + newline + info.getSongTitle() : item.title;

         // Any nonzero status reads as online.
         int resId = info.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline;

         // Five lines built from the status, current and unique listeners, peak, maximum and
         // bitrate, joined with the platform line separator.
         shoutcastListenerInfo =
            getString(resId) + newline + 
            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + 
            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + 
            getString(R.string.metadata_max_listeners, info.maxListeners) + newline + 
            getString(R.string.metadata_bitrate, info.bitrate);
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastListenerInfo = "";
      }

      trackInfoShoutcast = shoutcastListenerInfo;
      // Artist, album and year are always blanked here, so those dialog sections stay hidden. The
      // description comes from the item.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }
   
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      // The fetch counts as finished at once. The dialog swap is posted to the main thread, so the
      // async tasks can call this from any thread.
      pendingTask = null;
      pendingItem = null;
      
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // Removing the progress dialog instead of dismissing it makes the next lookup build
               // a fresh one.
               removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
               
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
                  
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_ID);
               
               isNewHtml(item.uri);
            }
         });
      }
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) 
   {
      super.onPrepareDialog(id, dialog);
      
      if (id == TRACK_INFO_DIALOG_ID)
      {
         // Each section's heading, divider and text are shown only when its text is non-empty and
         // are otherwise hidden. The title falls back to the track_has_no_title string.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
               String localTitle = trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title);
               titleTextView.setText(localTitle);
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (textView != null) 
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (textView != null) 
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }
            
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (textView != null) 
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (textView != null) 
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (textView != null) 
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the dialog has laid out its content,
                     // which lets a restored offset land.
                     scrollView.post(new Runnable() 
                     { 
                        @Override
                        public final void run() 
                        { 
                           scrollView.scrollTo(0, trackInfoScrollY); 
                        } 
                     });
                  }
               }
            }
            else
            {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }
         }
      }
      else if (id == GETTING_TRACK_INFO_DIALOG_ID)
      {
         final AudioItem infoItem = pendingItem;
         if (infoItem != null)
         {
            // A live stream whose URI is new gets a metadata fetch. A URI equal to lastBadHtml
            // skips the network and shows the dialog at once with empty metadata.
            if (infoItem.type.isLiveStream())
            {
               if (isNewHtml(infoItem.uri))
               {
                  pendingItem = infoItem;
                  
                  MetadataFetchTask metadataTask = new MetadataFetchTask(new PlaybackListener(this, infoItem));
                  pendingTask = metadataTask;
                  metadataTask.execute(new String[] { infoItem.uri });
               }
               else
               {
                  showTrackInfo(infoItem, ShoutcastInfo.empty());
               }
            }
            else
            {
               pendingItem = infoItem;
               
               TrackInfoListener listener = new TrackInfoLoadedListener(this, infoItem);
               
               // Asset tracks are opened from the app's assets, with the playlist folder prefixed
               // when set. For example, folder "music" and URI "a.mp3" give "music/a.mp3".
               if (infoItem.isAsset())
               {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                  pendingTask = assetInfoTask;
                  try
                  {
                     String path = infoItem.uri;
                     String audioFolder = playlist != null ? playlist.folder : null;
                     if (audioFolder != null && ! "".equals(audioFolder))
                     {
                        path = audioFolder + "/" + path;
                     }
                     AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                     assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();

                     // When the asset cannot be opened, the pending fields are cleared and
                     // TrackInfoRunnable is posted, so the progress dialog does not wait on a task
                     // that never ran.
                     pendingTask = null;
                     pendingItem = null;

                     if (handler != null)
                     {
                        handler.post(new TrackInfoRunnable(this, infoItem));
                     }
                  }
               }
               else
               {
                  // start async task for audio file at the URI
                  StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                  pendingTask = streamInfoTask;

                  streamInfoTask.execute(new String[] { infoItem.uri });
               }
            }
         }
         else
         {
            // With no item to fetch, the progress dialog is removed and the failure shown instead of
            // waiting forever.
            if (handler != null)
            {
               handler.post(new TrackInfoErrorRunnable(this));
            }
         }
      }
   }
   
   @Override
   protected Dialog onCreateDialog(int id) 
   {
      switch (id)
      {
      case TRACK_INFO_DIALOG_ID:
         LayoutInflater factory = LayoutInflater.from(this);
         // The inflated view is kept in trackInfoView because onPrepareDialog and
         // onSaveInstanceState look up its children.
         trackInfoView = factory.inflate(R.layout.audio_track_info, null);

         return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
            {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) 
               {
                  // Closing the dialog by OK or by cancel clears showingTrackInfo, so it is not
                  // restored after rotation.
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() 
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }) 
            .create();
         
      case GETTING_TRACK_INFO_DIALOG_ID:
      {
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               // Cancelling stops the running lookup and removes the dialog, so the next request
               // creates it anew. With no task running, nothing else happens.
               if (pendingTask != null)
               {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  
                  removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }
            }
         });
         return progressDialog;
      }
      
      default:
         return super.onCreateDialog(id);
      }
   }
   
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
   {
      // The track index comes from pendingTrackIndex, stored before the request. An empty result
      // array means the request was cancelled.
      switch (requestCode) 
      {
      case RINGTONE_DIALOG_REQUEST_CODE:
         // if request is cancelled, the result arrays are empty.
         if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
         {
            startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
         
      case NOTIFICATION_SOUND_DIALOG_REQUEST_CODE:
         // if request is cancelled, the result arrays are empty.
         if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
         {
            startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
         
      case ALARM_SOUND_DIALOG_REQUEST_CODE:
         // if request is cancelled, the result arrays are empty.
         if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
         {
            startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
         
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      
      // The pending request is cleared after every result, granted or not, and for any request
      // code.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Dismisses the loading dialog and tells the user that the track info
    * could not be loaded.
    */
   static final class TrackInfoErrorRunnable implements Runnable {
       /**
        * The activity that removes the dialog and shows the toast.
        */
       final com.solnorel.kicau25.id.Audio294979 outer;

       @Override
       public final void run() {
           // The literal 3 is GETTING_TRACK_INFO_DIALOG_ID. The two must stay equal or the
           // progress dialog stays open.
           outer.removeDialog(3);
           Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
       }

       TrackInfoErrorRunnable(com.solnorel.kicau25.id.Audio294979 mediaPlayerFire) {
           outer = mediaPlayerFire;
       }
   }
}
