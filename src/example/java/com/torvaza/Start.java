/*
 * Runs the app's real start under Robolectric and saves a screenshot, without a device. main hands
 * the class to JUnitCore so that RobolectricTestRunner can supply the Android environment. The
 * start method finds the launcher activity from the manifest and drives it through its lifecycle.
 * It then advances the main looper, draws the window into a PNG file and walks the view tree to
 * print each visible text.
 */
package com.torvaza;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start with Robolectric as its host: boots the app from the manifest, takes the launcher
 * activity through create, start and resume, lets its banner load, draws its window into target/start.png and prints the
 * texts on screen. Not a test: run it with mvn test-compile exec:exec@start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Exits with 0 when the run succeeded and with 1 otherwise, after printing each failure's
	 * stack trace to standard error.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException when the manifest's launcher class is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// visible() attaches the window so the decor view gets a measured size; a zero width or
		// height would make Bitmap.createBitmap throw.
		Activity activity = Robolectric.buildActivity(launcher, launch).create().start().resume().visible().get();
		// One second of looper time lets posted work, such as the banner load, run before the
		// window is drawn.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/start.png");
		// The PNG format is lossless, so the quality value of 100 has no effect.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(RuntimeEnvironment.getApplication().getClass().getName() + " started " + launcher.getName() + "; window in target/start.png");
		printTexts(window);
	}

	/**
	 * Depth-first: an invisible or gone view is skipped with its whole subtree, and every
	 * non-empty TextView, buttons and edit fields included, is printed indented by two spaces.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
