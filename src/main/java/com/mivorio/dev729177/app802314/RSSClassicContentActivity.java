/*
 * Shows one stored RSS entry: onCreate queries the entry URI from the intent for five columns,
 * binds the title and date through RssItemBindingUtils, and renders the first non-empty of
 * content, description and summary as HTML with tappable links. Up navigation takes the component
 * class of the Intent passed in EXTRA_PARENT.
 */
package com.mivorio.dev729177.app802314;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Shows one RSS entry (the intent's data, an entries/&lt;id&gt; URI): its title, date and content,
 * or its description or summary when the feed gave no content. Up goes to the list screen that
 * opened it.
 */
public class RSSClassicContentActivity extends MivorioActivity {
	static final String EXTRA_CONTENT_MODE = "com.mivorio.dev729177.app802314.RSSClassicContentActivity.CONTENT_MODE";
	static final String EXTRA_PARENT = "com.mivorio.dev729177.app802314.RSSClassicContentActivity.PARENT";

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_content);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor entry = getContentResolver().query(getIntent().getData(),
				new String[]{"title", "pubdate", "content", "description", "summary"}, null, null, null);
		try {
			// An entry URI with no row leaves the layout without text, and the finally block still
			// closes the cursor.
			if (!entry.moveToFirst()) {
				return;
			}
			RssItemBindingUtils binding = new RssItemBindingUtils();
			binding.bindTitle((TextView) findViewById(R.id.title), entry.getString(0));
			binding.bindDate((TextView) findViewById(R.id.date), entry.getString(1));
			String content = entry.getString(2);
			// This relies on the projection's column order: content is empty, so description
			// (column 3) is tried, then summary (column 4). The loop stops at the first non-empty
			// value.
			for (int column = 3; TextUtils.isEmpty(content) && column < 5; column++) {
				content = entry.getString(column);
			}
			TextView contentView = (TextView) findViewById(R.id.content);
			contentView.setText(Html.fromHtml(content));
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
		} finally {
			entry.close();
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Intent parent = getIntent().getParcelableExtra(EXTRA_PARENT);
		// Without the parent extra there is no parent class to go up to.
		return parent == null ? new String[0] : new String[]{parent.getComponent().getClassName()};
	}

	@Override
	protected boolean isParentReachable() {
		return new MivorioActivity.ActivityState().isReachable(this, "material");
	}
}
