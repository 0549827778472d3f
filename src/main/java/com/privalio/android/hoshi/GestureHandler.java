/*
 * Turns touch gestures on the wallpaper into calls on the owning engine's star renderer and its
 * pendingFrames counter. Taps record a touch point and set pendingFrames, scrolling is passed to
 * the renderer together with the preview flag, and a long press in preview mode moves the center
 * and writes it to preferences. Each gesture method returns false, so none of these events is
 * marked as consumed.
 */
package com.privalio.android.hoshi;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    final StarWallpaperEngine engine;
    
    GestureHandler(StarWallpaperEngine engine) {
        this.engine = engine;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        // A double tap sets pendingFrames to 2, where a single tap sets it to 1.
        engine.pendingFrames = 2;
        engine.starRenderer.setTouchPoint(event.getRawX(),event.getRawY());
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        super.onLongPress(event);
        if (engine.preview) {
            //preview mode save
            engine.starRenderer.setCenter(event.getRawX(), event.getRawY(), true);
            // Writes the new radiant point and the renderer's current view angle and tilt in one
            // batch, so all four values land in a single commit.
            engine.prefsEditor.putFloat(engine.service.getString(R.string.key_radiantpoint_x), engine.starRenderer.getCenterX());
            engine.prefsEditor.putFloat(engine.service.getString(R.string.key_radiantpoint_y), engine.starRenderer.getCenterY());
            engine.prefsEditor.putFloat(engine.service.getString(R.string.key_centerofscreen_x), engine.starRenderer.getViewAngle());
            engine.prefsEditor.putFloat(engine.service.getString(R.string.key_centerofscreen_y), engine.starRenderer.getViewTilt());
            // commit writes synchronously, so the toast below shows only after the values are
            // stored.
            engine.prefsEditor.commit();
            
            engine.toast.setText(R.string.saveinfo);
            engine.toast.show();
        }
        
    }

    @Override
    public final boolean onScroll(MotionEvent event, MotionEvent moveEvent, float distanceX, float distanceY) {
        engine.starRenderer.scroll(distanceX,distanceY, engine.preview);
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        // Outside preview a tap moves the center without saving it; only a long press in preview
        // persists the center.
        if (!engine.preview) {
            engine.starRenderer.setCenter(event.getRawX(), event.getRawY(), false);
        }
        
        engine.pendingFrames = 1;
        engine.starRenderer.setTouchPoint(event.getRawX(), event.getRawY());
        return false;
    }
}
