/*
 * Launches the app the way the launcher would, lets the splash screen hand over to its next
 * activity, and dumps that screen's visible texts and a PNG snapshot. The main looper is advanced
 * by hand while background threads get real time to answer. If the splash never moves on within
 * the polling budget, the splash itself is what gets printed and drawn.
 */
package cn.ralrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric as Android does (AppApplication, then the launcher
 * Welcome) with the backend replacement running, lets the main looper run until Welcome has moved
 * on, prints the screen that shows with its visible texts and writes target/screen.png.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The backend is started before any activity is built, so the screens created below have
		// it to talk to.
		BackendServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(Welcome.class, launch).setup().get();
		Intent next = null;
		// Polls at most 100 times. Each round advances the looper clock by 100 ms and sleeps 50 ms
		// of real time for background work, a budget of about 10 s of looper time and 5 s of wall
		// time. The loop stops as soon as Welcome has started an activity.
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			next = shadowOf(activity).getNextStartedActivity();
		}
		if (next != null) {
			// The next screen's class comes from the intent's component name. It is built with
			// that same intent so its extras reach it, and then idles for a second so its loading
			// can settle.
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printTexts(root);
		// The size comes from the laid-out decor view, and NATIVE graphics mode lets draw produce
		// real pixels; a zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first. A view that is not VISIBLE hides its whole subtree, and empty
	 * TextViews are skipped; buttons are TextViews, so their labels print too.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
