/*
 * Checks that the list view drops its adapter once it leaves the window, and that the rows it
 * showed go with it. The test builds a three-row adapter, shows the list as the activity's
 * content, removes it from its parent, and then reads back the adapter and the row count.
 */
package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest
{
	@Test
	public void dropsItsAdapterWhenDetachedFromTheWindow()
	{
		// setup() takes the activity through to resumed, so the list set as content afterwards is
		// laid out in a live window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
				((TextView) holder.itemView).setText("row " + position);
			}

			@Override
			public int getItemCount()
			{
				return 3;
			}
		});
		activity.setContentView(list);
		// The first child is expected to be a view group with one child per row, so the three
		// items from getItemCount give 3.
		assertEquals(3, ((ViewGroup) list.getChildAt(0)).getChildCount());

		((ViewGroup) list.getParent()).removeView(list);
		// Removing the view from its parent detaches it from the window, and this is what makes
		// the adapter read back null.
		assertNull(list.getAdapter());
		// With the adapter gone, the same first child must hold no rows at all.
		assertEquals(0, ((ViewGroup) list.getChildAt(0)).getChildCount());
	}
}
