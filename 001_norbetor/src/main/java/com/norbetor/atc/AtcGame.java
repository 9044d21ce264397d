/*
 * Runs an air-traffic-control game on top of GameBase. Up to 14 AircraftPhase slots are spawned
 * from the screen edges and from a small tower strip. The player steers the selected plane until
 * it lands on the runway or leaves through the exit marker it was given. tick advances every
 * active plane, sends it to the landing, exit or takeoff handler for its phase, and then checks
 * for near misses and planes that have left the field. onStateChanged builds each screen's menu,
 * render draws it, and onKey changes the selection, the level or the speed. level and maxLevel are
 * saved and loaded through serialize.
 */
package com.norbetor.atc;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import com.norbetor.dig.GameBase;

public final class AtcGame extends GameBase {

    /**
     * Milliseconds between simulation ticks, read from the "atc-frame" app property on every
     * startLevel. It is static because the static getFrameFactor reads it.
     */
    static int frameDelay;
    long nextTickTime;
    long sleepTime;
    int spawnInterval;
    int bonusInterval;
    /**
     * nextSpawnTime and nextBonusTime are wall-clock deadlines compared with
     * System.currentTimeMillis() in tick. When one passes, it is pushed forward by spawnInterval
     * or bonusInterval.
     */
    long nextSpawnTime;
    long nextBonusTime;
    int baseSpeed;
    /**
     * clearedCount counts planes that landed or exited in the current level. Reaching targetCount
     * ends the level through completePlane.
     */
    int clearedCount;
    int lostCount;
    int resetCount;
    int level;
    int maxLevel;
    int speedLevel;
    int targetCount;
    boolean quickMode;
    boolean soundOn;
    /**
     * collided is set by resolveCollisions whenever any plane carries a warning on this tick.
     * alertReady keeps the warning sound from repeating within one blink cycle.
     */
    boolean collided;
    boolean alertReady;
    /**
     * Index of the player-steered plane in planes, or -1 for none. getPlane returns null for -1,
     * so callers must check for null.
     */
    int selected;
    AircraftPhase[] planes;
    /**
     * Shared cursor for lastActiveIndex/previousActiveIndex. Only one downward scan can be in
     * progress at a time.
     */
    int scanIndex;
    int runwayX;
    int runwayTop;
    int runwayWidth;
    int runwayLength;
    /**
     * Screen-space box below the runway. A plane bound for the runway (destination 20) and heading
     * 0 starts landing inside it.
     */
    int approachLeft;
    int approachTop;
    int approachRight;
    int approachBottom;
    /**
     * Top-left corner of the horizontal tower strip from which spawnTowerPlane launches planes.
     */
    int spawnX;
    int spawnY;
    long animTime;
    int animFrame;
    int screenWidth;
    boolean started;
    int helpPage;

    public AtcGame() {
        level = 1;
        maxLevel = 1;
        speedLevel = 10;
        soundOn = true;
    }

    /**
     * Falls back to 300 ms when the property is missing or empty. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    int readFrameDelay() {
        String s = getAppProperty("atc-frame");
        int i = 300;
        if(s != null && s.length() > 0)
            i = Integer.parseInt(s);
        return i;
    }

    /**
     * Maps a level or speed value to plane speed and spawn timing. For example, i = 10 gives
     * baseSpeed 980, spawnInterval 44000 - 3800 = 40200 ms and bonusInterval 70000 - 4500 = 65500
     * ms. Both floors first take effect above i = 100, because i = 100 gives exactly 6000 and
     * 25000.
     */
    public void setDifficulty(int i)
    {
        baseSpeed = 900 + i * 8;
        spawnInterval = 44000 - i * 380;
        bonusInterval = 70000 - i * 450;
        if(spawnInterval < 6000)
            spawnInterval = 6000;
        if(bonusInterval < 25000)
            bonusInterval = 25000;
    }

    /**
     * targetCount steps through 1 → 3, 2 → 5, 3 → 10, 4–10 → 20, 11–20 → 25, 21–30 → 30, above 30
     * → 40, and 100 or more → 100. For i of 0 or less, the previous targetCount is kept. planes
     * must already exist from createPlanes, because resetPlanes dereferences every slot.
     */
    public void startLevel(int i)
    {
        if(i == 1)
            targetCount = 3;
        if(i == 2)
            targetCount = 5;
        if(i == 3)
            targetCount = 10;
        if(i > 3 && i <= 10)
            targetCount = 20;
        if(i > 10 && i <= 20)
            targetCount = 25;
        if(i > 20 && i <= 30)
            targetCount = 30;
        if(i > 30)
            targetCount = 40;
        if(i >= 100)
            targetCount = 100;
        setDifficulty(i);
        resetPlanes();
        selected = -1;
        frameDelay = readFrameDelay();
        // A zero spawn deadline makes the first edge plane appear on the first play tick. The
        // first tower plane waits a full bonusInterval.
        nextTickTime = 0L;
        nextSpawnTime = 0L;
        nextBonusTime = System.currentTimeMillis() + bonusInterval;
        clearedCount = 0;
        lostCount = 0;
        resetCount = 0;
        animTime = 0L;
        collided = false;
        alertReady = true;
        quickMode = false;
    }

    /**
     * quickMode and targetCount are set after startLevel because startLevel clears quickMode and
     * overwrites targetCount.
     */
    public void startQuickMode(int i) {
        startLevel(i);
        setDifficulty(i);
        targetCount = 1000;
        quickMode = true;
    }

    public void resetHelpPage() {
        helpPage = 0;
    }

    public void resetPlanes() {
        for(int i = 0; i < 14; i++)
            planes[i].setEnabled(false);

    }

    /**
     * Must run before startLevel, findFreeSlot or any scan, since those read all 14 slots without
     * a null check. onStart calls it once.
     */
    public void createPlanes() {
        planes = new AircraftPhase[14];
        for(int i = 0; i < 14; i++)
        {
            planes[i] = new AircraftPhase();
            planes[i].setEnabled(false);
        }
    }

    /**
     * Returns the lowest disabled slot, already reset for reuse, or -1 when all 14 are enabled.
     * The slot is not enabled here; getPlane only returns it afterwards if reset() enables it.
     */
    public int findFreeSlot() {
        for(int i = 0; i < 14; i++)
            if(!planes[i].isEnabled())
            {
                planes[i].reset();
                return i;
            }

        return -1;
    }

    public AircraftPhase getPlane(int i) {
        if(i < 0 || i >= 14)
            return null;
        if(planes[i].isEnabled())
            return planes[i];
        else
            return null;
    }

    /**
     * Starts a scan from the top: with scanIndex at 14, previousActiveIndex checks slots 13 down
     * to 0. Callers then loop on previousActiveIndex until it returns -1.
     */
    public int lastActiveIndex() {
        scanIndex = 14;
        return scanIndex = previousActiveIndex();
    }

    /**
     * Resumes below the last returned index. Slots disabled during the loop, such as by
     * completePlane, are therefore skipped safely. Once no active slot is left, the cursor is
     * parked at -1, so further calls keep returning -1.
     */
    public int previousActiveIndex() {
        if(scanIndex > 0)
        {
            for(int i = scanIndex - 1; i >= 0; i--)
                if(planes[i].isEnabled())
                {
                    scanIndex = i;
                    return i;
                }

        }
        scanIndex = -1;
        return scanIndex;
    }

    public void clearSelection() {
        selected = -1;
    }

    /**
     * Only planes in PHASE_FLYING can be selected. The search wraps past slot 13 back to 0. With
     * selected = -1 the first loop covers every slot. If no plane qualifies, selected stays
     * unchanged.
     */
    public void selectNext() {
        for(int i = selected + 1; i < 14; i++)
            if(planes[i].isEnabled() && planes[i].getPhase() == AircraftPhase.PHASE_FLYING)
            {
                selected = i;
                return;
            }

        for(int j = 0; j < selected; j++)
            if(planes[j].isEnabled() && planes[j].getPhase() == AircraftPhase.PHASE_FLYING)
            {
                selected = j;
                return;
            }

    }

    /**
     * Mirror of selectNext. From selected = -1 the first loop is empty and the second scans 13
     * down to 0, so the first press picks the highest flying slot.
     */
    public void selectPrevious() {
        for(int i = selected - 1; i >= 0; i--)
            if(planes[i].isEnabled() && planes[i].getPhase() == AircraftPhase.PHASE_FLYING)
            {
                selected = i;
                return;
            }

        for(int j = 13; j > selected; j--)
            if(planes[j].isEnabled() && planes[j].getPhase() == AircraftPhase.PHASE_FLYING)
            {
                selected = j;
                return;
            }

    }

    public int selectedIndex() {
        return selected;
    }

    public AircraftPhase getSelectedPlane() {
        return getPlane(selectedIndex());
    }

    /**
     * Picks one of eight entry points at the 1/4 or 3/4 mark of an edge. Each plane is headed
     * inward: top planes face 180, right 270, bottom 0 and left 90. Exit codes 16–19 belong to the
     * top, right, bottom and left edges, as isAtExit shows.
     */
    public void spawnEdgePlane()
    {
        int edge = randomInt(8);
        int startX = 0;
        int startY = 0;
        int facing = 0;
        int destination = 16 + randomInt(5);
        // Quarter of the field in fixed units. For example, edge 1 starts at three quarters across
        // the top.
        int cellW = MovingObject.fixedWidth() / 4;
        int cellH = MovingObject.toFixed(getScreenHeight()) / 4;
        
        // an exit on the entry edge is replaced by the runway (20)
        switch(edge)
        {
            case 0: // TOP LEFT
                startX = cellW;
                startY = 0;
                facing = 180;
                if (destination == 16) destination = 20;
                break;
            case 1: // TOP RIGHT
                startX = cellW * 3;
                startY = 0;
                facing = 180;
                if (destination == 16) destination = 20;
                break;
            case 2: // RIGHT TOP
                startX = MovingObject.fixedWidth();
                startY = cellH;
                facing = 270;
                if (destination == 17) destination = 20;
                break;
            case 3: // RIGHT BOTTOM
                startX = MovingObject.fixedWidth();
                startY = cellH * 3;
                facing = 270;
                if (destination == 17) destination = 20;
                break;
            case 4: // BOTTOM RIGHT
                startX = cellW * 3;
                startY = MovingObject.toFixed(getScreenHeight());
                facing = 0;
                if (destination == 18) destination = 20;
                break;
            case 5: // BOTTOM LEFT
                startX = cellW;
                startY = MovingObject.toFixed(getScreenHeight());
                facing = 0;
                if (destination == 18) destination = 20;
                break;
            case 6: // LEFT BOTTOM
                startX = 0;
                startY = cellH * 3;
                facing = 90;
                if (destination == 19) destination = 20;
                break;
            case 7: // LEFT TOP
                startX = 0;
                startY = cellH;
                facing = 90;
                if (destination == 19) destination = 20;
                break;
        
        }
        
        // With all 14 slots busy, the computed plane is dropped and no plane spawns this interval.
        int slot = findFreeSlot();
        if(slot != -1)
        {
            AircraftPhase ac = getPlane(slot);
            ac.setX(startX);
            ac.setY(startY);
            ac.setHeading(facing);
            ac.setDestination(destination);
            startTakeoff(ac);
        }
    }

    /**
     * Starts at the tower strip, offset by (2, 1) in screen units, facing 90. A drawn 20 becomes
     * 17, so tower planes are never routed to the runway. No speed is set here; startTakeoff sets
     * it later from tick once the plane reports PHASE_CLIMBED.
     */
    public void spawnTowerPlane()
    {
        int startX = MovingObject.toFixed(spawnX + 2);
        int startY = MovingObject.toFixed(spawnY + 1);
        int slot = findFreeSlot();
        if(slot != -1)
        {
            AircraftPhase ac = getPlane(slot);
            ac.setX(startX);
            ac.setY(startY);
            ac.setHeading(90);
            ac.setDestination(16 + randomInt(5));
            if(ac.getDestination() == 20)
                ac.setDestination(17);
            ac.prepareTakeoff();
        }
    }

    /**
     * Integer division: the default 300 ms gives 3, and any delay under 100 ms gives 0. Planes
     * then get zero speed through getPlaneSpeed.
     */
    public static int getFrameFactor()
    {
        return frameDelay / 100;
    }

    /**
     * Speed per tick grows with the tick length, so speed per second stays about the same. For
     * example, baseSpeed 980 at 300 ms gives 2940 per tick, and at 100 ms gives 980.
     */
    int getPlaneSpeed()
    {
        return baseSpeed * getFrameFactor();
    }

    /**
     * Sound 0 is the music player, which plays in state 100 or 133 when feature 3 is present.
     * Sounds 1 and 2 are the "/new" and "/warning" clips, loaded into players 1 and 2 in onStart.
     * Nothing plays while soundOn is false.
     */
    void playSound(int i)
    {
        if(soundOn)
        {
            if(i == 0)
            {
                if(hasFeature(4))
                    playMidi(-1, 0);
                else
                if(hasFeature(3) && (getState() == 100 || getState() == 133))
                    playMidi(1, 0);
            }
            if(i == 1)
                playMidi(1, 1);
            if(i == 2)
                playMidi(1, 2);
        }
    }

    protected boolean tick()
    {
        // The simulation only runs after background images finish loading (started). It runs
        // during play (105) and on the help screen (148), but new planes only spawn in 105.
        if(started && (getState() == 105 || getState() == 148))
        {
            if(nextTickTime < System.currentTimeMillis())
            {
                nextTickTime = System.currentTimeMillis() + frameDelay;
                // ac.setWarning(false) clears every warning before the phase handlers run.
                // resolveCollisions then sets them again from this tick's positions.
                int i = lastActiveIndex();
                while(i != -1) 
                {
                    AircraftPhase ac = getPlane(i);
                    ac.update();
                    ac.setWarning(false);
                    switch(ac.getPhase())
                    {
                        case AircraftPhase.PHASE_FLYING:
                            checkLandingZone(ac);
                            break;

                        case AircraftPhase.PHASE_DESCENT_LOW:
                            tryLanding(ac);
                            break;

                        case AircraftPhase.PHASE_EXIT:
                            tryExit(ac);
                            break;

                        case AircraftPhase.PHASE_CLIMBED:
                            handleTakeoff(ac);
                            break;
                    }
                    i = previousActiveIndex();
                }
                resolveCollisions();
                // alertReady drops whenever the blink is off. A standing collision therefore
                // replays the warning sound once per blink cycle, not on every tick.
                if(!isBlinkOn() )
                    alertReady = false;
                if(collided && !alertReady)
                {
                    playSound(2);
                    alertReady = true;
                }
                if(getState() == 105)
                {
                    if(nextSpawnTime < System.currentTimeMillis())
                    {
                        nextSpawnTime = System.currentTimeMillis() + spawnInterval;
                        spawnEdgePlane();
                    }
                    if(nextBonusTime < System.currentTimeMillis())
                    {
                        nextBonusTime = System.currentTimeMillis() + bonusInterval;
                        spawnTowerPlane();
                        return true;
                    }
                }
                return true;
            }
            try
            {
                // Reached only when the next tick is not yet due, so sleepTime is never negative.
                // An interrupt just ends the wait early.
                sleepTime = nextTickTime - System.currentTimeMillis();
                Thread.sleep(sleepTime);
            }
            catch(Exception exception) { }
        }
        return true;
    }

    private void handleTakeoff(AircraftPhase ac)
    {
        startTakeoff(ac);
    }

    /**
     * Landing and exiting planes count as cleared only after more than 5000 ms in their current
     * phase. paintPlay blinks them during that period.
     */
    private void tryLanding(AircraftPhase ac)
    {
        if(ac.getElapsedInPhase() > 5000L)
            handleLanding(ac);
    }

    private void tryExit(AircraftPhase ac)
    {
        if(ac.getElapsedInPhase() > 5000L)
            handleExit(ac);
    }

    /**
     * Heading 0 is the heading of planes entering from the bottom edge, so a landing needs a
     * runway-bound plane inside the approach box on that heading. The exit loop covers only codes
     * 16–19; runway-bound planes never match it.
     */
    private void checkLandingZone(AircraftPhase ac)
    {
        if(ac.getDestination() == 20 && ac.getHeading() == 0)
        {
            if(ac.getScreenX() >= approachLeft && ac.getScreenX() <= approachRight && ac.getScreenY() >= approachTop && ac.getScreenY() <= approachBottom)
                landPlane(ac);
        }
        for(int i = 0; i < 4; i++)
            if(ac.getDestination() == 16 + i && isAtExit(ac, 16 + i))
                ac.startExit();
    }

    /**
     * Each active plane is compared with every enabled plane at the same altitude. Altitude 1 and
     * planes in PHASE_CLIMB are excluded. A partner that already carries a warning is skipped, so
     * a pair is usually handled once per tick.
     */
    private void resolveCollisions()
    {
        collided = false;
        // The half-size r of the warning box is the width of image 0 in fixed units. For example,
        // an 8-unit-wide image warns within 8 units on both axes. A crash needs both distances
        // under 4 units, converted the same way.
        int r = MovingObject.toFixed(getImageWidth(0, 0));
        int i = lastActiveIndex();
        for(AircraftPhase ac = null; i != -1; i = previousActiveIndex())
        {
            ac = getPlane(i);
            for(int j = 0; j < 14; j++)
            {
                AircraftPhase ac2 = getPlane(j);
                if(ac2 != null && i != j && !ac2.isWarning() && ac.getAltitude() == ac2.getAltitude() && ac2.getAltitude() != 1 && ac.getPhase() != AircraftPhase.PHASE_CLIMB)
                {
                    long ac2left = ac2.getX() - r;
                    long ac2right = ac2.getX() + r;
                    long ac2top = ac2.getY() - r;
                    long ac2bot = ac2.getY() + r;
                    if(ac.getX() > ac2left && ac.getX() < ac2right && ac.getY() > ac2top && ac.getY() < ac2bot)
                    {
                        collided = true;
                        ac.setWarning(true);
                        ac2.setWarning(true);
                        long dx = ac.getX() - ac2.getX();
                        long dy = ac.getY() - ac2.getY();
                        long limit = MovingObject.toFixed(4);
                        if(dx > -limit && dx < limit && dy > -limit && dy < limit)
                            onCollision(ac, ac2);
                    }
                }
            }

            // outside the field after the entry grace period
            if((ac.getX() <= 0L || ac.getX() >= MovingObject.fixedWidth() || ac.getY() <= 0L || ac.getY() >= MovingObject.toFixed(getScreenHeight())) && ac.getElapsedInPhase() > 5000L)
            {
                collided = true;
                ac.setWarning(true);
                int l = MovingObject.toFixed(2);
                // A plane at an edge only gets a warning. It is lost once it is 2 or more units
                // beyond the field on any side.
                if(ac.getX() <= -l || ac.getX() >= l + MovingObject.fixedWidth() || ac.getY() <= -l || ac.getY() >= l + MovingObject.toFixed(getScreenHeight()))
                    onPlaneLost(ac);
            }
        }
    }

    /**
     * Each exit marker's hit box is its image size, centred on its edge: top and bottom at mid
     * field width, left and right at mid screen height. Bounds are inclusive. Marks other than
     * 16–19 return false.
     */
    private boolean isAtExit(AircraftPhase ac, int mark)
    {
        int rx = 0;
        int ry = 0;
        boolean flag = false;
        switch(mark)
        {
            case 16:
                rx = (getFieldWidth() >> 1) - (getImageWidth(16, 0) >> 1);
                ry = 0;
                if(ac.getScreenX() >= rx && ac.getScreenX() <= rx + getImageWidth(16, 0) && ac.getScreenY() >= ry && ac.getScreenY() <= ry + getImageHeight(16, 0))
                    flag = true;
                break;

            case 17:
                rx = getFieldWidth() - getImageWidth(17, 0);
                ry = (getScreenHeight() >> 1) - (getImageHeight(17, 0) >> 1);
                if(ac.getScreenX() >= rx && ac.getScreenX() <= rx + getImageWidth(17, 0) && ac.getScreenY() >= ry && ac.getScreenY() <= ry + getImageHeight(17, 0))
                    flag = true;
                break;

            case 18:
                rx = (getFieldWidth() >> 1) - (getImageWidth(18, 0) >> 1);
                ry = getScreenHeight() - getImageHeight(18, 0);
                if(ac.getScreenX() >= rx && ac.getScreenX() <= rx + getImageWidth(18, 0) && ac.getScreenY() >= ry && ac.getScreenY() <= ry + getImageHeight(18, 0))
                    flag = true;
                break;

            case 19:
                rx = 0;
                ry = (getScreenHeight() >> 1) - (getImageHeight(19, 0) >> 1);
                if(ac.getScreenX() >= rx && ac.getScreenX() <= rx + getImageWidth(19, 0) && ac.getScreenY() >= ry && ac.getScreenY() <= ry + getImageHeight(19, 0))
                    flag = true;
                break;
        }
        return flag;
    }

    private void drawMarker(int x, int y)
    {
        if(isBlinkOn()  )
            drawImage(29, x, y);
    }

    /**
     * While images are loading, only a black screen and the loading image are drawn. Otherwise
     * each state draws its own background, with state 105 handing off to paintPlay.
     */
    protected void render()
    {
        if(isLoading())
        {
            setColor(0, 0, 0);
            fillRect(0, 0, getScreenWidth(), getScreenHeight());
            drawLoadingImage();
        } else
        {
            switch(getState())
            {
                case 100:
                    drawImageFromSet(0, 0, 0, 1);
                    break;

                case 101:
                    drawImageFromSet(0, 0, 0, 1);
                    setColor(0, 255, 0);
                    drawText("" + level, 51, 29);
                    drawText("" + targetCount, 51, 68);
                    setColor(52, 94, 75);
                    // Covers the right part of a 49-unit bar starting at x = 49, so the visible
                    // part grows with level. For example, level 10 covers from x = 54 with width
                    // 44. From level 98 on the width is 0 or less.
                    fillRect(49 + (level >> 1), 44, 49 - (level >> 1), 10);
                    if(maxLevel > 1)
                        drawMarker(80, 30);
                    break;

                case 105:
                    paintPlay();
                    break;

                case 111:
                    drawImageFromSet(0, 0, 0, 1);
                    break;

                case 122:
                    drawImageFromSet(0, 0, 0, 1);
                    break;

                case 133:
                    drawImageFromSet(0, 0, 0, 1);
                    break;

                case 148:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    // helpPage runs from 0 to 6 here, drawing images 22–28. onKey leaves the help
                    // state when the page reaches 7.
                    drawImage(22 + helpPage, 2, 8);
                    break;

                case 149:
                    drawImageFromSet(0, 0, 0, 1);
                    setColor(0, 255, 0);
                    drawText("-", 51, 29);
                    drawText("" + targetCount, 51, 68);
                    setColor(52, 94, 75);
                    // The same bar as the level screen, driven by speedLevel. speedLevel stays
                    // between 1 and 100, so the covered width stays between 0 and 49.
                    fillRect(49 + (speedLevel >> 1), 44, 49 - (speedLevel >> 1), 10);
                    drawMarker(80, 45);
                    break;

                case 151:
                    drawImage(21, 0, 0);
                    break;
            }
        }
    }

    /**
     * Layers in order: background, runway and tower strips, approach lights, shadows, exit and
     * runway markers, planes with warning boxes, the selection box and destination marker, then
     * masks and the score.
     */
    protected void paintPlay()
    {
        drawImageFromSet(0, 0, 0, 1);
        setColor(196, 196, 196);
        fillRect(runwayX, runwayTop, runwayWidth, runwayLength);
        // The tower strip reuses the runway dimensions swapped, so it lies horizontally.
        fillRect(spawnX, spawnY, runwayLength, runwayWidth);
        // animFrame cycles 0, 1, 2 every 600 ms, moving a pair of light dots from the approach top
        // to the runway end.
        if(animTime < System.currentTimeMillis())
        {
            animTime = System.currentTimeMillis() + 600L;
            animFrame++;
            if(animFrame >= 3)
                animFrame = 0;
        }
        if(animFrame == 0)
        {
            setColor(255, 255, 255);
            drawLine(approachLeft, approachTop, approachLeft, approachTop);
            drawLine(approachLeft + runwayWidth, approachTop, approachLeft + runwayWidth, approachTop);
        }
        if(animFrame == 1)
        {
            setColor(255, 190, 50);
            // Subtraction binds before >>, so the dot sits halfway between approachTop and the
            // runway end. With runwayLength L, approachTop is runwayTop + 1.5L, giving runwayTop +
            // 1.25L.
            drawLine(approachLeft, approachTop - (approachTop - (runwayTop + runwayLength) >> 1), approachLeft, approachTop - (approachTop - (runwayTop + runwayLength) >> 1));
            drawLine(approachLeft + runwayWidth, approachTop - (approachTop - (runwayTop + runwayLength) >> 1), approachLeft + runwayWidth, approachTop - (approachTop - (runwayTop + runwayLength) >> 1));
        }
        if(animFrame == 2)
        {
            setColor(255, 255, 255);
            drawLine(runwayX - 1, runwayTop + runwayLength, runwayX - 1, runwayTop + runwayLength);
            drawLine((runwayX + runwayWidth) - 1, runwayTop + runwayLength, (runwayX + runwayWidth) - 1, runwayTop + runwayLength);
        }
        // shadows first, offset by the plane's altitude
        for(int i = lastActiveIndex(); i != -1; i = previousActiveIndex())
        {
            AircraftPhase ac = getPlane(i);
            // && binds before ||. A plane shows if it is in PHASE_CLIMB, or has been in its phase
            // over 5000 ms, or is in a listed phase and the blink is on. Newly entered phases
            // therefore flash for 5 seconds.
            if(ac.getElapsedInPhase() < 5000L && isBlinkOn() 
                  && (ac.getPhase() == AircraftPhase.PHASE_DESCENT_LOW || ac.getPhase() == AircraftPhase.PHASE_FLYING || ac.getPhase() == AircraftPhase.PHASE_HOLDING || ac.getPhase() == AircraftPhase.PHASE_EXIT || ac.getPhase() == AircraftPhase.PHASE_DESCENT_HIGH) || ac.getElapsedInPhase() > 5000L
                  || ac.getPhase() == AircraftPhase.PHASE_CLIMB)
                drawImage(ac.getHeading() / 45 + 8, (ac.getScreenX() - (getImageWidth(0, 0) >> 1)) + ac.getAltitude(), (ac.getScreenY() - (getImageHeight(0, 0) >> 1)) + ac.getAltitude());
        }

        AircraftPhase ac2 = getPlane(selectedIndex());
        // Pushes each edge marker partly off screen, leaving an 8-unit strip of it visible.
        int overhang = (getImageWidth(16, 0) - 8) >> 1;
        drawImage(16, (getFieldWidth() >> 1) - (getImageWidth(16, 0) >> 1), -overhang);
        drawImage(17, getFieldWidth() - getImageWidth(17, 0) + overhang, (getScreenHeight() >> 1) - (getImageHeight(17, 0) >> 1));
        drawImage(18, (getFieldWidth() >> 1) - (getImageWidth(18, 0) >> 1), getScreenHeight() - getImageHeight(18, 0) + overhang);
        drawImage(19, -overhang, (getScreenHeight() >> 1) - (getImageHeight(19, 0) >> 1));
        drawImage(20, runwayX - 1 - getImageWidth(20, 0), runwayTop + (runwayLength - getImageHeight(20, 0)));
        for(int i = lastActiveIndex(); i != -1; i = previousActiveIndex())
        {
            AircraftPhase ac = getPlane(i);
            if(ac.getElapsedInPhase() < 5000L && isBlinkOn()  
                   && (ac.getPhase() == AircraftPhase.PHASE_DESCENT_LOW || ac.getPhase() == AircraftPhase.PHASE_FLYING || ac.getPhase() == AircraftPhase.PHASE_HOLDING || ac.getPhase() == AircraftPhase.PHASE_EXIT || ac.getPhase() == AircraftPhase.PHASE_DESCENT_HIGH) || ac.getElapsedInPhase() > 5000L
                   || ac.getPhase() == AircraftPhase.PHASE_CLIMB)
            {
                drawImage(ac.getHeading() / 45, ac.getScreenX() - (getImageWidth(0, 0) >> 1), ac.getScreenY() - (getImageHeight(0, 0) >> 1));
                if(ac.isWarning() && isBlinkOn() )
                {
                    int pad = getImageWidth(ac.getHeading() / 45, 0);
                    int x = ac.getScreenX() - (getImageWidth(0, 0) >> 1);
                    int y = ac.getScreenY() - (getImageHeight(0, 0) >> 1);
                    setColor(255, 255, 0);
                    drawRect(x, y, pad, pad);
                }
            }
        }

        ac2 = getPlane(selectedIndex());
        if(ac2 != null)
        {
            int fx = ac2.getScreenX();
            int fy = ac2.getScreenY();
            int fw = getImageWidth(ac2.getHeading() / 45, 0);
            int tx = fx - (getImageWidth(0, 0) >> 1);
            int ty = fy - (getImageHeight(0, 0) >> 1);
            if(!ac2.isWarning() || !isBlinkOn() )
            {
                setColor(10, 255, 10);
                drawRect(tx, ty, fw, fw);
            }
            // The destination marker goes on the box side facing the screen centre and sticks out
            // 8 units past it. A plane in the left half gets the marker ending 8 units right of
            // its box; otherwise it starts 8 units left of it.
            if(fx < getScreenWidth() >> 1)
                fx = (tx + fw) - (getImageWidth(ac2.getDestination(), 0) - 8);
            else
                fx = (tx - getImageWidth(ac2.getDestination(), 0)) + (getImageWidth(ac2.getDestination(), 0) - 8);
            if(fy < getScreenHeight() >> 1)
                fy = (ty + fw) - (getImageHeight(ac2.getDestination(), 0) - 8);
            else
                fy = (ty - getImageHeight(ac2.getDestination(), 0)) + (getImageHeight(ac2.getDestination(), 0) - 8);
            drawImage(ac2.getDestination(), fx, fy);
        }
        if(getFieldWidth() < getScreenWidth())
        {
            setColor(0, 0, 0);
            fillRect(getFieldWidth(), 0, getScreenWidth() - getFieldWidth(), getScreenHeight());
        }
        // The play field is a square of screen width, so on a taller screen the area below it is
        // blanked before the score is drawn.
        if(getFieldWidth() < getScreenHeight())
        {
            setColor(0, 0, 0);
            fillRect(0, getFieldWidth(), getScreenWidth(), getScreenHeight() - getFieldWidth());
        }
        setColor(0, 255, 0);
        drawText(clearedCount + "/" + targetCount, 1, getScreenHeight() - 10);
    }

    private int getFieldWidth()
    {
        return screenWidth;
    }

    /**
     * screenWidth must reach MovingObject before fixedWidth is used for the runway geometry below.
     * For example, runwayX 40 and runwayLength 24 give runwayTop 20, tower strip (46, 23), and an
     * approach box x 39–44, y 56–68.
     */
    protected void onStart()
    {
        System.out.println("onStart");
        screenWidth = getScreenWidth();
        MovingObject.setScreenWidth(screenWidth);
        allocatePlayers(3);
        loadMidi("/music", 0);
        loadMidi("/new", 1);
        loadMidi("/warning", 2);
        createPlanes();
        this.runwayX = MovingObject.fromFixed(MovingObject.fixedWidth() / 3);
        runwayTop = this.runwayX / 2;
        runwayWidth = 3;
        runwayLength = MovingObject.fromFixed(MovingObject.fixedWidth() / 5);
        spawnX = this.runwayX + (runwayWidth << 1);
        spawnY = runwayTop + runwayWidth;
        approachLeft = this.runwayX - 1;
        approachRight = this.runwayX + runwayWidth + 1;
        approachTop = runwayTop + runwayLength + (runwayLength >> 1);
        approachBottom = runwayTop + runwayLength * 2;
        try
        {
            // If the record cannot be loaded, progress restarts at level 1 with only level 1
            // unlocked.
            loadRecord(1);
        }
        catch(Exception exception)
        {
            level = 1;
            maxLevel = 1;
        }
        playSound(0);
        setState(100);
    }

    /**
     * Hiding during play opens the pause menu (151) and does not save. Any other state saves
     * progress, ignoring write errors.
     */
    protected void onHide()
    {
        if(getState() != 105)
            try
            {
                saveRecord(1);
            }
            catch(Exception exception) { }
        else
            setState(151);
    }

    /**
     * Moves the spawn deadlines forward on return to the pause state, so time spent hidden does
     * not cause an instant spawn. canSelectItem does the same when a pause-menu item is picked.
     */
    protected void onShow()
    {
        if(getState() == 151)
        {
            nextSpawnTime = System.currentTimeMillis() + spawnInterval;
            nextBonusTime = System.currentTimeMillis() + bonusInterval;
        }
    }

    protected void onQuit()
    {
        try
        {
            saveRecord(1);
        }
        catch(Exception exception) { }
    }

    /**
     * Back, help paging and the sound toggle act on key release. Turning, plane selection and
     * level or speed changes act on key press, so holding a key does not repeat them.
     */
    protected void onKey(int i, int j)
    {
        if(i == eventReleased)
        {
            if(j == keyBack && getState() == 105)
                setState(151);
            if(getState() == 148 && (j == keyFire || j == key6))
            {
                helpPage++;
                // There are seven help pages. Pressing past the last one returns to the main menu.
                if(helpPage >= 7)
                    setState(100);
            }
            if(j == keyBack)
            {
                if(getState() == 105)
                    setState(100);
                if(getState() == 148)
                    setState(100);
            }
            if(j == keyStar)
            {
                soundOn = !soundOn;
                if(soundOn)
                {
                    if(getState() != 105)
                        playSound(0);
                } else
                {
                    stopMidi(0);
                }
            }
        }
        if(i == eventPressed)
        {
            AircraftPhase ac;
            if(getState() == 105)
            {
                ac = getPlane(selected);
                if(ac != null)
                {
                    // Each press turns the selected plane by 45 degrees, matching the eight plane
                    // images indexed by heading/45.
                    if(j == key4 || j == keyMenu || j == key1)
                        ac.turn(-45);
                    if(j == key6 || j == keyClear || j == keyFire)
                        ac.turn(45);
                }
                if(j == keyUp || j == key2)
                    selectPrevious();
                if(j == keyDown || j == key8)
                    selectNext();
            }
            if(getState() == 101 && (j == keyMenu || j == keyClear))
            {
                if(j == keyMenu)
                    level--;
                if(j == keyClear)
                    level++;
                // Level is clamped to 1..maxLevel, so only reached levels can be picked.
                // startLevel then refreshes targetCount for the level screen.
                if(level <= 0)
                    level = 1;
                if(level > maxLevel)
                    level = maxLevel;
                startLevel(level);
            }
            if(getState() == 149 && (j == keyMenu || j == keyClear))
            {
                // Steps by 2 and clamps to 1..100. For example, 10 goes 8, 6, 4, 2, 0 → 1, and
                // rising, 99 → 101 → 100.
                if(j == keyMenu)
                    speedLevel = speedLevel - 2;
                if(j == keyClear)
                    speedLevel = speedLevel + 2;
                if(speedLevel <= 0)
                    speedLevel = 1;
                if(speedLevel > 100)
                    speedLevel = 100;
                startQuickMode(speedLevel);
            }
        }
    }

    protected boolean canSelectItem(int i, int j)
    {
        if(getState() == 151)
        {
            nextSpawnTime = System.currentTimeMillis() + spawnInterval;
            nextBonusTime = System.currentTimeMillis() + bonusInterval;
        }
        return true;
    }

    /**
     * Only the item under the cursor is decorated: a 48-unit green frame and a blinking
     * right-pointing triangle made of three lines at x 4–6.
     */
    protected void drawItem(int i, int j, int k, int l, int i1, int j1)
    {
        if(isLoading() || getCursor() != i)
            return;
        setColor(0, 255, 0);
        drawRect(1, l, 48, j1);
        if(isBlinkOn() )
        {
            setColor(255, 255, 255);
            drawLine(4, l + 4, 4, l + 8);
            drawLine(5, l + 5, 5, l + 7);
            drawLine(6, l + 6, 6, l + 6);
        }
    }

    protected void onStateChanged(int i)
    {
        switch(i)
        {
            case 100:
                loadImages("/", 1, 100, 1);
                // Main menu entries lead to level select (101), quick mode (149), help (148) and
                // quit (150).
                setItems(4, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 101, -1);
                setItem(1, 149, -1);
                setItem(2, 148, -1);
                setItem(3, 150, -1);
                playSound(0);
                break;

            case 101:
                // The background image load starts on the first visit to 101, 105, 148 or 149.
                // onImagesReleased then sets started, which tick requires before planes move.
                if(!started)
                {
                    setLoading(true);
                    loadImagesInBackground("/", 30, 0, 0);
                }
                loadImages("/", 1, 101, 1);
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 105, -1);
                setItem(1, 100, -1);
                // Resets the planes and counters for the shown level, so 105 starts play from this
                // state.
                startLevel(level);
                playSound(0);
                break;

            case 105:
                if(!started)
                {
                    setLoading(true);
                    loadImagesInBackground("/", 30, 0, 0);
                }
                loadImages("/", 1, 105, 1);
                stopMidi(0);
                break;

            case 111:
                loadImages("/", 1, 111, 1);
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 101, -1);
                setItem(1, 100, -1);
                playSound(0);
                break;

            case 122:
                loadImages("/", 1, 122, 1);
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 101, -1);
                setItem(1, 100, -1);
                playSound(0);
                break;

            case 133:
                loadImages("/", 1, 133, 1);
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 101, -1);
                setItem(1, 100, -1);
                playSound(0);
                break;

            case 148:
                resetHelpPage();
                if(!started)
                {
                    setLoading(true);
                    loadImagesInBackground("/", 30, 0, 0);
                }
                // Help uses the play images, since tick also animates planes while state 148 is
                // active.
                loadImages("/", 1, 105, 1);
                playSound(0);
                break;

            case 149:
                if(!started)
                {
                    setLoading(true);
                    loadImagesInBackground("/", 30, 0, 0);
                }
                loadImages("/", 1, 101, 1);
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 105, -1);
                setItem(1, 100, -1);
                startQuickMode(speedLevel);
                playSound(0);
                break;

            case 150:
                try
                {
                    saveRecord(1);
                }
                catch(Exception exception) { }
                stopMidi(0);
                quit();
                break;

            case 151:
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 105, -1);
                setItem(1, 100, -1);
                break;
        }
    }

    /**
     * Reads when an input stream is given and writes when an output stream is given. Both use the
     * order level then maxLevel, so the two sides must stay in step.
     */
    protected void serialize(DataInputStream datainputstream, DataOutputStream dataoutputstream)
            throws Exception
    {
        if(datainputstream != null)
        {
            level = datainputstream.readInt();
            maxLevel = datainputstream.readInt();
        }
        if(dataoutputstream != null)
        {
            dataoutputstream.writeInt(level);
            dataoutputstream.writeInt(maxLevel);
        }
    }

    protected void onImagesReleased(int i, int j)
    {
        started = true;
        setLoading(false);
    }

    void showEndScreen()
    {
        setState(122);
    }

    void showLostScreen()
    {
        setState(111);
    }

    /**
     * Completing a level unlocks it: maxLevel rises to the new level and is saved with the record.
     */
    void nextLevel()
    {
        level++;
        if(level > maxLevel)
            maxLevel = level;
        setState(133);
    }

    /**
     * The selection is dropped because only PHASE_FLYING planes are meant to be steered.
     */
    void landPlane(AircraftPhase ac)
    {
        ac.startLanding();
        AircraftPhase selected = getSelectedPlane();
        if(selected != null && selected == ac)
            clearSelection();
    }

    void startTakeoff(AircraftPhase ac)
    {
        // The new-plane sound is skipped while a collision warning is active.
        if(!collided)
            playSound(1);
        ac.launch();
        ac.setSpeed(getPlaneSpeed());
    }

    void handleLanding(AircraftPhase ac)
    {
        completePlane(ac);
    }

    void handleExit(AircraftPhase ac)
    {
        completePlane(ac);
    }

    /**
     * In quick mode targetCount is 1000, so nextLevel is rarely reached there.
     */
    void completePlane(AircraftPhase ac)
    {
        clearedCount++;
        ac.setEnabled(false);
        if(clearedCount >= targetCount)
            nextLevel();
    }

    /**
     * Outside quick mode, one lost plane ends the game on screen 111. In quick mode the plane is
     * just removed and counted.
     */
    void onPlaneLost(AircraftPhase ac)
    {
        AircraftPhase selected = getSelectedPlane();
        if(selected != null && selected == ac)
            clearSelection();
        lostCount++;
        ac.setEnabled(false);
        if(!quickMode)
            showLostScreen();
    }

    /**
     * A crash removes both planes and adds 2 to lostCount. It ends the game on screen 122 unless
     * quick mode is on.
     */
    void onCollision(AircraftPhase ac, AircraftPhase ac2)
    {
        AircraftPhase selected = getSelectedPlane();
        if(selected != null)
        {
            if(selected == ac)
                clearSelection();
            if(selected == ac2)
                clearSelection();
        }
        lostCount += 2;
        ac.setEnabled(false);
        ac2.setEnabled(false);
        if(!quickMode)
            showEndScreen();
    }

    
}
