/*
 * Checks Meteor without a canvas, advancing it by calling getState, which moves it one step and
 * returns its state; the tests expect 1 while moving, 10 while fading and 0 once ended. One
 * factory gives every meteor equal digit sizes, unit scale and speed and a trail of 25 with step
 * 5, so frame counts can be worked out exactly. The tests cover random launches, shape and digit
 * tracks, trail alpha countdown and clock hand angles.
 */
package com.privalio.android.hoshi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MeteorTest {
    private static Meteor meteor() {
        Meteor meteor = new Meteor();
        int[] sizes = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        // Both size arrays hold the same values, but the clone keeps them as separate arrays.
        meteor.setSizes(sizes, sizes.clone());
        meteor.setScale(1.0F, 1.0F);
        meteor.setSpeed(1.0F);
        meteor.setTrail(25, 5);
        return meteor;
    }

    /**
     * Collects states up to and including the first 0, capped at 500 so a meteor that never ends
     * fails the test instead of hanging.
     */
    private static List<Integer> states(Meteor meteor) {
        List<Integer> states = new ArrayList<>();
        int state;
        do {
            state = meteor.getState();
            states.add(state);
        } while (state != 0 && states.size() < 500);
        return states;
    }

    @Test
    public void aRandomLaunchLeavesTheScreenAndEnds() {
        for (int slot = 0; slot < 40; slot++) {
            Meteor meteor = meteor();
            // Every slot from 0 to 39 is launched into the same 20 by 20 area.
            meteor.launch(slot, 10, 10, 20, 20);
            assertEquals(slot, meteor.getSlot());
            int state;
            int steps = 0;
            do {
                state = meteor.getState();
                steps++;
            } while (state == 1);
            // Once movement stops, the meteor must lie outside (0, 20] on at least one axis and
            // have needed fewer than 20 steps.
            boolean outside = meteor.getX() > 20 || meteor.getX() <= 0 || meteor.getY() > 20 || meteor.getY() <= 0;
            assertTrue("slot " + slot, outside && steps < 20);
            // The rest of the states must end in 0, at which point the slot reads -1.
            List<Integer> rest = states(meteor);
            assertEquals(0, (int) rest.get(rest.size() - 1));
            // an ended meteor frees its launch slot
            assertEquals(-1, meteor.getSlot());
        }
    }

    @Test
    public void aShapeOrDigitTrackRunsItsSequenceThenFades() {
        Meteor shape = meteor();
        shape.startShape(0, 0, 0, 10, 100, 100);
        Meteor digit = meteor();
        digit.startDigit(1, 0, 6, 100, 100);
        for (Meteor meteor : new Meteor[] {shape, digit}) {
            List<Integer> states = states(meteor);
            int length = meteor == shape ? 10 : 5;
            for (int step = 0; step < states.size(); step++) {
                // The expected sequence is length states of 1, then 10 until the last entry, which
                // is 0; the shape track has 10 steps and the digit track 5.
                int expected = step < length ? 1 : step < states.size() - 1 ? 10 : 0;
                assertEquals(expected, (int) states.get(step));
            }
            // fading lasts duration / step + 3 frames
            assertEquals(length + 25 / 5 + 3 + 1, states.size());
            // Worked count for the shape: 10 + 25 / 5 + 3 + 1 = 19 states, the final 1 being the
            // closing 0; further calls keep returning 0.
            assertEquals(0, meteor.getState());
        }
    }

    @Test
    public void trailAlphasCountDownByTheFadeStepAndStopAtZero() {
        Meteor meteor = meteor();
        // A fade step of 7 replaces the factory's 5 so the countdown does not divide evenly.
        meteor.setTrail(25, 7);
        meteor.startShape(0, 0, 0, 10, 100, 100);
        int[] first = new int[7];
        for (int frame = 0; frame < first.length; frame++) {
            meteor.getState();
            first[frame] = meteor.getTrailAlpha()[0];
        }
        // The first frame has no trail yet (-1), then 25 drops by 7 to 18, 11 and 4 and clamps at
        // 0 instead of going to -3.
        assertArrayEquals(new int[] {-1, 25, 18, 11, 4, 0, 0}, first);
    }

    @Test
    public void clockHandsPointAtTheTime() {
        // 10:08:30: the hour hand at 304.25 degrees from twelve, the minute hand at 48, the second hand at 180
        int seconds = 10 * 3600 + 8 * 60 + 30;
        // Hour, minute and second hand angles in that order, matching the second startHand
        // argument 17, 18 and 19.
        float[] clockAngles = {304.25F, 48.0F, 180.0F};
        for (int hand = 0; hand < 3; hand++) {
            Meteor meteor = meteor();
            meteor.startHand(seconds, 17 + hand, 6, 100, 100);
            // The hand is placed at the x passed in, 100.
            assertEquals(100, meteor.getX());
            // the sprite's rotation counts from three o'clock
            float expected = (clockAngles[hand] + 270.0F) % 360.0F;
            // Worked for the hour hand: (304.25 + 270) % 360 = 214.25, checked within 5 degrees.
            assertEquals(expected, meteor.getRotation(), 5.0F);
        }
    }
}
