package com.dorvenix.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: plays the game or opens the touch layout editor. Also
 * holds the helpers the other screens share.
 */
public class LauncherActivity extends Activity {
	/** Set by GameActivity.leave(true): start the game again. */
	static final String RESTART = "com.dorvenix.game.RESTART";

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.setBackgroundColor(0xFF101318);

		ImageView icon = new ImageView(this);
		icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
		box.addView(icon, new LinearLayout.LayoutParams(px(96), px(96)));

		TextView title = new TextView(this);
		title.setText(getApplicationInfo().loadLabel(getPackageManager()));
		title.setTextSize(24);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextColor(0xFFECEFF4);
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, px(14), 0, px(8));
		box.addView(title);

		Button play = button("Play", 0xFFE5393B);
		play.setOnClickListener(v -> play());
		Button layout = button("Touch layout", 0xFF242A35);
		layout.setOnClickListener(v -> startActivity(new Intent(this, LayoutEditorActivity.class)));
		for (Button b : new Button[]{play, layout}) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(px(220), px(48));
			p.topMargin = px(12);
			box.addView(b, p);
		}
		setContentView(box);
		// A recreated launcher keeps its intent; only the first start acts on a restart.
		if (state == null) restart(getIntent());
	}

	/** A restart reaches a launcher that is already running as a new intent. */
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		restart(intent);
	}

	private void restart(Intent intent) {
		if (intent.getBooleanExtra(RESTART, false)) play();
	}

	private void play() {
		startActivity(new Intent(this, GameActivity.class));
	}

	// --- helpers shared by the screens ---

	/** The number in the text, or def when there is none. Users edit these files. */
	static float parse(String s, float def) {
		if (s == null) return def;
		try { return Float.parseFloat(s.trim()); }
		catch (NumberFormatException e) { return def; }
	}

	/** A scaled size as the labels show it, e.g. 1600, 900 and 1.5 give "2400x1350". */
	static String size(int w, int h, float scale) {
		return Math.round(w * scale) + "x" + Math.round(h * scale);
	}

	/** The menu's switch look: blue when on, greys when off. */
	static void styleSwitch(Switch sw, float density) {
		int[][] states = {{android.R.attr.state_checked}, {}};
		int d = Math.round(22 * density);
		GradientDrawable thumb = new GradientDrawable();
		thumb.setShape(GradientDrawable.OVAL);
		thumb.setSize(d, d);
		// A clear border keeps the thumb inside the track.
		thumb.setStroke(Math.round(3 * density), Color.TRANSPARENT);
		thumb.setColor(new ColorStateList(states, new int[]{0xFF3B82F6, 0xFFB0B7C3}));
		GradientDrawable track = new GradientDrawable();
		track.setSize(2 * d, d);
		track.setCornerRadius(d / 2f);
		track.setColor(new ColorStateList(states, new int[]{0x803B82F6, 0xFF3A4150}));
		sw.setThumbDrawable(thumb);
		sw.setTrackDrawable(track);
	}

	/**
	 * A settings file the game reads too, one key=value a line. Every set()
	 * and remove() writes the file at once; other lines are kept as they are.
	 */
	static class Ini {
		private final File file;

		Ini(File file) { this.file = file; }

		/** The key's value, or def when the key or the file is missing. */
		String get(String key, String def) {
			List<String> lines = lines();
			int i = find(lines, key);
			return i < 0 ? def : lines.get(i).substring(lines.get(i).indexOf('=') + 1).trim();
		}

		void set(String key, String value) {
			List<String> lines = lines();
			int i = find(lines, key);
			if (i < 0) lines.add(key + "=" + value);
			else lines.set(i, key + "=" + value);
			write(lines);
		}

		void remove(String key) {
			List<String> lines = lines();
			int i = find(lines, key);
			if (i < 0) return;
			lines.remove(i);
			write(lines);
		}

		private static int find(List<String> lines, String key) {
			for (int i = 0; i < lines.size(); i++) {
				String l = lines.get(i);
				int eq = l.indexOf('=');
				if (eq > 0 && l.substring(0, eq).trim().equals(key)) return i;
			}
			return -1;
		}

		private List<String> lines() {
			if (!file.isFile()) return new ArrayList<>();
			try { return new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)); }
			catch (IOException e) { throw new UncheckedIOException(e); }
		}

		private void write(List<String> lines) {
			try {
				// The config folder is missing until the first write.
				Files.createDirectories(file.getParentFile().toPath());
				Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			} catch (IOException e) { throw new UncheckedIOException(e); }
		}
	}

	// --- chrome helpers, as GameActivity draws them ---

	private int px(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	private Button button(String text, int color) {
		Button b = new Button(this);
		b.setText(text);
		b.setAllCaps(false);
		b.setTextColor(0xFFFFFFFF);
		b.setTextSize(15);
		b.setTypeface(Typeface.DEFAULT_BOLD);
		b.setStateListAnimator(null);
		GradientDrawable g = new GradientDrawable();
		g.setColor(color);
		g.setCornerRadius(px(14));
		b.setBackground(g);
		return b;
	}
}
