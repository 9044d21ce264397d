package com.norbetor.atc;

// Moves an object across the screen in fixed point: FIXED_ONE units make a pixel.
// The heading is in degrees, in steps of 45: 0 is up, 90 right, 180 down, 270 left.
public class MovingObject {

    private static final int FIXED_ONE = 10000;
    // per 45 degrees of heading, the step along x and y in thousandths of the speed
    static final int[] STEP_X = {0, 707, 1000, 707, 0, -707, -1000, -707};
    static final int[] STEP_Y = {-1000, -707, 0, 707, 1000, 707, 0, -707};
    private static int screenWidth;
    private long fixedX;
    private long fixedY;
    private int heading;
    private int speed;

    public static void setScreenWidth(int width) {
        screenWidth = width;
    }

    public static int getFixedScreenWidth() {
        return toFixed(screenWidth);
    }

    public static int toFixed(int pixels) {
        return pixels * FIXED_ONE;
    }

    public static int fromFixed(int fixed) {
        return fixed / FIXED_ONE;
    }

    public void reset() {
        fixedX = 0;
        fixedY = 0;
        heading = 0;
        speed = 0;
    }

    // one tick: moves the distance set by setSpeed along the heading
    public void update() {
        int step = heading / 45;
        fixedX += (long) speed * STEP_X[step] / 1000;
        fixedY += (long) speed * STEP_Y[step] / 1000;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setFixedX(long x) {
        fixedX = x;
    }

    public void setFixedY(long y) {
        fixedY = y;
    }

    public long getFixedX() {
        return fixedX;
    }

    public long getFixedY() {
        return fixedY;
    }

    public int getX() {
        return fromFixed((int) fixedX);
    }

    public int getY() {
        return fromFixed((int) fixedY);
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public int getHeading() {
        return heading;
    }

    public void turn(int degrees) {
        heading = (heading + degrees + 360) % 360;
    }
}
