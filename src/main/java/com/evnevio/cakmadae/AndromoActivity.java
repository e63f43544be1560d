/*
 * Fixes the start-up order for every screen: onCreate calls the setContentView hook, then sets up
 * or hides the action bar and may colour the status bar. onPostCreate runs after the subclass's
 * onCreate, reports the toolbar colour and schedules onDelayedAdLoad on a main-thread Handler that
 * onDestroy clears. Up leads to the first entry of getParentClassNamesArray.
 */
package com.evnevio.cakmadae;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the content through the setContentView() hook, sets up the
 * action bar as the toolbar, hands the toolbar colour to onToolbarSwatchReady once the subclass's
 * onCreate has returned, runs onDelayedAdLoad a little later, and routes Up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private static final String TAG = "AndromoActivity";

	/** Delay after onPostCreate before onDelayedAdLoad, so the ad does not hold up the first frame. */
	private static final long AD_LOAD_DELAY_MILLIS = 500;

	/**
	 * Bound to the main looper, so the delayed ad load always runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * One shared instance, so onDestroy can remove exactly the callback that onPostCreate posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Answers whether Up can reach a parent screen: the "material" style shows Up in its toolbar,
	 * and the parents are the classes named in R.array.activity_000_classes.
	 */
	public static class ParentChecker {

		public ParentChecker() {
		}

		/**
		 * A null themeName gives false, because equals is called on the literal; an empty parent
		 * array also gives false.
		 */
		public boolean isReachable(Context context, String themeName) {
			return "material".equals(themeName)
					&& context.getResources().getStringArray(R.array.activity_000_classes).length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// These abstract checks run inside this onCreate, so they must not depend on state
			// that a subclass sets only after its call to super.onCreate.
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		// setStatusBarColor exists only from API 21, so on older devices this step is skipped.
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}
	}

	/**
	 * The subclass's onCreate has returned here, so its views exist. The swatch is the toolbar's
	 * own background colour; the text colour is left to the toolbar theme (-1).
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	/** Screen tracking; the analytics SDK is an outside service, so the screen view is only logged. */
	@Override
	protected void onResume() {
		super.onResume();
		// Example: type "audio" and title "Radio" on a screen where isDetailActivity is false log
		// "screen audio/Radio (list)".
		Log.d(TAG, "screen " + getActivityTypeForAnalytics() + "/" + getActivityTitleForAnalytics()
				+ (isDetailActivity() ? " (detail)" : " (list)"));
	}

	@Override
	protected void onDestroy() {
		// Cancels the ad load if the activity is destroyed within the 500 ms delay, so
		// onDelayedAdLoad never runs after that.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only Up with a reachable parent is handled here; every other item, and Up without a
		// parent, falls through to the superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Reads index 0, so isParentReachable must return true only when the array has at
			// least one entry.
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP brings an existing parent instance forward and closes the screens above
			// it, instead of stacking a new copy.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The content hook, called from onCreate. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Finishes the menu that the subclass has inflated. addCommonItems asks for the base's shared
	 * entries; the app has none, so the menu is shown as inflated.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Runs once, a little after onCreate; subclasses load their content ad here. */
	public void onDelayedAdLoad() {
	}

	/**
	 * swatchColor is the bar background and textColor the toolbar text colour; -1 in either means
	 * none, use the toolbar theme. Called on the main thread after the subclass's onCreate.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
