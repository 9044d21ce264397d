/*
 * Plays a single shared game on MicroEmulator's default device, launched once by startGame. Each
 * test first sets screen 100, then either presses keys through Handset or sets the game's fields
 * and AtcGame's static fields directly, and checks screen numbers and fields. Play-rule tests
 * empty the field with play() and put planes at pixel spots with place(). They then either step
 * the game with tick() under the game's lock, or wait for the game thread with within(). Level,
 * stage, sound and language values carry over between tests unless a test sets them.
 */
package com.norbetor.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import com.norbetor.dig.GameEngine;
import com.norbetor.dig.Handset;

// The Nokia build's jobs, played on MicroEmulator's default device.
public class AtcGameTest {

    static AtcGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = (AtcGame) Handset.start();
    }

    @Before
    public void backToMainMenu() throws Exception {
        // Only the screen is reset before each test; planes, levels, stages and sound stay as the
        // last test left them.
        Handset.setScreen(game, 100);
    }

    // plays classic level 1 with no plane on the field and none due
    private void play() throws Exception {
        game.level = 1;
        Handset.setScreen(game, 200);
        // Screen 200 is set and then 101, and soft key A starts play at 105. messageUntil is
        // zeroed so a message time left by an earlier test does not carry over.
        Handset.setScreen(game, 101);
        Handset.press(GameEngine.KEY_GAME_A);
        assertTrue(Handset.waitForScreen(game, 105));
        synchronized (game) {
            game.resetPlanes();
            game.spawnTime = Long.MAX_VALUE;
            game.planeTime = Long.MAX_VALUE;
            AtcGame.messageUntil = 0;
        }
    }

    // waits up to eight seconds, holding the game's lock while it looks, for the condition
    private static boolean within(BooleanSupplier condition) throws InterruptedException {
        // 160 polls, 50 ms apart, give the eight seconds. The lock is let go between polls so the
        // game thread can run.
        for (int i = 0; i < 160; i++) {
            synchronized (game) {
                if (condition.getAsBoolean()) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    private void tick() {
        // Steps the game once on the test thread through shouldContinue, with nextTick cleared
        // first; callers hold the game's lock around this call.
        game.nextTick = 0;
        game.shouldContinue();
    }

    private Plane place(int x, int y, int heading, int destination) {
        Plane plane = game.getPlane(game.findFreeSlot());
        // Pixel spots become fixed point with FIXED_ONE at 10000, so an x of 120 becomes 1200000.
        plane.setFixedX(MovingObject.toFixed(x));
        plane.setFixedY(MovingObject.toFixed(y));
        plane.setHeading(heading);
        plane.setDestination(destination);
        return plane;
    }

    private int whitePixelsBottomLeft() {
        // Reads the emulator's current display image, so it sees what the game last painted.
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory
                .getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
        int white = 0;
        // The strip checked is the leftmost 40 columns of the bottom 14 rows.
        for (int x = 0; x < 40; x++) {
            for (int y = screen.getHeight() - 14; y < screen.getHeight(); y++) {
                // A pixel counts when each of red, green and blue has its top two bits set,
                // meaning 192 or more. 0xFFFFFF and 0xC0C0C0 pass, while 0xBFFFFF fails on red.
                if ((screen.getRGB(x, y) & 0xC0C0C0) == 0xC0C0C0) {
                    white++;
                }
            }
        }
        return white;
    }

    @Test
    public void splashStartSoftKeyOpensTheMainMenu() throws Exception {
        Handset.setScreen(game, 50);
        // Waits up to 40 polls of 50 ms, two seconds, for the splash screen to paint the light
        // label.
        for (int i = 0; i < 40 && whitePixelsBottomLeft() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("the Start label is painted", whitePixelsBottomLeft() > 0);
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals(100, Handset.screen(game));
    }

    @Test
    public void playMenuOffersStagesClassicAndPractice() throws Exception {
        // Fire on 100 opens 200. There, entry i (i down presses, then fire) opens 201, 101 and 149
        // in turn, and soft key B returns to 100.
        Handset.press(GameEngine.KEY_FIRE);
        assertEquals(200, Handset.screen(game));
        int[] targets = {201, 101, 149};
        for (int i = 0; i < targets.length; i++) {
            Handset.setScreen(game, 200);
            for (int j = 0; j < i; j++) {
                Handset.press(GameEngine.KEY_DOWN);
            }
            Handset.press(GameEngine.KEY_FIRE);
            assertEquals(targets[i], Handset.screen(game));
        }
        Handset.setScreen(game, 200);
        Handset.press(GameEngine.KEY_GAME_B);
        assertEquals(100, Handset.screen(game));
    }

    @Test
    public void classicLevelChoiceStaysWithinTheLevelsReached() throws Exception {
        game.level = 1;
        game.maxLevel = 3;
        Handset.setScreen(game, 101);
        // KEY_RIGHT raises the level from 1 to 2 with a target count of 5. Three more presses stop
        // at maxLevel 3, and four KEY_LEFT presses stop at 1.
        Handset.press(GameEngine.KEY_RIGHT);
        assertEquals(2, game.level);
        assertEquals(5, game.targetCount);
        for (int i = 0; i < 3; i++) {
            Handset.press(GameEngine.KEY_RIGHT);
        }
        assertEquals(3, game.level);
        for (int i = 0; i < 4; i++) {
            Handset.press(GameEngine.KEY_LEFT);
        }
        assertEquals(1, game.level);
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals(105, Handset.screen(game));
        assertFalse(AtcGame.stageMode);
    }

    @Test
    public void stageChallengeStartsOnlyStagesReached() throws Exception {
        game.stage = 1;
        game.maxStage = 2;
        Handset.setScreen(game, 201);
        // The stage cannot go below 1. Unlike the level, it can move past maxStage: two presses
        // from 1 give 3 while maxStage is 2.
        Handset.press(GameEngine.KEY_LEFT);
        assertEquals(1, game.stage);
        Handset.press(GameEngine.KEY_RIGHT);
        Handset.press(GameEngine.KEY_RIGHT);
        assertEquals(3, game.stage);
        assertEquals("Info: Your first night shift", AtcGame.textMessage);
        // Stage 3 is past maxStage 2, so soft key A leaves the screen at 201.
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals("a locked stage does not start", 201, Handset.screen(game));
        for (int i = 0; i < 25; i++) {
            // 25 presses from 3 stop at stage 20.
            Handset.press(GameEngine.KEY_RIGHT);
        }
        assertEquals(20, game.stage);
        game.stage = 2;
        // With stage set back to 2, LEFT then RIGHT lands on 2, a reached stage, so soft key A
        // starts it with stageMode on and a target count of 15.
        Handset.press(GameEngine.KEY_LEFT);
        Handset.press(GameEngine.KEY_RIGHT);
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals(105, Handset.screen(game));
        assertTrue(AtcGame.stageMode);
        assertEquals(15, game.targetCount);
    }

    @Test
    public void stagesSetTheirOwnRules() {
        synchronized (game) {
            for (int stage = 1; stage <= 20; stage++) {
                game.startStage(stage);
                // Six stages are bonus stages. Stage 13 is both a bonus stage and one that forces
                // destination 19.
                boolean bonus = stage == 3 || stage == 6 || stage == 10 || stage == 13 || stage == 17 || stage == 19;
                assertEquals("bonus stage " + stage, bonus, game.bonusStage);
                // forcedKind stays -1 on every stage not listed below. Destination 20, the one the
                // landing tests give runway planes, is forced on stages 4, 14 and 18.
                int forced = -1;
                if (stage == 4 || stage == 14 || stage == 18) {
                    forced = 20;
                } else if (stage == 7) {
                    forced = 16;
                } else if (stage == 13) {
                    forced = 19;
                } else if (stage == 16) {
                    forced = 17;
                }
                assertEquals("destination on stage " + stage, forced, game.forcedKind);
            }
        }
    }

    @Test
    public void stageEightClosesTheRunwayAndStageFourSendsAllToIt() throws Exception {
        game.stage = 8;
        game.maxStage = 8;
        Handset.setScreen(game, 201);
        Handset.press(GameEngine.KEY_GAME_A);
        synchronized (game) {
            // None of 200 spawns on stage 8 gets destination 20. After startStage(4), each of 50
            // spawns does.
            for (int i = 0; i < 200; i++) {
                game.resetPlanes();
                game.spawnEdgePlane();
                assertNotEquals(20, game.getPlane(0).getDestination());
            }
            game.stage = 4;
            game.startStage(4);
            for (int i = 0; i < 50; i++) {
                game.resetPlanes();
                game.spawnEdgePlane();
                assertEquals(20, game.getPlane(0).getDestination());
            }
        }
    }

    @Test
    public void practiceSetsTheTrafficAndOnlyRemovesALostPlane() throws Exception {
        game.planeCount = 10;
        Handset.setScreen(game, 149);
        // RIGHT raises planeCount by 2, from 10 to 12. Each LEFT lowers it by 2, so two presses
        // give 8.
        Handset.press(GameEngine.KEY_RIGHT);
        assertEquals(12, game.planeCount);
        Handset.press(GameEngine.KEY_LEFT);
        Handset.press(GameEngine.KEY_LEFT);
        assertEquals(8, game.planeCount);
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals(105, Handset.screen(game));
        assertTrue(game.freePlay);
        final Plane lost;
        synchronized (game) {
            game.resetPlanes();
            game.spawnTime = Long.MAX_VALUE;
            game.planeTime = Long.MAX_VALUE;
            lost = place(50, 50, 90, 17);
            // In practice a lost plane is only switched off: the screen stays 105, where classic
            // play goes on to 111.
            game.losePlane(lost);
        }
        assertTrue(within(() -> !lost.isActive()));
        assertEquals(105, Handset.screen(game));
    }

    @Test
    public void playSpawnsAPlaneThatTheKeysSelectAndTurn() throws Exception {
        play();
        synchronized (game) {
            game.spawnTime = 0;
        }
        // A zero spawn time makes a plane due; the loop waits up to five seconds for an active
        // slot.
        for (int i = 0; i < 50 && game.lastActiveIndex() == -1; i++) {
            Thread.sleep(100);
        }
        Plane plane = game.getPlane(game.lastActiveIndex());
        assertNotNull(plane);
        int heading = plane.getHeading();
        Handset.press(GameEngine.KEY_DOWN);
        assertEquals(plane, game.getSelectedPlane());
        Handset.press(GameEngine.KEY_RIGHT);
        // RIGHT turns the selected plane 45 degrees clockwise and each LEFT turns it 45 back, so
        // two LEFT presses bring heading+45 to heading+315, which is heading-45 modulo 360.
        assertEquals((heading + 45) % 360, plane.getHeading());
        Handset.press(GameEngine.KEY_LEFT);
        Handset.press(GameEngine.KEY_LEFT);
        assertEquals((heading + 315) % 360, plane.getHeading());
    }

    @Test
    public void aPlanePastTheEdgeShowsTheLostMessageThenTheLostScreen() throws Exception {
        play();
        synchronized (game) {
            // The plane starts three pixels past the left edge, heading left.
            place(-3, 60, 270, 17);
        }
        // The loss first sets a type 30 message while play stays at 105, and only later moves to
        // 111. Soft key A there starts play again at 105.
        assertTrue(within(() -> AtcGame.messageUntil != 0));
        assertEquals(105, Handset.screen(game));
        assertEquals(30, AtcGame.messageType);
        assertTrue(Handset.waitForScreen(game, 111));
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals("Continue plays the level again", 105, Handset.screen(game));
    }

    @Test
    public void meetingPlanesShowTheCrashScreenAfterTheMessage() throws Exception {
        play();
        synchronized (game) {
            // a and b are six pixels apart on one row, flying toward each other; far is well away
            // from both.
            Plane a = place(60, 100, 90, 17);
            Plane b = place(66, 100, 270, 19);
            Plane far = place(120, 150, 90, 17);
            tick();
            assertTrue(a.isWarning() && b.isWarning());
            assertFalse(far.isWarning());
            // Only x is copied because y is already the same, so the next step is a meeting.
            b.setFixedX(a.getFixedX());
            tick();
            assertTrue(AtcGame.messageUntil != 0);
            assertEquals(31, AtcGame.messageType);
        }
        // Two seconds later the screen is still 105 with the type 31 message. Screen 122 follows,
        // waited for up to five seconds.
        Thread.sleep(2000);
        assertEquals(105, Handset.screen(game));
        assertTrue(Handset.waitForScreen(game, 122));
    }

    @Test
    public void planesAtDifferentAltitudesPassEachOther() throws Exception {
        play();
        synchronized (game) {
            Plane a = place(60, 100, 90, 17);
            Plane b = place(60, 100, 270, 19);
            // prepareTakeoff puts b at another altitude, so sharing a's spot sets no warning and
            // no message.
            b.prepareTakeoff();
            tick();
            assertFalse(a.isWarning());
            assertEquals(0, AtcGame.messageUntil);
        }
    }

    @Test
    public void onlyARunwayPlaneHeadingLeftInsideTheLandingBoxLands() throws Exception {
        play();
        synchronized (game) {
            // landing heads left toward 20 inside the box. wrongHeading heads down, and pastBox
            // sits 20 pixels further right.
            Plane landing = place(120, 45, 270, 20);
            Plane wrongHeading = place(120, 60, 180, 20);
            Plane pastBox = place(140, 45, 270, 20);
            game.selectNext();
            tick();
            assertEquals(Plane.STATE_DESCENT_HIGH, landing.getState());
            // After one step the landing plane starts its descent, and getSelected reports -1.
            assertEquals(-1, game.getSelected());
            assertEquals(Plane.STATE_FLYING, wrongHeading.getState());
            assertEquals(Plane.STATE_FLYING, pastBox.getState());
        }
    }

    @Test
    public void aPlaneInItsExitLeavesAndFinishingTheLevelRaisesTheHighest() throws Exception {
        game.maxLevel = 1;
        play();
        final Plane leaving;
        synchronized (game) {
            game.clearedCount = game.targetCount - 1;
            // leaving heads up toward exit 16 and enters the exit state after one step. otherExit,
            // heading right toward 17, keeps flying.
            leaving = place(85, 8, 0, 16);
            Plane otherExit = place(93, 1, 90, 17);
            tick();
            assertEquals(Plane.STATE_EXIT, leaving.getState());
            assertEquals(Plane.STATE_FLYING, otherExit.getState());
        }
        // Completion brings screen 133 and raises maxLevel from 1 to 2; fire there then plays
        // level 2.
        assertTrue(within(() -> Handset.screen(game) == 133));
        assertFalse(leaving.isActive());
        assertEquals(2, game.maxLevel);
        Handset.press(GameEngine.KEY_FIRE);
        assertEquals("Continue plays the next level", 105, Handset.screen(game));
        assertEquals(2, game.level);
    }

    @Test
    public void finishingStageTwentyAwardsTheTrophy() throws Exception {
        game.stage = 19;
        game.maxStage = 19;
        Handset.setScreen(game, 201);
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals(105, Handset.screen(game));
        synchronized (game) {
            // Completing stage 19 raises maxStage to 20 and shows 133, and soft key A plays stage
            // 20. Completing stage 20 shows 300 instead, and soft key A there returns to 100.
            game.completeLevel();
        }
        assertEquals("stage 20 is still to play", 133, Handset.screen(game));
        assertEquals(20, game.maxStage);
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals(105, Handset.screen(game));
        assertEquals(20, game.stage);
        synchronized (game) {
            game.completeLevel();
        }
        assertEquals(300, Handset.screen(game));
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals(100, Handset.screen(game));
    }

    @Test
    public void backPausesPlayAndThePauseMenuContinuesOrLeaves() throws Exception {
        play();
        // Soft key A does nothing in play. Soft key B opens 151, where fire resumes play and down
        // then fire leaves for 100.
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals("soft key 1 is not shown in play", 105, Handset.screen(game));
        Handset.press(GameEngine.KEY_GAME_B);
        assertEquals(151, Handset.screen(game));
        Handset.press(GameEngine.KEY_FIRE);
        assertEquals(105, Handset.screen(game));
        Handset.press(GameEngine.KEY_GAME_B);
        Handset.press(GameEngine.KEY_DOWN);
        Handset.press(GameEngine.KEY_FIRE);
        assertEquals(100, Handset.screen(game));
    }

    @Test
    public void hidingTheGamePausesPlay() throws Exception {
        play();
        Displayable canvas = Handset.hide(game);
        // Hiding pauses at 151, and showing the canvas again keeps play paused.
        assertTrue(Handset.waitForScreen(game, 151));
        Handset.show(game, canvas);
        assertEquals(151, Handset.screen(game));
    }

    @Test
    public void helpPlaysTheTutorialAndNextSkipsAStep() throws Exception {
        // Down and fire on the main menu open help at 148, which runs the tutorial by itself; at
        // step 1 the highest active slot is 1.
        Handset.press(GameEngine.KEY_DOWN);
        Handset.press(GameEngine.KEY_FIRE);
        assertEquals(148, Handset.screen(game));
        for (int i = 0; i < 50 && game.tutorialStep < 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, game.tutorialStep);
        assertEquals(2, game.lastActiveIndex() + 1);
        // Soft key A moves the tutorial to step 2, and soft key B leaves help for 100.
        Handset.press(GameEngine.KEY_GAME_A);
        for (int i = 0; i < 50 && game.tutorialStep < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, game.tutorialStep);
        Handset.press(GameEngine.KEY_GAME_B);
        assertEquals(100, Handset.screen(game));
    }

    @Test
    public void optionsSwitchTheSound() throws Exception {
        game.soundOn = true;
        // The third main-menu entry opens options at 102. Fire there turns the sound off and stays
        // on 102.
        Handset.press(GameEngine.KEY_DOWN);
        Handset.press(GameEngine.KEY_DOWN);
        Handset.press(GameEngine.KEY_FIRE);
        assertEquals(102, Handset.screen(game));
        Handset.press(GameEngine.KEY_FIRE);
        assertFalse(game.soundOn);
        assertEquals(102, Handset.screen(game));
        Handset.press(GameEngine.KEY_GAME_B);
        assertEquals(100, Handset.screen(game));
        // KEY_11 on the main menu turns the sound back on.
        Handset.press(GameEngine.KEY_11);
        assertTrue(game.soundOn);
    }

    @Test
    public void anUnsetLanguageOpensTheLanguageMenu() throws Exception {
        synchronized (game) {
            AtcGame.language = -1;
            // The unset language -1 is written to record 1 before initGame runs. Screen 51
            // follows, and fire there sets language 0 and moves to 50.
            game.saveRecord(1);
            game.initGame();
        }
        assertEquals(51, Handset.screen(game));
        Handset.press(GameEngine.KEY_FIRE);
        assertEquals(50, Handset.screen(game));
        assertEquals(0, AtcGame.language);
    }

    @Test
    public void progressIsSavedOnHideAndReadBack() throws Exception {
        game.level = 4;
        game.maxLevel = 5;
        game.stage = 3;
        game.maxStage = 6;
        game.soundOn = false;
        // Hiding and then showing writes the save. The fields are overwritten afterwards, so
        // loadRecord(1) must bring back 4, 5, 3, 6 and sound off.
        Displayable canvas = Handset.hide(game);
        Handset.show(game, canvas);
        game.level = 1;
        game.maxLevel = 1;
        game.stage = 1;
        game.maxStage = 1;
        game.soundOn = true;
        game.loadRecord(1);
        assertEquals(4, game.level);
        assertEquals(5, game.maxLevel);
        assertEquals(3, game.stage);
        assertEquals(6, game.maxStage);
        assertFalse(game.soundOn);
        assertEquals(0, AtcGame.language);
        RecordStore.deleteRecordStore("f1");
        RecordStore store = RecordStore.openRecordStore("f1", true);
        // A four-byte record holds a single int, which is less than a full save, so loadRecord
        // must throw EOFException.
        store.addRecord(new byte[] { 0, 0, 0, 5 }, 0, 4);
        store.closeRecordStore();
        try {
            game.loadRecord(1);
            fail("a cut-off record is taken for a save");
        } catch (EOFException e) {
        }
    }
}
