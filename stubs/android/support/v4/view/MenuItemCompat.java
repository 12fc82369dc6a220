// Stand-in for the support library's android.support.v4.view.MenuItemCompat, under its shrunk names:
// b starts the refresh spinner by expanding the item's action view, a stops it by collapsing it.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat
{
	private MenuItemCompat()
	{
	}

	public static boolean b(final MenuItem item)
	{
		return item.expandActionView();
	}

	public static boolean a(final MenuItem item)
	{
		return item.collapseActionView();
	}
}
