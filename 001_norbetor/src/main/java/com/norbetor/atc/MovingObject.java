package com.norbetor.atc;

// Moves an object across the screen in fixed point: FIXED_ONE units make a pixel.
// The heading is in degrees, in steps of 45: 0 is up, 90 right, 180 down, 270 left.
public class MovingObject {
	/**
	 * 10000 fixed units make one pixel, so one unit is a ten-thousandth of a pixel. toFixed
	 * overflows int above 214748 pixels.
	 */
	private static final int FIXED_ONE = 10000;
	// per 45 degrees of heading, the step along x and y in thousandths of the speed
	private static final int[] STEP_X = {0, 707, 1000, 707, 0, -707, -1000, -707};
	private static final int[] STEP_Y = {-1000, -707, 0, 707, 1000, 707, 0, -707};
	private static int screenWidth;
	private long x;
	private long y;
	private int heading;
	private int speed;

	public static void setScreenWidth(int width) {
		MovingObject.screenWidth = width;
	}

	public static int fixedWidth() {
		return MovingObject.toFixed(MovingObject.screenWidth);
	}

	public static int toFixed(int pixels) {
		return pixels * FIXED_ONE;
	}

	public static int fromFixed(int fixed) {
		return fixed / FIXED_ONE;
	}

	public void reset() {
		this.x = 0;
		this.y = 0;
		this.heading = 0;
		this.speed = 0;
	}

	// one tick: moves the distance set by setSpeed along the heading
	public void update() {
		// The heading must be a multiple of 45 in 0..315. Anything else picks the wrong table
		// entry or falls outside the eight entries.
		int step = this.heading / 45;
		// The long cast keeps speed times 1000 from overflowing int. For example, speed 10000 at
		// heading 45 moves 10000 * 707 / 1000 = 7070 units, about 0.7 pixel.
		this.x += (long) this.speed * STEP_X[step] / 1000;
		this.y += (long) this.speed * STEP_Y[step] / 1000;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setX(long x) {
		this.x = x;
	}

	public void setY(long y) {
		this.y = y;
	}

	public long getX() {
		return this.x;
	}

	public long getY() {
		return this.y;
	}

	public int getScreenX() {
		// The cast drops the upper bits beyond int range. The division rounds toward zero, so -0.5
		// pixel shows as 0.
		return MovingObject.fromFixed((int) this.x);
	}

	public int getScreenY() {
		return MovingObject.fromFixed((int) this.y);
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public int getHeading() {
		return this.heading;
	}

	public void turn(int degrees) {
		// Adding 360 keeps the result in 0..359 for turns down to -360.
		this.heading = (this.heading + degrees + 360) % 360;
	}
}
