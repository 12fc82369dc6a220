package com.mivorio.dev691213.app840548;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(f_2 builder)
	{
		// Decodes images as ARGB_8888, which gives full colour and alpha at 4 bytes per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
