package com.dorvenix.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The player's side of the tests: the launcher's buttons and what a screen shows. */
final class Phone {
	/** Taps the launcher's button and answers the intent it started. */
	static Intent launch(String button) {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		find(launcher.getWindow().getDecorView(), button).performClick();
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** The game as the Play button starts it. */
	static ActivityController<GameActivity> game() {
		return Robolectric.buildActivity(GameActivity.class, launch("Play")).setup();
	}

	/** Lets the phone's clock run. */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for the app's thread of this name, then runs what it posted. */
	static void join(String thread) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(thread)) t.join(10_000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view under root whose whole text matches the pattern, or null. */
	@SuppressWarnings("unchecked")
	static <T extends TextView> T find(View root, String pattern) {
		if (root instanceof TextView && ((TextView) root).getText().toString().matches(pattern))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = find(((ViewGroup) root).getChildAt(i), pattern);
				if (v != null) return v;
			}
		return null;
	}

	/** A settings file as the screens open it. */
	static LauncherActivity.Ini ini(String name) {
		File config = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "config");
		return new LauncherActivity.Ini(new File(config, name));
	}
}
