/*
 * Shows one audio playlist in a RecyclerView with transport controls, and drives playback through
 * a bound AudioService that may also be playing some other screen's playlist. The playlist is
 * built straight from array resources, or, when it is expandable, loaded or expanded by
 * Audio376342_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback-state, position and now-playing
 * broadcasts into seek-bar, time-label, title and play/pause updates, but only while the service
 * holds this screen's playlist. Shuffle and repeat modes are kept in shared preferences and pushed
 * both to the local playlist and to the service's copy. The track context menu offers track info,
 * sharing, downloads and setting a track as ringtone, notification or alarm sound, each behind
 * WRITE_SETTINGS and storage-permission steps. onStart binds the service and registers the
 * receivers, and onStop undoes both.
 */
package com.allefen.soyluna;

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

public class Audio376342
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Receives the audio service's local broadcasts, registered in onStart and unregistered in
	 * onStop. Every action is dropped unless the bound service's playlist is the same as this
	 * screen's, so playback started from another screen never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlayingThisPlaylist is also false while audioService is still null, so broadcasts
			// that arrive before the bind completes are dropped. onServiceConnected calls
			// updateControls to catch up.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.allefen.soyluna.broadcast.STATE_CHANGED".equals(action)) {
				String current = intent.getStringExtra("com.allefen.soyluna.extra.STATE");
				intent.getIntExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws when the STATE extra is missing or is not a
				// constant name, so the sender must always put a valid state name in it.
				switch (AudioService.PlaybackState.valueOf(current)) {
				// A new track is being prepared. The title comes from the service, the pause
				// button shows, any pause blinking stops, and the time resets to 0:00 before the
				// first position broadcast arrives.
				case Preparing: {
					if (Audio376342.this.audioService != null) {
						Audio376342.this.setTrackTitle(Audio376342.this.audioService.getNowPlayingText());
					}
					Audio376342.this.updatePlayButtons(true);
					Audio376342.this.showTimeBar();
					if (Audio376342.this.seekBar != null) {
						Audio376342.this.seekBar.setProgress(0);
					}
					Audio376342.this.setCurrentTimeText("0:00");
					break;
				}
				// The title is cleared only when it isn't already the "no track" placeholder, so a
				// stop leaves that placeholder in place instead of blanking it.
				case Stopped: {
					Audio376342.this.resetProgress();
					Audio376342.this.updatePlayButtons(false);
					Audio376342.this.showTimeBar();
					if (Audio376342.this.statusText != null && 
					 !Audio376342.this.statusText.equals(Audio376342.this.getString(R.string.no_track))) {
						Audio376342.this.setTrackTitle("");
					}
					break;
				}
				// updateControls re-reads duration and position from the service and, while it
				// plays, starts the once-a-second progress updater.
				case Playing: {
					Audio376342.this.updateControls();
					Audio376342.this.updatePlayButtons(true);
					Audio376342.this.showTimeBar();
					break;
				}
				// While paused, blinkHelper toggles the current-time label on and off. showTimeBar
				// in the Preparing, Stopped and Playing branches stops it again.
				case Paused: {
					Audio376342.this.updatePlayButtons(false);
					if (Audio376342.this.blinkHelper != null) {
						Audio376342.this.blinkHelper.start();
					}
					break;
				}
				default: {
					break;
				}
				}
				// Every row is rebound after any state broadcast for this playlist, including
				// states that fall through to default.
				RecyclerView.Adapter adapter = Audio376342.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// A position broadcast moves the seek bar straight to the value and formats the same
			// value for the current-time label. It is dropped while seekBar is null, which is the
			// case after onStop until updateControls or resetProgress looks it up again.
			if ("com.allefen.soyluna.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio376342.this.seekBar == null) return;
				int position = intent.getIntExtra("com.allefen.soyluna.extra.SEEK_POSITION", 0);
				Audio376342.this.seekBar.setProgress(position);
				Audio376342.this.setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			// Missing or empty text shows the "no track" placeholder. Non-empty text is blanked
			// when the service is stopped and the title is not the placeholder, which matches the
			// Stopped branch so old text does not come back after a stop.
			if ("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.allefen.soyluna.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (Audio376342.this.audioService != null && Audio376342.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio376342.this.statusText != null && !Audio376342.this.statusText.equals(Audio376342.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = Audio376342.this.getString(R.string.no_track);
				}
				Audio376342.this.setTrackTitle(text);
				return;
			}
			if ("com.allefen.soyluna.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// An error message replaces the track title. An error broadcast without a message
			// leaves the title unchanged.
			if ("com.allefen.soyluna.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio376342.this.setTrackTitle(message);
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
	 * Handles the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio376342_PlaylistManager. A loaded or expanded playlist is taken from the manager's
	 * static current playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg;
			String action = intent.getAction();
			// startPlaying decides whether the new playlist is also put into the service. It turns
			// false when no service is bound, or when the service holds a playlist that differs
			// from the one this screen held before the reload. Example: the service plays another
			// screen's list, so startPlaying is false and that playback keeps its list. If the
			// service has no playlist, startPlaying stays true.
			boolean startPlaying = true;
			if ("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (Audio376342.this.audioService == null || Audio376342.this.audioService.getPlaylist() != null && !Audio376342.this.audioService.getPlaylist().isSamePlaylist(Audio376342.this.playlist)) {
					startPlaying = false;
				}
				// The modes come from preferences and overwrite whatever the loaded playlist
				// carried, so the user's last choice wins over the saved file.
				Playlist.RepeatMode repeatMode = Audio376342.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio376342.this.loadShuffleMode();
				Playlist playlist = Audio376342_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio376342.this.playlist = playlist;
					Audio376342.this.playlist.repeatMode = repeatMode;
					Audio376342.this.playlist.shuffleMode = shuffleMode;
					// bindPlaylist runs before the adapter refresh. It can set the new list's
					// current index from the track the service is playing and hands the list to
					// the service when that is allowed.
					Audio376342.this.bindPlaylist(Audio376342.this.playlist);
					Audio376342.this.refreshAdapter();
					Audio376342.this.updateShuffleIcon(Audio376342.this.loadShuffleMode());
					Audio376342.this.updateRepeatIcon(Audio376342.this.loadRepeatMode());
					// The playlist is saved back with the preference modes applied. The manager
					// answers with PLAYLIST_SAVED, which is ignored below.
					Audio376342.this.savePlaylist();
					if (startPlaying) {
						// startPlaying can only be true when audioService was non-null at the
						// check above, which is what this dereference relies on.
						Audio376342.this.audioService.setPlaylist(Audio376342.this.playlist);
						Audio376342.this.audioService.startIndex = 0;
					}
					Audio376342.this.updateControls();
					// If this playlist is paused in the service, the time label starts blinking
					// again, as it does after a fresh bind.
					if (Audio376342.this.audioService != null && Audio376342.this.isPlayingThisPlaylist() && Audio376342.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio376342.this.blinkHelper != null) {
							Audio376342.this.blinkHelper.start();
						}
					}
				}
				return;
			}
			// When nothing could be loaded, the list is rebuilt from resources through an EXPAND
			// request. That request ends in PLAYLIST_EXPANDED or in an ERROR broadcast with status
			// ERROR_EXPANDING.
			if ("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio376342.this.expandPlaylist();
				return;
			}
			// Same handling as PLAYLIST_LOADED but without saving here, because expandPlaylist
			// asked the manager to save after expanding. The refresh spinner is hidden even when
			// no playlist came back.
			if ("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio376342.this.audioService == null || Audio376342.this.audioService.getPlaylist() != null && !Audio376342.this.audioService.getPlaylist().isSamePlaylist(Audio376342.this.playlist)) {
					startPlaying = false;
				}
				Playlist.RepeatMode repeatMode = Audio376342.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio376342.this.loadShuffleMode();
				Playlist playlist = Audio376342_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio376342.this.playlist = playlist;
					Audio376342.this.playlist.repeatMode = repeatMode;
					Audio376342.this.playlist.shuffleMode = shuffleMode;
					Audio376342.this.bindPlaylist(Audio376342.this.playlist);
					Audio376342.this.refreshAdapter();
					Audio376342.this.updateShuffleIcon(Audio376342.this.loadShuffleMode());
					Audio376342.this.updateRepeatIcon(Audio376342.this.loadRepeatMode());
					if (startPlaying) {
						Audio376342.this.audioService.setPlaylist(Audio376342.this.playlist);
						Audio376342.this.audioService.startIndex = 0;
					}
				}
				Audio376342.this.hideRefreshSpinner();
				return;
			}
			if ("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			// Only ERROR broadcasts with a STATUS extra get past here, and PlaylistStatus.valueOf
			// throws on a name it does not know. Only ERROR_EXPANDING has an effect: it stops the
			// spinner that expandPlaylist started, just as a successful expansion would.
			if (!"com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.ERROR".equals(action) || (msg = intent.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS")) == null) return;
			switch (PlaylistStatus.valueOf(msg)) {
			case ERROR_SAVING:
			case ERROR_LOADING: {
				break;
			}
			case ERROR_EXPANDING: {
				Audio376342.this.hideRefreshSpinner();
				return;
			}
			default: {
				return;
			}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR results. Both actions
	 * return without changing anything on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.allefen.soyluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.allefen.soyluna.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the file on disk and
	 * with live playback state. It returns Boolean.TRUE when any record changed, so onPostExecute
	 * rebinds the list only then. It reads the activity's playlist and service fields from the
	 * worker thread.
	 */
	final class CacheSyncTask
	extends AsyncTask {
		/**
		 * The screen whose playlist and services are read. doInBackground dereferences it first,
		 * so it must be set before execute.
		 */
		Audio376342 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				// When cacheEnabled is false, every downloaded record is treated as if its file
				// were missing. Its downloaded flag is cleared, or its DOWNLOADED state is reset
				// to NONE.
				boolean cacheEnabled = NetworkUtils.isAvailable();
				boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// When the service is playing another playlist, currentItem is
					// AudioItem.empty(), and every status set below that depends on being the
					// current track is skipped because playingThis is false.
					boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int loopEnd = this.activity.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop stops
					// the loop between items rather than mid-item.
					for (int i = 0; i < loopEnd && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (this.activity.audioCacheService.isAvailable(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
								// The downloaded flag and the DOWNLOADED state are kept in step.
								// If the flag is set but the file is gone, the flag is cleared. If
								// the state is DOWNLOADED without the flag, the flag is set when
								// the file exists, and otherwise the state drops to NONE. Each fix
								// counts as a change.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setDownloadFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloadFlag(url, true);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED record is queued again if the
								// item is downloadable and not a live stream. A PLAYING or
								// STREAMING record on any track that is not the current track of
								// this playlist is set to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										this.activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Runs for items whose url has no cache record too. The current track
							// of this playlist gets STREAMING or PLAYING from the live service, or
							// PAUSED, overwriting anything set above. A stopped service leaves the
							// record as it is.
							if (playingThis && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded-flag and file
					// reconciliation runs, and play states are left alone. Each continue skips the
					// changed flag when the record already agreed with the disk.
					int loopEnd = this.activity.playlist.size();
					for (int i = 0; i < loopEnd && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (this.activity.audioCacheService.isAvailable(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setDownloadFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloadFlag(url, true);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService audioCacheService = this.activity.audioCacheService;
			}
			// The boolean is boxed so that onPostExecute can unbox it as the Object result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task never touches the list, and the list is rebound only when a record
			// actually changed.
			if (!this.isCancelled() && (Boolean)result && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Builds share text as "title (artist, album, year)", leaving out absent parts and adding the
	 * URI for remote items, and wraps it in the listening_to string. Examples: artist "A" and
	 * album "B" give "Song (A, B)". Only a year "Y" gives "Song (Y)". With no title the URI
	 * "x.mp3" is used. A null item gives listening_to applied to "".
	 */
	private String getTrackLabel(AudioItem audioItem) {
		String string = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String label = title + " (";
					if (hasArtist) {
						label = label + artist;
						if (hasAlbum) {
							label = label + ", " + album;
						}
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							label = label + year;
						}
					} else {
						label = label + album;
						if (hasYear) {
							label = label + ", " + year;
						}
					}
					title = label + ")";
				}
				// At this point the title is never empty, so a remote item always reads title, a
				// space, then its URI.
				string = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				string = audioItem.uri;
			}
		}
		return this.getString(R.string.listening_to, string);
	}

	/**
	 * requestCode is the request kind (1 ringtone, 2 notification, 3 alarm), index the row. Both
	 * are parked in fields so the permission dialog and onRequestPermissionsResult can finish the
	 * request, and both go back to -1 after any outcome.
	 */
	private void requestRingtonePermission(int requestCode,int index) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionType = index;
		// There are three paths: storage already granted goes straight to the ringtone work below;
		// if a rationale is needed, a confirm dialog asks first; otherwise the system prompt is
		// requested at once. The two prompt paths finish in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The request code is the kind, which onRequestPermissionsResult
						// switches on.
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio376342.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio376342.this.pendingPermissionRequest);
							return;
						}
						default: {
							Audio376342.this.pendingPermissionRequest = -1;
							Audio376342.this.pendingPermissionType = -1;
							return;
						}
						}
					}
				}, new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio376342.this.pendingPermissionRequest = -1;
						Audio376342.this.pendingPermissionType = -1;
					}
				});
				return;
			}
			// The request code is the kind 1, 2 or 3. The parked fields stay set until
			// onRequestPermissionsResult uses and clears them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// The permission is already held, so the kind is mapped to a RingtoneManager type.
		// Example: kind 3 maps to TYPE_ALARM. Any other kind does nothing, and the parked fields
		// are cleared either way.
		switch (requestCode) {
		case 1: {
			this.setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case 2: {
			this.setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case 3: {
			this.setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		default: {
			break;
		}
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionType = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist. maxAge is in milliseconds and
	 * limits how old the saved file may be. onCreate passes 86400000 (24 hours) normally and 0
	 * when a track-info dialog is being restored, and onRestart passes 86400000. The answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.allefen.soyluna.Audio376342.PlaylistManager.action.LOAD", null, this, Audio376342_PlaylistManager.class);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376342_playlist.json");
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Receives a finished info lookup. It clears the pending lookup at once, then on the main
	 * thread replaces progress dialog 3 with info dialog 2. The dialog fields are filled here for
	 * onPrepareDialog to read.
	 */
	void showTrackInfo(final AudioItem audioItem,final StreamInfo streamInfo) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable(){

				@Override
				public final void run() {
					Audio376342.this.removeDialog(3);
					// When the stream info has a non-empty song title, that title is put under the
					// item title after two line separators. StreamInfo.empty() is compared by
					// identity, so only that exact instance counts as no info.
					Audio376342.this.trackInfoTitle = streamInfo != null && streamInfo != StreamInfo.empty() ? (streamInfo.getSongTitle().length() > 0 ? audioItem.title + System.getProperty("line.separator") + System.getProperty("line.separator") + streamInfo.getSongTitle() : audioItem.title) : audioItem.title;
					// Status, current and unique listeners, peak, maximum and bitrate each go on
					// their own line. A status other than 0 picks the online string. With no
					// stream info, the text is empty and onPrepareDialog hides that section.
					String string = streamInfo != null && streamInfo != StreamInfo.empty() ? Audio376342.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + System.getProperty("line.separator") + Audio376342.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + System.getProperty("line.separator") + Audio376342.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + System.getProperty("line.separator") + Audio376342.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + System.getProperty("line.separator") + Audio376342.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)}) : "";
					Audio376342.this.trackInfoShoutcast = string;
					// Artist, album and year are blanked so their dialog rows are hidden, and the
					// scroll offset resets so the dialog opens at the top.
					Audio376342.this.trackInfoArtist = "";
					Audio376342.this.trackInfoAlbum = "";
					Audio376342.this.trackInfoYear = "";
					Audio376342.this.trackInfoDescription = audioItem.description;
					Audio376342.this.trackInfoScrollY = 0;
					Audio376342.this.showingTrackInfo = true;
					Audio376342.this.showDialog(2);
					Audio376342.this.isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it with the accent color. SHUFFLE keeps the current
	 * drawable and tints it with the default color. Any other mode gets the accent tint, as
	 * SEQUENTIAL does.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		int color;
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		switch (mode) {
			case SEQUENTIAL: {
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.accentColor;
				break;
			}
			case SHUFFLE: {
				color = this.defaultColor;
				break;
			}
			default: {
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shuffles the local list when switching to SHUFFLE and gives the service's copy the same
	 * mode. The choice is then stored under PLAYLIST_MODE with a synchronous commit, and the
	 * message, if any, is shown as a toast. Passing null as the message skips the toast, as the
	 * options-menu callers do.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String string) {
		Playlist svcPlaylist = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			svcPlaylist = this.audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			// The service copy is shuffled only when its order differs from the local list, so a
			// copy whose order already matches keeps that order.
			boolean matches = this.playlist != null && svcPlaylist.hasSameOrder(this.playlist);
			if (mode == Playlist.ShuffleMode.SHUFFLE && !matches) {
				svcPlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (string != null && string.length() > 0) {
			this.showToast(string);
		}
	}

	/**
	 * OFF uses the repeat icon with the accent tint. ONE_TRACK uses the repeat-one icon with the
	 * default tint. ALL_TRACKS uses the repeat icon, and the switch's final tint is the default
	 * color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int colorRes;
		ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}
		switch (mode) {
			case OFF: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorRes = this.accentColor;
				break;
			}
			case ONE_TRACK: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorRes = this.defaultColor;
				break;
			}
			case ALL_TRACKS: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
				colorRes = this.defaultColor;
				break;
			}
			default: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		imageView.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The mode goes to the service and to the local playlist, then to the REPEAT_MODE preference,
	 * which loadRepeatMode and the menus read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = this.getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (string != null && string.length() > 0) {
			this.showToast(string);
		}
	}

	/**
	 * One listener serves both buttons, so callers must switch on which. Back or touching outside
	 * goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String string,DialogInterface.OnClickListener onClickListener,DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service holds this screen's playlist. The buttons are looked up lazily and cached.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastUrl. A null URL gives false, so it is never
	 * treated as new.
	 */
	private boolean isNewUrl(String string) {
		return string != null && !string.equals(this.lastUrl);
	}

	/**
	 * False without a cache service or with a null or empty name. Otherwise it checks that the
	 * file exists at the cache path the service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Parks the kind and row, then explains the need in a dialog. OK opens the system
	 * write-settings screen for this app with request code 50, and onActivityResult then goes on
	 * to the storage step. Cancel or back clears the parked request.
	 */
	private void requestWriteSettingsPermission(int requestCode,int index) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionType = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The data URI names this app's package so the settings screen opens on this
					// app's own switch.
					intent.setData(Uri.parse("package:com.allefen.soyluna"));
					Audio376342.this.startActivityForResult(intent, 50);
					return;
				}
				default: {
					Audio376342.this.pendingPermissionRequest = -1;
					Audio376342.this.pendingPermissionType = -1;
					return;
				}
				}
			}
		}, new DialogInterface.OnCancelListener(){

			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Audio376342.this.pendingPermissionRequest = -1;
				Audio376342.this.pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place in it. If the service
	 * holds a different playlist, it returns without touching the service, so another screen's
	 * playback keeps its list. With no service playlist, the new list is installed directly.
	 */
	private void bindPlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = this.audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepareComparison();
				// If the service's list already equals the current local list, no index is carried
				// over, and only the playback state is copied.
				if (!svcPlaylist.isEqualTo(this.playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// If the service's index no longer points at its current item, the item is
					// looked up in the new list by item and then by URI. Example: the service is
					// at index 3 but that row changed, so the playing item is found at, say, 5 and
					// 5 becomes current. A lookup that fails leaves -1, which is applied only if
					// isValidIndex accepts it.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * A single Toast is created on first use and reused with new text for later messages. Null or
	 * empty text shows nothing.
	 */
	private void showToast(String string) {
		if (string != null && string.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(string);
				this.toast.show();
			}
		}
	}

	/**
	 * With color -1, the default color comes from the toolbar theme's title color and is left as
	 * it was when no theme is set. The accent falls back to the default color.
	 */
	private void applyToolbarTint(int color) {
		int themeId;
		if (color == -1) {
			themeId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this,themeId));
				this.defaultColor = color;
			}
		} else {
			this.defaultColor = color;
		}
		// The accent starts as the default color and is replaced by the toolbar theme's secondary
		// color when that theme exists. Play, pause, prev, next, the title and both time labels
		// get the default color. The shuffle and repeat indicators get the accent, and
		// updateShuffleIcon and updateRepeatIcon later retint them by mode.
		this.accentColor = this.defaultColor;
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this,themeId),this.defaultColor);
		}
		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.defaultColor);
		}
		if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
			textView.setTextColor(this.defaultColor);
		}
		if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
			textView.setTextColor(this.defaultColor);
		}
	}

	/**
	 * index is the row and type the ringtone type (1, 2 or 4). The work is refused, with a toast,
	 * when external storage is not mounted, there is no playlist, the index is invalid, the item
	 * is a live stream, or a phone ringtone is requested on a device without a cellular radio.
	 */
	private void setRingtoneFromItem(int index,int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (audioItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
				if (audioItem.trackType.isLiveStream()) {
					String string = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)});
					Toast.makeText(this, string, Toast.LENGTH_LONG).show();
					return;
				}
				// hasCellularRadio is true when no TelephonyManager is returned, so only devices
				// that report PHONE_TYPE_NONE are refused a phone ringtone.
				if (!this.hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The work runs in SetRingtoneService, which gets the item, the playlist's folder
				// and the type. Its result comes back as RINGTONE_SET or ERROR broadcasts to
				// SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE", type);
				this.startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		String string = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)});
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}

	/**
	 * The label is looked up once and cached, and nothing happens when the layout has no
	 * total-time view.
	 */
	private void setTotalTimeText(String string) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(string);
		}
	}

	/**
	 * Makes the row current and starts it in the service. The item comes from the adapter, so
	 * nothing plays when there is no adapter or no item at that row, and also when no service is
	 * bound. Auto-resume is turned off before the play intent carrying TRACK_INDEX is sent.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem == null) {
			return;
		}
		if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes the next updateControls fetch the now-playing
			// text from the service, because it refreshes the title whenever trackTitleView is
			// null.
			this.trackTitleView = null;
			// If the service is not bound yet, it is bound with the same play intent.
			// onServiceConnected then refreshes the controls, which the bound case does right
			// away.
			if (!this.serviceBound) {
				this.bindPending = true;
				this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateControls();
			}
		}
	}

	/**
	 * The label is looked up once and cached. Callers pass text that is already formatted, such as
	 * "0:00" or a TimeFormatter result.
	 */
	private void setCurrentTimeText(String string) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(string);
		}
	}

	/**
	 * Lower-cases the literal and appends the suffix, so the result is always "audio_event".
	 */
	private static String getEventName() {
		StringBuilder stringBuilder = new StringBuilder();
		String string = "Audio".toLowerCase();
		return stringBuilder.append(string).append("_event").toString();
	}

	/**
	 * Maps a RingtoneManager type to its label for messages. Any value other than TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			return this.getString(R.string.ringtone);
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			return this.getString(R.string.notification_sound);
		}
		case RingtoneManager.TYPE_ALARM: {
			return this.getString(R.string.alarm_sound);
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
	}

	/**
	 * statusText is recorded even when the view is missing, because the Stopped logic,
	 * updateControls and onSaveInstanceState compare against it.
	 */
	private void setTrackTitle(String string) {
		this.statusText = string;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(string);
		}
	}

	/**
	 * Sets a skeleton playlist, with name, automatic mode, stored modes and an id equal to the
	 * class name, as the manager's current playlist, then sends EXPAND with the four track arrays
	 * and the JSON filename. The manager is asked to save afterward. The spinner stays up until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.allefen.soyluna.Audio376342.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio376342_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio376342/playlist_843550_686881_376342";
		playlistBuilder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
		playlistBuilder.shuffleMode = this.loadShuffleMode();
		playlistBuilder.repeatMode = this.loadRepeatMode();
		// onCreate's resource-built playlist uses the same name and id, so both routes produce
		// playlists with the same identity fields.
		playlistBuilder.id = this.getClass().getName();
		Audio376342_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376342_track_files);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376342_track_titles);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376342_track_descriptions);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376342_track_types);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376342_playlist.json");
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and afterward only swaps its playlist. It then restores
	 * the scroll row and handles auto-play. With no recycler it does nothing.
	 */
	private void refreshAdapter() {
		SharedPreferences sharedPreferences;
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio376342);
			this.recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		// getPreferences is the activity's own file, separate from getPrefs, and holds listIndex
		// written by savePlaylistState.
		if ((sharedPreferences = this.getPreferences(Context.MODE_PRIVATE)) != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			boolean samePlaylist;
			// An AutoPlayTrack from the intent wins over autoPlayPending. It plays only when the
			// service is stopped, or paused on another playlist, and is consumed even when it did
			// not play. With no bound service, onServiceConnected handles it instead.
			if (this.autoPlayTrack >= 0) {
				samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * A named preference file that holds PLAYLIST_MODE and REPEAT_MODE, kept apart from the
	 * activity's getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.allefen.soyluna.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF. valueOf throws if the stored text is not a RepeatMode name.
	 * The playlist, service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = this.getPrefs();
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The stored name defaults to SEQUENTIAL, and valueOf throws on a name it does not know. The
	 * playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = this.getPrefs();
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, and with a playlist also
	 * its playback-state name and current index. Nothing is written without a layout manager.
	 */
	private void savePlaylistState() {
		SharedPreferences.Editor editor;
		SharedPreferences sharedPreferences;
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			if ((sharedPreferences = this.getPreferences(Context.MODE_PRIVATE)) != null && (editor = sharedPreferences.edit()) != null) {
				editor.putInt("listIndex", position);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * False while no service is bound or no playlist exists. Otherwise it compares this playlist's
	 * identity with the service's.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (this.audioService != null && this.playlist != null) {
			playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * From API 23, WRITE_SETTINGS has to be granted by the user through the settings screen, and
	 * canWrite reports whether it was. Earlier releases grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh item exists, a progress view replaces its icon. Otherwise refreshSpinning
	 * records the request, and onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private void showRefreshSpinner() {
		boolean pending = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			pending = false;
		}
		this.refreshSpinning = pending;
	}

	/**
	 * Clears the pending flag as well, so a menu created later does not start a spinner.
	 */
	private void hideRefreshSpinner() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.refreshSpinning = false;
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes it and the current-time label.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Fully resyncs the controls from the service. With no service, or with the service on another
	 * playlist, the seek bar is disabled and everything shows zero and "no track". Otherwise the
	 * seek range, position, total time and title are read from the service, and the progress
	 * updater is scheduled while it plays.
	 */
	private void updateControls() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (this.audioService == null || !this.isPlayingThisPlaylist()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			String string = this.getString(R.string.no_track);
			this.setTrackTitle(string);
			this.showTimeBar();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		this.seekBar.setEnabled(true);
		if (this.audioService.isPrepared()) {
			int duration = this.audioService.getDuration();
			this.seekBar.setMax(duration);
			// The title is refreshed from the service only when the view is not cached yet, no
			// status was recorded, or the placeholder is showing, so an error message set by the
			// receiver is not overwritten.
			if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
				String string = this.audioService.getNowPlayingText();
				this.setTrackTitle(string);
			}
			int position = this.audioService.getCurrentPosition();
			String string;
			// A position or duration of -1 means the service has no value, and it is shown as 0
			// and "0:00". Example: a 125000 duration sets the seek max to 125000 and shows
			// TimeFormatter's text for it.
			if (position != -1) {
				this.seekBar.setProgress(position);
				string = TimeFormatter.format(position);
			} else {
				this.seekBar.setProgress(0);
				string = "0:00";
			}
			this.setCurrentTimeText(string);
			duration = this.audioService.getDuration();
			string = duration == -1 ? "0:00" : TimeFormatter.format(duration);
			this.setTotalTimeText(string);
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000L);
			}
		} else {
			this.seekBar.setProgress(0);
		}
		// The listener is installed again on every call. Only drags by the user act: they seek the
		// service only while it plays this playlist, but the time label always follows the drag.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && Audio376342.this.audioService != null) {
					if (Audio376342.this.isPlayingThisPlaylist()) {
						Audio376342.this.audioService.seekTo(progress);
					}
					Audio376342.this.setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		this.updatePlayButtons(this.audioService.isPlaying());
	}

	/**
	 * The playlist must be set as the manager's current playlist before the SAVE request, because
	 * the intent carries only the filename.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.allefen.soyluna.Audio376342.PlaylistManager.action.SAVE", null, this, Audio376342_PlaylistManager.class);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376342_playlist.json");
		Audio376342_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Stops the pause blinking and forces the time label visible. It needs both the helper and the
	 * label, and the label is cached by the first setCurrentTimeText call.
	 */
	private void showTimeBar() {
		if (this.blinkHelper != null && this.currentTimeView != null) {
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) return;
		this.playTrack(position);
		Audio376342.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id names the action and the item id carries the row, and onContextItemSelected
	 * decodes both. Track info is offered only for a real item, and the phone-ringtone entry also
	 * requires a cellular radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			
			AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);}

			if (this.ringtoneEnabled && this.hasCellularRadio()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio376342_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent screen is reachable only when the active theme style is "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isThemeStyle(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the write-settings screen. If the app may now write settings and a
	 * request is parked, it goes on to the storage-permission step. Otherwise the parked request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		default: {
			break;
		}
		case 50: {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
					this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionType);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionType = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id. Prev and next move the service only while it plays this
	 * playlist. Otherwise they move only the local current row and rebind the list, with no
	 * playback, or show a toast when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// The play button first gives the service this playlist, then asks it to play the
				// current row, or row 0 when there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				Audio376342.getEventName();
				this.getActivityTitleForAnalytics();
			}
			return;
		}
		if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			return;
		}
		if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			return;
		}
		if (id == R.id.prev) {
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
			if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
		// playlist's own field.
		if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,this.getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		if (id == R.id.indicator_repeat) {
			// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new
			// mode each time.
			Playlist.RepeatMode repeatMode = this.loadRepeatMode();
			switch (repeatMode) {
			case OFF: {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,this.getString(R.string.repeating_current_song));
				return;
			}
			case ONE_TRACK: {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,this.getString(R.string.repeating_all_songs));
				return;
			}
			case ALL_TRACKS: {
				this.setRepeatMode(Playlist.RepeatMode.OFF,this.getString(R.string.repeat_is_off));
				return;
			}
			default: {
				return;
			}
			}
		}
	}

	/**
	 * The item id is the row index, and the group id picks the action. Group 1, 2 or 3 sets a
	 * ringtone kind, 4 shares, 6 shows info, 11 downloads then plays, 12 downloads, 13 cancels a
	 * download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress, and 19 deletes the cached
	 * file. An id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem audioItem;
		int index;
		if ((index = menuItem.getItemId()) == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		default: {
			return super.onContextItemSelected(menuItem);
		}
		// If the row is the current track of the playlist the service holds, playback seeks to 0
		// and the cached progress is zeroed. Otherwise only the cached progress is zeroed, and
		// only with a bound cache service. The list is rebound only after a reset.
		case 18: {
			boolean reset = false;
			if (this.audioService != null && this.playlist != null) {
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoResume(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.updateProgress(this.playlist.getUri(index), 0);
					}
					reset = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.updateProgress(this.playlist.getUri(index), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		// Stop only applies to the current track of this playlist in the service. A click on any
		// other row is consumed without effect.
		case 17: {
			if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) {
				return true;
			}
			this.audioService.startIndex = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			this.startService(intent);
			return true;
		}
		// Pause follows the same rule as stop: it acts only on the service's current track of this
		// playlist.
		case 16: {
			if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) {
				return true;
			}
			this.audioService.startIndex = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
			this.startService(intent);
			return true;
		}
		case 15:
		case 14: {
			this.playTrack(index);
			Audio376342.getEventName();
			this.getActivityTitleForAnalytics();
			return true;
		}
		// Cancelling needs both a playlist and a bound cache service. Otherwise the click is
		// consumed without effect.
		case 13: {
			if (this.playlist == null || this.audioCacheService == null) {
				return true;
			}
			audioItem = this.playlist.getItem(index);
			if (audioItem == null) {
				return true;
			}
			this.audioCacheService.cancelDownload(audioItem.uri);
			return true;
		}
		// Only downloadable items that are not live streams are queued. Without a bound cache
		// service, AudioCacheService is started with a DOWNLOAD intent and AUTOPLAY false instead.
		case 12: {
			if (this.playlist == null) {
				return true;
			}
			audioItem = this.playlist.getItem(index);
			if (audioItem == null) {
				return true;
			}
			if (!audioItem.isDownloadable()) {
				return true;
			}
			if (audioItem.trackType.isLiveStream()) {
				return true;
			}
			if (this.audioCacheService != null) {
				this.audioCacheService.queueDownload(audioItem.uri);
				return true;
			}
			Intent intent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.allefen.soyluna.extra.FROM_URI", audioItem.uri);
			intent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", false);
			this.startService(intent);
			return true;
		}
		case 11: {
			if (this.playlist == null) {
				return true;
			}
			audioItem = this.playlist.getItem(index);
			if (audioItem == null) {
				return true;
			}
			if (!audioItem.isDownloadable()) {
				return true;
			}
			if (audioItem.trackType.isLiveStream()) {
				return true;
			}
			// Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents whose
			// intents match and whose request code is the same are reused with their old extras
			// when flags are 0, so distinct codes keep each play request's extras apart.
			int uniqueId = IdGenerator.next();
			Playlist targetPlaylist = this.playlist;
			String string = audioItem.title;
			// The play request carries the row, the player type, the playlist id, the manager
			// prefix, the title, and a PendingIntent that sends the manager a load request for
			// this playlist's file.
			Intent targetIntent = new Intent("com.allefen.soyluna.audio.action.PLAY", null, this, AudioService.class);
			targetIntent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", index);
			targetIntent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
			if (targetPlaylist != null) {
				targetIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_ID", targetPlaylist.id);
			}
			targetIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_MANAGER_PREFIX", Audio376342_PlaylistManager.getPrefix());
			if (string != null && !string.isEmpty()) {
				targetIntent.putExtra("com.allefen.soyluna.extra.TITLE", string);
			}
			Intent loadIntent = Audio376342_PlaylistManager.createLoadIntent(this, "Audio376342_playlist.json");
			targetIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
			PendingIntent pendingPlay = PendingIntent.getService(this, uniqueId, targetIntent, 0);
			if (pendingPlay != null) {
				if (this.audioCacheService != null) {
					// The cache service downloads the URI and is handed pendingPlay. Without a
					// bound service, the same request goes as a DOWNLOAD intent with AUTOPLAY true
					// and the PendingIntent attached.
					this.audioCacheService.download(audioItem.uri, false, true, pendingPlay);
				} else {
					Intent dlIntent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					dlIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", audioItem.uri);
					dlIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", true);
					dlIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT", pendingPlay);
					this.startService(dlIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}
			Audio376342.getEventName();
			this.getActivityTitleForAnalytics();
			return true;
		}
		case 19: {
			if (this.playlist == null) {
				return true;
			}
			audioItem = this.playlist.getItem(index);
			if (audioItem == null) {
				return true;
			}
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteCached(audioItem.uri);
				return true;
			}
			Intent intent = new Intent("com.allefen.soyluna.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.allefen.soyluna.extra.FROM_URI", audioItem.uri);
			this.startService(intent);
			return true;
		}
		// Info lookups start from onPrepareDialog for dialog 3, which reads pendingItem, so the
		// item must be stored before showDialog.
		case 6: {
			if (this.playlist == null) return true;
			audioItem = this.playlist.getItem(index);
			if (audioItem == null) return true;
			audioItem.trackType.isLiveStream();
			this.pendingItem = audioItem;
			this.showDialog(3);
			return true;
		}
		// The share text comes from getTrackLabel for the row. The app-name fallback is used when
		// the label is empty.
		case 4: {
			if (!this.shareEnabled) return true;
			Intent intent = null;
			if (this.playlist != null) {
				AudioItem shareItem = this.playlist.getItem(index);
				if (shareItem != null) {
					String shareText;
					String label = this.getTrackLabel(shareItem);
					if (label.length() == 0) {
						shareText = AppInfo.getAppName(this, this.listeningToColorIndex);
						label = this.getString(R.string.listening_to, shareText);
						shareText = label;
					} else {
						shareText = label;
					}
					intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", shareText);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return true;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
			if (intent == null) return true;
			this.startActivity(intent);
			return true;
		}
		// Kinds 3, 2 and 1 work alike. If WRITE_SETTINGS is allowed, they go to the
		// storage-permission step; if not, they ask for it first. A disabled kind is consumed
		// without effect.
		case 3: {
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					this.requestRingtonePermission(3, index);
					return true;
				}
				this.requestWriteSettingsPermission(3, index);
				return true;
			}
			return true;
		}
		case 2: {
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					this.requestRingtonePermission(2, index);
					return true;
				}
				this.requestWriteSettingsPermission(2, index);
				return true;
			}
			return true;
		}
		case 1: {
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings()) {
					this.requestRingtonePermission(1, index);
					return true;
				}
				this.requestWriteSettingsPermission(1, index);
				return true;
			}
			return true;
		}
		}
	}

	/**
	 * Order matters here: the controls stub is inflated before any control is looked up, saved
	 * state is restored before the playlist source is chosen, and tinting runs last, once every
	 * view exists.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio376342_activity_title);
		ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated layout keeps the ids from its own XML, which
			// onToolbarSwatchReady later looks up.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Computed once per instance and later passed to AppInfo.getAppName for the share fallback
		// text.
		if (this.listeningToColorIndex == -1) {
			this.listeningToColorIndex = AppInfo.getLabelId(this);
		}
		boolean hasTrackInfo = false;
		// Reads back the keys written by onSaveInstanceState. A pending lookup also counts as
		// track info, which later makes the playlist load use a max age of 0.
		if (bundle != null) {
			boolean showTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showTrackInfo;
			hasTrackInfo = showTrackInfo;
			this.lastUrl = bundle.getString("LastBad7Html");
			AudioItem pendingItem = bundle.getParcelable("GettingTrackInfo");
			this.pendingItem = pendingItem;
			if (this.pendingItem != null) {
				hasTrackInfo = true;
			}
			String string = bundle.getString("TrackInfoTitle");
			this.trackInfoTitle = string;
			string = bundle.getString("TrackInfoAlbum");
			this.trackInfoAlbum = string;
			string = bundle.getString("TrackInfoArtist");
			this.trackInfoArtist = string;
			string = bundle.getString("TrackInfoYear");
			this.trackInfoYear = string;
			string = bundle.getString("TrackInfoShoutcast");
			this.trackInfoShoutcast = string;
			string = bundle.getString("TrackInfoDescription");
			this.trackInfoDescription = string;
			int scrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.trackInfoScrollY = scrollY;
			string = bundle.getString("StatusText");
			this.statusText = string;
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			boolean refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshSpinning = refreshSpinning;
			boolean needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.needRefresh = needRefresh;
			needRefresh = bundle.getBoolean("PlaylistIsExpandable");
			this.playlistExpandable = needRefresh;
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 means no auto-play. refreshAdapter or onServiceConnected consumes the value,
			// whichever runs with a bound service first.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// If the manager is already loading, no second request is sent. Its result arrives through
		// PlaylistManagerReceiver once onStart registers it.
		boolean loading = Audio376342_PlaylistManager.isLoading(this);

		if (!loading) {
			// An expandable list is loaded from its saved JSON with a max age of 24 hours, or 0
			// when track info is being restored. A plain list is built synchronously from the four
			// arrays and shown at once.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio376342_track_types, R.array.Audio376342_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				this.startPlaylistLoad(!this.showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio376342/playlist_843550_686881_376342";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio376342_track_files, R.array.Audio376342_track_titles, R.array.Audio376342_track_descriptions, R.array.Audio376342_track_types);
				playlistBuilder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
				playlistBuilder.shuffleMode = this.loadShuffleMode();
				playlistBuilder.repeatMode = this.loadRepeatMode();
				playlistBuilder.id = this.getClass().getName();
				this.playlist = playlistBuilder.build();
				this.refreshAdapter();
			}
		} else {
			// Only a fresh start works out expandability here. After recreation, the restored
			// needRefresh and playlistExpandable flags are kept.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio376342_track_types, R.array.Audio376342_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio376342_PlaylistManager.isExpanding(this)) {
				this.showRefreshSpinner();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		this.applyToolbarTint(-1);
	}

	/**
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog to fill.
	 * OK or cancel clear showingTrackInfo so a later recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					Audio376342.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Audio376342.this.showingTrackInfo = false;
				}
			}).create();
		}
		// Dialog 3 is the indeterminate wait while info loads. Cancelling it stops the lookup and
		// removes the dialog, so the next showDialog builds a fresh one.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (Audio376342.this.pendingTask != null) {
						Audio376342.this.pendingTask.cancel(true);
						Audio376342.this.pendingTask = null;
						Audio376342.this.pendingItem = null;
						Audio376342.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	/**
	 * Share is always shown as an action. The refresh item is kept only when needRefresh is set,
	 * and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				this.showRefreshSpinner();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info lookup and drops the service reference. The binding itself was
	 * already released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
		default: {
			break;
		}
		// The repeat entries act only with a playlist, while the shuffle entries below act without
		// one. All of them pass null so no toast appears.
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				Playlist.RepeatMode rAll = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(rAll,null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				Playlist.RepeatMode r1 = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(r1,null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				Playlist.RepeatMode rOff = Playlist.RepeatMode.OFF;
				this.setRepeatMode(rOff,null);
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode sShuffly = Playlist.ShuffleMode.SHUFFLE;
			this.setShuffleMode(sShuffly,null);
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode sSeq = Playlist.ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(sSeq,null);
			break;
		}
		// Prefers the service's now-playing text while it is prepared, adding the URI for a remote
		// item. It falls back to the current local row's label, then to the app name when nothing
		// else gave text.
		case R.id.share: {
			String shareText = "";
			if (this.audioService != null && this.audioService.isPrepared()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + audioItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = this.playlist.getCurrentItem();
				shareText = this.getTrackLabel(audioItem);
			}
			if (shareText.length() == 0) {
				String appName = AppInfo.getAppName(this, this.listeningToColorIndex);
				shareText = this.getString(R.string.listening_to, appName);
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			handled = true;
			break;
		}
		// Saves the scroll row first, then re-expands, so refreshAdapter can restore the saved row
		// after PLAYLIST_EXPANDED.
		case R.id.refresh: {
			this.savePlaylistState();
			this.expandPlaylist();
			Audio376342.getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		}
		// Only items not handled here reach the superclass.
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the scroll row and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2, the title falls back to the no-title string. Each optional section (artist,
	 * album, year, stream info, description) has a heading, a divider and a text, and all three
	 * are hidden when its value is null or empty.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id,dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				String title = this.trackInfoTitle;
				if (title != null && title.length() > 0) {
					title = this.trackInfoTitle;
				} else {
					title = this.getString(R.string.track_has_no_title);
				}
				if (textView != null) {
					textView.setText(title);
				}
				View textHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View viewLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				textHeading = this.trackInfoView.findViewById(R.id.album_heading);
				viewLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(this.trackInfoAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				textHeading = this.trackInfoView.findViewById(R.id.year_heading);
				viewLine = this.trackInfoView.findViewById(R.id.year_line);
				valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(this.trackInfoYear);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				textHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				viewLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(this.trackInfoShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				textHeading = this.trackInfoView.findViewById(R.id.description_heading);
				viewLine = this.trackInfoView.findViewById(R.id.description_line);
				valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(this.trackInfoDescription);
						valueText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The restore is posted to the view's queue rather than run now, so
							// the saved offset is applied after the text has been laid out.
							scrollView.post(new Runnable(){

								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio376342.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Picks the lookup for the pending item. Live streams use StreamInfoTask when their URL
			// differs from lastUrl and otherwise show empty info. Assets are read through
			// AssetManager, and all other items go through CacheTask.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (this.isNewUrl(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask metadataTask = new StreamInfoTask(new Audio376342DownloadCallback(this, item));
						this.pendingTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					this.handler.post(new Audio376342ShowInfoRunnable(this, item));
					return;
				}
				this.pendingItem = item;
				InfoCallback listener = new Audio376342InfoCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					this.pendingTask = assetTask;
					try {
						String string = item.uri;
						// The playlist is still null when a lookup restored after a rotation runs before
						// it loads.
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
						// empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + string : string;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					}catch (IOException e) {
						// If the asset cannot be opened, the pending state is cleared, and on the
						// main thread the wait dialog goes away and a toast names the URI.
						e.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable(){

								@Override
								public final void run() {
									Audio376342.this.removeDialog(3);
									Toast.makeText(Audio376342.this, Audio376342.this.getString(R.string.unable_to_download_resource, new Object[]{item.uri}), Toast.LENGTH_SHORT).show();
									Audio376342.this.setProgressBarIndeterminate(false);
									Audio376342.this.setProgressBarIndeterminateVisibility(false);
								}
							});
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are looked up by URI through
				// CacheTask. pendingTask lets the dialog's cancel and onDestroy stop it.
				CacheTask cacheTask = new CacheTask(listener);
				this.pendingTask = cacheTask;
				cacheTask.execute(new String[]{item.uri});
				return;
			}
			// Reached when dialog 3 is prepared with no pending item. A toast runnable is posted
			// instead of starting a lookup.
			if (this.handler != null) {
				this.handler.post(new Audio376342ToastRunnable(this));
			}
		}
	}
	
	/**
	 * Checks the sub-menu entries that match the stored modes, so the menu shows the modes from
	 * preferences rather than the playlist's fields.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu submenu;
		MenuItem checkedItem;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null && (submenu = menuItem.getSubMenu()) != null && (checkedItem = submenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
			checkedItem.setChecked(true);
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null && (submenu = menuItem.getSubMenu()) != null) {
			Playlist.RepeatMode repeatMode = this.loadRepeatMode();
			int itemId = R.id.repeat_mode_off;
			switch (repeatMode) {
			case ONE_TRACK: {
				itemId = R.id.repeat_mode_single;
				break;
			}
			case ALL_TRACKS: {
				itemId = R.id.repeat_mode_all;
				break;
			}
			default: {
				break;
			}
			}
			if ((checkedItem = submenu.findItem(itemId)) != null) {
				checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the kinds from requestRingtonePermission. On a grant, the parked row is
	 * passed to setRingtoneFromItem, and a denial does nothing. The parked fields are cleared for
	 * every code, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		switch (requestCode) {
		default: {
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
				break;
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			break;
		}
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			break;
		}
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionType = -1;
	}

	/**
	 * Acts only for expandable playlists. An EXPANDED status starts a new expansion, and SAVED
	 * reloads the file with a max age of 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio376342_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets retainingInstance when a configuration change is keeping the instance. onPause clears
	 * it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. The dialog's scroll offset is captured only while
	 * the info dialog is showing, and is otherwise left out.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastUrl);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.streamMode = PodcastPreferences.getPlayerType(this);
		// bindPending stops a second bind while one is in flight.
		if (this.serviceBound == false && this.bindPending == false) {
			this.bindPending = true;
			Intent intent = new Intent("com.allefen.soyluna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent, so a second onStart before
		// onStop does not register it twice.
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.allefen.soyluna.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.allefen.soyluna.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.allefen.soyluna.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.allefen.soyluna.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.allefen.soyluna.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.allefen.soyluna.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.allefen.soyluna.Audio376342.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		// Runs before the bind completes, so the controls show the not-playing placeholders until
		// onServiceConnected calls it again.
		this.updateControls();
	}

	/**
	 * Undoes onStart. An expandable list is saved unless the manager is already saving, the cache
	 * task is cancelled, and the service is unbound even while a bind is pending, because
	 * bindService registered the connection. The receivers are unregistered, and the cached views
	 * are cleared so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		boolean saving;
		if (this.playlistExpandable && !(saving=Audio376342_PlaylistManager.isSaving(this))) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.bindPending) {
			this.unbindService(this.playlistConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch,int readableColor) {
		// -1 is no toolbar color; readableColor goes to applyToolbarTint, where -1 is "derive from
		// the toolbar theme".
		if (swatch != -1) {
			this.toolbarColor = swatch;
			// Only the controls bar takes the toolbar color. The icon and text colors are set in
			// applyToolbarTint.
			LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTint(readableColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	private static boolean retainState = true;
	int listeningToColorIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PlayerType streamMode = PlayerType.STREAM;
	private AudioStatusCallback cacheConnectionHolder;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The item whose info dialog is loading. It is saved in the bundle, so a recreated screen
	 * restarts the lookup.
	 */
	AudioItem pendingItem;
	private boolean showShareAction = true;
	/**
	 * Set when a spinner was asked for before the refresh menu item existed, and saved across
	 * recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private Playlist playlist;
	/**
	 * Created in the constructor, so it posts to the thread that builds the activity, which runs
	 * the info-dialog updates there.
	 */
	private final Handler handler;
	/**
	 * The next visibility blinkHelper gives the current-time label. It flips on every tick.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkHelper;
	private Runnable progressUpdater;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The text last passed to setTrackTitle. It is compared against the "no track" placeholder and
	 * saved across recreation.
	 */
	private String statusText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True from bindService until onStop, so onStart does not bind a second time while the
	 * connection is pending.
	 */
	private boolean bindPending = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	private int toolbarColor;
	private int lastRotation = -1;
	/**
	 * The row to auto-play from the launch intent, or -1. It is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private int defaultColor = -536870913;
	private int accentColor = -536870913;
	private Toast toast = null;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The running info lookup. It is cancelled by the progress dialog's cancel and by onDestroy,
	 * and cleared by showTrackInfo.
	 */
	InfoTask pendingTask;
	/**
	 * volatile, so a write from any thread is seen by isNewUrl on the main thread.
	 */
	volatile String lastUrl;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * On connect, the service instance is taken from the binder's serviceRef. If the service's
	 * playlist is non-empty and the same as this screen's, the screen adopts that very object, so
	 * the list and the service share one current row. An empty or missing service playlist is
	 * replaced by the local list. A different playlist is left alone.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			Audio376342.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio376342.this.serviceBound = true;
			Audio376342.this.updateControls();
			if (Audio376342.this.audioService != null && Audio376342.this.isPlayingThisPlaylist() && Audio376342.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio376342.this.blinkHelper != null) {
					Audio376342.this.blinkHelper.start();
				}
			}
			if (Audio376342.this.playlist != null && Audio376342.this.audioService != null) {
				Playlist svcPlaylist = Audio376342.this.audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (Audio376342.this.playlist.isSamePlaylist(svcPlaylist)) {
						Audio376342.this.playlist = svcPlaylist;
						Audio376342.this.audioService.startIndex = 0;
						Audio376342.this.audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio376342.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					Audio376342.this.audioService.setPlaylist(Audio376342.this.playlist);
					Audio376342.this.audioService.startIndex = 0;
					Audio376342.this.audioService.setAutoResume(false);
				}
				// Auto-play is handled here too, for when refreshAdapter ran before the service
				// connected, under the same rule: a stopped service, or one paused on another
				// playlist.
				if (Audio376342.this.autoPlayTrack >= 0) {
					if (Audio376342.this.audioService.isStopped() || Audio376342.this.audioService.isPaused() && !Audio376342.this.playlist.isSamePlaylist(Audio376342.this.audioService.getPlaylist())) {
						Audio376342.this.playTrack(Audio376342.this.autoPlayTrack);
					}
					Audio376342.this.autoPlayTrack = -1;
					Audio376342.this.autoPlayPending = false;
				} else if (Audio376342.this.autoPlayPending) {
					Audio376342.this.playTrack(0);
					Audio376342.this.autoPlayPending = false;
				}
			}
			// The mode icons are refreshed from preferences on every connect, even when no
			// playlist exists yet.
			Audio376342.this.updateShuffleIcon(Audio376342.this.loadShuffleMode());
			Audio376342.this.updateRepeatIcon(Audio376342.this.loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio376342.this.serviceBound = false;
		}
	};
	/**
	 * On connect, the shared cache index is selected and then this screen's own cache file is
	 * loaded, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			Audio376342.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio376342.this.cacheBound = true;
			Audio376342.this.audioCacheService.selectCache("audio_cache.dat");
			Audio376342.this.audioCacheService.loadFromDisk("Audio376342_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio376342.this.cacheBound = false;
			Audio376342.this.cacheConnectionHolder = null;
		}
	};

	/**
	 * Builds the main-thread handler and two timers. blinkHelper's tick flips the current-time
	 * label between visible and invisible. progressUpdater copies the service position to the seek
	 * bar and label and posts itself again after 1000 ms only while the service is playing, so
	 * pausing or stopping ends the chain.
	 */
	public Audio376342() {
		this.handler = new Handler();
		this.blinkHelper = new BlinkTimer(new Runnable(){

			@Override
			public final void run() {
				if (Audio376342.this.currentTimeView != null) {
					Audio376342.this.currentTimeView.setVisibility(Audio376342.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
					Audio376342.this.blinkVisible = !Audio376342.this.blinkVisible;
				}
			}
		});
		this.progressUpdater = new Runnable(){

			@Override
			public final void run() {
				if (Audio376342.this.audioService == null) {
					return;
				}
				// The updater stops for good when seekBar is null, which is the case after onStop,
				// until updateControls schedules it again.
				if (Audio376342.this.seekBar != null) {
					String timeText;
					int position = Audio376342.this.audioService.getCurrentPosition();
					if (position == -1) {
						Audio376342.this.seekBar.setProgress(position);
						timeText = "0:00";
					}else {
						Audio376342.this.seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					Audio376342.this.setCurrentTimeText(timeText);
					if (Audio376342.this.audioService.isPlaying()) {
						Audio376342.this.seekBar.postDelayed(Audio376342.this.progressUpdater, 1000L);
					}
				}
			}

		};
	}
}
