/*
 * Robolectric tests that measure AspectRatioImageView with a 100×50 bitmap, a 2:1 ratio. The width
 * is fixed exactly and the height is given as a limit or left open. The tests check the height
 * that the view derives from the drawable's ratio, and the cap set by a referenced ancestor.
 */
package com.mivorio.dev691213.app840548;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Builds a view with the given adjust flags. When a ratio is passed, the view also references
	 * the ancestor with id recycler and uses that ratio for both width and height.
	 */
	private AspectRatioImageView view(String adjust, String ratio)
	{
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (ratio != null)
			attrs.addAttribute(R.attr.referenceView, "@+id/recycler").addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		// A 100×50 bitmap, so the expected height is always half the content width.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		view.getDrawable().setBounds(0, 0, 100, 50);
		return view;
	}

	private static int[] measure(AspectRatioImageView view, int width, int height)
	{
		// The width is EXACTLY and the height AT_MOST, so the view may pick any height up to the
		// limit.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void keepsTheDrawablesAspectRatio()
	{
		AspectRatioImageView width = view("width", null);
		width.setPadding(0, 5, 0, 5);
		// A content width of 300 gives a height of 150, and 5 + 5 of vertical padding makes 160.
		assertEquals(160, measure(width, 300, 1000)[1]);

		// 300 wide within 200 high: the ratio gives 150, which fits under 200, so the result is
		// 300×150.
		int[] both = measure(view("width|height", null), 300, 200);
		assertEquals(300, both[0]);
		assertEquals(150, both[1]);

		// a list row: the height is left unspecified
		AspectRatioImageView row = view("width|height", null);
		row.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// With an UNSPECIFIED height there is no limit, and the height still follows the ratio:
		// 300 / 2 = 150.
		assertEquals(150, row.getMeasuredHeight());
	}

	@Test
	public void capsTheSizeAtTheReferencedAncestorTimesTheRatio()
	{
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		// The 400×400 ancestor times the 0.5 ratio caps the view at 200×200.
		AspectRatioImageView view = view("width|height", "0.5");
		ancestor.addView(view);
		int[] size = measure(view, 300, 1000);
		// The width is capped at 200 although 300 was offered, and the 2:1 ratio then gives a
		// height of 100.
		assertEquals(200, size[0]);
		assertEquals(100, size[1]);
	}
}
