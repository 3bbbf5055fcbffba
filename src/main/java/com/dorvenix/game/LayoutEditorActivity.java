/*
 * Lets the user move and resize on-screen touch controls, then stores them as controls.ini
 * entries. onCreate reads the global scale, opacity and camera mode, and load fills the x, y and s
 * arrays from defaults plus saved overrides. The Board view draws from those arrays and writes to
 * them while a control is dragged. Each tool button edits the arrays and ends with changed(),
 * which refreshes the status text and redraws. save sets a key only for controls that differ from
 * their defaults and removes the key for the rest.
 */
package com.dorvenix.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/**
 * Touch-control layout editor. Drag any button or STICK (left stick = movement, camera stick = look)
 * to a new spot, resize the selected control, then save. Positions are stored in
 * controls.ini as fractions of the screen.
 */
public class LayoutEditorActivity extends Activity {
    /**
     * KEYS, LABELS and DEF are parallel arrays sharing one index. Each DEF row holds x as a
     * fraction of width, y as a fraction of height, and a base radius as a fraction of view
     * height.
     */
    static final String[] KEYS = {"A", "B", "X", "Y", "L", "ZL", "R", "ZR", "MINUS", "PLUS", "R3", "SHAKE", "LEFT", "RIGHT", "UP", "DOWN", "EXIT", "LSTICK", "RSTICK"};
    static final String[] LABELS = {"A", "B", "X", "Y", "L", "ZL", "R", "ZR", "-", "+", "R3", "~", "<", ">", "^", "v", "⌂", "", ""};
    static final float[][] DEF = {
        {.93f, .70f, .070f}, {.855f, .835f, .070f}, {.855f, .565f, .070f}, {.78f, .70f, .070f},
        {.09f, .20f, .060f}, {.09f, .07f, .055f}, {.91f, .20f, .060f}, {.91f, .07f, .055f},
        {.42f, .06f, .045f}, {.58f, .06f, .045f}, {.69f, .88f, .050f}, {.69f, .54f, .055f},
        {.25f, .87f, .042f}, {.33f, .87f, .042f}, {.29f, .79f, .042f}, {.29f, .95f, .042f}, {.25f, .06f, .040f},
        {.14f, .70f, .13f}, {.56f, .72f, .13f}
    };
    /**
     * These must match the stick positions in KEYS, because onDraw treats every index at or above
     * LSTICK as a stick.
     */
    static final int LSTICK = 17, RSTICK = 18;
    static final int N = KEYS.length;
    /**
     * x and y hold control centres as 0..1 fractions of the view. s is a per-control size
     * multiplier where 1 is default, kept within 0.5..2.5.
     */
    LauncherActivity.Ini ini; float[] x = new float[N], y = new float[N], s = new float[N];
    float scale = 1f, opacity = 0.45f; boolean stickCamera = true;
    /**
     * sel is the selected control index, or -1 for none. info and board must exist before
     * changed() runs.
     */
    int sel = -1; TextView info; Board board;

    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) GameActivity.fullScreen(this); }
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); GameActivity.fullScreen(this);
        ini = new LauncherActivity.Ini(new File(new File(getExternalFilesDir(null), "config"), "controls.ini"));
        // Out-of-range values are clamped, so a stored "2.0" becomes 1.6.
        scale = clamp(LauncherActivity.parse(ini.get("touch_scale", "1.0"), 1f), .6f, 1.6f);
        opacity = clamp(LauncherActivity.parse(ini.get("touch_opacity", "0.45"), .45f), .25f, 1f);
        // Any value other than "drag", in any case, keeps the camera stick, so RSTICK is hidden
        // only in drag mode.
        stickCamera = !"drag".equalsIgnoreCase(ini.get("camera_touch", "stick"));
        load();
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xff2b3340);
        board = new Board(this); root.addView(board, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable pb = new GradientDrawable(); pb.setColor(0xe0101318); pb.setCornerRadius(dp(14));
        panel.setBackground(pb); panel.setPadding(dp(10), dp(8), dp(10), dp(8));
        info = new TextView(this); info.setTextColor(0xffeceff4); info.setTextSize(13);
        info.setGravity(Gravity.CENTER); panel.addView(info);
        LinearLayout r1 = new LinearLayout(this), r2 = new LinearLayout(this);
        r1.addView(tool("Smaller", v -> resize(-.1f))); r1.addView(tool("Bigger", v -> resize(.1f)));
        // Restoring the default position and size 1 makes save remove this control's key.
        r1.addView(tool("Put back", v -> { if (sel >= 0) { x[sel] = DEF[sel][0]; y[sel] = DEF[sel][1]; s[sel] = 1f; changed(); } }));
        r2.addView(tool("Reset all", v -> { for (int i = 0; i < N; i++) { x[i] = DEF[i][0]; y[i] = DEF[i][1]; s[i] = 1f; } sel = -1; changed(); }));
        r2.addView(tool("Cancel", v -> finish())); r2.addView(tool("Save", v -> { save(); finish(); }));
        panel.addView(r1); panel.addView(r2);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // changed() runs last, once info and board exist, to set the initial hint text.
        pp.topMargin = dp(70); root.addView(panel, pp); setContentView(root); changed();
    }
    /**
     * Each control starts from its default, then reads "pos_KEY" as whitespace-separated "x y
     * [size]". A value with only one token leaves position and size at their defaults, and the
     * current value is passed to parse as its fallback.
     */
    void load() {
        for (int i = 0; i < N; i++) {
            x[i] = DEF[i][0]; y[i] = DEF[i][1]; s[i] = 1f;
            String v = ini.get("pos_" + KEYS[i], null); if (v == null) continue;
            String[] t = v.trim().split("\\s+");
            if (t.length >= 2) { x[i] = clamp(LauncherActivity.parse(t[0], x[i]), 0f, 1f); y[i] = clamp(LauncherActivity.parse(t[1], y[i]), 0f, 1f); }
            if (t.length >= 3) s[i] = clamp(LauncherActivity.parse(t[2], 1f), .5f, 2.5f);
        }
    }
    /**
     * The 0.001 tolerance stops values that only differ by "%.3f" rounding from counting as
     * changes. Locale.ROOT keeps a dot decimal separator so load can split and parse the value.
     */
    void save() {
        for (int i = 0; i < N; i++) {
            if (Math.abs(x[i] - DEF[i][0]) > .001f || Math.abs(y[i] - DEF[i][1]) > .001f || Math.abs(s[i] - 1f) > .001f)
                ini.set("pos_" + KEYS[i], String.format(Locale.ROOT, "%.3f %.3f %.2f", x[i], y[i], s[i]));
            else ini.remove("pos_" + KEYS[i]);
        }
    }
    /**
     * Rounding to one decimal prevents float drift: 1.0 plus 0.1 gives 1.1, and pressing Bigger at
     * 2.5 stays at 2.5.
     */
    void resize(float d) { if (sel >= 0) { s[sel] = clamp(Math.round((s[sel] + d) * 10f) / 10f, .5f, 2.5f); changed(); } }
    void changed() { info.setText(sel < 0 ? "Drag a control to move it. Tap one, then Smaller / Bigger."
            : name(sel) + ": size " + Math.round(s[sel] * 100) + "%"); board.invalidate(); }
    /**
     * Index 16 is special-cased; other keys are capitalised, so "MINUS" becomes "Minus".
     */
    String name(int i) { return i == LSTICK ? "Left stick" : i == RSTICK ? "Camera stick" : i == 16 ? "Exit"
            : KEYS[i].charAt(0) + KEYS[i].substring(1).toLowerCase(Locale.ROOT); }

    /**
     * Builds a fixed-size panel button; only "Save" gets the red background.
     */
    Button tool(String t, View.OnClickListener d) {
        Button b = new Button(this); b.setText(t); b.setAllCaps(false); b.setTextColor(0xffffffff);
        b.setTextSize(13); GradientDrawable g = new GradientDrawable();
        g.setColor("Save".equals(t) ? 0xffe5393b : 0xff242a35); g.setCornerRadius(dp(10));
        b.setBackground(g); b.setOnClickListener(d);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(92), dp(40)); p.setMargins(dp(3), dp(4), dp(3), 0);
        b.setLayoutParams(p); return b;
    }
    class Board extends View {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG), lab = new Paint(Paint.ANTI_ALIAS_FLAG);
        int drag = -1; float dx, dy;
        Board(Context c) { super(c); line.setStyle(Paint.Style.STROKE); lab.setTextAlign(Paint.Align.CENTER); lab.setTypeface(Typeface.DEFAULT_BOLD); lab.setColor(0xffffffff); }
        /**
         * Radius in pixels; for example DEF 0.07, scale 1, s 1 and height 1000 give 70 px.
         */
        float r(int i) { return DEF[i][2] * scale * s[i] * getHeight(); }
        boolean shown(int i) { return i != RSTICK || stickCamera; }
        @Override protected void onDraw(Canvas cv) {
            // Draws nine faint lines each way at tenths of the view as a placement grid.
            float w = getWidth(), h = getHeight(); line.setStrokeWidth(1); line.setColor(0x22ffffff);
            for (int i = 1; i < 10; i++) { cv.drawLine(w * i / 10, 0, w * i / 10, h, line); cv.drawLine(0, h * i / 10, w, h * i / 10, line); }
            // This outline is drawn from scale alone and is not in the arrays, so it cannot be
            // selected or dragged.
            line.setColor(0x55ffffff); cv.drawCircle(w * .5f, h * .06f, scale * .032f * h, line);
            // Alpha never drops below half so faint controls stay visible in the editor; opacity
            // 0.45 gives 128.
            int a = Math.round(Math.max(opacity, .5f) * 255f);
            for (int i = 0; i < N; i++) {
                if (!shown(i)) continue;
                float cx = x[i] * w, cy = y[i] * h, rr = r(i); boolean selected = (i == sel);
                if (i >= LSTICK) {
                    line.setStrokeWidth(dp(2)); line.setColor(selected ? 0xffffd54f : Color.argb(a, 255, 255, 255));
                    cv.drawCircle(cx, cy, rr, line); fill.setColor(selected ? 0xccffd54f : Color.argb(a, 220, 225, 235));
                    cv.drawCircle(cx, cy, rr * .46f, fill); lab.setTextSize(dp(11));
                    cv.drawText(i == LSTICK ? "MOVE" : "CAMERA", cx, cy + rr + dp(14), lab); continue;
                }
                fill.setColor(selected ? 0xccffd54f : Color.argb(a, 70, 78, 92)); cv.drawCircle(cx, cy, rr, fill);
                line.setStrokeWidth(dp(selected ? 3 : 2)); line.setColor(selected ? 0xffffd54f : Color.argb(a, 255, 255, 255));
                cv.drawCircle(cx, cy, rr, line); lab.setTextSize(Math.max(dp(10), rr * .8f));
                // Subtracting half of ascent plus descent centres the label vertically on cy.
                cv.drawText(LABELS[i], cx, cy - (lab.descent() + lab.ascent()) / 2f, lab);
            }
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            float w = getWidth(), h = getHeight();
            switch (e.getActionMasked()) {
                // Picks the nearest shown control whose centre lies within 1.15 times the larger
                // of its radius and 22 dp. A touch on empty space leaves drag at -1 and clears the
                // selection.
                case MotionEvent.ACTION_DOWN: drag = -1; float best = 1e9f;
                    for (int i = 0; i < N; i++) {
                        if (!shown(i)) continue;
                        float ex = e.getX() - x[i] * w, ey = e.getY() - y[i] * h, d = (float) Math.sqrt(ex * ex + ey * ey);
                        if (d < Math.max(r(i), dp(22)) * 1.15f && d < best) { drag = i; best = d; }
                    }
                    // dx and dy keep the finger's offset from the centre so the control does not
                    // jump under the finger.
                    sel = drag; if (drag >= 0) { dx = x[drag] * w - e.getX(); dy = y[drag] * h - e.getY(); } changed(); return true;
                // Clamping keeps the centre inside the view. Only invalidate is needed here
                // because the status text does not change while moving.
                case MotionEvent.ACTION_MOVE: if (drag >= 0) { x[drag] = clamp((e.getX() + dx) / w, 0, 1); y[drag] = clamp((e.getY() + dy) / h, 0, 1); invalidate(); } return true;
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: drag = -1; return true;
                default: return super.onTouchEvent(e);
            }
        }
    }
    /**
     * Converts density-independent pixels to pixels, rounded to the nearest integer.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    static float clamp(float v, float a, float b) { return v < a ? a : v > b ? b : v; }
}
