/*
 * A RecyclerView that lets go of its adapter when it is removed from its window, so a detached
 * list holds no adapter and its item views go back for recycling.
 */
package com.mivorio.dev691213.app840548;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(final Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		swapAdapter(null, true); // Drop the adapter and recycle its views once detached
	}
}
