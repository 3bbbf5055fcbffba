/*
 * Checks the in-game menu that GameActivity.askExit opens, finding its controls by text with
 * Phone.find. ShadowGameActivity's flags and counters show which native calls the menu made.
 * Option choices are read back through Phone.ini from the same ini files the engine reads. Each
 * menu() call starts a fresh game and points activity and game at it.
 */
package com.dorvenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InGameMenuTest {
	private GameActivity activity;
	/**
	 * The game's shadow: held, menuOpen, resting and reloads record the menu's native calls.
	 */
	private ShadowGameActivity game;

	/** Starts the game, lets the game ask to leave it and answers the menu's panel. */
	private View menu() {
		activity = Phone.game().get();
		game = Shadow.extract(activity);
		activity.askExit();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test public void askExitOpensPausedOverTheHeldGameAndResumeReleasesIt() {
		View panel = menu();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertNotNull(Phone.find(panel, "Paused"));
		assertTrue(game.held && game.menuOpen);
		// 1600×900 is the docked picture at the default resolution_scale of 1.00.
		assertNotNull(Phone.find(panel, "Game picture 1600×900 → 1560×720 on screen.*"));
		activity.askExit();
		// A second askExit while the menu is open opens no second dialog.
		assertEquals(menu, ShadowDialog.getLatestDialog());
		Phone.find(panel, "Resume").performClick();
		// idle(0) runs what the click posted without moving the clock.
		Phone.idle(0);
		assertFalse(menu.isShowing());
		assertFalse(game.held || game.menuOpen);
	}

	@Test public void optionsAreWrittenHotOnesReloadedAndTheyWarn() {
		View panel = menu();
		LauncherActivity.Ini gfx = Phone.ini("graphics.ini");
		Phone.find(panel, "Off").performClick();
		assertEquals("off", gfx.get("anti_aliasing", null));
		// Anti-aliasing reloads the options at once and lets the game run for a preview, then
		// holds it again after PREVIEW_MS.
		assertEquals(1, game.reloads);
		assertFalse(game.held);
		Phone.idle(InGameMenu.PREVIEW_MS);
		assertTrue(game.held);

		View banner = (View) Phone.find(panel, "One or more changed options need a restart\\.").getParent();
		assertEquals(View.GONE, banner.getVisibility());
		// Console mode needs a restart: Handheld shows the banner, going back to Docked hides it,
		// and neither reloads.
		Phone.find(panel, "Handheld").performClick();
		assertEquals(View.VISIBLE, banner.getVisibility());
		Phone.find(panel, "Docked").performClick();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(1, game.reloads);

		slide(panel, "FPS limit: .*", 2 / 8f);
		assertEquals("30.00", gfx.get("fps_cap", null));
		// A capped FPS shows this warning until Steady game speed is on.
		TextView warning = Phone.find(panel, "⚠ Turn on Steady game speed.*");
		assertEquals(View.VISIBLE, warning.getVisibility());
		Phone.find(panel, "Steady game speed").performClick();
		assertEquals("on", gfx.get("steady_speed", null));
		assertEquals(View.GONE, warning.getVisibility());

		slide(panel, "Opacity: .*", 1f);
		assertEquals("1.00", Phone.ini("controls.ini").get("touch_opacity", null));
	}

	/** A finger down and up on the slider under the label, at a fraction of its track. */
	private static void slide(View panel, String label, float at) {
		// A frame lays out what the last choice rebuilt.
		Phone.idle(20);
		// The slider is the second child of the row holding its label.
		SeekBar seek = (SeekBar) ((ViewGroup) Phone.find(panel, label).getParent()).getChildAt(1);
		// x lies in the track between the paddings, so 1f touches its right end.
		float x = seek.getPaddingLeft() + at * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
		long now = SystemClock.uptimeMillis();
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent m = MotionEvent.obtain(now, now, action, x, seek.getHeight() / 2f, 0);
			seek.dispatchTouchEvent(m);
			m.recycle();
		}
	}

	@Test public void restartAndExitTakeTwoTapsThenLeaveTheGameAtRest() throws Exception {
		for (String leave : new String[]{"Restart", "Exit"}) {
			TextView button = Phone.find(menu(), leave);
			// The first tap only arms the button; after 3 s it turns back and the game stays.
			button.performClick();
			assertEquals("Again?", button.getText().toString());
			Phone.idle(3000);
			assertEquals(leave, button.getText().toString());
			assertFalse(activity.isFinishing());
			// Deleting the cache shows that leaving writes it again.
			GameActivityTest.cache().delete();
			button.performClick();
			Phone.idle(2000);
			button.performClick();
			// Leaving runs on this thread; join waits for it and runs what it posted.
			Phone.join("smo-exit");
			assertTrue(game.resting);
			assertTrue(GameActivityTest.cache().isFile());
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
			// Only Restart sets RESTART, which makes the launcher start the game again.
			assertEquals(leave.equals("Restart"), next.getBooleanExtra(LauncherActivity.RESTART, false));
			assertTrue(activity.isFinishing());
		}
	}
}
