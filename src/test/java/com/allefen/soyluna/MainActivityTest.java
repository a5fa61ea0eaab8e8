/*
 * Builds MainActivity with Robolectric and checks its list: six entries, the fourth titled with
 * Audio376337's activity title, and a tap on that entry starting the Audio376337 activity.
 */
package com.allefen.soyluna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void listsTheSixScreensAndOpensTheOneTapped() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.Audio376337_activity_title), list.getAdapter().getItem(3));
		// Position 3 is the fourth entry, counting from zero.
		shadowOf(list).performItemClick(3);
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.allefen.soyluna.Audio376337", started.getComponent().getClassName());
	}
}
