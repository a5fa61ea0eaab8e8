package com.allefen.soyluna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that the audio screens hand over with setPlaylist, one track at a time,
 * through a MediaPlayer. The screens bind to it (binding alone plays nothing) and start it with
 * the play, pause, stop, previous and next actions. Every change of state, track, title and
 * position goes out as a local broadcast with category DEFAULT. While a track is loaded an ongoing
 * notification keeps the service in the foreground and reopens the screen whose playlist plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * The running service, for the playlist managers' static hooks; null while none runs.
	 */
	private static volatile AudioService instance;
	/**
	 * Track that a PLAY for a playlist still to be loaded starts at once it arrives. The screens
	 * set it to 0 whenever they hand over a playlist or act.
	 */
	public int startIndex;
	private volatile Playlist playlist;
	private volatile String pendingPlaylistId;
	private boolean autoResume;
	private MediaPlayer player;
	private boolean prepared;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver playlistReceiver;

	/**
	 * Manager hook, called on its worker thread when a saved playlist was read. Only a PLAY that
	 * waits for that playlist id takes it; the screens hand theirs over with setPlaylist.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = instance;
		if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
			service.playlist = playlist;
		}
	}

	/**
	 * Manager hook, called on its worker thread with the expanded playlist; taken as
	 * onPlaylistLoaded takes a loaded one.
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		// From API 26 notifications need a channel. IMPORTANCE_LOW makes no sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel notificationChannel = new NotificationChannel("audio_player", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setShowBadge(false);
			((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy() {
		instance = null;
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
		}
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		this.stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * PLAY plays TRACK_INDEX of the playlist held. A PLAY that names another playlist (by
	 * PLAYLIST_ID) first has it loaded.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (this.getPlayAction().equals(action)) {
			final int index = intent.getIntExtra("com.allefen.soyluna.extra.TRACK_INDEX", 0);
			final String playlistId = intent.getStringExtra("com.allefen.soyluna.extra.PLAYLIST_ID");
			if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
				this.loadAndPlay(intent, playlistId, index);
			} else {
				this.play(index);
			}
		} else if (this.getPauseAction().equals(action)) {
			this.pause();
		} else if (this.getStopAction().equals(action)) {
			this.stop();
		} else if (this.getPreviousAction().equals(action)) {
			if (this.playlist != null) {
				this.playlist.previous();
				this.playCurrent();
			}
		} else if (this.getNextAction().equals(action)) {
			if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				this.playCurrent();
			}
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * The manager named by PLAYLIST_MANAGER_PREFIX loads the playlist through the PendingIntent
	 * PLAYLIST_LOAD_INTENT and hands it over with onPlaylistLoaded. Its PLAYLIST_LOADED broadcast
	 * then starts the track at startIndex, unless a screen has handed over a playlist since and
	 * turned auto-resume off.
	 */
	private void loadAndPlay(final Intent intent, final String playlistId, final int index) {
		this.pendingPlaylistId = playlistId;
		this.startIndex = index;
		this.autoResume = true;
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
		}
		this.playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent loaded) {
				AudioService.this.broadcastManager.unregisterReceiver(this);
				AudioService.this.playlistReceiver = null;
				AudioService.this.pendingPlaylistId = null;
				if (AudioService.this.autoResume && AudioService.this.playlist != null && playlistId.equals(AudioService.this.playlist.id)) {
					AudioService.this.play(AudioService.this.startIndex);
				}
			}
		};
		final IntentFilter filter = new IntentFilter(intent.getStringExtra("com.allefen.soyluna.extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
		filter.addCategory("android.intent.category.DEFAULT");
		this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
		try {
			((PendingIntent)intent.getParcelableExtra("com.allefen.soyluna.extra.PLAYLIST_LOAD_INTENT")).send();
		}
		catch (PendingIntent.CanceledException canceledException) {
			canceledException.printStackTrace();
		}
	}

	/**
	 * Plays the track at index; a negative index means the first. The paused track asked for
	 * again resumes where it was.
	 */
	private void play(final int index) {
		if (this.playlist == null) {
			return;
		}
		final int trackIndex = index < 0 ? 0 : index;
		final AudioItem item = this.playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (this.state == PlaybackState.Paused && AudioItem.areSame(item, this.currentItem)) {
			this.player.start();
			this.setState(PlaybackState.Playing);
			return;
		}
		this.playlist.setCurrentIndex(trackIndex);
		this.playCurrent();
	}

	/**
	 * Loads the playlist's current track and prepares it; onPrepared starts it. No current track
	 * stops. Assets are read under the playlist's folder (the asset root when it is null or
	 * empty), remote files and live streams by URL, local files by path.
	 */
	private void playCurrent() {
		final AudioItem item = this.playlist != null ? this.playlist.getCurrentItem() : null;
		if (item == null) {
			this.stop();
			return;
		}
		if (this.player == null) {
			this.player = new MediaPlayer();
			this.player.setOnPreparedListener(this);
			this.player.setOnCompletionListener(this);
			this.player.setOnErrorListener(this);
			this.player.setOnSeekCompleteListener(this);
		} else {
			this.player.reset();
		}
		this.prepared = false;
		this.currentItem = item;
		this.broadcast(new Intent("com.allefen.soyluna.broadcast.TRACK_CHANGED"));
		final Intent textIntent = new Intent("com.allefen.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.allefen.soyluna.extra.NOW_PLAYING_TEXT", this.getNowPlayingText());
		this.broadcast(textIntent);
		this.setState(PlaybackState.Preparing);
		this.showNotification();
		try {
			if (item.isAsset()) {
				final String folder = this.playlist.folder;
				final AssetFileDescriptor afd = this.getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
				this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				this.player.setDataSource(item.uri);
			}
			this.player.prepareAsync();
		}
		catch (IOException iOException) {
			iOException.printStackTrace();
			this.fail();
		}
	}

	private void pause() {
		if (this.state == PlaybackState.Playing) {
			this.player.pause();
			this.setState(PlaybackState.Paused);
		}
	}

	/**
	 * Unloads the track and leaves the foreground, which removes the notification.
	 */
	private void stop() {
		if (this.player != null) {
			this.player.reset();
		}
		this.prepared = false;
		this.setState(PlaybackState.Stopped);
		this.stopForeground(true);
		this.stopSelf();
	}

	/**
	 * A track that cannot be loaded or played stops. ERROR goes out after the Stopped state, so
	 * the screens keep its message as the title.
	 */
	private void fail() {
		this.stop();
		final Intent intent = new Intent("com.allefen.soyluna.broadcast.ERROR");
		intent.putExtra("com.allefen.soyluna.extra.ERROR_MESSAGE", this.getString(R.string.unable_to_play_track));
		this.broadcast(intent);
	}

	private void setState(final PlaybackState state) {
		this.state = state;
		if (this.playlist != null) {
			this.playlist.playbackState = state;
		}
		final Intent intent = new Intent("com.allefen.soyluna.broadcast.STATE_CHANGED");
		intent.putExtra("com.allefen.soyluna.extra.STATE", state.name());
		intent.putExtra("com.allefen.soyluna.extra.PLAYER_TYPE", 0);
		this.broadcast(intent);
	}

	private void broadcast(final Intent intent) {
		intent.addCategory("android.intent.category.DEFAULT");
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The notification names the track; touching it reopens the screen whose class name is the
	 * playlist id.
	 */
	private void showNotification() {
		final Intent intent = new Intent();
		intent.setClassName(this, this.playlist.id);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("fromNotification", true);
		final Notification notification = new NotificationCompat.Builder(this, "audio_player").setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(this.getNowPlayingText()).setContentIntent(PendingIntent.getActivity(this, 0, intent, 0)).setOngoing(true).setShowWhen(false).build();
		this.startForeground(R.id.audio_player_notification, notification);
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		this.prepared = true;
		mediaPlayer.start();
		this.setState(PlaybackState.Playing);
	}

	/**
	 * The playlist moves on as its repeat mode says: to the next track, to the same one again, or
	 * past the end, which stops.
	 */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		if (this.playlist != null) {
			this.playlist.next(Playlist.AdvanceReason.AUTOMATIC);
		}
		this.playCurrent();
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		this.fail();
		return true;
	}

	@Override
	public void onSeekComplete(final MediaPlayer mediaPlayer) {
		final Intent intent = new Intent("com.allefen.soyluna.broadcast.POSITION_CHANGED");
		intent.putExtra("com.allefen.soyluna.extra.SEEK_POSITION", mediaPlayer.getCurrentPosition());
		this.broadcast(intent);
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(final boolean autoResume) {
		this.autoResume = autoResume;
	}

	public AudioService.PlaybackState getState() {
		return this.state;
	}

	public boolean isPlaying() {
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return this.state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return this.state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return this.state == PlaybackState.Preparing;
	}

	public boolean isPrepared() {
		return this.prepared;
	}

	/**
	 * Playing from the network: a remote file or a live stream.
	 */
	public boolean isStreaming() {
		return this.isPlaying() && this.currentItem != null && this.currentItem.isRemote();
	}

	/**
	 * Milliseconds into the track; -1 while no track is loaded.
	 */
	public int getCurrentPosition() {
		return this.prepared ? this.player.getCurrentPosition() : -1;
	}

	/**
	 * Length of the track in milliseconds; -1 while no track is loaded.
	 */
	public int getDuration() {
		return this.prepared ? this.player.getDuration() : -1;
	}

	public void seekTo(final int millis) {
		if (this.prepared) {
			this.player.seekTo(millis);
		}
	}

	/**
	 * Title of the track played, or the no_track placeholder before any.
	 */
	public String getNowPlayingText() {
		return this.currentItem != null ? this.currentItem.title : this.getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public String getPlayAction() {
		return "com.allefen.soyluna.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.allefen.soyluna.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.allefen.soyluna.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.allefen.soyluna.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.allefen.soyluna.audio.action.NEXT";
	}

	public Playlist.RepeatMode getRepeatMode() {
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
