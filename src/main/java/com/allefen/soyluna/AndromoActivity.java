package com.allefen.soyluna;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, sets up the toolbar and Up
 * navigation to the first class of getParentClassNamesArray, then hands the toolbar colours to
 * onToolbarSwatchReady and lets a deferred ad load once the subclass's onCreate has returned.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkUtils.init(this.getApplicationContext());
		this.setContentView();
		if (this.isToolbarEnabled()) {
			final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
			if (toolbar != null) {
				this.setSupportActionBar(toolbar);
			}
		}
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null && this.isParentReachable() && this.getParentClassNamesArray().length > 0) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		if (this.getHandleCustomWindowColor()) {
			this.getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}
		// The subclass's views (the inflated controls among them) exist only after its onCreate.
		this.getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!AndromoActivity.this.isFinishing()) {
					AndromoActivity.this.onToolbarSwatchReady(ThemeUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary), -1);
					AndromoActivity.this.onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * Called with the toolbar's colour and a readable text colour on it; -1 means none.
	 */
	protected void onToolbarSwatchReady(final int swatch, final int readableColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean addCommonItems) {
		return true;
	}

	protected void setToolbarTitle(final int titleId) {
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
		else {
			this.setTitle(titleId);
		}
	}

	/**
	 * Up returns to the parent screen, reusing it when it is already in the task.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home && this.getParentClassNamesArray().length > 0) {
			final Intent intent = new Intent();
			intent.setClassName(this, this.getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether the app's theme belongs to a family, by the family's name in the theme's name.
	 */
	public static class ThemeHelper
	{
		public boolean isThemeStyle(final Context context, final String style) {
			final int theme = context.getApplicationInfo().theme;
			return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(style.toLowerCase());
		}
	}
}
