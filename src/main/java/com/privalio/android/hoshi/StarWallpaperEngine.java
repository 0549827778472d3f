/*
 * Runs a live wallpaper that draws a star sky through a StarSkyView renderer and keeps the
 * renderer in step with the user's settings. onCreate builds the renderer and pushes every stored
 * setting to it. It then registers for preference changes, so later edits reach applySettings one
 * key at a time. Drawing is a self-rescheduling loop: drawFrame renders one frame, then posts
 * RedrawRunnable on the service's handler after the delay the renderer asks for. Visibility
 * changes and onDestroy start or stop that loop, touches go to a GestureDetector, and a licence
 * check starts at creation.
 */
package com.privalio.android.hoshi;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.android.vending.licensing.LicenseChecker;

/**
 * Engine is a non-static inner class of WallpaperService, so it needs the enclosing service
 * instance, which the constructor supplies.
 */
final class StarWallpaperEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
    final HoshiWallpaperService service;
    StarSkyView starRenderer;
    SharedPreferences.Editor prefsEditor;
    Toast toast;
    /**
     * Copied once from isPreview() at creation and passed to every draw call.
     */
    boolean preview;
    /**
     * Passed to the renderer with each drawn frame and set back to zero once that frame is drawn;
     * within this class it is only ever cleared.
     */
    int pendingFrames;
    LicenseChecker licenseChecker;
    private SharedPreferences preferences;
    private GestureDetector gestureDetector;
    private SurfaceHolder surfaceHolder;
    /**
     * A single instance, so that removeCallbacks can find and cancel any redraw already queued.
     */
    private final RedrawRunnable redraw;
    /**
     * Gates rescheduling in drawFrame: while false, a frame may still be drawn but no next one is
     * queued.
     */
    private boolean visible;
    /**
     * Mirrors the key_check_preference setting, default false, and is handed to every draw call.
     */
    private boolean adjusting;

    StarWallpaperEngine(HoshiWallpaperService service) {
        // The enclosing service must be named explicitly because Engine is an inner class of
        // WallpaperService.
        service.super();
        this.service = service;
        redraw = new RedrawRunnable(this);
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        this.surfaceHolder = surfaceHolder;
        preview = isPreview();
        setTouchEventsEnabled(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(service);
        prefsEditor = preferences.edit();
        toast = Toast.makeText(service, "", Toast.LENGTH_SHORT);
        gestureDetector = new GestureDetector(service, new GestureHandler(this));
        starRenderer = new StarSkyView(service.getResources(), false);
        // the size is not known yet: nothing is laid out or scaled
        applySettings(null, false);
        // Read after the full settings load, with a default of 180 when nothing is stored.
        starRenderer.setViewAngle(preferences.getFloat(service.getString(R.string.key_centerofscreen_x), 180.0F));
        // Registered only after the initial load, so that first load goes through applySettings
        // with now false and never as a change.
        preferences.registerOnSharedPreferenceChangeListener(this);
        licenseChecker = new LicenseChecker(service);
        // The outcome comes back through LicenseListener; onLicenseFailed is the path that forces
        // a redraw.
        licenseChecker.check(new LicenseListener(this));
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.onSurfaceChanged(surfaceHolder, format, width, height);
        this.surfaceHolder = surfaceHolder;
        // Sets the size before the centre, since this is the first point at which the surface
        // dimensions are known; -1 is the default for each coordinate when no radiant point is
        // stored.
        starRenderer.setSize(width, height);
        starRenderer.setCenter(preferences.getFloat(service.getString(R.string.key_radiantpoint_x), -1.0F),
                preferences.getFloat(service.getString(R.string.key_radiantpoint_y), -1.0F), true);
        // Draws at once so the new size shows without waiting for the next scheduled frame.
        drawFrame();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        this.visible = visible;
        starRenderer.setActive(visible);
        if (visible) {
            // The renderer is resumed and its CPU-load measure reset before the first frame, and
            // that drawFrame call restarts the loop.
            starRenderer.resume();
            starRenderer.resetCpuLoad();
            drawFrame();
        } else {
            // Cancels the queued frame; without this, one frame already posted would still run
            // after the wallpaper is hidden.
            service.handler.removeCallbacks(redraw);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before anything else, so a drawFrame that still runs cannot queue another frame.
        visible = false;
        service.handler.removeCallbacks(redraw);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        starRenderer.release();
        licenseChecker.a();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        applySettings(key, true);
    }

    // Draws one frame on the surface and, while visible, asks for the next one.
    void drawFrame() {
        Canvas canvas = surfaceHolder.lockCanvas();
        // lockCanvas can return null when the surface is not ready; the frame is then skipped, but
        // scheduling below still happens.
        if (canvas != null) {
            starRenderer.draw(canvas, pendingFrames, adjusting, preview);
            pendingFrames = 0;
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
        // Removing before posting keeps at most one redraw queued, for instance when
        // onSurfaceChanged draws while a timed frame is pending.
        service.handler.removeCallbacks(redraw);
        if (visible) {
            service.handler.postDelayed(redraw, starRenderer.nextFrameDelay());
        }
    }

    // The licence was refused: draw at once so its message shows.
    void onLicenseFailed() {
        // Posted instead of drawn directly, so the frame runs through the same redraw path as the
        // others.
        service.handler.post(redraw);
    }

    // Hands the settings to the renderer: all of them (key null) or the row of the changed key.
    private void applySettings(String key, boolean now) {
        // Keys feeding the same renderer call form one row. A change to any of them re-reads the
        // whole row: changing key_star_seizamei also re-sends the seizasen slider. The now flag is
        // false at start-up and true on later edits, and it is passed only to the setters that
        // take it.
        if (changed(key, R.string.key_check_preference)) {
            adjusting = check(R.string.key_check_preference, false);
        }
        if (changed(key, R.string.key_star_meiansa)) {
            starRenderer.setStarBrightness(slider(R.string.key_star_meiansa, 3));
        }
        if (changed(key, R.string.key_star_seizasen, R.string.key_star_seizamei)) {
            starRenderer.setConstellationLines(slider(R.string.key_star_seizasen, 5), check(R.string.key_star_seizamei, true));
        }
        if (changed(key, R.string.key_star_set)) {
            starRenderer.loadStarBitmaps(list(R.string.key_star_set, "0"));
        }
        if (changed(key, R.string.key_star_style, R.string.key_expert_cpuload, R.string.key_expert_overload)) {
            // The overload value is the stored progress plus a resource minimum. Progress 15 with
            // a minimum of 5 would give 20.
            starRenderer.setDisplayOptions(list(R.string.key_star_style, "2"), check(R.string.key_expert_cpuload, false),
                    slider(R.string.key_expert_overload, 15) + minimum(R.integer.ValueTextMinimum_overload));
        }
        if (changed(key, R.string.key_star_depth)) {
            starRenderer.setStarDepth(list(R.string.key_star_depth, "7"));
        }
        // mirrors the current view angle: only at the start and when the hemisphere changes
        if (changed(key, R.string.key_other_hemisphere)) {
            starRenderer.setHemisphere(now, list(R.string.key_other_hemisphere, "n"));
        }
        if (changed(key, R.string.key_other_bairitsu)) {
            // Besides the zoom, the renderer also gets the stored centerofscreen_y, default 0.
            starRenderer.setFieldOfView(now, slider(R.string.key_other_bairitsu, 9) + minimum(R.integer.ValueTextMinimum_bairitsu),
                    preferences.getFloat(service.getString(R.string.key_centerofscreen_y), 0.0F));
        }
        if (changed(key, R.string.key_meteor_kazu)) {
            starRenderer.setMeteorCount(slider(R.string.key_meteor_kazu, 5));
        }
        if (changed(key, R.string.key_meteor_akarusa, R.string.key_meteor_kieruhayasa)) {
            starRenderer.setMeteorTrail(slider(R.string.key_meteor_akarusa, 5),
                    slider(R.string.key_meteor_kieruhayasa, 4) + minimum(R.integer.ValueTextMinimum_meteor_kieruhayasa));
        }
        if (changed(key, R.string.key_meteor_hayasa)) {
            starRenderer.setMeteorSpeed(slider(R.string.key_meteor_hayasa, 4) + minimum(R.integer.ValueTextMinimum_meteor_hayasa));
        }
        if (changed(key, R.string.key_meteor_color)) {
            starRenderer.setMeteorColorMode(list(R.string.key_meteor_color, "1"));
        }
        if (changed(key, R.string.key_meteor_effect, R.string.key_meteor_effect_trigger)) {
            starRenderer.setEffects(check(R.string.key_meteor_effect, true), list(R.string.key_meteor_effect_trigger, "1"));
        }
        if (changed(key, R.string.key_meteor_effect_shape)) {
            starRenderer.setEffectShape(list(R.string.key_meteor_effect_shape, "1"));
        }
        if (changed(key, R.string.key_meteor_timeevent, R.string.key_meteor_timeevent_type,
                R.string.key_meteor_timeevent_format, R.string.key_meteor_timeevent_bairitsu)) {
            // Four keys feed one call, so editing the format alone re-sends the enabled flag, type
            // and scale too.
            starRenderer.setClock(check(R.string.key_meteor_timeevent, true), list(R.string.key_meteor_timeevent_type, "d"),
                    list(R.string.key_meteor_timeevent_format, "24"),
                    slider(R.string.key_meteor_timeevent_bairitsu, 2) + minimum(R.integer.ValueTextMinimum_meteortimeevent_bairitsu));
        }
        if (changed(key, R.string.key_other_motion, R.string.key_other_motion_mode)) {
            starRenderer.setSkyMotion(check(R.string.key_other_motion, false), list(R.string.key_other_motion_mode, "1"));
        }
        if (changed(key, R.string.key_touch_radiantpoint)) {
            starRenderer.setCenterTouchMode(list(R.string.key_touch_radiantpoint, "2"));
        }
        if (changed(key, R.string.key_touch_scroll)) {
            starRenderer.setScrollTouchMode(list(R.string.key_touch_scroll, "2"));
        }
        if (changed(key, R.string.key_expert_fps)) {
            starRenderer.setAdaptiveFps(check(R.string.key_expert_fps, true));
        }
        if (changed(key, R.string.key_other_margin, R.string.key_other_margin_top)) {
            starRenderer.setMargin(now, check(R.string.key_other_margin, false), slider(R.string.key_other_margin_top, 0));
        }
        if (changed(key, R.string.key_background_back_show, R.string.key_background_back)) {
            starRenderer.setBackground(now, check(R.string.key_background_back_show, false),
                    slider(R.string.key_background_back, 0) + minimum(R.integer.ValueTextMinimum_background_back));
        }
        if (changed(key, R.string.key_background_kumo, R.string.key_background_kumo_speed, R.string.key_background_kumo_alpha)) {
            starRenderer.setClouds(now, check(R.string.key_background_kumo, false), slider(R.string.key_background_kumo_speed, 2),
                    slider(R.string.key_background_kumo_alpha, 4) + minimum(R.integer.ValueTextMinimum_background_kumoalpha));
        }
        if (changed(key, R.string.key_background_fore, R.string.key_background_fore_picture, R.string.key_background_fore_alternate)) {
            starRenderer.setForeground(now, check(R.string.key_background_fore, false), list(R.string.key_background_fore_picture, "11"),
                    check(R.string.key_background_fore_alternate, false));
        }
    }

    /**
     * A null key means a full load, so every row matches. Otherwise the key is compared with the
     * resolved string of each id, and a key in no row, such as key_centerofscreen_x, applies
     * nothing.
     */
    private boolean changed(String key, int... keys) {
        if (key == null) {
            return true;
        }
        for (int id : keys) {
            if (key.equals(service.getString(id))) {
                return true;
            }
        }
        return false;
    }

    // A slider stores its progress; the value it stands for adds the slider's minimum.
    private int slider(int key, int defaultValue) {
        return preferences.getInt(service.getString(key), defaultValue);
    }

    /**
     * Read from integer resources, not preferences, so it cannot be changed by the user.
     */
    private int minimum(int id) {
        return service.getResources().getInteger(id);
    }

    /**
     * List preferences store strings, so even numeric choices such as "7" have string defaults.
     */
    private String list(int key, String defaultValue) {
        return preferences.getString(service.getString(key), defaultValue);
    }

    private boolean check(int key, boolean defaultValue) {
        return preferences.getBoolean(service.getString(key), defaultValue);
    }
}
