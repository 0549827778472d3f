package com.privalio.android.hoshi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// Starts the wallpaper with Robolectric as its host: the service, its engine and a surface backed
// by a bitmap; shows it, lets frames draw, taps, double taps and writes what the surface showed
// to target/hoshi-*.png. Run: mvn -q test -Dtest=WallpaperStart
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperStart {
    /**
     * Writes into target/, which must exist; Maven makes it.
     */
    @Test
    public void start() throws Exception {
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        StarWallpaperEngine engine = start(false, new BitmapHolder(new Canvas(screen), 480, 800));
        idle(1000);
        save(screen, "target/hoshi-start.png");
        touch(engine, MotionEvent.ACTION_DOWN, 240, 400, 0);
        touch(engine, MotionEvent.ACTION_UP, 240, 400, 50);
        idle(1000);
        save(screen, "target/hoshi-tap.png");
        // Two taps with 100 ms from the first up to the second down, inside the double-tap
        // timeout.
        touch(engine, MotionEvent.ACTION_DOWN, 240, 400, 0);
        touch(engine, MotionEvent.ACTION_UP, 240, 400, 50);
        touch(engine, MotionEvent.ACTION_DOWN, 240, 400, 150);
        touch(engine, MotionEvent.ACTION_UP, 240, 400, 200);
        idle(1000);
        save(screen, "target/hoshi-double-tap.png");
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    // What Android does: attach an engine to the service (preview or not), create it, give it its surface and show it.
    static StarWallpaperEngine start(boolean preview, BitmapHolder holder) throws Exception {
        // setupService creates the service and runs its onCreate.
        HoshiWallpaperService service = Robolectric.setupService(HoshiWallpaperService.class);
        StarWallpaperEngine engine = (StarWallpaperEngine) service.onCreateEngine();
        // The wrapper is made without its constructor, which would need a live host connection.
        // Only mIsPreview is set, and the engine's isPreview() reads it from this object.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object connection = ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(connection, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", connection);
        // Same order as the host: create, size the surface, then show.
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, holder.width, holder.height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    static void idle(long millis) {
        // Advances the paused clock and runs all tasks due in that time, frames included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // A touch event at the given time after now; the gesture detector reads the times.
    static void touch(StarWallpaperEngine engine, int action, float x, float y, long after) {
        // The clock stands still between idles, so calls made here share one now and the offsets
        // order the events.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now + after, action, x, y, 0);
        engine.onTouchEvent(event);
        // The event is recycled after the call, so the engine must not keep it.
        event.recycle();
    }

    private static void save(Bitmap screen, String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // A surface that draws on a canvas of its own and counts the frames posted to it.
    static final class BitmapHolder implements SurfaceHolder {
        final Canvas canvas;
        final int width;
        final int height;
        int frames;

        BitmapHolder(Canvas canvas, int width, int height) {
            this.canvas = canvas;
            this.width = width;
            this.height = height;
        }

        /**
         * The same canvas is returned every frame and the dirty rect is ignored, so each frame
         * draws over the last one.
         */
        @Override public Canvas lockCanvas() { return canvas; }
        @Override public Canvas lockCanvas(Rect dirty) { return canvas; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
        /**
         * There is no real Surface; code asking for one gets null.
         */
        @Override public Surface getSurface() { return null; }
        /**
         * Callbacks are dropped; surface events come only from the calls in start().
         */
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
