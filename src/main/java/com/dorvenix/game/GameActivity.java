package com.dorvenix.game;

import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A NativeActivity with a loading screen over it. The screen polls the native
 * load state, shows progress while the game prepares its graphics, and offers
 * a skip button when that preparation runs long.
 */
public class GameActivity extends NativeActivity {
	/** Main-thread handler for the loading poll. */
	final Handler ui = new Handler(Looper.getMainLooper());
	private Dialog     loading;
	private InGameMenu menu;
	private boolean    leaving;
	/** When showLoading() first ran, in uptimeMillis() units. */
	private long       loadStart;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Keep the screen on; turn off the touch frame-rate boost where supported.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The setter exists only from API 35, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) getWindow().setFrameRateBoostOnTouchEnabled(false);
		fullScreen(this);
		showLoading();
	}

	/** The splash over the NativeActivity window: icon, title, progress and a
	 *  note. Runs until the native side reports the first frame. */
	private void showLoading() {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.setBackgroundColor(0xFF101318);

		ImageView icon = new ImageView(this);
		icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
		box.addView(icon, new LinearLayout.LayoutParams(px(96), px(96)));

		TextView title = new TextView(this);
		title.setText("Loading…");
		title.setTextSize(20);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextColor(0xFFECEFF4);
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, px(14), 0, px(14));
		box.addView(title);

		ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		bar.setIndeterminate(true);
		bar.setProgressTintList(ColorStateList.valueOf(0xFFE5393B));
		bar.setIndeterminateTintList(ColorStateList.valueOf(0xFFE5393B));
		bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF242A35));
		box.addView(bar, new LinearLayout.LayoutParams(px(320), px(10)));

		TextView note = new TextView(this);
		note.setTextSize(13);
		note.setTextColor(0xFF9AA3B2);
		note.setGravity(Gravity.CENTER);
		note.setPadding(px(24), px(14), px(24), 0);
		box.addView(note, new LinearLayout.LayoutParams(px(460), ViewGroup.LayoutParams.WRAP_CONTENT));

		Button skip = button("Skip for now", 0xFF242A35);
		skip.setVisibility(View.GONE);
		// Hidden until preparation has run 30 seconds.
		skip.setOnClickListener(v -> nativeSkipPrep());
		LinearLayout.LayoutParams sp =
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		sp.topMargin = px(16);
		box.addView(skip, sp);

		Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		d.setContentView(box);
		// Back cannot close the splash; only hideLoading() removes it.
		d.setCancelable(false);
		Window w = d.getWindow();
		w.setBackgroundDrawable(new ColorDrawable(0xFF101318));
		w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		// No window animation on show; hiding uses its own fade.
		w.setWindowAnimations(0);
		// Cover the whole screen, and take neither touches nor focus for now.
		w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
			| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
			| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.layoutInDisplayCutoutMode =
			WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		w.setAttributes(lp);
		w.setDecorFitsSystemWindows(false);
		loading = d;
		d.show();
		// Read after show(). When null, the bars are left as they are.
		WindowInsetsController ic = w.getDecorView().getWindowInsetsController();
		if (ic != null) {
			ic.hide(WindowInsets.Type.systemBars());
			ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		}
		// Counts toward the 8-second wait before the longer note.
		loadStart = SystemClock.uptimeMillis();
		// Slots as this poll reads them: 0 above zero once a frame is out, 1 and 2 load done and
		// total, 3 nonzero once the game starts, 4 nonzero while preparation runs, 5 and 6
		// preparation done and total. The array is reused on every poll.
		final long[] st = new long[7];
		ui.post(new Runnable() {
			// How long the screen stays after the first frame before it goes away.
			private static final long SETTLE_MS = 600;
			private long shownAt = -1, prepAt = -1;
			@Override public void run() {
				// Clearing loading in hideLoading() ends this loop at its next run.
				if (loading == null || isFinishing()) return;
				// The native library may not be loaded yet; poll until it is.
				try { nativeLoadState(st); }
				catch (UnsatisfiedLinkError e) { ui.postDelayed(this, 100); return; }
				long now = SystemClock.uptimeMillis();
				// Set only once, so the settle time counts from the first frame seen.
				if (st[0] > 0 && shownAt < 0) shownAt = now;
				// Preparation is checked before the settle timeout, so the screen stays up while
				// it runs, even after the first frame.
				if (st[4] != 0) {
					if (prepAt < 0) {
						prepAt = now;
						// Let the screen take touches so the skip button works.
						w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
						note.setText("The first start builds the graphics for this phone. "
							+ "It can take a few minutes on some phones. If you close the game, "
							+ "the work so far is kept.");
					}
					bar.setIndeterminate(false);
					bar.setMax((int) st[6]);
					bar.setProgress((int) st[5]);
					// Multiplying before dividing keeps the integer percentage from truncating to
					// zero, e.g. 45 done of 180 gives 4500 / 180 = 25%.
					title.setText("Preparing graphics… " + st[5] * 100 / st[6] + "%");
					// The visibility check makes this run once, 30 seconds after preparation was
					// first seen.
					if (now - prepAt > 30_000 && skip.getVisibility() != View.VISIBLE) {
						skip.setVisibility(View.VISIBLE);
						note.setText("The first start builds the graphics for this phone. "
							+ "It can take a few minutes on some phones. If you close the game, "
							+ "the work so far is kept. If you skip, the game starts sooner but "
							+ "stutters more until the rest is ready.");
					}
					// Preparation polls every 200 ms; other states poll every 100 ms.
					ui.postDelayed(this, 200);
					return;
				}
				// First frame out and no preparation running: hide after the settle time.
				if (shownAt >= 0 && now - shownAt > SETTLE_MS) { hideLoading(); return; }
				// Show progress while there are counts and the game has not started;
				// explain the wait after a few seconds of it.
				if (st[2] > 0 && st[3] == 0) {
					bar.setIndeterminate(false);
					bar.setMax((int) st[2]);
					bar.setProgress((int) st[1]);
					// st[2] is above zero here, so the division has a divisor; 3 of 12 shows 25%.
					title.setText("Preparing graphics… " + st[1] * 100 / st[2] + "%");
					// Measured from loadStart, not from when the counts first appeared.
					if (now - loadStart > 8_000)
						note.setText("The first start on this phone, or after an update, "
							+ "builds the graphics for it. This takes a minute or two once; "
							+ "the next starts take seconds.");
				} else if (st[3] != 0) {
					bar.setIndeterminate(true);
					title.setText("Starting the game…");
				}
				ui.postDelayed(this, 100);
			}
		});
	}

	private void hideLoading() {
		// The field is cleared before the fade, so a second call returns at once and the poll
		// stops.
		Dialog d = loading;
		loading = null;
		if (d == null) return;
		// Fades out over 300 ms; dismiss is skipped if the activity was destroyed meanwhile.
		d.getWindow().getDecorView().animate().alpha(0f).setDuration(300)
			.withEndAction(() -> { if (!isDestroyed()) d.dismiss(); }).start();
	}

	@Override protected void onStop() {
		super.onStop();
		// Save the pipeline cache in the background unless leave() already does.
		if (!leaving) new Thread(() -> nativeSaveCache(false), "smo-pcache").start();
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Bars shown by a swipe or a dialog are hidden again when focus returns.
		if (hasFocus) fullScreen(this);
	}

	/** Open the in-game menu on top of the running game, once; a second
	 *  press while it is showing does nothing. */
	public void askExit() {
		runOnUiThread(() -> {
			if (isFinishing() || leaving) return;
			// Created on first use, then reused.
			if (menu == null) menu = new InGameMenu(this);
			if (!menu.showing()) menu.show();
		});
	}

	/** Tears the game down on a background thread, saves the cache, then
	 *  goes back to the launcher (restarting if asked) and finishes. */
	void leave(boolean restart) {
		// Set before the thread starts, so onStop() skips its own save and askExit() ignores
		// presses.
		leaving = true;
		new Thread(() -> {
			// The game is brought to rest before the final cache write.
			nativeQuiesce();
			nativeSaveCache(true);
			runOnUiThread(() -> {
				if (restart)
					startActivity(new Intent(this, LauncherActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP)
						.putExtra(LauncherActivity.RESTART, true));
				else if (isTaskRoot())
					// Only return to the launcher when nothing else is below us in the task.
					startActivity(new Intent(this, LauncherActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				// Runs in both branches, after any launcher start.
				finish();
			});
		}, "smo-exit").start();
	}

	// --- native hooks ---

	/** Fill the 7-slot load-state array. */
	native void nativeLoadState(long[] out7);

	/** Skip the remaining graphics preparation. */
	native void nativeSkipPrep();

	/** Open or close the menu in the running game. */
	native void nativeMenuOpen(boolean open);

	/** Toggle the renderer hold. */
	native void nativeHold(boolean hold);

	/** Have the game re-apply its options. */
	native void nativeReloadOptions();

	/** First step of the exit teardown: bring the game to rest. */
	native void nativeQuiesce();

	/** Persist the pipeline cache to disk. Blocking; called off the UI thread. */
	native void nativeSaveCache(boolean finalWrite);

	/** Fill the menu's info array. */
	native void nativeMenuInfo(int[] out);

	// --- chrome helpers ---

	private int px(int dp) {
		// Rounds to whole pixels, e.g. 96 dp at density 2.75 gives 264 px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	private GradientDrawable round(int color, int dp) {
		GradientDrawable g = new GradientDrawable();
		g.setColor(color);
		g.setCornerRadius(px(dp));
		return g;
	}

	private Button button(String text, int color) {
		Button b = new Button(this);
		b.setText(text);
		b.setAllCaps(false);
		b.setTextColor(0xFFFFFFFF);
		b.setTextSize(15);
		b.setTypeface(Typeface.DEFAULT_BOLD);
		b.setStateListAnimator(null);
		b.setBackground(round(color, 14));
		return b;
	}

	/** Lay out into the cutout and hide the system bars. */
	static void fullScreen(android.app.Activity a) {
		Window w = a.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.layoutInDisplayCutoutMode =
			WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		w.setAttributes(lp);
		w.setDecorFitsSystemWindows(false);
		WindowInsetsController ctl = w.getDecorView().getWindowInsetsController();
		// Without a controller, only the cutout and inset settings apply.
		if (ctl == null) return;
		ctl.hide(WindowInsets.Type.systemBars());
		ctl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}
}
