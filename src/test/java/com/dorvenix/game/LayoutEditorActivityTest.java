/*
 * Drives LayoutEditorActivity with touches on its board and taps on its tools, then reads
 * controls.ini through Phone.ini to see what Save and the reset tools wrote. Each editor() call
 * opens a fresh editor as the launcher's Touch layout button does.
 */
package com.dorvenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorActivityTest {
	@Test public void movesResizesSavesReadsBackAndPutsBack() {
		LayoutEditorActivity e = editor();
		// The first drag moves A and Bigger sets it to 1.10; the second drag moves B; Save writes
		// x, y and size.
		drag(e, .93f, .70f, .80f, .50f);
		tap(e, "Bigger");
		drag(e, .855f, .835f, .60f, .30f);
		tap(e, "Save");
		assertTrue(e.isFinishing());
		LauncherActivity.Ini controls = Phone.ini("controls.ini");
		assertEquals("0.800 0.500 1.10", controls.get("pos_A", null));
		assertEquals("0.600 0.300 1.00", controls.get("pos_B", null));

		e = editor();
		// A drag of no distance picks A without moving it.
		drag(e, .80f, .50f, .80f, .50f);
		assertEquals("A: size 110%", e.info.getText().toString());
		// Put back drops A's line on Save and leaves B's.
		tap(e, "Put back");
		tap(e, "Save");
		assertNull(controls.get("pos_A", null));
		assertEquals("0.600 0.300 1.00", controls.get("pos_B", null));

		e = editor();
		tap(e, "Reset all");
		// Cancel leaves the file as it was; only Save applies Reset all.
		tap(e, "Cancel");
		assertTrue(e.isFinishing());
		assertEquals("0.600 0.300 1.00", controls.get("pos_B", null));
		e = editor();
		tap(e, "Reset all");
		tap(e, "Save");
		assertNull(controls.get("pos_B", null));
	}

	private static LayoutEditorActivity editor() {
		LayoutEditorActivity e = Robolectric.buildActivity(LayoutEditorActivity.class,
			Phone.launch("Touch layout")).setup().get();
		// Runs what setup posted before any touch.
		shadowOf(Looper.getMainLooper()).idle();
		return e;
	}

	private static void tap(LayoutEditorActivity e, String tool) {
		Phone.find(e.getWindow().getDecorView(), tool).performClick();
	}

	/** A finger from one spot to another, in fractions of the board. */
	private static void drag(LayoutEditorActivity e, float x0, float y0, float x1, float y1) {
		// Fractions times the board's size give pixel coordinates.
		int w = e.board.getWidth(), h = e.board.getHeight();
		touch(e, MotionEvent.ACTION_DOWN, x0 * w, y0 * h);
		touch(e, MotionEvent.ACTION_MOVE, x1 * w, y1 * h);
		touch(e, MotionEvent.ACTION_UP, x1 * w, y1 * h);
	}

	private static void touch(LayoutEditorActivity e, int action, float x, float y) {
		MotionEvent m = MotionEvent.obtain(0, 0, action, x, y, 0);
		e.board.dispatchTouchEvent(m);
		m.recycle();
	}
}
