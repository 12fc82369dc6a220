// Stand-in for the support library's android.support.v4.view.MenuItemCompat: expanding and collapsing
// a menu item's action view (the screens' refresh spinner), handed on to the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat
{
	private MenuItemCompat()
	{
	}

	public static boolean expandActionView(final MenuItem item)
	{
		return item.expandActionView();
	}

	public static boolean collapseActionView(final MenuItem item)
	{
		return item.collapseActionView();
	}
}
