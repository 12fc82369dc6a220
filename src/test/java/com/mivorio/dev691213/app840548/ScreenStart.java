/*
 * Opens one screen, chosen by the screen system property, in Robolectric and waits for its list to
 * show rows. It then prints the visible texts of the view tree and draws the window into a PNG
 * under target. A name that matches no class prints a notice and ends the test without failing.
 * NATIVE graphics mode is set so that drawing the decor view produces real pixels.
 */
package com.mivorio.dev691213.app840548;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the screen named by -Dscreen (default Audio556352) in Robolectric, its host, with the remote
 * tracks served on localhost:8765; prints the texts on screen and writes target/<screen>.png.
 * Run: mvn -q test -Dtest=ScreenStart -Dscreen=Audio556352
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart
{
	@Test
	public void start() throws Exception
	{
		// Falls back to Audio556352 when the property is unset.
		String screen = System.getProperty("screen", "Audio556352");
		Class<? extends Activity> screenClass;
		try
		{
			screenClass = Class.forName("com.mivorio.dev691213.app840548." + screen).asSubclass(Activity.class);
		}
		catch (ClassNotFoundException e)
		{
			System.out.println(screen + " is not joined to the build yet.");
			return;
		}
		ServiceHost host = new ServiceHost();
		Activity activity = Robolectric.buildActivity(screenClass).setup().get();
		// The recycler's first child is taken as the group that holds the rows.
		ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
		// Waits, with a limit of 10000, until a row exists. The result is ignored, so a screen
		// that never fills is still printed and drawn.
		host.pumpUntil(() -> rows.getChildCount() > 0, 10000);
		host.pump();

		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after layout.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", screen + ".png");
		try (OutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	private static void print(View view, String indent)
	{
		// A view that is not VISIBLE is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped, and an image prints as its content description in brackets.
		// Each level of nesting adds one space of indent.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		else if (view instanceof ImageView && view.getContentDescription() != null)
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + " ");
	}
}
