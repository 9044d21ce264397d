/*
 * Flies one aircraft through landing and take-off phases on top of the inherited movement, with
 * update() as the single driver called once per tick. startLanding and prepareTakeoff pick the
 * entry state, and update() then advances altitude and speed by time spent in the state and by the
 * nextTick timer. Every speed is scaled by AtcGame.getSpeedFactor(). A plane is created flying at
 * altitude 10 by reset().
 */
package com.norbetor.atc;

public class Plane extends MovingObject {

    public static final int STATE_FLYING = 0;
    public static final int STATE_DESCENT_LOW = 1;
    public static final int STATE_HOLDING = 2;
    public static final int STATE_EXIT = 3;
    public static final int STATE_DESCENT_HIGH = 4;
    public static final int STATE_CLIMB = 5;
    public static final int STATE_CLIMBED = 6;
    private boolean warning;
    /**
     * Wall-clock time when the current state was entered; getAge() measures from it.
     */
    private long stateStart;
    /**
     * Wall-clock time of the next altitude step; zero makes the first step happen on the very next
     * update.
     */
    private long nextTick;
    private int state;
    private int destination;
    private boolean active;
    private int altitude;

    public void reset() {
        super.reset();
        warning = false;
        destination = 0;
        active = true;
        altitude = 10;
        enterState(STATE_FLYING);
    }

    // cleared to land: the descent
    public void startLanding() {
        enterState(STATE_DESCENT_HIGH);
        setSpeed(600 * AtcGame.getSpeedFactor());
    }

    // the tower plane waits before it climbs
    public void prepareTakeoff() {
        altitude = 1;
        setSpeed(0);
        enterState(STATE_HOLDING);
    }

    private void startClimb() {
        altitude = 1;
        setSpeed(0);
        enterState(STATE_CLIMB);
    }

    public void startExit() {
        enterState(STATE_EXIT);
    }

    public void launch() {
        enterState(STATE_FLYING);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Every state change restarts the age clock and clears the altitude timer, so timings in
     * update() count from the change.
     */
    private void enterState(int state) {
        this.state = state;
        stateStart = System.currentTimeMillis();
        nextTick = 0;
    }

    public int getState() {
        return state;
    }

    public long getAge() {
        return System.currentTimeMillis() - stateStart;
    }

    public int getDestination() {
        return destination;
    }

    public void setDestination(int destination) {
        this.destination = destination;
    }

    public int getAltitude() {
        return altitude;
    }

    public void update() {
        super.update();
        // From altitude 10 the first step is immediate and then one every 7 s, so altitude 1 and
        // the slower low descent come after nine steps, about 56 s.
        if (state == STATE_DESCENT_HIGH) {
            if (nextTick < System.currentTimeMillis()) {
                nextTick = System.currentTimeMillis() + 7000;
                altitude--;
                if (altitude == 1) {
                    enterState(STATE_DESCENT_LOW);
                    setSpeed(350 * AtcGame.getSpeedFactor());
                }
            }
        }
        if (state == STATE_HOLDING) {
            if (getAge() > 5000) {
                startClimb();
            }
        }
        // The speed is set again on each tick, so the latest threshold crossed wins: 300 until 15
        // s, 600 until 20 s, then 800. From 20 s altitude rises every 3 s, reaching 10 about 24 s
        // later.
        if (state == STATE_CLIMB) {
            setSpeed(300 * AtcGame.getSpeedFactor());
            if (getAge() > 15000) {
                setSpeed(600 * AtcGame.getSpeedFactor());
            }
            if (getAge() > 20000) {
                setSpeed(800 * AtcGame.getSpeedFactor());
                // climb back up until the take-off is complete
                if (nextTick < System.currentTimeMillis()) {
                    nextTick = System.currentTimeMillis() + 3000;
                    altitude++;
                    if (altitude == 10) {
                        enterState(STATE_CLIMBED);
                    }
                }
            }
        }
    }

    // The waypoint is the point one sprite length ahead of the plane along its
    // heading (next) or behind it (!next); pos comes in as the sprite's top-left
    // and goes out as the waypoint. A plane that stands still has none.
    public boolean getWaypoint(boolean next, int[] pos) {
        if (getSpeed() == 0) {
            return false;
        }
        // Twice the offset from the top-left, e.g. X 50 and pos[0] 42 give 16; at heading 90 the
        // next waypoint is X 66 on the same Y.
        int length = (getX() - pos[0]) * 2;
        int sign = next ? 1 : -1;
        pos[0] = getX() + sign * length * STEP_X[getHeading() / 45] / 1000;
        pos[1] = getY() + sign * length * STEP_Y[getHeading() / 45] / 1000;
        return true;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public boolean isWarning() {
        return warning;
    }
}
