/*
 * Renders an animated star sky onto an Android Canvas. A star catalogue and constellation lines
 * are parsed from raw resources into field arrays, then projected into screen coordinates grouped
 * by magnitude and color. Each frame draws them with an optional background, clouds, foreground,
 * free-flying meteors, meteor shape effects, a meteor clock and a CPU-load bar. Callers configure
 * it through the package-private setters, call setSize (which runs layout and then updateView),
 * and then call draw repeatedly, pacing frames with nextFrameDelay. The meteors live in one fixed
 * pool, and the per-index meteorStates array decides whether each meteor flies freely or belongs
 * to an effect group listed in effectMembers.
 */
package com.privalio.android.hoshi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Not an Android View subclass: it only paints into whatever Canvas draw receives, and it holds
 * all parsed data, bitmaps and animation state for one sky.
 */
final class StarSkyView {

    /**
     * Field of view in degrees before aspect correction. setFieldOfView sets it to 45 plus 5 per
     * level above 1, capped at 90, and layout narrows it into fov on landscape surfaces.
     */
    private int baseFov;
    /**
     * ARGB mask ANDed with a star color, so its alpha byte sets how strongly non-twinkling stars
     * are drawn; setStarBrightness picks it together with faintStarTint.
     */
    private int starTint;
    /**
     * Weaker companion of starTint, used only for the non-twinkling stars of magnitude bucket 12
     * when starStyle is below 3.
     */
    private int faintStarTint;
    /**
     * Parsed by setStarDepth with a default of 7. drawStars adds magnitude bucket 12 only when
     * this is above 6 and the faintest bucket 13 only when it is above 7.
     */
    private int starDepth;
    /**
     * Passed on to Meteor.setTrail for free meteors and shape effects; setMeteorTrail maps level 0
     * to 0 and other levels to 25 plus 3 per level above 5.
     */
    private int trailLength;
    private int trailMode;
    /**
     * How many pool entries, counted from index 0, draw animates as free meteors. setMeteorCount
     * keeps it at 40 or below, matching the 40 launch slots.
     */
    private int meteorCount;
    /**
     * Value 1 makes startEffect try shapes in a random order; any other value selects shape number
     * value minus 2.
     */
    private int effectShapeSetting;
    /**
     * Value 2 makes draw start an effect at a random point every 90 frames without any touch.
     */
    private int effectTrigger;
    /**
     * Selects how the point-drawn buckets 9 to 13 are rendered (single points, crosses, diagonal
     * crosses or small squares); non-numeric input falls back to 2.
     */
    private int starStyle;
    /**
     * First visible degree range, used as indices into starRanges; rangeStart2 and rangeEnd2
     * describe the second range that exists only while wrapsAround is true.
     */
    private int rangeStart1;
    private int rangeEnd1;
    private int rangeStart2;
    private int rangeEnd2;
    /**
     * Value 2 lets setCenter move the meteor launch center without its force flag; scrollTouchMode
     * does the same for scroll.
     */
    private int centerTouchMode;
    private int scrollTouchMode;
    /**
     * Both scales are derived from fov and height in layout; for example height 1080 with fov 50
     * gives 21.6 pixels per degree and about 0.0463 degrees per pixel.
     */
    private float pixelsPerDegree;
    private float degreesPerPixel;
    private float density;
    /**
     * Ratio of the actual pixels per degree to the pixels per degree a 90 degree view of the
     * longer side would have; it scales meteors and constellation text.
     */
    private float scaleFactor;
    /**
     * Launch center as a fraction of width and height, so layout can place the center
     * proportionally after a size change.
     */
    private float relativeCenterX;
    private float relativeCenterY;
    /**
     * Horizontal pixel shifts added to the precomputed star x values: offsetX1 for the first pass
     * and offsetX2 for the copy one full turn to the right; offsetY applies tilt and top margin.
     */
    private float offsetX1;
    private float offsetX2;
    private float offsetY;
    /**
     * Value 1 uses each meteor's own tint, 2 uses cpuLevel, and larger values pick tint column
     * value minus 2 of meteorBitmaps.
     */
    private int meteorColorMode;
    private int clockSize;
    private int clockFormat;
    private int clockSeconds;
    private int clockType;
    /**
     * Vertical offset, in steps of 16 source pixels, of the 240 by 320 window cut from the
     * background bitmap.
     */
    private int backgroundRow;
    /**
     * Leading digit of the foreground type string; 1 scales the picture by height, while 2, 3 and
     * 4 crop the top 25, 50 or 75 percent of the picture in landscape.
     */
    private int foregroundLayout;
    /**
     * Raw time-zone offset in seconds, refreshed by setSkyMotion and resume; rotateSky mode 1
     * turns it into an angle shift.
     */
    private int zoneOffsetSeconds;
    /**
     * Horizontal scroll position of the cloud bitmap in pixels; it grows by cloudSpeed each frame
     * and wraps at width.
     */
    private int cloudOffset;
    private int cloudColor;
    private int constellationCount;
    /**
     * Number of valid rows in wrapSegments; rebuilt each time updateView reprojects.
     */
    private int wrapSegmentCount;
    /**
     * Holds the process started by readCpuLoad so its finally block can destroy it.
     */
    private Process process;
    /**
     * True when the visible span crosses 360 degrees, which makes drawStars and draw render a
     * second pass with rangeStart2, rangeEnd2 and offsetX2.
     */
    private boolean wrapsAround;
    private boolean showNames;
    private boolean effectsEnabled;
    private boolean clockEnabled;
    private boolean skyMotionEnabled;
    private boolean adaptiveFps;
    private boolean showCpuLoad;
    /**
     * Set when every entry of cpuHistory is at or above cpuLoadThreshold; draw then overlays the
     * overload message and returns true.
     */
    private boolean overloaded;
    /**
     * When false, draw stops after its bookkeeping and returns before painting any sky content.
     */
    private boolean active;
    /**
     * 0 when the latest sample was positive, 1 when it was not, plus 10 when no positive sample
     * exists at all; draw picks its CPU text from these values.
     */
    private int cpuReadErrors;
    private Bitmap cpuBar;
    private Bitmap topEdge;
    private Bitmap bottomEdge;
    private Bitmap backgroundSource;
    private Bitmap background;
    private Bitmap foreground;
    private Bitmap foregroundSource;
    private Bitmap cloud;
    private Bitmap cloudSource;
    private Calendar calendar;
    private long lastFrameTime;
    private long lastRotateTime;
    private long lastFpsCheckTime;
    /**
     * Frames per second used at start and after setAdaptiveFps; adaptive mode moves fps between 14
     * and 22.
     */
    private final int defaultFps = 18;
    /**
     * Fixed instant in milliseconds from which rotateSky mode 1 counts elapsed seconds.
     */
    private final long referenceEpochMs = 1300663280158L;
    /**
     * Length of one sidereal day in seconds, so 360 divided by it is the rotation in degrees per
     * second, about 0.0041781.
     */
    private final double siderealDaySeconds = 86164.09056;
    private Resources resources;
    private Matrix matrix;
    private Bitmap cpuLoadSource;
    private Bitmap edgeSource;
    private Runtime runtime;
    /**
     * cpuHistory keeps the last 22 CPU samples, oldest first; cpuTimes rows hold the previous
     * counters, the current counters and their differences for user, nice, system and idle.
     */
    private int cpuHistorySize;
    private int[] cpuHistory;
    private long[][] cpuTimes;
    private Random random;
    private Paint paint;
    private int textHeight;
    /**
     * Target frame rate that nextFrameDelay divides 1000 ms by, for example 18 fps gives a 55 ms
     * period.
     */
    private int fps;
    /**
     * Horizontal look direction in degrees; every path that changes it, except setViewAngle,
     * normalizes it into the range 0 to just under 360.
     */
    private float viewAngle;
    /**
     * Vertical look offset in degrees, clamped to plus or minus half of (90 minus fov), so a 90
     * degree view cannot tilt at all.
     */
    private float viewTilt;
    /**
     * Effective vertical field of view in degrees after layout corrects baseFov for landscape
     * surfaces.
     */
    private int fov;
    private int cpuLoadThreshold;
    /**
     * Alpha for constellation lines and names; 0 hides them while the drawing calls still run.
     */
    private int lineAlpha;
    /**
     * -1 when setHemisphere receives "n", otherwise +1. Star and line coordinates are multiplied
     * by it, which mirrors both axes of the sky.
     */
    private int hemisphere;
    /**
     * Column of constellationNames to show: resume sets 1 for a Japanese default locale and 0
     * otherwise.
     */
    private int languageIndex;
    /**
     * Meteor launch center in pixels; both 0 means "not set yet", and layout then places it in the
     * middle.
     */
    private int centerX;
    private int centerY;
    private int width;
    private int height;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * topMargin pushes the whole sky down and is painted black each frame; bottomMargin only
     * shrinks the height and is set to 0 in every path shown.
     */
    private int topMargin;
    private int bottomMargin;
    private int touchX;
    private int touchY;
    /**
     * Mean of the positive entries in cpuHistory, in percent.
     */
    private int averageCpuLoad;
    /**
     * Bucket from 4 (load under 25 percent) down to 1 (75 percent or more); meteor color mode 2
     * uses it as the tint column.
     */
    private int cpuLevel;
    private int cloudSpeed;
    /**
     * Alpha of the edge flash drawn when scrolling hits a tilt limit; scroll sets it to 255 and
     * draw lowers it by 30 per frame.
     */
    private int bottomEdgeAlpha;
    private int topEdgeAlpha;
    /**
     * Counts frames since the last reset at 900; draw uses its remainders by 15, 45, 90 and 900 to
     * schedule periodic work.
     */
    private int frameCount;
    /**
     * 1 follows real sidereal time, 2 turns one full circle per 24 hours and 3 turns 0.1 degree
     * per second; see rotateSky.
     */
    private int motionMode;
    /**
     * A negative value clears loaded, and draw then shows the nine license message lines instead
     * of the sky.
     */
    private int licenseState;
    private boolean marginEnabled;
    private boolean foregroundEnabled;
    private boolean cloudEnabled;
    private boolean backgroundEnabled;
    private boolean clockEffectActive;
    /**
     * Row 0 holds the horizontal angle in degrees and row 1 the vertical coordinate; after
     * loadData the stars are ordered so the one with the smallest angle comes first.
     */
    private float[][] starPositions;
    /**
     * Color bucket 1 to 12 per star, derived from the catalogue color index; subtracting 1 gives
     * the color dimension of the stars arrays.
     */
    private byte[] starColors;
    /**
     * Magnitude bucket 0 (brightest) to 13 (faintest) per star, selecting which of stars0 to
     * stars13 receives its screen position.
     */
    private byte[] starMagnitudes;
    /**
     * Entries 0 to 13 count the stars in each magnitude bucket and entry 14 counts all parsed
     * stars, which is also the next free catalogue index while parsing.
     */
    private int[] magnitudeCounts;
    /**
     * Indexed by language column, then constellation; both names come from the "info" line of each
     * constellation.
     */
    private String[][] constellationNames;
    /**
     * Angle and vertical coordinate of every constellation point, all constellations concatenated;
     * each constellation begins with its label point followed by pairs of segment endpoints.
     */
    private float[][] linePoints;
    /**
     * Entries 0 to 29 count points per constellation (label included) and entry 30 counts all
     * points.
     */
    private int[] linePointCounts;
    /**
     * Screen x,y pairs per constellation: indices 0 and 1 are the label point and segment s uses
     * indices 4s+2 to 4s+5; 202 shorts hold 101 points.
     */
    private short[][] lineCoordinates;
    /**
     * Per constellation and segment, true when the segment's endpoints are more than 180 degrees
     * apart, meaning it crosses the 0/360 seam and must be drawn from wrapSegments.
     */
    private boolean[][] lineWraps;
    /**
     * Row 0 tells whether a constellation shows in the first pass and row 1 whether it shows in
     * the second, wrapped pass.
     */
    private boolean[][] constellationVisible;
    /**
     * Up to 10 seam-crossing segments with one endpoint shifted a full turn, stored as x1, y1, x2,
     * y2 screen coordinates.
     */
    private short[][] wrapSegments;
    /**
     * True for constellations with at least one seam-crossing segment; their names are drawn every
     * frame regardless of visibility.
     */
    private boolean[] constellationWraps;
    /**
     * Screen coordinates for one magnitude bucket each: first index 0 for x and 1 for y, then
     * color 0 to 11, then star. stars0 is the brightest bucket and stars13 the faintest;
     * capacities grow from 10 up to 3500 per color.
     */
    private short[][][] stars0;
    private short[][][] stars1;
    private short[][][] stars2;
    private short[][][] stars3;
    private short[][][] stars4;
    private short[][][] stars5;
    private short[][][] stars6;
    private short[][][] stars7;
    private short[][][] stars8;
    private short[][][] stars9;
    private short[][][] stars10;
    private short[][][] stars11;
    private short[][][] stars12;
    private short[][][] stars13;
    /**
     * Per-index random flag rerolled every frame by drawStars; bitmap buckets add 100 per bucket
     * to the index so equal indices in different buckets do not flicker together.
     */
    private boolean[] twinkle;
    private int meteorPoolSize;
    /**
     * Fixed pool of 50 meteors shared by free meteors (low indices), shape effects (taken from the
     * high end) and the clock (taken from index 0 upward).
     */
    private Meteor[] meteors;
    /**
     * Parallel arrays over 10 effect groups giving each group's anchor point, size, shape number
     * and variant.
     */
    private int[] effectX;
    private int[] effectY;
    private int[] effectSizes;
    private int[] effectShapes;
    private int[] effectVariants;
    /**
     * Glyph numbers for the digital clock: AM/PM marker or -1, two hour digits, separator 10, two
     * minute digits.
     */
    private int[] clockDigits;
    /**
     * Per pool meteor: 0 free, 1 queued for a shape, 2 running a shape, 3 shape finished, 11
     * queued for the clock, 12 running the clock, 13 clock finished.
     */
    private int[] meteorStates;
    /**
     * Row per effect group: column 0 is the member count and columns 1 onward are pool indices,
     * hence meteorPoolSize + 1 columns.
     */
    private int[][] effectMembers;
    /**
     * Count of groups with members; draw calls drawEffects only while it is positive.
     */
    private int activeEffects;
    /**
     * The 40 launch slots passed to Meteor.launch; slotPool, slotOrder and freeSlots are scratch
     * arrays for shuffling them.
     */
    private int launchSlotCount;
    private int[] slotPool;
    private int[] slotOrder;
    private int[] freeSlots;
    /**
     * Scratch arrays for shuffling the 5 shape numbers in startEffect.
     */
    private int shapeCount;
    private int[] shapePool;
    private int[] shapeOrder;
    /**
     * Indexed by magnitude, color and degree: entry d is the first index in the matching stars
     * array whose star lies at or beyond degree d, and entry 360 is the bucket's total, so indices
     * start..end form one contiguous visible run.
     */
    private int[][][] starRanges;
    /**
     * Indexed by size 0 to 9 and color: column 0 holds the decoded source only during
     * loadStarBitmaps, and columns 1 to 12 hold the color-tinted copies.
     */
    private Bitmap[][] starBitmaps;
    /**
     * Indexed by meteor kind: column 0 holds the tail bitmap and columns 1 to 4 hold the head
     * tinted with the four meteorTints masks.
     */
    private Bitmap[][] meteorBitmaps;
    /**
     * Half the bitmap width per size or kind, subtracted from a position so the bitmap is centered
     * on it.
     */
    private float[] starHalfSize;
    private float[] tailHalfSize;
    private int[] meteorWidths;
    private int[] meteorHeights;
    /**
     * Result of loadData; draw renders the sky only while it is true.
     */
    private boolean loaded;

    /**
     * Allocates every buffer at its fixed capacity and sets defaults. Only when skipLoad is false
     * does it parse the catalogue; otherwise loaded stays false and draw shows the load or license
     * message.
     */
    StarSkyView(Resources resources, boolean skipLoad) {
        this.resources = resources;
        matrix = new Matrix();
        cpuLoadSource = BitmapFactory.decodeResource(resources, R.drawable.cpu_load);
        edgeSource = BitmapFactory.decodeResource(resources, R.drawable.edge);
        runtime = Runtime.getRuntime();
        cpuHistorySize = 22;
        cpuHistory = new int[cpuHistorySize];
        cpuTimes = new long[3][4];
        random = new Random();
        paint = new Paint();
        paint.setTextSize(28.0F);
        // Pixel height of the 28 px font's ascent, later used as the height of the CPU load bar
        // and its text.
        textHeight = (int) Math.abs(paint.getFontMetrics().ascent);
        fps = defaultFps;
        viewAngle = 180.0F;
        viewTilt = 0.0F;
        fov = 90;
        cpuLoadThreshold = 65;
        lineAlpha = 75;
        hemisphere = -1;
        languageIndex = 0;
        centerX = 0;
        centerY = 0;
        width = 1;
        height = 1;
        surfaceWidth = 1;
        surfaceHeight = 1;
        topMargin = 0;
        bottomMargin = 0;
        touchX = 0;
        touchY = 0;
        averageCpuLoad = 0;
        cpuLevel = 4;
        cloudSpeed = 0;
        bottomEdgeAlpha = 0;
        topEdgeAlpha = 0;
        frameCount = 0;
        motionMode = 3;
        licenseState = 0;
        marginEnabled = false;
        foregroundEnabled = false;
        cloudEnabled = false;
        backgroundEnabled = false;
        clockEffectActive = false;
        // Capacity of 28000 catalogue entries; parsing more lines raises an index exception that
        // loadData turns into a false result.
        starPositions = new float[2][28000];
        starColors = new byte[28000];
        starMagnitudes = new byte[28000];
        magnitudeCounts = new int[15];
        constellationNames = new String[2][30];
        // Room for 1530 constellation points in total; linePointCounts has 31 entries, 30
        // per-constellation counts and one total.
        linePoints = new float[2][1530];
        linePointCounts = new int[31];
        lineCoordinates = new short[30][202];
        lineWraps = new boolean[30][50];
        constellationVisible = new boolean[2][30];
        wrapSegments = new short[10][4];
        constellationWraps = new boolean[30];
        stars0 = new short[2][12][10];
        stars1 = new short[2][12][10];
        stars2 = new short[2][12][10];
        stars3 = new short[2][12][10];
        stars4 = new short[2][12][10];
        stars5 = new short[2][12][10];
        stars6 = new short[2][12][10];
        stars7 = new short[2][12][10];
        stars8 = new short[2][12][20];
        stars9 = new short[2][12][50];
        stars10 = new short[2][12][150];
        stars11 = new short[2][12][450];
        stars12 = new short[2][12][1500];
        stars13 = new short[2][12][3500];
        twinkle = new boolean[3500];
        meteorPoolSize = 50;
        meteors = new Meteor[meteorPoolSize];
        for (int index = 0; index < meteorPoolSize; index++) {
            meteors[index] = new Meteor();
        }
        effectX = new int[10];
        effectY = new int[10];
        effectSizes = new int[10];
        effectShapes = new int[10];
        effectVariants = new int[10];
        clockDigits = new int[6];
        meteorStates = new int[meteorPoolSize];
        // One extra column per group because column 0 stores the member count.
        effectMembers = new int[10][meteorPoolSize + 1];
        for (int slot = 0; slot < 10; slot++) {
            effectMembers[slot][0] = 0;
        }
        activeEffects = 0;
        launchSlotCount = 40;
        slotPool = new int[launchSlotCount];
        slotOrder = new int[launchSlotCount];
        freeSlots = new int[launchSlotCount];
        shapeCount = 5;
        shapePool = new int[shapeCount];
        shapeOrder = new int[shapeCount];
        // 361 entries per bucket and color: starts for degrees 0 to 359 plus the total at index
        // 360.
        starRanges = new int[14][12][361];
        starBitmaps = new Bitmap[10][13];
        meteorBitmaps = new Bitmap[10][5];
        starHalfSize = new float[10];
        tailHalfSize = new float[10];
        meteorWidths = new int[10];
        meteorHeights = new int[10];
        if (!skipLoad) {
            // The catalogue must be parsed before draw can use any star arrays; until then draw
            // shows an error text.
            loaded = loadData();
        }
    }

    // Draws the meteors that form effect shapes and clock digits; resets everything once all have finished.
    private void drawEffects(Canvas canvas) {
        // allDone stays true only if no member anywhere is still running (state 2 or 12); the
        // reset at the end depends on it.
        boolean allDone = true;
        for (int group = 0; group < 10; group++) {
            boolean groupDone = true;
            // Members are stored from column 1, so member m is the pool index
            // effectMembers[group][m + 1].
            for (int member = 0; member < effectMembers[group][0]; member++) {
                // A queued shape member is started here on its first frame: its position in the
                // group (member) tells the meteor which point of the shape to fly to.
                if (meteorStates[effectMembers[group][member + 1]] == 1) {
                    meteors[effectMembers[group][member + 1]].startShape(effectShapes[group], member,
                            effectVariants[group], effectSizes[group], effectX[group], effectY[group]);
                    meteors[effectMembers[group][member + 1]].setTrail(trailLength, trailMode);
                    meteorStates[effectMembers[group][member + 1]] = 2;
                } else if (meteorStates[effectMembers[group][member + 1]] == 11) {
                    if (clockType == 1) {
                        meteors[effectMembers[group][member + 1]].startDigit(effectShapes[group], member,
                                effectSizes[group], effectX[group], effectY[group]);
                    } else {
                        meteors[effectMembers[group][member + 1]].startHand(clockSeconds, member,
                                effectSizes[group], effectX[group], effectY[group]);
                    }
                    // Clock meteors always use a trail of 60 in mode 2, independent of the user's
                    // trail setting.
                    meteors[effectMembers[group][member + 1]].setTrail(60, 2);
                    meteorStates[effectMembers[group][member + 1]] = 12;
                } else {
                    // Members already started are drawn according to the state the Meteor reports:
                    // 1 draws head and trail, 10 draws only the trail, anything else counts as
                    // finished.
                    int state = meteors[effectMembers[group][member + 1]].getState();
                    if (state == 1) {
                        // A negative kind means there is no head bitmap to draw this frame.
                        if (meteors[effectMembers[group][member + 1]].getKind() >= 0) {
                            matrix.reset();
                            matrix.postRotate(meteors[effectMembers[group][member + 1]].getRotation());
                            // Rotates the tinted head bitmap by the meteor's rotation; this
                            // allocates a new bitmap every frame for every drawn meteor.
                            Bitmap bitmap = Bitmap.createBitmap(
                                    meteorBitmaps[meteors[effectMembers[group][member + 1]].getKind()][meteors[effectMembers[group][member + 1]].getTint()],
                                    0, 0,
                                    meteorWidths[meteors[effectMembers[group][member + 1]].getKind()],
                                    meteorHeights[meteors[effectMembers[group][member + 1]].getKind()], matrix, true);
                            int[] alphas = meteors[effectMembers[group][member + 1]].getTrailAlpha();
                            float[] trailX = meteors[effectMembers[group][member + 1]].getTrailX();
                            float[] trailY = meteors[effectMembers[group][member + 1]].getTrailY();
                            byte[] kinds = meteors[effectMembers[group][member + 1]].getTrailKinds();
                            int steps = meteors[effectMembers[group][member + 1]].getTrailSteps();
                            boolean pointTrail = meteors[effectMembers[group][member + 1]].isPointTrail();
                            // The trail arrays end at the first alpha of -1 or after 50 points;
                            // points with alpha 0 are skipped but do not end the trail.
                            for (int point = 0; point < 50 && alphas[point] != -1; point++) {
                                if (alphas[point] > 0) {
                                    paint.setAlpha(alphas[point]);
                                    // With a point trail one tail sprite is drawn per trail point;
                                    // otherwise steps sprites are spread from point toward point +
                                    // 1, e.g. with steps 3 at one third, two thirds and the full
                                    // distance.
                                    if (pointTrail) {
                                        canvas.drawBitmap(meteorBitmaps[kinds[point + 1]][0],
                                                trailX[point] - tailHalfSize[kinds[point + 1]],
                                                trailY[point] - tailHalfSize[kinds[point + 1]], paint);
                                    } else {
                                        for (int step = 1; step < steps + 1; step++) {
                                            canvas.drawBitmap(meteorBitmaps[kinds[point + 1]][0],
                                                    trailX[point] + (trailX[point + 1] - trailX[point]) / steps * step
                                                            - tailHalfSize[kinds[point + 1]],
                                                    trailY[point] + (trailY[point + 1] - trailY[point]) / steps * step
                                                            - tailHalfSize[kinds[point + 1]], paint);
                                        }
                                    }
                                }
                            }
                            // Resets alpha so the head, and later drawing with this shared paint,
                            // is opaque.
                            paint.setAlpha(255);
                            canvas.drawBitmap(bitmap,
                                    meteors[effectMembers[group][member + 1]].getX() - bitmap.getWidth() / 2.0F,
                                    meteors[effectMembers[group][member + 1]].getY() - bitmap.getHeight() / 2.0F,
                                    paint);
                        }
                    } else if (state == 10) {
                        // Trail-only state: the head is gone but the remaining trail is still
                        // faded out.
                        int[] alphas = meteors[effectMembers[group][member + 1]].getTrailAlpha();
                        float[] trailX = meteors[effectMembers[group][member + 1]].getTrailX();
                        float[] trailY = meteors[effectMembers[group][member + 1]].getTrailY();
                        byte[] kinds = meteors[effectMembers[group][member + 1]].getTrailKinds();
                        int steps = meteors[effectMembers[group][member + 1]].getTrailSteps();
                        boolean pointTrail = meteors[effectMembers[group][member + 1]].isPointTrail();
                        for (int point = 0; point < 50 && alphas[point] != -1; point++) {
                            if (alphas[point] > 0) {
                                paint.setAlpha(alphas[point]);
                                if (pointTrail) {
                                    canvas.drawBitmap(meteorBitmaps[kinds[point + 1]][0],
                                            trailX[point] - tailHalfSize[kinds[point + 1]],
                                            trailY[point] - tailHalfSize[kinds[point + 1]], paint);
                                } else {
                                    for (int step = 1; step < steps + 1; step++) {
                                        canvas.drawBitmap(meteorBitmaps[kinds[point + 1]][0],
                                                trailX[point] + (trailX[point + 1] - trailX[point]) / steps * step
                                                        - tailHalfSize[kinds[point + 1]],
                                                trailY[point] + (trailY[point + 1] - trailY[point]) / steps * step
                                                        - tailHalfSize[kinds[point + 1]], paint);
                                    }
                                }
                            }
                        }
                    } else {
                        // A running member whose meteor reports a finished state moves to its
                        // finished state (3 or 13), which lets groupDone become true below.
                        if (meteorStates[effectMembers[group][member + 1]] == 2) {
                            meteorStates[effectMembers[group][member + 1]] = 3;
                        }
                        if (meteorStates[effectMembers[group][member + 1]] == 12) {
                            meteorStates[effectMembers[group][member + 1]] = 13;
                        }
                    }
                }
                // States 1 and 11 were turned into 2 and 12 above in this same pass, so only 2 and
                // 12 need to keep the group alive.
                if (meteorStates[effectMembers[group][member + 1]] == 2) {
                    groupDone = false;
                    allDone = false;
                }
                if (meteorStates[effectMembers[group][member + 1]] == 12) {
                    groupDone = false;
                    allDone = false;
                }
            }
            // A finished group returns its members to the free state and releases its slot so
            // startEffect can reuse it.
            if (effectMembers[group][0] > 0 && groupDone) {
                for (int member = 0; member < effectMembers[group][0]; member++) {
                    meteorStates[effectMembers[group][member + 1]] = 0;
                }
                effectMembers[group][0] = 0;
                activeEffects--;
            }
        }
        // Once nothing is running anywhere, every group and every meteor state is cleared, which
        // also ends a clock display; this also runs when no group had members.
        if (allDone) {
            for (int group = 0; group < 10; group++) {
                effectMembers[group][0] = 0;
            }
            for (int index = 0; index < meteorPoolSize; index++) {
                meteorStates[index] = 0;
            }
            activeEffects = 0;
            clockEffectActive = false;
        }
    }

    // Draws the star layers from faintest to brightest, twice when the view wraps past 360 degrees.
    private void drawStars(Canvas canvas) {
        // About 69 percent of the flags become true each frame, since the absolute remainder is 0
        // to 99 and values 31 to 99 qualify.
        for (int star = 0; star < twinkle.length; star++) {
            if (Math.abs(random.nextInt() % 100) > 30) {
                twinkle[star] = true;
            } else {
                twinkle[star] = false;
            }
        }
        // A wrapped view needs a second pass for the part of the sky past 360 degrees, drawn with
        // its own index range and horizontal offset.
        int passes = wrapsAround ? 2 : 1;
        for (int pass = 0; pass < passes; pass++) {
            float offsetX;
            int end;
            int start;
            if (pass == 0) {
                start = rangeStart1;
                end = rangeEnd1;
                offsetX = offsetX1;
            } else {
                start = rangeStart2;
                end = rangeEnd2;
                offsetX = offsetX2;
            }
            // Faintest bucket: only twinkling stars are drawn, so each star blinks in and out from
            // frame to frame.
            if (starDepth > 7) {
                if (starStyle < 3) {
                    for (int color = 0; color < 12; color++) {
                        // The AND keeps the star's RGB and replaces its full alpha with 0x55,
                        // making these points translucent.
                        paint.setColor(0x55ffffff & starColor(color + 1));
                        for (int star = starRanges[13][color][start]; star < starRanges[13][color][end]; star++) {
                            if (twinkle[star]) {
                                canvas.drawPoint(stars13[0][color][star] + offsetX, stars13[1][color][star] + offsetY, paint);
                            }
                        }
                    }
                } else {
                    for (int color = 0; color < 12; color++) {
                        paint.setColor(0x88ffffff & starColor(color + 1));
                        for (int star = starRanges[13][color][start]; star < starRanges[13][color][end]; star++) {
                            if (twinkle[star]) {
                                canvas.drawPoint(stars13[0][color][star] + offsetX, stars13[1][color][star] + offsetY, paint);
                            }
                        }
                    }
                }
            }
            // Bucket 12 draws twinkling stars brighter than the rest, so both halves of the bucket
            // stay visible with a flicker between two alphas.
            if (starDepth > 6) {
                if (starStyle < 3) {
                    for (int color = 0; color < 12; color++) {
                        paint.setColor(0x88ffffff & starColor(color + 1));
                        for (int star = starRanges[12][color][start]; star < starRanges[12][color][end]; star++) {
                            if (twinkle[star]) {
                                canvas.drawPoint(stars12[0][color][star] + offsetX, stars12[1][color][star] + offsetY, paint);
                            }
                        }
                        paint.setColor(faintStarTint & starColor(color + 1));
                        for (int star = starRanges[12][color][start]; star < starRanges[12][color][end]; star++) {
                            if (!twinkle[star]) {
                                canvas.drawPoint(stars12[0][color][star] + offsetX, stars12[1][color][star] + offsetY, paint);
                            }
                        }
                    }
                } else {
                    for (int color = 0; color < 12; color++) {
                        paint.setColor(0xffffffff & starColor(color + 1));
                        for (int star = starRanges[12][color][start]; star < starRanges[12][color][end]; star++) {
                            if (twinkle[star]) {
                                canvas.drawPoint(stars12[0][color][star] + offsetX, stars12[1][color][star] + offsetY, paint);
                            }
                        }
                        paint.setColor(starTint & starColor(color + 1));
                        for (int star = starRanges[12][color][start]; star < starRanges[12][color][end]; star++) {
                            if (!twinkle[star]) {
                                canvas.drawPoint(stars12[0][color][star] + offsetX, stars12[1][color][star] + offsetY, paint);
                            }
                        }
                    }
                }
            }
            // Bucket 11 is always drawn; from style 3 upward each star becomes a plus of five
            // pixels (the center is drawn twice).
            if (starStyle < 3) {
                for (int color = 0; color < 12; color++) {
                    paint.setColor(0xffffffff & starColor(color + 1));
                    for (int star = starRanges[11][color][start]; star < starRanges[11][color][end]; star++) {
                        if (twinkle[star]) {
                            canvas.drawPoint(stars11[0][color][star] + offsetX, stars11[1][color][star] + offsetY, paint);
                        }
                    }
                    paint.setColor(starTint & starColor(color + 1));
                    for (int star = starRanges[11][color][start]; star < starRanges[11][color][end]; star++) {
                        if (!twinkle[star]) {
                            canvas.drawPoint(stars11[0][color][star] + offsetX, stars11[1][color][star] + offsetY, paint);
                        }
                    }
                }
            } else {
                for (int color = 0; color < 12; color++) {
                    paint.setColor(0xffffffff & starColor(color + 1));
                    for (int star = starRanges[11][color][start]; star < starRanges[11][color][end]; star++) {
                        if (twinkle[star]) {
                            for (int d = -1; d < 2; d++) {
                                canvas.drawPoint(stars11[0][color][star] + d + offsetX, stars11[1][color][star] + offsetY, paint);
                                canvas.drawPoint(stars11[0][color][star] + offsetX, stars11[1][color][star] + d + offsetY, paint);
                            }
                        }
                    }
                    paint.setColor(starTint & starColor(color + 1));
                    for (int star = starRanges[11][color][start]; star < starRanges[11][color][end]; star++) {
                        if (!twinkle[star]) {
                            for (int d = -1; d < 2; d++) {
                                canvas.drawPoint(stars11[0][color][star] + d + offsetX, stars11[1][color][star] + offsetY, paint);
                                canvas.drawPoint(stars11[0][color][star] + offsetX, stars11[1][color][star] + d + offsetY, paint);
                            }
                        }
                    }
                }
            }
            // Bucket 10: style 1 fills a 3 by 3 square, style 2 draws a plus, any other style
            // draws a diagonal cross with a faint plus over every star of the bucket.
            if (starStyle == 1) {
                for (int color = 0; color < 12; color++) {
                    paint.setColor(0xffffffff & starColor(color + 1));
                    for (int star = starRanges[10][color][start]; star < starRanges[10][color][end]; star++) {
                        if (twinkle[star]) {
                            canvas.drawRect(stars10[0][color][star] - 1.0F + offsetX, stars10[1][color][star] - 1.0F + offsetY,
                                    stars10[0][color][star] + 1.0F + offsetX, stars10[1][color][star] + 1.0F + offsetY, paint);
                        }
                    }
                    paint.setColor(starTint & starColor(color + 1));
                    for (int star = starRanges[10][color][start]; star < starRanges[10][color][end]; star++) {
                        if (!twinkle[star]) {
                            canvas.drawRect(stars10[0][color][star] - 1.0F + offsetX, stars10[1][color][star] - 1.0F + offsetY,
                                    stars10[0][color][star] + 1.0F + offsetX, stars10[1][color][star] + 1.0F + offsetY, paint);
                        }
                    }
                }
            } else if (starStyle == 2) {
                for (int color = 0; color < 12; color++) {
                    paint.setColor(0xffffffff & starColor(color + 1));
                    for (int star = starRanges[10][color][start]; star < starRanges[10][color][end]; star++) {
                        if (twinkle[star]) {
                            for (int d = -1; d < 2; d++) {
                                canvas.drawPoint(stars10[0][color][star] + d + offsetX, stars10[1][color][star] + offsetY, paint);
                                canvas.drawPoint(stars10[0][color][star] + offsetX, stars10[1][color][star] + d + offsetY, paint);
                            }
                        }
                    }
                    paint.setColor(starTint & starColor(color + 1));
                    for (int star = starRanges[10][color][start]; star < starRanges[10][color][end]; star++) {
                        if (!twinkle[star]) {
                            for (int d = -1; d < 2; d++) {
                                canvas.drawPoint(stars10[0][color][star] + d + offsetX, stars10[1][color][star] + offsetY, paint);
                                canvas.drawPoint(stars10[0][color][star] + offsetX, stars10[1][color][star] + d + offsetY, paint);
                            }
                        }
                    }
                }
            } else {
                for (int color = 0; color < 12; color++) {
                    paint.setColor(0xffffffff & starColor(color + 1));
                    for (int star = starRanges[10][color][start]; star < starRanges[10][color][end]; star++) {
                        if (twinkle[star]) {
                            for (int d = -1; d < 2; d++) {
                                canvas.drawPoint(stars10[0][color][star] + d + offsetX, stars10[1][color][star] + d + offsetY, paint);
                                canvas.drawPoint(stars10[0][color][star] + d + offsetX, stars10[1][color][star] - d + offsetY, paint);
                            }
                        }
                    }
                    paint.setColor(starTint & starColor(color + 1));
                    for (int star = starRanges[10][color][start]; star < starRanges[10][color][end]; star++) {
                        if (!twinkle[star]) {
                            for (int d = -1; d < 2; d++) {
                                canvas.drawPoint(stars10[0][color][star] + d + offsetX, stars10[1][color][star] + d + offsetY, paint);
                                canvas.drawPoint(stars10[0][color][star] + d + offsetX, stars10[1][color][star] - d + offsetY, paint);
                            }
                        }
                    }
                    // The faint plus is drawn for all stars of the bucket regardless of twinkle,
                    // giving the diagonal cross a soft glow.
                    paint.setColor(0x55ffffff & starColor(color + 1));
                    for (int star = starRanges[10][color][start]; star < starRanges[10][color][end]; star++) {
                        for (int d = -1; d < 2; d++) {
                            canvas.drawPoint(stars10[0][color][star] + d + offsetX, stars10[1][color][star] + offsetY, paint);
                            canvas.drawPoint(stars10[0][color][star] + offsetX, stars10[1][color][star] + d + offsetY, paint);
                        }
                    }
                }
            }
            // Bucket 9 reuses the bucket 10 shapes in a different order: plus for style 1,
            // diagonal cross with glow for style 2, and a 3 by 3 filled square for other styles.
            if (starStyle == 1) {
                for (int color = 0; color < 12; color++) {
                    paint.setColor(0xffffffff & starColor(color + 1));
                    for (int star = starRanges[9][color][start]; star < starRanges[9][color][end]; star++) {
                        if (twinkle[star]) {
                            for (int d = -1; d < 2; d++) {
                                canvas.drawPoint(stars9[0][color][star] + d + offsetX, stars9[1][color][star] + offsetY, paint);
                                canvas.drawPoint(stars9[0][color][star] + offsetX, stars9[1][color][star] + d + offsetY, paint);
                            }
                        }
                    }
                    paint.setColor(starTint & starColor(color + 1));
                    for (int star = starRanges[9][color][start]; star < starRanges[9][color][end]; star++) {
                        if (!twinkle[star]) {
                            for (int d = -1; d < 2; d++) {
                                canvas.drawPoint(stars9[0][color][star] + d + offsetX, stars9[1][color][star] + offsetY, paint);
                                canvas.drawPoint(stars9[0][color][star] + offsetX, stars9[1][color][star] + d + offsetY, paint);
                            }
                        }
                    }
                }
            } else if (starStyle == 2) {
                for (int color = 0; color < 12; color++) {
                    paint.setColor(0xffffffff & starColor(color + 1));
                    for (int star = starRanges[9][color][start]; star < starRanges[9][color][end]; star++) {
                        if (twinkle[star]) {
                            for (int d = -1; d < 2; d++) {
                                canvas.drawPoint(stars9[0][color][star] + d + offsetX, stars9[1][color][star] + d + offsetY, paint);
                                canvas.drawPoint(stars9[0][color][star] + d + offsetX, stars9[1][color][star] - d + offsetY, paint);
                            }
                        }
                    }
                    paint.setColor(starTint & starColor(color + 1));
                    for (int star = starRanges[9][color][start]; star < starRanges[9][color][end]; star++) {
                        if (!twinkle[star]) {
                            for (int d = -1; d < 2; d++) {
                                canvas.drawPoint(stars9[0][color][star] + d + offsetX, stars9[1][color][star] + d + offsetY, paint);
                                canvas.drawPoint(stars9[0][color][star] + d + offsetX, stars9[1][color][star] - d + offsetY, paint);
                            }
                        }
                    }
                    paint.setColor(0x55ffffff & starColor(color + 1));
                    for (int star = starRanges[9][color][start]; star < starRanges[9][color][end]; star++) {
                        for (int d = -1; d < 2; d++) {
                            canvas.drawPoint(stars9[0][color][star] + d + offsetX, stars9[1][color][star] + offsetY, paint);
                            canvas.drawPoint(stars9[0][color][star] + offsetX, stars9[1][color][star] + d + offsetY, paint);
                        }
                    }
                }
            } else {
                for (int color = 0; color < 12; color++) {
                    paint.setColor(0xffffffff & starColor(color + 1));
                    for (int star = starRanges[9][color][start]; star < starRanges[9][color][end]; star++) {
                        if (twinkle[star]) {
                            canvas.drawRect(stars9[0][color][star] - 1.5F + offsetX, stars9[1][color][star] - 1.5F + offsetY,
                                    stars9[0][color][star] + 1.5F + offsetX, stars9[1][color][star] + 1.5F + offsetY, paint);
                        }
                    }
                    paint.setColor(starTint & starColor(color + 1));
                    for (int star = starRanges[9][color][start]; star < starRanges[9][color][end]; star++) {
                        if (!twinkle[star]) {
                            canvas.drawRect(stars9[0][color][star] - 1.5F + offsetX, stars9[1][color][star] - 1.5F + offsetY,
                                    stars9[0][color][star] + 1.5F + offsetX, stars9[1][color][star] + 1.5F + offsetY, paint);
                        }
                    }
                }
            }
            // Buckets 8 down to 0 use the tinted bitmaps; drawBitmap takes only the paint's alpha
            // for these ARGB bitmaps, so white draws at full strength and starTint dims by its
            // alpha.
            for (int color = 0; color < 12; color++) {
                for (int star = starRanges[8][color][start]; star < starRanges[8][color][end]; star++) {
                    if (twinkle[star]) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(starTint);
                    }
                    canvas.drawBitmap(starBitmaps[8][color + 1], stars8[0][color][star] + offsetX - starHalfSize[8],
                            stars8[1][color][star] + offsetY - starHalfSize[8], paint);
                }
            }
            for (int color = 0; color < 12; color++) {
                for (int star = starRanges[7][color][start]; star < starRanges[7][color][end]; star++) {
                    // Each brighter bucket adds another 100 to the twinkle index, from 0 for
                    // bucket 8 up to 800 for bucket 0.
                    if (twinkle[star + 100]) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(starTint);
                    }
                    canvas.drawBitmap(starBitmaps[7][color + 1], stars7[0][color][star] + offsetX - starHalfSize[7],
                            stars7[1][color][star] + offsetY - starHalfSize[7], paint);
                }
            }
            for (int color = 0; color < 12; color++) {
                for (int star = starRanges[6][color][start]; star < starRanges[6][color][end]; star++) {
                    if (twinkle[star + 200]) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(starTint);
                    }
                    canvas.drawBitmap(starBitmaps[6][color + 1], stars6[0][color][star] + offsetX - starHalfSize[6],
                            stars6[1][color][star] + offsetY - starHalfSize[6], paint);
                }
            }
            for (int color = 0; color < 12; color++) {
                for (int star = starRanges[5][color][start]; star < starRanges[5][color][end]; star++) {
                    if (twinkle[star + 300]) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(starTint);
                    }
                    canvas.drawBitmap(starBitmaps[5][color + 1], stars5[0][color][star] + offsetX - starHalfSize[5],
                            stars5[1][color][star] + offsetY - starHalfSize[5], paint);
                }
            }
            for (int color = 0; color < 12; color++) {
                for (int star = starRanges[4][color][start]; star < starRanges[4][color][end]; star++) {
                    if (twinkle[star + 400]) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(starTint);
                    }
                    canvas.drawBitmap(starBitmaps[4][color + 1], stars4[0][color][star] + offsetX - starHalfSize[4],
                            stars4[1][color][star] + offsetY - starHalfSize[4], paint);
                }
            }
            for (int color = 0; color < 12; color++) {
                for (int star = starRanges[3][color][start]; star < starRanges[3][color][end]; star++) {
                    if (twinkle[star + 500]) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(starTint);
                    }
                    canvas.drawBitmap(starBitmaps[3][color + 1], stars3[0][color][star] + offsetX - starHalfSize[3],
                            stars3[1][color][star] + offsetY - starHalfSize[3], paint);
                }
            }
            for (int color = 0; color < 12; color++) {
                for (int star = starRanges[2][color][start]; star < starRanges[2][color][end]; star++) {
                    if (twinkle[star + 600]) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(starTint);
                    }
                    canvas.drawBitmap(starBitmaps[2][color + 1], stars2[0][color][star] + offsetX - starHalfSize[2],
                            stars2[1][color][star] + offsetY - starHalfSize[2], paint);
                }
            }
            for (int color = 0; color < 12; color++) {
                for (int star = starRanges[1][color][start]; star < starRanges[1][color][end]; star++) {
                    if (twinkle[star + 700]) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(starTint);
                    }
                    canvas.drawBitmap(starBitmaps[1][color + 1], stars1[0][color][star] + offsetX - starHalfSize[1],
                            stars1[1][color][star] + offsetY - starHalfSize[1], paint);
                }
            }
            for (int color = 0; color < 12; color++) {
                for (int star = starRanges[0][color][start]; star < starRanges[0][color][end]; star++) {
                    if (twinkle[star + 800]) {
                        paint.setColor(Color.WHITE);
                    } else {
                        paint.setColor(starTint);
                    }
                    canvas.drawBitmap(starBitmaps[0][color + 1], stars0[0][color][star] + offsetX - starHalfSize[0],
                            stars0[1][color][star] + offsetY - starHalfSize[0], paint);
                }
            }
        }
    }

    // Recomputes the visible area and, when asked, rescales the bitmaps; returns the ids of layers that ran out of memory.
    private int layout(boolean rebuildBitmaps) {
        // Margins shrink the drawable height; if they exceed the surface, the full surface height
        // is used instead.
        if (marginEnabled) {
            width = surfaceWidth;
            height = surfaceHeight - (topMargin + bottomMargin);
            if (height < 0) {
                height = surfaceHeight;
            }
        } else {
            width = surfaceWidth;
            height = surfaceHeight;
        }
        // Landscape narrows the view so degrees stay square: baseFov 90 on 1920 by 1080 gives
        // (int)(90 * 1080 / 1920) = (int)50.625 = 50.
        if (width > height) {
            fov = (int) ((float) baseFov * height / width);
        } else {
            fov = baseFov;
        }
        // The new fov may allow less tilt than before; with fov 50 the tilt is clamped to plus or
        // minus 20 degrees.
        if (viewTilt > (90.0F - fov) / 2.0F) {
            viewTilt = (90.0F - fov) / 2.0F;
        }
        if (viewTilt < -1.0F * (90.0F - fov) / 2.0F) {
            viewTilt = -1.0F * (90.0F - fov) / 2.0F;
        }
        pixelsPerDegree = (float) height / fov;
        degreesPerPixel = (float) fov / height;
        // Screen density feeds the meteor scale and the clock glyph spacing.
        density = resources.getDisplayMetrics().density;
        int errors;
        if (rebuildBitmaps) {
            // Recycles the old bar, unless it is the source bitmap itself, which
            // createScaledBitmap may return when no scaling is needed.
            if (cpuBar != null) {
                if (!cpuBar.equals(cpuLoadSource)) {
                    cpuBar.recycle();
                }
                cpuBar = null;
            }
            // Bar is three quarters of the width, e.g. 1080 / 4 * 3 = 810 pixels, and one text
            // ascent tall.
            cpuBar = Bitmap.createScaledBitmap(cpuLoadSource, width / 4 * 3, textHeight, false);
            if (topEdge == null) {
                // Both edge strips are built once and kept across resizes; the top strip is 20
                // pixels wide so draw can tile it every 20 pixels.
                topEdge = Bitmap.createScaledBitmap(edgeSource, 20, 50, false);
            }
            if (bottomEdge == null) {
                matrix.reset();
                matrix.postRotate(180.0F);
                matrix.postScale(20.0F, 1.0F);
                // Flips the one-pixel source column upside down and stretches it 20 times
                // horizontally, producing a 20 by 50 strip that matches the top strip's tiles.
                bottomEdge = Bitmap.createBitmap(edgeSource, 0, 0, 1, 50, matrix, false);
            }
            errors = 0;
            // Each optional layer has its own handler: running out of memory disables only that
            // layer, frees its bitmaps and adds that layer's id to the returned total.
            try {
                if (backgroundEnabled) {
                    if (background != null) {
                        if (!background.equals(backgroundSource)) {
                            background.recycle();
                        }
                        background = null;
                    }
                    matrix.reset();
                    // Cuts a 240 by 320 window starting at row backgroundRow * 16 and stretches it
                    // to the viewport, e.g. a 1080 wide view scales x by 4.5.
                    matrix.postScale(width / 240.0F, height / 320.0F);
                    background = Bitmap.createBitmap(backgroundSource, 0, backgroundRow * 16, 240, 320, matrix, true);
                }
            } catch (OutOfMemoryError e) {
                backgroundEnabled = false;
                if (backgroundSource != null) {
                    backgroundSource.recycle();
                    backgroundSource = null;
                }
                if (background != null) {
                    background.recycle();
                    background = null;
                }
                errors = R.id.return_background;
            }
            try {
                if (cloudEnabled) {
                    if (cloud != null) {
                        if (!cloud.equals(cloudSource)) {
                            cloud.recycle();
                        }
                        cloud = null;
                    }
                    // In landscape a cloud shorter than half the height is only widened; a taller
                    // one is cropped to height / 2 rows and widened, keeping its height unscaled.
                    if (width > height) {
                        if (cloudSource.getHeight() < height / 2) {
                            cloud = Bitmap.createScaledBitmap(cloudSource, width, cloudSource.getHeight(), true);
                        } else {
                            float scale = (float) width / cloudSource.getWidth();
                            matrix.reset();
                            matrix.postScale(scale, 1.0F);
                            cloud = Bitmap.createBitmap(cloudSource, 0, 0, cloudSource.getWidth(), height / 2, matrix, true);
                        }
                    } else {
                        // In portrait the cloud is scaled uniformly to the full width.
                        float scale = (float) width / cloudSource.getWidth();
                        cloud = Bitmap.createScaledBitmap(cloudSource, width, (int) (scale * cloudSource.getHeight()), true);
                    }
                }
            } catch (OutOfMemoryError e) {
                cloudEnabled = false;
                if (cloudSource != null) {
                    cloudSource.recycle();
                    cloudSource = null;
                }
                if (cloud != null) {
                    cloud.recycle();
                    cloud = null;
                }
                errors += R.id.return_cloud;
            }
            try {
                if (foregroundEnabled) {
                    if (foreground != null) {
                        if (!foreground.equals(foregroundSource)) {
                            foreground.recycle();
                        }
                        foreground = null;
                    }
                    // Layout 1 keeps the picture's aspect ratio, filling 80 percent of the height
                    // in landscape or half of it in portrait.
                    if (foregroundLayout == 1) {
                        if (width > height) {
                            float scale = height * 80.0F / 100.0F / foregroundSource.getHeight();
                            foreground = Bitmap.createScaledBitmap(foregroundSource, (int) (scale * foregroundSource.getWidth()), height * 80 / 100, true);
                        } else {
                            float scale = height / 2.0F / foregroundSource.getHeight();
                            foreground = Bitmap.createScaledBitmap(foregroundSource, (int) (scale * foregroundSource.getWidth()), height / 2, true);
                        }
                    } else if (foregroundLayout == 2) {
                        // Layouts 2 to 4 differ only in landscape, where the picture is scaled to
                        // the width and only its top 25, 50 or 75 percent is kept; in portrait all
                        // three scale it to the width.
                        if (width > height) {
                            float scale = (float) width / foregroundSource.getWidth();
                            matrix.reset();
                            matrix.postScale(scale, scale);
                            foreground = Bitmap.createBitmap(foregroundSource, 0, 0, foregroundSource.getWidth(), foregroundSource.getHeight() * 25 / 100, matrix, true);
                        } else {
                            float scale = (float) width / foregroundSource.getWidth();
                            foreground = Bitmap.createScaledBitmap(foregroundSource, width, (int) (scale * foregroundSource.getHeight()), true);
                        }
                    } else if (foregroundLayout == 3) {
                        if (width > height) {
                            float scale = (float) width / foregroundSource.getWidth();
                            matrix.reset();
                            matrix.postScale(scale, scale);
                            foreground = Bitmap.createBitmap(foregroundSource, 0, 0, foregroundSource.getWidth(), foregroundSource.getHeight() * 50 / 100, matrix, true);
                        } else {
                            float scale = (float) width / foregroundSource.getWidth();
                            foreground = Bitmap.createScaledBitmap(foregroundSource, width, (int) (scale * foregroundSource.getHeight()), true);
                        }
                    } else if (foregroundLayout == 4) {
                        if (width > height) {
                            float scale = (float) width / foregroundSource.getWidth();
                            matrix.reset();
                            matrix.postScale(scale, scale);
                            foreground = Bitmap.createBitmap(foregroundSource, 0, 0, foregroundSource.getWidth(), foregroundSource.getHeight() * 75 / 100, matrix, true);
                        } else {
                            float scale = (float) width / foregroundSource.getWidth();
                            foreground = Bitmap.createScaledBitmap(foregroundSource, width, (int) (scale * foregroundSource.getHeight()), true);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                foregroundEnabled = false;
                if (foregroundSource != null) {
                    foregroundSource.recycle();
                    foregroundSource = null;
                }
                if (foreground != null) {
                    foreground.recycle();
                    foreground = null;
                }
                errors += R.id.return_foreground;
            }
        } else {
            errors = 0;
        }
        // For 1920 by 1080 with fov 50: 21.6 pixels per degree divided by 1920 / 90 = 21.33 gives
        // about 1.0125; a portrait view at fov 90 gives exactly 1.
        if (width > height) {
            scaleFactor = pixelsPerDegree / (width / 90.0F);
        } else {
            scaleFactor = pixelsPerDegree / (height / 90.0F);
        }
        for (int index = 0; index < meteorPoolSize; index++) {
            // Meteors receive two scales, one depending on the field-of-view correction and one
            // that depends only on density.
            meteors[index].setScale(density / 1.5F * 2.0F * scaleFactor, density / 1.5F * 2.0F);
        }
        // A center of (0, 0) means no center has been chosen yet, so the middle of the view is
        // used.
        if (centerX == 0 && centerY == 0) {
            centerX = width / 2;
            relativeCenterX = 0.5F;
            centerY = height / 2;
            relativeCenterY = 0.5F;
        } else {
            // Restores the center from its relative position; a result outside the view falls back
            // to the middle on that axis.
            centerX = (int) (width * relativeCenterX);
            centerY = (int) (height * relativeCenterY);
            if (centerX < 0 || centerX > width) {
                centerX = width / 2;
                relativeCenterX = 0.5F;
            }
            if (centerY < 0 || centerY > height) {
                centerY = height / 2;
                relativeCenterY = 0.5F;
            }
        }
        // The pixel scale may have changed, so every star and line must be projected again.
        updateView(true);
        // 0 when every layer was built, otherwise the sum of the R.id values of the layers that
        // failed.
        return errors;
    }

    // Updates the visible angle range and offsets; with reproject set, recomputes the screen positions of stars and lines.
    private void updateView(boolean reproject) {
        // Angles of the left and right screen edges plus one degree margin; e.g. viewAngle 10 with
        // a 44.44 degree half span gives (int)(-34.44) - 1 = -35 and (int)54.44 + 1 = 55.
        int startAngle = (int) (viewAngle - degreesPerPixel * width / 2.0F) - 1;
        int endAngle = (int) (viewAngle + degreesPerPixel * width / 2.0F) + 1;
        // Shifts both bounds by one turn so the start lies in 0 to 359; the example becomes 325 to
        // 415.
        if (startAngle >= 360) {
            startAngle -= 360;
            endAngle -= 360;
        }
        if (startAngle < 0) {
            startAngle += 360;
            endAngle += 360;
        }
        // If the span still looks wider than the view plus four degrees, the angle is treated as
        // invalid and the view re-centers on 180 degrees.
        if (Math.abs(endAngle - startAngle) > degreesPerPixel * width + 4.0F) {
            viewAngle = 180.0F;
            startAngle = (int) (viewAngle - degreesPerPixel * width / 2.0F) - 1;
            endAngle = (int) (viewAngle + degreesPerPixel * width / 2.0F) + 1;
        }
        // An end past 360 splits the span in two: the example 325 to 415 becomes 325 to 360 and 0
        // to 55.
        if (endAngle <= 360) {
            wrapsAround = false;
            rangeStart1 = startAngle;
            rangeEnd1 = endAngle;
        } else {
            wrapsAround = true;
            rangeStart1 = startAngle;
            rangeEnd1 = 360;
            rangeStart2 = 0;
            endAngle -= 360;
            rangeEnd2 = endAngle;
        }
        // In the mirrored northern view each range is reflected as 360 minus the bound, swapping
        // start and end: 325 to 360 becomes 0 to 35 and 0 to 55 becomes 305 to 360.
        if (hemisphere < 0) {
            int swap = rangeStart1;
            rangeStart1 = Math.abs(rangeEnd1 - 360);
            rangeEnd1 = Math.abs(swap - 360);
            int swap2 = rangeStart2;
            rangeStart2 = Math.abs(rangeEnd2 - 360);
            rangeEnd2 = Math.abs(swap2 - 360);
        }
        // Shifts the precomputed x values so that viewAngle lands at the horizontal center;
        // offsetX2 places the same sky one full turn to the right.
        offsetX1 = 0.0F - viewAngle * pixelsPerDegree + width / 2.0F;
        offsetX2 = (360.0F - viewAngle) * pixelsPerDegree + width / 2.0F;
        // Near angle 0 the left edge falls before the sky's start, so both copies move one turn
        // left and the second copy covers the gap.
        if (viewAngle <= degreesPerPixel * width / 2.0F + 1.0F) {
            offsetX1 -= pixelsPerDegree * 360.0F;
            offsetX2 -= pixelsPerDegree * 360.0F;
        }
        // Tilting up moves the sky down by tilt times pixels per degree, and the top margin moves
        // everything below it.
        offsetY = -1.0F * viewTilt * pixelsPerDegree;
        offsetY += (float) topMargin;
        if (reproject) {
            // Running counts per magnitude and color; they become the next free index in each
            // stars array and the values stored into starRanges.
            int[][] counts = new int[14][12];
            for (int magnitude = 0; magnitude < 14; magnitude++) {
                for (int color = 0; color < 12; color++) {
                    counts[magnitude][color] = 0;
                }
            }
            float baseX;
            // Southern x grows with the angle from 0; the northern mirror maps angle a to (360 -
            // a) pixels-per-degree units, keeping x positive.
            if (hemisphere > 0) {
                baseX = 0.0F;
            } else {
                baseX = pixelsPerDegree * 360.0F;
            }
            int degree = 0;
            for (int star = 0; star < magnitudeCounts[14]; star++) {
                // stars are sorted by angle; record where each whole degree starts
                if (starPositions[0][star] >= degree) {
                    for (int magnitude = 0; magnitude < 14; magnitude++) {
                        for (int color = 0; color < 12; color++) {
                            starRanges[magnitude][color][degree] = counts[magnitude][color];
                        }
                    }
                    degree++;
                }
                // Only stars inside the vertical window are stored; y is the mirrored vertical
                // coordinate times pixels per degree plus half the height, e.g. 10 degrees at 21.6
                // px/degree on a 1080 high view in the north gives 540 - 216 = 324.
                if (starMagnitudes[star] == 13) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars13[0][starColors[star] - 1][counts[13][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars13[1][starColors[star] - 1][counts[13][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[13][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 12) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars12[0][starColors[star] - 1][counts[12][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars12[1][starColors[star] - 1][counts[12][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[12][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 11) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars11[0][starColors[star] - 1][counts[11][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars11[1][starColors[star] - 1][counts[11][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[11][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 10) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars10[0][starColors[star] - 1][counts[10][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars10[1][starColors[star] - 1][counts[10][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[10][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 9) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars9[0][starColors[star] - 1][counts[9][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars9[1][starColors[star] - 1][counts[9][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[9][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 8) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars8[0][starColors[star] - 1][counts[8][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars8[1][starColors[star] - 1][counts[8][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[8][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 7) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars7[0][starColors[star] - 1][counts[7][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars7[1][starColors[star] - 1][counts[7][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[7][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 6) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars6[0][starColors[star] - 1][counts[6][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars6[1][starColors[star] - 1][counts[6][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[6][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 5) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars5[0][starColors[star] - 1][counts[5][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars5[1][starColors[star] - 1][counts[5][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[5][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 4) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars4[0][starColors[star] - 1][counts[4][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars4[1][starColors[star] - 1][counts[4][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[4][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 3) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars3[0][starColors[star] - 1][counts[3][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars3[1][starColors[star] - 1][counts[3][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[3][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 2) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars2[0][starColors[star] - 1][counts[2][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars2[1][starColors[star] - 1][counts[2][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[2][starColors[star] - 1]++;
                    }
                } else if (starMagnitudes[star] == 1) {
                    if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                        stars1[0][starColors[star] - 1][counts[1][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                        stars1[1][starColors[star] - 1][counts[1][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                        counts[1][starColors[star] - 1]++;
                    }
                } else if (viewTilt - fov / 2.0F <= hemisphere * starPositions[1][star] && hemisphere * starPositions[1][star] <= viewTilt + fov / 2.0F) {
                    stars0[0][starColors[star] - 1][counts[0][starColors[star] - 1]] = (short) (hemisphere * starPositions[0][star] * pixelsPerDegree + baseX);
                    stars0[1][starColors[star] - 1][counts[0][starColors[star] - 1]] = (short) (hemisphere * starPositions[1][star] * pixelsPerDegree + height / 2.0F);
                    counts[0][starColors[star] - 1]++;
                }
            }
            // The totals go into slot 360 so that a range ending at 360 covers every stored star
            // of that bucket.
            for (int magnitude = 0; magnitude < 14; magnitude++) {
                for (int color = 0; color < 12; color++) {
                    starRanges[magnitude][color][360] = counts[magnitude][color];
                }
            }
            // Walks all points in order, filling one constellation at a time; offset counts shorts
            // within the current constellation.
            float previousX = 0.0F;
            int offset = 0;
            int constellation = 0;
            for (int point = 0; point < linePointCounts[30]; point++) {
                lineCoordinates[constellation][offset] = (short) (hemisphere * linePoints[0][point] * pixelsPerDegree + baseX);
                lineCoordinates[constellation][offset + 1] = (short) (hemisphere * linePoints[1][point] * pixelsPerDegree + height / 2.0F);
                // At offsets 4, 8, 12 the point ends a segment whose start was remembered at
                // offsets 2, 6, 10, so segment offset / 4 - 1 is tested: e.g. 10 and 350 degrees
                // differ by 340 and mark a wrap.
                if (offset != 0 && offset % 4 == 0) {
                    if (Math.abs(previousX - linePoints[0][point]) > 180.0F) {
                        lineWraps[constellation][offset / 4 - 1] = true;
                    } else {
                        lineWraps[constellation][offset / 4 - 1] = false;
                    }
                } else {
                    previousX = linePoints[0][point];
                }
                offset += 2;
                // After linePointCounts[c] points the next constellation starts writing at offset
                // 0 again.
                if (offset / 2 == linePointCounts[constellation]) {
                    constellation++;
                    offset = 0;
                }
            }
            // Rebuilds the seam-crossing list from scratch on every reprojection.
            wrapSegmentCount = 0;
            for (int index = 0; index < constellationCount; index++) {
                constellationWraps[index] = false;
                for (int segment = 0; segment < (linePointCounts[index] - 1) / 2; segment++) {
                    if (lineWraps[index][segment]) {
                        // The endpoint with the smaller x is moved one turn right, so the stored
                        // segment runs continuously across the seam instead of spanning the whole
                        // sky.
                        if (lineCoordinates[index][segment * 4 + 2] > lineCoordinates[index][segment * 4 + 4]) {
                            wrapSegments[wrapSegmentCount][0] = lineCoordinates[index][segment * 4 + 2];
                            wrapSegments[wrapSegmentCount][1] = lineCoordinates[index][segment * 4 + 3];
                            wrapSegments[wrapSegmentCount][2] = (short) (lineCoordinates[index][segment * 4 + 4] + pixelsPerDegree * 360.0F);
                            wrapSegments[wrapSegmentCount][3] = lineCoordinates[index][segment * 4 + 5];
                        } else {
                            wrapSegments[wrapSegmentCount][0] = (short) (lineCoordinates[index][segment * 4 + 2] + pixelsPerDegree * 360.0F);
                            wrapSegments[wrapSegmentCount][1] = lineCoordinates[index][segment * 4 + 3];
                            wrapSegments[wrapSegmentCount][2] = lineCoordinates[index][segment * 4 + 4];
                            wrapSegments[wrapSegmentCount][3] = lineCoordinates[index][segment * 4 + 5];
                        }
                        constellationWraps[index] = true;
                        wrapSegmentCount++;
                    }
                }
            }
        }
        // The northern view compares against the mirrored angle, since its x axis runs backward; 0
        // stays 0 instead of becoming 360.
        float mirroredAngle;
        if (viewAngle == 0.0F) {
            mirroredAngle = viewAngle;
        } else {
            mirroredAngle = 360.0F - viewAngle;
        }
        int point = 0;
        for (int constellation = 0; constellation < constellationCount; constellation++) {
            // The first point of each constellation is its label, so the walk starts one point
            // later and then covers the remaining linePointCounts - 1 points.
            point++;
            constellationVisible[0][constellation] = false;
            constellationVisible[1][constellation] = false;
            int segment = 0;
            boolean before = false;
            boolean after = false;
            while (segment < linePointCounts[constellation] - 1) {
                // A constellation is visible in a pass if any of its points lies in that pass's
                // degree range and inside the vertical window.
                if (rangeStart1 <= linePoints[0][point] && linePoints[0][point] <= rangeEnd1 && viewTilt - fov / 2.0F <= hemisphere * linePoints[1][point] && hemisphere * linePoints[1][point] <= viewTilt + fov / 2.0F) {
                    constellationVisible[0][constellation] = true;
                }
                // before and after record whether the view angle is at or beyond some point and at
                // or before another, i.e. whether the view angle falls within the constellation's
                // horizontal extent.
                if (hemisphere > 0) {
                    if (constellationWraps[constellation]) {
                        if (linePoints[0][point] < 180.0F) {
                            if (viewAngle + 360.0F <= linePoints[0][point] + 360.0F) {
                                before = true;
                            }
                            if (viewAngle + 360.0F >= linePoints[0][point] + 360.0F) {
                                after = true;
                            }
                        } else {
                            if (viewAngle >= linePoints[0][point]) {
                                before = true;
                            }
                            if (viewAngle <= linePoints[0][point]) {
                                after = true;
                            }
                        }
                    } else {
                        if (viewAngle >= linePoints[0][point]) {
                            before = true;
                        }
                        if (viewAngle <= linePoints[0][point]) {
                            after = true;
                        }
                    }
                } else if (constellationWraps[constellation]) {
                    if (linePoints[0][point] < 180.0F) {
                        if (mirroredAngle + 360.0F <= linePoints[0][point] + 360.0F) {
                            before = true;
                        }
                        if (mirroredAngle + 360.0F >= linePoints[0][point] + 360.0F) {
                            after = true;
                        }
                    } else {
                        if (mirroredAngle >= linePoints[0][point]) {
                            before = true;
                        }
                        if (mirroredAngle <= linePoints[0][point]) {
                            after = true;
                        }
                    }
                } else {
                    if (mirroredAngle >= linePoints[0][point]) {
                        before = true;
                    }
                    if (mirroredAngle <= linePoints[0][point]) {
                        after = true;
                    }
                }
                if (rangeStart2 <= linePoints[0][point] && linePoints[0][point] <= rangeEnd2 && viewTilt - fov / 2.0F <= hemisphere * linePoints[1][point] && hemisphere * linePoints[1][point] <= viewTilt + fov / 2.0F) {
                    constellationVisible[1][constellation] = true;
                }
                segment++;
                point++;
            }
            // A constellation that surrounds the view direction is drawn in both passes even if
            // none of its points is on screen, so its long lines still cross the view.
            if (after && before) {
                constellationVisible[0][constellation] = true;
                constellationVisible[1][constellation] = true;
            }
        }
    }

    // Turns the sky: 1 follows the real sidereal time, 2 and 3 rotate at a fixed speed.
    private void rotateSky(int mode) {
        long now = System.currentTimeMillis();
        if (mode == 1) {
            // Whole seconds since referenceEpochMs times degrees per sidereal second, reduced
            // modulo 360, minus a fixed offset that the time zone shifts: a 3600 second zone
            // offset shifts it by about 15.04 degrees.
            viewAngle = (float) (Math.abs(now - referenceEpochMs) / 1000L * (360.0 / siderealDaySeconds) % 360.0
                    - (190.2695182349059 - zoneOffsetSeconds * (360.0 / siderealDaySeconds))) * hemisphere;
            if (viewAngle >= 360.0F) {
                viewAngle -= 360.0F;
            }
            if (viewAngle < 0.0F) {
                viewAngle += 360.0F;
            }
        } else if (mode == 2) {
            if (lastRotateTime > 0L) {
                // 4.1666667e-06 degrees per millisecond times 86,400,000 ms gives 360 degrees, one
                // full turn per 24 hours; the first call only records the time.
                viewAngle += hemisphere * 4.1666667e-06F * (now - lastRotateTime);
            }
            lastRotateTime = now;
        } else if (mode == 3) {
            if (lastRotateTime > 0L) {
                // 0.0001 degrees per millisecond is 0.1 degree per second, so a full turn takes
                // one hour; draw calls this mode every 45 frames.
                viewAngle += hemisphere * 0.000100000005F * (now - lastRotateTime);
            }
            lastRotateTime = now;
        }
        // The steps map any value into 0 to just under 360: 719.5 becomes 359.5, -10 becomes 350,
        // and -400 is clamped to -360 and then becomes 0.
        if (viewAngle >= 720.0F) {
            viewAngle = 719.0F;
        }
        if (viewAngle >= 360.0F) {
            viewAngle -= 360.0F;
        }
        if (viewAngle <= -360.0F) {
            viewAngle = -360.0F;
        }
        if (viewAngle < 0.0F) {
            viewAngle += 360.0F;
        }
        // Rotation only shifts ranges and offsets; projected positions do not depend on viewAngle,
        // so no reprojection is needed.
        updateView(false);
    }

    /**
     * Maps color bucket 1 to 12 to an opaque ARGB value used as an AND mask; any other value
     * yields the last entry.
     */
    private static int starColor(int color) {
        return color == 1 ? 0xffffb740
                : color == 2 ? 0xffffc940
                : color == 3 ? 0xffffdb40
                : color == 4 ? 0xffffed40
                : color == 5 ? 0xffffff40
                : color == 6 ? 0xffffff66
                : color == 7 ? 0xffffff8c : color == 8 ? 0xffffffb2 : color == 9 ? 0xffffffd9 : color == 10 ? 0xffccccff : color == 11 ? 0xff9898ff : 0xff6767ff;
    }

    // Starts a meteor shape effect at the touch point when enough meteors are free.
    private void startEffect() {
        if (effectsEnabled) {
            // Counts meteors in state 0, which includes the low indices that may be flying as free
            // meteors.
            int free = 0;
            for (int index = 0; index < meteorPoolSize; index++) {
                if (meteorStates[index] == 0) {
                    free++;
                }
            }
            if (free != 0) {
                // Shuffles the five shape numbers by drawing without replacement: after picking,
                // every entry at or above the picked value takes its right neighbor, e.g. pool
                // 0,1,2,3,4 with 2 picked leaves 0,1,3,4.
                if (effectShapeSetting == 1) {
                    for (int index = 0; index < shapeCount; index++) {
                        shapePool[index] = index;
                    }
                    for (int pick = 0; pick < shapeCount; pick++) {
                        int shape = shapePool[Math.abs(random.nextInt() % (shapeCount - pick))];
                        shapeOrder[pick] = shape;
                        for (int index = 0; index < shapeCount - 1 - pick; index++) {
                            if (shapePool[index] >= shape) {
                                shapePool[index] = shapePool[index + 1];
                            }
                        }
                    }
                    // Uses the first shape in the shuffled order whose meteor count fits into the
                    // free meteors; meteors[0] serves as the lookup for shape sizes.
                    for (int pick = 0; pick < shapeCount; pick++) {
                        if (free >= meteors[0].getShapeSize(shapeOrder[pick])) {
                            for (int slot = 0; slot < 10; slot++) {
                                if (effectMembers[slot][0] != 0) {
                                    continue;
                                }
                                effectX[slot] = touchX;
                                effectY[slot] = touchY;
                                effectShapes[slot] = shapeOrder[pick];
                                // Shape 4 stands for a family of three shapes, so it is replaced
                                // by a random choice among 4, 5 and 6.
                                if (effectShapes[slot] == 4) {
                                    effectShapes[slot] = Math.abs(random.nextInt() % 3) + 4;
                                }
                                // Random size 10 or 11 per effect.
                                effectSizes[slot] = Math.abs(random.nextInt() % 2) + 10;
                                effectVariants[slot] = Math.abs(random.nextInt() % meteors[0].getShapeVariants());
                                // The member count is looked up again because shape 4 may have
                                // become 5 or 6.
                                effectMembers[slot][0] = meteors[0].getShapeSize(effectShapes[slot]);
                                int member = 1;
                                // Free meteors are claimed from the highest index down, leaving
                                // the low indices that draw animates as free meteors untouched as
                                // long as possible.
                                for (int index = meteorPoolSize - 1; index >= 0; index--) {
                                    if (meteorStates[index] == 0) {
                                        meteorStates[index] = 1;
                                        effectMembers[slot][member] = index;
                                        member++;
                                        if (member > effectMembers[slot][0]) {
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            // One effect per call: after the first shape that fits, the count
                            // rises and the method returns.
                            activeEffects++;
                            return;
                        }
                    }
                    return;
                }
                // Fixed shape from the setting, e.g. setting 3 requests shape 1; it starts only if
                // enough meteors are free.
                if (free >= meteors[0].getShapeSize(effectShapeSetting - 2)) {
                    for (int slot = 0; slot < 10; slot++) {
                        if (effectMembers[slot][0] != 0) {
                            continue;
                        }
                        effectX[slot] = touchX;
                        effectY[slot] = touchY;
                        effectShapes[slot] = effectShapeSetting - 2;
                        if (effectShapes[slot] == 4) {
                            effectShapes[slot] = Math.abs(random.nextInt() % 3) + 4;
                        }
                        effectSizes[slot] = Math.abs(random.nextInt() % 2) + 10;
                        effectVariants[slot] = Math.abs(random.nextInt() % meteors[0].getShapeVariants());
                        effectMembers[slot][0] = meteors[0].getShapeSize(effectShapes[slot]);
                        int member = 1;
                        for (int index = meteorPoolSize - 1; index >= 0; index--) {
                            if (meteorStates[index] == 0) {
                                meteorStates[index] = 1;
                                effectMembers[slot][member] = index;
                                member++;
                                if (member > effectMembers[slot][0]) {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    activeEffects++;
                }
            }
        }
    }

    // Reads the star catalogue and constellation lines and prepares the meteor bitmaps.
    private boolean loadData() {
        // Catalogue rows are first read into temporary arrays in file order, then copied into the
        // fields rotated to start at the smallest angle.
        float[][] positions = new float[2][28000];
        byte[] colors = new byte[28000];
        byte[] magnitudes = new byte[28000];
        // AND masks giving the four tinted head variants stored in meteorBitmaps columns 1 to 4.
        int[] meteorTints = {0xffff7373, Color.YELLOW, Color.GREEN, 0xff40a0ff};
        for (int index = 0; index < 15; index++) {
            magnitudeCounts[index] = 0;
        }
        for (int index = 0; index < 31; index++) {
            linePointCounts[index] = 0;
        }
        // Years before the base year count as the base year, so the shift below is never negative.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (year < 2000) {
            year = 2000;
        }
        year -= 2000;
        // shift of the angle per year since 2000
        float precession = 0.013953488F * year;
        // Starts at 1.0, so only an angle below one degree is remembered; if none occurs,
        // firstIndex stays 0 and no rotation happens.
        float smallestAngle = 1.0F;
        InputStream stream = null;
        int firstIndex = 0;
        BufferedReader reader = null;
        // The eight catalogue resources are appended in order into one list, each with its first
        // line skipped.
        for (int file = 0; file < 8; file++) {
            try {
                switch (file) {
                    case 0:
                        stream = resources.openRawResource(R.raw.conversion_1);
                        break;
                    case 1:
                        stream = resources.openRawResource(R.raw.conversion_2);
                        break;
                    case 2:
                        stream = resources.openRawResource(R.raw.conversion_3);
                        break;
                    case 3:
                        stream = resources.openRawResource(R.raw.conversion_4);
                        break;
                    case 4:
                        stream = resources.openRawResource(R.raw.conversion_5);
                        break;
                    case 5:
                        stream = resources.openRawResource(R.raw.conversion_6);
                        break;
                    case 6:
                        stream = resources.openRawResource(R.raw.conversion_7);
                        break;
                    default:
                        stream = resources.openRawResource(R.raw.conversion_8);
                        break;
                }
                reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
                reader.readLine();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    try {
                        // Fixed columns: characters 0 to 6 hold the angle, 13 to 19 the vertical
                        // coordinate, 26 to 30 the magnitude and 32 onward the color index;
                        // unparsable angle or coordinate becomes 0.
                        positions[0][magnitudeCounts[14]] = Float.parseFloat(line.substring(0, 7)) + precession;
                        if (positions[0][magnitudeCounts[14]] >= 360.0F) {
                            positions[0][magnitudeCounts[14]] -= 360.0F;
                        }
                        if (positions[0][magnitudeCounts[14]] < smallestAngle) {
                            smallestAngle = positions[0][magnitudeCounts[14]];
                            firstIndex = magnitudeCounts[14];
                        }
                    } catch (NumberFormatException e) {
                        positions[0][magnitudeCounts[14]] = 0.0F;
                    }
                    try {
                        positions[1][magnitudeCounts[14]] = Float.parseFloat(line.substring(13, 20));
                    } catch (NumberFormatException e) {
                        positions[1][magnitudeCounts[14]] = 0.0F;
                    }
                    // Defaults keep a bad color index at 0.65 (bucket 5) and a bad magnitude at 8
                    // (faintest bucket 13).
                    float colorIndex = 0.65F;
                    try {
                        colorIndex = Float.parseFloat(line.substring(32));
                    } catch (NumberFormatException e) {
                    }
                    // Higher color index gives a lower color number: 1.6 gives 1, 0.65 gives 5 and
                    // -0.3 gives 12.
                    colors[magnitudeCounts[14]] = colorIndex > 1.5F ? (byte) 1
                            : colorIndex > 1.275F ? (byte) 2
                            : colorIndex > 0.98F ? (byte) 3
                            : colorIndex > 0.745F ? (byte) 4
                            : colorIndex > 0.64F ? (byte) 5
                            : colorIndex > 0.525F ? (byte) 6
                            : colorIndex > 0.39F ? (byte) 7
                            : colorIndex > 0.24F ? (byte) 8
                            : colorIndex > 0.075F ? (byte) 9
                            : colorIndex > -0.08F ? (byte) 10 : colorIndex > -0.23F ? (byte) 11 : (byte) 12;
                    float magnitude = 8.0F;
                    try {
                        magnitude = Float.parseFloat(line.substring(26, 31));
                    } catch (NumberFormatException e) {
                    }
                    // Magnitude is split into half-magnitude steps below 3 and whole steps above,
                    // e.g. 3.2 gives bucket 9 and -0.7 gives bucket 1.
                    if (magnitude > 7.0F) {
                        magnitudes[magnitudeCounts[14]] = 13;
                        magnitudeCounts[13]++;
                    } else if (magnitude > 6.0F) {
                        magnitudes[magnitudeCounts[14]] = 12;
                        magnitudeCounts[12]++;
                    } else if (magnitude > 5.0F) {
                        magnitudes[magnitudeCounts[14]] = 11;
                        magnitudeCounts[11]++;
                    } else if (magnitude > 4.0F) {
                        magnitudes[magnitudeCounts[14]] = 10;
                        magnitudeCounts[10]++;
                    } else if (magnitude > 3.0F) {
                        magnitudes[magnitudeCounts[14]] = 9;
                        magnitudeCounts[9]++;
                    } else if (magnitude > 2.5F) {
                        magnitudes[magnitudeCounts[14]] = 8;
                        magnitudeCounts[8]++;
                    } else if (magnitude > 2.0F) {
                        magnitudes[magnitudeCounts[14]] = 7;
                        magnitudeCounts[7]++;
                    } else if (magnitude > 1.5F) {
                        magnitudes[magnitudeCounts[14]] = 6;
                        magnitudeCounts[6]++;
                    } else if (magnitude > 1.0F) {
                        magnitudes[magnitudeCounts[14]] = 5;
                        magnitudeCounts[5]++;
                    } else if (magnitude > 0.5F) {
                        magnitudes[magnitudeCounts[14]] = 4;
                        magnitudeCounts[4]++;
                    } else if (magnitude > 0.0F) {
                        magnitudes[magnitudeCounts[14]] = 3;
                        magnitudeCounts[3]++;
                    } else if (magnitude > -0.5F) {
                        magnitudes[magnitudeCounts[14]] = 2;
                        magnitudeCounts[2]++;
                    } else if (magnitude > -1.0F) {
                        magnitudes[magnitudeCounts[14]] = 1;
                        magnitudeCounts[1]++;
                    } else {
                        magnitudes[magnitudeCounts[14]] = 0;
                        magnitudeCounts[0]++;
                    }
                    magnitudeCounts[14]++;
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                    stream = null;
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                    reader = null;
                }
            }
        }
        // rotate the catalogue so that it starts at the smallest angle
        int tailCount = magnitudeCounts[14] - firstIndex;
        // Rotation example: 5 stars with firstIndex 3 copy entries 3 and 4 to positions 0 and 1,
        // then entries 0, 1 and 2 to positions 2, 3 and 4.
        for (int index = 0; index < tailCount; index++) {
            starPositions[0][index] = positions[0][index + firstIndex];
            starPositions[1][index] = positions[1][index + firstIndex];
            starColors[index] = colors[index + firstIndex];
            starMagnitudes[index] = magnitudes[index + firstIndex];
        }
        for (int index = 0; index < firstIndex; index++) {
            starPositions[0][index + tailCount] = positions[0][index];
            starPositions[1][index + tailCount] = positions[1][index];
            starColors[index + tailCount] = colors[index];
            starMagnitudes[index + tailCount] = magnitudes[index];
        }
        // Line file format: an "info" line opens a constellation with two names and a label point,
        // plain lines add points, and an "end" line closes it.
        constellationCount = 0;
        try {
            stream = resources.openRawResource(R.raw.constellation_lines);
            reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.indexOf("info") != -1) {
                    // The info line is split at '|': the first field after the marker is name 0,
                    // the next name 1, and the remainder holds the label angle in columns 0 to 6
                    // and the vertical coordinate from column 8.
                    String rest = line.substring(line.indexOf('|') + 1);
                    constellationNames[0][constellationCount] = rest.substring(0, rest.indexOf('|'));
                    String rest2 = rest.substring(rest.indexOf('|') + 1);
                    constellationNames[1][constellationCount] = rest2.substring(0, rest2.indexOf('|'));
                    String position = rest2.substring(rest2.indexOf('|') + 1);
                    try {
                        linePoints[0][linePointCounts[30]] = Float.parseFloat(position.substring(0, 7)) + precession;
                        if (linePoints[0][linePointCounts[30]] >= 360.0F) {
                            linePoints[0][linePointCounts[30]] -= 360.0F;
                        }
                    } catch (NumberFormatException e) {
                        linePoints[0][linePointCounts[30]] = 0.0F;
                    }
                    try {
                        linePoints[1][linePointCounts[30]] = Float.parseFloat(position.substring(8));
                    } catch (NumberFormatException e) {
                        linePoints[1][linePointCounts[30]] = 0.0F;
                    }
                    // Each point raises both the constellation's own count and the overall total
                    // in entry 30.
                    linePointCounts[constellationCount]++;
                    linePointCounts[30]++;
                    continue;
                }
                if (line.indexOf("end") != -1) {
                    constellationCount++;
                    continue;
                }
                if (line.length() > 0) {
                    try {
                        // Plain point lines use the same column layout as the star catalogue for
                        // angle and vertical coordinate.
                        linePoints[0][linePointCounts[30]] = Float.parseFloat(line.substring(0, 7)) + precession;
                        if (linePoints[0][linePointCounts[30]] >= 360.0F) {
                            linePoints[0][linePointCounts[30]] -= 360.0F;
                        }
                    } catch (NumberFormatException e) {
                        linePoints[0][linePointCounts[30]] = 0.0F;
                    }
                    try {
                        linePoints[1][linePointCounts[30]] = Float.parseFloat(line.substring(13, 20));
                    } catch (NumberFormatException e) {
                        linePoints[1][linePointCounts[30]] = 0.0F;
                    }
                    linePointCounts[constellationCount]++;
                    linePointCounts[30]++;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Meteor bitmaps are built only once; column 1 being set marks that an earlier call
        // already did the work.
        if (meteorBitmaps[0][1] == null) {
            meteorBitmaps[0][0] = BitmapFactory.decodeResource(resources, R.drawable.meteor_0);
            meteorBitmaps[1][0] = BitmapFactory.decodeResource(resources, R.drawable.meteor_1);
            meteorBitmaps[2][0] = BitmapFactory.decodeResource(resources, R.drawable.meteor_2);
            meteorBitmaps[3][0] = BitmapFactory.decodeResource(resources, R.drawable.meteor_3);
            meteorBitmaps[4][0] = BitmapFactory.decodeResource(resources, R.drawable.meteor_4);
            meteorBitmaps[5][0] = BitmapFactory.decodeResource(resources, R.drawable.meteor_5);
            meteorBitmaps[6][0] = BitmapFactory.decodeResource(resources, R.drawable.meteor_6);
            meteorBitmaps[7][0] = BitmapFactory.decodeResource(resources, R.drawable.meteor_7);
            meteorBitmaps[8][0] = BitmapFactory.decodeResource(resources, R.drawable.meteor_8);
            meteorBitmaps[9][0] = BitmapFactory.decodeResource(resources, R.drawable.meteor_9);
            // Each head is copied four times with its pixels ANDed with one tint mask; the source
            // pixels are fetched again per tint because the previous pass overwrote the buffer.
            for (int kind = 0; kind < 10; kind++) {
                int bitmapWidth = meteorBitmaps[kind][0].getWidth();
                int bitmapHeight = meteorBitmaps[kind][0].getHeight();
                meteorWidths[kind] = bitmapWidth;
                meteorHeights[kind] = bitmapHeight;
                int[] pixels = new int[bitmapWidth * bitmapHeight];
                for (int tint = 0; tint < 4; tint++) {
                    meteorBitmaps[kind][0].getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                    for (int y = 0; y < bitmapHeight; y++) {
                        for (int x = 0; x < bitmapWidth; x++) {
                            pixels[y * bitmapWidth + x] = pixels[y * bitmapWidth + x] & meteorTints[tint];
                        }
                    }
                    meteorBitmaps[kind][tint + 1] = Bitmap.createBitmap(pixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                }
            }
            // Meteors get the head dimensions before column 0 is replaced by the tail bitmaps
            // below.
            for (int index = 0; index < meteorPoolSize; index++) {
                meteors[index].setSizes(meteorWidths, meteorHeights);
            }
            meteorBitmaps[0][0] = BitmapFactory.decodeResource(resources, R.drawable.tail_0);
            meteorBitmaps[1][0] = BitmapFactory.decodeResource(resources, R.drawable.tail_1);
            meteorBitmaps[2][0] = BitmapFactory.decodeResource(resources, R.drawable.tail_2);
            meteorBitmaps[3][0] = BitmapFactory.decodeResource(resources, R.drawable.tail_3);
            meteorBitmaps[4][0] = BitmapFactory.decodeResource(resources, R.drawable.tail_4);
            meteorBitmaps[5][0] = BitmapFactory.decodeResource(resources, R.drawable.tail_5);
            meteorBitmaps[6][0] = BitmapFactory.decodeResource(resources, R.drawable.tail_6);
            meteorBitmaps[7][0] = BitmapFactory.decodeResource(resources, R.drawable.tail_7);
            meteorBitmaps[8][0] = BitmapFactory.decodeResource(resources, R.drawable.tail_8);
            meteorBitmaps[9][0] = BitmapFactory.decodeResource(resources, R.drawable.tail_9);
            for (int kind = 0; kind < 10; kind++) {
                // Tail half widths are used to center tail sprites on trail points.
                tailHalfSize[kind] = meteorBitmaps[kind][0].getWidth() / 2.0F;
            }
        }
        return true;
    }

    // Returns the CPU load in percent since the last call, or -1 when /proc/stat cannot be read.
    private int readCpuLoad() {
        InputStream stream = null;
        int load = 100;
        BufferedReader reader = null;
        long total;
        try {
            // Runs cat on /proc/stat and reads only its first line, the aggregate line whose
            // fields are cpu, an empty field from the double space, then user, nice, system and
            // idle counters.
            process = runtime.exec("cat /proc/stat");
            stream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            String line = reader.readLine();
            if (line == null) {
                throw new IOException("/proc/stat gave no line");
            }
            String[] fields = line.split(" ");
            total = 0L;
            for (int column = 0; column < 4; column++) {
                // The previous reading moves to row 0 before the new one is parsed; a field that
                // fails to parse keeps the old value, giving a difference of 0.
                cpuTimes[0][column] = cpuTimes[1][column];
                try {
                    cpuTimes[1][column] = Long.parseLong(fields[column + 2]);
                } catch (NumberFormatException e) {
                    cpuTimes[1][column] = cpuTimes[0][column];
                }
                cpuTimes[2][column] = cpuTimes[1][column] - cpuTimes[0][column];
                total += cpuTimes[2][column];
            }
        } catch (IOException e) {
            // A read failure is marked with -1 and becomes the -1 result below.
            total = -1L;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            // The process is destroyed on every path, so no cat process outlives the call.
            if (process != null) {
                process.destroy();
            }
        }
        // The busy share is (user + nice + system) differences over the sum of all four: e.g. 30,
        // 0, 20 and 50 give 50 percent; a zero total reports 0 and a result over 100 leaves 100.
        if (total == -1L) {
            load = -1;
        } else if (total == 0L) {
            load = 0;
        } else {
            int busy = (int) ((cpuTimes[2][0] + cpuTimes[2][1] + cpuTimes[2][2]) * 100L / total);
            if (busy <= 100) {
                load = busy;
            }
        }
        return load;
    }

    /**
     * Clamps non-positive sizes to 1 so later divisions by width and height stay defined, then
     * rebuilds layout and bitmaps and returns their error ids.
     */
    final int setSize(int surfaceWidth, int surfaceHeight) {
        if (surfaceWidth > 0) {
            this.surfaceWidth = surfaceWidth;
        } else {
            this.surfaceWidth = 1;
        }
        if (surfaceHeight > 0) {
            this.surfaceHeight = surfaceHeight;
        } else {
            this.surfaceHeight = 1;
        }
        return layout(true);
    }

    /**
     * Returns how long to wait before the next frame, shortening the wait by the previous frame's
     * overrun: at 18 fps the period is 55 ms, so 70 ms elapsed gives 55 - 15 = 40 and 120 ms
     * elapsed gives 0. The first call after resume returns the full period.
     */
    final long nextFrameDelay() {
        long delay = 0L;
        long now = System.currentTimeMillis();
        if (lastFrameTime == 0L) {
            delay = 1000L / fps;
        } else {
            long remaining = 1000L / fps - (now - lastFrameTime - 1000L / fps);
            if (remaining >= 0L) {
                delay = remaining;
            }
        }
        lastFrameTime = now;
        return delay;
    }

    /**
     * Stores the angle as given; callers must trigger updateView themselves, and no normalization
     * happens here.
     */
    final void setViewAngle(float viewAngle) {
        this.viewAngle = viewAngle;
    }

    /**
     * Records the anchor for the next shape effect or clock; fractions are truncated.
     */
    final void setTouchPoint(float x, float y) {
        touchX = (int) x;
        touchY = (int) y;
    }

    /**
     * Moves the meteor launch center only when forced or when centerTouchMode is 2; a coordinate
     * outside the view resets that axis to the middle.
     */
    final void setCenter(float x, float y, boolean force) {
        if (force || centerTouchMode == 2) {
            if (!(x < 0.0F) && !(x > width)) {
                centerX = (int) x;
                relativeCenterX = x / width;
            } else {
                centerX = width / 2;
                relativeCenterX = 0.5F;
            }
            if (!(y < 0.0F) && !(y > height)) {
                centerY = (int) y;
                relativeCenterY = y / height;
            } else {
                centerY = height / 2;
                relativeCenterY = 0.5F;
            }
        }
    }

    /**
     * Any negative state clears loaded, so draw shows the license message from then on.
     */
    final void setLicenseState(int licenseState) {
        this.licenseState = licenseState;
        if (this.licenseState < 0) {
            loaded = false;
        }
    }

    /**
     * Level 0 hides lines; otherwise alpha is 60 plus 5 per level above 5, e.g. level 1 gives 40
     * and level 10 gives 85.
     */
    final void setConstellationLines(int level, boolean showNames) {
        if (level == 0) {
            lineAlpha = 0;
        } else {
            lineAlpha = (level - 5) * 5 + 60;
        }
        this.showNames = showNames;
    }

    /**
     * Replaces the tinted star bitmaps with set "0", "1", "2" or, for any other string, the fourth
     * set.
     */
    final void loadStarBitmaps(String set) {
        // Old tinted copies are recycled first so the new set does not double the bitmap memory.
        for (int size = 0; size < 10; size++) {
            for (int color = 1; color < 13; color++) {
                if (starBitmaps[size][color] != null) {
                    starBitmaps[size][color].recycle();
                    starBitmaps[size][color] = null;
                }
            }
        }
        if (set.equals("0")) {
            starBitmaps[0][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi_0);
            starBitmaps[1][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi_1);
            starBitmaps[2][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi_2);
            starBitmaps[3][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi_3);
            starBitmaps[4][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi_4);
            starBitmaps[5][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi_5);
            starBitmaps[6][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi_6);
            starBitmaps[7][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi_7);
            starBitmaps[8][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi_8);
            starBitmaps[9][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi_9);
        } else if (set.equals("1")) {
            starBitmaps[0][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi1_0);
            starBitmaps[1][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi1_1);
            starBitmaps[2][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi1_2);
            starBitmaps[3][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi1_3);
            starBitmaps[4][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi1_4);
            starBitmaps[5][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi1_5);
            starBitmaps[6][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi1_6);
            starBitmaps[7][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi1_7);
            starBitmaps[8][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi1_8);
            starBitmaps[9][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi1_9);
        } else if (set.equals("2")) {
            starBitmaps[0][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi2_0);
            starBitmaps[1][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi2_1);
            starBitmaps[2][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi2_2);
            starBitmaps[3][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi2_3);
            starBitmaps[4][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi2_4);
            starBitmaps[5][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi2_5);
            starBitmaps[6][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi2_6);
            starBitmaps[7][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi2_7);
            starBitmaps[8][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi2_8);
            starBitmaps[9][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi2_9);
        } else {
            starBitmaps[0][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi3_0);
            starBitmaps[1][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi3_1);
            starBitmaps[2][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi3_2);
            starBitmaps[3][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi3_3);
            starBitmaps[4][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi3_4);
            starBitmaps[5][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi3_5);
            starBitmaps[6][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi3_6);
            starBitmaps[7][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi3_7);
            starBitmaps[8][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi3_8);
            starBitmaps[9][0] = BitmapFactory.decodeResource(resources, R.drawable.hoshi3_9);
        }
        // For each size, twelve tinted copies are made by ANDing every non-white pixel with the
        // color mask; pure white pixels stay white so star cores keep their brightness.
        for (int size = 0; size < 10; size++) {
            int bitmapWidth = starBitmaps[size][0].getWidth();
            int bitmapHeight = starBitmaps[size][0].getHeight();
            // Stars are centered using half the width only, which assumes square bitmaps.
            starHalfSize[size] = bitmapWidth / 2.0F;
            int[] pixels = new int[bitmapWidth * bitmapHeight];
            for (int color = 0; color < 12; color++) {
                starBitmaps[size][0].getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                for (int y = 0; y < bitmapHeight; y++) {
                    for (int x = 0; x < bitmapWidth; x++) {
                        int pixel = pixels[y * bitmapWidth + x];
                        if (pixel != Color.WHITE) {
                            pixels[y * bitmapWidth + x] = pixel & starColor(color + 1);
                        }
                    }
                }
                starBitmaps[size][color + 1] = Bitmap.createBitmap(pixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            }
        }
        // The decoded sources are no longer needed once tinted, so they are recycled and column 0
        // is left empty.
        for (int size = 0; size < 10; size++) {
            starBitmaps[size][0].recycle();
            starBitmaps[size][0] = null;
        }
    }

    /**
     * Unparsable style falls back to 2; cpuLoadThreshold also marks the threshold line on the CPU
     * bar and sets when overloaded triggers.
     */
    final void setDisplayOptions(String style, boolean showCpuLoad, int cpuLoadThreshold) {
        try {
            starStyle = Integer.parseInt(style);
        } catch (NumberFormatException e) {
            starStyle = 2;
        }
        this.showCpuLoad = showCpuLoad;
        this.cpuLoadThreshold = cpuLoadThreshold;
    }

    /**
     * Resets fps to the default so adaptive changes start from 18 again.
     */
    final void setAdaptiveFps(boolean adaptiveFps) {
        this.adaptiveFps = adaptiveFps;
        fps = defaultFps;
    }

    /**
     * Level 4 gives 60 degrees and any level of 10 or more is capped at 90; relayout recomputes
     * scale and projection without rebuilding bitmaps.
     */
    final void setFieldOfView(boolean relayout, int level, float viewTilt) {
        baseFov = (level - 1) * 5 + 45;
        this.viewTilt = viewTilt;
        if (baseFov > 90) {
            baseFov = 90;
        }
        if (relayout) {
            layout(false);
        }
    }

    /**
     * Switching hemisphere mirrors the current angle to 360 minus it, keeping the same sky
     * direction on screen; 0 stays 0.
     */
    final void setHemisphere(boolean relayout, String hemisphere) {
        if (hemisphere.equals("n")) {
            this.hemisphere = -1;
        } else {
            this.hemisphere = 1;
        }
        if (viewAngle != 0.0F) {
            viewAngle = 360.0F - viewAngle;
        }
        // Same normalization as rotateSky, keeping the mirrored angle in 0 to just under 360.
        if (viewAngle >= 720.0F) {
            viewAngle = 719.0F;
        }
        if (viewAngle >= 360.0F) {
            viewAngle -= 360.0F;
        }
        if (viewAngle <= -360.0F) {
            viewAngle = -360.0F;
        }
        if (viewAngle < 0.0F) {
            viewAngle += 360.0F;
        }
        if (relayout) {
            layout(false);
        }
    }

    /**
     * Type "d" selects the digital clock and anything else the hand clock; "24" selects the 24
     * hour format. Size is offset by 3, so size 2 gives glyph size 5.
     */
    final void setClock(boolean clockEnabled, String type, String format, int size) {
        this.clockEnabled = clockEnabled;
        if (type.equals("d")) {
            clockType = 1;
        } else {
            clockType = 2;
        }
        if (format.equals("24")) {
            clockFormat = 1;
        } else {
            clockFormat = 2;
        }
        clockSize = size + 3;
    }

    /**
     * Frees the previous bitmaps before decoding; with scale false the scaled copy is left for the
     * next layout to build.
     */
    final void setBackground(boolean scale, boolean backgroundEnabled, int backgroundRow) {
        this.backgroundEnabled = backgroundEnabled;
        this.backgroundRow = backgroundRow;
        if (backgroundSource != null) {
            backgroundSource.recycle();
            backgroundSource = null;
        }
        if (background != null) {
            background.recycle();
            background = null;
        }
        if (backgroundEnabled) {
            try {
                backgroundSource = BitmapFactory.decodeResource(resources, R.drawable.background);
                if (scale) {
                    matrix.reset();
                    matrix.postScale(width / 240.0F, height / 320.0F);
                    // Same 240 by 320 window and stretch as in layout.
                    background = Bitmap.createBitmap(backgroundSource, 0, this.backgroundRow * 16, 240, 320, matrix, true);
                }
            } catch (OutOfMemoryError e) {
                this.backgroundEnabled = false;
                if (backgroundSource != null) {
                    backgroundSource.recycle();
                    backgroundSource = null;
                }
                if (background != null) {
                    background.recycle();
                    background = null;
                }
                // After cleanup the error is rethrown so the caller learns that the background was
                // disabled.
                throw e;
            }
        }
    }

    final void setClouds(boolean scale, boolean cloudEnabled, int cloudSpeed, int opacity) {
        this.cloudEnabled = cloudEnabled;
        this.cloudSpeed = cloudSpeed;
        // Opacity levels 1 to 9 set alpha 0x55 to 0xdd in steps of 0x11; any other value gives
        // 0xee.
        if (opacity == 1) {
            cloudColor = 0x55ffffff;
        } else if (opacity == 2) {
            cloudColor = 0x66ffffff;
        } else if (opacity == 3) {
            cloudColor = 0x77ffffff;
        } else if (opacity == 4) {
            cloudColor = 0x88ffffff;
        } else if (opacity == 5) {
            cloudColor = 0x99ffffff;
        } else if (opacity == 6) {
            cloudColor = 0xaaffffff;
        } else if (opacity == 7) {
            cloudColor = 0xbbffffff;
        } else if (opacity == 8) {
            cloudColor = 0xccffffff;
        } else if (opacity == 9) {
            cloudColor = 0xddffffff;
        } else {
            cloudColor = 0xeeffffff;
        }
        // Scrolling restarts from the left whenever clouds are reconfigured.
        cloudOffset = 0;
        if (cloudSource != null) {
            cloudSource.recycle();
            cloudSource = null;
        }
        if (cloud != null) {
            cloud.recycle();
            cloud = null;
        }
        if (cloudEnabled) {
            try {
                cloudSource = BitmapFactory.decodeResource(resources, R.drawable.kumo);
                if (scale) {
                    if (width > height) {
                        if (cloudSource.getHeight() < height / 2) {
                            cloud = Bitmap.createScaledBitmap(cloudSource, width, cloudSource.getHeight(), true);
                        } else {
                            float factor = (float) width / cloudSource.getWidth();
                            matrix.reset();
                            matrix.postScale(factor, 1.0F);
                            cloud = Bitmap.createBitmap(cloudSource, 0, 0, cloudSource.getWidth(), height / 2, matrix, true);
                        }
                    } else {
                        float factor = (float) width / cloudSource.getWidth();
                        cloud = Bitmap.createScaledBitmap(cloudSource, width, (int) (factor * cloudSource.getHeight()), true);
                    }
                }
            } catch (OutOfMemoryError e) {
                this.cloudEnabled = false;
                if (cloudSource != null) {
                    cloudSource.recycle();
                    cloudSource = null;
                }
                if (cloud != null) {
                    cloud.recycle();
                    cloud = null;
                }
                throw e;
            }
        }
    }

    /**
     * The type string's first character is the layout and the rest the picture number, e.g. "32"
     * gives layout 3 with picture 2; a non-numeric type falls back to layout 1 and picture 1.
     */
    final void setForeground(boolean scale, boolean foregroundEnabled, String type, boolean alternate) {
        this.foregroundEnabled = foregroundEnabled;
        int picture;
        try {
            foregroundLayout = Integer.parseInt(type.substring(0, 1));
            picture = Integer.parseInt(type.substring(1));
        } catch (NumberFormatException e) {
            foregroundLayout = 1;
            picture = 1;
        }
        if (foregroundSource != null) {
            foregroundSource.recycle();
            foregroundSource = null;
        }
        if (foreground != null) {
            foreground.recycle();
            foreground = null;
        }
        if (foregroundEnabled) {
            try {
                // Pictures 2 to 5 have their own resources and anything else uses picture 1;
                // alternate selects the variant with the "s" suffix.
                if (picture == 2) {
                    if (alternate) {
                        foregroundSource = BitmapFactory.decodeResource(resources, R.drawable.foreground_2s);
                    } else {
                        foregroundSource = BitmapFactory.decodeResource(resources, R.drawable.foreground_2);
                    }
                } else if (picture == 3) {
                    if (alternate) {
                        foregroundSource = BitmapFactory.decodeResource(resources, R.drawable.foreground_3s);
                    } else {
                        foregroundSource = BitmapFactory.decodeResource(resources, R.drawable.foreground_3);
                    }
                } else if (picture == 4) {
                    if (alternate) {
                        foregroundSource = BitmapFactory.decodeResource(resources, R.drawable.foreground_4s);
                    } else {
                        foregroundSource = BitmapFactory.decodeResource(resources, R.drawable.foreground_4);
                    }
                } else if (picture == 5) {
                    if (alternate) {
                        foregroundSource = BitmapFactory.decodeResource(resources, R.drawable.foreground_5s);
                    } else {
                        foregroundSource = BitmapFactory.decodeResource(resources, R.drawable.foreground_5);
                    }
                } else if (alternate) {
                    foregroundSource = BitmapFactory.decodeResource(resources, R.drawable.foreground_1s);
                } else {
                    foregroundSource = BitmapFactory.decodeResource(resources, R.drawable.foreground_1);
                }
                // Scaling repeats layout's foreground rules; with scale false the scaled copy
                // waits for the next layout.
                if (scale) {
                    if (foregroundLayout == 1) {
                        if (width > height) {
                            float factor = height * 80.0F / 100.0F / foregroundSource.getHeight();
                            foreground = Bitmap.createScaledBitmap(foregroundSource, (int) (factor * foregroundSource.getWidth()), height * 80 / 100, true);
                        } else {
                            float factor = height / 2.0F / foregroundSource.getHeight();
                            foreground = Bitmap.createScaledBitmap(foregroundSource, (int) (factor * foregroundSource.getWidth()), height / 2, true);
                        }
                    } else if (foregroundLayout == 2) {
                        if (width > height) {
                            float factor = (float) width / foregroundSource.getWidth();
                            matrix.reset();
                            matrix.postScale(factor, factor);
                            foreground = Bitmap.createBitmap(foregroundSource, 0, 0, foregroundSource.getWidth(), foregroundSource.getHeight() * 25 / 100, matrix, true);
                        } else {
                            float factor = (float) width / foregroundSource.getWidth();
                            foreground = Bitmap.createScaledBitmap(foregroundSource, width, (int) (factor * foregroundSource.getHeight()), true);
                        }
                    } else if (foregroundLayout == 3) {
                        if (width > height) {
                            float factor = (float) width / foregroundSource.getWidth();
                            matrix.reset();
                            matrix.postScale(factor, factor);
                            foreground = Bitmap.createBitmap(foregroundSource, 0, 0, foregroundSource.getWidth(), foregroundSource.getHeight() * 50 / 100, matrix, true);
                        } else {
                            float factor = (float) width / foregroundSource.getWidth();
                            foreground = Bitmap.createScaledBitmap(foregroundSource, width, (int) (factor * foregroundSource.getHeight()), true);
                        }
                    } else if (foregroundLayout == 4) {
                        if (width > height) {
                            float factor = (float) width / foregroundSource.getWidth();
                            matrix.reset();
                            matrix.postScale(factor, factor);
                            foreground = Bitmap.createBitmap(foregroundSource, 0, 0, foregroundSource.getWidth(), foregroundSource.getHeight() * 75 / 100, matrix, true);
                        } else {
                            float factor = (float) width / foregroundSource.getWidth();
                            foreground = Bitmap.createScaledBitmap(foregroundSource, width, (int) (factor * foregroundSource.getHeight()), true);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                this.foregroundEnabled = false;
                if (foregroundSource != null) {
                    foregroundSource.recycle();
                    foregroundSource = null;
                }
                if (foreground != null) {
                    foreground.recycle();
                    foreground = null;
                }
                throw e;
            }
        }
    }

    // Draws one frame; request 1 starts a shape effect, any other non-zero value shows the clock.
    // Returns true when an error or overload message was drawn.
    final boolean draw(Canvas canvas, int request, boolean adjusting, boolean preview) {
        // The frame is always cleared first, also when only an error message follows.
        canvas.drawColor(Color.BLACK);
        if (loaded) {
            frameCount++;
            // Requests are handled before drawing: 1 starts a shape effect, while any other
            // non-zero value replaces all effects with the clock if it is enabled.
            if (request != 0) {
                if (request == 1) {
                    startEffect();
                } else if (clockEnabled) {
                    clockEffectActive = true;
                    // The clock takes over the whole pool: every meteor is queued for the clock
                    // and reset, which also cancels free meteors in flight.
                    for (int index = 0; index < meteorPoolSize; index++) {
                        meteorStates[index] = 11;
                        meteors[index].reset();
                    }
                    for (int slot = 0; slot < 10; slot++) {
                        effectMembers[slot][0] = 0;
                    }
                    activeEffects = 0;
                    // The clock is centered horizontally at the touch height, clamped into the
                    // view.
                    int middle = width / 2;
                    int clockY = touchY;
                    if (clockY < 0) {
                        clockY = 0;
                    }
                    if (clockY > height) {
                        clockY = height;
                    }
                    if (clockType == 1) {
                        calendar = Calendar.getInstance();
                        int shift;
                        if (clockFormat == 1) {
                            // In 24 hour mode the AM/PM glyph is dropped (-1); in 12 hour mode
                            // glyph 11 or 12 marks AM or PM.
                            clockDigits[0] = -1;
                            clockDigits[1] = calendar.get(Calendar.HOUR_OF_DAY) / 10;
                            clockDigits[2] = calendar.get(Calendar.HOUR_OF_DAY) % 10;
                            shift = 0;
                        } else {
                            if (calendar.get(Calendar.AM_PM) == 0) {
                                clockDigits[0] = 11;
                            } else {
                                clockDigits[0] = 12;
                            }
                            clockDigits[1] = calendar.get(Calendar.HOUR) / 10;
                            clockDigits[2] = calendar.get(Calendar.HOUR) % 10;
                            // Half a glyph width shifts the whole clock right to make room for the
                            // AM/PM glyph.
                            shift = clockSize * 8 / 2;
                        }
                        clockDigits[3] = 10;
                        clockDigits[4] = calendar.get(Calendar.MINUTE) / 10;
                        clockDigits[5] = calendar.get(Calendar.MINUTE) % 10;
                        int firstMeteor = 0;
                        // Glyph anchors for size 5 at density 2 in 24 hour mode: hour digits at
                        // middle - 140 and middle - 60, separator at middle, minutes at middle +
                        // 60 and middle + 140.
                        for (int digit = 0; digit < 6; digit++) {
                            if (digit < 3) {
                                effectX[digit] = middle - (int) ((clockSize * 6 + clockSize * 8 * (2 - digit) - shift) * density);
                            } else if (digit == 3) {
                                effectX[digit] = (int) (shift * density) + middle;
                            } else {
                                effectX[digit] = (int) ((clockSize * 6 + clockSize * 8 * (digit - 4) + shift) * density) + middle;
                            }
                            effectY[digit] = clockY;
                            // A dropped glyph gets no members, so its group stays empty.
                            if (clockDigits[digit] == -1) {
                                effectMembers[digit][0] = 0;
                            } else {
                                effectShapes[digit] = clockDigits[digit];
                                effectMembers[digit][0] = meteors[0].getDigitSize(effectShapes[digit]);
                                activeEffects++;
                            }
                            effectSizes[digit] = clockSize;
                            effectVariants[digit] = 0;
                            // Clock glyphs take consecutive pool indices starting at 0;
                            // firstMeteor carries the running offset from glyph to glyph.
                            for (int member = 0; member < effectMembers[digit][0]; member++) {
                                effectMembers[digit][member + 1] = member + firstMeteor;
                            }
                            firstMeteor += effectMembers[digit][0];
                        }
                    } else {
                        calendar = Calendar.getInstance();
                        // Seconds since the start of the current 12 hour half; the hands are built
                        // from 20 meteors in group 0.
                        clockSeconds = calendar.get(Calendar.HOUR) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
                        effectX[0] = middle;
                        effectY[0] = clockY;
                        effectSizes[0] = clockSize;
                        effectVariants[0] = 0;
                        effectMembers[0][0] = 20;
                        for (int member = 0; member < effectMembers[0][0]; member++) {
                            effectMembers[0][member + 1] = member;
                        }
                        activeEffects++;
                    }
                }
            }
            // Every 15 frames the real rate is measured: 15 frames in 1200 ms means 80 ms each,
            // 12.5 fps, under 15, so fps rises toward 22; otherwise it falls toward 14.
            if (frameCount % 15 == 0 && adaptiveFps) {
                long now = System.currentTimeMillis();
                if (lastFpsCheckTime != 0L) {
                    if (1000.0 / (((double) now - lastFpsCheckTime) / 15.0) < 15.0) {
                        if (fps < 22) {
                            fps++;
                        }
                    } else if (fps > 14) {
                        fps--;
                    }
                }
                lastFpsCheckTime = now;
            }
            // Inactive frames still count and adapt fps but paint nothing beyond the black clear.
            if (!active) {
                return false;
            }
            // Every 45 frames the history shifts left by one; overloaded stays true only if every
            // kept sample and the new one are at or above the threshold.
            if (frameCount % 45 == 0) {
                int samples = 0;
                averageCpuLoad = 0;
                overloaded = true;
                for (int index = 0; index < cpuHistorySize - 1; index++) {
                    cpuHistory[index] = cpuHistory[index + 1];
                    if (cpuHistory[index] > 0) {
                        samples++;
                        averageCpuLoad += cpuHistory[index];
                    }
                    if (cpuHistory[index] < cpuLoadThreshold) {
                        overloaded = false;
                    }
                }
                // Error flags are rebuilt each round: +1 for a failed or zero current sample, +10
                // when no positive sample exists, giving the values 0, 1, 10 and 11 that the text
                // switch reads.
                cpuReadErrors = 0;
                cpuHistory[cpuHistorySize - 1] = readCpuLoad();
                if (cpuHistory[cpuHistorySize - 1] > 0) {
                    samples++;
                    averageCpuLoad += cpuHistory[cpuHistorySize - 1];
                } else {
                    cpuHistory[cpuHistorySize - 1] = 0;
                    cpuReadErrors++;
                }
                if (cpuHistory[cpuHistorySize - 1] < cpuLoadThreshold) {
                    overloaded = false;
                }
                if (samples == 0) {
                    cpuReadErrors += 10;
                } else {
                    averageCpuLoad /= samples;
                }
                // Level drops as load rises: 40 percent gives 3 and 80 percent gives 1.
                if (cpuHistory[cpuHistorySize - 1] < 25) {
                    cpuLevel = 4;
                } else if (cpuHistory[cpuHistorySize - 1] < 50) {
                    cpuLevel = 3;
                } else if (cpuHistory[cpuHistorySize - 1] < 75) {
                    cpuLevel = 2;
                } else {
                    cpuLevel = 1;
                }
                // Mode 3 is advanced here every 45 frames; modes 1 and 2 are advanced every 900
                // frames below.
                if (skyMotionEnabled && motionMode == 3) {
                    rotateSky(motionMode);
                }
            }
            // An automatic effect starts every 90 frames inside the middle three quarters: for
            // width 1080, x lies in 135 to 944.
            if (frameCount % 90 == 0 && request == 0 && effectsEnabled && effectTrigger == 2) {
                touchX = Math.abs(random.nextInt() % (width / 8 * 6)) + width / 8;
                touchY = Math.abs(random.nextInt() % (height / 8 * 6)) + height / 8;
                startEffect();
            }
            // Resetting at 900 keeps every periodic check aligned, since 900 is a multiple of 15,
            // 45 and 90.
            if (frameCount % 900 == 0) {
                frameCount = 0;
                if (skyMotionEnabled && (motionMode == 1 || motionMode == 2)) {
                    rotateSky(motionMode);
                }
            }
            if (backgroundEnabled) {
                paint.setColor(Color.WHITE);
                canvas.drawBitmap(background, 0.0F, topMargin, paint);
            }
            // active is checked again between drawing stages, so a deactivation takes effect
            // before the next stage.
            if (!active) {
                return false;
            }
            drawStars(canvas);
            if (!active) {
                return false;
            }
            // Lines and names share this paint; the text grows with scaleFactor, e.g. 24 px at a
            // scale of 1.
            paint.setARGB(lineAlpha, 255, 255, 255);
            paint.setTextSize(6.0F + 18.0F * scaleFactor);
            for (int constellation = 0; constellation < constellationCount; constellation++) {
                float nameWidth;
                // In the mirrored northern view names are shifted left by their width so they end
                // at the label point.
                if (hemisphere > 0) {
                    nameWidth = 0.0F;
                } else {
                    nameWidth = paint.measureText(constellationNames[languageIndex][constellation]);
                }
                // Seam-crossing segments are skipped here and drawn below from wrapSegments.
                if (constellationVisible[0][constellation]) {
                    for (int segment = 0; segment < (linePointCounts[constellation] - 1) / 2; segment++) {
                        if (!lineWraps[constellation][segment]) {
                            canvas.drawLine(lineCoordinates[constellation][segment * 4 + 2] + offsetX1,
                                    lineCoordinates[constellation][segment * 4 + 3] + offsetY,
                                    lineCoordinates[constellation][segment * 4 + 4] + offsetX1,
                                    lineCoordinates[constellation][segment * 4 + 5] + offsetY, paint);
                        }
                    }
                    // Names of non-wrapping constellations appear only when visible in the pass;
                    // names of wrapping constellations are drawn unconditionally just below.
                    if (showNames && !constellationWraps[constellation]) {
                        canvas.drawText(constellationNames[languageIndex][constellation],
                                lineCoordinates[constellation][0] + offsetX1 - nameWidth,
                                lineCoordinates[constellation][1] + offsetY, paint);
                    }
                }
                if (showNames && constellationWraps[constellation]) {
                    canvas.drawText(constellationNames[languageIndex][constellation],
                            lineCoordinates[constellation][0] + offsetX1 - nameWidth,
                            lineCoordinates[constellation][1] + offsetY, paint);
                }
                // The second pass repeats lines and names one full turn to the right for the
                // wrapped part of the view.
                if (wrapsAround) {
                    if (constellationVisible[1][constellation]) {
                        for (int segment = 0; segment < (linePointCounts[constellation] - 1) / 2; segment++) {
                            if (!lineWraps[constellation][segment]) {
                                canvas.drawLine(lineCoordinates[constellation][segment * 4 + 2] + offsetX2,
                                        lineCoordinates[constellation][segment * 4 + 3] + offsetY,
                                        lineCoordinates[constellation][segment * 4 + 4] + offsetX2,
                                        lineCoordinates[constellation][segment * 4 + 5] + offsetY, paint);
                            }
                        }
                        if (showNames && !constellationWraps[constellation]) {
                            canvas.drawText(constellationNames[languageIndex][constellation],
                                    lineCoordinates[constellation][0] + offsetX2 - nameWidth,
                                    lineCoordinates[constellation][1] + offsetY, paint);
                        }
                    }
                    if (showNames && constellationWraps[constellation]) {
                        canvas.drawText(constellationNames[languageIndex][constellation],
                                lineCoordinates[constellation][0] + offsetX2 - nameWidth,
                                lineCoordinates[constellation][1] + offsetY, paint);
                    }
                }
            }
            // Each seam segment is drawn at its position and again one full turn to the left,
            // covering both sides of the seam.
            for (int segment = 0; segment < wrapSegmentCount; segment++) {
                canvas.drawLine(wrapSegments[segment][0] + offsetX1, wrapSegments[segment][1] + offsetY,
                        wrapSegments[segment][2] + offsetX1, wrapSegments[segment][3] + offsetY, paint);
                canvas.drawLine(wrapSegments[segment][0] - pixelsPerDegree * 360.0F + offsetX1,
                        wrapSegments[segment][1] + offsetY,
                        wrapSegments[segment][2] - pixelsPerDegree * 360.0F + offsetX1,
                        wrapSegments[segment][3] + offsetY, paint);
            }
            // Free meteors are pool indices below meteorCount whose state is 0, i.e. not claimed
            // by an effect or the clock.
            if (meteorCount > 0) {
                boolean shuffled = false;
                for (int index = 0; index < meteorCount; index++) {
                    if (meteorStates[index] == 0) {
                        int state = meteors[index].getState();
                        if (state == 1) {
                            if (meteors[index].getKind() >= 0) {
                                matrix.reset();
                                matrix.postRotate(meteors[index].getRotation());
                                Bitmap bitmap;
                                // Head tint depends on meteorColorMode: the meteor's own tint, the
                                // CPU level column, or a fixed column.
                                if (meteorColorMode == 1) {
                                    bitmap = Bitmap.createBitmap(meteorBitmaps[meteors[index].getKind()][meteors[index].getTint()], 0, 0,
                                            meteorWidths[meteors[index].getKind()], meteorHeights[meteors[index].getKind()], matrix, true);
                                } else if (meteorColorMode == 2) {
                                    bitmap = Bitmap.createBitmap(meteorBitmaps[meteors[index].getKind()][cpuLevel], 0, 0,
                                            meteorWidths[meteors[index].getKind()], meteorHeights[meteors[index].getKind()], matrix, true);
                                } else {
                                    bitmap = Bitmap.createBitmap(meteorBitmaps[meteors[index].getKind()][meteorColorMode - 2], 0, 0,
                                            meteorWidths[meteors[index].getKind()], meteorHeights[meteors[index].getKind()], matrix, true);
                                }
                                int[] alphas = meteors[index].getTrailAlpha();
                                float[] trailX = meteors[index].getTrailX();
                                float[] trailY = meteors[index].getTrailY();
                                byte[] kinds = meteors[index].getTrailKinds();
                                int steps = meteors[index].getTrailSteps();
                                boolean pointTrail = meteors[index].isPointTrail();
                                for (int point = 0; point < 50 && alphas[point] != -1; point++) {
                                    if (alphas[point] > 0) {
                                        paint.setAlpha(alphas[point]);
                                        if (pointTrail) {
                                            canvas.drawBitmap(meteorBitmaps[kinds[point + 1]][0],
                                                    trailX[point] - tailHalfSize[kinds[point + 1]],
                                                    trailY[point] - tailHalfSize[kinds[point + 1]], paint);
                                        } else {
                                            for (int step = 1; step < steps + 1; step++) {
                                                canvas.drawBitmap(meteorBitmaps[kinds[point + 1]][0],
                                                        trailX[point] + (trailX[point + 1] - trailX[point]) / steps * step
                                                                - tailHalfSize[kinds[point + 1]],
                                                        trailY[point] + (trailY[point + 1] - trailY[point]) / steps * step
                                                                - tailHalfSize[kinds[point + 1]], paint);
                                            }
                                        }
                                    }
                                }
                                paint.setAlpha(255);
                                canvas.drawBitmap(bitmap, meteors[index].getX() - bitmap.getWidth() / 2.0F,
                                        meteors[index].getY() - bitmap.getHeight() / 2.0F, paint);
                            }
                        } else if (state == 10) {
                            int[] alphas = meteors[index].getTrailAlpha();
                            float[] trailX = meteors[index].getTrailX();
                            float[] trailY = meteors[index].getTrailY();
                            byte[] kinds = meteors[index].getTrailKinds();
                            int steps = meteors[index].getTrailSteps();
                            boolean pointTrail = meteors[index].isPointTrail();
                            for (int point = 0; point < 50 && alphas[point] != -1; point++) {
                                if (alphas[point] > 0) {
                                    paint.setAlpha(alphas[point]);
                                    if (pointTrail) {
                                        canvas.drawBitmap(meteorBitmaps[kinds[point + 1]][0],
                                                trailX[point] - tailHalfSize[kinds[point + 1]],
                                                trailY[point] - tailHalfSize[kinds[point + 1]], paint);
                                    } else {
                                        for (int step = 1; step < steps + 1; step++) {
                                            canvas.drawBitmap(meteorBitmaps[kinds[point + 1]][0],
                                                    trailX[point] + (trailX[point + 1] - trailX[point]) / steps * step
                                                            - tailHalfSize[kinds[point + 1]],
                                                    trailY[point] + (trailY[point + 1] - trailY[point]) / steps * step
                                                            - tailHalfSize[kinds[point + 1]], paint);
                                        }
                                    }
                                }
                            }
                        } else {
                            // A meteor needing a new launch triggers one shuffle per frame, shared
                            // by every meteor relaunched in that frame.
                            if (!shuffled) {
                                // shuffle the launch slots and drop the ones still in use
                                for (int slot = 0; slot < launchSlotCount; slot++) {
                                    slotPool[slot] = slot;
                                }
                                for (int pick = 0; pick < launchSlotCount; pick++) {
                                    int slot = slotPool[Math.abs(random.nextInt() % (launchSlotCount - pick))];
                                    slotOrder[pick] = slot;
                                    for (int rest = 0; rest < launchSlotCount - 1 - pick; rest++) {
                                        if (slotPool[rest] >= slot) {
                                            slotPool[rest] = slotPool[rest + 1];
                                        }
                                    }
                                }
                                // Slots currently held by any free meteor are removed so a new
                                // launch does not reuse an occupied slot.
                                for (int pick = 0; pick < launchSlotCount; pick++) {
                                    for (int other = 0; other < meteorCount; other++) {
                                        if (slotOrder[pick] == meteors[other].getSlot()) {
                                            slotOrder[pick] = -1;
                                            break;
                                        }
                                    }
                                }
                                int freeCount = 0;
                                for (int pick = 0; pick < launchSlotCount; pick++) {
                                    if (slotOrder[pick] != -1) {
                                        freeSlots[freeCount] = slotOrder[pick];
                                        freeCount++;
                                    }
                                }
                                // The remaining slots are repeated cyclically to fill all 40
                                // entries, e.g. free slots 7 and 3 give 7, 3, 7, 3 and so on.
                                int next = 0;
                                for (int pick = 0; pick < launchSlotCount; pick++) {
                                    slotOrder[pick] = freeSlots[next];
                                    if (++next == freeCount) {
                                        next = 0;
                                    }
                                }
                                shuffled = true;
                            }
                            // Each meteor takes the entry at its own index, so meteors relaunched
                            // in the same frame receive different slots while enough are free.
                            meteors[index].launch(slotOrder[index], centerX, centerY, width, height);
                            meteors[index].setTrail(trailLength, trailMode);
                        }
                    }
                }
            }
            // Shape effects are drawn under clouds and foreground, while the clock is drawn later,
            // on top of them.
            if (!clockEffectActive && activeEffects > 0) {
                drawEffects(canvas);
            }
            if (cloudEnabled) {
                paint.setColor(cloudColor);
                // Clouds sit on the bottom of the view; with scrolling a second copy follows one
                // cloud width to the right, and the offset wraps at width.
                canvas.drawBitmap(cloud, 0 - cloudOffset, height + topMargin - cloud.getHeight(), paint);
                if (cloudSpeed > 0) {
                    canvas.drawBitmap(cloud, 0 - cloudOffset + cloud.getWidth(), height + topMargin - cloud.getHeight(), paint);
                    cloudOffset += cloudSpeed;
                    if (cloudOffset >= width) {
                        cloudOffset -= width;
                    }
                }
            }
            if (foregroundEnabled) {
                paint.setColor(Color.WHITE);
                // The foreground is aligned to the bottom of the view.
                canvas.drawBitmap(foreground, 0.0F, height + topMargin - foreground.getHeight(), paint);
            }
            if (adjusting) {
                paint.setColor(Color.WHITE);
                // Crosshair marking the launch center, with a 20 pixel gap in the middle.
                canvas.drawLine(centerX - 40, centerY, centerX - 10, centerY, paint);
                canvas.drawLine(centerX + 10, centerY, centerX + 40, centerY, paint);
                canvas.drawLine(centerX, centerY - 40, centerX, centerY - 10, paint);
                canvas.drawLine(centerX, centerY + 10, centerX, centerY + 40, paint);
            }
            // Reads as (showCpuLoad and not overloaded) or (preview and showCpuLoad) or adjusting,
            // so adjusting always shows the bar.
            if (showCpuLoad && !overloaded || preview && showCpuLoad || adjusting) {
                // Bar starts one eighth in: for width 1080 it spans 135 to 945, and 40 percent
                // load puts the marker at 135 + 324 = 459.
                float barLeft = width / 8;
                float currentX = cpuHistory[cpuHistorySize - 1] * (cpuBar.getWidth() / 100.0F) + barLeft;
                float averageX = width / 8 + averageCpuLoad * (cpuBar.getWidth() / 100.0F);
                float thresholdX = width / 8 + cpuLoadThreshold * (cpuBar.getWidth() / 100.0F);
                paint.setColor(0x90000000);
                canvas.drawBitmap(cpuBar, width / 8, 120.0F, paint);
                if (cpuHistory[cpuHistorySize - 1] < 100) {
                    // A dark rectangle covers the bar right of the current load on the upper half
                    // and right of the average on the lower half.
                    canvas.drawRect(currentX, 120.0F, width / 8 + cpuBar.getWidth(), textHeight / 2 + 120.0F, paint);
                }
                if (averageCpuLoad < 100) {
                    canvas.drawRect(averageX, 120.0F + textHeight / 2, width / 8 + cpuBar.getWidth(), 120.0F + textHeight, paint);
                }
                paint.setColor(0x90ffffff);
                paint.setTextSize(28.0F);
                canvas.drawLine(thresholdX, 120.0F, thresholdX, 120.0F + textHeight, paint);
                if (adjusting) {
                    String title = resources.getString(R.string.cpu_load);
                    canvas.drawText(title, (width - paint.measureText(title)) / 2.0F, 100.0F, paint);
                    String text;
                    // Picks text for the error flags: 0 shows both numbers, 1 replaces the current
                    // value, 10 the average, and anything else both.
                    if (cpuReadErrors == 0) {
                        text = cpuHistory[cpuHistorySize - 1] + " % : " + averageCpuLoad + " %";
                    } else if (cpuReadErrors == 1) {
                        text = resources.getString(R.string.cpuinfo) + " : " + averageCpuLoad + " %";
                    } else if (cpuReadErrors == 10) {
                        text = cpuHistory[cpuHistorySize - 1] + " % : " + resources.getString(R.string.cpuinfo);
                    } else {
                        text = resources.getString(R.string.cpuinfo) + " : " + resources.getString(R.string.cpuinfo);
                    }
                    // Text that would pass seven eighths of the width is right-aligned against
                    // that limit instead of following the marker.
                    if (10.0F + currentX + paint.measureText(text) > width / 8 * 7 - 10) {
                        canvas.drawText(text, width / 8 * 7 - paint.measureText(text) - 10.0F, 118.0F + textHeight, paint);
                    } else {
                        canvas.drawText(text, currentX + 10.0F, 118.0F + textHeight, paint);
                    }
                }
            }
            if (clockEffectActive && activeEffects > 0) {
                drawEffects(canvas);
            }
            // Edge strips fade by 30 alpha per frame, so a flash from 255 lasts 9 frames.
            if (topEdgeAlpha > 0) {
                paint.setARGB(topEdgeAlpha, 0, 0, 0);
                topEdgeAlpha -= 30;
                for (int tile = 0; tile < width / 20 + 1; tile++) {
                    canvas.drawBitmap(topEdge, tile * 20, topMargin, paint);
                }
            }
            if (bottomEdgeAlpha > 0) {
                paint.setARGB(bottomEdgeAlpha, 0, 0, 0);
                bottomEdgeAlpha -= 30;
                for (int tile = 0; tile < width / 20 + 1; tile++) {
                    canvas.drawBitmap(bottomEdge, tile * 20, height + topMargin - 50, paint);
                }
            }
            // The area above the sky is repainted black, hiding anything drawn into the margin.
            if (topMargin > 0) {
                paint.setColor(Color.BLACK);
                canvas.drawRect(0.0F, 0.0F, width, topMargin, paint);
            }
            if (overloaded && !preview && !adjusting) {
                String line1 = resources.getString(R.string.error_overload1);
                for (int step = 0; step < 7; step++) {
                    paint.setTextSize(24 - step);
                    if (paint.measureText(line1) < width) {
                        break;
                    }
                }
                paint.setColor(0x88000000);
                canvas.drawRect(0.0F, 120.0F - (paint.getFontSpacing() + 6.0F), width,
                        (paint.getFontSpacing() + 6.0F) * 3.0F + 120.0F, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(line1, (width - paint.measureText(line1)) / 2.0F, 120.0F, paint);
                String line2 = resources.getString(R.string.error_overload2);
                canvas.drawText(line2, (width - paint.measureText(line2)) / 2.0F,
                        120.0F + paint.getFontSpacing() + 6.0F, paint);
                String line3 = resources.getString(R.string.error_overload3);
                canvas.drawText(line3, (width - paint.measureText(line3)) / 2.0F,
                        120.0F + (paint.getFontSpacing() + 6.0F) * 2.0F, paint);
                // True tells the caller that a message was drawn over the sky.
                return true;
            }
            return false;
        } else {
            // Without loaded data the result depends on licenseState: a negative state shows nine
            // license lines, anything else the load error.
            if (licenseState < 0) {
                String line1 = resources.getString(R.string.error_license1);
                for (int step = 0; step < 7; step++) {
                    paint.setTextSize(24 - step);
                    if (paint.measureText(line1) < width) {
                        break;
                    }
                }
                paint.setColor(Color.WHITE);
                canvas.drawText(line1, (width - paint.measureText(line1)) / 2.0F, 120.0F, paint);
                String line2 = resources.getString(R.string.error_license2);
                canvas.drawText(line2, (width - paint.measureText(line2)) / 2.0F, 120.0F + paint.getFontSpacing() + 6.0F, paint);
                String line3 = resources.getString(R.string.error_license3);
                canvas.drawText(line3, (width - paint.measureText(line3)) / 2.0F,
                        120.0F + (paint.getFontSpacing() + 6.0F) * 2.0F, paint);
                String line4 = resources.getString(R.string.error_license4);
                canvas.drawText(line4, (width - paint.measureText(line4)) / 2.0F,
                        120.0F + (paint.getFontSpacing() + 6.0F) * 3.0F, paint);
                String line5 = resources.getString(R.string.error_license5);
                canvas.drawText(line5, (width - paint.measureText(line5)) / 2.0F,
                        120.0F + (paint.getFontSpacing() + 6.0F) * 4.0F, paint);
                String line6 = resources.getString(R.string.error_license6);
                canvas.drawText(line6, (width - paint.measureText(line6)) / 2.0F,
                        120.0F + (paint.getFontSpacing() + 6.0F) * 5.0F, paint);
                String line7 = resources.getString(R.string.error_license7);
                canvas.drawText(line7, (width - paint.measureText(line7)) / 2.0F,
                        120.0F + (paint.getFontSpacing() + 6.0F) * 6.0F, paint);
                String line8 = resources.getString(R.string.error_license8);
                canvas.drawText(line8, (width - paint.measureText(line8)) / 2.0F,
                        120.0F + (paint.getFontSpacing() + 6.0F) * 7.0F, paint);
                String line9 = resources.getString(R.string.error_license9);
                canvas.drawText(line9, (width - paint.measureText(line9)) / 2.0F,
                        120.0F + (paint.getFontSpacing() + 6.0F) * 8.0F, paint);
            } else {
                paint.setTextSize(24.0F);
                paint.setColor(Color.WHITE);
                String message = resources.getString(R.string.error_load);
                canvas.drawText(message, (width - paint.measureText(message)) / 2.0F, 120.0F, paint);
            }
            return true;
        }
    }

    /**
     * Frees bitmaps and drops the two bitmap tables; after this, draw can no longer paint the sky.
     */
    final void release() {
        if (cpuLoadSource != null) {
            cpuLoadSource.recycle();
            cpuLoadSource = null;
        }
        if (cpuBar != null) {
            cpuBar.recycle();
            cpuBar = null;
        }
        if (edgeSource != null) {
            edgeSource.recycle();
            edgeSource = null;
        }
        if (topEdge != null) {
            topEdge.recycle();
            topEdge = null;
        }
        if (bottomEdge != null) {
            bottomEdge.recycle();
            bottomEdge = null;
        }
        if (backgroundSource != null) {
            backgroundSource.recycle();
            backgroundSource = null;
        }
        if (background != null) {
            background.recycle();
            background = null;
        }
        if (foregroundSource != null) {
            foregroundSource.recycle();
            foregroundSource = null;
        }
        if (foreground != null) {
            foreground.recycle();
            foreground = null;
        }
        if (cloudSource != null) {
            cloudSource.recycle();
            cloudSource = null;
        }
        if (cloud != null) {
            cloud.recycle();
            cloud = null;
        }
        for (int kind = 0; kind < 10; kind++) {
            for (int tint = 1; tint < 5; tint++) {
                if (meteorBitmaps[kind][tint] != null) {
                    meteorBitmaps[kind][tint].recycle();
                }
            }
            for (int color = 1; color < 13; color++) {
                if (starBitmaps[kind][color] != null) {
                    starBitmaps[kind][color].recycle();
                }
            }
        }
        meteorBitmaps = null;
        starBitmaps = null;
    }

    /**
     * With sky motion in mode 1 the angle follows time, so dragging changes only the tilt and only
     * when fov is below 90; otherwise dragging turns and tilts the view, e.g. 100 pixels at 0.0463
     * degrees per pixel turns it by 4.63 degrees.
     */
    final void scroll(float dx, float dy, boolean force) {
        if (skyMotionEnabled && motionMode == 1) {
            if (fov < 90 && (force || scrollTouchMode == 2)) {
                viewTilt += degreesPerPixel * dy;
                if (viewTilt > (90.0F - fov) / 2.0F) {
                    viewTilt = (90.0F - fov) / 2.0F;
                    if (fov < 90) {
                        // Hitting a tilt limit flashes the edge on that side: the bottom strip at
                        // the upper limit and the top strip at the lower limit.
                        bottomEdgeAlpha = 255;
                    }
                }
                if (viewTilt < (90.0F - fov) * -1.0F / 2.0F) {
                    viewTilt = (90.0F - fov) * -1.0F / 2.0F;
                    if (fov < 90) {
                        topEdgeAlpha = 255;
                    }
                }
                updateView(true);
            }
        } else if (force || scrollTouchMode == 2) {
            viewAngle += degreesPerPixel * dx;
            // Same normalization as rotateSky, keeping the angle in 0 to just under 360.
            if (viewAngle >= 720.0F) {
                viewAngle = 719.0F;
            }
            if (viewAngle >= 360.0F) {
                viewAngle -= 360.0F;
            }
            if (viewAngle <= -360.0F) {
                viewAngle = -360.0F;
            }
            if (viewAngle < 0.0F) {
                viewAngle += 360.0F;
            }
            viewTilt += degreesPerPixel * dy;
            if (viewTilt > (90.0F - fov) / 2.0F) {
                viewTilt = (90.0F - fov) / 2.0F;
                if (fov < 90) {
                    bottomEdgeAlpha = 255;
                }
            }
            if (viewTilt < (90.0F - fov) * -1.0F / 2.0F) {
                viewTilt = (90.0F - fov) * -1.0F / 2.0F;
                if (fov < 90) {
                    topEdgeAlpha = 255;
                }
            }
            // At fov 90 the tilt cannot change, so only ranges and offsets need updating; a tilt
            // change needs reprojection because stars are filtered by the vertical window.
            if (fov < 90) {
                updateView(true);
            } else {
                updateView(false);
            }
        }
    }

    /**
     * Higher levels lower both alphas: level 0 draws at full alpha, level 5 uses 0xaa and 0x4c,
     * and any level above 9 uses 0x5a and 0x10.
     */
    final void setStarBrightness(int level) {
        if (level == 0) {
            starTint = Color.WHITE;
            faintStarTint = 0x88ffffff;
        } else if (level == 1) {
            starTint = 0xcaffffff;
            faintStarTint = 0x7cffffff;
        } else if (level == 2) {
            starTint = 0xc2ffffff;
            faintStarTint = 0x70ffffff;
        } else if (level == 3) {
            starTint = 0xbaffffff;
            faintStarTint = 0x64ffffff;
        } else if (level == 4) {
            starTint = 0xb2ffffff;
            faintStarTint = 0x58ffffff;
        } else if (level == 5) {
            starTint = 0xaaffffff;
            faintStarTint = 0x4cffffff;
        } else if (level == 6) {
            starTint = 0xa2ffffff;
            faintStarTint = 0x40ffffff;
        } else if (level == 7) {
            starTint = 0x9affffff;
            faintStarTint = 0x34ffffff;
        } else if (level == 8) {
            starTint = 0x8affffff;
            faintStarTint = 0x28ffffff;
        } else if (level == 9) {
            starTint = 0x7affffff;
            faintStarTint = 0x1cffffff;
        } else {
            starTint = 0x5affffff;
            faintStarTint = 0x10ffffff;
        }
    }

    /**
     * Level 5 gives 25 and each level adds 3, e.g. level 10 gives 40; level 0 turns trails off.
     */
    final void setMeteorTrail(int length, int mode) {
        if (length == 0) {
            trailLength = 0;
        } else {
            trailLength = (length - 5) * 3 + 25;
        }
        trailMode = mode;
    }

    /**
     * Non-numeric input falls back to depth 7, which shows bucket 12 but not the faintest bucket
     * 13.
     */
    final void setStarDepth(String depth) {
        try {
            starDepth = Integer.parseInt(depth);
        } catch (NumberFormatException e) {
            starDepth = 7;
        }
    }

    /**
     * Deactivation cancels every effect, the clock and all meteors, so reactivation starts with an
     * empty sky of fresh launches.
     */
    final void setActive(boolean active) {
        this.active = active;
        if (!this.active) {
            for (int slot = 0; slot < 10; slot++) {
                effectMembers[slot][0] = 0;
            }
            for (int index = 0; index < meteorPoolSize; index++) {
                meteorStates[index] = 0;
                meteors[index].reset();
            }
            activeEffects = 0;
            clockEffectActive = false;
        }
    }

    /**
     * Non-numeric mode falls back to 3; enabling motion reads the zone offset and rotates
     * immediately so the first frame is already in position.
     */
    final void setSkyMotion(boolean skyMotionEnabled, String mode) {
        this.skyMotionEnabled = skyMotionEnabled;
        try {
            motionMode = Integer.parseInt(mode);
        } catch (NumberFormatException e) {
            motionMode = 3;
        }
        if (this.skyMotionEnabled) {
            zoneOffsetSeconds = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 1000;
            rotateSky(motionMode);
        }
    }

    /**
     * Margins affect bitmap sizes, so relayout rebuilds them with layout(true).
     */
    final void setMargin(boolean relayout, boolean marginEnabled, int topMargin) {
        this.marginEnabled = marginEnabled;
        if (marginEnabled) {
            this.topMargin = topMargin;
            bottomMargin = 0;
        } else {
            this.topMargin = 0;
            bottomMargin = 0;
        }
        if (relayout) {
            layout(true);
        }
    }

    /**
     * Clears overload state and history, so overloaded can become true again only after all 22
     * samples are at or above the threshold.
     */
    final void resetCpuLoad() {
        overloaded = false;
        averageCpuLoad = 0;
        for (int index = 0; index < cpuHistorySize; index++) {
            cpuHistory[index] = 0;
        }
    }

    /**
     * Lower levels map one to one, middle levels double and high levels quadruple: 3 gives 3, 5
     * gives 10, 8 gives 32 and 12 gives 48, capped at 40.
     */
    final void setMeteorCount(int level) {
        if (level < 4) {
            meteorCount = level;
        } else if (level < 7) {
            meteorCount = level * 2;
        } else {
            meteorCount = level * 4;
        }
        if (meteorCount > 40) {
            meteorCount = 40;
        }
    }

    /**
     * Non-numeric input falls back to 2, which lets scroll act without force.
     */
    final void setScrollTouchMode(String mode) {
        try {
            scrollTouchMode = Integer.parseInt(mode);
        } catch (NumberFormatException e) {
            scrollTouchMode = 2;
        }
    }

    /**
     * Non-numeric trigger falls back to 1, which disables the automatic effects started every 90
     * frames.
     */
    final void setEffects(boolean effectsEnabled, String trigger) {
        this.effectsEnabled = effectsEnabled;
        try {
            effectTrigger = Integer.parseInt(trigger);
        } catch (NumberFormatException e) {
            effectTrigger = 1;
        }
    }

    final float getViewAngle() {
        return viewAngle;
    }

    /**
     * Levels 1 to 5 step by 0.1 from 0.6 to 1.0 and levels 6 to 9 by 0.2 up to 1.8; any other
     * level gives 2.0, applied to every pool meteor.
     */
    final void setMeteorSpeed(int level) {
        float speed = level == 1 ? 0.6F
                : level == 2 ? 0.7F
                : level == 3 ? 0.8F
                : level == 4 ? 0.9F : level == 5 ? 1.0F : level == 6 ? 1.2F : level == 7 ? 1.4F : level == 8 ? 1.6F : level == 9 ? 1.8F : 2.0F;
        for (int index = 0; index < meteorPoolSize; index++) {
            meteors[index].setSpeed(speed);
        }
    }

    /**
     * Non-numeric input falls back to 2, which lets setCenter move the center without force.
     */
    final void setCenterTouchMode(String mode) {
        try {
            centerTouchMode = Integer.parseInt(mode);
        } catch (NumberFormatException e) {
            centerTouchMode = 2;
        }
    }

    final float getViewTilt() {
        return viewTilt;
    }

    /**
     * Non-numeric input falls back to 1, the meteor's own tint.
     */
    final void setMeteorColorMode(String mode) {
        try {
            meteorColorMode = Integer.parseInt(mode);
        } catch (NumberFormatException e) {
            meteorColorMode = 1;
        }
    }

    /**
     * Returns the integer pixel center widened to float.
     */
    final float getCenterX() {
        return centerX;
    }

    /**
     * Non-numeric input falls back to 1, the shuffled shape order.
     */
    final void setEffectShape(String shape) {
        try {
            effectShapeSetting = Integer.parseInt(shape);
        } catch (NumberFormatException e) {
            effectShapeSetting = 1;
        }
    }

    final float getCenterY() {
        return centerY;
    }

    /**
     * Clearing the timers makes nextFrameDelay and the rotation modes start fresh instead of
     * counting the paused time.
     */
    final void resume() {
        frameCount = 0;
        lastFrameTime = 0L;
        lastRotateTime = 0L;
        lastFpsCheckTime = 0L;
        // A Japanese default locale selects name column 1 and any other language column 0.
        if (Locale.getDefault().getLanguage().equals(new Locale("ja").getLanguage())) {
            languageIndex = 1;
        } else {
            languageIndex = 0;
        }
        // With sky motion on, the zone offset is reread and the sky is rotated at once.
        if (skyMotionEnabled) {
            zoneOffsetSeconds = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 1000;
            rotateSky(motionMode);
        }
    }
}
