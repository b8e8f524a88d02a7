/*
 * Resolves the manifest's launcher activity through the package manager, runs it with Robolectric,
 * draws its decor view into a bitmap, then walks that same view tree depth-first to print visible
 * texts.
 */
package com.dradatra.host;

import android.app.Activity;
import android.content.Context;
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
 * The host's part (Robolectric plays Android): starts the manifest's launcher activity, saves a
 * screenshot to target/start.png and prints the screen's texts. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// This gives null when no activity is marked as launcher, and the next line then throws a
		// NullPointerException.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, resume and visible, so the decor view is attached and laid
		// out before its size is read.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		System.out.println("started " + cls.getName() + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		// A zero width or height from that layout would make createBitmap throw.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The path resolves against the working directory, and FileOutputStream throws if target
		// does not exist.
		File out = new File("target/start.png");
		FileOutputStream os = new FileOutputStream(out);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		printTexts(root);
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	/**
	 * isShown skips text views that are hidden or sit under a hidden ancestor, while groups are
	 * still searched; subclasses such as buttons print too.
	 */
	private static void printTexts(View v) {
		if (v instanceof TextView && v.isShown())
			System.out.println("text: " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
