/*
 * onCreate runs the subclass's setContentView hook, then hides the action bar or shows Up only
 * when isParentReachable is true and a parent class name exists. Two tasks are then posted on the
 * activity's handler: one reads colorPrimary for the status bar and onToolbarSwatchReady, the
 * other calls onDelayedAdLoad after 500 ms. onDestroy drops both if still pending.
 */
package com.mivorio.dev729177.app802314;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: runs the layout hook, sets up the toolbar and Up navigation to the
 * parent screen, and schedules the ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private static final long AD_LOAD_DELAY_MS = 500;
	private final Handler handler = new Handler();

	protected abstract void setContentView();

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkState.init(this);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
			} else {
				toolbar.hide();
			}
		}
		// Analytics stand-in: one log line per screen view.
		Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
		handler.post(new Runnable() {
			@Override
			public void run() {
				TypedValue value = new TypedValue();
				// When colorPrimary does not resolve, the hook gets -1 and the status bar keeps
				// its color.
				int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
				if (color != -1 && getHandleCustomWindowColor()) {
					getWindow().setStatusBarColor(color);
				}
				onToolbarSwatchReady(color, Color.WHITE);
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delay can outlast a screen that is finishing but not yet destroyed.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		}, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onDestroy() {
		// A null token removes every pending runnable, so neither posted task runs on a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			for (String name : getParentClassNamesArray()) {
				try {
					// CLEAR_TOP returns to the parent already in the task instead of stacking a
					// new one; a class that fails to load is logged and the next name is tried.
					startActivity(new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
					return true;
				} catch (ClassNotFoundException e) {
					Log.w("MivorioActivity", "No parent class " + name);
				}
			}
		}
		// Reached when Up is not handled here or no parent class could be loaded.
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether an activity runs with the named theme style. */
	public static class ActivityState {
		public boolean isReachable(Activity activity, String styleName) {
			try {
				int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				// Compares entry names, not ids; a theme resource of 0 gives false.
				return theme != 0 && styleName.equals(activity.getResources().getResourceEntryName(theme));
			} catch (PackageManager.NameNotFoundException | android.content.res.Resources.NotFoundException e) {
				return false;
			}
		}
	}
}
