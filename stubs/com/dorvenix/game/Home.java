package com.dorvenix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the phone's home screen, the app's start here: finds the
 * MAIN/LAUNCHER activity through the package manager, starts it and saves
 * what the screen shows to target/home.png. Run it with
 * `mvn -q test -Dtest=Home`; the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Home {
	@Test public void start() throws Exception {
		Context phone = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(phone.getPackageName());
		ResolveInfo app = phone.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app.activityInfo.packageName, app.activityInfo.name);
		Class<? extends Activity> start = Class.forName(app.activityInfo.name).asSubclass(Activity.class);
		Activity shown = Robolectric.buildActivity(start, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = shown.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target", "home.png");
		try (OutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + app.activityInfo.name + "; its screen is in " + png.getAbsolutePath());
	}
}
