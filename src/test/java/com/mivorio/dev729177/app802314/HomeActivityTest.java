package com.mivorio.dev729177.app802314;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void marketEntryOpensThePlayLink() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = findList(home);
		int last = list.getAdapter().getCount() - 1;
		assertEquals(home.getString(R.string.Market251737_title), list.getAdapter().getItem(last));
		list.performItemClick(null, last, last);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.mivorio.dev729177.app802314", intent.getDataString());
	}

	@Test
	public void homeListsAndOpensAScreen() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = findList(home);
		assertEquals(home.getString(R.string.Html95843_activity_title), list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Html95843.class.getName(), intent.getComponent().getClassName());
		Html95843 screen = Robolectric.buildActivity(Html95843.class, intent).setup().get();
		assertEquals(home.getString(R.string.Html95843_activity_title), screen.getTitle());
	}

	@Test
	public void upFromAScreenReturnsToHome() throws Exception {
		Html95843 screen = Screens.open(Html95843.class).get();
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	static ListView findList(HomeActivity home) {
		return (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}
}
