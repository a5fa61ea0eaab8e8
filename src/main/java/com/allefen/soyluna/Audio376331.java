/*
 * Shows one audio playlist with transport controls and hands playback to the bound AudioService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio376331_PlaylistManager to load or expand it; the manager's PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts then install the result into the playlist field, sync it into the
 * service and refresh the RecyclerView adapter. onStart binds the service and registers three
 * local broadcast receivers, and onStop undoes both, so service broadcasts only reach the UI
 * between those calls. The context menu routes by menu group id to a track-info lookup, ringtone
 * setting behind a permission flow, sharing, and cache download actions. Playback mode choices
 * live in a shared preferences file and are copied onto both the local and the service playlist.
 */
package com.allefen.soyluna;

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
import android.graphics.drawable.Drawable;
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

/**
 * Acts as the click and context-menu listener for both the transport buttons and the playlist
 * rows. In each row callback the track index is the position that PlaylistAdapter reports.
 */
public class Audio376331 extends AndromoActivity implements
		android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	private static boolean extraOptionEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the current theme is the
	 * "material" style.
	 */
	private static AndromoActivity.ThemeHelper navigationResolver = new AndromoActivity.ThemeHelper();

	/**
	 * serviceBound is set only in onServiceConnected. serviceBinding is set before bindService so
	 * that onStart does not bind a second time while a connection is pending. serviceBinding stays
	 * true after the connection is made, until onStop clears both flags and unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True when the track resources need expanding by the playlist manager. It selects the load,
	 * expand and save path over building the playlist directly, and is kept across recreation
	 * under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show the refresh spinner that came before the menu item existed;
	 * onCreateOptionsMenu applies it and hideRefreshAction clears it.
	 */
	private boolean startProgressWhenReady;
	private boolean configChanging;
	/**
	 * True while the track info dialog is up. It is saved with the instance state and makes
	 * onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private boolean pendingRefresh;
	/**
	 * Flipped on each blinker tick. While false, the next tick hides the current time view.
	 */
	private boolean blinkState = false;
	/**
	 * Vertical scroll of the track info dialog. It is written from the dialog's scroll view when
	 * state is saved and is reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 when there is none.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	private MenuItem refreshItem;
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private String statusText;
	/**
	 * A live stream whose URI equals this value is not queried with StreamInfoTask. It is kept
	 * across recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioStatusCallback loadTask;
	/**
	 * The metadata lookup in progress and the item it is for. pendingItem survives recreation as a
	 * Parcelable, so a rotated activity restarts the lookup when the progress dialog is prepared
	 * again. onDestroy and the progress dialog's cancel listener cancel the task.
	 */
	InfoTask pendingTask;
	AudioItem pendingItem;
	private CacheUpdateTask cacheTask;
	private boolean cacheBound;
	/**
	 * Created with the activity, so it posts to the main thread. Lookup results use it to touch
	 * dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single Toast is reused, so rapid mode changes replace the text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlayerType podcastMode = PlayerType.STREAM;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the key that maps to a
	 * RingtoneManager type. Code 50 marks the return from the system write-settings screen in
	 * onActivityResult.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * -1 means no ringtone request is pending. These two carry the chosen request and track across
	 * the write-settings screen and the storage permission prompt, and every outcome resets them
	 * to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Resolved once through AppInfo. It names the app in share text when no track text is
	 * available.
	 */
	int appLabelId = -1;

	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Both tints start the same and are replaced in onCreate by applyColorTheme. tintColor marks
	 * active controls and inactiveTintColor marks shuffle and repeat when they are off.
	 */
	private int tintColor = 0xDFFFFFFF;

	private int inactiveTintColor = 0xDFFFFFFF;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef. The later steps check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist is reconciled, so the controls reflect the service as soon
			// as it connects.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciles the two playlists. If the service holds a playlist that isSamePlaylist
			// matches, the activity adopts that object so that both share one current index. If
			// the service holds nothing, it receives the local playlist. If it holds a different
			// non-empty playlist, neither side changes.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Whenever a playlist is handed to the service or adopted from it,
						// startIndex goes back to 0 and auto-resume is turned off.
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				// autoPlayTrack comes from the AutoPlayTrack extra. It is used once and reset to
				// -1, so a later reconnect does not start it again. As in updateAdapter, it plays
				// only on a stopped service or one paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Icons are drawn from the stored preferences, which can differ from what the service
			// held before it connected.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Once connected, the cache service selects the shared "audio_cache.dat" cache and then loads
	 * this activity's own cache file from disk, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadFromDisk("Audio376331_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clearing loadTask drops the callback tied to the lost connection.
			loadTask = null;
		}

	};

	// toggles the current time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		// Each tick toggles the current time view between visible and invisible. Started with
		// blinkState false, the first tick hides it.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}

	});

	// Activity events

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters. Views must exist before listeners attach, and saved state must be
		// read before the playlist branch, because reconfiguration and showingTrackInfo set the
		// load age.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(Audio376331.this);

		setToolbarTitle(R.string.Audio376331_activity_title);

		// The controls layout is inflated into the stub. With NO_ID the inflated root keeps the id
		// from its own layout, which onToolbarSwatchReady later finds as music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Every control is looked up by id and wired only if the layout has it, so layouts without
		// some buttons still work.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audio376331.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio376331.this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio376331.this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio376331.this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio376331.this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio376331.this);
		}

		// recyclerView is used without a null check here and in many later methods, so the
		// audio_main layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}

		// Becomes true when a track info lookup was interrupted by recreation. Along with
		// showingTrackInfo, it makes the saved playlist load with a maximum age of 0.
		boolean reconfiguration = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				reconfiguration = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service connects and
			// refreshPlaybackUi runs.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {

			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// update the playlist
		pendingRefresh = false;
		// While the manager is already loading, no second request is sent; only the refresh
		// spinner shows.
		if (!Audio376331_PlaylistManager.isLoading(Audio376331.this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio376331_track_types,
					R.array.Audio376331_track_files);
			if (playlistExpandable) {
				// we need to check for an update to the Playlist
				needRefreshAction = true;
				// load the saved playlist, accepting a copy up to one day old
				// unless state is being restored
				loadPlaylist(showingTrackInfo || reconfiguration ? 0
						: 86400000L);
			} else {
				// A fixed playlist is built in place. Its name and id match those set in
				// expandPlaylist, so isSamePlaylist can pair it with a playlist the service
				// obtained either way.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.name = "Audio376331/playlist_843550_686881_376331";
				builder = builder.fromResources(this,
						R.array.Audio376331_track_files,
						R.array.Audio376331_track_titles,
						R.array.Audio376331_track_descriptions,
						R.array.Audio376331_track_types);
				builder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				// The adapter is created right away only in this branch. Expanded playlists reach
				// the adapter later through PlaylistManagerReceiver.
				updateAdapter();
			}
		} else {
			// On a fresh start the flags are computed. On recreation the values restored from the
			// bundle are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio376331_track_types,
						R.array.Audio376331_track_files);
			}
			if (Audio376331_PlaylistManager.isLoading(Audio376331.this)) {
				// a request to load a playlist is in progress
				showRefreshAction();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means take the tint from the toolbar theme, since no toolbar swatch has arrived yet.
		applyColorTheme(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position, the playback state and the current track to preferences
		// each time the activity leaves the foreground.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are checked again. If the manager reports EXPANDED, expansion
		// runs again; if it reports SAVED, the saved copy is reloaded if it is at most one day
		// old. Any other status changes nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio376331_PlaylistManager.getStatus(Audio376331.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is stored only while the info dialog is up. Otherwise no key is
		// written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// statusText is saved so that onCreate can put back the title line before the service
		// reconnects.
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		podcastMode = PodcastPreferences.getPlayerType(this);
		// Binding happens at most once per start. Unbinding in onStop clears both flags, so the
		// next onStart binds again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.allefen.soyluna.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it. That pairing prevents double registration and keeps receivers from outliving
		// the visible period.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.allefen.soyluna.broadcast.STATE_CHANGED");
			filter.addAction("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.allefen.soyluna.broadcast.POSITION_CHANGED");
			filter.addAction("com.allefen.soyluna.broadcast.TRACK_CHANGED");
			filter.addAction("com.allefen.soyluna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.allefen.soyluna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.allefen.soyluna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.allefen.soyluna.Audio376331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.allefen.soyluna.Audio376331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.allefen.soyluna.Audio376331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.allefen.soyluna.Audio376331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.allefen.soyluna.Audio376331.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the service connects. If audioService is still set from an earlier
		// connection, the UI reflects it; otherwise the idle state with no track is drawn.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving,
		// which avoids overlapping writes to the same JSON file.
		if (playlistExpandable && !Audio376331_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even if only a bind is pending, so a connection that arrives later is not left
		// bound.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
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
		// Nulling the cached views makes later calls look them up again. Because progressRunnable
		// reschedules only while seekBar is non-null, this also stops the once-per-second updates.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				// Checks the submenu entry that matches the stored shuffle preference: SEQUENTIAL
				// maps to off, and any other mode maps to on.
				int itemID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(itemID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts at the off entry, so any repeat mode other than ONE_TRACK or ALL_TRACKS
				// checks off.
				int itemID = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: {
					itemID = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					itemID = R.id.repeat_mode_all;
					break;
				}
				default: {
					break;
				}
				}
				MenuItem item = submenu.findItem(itemID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon when showShareAction is set;
		// otherwise it is removed from the menu.
		if (showShareAction) {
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

		// A refresh that began before the menu existed (startProgressWhenReady) gets its spinner
		// as soon as the item is found here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result tracks whether the item was handled here. Items that end with result false are
		// passed on to the base class.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		}
		// The shuffle items apply the mode and still set result false, so the base class also
		// receives them.
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		}
		// The list position is saved first, so the re-expanded playlist can scroll back to it.
		case R.id.refresh: {
			savePlaybackState();
			expandPlaylist();
			Audio376331.getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio376331.this,
						audioService.getClass());
				startService(intent);
			}
			break;
		}
		// Share text comes from the service's now-playing text when the service is prepared, with
		// the item URI added for remote items. Otherwise it comes from the local current item. If
		// both give nothing, the text names the app. Example: now-playing "Song A" on a remote
		// item gives the listening_to text for "Song A", then a space and the item's URI.
		case R.id.share: {
			String text = "";
			String separator = " ";
			if (audioService != null && audioService.isPrepared()) {
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, currentTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += separator;
					}
					text += currentItem.uri;
				}
			} else if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppInfo.getAppName(Audio376331.this, appLabelId));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}
		default: {
			result = false;
			break;
		}
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onDestroy() {

		// The running lookup is cancelled and the service reference dropped, so late callbacks
		// find nothing to act on.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * @return true if we should include a button in this Activity's toolbar
	 *         (assuming it has a toolbar) to navigate to this Activity's parent
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationResolver.isThemeStyle(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Handles the return from the system write-settings screen. If the permission was granted
		// and a request is pending, the ringtone flow resumes with the saved code and track. If it
		// was denied, the pending request is discarded.
		case PERMISSIONS_REQUEST_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetRingtone(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Each ringtone request code maps to its RingtoneManager type once storage permission is
		// granted. Denial does nothing, and the pending fields are cleared in every case,
		// including codes passed to the base class.
		switch (requestCode) {
		case PERMISSIONS_REQUEST_SET_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSIONS_REQUEST_SET_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as those reported for a row no longer in the adapter, are
		// ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		Audio376331.getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands the local playlist to the service, resets startIndex, and starts the
			// service's play action on the playlist's current index.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio376331.this,
							audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
					startService(intent);

					Audio376331.getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio376331.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio376331.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the service moves to the previous track.
				// Otherwise only the local cursor moves and the list is redrawn, and nothing
				// starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null,
							Audio376331.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio376331.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null,
							Audio376331.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio376331.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. Any other stored mode counts as
				// shuffling, so the toggle turns it off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode,
							getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step in a
				// toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry uses the track index as its item id and the action as its group id;
		// onContextItemSelected reads both back. The ringtone entry appears only on devices with
		// telephony, and the info entry (group 6) only when the index yields an item.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track index, and -1 marks items this activity did not
		// create.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		// Only the pending item is stored here. Showing DIALOG_PROGRESS calls onPrepareDialog,
		// which starts the actual lookup.
		case 6: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		// If system settings can already be written, this goes straight to the storage permission
		// step. Otherwise it first asks for write-settings access, and onActivityResult resumes
		// with the same code and index.
		case 1: {
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					requestSetRingtone(PERMISSIONS_REQUEST_SET_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
				}
			}
			return true;
		}
		case 2: {
			if (showNotificationOption) {
				if (canWriteSettings()) {
					requestSetRingtone(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
				}
			}
			return true;
		}
		case 3: {
			if (showAlarmOption) {
				if (canWriteSettings()) {
					requestSetRingtone(PERMISSIONS_REQUEST_SET_ALARM, index);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, index);
				}
			}
			return true;
		}
		case 4: {
			if (showShareOption) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String text = buildListeningText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppInfo.getAppName(this, appLabelId));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		}
		case 11: {
			// download the track and play it once it is cached
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.trackType.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator.next(). Extras
					// do not count when Android matches PendingIntents, so without distinct codes
					// a previous autoplay intent for another track could be reused with its old
					// track index.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.allefen.soyluna.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_MANAGER_PREFIX",
							Audio376331_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.allefen.soyluna.extra.TITLE", title);
					}
					// The play intent carries a PendingIntent for the playlist manager's load
					// action on the saved JSON file, along with the playlist id and manager
					// prefix.
					Intent loadIntent = Audio376331_PlaylistManager.createLoadIntent(this,
							"Audio376331_playlist.json");
					playIntent.putExtra("com.allefen.soyluna.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
							playIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// The bound cache service is called directly when available. Otherwise the
					// cache service is started with a DOWNLOAD intent that carries the same URI,
					// the autoplay flag and the autoplay PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
					} else {
						Intent downloadIntent = new Intent(
								"com.allefen.soyluna.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.allefen.soyluna.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						startService(downloadIntent);
					}
					Audio376331.getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		}
		// Queues a download without autoplay. Live streams and items that are not downloadable are
		// skipped.
		case 12: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri);
						return true;
					}
					Intent intent = new Intent("com.allefen.soyluna.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.allefen.soyluna.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
		}
		// Cancelling needs the bound cache service; without it the request is dropped.
		case 13: {
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		}
		case 14:
		case 15: {
			playTrackAt(index);
			Audio376331.getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		// Pauses only when this row is the current track of the playlist the service holds. Any
		// other row leaves playback alone.
		case 16: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			return true;
		}
		case 17: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			return true;
		}
		case 18: {
			// rewind the track to its start
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current track, the service seeks to 0 and the cached progress is reset.
				// For another track, only the stored progress is reset, which requires the cache
				// service.
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(index), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUri(index), 0);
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
		// Deletes the cached file through the bound service, or by starting the cache service with
		// a DELETE intent when it is not bound.
		case 19: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);
						return true;
					}
					Intent intent = new Intent("com.allefen.soyluna.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.allefen.soyluna.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel keeps the next saved state from
							// recording the dialog as open.
							showingTrackInfo = false;
						}

					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					}).create();
		}
		case DIALOG_PROGRESS: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling aborts the lookup and removes the dialog, so the next showDialog
					// builds a fresh one. If no task is stored, the dialog just closes.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}

			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio376331_activity_title);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
	 * position and may start the autoplay track.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio376331));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// "listIndex" is the first fully visible row written by savePlaybackState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				// restore the saved list position
				layoutManager.scrollToPosition(index);
			}
		}

		// The autoplay track starts here or in onServiceConnected, whichever runs first with both
		// a playlist and a service. It plays only when the service is stopped or paused on another
		// playlist, and autoPlayTrack is then reset to -1 so it never plays twice.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With nothing to autoplay, this returns without touching pendingRefresh.
				return;
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Moves the local cursor first, then takes the item from the adapter. Without an adapter or a
	 * service, only the local index changes and nothing plays.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter)
				.getItem(index) : null;
		if (item != null) {
			final Intent intent;
			if (audioService != null) {
				// The service always gets this activity's playlist before the play action, so the
				// index refers to the same list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getPlayAction(), null,
						Audio376331.this, audioService.getClass());
				intent.putExtra("com.allefen.soyluna.extra.TRACK_INDEX", index);
				startService(intent);

				// Forces setTrackTitleText to look the title view up again, and lets
				// refreshPlaybackUi replace the title with the service's text.
				titleView = null;

				// If the service is not bound yet, binding with the play intent lets
				// onServiceConnected refresh the UI. If it is bound, the UI refreshes now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * The text is kept in statusText so it is saved across recreation and so refreshPlaybackUi and
	 * the receivers can compare it with the no-track placeholder.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Null or empty messages are ignored. The shared toast gets the new text and is shown again.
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

	/**
	 * An empty playlist with the same name, id and current modes is handed over through the static
	 * setCurrentPlaylist, and the service fills it from the four resource arrays. It saves the
	 * JSON file when done and answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.allefen.soyluna.Audio376331.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio376331_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio376331/playlist_843550_686881_376331";
		builder.automaticMode = Playlist.AutomaticMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio376331_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio376331_track_files);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio376331_track_titles);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio376331_track_descriptions);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio376331_track_types);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376331_playlist.json");
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING calls hideRefreshAction, or
		// until onStop.
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.allefen.soyluna.Audio376331.PlaylistManager.action.SAVE", null, this,
				Audio376331_PlaylistManager.class);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376331_playlist.json");
		// The playlist travels through the manager's static slot, so it must be set before the
		// service starts.
		Audio376331_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maximumAgeInMilliseconds) {
		Intent intent = new Intent("com.allefen.soyluna.Audio376331.PlaylistManager.action.LOAD", null, this,
				Audio376331_PlaylistManager.class);
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.FILENAME", "Audio376331_playlist.json");
		intent.putExtra("com.allefen.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maximumAgeInMilliseconds);
		startService(intent);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (an empty or unlaid list) is stored as 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			// These values go to this activity's own preferences file, separate from the one
			// getPrefs opens for the mode settings. commit writes synchronously before returning.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A named file, so every activity that opens this name sees the same shuffle and repeat
	 * choices.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.allefen.soyluna.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key reads as OFF. valueOf throws IllegalArgumentException on a stored name
			// that is not a RepeatMode constant. The fallback below runs only when no preferences
			// object is returned.
			String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The mode is applied to the service, the local playlist, the icon and the stored preference,
	 * in that order. The toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key reads as SEQUENTIAL. As with repeat mode, an unknown stored name makes
			// valueOf throw.
			String mode = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * The local playlist is reshuffled every time SHUFFLE is chosen. Choosing SEQUENTIAL only
	 * changes the mode field and does not restore the earlier order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// only attempt to shuffle if it hasn't already been shuffled
				boolean shouldShuffle = (playlist != null) ? !audioPlaylist
						.hasSameOrder(playlist) : true;
				if (shouldShuffle) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Only compares playlists. It is true while the service is stopped on this playlist, so
	 * callers check the playback state separately.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file is present at
	 * the service's cache path.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// hands a freshly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {

				// prepareComparison is called before the isEqualTo check below.
				Playlist.prepareComparison();

				// When the service playlist differs from the local one and is not the same
				// playlist either, the service is left untouched. When they are equal, no index
				// remapping is needed.
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keeps the playing track selected in the new list. The service's current
					// index is used if its item matches the playing item; otherwise the item is
					// searched for by identity and then by URI. Example: the service plays an item
					// whose URI sits at position 5 of the new list, so the new list's current
					// index becomes 5.
					int audioIndex = audioPlaylist.getCurrentIndex();
					if (audioIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							audioIndex = newPlaylist.indexOf(currentItem);
							if (audioIndex == -1) {
								audioIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							audioIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(audioIndex)) {
						newPlaylist.setCurrentIndex(audioIndex);
					}
				}

				// The new playlist takes over the service's playback state so that list rows show
				// it.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached even when the service held no playlist, so a freshly loaded playlist always
			// reaches a connected service.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int filterColor;
			switch (mode) {
			case SEQUENTIAL: {
				Drawable drawableStart = Audio376331.this.getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp);
				imageView.setImageDrawable(drawableStart);
				filterColor = inactiveTintColor;
				break;
			}
			// SHUFFLE keeps whatever drawable is set and only tints it active.
			case SHUFFLE: {
				filterColor = tintColor;
				break;
			}
			default: {
				Drawable drawableStart = Audio376331.this.getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp);
				imageView.setImageDrawable(drawableStart);
				filterColor = inactiveTintColor;
				break;
			}
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {

			int filterColor;
			switch (mode) {
			case OFF: {
				Drawable drawableStart = Audio376331.this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(drawableStart);
				filterColor = inactiveTintColor;
				break;
			}
			// ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain
			// repeat drawable and differ only in tint.
			case ONE_TRACK: {
				Drawable drawableStart = Audio376331.this.getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp);
				imageView.setImageDrawable(drawableStart);
				filterColor = tintColor;
				break;
			}
			case ALL_TRACKS: {
				Drawable drawableStart = Audio376331.this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(drawableStart);
				imageView.setColorFilter(ThemeUtils.getAttrColor(Audio376331.this,
						R.attr.colorPrimary));

				filterColor = tintColor;
				break;
			}
			default: {
				Drawable drawableStart = Audio376331.this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(drawableStart);
				filterColor = inactiveTintColor;
				break;
			}
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {

		// -1 means no swatch color. Then the control bar keeps its background and only the text
		// tint is applied.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorTheme(titleColor);
	}

	private void applyColorTheme(int textColor) {
		// With -1 the tint becomes the primary color of the toolbar theme if one resolves;
		// otherwise the current tint is kept. Any other value is used as the tint directly.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(
						Audio376331.this, toolbarTheme));
			}
		} else {
			tintColor = textColor;
		}
		// Inactive tint defaults to the active tint and becomes the theme's secondary color when
		// the toolbar theme resolves.
		inactiveTintColor = tintColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTintColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.createThemedContext(Audio376331.this,
							toolbarTheme), tintColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint. updateShuffleIcon and updateRepeatIcon
		// later choose the tint that matches the mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTintColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTintColor,
					PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	private void showRefreshAction() {
		// If the menu item does not exist yet, the request is remembered so that
		// onCreateOptionsMenu can show the spinner.
		startProgressWhenReady = (refreshItem == null);
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private boolean isDifferentFromLastHtml(String url) {
		// A null URL gives false, so a live stream with no URI skips the query and shows only its
		// stored fields.
		return url != null && !url.equals(lastBadHtml);
	}

	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs once a second through seekBar.postDelayed while the service is playing. It
			// stops rescheduling once playback stops or seekBar is nulled in onStop.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}

	};

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are enabled only when the service holds this playlist; any other case draws
			// the idle state.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					final int maxPosition = audioService.getDuration();
					seekBar.setMax(maxPosition);

					// The title is replaced only when no title view is cached or the title is
					// empty or the placeholder, so an error message or restored text is not
					// overwritten.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter
								.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist.
						// The time label follows the thumb in both cases.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service plays this playlist; in every other case
		// play shows.
		playing = playing && isPlayingThisPlaylist();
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

	private boolean canWriteSettings() {
		// From Android M on, writing ringtone settings needs the user's grant; earlier versions
		// allow it by default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(final int permissionType,
			final int trackIndex) {
		// The request is recorded before the dialog shows, so onActivityResult can resume it after
		// the settings screen returns.
		permissionRequestCode = permissionType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE: {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				// Opens the system write-settings page for this app. Its result comes back to
				// onActivityResult under PERMISSIONS_REQUEST_WRITE_SETTINGS.
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.allefen.soyluna"));
					startActivityForResult(intent,
							PERMISSIONS_REQUEST_WRITE_SETTINGS);
					break;
				}
				default: {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}

		};
		showConfirmDialog(message, confirmClickListener, cancelListener);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener confirmClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// One listener serves both buttons and tells them apart by which. Back or an outside tap
		// goes to the separate cancel listener.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmClickListener).setNegativeButton(android.R.string.cancel, confirmClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * requestCode is one of the PERMISSIONS_REQUEST_SET_* codes, not a RingtoneManager type. It
	 * doubles as the permission request code and is mapped to a RingtoneManager type below.
	 */
	private void requestSetRingtone(final int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without storage permission, a rationale dialog shows first when Android asks for one;
		// otherwise the system prompt appears directly. The answer arrives in
		// onRequestPermissionsResult. With permission already granted, the ringtone is set at once
		// and the pending fields are cleared.
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio376331.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
							break;
						}
						default: {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}

				};
				showConfirmDialog(message, confirmClickListener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE: {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSIONS_REQUEST_SET_ALARM: {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage and a valid index. Live streams are refused, and so is the
	 * phone ringtone on a device without telephony. Anything else goes to SetRingtoneService with
	 * the item, the playlist folder and the type.
	 */
	private void setRingtoneOfType(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(
								Audio376331.this,
								getString(R.string.unable_to_set_live_stream,
										typeName), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio376331.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio376331.this, SetRingtoneService.class);
						intent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.allefen.soyluna.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.allefen.soyluna.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio376331.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio376331.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(
					Audio376331.this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available. Otherwise it is true for any
		// phone type other than PHONE_TYPE_NONE.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int typeStringID;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			typeStringID = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeStringID = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			typeStringID = R.string.alarm_sound;
			break;
		}
		default:
			// Only the three RingtoneManager types used here have names; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeStringID);
	}

	private String buildListeningText(AudioItem item) {
		String currentTitle = "";
		String separator = " ";
		if (item != null) {
			String currentArtist = item.artist;
			String currentAlbum = item.album;
			String currentYear = item.year;
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = (currentArtist != null && currentArtist
						.length() > 0);
				boolean hasAlbum = (currentAlbum != null && currentAlbum
						.length() > 0);
				boolean hasYear = (currentYear != null && currentYear.length() > 0);
				// Present fields are joined with ", " inside parentheses after the title. Example:
				// title "Song", artist "A", album "B" and no year gives "Song (A, B)". A title
				// alone stays bare.
				if (hasArtist || hasAlbum || hasYear) {

					currentTitle = title + " (";
					String propertyText = null;
					if (hasArtist) {
						propertyText = currentArtist;
						if (hasAlbum) {
							propertyText += ", " + currentAlbum;
						}
						if (hasYear) {
							propertyText += ", " + currentYear;
						}
					} else if (hasAlbum) {
						propertyText = currentAlbum;
						if (hasYear) {
							propertyText += ", " + currentYear;
						}
					} else if (hasYear) {
						propertyText = currentYear;
					}
					currentTitle += propertyText + ")";
				} else {
					currentTitle = title;
				}
				// Remote items get their URI after a space. With no title, the URI alone is used.
				// With neither, listening_to is filled with an empty string.
				if (item.isRemote()) {
					if (currentTitle.length() > 0) {
						currentTitle += separator;
					}
					currentTitle += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				currentTitle = item.uri;
			}
		}
		return getString(R.string.listening_to, currentTitle);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stops only when the time view exists, and leaves it visible, because the blinker might
		// have stopped on a hidden tick.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Each optional section (artist, album, year, shoutcast, description) shows its
			// heading, divider and text only when its value is non-empty; otherwise all three are
			// GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied after layout through post, since
							// scrolling before the dialog is measured would have no effect.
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case DIALOG_PROGRESS: {
			if (pendingItem != null) {
				// Live streams are queried with StreamInfoTask unless the URL equals lastBadHtml.
				// In that case the dialog shows only the item's own fields.
				if (pendingItem.trackType.isLiveStream()) {

					// extract the metadata now
					if (isDifferentFromLastHtml(pendingItem.uri)) {
						final AudioItem item = pendingItem;
						pendingItem = item;
						final StreamInfoTask task = new StreamInfoTask(
								new Audio376331DownloadCallback(this, item));
						pendingTask = task;
						task.execute(pendingItem.uri);
					} else {
						handler.post(new Audio376331ShowInfoRunnable(this, pendingItem));
					}

				} else {

					final AudioItem item = pendingItem;
					pendingItem = item;
					final InfoCallback listener = new Audio376331InfoCallback(this, item);
					// Bundled assets are read through a file descriptor, with the path prefixed by
					// the playlist folder. Example: folder "audio" and URI "a.mp3" open
					// "audio/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try {
							String URI = pendingItem.uri;
							// The playlist is still null when a lookup restored after a rotation runs before
							// it loads.
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								URI = audioFolder + "/" + URI;
							}
							AssetFileDescriptor afd = getAssets().openFd(URI);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
									}

								});
							}
						}
					} else {
						// Other tracks are looked up by URI through CacheTask, which reports to
						// the same callback.
						CacheTask task = new CacheTask(listener);
						pendingTask = task;
						task.execute(pendingItem.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Audio376331ToastRunnable(this));
			}
			break;
		}
		}
	}

	/**
	 * Clears the pending lookup at once. The dialog work is posted to the main thread, since this
	 * may be called from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo si) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(DIALOG_PROGRESS);

					String shoutcast = "";
					String separator = System
							.getProperty("line.separator");
					// With real stream info, the song title goes below the station title after two
					// line breaks, and the shoutcast section lists status, listeners, peak,
					// maximum and bitrate, one per line. Artist, album and year are always emptied
					// for this dialog.
					if (si != null && si != StreamInfo.empty()) {

						trackTitle = item.title;
						if (si.getSongTitle().length() > 0) {
							trackTitle += (separator + separator + si.getSongTitle());
						}
						shoutcast = getString(si.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ separator;
						shoutcast += getString(
								R.string.metadata_current_listeners, si.currentListeners,
								si.uniqueListeners)
								+ separator;
						shoutcast += getString(R.string.metadata_peak_listeners,
								si.peakListeners) + separator;
						shoutcast += getString(R.string.metadata_max_listeners,
								si.maxListeners) + separator;
						shoutcast += getString(R.string.metadata_bitrate, si.bitrate);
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
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}

			});
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// ignore broadcasts for other playlists
				return;
			}

			if ("com.allefen.soyluna.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.allefen.soyluna.extra.STATE");
				intent.getIntExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or does not name a PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing: {
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				// Stopped resets the seek bar and time and shows play. The title is blanked unless
				// it already shows the no-track placeholder.
				case Stopped: {
					// set position to 0
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				}
				case Playing: {
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}
				default: {
					break;
				}
				}
				// Rows are redrawn after every state change so that the per-track status matches
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.allefen.soyluna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.allefen.soyluna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.allefen.soyluna.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. Non-empty text is blanked while the
				// service is stopped and a title other than the placeholder is showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitleText(text);
			} else if (!"com.allefen.soyluna.broadcast.TRACK_CHANGED".equals(action)
					&& "com.allefen.soyluna.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.allefen.soyluna.extra.ERROR_MESSAGE");
				// Errors replace the title line; a broadcast without a message changes nothing.
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.allefen.soyluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.allefen.soyluna.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Reconciles cache flags with the files on disk and with the player's current track, off the
	 * main thread. It reports whether any entry changed so that onPostExecute can redraw the list.
	 * activity is read without a null check, so it must be assigned before execute.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

		Audio376331 activity;

		@Override
		protected final Boolean doInBackground(Void... ignore) {
			boolean playlistChanged = false;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				// Files only count as present when checkExists is true; otherwise every downloaded
				// entry is treated as missing.
				boolean checkExists = NetworkUtils.isAvailable();
				boolean includeQueued = NetworkUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item stands in for
					// the playing item in isSameTrack.
					AudioItem playingAudioItem = isPlayingThisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String URI = item.uri;
							boolean isPlayingAudioItem = item
									.isSameTrack(playingAudioItem);

							if (activity.audioCacheService.isAvailable(URI)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(URI);
								// A downloaded flag without a file behind it is cleared. A
								// DOWNLOADED state without the flag either gains the flag when the
								// file exists or falls back to NONE.
								if (cacheItem.downloaded) {
									if (!(checkExists && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloadFlag(URI,
												false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkExists && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService
												.setDownloadFlag(URI, true);
									} else {
										activity.audioCacheService.setStatus(URI,
												CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are re-queued only when auto-download is on and
								// the track is downloadable and not live. PLAYING or STREAMING
								// entries that are not the current track become STOPPED.
								if (includeQueued
										&& state == CacheItem.CacheState.QUEUED) {

									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isPlayingAudioItem)) {
									activity.audioCacheService
											.setStatus(URI,
													CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current track's entry takes the live status: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlayingThisPlaylist && isPlayingAudioItem) {

								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state;
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
									activity.audioCacheService.setStatus(URI,
											state);
									playlistChanged = true;
								} else if (activity.audioService.isPaused()) {

									CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setStatus(URI,
											state);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// With no service, only the download flags are reconciled. Entries whose flag
					// and file agree are skipped and do not count as a change.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String URI = item.uri;

							if (activity.audioCacheService.isAvailable(URI)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(URI);
								if (cacheItem.downloaded) {
									if (checkExists && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloadFlag(URI,
											false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (checkExists && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService
												.setDownloadFlag(URI, true);
									} else {
										activity.audioCacheService.setStatus(URI,
												CacheItem.CacheState.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean playlistChanged) {
			// The list redraws only when the task finished normally, something changed, and the
			// list still exists.
			if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED triggers expansion, and ERROR may clear the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.allefen.soyluna.Audio376331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or holds one matching the old local playlist.
				boolean currentlyPlaying = (audioService == null) ? false
						: (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio376331_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					// The loaded playlist takes the stored repeat and shuffle modes, so a saved
					// file cannot override the user's choice.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateModeIcons();
					// The loaded playlist is saved again right away with the modes just applied.
					savePlaylist();
					if (currentlyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.allefen.soyluna.Audio376331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy exists, so the playlist is built again from the track
				// resources.
				expandPlaylist();
			} else if ("com.allefen.soyluna.Audio376331.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				boolean currentlyPlaying = (audioService == null) ? false
						: (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio376331_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateModeIcons();
					// Unlike LOADED, no save follows, because expandPlaylist already asked the
					// manager to save after expanding.
					if (currentlyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.allefen.soyluna.Audio376331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.allefen.soyluna.Audio376331.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.allefen.soyluna.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on an unknown STATUS string. Only ERROR_EXPANDING clears the
					// spinner; save and load errors leave the UI as it is.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						hideRefreshAction();
						break;
					}
					default: {
						break;
					}
					}
				}
			}
		}

	}
}
