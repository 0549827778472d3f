/*
 * Drives the meteor layer of StarSkyView frame by frame onto a recording canvas and checks the
 * heads and trail points it draws. Every frame goes through one helper that clears the shared
 * recorder first, so after any helper returns the recorder holds only the last frame. The tests
 * pass request 0 for a plain frame, 1 right after setting a touch point and 2 to ask for the
 * clock. Each test sets meteor count, trail, effects or clock on the sky before drawing and then
 * counts or measures the recorded heads.
 */
package com.privalio.android.hoshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeteorShowTest {
    private final SkyFixture.Recorder canvas = new SkyFixture.Recorder();

    /**
     * Clearing before drawing keeps heads and trails limited to this one frame; without it counts
     * from earlier frames would pile up.
     */
    private void frame(StarSkyView sky, int request) {
        canvas.clear();
        sky.draw(canvas, request, false, false);
    }

    /**
     * Returns the largest head count seen in any single plain frame; the recorder is left holding
     * the final frame, which later asserts read directly.
     */
    private int mostHeads(StarSkyView sky, int frames) {
        int most = 0;
        for (int frame = 0; frame < frames; frame++) {
            frame(sky, 0);
            most = Math.max(most, canvas.heads.size());
        }
        return most;
    }

    @Test
    public void meteorsFlyOutOfTheRadiantPointWithTrails() {
        StarSkyView sky = SkyFixture.sky(false);
        sky.setCenter(200.0F, 300.0F, true);
        sky.setMeteorCount(1);
        sky.setMeteorTrail(10, 5);
        List<int[]> flight = new ArrayList<>();
        int brightest = 0;
        // Stops once a meteor has been seen and has then left, or after 300 frames so a meteor
        // that never launches or never leaves cannot loop forever.
        for (int frame = 0; frame < 300 && (flight.isEmpty() || !canvas.heads.isEmpty()); frame++) {
            frame(sky, 0);
            // With the count set to 1, no frame may show two heads at once.
            assertTrue(canvas.heads.size() <= 1);
            flight.addAll(canvas.heads);
            // Keeps the highest trail alpha over the whole flight; with the trail settings 10 and
            // 5 the formula noted below gives (10 - 5) * 3 + 25 = 40.
            for (int[] point : canvas.trails) {
                brightest = Math.max(brightest, point[2]);
            }
        }
        assertTrue(flight.size() > 2);
        // each head lies further out on one ray from the radiant point
        int[] first = flight.get(0);
        double distance = 0.0;
        for (int[] head : flight) {
            // Distance from the radiant point at (200, 300) must grow strictly from each head to
            // the next.
            double next = Math.hypot(head[0] - 200, head[1] - 300);
            assertTrue(next > distance);
            distance = next;
            // The cross product of the first head's offset and this head's offset is zero for
            // points on one line through the radiant point; the allowed error grows with the
            // head's distance so pixel rounding passes, e.g. first (202, 300) and head (210, 301)
            // give 2 * 1 - 0 * 10 = 2, within 3 * 11.
            long cross = (long) (first[0] - 200) * (head[1] - 300) - (long) (first[1] - 300) * (head[0] - 200);
            assertTrue(Math.abs(cross) <= 3 * (Math.abs(head[0] - 200) + Math.abs(head[1] - 300)));
        }
        // the trail starts at (brightness - 5) * 3 + 25
        assertEquals(40, brightest);

        sky.setMeteorCount(10);
        int most = mostHeads(sky, 120);
        // Ten meteors over 120 frames must put more than four heads into at least one frame.
        assertTrue(most > 4 && most <= 40);
        sky.setMeteorCount(0);
        // The first 60 frames after setting the count to zero let meteors already in flight
        // finish; only the next 60 must show no heads, and their last frame no trail points.
        mostHeads(sky, 60);
        assertEquals(0, mostHeads(sky, 60));
        assertTrue(canvas.trails.isEmpty());
    }

    @Test
    public void aTapFormsAShapeAtTheTouchPointThenFreesItsMeteors() {
        StarSkyView sky = SkyFixture.sky(false);
        // Two rounds show that the meteors freed after the first shape can form it again.
        for (int round = 0; round < 2; round++) {
            sky.setTouchPoint(300.0F, 400.0F);
            // The tap request is drawn first and the shape appears in the following plain frame.
            frame(sky, 1);
            frame(sky, 0);
            // the circle takes eight meteors
            assertEquals(8, canvas.heads.size());
            for (int[] head : canvas.heads) {
                // Every head of the shape lies within 80 px of the touch point.
                assertTrue(Math.hypot(head[0] - 300, head[1] - 400) < 80.0);
            }
            // Thirty plain frames are enough for the shape's meteors to be freed and their trails
            // to fade.
            mostHeads(sky, 30);
            assertEquals(0, canvas.heads.size() + canvas.trails.size());
        }

        // With the first setEffects flag false, a tap request produces no heads in the following
        // ten frames.
        sky.setEffects(false, "1");
        frame(sky, 1);
        assertEquals(0, mostHeads(sky, 10));

        // trigger 2: a shape every 90 frames with no tap
        sky.setEffects(true, "2");
        // The sky is resumed after switching the trigger; 100 frames cover more than one 90-frame
        // period.
        sky.resume();
        assertTrue(mostHeads(sky, 100) > 0);
    }

    // meteors of the clock drawn in the frame after a double tap, with the time it was asked at
    private int clockMeteors(StarSkyView sky, boolean twelveHours) {
        Calendar before;
        Calendar after;
        // The double tap and the next plain frame are drawn between two clock reads; the loop
        // repeats if the minute changed in between, so the expected digits match a time that held
        // for both frames.
        do {
            before = Calendar.getInstance();
            frame(sky, 2);
            frame(sky, 0);
            after = Calendar.getInstance();
        } while (before.get(Calendar.MINUTE) != after.get(Calendar.MINUTE));
        Meteor meteor = new Meteor();
        // Calendar.HOUR runs 0 to 11 and HOUR_OF_DAY 0 to 23, matching the "12" and "24" clock
        // settings.
        int hour = twelveHours ? before.get(Calendar.HOUR) : before.get(Calendar.HOUR_OF_DAY);
        int minute = before.get(Calendar.MINUTE);
        // Sums the digit sizes of a fresh Meteor: two hour digits, index 10, two minute digits; at
        // 09:05 the indices are 0, 9, 10, 0 and 5, and twelve-hour mode adds index 11 for AM or 12
        // for PM.
        int expected = meteor.getDigitSize(hour / 10) + meteor.getDigitSize(hour % 10) + meteor.getDigitSize(10)
                + meteor.getDigitSize(minute / 10) + meteor.getDigitSize(minute % 10);
        if (twelveHours) {
            expected += meteor.getDigitSize(before.get(Calendar.AM_PM) == Calendar.AM ? 11 : 12);
        }
        return expected;
    }

    @Test
    public void aDoubleTapDrawsTheClockWithMeteors() {
        StarSkyView sky = SkyFixture.sky(false);
        sky.setTouchPoint(100.0F, 250.0F);
        sky.setClock(true, "d", "24", 3);
        // Java evaluates the expected argument first, so clockMeteors has drawn the clock frames
        // before the head count is read.
        assertEquals(clockMeteors(sky, false), canvas.heads.size());
        sky.setClock(true, "d", "12", 3);
        assertEquals(clockMeteors(sky, true), canvas.heads.size());
        for (int[] head : canvas.heads) {
            // The digit heads stay within 60 px of the touch height 250.
            assertTrue(Math.abs(head[1] - 250) < 60);
        }

        // analog: seventeen dial marks and three hands around the middle of the screen at the touch height
        sky.setClock(true, "a", "24", 3);
        // The analog clock is requested with the touch point still at height 250.
        frame(sky, 2);
        frame(sky, 0);
        assertEquals(20, canvas.heads.size());
        for (int[] head : canvas.heads) {
            // WIDTH / 2 is the integer 240, the horizontal middle of the 480 px canvas.
            assertTrue(Math.hypot(head[0] - SkyFixture.WIDTH / 2, head[1] - 250) < 120.0);
        }

        sky.setClock(false, "a", "24", 3);
        // With the clock off, 200 frames let meteors from the earlier clocks finish before the
        // double tap request must draw nothing.
        mostHeads(sky, 200);
        frame(sky, 2);
        assertEquals(0, mostHeads(sky, 5));
    }
}
