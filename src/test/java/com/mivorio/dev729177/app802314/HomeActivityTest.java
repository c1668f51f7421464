package com.mivorio.dev729177.app802314;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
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

	static ListView findList(HomeActivity home) {
		return (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}
}
