package com.dorvenix.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The player's side of the tests: the launcher's buttons and what a screen shows. */
final class Phone {
	/** Taps the launcher's button and answers the intent it started. */
	static Intent launch(String button) {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		find(launcher.getWindow().getDecorView(), button).performClick();
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** The first view under root whose text starts with text, or null. */
	@SuppressWarnings("unchecked")
	static <T extends TextView> T find(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = find(((ViewGroup) root).getChildAt(i), text);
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
