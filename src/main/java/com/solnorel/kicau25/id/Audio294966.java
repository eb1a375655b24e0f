package com.solnorel.kicau25.id;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.text.format.DateUtils;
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

import java.io.IOException;

public class Audio294966 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means no station chosen; onCreate replaces it with the default station id.
	 */
	int stationId = -1;
	private boolean playFirstTrack;
	private int pendingType = -1;
	private int pendingPosition = -1;

	private AudioService audioService;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private boolean playlistExpandable;

	/**
	 * Row index from the AutoPlayTrack extra, or -1 for none. It is used once, when the service
	 * connects or the list is refreshed, then reset.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingConfig;

	private MenuItem refreshItem;

	private String statusText;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * serviceBound means connected; serviceBinding means a bind is in flight. onStart needs both
	 * to avoid binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	// Toggles the current time display while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself on pause or stop; refreshPlayerUi and playback broadcasts start it again. A position
	 * of -1 means none, and the seek bar clamps it to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Pause is shown only when playing and the service's list is this one. Playback of another
	 * playlist shows play here.
	 */
	private void updateControls(boolean playing) {
		boolean showPlaying = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * Example: title "Intro", artist "Duo", url "u" gives "Intro (Duo) u". Album, artist and year
	 * that are present are joined with ", " inside one pair of parentheses. With no title only the
	 * URL is used. The text goes through the listening_to format, or is empty when there is none.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";

		if (item != null) {
			String t = item.title;
			if (t == null || t.length() <= 0) {
				// No title; if we have a URL, then we'll show that instead
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			} else {
				// Got a title, but if we have album/artist/year we'll add that
				String al = item.album;
				String ar = item.artist;
				String y = item.year;
				boolean haveAl = al != null && al.length() > 0;
				boolean haveAr = ar != null && ar.length() > 0;
				boolean haveY = y != null && y.length() > 0;
				if (haveAl || haveAr || haveY) {
					t += " (";

					if (haveAl) {
						t += al;
						if (haveAr) {
							t += ", " + ar;
						}
						if (haveY) {
							t += ", " + y;
						}
					} else if (haveAr) {
						t += ar;
						if (haveY) {
							t += ", " + y;
						}
					} else if (haveY) {
						t += y;
					}

					t += ")";
				}

				// Append URL if we have one
				if (item.isRemote()) {
					if (t.length() > 0) {
						t += " ";
					}
					t += item.uri;
				}

				text = t;
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which kind of sound to set; renumbering one side breaks
	 * the other. The type and position wait in pendingType and pendingPosition until a result
	 * arrives, and every outcome puts both back to -1.
	 */
	private void setAsWithPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingType is used here, not type, because the dialog
										// callback runs later; it still holds the type stored at
										// the top of this method.
										ActivityCompat.requestPermissions(Audio294966.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingType = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				// Request permission from the user
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					startSetAs(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetAs(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * The max age goes to the manager as MAX_AGE_MILLISECS. onCreate passes 0 while track info is
	 * being restored, and a day (86,400,000 ms) otherwise. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * comes back through PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long newThresholdMillisecs) {
		Intent intent = new Intent("com.solnorel.kicau25.id.Audio294966.PlaylistManager.action.LOAD", null, Audio294966.this, Audio294966_PlaylistManager.class);
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294966_playlist.json");
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.MAX_AGE_MILLISECS", newThresholdMillisecs);
		startService(intent);
	}

	/**
	 * May be called from a background callback, so all UI work is posted to the main handler. Task
	 * and item are cleared first so the progress dialog's cancel listener finds nothing to cancel.
	 * Artist, album and year are cleared so onPrepareDialog hides those rows.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					// ShoutcastInfo.empty() is compared by identity; that exact object means no
					// metadata, and only the title is shown.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSep = System.getProperty ("line.separator");

						String desc = info.getSongTitle();
						if (desc.length() > 0) {
							// Example: title "Intro" with description "Live set" becomes "Intro",
							// two line separators, then "Live set".
							trackTitle = item.title + lineSep + lineSep + desc;
						} else {
							trackTitle = item.title;
						}

						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
					}
					trackShoutcast = shoutcast;

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle on only recolors the current drawable; off also puts back the plain shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SEQUENTIAL:
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Both the activity's list and the service's list get the mode. The service's list is shuffled
	 * only when hasSameOrder reports it differs from the activity's list, which was just shuffled
	 * above. commit writes the preference before returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getActivityPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name must be a RepeatMode constant; Enum.valueOf throws on any other string. The
	 * playlist and service fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getActivityPrefs();
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case OFF:
				default: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getActivityPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * From API 23 on, writing system sound settings is granted on a settings screen, not through a
	 * runtime prompt. The result comes back through onActivityResult with code 50, and the choice
	 * waits in the pending fields until then.
	 */
	private void requestWriteSettings(final int itemType, final int itemIndex) {
		pendingType = itemType;
		pendingPosition = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.solnorel.kicau25.id"));
								startActivityForResult(settingsIntent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or outside
	 * touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * One Toast is reused, so quick messages replace each other instead of queuing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio294966.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * White means no usable swatch color, so the toolbar theme's primary color is used. If that
	 * theme can't be resolved, activeColor keeps its previous value, which starts as 0xDFFFFFFF.
	 * Inactive indicators use a shifted version of the active color when the theme is known.
	 */
	private void applyColors(int toolBarColor) {
		if (toolBarColor == Color.WHITE) {
			int themeRes = ThemeUtils.getAttrResourceId(Audio294966.this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolBarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio294966.this, themeRes));
				activeColor = toolBarColor;
			}
		} else {
			activeColor = toolBarColor;
		}
		inactiveColor = activeColor;

		int themeRes = ThemeUtils.getAttrResourceId(Audio294966.this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio294966.this, themeRes), activeColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}

		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony for ringtones. The work itself is done by SetRingtoneService, which replies
	 * through SetRingtoneReceiver broadcasts.
	 */
	private void startSetAs(int itemIndex, int type) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhone() && RingtoneManager.TYPE_RINGTONE == type) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other throws
	 * IllegalArgumentException.
	 */
	private String getSetAsTypeName(int ringtoneType) {
		int typeStringId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				typeStringId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeStringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeStringId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeStringId);
	}

	/**
	 * Without a TelephonyManager the device is treated as a phone; only PHONE_TYPE_NONE counts as
	 * no phone.
	 */
	private boolean isPhone() {
		boolean isPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			isPhone = false;
		}
		return isPhone;
	}

	/**
	 * Below API 23 the write-settings permission is granted at install time, so no check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (Settings.System.canWrite(this)) {
				return true;
			}

			return false;
		} else {
			return true;
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * If the menu isn't built yet, the flag stays set and onCreateOptionsMenu starts the spinner
	 * once refreshItem exists.
	 */
	private void startRefresh() {
		startProgressWhenReady = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleModeSetting());
		updateRepeatIndicator(getRepeatModeSetting());
	}

	/**
	 * seekBar is looked up again each time because onStop clears it. When this activity's list
	 * isn't the service's, the controls are disabled and reset to the no-track state, and the list
	 * is redrawn.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				boolean hasTrack = audioService.hasTrack();
				if (hasTrack) {
					seekBar.setMax(audioService.getDuration());

					// Setting trackTitleView to null elsewhere, as playTrack does, is what lets
					// this overwrite the shown title with the service's now-playing text.
					// Otherwise the title is replaced only when none was set or the placeholder is
					// showing.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					String formattedTime;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						formattedTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						formattedTime = "0:00";
					}
					setCurrentTime(formattedTime);

					int trackTotalTime = audioService.getDuration();
					formattedTime = trackTotalTime != -1 ? TimeFormatter.format(trackTotalTime) : "0:00";
					setTotalTime(formattedTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								// Dragging moves playback only for this activity's list, but the
								// time label follows the thumb either way.
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}

								String formattedTime = TimeFormatter.format(progress);
								setCurrentTime(formattedTime);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sBar) {
						// Nothing to do
					}

					@Override
					public void onStopTrackingTouch(SeekBar sBar) {
						// Nothing to do
					}
				});

				updateControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updateControls(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView rv = recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The service is told about the new list only if its own list is this activity's list (equal
	 * to playlist) or matches newPlaylist; otherwise it returns early and another playlist's
	 * playback is left alone. When the lists differ, the current index carries over. The stored
	 * index is used first if it still points at the service's current item, then a match on the
	 * item, then a match on its URL.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// Try to sync with the service to set the current index
			Playlist apl = audioService.getPlaylist();
			if (apl != null) {
				Playlist.sync();
				if (!apl.isEqualTo(playlist)) {
					if (!apl.isSameAs(newPlaylist)) {
						// The service is playing some other playlist, so neither its list nor the
						// new list's index is touched.
						return;
					}

					int scannerIndex = apl.getCurrentIndex();
					if (scannerIndex == -1 || !AudioItem.areSame(apl.getItem(scannerIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							scannerIndex = newPlaylist.indexOf(audioItem);
							if (scannerIndex == -1) {
								scannerIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							scannerIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(scannerIndex)) {
						newPlaylist.setCurrentIndex(scannerIndex);
					}
				}

				// The playback state is copied even when the lists were equal, so the adapter can
				// show the right row state.
				newPlaylist.playerState = audioService.getState();
			}

			// Hook up to audio service
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Every broadcast is ignored unless the service is working on this activity's playlist, so
	 * playback started from another playlist doesn't drive these controls. STATE must carry a
	 * PlaybackState constant name; PlaybackState.valueOf throws on null or an unknown name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.solnorel.kicau25.id.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.solnorel.kicau25.id.extra.STATE");
				intent.getIntExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);

						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						resetProgress();

						updateControls(false);

						stopBlink();

						// On stop the title is blanked, but the no-track placeholder is left as it
						// is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						refreshPlayerUi();
						updateControls(true);
						stopBlink();
						break;
					}

					case Paused: {
						updateControls(false);
						startBlink();
						break;
					}

					default:
						break;
				}

				RecyclerView rv = recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.solnorel.kicau25.id.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.solnorel.kicau25.id.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to the placeholder. While stopped, any other text is
				// blanked unless the placeholder is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.solnorel.kicau25.id.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.solnorel.kicau25.id.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.solnorel.kicau25.id.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before playlist is replaced below, so it compares the service
				// against the list the activity had until now.
				boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Save current settings
				Playlist.RepeatMode oldRepeatMode = getRepeatModeSetting();
				// Repeat and shuffle are read before the new list is assigned, so the loaded list
				// inherits the user's current modes, not whatever it was saved with.
				Playlist.ShuffleMode oldShuffleMode = getShuffleModeSetting();

				Playlist newPlaylist = Audio294966_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					// Save new playlist for next startup
					savePlaylist();

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This is taken before the swap, for the same reason as in the loaded branch.
				boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Save current settings
				Playlist.RepeatMode oldRepeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode oldShuffleMode = getShuffleModeSetting();

				Playlist newPlaylist = Audio294966_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefresh();
			} else if ("com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.solnorel.kicau25.id.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}

						case ERROR_EXPANDING: {
							stopRefresh();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * On connect: refresh the controls, resume blinking if paused, then settle ownership of the
	 * list. An empty service gets ours, and a matching service list replaces ours so both share
	 * one object. Only after that is any pending autoplay run.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.size() == 0) {
						// Service has no playlist yet, so hand it ours
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(serviceList)) {
						// Playlist in service matches this activity, so let service manage the playlist
						playlist = serviceList;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}

					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						playFirstTrack = false;
					} else if (playFirstTrack) {
						playTrack(0);
						playFirstTrack = false;
					}
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio294966_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);

			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		View prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		View nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		View repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Falls back to the default station, which sharing uses when no track text is available.
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean trackInfoActive = false;
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoActive = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingType = savedInstanceState.getInt("PendingRequestType", -1);
			pendingPosition = savedInstanceState.getInt("PendingTrackIndex", -1);
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// While the manager is busy, the list arrives later by broadcast. Only a fresh start works
		// out expandability here; after recreation the saved values are kept.
		if (Audio294966_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio294966_track_types, R.array.Audio294966_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio294966_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		} else {
			// An expandable playlist is read from disk and expanded later. A fixed one is built
			// right away from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio294966_track_types, R.array.Audio294966_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 0 while a track info dialog is shown or being fetched, a day
				// (DateUtils.DAY_IN_MILLIS) otherwise.
				long newThresholdMillisecs = (showingTrackInfo || trackInfoActive) ? 0 : DateUtils.DAY_IN_MILLIS;

				// Only load whatever is on the disk, but do not expand
				requestPlaylistLoad(newThresholdMillisecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio294966/playlist_718718_671848_294966";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio294966_track_files, R.array.Audio294966_track_titles, R.array.Audio294966_track_descriptions, R.array.Audio294966_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleModeSetting();
				trackExpander.repeatMode = getRepeatModeSetting();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// White sends applyColors to the toolbar theme's primary color until onToolbarSwatchReady
		// supplies a real one.
		applyColors(Color.WHITE);
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is open; otherwise
	 * no offset is saved and it restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingRequestType", pendingType);
		savedInstanceState.putInt("PendingTrackIndex", pendingPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Coming back to the foreground rechecks the manager. An EXPANDED status re-runs the expand,
	 * and SAVED reloads from disk with a one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();

			// The activity is being shown again; check status
			PlaylistStatus status = Audio294966_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bindService while the first connection is still pending;
		// both flags are reset in onStop after unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.solnorel.kicau25.id.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered once per start. onStop unregisters them and sets the fields to
		// null so the next onStart registers again.
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.solnorel.kicau25.id.broadcast.STATE_CHANGED");
			filter.addAction("com.solnorel.kicau25.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solnorel.kicau25.id.broadcast.POSITION_CHANGED");
			filter.addAction("com.solnorel.kicau25.id.broadcast.TRACK_CHANGED");
			filter.addAction("com.solnorel.kicau25.id.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solnorel.kicau25.id.Audio294966.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retainingConfig = false;
	}

	/**
	 * This file comes from getPreferences, private to this activity and separate from
	 * getActivityPrefs, where the modes live. When no row is fully visible, -1 is stored as 0 so
	 * refreshList scrolls to the top.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}

			// Save list position so that the same tracks are shown again
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleItemPosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Not saved while the manager is already saving or expanding, so two writes of the
		// playlist file don't overlap.
		if (playlistExpandable && !Audio294966_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// These are looked up again after restart; seekBar is re-found by refreshPlayerUi.
		trackTitleView = null;
		seekBar = null;

		stopRefresh();
	}

	/**
	 * The list goes to the manager through Audio294966_PlaylistManager.setCurrentPlaylist, not the
	 * intent, so it has to be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.solnorel.kicau25.id.Audio294966.PlaylistManager.action.SAVE", null, Audio294966.this, Audio294966_PlaylistManager.class);
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294966_playlist.json");
		Audio294966_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Same rules as getRepeatModeSetting: the stored name must be a ShuffleMode constant, and the
	 * fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getActivityPrefs();
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * A fixed file name, separate from the per-activity getPreferences file used for list
	 * position.
	 */
	private SharedPreferences getActivityPrefs() {
		return this.getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Forces the time visible so a stop in the middle of a blink doesn't leave it hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The service gets the list before the play intent so TRACK_INDEX refers to this list. If not
	 * bound yet, the same intent is used to bind, and refreshPlayerUi then runs from
	 * onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio294966.this, audioService.getClass());
			intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached view makes the next refreshPlayerUi treat the title as unset and
			// show the new track's now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * The adapter is created on the first call and given the new list after that. The saved
	 * listIndex is restored, then any pending autoplay is either used up or dropped.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio294966.this, Audio294966.this, Audio294966.this, playlist, R.layout.audio_list_row_audio294966));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)adapter;
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}

		// Restore position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads "buffering, or (paused and on a
				// different playlist)". When the service is idle or playing this list, autoplay is
				// skipped and the request is still used up.
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playFirstTrack) {
					return;
				}

				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
					playTrack(0);
				}
			}

			playFirstTrack = false;
		}
	}

	/**
	 * Builds an empty list with the current modes as the seed for the manager and passes the track
	 * resource arrays by id. SAVE_AFTER_EXPANDING makes the result persist. PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solnorel.kicau25.id.Audio294966.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294966_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio294966/playlist_718718_671848_294966";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModeSetting();
		expander.repeatMode = getRepeatModeSetting();
		expander.ownerClassName = getClass().getName();
		Audio294966_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294966_track_files);
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294966_track_titles);
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294966_track_descriptions);
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294966_track_types);
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.FILENAME", "Audio294966_playlist.json");
		intent.putExtra("com.solnorel.kicau25.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefresh();
	}

	/**
	 * The menu encodes the action in the group id and the row in the item id;
	 * onContextItemSelected reads both back, so groups 1 to 3 must stay equal to the set-as types
	 * that setAsWithPermission and onRequestPermissionsResult switch on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with telephony, matching the check in
			// startSetAs.
			if (showRingtoneItem && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationItem) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmItem) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareItem) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Position -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 1:
				if (showRingtoneItem) {
					if (canWriteSettings()) {
						setAsWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;

			case 2:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						setAsWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;

			case 3:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						setAsWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;

			case 4:
				if (showShareItem) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = getListeningText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio294966.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio294966.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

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

	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				processed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The position is saved first so refreshList scrolls back to the same rows after the
			// expand.
			case R.id.refresh:
				// Save position before requesting an expand
				savePosition();

				expandPlaylist();
				processed = true;

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					processed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					processed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					processed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.share:
				String url = "";

				// A service track is shared as its now-playing text plus the item URL. Without it,
				// the playlist's current item is used, then the station name.
				if (audioService != null && audioService.hasTrack()) {
					// Use the currently playing item's metadata
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0) {
						if (!text.equals(getString(R.string.no_track))) {
							url = getString(R.string.listening_to, text);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (url.length() > 0) {
								url += " ";
							}
							url += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// There is a current track
					url = getListeningText(playlist.getCurrentItem());
				}

				if (url.length() == 0) {
					url = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(shareIntent);
				processed = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio294966.this,
							audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio294966.this, audioService.getClass());
					// Playback resumes at the list's current index, or 0 when there is no list.
					intent.putExtra("com.solnorel.kicau25.id.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solnorel.kicau25.id.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio294966.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio294966.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Next and previous go to the service only for the active list; otherwise just the
			// local cursor moves and the rows are redrawn.
			case R.id.prev: {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio294966.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					// Update display
					RecyclerView rv = recyclerView;
					RecyclerView.Adapter adapter = rv.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.next: {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio294966.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView rv = recyclerView;
					RecyclerView.Adapter adapter = rv.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the radio entry that matches the stored mode; an unrecognised repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				int currentId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem currentItem = subMenu.findItem(currentId);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				int currentId;
				switch (repeatMode) {
					case ONE_TRACK: {
						currentId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						currentId = R.id.repeat_mode_all;
						break;
					}

					default:
					case OFF: {
						currentId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem currentItem = subMenu.findItem(currentId);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					int iconId = R.drawable.ic_share_black_24dp;
					item.setIcon(iconId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. A spinner requested before the
		// menu existed is started here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress shown while it is fetched. Closing
	 * dialog 2 in either way clears showingTrackInfo, so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// Track info
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			}

			case 3: {
				// Progress while fetching track info
				ProgressDialog pd = new ProgressDialog(Audio294966.this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and removes the dialog,
				// so the next show builds a new one and starts a new fetch.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Dialog 2 fills from the track fields and hides each section whose text is null or empty.
	 * Dialog 3 starts a fetch each time it is shown: live items read stream metadata, local items
	 * an asset descriptor, and others the stream's tags. The result comes back through
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView metadataTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (metadataTextView != null) {
						metadataTextView.setText(trackShoutcast);
						metadataTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (metadataTextView != null) {
						metadataTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// Posted so the scroll runs after layout; scrolling earlier
									// would have no content height to move within.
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Get track info based on pendingItem
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Get Shoutcast info
					final String metadataUrl = item.uri;
					// A URL that matches lastBadHtml, or is null, is not fetched again; the dialog
					// shows without station metadata.
					if (!isNewHtml(metadataUrl)) {
						// The metadata URL already failed once, so don't download it again
						showTrackInfo(item, ShoutcastInfo.empty());
					} else {
						pendingItem = item;
						MetadataItemCallback callback = new MetadataItemCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(metadataUrl);
					}
				} else {
					// Get standard track info
					pendingItem = item;
					TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						String assetPath = null;
						try {
							assetPath = item.uri;

							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								// Example: folder "tracks" with url "a.mp3" opens asset
								// "tracks/a.mp3".
								assetPath = playlist.folder + "/" + assetPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(afd);
						} catch (IOException ie) {
							ie.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowEmptyTrackInfoTask(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new ShowUnavailableTrackInfoTask(this));
				}
			}
		}
	}

	/**
	 * A null URL counts as not new, so no fetch is started for it.
	 */
	private boolean isNewHtml(final String metadataUrl) {
		return metadataUrl != null && !metadataUrl.equals(lastBadHtml);
	}

	/**
	 * The request code is the set-as type from setAsWithPermission, and the row comes from
	 * pendingPosition. The pending pair is cleared whatever the code, even when permission was
	 * refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetAs(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by requestWriteSettings. If the
	 * grant arrived, the stored choice goes back through setAsWithPermission, which may still have
	 * to ask for storage permission before anything is set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					setAsWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A white background is ignored so the controls keep their earlier background; the title color
	 * always sets the control colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;

			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(titleColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio294966_activity_title);
	}

	static final class MetadataItemCallback implements MetadataFetchTask.ItemCallback {
		final Audio294966 outer;
		final AudioItem item;

		MetadataItemCallback(Audio294966 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
			this.outer.showTrackInfo(this.item, shoutcastInfo);
		}

		/**
		 * Only outcomes -3 and -1 store the HTML. Other outcomes leave the previous lastBadHtml in place.
		 */
		@Override
		public final void onError(String html, int outcome) {
			if ((outcome == -3) || (outcome == -1))
				this.outer.lastBadHtml = html;
		}
	}
}
