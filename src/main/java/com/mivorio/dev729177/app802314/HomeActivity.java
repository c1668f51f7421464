/*
 * Builds the launcher list at creation from the package's declared activities, keeping those with
 * a label resource, and appends the store entry last. screens and the visible titles share
 * indexes, so a click below screens.size() starts that activity by class name and the extra last
 * row runs Market251737.
 */
package com.mivorio.dev729177.app802314;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The launcher: lists the app's screens (the labelled activities of the manifest) and the store link. */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
	private final List<String> screens = new ArrayList<>();

	@Override
	protected void setContentView() {
		List<String> titles = new ArrayList<>();
		try {
			for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// Unlabelled activities are left out of both lists, which keeps their positions
				// aligned.
				if (info.labelRes != 0) {
					screens.add(info.name);
					titles.add(getString(info.labelRes));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package must be found; otherwise screen creation fails with this
			// exception.
			throw new IllegalStateException(e);
		}
		titles.add(getString(R.string.Market251737_title));
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < screens.size()) {
			startActivity(new Intent().setClassName(this, screens.get(position)));
		} else {
			new Market251737().runIntent(this);
		}
	}
}
