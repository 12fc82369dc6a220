/*
 * Checks that the app's Glide module, found through the manifest, asks for full-colour ARGB_8888
 * decoding. RecordingBuilder overrides setDecodeFormat to remember the value passed while still
 * forwarding it, and the first parsed module applies its options to that builder.
 */
package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
	private static final class RecordingBuilder extends GlideBuilder
	{
		/**
		 * Stays null unless applyOptions calls setDecodeFormat.
		 */
		DecodeFormat decodeFormat;

		RecordingBuilder(Context context)
		{
			super(context);
		}

		@Override
		public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat)
		{
			this.decodeFormat = decodeFormat;
			return super.setDecodeFormat(decodeFormat);
		}
	}

	@Test
	public void setsFullColourDecodingOnTheBuilder()
	{
		Context context = RuntimeEnvironment.getApplication();
		// ManifestParser reads the GlideModule entries from the manifest metadata, and the test
		// takes the first one.
		List<GlideModule> modules = new ManifestParser(context).parse();
		RecordingBuilder builder = new RecordingBuilder(context);
		modules.get(0).applyOptions(context, builder);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
	}
}
