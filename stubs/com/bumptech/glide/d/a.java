// Stand-in for Glide's module interface (GlideModule, shrunk to com.bumptech.glide.d.a): the hook
// through which a module applies its options to the library's builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a
{
	void a(f_2 builder);
}
