/*
 * Builds a StarSkyView with a fixed list of settings, sized 480 by 720, active and resumed, so
 * each test starts from the same sky with meteors off. Recorder draws into its own bitmap as usual
 * while noting texts, visible lines and the centres and alphas of small sprites; tests call clear
 * between frames, since the lists grow otherwise.
 */
package com.privalio.android.hoshi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// A renderer set up as the engine sets it up, and a canvas that notes what is drawn on it.
final class SkyFixture {
    static final int WIDTH = 480;
    static final int HEIGHT = 720;

    /**
     * skipLoad goes straight to the constructor; SkyTest passes true to get the load error.
     */
    static StarSkyView sky(boolean skipLoad) {
        StarSkyView sky = new StarSkyView(RuntimeEnvironment.getApplication().getResources(), skipLoad);
        sky.loadStarBitmaps("0");
        sky.setStarBrightness(0);
        sky.setConstellationLines(0, false);
        sky.setDisplayOptions("2", false, 65);
        sky.setStarDepth("7");
        sky.setHemisphere(false, "n");
        sky.setFieldOfView(false, 10, 0.0F);
        // A meteor count of 0 keeps star checks free of heads until a test raises it.
        sky.setMeteorCount(0);
        sky.setMeteorTrail(5, 5);
        sky.setMeteorSpeed(5);
        sky.setMeteorColorMode("1");
        sky.setEffects(true, "1");
        sky.setEffectShape("2");
        sky.setClock(true, "d", "24", 3);
        sky.setSize(WIDTH, HEIGHT);
        sky.setActive(true);
        sky.resume();
        return sky;
    }

    static final class Recorder extends Canvas {
        final Bitmap bitmap;
        final List<String> texts = new ArrayList<>();
        // meteor heads and trail points: x, y (centres) and alpha
        final List<int[]> heads = new ArrayList<>();
        final List<int[]> trails = new ArrayList<>();
        /**
         * Counts only lines drawn with a nonzero alpha, so invisible lines do not count.
         */
        int lines;

        Recorder() {
            this(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        }

        private Recorder(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        void clear() {
            texts.clear();
            heads.clear();
            trails.clear();
            lines = 0;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            if (paint.getAlpha() > 0) {
                lines++;
            }
            super.drawLine(startX, startY, stopX, stopY, paint);
        }

        // star sprites are 8 px wide, meteor heads 4 to 6 and trail points 2
        @Override
        public void drawBitmap(Bitmap sprite, float left, float top, Paint paint) {
            // Centre is left plus half the width, rounded: a 2 px trail sprite at left 99 gives x
            // 100.
            int[] point = {Math.round(left + sprite.getWidth() / 2.0F), Math.round(top + sprite.getHeight() / 2.0F), paint.getAlpha()};
            // Width 2 means a trail point and any width below 8 a head; star sprites of 8 px are
            // not recorded.
            if (sprite.getWidth() == 2) {
                trails.add(point);
            } else if (sprite.getWidth() < 8) {
                heads.add(point);
            }
            // Still draws, so the bitmap holds real pixels for the lit checks in SkyTest.
            super.drawBitmap(sprite, left, top, paint);
        }
    }
}
