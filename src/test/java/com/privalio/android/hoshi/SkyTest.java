/*
 * Renders the star field onto the recording canvas and looks for bright pixels where a catalogue
 * star must fall, given the view angle and a scale of 720 / 90 = 8 px per degree. The ra helper
 * adds a fixed amount per year since a base year, and the view angle is set from it. Further
 * checks cover constellation lines and names in two locales and the single message drawn when data
 * is skipped.
 */
package com.privalio.android.hoshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyTest {
    // eta Leonis in conversion_4: RA 151.833, Dec +16.763, magnitude 3.48 (drawn as points)
    private static final float STAR_RA = 151.833F;
    /**
     * The star's declination sets its height above or below the screen centre.
     */
    private static final float STAR_DEC = 16.763F;
    // the renderer's field of view is 90 degrees over the height of a portrait screen
    private static final float PIXELS_PER_DEGREE = SkyFixture.HEIGHT / 90.0F;

    private static float ra(float ra) {
        // Adds a fixed rate times the number of years from the base year to the current one.
        return ra + 0.013953488F * (Calendar.getInstance().get(Calendar.YEAR) - 2000);
    }

    /**
     * Scans a square of side 2 * radius + 1 around the rounded point for a pixel whose RGB sum
     * exceeds 150; Bitmap.getPixel throws outside the bitmap, so points must stay radius pixels
     * inside the edges.
     */
    private static boolean lit(SkyFixture.Recorder canvas, float x, float y, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                int pixel = canvas.bitmap.getPixel(Math.round(x) + dx, Math.round(y) + dy);
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 150) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void starsLieWhereTheCatalogueSaysAndTheSouthMirrorsThem() {
        StarSkyView sky = SkyFixture.sky(false);
        // the north looks south: east is on the left, and the angle counts from the other side
        sky.setViewAngle(360.0F - ra(STAR_RA));
        sky.setFieldOfView(true, 10, 0.0F);
        SkyFixture.Recorder canvas = new SkyFixture.Recorder();
        // A normal draw returns false; the load error test expects true.
        assertFalse(sky.draw(canvas, 0, false, false));
        float centerX = SkyFixture.WIDTH / 2.0F;
        // Worked: 360 - 16.763 * 8 is about 225.9 px.
        float northY = SkyFixture.HEIGHT / 2.0F - STAR_DEC * PIXELS_PER_DEGREE;
        assertTrue(lit(canvas, centerX, northY, 2));
        // no star lies within two degrees of the point five degrees east of it
        assertFalse(lit(canvas, centerX - 5 * PIXELS_PER_DEGREE, northY, (int) (1.5F * PIXELS_PER_DEGREE)));
        // Data loaded, so the load error message is absent.
        assertFalse(canvas.texts.contains(RuntimeEnvironment.getApplication().getString(R.string.error_load)));

        // In the south the star moves to 360 + 134.1, about 494.1 px, it is gone from the north
        // height, and the empty check moves to the right side.
        sky.setHemisphere(true, "s");
        canvas = new SkyFixture.Recorder();
        sky.draw(canvas, 0, false, false);
        float southY = SkyFixture.HEIGHT / 2.0F + STAR_DEC * PIXELS_PER_DEGREE;
        assertTrue(lit(canvas, centerX, southY, 2));
        assertFalse(lit(canvas, centerX, northY, 2));
        assertFalse(lit(canvas, centerX + 5 * PIXELS_PER_DEGREE, southY, (int) (1.5F * PIXELS_PER_DEGREE)));
    }

    @Test
    public void constellationLinesAndNamesInEnglishOrJapanese() {
        StarSkyView sky = SkyFixture.sky(false);
        // With lines and names on, more than ten visible lines and the name "Leo" are drawn.
        sky.setConstellationLines(10, true);
        sky.setViewAngle(360.0F - ra(STAR_RA));
        sky.setFieldOfView(true, 10, 0.0F);
        SkyFixture.Recorder canvas = new SkyFixture.Recorder();
        sky.draw(canvas, 0, false, false);
        assertTrue(canvas.lines > 10);
        assertTrue(canvas.texts.contains("Leo"));

        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPANESE);
            // The test calls resume after changing the default locale and before drawing again;
            // the old locale is restored in finally so other tests keep it.
            sky.resume();
            canvas.clear();
            sky.draw(canvas, 0, false, false);
            assertTrue(canvas.texts.contains("しし座"));
            assertFalse(canvas.texts.contains("Leo"));
        } finally {
            Locale.setDefault(locale);
        }

        // Turning lines off removes both the lines and the names.
        sky.setConstellationLines(0, false);
        canvas.clear();
        sky.draw(canvas, 0, false, false);
        assertEquals(0, canvas.lines);
        assertFalse(canvas.texts.contains("Leo"));
    }

    @Test
    public void aRendererWithoutItsDataShowsTheLoadError() {
        StarSkyView sky = SkyFixture.sky(true);
        SkyFixture.Recorder canvas = new SkyFixture.Recorder();
        // With skipLoad the draw returns true, draws exactly one text, the load error, and leaves
        // no bright pixel within 100 px of the centre.
        assertTrue(sky.draw(canvas, 0, false, false));
        assertEquals(1, canvas.texts.size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_load), canvas.texts.get(0));
        assertFalse(lit(canvas, SkyFixture.WIDTH / 2.0F, SkyFixture.HEIGHT / 2.0F, 100));
    }
}
