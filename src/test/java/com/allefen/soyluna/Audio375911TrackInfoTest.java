package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info on Audio375911, from the context menu to the info dialog: a live stream's stats
 * from the stand-in station, an asset's tags, and a stream whose page failed.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio375911TrackInfoTest
{
	private AppHost host;
	private Audio375911 activity;

	@Before
	public void openScreen() throws Exception {
		this.host = new AppHost();
		this.activity = Robolectric.buildActivity(Audio375911.class).setup().get();
		this.host.run();
	}

	/** Context menu, Track info on the track at index. */
	private void askTrackInfo(final int index) {
		final RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		this.activity.onContextItemSelected(item);
	}

	private String text(final int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void liveStreamShowsTheStationStats() throws Exception {
		askTrackInfo(3);
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		this.host.run();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Morning Tones: live station\n\nremote.wav", text(R.id.title_text));
		final String stats = text(R.id.shoutcast_text);
		assertTrue(stats, stats.contains(this.activity.getString(R.string.metadata_status_online)));
		assertTrue(stats, stats.contains(this.activity.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
		assertTrue(stats, stats.contains(this.activity.getString(R.string.metadata_bitrate, 64)));
	}

	@Test
	public void assetShowsItsTags() throws Exception {
		// Asset descriptors differ per open; their offset in the package names the asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		final AssetFileDescriptor afd = this.activity.getAssets().openFd("tone_b.wav");
		final DataSource source = DataSource.toDataSource("asset at " + afd.getStartOffset());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		askTrackInfo(1);
		this.host.run();
		assertEquals("Morning Tones: second tone", text(R.id.title_text));
		assertEquals("Ann", text(R.id.artist_text));
		assertEquals("Dawn", text(R.id.album_text));
		assertEquals("2024", text(R.id.year_text));
	}

	@Test
	public void streamWithABadUrlIsNotFetchedAgain() throws Exception {
		Audio375911_PlaylistManager.getCurrentPlaylist().getItem(3).uri = "localhost:8089/stream";
		askTrackInfo(3);
		this.host.run();
		ShadowDialog.getLatestDialog().dismiss();
		askTrackInfo(3);
		assertNull(this.activity.trackInfoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Morning Tones: live station", text(R.id.title_text));
	}
}
