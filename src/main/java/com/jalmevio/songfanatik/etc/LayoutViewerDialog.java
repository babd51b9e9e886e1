/*
 * Shows any layout resource whose ID arrives in an intent extra. It uses the same size-based
 * theming and Up navigation as the achievements screen, and on small and normal screens it takes
 * its title from a string resource ID extra.
 */
package com.jalmevio.songfanatik.etc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.jalmevio.songfanatik.R;

public class LayoutViewerDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setTheme(R.style.AppTheme);
			// The title is only set on small and normal screens. A missing label extra gives 0.
			setTitle(getIntent().getIntExtra(App.EXTRA_LABEL, 0));
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// The caller must pass a valid layout ID; the default 0 is not a layout.
		setContentView(getIntent().getIntExtra(App.EXTRA_LAYOUT_RES, 0));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = getIntent().getParcelableExtra(App.EXTRA_UP_INTENT);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			if (!NavUtils.shouldUpRecreateTask(this, intent)) {
				NavUtils.navigateUpTo(this, intent);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
