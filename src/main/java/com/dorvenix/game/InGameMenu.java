/*
 * Runs the in-game pause menu: a panel docked to the right edge that holds the native game while
 * open and edits settings stored in graphics.ini and controls.ini under the app's external files
 * directory. show() builds the dialog and calls build(), which fills the scrolling settings cards.
 * build() runs again after every choice tap so dependent rows follow the new values, while sliders
 * and toggles update in place. Options marked hot call applyPicture, which asks the game to reload
 * its options and lets it run briefly behind the menu before holding it again. Leaving goes
 * through doLeave, whose leaving flag stops the dismiss handler from resuming the game.
 */
package com.dorvenix.game;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

class InGameMenu {

    /**
     * How long, in milliseconds, the game runs unheld after a hot change before applyPicture's
     * rehold pauses it again.
     */
    static final int PREVIEW_MS = 150;

    /** Options that need a restart to take effect. While any of these
     *  differs from its value when the menu was created, a banner offers
     *  a restart. */
    static final String[][] RESTART_KEYS = {
            {"resolution_scale", "1.00"},
            {"console_mode", "docked"},
            {"anisotropic_filtering", "game"},
    };
    /**
     * Snapshot of each RESTART_KEYS entry, at the same index, taken once in the constructor.
     * Reopening the same menu object keeps this first snapshot.
     */
    private final String[] started = new String[RESTART_KEYS.length];

    /**
     * Reads each key with the same default used for the snapshot and compares ignoring case.
     * Setting an option back to its start value hides the banner again: for example, console_mode
     * going docked, then handheld, then docked returns false.
     */
    private boolean restartNeeded() {
        for (int i = 0; i < RESTART_KEYS.length; i++)
            if (!started[i].equalsIgnoreCase(gfx.get(RESTART_KEYS[i][0],
                    RESTART_KEYS[i][1])))
                return true;
        return false;
    }

    /**
     * The owning activity. Its native calls, its ui handler and its leave method are what the menu
     * drives.
     */
    final GameActivity a;
    /**
     * Themed context used to create every view in the panel. The Dialog itself is created on the
     * activity.
     */
    final Context ui;
    final LauncherActivity.Ini gfx;
    final LauncherActivity.Ini ctl;
    /**
     * Non-null only while the menu is open. It is set just before d.show() and cleared in the
     * dismiss listener, and show(), showing() and the rehold runnable all test it.
     */
    Dialog dialog;
    /**
     * The container inside the ScrollView. build() empties and refills it.
     */
    LinearLayout content;

    private Button resumeBtn, restartBtn, exitBtn;
    private TextView fpsWarn;
    private LinearLayout restartNote;

    /**
     * Set once by doLeave and never cleared here. It makes the dismiss listener skip resuming the
     * game, and it makes a pending rehold skip holding it.
     */
    boolean leaving;

    InGameMenu(GameActivity activity) {
        this.a = activity;
        ui = new ContextThemeWrapper(activity,
                android.R.style.Theme_DeviceDefault_NoActionBar);
        File cfg = new File(activity.getExternalFilesDir(null), "config");
        gfx = new LauncherActivity.Ini(new File(cfg, "graphics.ini"));
        ctl = new LauncherActivity.Ini(new File(cfg, "controls.ini"));
        // Captured before any menu edit, so the banner reflects changes relative to the values
        // present when the menu was created.
        for (int i = 0; i < RESTART_KEYS.length; i++)
            started[i] = gfx.get(RESTART_KEYS[i][0], RESTART_KEYS[i][1]);
    }

    boolean showing() { return dialog != null; }

    void show() {
        // Guards against stacking a second dialog and against opening while the activity is
        // finishing.
        if (dialog != null || a.isFinishing())
            return;
        // The game is held before any view work. The menu-open notice is optional: if its native
        // method is not linked, the error is swallowed and the menu still opens.
        a.nativeHold(true);
        try { a.nativeMenuOpen(true); }
        catch (UnsatisfiedLinkError ignored) { }

        LinearLayout root = new LinearLayout(ui);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable back = new GradientDrawable();
        back.setColor(0xFF101318);
        float r = dp(22);
        // Radii come in pairs for the top-left, top-right, bottom-right and bottom-left corners.
        // Only the left corners are rounded, matching a panel pinned to the right edge by the END
        // gravity below.
        back.setCornerRadii(new float[]{ r, r, 0, 0, 0, 0, r, r });
        root.setBackground(back);
        root.setPadding(dp(20), dp(18), dp(20), dp(14));

        LinearLayout head = new LinearLayout(ui);
        head.setOrientation(LinearLayout.VERTICAL);
        head.addView(text("Paused", 26, 0xFFECEFF4, true));
        // pictureInfo can return an empty string, in which case this line shows only its padding.
        TextView pic = text(pictureInfo(), 12, 0xFF9AA3B2, false);
        pic.setPadding(0, dp(2), 0, dp(8));
        head.addView(pic);
        root.addView(head);

        ScrollView scroll = new ScrollView(ui);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(ui);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll area whatever height is left over. The
        // header, banner and button row then stay fixed while the settings scroll.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // build() needs content set above. It runs before restartNote exists, so its own
        // noteRestart call does nothing here, and the banner's visibility is set explicitly after
        // the banner is added.
        build();

        // Restart-required banner (pinned above the buttons).
        restartNote = new LinearLayout(ui);
        restartNote.setOrientation(LinearLayout.HORIZONTAL);
        restartNote.setGravity(Gravity.CENTER_VERTICAL);
        restartNote.setPadding(dp(14), dp(8), dp(8), dp(8));
        restartNote.setBackground(round(0x33F5A524, 12));
        restartNote.addView(text("One or more changed options need a restart.",
                13, 0xFFF5A524, true), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Unlike the bottom Restart button, this one restarts on a single tap.
        Button restartNow = button("Restart now", 0xFF242A35);
        restartNow.setTextSize(13);
        restartNow.setOnClickListener(v -> doLeave(true));
        restartNote.addView(restartNow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.setMargins(0, dp(10), 0, 0);
        root.addView(restartNote, bp);
        restartNote.setVisibility(restartNeeded() ? View.VISIBLE : View.GONE);

        // Buttons: Resume | Restart | Exit.
        LinearLayout row = new LinearLayout(ui);
        row.setPadding(0, dp(10), 0, 0);
        resumeBtn = button("Resume", 0xFF3B82F6);
        restartBtn = button("Restart", 0xFF242A35);
        exitBtn = button("Exit", 0xFFE5393B);
        // Weights of 1.2, 1 and 1 give Resume 1.2/3.2 of the row's width, before the 8dp gaps.
        row.addView(resumeBtn, new LinearLayout.LayoutParams(
                0, dp(46), 1.2f));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                0, dp(46), 1);
        rp.setMargins(dp(8), 0, 0, 0);
        row.addView(restartBtn, rp);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                0, dp(46), 1);
        ep.setMargins(dp(8), 0, 0, 0);
        row.addView(exitBtn, ep);
        root.addView(row);

        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(root);
        d.setCanceledOnTouchOutside(true);
        Window w = d.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = a.getResources().getDisplayMetrics().widthPixels;
        // Panel width is the smaller of 400dp and the screen width minus 32dp. On a 360dp-wide
        // screen that is 328dp.
        w.setLayout(Math.min(dp(400), width - dp(32)),
                ViewGroup.LayoutParams.MATCH_PARENT);
        w.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        w.setDimAmount(0.25f);
        android.view.WindowManager.LayoutParams lp = w.getAttributes();
        lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(lp);

        // Resume only dismisses. Unholding the game happens in the dismiss listener, so a tap
        // outside the panel resumes play the same way.
        resumeBtn.setOnClickListener(v -> d.dismiss());

        // Restart/Exit are destructive: first tap arms, second confirms.
        twoTap(restartBtn, "Restart", "Again?", () -> doLeave(true));
        twoTap(exitBtn, "Exit", "Again?", () -> doLeave(false));

        // Cancels a pending rehold so it cannot pause the game after the menu has gone. It then
        // clears dialog so show() can open the menu again. When leaving, the game stays held and
        // full screen is not reapplied.
        d.setOnDismissListener(x -> {
            if (rehold != null)
                a.ui.removeCallbacks(rehold);
            dialog = null;
            try { a.nativeMenuOpen(false); }
            catch (UnsatisfiedLinkError ignored) { }
            if (leaving)
                return;
            a.nativeHold(false);
            GameActivity.fullScreen(a);
        });
        dialog = d;

        // Show the dialog without focus, hide the system bars on its window,
        // then let it take focus.
        w.addFlags(android.view.WindowManager.LayoutParams
                .FLAG_NOT_FOCUSABLE);
        d.show();
        android.view.WindowInsetsController wic =
                w.getDecorView().getWindowInsetsController();
        // getWindowInsetsController can return null, so hiding the bars is skipped in that case.
        // The focus flag is cleared either way.
        if (wic != null) {
            wic.hide(android.view.WindowInsets.Type.systemBars());
            wic.setSystemBarsBehavior(
                    android.view.WindowInsetsController
                            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        w.clearFlags(android.view.WindowManager.LayoutParams
                .FLAG_NOT_FOCUSABLE);
    }

    /** Two-stage button: the first tap changes the label, a second tap
     *  within three seconds runs the action; otherwise the label reverts. */
    private void twoTap(Button b, String idle, String armed, Runnable act) {
        // A one-slot array gives the click lambda and the timer a shared, mutable value. Non-null
        // means the button is armed.
        Runnable[] timer = new Runnable[1];
        b.setOnClickListener(v -> {
            // The pending revert is removed before the action runs. Otherwise it would fire later
            // and overwrite doLeave's "Restarting…" or "Leaving…" label with the idle text.
            if (timer[0] != null) {
                a.ui.removeCallbacks(timer[0]);
                timer[0] = null;
                act.run();
            } else {
                b.setText(armed);
                timer[0] = () -> {
                    timer[0] = null;
                    b.setText(idle);
                };
                // The revert runs on the activity's ui handler after 3000 ms if no second tap has
                // come.
                a.ui.postDelayed(timer[0], 3000);
            }
        });
    }

    private void doLeave(boolean restart) {
        // Makes leaving one-shot: the banner button and both two-tap buttons can all reach this.
        // Disabling all three buttons blocks further taps while a.leave runs.
        if (leaving)
            return;
        leaving = true;
        Button active = restart ? restartBtn : exitBtn;
        active.setText(restart ? "Restarting…" : "Leaving…");
        exitBtn.setEnabled(false);
        restartBtn.setEnabled(false);
        resumeBtn.setEnabled(false);
        if (restartNote != null)
            restartNote.setVisibility(View.GONE);
        a.leave(restart);
    }

    /** Live picture size readout from the game. */
    private String pictureInfo() {
        // The native side fills the array. From how the text uses it, entries 0 and 1 are the game
        // picture's size and entries 2 and 3 are its size on screen. A missing native method, or a
        // zero game or screen width, yields an empty line.
        int[] i = new int[5];
        try { a.nativeMenuInfo(i); }
        catch (UnsatisfiedLinkError e) { return ""; }
        if (i[0] <= 0 || i[2] <= 0)
            return "";
        String s = "Game picture " + i[0] + "×" + i[1]
                + " → " + i[2] + "×" + i[3] + " on screen";
        // Sizes within 1 pixel count as equal. The upscale factor uses heights: 1280×720 shown at
        // 2560×1440 gives "(2.0× upscale)". Scaling down is judged only by width.
        s += i[2] > i[0] + 1 || i[3] > i[1] + 1
                ? String.format(java.util.Locale.ROOT,
                        " (%.1f× upscale)", (float) i[3] / i[1])
                : (i[2] < i[0] - 1 ? " (scaled down)" : "");
        return s;
    }

    private void build() {
        // Everything is recreated from the ini values, which is how a choice tap refreshes
        // dependent rows such as the resolution labels or the upscaler's sharpness slider.
        content.removeAllViews();

        // ── Graphics ─────────────────────────────────────────────────────
        LinearLayout card = card();
        card.addView(header("Graphics"));
        boolean handheld = "handheld"
                .equalsIgnoreCase(gfx.get("console_mode", "docked"));
        // Base size for the resolution labels and the slider: 1280x720 handheld, 1600x900 docked.
        int nw = handheld ? 1280 : 1600, nh = handheld ? 720 : 900;
        String sv = gfx.get("resolution_scale", "1.00");
        boolean auto = "auto".equalsIgnoreCase(sv);
        // "auto" places the slider at 100% handheld or 120% docked. Docked, 1600×1.2 and 900×1.2
        // give 1920×1080, the size on the Native button.
        float scale = auto ? (handheld ? 1.0f : 1.2f)
                : LauncherActivity.parse(sv, 1.0f);
        card.addView(choice(gfx, "console_mode", "Console mode",
                new String[]{"docked", "handheld"},
                new String[]{"Docked", "Handheld"}, "docked", false));
        // The default "1.00" matches none of the values. When the key is unset, or holds a custom
        // slider value, no resolution button is highlighted.
        card.addView(choice(gfx, "resolution_scale", "Resolution",
                new String[]{"auto", "1.50", "2.00"},
                new String[]{"Native\n" + (handheld ? "1280x720" : "1920x1080"),
                        "1.5x\n" + LauncherActivity.size(nw, nh, 1.5f),
                        "2x\n" + LauncherActivity.size(nw, nh, 2.0f)},
                "1.00", false));
        card.addView(resSlider(nw, nh, Math.round(scale * 100f)));
        // Read once per build. Because upscaler taps rebuild, the slider and note chosen below
        // always match the stored upscaler.
        String up = gfx.get("upscaling", "bilinear").toLowerCase(java.util.Locale.ROOT);
        card.addView(choice(gfx, "upscaling", "Upscaler",
                new String[]{"bilinear", "bicubic", "fsr", "gsr"},
                new String[]{"Bilinear", "Bicubic", "FSR 1", "GSR"},
                "bilinear", true));
        // Each upscaler has its own sharpness key and default, so switching upscalers keeps each
        // one's setting.
        if (up.equals("fsr"))
            card.addView(slider(gfx, "fsr_sharpness", "FSR sharpness",
                    0, 100, 5, 90, "%", 1f, true));
        else if (up.equals("gsr"))
            card.addView(slider(gfx, "gsr_sharpness", "GSR sharpness",
                    0, 100, 5, 50, "%", 1f, true));
        else
            card.addView(slider(gfx, "sharpening", "Sharpening",
                    0, 100, 5, 75, "%", 1f, true));
        card.addView(choice(gfx, "anti_aliasing", "Anti-aliasing",
                new String[]{"off", "fxaa"}, new String[]{"Off", "FXAA"},
                "fxaa", true));
        if (!up.equals("bilinear"))
            card.addView(small("Where the picture is enlarged, "
                    + (up.equals("bicubic") ? "Bicubic"
                    : up.equals("fsr") ? "FSR" : "GSR")
                    + " is used instead of FXAA."));
        card.addView(choice(gfx, "anisotropic_filtering",
                "Anisotropic filtering", new String[]{"game", "2", "4", "8", "16"},
                new String[]{"Game", "2x", "4x", "8x", "16x"}, "game", false));
        card.addView(toggle(gfx, "steady_speed", "Steady game speed",
                "on", "off", "off", true));
        card.addView(small("Keeps the game at normal speed when fps is below 60. "
                + "Turn it on if you limit fps below 60."));
        card.addView(slider(gfx, "fps_cap", "FPS limit", 20, 60, 5, 60, "", 1f, true,
                "60 = no limit. Below 60, turn on Steady game speed."));
        // Recreated on every build. fpsWarnUpdate sets its first visibility here, and later
        // toggles and slider releases update it.
        fpsWarn = text("⚠ Turn on Steady game speed: with the FPS limit below 60 "
                + "the game plays in slow motion without it.", 12, 0xFFF5A524, true);
        fpsWarn.setPadding(dp(4), dp(2), dp(4), dp(6));
        card.addView(fpsWarn);
        fpsWarnUpdate();
        content.addView(card);

        // ── Performance overlay ──────────────────────────────────────────
        card = card();
        card.addView(header("Performance overlay"));
        card.addView(toggle(gfx, "fps_counter", "FPS", "on", "off", "on", true));
        card.addView(toggle(gfx, "fps_average", "Average FPS", "on", "off", "off", true));
        card.addView(toggle(gfx, "fps_low", "1% low", "on", "off", "off", true));
        card.addView(toggle(gfx, "frame_time", "Frame time", "on", "off", "off", true));
        card.addView(slider(gfx, "fps_size", "Overlay size", 50, 200, 10, 100, "%", 1f, true));
        card.addView(small("Average and 1% low are of the last 10 seconds or so."));
        content.addView(card);

        // ── Touch controls ───────────────────────────────────────────────
        card = card();
        card.addView(header("Touch controls"));
        card.addView(choice(ctl, "touch", "Show", new String[]{"auto", "on", "off"},
                new String[]{"Auto", "Always", "Off"}, "auto", false));
        card.addView(slider(ctl, "touch_opacity", "Opacity", 10, 100, 5, 45, "%", .01f, false));
        card.addView(slider(ctl, "touch_scale", "Size", 60, 160, 5, 100, "%", .01f, false));
        card.addView(slider(ctl, "camera_speed", "Camera speed", 20, 400, 10, 100, "%", .01f, false));
        content.addView(card);

        content.addView(small("Everything else is in the app's Graphics "
                + "and Controls tabs."));
        // This is what shows or hides the banner after the rebuild that follows a console-mode,
        // resolution or anisotropic choice.
        noteRestart();
    }

    /** Show/hide the restart banner when a restart-needing option changes. */
    private void noteRestart() {
        if (restartNote != null)
            restartNote.setVisibility(restartNeeded() ? View.VISIBLE : View.GONE);
    }

    /** Free-form resolution scale slider shown below the quality buttons,
     *  25% to 200% in 5% steps, written to "resolution_scale". */
    private View resSlider(int nw, int nh, int valPct) {
        // steps = (200 - 25) / 5 = 35 ticks. A 120% value sits at progress (120 - 25) / 5 = 19.
        final int minPct = 25, stepPct = 5;
        final int steps = (200 - minPct) / stepPct;
        int pct = Math.max(minPct, Math.min(200, valPct));
        LinearLayout col = new LinearLayout(ui);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, dp(10), 0, dp(4));
        final TextView head = text("Custom scale: " + pct + "%", 15, 0xFFECEFF4, false);
        col.addView(head);
        SeekBar seek = new SeekBar(ui);
        seek.setMax(steps);
        seek.setProgress((pct - minPct) / stepPct);
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF3B82F6));
        seek.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFF3B82F6));
        final TextView help = text("Now " + LauncherActivity.size(nw, nh, pct / 100f)
                + ". Your own scale of the game's " + nw + "x" + nh + ".",
                12, 0xFF9AA3B2, false);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While dragging, only the two labels change. The setting is written once, when the
            // thumb is released.
            @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
                int s = minPct + p * stepPct;
                head.setText("Custom scale: " + s + "%");
                help.setText("Now " + LauncherActivity.size(nw, nh, s / 100f)
                        + ". Your own scale of the game's " + nw + "x" + nh + ".");
            }
            @Override public void onStartTrackingTouch(SeekBar b) { }
            @Override public void onStopTrackingTouch(SeekBar b) {
                int s = minPct + b.getProgress() * stepPct;
                // Stored as a two-decimal factor, so 120% becomes "1.20". There is no applyPicture
                // call here, since resolution_scale is a restart key. The resolution buttons above
                // keep their highlight until the next build.
                gfx.set("resolution_scale", String.format(java.util.Locale.ROOT, "%.2f", s / 100f));
                noteRestart();
            }
        });
        col.addView(seek);
        col.addView(help);
        return col;
    }

    private View choice(LauncherActivity.Ini f, String key, String label,
                        String[] values, String[] labels, String def, boolean hot) {
        return choice(f, key, label, values, labels, def, hot, null);
    }

    /**
     * Each value becomes a tappable pill, highlighted when it equals the stored value ignoring
     * case.
     */
    private View choice(LauncherActivity.Ini f, String key, String label,
                        String[] values, String[] labels, String def, boolean hot,
                        String note) {
        LinearLayout col = new LinearLayout(ui);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, dp(10), 0, dp(4));
        col.addView(text(label, 15, 0xFFECEFF4, false));
        LinearLayout row = new LinearLayout(ui);
        row.setPadding(0, dp(6), 0, 0);
        String cur = f.get(key, def);
        for (int i = 0; i < values.length; i++) {
            final String v = values[i];
            boolean on = v.equalsIgnoreCase(cur);
            TextView b = text(labels[i], 13, on ? 0xFFFFFFFF : 0xFF9AA3B2, true);
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(10), dp(8), dp(10), dp(8));
            b.setBackground(round(on ? 0xFF3B82F6 : 0xFF242A35, 10));
            b.setOnClickListener(x -> {
                // Tapping the already selected value writes nothing, reloads nothing and skips the
                // rebuild.
                if (v.equalsIgnoreCase(f.get(key, def)))
                    return;
                f.set(key, v);
                // The game reloads before build() runs, and the rebuild also refreshes the restart
                // banner through noteRestart.
                if (hot)
                    applyPicture();
                build();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            p.setMargins(i == 0 ? 0 : dp(4), 0, 0, 0);
            row.addView(b, p);
        }
        col.addView(row);
        if (note != null)
            col.addView(text(note, 12, 0xFF9AA3B2, false));
        return col;
    }

    private View slider(LauncherActivity.Ini f, String key, String label,
                        int lo, int hi, int stepN, int def, String unit,
                        float div, boolean hot) {
        return slider(f, key, label, lo, hi, stepN, def, unit, div, hot, null);
    }

    private View slider(LauncherActivity.Ini f, String key, String label,
                        int lo, int hi, int stepN, int def, String unit,
                        float div, boolean hot, String note) {
        LinearLayout col = new LinearLayout(ui);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, dp(10), 0, dp(4));
        // The ini holds tick × div. With div .01, an opacity of 45 is stored as "0.45" and read
        // back as 0.45 / .01 = 45. The scaled default serves both as the missing-key value and as
        // the parse fallback.
        float fv = def * div;
        int val = Math.round(LauncherActivity.parse(
                f.get(key, String.valueOf(fv)), fv) / div);
        val = Math.max(lo, Math.min(hi, val));
        TextView head = text(label + ": " + val + unit, 15, 0xFFECEFF4, false);
        col.addView(head);
        SeekBar seek = new SeekBar(ui);
        seek.setMax((hi - lo) / stepN);
        // Integer division floors a stored value that falls between steps. An opacity of 47 puts
        // the thumb at 45 while the label still reads 47 until the slider is moved.
        seek.setProgress((val - lo) / stepN);
        seek.setProgressTintList(android.content.res.ColorStateList
                .valueOf(0xFF3B82F6));
        seek.setThumbTintList(android.content.res.ColorStateList
                .valueOf(0xFF3B82F6));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
                head.setText(label + ": " + (lo + p * stepN) + unit);
            }
            @Override public void onStartTrackingTouch(SeekBar b) { }
            @Override public void onStopTrackingTouch(SeekBar b) {
                int nv = lo + b.getProgress() * stepN;
                // Always written with two decimals, so an FPS limit of 60 is stored as "60.00".
                // fpsWarnUpdate parses it as a float.
                f.set(key, String.format(java.util.Locale.ROOT,
                        "%.2f", nv * div));
                fpsWarnUpdate();
                if (hot)
                    applyPicture();
            }
        });
        col.addView(seek);
        if (note != null)
            col.addView(text(note, 12, 0xFF9AA3B2, false));
        return col;
    }

    /** Show the "enable steady game speed" nag only while it is going to
     *  matter: the FPS cap is below 60 and steady speed is off. */
    private void fpsWarnUpdate() {
        if (fpsWarn == null)
            return;
        float cap = LauncherActivity.parse(gfx.get("fps_cap", "60"), 60f);
        boolean steady = "on".equalsIgnoreCase(gfx.get("steady_speed", "off"));
        // The 59.5 threshold treats "60" and "60.00" as no limit. A cap of zero or below never
        // shows the warning.
        fpsWarn.setVisibility(cap > 0 && cap < 59.5f && !steady
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Pending re-hold from the latest hot change. The dismiss listener also cancels it.
     */
    private Runnable rehold;

    private void applyPicture() {
        // If the reload method is not linked, the game stays held and nothing is previewed.
        try { a.nativeReloadOptions(); }
        catch (UnsatisfiedLinkError e) { return; }
        a.nativeHold(false);  // let the game run so the change shows
        // Replacing any pending rehold means quick successive changes keep the game running until
        // PREVIEW_MS after the last change.
        if (rehold != null)
            a.ui.removeCallbacks(rehold);
        // Keep the menu open: just play the next couple of frames at the new
        // size, then pause again behind it.
        rehold = () -> {
            rehold = null;
            // The re-hold is skipped if the menu has closed or a leave has started, so it cannot
            // freeze a resumed or exiting game.
            if (dialog != null && !leaving)
                a.nativeHold(true);
        };
        a.ui.postDelayed(rehold, PREVIEW_MS);
    }

    private TextView header(String t) {
        TextView h = text(t.toUpperCase(java.util.Locale.ROOT), 12,
                0xFF3B82F6, true);
        h.setLetterSpacing(0.08f);
        h.setPadding(0, 0, 0, dp(4));
        return h;
    }

    private TextView small(String t) {
        TextView s = text(t, 12, 0xFF9AA3B2, false);
        s.setPadding(dp(4), dp(4), dp(4), dp(4));
        return s;
    }

    /** On/off toggle. The setting is written back immediately; hot toggles
     *  reload the picture behind the menu. */
    private View toggle(LauncherActivity.Ini f, String key, String label,
                        String on, String off, String def, boolean hot) {
        LinearLayout row = new LinearLayout(ui);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(8), 0, dp(4));
        Switch sw = new Switch(ui);
        sw.setText(label);
        sw.setTextColor(0xFFECEFF4);
        sw.setTextSize(15);
        sw.setChecked(on.equalsIgnoreCase(f.get(key, def)));
        LauncherActivity.styleSwitch(sw,
                ui.getResources().getDisplayMetrics().density);
        sw.setOnCheckedChangeListener((b, checked) -> {
            f.set(key, checked ? on : off);
            // Called for every toggle because the steady_speed toggle decides whether the FPS
            // warning shows.
            fpsWarnUpdate();
            if (hot)
                applyPicture();
        });
        row.addView(sw);
        return row;
    }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(ui);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(18), dp(16), dp(18), dp(16));
        // Margins go into layout params set on the card itself, so content.addView(card) without
        // params keeps them.
        c.setBackground(round(0xFF1B2029, 16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6), 0, dp(10));
        c.setLayoutParams(lp);
        return c;
    }

    private TextView text(String t, int sp, int color, boolean bold) {
        TextView v = new TextView(ui);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(color);
        if (bold)
            v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    private Button button(String t, int color) {
        Button b = new Button(ui);
        b.setText(t);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(15);
        b.setBackground(round(color, 14));
        return b;
    }

    /**
     * Rounded fill used for pills, buttons, cards and the banner. The radius is given in dp.
     */
    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: dp(22) at density 2.75 is 60.5, which becomes 61.
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

}
