/*
 * Simulates one point that steps across a grid by a fixed (dx, dy) each tick while a byte script
 * picks its group and type per step, and keeps a fading trail of the positions it passed. A run
 * starts with launch (random direction and speed by slot, tested against maxX/maxY and the
 * per-type extents from setSizes), startShape or startDigit (one segment of a stored path), or
 * startHand (a clock mark or hand). The caller then polls getState each tick to move it, reads
 * getX, getY, getKind, getTint and getRotation, and calls getTrailAlpha to record the point and
 * age older ones. setTrail must run before a run, because only it resets the trail countdowns to
 * -1. setScale and setSpeed feed the start methods.
 */
package com.privalio.android.hoshi;

import java.util.Random;

/**
 * One instance is reused across runs: every start method rewrites position, step, script and
 * counters, but leaves the trail countdowns and the bounds arrays as they were.
 */
final class Meteor
{
	// Each segment takes five values: start x, start y, end x, end y and the number of idle steps before it shows.
	private final byte[][] shapePaths =
	{
		{0, -3, 2, -2, 0, 2, -2, 3, 0, 0, 3, 0, 2, 2, 0, 2, 2, 0, 3, 0, 0, 3, -2, 2, 0, -2, 2, -3, 0, 0, -3, 0, -2, -2, 0, -2, -2, 0, -3, 0},
		{0, -1, -1, -2, 0, -1, -2, -2, -2, 0, -2, -2, -3, -1, 0, -3, -1, -3, 0, 0, -3, 0, 0, 3, 0, 0, -1, 1, -2, 0, 1, -2, 2, -2, 0, 2, -2, 3, -1, 0, 3, -1, 3, 0, 0, 3, 0, 0, 3, 0},
		{0, -3, -2, 2, 0, -2, 2, 3, -1, 0, 3, -1, -3, -1, 0, -3, -1, 2, 2, 0, 2, 2, 0, -3, 0},
		{0, -4, -2, -1, 0, 0, -4, 2, -1, 0, -2, -1, -1, -1, 0, 2, -1, 1, -1, 0, -1, -1, -3, 2, 0, 1, -1, 3, 2, 0, -3, 2, -1, 2, 0, 3, 2, 1, 2, 0, -1, 4, -1, 2, 0, 1, 4, 1, 2, 0},
		{0, 0, 0, -3, 6, 0, 0, 2, -2, 6, 0, 0, 3, 0, 6, 0, 0, 2, 2, 6, 0, 0, 0, 3, 6, 0, 0, -2, 2, 6, 0, 0, -3, 0, 6, 0, 0, -2, -2, 6},
		{0, 0, 0, -2, 6, 0, 0, 1, -1, 6, 0, 0, 2, 0, 6, 0, 0, 1, 1, 6, 0, 0, 0, 2, 6, 0, 0, -1, 1, 6, 0, 0, -2, 0, 6, 0, 0, -1, -1, 6},
		{0, 0, 0, -3, 6, 0, 0, 1, -1, 6, 0, 0, 3, 0, 6, 0, 0, 1, 1, 6, 0, 0, 0, 3, 6, 0, 0, -1, 1, 6, 0, 0, -3, 0, 6, 0, 0, -1, -1, 6},
	};

	/**
	 * Paths in the same five-value layout as shapePaths, read by startDigit and getDigitSize;
	 * every idle value in these rows is 0, so digit segments start at once.
	 */
	private final byte[][] digitPaths =
	{
		{-1, -4, -2, 0, 0, -2, 0, -3, 4, 0, -3, 4, 1, 4, 0, 1, 4, 2, 0, 0, 2, 0, 3, -4, 0, 3, -4, -1, -4, 0},
		{3, -4, 2, 0, 0, 2, 0, 1, 4, 0},
		{-1, -4, 3, -4, 0, 3, -4, 2, 0, 0, 2, 0, -2, 0, 0, -2, 0, -3, 4, 0, -3, 4, 1, 4, 0},
		{-1, -4, 3, -4, 0, 3, -4, 2, 0, 0, 2, 0, -2, 0, 0, 2, 0, 1, 4, 0, 1, 4, -3, 4, 0},
		{-1, -4, -2, 0, 0, -2, 0, 2, 0, 0, 3, -4, 2, 0, 0, 2, 0, 1, 4, 0},
		{-1, -4, -2, 0, 0, -2, 0, 2, 0, 0, 2, 0, 1, 4, 0, 1, 4, -3, 4, 0, -1, -4, 3, -4, 0},
		{3, -4, -1, -4, 0, -1, -4, -2, 0, 0, -2, 0, -3, 4, 0, -3, 4, 1, 4, 0, 1, 4, 2, 0, 0, 2, 0, -2, 0, 0},
		{-1, -4, 3, -4, 0, 3, -4, 2, 0, 0, 2, 0, 1, 4, 0},
		{3, -4, -1, -4, 0, -1, -4, -2, 0, 0, -2, 0, 2, 0, 0, 2, 0, 1, 4, 0, 1, 4, -3, 4, 0, -3, 4, -2, 0, 0, 2, 0, 3, -4, 0},
		{3, -4, -1, -4, 0, -1, -4, -2, 0, 0, -2, 0, 2, 0, 0, 3, -4, 2, 0, 0, 2, 0, 1, 4, 0, 1, 4, -3, 4, 0},
		{0, -3, 0, -2, 0, -1, 3, -1, 2, 0},
		{3, -4, 0, 0, 0, 0, 0, -3, 4, 0, 3, -4, 2, 0, 0, 2, 0, 1, 4, 0, 0, 0, 2, 0, 0},
		{-1, -4, -2, 0, 0, -2, 0, -3, 4, 0, -1, -4, 3, -4, 0, 3, -4, 2, 0, 0, 2, 0, -2, 0, 0},
	};

	/**
	 * Drawn on only by launch.
	 */
	private Random random;

	// Entries encode group * 10 + type; 0 is an idle step and 100 ends the sequence.
	private byte[] sequence;

	/**
	 * Scripts picked at random by launch, each a row of group * 10 + type entries ending in 100;
	 * the longest row has 27 entries including the terminator.
	 */
	private final byte[] randomSequences[] =
	{
		{21, 22, 22, 22, 23, 23, 23, 23, 24, 25, 26, 26, 26, 24, 22, 22, 21, 100},
		{21, 21, 22, 22, 100},
		{21, 22, 22, 22, 24, 26, 27, 27, 25, 23, 21, 100},
		{21, 22, 22, 22, 24, 24, 25, 26, 25, 24, 22, 22, 100},
		{21, 22, 22, 24, 24, 25, 25, 25, 25, 25, 22, 22, 100},
		{21, 22, 22, 22, 23, 23, 24, 24, 22, 22, 100},
		{21, 22, 22, 23, 23, 24, 23, 22, 21, 21, 100},
		{21, 22, 22, 23, 23, 24, 24, 23, 22, 21, 100},
		{21, 22, 22, 23, 24, 24, 23, 23, 23, 22, 22, 21, 100},
		{21, 22, 22, 22, 23, 23, 23, 23, 24, 24, 21, 21, 100},
		{21, 22, 22, 22, 23, 23, 24, 24, 26, 26, 26, 26, 25, 24, 22, 22, 21, 100},
		{21, 22, 22, 22, 23, 24, 27, 28, 25, 22, 100},
		{21, 21, 22, 22, 22, 22, 23, 23, 23, 23, 23, 23, 24, 24, 23, 23, 22, 21, 100},
		{21, 22, 23, 23, 23, 23, 24, 24, 23, 23, 22, 22, 22, 22, 21, 21, 100},
		{21, 22, 22, 22, 23, 23, 22, 22, 100},
		{21, 22, 22, 23, 24, 23, 22, 21, 100},
		{21, 22, 22, 23, 23, 22, 22, 100},
		{21, 22, 22, 22, 23, 24, 24, 23, 22, 22, 100},
		{21, 22, 22, 22, 23, 23, 22, 22, 100},
		{21, 22, 22, 22, 23, 23, 22, 22, 21, 21, 100},
		{21, 22, 22, 22, 23, 23, 24, 24, 22, 100},
		{21, 22, 22, 22, 23, 23, 24, 24, 22, 22, 100},
		{21, 22, 22, 22, 23, 23, 24, 24, 25, 25, 100},
		{21, 22, 22, 22, 23, 23, 24, 24, 25, 25, 24, 23, 22, 100},
		{21, 22, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 27, 27, 24, 22, 21, 100},
		{22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 27, 27, 28, 28, 28, 28, 29, 29, 28, 28, 27, 27, 25, 25, 23, 21, 100},
		{21, 22, 22, 22, 22, 22, 21, 21, 23, 25, 27, 27, 25, 25, 22, 22, 100},
		{21, 22, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 24, 24, 22, 22, 22, 22, 100},
		{21, 22, 22, 22, 23, 23, 24, 24, 25, 25, 25, 25, 25, 25, 23, 23, 22, 22, 21, 100},
		{21, 22, 22, 22, 22, 22, 23, 23, 24, 24, 24, 24, 23, 23, 22, 22, 21, 21, 100},
		{22, 22, 22, 22, 100},
		{22, 22, 23, 23, 23, 23, 23, 23, 23, 23, 25, 27, 28, 28, 28, 28, 26, 24, 22, 100},
		{22, 23, 24, 25, 26, 26, 26, 26, 27, 27, 27, 27, 27, 27, 27, 27, 26, 26, 25, 25, 23, 23, 23, 22, 100},
		{22, 22, 22, 22, 23, 23, 24, 24, 25, 24, 22, 22, 21, 100},
		{22, 22, 23, 23, 23, 23, 24, 24, 25, 25, 24, 24, 22, 22, 21, 100},
		{22, 22, 22, 22, 23, 23, 23, 23, 22, 22, 22, 22, 100},
		{22, 22, 23, 23, 24, 24, 25, 25, 25, 25, 23, 23, 22, 21, 100},
		{22, 22, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 24, 23, 22, 21, 100},
		{23, 23, 23, 23, 24, 24, 24, 24, 22, 22, 22, 22, 21, 21, 100},
		{23, 23, 23, 23, 24, 24, 24, 24, 24, 24, 23, 23, 23, 23, 22, 22, 100},
		{32, 32, 33, 33, 33, 33, 32, 31, 100},
		{32, 32, 33, 33, 34, 34, 32, 31, 100},
		{32, 32, 33, 33, 34, 34, 35, 35, 100},
		{32, 33, 33, 33, 34, 34, 35, 35, 36, 36, 34, 32, 100},
		{32, 32, 33, 33, 34, 34, 34, 35, 35, 35, 36, 36, 37, 37, 33, 31, 100},
		{32, 32, 33, 33, 34, 34, 35, 35, 16, 47, 37, 37, 37, 32, 100},
		{32, 32, 33, 33, 34, 35, 36, 37, 18, 49, 49, 39, 39, 38, 38, 35, 31, 100},
		{31, 32, 32, 32, 14, 14, 46, 46, 34, 33, 32, 31, 100},
		{31, 32, 32, 32, 33, 33, 33, 33, 32, 32, 100},
		{31, 32, 32, 32, 33, 33, 34, 34, 33, 33, 32, 100},
		{31, 32, 32, 32, 32, 32, 33, 34, 34, 34, 34, 33, 32, 32, 32, 32, 31, 100},
		{32, 32, 33, 33, 34, 34, 34, 34, 33, 33, 33, 32, 32, 100},
		{32, 32, 32, 32, 33, 33, 34, 34, 35, 35, 34, 33, 32, 31, 100},
		{32, 32, 33, 33, 34, 35, 35, 35, 35, 35, 34, 34, 33, 32, 31, 100},
		{32, 32, 32, 32, 33, 33, 34, 34, 35, 35, 36, 37, 37, 37, 37, 35, 33, 32, 32, 31, 100},
		{32, 32, 33, 33, 34, 34, 35, 35, 36, 36, 36, 36, 37, 37, 37, 37, 37, 36, 36, 35, 35, 33, 33, 32, 32, 100},
		{31, 32, 32, 32, 32, 31, 31, 100},
		{32, 32, 33, 33, 34, 34, 34, 34, 32, 100},
		{32, 33, 33, 32, 32, 31, 31, 100},
		{31, 32, 33, 34, 35, 36, 37, 37, 37, 37, 35, 35, 33, 31, 100},
		{33, 33, 33, 33, 34, 34, 35, 35, 34, 34, 100},
		{33, 33, 33, 33, 34, 34, 34, 34, 35, 35, 35, 35, 32, 32, 32, 32, 100},
		{33, 33, 34, 34, 35, 35, 36, 36, 36, 36, 36, 36, 36, 36, 38, 39, 39, 37, 36, 36, 34, 34, 32, 100},
		{33, 33, 33, 33, 34, 34, 34, 34, 35, 35, 35, 35, 36, 36, 35, 35, 33, 33, 100},
		{33, 33, 33, 33, 34, 34, 34, 34, 35, 35, 35, 35, 35, 35, 34, 34, 33, 33, 32, 32, 100},
		{31, 32, 32, 32, 32, 32, 33, 33, 34, 34, 34, 34, 34, 34, 33, 32, 31, 100},
		{33, 33, 34, 34, 35, 35, 32, 32, 31, 31, 100},
		{33, 33, 34, 34, 35, 35, 36, 36, 36, 36, 18, 18, 49, 49, 37, 37, 35, 33, 31, 100},
		{33, 33, 34, 34, 34, 34, 18, 49, 49, 49, 45, 42, 100},
		{34, 34, 34, 34, 35, 35, 32, 32, 31, 31, 100},
		{34, 34, 34, 34, 35, 35, 36, 36, 34, 34, 32, 32, 100},
	};

	/**
	 * Rows cycled by startShape through its variant argument; getShapeVariants reports the row
	 * count so callers can pick a valid variant. Every entry here has type 7.
	 */
	private final byte[] tailSequences[] =
	{
		{17, 27, 37, 47, 37, 27, 17, 100},
		{47, 37, 27, 17, 27, 37, 47, 100},
		{17, 17, 27, 27, 37, 37, 47, 47, 37, 37, 27, 27, 17, 17, 100},
		{47, 47, 37, 37, 27, 27, 17, 17, 27, 27, 37, 37, 47, 47, 100},
		{17, 100},
		{27, 100},
		{37, 100},
		{47, 100},
	};

	/**
	 * Row n serves hand section 17 + n; startDigit and hand sections below 17 always use row 3,
	 * whose entries all have type 7.
	 */
	private final byte[][] clockSequences =
	{
		{19, 29, 39, 49, 39, 29, 19, 100},
		{16, 26, 36, 46, 36, 26, 16, 100},
		{11, 21, 31, 41, 31, 21, 11, 100},
		{17, 27, 37, 47, 37, 27, 17, 100},
	};

	/**
	 * Current position in the caller's coordinates; the start methods place it and getState moves
	 * it.
	 */
	private int x;
	private int y;
	/**
	 * Step added to x and y on each moving tick, already multiplied by scale (or by speedScale *
	 * speed in launch) and truncated to int.
	 */
	private int dx;
	private int dy;
	/**
	 * Heading in degrees measured from +x toward +y, from 0 up to below 360; stationary points
	 * keep what the start method set, 0 or a fixed angle for the slanted hand sections.
	 */
	private float angle;
	/**
	 * True when the scaled step is 0 on both axes; such a point never moves, and isPointTrail
	 * reports it.
	 */
	private boolean stationary;
	/**
	 * Per-type extents indexed by sequence[index] % 10, used only to test whether a launched point
	 * still overlaps the area; see setSizes.
	 */
	private int[] boundsX;
	private int[] boundsY;
	/**
	 * 0 idle, 1 moving, 10 fading after movement ends; getState makes every change except the
	 * reset and start methods.
	 */
	private int state;
	/**
	 * Position in sequence of the current entry; getState advances it once per moving tick except
	 * the first.
	 */
	private int index;
	/**
	 * Limits for launched points: a point is inside on x while x <= maxX and x plus its extent is
	 * above 0, and likewise for y.
	 */
	private int maxX;
	private int maxY;
	/**
	 * True for startHand, startShape and startDigit, which skip all edge tests; launch sets it
	 * false.
	 */
	private boolean unbounded;
	/**
	 * Makes the first moving tick keep index at 0, so entry 0 covers two moves.
	 */
	private boolean firstStep;
	/**
	 * Launch slot, returned by getSlot while the point is active; the other start methods leave it
	 * unchanged.
	 */
	private int slot;

	/**
	 * Trail points written by getTrailAlpha, one per moving call, with room for 50; count is the
	 * next free index and each start method resets it to 0.
	 */
	private float[] xs;
	private float[] ys;
	private byte[] types;
	private int count;
	/**
	 * Per-point countdown: -1 until the point has been aged once, then duration, then lower by
	 * step on each call, clamped at 0.
	 */
	private int[] countdowns;
	/**
	 * duration and step come from setTrail; getState divides duration by step while fading, so
	 * step must not be 0.
	 */
	private int duration;
	private int waitTicks;
	private int step;

	/**
	 * speed and speedScale multiply launch steps; scale multiplies offsets and steps in the other
	 * start methods.
	 */
	private float speed;
	private float speedScale;
	private float scale;

	Meteor()
	{
		// sequence holds at most 100 entries including the 100 terminator, so every start method's
		// idle steps plus script must fit in it.
		random = new Random();
		sequence = new byte[100];
		xs = new float[50];
		ys = new float[50];
		types = new byte[50];
		// countdowns start at 0 here, not -1, so without setTrail a new trail point never receives
		// duration and stays at 0.
		countdowns = new int[50];
		state = 0;
	}

	/**
	 * Segment count of a shape path, which bounds startShape's selectedSection.
	 */
	final int getShapeSize(int pattern)
	{
		return shapePaths[pattern].length / 5;
	}

	/**
	 * Returns the point to idle: getSlot then reports -1 and getState keeps returning 0 until a
	 * start method runs; the trail buffers are untouched.
	 */
	final void reset()
	{
		state = 0;
	}

	final void setSpeed(float speed)
	{
		this.speed = speed;
	}

	final void setScale(float speedScale, float scale)
	{
		this.speedScale = speedScale;
		this.scale = scale;
	}

	/**
	 * Marks all 50 trail slots as not yet aged; call it before each run, since the start methods
	 * reset count but not the countdowns.
	 */
	final void setTrail(int duration, int step)
	{
		this.duration = duration;
		this.step = step;

		for (int i = 0; i < 50; i++)
		{
			countdowns[i] = -1;
		}
	}

	/**
	 * Starts a clock mark. Sections below 17 place a point on or near the dial around (x, y) with
	 * a short fixed step; 17 and above place it at (x, y) itself, with the whole hand vector for
	 * time as the step, reading clockSequences row selectedSection - 17. The script gets size
	 * entries and then the 100 terminator, so size must stay below 100.
	 */
	final void startHand(int time, int selectedSection, int size, int x, int y)
	{
		index = 0;
		count = 0;
		waitTicks = 0;
		state = 1;
		unbounded = true;
		firstStep = true;
		angle = 0;

		int realX, realY;

		// Sections 0 to 11 sit on a circle of radius 12 * size at 30-degree steps, with 0 and 12
		// at the top, 3 units left and right of center; 13 to 16 sit one size from the center and
		// step one unit toward it.
		if (selectedSection < 17)
		{
			if (selectedSection == 0)
			{
				dx = 0;
				dy = -2;

				realX = -3;
				realY = -12 * size;
			}
			else if (selectedSection == 1)
			{
				dx = 0;
				dy = 0;

				// The trig result is truncated to int before multiplying by size, so slanted marks
				// land on whole grid units; these sections keep a zero step and a preset angle
				// pointing outward along the radius.
				realX = (int) (12 * Math.sin(Math.toRadians(30.0)) ) * size;
				realY = (int) (12 * Math.cos(Math.toRadians(30.0)) ) * -1 * size;

				angle = 300;
			}
			else if (selectedSection == 2)
			{
				dx = 0;
				dy = 0;

				realX = (int) (12 * Math.sin(Math.toRadians(60.0))) * size;
				realY = (int) (12 * Math.cos(Math.toRadians(60.0))) * -1 * size;

				angle = 330;
			}
			else if (selectedSection == 3)
			{
				dx = 2;
				dy = 0;

				realX = 12 * size;
				realY = 0;
			}
			else if (selectedSection == 4)
			{
				dx = 0;
				dy = 0;

				realX = (int) (12 * Math.cos(Math.toRadians(30.0))) * size;
				realY = (int) (12 * Math.sin(Math.toRadians(30.0))) * size;

				angle = 30;
			}
			else if (selectedSection == 5)
			{
				dx = 0;
				dy = 0;

				realX = (int) (12 * Math.cos(Math.toRadians(60.0))) * size;
				realY = (int) (12 * Math.sin(Math.toRadians(60.0))) * size;

				angle = 60;
			}
			else if (selectedSection == 6)
			{
				dx = 0;
				dy = 2;

				realX = 0;
				realY = 12 * size;
			}
			else if (selectedSection == 7)
			{
				dx = 0;
				dy = 0;

				realX = (int) (12 * Math.sin(Math.toRadians(30.0))) * -1 * size;
				realY = (int) (12 * Math.cos(Math.toRadians(30.0))) * size;

				angle = 120;
			}
			else if (selectedSection == 8)
			{
				dx = 0;
				dy = 0;

				realX = (int) (12 * Math.sin(Math.toRadians(60.0))) * -1 * size;
				realY = (int) (12 * Math.cos(Math.toRadians(60.0))) * size;

				angle = 150;
			}
			else if (selectedSection == 9)
			{
				dx = -2;
				dy = 0;

				realX = -12 * size;
				realY = 0;
			}
			else if (selectedSection == 10)
			{
				dx = 0;
				dy = 0;

				realX = (int) (12 * Math.cos(Math.toRadians(30.0))) * -1 * size;
				realY = (int) (12 * Math.sin(Math.toRadians(30.0))) * -1 * size;

				angle = 210;
			}
			else if (selectedSection == 11)
			{
				dx = 0;
				dy = 0;

				realX = (int) (12 * Math.cos(Math.toRadians(60.0))) * -1 * size;
				realY = (int) (12 * Math.sin(Math.toRadians(60.0))) * -1 * size;

				angle = 240;
			}
			else if (selectedSection == 12)
			{
				dx = 0;
				dy = -2;

				realX = 3;
				realY = -12 * size;
			}
			else if (selectedSection == 13)
			{
				dx = 0;
				dy = 1;

				realX = 0;
				realY = -1 * size;
			}
			else if (selectedSection == 14)
			{
				dx = 0;
				dy = -1;

				realX = 0;
				realY = size;
			}
			else if (selectedSection == 15)
			{
				dx = 1;
				dy = 0;

				realX = -1 * size;
				realY = 0;
			}
			else
			{
				dx = -1;
				dy = 0;

				realX = size;
				realY = 0;
			}

			// Offsets are scaled only after the size multiply; e.g. section 3 with size 2 and
			// scale 1.5 gives realX = (int) (24 * 1.5) = 36.
			realX = (int) (realX * scale);
			realY = (int) (realY * scale);

			this.x = realX + x;
			this.y = realY + y;

			// Copies clockSequences[3] cyclically, with p wrapping to 0 when the next byte is the
			// terminator; size 10 gives 17, 27, 37, 47, 37, 27, 17, 17, 27, 37.
			int p = 0;
			for (int i = 0; i < size; i++)
			{
				sequence[i] = clockSequences[3][p++];
				if (clockSequences[3][p] == 100)
				{
					p = 0;
				}
			}

			sequence[size] = 100;
		}
		else
		{
			double handAngle;
			int handLength;

			if (selectedSection == 17)
			{
				// time is in seconds: section 17 turns one degree per 120 seconds, a full turn in
				// 12 hours; 18 uses whole minutes within the hour and the others whole seconds,
				// each at 6 degrees per unit.
				handAngle = (1.0 / 120.0) * time;
				handLength = 8;
			}
			else if (selectedSection == 18)
			{
				handAngle = (time % 3600) / 60;
				handAngle *= 6;
				handLength = 12;
			}
			else
			{
				handAngle = time % 60;
				handAngle *= 6;
				handLength = 12;
			}

			// Only section 17 can reach 360 or more, since the other two top out at 354; such an
			// angle is set to 0 rather than wrapped.
			if (handAngle >= 360)
			{
				handAngle = 0;
			}

			// Each quadrant measures the remainder from its own axis so sin and cos see angles
			// below 90; y grows downward, so angle 0 points to negative y. E.g. 90 degrees with
			// length 12: second branch, remainder 0, dx = 12, dy = 0.
			if (handAngle < 90)
			{
				dx = (int) (handLength * Math.sin(Math.toRadians(handAngle)));
				dy = (int) (handLength * Math.cos(Math.toRadians(handAngle))) * -1;
			}
			else if (handAngle < 180)
			{
				handAngle -= 90;

				dx = (int) (handLength * Math.cos(Math.toRadians(handAngle)));
				dy = (int) (handLength * Math.sin(Math.toRadians(handAngle)));
			}
			else if (handAngle < 270)
			{
				handAngle -= 180;

				dx = (int) (handLength * Math.sin(Math.toRadians(handAngle))) * -1;
				dy = (int) (handLength * Math.cos(Math.toRadians(handAngle)));
			}
			else
			{
				handAngle -= 270;

				dx = (int) (handLength * Math.cos(Math.toRadians(handAngle))) * -1;
				dy = (int) (handLength * Math.sin(Math.toRadians(handAngle))) * -1;
			}

			// Hands start at the center, and the whole hand vector becomes the per-tick step.
			this.x = x;
			this.y = y;

			int p = 0;
			for (int i = 0; i < size; i++)
			{
				sequence[i] = clockSequences[selectedSection - 17][p++];
				if (clockSequences[selectedSection - 17][p] == 100)
				{
					p = 0;
				}
			}

			sequence[size] = 100;
		}

		// Scaled and truncated after the section choice; a step of 1 with scale 0.9 becomes (int)
		// 0.9 = 0 and the point turns stationary.
		dx = (int) (dx * scale);
		dy = (int) (dy * scale);

		if (dx == 0 && dy == 0)
		{
			stationary = true;
		}
		else
		{
			stationary = false;
		}

		if (!stationary)
		{
			// Each quadrant adds its base angle to an arctangent below 90, and every branch
			// divides by a nonzero component; e.g. dx = 0, dy = -2 falls through to the last
			// branch as atan(0) + 270 = 270.
			if (dx > 0 && dy >= 0)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dy) / Math.abs(dx)));
			}
			else if (dx <= 0 && dy > 0)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dx) / Math.abs(dy))) + 90;
			}
			else if (dx < 0 && dy <= 0)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dy) / Math.abs(dx))) + 180;
			}
			else
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dx) / Math.abs(dy))) + 270;
			}
		}
	}

	/**
	 * Starts one segment of a shape: the point begins at the segment start times size and scale,
	 * steps by the segment vector times scale, waits the segment's idle count, then runs size
	 * entries cycled from the chosen tail row. For patterns 4 and up size is lowered by 3 first,
	 * which shortens both the start offset and the script.
	 */
	final void startShape(int pattern, int selectedSection, int variant, int size, int x, int y)
	{
		if (pattern >= 4)
		{
			size -= 3;
		}

		int realX = shapePaths[pattern][selectedSection * 5] * size;
		int realY = shapePaths[pattern][(selectedSection * 5) + 1] * size;

		realX = (int) (realX * scale);
		realY = (int) (realY * scale);

		this.x = realX + x;
		this.y = realY + y;

		index = 0;
		count = 0;
		waitTicks = 0;
		state = 1;
		unbounded = true;
		firstStep = true;
		angle = 0;

		// The step is end minus start in path units, scaled but not multiplied by size; e.g.
		// pattern 0 segment 0 runs from (0, -3) to (2, -2), a step of (2, 1) before scaling.
		dx = shapePaths[pattern][(selectedSection * 5) + 2] - shapePaths[pattern][(selectedSection * 5)];
		dy = shapePaths[pattern][(selectedSection * 5) + 3] - shapePaths[pattern][(selectedSection * 5) + 1];

		dx = (int) (dx * scale);
		dy = (int) (dy * scale);

		if (dx == 0 && dy == 0)
		{
			stationary = true;
		}
		else
		{
			stationary = false;
		}

		if (!stationary)
		{
			if (dx > 0 && dy >= 0)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dy) / Math.abs(dx)));
			}
			else if (dx <= 0 && dy > 0)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dx) / Math.abs(dy))) + 90;
			}
			else if (dx < 0 && dy <= 0)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dy) / Math.abs(dx))) + 180;
			}
			else
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dx) / Math.abs(dy))) + 270;
			}
		}

		// Idle zeros first, then tailSequences[variant] cycled for size entries; e.g. idle 6, size
		// 3 and variant 4 give six zeros, then 17, 17, 17, then 100 at index 9.
		int p = 0;
		for (int i = 0; i < (size + shapePaths[pattern][(selectedSection * 5) + 4]); i++)
		{
			if (i < shapePaths[pattern][(selectedSection * 5) + 4])
			{
				sequence[i] = 0;
			}
			else
			{
				sequence[i] = tailSequences[variant][p++];
				if (tailSequences[variant][p] == 100)
				{
					p = 0;
				}
			}
		}

		sequence[shapePaths[pattern][(selectedSection * 5) + 4] + size] = 100;
	}

	/**
	 * Keeps the caller's arrays by reference and writes 0 into their index 0, the type digit of
	 * idle entries and of the terminator, so idle points have no extent. Both arrays need entries
	 * for type digits 0 to 9, which the launch scripts use, and must be set before getState moves
	 * a launched point.
	 */
	final void setSizes(int[] boundsX, int[] boundsY)
	{
		this.boundsX = boundsX;
		this.boundsY = boundsY;
		this.boundsX[0] = 0;
		this.boundsY[0] = 0;
	}

	/**
	 * Segment count of a digit path, which bounds startDigit's selectedSection.
	 */
	final int getDigitSize(int pattern)
	{
		return digitPaths[pattern].length / 5;
	}

	/**
	 * Same placement and heading rules as startShape, but read from digitPaths with no size
	 * reduction, and the script has size - 1 entries cycled from clockSequences[3] after the idle
	 * count.
	 */
	final void startDigit(int pattern, int selectedSection, int size, int x, int y)
	{
		int realX = digitPaths[pattern][selectedSection * 5] * size;
		int realY = digitPaths[pattern][(selectedSection * 5) + 1] * size;

		realX = (int) (realX * scale);
		realY = (int) (realY * scale);

		this.x = realX + x;
		this.y = realY + y;

		index = 0;
		count = 0;
		waitTicks = 0;
		state = 1;
		unbounded = true;
		firstStep = true;
		angle = 0;

		dx = digitPaths[pattern][(selectedSection * 5) + 2] - digitPaths[pattern][(selectedSection * 5)];
		dy = digitPaths[pattern][(selectedSection * 5) + 3] - digitPaths[pattern][(selectedSection * 5) + 1];

		dx = (int) (dx * scale);
		dy = (int) (dy * scale);

		if (dx == 0 && dy == 0)
		{
			stationary = true;
		}
		else
		{
			stationary = false;
		}

		if (!stationary)
		{
			if (dx > 0 && dy >= 0)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dy) / Math.abs(dx)));
			}
			else if (dx <= 0 && dy > 0)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dx) / Math.abs(dy))) + 90;
			}
			else if (dx < 0 && dy <= 0)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dy) / Math.abs(dx))) + 180;
			}
			else
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dx) / Math.abs(dy))) + 270;
			}
		}

		int p = 0;
		// E.g. size 4 with idle 0 writes 17, 27, 37 and the terminator at index 3.
		for (int i = 0; i < (size + digitPaths[pattern][(selectedSection * 5) + 4] - 1); i++)
		{
			if (i < digitPaths[pattern][(selectedSection * 5) + 4])
			{
				sequence[i] = 0;
			}
			else
			{
				sequence[i] = clockSequences[3][p++];
				if (clockSequences[3][p] == 100)
				{
					p = 0;
				}
			}
		}

		sequence[size - 1 + digitPaths[pattern][(selectedSection * 5) + 4]] = 100;
	}

	final boolean isPointTrail()
	{
		return stationary;
	}

	/**
	 * Count of tail rows, so valid variants for startShape run from 0 to this value minus 1.
	 */
	final int getShapeVariants()
	{
		return tailSequences.length;
	}

	/**
	 * Starts a free point at (x, y): the slot's tens digit picks the direction quadrant and its
	 * last digit the speed band, the step is scaled by speedScale * speed, and a random idle delay
	 * precedes a random row of randomSequences. Slots from 30 up all take the last branch.
	 */
	final void launch(int slot, int x, int y, int maxX, int maxY)
	{
		this.x = x;
		this.y = y;

		this.maxX = maxX;
		this.maxY = maxY;

		this.slot = slot;

		index = 0;
		count = 0;
		waitTicks = 0;
		state = 1;
		unbounded = false;
		firstStep = true;
		angle = 0;

		// Below 10 the step goes right and down (dx > 0, dy >= 0), 10 to 19 left-or-still and
		// down, 20 to 29 left and up-or-still, 30 up right-or-still and up. Even offsets fix x at
		// 2 to 6 and randomize y; odd offsets fix y. E.g. slot 4 gives dx = 4 and dy = |nextInt %
		// 5|, 0 to 4.
		if (slot < 10)
		{
			switch (slot)
			{
				case 0:
				{
					dx = 2;
					dy = Math.abs(random.nextInt() % 3);
					break;
				}
				case 1:
				{
					dx = Math.abs(random.nextInt() % 1) + 1;
					dy = 2;
					break;
				}
				case 2:
				{
					dx = 3;
					dy = Math.abs(random.nextInt() % 4);
					break;
				}
				case 3:
				{
					dx = Math.abs(random.nextInt() % 2) + 1;
					dy = 3;
					break;
				}
				case 4:
				{
					dx = 4;
					dy = Math.abs(random.nextInt() % 5);
					break;
				}
				case 5:
				{
					dx = Math.abs(random.nextInt() % 3) + 1;
					dy = 4;
					break;
				}
				case 6:
				{
					dx = 5;
					dy = Math.abs(random.nextInt() % 6);
					break;
				}
				case 7:
				{
					dx = Math.abs(random.nextInt() % 4) + 1;
					dy = 5;
					break;
				}
				case 8:
				{
					dx = 6;
					dy = Math.abs(random.nextInt() % 7);
					break;
				}
				default:
				{
					dx = Math.abs(random.nextInt() % 5) + 1;
					dy = 6;
					break;
				}
			}
		}
		else if (slot < 20)
		{
			switch (slot - 10)
			{
				case 0:
				{
					dx = -2;
					dy = Math.abs(random.nextInt() % 1) + 1;
					break;
				}
				case 1:
				{
					dx = Math.abs(random.nextInt() % 3) * -1;
					dy = 2;
					break;
				}
				case 2:
				{
					dx = -3;
					dy = Math.abs(random.nextInt() % 2) + 1;
					break;
				}
				case 3:
				{
					dx = Math.abs(random.nextInt() % 4) * -1;
					dy = 3;
					break;
				}
				case 4:
				{
					dx = -4;
					dy = Math.abs(random.nextInt() % 3) + 1;
					break;
				}
				case 5:
				{
					dx = Math.abs(random.nextInt() % 5) * -1;
					dy = 4;
					break;
				}
				case 6:
				{
					dx = -5;
					dy = Math.abs(random.nextInt() % 4) + 1;
					break;
				}
				case 7:
				{
					dx = Math.abs(random.nextInt() % 6) * -1;
					dy = 5;
					break;
				}
				case 8:
				{
					dx = -6;
					dy = Math.abs(random.nextInt() % 5) + 1;
					break;
				}
				default:
				{
					dx = Math.abs(random.nextInt() % 7) * -1;
					dy = 6;
					break;
				}
			}
		}
		else if (slot < 30)
		{
			switch (slot - 20)
			{
				case 0:
				{
					dx = -2;
					dy = Math.abs(random.nextInt() % 3) * -1;
					break;
				}
				case 1:
				{
					dx = (Math.abs(random.nextInt() % 1) + 1) * -1;
					dy = -2;
					break;
				}
				case 2:
				{
					dx = -3;
					dy = Math.abs(random.nextInt() % 4) * -1;
					break;
				}
				case 3:
				{
					dx = (Math.abs(random.nextInt() % 2) + 1) * -1;
					dy = -3;
					break;
				}
				case 4:
				{
					dx = -4;
					dy = Math.abs(random.nextInt() % 5) * -1;
					break;
				}
				case 5:
				{
					dx = (Math.abs(random.nextInt() % 3) + 1) * -1;
					dy = -4;
					break;
				}
				case 6:
				{
					dx = -5;
					dy = Math.abs(random.nextInt() % 6) * -1;
					break;
				}
				case 7:
				{
					dx = (Math.abs(random.nextInt() % 4) + 1) * -1;
					dy = -5;
					break;
				}
				case 8:
				{
					dx = -6;
					dy = Math.abs(random.nextInt() % 7) * -1;
					break;
				}
				default:
				{
					dx = (Math.abs(random.nextInt() % 5) + 1) * -1;
					dy = -6;
					break;
				}
			}
		}
		else
		{
			switch (slot - 30)
			{
				case 0:
				{
					dx = 2;
					dy = (Math.abs(random.nextInt() % 1) + 1) * -1;
					break;
				}
				case 1:
				{
					dx = Math.abs(random.nextInt() % 3);
					dy = -2;
					break;
				}
				case 2:
				{
					dx = 3;
					dy = (Math.abs(random.nextInt() % 2) + 1) * -1;
					break;
				}
				case 3:
				{
					dx = Math.abs(random.nextInt() % 4);
					dy = -3;
					break;
				}
				case 4:
				{
					dx = 4;
					dy = (Math.abs(random.nextInt() % 3) + 1) * -1;
					break;
				}
				case 5:
				{
					dx = Math.abs(random.nextInt() % 5);
					dy = -4;
					break;
				}
				case 6:
				{
					dx = 5;
					dy = (Math.abs(random.nextInt() % 4) + 1) * -1;
					break;
				}
				case 7:
				{
					dx = Math.abs(random.nextInt() % 6);
					dy = -5;
					break;
				}
				case 8:
				{
					dx = 6;
					dy = (Math.abs(random.nextInt() % 5) + 1) * -1;
					break;
				}
				default:
				{
					dx = Math.abs(random.nextInt() % 7);
					dy = -6;
					break;
				}
			}
		}

		// Truncation can zero a component; e.g. dx = 2 with speedScale 1 and speed 0.4 gives (int)
		// 0.8 = 0.
		dx = (int) (dx * speedScale * speed);
		dy = (int) (dy * speedScale * speed);

		if (dx == 0 && dy == 0)
		{
			stationary = true;
		}
		else
		{
			stationary = false;
		}

		if (!stationary)
		{
			// The branch follows the slot quadrant, not the signs; if truncation zeroed the
			// denominator, the double division gives Infinity and atan returns 90 degrees, so no
			// exception is raised.
			if (slot < 10)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dy) / Math.abs(dx)));
			}
			else if (slot < 20)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dx) / Math.abs(dy))) + 90;
			}
			else if (slot < 30)
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dy) / Math.abs(dx))) + 180;
			}
			else
			{
				angle = (float) Math.toDegrees(Math.atan((double) Math.abs(dx) / Math.abs(dy))) + 270;
			}
		}

		int idleSteps;

		// Idle delay grows with the speed band: offsets 0-1 wait 5 to 14 ticks, 2-3 wait 16 to 20,
		// 4-5 wait 22 to 26, 6-7 wait 28 to 32, 8-9 wait 34 to 38.
		if ((slot % 10) < 2)
		{
			idleSteps = Math.abs(random.nextInt() % 10) + 5;
		}
		else if ((slot % 10) < 4)
		{
			idleSteps = Math.abs(random.nextInt() % 5) + 16;
		}
		else if ((slot % 10) < 6)
		{
			idleSteps = Math.abs(random.nextInt() % 5) + 22;
		}
		else if ((slot % 10) < 8)
		{
			idleSteps = Math.abs(random.nextInt() % 5) + 28;
		}
		else
		{
			idleSteps = Math.abs(random.nextInt() % 5) + 34;
		}

		int p = Math.abs(random.nextInt() % randomSequences.length);

		for (int i = 0; i < idleSteps; i++)
		{
			sequence[i] = 0;
		}

		// Copies the row including its 100 terminator; with at most 38 idle steps and 27 row
		// entries the script ends by index 64 of the 100 bytes.
		for (int i = 0; i < randomSequences[p].length; i++)
		{
			sequence[i + idleSteps] = randomSequences[p][i];
		}
	}

	final int getSlot()
	{
		if (state == 0)
		{
			return -1;
		}
		else
		{
			return slot;
		}
	}

	/**
	 * Advances one tick and returns the new state. While moving, the terminator check comes before
	 * any move, so the tick that finds it leaves the position unchanged; otherwise a launched
	 * point is tested against the area before and after the step. After movement ends the point
	 * stays at 10 for the fade ticks, then drops to 0.
	 */
	final int getState()
	{
		if (state == 1)
		{
			if (sequence[index + 1] == 100)
			{
				state = 10;
			}
			else
			{
				boolean wasOutside = false;

				if (!unbounded)
				{
					// With a positive extent, a point slightly left of or above 0 still counts as
					// inside.
					if (!(x <= maxX && x + boundsX[sequence[index] % 10] > 0))
					{
						wasOutside = true;
					}

					if (!(y <= maxY && y + boundsY[sequence[index] % 10] > 0))
					{
						wasOutside = true;
					}
				}

				x += dx;
				y += dy;

				// An idle entry that ends outside drops straight to 0, skipping the fade; the
				// check below still turns this into 10 if the point was also outside before the
				// move.
				if (sequence[index] == 0 && !unbounded)
				{
					if (!(x <= maxX && x + boundsX[sequence[index] % 10] > 0))
					{
						state = 0;
					}

					if (!(y <= maxY && y + boundsY[sequence[index] % 10] > 0))
					{
						state = 0;
					}
				}

				// Ending needs two outside positions in a row, before and after the same move, so
				// one tick spent outside does not stop the point.
				if (!unbounded)
				{
					if (!(x <= maxX && x + boundsX[sequence[index] % 10] > 0))
					{
						if (wasOutside)
						{
							state = 10;
						}
					}

					if (!(y <= maxY && y + boundsY[sequence[index] % 10] > 0))
					{
						if (wasOutside)
						{
							state = 10;
						}
					}
				}

				// The first tick moves but keeps index at 0, so entry 0 applies for two ticks.
				if (firstStep)
				{
					firstStep = false;
				}
				else
				{
					index++;
				}
			}
		}
		else if (state == 10)
		{
			// Integer division; e.g. duration 300 and step 20 give a limit of 16, so 17 more calls
			// return 10 and the 18th returns 0, enough for a countdown of 300 to reach 0 at 20 per
			// call if getTrailAlpha runs each tick.
			if (waitTicks > (duration / step) + 1)
			{
				state = 0;
			}
			else
			{
				waitTicks++;
			}
		}

		return state;
	}

	/**
	 * Type digit of the entry at index as left by the last getState call, or -1 for an idle entry.
	 */
	final int getKind()
	{
		if (sequence[index] == 0)
		{
			return -1;
		}
		else
		{
			return sequence[index] % 10;
		}
	}

	/**
	 * Group digit of the current entry; 0 for idle entries.
	 */
	final int getTint()
	{
		return sequence[index] / 10;
	}

	final int getX()
	{
		return x;
	}

	final int getY()
	{
		return y;
	}

	final float getRotation()
	{
		return angle;
	}

	/**
	 * Length of one step rounded down and capped at 28; e.g. dx = 3, dy = 4 gives 5.
	 */
	final int getTrailSteps()
	{
		int steps = (int) Math.sqrt(Math.pow(Math.abs(dx), 2) + Math.pow(Math.abs(dy), 2));

		if (steps > 28)
		{
			steps = 28;
		}

		return steps;
	}

	/**
	 * These getters return the buffers themselves, which getTrailAlpha overwrites in place.
	 */
	final float[] getTrailX()
	{
		return xs;
	}

	final float[] getTrailY()
	{
		return ys;
	}

	final byte[] getTrailKinds()
	{
		return types;
	}

	/**
	 * Each call is one aging tick. While moving it stores the current position and type at count,
	 * then ages only the earlier points: a -1 becomes duration and a positive countdown drops by
	 * step, never below 0, so the new point reads -1 until the next call. While fading no point is
	 * added and existing ones keep aging; in state 0 nothing changes.
	 */
	final int[] getTrailAlpha()
	{
		if (state == 1)
		{
			xs[count] = x;
			ys[count] = y;
			// Idle entries are stored as type 0.
			types[count] = (byte) (sequence[index] % 10);

			for (int i = 0; i < count; i++)
			{
				if (countdowns[i] == -1)
				{
					// E.g. duration 300 and step 20: a point reads -1 on the call that records it,
					// then 300, 280 and so on, reaching 0 fifteen calls after it first read 300.
					countdowns[i] = duration;
				}
				else
				{
					if (countdowns[i] > 0)
					{
						countdowns[i] -= step;
						if (countdowns[i] < 0)
						{
							countdowns[i] = 0;
						}
					}
				}
			}

			count++;
		}
		else if (state == 10)
		{
			for (int i = 0; i < count; i++)
			{
				if (countdowns[i] > 0)
				{
					countdowns[i] -= step;
					if (countdowns[i] < 0)
					{
						countdowns[i] = 0;
					}
				}
			}
		}

		return countdowns;
	}
}
