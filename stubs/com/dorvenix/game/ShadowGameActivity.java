package com.dorvenix.game;

import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native library (the engine, not in this repository): GameActivity's
 * native hooks answered the way the game answers them. A start loads for a few seconds of
 * SystemClock time, then the game runs and draws. Until the pipeline cache in the files folder is
 * complete, the start also prepares graphics pipelines, well over 30 s of them. Listed in
 * robolectric.properties.
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowNativeActivity {
	static final String CACHE = "pipeline.cache";
	static final int LOAD_STEPS = 12, PIPELINES = 180;
	static final long STEP_MS = 200, STARTED_MS = LOAD_STEPS * STEP_MS, FIRST_FRAME_MS = STARTED_MS + 600,
		PIPELINE_MS = 250;

	/** When the game began loading; -1 before. */
	private long begin = -1;
	/** Pipelines in the cache at the start, and where a skip stopped the preparation (-1: none). */
	private int cached, skipped = -1;
	boolean held, menuOpen, resting;
	int reloads, width, height;

	/** Time since the game began to load; the first call begins it. */
	private synchronized long elapsed() {
		if (begin < 0) {
			begin = SystemClock.uptimeMillis();
			try { cached = Integer.parseInt(new String(Files.readAllBytes(cache().toPath())).trim()); }
			catch (IOException | NumberFormatException e) { cached = 0; }
			readOptions();
		}
		return SystemClock.uptimeMillis() - begin;
	}

	private synchronized int prepared() {
		if (skipped >= 0) return skipped;
		return (int) Math.min(PIPELINES, cached + Math.max(0, elapsed() - STARTED_MS) / PIPELINE_MS);
	}

	private File cache() {
		return new File(realActivity.getFilesDir(), CACHE);
	}

	private void readOptions() {
		File config = new File(realActivity.getExternalFilesDir(null), "config");
		LauncherActivity.Ini gfx = new LauncherActivity.Ini(new File(config, "graphics.ini"));
		boolean handheld = "handheld".equalsIgnoreCase(gfx.get("console_mode", "docked"));
		String s = gfx.get("resolution_scale", "1.00");
		float scale = "auto".equalsIgnoreCase(s) ? (handheld ? 1f : 1.2f) : LauncherActivity.parse(s, 1f);
		width = Math.round((handheld ? 1280 : 1600) * scale);
		height = Math.round((handheld ? 720 : 900) * scale);
	}

	@Implementation protected synchronized void nativeLoadState(long[] out) {
		long t = elapsed();
		int done = prepared();
		out[0] = t >= FIRST_FRAME_MS && !resting ? 1 : 0;
		out[1] = Math.min(LOAD_STEPS, t / STEP_MS);
		out[2] = LOAD_STEPS;
		out[3] = t >= STARTED_MS ? 1 : 0;
		out[4] = t >= STARTED_MS && skipped < 0 && done < PIPELINES ? 1 : 0;
		out[5] = done;
		out[6] = PIPELINES;
	}

	@Implementation protected synchronized void nativeSkipPrep() {
		skipped = prepared();
	}

	@Implementation protected synchronized void nativeMenuOpen(boolean open) {
		menuOpen = open;
	}

	@Implementation protected synchronized void nativeHold(boolean hold) {
		held = hold;
	}

	@Implementation protected synchronized void nativeReloadOptions() {
		readOptions();
		reloads++;
	}

	@Implementation protected synchronized void nativeQuiesce() {
		resting = true;
	}

	/** Writes how many pipelines are prepared; the next start goes on from there. */
	@Implementation protected synchronized void nativeSaveCache(boolean finalWrite) {
		try { Files.write(cache().toPath(), String.valueOf(prepared()).getBytes()); }
		catch (IOException e) { throw new UncheckedIOException(e); }
	}

	@Implementation protected synchronized void nativeMenuInfo(int[] out) {
		// The game reads its options when it begins.
		elapsed();
		DisplayMetrics screen = realActivity.getResources().getDisplayMetrics();
		out[0] = width;
		out[1] = height;
		out[2] = screen.widthPixels;
		out[3] = screen.heightPixels;
	}
}
