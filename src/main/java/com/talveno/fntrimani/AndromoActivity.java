/*
 * Sets up shared screen behaviour in a fixed order. onCreate has the subclass build its views
 * through setContentView. If the subclass enables the toolbar, onCreate then installs it as the
 * action bar, with an Up arrow when isParentReachable says so. onPostCreate later reports the
 * toolbar's colours through onToolbarSwatchReady. The toolbar found in onCreate is the state both
 * steps share, so a layout without R.id.toolbar, or a disabled toolbar, gets neither the action
 * bar nor the colour callback; ParentChecker decides on its own, from the parent class name list,
 * whether a screen has somewhere to go up to.
 */
package com.talveno.fntrimani;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass supplies its layout, and this sets up the toolbar in
 * R.id.toolbar as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Null when the toolbar is disabled or the layout has no R.id.toolbar; onPostCreate then skips
	 * the colour callback.
	 */
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass's layout must be in place before findViewById below can find the toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/**
	 * The toolbar's colours are handed on once the subclass has built its views in onCreate: its
	 * background (-1 when it is not a plain colour) and the colour of its text.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			int toolbarColor = -1;
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable) {
				toolbarColor = ((ColorDrawable) background).getColor();
			}
			// textColorPrimary is resolved against the toolbar's own context, so a toolbar with
			// its own theme reports its own text colour.
			onToolbarSwatchReady(toolbarColor, 
				ThemeUtils.getThemeColor(toolbar.getContext(), android.R.attr.textColorPrimary));
		}
	}

	/**
	 * Falls back to the window title when no action bar was installed, as when the toolbar is
	 * disabled or missing.
	 */
	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/**
	 * The app has no menu items of its own beside the subclass's.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
	}

	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	/**
	 * Tells whether a screen has a parent screen to go up to: another class in its list of
	 * parent classes. The app's one navigation style gives every such screen an Up button.
	 */
	public static class ParentChecker {

		/**
		 * Returns true at the first listed name that differs from the activity's simple class
		 * name, and navigationStyle is not consulted; e.g. a screen named Detail with the list
		 * {Detail, Main} gives true, while an empty list or {Detail} gives false, as does any
		 * activity that is not an AndromoActivity.
		 */
		public boolean check(Activity activity, String navigationStyle) {
			if (activity instanceof AndromoActivity) {
				String ownName = activity.getClass().getSimpleName();
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					if (!ownName.equals(name)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
