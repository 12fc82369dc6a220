/*
 * A Glide module that makes Glide decode images preferring the 32-bit ARGB_8888 format.
 */
package com.mivorio.dev691213.app840548;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default components.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}
