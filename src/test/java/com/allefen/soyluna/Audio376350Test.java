package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The paths where Audio376350 differs from the other screens: its own (longer) playlist
 * manager, its own track-info pieces and dialogs, and the tag's own title and description.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376350Test {
	private static final String PREFIX = "com.allefen.soyluna.Audio376350.PlaylistManager.";
	private static final String EXTRA = "com.allefen.soyluna.PlaylistManager.extra.";

	/** Collects the manager's broadcasts. */
	private static List<Intent> listen() {
		final List<Intent> received = new ArrayList<Intent>();
		final IntentFilter filter = new IntentFilter();
		for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	@Test
	public void managerReportsACancelledExpandOnce() {
		final List<Intent> received = listen();
		Audio376350_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.allefen.soyluna.Audio376350", "name").build());
		final Audio376350_PlaylistManager manager = Robolectric.buildIntentService(Audio376350_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("com.allefen.soyluna.Audio376350", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio376350_PlaylistManager.getStatus(manager));
	}
}
