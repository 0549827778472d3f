/*
 * Runnable that calls the engine's drawFrame, so a frame can be scheduled on a Handler.
 */
package com.privalio.android.hoshi;

final class RedrawRunnable implements Runnable {
    final StarWallpaperEngine engine;
    
    RedrawRunnable(StarWallpaperEngine engine) {
        this.engine = engine;
    }
    
    @Override
    public final void run() {
        engine.drawFrame();
    }
}
