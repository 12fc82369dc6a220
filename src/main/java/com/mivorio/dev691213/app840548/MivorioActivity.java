package com.mivorio.dev691213.app840548;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the content view through the setContentView() hook, the title,
 * and Up navigation to the first parent screen named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// the screens look up their views right after super.onCreate, so the content is set here
		setContentView();

		ActionBar actionBar = getActionBar();
		// getActionBar() is null under a theme without an action bar.
		if (isParentReachable() && actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Called by the screens after inflating their menu; the flag is not used.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Without a loadable parent the item falls through to the default handling.
			Class<?> parent = ParentChecker.findParent(this);
			if (parent != null)
			{
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP brings back an existing parent instance and drops the screens above it
				// instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * No palette source exists, so this is never called; the screens apply their default colours
	 * themselves.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int defaultColor)
	{
	}

	/**
	 * Ads are not loaded, so this is never called.
	 */
	public void onDelayedAdLoad()
	{
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The framework hook forwards to the custom one, which keeps nothing across configuration
		// changes unless a screen overrides it.
		return onRetainCustomNonConfigurationInstance();
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/**
	 * Tells whether a screen has a parent screen to go Up to.
	 */
	public static class ParentChecker
	{
		/**
		 * True when the activity names a loadable parent class other than its own; the flavour is
		 * not used.
		 */
		public boolean isReachable(Activity activity, String flavour)
		{
			return findParent(activity) != null;
		}

		static Class<?> findParent(Activity activity)
		{
			if (!(activity instanceof MivorioActivity))
				return null;
			String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
			// getParentClassNamesArray() must return a non-null array without null entries.
			for (String name : names)
			{
				// A screen naming itself is skipped, so Up never restarts the same screen.
				if (name.equals(activity.getClass().getName()))
					continue;
				try
				{
					// The first loadable name wins, so the array order sets the priority.
					return Class.forName(name);
				}
				catch (ClassNotFoundException e)
				{
					// not in this app: try the next name
				}
			}
			return null;
		}
	}
}
