/*
 * Runs an air-traffic-control game on top of GameEngine. A fixed pool of fourteen Plane slots is
 * advanced on a timed tick by shouldContinue, which sends each active plane to a landing, exit or
 * takeoff handler according to its state, then checks proximity warnings, crashes and planes
 * leaving the screen, and spawns new planes on two timers. Screen ids drive the rest:
 * onStateChanged prepares menus, sounds and sessions when a screen is entered, onKey moves between
 * screens and steers the selected plane, and render and drawGame paint the current screen. Every
 * play session is prepared by startLevel, startFreePlay, startStage or resetGame, which reset the
 * timers, counters and plane slots that the tick loop reads; level, stage, language and sound
 * survive restarts through serialize.
 */
package com.norbetor.atc;

import com.norbetor.dig.GameEngine;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Much of the game state is static, so it is shared by every instance and persists across sessions
 * until one of the start or reset methods overwrites it.
 */
public final class AtcGame extends GameEngine {

    /**
     * Set when the select key is pressed on the tutorial screen; tutorial step 8 then moves the
     * second plane next to the landing box whatever its position. Only resetGame clears it.
     */
    private boolean skipRequested;
    /**
     * Left edge and top of the scrolling text row; drawTextScroller clips drawing to a
     * 20-pixel-high strip starting here.
     */
    static int textX, textY;
    static String textMessage;
    /**
     * Time after which textScroll next advances by 2 pixels; drawTextScroller pushes it 100 ms
     * ahead each time.
     */
    static long textTimer;
    static int textScroll;
    /**
     * Drive the running light on the selected menu item: blinkPhase cycles 0 to 4, one step every
     * 500 ms, and every command key resets it to 0.
     */
    static long blinkTime;
    static int blinkPhase;
    /**
     * End time of the lost or crashed message, or 0 when none; while it is non-zero shouldContinue
     * runs no ticks, so the game freezes until drawGame sees it expire and sets it back to 0.
     */
    static long messageUntil;
    /**
     * 30 marks a plane lost off the screen edge, 31 a crash; messagePlane is the plane highlighted
     * while the message shows.
     */
    static int messageType;
    static Plane messagePlane;
    /**
     * Milliseconds between simulation ticks, also divided by 100 in getSpeedFactor to scale plane
     * speeds: 200 from baseTick gives a factor of 2, the tutorial's 100 a factor of 1.
     */
    static int tickDelay;
    long nextTick;
    long sleepTime;
    /**
     * Intervals in ms between planes entering from the screen edges (spawnDelay) and planes
     * leaving the tower (planeDelay).
     */
    int spawnDelay, planeDelay;
    long spawnTime;
    long planeTime;
    int planeSpeed;
    /**
     * clearedCount is compared with targetCount after every landing or exit; lostCount grows by 1
     * for a lost plane and 2 for a crash.
     */
    int clearedCount, lostCount;
    int pendingCount;
    /**
     * Classic-mode level; the level selection screen keeps it between 1 and maxLevel, and
     * completeLevel raises both.
     */
    int level = 1;
    int maxLevel = 1;
    /**
     * Free-play setting chosen on the practice screen, kept between 1 and 100 and passed to
     * startFreePlay in place of a level number.
     */
    int planeCount = 10;
    int targetCount;
    /**
     * When true, the end of a lost or crash message only removes the plane instead of leaving the
     * play screen.
     */
    boolean freePlay;
    boolean soundOn = true;
    /**
     * hadCollision is recomputed by checkCollisions each tick; alertReady stops the warning sound
     * from restarting more than once per blink cycle.
     */
    boolean hadCollision;
    boolean alertReady;
    /**
     * Index into planes of the plane the arrow keys steer, or -1 when none is selected.
     */
    int selectedIndex;
    Plane[] planes;
    /**
     * Shared cursor for lastActiveIndex and prevActiveIndex; only one such walk over the planes
     * can be in progress at a time, since a second walk would move the cursor of the first.
     */
    int planeCursor;
    /**
     * Tower column position and runway geometry in pixels, all derived from the screen width in
     * initGame.
     */
    int gridX, gridY, gridSize, zoneWidth;
    /**
     * Inclusive pixel box a runway-bound plane must be inside, heading 270, to start landing.
     */
    int landX1, landY1, landX2, landY2;
    int zoneX, zoneY;
    /**
     * animFrame steps through 0, 1, 2 every 600 ms to animate the runway approach lights.
     */
    long animTime;
    int animFrame;
    /**
     * Canvas width cached in initGame; exits and spawn points are placed from it.
     */
    int screenWidth;
    boolean tutorialMode;
    int tutorialStep;
    /**
     * Time at which the current tutorial step advances by itself; -1 turns that off so only the
     * text scroller or the select key moves on.
     */
    long stepDeadline;
    /**
     * Next time an automated tutorial action (selection change or turn) may run, so the demo moves
     * at a visible pace instead of every tick.
     */
    long warnTime;
    int sequenceIndex;
    int sequenceCount;
    int lastPick;
    /**
     * While false, runTutorial performs the current step's action and sets it true, so the action
     * runs once; steps that clear it again repeat their action every tick.
     */
    boolean stepReady;
    /**
     * Names shown on the language menu, looked up by each item's resource id; the chosen index
     * selects the row of messages that getText reads.
     */
    static final String[] languages = {"English", "Deutsch", "Français", "Italiano", "Espanol"};
    static int language = 0;
    /**
     * Current stage, kept between 1 and 20; stages above maxStage are shown as locked and cannot
     * be started.
     */
    int stage = 1;
    int maxStage = 1;
    /**
     * Chooses between stage and classic rules after a result screen, for spawn destinations and
     * for stage-specific drawing; startStage sets it and entering the play menu clears it.
     */
    public static boolean stageMode = false;
    /**
     * True on stages 3, 6, 10, 13, 17 and 19; these use another background, skip the runway fill
     * and shadows, and draw planes with the shadow frames.
     */
    boolean bonusStage = false;
    /**
     * Destination forced on edge spawns in stage mode, or -1 for a random one.
     */
    int forcedKind;
    /**
     * Text table read as messages[language][id]; the ids noted beside the strings are the numbers
     * passed to getText throughout the class.
     */
    static final String[][] messages = {
        //english
        {"Please wait...",//0
            "Select",
            "Back",
            "Continue",//3
            "Exit",
            "Start",
            "Play",
            "Practice",//7
            "Help",
            "Level:",
            "Busy:",//10
            "Planes to",
            "clear:",
            "Options",
            "Plane lost!",//14
            "Plane crash!",
            "Fly each plane to their destination.",
            "The L indicates the runway. Planes with this destination need to land at this airport.",
            "The destination of the plane is displayed next to the plane selection box.",//18
            "Press UP and DOWN keys to change the selection of the plane.",//19
            "Use the RIGHT and LEFT keys to rotate the plane.",
            "To land: you must have the plane aligned with the runway at a safe distance.",
            "The pilot will land the plane automatically. Good luck!",//22
            "Next",
            "GAME OVER - You lost a plane",//24
            "GAME OVER - You crashed a plane",
            "Congratulations - Job completed!",
            "Turn Sound On",//27
            "Turn Sound Off",
            "Language",//29
            "Stage Challenge",//30
            "Classic",
            "Stage",//32
            "Locked",//33
            "Planes: ",
            "Congratulations - you've been awarded the ATC master trophy!"},};
    /**
     * State of the sparkle on the trophy screen: position, colour choice 1 to 3, and animation
     * step advanced every 200 ms.
     */
    int sparkX, sparkY, sparkColor, sparkStep;
    long sparkTime;
    /**
     * One description per stage, read by getInfoText with stage 1 at index 0.
     */
    static final String[] infoTexts = {
        "Info: Warm-up", "Info: Departure pressure", "Info: Your first night shift",
        "Info: Landing frenzy", "Info: Day time job", "Info: The next night shift",
        "Info: Reroute to exit A", "Info: Airport closed, no landings", "Info: Another day at the office", "Info: Night departures",
        "Info: A Day job", "Info: Crazy Planes - Planes with a will of their own", "Info: Night reroute to exit D", "Info: Departures and landings",
        "Info: Day work", "Info: Vacations to exit B", "Info: Crazy Planes at Night", "Info: Landing frenzy II", "Info: A hectic night", "Info: A busy day"};

    /**
     * Tick length for levels and stages; 200 ms makes getSpeedFactor return 2.
     */
    int baseTick() {
        return 200;
    }

    /**
     * Speed grows and both spawn intervals shrink linearly with level. Level 1 gives speed 908,
     * spawnDelay 43620 and planeDelay 69550; level 100 gives 1700, 6000 and 25000, exactly the
     * floors, so from level 101 on only the speed keeps rising.
     */
    public void applyDifficulty(int level) {
        planeSpeed = 900 + level * 8;
        spawnDelay = 44000 - level * 380;
        planeDelay = 70000 - level * 450;
        if (spawnDelay < 6000) {
            spawnDelay = 6000;
        }
        if (planeDelay < 25000) {
            planeDelay = 25000;
        }
    }

    /**
     * Target table: level 1 needs 3 planes, 2 needs 5, 3 needs 10, 4 to 10 need 20, 11 to 20 need
     * 25, 21 to 30 need 30, above 30 need 40, and 100 or more need 100. A level of 0 or less
     * matches no branch and keeps the previous target.
     */
    public void startLevel(int level) {
        if (level == 1) {
            targetCount = 3;
        }
        if (level == 2) {
            targetCount = 5;
        }
        if (level == 3) {
            targetCount = 10;
        }
        if (level > 3 && level <= 10) {
            targetCount = 20;
        }
        if (level > 10 && level <= 20) {
            targetCount = 25;
        }
        if (level > 20 && level <= 30) {
            targetCount = 30;
        }
        if (level > 30) {
            targetCount = 40;
        }
        // Checked after the level > 30 branch so it overrides that value for levels from 100 up.
        if (level >= 100) {
            targetCount = 100;
        }
        this.applyDifficulty(level);
        this.resetPlanes();
        this.selectedIndex = -1;
        tickDelay = baseTick();
        nextTick = 0;
        // A spawnTime of 0 is already in the past, so the first edge plane appears on the first
        // tick, while the first tower plane waits a full planeDelay.
        spawnTime = 0;
        planeTime = System.currentTimeMillis() + planeDelay;
        clearedCount = 0;
        lostCount = 0;
        pendingCount = 0;
        animTime = 0;
        hadCollision = false;
        // Starting true keeps the warning sound silent until the blink turns off once, which
        // clears it in shouldContinue.
        alertReady = true;
        freePlay = false;
        tutorialMode = false;
    }

    /**
     * startLevel clears freePlay and sets the level's target, so both are overwritten afterwards;
     * with freePlay set, lost and crashed planes only disappear and the 1000-plane target keeps
     * the session going.
     */
    public void startFreePlay(int level) {
        startLevel(level);
        this.applyDifficulty(level);
        this.targetCount = 1000;
        freePlay = true;
    }

    /**
     * Throws if language or id is outside the table, so every id passed here must exist in each
     * language row.
     */
    String getText(int id) {
        return messages[language][id];
    }

    /**
     * Prepares the tutorial: startLevel resets the plane slots, timers and counters and clears
     * freePlay and tutorialMode, so the tutorial flags are set after it. tickDelay 100 gives a
     * speed factor of 1, tutorialMode hides the score and enables blinking of the parts being
     * explained, and stepDeadline 0 makes step 0 advance on the first call of runTutorial.
     */
    public void resetGame() {
        this.startLevel(1);
        applyDifficulty(1);
        this.targetCount = 1000;
        resetPlanes();
        selectedIndex = -1;
        tickDelay = 100;
        nextTick = 0;
        spawnTime = 0;
        planeTime = System.currentTimeMillis() + planeDelay;
        clearedCount = 0;
        lostCount = 0;
        pendingCount = 0;
        this.freePlay = true;
        this.tutorialMode = true;
        this.tutorialStep = 0;
        this.stepDeadline = 0L;
        this.warnTime = 0L;
        this.sequenceIndex = 0;
        this.sequenceCount = 0;
        this.lastPick = -1;
        this.stepReady = false;
        this.skipRequested = false;
        // An empty message has width 0, so the scroller finishes almost at once until step 1 sets
        // the first real text.
        setScrollText("", 0, 0);
    }

    /**
     * Restarts the scroll from offset 0; because textTimer is set to now, the first 2-pixel step
     * happens on the first frame drawn after this millisecond.
     */
    void setScrollText(String text, int x1, int y1) {
        textMessage = text;
        textX = x1;
        textY = y1;
        textTimer = System.currentTimeMillis();
        textScroll = 0;
    }

    /**
     * Draws textMessage moving left by 2 pixels every 100 ms. The x position works out to canvas
     * width minus textScroll, so the text enters at the right edge: with a 176-pixel canvas and
     * textScroll 40 it is drawn at x 136.
     */
    void drawTextScroller() {
        int len;
        int xx;
        setColor(255, 255, 255);
        if (textTimer < System.currentTimeMillis()) {
            textTimer = System.currentTimeMillis() + 100;
            textScroll += 2;
        }

        len = getStringWidth(textMessage);
        xx = textX - textScroll + (getCanvasWidth() - textX);
        // Clipping to the text row keeps the text out of the area left of textX; the clip is
        // restored to the whole canvas at the end so later drawing is not cut.
        setClip(textX, textY, getCanvasWidth(), 20);
        drawString(textMessage, xx, textY + 4);
        // On the tutorial screen a finished pass drives the step machine instead of simply
        // looping.
        if (getScreen() == 148) {
            // Text drawn at canvas width minus scroll has fully passed textX once the scroll
            // exceeds its width plus the distance from textX to the right edge.
            if (textScroll > len + (getCanvasWidth() - textX)) {
                textScroll = 0;
                System.out.println("TEXT SCOLL DONE");
                // Steps other than 0 and 9 move on as soon as their text has scrolled past; step 9
                // moves on only after runTutorial has set stepReady, which happens when the
                // selected plane has landed.
                if (tutorialStep != 9 && tutorialStep != 0) {
                    tutorialStep++;
                    stepReady = false;
                    System.out.println("NEXT STEP (TEXT READY)");
                } else if (tutorialStep == 9) {
                    if (stepReady == true) {
                        tutorialStep++;
                        stepReady = false;
                    }
                }
            }
        } else {
            // Off the tutorial screen the text restarts only after an extra canvas width of
            // scrolling, leaving a blank gap between passes.
            if (textScroll - getCanvasWidth() > len + (getCanvasWidth() - textX)) {
                textScroll = 0;
            }
        }
        setClip(0, 0, getCanvasWidth(), getCanvasHeight());
    }

    /**
     * Needs createPlanes to have filled the array first; marks all 14 slots inactive without
     * touching their other values.
     */
    public void resetPlanes() {
        for (int i = 0;
                i < 14;
                i++) {
            planes[i].setActive(false);
        }
    }

    /**
     * Builds the fixed pool of 14 planes once, from initGame; later sessions reuse these objects.
     */
    public void createPlanes() {
        planes = new Plane[14];
        for (int i = 0;
                i < 14;
                i++) {
            planes[i] = new Plane();
            planes[i].setActive(false);
        }
    }

    /**
     * Returns the lowest inactive slot after calling reset on it, or -1 when all 14 are in use.
     * Callers fetch the slot through getPlane, which returns a plane only if it is active; the
     * spawn methods check for -1 and skip the spawn.
     */
    public int findFreeSlot() {
        for (int i = 0;
                i < 14;
                i++) {
            if (!planes[i].isActive()) {
                planes[i].reset();
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for -1 (no selection), for any other index outside 0 to 13, and for an inactive
     * slot, so callers can pass selectedIndex directly.
     */
    public Plane getPlane(int i) {
        if (i < 0 || i >= 14) {
            return null;
        }
        if (planes[i].isActive()) {
            return planes[i];
        }
        return null;
    }

    /**
     * Starts a walk from the top of the pool and returns the highest active index, or -1. Callers
     * loop with prevActiveIndex until -1: with slots 2 and 5 active the walk yields 5, then 2,
     * then -1.
     */
    public int lastActiveIndex() {
        planeCursor = 14;
        return prevActiveIndex();
    }

    /**
     * Scans downward from the slot below the cursor. At the end the cursor stays at -1, so further
     * calls keep returning -1 until lastActiveIndex restarts the walk; a slot that goes inactive
     * during the walk does not disturb it, since only the index is kept.
     */
    public int prevActiveIndex() {
        if (planeCursor > 0) {
            for (int i = planeCursor - 1; i >= 0; i--) {
                if (planes[i].isActive()) {
                    planeCursor = i;
                    return i;
                }
            }
        }
        planeCursor = -1;
        return planeCursor;
    }

    public void clearSelection() {
        selectedIndex = -1;
    }

    /**
     * Only flying planes can be chosen. The search runs upward from the slot after the current
     * selection and then wraps to the slots below it: with flying planes in 3 and 9 and 9
     * selected, the first loop checks 10 to 13 and the second finds 3. With no selection the
     * second loop is empty; if no other flying plane exists the selection is left as it is.
     */
    public void selectNext() {
        for (int i = selectedIndex + 1;
                i < 14;
                i++) {
            if (planes[i].isActive()) {
                if (planes[i].getState() == Plane.STATE_FLYING) {
                    selectedIndex = i;
                    return;
                }
            }
        }
        for (int i = 0;
                i < selectedIndex;
                i++) {
            if (planes[i].isActive()) {
                if (planes[i].getState() == Plane.STATE_FLYING) {
                    selectedIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Mirror of selectNext searching downward: with no selection the first loop is empty and the
     * second runs from 13 down to 0; if no other flying plane exists the selection is left as it
     * is.
     */
    public void selectPrev() {
        for (int i = selectedIndex - 1;
                i >= 0;
                i--) {
            if (planes[i].isActive()) {
                if (planes[i].getState() == Plane.STATE_FLYING) {
                    selectedIndex = i;
                    return;
                }
            }
        }
        for (int i = 13;
                i > selectedIndex;
                i--) {
            if (planes[i].isActive()) {
                if (planes[i].getState() == Plane.STATE_FLYING) {
                    selectedIndex = i;
                    return;
                }
            }
        }
    }

    public int getSelected() {
        return selectedIndex;
    }

    /**
     * Null when nothing is selected or when the selected slot has gone inactive, for example after
     * the plane landed or exited.
     */
    public Plane getSelectedPlane() {
        return getPlane(getSelected());
    }

    /**
     * Integer division: 200 gives 2, 100 gives 1, and any tick under 100 ms would give 0.
     */
    public static int getSpeedFactor() {
        return tickDelay / 100;
    }

    /**
     * Classic level 1 at the standard tick: 908 times 2 gives 1816.
     */
    int getPlaneSpeed() {
        return planeSpeed * getSpeedFactor();
    }

    /**
     * Does nothing while sound is off. Code 0 starts sound 0, loaded from "/music" in initGame:
     * with platform feature 4 it starts it with a first argument of -1, otherwise with feature 3
     * only on the splash and job-completed screens. Codes 1 and 2 start the takeoff and warning
     * sounds.
     */
    void playSound(int code) {
        if (soundOn == true) {
            if (code == 0) {
                if (hasFeature(4) == true) {
                    startSound(-1, 0);
                } else {
                    if (hasFeature(3) == true) {
                        if (getScreen() == 50 || getScreen() == 133) {
                            startSound(1, 0);
                        }
                    }
                }
            }
            if (code == 1) {
                startSound(1, 1);
            }
            if (code == 2) {
                startSound(1, 2);
            }
        }
    }

    /**
     * Simulates only on the play and tutorial screens, and returns true on every path. When a tick
     * is due and no lost or crash message is showing, it updates every active plane, handles it by
     * state, checks collisions, then spawns planes or advances the tutorial; when no tick is due
     * it sleeps until nextTick.
     */
    protected boolean shouldContinue() {
        if (getScreen() == 105 || getScreen() == 148) {
            if (nextTick < System.currentTimeMillis()) {
                // While a message is showing no tick runs and nextTick is not moved, so the planes
                // stay frozen.
                if (messageUntil == 0) {
                    // The next tick is scheduled from now, not from the old nextTick, so a late
                    // tick pushes later ones back rather than letting them catch up.
                    nextTick = System.currentTimeMillis() + tickDelay;
                    Plane plane;
                    int pi = lastActiveIndex();
                    while (pi != -1) {
                        plane = getPlane(pi);
                        plane.update();
                        // Warnings are cleared before checkCollisions sets them again, so a
                        // warning lasts only while planes stay close or out of bounds.
                        plane.setWarning(false);
                        switch (plane.getState()) {
                            case Plane.STATE_FLYING:
                                checkLandingZone(plane);
                                break;
                            case Plane.STATE_DESCENT_LOW:
                                tryLanding(plane);
                                break;
                            case Plane.STATE_EXIT:
                                tryExit(plane);
                                break;
                            case Plane.STATE_CLIMBED:
                                handleTakeoff(plane);
                                break;
                        }
                        // The state handlers do not walk the pool, so the shared cursor is still
                        // in place for this call.
                        pi = prevActiveIndex();
                    }
                    checkCollisions();
                    // Clearing alertReady when the blink is off lets the warning sound play once
                    // per blink cycle while a warning persists, rather than on every tick.
                    if (isBlinkOn() == false) {
                        alertReady = false;
                    }
                    if (hadCollision == true) {
                        if (alertReady == false) {
                            playSound(2);
                            alertReady = true;
                        }
                    }
                    // Only the play screen spawns planes; the tutorial places its own planes in
                    // runTutorial.
                    if (getScreen() == 105) {
                        if (spawnTime < System.currentTimeMillis()) {
                            spawnTime = System.currentTimeMillis() + spawnDelay;
                            spawnEdgePlane();
                        }
                        if (planeTime < System.currentTimeMillis()) {
                            planeTime = System.currentTimeMillis() + planeDelay;
                            spawnTowerPlane();
                        }
                    } else if (getScreen() == 148) {
                        runTutorial();
                    }
                }
            } else {
                // Reached only while nextTick is still ahead; a failed or interrupted sleep is
                // ignored and the next call checks again.
                try {
                    sleepTime = nextTick - System.currentTimeMillis();
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                }
            }
        }

        return true;
    }

    /**
     * Called on every tick while a plane reports STATE_CLIMBED.
     */
    private void handleTakeoff(Plane p) {
        startTakeoff(p);
    }

    /**
     * A plane in STATE_DESCENT_LOW counts as landed only once its getAge() is above 5000.
     */
    private void tryLanding(Plane p) {
        if (p.getAge() > 5000) {
            handleLanding(p);
        }
    }

    /**
     * Same age rule as tryLanding, for a plane in STATE_EXIT.
     */
    private void tryExit(Plane p) {
        if (p.getAge() > 5000) {
            handleExit(p);
        }
    }

    /**
     * Called each tick for flying planes. A plane bound for destination 20 starts landing only
     * when flying heading 270, which drawPlaneIcon draws pointing left, and its pixel position is
     * inside the inclusive landing box; for example a plane at the right x but heading 225 keeps
     * flying.
     */
    private void checkLandingZone(Plane p) {
        int i;
        if (p.getDestination() == 20) {
            if (p.getHeading() == 270) {
                if (p.getX() >= landX1 && p.getX() <= landX2) {
                    if (p.getY() >= landY1 && p.getY() <= landY2) {
                        landPlane(p);
                    }
                }
            }
        }

        // destinations 16..19 are the exits at the screen edges
        for (i = 0; i < 4; i++) {
            if (p.getDestination() == 16 + i) {
                if (this.isAtExit(p, 16 + i)) {
                    p.startExit();
                }
            }
        }
    }

    /**
     * Draws a five-by-five light-green arrow at the plane's pixel position pointing along its
     * heading: 0 points up, 90 right, 180 down and 270 left, with the diagonals between. A heading
     * that is not a multiple of 45 draws nothing.
     */
    void drawPlaneIcon(Plane plane) {
        int x, y;

        setColor(100, 255, 100);
        x = plane.getX();
        y = plane.getY();
        switch (plane.getHeading()) {
            case 0:
                drawLine(x - 2, y, x + 2, y);
                drawLine(x - 1, y - 1, x + 1, y - 1);
                drawLine(x, y - 2, x, y - 2);
                break;
            case 45:
                drawLine(x - 2, y - 2, x + 2, y - 2);
                drawLine(x - 1, y - 1, x + 2, y - 1);
                drawLine(x, y, x + 2, y);
                drawLine(x + 1, y + 1, x + 2, y + 1);
                drawLine(x + 2, y + 2, x + 2, y + 2);
                break;
            case 90:
                drawLine(x, y - 2, x, y + 2);
                drawLine(x + 1, y - 1, x + 1, y + 1);
                drawLine(x + 2, y, x + 2, y);
                break;
            case 135:
                drawLine(x - 2, y + 2, x + 2, y + 2);
                drawLine(x - 1, y + 1, x + 2, y + 1);
                drawLine(x, y, x + 2, y);
                drawLine(x + 1, y - 1, x + 2, y - 1);
                drawLine(x + 2, y - 2, x + 2, y - 2);
                break;
            case 180:
                drawLine(x - 2, y, x + 2, y);
                drawLine(x - 1, y + 1, x + 1, y + 1);
                drawLine(x, y + 2, x, y + 2);
                break;
            case 225:
                drawLine(x - 2, y + 2, x + 2, y + 2);
                drawLine(x - 2, y + 1, x + 1, y + 1);
                drawLine(x - 2, y, x, y);
                drawLine(x - 2, y - 1, x - 1, y - 1);
                drawLine(x - 2, y - 2, x - 2, y - 2);
                break;
            case 270:
                drawLine(x, y - 2, x, y + 2);
                drawLine(x - 1, y - 1, x - 1, y + 1);
                drawLine(x - 2, y, x - 2, y);
                break;
            case 315:
                drawLine(x - 2, y - 2, x + 2, y - 2);
                drawLine(x - 2, y - 1, x + 1, y - 1);
                drawLine(x - 2, y, x, y);
                drawLine(x - 2, y + 1, x - 1, y + 1);
                drawLine(x - 2, y + 2, x - 2, y + 2);
                break;
        }
    }

    /**
     * Tutorial step machine, called once per tick on the tutorial screen. A step's action runs
     * when stepReady is false; steps move on when their text has scrolled past (see
     * drawTextScroller), when stepDeadline passes, when the select key is pressed, or directly
     * within the step.
     */
    void runTutorial() {
        if (stepReady == false) {
            stepReady = true;
            switch (tutorialStep) {
                case 0:
                    // Slots are free here because resetGame deactivated every plane, so
                    // findFreeSlot does not return -1 for these two planes.
                    Plane p = getPlane(findFreeSlot());
                    // The first plane starts a quarter of the screen width in, below the middle,
                    // heading up toward the top exit (destination 16) at speed 550 with the
                    // tutorial's factor of 1.
                    p.setFixedX(MovingObject.toFixed((getScreenWidth() >> 1) - (getScreenWidth() >> 2)));
                    if (getCanvasHeight() > 220) {
                        p.setFixedY(MovingObject.toFixed((getCanvasHeight() >> 1) + 55));
                    } else {
                        p.setFixedY(MovingObject.toFixed((getCanvasHeight() >> 1) + 20));
                    }
                    p.setHeading(0);
                    p.setDestination(16);
                    p.setSpeed(550 * getSpeedFactor());
                    // The second plane, bound for the runway (destination 20), starts heading 45;
                    // on canvases taller than 220 both planes are placed further down.
                    Plane pp = getPlane(findFreeSlot());
                    if (getCanvasHeight() > 220) {
                        pp.setFixedX(MovingObject.toFixed((getCanvasHeight() >> 1) - 20));
                    } else {
                        pp.setFixedX(MovingObject.toFixed((getCanvasHeight() >> 1) - 5));
                    }
                    if (getCanvasHeight() > 220) {
                        pp.setFixedY(MovingObject.toFixed((getCanvasHeight() >> 1) + 60));
                    } else {
                        pp.setFixedY(MovingObject.toFixed((getCanvasHeight() >> 1) + 25));
                    }
                    pp.setHeading(45);
                    pp.setDestination(20);
                    pp.setSpeed(550 * getSpeedFactor());
                    break;
                case 1:
                    // Each text step disables the deadline so only the end of its text advances
                    // it; drawGame blinks the exits during step 1, the runway label during step 2
                    // and the destination label during step 3.
                    stepDeadline = -1L;
                    setScrollText(getText(16), 0, getCanvasHeight() - 20 - 20);
                    break;
                case 2:
                    stepDeadline = -1L;
                    setScrollText(getText(17), 0, getCanvasHeight() - 20 - 20);
                    break;
                case 3:
                    selectNext();
                    stepDeadline = -1L;
                    setScrollText(getText(18), 0, getCanvasHeight() - 20 - 20);
                    break;
                case 4:
                    stepDeadline = -1L;
                    // Moves straight on to step 5 with the text for it already scrolling.
                    stepReady = false;
                    tutorialStep++;
                    setScrollText(getText(19), 0, getCanvasHeight() - 20 - 20);
                    break;
                case 5:
                    stepDeadline = -1L;
                    stepReady = false;
                    // Every 2200 ms the selection moves to the next flying plane, demonstrating
                    // the selection keys until the text ends.
                    if (warnTime < System.currentTimeMillis()) {
                        warnTime = System.currentTimeMillis() + 2200;
                        selectNext();
                    }
                    break;
                case 6:
                    stepDeadline = -1L;
                    tutorialStep++;
                    stepReady = false;
                    setScrollText(getText(20), 0, getCanvasHeight() - 20 - 20);
                    break;
                case 7:
                    // Repeats every tick. With two planes, if the selected plane is left of the
                    // other, the second selectNext returns to it; otherwise the selection stays on
                    // the other one, so the leftmost plane ends up selected and is turned 45
                    // degrees clockwise every 2500 ms.
                    stepReady = false;
                    Plane plane = getSelectedPlane();
                    selectNext();
                    Plane plane2 = getSelectedPlane();
                    if (plane.getFixedX() < plane2.getFixedX()) {
                        selectNext();
                    }
                    if (warnTime < System.currentTimeMillis()) {
                        plane = getSelectedPlane();
                        plane.turn(45);
                        warnTime = System.currentTimeMillis() + 2500;
                    }
                    break;
                case 8:
                    setScrollText(getText(21), 0, getCanvasHeight() - 20 - 20);
                    stepDeadline = -1L;
                    // Speeds up every active plane to 1200 so the demonstration does not drag.
                    int pi = lastActiveIndex();
                    while (pi != -1) {
                        plane = getPlane(pi);
                        plane.setSpeed(1200 * getSpeedFactor());
                        pi = prevActiveIndex();
                    }
                    plane = getSelectedPlane();
                    // The selected plane is turned straight up or down, away from its own half of
                    // the screen, and slowed to 400.
                    if (plane.getY() > getCanvasHeight() >> 1) {
                        plane.setHeading(0);
                        plane.setSpeed(400 * getSpeedFactor());
                    } else {
                        plane.setHeading(180);
                        plane.setSpeed(400 * getSpeedFactor());
                    }
                    selectNext();
                    plane = getSelectedPlane();
                    // The next plane, which step 9 then steers, is moved 10 pixels right of the
                    // landing box when it is at or left of its right edge or when the user skipped
                    // ahead, and raised just above the middle if it was in the lower half.
                    if (skipRequested == true || plane.getX() <= landX2) {
                        plane.setFixedX(MovingObject.toFixed(landX2 + 10));
                        if (plane.getY() > getCanvasHeight() >> 1) {
                            plane.setFixedY(MovingObject.toFixed((getCanvasHeight() >> 1) - 3));
                        }
                    }
                    tutorialStep++;
                    stepReady = false;
                    break;
                case 9:
                    stepDeadline = -1L;
                    stepReady = false;
                    // The plane becomes null once landPlane clears the selection; stepReady then
                    // stays true and drawTextScroller advances past step 9 when the text finishes.
                    plane = getSelectedPlane();
                    if (plane == null) {
                        stepReady = true;
                        break;
                    }
                    // Steers toward the landing band: above it the plane is turned clockwise until
                    // heading 180, below it counter-clockwise until heading 0, and inside it
                    // counter-clockwise until heading 270, which checkLandingZone needs. Turns are
                    // spaced 1200 ms apart, or 900 ms on the final turn.
                    if (plane.getY() < landY1) {
                        if (warnTime < System.currentTimeMillis() && plane.getHeading() != 180) {
                            plane = getSelectedPlane();
                            plane.turn(45);
                            warnTime = System.currentTimeMillis() + 1200;
                        }
                    } else if (plane.getY() > landY2) {
                        if (warnTime < System.currentTimeMillis() && plane.getHeading() != 0) {
                            plane = getSelectedPlane();
                            plane.turn(-45);
                            warnTime = System.currentTimeMillis() + 1200;
                        }

                    } else {
                        if (warnTime < System.currentTimeMillis() && plane.getHeading() != 270) {
                            plane = getSelectedPlane();
                            plane.turn(-45);
                            warnTime = System.currentTimeMillis() + 900;
                        }
                    }
                    break;
                case 10:
                    stepDeadline = -1L;
                    plane = getSelectedPlane();
                    if(plane!=null)
                    {
                        // Places the selected plane, if any is still selected, inside the landing
                        // box at heading 270 so the next tick starts its landing.
                        plane.setFixedX(MovingObject.toFixed(landX2-1));
                        plane.setFixedY(MovingObject.toFixed(landY1+2));
                        plane.setHeading(270);
                    }
                    setScrollText(getText(22), 0, getCanvasHeight() - 20 - 20);
                    break;
                case 11:
                    // Last step returns to the main menu.
                    setScreen(100);
                    break;
            }

        }
        // Runs for every step, including ones whose action ran on an earlier tick; the select key
        // sets stepDeadline to now, so this advances the step on a later tick.
        if (stepDeadline != -1L) {
            if (stepDeadline < System.currentTimeMillis()) {
                tutorialStep++;
                stepReady = false;
            }
        }

    }

    /**
     * Marks as warned every pair of active planes at the same altitude that are within one sprite
     * width on both axes, turns a pair closer than 4 pixels on both axes into a crash, and warns
     * about or loses planes at the screen edge. hadCollision is reset first, so it describes this
     * tick only.
     */
    private void checkCollisions() {
        int pi, i, s;
        Plane plane1, plane2;
        long rx1, rx2, ry1, ry2, dropX, dropY;
        hadCollision = false;
        // warning box is one sprite wide, in fixed point units
        s = MovingObject.toFixed(getFrameWidth(0, 0));
        pi = lastActiveIndex();
        plane1 = null;
        pi = lastActiveIndex();
        while (pi != -1) {
            plane1 = getPlane(pi);
            for (i = 0; i < 14; i++) {
                plane2 = getPlane(i);
                if (plane2 == null) {
                    continue;
                }
                // Skips the plane itself and any plane already warned earlier this tick.
                if (pi == i || plane2.isWarning() == true) {
                    continue;
                }
                if (plane1.getAltitude() != plane2.getAltitude()) {
                    continue;
                }
                // Planes at altitude 1 never warn or crash, and a plane in STATE_CLIMB is never
                // checked against others.
                if (plane2.getAltitude() == 1) {
                    continue;
                }
                if (plane1.getState() == Plane.STATE_CLIMB) {
                    continue;
                }
                // Open box of plus or minus s around plane2, in fixed-point units: with an 8-pixel
                // frame, planes 5 pixels apart on each axis get a warning and planes 3 pixels
                // apart crash.
                rx1 = plane2.getFixedX() - s;
                rx2 = plane2.getFixedX() + s;
                ry1 = plane2.getFixedY() - s;
                ry2 = plane2.getFixedY() + s;
                if (plane1.getFixedX() > rx1 && plane1.getFixedX() < rx2) {
                    if (plane1.getFixedY() > ry1 && plane1.getFixedY() < ry2) {
                        hadCollision = true;
                        plane1.setWarning(true);
                        plane2.setWarning(true);
                        dropX = plane1.getFixedX() - plane2.getFixedX();
                        dropY = plane1.getFixedY() - plane2.getFixedY();
                        long q = MovingObject.toFixed(4);
                        if (dropX > -q && dropX < q && dropY > -q && dropY < q) {
                            collidePlanes(plane1, plane2);
                        }
                    }
                }
            }
            // A plane on or past any screen border gets a warning once its getAge() exceeds 5000;
            // edge spawns start exactly on the border, and this age test keeps them from being
            // flagged straight away.
            if (plane1.getFixedX() <= 0 || plane1.getFixedX() >= MovingObject.getFixedScreenWidth() || plane1.getFixedY() <= 0 || plane1.getFixedY() >= MovingObject.toFixed(getCanvasHeight())) {
                if (plane1.getAge() > 5000) {
                    hadCollision = true;
                    plane1.setWarning(true);
                    int margin = MovingObject.toFixed(2);
                    // Only a plane more than 2 pixels past a border is lost; between 0 and 2
                    // pixels out it only gets the warning.
                    if (plane1.getFixedX() <= -margin || plane1.getFixedX() >= MovingObject.getFixedScreenWidth() + margin || plane1.getFixedY() <= -margin || plane1.getFixedY() >= MovingObject.toFixed(getCanvasHeight()) + margin) {
                        losePlane(plane1);
                    }
                }
            }
            pi = prevActiveIndex();
        }
    }

    /**
     * Each exit is a box the size of its frame: 16 centred on the top edge, 17 vertically centred
     * on the right edge, 18 centred on the bottom edge, 19 vertically centred on the left edge.
     * Bounds are inclusive pixel positions, and any other id returns false.
     */
    private boolean isAtExit(Plane p, int id) {
        int ok = 0;
        switch (id) {
            case 16:
                ok = ((getScreenWidth() >> 1) - (getFrameWidth(16, 0) >> 1));

                if (p.getX() >= ok && p.getX() <= ok + getFrameWidth(16, 0)) {
                    if (p.getY() >= 0 && p.getY() <= 0 + getFrameHeight(16, 0)) {
                        return true;
                    }
                }
                break;

            case 17:
                ok = getScreenWidth() - getFrameWidth(17, 0);
                if (p.getX() >= ok && p.getX() <= ok + getFrameWidth(17, 0)) {
                    ok = (getCanvasHeight() >> 1) - (getFrameHeight(17, 0) >> 1);
                    if (p.getY() >= ok && p.getY() <= ok + getFrameHeight(17, 0)) {
                        return true;
                    }
                }
                break;

            case 18:
                ok = (getScreenWidth() >> 1) - (getFrameWidth(18, 0) >> 1);
                if (p.getX() >= ok && p.getX() <= ok + getFrameWidth(18, 0)) {
                    ok = getCanvasHeight() - getFrameHeight(18, 0);
                    if (p.getY() >= ok && p.getY() <= ok + getFrameHeight(18, 0)) {
                        return true;
                    }
                }
                break;

            case 19:
                ok = 0;
                if (p.getX() >= ok && p.getX() <= ok + getFrameWidth(19, 0)) {
                    ok = (getCanvasHeight() >> 1) - (getFrameHeight(19, 0) >> 1);
                    if (p.getY() >= ok && p.getY() <= ok + getFrameHeight(19, 0)) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * While the blink is on, draws a small left-pointing arrow at (arg1, arg2) and a
     * right-pointing one at (arg3, arg4), showing that left and right change the value between
     * them.
     */
    private void drawMarker(int arg1, int arg2, int arg3, int arg4) {
        if (isBlinkOn() == true) {
            setColor(255, 255, 255);
            drawLine(arg1, arg2 + 1, arg1, arg2 + 1);
            drawLine(arg1 + 1, arg2, arg1 + 1, arg2 + 2);
            drawLine(arg3, arg4, arg3, arg4 + 2);
            drawLine(arg3 + 1, arg4 + 1, arg3 + 1, arg4 + 1);
        }
    }

    private int getScreenWidth() {
        return this.screenWidth;
    }

    /**
     * Saves record 1 on shutdown; any failure is ignored, so settings from this run can be lost.
     */
    protected void onDestroy() {
        try {
            saveRecord(1);
        } catch (Exception e) {
        }
    }

    /**
     * Hiding during play opens the pause menu instead, so the game does not keep running while
     * hidden; elsewhere the music is stopped and the record saved, ignoring failures.
     */
    protected void onHide() {
        if (getScreen() != 105) {
            stopSound(0);
            try {
                saveRecord(1);
            } catch (Exception e) {
            }
        } else {
            setScreen(151);
        }
    }

    /**
     * On return to the pause menu both spawn timers are pushed a full interval ahead, so time
     * spent hidden does not produce an immediate spawn after resuming.
     */
    protected void onShow() {
        if (getScreen() == 151) {
            spawnTime = System.currentTimeMillis() + spawnDelay;
            planeTime = System.currentTimeMillis() + planeDelay;
        }
    }

    /**
     * Returns true for every key. On the language screen the key value is stored directly as the
     * language index, and on the options screen key 0 toggles sound as in onKey.
     */
    protected boolean isKeyAllowed(int key, int platformCode) {
        if (getScreen() == 51) {
            language = key;
            return true;
        }

        if (getScreen() == 102) {
            if (key == 0) {
                soundOn = !soundOn;
                if (soundOn == true) {
                    if (getScreen() != 105) {
                        playSound(0);
                    }
                } else {
                    stopSound(0);
                }
            }
        }
        // While paused, any key keeps pushing the spawn timers ahead, as in onShow.
        if (getScreen() == 151) {
            spawnTime = System.currentTimeMillis() + spawnDelay;
            planeTime = System.currentTimeMillis() + planeDelay;
        }
        return true;
    }

    /**
     * Draws one menu item: its text from resId (a language name on the language screen), the sound
     * on/off label on the options screen, and for the selected item three arrows with a running
     * light.
     */
    protected void onPaintItem(int index, int resId, int x, int y, int w, int h) {
        if (isLoading() == true) {
            return;
        }
        setColor(110, 210, 110);
        if (resId != -1) {
            if (getScreen() == 51) {
                drawString(languages[resId], x + 17, y + 4);
            } else {
                drawString(getText(resId), x + 17, y + 4);
            }
        }
        // The first options item shows the action a press would take: "Turn Sound Off" while sound
        // is on.
        if (getScreen() == 102) {
            if (index == 0) {
                if (this.soundOn == true) {
                    drawString(getText(28), x + 17, y + 4);
                } else {
                    drawString(getText(27), x + 17, y + 4);
                }
            }
        }
        if (getMenuSelection() == index) {
            setColor(255, 250, 250);

            // three arrows with a running light
            for (int i = 0; i < 3; i++) {

                if (blinkPhase == 0 && i == 0) {
                    setColor(100, 250, 100);
                }
                if (blinkPhase == 1 && i == 0) {
                    setColor(96, 180, 96);
                }
                if (blinkPhase == 2 && i == 0) {
                    setColor(0, 96, 0);
                }
                if (blinkPhase == 3 && i == 0) {
                    setColor(0, 0, 0);
                }
                if (blinkPhase == 4 && i == 0) {
                    setColor(0, 0, 0);
                }

                if (blinkPhase == 0 && i == 1) {
                    setColor(0, 0, 0);
                }
                if (blinkPhase == 1 && i == 1) {
                    setColor(100, 250, 100);
                }
                if (blinkPhase == 2 && i == 1) {
                    setColor(96, 180, 96);
                }
                if (blinkPhase == 3 && i == 1) {
                    setColor(0, 96, 0);
                }
                if (blinkPhase == 4 && i == 1) {
                    setColor(0, 0, 0);
                }

                if (blinkPhase == 0 && i == 2) {
                    setColor(0, 0, 0);
                }
                if (blinkPhase == 1 && i == 2) {
                    setColor(0, 0, 0);
                }
                if (blinkPhase == 2 && i == 2) {
                    setColor(100, 250, 100);
                }
                if (blinkPhase == 3 && i == 2) {
                    setColor(96, 180, 96);
                }
                if (blinkPhase == 4 && i == 2) {
                    setColor(0, 96, 0);
                }

                drawLine(x + 3, y + 6, x + 3, y + 10);
                drawLine(x + 4, y + 7, x + 4, y + 9);
                drawLine(x + 5, y + 8, x + 5, y + 8);
                // Each arrow is drawn 4 pixels right of the previous one.
                x += 4;
            }
        }
        // The phase is advanced while painting, so it keeps moving only while menu items are being
        // drawn.
        if (blinkTime < System.currentTimeMillis()) {
            blinkPhase++;
            if (blinkPhase > 4) {
                blinkPhase = 0;
            }
            blinkTime = System.currentTimeMillis() + 500;
        }
    }

    /**
     * Clears the selection when the landing plane is the selected one, so the steering keys no
     * longer act on it.
     */
    void landPlane(Plane plane) {
        plane.startLanding();
        Plane scan = getSelectedPlane();
        if (scan != null && scan == plane) {
            clearSelection();
        }
    }

    /**
     * The takeoff sound is skipped while a warning from this tick is active; the plane's speed is
     * taken from the current level or stage and tick.
     */
    void startTakeoff(Plane plane) {
        if (hadCollision == false) {
            playSound(1);
        }
        plane.launch();
        plane.setSpeed(getPlaneSpeed());
    }

    void handleLanding(Plane plane) {
        completePlane(plane);
    }

    void handleExit(Plane plane) {
        completePlane(plane);
    }

    /**
     * Frees the slot and ends the level when the target is reached; that switches away from the
     * play screen, so no more ticks run to count further planes.
     */
    void completePlane(Plane plane) {
        clearedCount++;
        plane.setActive(false);
        if (clearedCount >= targetCount) {
            completeLevel();
        }
    }

    /**
     * The plane stays active so drawGame can outline it in red; the message freezes ticks for 3000
     * ms, after which drawGame ends the session or, in free play, removes the plane.
     */
    void losePlane(Plane plane) {
        Plane scan = getSelectedPlane();
        if (scan != null && scan == plane) {
            clearSelection();
        }
        lostCount++;
        messagePlane = plane;
        messageUntil = System.currentTimeMillis() + 3000L;
        messageType = 30;
    }

    /**
     * Both planes count as lost; b is removed at once and a kept for the red outline until the
     * message ends.
     */
    void collidePlanes(Plane a, Plane b) {
        Plane scan = getSelectedPlane();
        if (scan != null) {
            if (scan == a) {
                clearSelection();
            }
            if (scan == b) {
                clearSelection();
            }
        }
        lostCount += 2;
        messagePlane = a;
        b.setActive(false);
        messageUntil = System.currentTimeMillis() + 3000L;
        messageType = 31;
    }

    /**
     * Valid only for stages 1 to 20; the stage selection keys keep stage inside that range.
     */
    String getInfoText(int stage) {
        return infoTexts[stage - 1];
    }

    /**
     * Sets up the game once: caches the screen width and passes it to MovingObject before any
     * geometry is derived from it, loads sounds 0 to 2, builds the plane pool, lays out the tower
     * and runway, loads the saved record and opens the language menu or the splash screen.
     */
    protected void initGame() {
        this.screenWidth = getCanvasWidth();
        MovingObject.setScreenWidth(screenWidth);
        initSounds(3);
        loadSound("/music", 0);
        loadSound("/new", 1);
        loadSound("/warning", 2);
        this.createPlanes();
        // Tower column near the middle, runway at a quarter of the width, and a runway strip
        // gridSize + 1 = 4 pixels thick; all values go through the fixed-point width and back to
        // pixels.
        gridX = MovingObject.fromFixed(MovingObject.getFixedScreenWidth() / 2) - 1;
        gridY = MovingObject.fromFixed(MovingObject.getFixedScreenWidth() / 3) + 2;
        gridSize = 3;
        zoneWidth = MovingObject.fromFixed(MovingObject.getFixedScreenWidth() / 4);
        zoneX = MovingObject.fromFixed(MovingObject.getFixedScreenWidth() / 4);
        zoneY = MovingObject.fromFixed(MovingObject.getFixedScreenWidth() / 4);
        // The landing box lies right of the runway's right end: from half a runway length to a
        // full runway length past zoneX + zoneWidth. With zoneX and zoneWidth both 44 it spans x
        // 110 to 132, and it covers y zoneY - 1 to zoneY + 4, the runway strip plus a pixel on
        // each side.
        landX1 = zoneX + zoneWidth + (zoneWidth >> 1);
        landX2 = zoneX + zoneWidth * 2;
        landY1 = zoneY - 1;
        landY2 = zoneY + gridSize + 1;
        try {
            loadRecord(1);
        } catch (Exception e) {
            level = 1;
            maxLevel = 1;
            language = 0;
        }

        loadImages("/", 22, 0, 0);

        // A stored language of -1 opens the language menu first.
        if (language == -1) {
            setScreen(51);
        } else {
            setScreen(50);
        }
    }

    /**
     * Sets up each screen as it is entered: menus with createMenu and setMenuItem (target screen,
     * then text id), background images, soft keys and music, and for the screens that start play,
     * a fresh level, stage, free-play session or tutorial.
     */
    protected void onStateChanged(int screenId) {
        int i;
        switch (screenId) {
            case 51:
                int oldLang = language;
                // The first language choice has no back target, since there is no earlier screen
                // to return to; later visits return to the options menu.
                if (language == -1) {
                    language = 0;
                }
                if (oldLang == -1) {
                    createMenu(1, 5, 0, getCanvasWidth(), 12, -1);
                } else {
                    createMenu(1, 5, 0, getCanvasWidth(), 12, 102);
                }
                for (i = 0; i < 1; i++) {
                    setMenuItem(i, 50, i);
                }
                break;
            case 50:
                loadImages("/", 1, 50, 1);
                playSound(0);
                showSoftKey(1);
                break;
            case 105:
                stopSound(0);
                // Bonus stages load a different background image set.
                if (bonusStage == true) {
                    loadImages("/", 1, 205, 1);
                } else {
                    loadImages("/", 1, 105, 1);
                }
                showSoftKey(2);
                break;
            case 102:
                createMenu(1, 5, 0, getCanvasWidth(), 12, 100);
                setMenuItem(0, 102, -1);
                break;
            // Entering the tutorial resets all game state with resetGame before the play images
            // are loaded.
            case 148:
                stopSound(0);
                resetGame();
                loadImages("/", 1, 105, 1);
                showSoftKey(2);
                showSoftKey(1);
                playSound(0);
                break;
            // Pause menu: continue returns to play without any reset, back goes to the main menu.
            case 151:
                createMenu(2, 5, 0, getCanvasWidth(), 12, -1);
                setMenuItem(0, 105, 3);
                setMenuItem(1, 100, 2);
                break;
            case 101:
                stopSound(0);
                loadImages("/", 1, 100, 1);
                // The level is started on entering the selection screen so the target and preview
                // already match the chosen level.
                startLevel(level);
                showSoftKey(1);
                showSoftKey(2);
                playSound(0);
                break;
            // Crash and lost screens show the game-over text; selecting from them returns to level
            // or stage selection, which restarts the session.
            case 122:
                loadImages("/", 1, 111, 1);
                setScrollText(getText(25), 0, 6);
                showSoftKey(1);
                playSound(0);
                break;
            case 111:
                loadImages("/", 1, 111, 1);
                setScrollText(getText(24), 0, 6);
                showSoftKey(1);
                playSound(0);
                break;
            case 149:
                stopSound(0);
                loadImages("/", 1, 100, 1);
                // planeCount is used as the difficulty level of the free-play session.
                startFreePlay(planeCount);
                showSoftKey(1);
                showSoftKey(2);
                playSound(0);
                break;
            case 133:
                stopSound(0);
                loadImages("/", 1, 122, 1);
                setScrollText(getText(26), 0, 6);
                showSoftKey(1);
                playSound(0);
                break;
            case 150:
                stopSound(0);
                exitApp();
                break;
            case 200:
                stopSound(0);
                loadImages("/", 1, 100, 1);
                // The play menu clears stage mode and bonus, so classic and free play never use
                // stage rules.
                stageMode = false;
                bonusStage = false;
                createMenu(3, 5, 0, getCanvasWidth(), 12, -1);
                setMenuItem(0, 201, 30);
                setMenuItem(1, 101, 31);
                setMenuItem(2, 149, 7);
                showSoftKey(2);
                playSound(0);
                break;
            case 201:
                stopSound(0);
                loadImages("/", 1, 100, 1);
                // Starts the stage before showing it, so the target count and description shown
                // match the stage.
                startStage(stage);
                setScrollText(getInfoText(stage), 1, 27);
                showSoftKey(1);
                showSoftKey(2);
                playSound(0);
                break;
            case 300:
                stopSound(0);
                loadImages("/", 1, 300, 1);
                setScrollText(getText(35), 0, 6);
                showSoftKey(1);
                playSound(0);
                break;
            case 100:
                stopSound(0);
                loadImages("/", 1, 100, 1);

                createMenu(3, 5, 0, getCanvasWidth(), 12, -1);
                setMenuItem(0, 200, 6);// play menu
                setMenuItem(1, 148, 8);// tutorial
                setMenuItem(2, 102, 13);// options

                showSoftKey(2);
                playSound(0);
                break;
        }
    }

    /**
     * Loads when dis is given and saves when dos is given. The fields are read and written in the
     * same order; changing it on one side only would mismatch saved records, and a failed read
     * makes initGame fall back to defaults.
     */
    protected void serialize(DataInputStream dis, DataOutputStream dos) throws Exception {
        if (dis != null) {
            level = dis.readInt();
            this.maxLevel = dis.readInt();
            language = dis.readInt();
            this.stage = dis.readInt();
            this.maxStage = dis.readInt();
            soundOn = dis.readBoolean();
        }
        if (dos != null) {
            dos.writeInt(level);
            dos.writeInt(this.maxLevel);
            dos.writeInt(language);
            dos.writeInt(this.stage);
            dos.writeInt(this.maxStage);
            dos.writeBoolean(soundOn);
        }
    }

    /**
     * Handles command events (restart, back, select, sound) and key presses. Each screen check
     * reads getScreen() afresh, so the checks are independent ifs rather than a chain.
     */
    protected void onKey(int arg, int arg2) {
        if (arg == GameEngine.EVENT_COMMAND) {
            blinkPhase = 0;
            if (arg2 == GameEngine.COMMAND_RESTART) {
                setScreen(50);
            }
            if (arg2 == GameEngine.COMMAND_BACK) {
                if (getScreen() == 100) {
                    setScreen(150);
                }
                if (getScreen() == 105) {
                    setScreen(151);
                }
                if (getScreen() == 148) {
                    setScreen(100);
                }
                // Back from any selection screen or the play menu returns to the main menu.
                if (getScreen() == 200 || getScreen() == 101 || getScreen() == 149 || getScreen() == 201) {
                    setScreen(100);
                }
            }
            if (arg2 == GameEngine.COMMAND_SELECT || arg2 == GameEngine.COMMAND_FIRE) {
                if (getScreen() == 111 || getScreen() == 122 || getScreen() == 133) {
                    // Success, lost and crash screens return to the selection screen of the
                    // current mode.
                    if (stageMode) {
                        setScreen(201);
                    } else {
                        setScreen(101);
                    }
                }
                if (getScreen() == 300) {
                    setScreen(100);
                }
                // Skips the current tutorial step: stepReady stops the step's action and the
                // deadline of now lets runTutorial advance on a later tick.
                if (getScreen() == 148) {
                    stepReady = true;
                    stepDeadline = System.currentTimeMillis();
                    skipRequested = true;
                }
                // A stage starts only when unlocked; the other selection screens always start
                // play.
                if (getScreen() == 101 || (getScreen() == 149) || (getScreen() == 201 && stage <= maxStage)) {
                    setScreen(105);
                }
                if (getScreen() == 50) {
                    setScreen(100);
                }
            }

            if (arg2 == GameEngine.COMMAND_SOUND) {
                soundOn = !soundOn;
                if (soundOn == true) {
                    if (getScreen() != 105) {
                        playSound(0);
                    }
                } else {
                    stopSound(0);
                }
            }


        }
        if (arg == GameEngine.EVENT_PRESS) {
            // During play, left and right turn the selected plane 45 degrees counter-clockwise or
            // clockwise, up and down move the selection.
            if (getScreen() == 105) {
                Plane plane = getPlane(this.selectedIndex);
                if (plane != null) {
                    if (arg2 == GameEngine.KEY_LEFT) {
                        plane.turn(-45);
                    }
                    if (arg2 == GameEngine.KEY_RIGHT) {
                        plane.turn(45);
                    }
                }
                if (arg2 == GameEngine.KEY_UP) {
                    selectPrev();
                }
                if (arg2 == GameEngine.KEY_DOWN) {
                    selectNext();
                }
            }
            if (getScreen() == 201) {

                // Stage selection moves between 1 and 20 without the maxStage limit, so locked
                // stages can be browsed; startStage is run so the target shown is updated.
                if (arg2 == GameEngine.KEY_LEFT || arg2 == GameEngine.KEY_RIGHT) {
                    if (arg2 == GameEngine.KEY_LEFT) {
                        stage--;
                    }
                    if (arg2 == GameEngine.KEY_RIGHT) {
                        stage++;
                    }
                    if (stage <= 0) {
                        stage = 1;
                    }
                    if (stage > 20) {
                        stage = 20;
                    }
                    startStage(stage);
                    setScrollText(this.getInfoText(stage), 1, 27);
                }
            }
            // Level selection stays between 1 and maxLevel, so only reached levels can be picked.
            if (getScreen() == 101) {
                if (arg2 == GameEngine.KEY_LEFT || arg2 == GameEngine.KEY_RIGHT) {
                    if (arg2 == GameEngine.KEY_LEFT) {
                        level--;
                    }
                    if (arg2 == GameEngine.KEY_RIGHT) {
                        level++;
                    }
                    if (level <= 0) {
                        level = 1;
                    }
                    if (level > maxLevel) {
                        level = maxLevel;
                    }
                    startLevel(level);
                }
            }
            // Free play moves in steps of 2 and is kept between 1 and 100: from 1, pressing left
            // gives -1, which becomes 1, and from 99, pressing right gives 101, which becomes 100.
            if (getScreen() == 149) {
                if (arg2 == GameEngine.KEY_LEFT || arg2 == GameEngine.KEY_RIGHT) {
                    if (arg2 == GameEngine.KEY_LEFT) {
                        planeCount -= 2;
                    }
                    if (arg2 == GameEngine.KEY_RIGHT) {
                        planeCount += 2;
                    }
                    if (planeCount <= 0) {
                        planeCount = 1;
                    }
                    if (planeCount > 100) {
                        planeCount = 100;
                    }
                    startFreePlay(planeCount);
                }
            }
        }
    }

    /**
     * Four-step sparkle that grows outward from (sparkX, sparkY) and then moves. Colour 1 is red,
     * 2 green and 3 yellow; any other value keeps the current drawing colour.
     */
    void drawSparkle() {
        int x = sparkX;
        int y = sparkY;
        if (sparkColor == 1) {
            setColor(255, 0, 0);
        }
        if (sparkColor == 2) {
            setColor(110, 255, 110);
        }
        if (sparkColor == 3) {
            setColor(255, 255, 0);
        }
        if (sparkStep == 1) {
            fillRect(x, y, 1, 1);
        }
        if (sparkStep == 2) {
            fillRect(x, y, 1, 1);
            fillRect(x - 2, y, 1, 1);
            fillRect(x, y - 2, 1, 1);
            fillRect(x, y + 2, 1, 1);
            fillRect(x + 2, y + 2, 1, 1);
            fillRect(x + 2, y, 1, 1);
        }
        if (sparkStep == 3) {

            fillRect(x, y - 4, 1, 1);
            fillRect(x - 2, y - 2, 1, 1);
            fillRect(x + 2, y - 2, 1, 1);
            fillRect(x - 4, y, 1, 1);
            fillRect(x, y, 1, 1);
            fillRect(x + 4, y, 1, 1);
            fillRect(x - 2, y + 2, 1, 1);
            fillRect(x, y + 4, 1, 1);
            fillRect(x + 4, y + 4, 1, 1);
        }
        if (sparkStep == 4) {

            fillRect(x - 2, y - 6, 1, 1);
            fillRect(x - 4, y - 4, 1, 1);
            fillRect(x, y - 2, 1, 1);
            fillRect(x + 4, y - 2, 1, 1);

            fillRect(x - 2, y, 1, 1);
            fillRect(x - 2, y, 1, 1);
            fillRect(x + 4, y, 1, 1);

            fillRect(x - 6, y + 2, 1, 1);
            fillRect(x - 4, y + 4, 1, 1);
            fillRect(x, y + 6, 1, 1);
            fillRect(x + 4, y + 6, 1, 1);
        }
        // Steps advance every 200 ms; step 5 draws nothing, and after it the sparkle jumps between
        // a spot near the left edge and one about 30 pixels from the right edge, with a random
        // offset added, and starts again at step 1.
        if (sparkTime < System.currentTimeMillis()) {
            sparkStep++;
            sparkTime = System.currentTimeMillis() + 200;
            if (sparkStep > 5) {
                int r = random(20);
                if (r < 0) {
                    r = -r;
                }
                if (sparkX <= 30) {
                    sparkX = getCanvasWidth() - 30;
                } else {
                    sparkX = 5;
                }
                sparkX += r;
                sparkY = 42 + random(16);
                sparkColor = random(3);
                sparkStep = 1;
            }
        }
    }

    /**
     * Shows the "please wait" box while images load, except on screen 0 and the play screen, and
     * otherwise draws the current screen's background, text and controls.
     */
    protected void render() {

        if (isLoading() == true && getScreen() != 0 && getScreen() != 105) {
            int ok = (getCanvasWidth() >> 1) - (getFrameWidth(21, 0) >> 1);
            int ok2 = (getCanvasHeight() >> 1) - (getFrameHeight(21, 0) >> 1);
            drawFrame(21, ok, ok2);
            setColor(255, 255, 255);
            drawString(getText(0), ok + 8, ok2 + 4);

        } else {
            switch (getScreen()) {
                case 50:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());

                    drawImage(0, 0, (getCanvasHeight() >> 1) - (getFrameHeight(0, 1) >> 1), 1);
                    break;

                case 51:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
                    break;

                case 200:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());

                    drawImage(0, getCanvasWidth() - getFrameWidth(0, 1), getCanvasHeight() - getFrameHeight(0, 1), 1);
                    break;

                case 148:
                    drawGame();
                    drawTextScroller();
                    break;

                case 122:
                case 111:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());

                    drawImage(0, getCanvasWidth() / 2 - getFrameWidth(0, 1) / 2, getCanvasHeight() / 2 - getFrameHeight(0, 1) / 2, 1);
                    drawTextScroller();
                    break;
                case 133:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());

                    drawImage(0, getCanvasWidth() / 2 - getFrameWidth(0, 1) / 2, getCanvasHeight() / 2 - getFrameHeight(0, 1) / 2, 1);
                    drawTextScroller();
                    break;

                case 100:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());

                    drawImage(0, getCanvasWidth() - getFrameWidth(0, 1), getCanvasHeight() - getFrameHeight(0, 1), 1);

                    break;

                case 149:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());

                    drawImage(0, getCanvasWidth() - getFrameWidth(0, 1), getCanvasHeight() - getFrameHeight(0, 1), 1);
                    setColor(0, 255, 0);
                    // Only the second colour is used, for the label and value boxes.
                    setColor(0, 100, 0);
                    fillRect(2, 5, 57, 14);
                    fillRect(2, 20, 57, 14);
                    fillRect(2, 35, 57, 28);

                    fillRect(60, 5, 110, 14);
                    fillRect(60, 20, 110, 14);
                    fillRect(60, 35, 110, 28);
                    setColor(255, 255, 255);
                    drawString(getText(9), 4, 7);
                    drawString(getText(10), 4, 22);
                    drawString(getText(11), 4, 37);
                    drawString(getText(12), 4, 49);
                    setColor(0, 255, 0);
                    drawString("-", 62, 7);
                    drawString("-", 62, 37);
                    setColor(0, 32, 0);
                    fillRect(63, 23, 50, 8);
                    // Bar length is half planeCount, one pixel per column: columns below 25 go
                    // from green toward yellow as red rises by 10 per column, later ones fade
                    // toward red. planeCount 60 gives 30 columns, the last five with green from
                    // 255 down to 215.
                    int width = planeCount >> 1;
                    int x = 63;
                    for (int i = 0; i < width; i++) {
                        int xx = x + i;
                        if (i < 25) {
                            setColor(i * 10, 255, 0);
                        } else {
                            setColor(255, 255 - (i - 25) * 10, 0);
                        }
                        drawLine(xx, 23, xx, 30);

                    }
                    drawMarker(56, 25, 115, 25);
                    break;

                case 102:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
                    break;

                case 101:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());

                    drawImage(0, getCanvasWidth() - getFrameWidth(0, 1), getCanvasHeight() - getFrameHeight(0, 1), 1);
                    setColor(0, 100, 0);
                    fillRect(2, 5, 57, 14);
                    fillRect(2, 20, 57, 14);
                    fillRect(2, 35, 57, 28);
                    fillRect(60, 5, 110, 14);
                    fillRect(60, 20, 110, 14);
                    fillRect(60, 35, 110, 28);
                    setColor(255, 255, 255);
                    drawString(getText(9), 4, 7);
                    drawString(getText(10), 4, 22);
                    drawString(getText(11), 4, 37);
                    drawString(getText(12), 4, 49);
                    setColor(0, 255, 0);
                    drawString(level + "", 62, 7);
                    drawString(targetCount + "", 62, 37);

                    x = 63;

                    setColor(0, 32, 0);
                    fillRect(x, 23, 50, 8);

                    // Level bar is (level >> 1) + 1 pixels, capped at 50: level 1 gives 1 pixel,
                    // level 99 gives 50.
                    width = (level >> 1) + 1;
                    if (width > 50) {
                        width = 50;
                    }

                    for (int i = 0; i < width; i++) {
                        int xx = x + i;
                        if (i < 25) {
                            setColor(i * 10, 255, 0);
                        } else {
                            setColor(255, 255 - (i - 25) * 10, 0);
                        }
                        drawLine(xx, 23, xx, 30);

                    }

                    // The adjust arrows appear only when more than one level is unlocked.
                    if (maxLevel > 1) {
                        drawMarker(56, 10, 115, 10);
                    }
                    break;

                case 105:
                    drawGame();


                    break;

                case 201:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());

                    drawImage(0, getCanvasWidth() - getFrameWidth(0, 1), getCanvasHeight() - getFrameHeight(0, 1), 1);
                    setColor(0, 100, 0);
                    fillRect(0, 0, getCanvasWidth(), 14);
                    fillRect(0, 15, getCanvasWidth(), 14);
                    fillRect(0, 30, getCanvasWidth(), 14);

                    setColor(255, 255, 255);

                    drawString(getText(32) + " " + stage, 6, 1);
                    drawString(getText(34) + targetCount, 1, 16);

                    // Descriptions wider than the screen scroll in the third row; shorter ones are
                    // drawn still.
                    if (getStringWidth(getInfoText(stage)) > getCanvasWidth()) {
                        this.drawTextScroller();
                    } else {
                        drawString(getInfoText(stage), 1, 31);
                    }
                    if (stage > maxStage) {
                        // The "Locked" label shows only while the blink is off, so it flashes.
                        if (isBlinkOn() == false) {
                            setColor(255, 0, 0);
                            drawString(getText(33), getCanvasWidth() / 2 - getStringWidth(getText(33)) / 2, 45);
                        }
                    }
                    drawMarker(1, 6, getCanvasWidth() - 4, 6);
                    break;
                case 300:
                    setColor(0, 0, 0);
                    fillRect(0, 0, getCanvasWidth(), getCanvasHeight());

                    drawImage(0, getCanvasWidth() / 2 - getFrameWidth(0, 1) / 2, getCanvasHeight() / 2 - getFrameHeight(0, 1) / 2, 1);
                    drawTextScroller();
                    drawSparkle();
                    break;

                case 151:
                    setColor(0, 0, 0);
                    // Blacks out only the upper-left area behind the pause menu, leaving the
                    // frozen game image around it.
                    fillRect(0, 0, (getCanvasWidth() >> 1) + (getCanvasWidth() >> 2), 37);
                    break;


            }
        }
    }

    /**
     * When random(100) returns 1, counts down l from a value of 1 to 5 over the active planes,
     * highest index first, and turns the plane it stops on 45 degrees either way if it is flying.
     * Fewer active planes than l means no turn; it runs once per drawn frame, not per tick.
     */
    void randomTurn() {
        if (random(100) == 1) {
            int l = random(5) + 1;
            Plane pp;
            int px = lastActiveIndex();
            while (px != -1) {
                pp = getPlane(px);
                if (l == 1) {
                    if (pp.getState() == Plane.STATE_FLYING) {
                        if (random(2) == 1) {
                            pp.turn(-45);
                        } else {
                            pp.turn(45);
                        }
                    }
                    break;
                }
                l--;
                px = prevActiveIndex();
            }
        }
    }

    /**
     * Draws the play field in layers: background, runway and lights, tower column, shadows, exit
     * and runway labels, planes with their markers, selection box and destination label, the
     * score, and finally the lost or crash message, which also ends the session when it expires.
     */
    protected void drawGame() {
        Plane plane;
        int px;
        if (stageMode == true) {
            // Stages 12 and 17 make planes turn on their own.
            if (stage == 12 || stage == 17) {
                randomTurn();
            }
        }

        drawImage(0, 0, 0, 1);

        if (animTime < System.currentTimeMillis()) {
            animTime = System.currentTimeMillis() + 600L;
            animFrame++;
            if (animFrame >= 3) {
                animFrame = 0;
            }
        }
        // On bonus stages the background image provides the runway and tower column, so they are
        // not filled here.
        if (bonusStage == false) {
            setColor(60, 60, 60);
            fillRect(gridX, gridY, gridSize + 1, zoneWidth);
            fillRect(zoneX, zoneY, zoneWidth, gridSize + 1);
        }

        setColor(233, 223, 79);
        for (int i = zoneX + zoneWidth; i >= zoneX; i -= 3) {
            drawLine(i, zoneY, i, zoneY);
            drawLine(i, zoneY + gridSize, i, zoneY + gridSize);
        }

        // approach lights; stage 8 keeps them static
        if (animFrame == 0 && stage != 8) {
            drawLine(zoneX + zoneWidth + 12, zoneY - 5, zoneX + zoneWidth + 12, zoneY - 5);
            drawLine(zoneX + zoneWidth + 12, zoneY - 3, zoneX + zoneWidth + 12, zoneY - 3);
            drawLine(zoneX + zoneWidth + 12, zoneY - 1, zoneX + zoneWidth + 12, zoneY - 1);
            drawLine(zoneX + zoneWidth + 12, zoneY + 1, zoneX + zoneWidth + 12, zoneY + 1);
            drawLine(zoneX + zoneWidth + 12, zoneY + 3, zoneX + zoneWidth + 12, zoneY + 3);
            drawLine(zoneX + zoneWidth + 12, zoneY + 5, zoneX + zoneWidth + 12, zoneY + 5);
            drawLine(zoneX + zoneWidth + 12, zoneY + 7, zoneX + zoneWidth + 12, zoneY + 7);

            drawLine(zoneX + zoneWidth + 14, zoneY + 1, zoneX + zoneWidth + 14, zoneY + 1);
            drawLine(zoneX + zoneWidth + 16, zoneY + 1, zoneX + zoneWidth + 16, zoneY + 1);
        }
        if (animFrame == 1 && stage != 8) {
            drawLine(zoneX + zoneWidth + 6, zoneY - 3, zoneX + zoneWidth + 6, zoneY - 3);
            drawLine(zoneX + zoneWidth + 6, zoneY - 1, zoneX + zoneWidth + 6, zoneY - 1);
            drawLine(zoneX + zoneWidth + 6, zoneY + 1, zoneX + zoneWidth + 6, zoneY + 1);
            drawLine(zoneX + zoneWidth + 6, zoneY + 3, zoneX + zoneWidth + 6, zoneY + 3);
            drawLine(zoneX + zoneWidth + 6, zoneY + 5, zoneX + zoneWidth + 6, zoneY + 5);

            drawLine(zoneX + zoneWidth + 8, zoneY + 1, zoneX + zoneWidth + 8, zoneY + 1);
            drawLine(zoneX + zoneWidth + 10, zoneY + 1, zoneX + zoneWidth + 10, zoneY + 1);
        }
        if (animFrame == 2 || stage == 8) {
            drawLine(zoneX + zoneWidth, zoneY - 1, zoneX + zoneWidth, zoneY - 1);
            drawLine(zoneX + zoneWidth, zoneY + 1, zoneX + zoneWidth, zoneY + 1);
            drawLine(zoneX + zoneWidth, zoneY + 3, zoneX + zoneWidth, zoneY + 3);
            drawLine(zoneX + zoneWidth + 2, zoneY + 1, zoneX + zoneWidth + 2, zoneY + 1);
            drawLine(zoneX + zoneWidth + 4, zoneY + 1, zoneX + zoneWidth + 4, zoneY + 1);
        }

        // Dotted sides of the tower column, every third pixel.
        for (int i = gridY; i <= gridY + zoneWidth; i += 3) {
            drawLine(gridX, i, gridX, i);
            drawLine(gridX + gridSize, i, gridX + gridSize, i);
        }

        // shadows, offset by altitude
        if (bonusStage == false) {
            int i = lastActiveIndex();
            while (i != -1) {
                plane = getPlane(i);

                // Planes younger than 5000 in the listed states blink in; older planes and
                // climbing planes are always drawn. The shadow is shifted right and down by the
                // plane's altitude and uses frame heading / 45 + 8.
                if (plane.getAge() < 5000 && isBlinkOn() == true
                        && (plane.getState() == Plane.STATE_DESCENT_LOW || plane.getState() == Plane.STATE_FLYING || plane.getState() == Plane.STATE_HOLDING || plane.getState() == Plane.STATE_EXIT || plane.getState() == Plane.STATE_DESCENT_HIGH)
                        || plane.getAge() > 5000 || plane.getState() == Plane.STATE_CLIMB) {
                    drawFrame(plane.getHeading() / 45 + 8, plane.getX() - (getFrameWidth(0, 0) >> 1) + plane.getAltitude(), plane.getY() - (getFrameHeight(0, 0) >> 1) + plane.getAltitude());
                }
                i = prevActiveIndex();
            }
        }

        getPlane(this.getSelected());
        // In the tutorial the exits blink during step 1; otherwise they are always drawn.
        if (tutorialMode == false || (tutorialStep == 1 && isBlinkOn() == true) || tutorialStep != 1) {

            // Each exit frame hangs past its screen edge by half of the amount its width exceeds
            // 10 pixels.
            int overhang = (getFrameWidth(16, 0) - 10) >> 1;
            drawFrame(16, (getScreenWidth() >> 1) - (getFrameWidth(16, 0) >> 1), -overhang);
            drawFrame(17, getScreenWidth() - getFrameWidth(17, 0) + overhang, (getCanvasHeight() >> 1) - (getFrameHeight(17, 0) >> 1));
            drawFrame(18, (getScreenWidth() >> 1) - (getFrameWidth(18, 0) >> 1), getCanvasHeight() - getFrameHeight(18, 0) + overhang);
            drawFrame(19, -overhang, (getCanvasHeight() >> 1) - (getFrameHeight(19, 0) >> 1));
        }


        // In the tutorial the runway label blinks during step 2; otherwise it is always drawn.
        if (tutorialMode == false || (tutorialStep == 2 && isBlinkOn() == true) || tutorialStep != 2) {
            drawFrame(20, zoneX + zoneWidth + 9, zoneY + gridSize + 3);
        }
        int i = lastActiveIndex();
        while (i != -1) {
            plane = getPlane(i);
            // Same visibility rule as for the shadows; a plane's frame index is its heading
            // divided by 45, plus 8 on bonus stages.
            if (plane.getAge() < 5000 && isBlinkOn() == true
                    && (plane.getState() == Plane.STATE_DESCENT_LOW || plane.getState() == Plane.STATE_FLYING || plane.getState() == Plane.STATE_HOLDING || plane.getState() == Plane.STATE_EXIT || plane.getState() == Plane.STATE_DESCENT_HIGH)
                    || plane.getAge() > 5000 || plane.getState() == Plane.STATE_CLIMB) {
                px = plane.getX() - (getFrameWidth(0, 0) >> 1);
                int py = plane.getY() - (getFrameHeight(0, 0) >> 1);

                int[] pos = {px, py};

                if (bonusStage == false) {
                    drawFrame(plane.getHeading() / 45, pos[0], pos[1]);
                } else {
                    drawFrame(plane.getHeading() / 45 + 8, pos[0], pos[1]);
                }

                // Blinking vertical-and-base mark for STATE_DESCENT_HIGH and a T-shaped mark for
                // STATE_CLIMB or STATE_HOLDING.
                if (plane.getState() == Plane.STATE_DESCENT_HIGH) {
                    if (isBlinkOn() == true) {
                        setColor(60, 255, 60);
                        drawLine(pos[0] + 1, pos[1] + 1, pos[0] + 1, pos[1] + 4);
                        drawLine(pos[0] + 2, pos[1] + 4, pos[0] + 3, pos[1] + 4);
                    }
                }
                if (plane.getState() == Plane.STATE_CLIMB || plane.getState() == Plane.STATE_HOLDING) {
                    if (isBlinkOn() == true) {
                        setColor(60, 255, 60);
                        drawLine(pos[0] + 1, pos[1] + 1, pos[0] + 3, pos[1] + 1);
                        drawLine(pos[0] + 2, pos[1] + 2, pos[0] + 2, pos[1] + 4);
                    }
                }
                // getWaypoint may overwrite pos, so pos is rebuilt from the plane before the
                // second call.
                if (plane.getWaypoint(true, pos) == true) {
                    setColor(255, 128, 128);
                    drawLine(pos[0] - 1, pos[1], pos[0] + 1, pos[1]);
                    drawLine(pos[0], pos[1] - 1, pos[0], pos[1] + 1);
                    setColor(255, 255, 255);
                    drawLine(pos[0], pos[1], pos[0], pos[1]);
                }
                px = plane.getX() - (getFrameWidth(0, 0) >> 1);
                py = plane.getY() - (getFrameHeight(0, 0) >> 1);
                pos[0] = px;
                pos[1] = py;
                if (plane.getWaypoint(false, pos) == true) {
                    setColor(128, 128, 255);
                    drawLine(pos[0] - 1, pos[1], pos[0] + 1, pos[1]);
                    drawLine(pos[0], pos[1] - 1, pos[0], pos[1] + 1);
                    setColor(255, 255, 255);
                    drawLine(pos[0], pos[1], pos[0], pos[1]);
                }
                // A warned plane gets a blinking yellow box the size of its heading frame.
                if (plane.isWarning() == true && isBlinkOn() == true) {
                    int od = getFrameWidth(plane.getHeading() / 45, 0);


                    px = plane.getX() - (getFrameWidth(0, 0) >> 1);
                    py = plane.getY() - (getFrameHeight(0, 0) >> 1);

                    setColor(255, 255, 0);
                    drawRect(px, py, od, od);
                }
            }

            i = prevActiveIndex();
        }


        plane = getPlane(this.getSelected());

        px = 0;
        int py = 0;

        if (plane != null) {
            px = plane.getX();
            py = plane.getY();
            int pp = getFrameWidth(plane.getHeading() / 45, 0);
            px -= getFrameWidth(0, 0) >> 1;
            py -= getFrameHeight(0, 0) >> 1;


            // The green selection box is drawn unless a warning box would blink in its place.
            if (plane.isWarning() == false || isBlinkOn() == false) {
                setColor(10, 255, 10);
                drawRect(px, py, pp, pp);
            }
            // destination label goes on the side facing the screen centre
            if (plane.getX() < getCanvasWidth() >> 1) {
                // Shifts the label to the side facing the screen centre: in the left half the net
                // move is the frame width difference plus 10, which for an 8-pixel plane and an
                // 8-pixel label is 10 pixels right; in the right half it is 10 pixels left, and
                // the same rule applies vertically.
                px += pp - getFrameWidth(plane.getDestination(), 0);
                px += 10;
            } else {
                px -= getFrameWidth(plane.getDestination(), 0);
                px += getFrameWidth(plane.getDestination(), 0) - 10;
            }
            if (plane.getY() < getCanvasHeight() >> 1) {
                py += pp - getFrameHeight(plane.getDestination(), 0);
                py += 10;
            } else {
                py -= getFrameHeight(plane.getDestination(), 0);
                py += getFrameHeight(plane.getDestination(), 0) - 10;
            }
            // In the tutorial the destination label blinks during step 3.
            if (tutorialMode == false || (tutorialStep == 3 && isBlinkOn() == true) || tutorialStep != 3) {
                drawFrame(plane.getDestination(), px, py);
            }
            if (isBlinkOn() == true) {
                drawPlaneIcon(plane);
            }
        }

        if (tutorialMode == false) {
            setColor(0, 255, 0);
            drawString(clearedCount + "/" + targetCount, 1, 1);
        }
        if (messageUntil != 0) {
            if (messageUntil > System.currentTimeMillis()) {
                // The message box and the red outline of the plane alternate with the blink.
                if (isBlinkOn() == false) {
                    int ok = (getCanvasWidth() >> 1) - (getFrameWidth(21, 0) >> 1);
                    int ok2 = (getCanvasHeight() >> 1) - (getFrameHeight(21, 0) >> 1);
                    drawFrame(21, ok, ok2);
                    setColor(255, 255, 255);

                    if (messageType == 30) {
                        drawString(getText(14), ok + 8, ok2 + 4);
                    } else {
                        drawString(getText(15), ok + 8, ok2 + 4);
                    }
                }
                px = messagePlane.getX();
                py = messagePlane.getY();
                int pp = getFrameWidth(messagePlane.getHeading() / 45, 0);
                px -= getFrameWidth(0, 0) >> 1;
                py -= getFrameHeight(0, 0) >> 1;

                if (isBlinkOn() == true) {
                    setColor(255, 0, 0);
                    drawRect(px - 1, py - 1, pp + 2, pp + 2);
                }
            } else {
                // Clearing messageUntil lets shouldContinue tick again.
                messageUntil = 0;
                // Levels and stages end: a lost plane restarts the session before its result
                // screen, a crash goes to its screen and the restart happens when leaving it. In
                // free play and the tutorial only the plane is removed.
                if (freePlay == false) {
                    if (messageType == 30) {
                        showLostScreen();
                    } else {
                        showCrashScreen();
                    }
                } else {
                    messagePlane.setActive(false);
                }
            }
        }
    }

    /**
     * The session is not restarted here; entering the level or stage selection screen after it
     * restarts it.
     */
    void showCrashScreen() {
        setScreen(122);
    }

    /**
     * Restarts the current stage or level before showing the lost screen.
     */
    void showLostScreen() {
        if (stageMode) {
            startStage(stage);
        } else {
            startLevel(level);
        }
        setScreen(111);
    }

    /**
     * In stage mode, completed keeps the stage just finished while stage moves on, capped at 20.
     * Finishing stage 5 sets stage 6, raises maxStage to at least 6 and shows the success screen;
     * finishing stage 20 leaves stage at 20 and shows the trophy screen. Classic levels rise
     * without a cap.
     */
    void completeLevel() {
        if (stageMode == true) {
            int completed = stage++;
            if (stage >= 20) {
                stage=20;
            }
            if (stage > maxStage) {
                maxStage = stage;

            }
            if (completed >= 20) {
                setScreen(300);
            } else {
                setScreen(133);
            }
        } else {
            level++;
            if (level > maxLevel) {
                maxLevel = level;
            }
            setScreen(133);
        }
    }

    /**
     * Brings a plane in from one of eight points, two on each edge at a quarter and three quarters
     * of its length, heading into the screen. The destination is random from 16 to 20 or forced by
     * the stage, and is changed when it is the exit of the edge the plane enters from. Nothing
     * spawns when all slots are busy.
     */
    public void spawnEdgePlane() {
        int whichEdge = random(8);
        Plane plane;
        int index;
        int px = 0;
        int py = 0;
        int dir = 0;

        int w = MovingObject.getFixedScreenWidth() / 4;
        int h = MovingObject.toFixed(getCanvasHeight()) / 4;
        int kind = random(5) + 16;
        if (stageMode) {
            if (forcedKind != -1) {
                kind = forcedKind;
            }
            if (stage == 8 && kind == 20) {
                kind = 18;
            }
        }
        // a plane never gets the exit it enters from
        switch (whichEdge) {
            case 0:
                px = w;
                py = 0;
                dir = 180;
                if (kind == 16) {
                    kind = 20;
                }
                break;
            case 1:
                px = w * 3;
                py = 0;
                dir = 180;
                if (kind == 16) {
                    kind = 20;
                }
                break;
            case 2:
                px = MovingObject.getFixedScreenWidth();
                py = h;
                dir = 270;
                if (kind == 17) {
                    kind = 20;
                }
                break;
            case 3:
                px = MovingObject.getFixedScreenWidth();
                py = h * 3;
                dir = 270;
                if (kind == 17) {
                    kind = 20;
                }
                break;
            case 4:
                px = w * 3;
                py = MovingObject.toFixed(getCanvasHeight());
                dir = 0;
                if (kind == 18) {
                    kind = 19;
                }
                break;
            case 5:
                px = w;
                py = MovingObject.toFixed(getCanvasHeight());
                dir = 0;
                if (kind == 18) {
                    kind = 16;
                }
                break;
            case 6:
                px = 0;
                py = h * 3;
                dir = 90;
                if (kind == 19) {
                    kind = 20;
                }
                break;
            case 7:
                px = 0;
                py = h;
                dir = 90;
                if (kind == 19) {
                    kind = 20;
                }
                break;
        }
        // the airport is closed on stage 8: no plane is bound for the runway
        if (stageMode && stage == 8 && kind == 20) {
            kind = 18;
        }
        index = findFreeSlot();
        if (index != -1) {
            plane = getPlane(index);
            plane.setFixedX(px);
            plane.setFixedY(py);
            plane.setHeading(dir);
            plane.setDestination(kind);
            startTakeoff(plane);
        }
    }

    /**
     * Puts a plane at the top of the tower column heading down, with a random destination or the
     * stage's forced one unless that is the runway; a runway destination is changed to 17, so
     * tower planes always leave by an exit. prepareTakeoff is called on it, and nothing spawns
     * when all slots are busy.
     */
    public void spawnTowerPlane() {
        int px = MovingObject.toFixed(gridX + 1);
        int py = MovingObject.toFixed(gridY + 2);
        int index = findFreeSlot();
        if (index != -1) {
            Plane plane = getPlane(index);
            plane.setFixedX(px);
            plane.setFixedY(py);
            plane.setHeading(180);
            int kind = random(5) + 16;
            if (stageMode) {
                if (forcedKind != -1) {
                    if (forcedKind != 20) {
                        kind = forcedKind;
                    }
                }
            }
            plane.setDestination(kind);
            if (plane.getDestination() == 20) {
                plane.setDestination(17);
            }
            plane.prepareTakeoff();
        }
    }

    /**
     * Returns the soft-key label for a menu and key code 1 or 2. Before a language is chosen the
     * waiting text is returned as a literal, not read from the table. Specific screens override
     * the labels, and the fallback is "Select" for code 1, "Back" for code 2 and empty otherwise.
     */
    protected String getButtonText(int menuId, int code) {
        if (language == -1) {
            if (menuId == -1) {
                return "Please wait...";
            }
        }
        if (menuId == -1 && code == -1) {
            return getText(0);
        }
        if (menuId == 50) {
            // With platform feature 5 the splash screen's code 1 label blinks with the blink
            // state; without it the label is always shown.
            if (isBlinkOn() == true || hasFeature(5) == false) {
                if (code == 1) {
                    return getText(5);
                }
            }
            if (isBlinkOn() == false && hasFeature(5) == true) {
                if (code == 1) {
                    return "";
                }
            }
            if (code == 2) {
                return "";
            }
        }

        if (menuId == 100) {
            if (code == 2) {
                return getText(4);
            }
        }

        if (menuId == 201) {
            if (code == 1) {
                return getText(5);
            }
        }

        if (menuId == 101) {
            if (code == 1) {
                return getText(5);
            }
        }

        if (menuId == 149) {
            if (code == 1) {
                return getText(5);
            }
        }

        if (menuId == 133) {
            if (code == 1) {
                return getText(3);
            }
        }

        if (menuId == 122) {
            if (code == 1) {
                return getText(3);
            }
        }

        if (menuId == 111) {
            if (code == 1) {
                return getText(3);
            }
        }
        if (menuId == 300) {
            if (code == 1) {
                return getText(3);
            }
        }
        if (menuId == 105) {
            if (hasFeature(5) == true) {
                if (code == 2) {
                    return "";
                }
            }
        }
        if (menuId == 148) {
            if (code == 1) {
                return getText(23);
            }
        }
        if (code == 1) {
            return getText(1);
        }
        if (code == 2) {
            return getText(2);
        }
        return "";
    }

    /**
     * Stage targets: stage 1 needs 10 planes, 2 and 3 need 15, 4 to 10 need 20, 11 to 19 need 25,
     * and 20 or more need 30. Sets timing, the bonus flag and any forced destination, then resets
     * the session as startLevel does and turns stage mode on.
     */
    public void startStage(int stage) {
        if (stage == 1) {
            targetCount = 10;
        }
        if (stage == 2) {
            targetCount = 15;
        }
        if (stage == 3) {
            targetCount = 15;
        }

        if (stage > 3 && stage <= 10) {
            targetCount = 20;
        }
        if (stage > 10 && stage < 20) {
            targetCount = 25;
        }
        if (stage > 19) {
            targetCount = 30;
        }

        this.applyStageTiming(stage);
        this.bonusStage = false;
        if (stage == 3 || stage == 6 || stage == 10 || stage == 13 || stage == 17 || stage == 19) {
            this.bonusStage = true;
        }
        // Stages 4, 14 and 18 send every edge plane to the runway, stage 7 to exit 16, 13 to exit
        // 19 and 16 to exit 17; the entry-edge remapping in spawnEdgePlane can still change them.
        forcedKind = -1;
        if (stage == 4 || stage == 18 || stage == 14) {
            forcedKind = 20;
        }
        if (stage == 7) {
            forcedKind = 16;
        }
        if (stage == 13) {
            forcedKind = 19;
        }
        if (stage == 16) {
            forcedKind = 17;
        }


        this.resetPlanes();
        this.selectedIndex = -1;
        tickDelay = baseTick();
        nextTick = 0;
        spawnTime = 0;
        planeTime = System.currentTimeMillis() + planeDelay;
        clearedCount = 0;
        lostCount = 0;
        pendingCount = 0;
        animTime = 0;
        hadCollision = false;
        alertReady = true;
        freePlay = false;
        tutorialMode = false;
        stageMode = true;

    }

    /**
     * Speed rises by 40 per stage: stage 1 gives 1840 and stage 20 gives 2600. The spawn intervals
     * come from a per-stage table, and a stage outside 1 to 20 keeps the previous intervals.
     */
    public void applyStageTiming(int stage) {
        planeSpeed = 1800 + (stage * 5) * 8;

        if (stage == 1) {
            spawnDelay = 23000;
        }
        if (stage == 2) {
            spawnDelay = 41000;
        }
        if (stage == 3) {
            spawnDelay = 30000;
        }
        if (stage == 4) {
            spawnDelay = 26000;
        }
        if (stage == 5) {
            spawnDelay = 20000;
        }
        if (stage == 6) {
            spawnDelay = 23500;
        }
        if (stage == 7) {
            spawnDelay = 20000;
        }
        if (stage == 8) {
            spawnDelay = 19000;
        }
        if (stage == 9) {
            spawnDelay = 17500;
        }
        if (stage == 10) {
            spawnDelay = 34500;
        }
        if (stage == 11) {
            spawnDelay = 16500;
        }
        if (stage == 12) {
            spawnDelay = 18500;
        }
        if (stage == 13) {
            spawnDelay = 18900;
        }
        if (stage == 14) {
            spawnDelay = 24000;
        }
        if (stage == 15) {
            spawnDelay = 14500;
        }
        if (stage == 16) {
            spawnDelay = 13900;
        }
        if (stage == 17) {
            spawnDelay = 16000;
        }
        if (stage == 18) {
            spawnDelay = 12900;
        }
        if (stage == 19) {
            spawnDelay = 13000;
        }
        if (stage == 20) {
            spawnDelay = 10500;
        }

        if (stage == 1) {
            planeDelay = 65000;
        }
        if (stage == 2) {
            planeDelay = 27000;

        }
        if (stage == 3) {
            planeDelay = 65000;
        }
        if (stage == 4) {
            planeDelay = 58000;
        }
        if (stage == 5) {
            planeDelay = 51000;
        }
        if (stage == 6) {
            planeDelay = 52000;
        }
        if (stage == 7) {
            planeDelay = 49500;
        }
        if (stage == 8) {
            planeDelay = 48000;
        }
        if (stage == 9) {
            planeDelay = 46500;
        }
        if (stage == 10) {
            planeDelay = 27200;
        }
        if (stage == 11) {
            planeDelay = 45000;
        }
        if (stage == 12) {
            planeDelay = 46000;
        }
        if (stage == 13) {
            planeDelay = 44000;
        }
        if (stage == 14) {
            planeDelay = 25500;
        }
        if (stage == 15) {
            planeDelay = 34000;
        }
        if (stage == 16) {
            planeDelay = 34000;
        }
        if (stage == 17) {
            planeDelay = 44000;
        }
        if (stage == 18) {
            planeDelay = 34000;
        }
        if (stage == 19) {
            planeDelay = 30000;
        }
        if (stage == 20) {
            planeDelay = 29000;
        }
    }
}
