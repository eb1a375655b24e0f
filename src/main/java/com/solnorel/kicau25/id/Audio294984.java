/*
 * Drives a playlist screen: it builds or requests the track list, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip, shuffle and repeat choices to a bound AudioService through
 * started intents and direct calls. Playback news comes back as local broadcasts, which the inner
 * receivers turn into button, seek bar and title updates, but only while the service holds a
 * playlist that isSameAs this one. Playlists whose resources need expanding are loaded, expanded
 * and saved by Audio294984_PlaylistManager, and its results also arrive as broadcasts. Receivers
 * and the service binding are set up in onStart and released in onStop. Pending permission
 * requests and track info dialog fields survive recreation through the saved-instance Bundle.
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

// Audio main activity class.

public class Audio294984 extends AndromoActivity implements 
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener 
{
	// Member variables
	private static AndromoActivity.ParentReachability	parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Last text passed to setTrackTitle. Other code compares it with the no_track string to decide
	 * whether a title may be replaced or blanked, and it is saved and restored as "StatusText".
	 */
	private String				statusText;

	/**
	 * Set from the binder in playbackConnection and cleared in onDestroy; most controls do nothing
	 * while it is null.
	 */
	private AudioService		audioService;

	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills its text fields and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View				trackInfoView;

	/**
	 * Used to register the three receivers in onStart and to unregister them in onStop.
	 */
	private LocalBroadcastManager				broadcastManager;
	/**
	 * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
	 * keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver				audioServiceReceiver;
	private SetRingtoneReceiver					setRingtoneReceiver;
	private PlaylistManagerReceiver				playlistManagerReceiver;

	/**
	 * Set when the cache service binding connects. Most cache actions call it directly when it is
	 * set and fall back to starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService					audioCacheService;
	private boolean								cacheServiceConnected;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheConnection						cacheStatus;

	/**
	 * Playlist shown in the list. It can be replaced by the service's copy on connect or by the
	 * manager's result after loading or expanding, so code should read this field again rather
	 * than keep its own reference.
	 */
	private Playlist			playlist;
	/**
	 * True when the track resources need the playlist manager; it decides whether onStop saves and
	 * whether onRestart reloads or expands.
	 */
	private boolean				playlistExpandable;
	
	protected RecyclerView			recyclerView;
	protected LinearLayoutManager	layoutManager;

	/**
	 * Nulled in onStop and looked up again by refreshUi and the Stopped broadcast; progressUpdater
	 * stops rescheduling itself once it is null.
	 */
	private SeekBar				seekBar;
	private TextView			currentTimeView;
	private TextView			totalTimeView;
	
	private ImageButton			playButton;
	private ImageButton			pauseButton;

	/**
	 * Vertical scroll of the track info dialog. It is read in onSaveInstanceState, restored in
	 * onCreate, reset to 0 by showTrackInfo, and applied by a posted scrollTo when dialog 2 is
	 * prepared.
	 */
	int							trackInfoScrollY;
	private TextView			trackTitleView;
	/**
	 * Track info fields shown by dialog 2. showTrackInfo sets them and they are saved and restored
	 * with the instance state.
	 */
	String						trackInfoTitle;
	String						trackInfoAlbum;
	String						trackInfoArtist;
	String						trackInfoYear;
	String						trackInfoShoutcast;
	String						trackInfoDescription;

	/**
	 * Refresh menu item, kept only when needRefresh held during the last onCreateOptionsMenu.
	 * Expanding and collapsing its action view serves as the refresh progress indicator.
	 */
	private MenuItem			refreshItem;

	/**
	 * Item whose info dialog 3 is fetching. It is saved across recreation, and a non-null value on
	 * restore makes onCreate treat the info dialog as active.
	 */
	AudioItem					pendingItem;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask				pendingTask;
	/**
	 * Uri compared by isStatusChanged. While a live stream's uri equals it, onPrepareDialog skips
	 * the status fetch and shows the item without stream info. Being volatile, a write from
	 * another thread is seen by the UI thread.
	 */
	volatile String				lastBadHtml;

	private CacheSyncTask		cacheSyncTask;

	/**
	 * When true, refreshAdapter or the service connection plays track 0 once; onCreate sets it
	 * false.
	 */
	private boolean				autoPlayPending;
	boolean						showingTrackInfo;
	/**
	 * Whether the refresh menu item stays in the options menu; saved as "NeedRefreshAction".
	 */
	private boolean				needRefresh;
	/**
	 * Set when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean				progressPending;
	private boolean				activityRetained;

	private int					toolbarColor;
	/**
	 * -1 means not chosen yet; onCreate fills it from StationNames.getDefaultIndex, and the share
	 * actions pass it to StationNames.getName for their fallback text.
	 */
	int							accentColor = -1;
	
	/**
	 * Ringtone request type (1, 2 or 3, matching the context menu groups) and playlist index of
	 * the track. -1 means nothing is pending. Both survive recreation and the trip to the system
	 * write-settings screen.
	 */
	private int 				permissionRequestCode = -1;
	private int					permissionRequestTrack = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType			playerType = PlayerType.STREAM;

	private int					displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, either by refreshAdapter or by the service connection.
	 */
	private	int					autoPlayTrack = -1;

	/**
	 * One toast reused by showToast, so quick repeated messages replace each other instead of
	 * queueing.
	 */
	private	Toast				toast = null;
	
	/**
	 * Starting colors for the controls; applyThemeColors, called from onCreate and
	 * onToolbarSwatchReady, replaces both.
	 */
	private int					activeColor = -0x20000001;
	private int					inactiveColor = -0x20000001;

	/**
	 * serviceConnected is set by the binding callback; serviceBinding is set as soon as
	 * bindService is called. Together they stop a second bind in onStart and let onStop unbind
	 * whenever a bind is outstanding.
	 */
	private boolean				serviceConnected = false;
	private boolean				serviceBinding = false;
	/**
	 * Each flag gates both adding the matching context menu entry and acting on it.
	 */
	private boolean				ringtoneEnabled = true;
	private boolean				notificationEnabled = true;
	private boolean				alarmEnabled = true;
	private boolean				shareEnabled = true;
	private boolean				showShareAction = true;

	private boolean				blinkOn = false;
	/**
	 * Handler on the thread that creates the activity, used to post dialog work from the info
	 * tasks' listeners back to the UI.
	 */
	private final Handler		uiHandler = new Handler();

	// Toggles the current time display while the player is paused.
	private Blinker				blinker = new Blinker( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkOn )
				{
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else
				{
					currentTimeView.setVisibility( View.INVISIBLE );
				}

				// Each tick flips the flag, so the time label alternates between shown and hidden
				// until stopBlink shows it again.
				blinkOn = !blinkOn;
			}
		}
	} );

	// Handles the cache service connection callbacks.
	private ServiceConnection	cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The binder carries a reference to the service; the cast requires the cache service
			// to return a ServiceBinder.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

			cacheServiceConnected = true;

			// The shared cache file is selected first, and the entries from this activity's own
			// cache file are loaded into it after that.
			audioCacheService.changeFile( "audio_cache.dat" );
			audioCacheService.loadForMerge( "Audio294984_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Losing the service drops the cached status as well, so nothing reads stale cache
			// data.
			cacheServiceConnected = false;
			cacheStatus = null;
		}
	};

	// Called with the result of a storage permission request for setting a ringtone.
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// Codes 1, 2 and 3 come from requestRingtonePermission, which uses the pending ringtone
		// type as the request code. Code 3 maps to type 4, which getRingtoneTypeName names as the
		// alarm sound.
		switch ( requestCode )
		{
			case 1:
			{
				int		permission = PackageManager.PERMISSION_GRANTED;

				// An empty result array, which the platform delivers when the request is
				// interrupted, is treated as a denial.
				if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
				{
					permission = PackageManager.PERMISSION_GRANTED;
				}
				else
				{
					permission = PackageManager.PERMISSION_DENIED;
				}

				if ( permission == PackageManager.PERMISSION_GRANTED )
				{
			        // The track index was stored before the request, because the permission dialog
			        // may outlive this call or even this activity instance.
			        setAsRingtone( permissionRequestTrack, 1 );
				}

				break;
			}

			case 2:
			{
				int		permission = PackageManager.PERMISSION_GRANTED;

				if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
				{
					permission = PackageManager.PERMISSION_GRANTED;
				}
				else
				{
					permission = PackageManager.PERMISSION_DENIED;
				}

				if ( permission == PackageManager.PERMISSION_GRANTED )
				{
			        setAsRingtone( permissionRequestTrack, 2 );
				}

				break;
			}

			case 3:
			{
				int		permission = PackageManager.PERMISSION_GRANTED;

				if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
				{
					permission = PackageManager.PERMISSION_GRANTED;
				}
				else
				{
					permission = PackageManager.PERMISSION_DENIED;
				}

				if ( permission == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtone( permissionRequestTrack, 4 );
				}

				break;
			}

			default:
			{
				// Pass remaining requests to parent.
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );

				break;
			}
		}
		
		// The pending request is cleared on every path, including denials and codes handled by the
		// parent, so a stale track index cannot be reused later.
		permissionRequestCode = -1;
		permissionRequestTrack = -1;

		return;
	}

	// Called when returning from system settings from a launch to get permission to write settings.
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	    // Code 50 is the return from the system write-settings screen opened by
	    // requestWriteSettingsPermission.
	    switch ( requestCode )
	    {
	        case 50:
	        {
	        	// With write access granted, the flow moves on to the storage permission step
	        	// using the saved type and track. Otherwise the pending request is dropped.
	        	if ( canWriteSettings() )
	        	{
		        	if ( ( permissionRequestCode != -1 ) && ( permissionRequestTrack != -1 ) )
		        	{
		        		requestRingtonePermission( permissionRequestCode, permissionRequestTrack );
		        	}
	        	}
	        	else
	        	{
		        	permissionRequestCode = -1;
		        	permissionRequestTrack = -1;
	        	}

	        	break;
	        }
	    }

		super.onActivityResult( requestCode, resultCode, data );

		return;
	}

	// Receives broadcast messages from the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Every branch below first passes the isCurrentPlaylistPlaying check, so broadcasts
			// about another playlist never touch this screen.
			String		action = intent.getAction();

    		// Ignore the messages unless this activity's playlist is the one being played.
    		if ( !isCurrentPlaylistPlaying() )
    		{
    			return;
    		}

	    	if ( "com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals( action ) )
	    	{
	    		String 	s = intent.getStringExtra( "com.solnorel.kicau25.id.extra.STATE" );
	    		intent.getIntExtra( "com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0 );
	    		// valueOf throws if the extra is missing or is not an exact PlaybackState constant
	    		// name.
	    		AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf( s );

		    	switch ( newState )
		    	{
			    	// Preparing shows the pause button and restarts the seek bar and time label at
			    	// zero, while the title takes the service's now-playing text.
			    	case Preparing:
			    	{
		    			if ( audioService != null )
		    			{
			    			setTrackTitle( audioService.getNowPlayingText() );
		    			}

		    	    	updatePlayPauseButtons( true );
	    		        stopBlink();

	    		        if ( seekBar != null )
	    		        	seekBar.setProgress( 0 );
	    		    	setCurrentTime( "0:00" );

			    		break;
			    	}

			    	case Stopped:
			    	{
			    		// onStop nulls seekBar, so a broadcast that arrives after a restart looks
			    		// it up again.
			    		if ( seekBar == null )
			    			seekBar = (SeekBar)findViewById( R.id.seekbar );

			    		if ( seekBar != null )
			    			seekBar.setProgress( 0 );

	    		    	setCurrentTime( "0:00" );

	    		    	updatePlayPauseButtons( false );
	    		        stopBlink();

			    		// The stopped title is blanked unless it already shows the no_track text,
			    		// so a finished track does not keep its name on screen.
			    		if ( ( statusText != null ) && ( !statusText.equals( getString( R.string.no_track ) ) ) )
			    			setTrackTitle( "" );

			    		break;
			    	}

			    	case Playing:
			    	{
			    		// refreshUi reads duration and position again and restarts the
			    		// once-a-second progress updates.
			    		refreshUi();

			        	updatePlayPauseButtons( true );
	    		        stopBlink();

			        	break;
			    	}

			    	case Paused:
			    	{
		    	    	// The time label starts blinking while paused; the other states call
		    	    	// stopBlink to end it and leave it visible.
		    	    	updatePlayPauseButtons( false );
				    	if ( blinker != null )
				    		blinker.start();

		    			break;
			    	}

			    	default:
			    	{
			    		break;
			    	}
		    	}
		    	
				// The list is redrawn after every state change so that row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
	    	}
	    	else if ( "com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals( action) )
	    	{
	    		if ( seekBar != null )
	    		{
	    			// The position extra defaults to 0 when it is missing, and it is formatted the
	    			// same way as in progressUpdater.
	    			int		position = intent.getIntExtra( "com.solnorel.kicau25.id.extra.SEEK_POSITION", 0 );

	    			seekBar.setProgress( position );
	    			setCurrentTime( TimeFormatter.format( position ) );
	    		}
	    	}
	    	else if ( "com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
	    	{
	    		String		nowPlayingText = intent.getStringExtra( "com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT" );

	    		// A null or empty text becomes the no_track string. A real text that arrives while
	    		// the service is stopped is blanked instead, unless the current title is already
	    		// no_track, so a stopped player does not show a fresh name.
	    		if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) )
	    		{
	    			nowPlayingText = getString( R.string.no_track );
	    		}
	    		else if ( ( audioService != null ) && ( audioService.getState() == AudioService.PlaybackState.Stopped ) )
	    		{
					if ( ( statusText != null ) && ( !statusText.equals( getString( R.string.no_track ) ) ) )
						nowPlayingText = "";
	    		}
				
				setTrackTitle( nowPlayingText );
	    	}
	    	else if ( "com.solnorel.kicau25.id.broadcast.ERROR".equals( action ) )
	    	{
	    		// Error text replaces the title only when the broadcast carries one.
	    		String 		s = intent.getStringExtra( "com.solnorel.kicau25.id.extra.ERROR_MESSAGE" );

	    		if ( s != null )
	    		{
	    			setTrackTitle( s );
	    		}
	    	}

			return;
		}
	}
	
	// Receives broadcast messages from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String		action = intent.getAction();

	    	if ( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
	    	{
	    		// autoPlay is decided against the old playlist, before the field is replaced. It
	    		// is true when the service has no playlist or already holds this one.
	    		boolean		autoPlay = false;

	    		if ( audioService != null )
	    		{
	    			Playlist servicePlaylist = audioService.getPlaylist();
	    			
	    			if ( ( servicePlaylist == null ) || ( servicePlaylist.isSameAs( playlist ) ) )
	    			{
	    				autoPlay = true;
	    			}
	    		}

	    		// Apply the saved shuffle and repeat modes to the loaded playlist.
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();

	    		Playlist loadedPlaylist = Audio294984_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// If the audio service is available, replace its playlist with this one.
					replaceServicePlaylist( playlist );

					refreshAdapter();
		    		updateShuffleIcon( getShuffleMode() );
		    		updateRepeatIcon( getRepeatMode() );
					// After loading, the playlist is handed back to the manager and saved again
					// with the applied modes.
					savePlaylist();

					if ( autoPlay )
					{
						// audioService is non-null here, because autoPlay can only become true
						// inside the null check above.
						audioService.setPlaylist( playlist );
						audioService.resumePosition = 0;
					}

			    	refreshUi();

			    	// A paused player of this playlist resumes the blinking time label, as it does
			    	// after a service connect.
			    	if ( audioService != null )
			    	{
			    		if ( ( isCurrentPlaylistPlaying() ) && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
			    		{
			    			if ( blinker != null )
			    				blinker.start();
			    		}
			    	}
				}
	    	}
	    	else if ( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
	    	{
        		// Playlist has not been loaded or saved yet, or is corrupted.
				// Make a fresh one and save it.
				expandPlaylist();
	    	}
	    	else if ( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
	    	{
	    		// Same steps as the loaded case, without a save, because expandPlaylist asks the
	    		// manager to save after expanding.
	    		boolean		autoPlay = false;

	    		if ( audioService != null )
	    		{
	    			Playlist servicePlaylist = audioService.getPlaylist();
	    			
	    			if ( ( servicePlaylist == null ) || ( servicePlaylist.isSameAs( playlist ) ) )
	    			{
	    				autoPlay = true;
	    			}
	    		}

	    		// Apply the saved shuffle and repeat modes to the expanded playlist.
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();

	    		Playlist expandedPlaylist = Audio294984_PlaylistManager.getCurrentPlaylist();
				if ( expandedPlaylist != null )
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// If the audio service is available, replace its playlist with this one.
					replaceServicePlaylist( playlist );

					refreshAdapter();
		    		updateShuffleIcon( getShuffleMode() );
		    		updateRepeatIcon( getRepeatMode() );

					if ( autoPlay )
					{
						audioService.setPlaylist( playlist );
						audioService.resumePosition = 0;
					}
				}
				
				// The refresh indicator stops whether or not a playlist came back.
				stopRefreshAnimation();
	    	}
			else if ( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.broadcast.ERROR".equals( action ) )
	    	{
				// valueOf throws if the status extra holds an unknown name. Only an expansion
				// error stops the refresh indicator; loading and saving errors change nothing on
				// screen.
				String		s = intent.getStringExtra( "com.solnorel.kicau25.id.PlaylistManager.extra.STATUS" );
				
				if ( s != null )
				{
					switch ( PlaylistStatus.valueOf( s ) )
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation( );
							break;
						}
						default:
						{
							break;
						}
					}
				}
	    	}

			return;
		}
	}

	// Receives broadcast messages from the set ringtone service.
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// The results of setting a ringtone need no handling here.
			return;
		}
	}

	// Receives broadcast messages from the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
	    	return;
		}
	}
	
	// Async task to refresh the cached/downloaded status of the tracks.
	final class CacheSyncTask extends AsyncTask<Object,Void,Object> 
	{
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio294984		activity;

		@Override
		protected Object doInBackground( Object... params )
		{
			AudioItem	currentItem;
			boolean		changed = false;
			boolean		current = false;

			// With no playlist or no bound cache service, the task reports no change and the list
			// is not redrawn.
			if ( ( activity.playlist == null ) || ( activity.audioCacheService == null ) )
			{
				return new Boolean( changed );
			}
			
			// The cache settings are read once per run, so a change during the run only takes
			// effect on the next one.
			boolean		cacheEnabled = CacheSettings.isCacheEnabled();
			boolean		preload = CacheSettings.isAutoDownloadEnabled();

			if ( activity.audioService != null )
			{
				// When another playlist is playing, an empty item is compared instead of the
				// service's item, and the player-state step at the end of the loop never runs.
				current = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
				currentItem = ( current ) ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int itemCount = activity.playlist.size();
				// The loop stops early on cancel, so the result only reflects the items processed
				// up to that point.
				for ( int i = 0; ( i < itemCount ) && ( !isCancelled() ); i++ )
				{
					AudioItem item = activity.playlist.getItem( i );
					if ( item == null )
					{
						continue;
					}
					
					String from = item.uri;
					boolean isCurrent = item.isSameAs( currentItem );
				
					// Only uris the cache service already tracks are checked; others are left
					// alone.
					if ( activity.audioCacheService.isTracked( from ) )
					{
						CacheItem cacheItem = activity.audioCacheService.getItem( from );
						
						// If cached/downloaded, make sure it's valid.
						if ( cacheItem.cached )
						{
							// The cached flag is cleared when caching is off or the file is gone.
							// For example, a deleted cache file turns a cached item back into an
							// uncached one and marks the list for redraw.
							if ( !( ( cacheEnabled ) && ( activity.isCacheFileValid( cacheItem.fileName ) ) ) )
							{
								activity.audioCacheService.setItemFlag( from, false );
								changed = true;
							}
						}
						else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
						{
							if ( ( cacheEnabled ) && ( activity.isCacheFileValid( cacheItem.fileName ) ) )
							{
								activity.audioCacheService.setItemFlag( from, true );
							}
							else
							{
								activity.audioCacheService.setItemState( from, CacheItem.CacheState.NONE );
							}
						
							changed = true;
						}
						
						// The state is read from the item as fetched before the updates above.
						CacheItem.CacheState cacheState = cacheItem.state;
						// With auto download on, queued items are handed to the download queue
						// again, except for items that cannot be downloaded and live streams.
						if ( ( preload ) && ( cacheState == CacheItem.CacheState.QUEUED ) )
						{
							if ( ( item.isDownloadable() ) && ( !item.type.isLiveStream() ) )
							{
								activity.audioCacheService.queueDownload( item.uri );
							}
						}
						else if ( ( cacheState == CacheItem.CacheState.PLAYING ) || ( cacheState == CacheItem.CacheState.STREAMING ) )
						{
							// A row still marked as playing or streaming is set to STOPPED unless
							// it is the service's current item in this playlist.
							if ( !current || !isCurrent )
							{
								activity.audioCacheService.setItemState( from, CacheItem.CacheState.STOPPED );
								changed = true;
							}
						}
					}
											
					if ( ( current ) && ( isCurrent ) )
					{
						// Update item's cache state to reflect the player's current state.
						if ( activity.audioService.isPlaying() )
						{
							// Live playback is marked STREAMING when the service reports streaming
							// and PLAYING otherwise; a paused player marks the row PAUSED.
							CacheItem.CacheState cacheState = ( activity.audioService.isStreaming() ) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							activity.audioCacheService.setItemState( from, cacheState );
							changed = true;
						}
						else if ( activity.audioService.isPaused() )
						{
							activity.audioCacheService.setItemState( from, CacheItem.CacheState.PAUSED );
							changed = true;
						}
					}
				}
			}
			else
			{
				int itemCount = activity.playlist.size();
				for ( int i = 0; ( i < itemCount ) && ( !isCancelled() ); i++ )
				{
					AudioItem item = activity.playlist.getItem( i );
					if ( item == null )
					{
						continue;
					}
					
					String from = item.uri;
				
					if ( activity.audioCacheService.isTracked( from ) )
					{
						CacheItem cacheItem = activity.audioCacheService.getItem( from );
						
						// If cached, make sure it's valid.
						if ( cacheItem.cached )
						{
							if ( !( ( cacheEnabled ) && ( activity.isCacheFileValid( cacheItem.fileName ) ) ) )
							{
								activity.audioCacheService.setItemFlag( from, false );
								changed = true;
							}
						}
						else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
						{
							if ( ( cacheEnabled ) && ( activity.isCacheFileValid( cacheItem.fileName ) ) )
							{
								activity.audioCacheService.setItemFlag( from, true );
							}
							else
							{
								activity.audioCacheService.setItemState( from, CacheItem.CacheState.NONE );
							}
						
							changed = true;
						}
					}
				}
			}

			return new Boolean( changed );
		}
		
		@Override
		protected void onPostExecute( Object o ) 
		{
			// The result from doInBackground is always a Boolean.
			boolean		changed = ( (Boolean)o ).booleanValue();

			// A cancelled task must not touch the list; onStop cancels it when the activity goes
			// into the background.
			if ( isCancelled() )
				return;
				
			if ( changed )
			{
				if ( activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			
			return;
		}

		@Override
		protected void onCancelled()
		{
			return;
		}
	}

    // Called when a playlist item is clicked.
	@Override
    public final void onItemClick( int position )
    {
    	// Negative positions, such as a row that is no longer bound, are ignored.
    	if ( position < 0 )
    		return;

    	playTrack( position );
        
        String label = Audio294984.getEventName();
        String category = getActivityTitleForAnalytics();
	}

	// Called when creating a context menu for a playlist item.
	@Override
	public final void onCreateContextMenu( ContextMenu menu, int position )
	{
		// Invalid positions get no menu at all, so the selection handler only ever sees existing
		// rows.
		if ( ( playlist == null ) || ( !playlist.isValidIndex( position ) ) )
		{
			return;
		}
			
		AudioItem	audioItem = playlist.getItem( position );

		if ( audioItem != null )
		{
			// The group id selects the action and the item id carries the list position, which
			// lets onContextItemSelected find the track.
			menu.setHeaderTitle( audioItem.title );
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		// The ringtone entry needs both the flag and telephony hardware. Notification and alarm
		// entries only need their flags.
		if ( ringtoneEnabled )
			if ( hasTelephony() )
		menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );

		if ( notificationEnabled )
		menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );

		if ( alarmEnabled )
		menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );

		if ( shareEnabled )
		menu.add( 4, position, 0, R.string.audio_context_menu_share );

		return;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent link is offered only when the shared reachability check passes for the
		// "material" key.
		return parentReachability.isReachable( this, "material" );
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

	// Called to initialize the menu items.
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
    		
    	// The share item is always shown as an action with its own icon when enabled, and is
    	// removed otherwise.
    	if ( showShareAction )
    	{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}

			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
	    		shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		
        // The refresh item is kept only when the playlist can be expanded. A refresh animation
        // requested before the menu existed is replayed now that the item is known.
        if ( needRefresh )
		{
			refreshItem = menu.findItem( R.id.refresh );
        	if ( progressPending )
        		updateRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		
        return super.onCreateOptionsMenu( inflater, menu, false );
	}
	
	// Handles menu item selection.
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// handled stays false for cases that do not set it, so those items are also offered to the
		// parent class.
		boolean 	handled = false;

		// Handle the menu items.
		switch ( item.getItemId() )
		{
			case R.id.refresh:
			{
				// The scroll position is saved first, so the list returns to it after the expanded
				// playlist is shown.
				savePlaylistState();
    			expandPlaylist();
    			
		        String label = Audio294984.getEventName();
		        String category = getActivityTitleForAnalytics();
		        
	        	handled = true;
				break;
		    }
		    	
			case R.id.shuffle_mode_on:
			{
				// Menu choices pass no message, so unlike the indicator buttons they show no
				// toast.
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );

	        	break;
		    }
		    	
			case R.id.shuffle_mode_off:
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );

	        	break;
		    }
		    	
			case R.id.repeat_mode_off:
			{
    			// The repeat choices are only accepted while a playlist exists.
    			if ( playlist != null )
    			{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
		    	}

	        	break;
		    }
		    	
			case R.id.repeat_mode_single:
			{
    			if ( playlist != null )
    			{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
	    		}

	        	break;
		    }
		    	
			case R.id.repeat_mode_all:
			{
    			if ( playlist != null )
    			{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
		    	}

	        	break;
		    }
		    	
			case R.id.goto_current_track:
			{
	 			// This item always answers with the no_current_track toast.
	 			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	 			handled = true;
	        	break;
		    }
		    	
			case R.id.stop:
			{
				if ( audioService != null )
				{
		        	// Stopping goes through a started-service intent, not a direct call on the
		        	// bound service.
		        	Intent		stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );

		        	startService( stopIntent );
				}

				handled = true;
	        	break;
		    }
		    	
		    case R.id.share:
		    {
		        // The share text is taken from the service when it has a track, then from this
		        // playlist's current item, and otherwise uses a default. For example, a remote
		        // track titled "Song" gives the listening_to text for "Song" followed by a space
		        // and the track's uri.
		        String nowPlayingText = "";
		        
		        if ( ( audioService != null ) && ( audioService.hasTrack() ) )
		        {
			        String title = audioService.getNowPlayingText();

					if ( ( title != null ) && ( title.length() > 0 ) && ( !title.equals( getString( R.string.no_track ) ) ) )
					{
						nowPlayingText = getString( R.string.listening_to, title );
					}
				
					// Append the link of a remote track.
					AudioItem		currentAudioItem = audioService.getCurrentItem();

					if ( ( currentAudioItem != null ) && ( currentAudioItem.isRemote() ) )
					{
						if ( nowPlayingText.length() > 0 )
							nowPlayingText += " ";
						nowPlayingText += currentAudioItem.uri;
		        	}
				}
	        	else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
	        	{
					nowPlayingText = buildNowPlayingText( playlist.getCurrentItem() );
	        	}

				if ( nowPlayingText.length() == 0 )
				nowPlayingText = getString( R.string.listening_to, StationNames.getName( this, accentColor ) );

	        	Intent shareIntent = new Intent( Intent.ACTION_SEND );
	        	shareIntent.setType( "text/plain" );
	        	shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );

	        	startActivity( shareIntent );

	        	handled = true;
			    break;
		    }
		}

		// Unhandled items go to the parent, and its answer becomes the result.
		if ( !handled )
		{
			// Pass other menu item events to the parent class.
			boolean		parentHandled = super.onOptionsItemSelected( item );
	    	if ( parentHandled )
	    		return true;

		    return false;
	    }
	    else
	    {
			return true;
	    }
	}

	// Updates the menu appearance before it's displayed.
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// The checked entries follow the saved shuffle and repeat modes each time the menu opens.
		MenuItem				shuffleOptionsItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleOptionsItem != null )
		{
			SubMenu shuffleMenu = shuffleOptionsItem.getSubMenu();
			if ( shuffleMenu != null )
			{
				MenuItem itemToCheck = shuffleMenu.findItem( ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if ( itemToCheck != null )
				{
					itemToCheck.setChecked( true );
				}
    		}
		}
			
		MenuItem				repeatOptionsItem = menu.findItem( R.id.repeat_mode );
		if ( repeatOptionsItem != null )
		{
			SubMenu repeatMenu = repeatOptionsItem.getSubMenu();
    		if ( repeatMenu != null )
    		{
				int				menuId;

    			// An unexpected mode falls through to OFF.
    			switch ( getRepeatMode() )
    			{
	    			default:
	    			case OFF:
	    			{
						menuId = R.id.repeat_mode_off;
	    				break;
					}
		    			
					case ALL_TRACKS:
					{
						menuId = R.id.repeat_mode_all;
	    				break;
					}
		    			
					case ONE_TRACK:
					{
						menuId = R.id.repeat_mode_single;
	    				break;
					}
    			}
    			
				MenuItem itemToCheck = repeatMenu.findItem( menuId );
				if ( itemToCheck != null )
				{
					itemToCheck.setChecked( true );
				}
    		}
		}
			
		return super.onPrepareOptionsMenu( menu );
	}
	
	// Handles item selection for the context menu.
	@Override
    public boolean onContextItemSelected( MenuItem item )
    {
    	// The item id holds the list position set in onCreateContextMenu; -1 marks items that this
    	// activity did not create.
    	int 		menuPosition = item.getItemId();

    	if ( menuPosition == -1 )
    		return super.onContextItemSelected( item );

    	int			groupId = item.getGroupId();

    	switch ( groupId )
    	{
	    	case 1:
	    	{
				// Setting a sound first needs write-settings access; without it the user is sent
				// to the settings screen, and the storage step follows on return. The item counts
				// as handled even while a dialog is still waiting.
				if ( ringtoneEnabled )
				{
					if ( canWriteSettings() )
					{
						requestRingtonePermission( 1, menuPosition );
					}
		    	    else
		    	    {
		    	    	requestWriteSettingsPermission( 1, menuPosition );
		    	    }

		        	return true;
				}
				
	    		break;
			}

	    	case 2:
	    	{
				if ( notificationEnabled )
				{
					if ( canWriteSettings() )
					{
						requestRingtonePermission( 2, menuPosition );
					}
		    	    else
		    	    {
		    	    	requestWriteSettingsPermission( 2, menuPosition );
		    	    }

		        	return true;
				}

	    		break;
		    }

	    	case 3:
	    	{
				if ( alarmEnabled )
				{
					if ( canWriteSettings() )
					{
						requestRingtonePermission( 3, menuPosition );
					}
		    	    else
		    	    {
		    	    	requestWriteSettingsPermission( 3, menuPosition );
		    	    }

			        return true;
				}

	   			break;
		    }

	    	case 4:
	    	{
				if ( !shareEnabled )
					break;

		        // Sharing needs a playlist and an item at that position; each missing piece gets
		        // its own error toast and falls through to the final return true.
		        Intent intent = null;
				if ( playlist != null )
				{
	    			AudioItem shareItem = playlist.getItem( menuPosition );
	    			if ( shareItem != null )
					{
				        String nowPlayingText = buildNowPlayingText( shareItem );
				        if ( nowPlayingText.length() == 0 )
				        	nowPlayingText = getString( R.string.listening_to, StationNames.getName( this, accentColor ) );

				        intent = new Intent( Intent.ACTION_SEND );
				        intent.setType( "text/plain" );
				        intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
					}
	    			else
	    			{
			 			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    			}
				}
				else
				{
		 			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if ( intent != null )
				{
			        startActivity( intent );
					       
			        return true;
				}

		    	break;
	    	}

			case 6:
			{
				if ( playlist != null )
				{
					AudioItem		trackItem = playlist.getItem( menuPosition );

					if ( trackItem != null )
					{
						// The item is stored first, because dialog 3's onPrepareDialog reads
						// pendingItem to start the info fetch.
						pendingItem = trackItem;

                        showDialog( 3 );
					}
				}
				return true;
			}

			case 11:
			{
				if ( playlist != null )
				{
					// Downloads are only offered for downloadable items that are not live streams;
					// others fall through to return true without any action.
					AudioItem cacheItem = playlist.getItem( menuPosition );
					if ( ( cacheItem == null ) || ( !cacheItem.isDownloadable() ) || ( cacheItem.type.isLiveStream() ) )
						break;

					// A fresh request code makes getService create a new PendingIntent. With an
					// equal intent and a reused code, the platform would hand back an existing one
					// with its old extras.
					int requestCode = IdGenerator.next( );
					Playlist loadFromPlaylist = playlist;
					String trackTitle = cacheItem.title;
					
					// This intent asks the audio service to play the track once the download
					// completes, and carries the playlist id and the manager prefix so the service
					// can find the playlist.
					Intent autoPlayIntent = new Intent( "com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class );
					autoPlayIntent.putExtra( "com.solnorel.kicau25.id.extra.TRACK_INDEX", menuPosition );
                    autoPlayIntent.putExtra( "com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0 );

					if ( loadFromPlaylist != null )
					{
		            	autoPlayIntent.putExtra( "com.solnorel.kicau25.id.extra.PLAYLIST_ID", loadFromPlaylist.id );
					}

		            autoPlayIntent.putExtra( "com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294984_PlaylistManager.getActionPrefix() );

					if ( ( trackTitle != null ) && ( !trackTitle.isEmpty() ) )
						autoPlayIntent.putExtra( "com.solnorel.kicau25.id.extra.TITLE", trackTitle );
		            
		            Intent loadPlaylistIntent = Audio294984_PlaylistManager.createLoadIntent( this, "Audio294984_playlist.json" );
                    // A nested PendingIntent lets the service reload the playlist file itself if
                    // it no longer has the playlist.
                    autoPlayIntent.putExtra( "com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadPlaylistIntent, 0 ) );
					
					PendingIntent autoPlayPendingIntent = PendingIntent.getService( this, requestCode, autoPlayIntent, 0 );
					if ( autoPlayPendingIntent == null )
					{
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					
					// A bound cache service is called directly; otherwise the same request is sent
					// by starting the cache service with extras.
					if ( audioCacheService != null )
					{
						audioCacheService.download( cacheItem.uri, false, true, autoPlayPendingIntent );
					}
					else
					{
						Intent autoDownloadIntent = new Intent( "com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        autoDownloadIntent.putExtra( "com.solnorel.kicau25.id.extra.FROM_URI", cacheItem.uri );
                        autoDownloadIntent.putExtra( "com.solnorel.kicau25.id.extra.AUTOPLAY", true );
                        autoDownloadIntent.putExtra( "com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", autoPlayPendingIntent );
                        startService( autoDownloadIntent );
					}

					String label = Audio294984.getEventName();
					String category = getActivityTitleForAnalytics();

					return true;
				}
				break;
			}

			case 12:
			{
				if ( playlist != null )
				{
					AudioItem cacheItem = playlist.getItem( menuPosition );
					if ( ( cacheItem == null ) || ( !cacheItem.isDownloadable() ) || ( cacheItem.type.isLiveStream() ) )
						break;

					if ( audioCacheService != null )
					{
						// A plain download queues the file with no playback afterwards.
						audioCacheService.queueDownload( cacheItem.uri );
					}
					else
					{
						Intent downloadIntent = new Intent( "com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        downloadIntent.putExtra( "com.solnorel.kicau25.id.extra.FROM_URI", cacheItem.uri );
                        downloadIntent.putExtra( "com.solnorel.kicau25.id.extra.AUTOPLAY", false );
                        startService( downloadIntent );
					}

					return true;
				}
				break;
			}

			case 13:
			{
				// Cancelling requires a bound cache service; there is no intent fallback here.
				if ( ( playlist != null ) && ( audioCacheService != null ) )
				{
					AudioItem cacheItem = playlist.getItem( menuPosition );
					if ( cacheItem == null )
						break;

					audioCacheService.cancelDownload( cacheItem.uri );
					return true;
				}
				break;
			}

			case 14:
			case 15:
			{
				// Groups 14 and 15 both start playback of the chosen row.
				playTrack( menuPosition );

				String label = Audio294984.getEventName();
				String category = getActivityTitleForAnalytics();

				return true;
			}

			case 16:
			{
    			if ( ( audioService == null ) || ( playlist == null ) )
					break;
				
				// Pause acts only when this row is the current track of the playlist the service
				// holds; otherwise the case falls through to return true without any action.
				if ( ( playlist.isSameAs( audioService.getPlaylist() ) ) && ( playlist.isCurrentIndex( menuPosition ) ) )
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay( false );

					Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( pauseIntent );
					
					return true;
				}

				break;
			}

			case 17:
			{
    			if ( ( audioService == null ) || ( playlist == null ) )
					break;
				
				// Stop uses the same check as pause.
				if ( ( playlist.isSameAs( audioService.getPlaylist() ) ) && ( playlist.isCurrentIndex( menuPosition ) ) )
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay( false );

					Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( stopIntent );
					
					return true;
				}

				break;
			}

			// Restart from the beginning. For the playing row the player seeks to 0 and the stored
			// progress is reset. For any other row only the stored progress is reset, which needs
			// the cache service.
			case 18:
			{
    			if ( ( audioService == null ) || ( playlist == null ) )
					break;
				
				boolean reloadAdapter = true;
				if ( ( playlist.isSameAs( audioService.getPlaylist() ) ) && ( playlist.isCurrentIndex( menuPosition ) ) )
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay( false );

					audioService.seekTo( 0 );
					
					if ( audioCacheService != null )
					{
						audioCacheService.setProgress2( playlist.getUri( menuPosition ), 0 );
					}
				}
				else
				{
					if ( audioCacheService != null )
					{
						audioCacheService.setProgress2( playlist.getUri( menuPosition ), 0 );
					}
					else
					{
						reloadAdapter = false;
					}
				}

				if ( reloadAdapter )
				{
					// recyclerView is used without a check here; onCreate assigns it before any
					// menu can appear.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();

					return true;
				}

			    return true;
			}
		
			case 19:
			{
				if ( playlist != null )
				{
					AudioItem cacheItem = playlist.getItem( menuPosition );
					if ( cacheItem == null )
						break;

					if ( audioCacheService != null )
					{
						audioCacheService.deleteCached( cacheItem.uri );
					}
					else
					{
						Intent deleteIntent = new Intent( "com.solnorel.kicau25.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                        deleteIntent.putExtra( "com.solnorel.kicau25.id.extra.FROM_URI", cacheItem.uri );
                        startService( deleteIntent );
					}
					
					return true;
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected( item );
			}
    	}
    	
		// Cases that break out of the switch still report the item as handled.
		return true;
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio294984_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
    public void onCreate( Bundle savedInstanceState )
    {
		super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio294984_activity_title );

        // The stub becomes the music controls layout. Passing -1 (View.NO_ID) as the inflated id
        // lets the inflated root keep the id from its own layout.
        ViewStub musicControls = (ViewStub)findViewById( R.id.music_controls );
        if ( musicControls != null )
        {
            musicControls.setLayoutResource( R.layout.music_controls );
            musicControls.setInflatedId( -1 );

            View controls = musicControls.inflate( );
            if ( controls == null )
            	musicControls.setVisibility( View.GONE );
        }
        
        // The buttons are looked up once and cached; updatePlayPauseButtons relies on these
        // fields.
        if ( playButton == null )
        	playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
        	playButton.setOnClickListener( this );
        if ( pauseButton == null )
        	pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
        	pauseButton.setOnClickListener( this );

        ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
        if ( prevButton != null )
        	prevButton.setOnClickListener( this );

        ImageButton nextButton = (ImageButton)findViewById( R.id.next );
        if ( nextButton != null )
        	nextButton.setOnClickListener( this );	

        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
        	shuffleButton.setOnClickListener( this );
        ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
        	repeatButton.setOnClickListener( this );

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

		// A chosen color survives, and only the -1 placeholder is replaced.
		if ( accentColor == -1 )
			accentColor = StationNames.getDefaultIndex( this );

		boolean		showingInfo = false;

		// Keys here must match the ones written in onSaveInstanceState.
		if ( savedInstanceState != null )
		{
			// Getting item if the activity was recreated.
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			
			// A fetch in progress counts as showing info, which forces a fresh playlist load
			// below.
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null )
				showingInfo = true;

			// Retrieve the fields if the info is currently shown.
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			
			statusText = savedInstanceState.getString( "StatusText" );
			// The restored title is put back in the view right away.
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			// Getting info status for updating the menu.
			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
			// A ringtone request waiting on a dialog or the settings screen continues after
			// recreation.
			permissionRequestCode = savedInstanceState.getInt( "PendingRequestType", -1 );
			permissionRequestTrack = savedInstanceState.getInt( "PendingTrackIndex", -1 );
		}

		// The launch intent's auto-play extra is read only on a fresh start, so rotation does not
		// replay the track.
		Intent		autoPlayIntent = getIntent( );
		if ( ( autoPlayIntent != null ) && ( savedInstanceState == null ) )
		{
			autoPlayTrack = autoPlayIntent.getIntExtra( "AutoPlayTrack", -1 );
			autoPlayIntent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = false;

		// When the manager is not already loading this playlist, the activity either asks it to
		// load or builds the playlist itself.
		if ( !Audio294984_PlaylistManager.isLoading( this ) )
		{
			// Check whether the playlist has entries that must be expanded by the playlist manager.
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio294984_track_types, R.array.Audio294984_track_files );
			if ( playlistExpandable )
			{
				needRefresh = true;

				// A cached playlist file younger than 24 hours (86,400,000 ms) is accepted; maxAge
				// becomes 0 when the track info dialog was open or being fetched.
				long maxAge = 24L * 60L * 60L * 1000L;
				if ( ( showingTrackInfo ) || ( showingInfo ) )
					maxAge = 0L;

				// Request the playlist manager to load the playlist.
				loadPlaylist( maxAge );
			}
			else
			{
				// Build the playlist directly from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );

				builder.path = "Audio294984/playlist_718718_671848_294984";

				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
								this,
								R.array.Audio294984_track_files,
								R.array.Audio294984_track_titles,
								R.array.Audio294984_track_descriptions,
								R.array.Audio294984_track_types );

				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();

				// Display the playlist.
				refreshAdapter();
			}
			
		}
		else
		{
			// While the manager is loading, only a fresh start recomputes the flags; a recreated
			// activity keeps its restored values.
			if ( savedInstanceState == null )
			{
				// Reset the flag to indicate whether it needed expansion.
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio294984_track_types, R.array.Audio294984_track_files );
				needRefresh = playlistExpandable;
			}

			// An ongoing expansion shows the refresh indicator. Because the menu does not exist
			// yet, updateRefreshItem defers it through progressPending.
			if ( Audio294984_PlaylistManager.isExpanding( this ) )
				updateRefreshItem( );
		}
			
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout layout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdManager.loadAd( this, layout );

        WindowManager wm = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        
        // The rotation is read only when a default display is available.
        if ( display != null )
        	displayRotation = display.getRotation();

    	// -1 tells applyThemeColors to take the color from the toolbar theme.
    	applyThemeColors( -1 );

        return;
    }

	@Override
    public void onClick( View v )
    {
    	if ( v == null )
    		return;

        Intent		playIntent;

        switch ( v.getId() )
        {
            case R.id.play:
            {
            	if ( audioService == null )
            		break;

   		    	// The service gets this playlist before the play intent, so play starts on the
   		    	// track selected here. Without a playlist, index 0 is sent.
   		    	audioService.setPlaylist( playlist );
   		    	audioService.resumePosition = 0;

				playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

				playIntent.putExtra( "com.solnorel.kicau25.id.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
                playIntent.putExtra( "com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0 );
				
		    	startService( playIntent );

				String label = Audio294984.getEventName();
				String category = getActivityTitleForAnalytics();

	            break;
	        }

            case R.id.pause:
            {
            	if ( audioService != null )
				{
		        	Intent		pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
		        			        	
		        	startService( pauseIntent );
	        	}

	            break;
	        }

            case R.id.stop:
            {
            	if ( audioService != null )
    			{
		        	Intent		stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
		        	startService( stopIntent );
	        	}

	            break;
	        }

            case R.id.prev:
            {
				// If the service plays this playlist, the service moves to the previous track;
				// otherwise only the local selection moves and the list is redrawn.
				if ( ( isCurrentPlaylistPlaying() ) )
				{
		        	Intent		prevIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
		        	startService( prevIntent );
	        	}
	        	else
	        	{
					if ( playlist == null )
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}

		    		playlist.previous();
		    		
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
		    	}

	            break;
	        }

            case R.id.next:
    	    {
				if ( ( isCurrentPlaylistPlaying() ) )
				{
		        	Intent		nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
		        	startService( nextIntent );
	        	}
	        	else
	        	{
					if ( playlist == null )
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}

		    		// The MANUAL reason is passed along to Playlist.next as it stands.
		    		playlist.next( Playlist.AdvanceReason.MANUAL );
		    		
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
		    	}

	            break;
	        }

            case R.id.indicator_shuffle:
            {
            	// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            	// the new mode.
            	if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
            		setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            	else
            		setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            	
	            break;
	        }

            case R.id.indicator_repeat:
            {
            	// Each tap cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            	switch ( getRepeatMode() )
            	{
            		case OFF:
            		{
	            		setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
	            		break;
            		}
            		
            		case ONE_TRACK:
            		{
	            		setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
	            		break;
            		}
            		
            		case ALL_TRACKS:
            		{
	            		setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
	            		break;
            		}
            	}
            	
	            break;
	        }

        }
    }

	@Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
		
		return;
	}

    // Called when retaining the instance for the new configuration.
	@Override
    public Object onRetainCustomNonConfigurationInstance( )
    {
		// The flag is set when the framework asks for a retained instance, and onPause clears it.
		activityRetained = true;

        return super.onRetainCustomNonConfigurationInstance( );
    }

	// Sent before the activity is going into the background.
    @Override
    protected void onPause( )
    {
    	super.onPause( );
			
		// Remember the scroll position and the playlist state.
		savePlaylistState();

		// savePlaylistState runs on every pause, so the list position is stored before the
		// activity can be killed.
		activityRetained = false;
		
        return;
    }

	@Override
    protected void onUserLeaveHint( )
    {
    }

	@Override
    public void onSaveInstanceState( Bundle outState )
    {
    	super.onSaveInstanceState( outState );

    	// Save item if getting track info.
    	if ( pendingItem != null )
    		outState.putParcelable( "GettingTrackInfo", pendingItem );

    	// Save last data that didn't match shoutcast's format.
    	outState.putString( "LastBad7Html", lastBadHtml );

    	// Save showing track info flag.
    	outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

    	// Save retrieved info.
		if ( showingTrackInfo )
		{
			if ( trackInfoView != null )
			{
				View scrollView = trackInfoView.findViewById( R.id.scrollview );
				if ( scrollView != null )
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
				}
			}
		}

    	// The info fields are always saved, even when null, so a recreated dialog shows the same
    	// text.
    	outState.putString( "TrackInfoTitle", trackInfoTitle );
    	outState.putString( "TrackInfoAlbum", trackInfoAlbum );
    	outState.putString( "TrackInfoArtist", trackInfoArtist );
    	outState.putString( "TrackInfoYear", trackInfoYear );
    	outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    	outState.putString( "TrackInfoDescription", trackInfoDescription );

		// Save those for updating the menu.
    	outState.putBoolean( "StartProgressWhenActionReady", progressPending );
    	outState.putBoolean( "NeedRefreshAction", needRefresh );
    	outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		// Save the status text message.
    	outState.putString( "StatusText", statusText );
    	// A ringtone request in progress is saved so that a result arriving after recreation still
    	// knows its track.
    	outState.putInt( "PendingRequestType", permissionRequestCode );
    	outState.putInt( "PendingTrackIndex", permissionRequestTrack );
    	
        return;
    }

   	// Called when the activity becomes visible. Binds to the audio service, creating it if needed.
	@Override
    protected void onStart( )
    {
    	super.onStart( );

    	// The player type is read on every start so that preference changes take effect.
    	playerType = PodcastPreferences.getPlayerType( this );
    	
	    if ( ( !serviceConnected ) && ( !serviceBinding ) )
    	{
			Intent playIntent = new Intent( "com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class );
            playIntent.putExtra( "com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0 );
		    
		    // The flag is set before binding, so onStop unbinds even if the connection callback
		    // has not arrived yet.
		    serviceBinding = true;
		    
		    // BIND_AUTO_CREATE creates the audio service if it is not running.
		    bindService( playIntent, playbackConnection, BIND_AUTO_CREATE );
    	}

    	// Registration happens here and removal in onStop, so broadcasts only reach a visible
    	// activity.
    	if ( audioServiceReceiver == null )
    	{
	    	IntentFilter   		filter = new IntentFilter( "com.solnorel.kicau25.id.broadcast.STATE_CHANGED" );

			filter.addAction( "com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.solnorel.kicau25.id.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.solnorel.kicau25.id.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.solnorel.kicau25.id.broadcast.ERROR" );
		 		
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}
		
    	if ( setRingtoneReceiver == null )
    	{
	    	IntentFilter   		filter = new IntentFilter( "com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET" );

			filter.addAction( "com.solnorel.kicau25.id.SetRingtoneService.ERROR" );

			filter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				broadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}
		
    	// Register to receive messages about updated playlists.
		if ( playlistManagerReceiver == null )
    	{
	    	IntentFilter   		filter = new IntentFilter( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.broadcast.PLAYLIST_LOADED" );

			filter.addAction( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.broadcast.PLAYLIST_SAVED" );
	        filter.addAction( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
	        filter.addAction( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.broadcast.ERROR" );

			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				broadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

    	// The controls are refreshed from whatever state is known; playbackConnection refreshes
    	// again once the service connects.
    	refreshUi();

    	return;
    }

	@Override
    protected void onStop( )
    {
    	super.onStop( );

		// Persist the playlist unless the playlist manager is busy with it.
		if ( ( playlistExpandable ) && ( !Audio294984_PlaylistManager.isSaving( this ) ) )
    		savePlaylist( );
		
    	// A running cache sync is cancelled so it cannot redraw a stopped activity.
    	if ( cacheSyncTask != null )
    	{
   			cacheSyncTask.cancel( true );
    		cacheSyncTask = null;
    	}

		// Unbinding happens whether the bind completed or is still pending, and both flags are
		// reset so onStart binds again.
		if ( ( serviceConnected ) || ( serviceBinding ) )
		{
	    	unbindService( playbackConnection );
			serviceConnected = false;
			serviceBinding = false;
		}

		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// The blinker is started again when the service reconnects in a paused state.
		if ( blinker != null )
			blinker.stop();

		// These views are looked up again after a restart; nulling seekBar also ends the
		// progressUpdater loop.
		trackTitleView = null;
		
		seekBar = null;
      
       	// The refresh indicator is collapsed and the deferred flag cleared, so no stale animation
       	// is replayed.
       	stopRefreshAnimation();
    	
    	return;
    }

	@Override
    protected void onResume( )
    {
    	super.onResume( );

        return;
    }

	@Override
    protected void onRestart()
    {
    	super.onRestart();
    	
		// Returning to an expandable playlist reloads it: an expanded playlist is expanded again,
		// a saved one is loaded if its file is younger than 24 hours, and any other status is left
		// alone.
		if ( playlistExpandable )
    	{
    		AdManager.reset();

    		PlaylistStatus		playlistStatus = Audio294984_PlaylistManager.getStatus( this );
    		
    		if ( playlistStatus == PlaylistStatus.EXPANDED )
    		{
    			expandPlaylist();
    		}
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				loadPlaylist( 24L * 60L * 60L * 1000L );
			}
    	}
	}

	// Sent before the activity is destroyed.
	@Override
    protected void onDestroy( )
    {
		// The info task is cancelled so its listener cannot post dialogs to a destroyed activity.
		if ( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

    	super.onDestroy();
    	
		return;
    }

	// Creates dialogs.
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id )
        {
            // Dialog 3 is the progress dialog shown while track info is fetched; onPrepareDialog
            // starts the fetch.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );

                String message = getString( R.string.getting_track_info );
            	progressDialog.setMessage( message );
            	progressDialog.setIndeterminate( true );
               
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() 
                {
                	@Override
            		public void onCancel( DialogInterface dialog )
                	{
            			if ( pendingTask != null )
            			{
            				pendingTask.cancel( true );
            				pendingTask = null;
            				pendingItem = null;

                			// Removing the dialog means the next showDialog(3) creates and
                			// prepares a fresh one.
                			removeDialog( 3 );
            			}
                	}
               });
            
        	    return progressDialog;
            }

            // Dialog 2 shows the fetched track info; its view is inflated anew on each creation
            // and filled in onPrepareDialog.
            case 2:
			{
				LayoutInflater factory = LayoutInflater.from( this );
				trackInfoView = factory.inflate( R.layout.audio_track_info, null );

				// Build and return the track info dialog used to display the stored and live stream info.
				return new AlertDialog.Builder( this )
				.setTitle( R.string.track_info_dialog_title )
				.setView( trackInfoView )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						// Closing the dialog either way clears the flag, so later saves do not
						// read its scroll offset and recreation does not reopen it.
						showingTrackInfo = false;
					}
				} )
				.setOnCancelListener( new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				} )
				.create();
			}
		}
		
        return super.onCreateDialog( id );
    }

	// Updates the dialogs right before they are shown.
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
    	super.onPrepareDialog( id, dialog );

    	switch ( id )
        {
            case 3:
            {
            	final AudioItem pending = pendingItem;
            	if ( pending != null )
            	{
            		// A live stream gets a status fetch unless its uri matches lastBadHtml; in
            		// that case the item is shown at once with empty stream info.
            		if ( pending.type.isLiveStream() )
            		{
	    	    		if ( isStatusChanged( pending.uri ) )
            			{
							pendingItem = pending;

							MetadataFetchTask shoutcastTask = new MetadataFetchTask( new Audio294984ShoutcastInfoListener( this, pending ) );

							pendingTask = shoutcastTask;
    	    		    	shoutcastTask.execute( new String[] { pending.uri } );
    	    		    	return;
            			}

	    		    	showTrackInfo( pending, ShoutcastInfo.empty() );
	    		    	return;
            		}

            		pendingItem = pending;

			    	// Asset, stream and live fetches all end in this listener or in showTrackInfo,
			    	// which clear pendingTask and pendingItem.
			    	TrackInfoListener listener = new Audio294984TrackInfoReceivedListener( this, pending );

            		// For example, folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; a
            		// null or empty folder uses the uri alone.
            		if ( pending.isAsset() )
            		{
            			AssetInfoTask assetTask = new AssetInfoTask( listener );
            			pendingTask = assetTask;

            			try
            			{
            				String path = pending.uri;
            				String folder = ( playlist != null ) ? playlist.folder : null;
            				String assetPath = ( ( folder != null ) && ( !"".equals( folder ) ) ) ? folder + "/" + path : path;

            				assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
            				return;
            			}
            			catch ( IOException e )
            			{
            				e.printStackTrace();

            				pendingTask = null;
            				pendingItem = null;

            				if ( uiHandler != null )
            				{
            					uiHandler.post( new Audio294984TrackInfoFailedRunnable( this, pending ) );
            				}
            				return;
            			}
            		}

            		// Items that are neither assets nor live streams are read from their uri by a
            		// stream info task.
            		StreamInfoTask streamTask = new StreamInfoTask( listener );
            		pendingTask = streamTask;
            		streamTask.execute( new String[] { pending.uri } );
            		return;
           		}

            	// With no pending item, the progress dialog is removed right after it is prepared
            	// and the failure shown.
            	if ( uiHandler != null )
            	{
            		uiHandler.post( new Audio294984TrackInfoMissingRunnable( this ) );
            	}
            	
            	break;
            }
            
            case 2:
			{
				// Dialog 2 is filled only while the flag is set, which showTrackInfo sets before
				// showing it.
				if ( !showingTrackInfo )
					break;
					
				if ( trackInfoView == null )
					break;
					
				TextView titleTextView = (TextView)trackInfoView.findViewById( R.id.title_text );
            	if ( titleTextView != null )
            	{
	            	// A missing or empty title shows the track_has_no_title text.
	            	titleTextView.setText( ( trackInfoTitle == null ) || ( trackInfoTitle.length() <= 0 ) ? getString( R.string.track_has_no_title ) : trackInfoTitle );
            	}
				
            	View artistLabelView = trackInfoView.findViewById( R.id.artist_heading );
            	View artistMarginView = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
				// Each field below follows one rule: an empty or null value hides its heading,
				// separator line and text, and a non-empty one shows all three.
				if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
				{
					if ( artistLabelView != null )
						artistLabelView.setVisibility( View.VISIBLE );
					if ( artistMarginView != null )
						artistMarginView.setVisibility( View.VISIBLE );

					if ( artistText != null )
					{
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistLabelView != null )
						artistLabelView.setVisibility( View.GONE );
					if ( artistMarginView != null )
						artistMarginView.setVisibility( View.GONE );
					if ( artistText != null )
						artistText.setVisibility( View.GONE );
				}
            	
            	View albumLabelView = trackInfoView.findViewById( R.id.album_heading );
            	View albumMarginView = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
				if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
				{
					if ( albumLabelView != null )
						albumLabelView.setVisibility( View.VISIBLE );
					if ( albumMarginView != null )
						albumMarginView.setVisibility( View.VISIBLE );

					if ( albumText != null )
					{
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumLabelView != null )
						albumLabelView.setVisibility( View.GONE );
					if ( albumMarginView != null )
						albumMarginView.setVisibility( View.GONE );
					if ( albumText != null )
						albumText.setVisibility( View.GONE );
				}
            	
            	View yearLabelView = trackInfoView.findViewById( R.id.year_heading );
            	View yearMarginView = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
				if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
				{
					if ( yearLabelView != null )
						yearLabelView.setVisibility( View.VISIBLE );
					if ( yearMarginView != null )
						yearMarginView.setVisibility( View.VISIBLE );

					if ( yearText != null )
					{
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearLabelView != null )
						yearLabelView.setVisibility( View.GONE );
					if ( yearMarginView != null )
						yearMarginView.setVisibility( View.GONE );
					if ( yearText != null )
						yearText.setVisibility( View.GONE );
				}
            	
            	View shoutcastMetadataLabel = trackInfoView.findViewById( R.id.shoutcast_heading );
            	View shoutcastMarginView = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastMetadata = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
				{
					if ( shoutcastMetadataLabel != null )
						shoutcastMetadataLabel.setVisibility( View.VISIBLE );
					if ( shoutcastMarginView != null )
						shoutcastMarginView.setVisibility( View.VISIBLE );

					if ( shoutcastMetadata != null )
					{
						shoutcastMetadata.setText( trackInfoShoutcast );
						shoutcastMetadata.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastMetadataLabel != null )
						shoutcastMetadataLabel.setVisibility( View.GONE );
					if ( shoutcastMarginView != null )
						shoutcastMarginView.setVisibility( View.GONE );
					if ( shoutcastMetadata != null )
						shoutcastMetadata.setVisibility( View.GONE );
				}
            	
            	View descriptionLabelView = trackInfoView.findViewById( R.id.description_heading );
            	View descriptionMarginView = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
				if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
				{
					if ( descriptionLabelView != null )
						descriptionLabelView.setVisibility( View.VISIBLE );
					if ( descriptionMarginView != null )
						descriptionMarginView.setVisibility( View.VISIBLE );

					if ( descriptionText != null )
					{
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );

						// Scroll back to the previous position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// content; an earlier scroll would be clamped to an empty view.
							scrollView.post( new Runnable() 
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								} 
							} );
						}
					}
				}
				else
				{
					if ( descriptionLabelView != null )
						descriptionLabelView.setVisibility( View.GONE );
					if ( descriptionMarginView != null )
						descriptionMarginView.setVisibility( View.GONE );
					if ( descriptionText != null )
						descriptionText.setVisibility( View.GONE );
				}

            	break;
            }
        }
    }

	@Override
	public void onBackPressed( )
	{
        super.onBackPressed( );
	    
	    return;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}
        
	// Colors the music controls with the given color, or with the toolbar theme's colors when -1 is passed.
	private void applyThemeColors( int newAccentColor )
	{
		int		themeId;
		
		// -1 takes the primary color of the toolbar theme; any other value is used as given. If
		// the theme attribute is missing, activeColor keeps its previous value.
		if ( newAccentColor == -1 )
		{
			themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        	if ( themeId != 0 )
        	{
        		activeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeId ) );
        	}
		}
		else
		{
			activeColor = newAccentColor;
		}
        
		// The shuffle and repeat indicators use the theme's secondary color derived from
		// activeColor, or activeColor itself when the theme is missing.
		inactiveColor = activeColor;
		themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
    	if ( themeId != 0 )
    		inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, themeId ), activeColor );

		ImageView playButton = (ImageView)findViewById( R.id.play );
		if ( playButton != null )
			playButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		ImageView pauseButton = (ImageView)findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		TextView contentTitleText = (TextView)findViewById( R.id.track_title );
		if ( contentTitleText != null )
			contentTitleText.setTextColor( activeColor );
		TextView currentTimeText = (TextView)findViewById( R.id.time_current );
		if ( currentTimeText != null )
			currentTimeText.setTextColor( activeColor );

		ImageView prevButton = (ImageView)findViewById( R.id.prev );
		if ( prevButton != null )
			prevButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		ImageView nextButton = (ImageView)findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		
		ImageView shuffleImageView = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( shuffleImageView != null )
			shuffleImageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		ImageView repeatImageView = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatImageView != null )
			repeatImageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

		TextView totalTimeText = (TextView)findViewById( R.id.time_total );
		if ( totalTimeText != null )
			totalTimeText.setTextColor( activeColor );

		return;
	}

	// Sets the track at the given position as ringtone, notification or alarm sound.
	private void setAsRingtone( int position, int ringtone )
	{
    	// Make sure the external storage is available (e.g. not removed).
		if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
	 		// Every failure below ends with a toast and no service call.
	 		Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtone ) ), Toast.LENGTH_LONG).show();
			return;
		}

		if ( playlist == null )
		{
	 		Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem		audioItem = null;

		// An index outside the playlist is reported the same way as a missing item.
		if ( playlist.isValidIndex( position ) )
			audioItem = playlist.getItem( position );
		if ( audioItem == null )
		{
	 		Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Live streams cannot be set as a sound; the message names the requested sound type.
		if ( audioItem.type.isLiveStream() )
		{
			String s = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtone ) );
			
	 		Toast.makeText( this, s, Toast.LENGTH_LONG).show();
		}
		else
		{
			// Type 1, the phone ringtone, is refused on devices without telephony.
			if ( ( !hasTelephony() ) && ( ringtone == 1 ) )
			{
		 		Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		
				return;
			}
		
			// SetRingtoneService does the work from the item, the playlist folder and the type.
			Intent setIntent = new Intent( this, SetRingtoneService.class );
			setIntent.putExtra( "com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioItem );
			setIntent.putExtra( "com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
			setIntent.putExtra( "com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", ringtone );
			startService( setIntent );
		}
		
		return;
	}

	// Builds the "listening to" text to share for a track.
	private String buildNowPlayingText(AudioItem item) {
		String itemDetails = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean isAlbumSet = album != null && album.length() > 0;
				boolean isArtistSet = artist != null && artist.length() > 0;
				boolean isYearSet = year != null && year.length() > 0;
				// Details go in parentheses in the order album, artist, year. For example, title
				// "Song", artist "Ann" and year "1999" with no album give "Song (Ann, 1999)".
				if (isAlbumSet || isArtistSet || isYearSet) {
					title += " (";
					if (isAlbumSet) {
						title += album;
						if (isArtistSet) {
							title += ", " + artist;
						}
						if (isYearSet) {
							title += ", " + year;
						}
					} else {
						if (isArtistSet) {
							title += artist;
							if (isYearSet) {
								title += ", " + year;
							}
						} else {
							if (isYearSet) {
								title += year;
							}
						}
					}
					title += ")";
				}
				itemDetails = title;
				// Remote items have their uri appended after a space.
				if (item.isRemote()) {
					if (title.length() > 0) {
						itemDetails += " ";
					}
					itemDetails += item.uri;
				}
			} else {
				// Without a title, only the uri is used. With neither, the details are empty and
				// so is the result.
				String from = item.uri;
				if (from != null && from.length() > 0) {
					itemDetails = item.uri;
				}
			}
		}
		// Non-empty details are wrapped in the listening_to text; otherwise the empty string lets
		// callers use their own fallback.
		return itemDetails.length() > 0 ? getString(R.string.listening_to, itemDetails) : "";
	}

	// Updates the details about the currently playing track (e.g. title), if available.
	private void refreshUi() {
		// The seek bar is looked up on every call because onStop nulls it; a layout without one
		// skips the whole update.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// The controls are live only when the service plays this playlist; otherwise everything is
		// reset to the idle look.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				// The maximum is the duration, in the same units as the positions that
				// TimeFormatter formats.
				seekBar.setMax(audioService.getDuration());

				// If no title, or a generic "no track" message is set, update it in the TextView.
				if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				String timeText;

				// A position of -1 shows as 0:00 at the start of the bar.
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}

				setCurrentTime(timeText);

				int time = audioService.getDuration();

				if (time != -1) {
					timeText = TimeFormatter.format(time);
				} else {
					timeText = "0:00";
				}

				setTotalTime(timeText);

				if (audioService.isPlaying()) {
					// While playing, progressUpdater takes over and reposts itself every second.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
					// Only user drags seek, and only on this playlist's player; the time label
					// follows the drag either way.
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(seekPosition);
						}
						String timeText = TimeFormatter.format(seekPosition);
						setCurrentTime(timeText);
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			// The list is redrawn so row indicators lose any playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends when the service or seek bar is gone, which onStop and onDestroy bring
			// about.
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();

			if (position != -1) {
				seekBar.setProgress(position);
				String timeText = TimeFormatter.format(position);
				setCurrentTime(timeText);
			} else {
				// A position of -1 is clamped by SeekBar to its minimum, so the bar shows the
				// start.
				seekBar.setProgress(position);
				String timeText = "0:00";
				setCurrentTime(timeText);
			}
			
			// The updater reposts only while playing; pausing or stopping ends the loop until
			// refreshUi starts it again.
			if ( audioService.isPlaying() )
			{
				seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};

	private void setTotalTime( String status )
	{
		// The view is cached after the first lookup; a layout without it makes the call a no-op.
		if ( totalTimeView == null )
			totalTimeView = (TextView)findViewById( R.id.time_total );
		
		if ( totalTimeView != null )
			totalTimeView.setText( status );

		return;
	}

	private void setCurrentTime( String status )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView)findViewById( R.id.time_current );
		
		if ( currentTimeView != null )
			currentTimeView.setText( status );

		return;
	}

	private void setTrackTitle( String title )
	{
		// The text is recorded even when no view exists, so the saved state and later comparisons
		// still see it.
		statusText = title;

		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById( R.id.track_title );
		
		if ( trackTitleView != null )
			trackTitleView.setText( title );

		return;
	}
	
	private void updatePlayPauseButtons( boolean progress )
	{
		// The pause button shows only when progress is requested and the service plays this
		// playlist; in every other case play shows.
		boolean			showProgress = ( ( progress ) && ( isCurrentPlaylistPlaying() ) );
		
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
		{
			if ( showProgress )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
		{
			if ( showProgress )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}

		return;
	}

    private void updateShuffleIcon( Playlist.ShuffleMode playlistMode )
    {
        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleButton == null )
			return;

		// The default and SEQUENTIAL cases both restore the plain icon in the inactive color;
		// SHUFFLE keeps the icon and switches it to the active color.
		switch ( playlistMode )
        {
            default:
            {
		        shuffleButton.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_shuffle_black_24dp ) );
		        shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		        break;
			}

            case SEQUENTIAL:
            {
		        shuffleButton.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_shuffle_black_24dp ) );
		        shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		        break;
			}
			
            case SHUFFLE:
            {
		        shuffleButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		        break;
			}
        }
    }

    private void updateRepeatIcon( Playlist.RepeatMode playlistMode )
    {
        ImageView repeatImageView = (ImageView)findViewById( R.id.indicator_repeat );

        if ( repeatImageView == null )
			return;

        // OFF and unknown modes use the plain icon in the inactive color, ONE_TRACK the
        // single-repeat icon, and ALL_TRACKS the plain icon, both in the active color.
        switch ( playlistMode )
        {
            default:
            case OFF:
            {
    	        repeatImageView.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                repeatImageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    	        break;
    		}
            
            case ONE_TRACK:
            {
                repeatImageView.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                repeatImageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                break;
    		}
            
            case ALL_TRACKS:
            {
                repeatImageView.setImageDrawable( getResources( ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                // The second setColorFilter replaces this one, so the active color is what shows.
                repeatImageView.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                repeatImageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    	        break;
    		}
        }
    }

	private void loadPlaylist( long maxAgeMs )
	{
		// The manager reads the named file and reports PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
		// ERROR; a file older than maxAgeMs is rejected.
		Intent		intent = new Intent( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.action.LOAD", null, this, Audio294984_PlaylistManager.class );

		intent.putExtra( "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294984_playlist.json" );
		intent.putExtra( "com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs );
		
		startService( intent );

		return;
	}

	private void expandPlaylist( )
	{
        Intent		intent = new Intent( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294984_PlaylistManager.class );

		// Hand the playlist settings to the playlist manager, which expands it from the resources.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		
		builder.path = "Audio294984/playlist_718718_671848_294984";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio294984_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294984_track_files );
        intent.putExtra( "com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294984_track_titles );
        intent.putExtra( "com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294984_track_descriptions );
        intent.putExtra( "com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294984_track_types );

        intent.putExtra( "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294984_playlist.json" );
        // The manager saves the playlist after expanding, which is why the expanded branch of the
        // receiver does not save.
        intent.putExtra( "com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

        // The refresh indicator starts now and stops when an expansion result or error arrives.
        updateRefreshItem();
		
		return;
	}

	private void savePlaylist( )
	{
        Intent		intent = new Intent( "com.solnorel.kicau25.id.Audio294984.PlaylistManager.action.SAVE", null, this, Audio294984_PlaylistManager.class );
			
		intent.putExtra( "com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294984_playlist.json" );

		// The manager saves whatever playlist is set as current, so it must be set before the
		// service starts.
		Audio294984_PlaylistManager.setCurrentPlaylist( playlist );
		
		startService( intent );

		return;
	}

	// Hands the given playlist to the audio service, keeping the playing track selected when the service
	// was playing a matching playlist.
	private void replaceServicePlaylist( Playlist newPlaylist )
	{
		// Without a service or a playlist there is nothing to hand over.
		if ( ( audioService == null ) || ( newPlaylist == null ) )
			return;

		Playlist		serviceOldPlaylist = audioService.getPlaylist();

		if ( serviceOldPlaylist != null )
		{
			Playlist.sync();

			if ( !serviceOldPlaylist.isEqualTo( playlist ) )
			{
				// A different playlist in the service is left untouched, so the user's current
				// playback continues.
				if ( !serviceOldPlaylist.isSameAs( newPlaylist ) )
					return;

				// The current track is carried over. When the old index no longer points at the
				// playing item, the item is looked up in the new playlist by identity and then by
				// uri; for example, a playing item at index 2 that now sits at index 4 selects 4.
				int trackIndex = serviceOldPlaylist.getCurrentIndex();
				if ( ( trackIndex == -1 ) || ( !AudioItem.areSame( serviceOldPlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) ) )
				{
					AudioItem		playingItem = audioService.getCurrentItem();

					if ( playingItem != null )
					{
						trackIndex = newPlaylist.indexOf( playingItem );
						if ( trackIndex == -1 )
						{
							trackIndex = newPlaylist.indexOfUri( playingItem.uri );
						}
					}
					else
					{
						trackIndex = -1;
					}
				}

				if ( newPlaylist.isValidIndex( trackIndex ) )
				{
					newPlaylist.setCurrentIndex( trackIndex );
				}
			}

			// The new playlist takes the service's player state so the rows show it.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist( newPlaylist );
		audioService.resumePosition = 0;
	}

	// Whether the cache file with the given name exists.
	private boolean isCacheFileValid( String fileName )
	{
		// A null or empty name, or no bound cache service, counts as invalid.
		return ( audioCacheService != null ) && ( fileName != null ) && ( fileName.length() > 0 ) && ( new File( audioCacheService.getCachePath( fileName ) ).exists() );
	}

	// Handles the connection to the audio service.
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The binder carries a reference to the service; if the reference is gone,
			// audioService is null and most steps below are skipped.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			
			serviceConnected = true;

			refreshUi();

			if ( audioService != null )
			{
				if ( ( isCurrentPlaylistPlaying() ) && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
				{
					if ( blinker != null )
						blinker.start();
				}
			}

			if ( ( playlist != null ) && ( audioService != null ) )
			{
				Playlist		servicePlaylist = audioService.getPlaylist();
			
				// If the service holds this playlist, its copy is adopted so both share one
				// selection. An empty or missing service playlist is replaced with this one.
				if ( ( servicePlaylist != null ) && ( servicePlaylist.size() != 0 ) )
				{
					// Use the service's copy if it holds this activity's playlist.
					if ( playlist.isSameAs( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay( false );

						// The adapter switches to the service's copy so rows reflect its state.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.resumePosition = 0;
					audioService.setAutoPlay( false );
				}
			
				// If there's a track index pending, play it now.
				if ( autoPlayTrack >= 0 )
				{
					// Auto-play interrupts only a stopped player or one paused on another
					// playlist; the index is consumed either way, so a reconnect does not replay
					// it.
					if ( ( audioService.isStopped() ) || ( ( audioService.isPaused() ) && ( !isCurrentPlaylistPlaying() ) ) )
						playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
	        
	        // The indicators are updated here because the saved modes are only fully applied once
	        // the service is known.
	        updateShuffleIcon( getShuffleMode() );
	        updateRepeatIcon( getRepeatMode() );

	        return;
		}
	 
		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			serviceConnected = false;
			
			return;
		}
	};

	// Plays a track at a particular position in the playlist.
	private void playTrack( int trackPosition )
	{
		// The index is set before the item lookup, so a missing item still moves the selection.
		if ( playlist != null )
			playlist.setCurrentIndex( trackPosition );

		AudioItem item = null;

		PlaylistAdapter mAdapter = (PlaylistAdapter)recyclerView.getAdapter();
       	if ( mAdapter != null )
       		item = (AudioItem)mAdapter.getItem( trackPosition );

		// Without an item at that position nothing is sent to the service.
		if ( item == null )
			return;

		if ( audioService != null )
		{
            // The service gets this playlist before the play intent, and auto-play is turned off.
            audioService.setPlaylist( playlist );
            audioService.resumePosition = 0;
            audioService.setAutoPlay( false );

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.solnorel.kicau25.id.extra.TRACK_INDEX", trackPosition );

			startService( intent );
			
			// The title view is looked up again on the next title update.
			trackTitleView = null;

			// A play started before the connection completes also binds, so the activity is
			// attached when the service comes up.
			if ( !serviceConnected )
			{
				serviceBinding = true;
				bindService( intent, playbackConnection, BIND_AUTO_CREATE );
			}
			else
			{
				refreshUi();
			}
		}
	}

	private static String getEventName()
	{
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName( int ringtoneType )
	{
		int				stringId;
		// Only types 1, 2 and 4 are valid; any other value throws, so callers must map request
		// code 3 to type 4 first.
		switch ( ringtoneType )
		{
			case 1:
			{
				stringId = R.string.ringtone;
				break;
			}

			case 2:
			{
				stringId = R.string.notification_sound;
				break;
			}

			case 4:
			{
				stringId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
			}
		}
		
		return getString( stringId );
	}

	// Updates the refresh item to reflect that the loading has started.
	private void updateRefreshItem( )
	{
		boolean progress = true;

		// When the menu item exists its action view is expanded now; otherwise progressPending
		// makes onCreateOptionsMenu do it later.
		if ( refreshItem != null )
		{
			MenuItemCompat.expandActionView( refreshItem );
			progress = false;			
		}

		progressPending = progress;

		return;
	}

	// Updates the refresh item to reflect the loading has finished.
	private void stopRefreshAnimation( )
	{
		if ( refreshItem != null )
		{
			MenuItemCompat.collapseActionView( refreshItem );
		}

		progressPending = false;

		return;
	}
	
	private boolean isCurrentPlaylistPlaying()
	{
		// False without a service or playlist; otherwise true when the service's playlist isSameAs
		// this one.
		if ( audioService == null )
			return false;
			
		if ( playlist == null )
			return false;

		return playlist.isSameAs( audioService.getPlaylist() );
	}

	private void stopBlink()
	{
	    // Blinking stops only once the time view has been found; the label is left visible.
	    if ( ( blinker != null ) && ( currentTimeView != null ) )
	    {
	    	blinker.stop();
	    	currentTimeView.setVisibility( View.VISIBLE );
	    }
	    
	    return;
	}

	// Fills in the track info from the item and the Shoutcast info (if any) and shows the track info dialog.
	void showTrackInfo( final AudioItem item, final ShoutcastInfo shoutcastInfo )
	{
		// The pending fields are cleared at once, so cancel and destroy paths see no running task.
		pendingTask = null;
		pendingItem = null;

        if ( uiHandler != null )
        uiHandler.post( new Runnable()
        {
            @Override
            public void run()
        	{
				// The progress dialog is removed before the info dialog appears.
				removeDialog( 3 );

	        	String shoutcastMetadata;
				
				String separator = System.getProperty( "line.separator" );
			
				// ShoutcastInfo.empty() marks the no-info case and is compared by reference.
				if ( ( shoutcastInfo != null ) && ( shoutcastInfo != ShoutcastInfo.empty() ) )
				{
					trackInfoTitle = item.title;

					if ( shoutcastInfo.getSongTitle().length() > 0 )
						trackInfoTitle += separator + separator + shoutcastInfo.getSongTitle();
			
		        	shoutcastMetadata = "";
		        	// A non-zero status reads as online. Each line is followed by the platform
		        	// line separator, except the last.
		        	shoutcastMetadata += getString( ( shoutcastInfo.status != 0 ) ? R.string.metadata_status_online : R.string.metadata_status_offline ) + separator;
				    shoutcastMetadata += ( getString( R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners ) ) + separator;
					shoutcastMetadata += ( getString( R.string.metadata_peak_listeners, shoutcastInfo.peakListeners ) ) + separator;
					shoutcastMetadata += ( getString( R.string.metadata_max_listeners, shoutcastInfo.maxListeners ) ) + separator;
					shoutcastMetadata += ( getString( R.string.metadata_bitrate, shoutcastInfo.bitrate ) );
			        trackInfoShoutcast = shoutcastMetadata;
				}
		        else
		        {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
		        }
			
				// Artist, album and year are always empty on this path, so those rows of dialog 2
				// stay hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

		        trackInfoDescription = item.description;

				trackInfoScrollY = 0;

				// The flag is set before showDialog so onPrepareDialog fills the fields.
				showingTrackInfo = true;
				
				showDialog( 2 );

				isStatusChanged( item.uri );
        	}
        });
    }

	private void refreshAdapter()
	{
		// Before onCreate sets up the list nothing is shown, and the auto-play step is skipped as
		// well.
		if ( recyclerView == null )
			return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if ( adapter == null )
		{
			// The activity acts as the adapter's click and context menu listener.
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio294984 ) );
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( playlistAdapter != null )
			{
				playlistAdapter.setPlaylist( playlist );
			}
		}
		
		// The scroll position comes from the per-activity preferences written by
		// savePlaylistState, starting at 0 when nothing is saved.
		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			int		trackIndex = 0;
			
			trackIndex = preferences.getInt( "listIndex", trackIndex );

			if ( layoutManager != null )
				layoutManager.scrollToPosition( trackIndex );
		}

		// Auto-play uses the same rule as the service connection: it interrupts only a stopped
		// player or one paused on another playlist.
		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				Playlist		servicePlaylist = audioService.getPlaylist();
								
				boolean			match = playlist.isSameAs( servicePlaylist );

				if ( ( audioService.isStopped() ) || ( ( audioService.isPaused() ) && ( !match ) ) )
					playTrack( autoPlayTrack );

				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending the method returns early and leaves autoPlayPending
				// untouched.
				if ( !autoPlayPending )
					return;

				Playlist		servicePlaylist = audioService.getPlaylist();
								
				boolean			match = playlist.isSameAs( servicePlaylist );

				if ( ( audioService.isStopped() ) || ( ( audioService.isPaused() ) && ( !match ) ) )
					playTrack( 0 );
			}
			
			autoPlayPending = false;
		}
		
		return;
	}

	private SharedPreferences getPrefs( )
	{
		// Shuffle and repeat modes live in this shared file, separate from the per-activity
		// preferences that hold the list position.
		return getSharedPreferences( "com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE );
	}

	private Playlist.RepeatMode getRepeatMode( )
	{
		Playlist.RepeatMode returnRepeatMode = null;
		
		// Return the saved repeat mode, or OFF if it isn't set yet.
		SharedPreferences preferences = getPrefs();
		
		if ( preferences != null )
			returnRepeatMode = Playlist.RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );

		if ( returnRepeatMode == null )
		{
			if ( playlist != null )
			{
				returnRepeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				returnRepeatMode = audioService.getRepeatMode();
			}
			else
			{
				returnRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return returnRepeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode( )
	{
		Playlist.ShuffleMode returnShuffleMode = null;
		
		// Return the saved shuffle mode, or SEQUENTIAL if it isn't set yet.
		SharedPreferences preferences = getPrefs();
		
		if ( preferences != null )
			returnShuffleMode = Playlist.ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );

		if ( returnShuffleMode == null )
		{
			if ( playlist != null )
			{
				returnShuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				returnShuffleMode = audioService.getShuffleMode();
			}
			else
			{
				returnShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return returnShuffleMode;
	}

	// Sets the new shuffle mode on this and the service's playlist, saves the setting and
	// shows the status message, if any.
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String statusMessage )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;

			// Turning shuffle on reorders this playlist now; turning it off only changes the flag.
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			playlist.shuffle();
		}

		Playlist		servicePlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;

		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
	
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// The service's playlist is shuffled separately only when there is no local
				// playlist or its order differs from the one just shuffled.
				if ( ( playlist == null ) || ( !servicePlaylist.hasSameOrder( playlist ) ) )
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon( shuffleMode );
			
		SharedPreferences preferences = getPrefs();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				// commit writes synchronously, so getShuffleMode sees the new value immediately.
				editor.commit();
			}
		} 

		// Notify what was changed if a status message was passed in.
		if ( ( statusMessage != null ) && ( statusMessage.length() > 0 ) )
		showToast( statusMessage );
	}
	
	// Sets the new repeat mode on the service and the playlist, saves the setting and
	// shows the status message, if any.
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String statusMessage )
	{
		if ( audioService != null )
		{
			// The service receives the mode directly and the local playlist only gets the field,
			// so both follow the same choice.
			audioService.setRepeatMode( repeatMode );
		}

		if ( playlist != null )
		playlist.repeatMode = repeatMode;

		updateRepeatIcon( repeatMode );
		
		SharedPreferences preferences = getPrefs();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		} 
		
		// Notify what was changed if a status message was passed in.
		if ( ( statusMessage != null ) && ( statusMessage.length() > 0 ) )
		showToast( statusMessage );
	}

	private boolean isStatusChanged( String url )
	{
		// True for any non-null url that differs from lastBadHtml; a null url counts as unchanged.
		return ( url != null ) && ( !url.equals( lastBadHtml ) );
	}

    private boolean hasTelephony()
    {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
	    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
	    // none.
	    if ( ( telephonyManager == null ) || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) )
			return true;
	
		return false;
    }
    
	private void showToast( String message )
	{
        if ( ( message != null ) && ( message.length() > 0 ) )
		{
	    	// The toast is created once and its text replaced afterwards, so a new message updates
	    	// the one on screen.
	    	if ( toast == null )
	    	{
		        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
	    	}

			if ( toast != null )
			{
				toast.setText( message );
		        toast.show( );
			}
		}

        return;
	}

    private boolean canWriteSettings() 
    {
        // Before Android 6.0 (API 23), write-settings access is granted at install and needs no
        // check.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite( this );
        }

        return true;
    }

	// Asks the user to allow this app to modify system settings, which is needed to set ringtones.
    private void requestWriteSettingsPermission( int askRingtoneType, int id )
    {
    	// The request is stored first, so the result handlers and the recreated activity know
    	// which sound and track to set.
    	permissionRequestCode = askRingtoneType;
    	permissionRequestTrack = id;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick( DialogInterface dialog, int which )
		    {
		        switch ( which )
		        {
		            case DialogInterface.BUTTON_POSITIVE:
		            {
		            	Intent		intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );

		            	// The settings screen opens for this app's package, and its result comes
		            	// back as request 50 in onActivityResult.
		            	intent.setData( Uri.parse( "package:com.solnorel.kicau25.id" ) );

		            	startActivityForResult( intent, 50 );
		            	break;
		        	}

		            case DialogInterface.BUTTON_NEGATIVE:
		            {
		            	// Declining or dismissing the dialog drops the pending request.
		            	permissionRequestCode = -1;
		            	permissionRequestTrack = -1;
		            	break;
		            }

		        	default:
		            {
		            	permissionRequestCode = -1;
		            	permissionRequestTrack = -1;
		            	break;
		            }
		        }
		    }
		};

		String message = getString( R.string.write_settings_permission_request );

		AlertDialog.Builder builder = new AlertDialog.Builder( this );

		builder.setMessage( message )
				.setPositiveButton( android.R.string.ok, dialogClickListener )
				.setNegativeButton( android.R.string.cancel, dialogClickListener )
    			.setOnCancelListener(  new DialogInterface.OnCancelListener()
    			{
    				@Override
    				public void onCancel( DialogInterface dialog )
    				{
		            	permissionRequestCode = -1;
		            	permissionRequestTrack = -1;
    				}
				} )
				.create()
    			.show();
    	
    	return;
    }

    private void requestRingtonePermission( int askRingtoneType, final int id )
    {
		// Both fields are stored so that the permission result handler can finish the job.
		permissionRequestCode = askRingtoneType;
    	permissionRequestTrack = id;

    	if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
    	{
			// When the platform asks for a rationale, a dialog explains it first and requests the
			// permission only after OK.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
	        {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
				{
				    @Override
				    public void onClick( DialogInterface dialog, int which )
				    {
				        switch ( which )
				        {
				            case DialogInterface.BUTTON_POSITIVE:
				            {
			        			// The pending type is the request code, so
			        			// onRequestPermissionsResult reaches the matching case 1, 2 or 3.
			        			ActivityCompat.requestPermissions( Audio294984.this,
			        		                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE  },
			        		                permissionRequestCode );
				            	break;
				        	}

				            case DialogInterface.BUTTON_NEGATIVE:
				            {
				            	permissionRequestCode = -1;
				            	permissionRequestTrack = -1;
				            	break;
				            }

				        	default:
				            {
				            	permissionRequestCode = -1;
				            	permissionRequestTrack = -1;
				            	break;
				            }
				        }
				    }
				};

				String message = getString( R.string.file_save_permission_request );

				AlertDialog.Builder builder = new AlertDialog.Builder( this );

				builder.setMessage( message )
						.setPositiveButton( android.R.string.ok, dialogClickListener )
						.setNegativeButton( android.R.string.cancel, dialogClickListener )
						.setOnCancelListener(  new DialogInterface.OnCancelListener()
		    			{
		    				@Override
		    				public void onCancel( DialogInterface dialog )
		    				{
		        				permissionRequestCode = -1;
		        				permissionRequestTrack = -1;
		    				}
		    			} )
						.create()
		    			.show();

				return;
	        }

            // Request the storage permission directly.
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE  },
                    askRingtoneType );

            return;
    	}

		// With the permission already held, the sound is set at once. Type 3 becomes ringtone type
		// 4, the alarm sound.
		switch ( askRingtoneType )
		{
			case 1:
			{
				setAsRingtone( permissionRequestTrack, 1 );

	    		break;
	    	}
	
    		case 2:
			{
				setAsRingtone( permissionRequestTrack, 2 );

	    		break;
	    	}
	
			case 3:
			{
				setAsRingtone( permissionRequestTrack, 4 );

	    		break;
	    	}
		}
		
    	// The request is complete, so the pending fields are cleared.
    	permissionRequestCode = -1;
    	permissionRequestTrack = -1;
		    
		return;
	}

    private void savePlaylistState()
    {
		if ( layoutManager == null )
			return;
			
		// The first fully visible row is saved; -1, when no row is fully visible, is stored as 0.
		int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    	if ( trackIndex == -1 )
    		trackIndex = 0;

		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
    	if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
		    	editor.putInt( "listIndex", trackIndex );

		    	if ( playlist != null )
		    	{
		    		// playerState must be non-null here, since its name is stored together with
		    		// the current index.
		    		editor.putString( "playerState", playlist.playerState.name() );
		    		editor.putInt( "currentTrack", playlist.getCurrentIndex() );
		    	}

		    	editor.commit();
			}
    	}

    	return;
    }
	
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected void onToolbarSwatchReady( int desiredSwatchColor, int desiredTextColor )
	{
    	// -1 means no swatch color; the controls' background then keeps its layout color.
    	if ( desiredSwatchColor != -1 )
    	{
    		toolbarColor = desiredSwatchColor;
    		LinearLayout musicControlsLayout = (LinearLayout)findViewById( R.id.music_controls );
			if ( musicControlsLayout != null )
				musicControlsLayout.setBackgroundColor( toolbarColor);
    	}
		
		// The text color is passed on as the accent, so -1 here also falls back to the toolbar
		// theme.
		applyThemeColors( desiredTextColor );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a shared resource array.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

}
