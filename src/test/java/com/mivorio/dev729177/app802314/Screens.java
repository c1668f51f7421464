/*
 * Opens activities the way a user would: it builds HomeActivity, finds the list entry whose text
 * equals the target activity's manifest label, clicks it and builds the target from the intent
 * that home started. titles and row read an audio screen's RecyclerView for tests that need its
 * track titles or a laid-out row.
 */
package com.mivorio.dev729177.app802314;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens a screen the way a person does: home, then a tap on the screen's title. */
final class Screens {
	private Screens() {
	}

	static <T extends Activity> ActivityController<T> open(Class<T> screen) throws PackageManager.NameNotFoundException {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The label is read from the activity's manifest labelRes, so the match follows the
		// manifest label and not the class name.
		ActivityInfo info = home.getPackageManager().getActivityInfo(new android.content.ComponentName(home, screen), 0);
		String title = home.getString(info.labelRes);
		ListView list = HomeActivityTest.findList(home);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				Intent intent = shadowOf(home).getNextStartedActivity();
				// Checks that the click started the requested class, then builds it with that
				// intent so any extras home puts on it reach the screen.
				assertEquals(screen.getName(), intent.getComponent().getClassName());
				return Robolectric.buildActivity(screen, intent).setup();
			}
		}
		// Reached only when no entry matches; the assertion fails with the missing title, and the
		// null return is never used.
		assertTrue("home does not list " + title, false);
		return null;
	}

	/** The titles of an audio screen's tracks, as its list shows them. */
	static List<String> titles(Activity activity) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			titles.add(((AudioItem) adapter.getItem(i)).title);
		}
		return titles;
	}

	/** The row of an audio screen's list at the position, laid out. */
	static View row(Activity activity, int position) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// A 2000 pixel tall layout gives view holders to rows further down than the 800 pixel
		// layouts elsewhere.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}
}
