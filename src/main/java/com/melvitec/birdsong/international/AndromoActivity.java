package com.melvitec.birdsong.international;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the subclass's content view, uses the theme's action bar as the
 * toolbar (title, Up to the first reachable parent screen) and hands the toolbar colour to the
 * subclass once its onCreate is done.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Finds the first parent screen (getParentClassNamesArray) that is an activity of this app. */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			return findParent(activity) != null;
		}

		static String findParent(Activity activity) {
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					activity.getPackageManager().getActivityInfo(
							new ComponentName(activity, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// not declared in the manifest: try the next one
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null && isToolbarEnabled()) {
			bar.setDisplayHomeAsUpEnabled(isParentReachable());
		} else if (bar != null) {
			bar.hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// after the subclass's onCreate, so the views it colours exist
		TypedValue value = new TypedValue();
		boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		onToolbarSwatchReady(found ? value.data : -1, -1);
	}

	/** Sets the layout: called from onCreate. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(resId);
		}
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** color: the toolbar colour, or -1 for none; textColor: its text colour, or -1 for the theme's. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String parent = item.getItemId() == android.R.id.home ? ParentChecker.findParent(this) : null;
		if (parent != null) {
			startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
