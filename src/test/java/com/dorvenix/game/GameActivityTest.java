/*
 * Drives GameActivity's loading splash against the scripted engine in ShadowGameActivity, moving
 * the main looper's clock with Phone.idle and reading the splash dialog's text with Phone.find.
 * The pipeline cache file in the app's files folder links one start to the next: a full cache
 * leaves nothing to prepare, and stopping a game writes it for the next start.
 */
package com.dorvenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private static final String PREPARING = "Preparing graphics… (\\d+)%";

	@Test public void loadingShowsProgressThenStartingAndGoesAfterTheFirstFrame() throws Exception {
		// A cache holding all 180 pipelines leaves nothing to prepare at this start.
		Files.write(cache().toPath(), String.valueOf(ShadowGameActivity.PIPELINES).getBytes());
		Phone.game();
		Dialog splash = ShadowDialog.getLatestDialog();
		View box = splash.getWindow().getDecorView();
		Phone.idle(1000);
		assertNotNull(Phone.find(box, PREPARING));
		Phone.idle(1500);
		assertNotNull(Phone.find(box, "Starting the game…"));
		long t = 2500;
		// Steps of 100 ms leave t just past the moment the splash closed, or at 10 s if it never
		// does.
		for (; splash.isShowing() && t < 10_000; t += 100) Phone.idle(100);
		// 600 ms settle after the first frame, seen by the next 100 ms poll.
		long after = t - ShadowGameActivity.FIRST_FRAME_MS;
		assertTrue("gone " + after + " ms after the first frame", after > 600 && after <= 1000);
	}

	@Test public void aFirstStartPreparesGraphicsAndOffersSkipAfter30Seconds() {
		Phone.game();
		Dialog splash = ShadowDialog.getLatestDialog();
		View box = splash.getWindow().getDecorView();
		// With no cache the engine has prepared (3400 - 2400) / 250 = 4 pipelines by 3.4 s.
		Phone.idle(ShadowGameActivity.STARTED_MS + 1000);
		int early = percent(box);
		assertNotNull(Phone.find(box, "The first start builds the graphics for this phone\\..*"));
		TextView skip = Phone.find(box, "Skip for now");
		// Preparation begins at 2.4 s, so 31.4 s and 33.9 s on the clock bracket 30 s of it; all
		// 180 pipelines would take 45 s.
		Phone.idle(28_000);
		assertTrue(percent(box) > early);
		assertEquals(View.GONE, skip.getVisibility());
		Phone.idle(2_500);
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();
		Phone.idle(1000);
		assertFalse(splash.isShowing());
	}

	@Test public void stoppingSavesTheCacheAndTheNextStartGoesOnFromIt() throws Exception {
		ActivityController<GameActivity> first = Phone.game();
		// At 20 s the engine holds (20000 - 2400) / 250 = 70 of 180 pipelines.
		Phone.idle(20_000);
		int saved = percent(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		first.pause().stop();
		// Stopping saves the cache on this thread; joining it makes the write land before the next
		// start reads it.
		Phone.join("smo-pcache");
		Phone.game();
		Phone.idle(ShadowGameActivity.STARTED_MS);
		assertTrue(percent(ShadowDialog.getLatestDialog().getWindow().getDecorView()) >= saved);
		assertTrue(saved > 20);
	}

	static File cache() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), ShadowGameActivity.CACHE);
	}

	/**
	 * Strips every non-digit, so a line ending in 39% gives 39.
	 */
	private static int percent(View box) {
		return Integer.parseInt(Phone.find(box, PREPARING).getText().toString().replaceAll("\\D", ""));
	}
}
