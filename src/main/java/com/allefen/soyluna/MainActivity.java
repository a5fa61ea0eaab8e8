/*
 * Lists the six audio screens by their titles and starts the tapped one as an activity of this
 * package, found by class name.
 */
package com.allefen.soyluna;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
	/**
	 * SCREENS and TITLES run in parallel: the row at position i shows TITLES[i] and opens
	 * SCREENS[i], so both arrays must keep the same length and order.
	 */
	private static final String[] SCREENS = { "Audio375911", "Audio376318", "Audio376331", "Audio376337", "Audio376342", "Audio376350" };
	private static final int[] TITLES = { R.string.Audio375911_activity_title, R.string.Audio376318_activity_title, R.string.Audio376331_activity_title, R.string.Audio376337_activity_title, R.string.Audio376342_activity_title, R.string.Audio376350_activity_title };

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.main);
		// The titles are resolved once from string resources, in the order of TITLES, for the list
		// adapter.
		final String[] titles = new String[MainActivity.TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = this.getString(MainActivity.TITLES[i]);
		}
		final ListView list = (ListView) this.findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The class name is the package name plus the screen name, so tapping row 0 opens the
		// package's Audio375911; startActivity throws if no activity of that name is declared.
		this.startActivity(new Intent().setClassName(this, this.getPackageName() + "." + MainActivity.SCREENS[position]));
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
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Main";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// An empty array: the launcher has no parent screens.
		return new String[0];
	}
}
