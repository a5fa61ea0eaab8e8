/*
 * Opens Audio375911 through AppHost before each test and drives its track-info lookup from the
 * context menu through Screens.choose, reading the dialogs with Screens.dialogText and answering
 * them with Screens.answer. A lookup runs as the screen's trackInfoTask behind progress dialog 3
 * and ends in info dialog 2, or in an error dialog. Some tests replace the AsyncTask executor to
 * hold fetches or run them inline, and some edit the manager's current playlist items before
 * choosing them, which changes what the screen looks up.
 */
package com.allefen.soyluna;

import static com.allefen.soyluna.Screens.answer;
import static com.allefen.soyluna.Screens.choose;
import static com.allefen.soyluna.Screens.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info on Audio375911, from the context menu to the info dialog: a live stream's stats
 * from the stand-in station, an asset's tags, a stream whose page failed, a cancelled fetch, the
 * metadata_error dialogs, and the dialog across a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio375911TrackInfoTest
{
	private AppHost host;
	private ActivityController<Audio375911> controller;
	private Audio375911 activity;

	@Before
	public void openScreen() throws Exception {
		this.host = new AppHost();
		this.controller = this.host.open(Audio375911.class, null);
		this.activity = this.controller.get();
	}

	@Test
	public void liveStreamShowsTheStationStats() throws Exception {
		choose(this.activity, 6, 3);
		this.host.run();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Morning Tones: live station\n\nremote.wav", dialogText(R.id.title_text));
		final String stats = dialogText(R.id.shoutcast_text);
		assertTrue(stats, stats.contains(this.activity.getString(R.string.metadata_status_online)));
		// The stats hold the online status, StreamServer's listener limit and a bitrate of 64.
		assertTrue(stats, stats.contains(this.activity.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
		assertTrue(stats, stats.contains(this.activity.getString(R.string.metadata_bitrate, 64)));
	}

	@Test
	public void assetShowsItsTags() throws Exception {
		// Tags are registered on the data source that the asset tone_b.wav opens as, so the
		// retriever returns them.
		final DataSource source = Screens.assetSource("tone_b.wav");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		choose(this.activity, 6, 1);
		this.host.run();
		// No title tag is registered, yet the dialog shows the list item's title.
		assertEquals("Morning Tones: second tone", dialogText(R.id.title_text));
		assertEquals("Ann", dialogText(R.id.artist_text));
		assertEquals("Dawn", dialogText(R.id.album_text));
		assertEquals("2024", dialogText(R.id.year_text));
	}

	@Test
	public void streamWithABadUrlIsNotFetchedAgain() throws Exception {
		// Without a scheme the URL cannot be fetched; after that failure a second choose starts no
		// task and shows the item's title alone.
		Audio375911_PlaylistManager.getCurrentPlaylist().getItem(3).uri = "localhost:8089/stream";
		choose(this.activity, 6, 3);
		this.host.run();
		ShadowDialog.getLatestDialog().dismiss();
		choose(this.activity, 6, 3);
		assertNull(this.activity.trackInfoTask);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Morning Tones: live station", dialogText(R.id.title_text));
	}

	@Test
	public void cancellingTheProgressCancelsTheFetch() throws Exception {
		// The fetch waits here instead of on a pool thread, so it is still pending when cancelled.
		final List<Runnable> fetches = new ArrayList<Runnable>();
		// The executor only stores the fetch, so it can be run by hand after the cancel.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		choose(this.activity, 6, 3);
		final InfoTask<?, ?> task = this.activity.trackInfoTask;
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Cancelling the progress dialog cancels the task and clears trackInfoTask.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(this.activity.trackInfoTask);
		// Running the held fetch afterwards must not bring up info dialog 2, as the task was
		// cancelled.
		fetches.get(0).run();
		this.host.run();
		assertNull(shadowOf(this.activity).getDialogById(2));
	}

	/** Each error dialog's OK drops the progress dialog, so the next request builds a new one. */
	@Test
	public void anAssetThatCannotBeOpenedAndAMissingTrackGiveMetadataErrors() throws Exception {
		// missing.wav cannot be opened as an asset, so the error appears before any task starts.
		Audio375911_PlaylistManager.getCurrentPlaylist().getItem(1).uri = "missing.wav";
		choose(this.activity, 6, 1);
		assertNull(this.activity.trackInfoTask);
		// answer's result is compared with the error text; dialog 3 is gone after the OK.
		assertEquals(this.activity.getString(R.string.metadata_error_reading_asset_file), answer(DialogInterface.BUTTON_POSITIVE));
		assertNull(shadowOf(this.activity).getDialogById(3));
		// With no selected item, showing dialog 3 directly gives the no-track error.
		this.activity.trackInfoItem = null;
		this.activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(this.activity.getString(R.string.metadata_error_no_track_selected), answer(DialogInterface.BUTTON_POSITIVE));
		assertNull(shadowOf(this.activity).getDialogById(3));
	}

	@Test
	public void theInfoDialogSurvivesRotation() throws Exception {
		// Forty extra lines make the description taller than the scroll view, so a scroll to 120
		// px holds.
		final StringBuilder description = new StringBuilder("The station's live stream");
		for (int i = 0; i < 40; i++) {
			description.append("\nmore about the station");
		}
		Audio375911_PlaylistManager.getCurrentPlaylist().getItem(3).description = description.toString();
		choose(this.activity, 6, 3);
		this.host.run();
		final String title = dialogText(R.id.title_text);
		final String stats = dialogText(R.id.shoutcast_text);
		ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 120);
		assertEquals(120, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
		// The recreated screen must give back the same title, stats and description, and the
		// scroll position.
		this.controller.recreate();
		this.host.run();
		// Robolectric keeps managed dialogs out of the saved state; Android recreates dialog 2
		// through onCreateDialog and onPrepareDialog, as showDialog does here.
		this.controller.get().showDialog(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, dialogText(R.id.title_text));
		assertEquals(stats, dialogText(R.id.shoutcast_text));
		assertEquals(description.toString(), dialogText(R.id.description_text));
		assertEquals(120, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
	}

	/**
	 * On each screen, a lookup restored by a rotation runs before the list has loaded again and
	 * still ends in the info dialog.
	 */
	@Test
	public void aLookupRestoredBeforeTheListLoadsShowsTheInfoOnEveryScreen() throws Exception {
		// Fetches run at once on the calling thread, so each lookup completes during showDialog
		// and idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each pair names a screen class and the field that holds the item its lookup is waiting
		// on; the field name differs by screen.
		for (final String[] screen : new String[][] {{"Audio375911", "trackInfoItem"}, {"Audio376318", "pendingTrackItem"}, {"Audio376331", "pendingItem"}, {"Audio376337", "pendingItem"}, {"Audio376342", "pendingItem"}, {"Audio376350", "pendingInfoItem"}}) {
			final ActivityController<? extends Activity> opened = this.host.open(Class.forName("com.allefen.soyluna." + screen[0]).asSubclass(Activity.class), null);
			final Field pending = opened.get().getClass().getDeclaredField(screen[1]);
			// Setting the field before recreate stands for a lookup caught mid-way by the
			// rotation.
			pending.set(opened.get(), new AudioItem("Restored tone", "", "tone_a.wav", AudioItem.TrackType.ASSET));
			opened.recreate();
			// Android recreates the open progress dialog through onCreateDialog and onPrepareDialog.
			opened.get().showDialog(3);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screen[0], "Restored tone", dialogText(R.id.title_text));
			// Each screen is closed before the next one opens.
			opened.pause().stop().destroy();
		}
	}
}
