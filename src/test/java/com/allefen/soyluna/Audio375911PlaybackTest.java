/*
 * Drives Audio375911 end to end through AppHost: each test opens the screen, acts on its views or
 * menu, runs the host so that queued service intents and main-looper work complete, then checks
 * AudioService's state and the screen's texts. setUp builds the host first and only then swaps
 * AppHost's one-second media info for a minute per source, so every track here is 60000 ms long.
 * The helpers click and menu run the host after acting. idleFor only moves the main looper's clock
 * and delivers no started service. playing() reads the service's current item rather than a view,
 * so the screen's display and the service's state are checked apart.
 */
package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The playback jobs of Audio375911 as the app joins them: the screen, its playlist manager and
 * AudioService run through AppHost; every track lasts a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio375911PlaybackTest
{
	/**
	 * Titles of the list's rows 0 and 1, compared with both the track_title view and the service's
	 * current item.
	 */
	private static final String FIRST = "Morning Tones: first tone";
	private static final String SECOND = "Morning Tones: second tone";
	private AppHost host;
	private Audio375911 screen;

	@Before
	public void setUp() throws Exception {
		this.host = new AppHost();
		// Must come after new AppHost(), whose constructor installs a one-second provider; the
		// later call replaces it, so each source reports 60000 ms, which the screen shows as 1:00.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private ActivityController<Audio375911> open(final Intent intent) throws Exception {
		final ActivityController<Audio375911> controller = this.host.open(Audio375911.class, intent);
		this.screen = controller.get();
		return controller;
	}

	/**
	 * Runs the host after the click, so any intent the click sends to AudioService is delivered
	 * before the test asserts.
	 */
	private void click(final int id) throws Exception {
		this.screen.findViewById(id).performClick();
		this.host.run();
	}

	private void menu(final int id) throws Exception {
		this.screen.onOptionsItemSelected(new RoboMenuItem(id));
		this.host.run();
	}

	/**
	 * Advances the looper's clock and runs the posts that fall due in that time, such as the ones
	 * that update time_current; started services are not delivered here.
	 */
	private void idleFor(final int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(final int id) {
		return ((TextView) this.screen.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the title from the service, so the check holds whatever the screen's views show.
	 */
	private String playing() {
		return this.host.audioService.getCurrentItem().title;
	}

	@Test
	public void tapPlaysAndTheButtonsAndSeekBarControlPlayback() throws Exception {
		this.open(null);
		final RecyclerView list = (RecyclerView) this.screen.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
		// Row 1 is SECOND; the tap only queues the play, which host.run then delivers to
		// AudioService.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		this.host.run();
		// Two seconds of looper time: 2000 ms / 1000 = 2 s, 0 min, so time_current reads 0:02.
		this.idleFor(2000);
		assertEquals(AudioService.PlaybackState.Playing, this.host.audioService.getState());
		assertEquals(SECOND, this.text(R.id.track_title));
		assertEquals("0:02", this.text(R.id.time_current));
		assertEquals("1:00", this.text(R.id.time_total));
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
		// pause: the elapsed time blinks
		this.click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, this.host.audioService.getState());
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
		// The blink hides time_current after 500 ms and shows it again after another 500, checked
		// at each half second.
		this.idleFor(500);
		assertEquals(View.INVISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());
		this.idleFor(500);
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());
		// play resumes the same track where it was
		this.click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, this.host.audioService.getState());
		assertEquals(SECOND, this.playing());
		// At least the 2000 ms played before the pause, so play resumed the track instead of
		// starting it from zero.
		assertTrue(this.host.audioService.getCurrentPosition() >= 2000);
		// previous and next
		this.click(R.id.prev);
		assertEquals(FIRST, this.playing());
		assertEquals(FIRST, this.text(R.id.track_title));
		this.click(R.id.next);
		assertEquals(SECOND, this.playing());
		// a drag of the seek bar seeks
		final SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; 30000 ms is then 30 s,
		// shown as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		this.host.run();
		// Integer division keeps any sub-second drift of the shadow player from failing the check.
		assertEquals(30, this.host.audioService.getCurrentPosition() / 1000);
		assertEquals("0:30", this.text(R.id.time_current));
	}

	/** The recreated screen hands the service its playlist with the playing track carried over. */
	@Test
	public void afterARecreateNextGoesOnFromThePlayingTrack() throws Exception {
		// Tapping row 1 and then recreating the screen must leave next moving to row 2, so the
		// service's place was kept in the playlist the new screen hands over.
		final ActivityController<Audio375911> controller = this.open(null);
		((RecyclerView) this.screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
		this.host.run();
		this.screen = controller.recreate().get();
		this.host.run();
		this.click(R.id.next);
		// Compares with the recreated screen's own item 2 instead of a constant title.
		assertEquals(Screens.list(this.screen).getItem(2).title, this.playing());
	}

	@Test
	public void shuffleAndRepeatButtonsToastAndSurviveARestart() throws Exception {
		// Toasts follow shuffle on, then repeat off to current song to all songs; after the
		// destroy and reopen, one more tap of each gives shuffle off and repeat off, so the modes
		// set before the restart were kept.
		ActivityController<Audio375911> controller = this.open(null);
		this.click(R.id.indicator_shuffle);
		assertEquals(this.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		this.click(R.id.indicator_repeat);
		assertEquals(this.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		this.click(R.id.indicator_repeat);
		assertEquals(this.screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		// Destroys the first screen so the second open builds a new instance that cannot reuse the
		// old one's views.
		controller.pause().stop().destroy();
		this.open(null);
		this.click(R.id.indicator_shuffle);
		assertEquals(this.screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		this.click(R.id.indicator_repeat);
		assertEquals(this.screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationReopensTheScreenWhoseMenuSharesAndStops() throws Exception {
		this.open(null);
		// Plays item 0 through the screen's own click handler, after which the service has a
		// foreground notification to read.
		this.screen.onItemClick(0);
		this.host.run();
		// The notification's content PendingIntent, unwrapped to the intent it would start.
		final Intent reopen = shadowOf(shadowOf(this.host.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio375911.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
		// Opening with that intent shows FIRST, the track already playing.
		this.open(reopen);
		assertEquals(FIRST, this.text(R.id.track_title));
		this.menu(R.id.share);
		final Intent share = shadowOf(this.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(this.screen.getString(R.string.listening_to, FIRST), share.getStringExtra(Intent.EXTRA_TEXT));
		// Stop leaves the service Stopped and out of the foreground, and the screen back on its
		// play button.
		this.menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, this.host.audioService.getState());
		assertTrue(shadowOf(this.host.audioService).isForegroundStopped());
		assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
	}

	/**
	 * The screen's rule: a pending AutoPlayTrack starts once the list and the service are both
	 * there, when the service is preparing or paused on another playlist.
	 */
	@Test
	public void autoPlayTrackPlaysWhenTheServiceIsPausedOnAnotherPlaylist() throws Exception {
		// A one-track playlist under another screen's name; playing and then pausing it leaves the
		// service Paused on a playlist that is not this screen's.
		final Playlist other = new Playlist.PlaylistBuilder("com.allefen.soyluna.Audio376318", "other").addTracks(new String[] {"tone_a.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"asset"}).build();
		this.host.audioService.setPlaylist(other);
		this.host.audioService.onStartCommand(new Intent(this.host.audioService.getPlayAction()).putExtra("com.allefen.soyluna.extra.TRACK_INDEX", 0), 0, 1);
		this.host.run();
		this.host.audioService.onStartCommand(new Intent(this.host.audioService.getPauseAction()), 0, 1);
		this.host.run();
		// AutoPlayTrack 1 asks for row 1, SECOND; the checks show it started once both the list
		// and the binding were in place.
		this.open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlaybackState.Playing, this.host.audioService.getState());
		assertEquals(SECOND, this.playing());
	}

	/** Each screen lets go of its AudioService binding on stop, also after the service went away. */
	@Test
	public void everyScreenUnbindsOnStopAfterTheServiceDisconnected() throws Exception {
		// Each screen in Screens.ALL is opened in turn, and its binding is taken as the last
		// connection bound.
		for (final String name : Screens.ALL) {
			final ActivityController<? extends Activity> controller = this.host.open(Class.forName("com.allefen.soyluna." + name).asSubclass(Activity.class), null);
			final List<ServiceConnection> bound = shadowOf(this.host.app).getBoundServiceConnections();
			final ServiceConnection connection = bound.get(bound.size() - 1);
			// The service goes away before stop; stop must still unbind that very connection.
			connection.onServiceDisconnected(new ComponentName(this.host.app, AudioService.class));
			controller.pause().stop();
			assertTrue(name, shadowOf(this.host.app).getUnboundServiceConnections().contains(connection));
		}
	}
}
