/*
 * Checks under Robolectric that the Glide singleton built for the application ends up set to
 * prefer ARGB_8888 decoding.
 */
package com.talveno.fntrimani;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideAppliesTheManifestModule() {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());

		// The field is read by name through reflection, so a rename of that field inside Glide
		// fails this test.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
	}
}
