/*
 * Tests the launcher's two buttons, its RESTART handling, the Ini settings file and parse. Button
 * taps go through Phone.launch, which taps a fresh launcher and returns the intent it started.
 */
package com.dorvenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	/**
	 * Holds the Ini test's file; the folder is removed after the test.
	 */
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Test public void buttonsOpenTheGameAndTheLayoutEditor() {
		assertEquals(GameActivity.class.getName(), Phone.launch("Play").getComponent().getClassName());
		assertEquals(LayoutEditorActivity.class.getName(),
			Phone.launch("Touch layout").getComponent().getClassName());
	}

	@Test public void aRestartStartsTheGameWhetherItCreatesTheLauncherOrReachesIt() {
		Intent restart = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
			.putExtra(LauncherActivity.RESTART, true);
		ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class, restart).setup();
		// A launcher created with RESTART starts the game from onCreate, having no saved state.
		assertEquals(GameActivity.class.getName(), started(c).getComponent().getClassName());
		c.newIntent(restart);
		// A running launcher gets the restart through onNewIntent.
		assertEquals(GameActivity.class.getName(), started(c).getComponent().getClassName());
		// Turning the phone keeps the intent; that is no second restart.
		c.recreate();
		// A recreated launcher has saved state, so the same intent starts nothing.
		assertNull(started(c));
		assertNull(started(Robolectric.buildActivity(LauncherActivity.class).setup()));
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so each call sees only starts since
	 * the last one.
	 */
	private static Intent started(ActivityController<LauncherActivity> c) {
		return shadowOf(c.get()).getNextStartedActivity();
	}

	@Test public void iniWritesThroughKeepsOtherLinesAndRemoves() throws Exception {
		File file = new File(dir.getRoot(), "config/graphics.ini");
		LauncherActivity.Ini ini = new LauncherActivity.Ini(file);
		// The config folder does not exist yet: get falls back to the default and the first set
		// creates it.
		assertEquals("docked", ini.get("console_mode", "docked"));
		ini.set("console_mode", "handheld");
		ini.set("fps_cap", "30.00");
		// Setting a present key rewrites its line in place, so console_mode stays first.
		ini.set("console_mode", "docked");
		assertEquals(List.of("console_mode=docked", "fps_cap=30.00"), Files.readAllLines(file.toPath()));
		// The game's own lines and a user's spacing stay as they are.
		Files.write(file.toPath(), List.of("# the game's note", "fps_cap = 45.00", "console_mode=docked"));
		LauncherActivity.Ini again = new LauncherActivity.Ini(file);
		// find trims the key and get trims the value on each side of '='.
		assertEquals("45.00", again.get("fps_cap", null));
		again.remove("fps_cap");
		assertEquals(List.of("# the game's note", "console_mode=docked"), Files.readAllLines(file.toPath()));
		assertNull(again.get("fps_cap", null));
	}

	@Test public void parseFallsBackOnWhatIsNoNumber() {
		// parse trims first; null, empty and "auto" all give the default.
		assertEquals(1.5f, LauncherActivity.parse(" 1.5 ", 1f), 0f);
		for (String bad : new String[]{null, "", "auto"})
			assertEquals(.45f, LauncherActivity.parse(bad, .45f), 0f);
	}
}
