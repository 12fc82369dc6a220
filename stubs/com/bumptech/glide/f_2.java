// Stand-in for Glide's GlideBuilder (shrunk to com.bumptech.glide.f_2): holds only the bitmap decode
// format, field g, that a module sets. DecodeFormat itself comes from the glide-3.7.0 jar.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2
{
	public DecodeFormat g;

	public f_2()
	{
	}
}
