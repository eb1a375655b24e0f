/*
 * Shows one fixed playlist of audio tracks, drives playback through a bound AudioService, and
 * keeps the on-screen controls in step with broadcasts from that service. The playlist is either
 * built straight from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio294993_PlaylistManager, which answers through PlaylistManagerReceiver. onStart binds the
 * audio service and registers three local receivers, and onStop saves, unbinds and unregisters
 * them, so UI updates from the service only arrive between those two calls. Context-menu actions
 * such as track info, ringtone, share and download pass through permission dialogs or background
 * tasks, whose results come back through the small listener classes at the end. Shuffle and repeat
 * modes are kept in app preferences and pushed to both the local playlist and the service's
 * playlist.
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
 * The activity is the click listener for the transport buttons and the shuffle and repeat
 * indicators, and it also receives row clicks and context-menu requests from PlaylistAdapter.
 */
public class Audio294993 extends AndromoActivity
		implements android.view.View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached under the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	private static boolean defaultEnabled = true;
	/**
	 * Starts at -1 and is replaced in onCreate with StationNames.getDefaultIndex. It is then
	 * passed to StationNames.getName to build the fallback share text when no track title is
	 * available.
	 */
	int defaultColor = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and set back to false at the end of
	 * onPause.
	 */
	private boolean retainingConfig;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view was not found. Several
	 * branches compare it with the no_track string to decide whether to blank or replace the
	 * title. It is saved and restored across recreation.
	 */
	private String statusText;
	private int toolbarColor;

	/**
	 * Turns service broadcasts into seek bar, time, title and play/pause updates. It is registered
	 * in onStart and unregistered in onStop, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped while the service is playing a different playlist, or
			// while the service or local playlist is missing, so another screen's playback never
			// changes this screen's controls.
			if ( !isPlayingCurrentPlaylist() )
				return;


			String stateStr;
			String textStr;
			String errorStr;
			if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
				stateStr = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
				intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact name of a PlaybackState constant: an unknown name throws
				// IllegalArgumentException and a missing extra throws NullPointerException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Playing refreshes the whole playback UI, which also reschedules
					// progressUpdater, and then stops any pause blinking so the elapsed time stays
					// visible.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the blinker, which toggles the
					// elapsed time on and off.
					case Paused:
						updatePlayPauseButtons(false);
						if ( blinkTimer != null ) blinkTimer.start();
						break;
					// Preparing shows the service's now-playing text and the pause button, and
					// resets the position to 0:00 before any position broadcasts arrive.
					case Preparing:
						if ( audioService != null )
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if ( seekBar != null )
							seekBar.setProgress(0);
						setElapsedText("0:00");
						break;
					// onStop clears seekBar, so a Stopped broadcast that arrives after a restart
					// looks the view up again before resetting it.
					case Stopped:
						if ( seekBar == null )
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if ( seekBar != null )
							seekBar.setProgress(0);
						setElapsedText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only while it shows real track text; when it
						// already shows no_track, that placeholder is kept.
						if ( statusText != null && ! statusText.equals( getString(R.string.no_track) ))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Each state change redraws the list so rows that mark the current or playing
				// track update their look.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra uses the same units as the seek bar maximum, which
				// refreshPlaybackUi sets from getDuration, and the same value is formatted for the
				// elapsed label.
				if ( seekBar != null ) {
					int seekPos = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setElapsedText(TimeFormatter.format(seekPos));
				}
			} else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Text that is null or empty becomes no_track. Non-empty text is blanked when the
				// service is Stopped and the title currently shows something other than no_track;
				// for example, a stopped service sending "Song" while the title reads "Other"
				// leaves an empty title.
				textStr = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
				if ( textStr != null && textStr.length() != 0 ) {
					if ( audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						textStr = "";
					}
				} else {
					textStr = getString(R.string.no_track);
				}
				setTrackTitle(textStr);
			} else if (!"com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)
					&& "com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED passes through this chain without effect; an ERROR broadcast puts
				// its message into the title when the message is present.
				errorStr = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
				if ( errorStr != null )
					setTrackTitle(errorStr);
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions. Its body
	 * only compares the action and changes no state.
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
	 * Yields "audio_event"; callers evaluate it beside getActivityTitleForAnalytics at play,
	 * refresh and download points.
	 */
	private static String getAnalyticsEvent() {
		return "Audio" .toLowerCase() + "_event";
	}

	/**
	 * These two fields carry a context-menu request (type 1, 2 or 3 and the row position) across
	 * the write-settings screen and the storage permission dialogs. A value of -1 means nothing is
	 * pending. Both are saved in instance state, so a request survives recreation while a system
	 * dialog is open.
	 */
	private int pendingType = -1;
	private int pendingTrackPosition = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The inflated view of track-info dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * These strings are the contents of the track-info dialog. applyStreamMetadata or one of the
	 * listener classes fills them, onPrepareDialog reads them, and they round-trip through
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3), consumed by
	 * onPrepareDialog, and cleared when a result arrives or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, if any. It is cancelled from the progress dialog's cancel handler
	 * and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the error description that ShoutcastInfoListener.onError stores for error codes -3 and
	 * -1. differsFromLastBad compares uris with it to decide whether to fetch stream metadata
	 * again. It is volatile so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * Reconciles the cache service's records for this playlist with the files on disk and with
	 * what the audio service is playing. Its activity field must be assigned before execute,
	 * because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean doAutoCache = false;
			boolean doAutoClear = false;
			boolean updated = false;

			// Nothing is reconciled until both the playlist and the bound cache service exist, and
			// then updated stays false.
			if ( activity.playlist != null && activity.cacheService != null ) {
				// doAutoCache is the cache-enabled setting and gates whether cached files count as
				// available. doAutoClear is the auto-download setting and gates re-queuing below.
				doAutoCache = CacheSettings.isCacheEnabled();
				doAutoClear = CacheSettings.isAutoDownloadEnabled();

				if ( activity.audioService != null ) {
					// When the service plays another playlist, currentItem is the empty item, so
					// the per-row currentTrack test fails and no row takes its state from the
					// service.
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Each pass checks isCancelled, so onStop's cancel(true) ends the loop between
					// rows.
					for (int i = 0; i < count; i++) {
						if ( isCancelled() )
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A row flagged as cached loses the flag when caching is off, the
								// record has no file name, or the file is gone. For example, with
								// caching disabled the flag is cleared even though the file still
								// exists.
								if (cacheItem.cached) {
									boolean available = (doAutoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
									if (!available) {
										activity.cacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else {
									// A DOWNLOADED row without the cached flag is re-flagged if
									// its file is present and usable; otherwise its state goes
									// back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean available = (doAutoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
										if ( available )
											activity.cacheService.setItemFlag(uri, true);
										else
											activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
										updated = true;
									}
								}
								// The state is read from cacheItem as fetched above, so flag and
								// state changes made in this same pass are not seen here.
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued rows are queued again, but only
								// items that can be downloaded and are not live streams.
								if (doAutoClear && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on any row other than the
									// one the service is on becomes STOPPED, so only the current
									// track keeps a playing mark.
									if ( !playingCurrentPlaylist || ! currentTrack) {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the row as it is.
							if ( playingCurrentPlaylist && currentTrack ) {
								if ( activity.audioService.isPlaying() ) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if ( activity.audioService.isPaused() ) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the cached-file reconciliation runs, and
					// playing marks are left untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if ( isCancelled() )
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean available = (doAutoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
									if (!available) {
										activity.cacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean available = (doAutoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
										if ( available )
											activity.cacheService.setItemFlag(uri, true);
										else
											activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService service = activity.cacheService;
			}
			// The flag is boxed because the task is a raw AsyncTask whose result type is Object.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean updated = ((Boolean)result).booleanValue();
			if ( ! isCancelled() && updated ) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The activity whose playlist, services and list view the task reads.
		 */
		Audio294993 activity;
	}

	/**
	 * The running reconciliation task. onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Records the request, then asks the user to grant write-settings access. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult picks the
	 * request up from there. Cancel or dismissing the dialog drops it.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingTrackPosition = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse( "package:com.solnorel.kicau25.id" ));
								startActivityForResult(intent, 50);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackPosition = -1;
					}
				}
		);
	}

	/**
	 * Request 50 returns from the write-settings screen. Access is checked again with
	 * canWriteSettings instead of reading resultCode, and if it is granted the saved request moves
	 * on to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch ( requestCode ) {
			case 50:
				// Both pending values must still be set, because the dialog's Cancel path could
				// have cleared them.
				if ( canWriteSettings() ) {
					if ( pendingType != -1 && pendingTrackPosition != -1 ) {
						checkStoragePermissionAndSet( pendingType, pendingTrackPosition );
					}
				} else {
					pendingType = -1;
					pendingTrackPosition = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Request codes 1, 2 and 3 are the pendingType values used when requesting storage permission,
	 * and each maps to one RingtoneManager type. For example, code 2 with a grant starts the
	 * service for TYPE_NOTIFICATION on pendingTrackPosition.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch (requestCode) {
			case 1:
				// An empty grantResults means the request was interrupted, and it is treated the
				// same as a denial.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// in the case of failed requests as well as the successful ones, we are done
		pendingType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * systems need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite( this );
		} else {
			return true;
		}
	}

	/**
	 * Second step of setting a sound: it needs external storage write access. With the permission
	 * held, it starts SetRingtoneService at once; otherwise it asks for the permission and
	 * finishes in onRequestPermissionsResult.
	 */
	private void checkStoragePermissionAndSet( int type, int position ) {

		// Stored first so that the rationale dialog and onRequestPermissionsResult can both read
		// the request later.
		pendingType = type;
		pendingTrackPosition = position;

		// save to external storage requires permission
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );

		if ( permission != PackageManager.PERMISSION_GRANTED ) {

			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				// The OK handler reads pendingType when it is clicked, so it uses the type stored
				// above as the request code.
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								switch ( which ) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions( Audio294993 .this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType );
										break;

									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingTrackPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								pendingType = -1;
								pendingTrackPosition = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type );
			}
		} else {
			// The permission is already held, so the request completes here and the pending values
			// are cleared right away.
			switch ( type ) {
				case 1:
					startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingType = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Any other value throws,
	 * and the callers in this class only pass the three ringtone types.
	 */
	private String getRingtoneTypeName( int type ) {
		int resId;

		switch ( type ) {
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
				throw new IllegalArgumentException( "Invalid type: " +  type );
		}

		return getString( resId );
	}

	/**
	 * A missing telephony service counts as available, so only a reported phone type of NONE
	 * blocks the ringtone option.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		if ( tm == null )
			return true;

		return ( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	/**
	 * OK and Cancel share one click listener, which switches on the button code. Back or touching
	 * outside the dialog calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener );
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The parent activity class names come from a resource array, not from code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio294993_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Delegates to the shared parentChecker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	/**
	 * View references are looked up lazily and cached. seekBar and titleText are cleared in onStop
	 * and looked up again on the next use.
	 */
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView elapsedText;
	private TextView totalText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" extra on a fresh start. It is played once, in
	 * refreshList or onServiceConnected, whichever finds both the playlist and the service first,
	 * and is then reset to -1. autoPlayPending asks for track 0 in the same way and is reset to
	 * false in onCreate.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Rotation recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists.
	 * onCreateOptionsMenu starts the animation once the item is there.
	 */
	private boolean progressActive;
	/**
	 * Whether the refresh menu item is kept. It is true for expandable playlists.
	 */
	private boolean needRefresh;
	private AudioService audioService;
	private boolean playlistExpandable;
	private Playlist playlist;
	private CacheConnection cacheListener;
	private AudioCacheService cacheService;

	private int tintColor = -536870913;
	private MenuItem refreshItem;
	/**
	 * bindRequested is set whenever bindService is called, so onStop unbinds even when the
	 * connection has not been reported yet, and onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	/**
	 * Each tick flips the elapsed-time label between visible and invisible, and blinkOn holds the
	 * state for the next tick. The ticks do nothing while the label has not been looked up.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {

		@Override
		public void run() {
			if ( elapsedText != null ) {
				elapsedText.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Created when the activity is constructed; dialog work from fetch callbacks is posted to it.
	 */
	private final Handler handler = new Handler();
	private int highlightColor = -536870913;
	private Toast toast = null;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Builds the text "title (album, artist, year)" from whichever parts are present, then passes
	 * it through the listening_to format. With title "Song" and only artist "Band", the text is
	 * "Song (Band)". Remote items have their uri appended after a space. An item without a title
	 * uses its uri. A null item, or one with no title and no uri, yields an empty string.
	 */
	private String formatTrackTitle(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Parts join in album, artist, year order with commas; for example, title "Song"
				// with album "A" and year "1999" gives "Song (A, 1999)".
				if (haveAlbum || haveArtist || haveYear) {
					String trackInfo = "";
					trackInfo += title;
					trackInfo += " (";
					if ( haveAlbum ) {
						trackInfo += album;
						if (haveArtist) {
							trackInfo += ", ";
							trackInfo += artist;
						}
						if (haveYear) {
							trackInfo += ", ";
							trackInfo += year;
						}
					} else if ( haveArtist ) {
						trackInfo += artist;
						if (haveYear) {
							trackInfo += ", ";
							trackInfo += year;
						}
					} else if ( haveYear ) {
						trackInfo += year;
					}
					trackInfo += ")";
					title = trackInfo;
				}
				if ( item.isRemote() ) {
					if ( title.length() > 0 )
						title += " ";
					title += item.uri;
				}
				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
	}

	/**
	 * The stored preference wins over everything else. Because the lookup defaults to OFF's name,
	 * the fallback chain of playlist, then service, then OFF is only reached when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode value = null;

		if ( prefs != null ) {
			String repeatOptionName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			value = Playlist.RepeatMode.valueOf( repeatOptionName );
		}

		if ( value == null ) {
			if ( playlist != null )
				value = playlist.repeatMode;
			else if ( audioService != null )
				value = audioService.getRepeatMode();
			else
				value = Playlist.RepeatMode.OFF;
		}

		return value;
	}

	/**
	 * Applies the mode everywhere it is read: the service, the local playlist, the indicator icon
	 * and app preferences, where commit writes synchronously. It then shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if ( audioService != null )
			audioService.setRepeatMode(mode);

		if ( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}

	/**
	 * Same lookup as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode mode = null;

		if ( prefs != null ) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			mode = Playlist.ShuffleMode.valueOf( modeName );
		}

		if ( mode == null ) {
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Shuffles the local playlist, then shuffles the service's playlist only when its order
	 * differs from the local one, or when there is no local playlist. When the service already
	 * holds a list in the same order as the local one, it is not shuffled a second time and the
	 * two stay in step.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode mode, String message ) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();

		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				boolean rePlayFirst = (playlist != null ? ! servicePlaylist.hasSameOrder( playlist ) : true);
				if ( rePlayFirst )
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}

	/**
	 * Makes position current, hands the whole playlist to the service with resume position 0 and
	 * auto-play off, and sends the play action with TRACK_INDEX. recyclerView must exist. Nothing
	 * is sent when the adapter has no item at that position or no service is bound.
	 */
	private void playTrack(int position) {
		AudioItem trackToPlay = null;
		PlaylistAdapter adapter;
		if ( playlist != null )
			playlist.setCurrentIndex( position );
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ( adapter != null )
			trackToPlay = (AudioItem)adapter.getItem( position );
		if ( trackToPlay != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
			serviceIntent.putExtra( "com.solnorel.kicau25.id.extra.TRACK_INDEX", position );
			startService( serviceIntent );
			// Clearing titleText makes the next refreshPlaybackUi take the service's now-playing
			// text as the title instead of keeping the old one.
			titleText = null;
			// When the service is not bound yet, binding it makes onServiceConnected refresh the
			// UI; otherwise the refresh happens here.
			if ( ! serviceBound ) {
				bindRequested = true;
				bindService( serviceIntent, audioConnection, Context.BIND_AUTO_CREATE );
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A desiredColor of -1 means no explicit colour: the highlight is taken from the toolbar
	 * theme's primary colour, and stays as it was when no toolbar theme is set. Buttons, times and
	 * title use the highlight, while the shuffle and repeat indicators use tintColor, the theme's
	 * secondary colour.
	 */
	private void applyThemeColors( int desiredColor ) {
		if ( desiredColor == -1 ) {
			// no explicit color given: derive the text color from the toolbar theme
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if ( themeResId != 0 ) {
				desiredColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeResId ) );
				highlightColor = desiredColor;
			}
		} else {
			highlightColor = desiredColor;
		}

		// tintColor starts as the highlight and is replaced by the toolbar theme's secondary
		// colour when a theme exists.
		tintColor = highlightColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if ( toolbarThemeResId != 0 )
			tintColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolbarThemeResId ), highlightColor );

		ImageView playView = (ImageView)findViewById(R.id.play);
		if ( playView != null )
			playView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if ( pauseView != null )
			pauseView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if ( titleView != null )
			titleView.setTextColor(highlightColor);

		TextView elapsedView = (TextView)findViewById(R.id.time_current);
		if ( elapsedView != null )
			elapsedView.setTextColor(highlightColor);

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if ( prevView != null )
			prevView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if ( nextView != null )
			nextView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );

		ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicatorView != null )
			shuffleIndicatorView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );

		ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if ( repeatIndicatorView != null )
			repeatIndicatorView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );

		TextView totalView =(TextView)findViewById(R.id.time_total);
		if ( totalView != null )
			totalView.setTextColor(highlightColor);
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
	 * it to Audio294993_playlist.json afterwards. The empty playlist built here is registered as
	 * the manager's current playlist before the intent is sent, and the finished result comes back
	 * as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.solnorel.kicau25.id.Audio294993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294993_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio294993/playlist_718718_671848_294993";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The builder takes the shuffle and repeat modes from preferences, so the expanded list
		// starts in the user's chosen order.
		Playlist expandingPlaylist = builder.build();
		Audio294993_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
		playlistManagerIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294993_track_files);
		playlistManagerIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294993_track_titles);
		playlistManagerIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294993_track_descriptions);
		playlistManagerIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294993_track_types);
		playlistManagerIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294993_playlist.json");
		playlistManagerIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The refresh animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
		// stops it.
		startService(playlistManagerIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, or points the existing one at the current playlist, then
	 * restores the saved scroll position. It also carries out any pending auto-play once both the
	 * playlist and the service are present.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if ( recyclerView.getAdapter() == null ) {
			RecyclerView.Adapter recyclerAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294993);
			recyclerView.setAdapter(recyclerAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist(playlist);
		}

		// getPreferences(0) is this activity's private store, separate from getAppPreferences, and
		// holds the "listIndex" written by savePlaybackState.
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if ( playlist != null && audioService != null ) {
			// A requested track plays only when the service is stopped, or paused on another
			// playlist, so playback of this playlist is not interrupted. For example, with
			// autoPlayTrack 3 and the service paused on another playlist, track 3 starts; either
			// way the request is used up.
			if ( autoPlayTrack >= 0 ) {
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither request pending there is nothing to start, and the method returns
				// before clearing autoPlayPending.
				if ( ! autoPlayPending )
					return;
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The share action is forced onto the toolbar or removed, and the refresh item is kept only
	 * for expandable playlists. refreshItem is captured here, so a refresh animation requested
	 * earlier through progressActive can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater mi = getMenuInflater();
		mi.inflate( R.menu.audio_list_options_menu, menu );

		if ( showShareAction ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		if ( needRefresh ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( progressActive )
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( mi, menu, false );
	}

	/**
	 * A named preferences file for the shuffle and repeat keys, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens.
	 * Any repeat mode not listed falls back to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		menuItem = menu.findItem( R.id.shuffle_mode );
		if ( menuItem != null ) {
			SubMenu shuffleSubmenu = menuItem.getSubMenu();
			if ( shuffleSubmenu != null ) {
				int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem shuffleItem = shuffleSubmenu.findItem( resId );
				if ( shuffleItem != null )
					shuffleItem.setChecked( true );
			}
		}

		menuItem = menu.findItem( R.id.repeat_mode );
		if ( menuItem != null ) {
			SubMenu repeatSubmenu = menuItem.getSubMenu();
			if ( repeatSubmenu != null ) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;

				switch (mode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem repeatItem = repeatSubmenu.findItem( resId );
				if ( repeatItem != null )
					repeatItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true only for a non-null uri that differs from lastBadHtml, so a null uri counts as
	 * unchanged.
	 */
	private boolean differsFromLastBad(String uri) {
		boolean differs = false;
		if ( uri != null ) {
			if (! uri.equals(lastBadHtml)) {
				differs = true;
			}
		}
		return differs;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position is valid, that the item is not a live stream, and that a phone is present for
	 * TYPE_RINGTONE. Each failed check shows a long toast and stops. For example, an out-of-range
	 * position leaves audioItem null and shows error_could_not_get_selected_item.
	 */
	private void startSetRingtoneService(int position, int type) {
		boolean mounted = "mounted" .equals(Environment.getExternalStorageState());
		if ( ! mounted ) {
			String message = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) );
			Toast toast = Toast.makeText( this, message, Toast.LENGTH_LONG );
			toast.show();
			return;
		}

		AudioItem audioItem = null;

		if ( playlist != null ) {
			if ( playlist.isValidIndex( position ) ) {
				audioItem = playlist.getItem( position );
			}
		} else {
			Toast toast = Toast.makeText( this, getString( R.string.error_no_playlist ), Toast.LENGTH_LONG );
			toast.show();
			return;
		}

		if ( audioItem != null ) {
			if ( audioItem.type.isLiveStream() ) {
				String typeName = getRingtoneTypeName( type );
				String message = getString( R.string.unable_to_set_live_stream, typeName );
				Toast toast = Toast.makeText( this, message, Toast.LENGTH_LONG );
				toast.show();
				return;
			}

			if ( ! isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE ) {
				String message = getString( R.string.unable_to_set_ringtone_on_wifi );
				Toast toast = Toast.makeText( this, message, Toast.LENGTH_LONG );
				toast.show();
				return;
			}
		} else {
			Toast toast = Toast.makeText( this, getString( R.string.error_could_not_get_selected_item ), Toast.LENGTH_LONG );
			toast.show();
			return;
		}

		// The service receives the item, the playlist's asset folder and the RingtoneManager type;
		// its result is broadcast to SetRingtoneReceiver.
		Intent intent = new Intent( this, SetRingtoneService.class );
		intent.putExtra( "com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioItem );
		intent.putExtra( "com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
		intent.putExtra( "com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", type );
		startService( intent );
	}

	/**
	 * Handled items return true. Any other item, and the cases below that leave handled false,
	 * also go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch ( item.getItemId() ) {
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;

			// The shuffle cases set the mode and still leave handled false, so the base class also
			// receives the item.
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;

			// Repeat changes apply only when a playlist exists; otherwise the base class gets the
			// item.
			case R.id.repeat_mode_off:
				if ( playlist != null )
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				else
					handled = false;
				break;

			// The share text prefers the service's now-playing text, plus the uri for remote
			// items. Without a loaded track it falls back to the current playlist item, and when
			// both are empty it names the default station.
			case R.id.share: {
				String shareMessage = "";
				if ( audioService != null && audioService.hasTrack() ) {
					String nowPlaying = audioService.getNowPlayingText();
					if ( nowPlaying != null && nowPlaying.length() > 0
							&& ! nowPlaying.equals( getString( R.string.no_track ) ) ) {
						shareMessage = getString( R.string.listening_to, nowPlaying );
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() ) {
						if ( shareMessage.length() > 0 )
							shareMessage += " ";
						shareMessage += currentItem.uri;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					// formatTrackTitle already wraps its result in listening_to, so this branch is
					// not wrapped again.
					shareMessage = formatTrackTitle( playlist.getCurrentItem() );
				}
				if ( shareMessage.length() == 0 )
					shareMessage = getString( R.string.listening_to, StationNames.getName( this, defaultColor ) );
				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, shareMessage );
				startActivity( shareIntent );
				break;
			}

			case R.id.stop:
				if ( audioService != null ) {
					Intent stopServiceIntent = new Intent( audioService.getStopAction(), null,
							this, audioService.getClass() );
					startService( stopServiceIntent );
				}
				break;

			// The scroll position and playback state are saved before the playlist is rebuilt, so
			// refreshList can restore them after expansion.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			default:
				handled = false;
				break;
		}

		if ( ! handled ) {
			handled = super.onOptionsItemSelected( item );
		}

		return handled;
	}

	/**
	 * Saves the track-info dialog state, the pending fetch item, the refresh flags, the title text
	 * and any pending ringtone request. onCreate reads them back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {

		super.onSaveInstanceState(savedState);

		if ( pendingTrackInfoItem != null )
			savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		// The key must match the one read in onCreate.
		savedState.putString("LastBad7Html", lastBadHtml);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the last stored
		// trackInfoScrollY is not written.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString( "TrackInfoTitle", trackInfoTitle );
		savedState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedState.putString( "TrackInfoArtist", trackInfoArtist );
		savedState.putString( "TrackInfoYear", trackInfoYear );
		savedState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedState.putString( "TrackInfoDescription", trackInfoDescription );

		savedState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedState.putString("StatusText", statusText);
		savedState.putInt("PendingRequestType", pendingType);
		savedState.putInt("PendingTrackIndex", pendingTrackPosition);
	}

	@Override
	protected void onRestoreInstanceState( Bundle state ) {

		super.onRestoreInstanceState( state );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returning to an expandable playlist refreshes it from the manager's status. An EXPANDED
	 * status expands again, and a SAVED status reloads the file if it is under 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdManager.reset();
			PlaylistStatus status = Audio294993_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
				loadPlaylist( 86400000L );
		}
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Marks that a configuration change is retaining the instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The list position and player state are stored on every pause, so refreshList can scroll back
	 * to them later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * player state name and current index when a playlist exists. Nothing is stored before the
	 * layout manager is created.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist is loaded, and the service's playlist is the
	 * same one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	protected void onDestroy() {
		// The running fetch is cancelled so it does not report into a destroyed activity.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}


	/**
	 * The animation is started through the menu item when it exists; otherwise the request is kept
	 * in progressActive for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if ( refreshItem != null ) {
			MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * Clears progressActive in both cases, so the menu will not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if ( refreshItem != null ) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}

	/**
	 * Receives the bound AudioService, refreshes the controls, resumes blinking if playback is
	 * paused, and reconciles the two playlists. It then carries out any pending auto-play and
	 * refreshes the mode icons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder, and the service is read back from its reference; a
			// null result is handled by the null checks that follow.
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			// refreshPlaybackUi runs before the playlist reconciliation, so the controls reflect
			// the service's own state first.
			refreshPlaybackUi();
			if ( audioService != null ) {
				if ( isPlayingCurrentPlaylist() ) {
					if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
						if ( blinkTimer != null ) blinkTimer.start();
					}
				}
			}
			if ( playlist != null ) {
				// adopt the service's playlist if it matches ours, otherwise hand ours to the service
				if ( audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with an empty or missing playlist is given this screen's playlist.
					// A service holding a list that matches ours is adopted, so both share one
					// object and the adapter shows it.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if ( playlist.isSameAs( servicePlaylist ) ) {
							playlist = servicePlaylist;
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if ( adapter != null )
								adapter.setPlaylist( playlist );
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
					}
					// An auto-play request from the intent is honoured only if the service is
					// stopped or paused on another playlist; a plain pending request always starts
					// track 0.
					if ( autoPlayTrack >= 0 ) {
						if ( audioService.isStopped() ||
								(audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() )) )
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if ( autoPlayPending ) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is reset; the audioService reference is kept until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service switches to the shared audio_cache.dat file, then merges in
	 * this activity's own cache file; changeFile is called first.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadForMerge("Audio294993_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * visible means the pause button is shown. It is forced to false while the service plays
	 * another playlist, so this screen then offers play. Exactly one of the two buttons is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		visible = visible && isPlayingCurrentPlaylist();
		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null ) {
			if ( visible )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null ) {
			if ( visible )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SEQUENTIAL uses the shuffle drawable with tintColor. SHUFFLE keeps whatever drawable is set
	 * and applies highlightColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		int color;
		if ( shuffleIndicatorView != null ) {
			switch ( mode ) {
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = highlightColor;
					break;
				default:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ONE_TRACK each set their own drawable and colour. ALL_TRACKS sets a colorPrimary
	 * filter, which the highlightColor filter applied after the switch then replaces.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		int color;
		if ( repeatIndicatorView != null ) {
			switch ( mode ) {
				case OFF:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = highlightColor;
					break;
				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIndicatorView.setColorFilter(colorPrimary);
					color = highlightColor;
					break;
				default:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the seek bar and elapsed label from the service, then reposts itself on the seek bar
	 * every 1000 ms while the service is playing. It stops rescheduling once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					// A position of -1 is written to the seek bar as is, while the label shows
					// 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setElapsedText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Re-reads the seek bar and either fills every control from the service or resets them all.
	 * The reset path also redraws the list. recyclerView must already exist.
	 */
	private void refreshPlaybackUi() {
		boolean playing;
		int seekPos;
		int totalTime;
		String posText;

		// The seek bar is looked up on every call, because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title view is cached, no
					// title is set, or the title is the no_track placeholder, so a blanked or
					// error title survives a refresh.
					if ( titleText == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
						setTrackTitle(audioService.getNowPlayingText());
					seekPos = audioService.getCurrentPosition();
					posText = "0:00";
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						posText = TimeFormatter.format(seekPos);
					} else {
						seekBar.setProgress(0);
					}
					setElapsedText(posText);
					totalTime = audioService.getDuration();
					posText = "0:00";
					if (totalTime != -1)
						posText = TimeFormatter.format(totalTime);
					setTotalTimeText(posText);
					playing = audioService.isPlaying();
					// Each refresh while playing schedules progressUpdater once more, starting
					// after one second.
					if (playing)
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh. User drags seek the service
				// only while it plays this playlist, but the elapsed label follows the drag in any
				// case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setElapsedText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				// Without a bound service playing this playlist, the bar is disabled and every
				// label shows the idle values.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setElapsedText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle( getString( R.string.no_track ) );
				stopBlinking();
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The elapsed label is made visible again, so a blink does not leave it hidden. Nothing
	 * happens before the label has been looked up.
	 */
	private void stopBlinking() {
		if ( blinkTimer != null && elapsedText != null ) {
			blinkTimer.stop();
			elapsedText.setVisibility(View.VISIBLE);
		}
	}

	private void setElapsedText(String posText) {
		if ( elapsedText == null )
			elapsedText = (TextView)findViewById(R.id.time_current);
		if ( elapsedText != null )
			elapsedText.setText(posText);
	}

	/**
	 * The total-time view is cached on first lookup; a missing view makes the call do nothing.
	 */
	private void setTotalTimeText(String posText) {
		TextView totalText = this.totalText;
		if (totalText == null) {
			totalText = (TextView)findViewById(R.id.time_total);
			this.totalText = totalText;
		}
		if (totalText != null)
			totalText.setText(posText);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so later comparisons and
	 * saved state still see the latest text.
	 */
	private void setTrackTitle( String title ) {
		this.statusText = title;
		if ( titleText == null )
			titleText = (TextView)findViewById(R.id.track_title);
		if ( titleText != null )
			titleText.setText(title);
	}

	/**
	 * Called by ShoutcastInfoListener with fetched stream metadata. The work is posted to handler,
	 * where it removes progress dialog 3, fills the dialog fields, resets the scroll and shows
	 * track-info dialog 2.
	 */
	private void showTrackInfo( final AudioItem item, final ShoutcastInfo metadata ) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyStreamMetadata( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad( item.uri );
				}
			});
		}
	}

	/**
	 * Fills the track-info fields from a live stream's metadata. The empty metadata object is
	 * recognised by identity and leaves only the title and description. Artist, album and year are
	 * always set to empty strings.
	 */
	private void applyStreamMetadata( AudioItem item, ShoutcastInfo metadata ) {
		String shoutcastText;
		if ( metadata != null && metadata != ShoutcastInfo.empty() ) {
			String newline = System.getProperty("line.separator");
			// A song title is placed below the item title after a blank line; for example, "Radio"
			// and "Tune" give "Radio", an empty line, then "Tune".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle()
					: item.title;
			// The metadata block has five lines: online or offline depending on whether status is
			// non-zero, current and unique listeners, peak, maximum, and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service on the track it was
	 * playing. newPlaylist takes the service's current index and player state before it replaces
	 * the service's playlist.
	 */
	private void syncServicePlaylist( Playlist newPlaylist ) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.sync();
				// The index is only carried over when the service's list differs from the local
				// playlist. If the service's list differs and is not the same playlist as the new
				// one, the method returns without touching the service.
				if ( ! servicePlaylist.isEqualTo( playlist ) ) {
					if ( ! servicePlaylist.isSameAs( newPlaylist ) )
						return;
					// keep the track the service is on current in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index is missing or does not point at its current item,
					// the item is found in the new list, first by item and then by uri. For
					// example, if one track was inserted before it, a current item at index 4 is
					// found at 5 and set current there.
					if ( index == -1 || ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 )
								index = newPlaylist.indexOfUri( currentItem.uri );
						} else {
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex( index ) )
						newPlaylist.setCurrentIndex( index );
				}
				// The state is copied whenever the service had a playlist, including when the
				// index step above was skipped.
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no playlist simply receives the new one.
			audioService.setPlaylist( newPlaylist );
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Handles the transport buttons and the two mode indicators. Every service request is sent as
	 * a startService intent built from the service's own action names, so the service handles it
	 * as a command.
	 */
	@Override
	public void onClick(View v) {
		Intent serviceIntent;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands over this screen's playlist and starts at its current index, or
					// at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackNum);
					serviceIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause){
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop){
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays another playlist, Previous and Next only move the local
				// selection and redraw the list, without touching playback.
				if ( isPlayingCurrentPlaylist() ) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// for the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with
				// a toast at each step.
				switch ( mode ) {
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
	 * Sets up the controls and list, restores saved state, and then either builds the playlist
	 * from resources, asks the manager to load it, or waits for a load already in progress. The
	 * theme colours are applied last, after the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		boolean hasTrackInfo = false;
		super.onCreate(savedState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio294993_activity_title);

		// The control strip is inflated from its stub before the buttons are looked up. The stub
		// does not assign an id to the inflated view, so the buttons inside it are found by their
		// own ids.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if ( musicControls != null ) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if ( musicControls.inflate() == null )
				musicControls.setVisibility(View.GONE);
		}

		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null )
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( repeatButton != null )
			repeatButton.setOnClickListener(this);

		// The layout must contain R.id.recycler; there is no null check here.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager( layoutManager );

		// The -1 default is replaced with the station index once the activity has a context.
		if ( defaultColor == -1 )
			defaultColor = StationNames.getDefaultIndex(this);

		// Restoring statusText through setTrackTitle shows the saved title at once, before the
		// service connects.
		if ( savedState != null ) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				hasTrackInfo = true;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressActive = savedState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
			pendingType = savedState.getInt("PendingRequestType", -1);
			pendingTrackPosition = savedState.getInt("PendingTrackIndex", -1);
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not
		// start the track again.
		if ( intent != null && savedState == null ) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is not already loading, this screen decides how to get its playlist; if
		// it is loading, the PLAYLIST_LOADED broadcast will deliver it.
		if ( ! Audio294993_PlaylistManager.isLoading( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio294993_track_types, R.array.Audio294993_track_files );
			if ( playlistExpandable ) {
				needRefresh = true;
				// A max age of 0 replaces the 24-hour limit when a track-info dialog was showing
				// or being fetched before recreation.
				long maxAge = 86400000; // 24 hours
				if ( showingTrackInfo )
					maxAge = 0;
				else if ( hasTrackInfo )
					maxAge = 0;
				loadPlaylist( maxAge );
			} else {
				// A playlist that cannot be expanded is built directly from the resource arrays
				// and shown right away, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.path = "Audio294993/playlist_718718_671848_294993";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources( this, R.array.Audio294993_track_files, R.array.Audio294993_track_titles, R.array.Audio294993_track_descriptions, R.array.Audio294993_track_types );
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				refreshList();
			}
		} else {
			// On a fresh start during a load, expandability is worked out here, because no saved
			// state supplies it.
			if ( savedState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio294993_track_types, R.array.Audio294993_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio294993_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd( Audio294993 .this, (LinearLayout)findViewById(R.id.contentAdLayout) );

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the colours from the toolbar theme;
		// onToolbarSwatchReady later reapplies them with the swatch's text colour.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog and dialog 3 is the progress spinner shown while info is
	 * fetched. Their contents are filled or started in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		switch ( id ) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								showingTrackInfo = false;
							}
						} )
						.create();

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling the spinner cancels the fetch and forgets the pending item;
				// removeDialog makes the next showDialog(3) create a fresh one.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( 3 );
						}
					}
				} );
				return progressDialog;
			}

			default:
				return super.onCreateDialog( id );
		}
	}

	/**
	 * For dialog 2, each section shows its heading, divider and text only when its field is
	 * non-empty. For dialog 3, preparing the spinner is what starts the info fetch for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		if ( id == 2 ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView titleView = (TextView)trackInfoView.findViewById( R.id.title_text );
				if ( titleView != null )
					titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString( R.string.track_has_no_title ) );

				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistView = (TextView)trackInfoView.findViewById( R.id.artist_text );
				// The same show-or-hide pattern repeats for album, year, metadata and description,
				// so an empty field leaves no blank heading.
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( artistView != null ) {
						artistView.setText( trackInfoArtist );
						artistView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistView != null )
						artistView.setVisibility( View.GONE );
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumView = (TextView)trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeading != null )
						albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						albumLine.setVisibility( View.VISIBLE );
					if ( albumView != null ) {
						albumView.setText( trackInfoAlbum );
						albumView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( albumHeading != null )
						albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						albumLine.setVisibility( View.GONE );
					if ( albumView != null )
						albumView.setVisibility( View.GONE );
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearView = (TextView)trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeading != null )
						yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						yearLine.setVisibility( View.VISIBLE );
					if ( yearView != null ) {
						yearView.setText( trackInfoYear );
						yearView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( yearHeading != null )
						yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						yearLine.setVisibility( View.GONE );
					if ( yearView != null )
						yearView.setVisibility( View.GONE );
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastView != null ) {
						shoutcastView.setText( trackInfoShoutcast );
						shoutcastView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastView != null )
						shoutcastView.setVisibility( View.GONE );
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionView = (TextView)trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionView != null ) {
						descriptionView.setText( trackInfoDescription );
						descriptionView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							// The scroll is posted so it runs after the new text has been laid
							// out, restoring the saved offset.
							scrollView.post( new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				} else {
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.GONE );
					if ( descriptionView != null )
						descriptionView.setVisibility( View.GONE );
				}
			}
		} else if ( id == 3 ) {
			AudioItem trackItem = pendingTrackInfoItem;
			if ( trackItem != null ) {
				// Live streams fetch stream metadata, unless the uri matches the last recorded
				// failure; in that case the dialog opens with empty metadata.
				if ( trackItem.type.isLiveStream() ) {
					if ( differsFromLastBad( trackItem.uri ) ) {
						pendingTrackInfoItem = trackItem;
						ShoutcastInfoListener shoutcastListener = new ShoutcastInfoListener( this, trackItem );
						MetadataFetchTask shoutcastTask = new MetadataFetchTask( shoutcastListener );
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute( new String[] { trackItem.uri } );
						return;
					}
					showTrackInfo( trackItem, ShoutcastInfo.empty() );
					return;
				}
				// The asset and network branches both report through TrackInfoReceivedListener.
				pendingTrackInfoItem = trackItem;
				TrackInfoListener listener = new TrackInfoReceivedListener( this, trackItem );
				if ( trackItem.isAsset() ) {
					AssetInfoTask assetTask = new AssetInfoTask( listener );
					trackInfoTask = assetTask;
					try {
						String fileName = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is prefixed with the playlist folder when one is set; for
						// example, folder "music" and uri "a.mp3" give "music/a.mp3".
						String path = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
						assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
						return;
					} catch ( IOException e ) {
						// If the asset cannot be opened, the dialog still opens with title and
						// description only, through TrackInfoFailedRunnable.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if ( handler != null )
							handler.post( new TrackInfoFailedRunnable( this, trackItem ) );
						return;
					}
				}
				// Any other item is read through its uri by StreamInfoTask.
				StreamInfoTask urlTask = new StreamInfoTask( listener );
				trackInfoTask = urlTask;
				urlTask.execute( new String[] { trackItem.uri } );
				return;
			}
			// With no pending item, the spinner is removed and a toast reports that no info is
			// available.
			if ( handler != null )
				handler.post( new TrackInfoMissingRunnable( this ) );
		}
	}

	/**
	 * Negative positions are ignored; any other row click plays that row.
	 */
	@Override
	public void onItemClick(int position) {
		if ( position < 0 )
			return;
		playTrack( position );
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Binds the audio service once and registers the three local receivers, then refreshes the
	 * controls. The refresh shows idle values until the connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read on every start.
		streamType = PodcastPreferences.getPlayerType( this );

		if ( ! serviceBound ) {
			if ( ! bindRequested ) {
				bindRequested = true;
				// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
				// creates the service if it is not running.
				Intent serviceIntent = new Intent( "com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class );
				serviceIntent.putExtra( "com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0 );
				bindService( serviceIntent, audioConnection, Context.BIND_AUTO_CREATE );
			}
		}
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");

			filter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
			filter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
			filter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");

			// Each filter adds the default category beside its actions.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if ( audioServiceReceiver != null )
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction( "com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.ERROR" );

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if ( playlistReceiver != null )
				localBroadcastManager.registerReceiver( playlistReceiver, filter );
		}
		refreshPlaybackUi();
	}

	/**
	 * maxAge is in milliseconds and is passed to the manager with the file name; the outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent( "com.solnorel.kicau25.id.Audio294993.PlaylistManager.action.LOAD", null, this, Audio294993_PlaylistManager.class);
		loadIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294993_playlist.json");
		loadIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService( loadIntent );
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent( "com.solnorel.kicau25.id.Audio294993.PlaylistManager.action.SAVE", null, this, Audio294993_PlaylistManager.class);
		saveIntent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294993_playlist.json");
		// The manager saves whatever playlist is registered as current, so this screen's playlist
		// is registered before SAVE is sent.
		Audio294993_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	/**
	 * Undoes what onStart set up: it saves an expandable playlist, cancels cache reconciliation,
	 * unbinds, unregisters the receivers, stops blinking and the refresh animation, and clears
	 * cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// No save is started while one is already running.
		if ( playlistExpandable && ! Audio294993_PlaylistManager.isSaving( Audio294993.this ) ) {
			savePlaylist();
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is also done when only a bind was requested, which matches bindService having
		// been called.
		if ( serviceBound || bindRequested ) {
			unbindService( audioConnection );
			serviceBound = false;
			bindRequested = false;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// The blinker is started again when the service reconnects in a paused state.
		if ( blinkTimer != null )
			blinkTimer.stop();
		// These views are looked up again on the next use after restart; clearing titleText also
		// lets the service's title be shown again.
		titleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch colour of -1 leaves the control background unchanged; the text colour is applied to
	 * the controls in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if ( musicControlsLayout != null )
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		// An item id of -1 carries no position, so the base class handles it.
		if ( itemId != -1 ) {
			int groupId = item.getGroupId();
			switch ( groupId ) {
				// Context items carry the playlist position as the item id and the action as the
				// group id, as added in onCreateContextMenu. Groups 1, 2 and 3 are also used as
				// pendingType and as the permission request code, so these three numbers must stay
				// in step with checkStoragePermissionAndSet and onRequestPermissionsResult.
				case 6:
					// Track info stores the item and shows spinner dialog 3, whose onPrepareDialog
					// starts the fetch.
					if ( playlist != null ) {
						AudioItem trackItem = playlist.getItem( itemId );
						if ( trackItem != null ) {
							trackItem.type.isLiveStream();
							pendingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;

				// Setting a sound first needs write-settings access, which may route through
				// requestWriteSettingsPermission and the settings screen, and then storage
				// permission.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;

				// Sharing a row uses formatTrackTitle, falling back to the default station name,
				// and warns when there is no playlist or no item at that position.
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem( itemId );
							if ( trackItem != null ) {
								String shareMessage = formatTrackTitle( trackItem );
								if ( shareMessage.length() == 0 )
									shareMessage = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							} else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						} else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if ( shareIntent != null ) {
							startActivity(shareIntent);
						}
					}
					break;

				// Downloads a non-live downloadable track and plays it when the download finishes.
				// A PendingIntent with a fresh request code sends the play action with the track,
				// playlist id, manager prefix, title and a second PendingIntent that reloads the
				// playlist file.
				case 11:
					if ( playlist != null ) {
						AudioItem item9 = playlist.getItem(itemId);
						if (item9 != null && item9.isDownloadable() && ! item9.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist plist = playlist;
							String description = item9.title;
							Intent autoPlayIntent = new Intent("com.solnorel.kicau25.id.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", itemId);
							autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
							if (plist != null)
								autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_ID", plist.id);
							autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_MANAGER_PREFIX", Audio294993_PlaylistManager.getActionPrefix());
							if (description != null && !description.isEmpty()) {
								autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.TITLE", description);
							}
							Intent reloadIntent = Audio294993_PlaylistManager.createLoadIntent(this, "Audio294993_playlist.json");
							autoPlayIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
							PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
							// Without a bound cache service, the same download is started by
							// intent, with the auto-play PendingIntent attached.
							if (autoPlayPendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(item9.uri, false, true, autoPlayPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item9.uri);
									downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Queues a download without auto-play, either through the bound service or by
				// intent.
				case 12:
					if ( playlist != null ) {
						AudioItem item9 = playlist.getItem(itemId);
						if (item9 != null && item9.isDownloadable() && ! item9.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(item9.uri);
							} else {
								Intent downloadIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item9.uri);
								downloadIntent.putExtra("com.solnorel.kicau25.id.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if ( playlist != null && cacheService != null ) {
						AudioItem item9 = playlist.getItem(itemId);
						if (item9 != null) {
							cacheService.cancelDownload(item9.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
				case 15:
					playTrack( itemId );
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing.
				case 16:
					if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent( audioService.getPauseAction(), null,
								this, audioService.getClass() );
						startService( serviceIntent );
					}
					break;
				case 17:
					if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent( audioService.getStopAction(), null,
								this, audioService.getClass() );
						startService( serviceIntent );
					}
					break;
				// Resets the saved progress of the row to 0. For the track playing now, the
				// service also seeks to the start; for any other row, only the cache record
				// changes, and the list is redrawn only when something was reset.
				case 18:
					if ( audioService != null && playlist != null ) {
						boolean reset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress2(playlist.getUri(itemId), 0);
							reset = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemId), 0);
							reset = true;
						}
						if ( reset ) {
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy, through the bound service or by intent.
				case 19:
					if ( playlist != null ) {
						AudioItem item9 = playlist.getItem(itemId);
						if (item9 != null) {
							if ( cacheService != null ) {
								cacheService.deleteCached( item9.uri );
							} else {
								Intent deleteIntent = new Intent("com.solnorel.kicau25.id.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.solnorel.kicau25.id.extra.FROM_URI", item9.uri);
								startService( deleteIntent );
							}
						}
					}
					break;
				default:
					handled = false;
					break;
			}
		} else {
			handled = false;
		}

		if ( ! handled ) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the row menu, with the item id set to the row position. Only groups 6 and 1 to 4 are
	 * added here, the ringtone entry only on devices that report a phone, and rows outside the
	 * playlist get no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if ( playlist == null )
			return;

		if ( playlist.isValidIndex( position ) ) {
			AudioItem track = playlist.getItem( position );
			if (track != null) {
				menu.setHeaderTitle( track.title );
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A single Toast is reused, so quick repeated toggles replace its text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one and is
	 * synced to the service, a missing saved file triggers an expansion, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The service's playlist is replaced directly only when a service is bound and it
			// holds no playlist or this same playlist. This keeps another screen's playback
			// untouched and means audioService is not null when used below.
			boolean replacingCurrentPlaylist = true;

			if ("com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The check runs before playlist is replaced, so it compares against the playlist
				// that was shown before the load.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					replacingCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio294993_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back through the manager right away.
					savePlaylist();

					if (replacingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved file is missing or too old, the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The expanded branch does the same replacement but does not save, because the
				// expand request already asked the manager to save afterwards.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					replacingCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio294993_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (replacingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.solnorel.kicau25.id.Audio294993.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
				if (text != null) {
					// valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(text);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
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
	 * Receives the outcome of a stream metadata fetch: a result opens the info dialog through
	 * showTrackInfo.
	 */
	static final class ShoutcastInfoListener implements MetadataFetchTask.ItemCallback {
		final Audio294993 audio;
		final AudioItem item;

		ShoutcastInfoListener(Audio294993 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onShoutcastInfo(ShoutcastInfo info) {
			audio.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String description, int error) {
			// Error codes -3 and -1 record the description in lastBadHtml, which
			// differsFromLastBad reads; other codes leave it unchanged.
			switch (error) {
			case -3 :
			case -1 : {
				audio.lastBadHtml = description;
			}
			}
		}
	}

	/**
	 * Receives file or stream tag info, closes the spinner, and clears the task and pending item
	 * before showing the info dialog.
	 */
	static final class TrackInfoReceivedListener implements TrackInfoListener {
		final Audio294993 audio;
		final AudioItem item;

		TrackInfoReceivedListener(Audio294993 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		/**
		 * A null info leaves artist, album and year empty rather than null. The dialog is shown after
		 * the fields are filled.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info) {
			audio.removeDialog(3);

			audio.trackInfoTask = null;
			audio.pendingTrackInfoItem = null;

			audio.trackInfoTitle = item.title;
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.trackInfoScrollY = 0;

			audio.showingTrackInfo = true;
			audio.showDialog(2);

		}
	}

	/**
	 * Posted when an asset cannot be opened, so the user still gets the dialog.
	 */
	static final class TrackInfoFailedRunnable implements Runnable {
		final Audio294993 audio;
		final AudioItem item;

		TrackInfoFailedRunnable(Audio294993 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		/**
		 * Shows the track dialog with only title and description filled.
		 */
		@Override
		public final void run() {
			audio.removeDialog(3);

			audio.trackInfoTask = null;
			audio.pendingTrackInfoItem = null;

			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.trackInfoScrollY = 0;

			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Posted when dialog 3 is prepared without a pending item: it removes the spinner and shows a
	 * toast instead of the dialog.
	 */
	static final class TrackInfoMissingRunnable implements Runnable {
		final Audio294993 audio;

		TrackInfoMissingRunnable(Audio294993 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);

			(android.widget.Toast.makeText(
					audio, 
					R.string.unable_to_get_track_info, 
					android.widget.Toast.LENGTH_LONG))
				.show();
		}
	}
}
