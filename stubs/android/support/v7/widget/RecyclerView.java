// Stand-in for the support library's android.support.v7.widget.RecyclerView: a ScrollView holding
// one vertical LinearLayout with a row for every item of its adapter. The rows are rebuilt when the
// adapter is set or reports a change; there is no recycling.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView
{
	public static final int NO_POSITION = -1;

	final LinearLayout rows;
	/** Row that the next layout scrolls to the top, set by LinearLayoutManager.scrollToPosition. */
	int pendingScrollPosition = NO_POSITION;
	private Adapter<?> adapter;
	private LayoutManager layoutManager;
	private boolean hasFixedSize;

	public RecyclerView(final Context context)
	{
		this(context, null);
	}

	public RecyclerView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RecyclerView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Only records the hint: every item always has its row. */
	public void setHasFixedSize(final boolean hasFixedSize)
	{
		this.hasFixedSize = hasFixedSize;
	}

	public void setLayoutManager(final LayoutManager layout)
	{
		if (layoutManager != null)
		{
			layoutManager.recyclerView = null;
		}
		layoutManager = layout;
		if (layout != null)
		{
			layout.recyclerView = this;
		}
	}

	public Adapter<?> getAdapter()
	{
		return adapter;
	}

	public void setAdapter(final Adapter<?> adapter)
	{
		if (this.adapter != null)
		{
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		if (adapter != null)
		{
			adapter.recyclerView = this;
		}
		rebuild();
	}

	/** Same as setAdapter: the old rows are never reused. A null adapter leaves no rows. */
	public void swapAdapter(final Adapter<?> adapter, final boolean removeAndRecycleExistingViews)
	{
		setAdapter(adapter);
	}

	void rebuild()
	{
		rows.removeAllViews();
		if (adapter != null)
		{
			addRows(adapter);
		}
	}

	private <VH extends ViewHolder> void addRows(final Adapter<VH> source)
	{
		final int count = source.getItemCount();
		for (int i = 0; i < count; i++)
		{
			// Always view type 0: unlike the library, there is no getItemViewType.
			final VH holder = source.onCreateViewHolder(rows, 0);
			source.onBindViewHolder(holder, i);
			rows.addView(holder.itemView);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		super.onLayout(changed, l, t, r, b);
		final int position = pendingScrollPosition;
		pendingScrollPosition = NO_POSITION;
		if (position >= 0 && position < rows.getChildCount())
		{
			scrollTo(0, rows.getChildAt(position).getTop());
		}
	}

	public abstract static class Adapter<VH extends ViewHolder>
	{
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		/** Rebuilds the rows of the RecyclerView this adapter is set on, if any. */
		public final void notifyDataSetChanged()
		{
			if (recyclerView != null)
			{
				// Rebuilds at once, while the library only marks the data changed and rebinds at
				// the next layout.
				recyclerView.rebuild();
			}
		}
	}

	public abstract static class ViewHolder
	{
		public final View itemView;

		public ViewHolder(final View itemView)
		{
			this.itemView = itemView;
		}
	}

	public abstract static class LayoutManager
	{
		RecyclerView recyclerView;
	}
}
