/*
 * Boots one activity of the app under Robolectric and dumps what it shows. The intent comes from
 * the package's launch intent unless the screen property names a class. The activity is built
 * through its full startup lifecycle, and then the AppHost created beforehand is run. Only after
 * that is the window's decor view given a fixed size, walked for its texts and drawn into a PNG.
 */
package com.allefen.soyluna;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: `mvn -q test -Dtest=RunApp`. It launches the
 * manifest's launcher activity (or the screen named by -Dscreen=Audio375911), prints the visible
 * texts and writes target/screenshot.png. AppHost runs the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
	@Test
	public void run() throws Exception {
		// The property holds a simple class name, which is joined to the package name at 36.
		// Without the property the launcher activity is used.
		final String screen = System.getProperty("screen");
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.allefen.soyluna");
		if (screen != null) {
			intent = new Intent().setClassName("com.allefen.soyluna", "com.allefen.soyluna." + screen);
		}
		final AppHost host = new AppHost();
		// A name that is not a class throws ClassNotFoundException here, and a class that is not
		// an Activity throws ClassCastException from asSubclass.
		final Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Runs after setup so that work the screen started while being created is done before its
		// views are read.
		host.run();
		final View root = activity.getWindow().getDecorView();
		// Nothing lays out the window on its own here, so this measure and layout give it the same
		// 480x800 size as the bitmap; without them the views would keep zero size and the
		// screenshot would be blank.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printTexts(root);
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Walks the views depth first, each parent before its children. A view that is not VISIBLE is
	 * skipped along with its whole subtree, and empty TextViews print nothing.
	 */
	private static void printTexts(final View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
