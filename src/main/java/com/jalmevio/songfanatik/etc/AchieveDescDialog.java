/*
 * Lists every achievement except the last enum constant, each as a pinned header row followed by
 * rows for levels 1 to 5. On normal or smaller screens it applies the app theme and an Up button.
 * Up navigates to an intent the caller passes as an extra.
 */
package com.jalmevio.songfanatik.etc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.model.Achievement;

import indigo.android.widget.PinnedSectionListView;

public class AchieveDescDialog extends Activity {
	private AchievementAdapter mAchievementAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration config = getResources().getConfiguration();
		// Small and normal size buckets get the app theme and Up button; large and xlarge keep the
		// theme they were started with.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setTheme(R.style.AppTheme);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mAchievementAdapter = new AchievementAdapter(this);
		Achievement[] achievements = Achievement.values();
		// Skips the last constant. For N constants the list holds (N-1)*6 rows: one header and
		// five level rows each.
		for (int i = 0; i < (achievements.length - 1); i++) {
			mAchievementAdapter.add(achievements[i]);
			for (int j = 1; j <= 5; j++) {
				mAchievementAdapter.add(new AchievementItem(achievements[i], j));
			}
		}
		setContentView(R.layout.guide_achievements);
		((ListView) findViewById(android.R.id.list)).setAdapter(mAchievementAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The caller must supply this extra. If shouldUpRecreateTask is true, the method falls
			// through to the default handling.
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

	/**
	 * View type 0 is an Achievement header and type 1 an AchievementItem level row; only type 0 is
	 * pinned.
	 */
	private static class AchievementAdapter extends ArrayAdapter<Object> implements PinnedSectionListView.PinnedSectionListAdapter {
		public AchievementAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return (getItem(position) instanceof Achievement) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			// Reusing convertView is sound because ListView only hands back a view of the same
			// type as the current item.
			TextView view = (TextView) convertView;
			Resources res = getContext().getResources();
			if (item instanceof Achievement) {
				Achievement ach = (Achievement) item;
				if (view == null) {
					view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_achievement_header, parent, false);
				}
				view.setText(ach.getHeader(res));
			} else {
				AchievementItem achievementItem = (AchievementItem) item;
				if (view == null) {
					view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_achievement, parent, false);
				}
				// The level-specific drawable goes on the right side of the text, the third
				// argument of setCompoundDrawables.
				view.setCompoundDrawables(null, null, achievementItem.achievement.getDrawable(res, achievementItem.level), null);
				view.setText(achievementItem.achievement.getDescription(res, achievementItem.level));
			}
			return view;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == 0;
		}
	}

	/**
	 * Pairs an achievement with one level, 1 to 5 as built in onCreate.
	 */
	private static class AchievementItem {
		private final Achievement achievement;
		private final int level;

		private AchievementItem(Achievement achievement, int level) {
			this.achievement = achievement;
			this.level = level;
		}
	}
}
