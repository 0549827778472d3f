/*
 * Runs the wallpaper engine through the WallpaperStart helpers on a surface that draws onto the
 * recording canvas and counts posted frames, then moves the main looper's clock forward to let
 * frames and gestures play out. Each test changes shared preferences before or after starting an
 * engine and reads the result from the engine's starRenderer, the frame count or the drawn texts.
 * Touch events carry time offsets from now, so taps, drags and long presses differ by those
 * offsets and by how long the looper is idled between events.
 */
package com.privalio.android.hoshi;

import static com.privalio.android.hoshi.WallpaperStart.idle;
import static com.privalio.android.hoshi.WallpaperStart.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private final SkyFixture.Recorder canvas = new SkyFixture.Recorder();
    /**
     * The holder hands out the recorder, so both the frame count and the drawn content can be
     * checked.
     */
    private final WallpaperStart.BitmapHolder holder = new WallpaperStart.BitmapHolder(canvas, SkyFixture.WIDTH, SkyFixture.HEIGHT);

    private StarWallpaperEngine start(boolean preview) throws Exception {
        return WallpaperStart.start(preview, holder);
    }

    private void set(int key, String value) {
        // commit returns only after writing, so the engine and the next line both see the new
        // value.
        preferences.edit().putString(context.getString(key), value).commit();
    }

    private static void drag(StarWallpaperEngine engine) {
        // A drag 100 px right and 20 px down over 50 ms.
        touch(engine, MotionEvent.ACTION_DOWN, 100, 300, 0);
        touch(engine, MotionEvent.ACTION_MOVE, 200, 320, 50);
        touch(engine, MotionEvent.ACTION_UP, 200, 320, 60);
    }

    private static void tap(StarWallpaperEngine engine, float x, float y) {
        touch(engine, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(engine, MotionEvent.ACTION_UP, x, y, 50);
        // A second of idling lets any work delayed after the tap run before the renderer is read.
        idle(1000);
    }

    @Test
    public void framesDrawWhileVisibleAndStopWhenHiddenOrDestroyed() throws Exception {
        StarWallpaperEngine engine = start(false);
        idle(1000);
        int frames = holder.frames;
        // One second of idling must post more than five frames.
        assertTrue(frames > 5);
        engine.onVisibilityChanged(false);
        idle(1000);
        // While hidden, the frame count does not change.
        assertEquals(frames, holder.frames);
        engine.onVisibilityChanged(true);
        idle(1000);
        assertTrue(holder.frames > frames + 5);
        engine.onDestroy();
        frames = holder.frames;
        idle(1000);
        // After onDestroy, idling posts no further frames.
        assertEquals(frames, holder.frames);
    }

    @Test
    public void theRefusedLicenceShowsItsNineLinesInsteadOfTheSky() throws Exception {
        start(false);
        idle(100);
        // The first 100 ms pass before clearing, so only texts from later frames are compared.
        canvas.clear();
        idle(100);
        List<String> lines = new ArrayList<>();
        int[] ids = {R.string.error_license1, R.string.error_license2, R.string.error_license3, R.string.error_license4,
                R.string.error_license5, R.string.error_license6, R.string.error_license7, R.string.error_license8,
                R.string.error_license9};
        for (int id : ids) {
            lines.add(context.getString(id));
        }
        assertTrue(canvas.texts.size() >= 9);
        // The first nine texts are the nine licence lines in order, and no visible line is drawn.
        assertEquals(lines, canvas.texts.subList(0, 9));
        assertEquals(0, canvas.lines);
    }

    @Test
    public void aDragTurnsTheViewInScrollMode2OrInPreview() throws Exception {
        float[] turned = new float[3];
        String[] modes = {"2", "1", "1"};
        for (int run = 0; run < 3; run++) {
            set(R.string.key_touch_scroll, modes[run]);
            // Runs: mode "2" live, mode "1" live, mode "1" in preview; only the second must leave
            // the view unturned.
            StarWallpaperEngine engine = start(run == 2);
            float angle = engine.starRenderer.getViewAngle();
            drag(engine);
            turned[run] = engine.starRenderer.getViewAngle() - angle;
            // Each engine is destroyed before the next one starts.
            engine.onDestroy();
        }
        assertNotEquals(0.0F, turned[0], 0.01F);
        assertEquals(0.0F, turned[1], 0.0F);
        assertNotEquals(0.0F, turned[2], 0.01F);
    }

    @Test
    public void aLongPressInPreviewSavesTheViewAndANewEngineStartsFromIt() throws Exception {
        // a narrower field of view leaves room to tilt
        preferences.edit().putInt(context.getString(R.string.key_other_bairitsu), 4).commit();
        // The long press only saves when the engine is started as a preview.
        StarWallpaperEngine engine = start(true);
        drag(engine);
        float angle = engine.starRenderer.getViewAngle();
        float tilt = engine.starRenderer.getViewTilt();
        // The drag must have tilted the view, not just turned it.
        assertNotEquals(0.0F, tilt, 0.01F);
        // The press is held for 1000 ms with the looper idled in between, which counts as a long
        // press.
        touch(engine, MotionEvent.ACTION_DOWN, 120, 240, 0);
        idle(1000);
        touch(engine, MotionEvent.ACTION_UP, 120, 240, 1000);
        assertEquals(context.getString(R.string.saveinfo), ShadowToast.getTextOfLatestToast());
        // The press point becomes the radiant point and the current angle and tilt the screen
        // centre.
        assertEquals(120.0F, preferences.getFloat(context.getString(R.string.key_radiantpoint_x), 0), 0.0F);
        assertEquals(240.0F, preferences.getFloat(context.getString(R.string.key_radiantpoint_y), 0), 0.0F);
        assertEquals(angle, preferences.getFloat(context.getString(R.string.key_centerofscreen_x), 0), 0.0F);
        assertEquals(tilt, preferences.getFloat(context.getString(R.string.key_centerofscreen_y), 0), 0.0F);
        engine.onDestroy();

        StarWallpaperEngine next = start(false);
        // A new live engine starts from the saved radiant point and view.
        assertEquals(120.0F, next.starRenderer.getCenterX(), 0.0F);
        assertEquals(240.0F, next.starRenderer.getCenterY(), 0.0F);
        assertEquals(angle, next.starRenderer.getViewAngle(), 0.0F);
        assertEquals(tilt, next.starRenderer.getViewTilt(), 0.0F);
    }

    @Test
    public void aChangedSettingReachesTheRendererAtOnce() throws Exception {
        preferences.edit().putFloat(context.getString(R.string.key_centerofscreen_x), 100.0F).commit();
        StarWallpaperEngine engine = start(false);
        // The saved centre of screen x becomes the starting view angle.
        assertEquals(100.0F, engine.starRenderer.getViewAngle(), 0.0F);
        set(R.string.key_other_hemisphere, "s");
        // Worked: switching to the south gives 360 - 100 = 260.
        assertEquals(260.0F, engine.starRenderer.getViewAngle(), 0.0F);
        // other settings leave the view alone
        set(R.string.key_star_style, "3");
        // Changing the star style leaves the angle at 260.
        assertEquals(260.0F, engine.starRenderer.getViewAngle(), 0.0F);
        set(R.string.key_other_hemisphere, "n");
        // Switching back to the north restores 100.
        assertEquals(100.0F, engine.starRenderer.getViewAngle(), 0.0F);
    }

    @Test
    public void aTapMovesTheRadiantPointOnlyInTouchMode2AndNeverInPreview() throws Exception {
        // 480 / 2 is the integer 240, which the preview and mode "1" runs must keep.
        float middle = SkyFixture.WIDTH / 2;
        StarWallpaperEngine engine = start(false);
        tap(engine, 100, 200);
        // In a live engine with the default settings, the tap moves the radiant point to x 100.
        assertEquals(100.0F, engine.starRenderer.getCenterX(), 0.0F);
        engine = start(true);
        tap(engine, 100, 200);
        // In preview the tap leaves it at the middle.
        assertEquals(middle, engine.starRenderer.getCenterX(), 0.0F);
        set(R.string.key_touch_radiantpoint, "1");
        // With touch mode "1", a live tap leaves it at the middle as well.
        engine = start(false);
        tap(engine, 100, 200);
        assertEquals(middle, engine.starRenderer.getCenterX(), 0.0F);
    }
}
