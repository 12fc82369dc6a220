// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: scrolls the
// vertical list of its RecyclerView to a row, and finds the first row shown in full.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
	public LinearLayoutManager(final Context context)
	{
	}

	/**
	 * Puts the top of the row at the top of the list at the next layout. A position with no row
	 * then is ignored.
	 */
	public void scrollToPosition(final int position)
	{
		if (recyclerView != null)
		{
			recyclerView.pendingScrollPosition = position;
			recyclerView.requestLayout();
		}
	}

	public int findFirstCompletelyVisibleItemPosition()
	{
		if (recyclerView == null)
		{
			return RecyclerView.NO_POSITION;
		}
		final int top = recyclerView.getScrollY();
		final int bottom = top + recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
		final int count = recyclerView.rows.getChildCount();
		for (int i = 0; i < count; i++)
		{
			final View row = recyclerView.rows.getChildAt(i);
			if (row.getTop() >= top && row.getBottom() <= bottom)
			{
				return i;
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
