/*
 * Drives one running game through MicroEmulator, started once for the whole class. Each test first
 * sets state 100, then either presses keys through Handset or sets the game's fields directly, and
 * checks the resulting state number and fields. Tests of play rules empty the field with play(),
 * put planes at pixel spots with place(), and then either step the game once with tick() under the
 * game's lock or wait for the game thread with within(). The game's fields and record store carry
 * over between tests, so any test that depends on level, maxLevel or soundOn sets them first.
 */
package com.norbetor.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norbetor.dig.GameBase;
import com.norbetor.dig.Handset;

// The Siemens build's jobs, played on the Siemens handset in MicroEmulator.
public class AtcGameTest {

  static AtcGame game;

  @BeforeClass
  public static void startGame() throws Exception {
    game = (AtcGame) Handset.start();
  }

  @Before
  public void backToMainMenu() throws Exception {
    // Only the state is reset here; planes, levels and the sound setting stay as the last test
    // left them.
    Handset.setState(game, 100);
  }

  // enters play with the sprites loaded, no plane on the field and none due
  private void play() throws Exception {
    Handset.setState(game, 101);
    // Polls at most 100 times at 50 ms, about five seconds. If started never turns true, the loop
    // just ends and the press below still runs.
    for (int i = 0; i < 100 && !game.started; i++) {
      Thread.sleep(50);
    }
    Handset.press(GameBase.keyOk);
    assertTrue(Handset.waitForState(game, 105));
    // All three changes are made in one block under the game's lock, the same lock that
    // Handset.setState and within take.
    synchronized (game) {
      game.resetPlanes();
      game.nextSpawnTime = Long.MAX_VALUE;
      game.nextBonusTime = Long.MAX_VALUE;
    }
  }

  // waits up to eight seconds, holding the game's lock while it looks, for the condition
  private static boolean within(BooleanSupplier condition) throws InterruptedException {
    // 160 polls, 50 ms apart, make the eight seconds. The lock is let go between polls so the game
    // thread can run.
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
    // Runs one step on the test's own thread, with nextTickTime cleared first; callers hold the
    // game's lock around this call.
    game.nextTickTime = 0;
    game.tick();
  }

  private AircraftPhase place(int screenX, int screenY, int heading, int exit) {
    AircraftPhase ac = game.getPlane(game.findFreeSlot());
    // Pixels become fixed point with FIXED_ONE at 10000, so a screenX of 34 becomes 340000.
    ac.setX(MovingObject.toFixed(screenX));
    ac.setY(MovingObject.toFixed(screenY));
    ac.setHeading(heading);
    ac.setDestination(exit);
    return ac;
  }

  @Test
  public void startShowsTheMainMenu() {
    assertEquals(100, Handset.state(game));
    assertFalse(game.isLoading());
  }

  @Test
  public void mainMenuReachesLevelChoiceQuickPlayAndHelp() throws Exception {
    // Entry i is reached by i down presses and then OK: 101 with no press, 149 with one, 148 with
    // two.
    int[] targets = {101, 149, 148};
    for (int i = 0; i < targets.length; i++) {
      Handset.setState(game, 100);
      for (int j = 0; j < i; j++) {
        Handset.press(GameBase.keyDown);
      }
      Handset.press(GameBase.keyOk);
      assertTrue(Handset.waitForState(game, targets[i]));
    }
  }

  @Test
  public void levelChoiceStaysWithinTheLevelsReached() throws Exception {
    game.level = 1;
    game.maxLevel = 3;
    Handset.setState(game, 101);
    // keyClear steps the level from 1 to 2, and the target count becomes 5.
    Handset.press(GameBase.keyClear);
    assertEquals(2, game.level);
    assertEquals(5, game.targetCount);
    Handset.press(GameBase.keyClear);
    // A third step would give 4, past maxLevel 3, so the level stays at 3. After that, four
    // keyMenu presses stop at 1.
    Handset.press(GameBase.keyClear);
    assertEquals(3, game.level);
    for (int i = 0; i < 4; i++) {
      Handset.press(GameBase.keyMenu);
    }
    assertEquals(1, game.level);
    assertEquals(3, game.targetCount);
    Handset.press(GameBase.keyDown);
    Handset.press(GameBase.keyOk);
    assertTrue(Handset.waitForState(game, 100));
  }

  @Test
  public void playSpawnsAPlaneThatTheKeysSelectAndTurn() throws Exception {
    play();
    synchronized (game) {
      game.nextSpawnTime = 0;
    }
    for (int i = 0; i < 50 && game.lastActiveIndex() == -1; i++) {
      Thread.sleep(100);
    }
    AircraftPhase ac = game.getPlane(game.lastActiveIndex());
    assertNotNull(ac);
    int heading = ac.getHeading();
    Handset.press(GameBase.keyDown);
    assertEquals(ac, game.getSelectedPlane());
    Handset.press(GameBase.keyClear);
    // keyClear turns the selected plane 45 degrees clockwise on MovingObject's heading scale.
    assertEquals((heading + 45) % 360, ac.getHeading());
    Handset.press(GameBase.key4);
    Handset.press(GameBase.key1);
    // Together, key4 and key1 take 90 degrees off: heading+45 becomes heading+315, which is
    // heading-45 modulo 360.
    assertEquals((heading + 315) % 360, ac.getHeading());
  }

  @Test
  public void backPausesPlayAndThePauseMenuContinuesOrLeaves() throws Exception {
    play();
    Handset.press(GameBase.keyBack);
    assertTrue(Handset.waitForState(game, 151));
    Handset.press(GameBase.keyOk);
    assertTrue(Handset.waitForState(game, 105));
    Handset.press(GameBase.keyBack);
    Handset.press(GameBase.keyDown);
    Handset.press(GameBase.keyOk);
    assertTrue(Handset.waitForState(game, 100));
  }

  @Test
  public void hidingTheGamePausesPlay() throws Exception {
    play();
    Displayable canvas = Handset.hide(game);
    assertTrue(Handset.waitForState(game, 151));
    Handset.show(game, canvas);
    assertEquals(151, Handset.state(game));
  }

  @Test
  public void quickPlaySetsTheSpeedAndSurvivesALostPlane() throws Exception {
    game.speedLevel = 10;
    Handset.setState(game, 149);
    // keyClear raises speedLevel by 2, from 10 to 12. Each keyMenu lowers it by 2, so two presses
    // give 8.
    Handset.press(GameBase.keyClear);
    assertEquals(12, game.speedLevel);
    Handset.press(GameBase.keyMenu);
    Handset.press(GameBase.keyMenu);
    assertEquals(8, game.speedLevel);
    Handset.press(GameBase.keyOk);
    assertTrue(Handset.waitForState(game, 105));
    assertTrue(game.quickMode);
    final AircraftPhase ac;
    synchronized (game) {
      game.resetPlanes();
      game.nextSpawnTime = Long.MAX_VALUE;
      game.nextBonusTime = Long.MAX_VALUE;
      // The plane starts five pixels left of the screen with heading 270 (left). In quick play it
      // is switched off while the state stays 105.
      ac = place(-5, 40, 270, 17);
    }
    assertTrue(within(() -> !ac.isEnabled()));
    assertEquals(105, Handset.state(game));
  }

  @Test
  public void helpTurnsSevenPagesThenReturns() throws Exception {
    Handset.setState(game, 148);
    for (int i = 0; i < 6; i++) {
      // Six presses alternate keyFire and key6 and stay on 148; the seventh, a keyFire, returns to
      // 100.
      Handset.press(i % 2 == 0 ? GameBase.keyFire : GameBase.key6);
    }
    assertEquals(148, Handset.state(game));
    Handset.press(GameBase.keyFire);
    assertEquals(100, Handset.state(game));
    Handset.setState(game, 148);
    Handset.press(GameBase.keyBack);
    assertEquals(100, Handset.state(game));
  }

  @Test
  public void starKeySwitchesTheSoundOffAndOn() throws Exception {
    game.soundOn = true;
    Handset.press(GameBase.keyStar);
    assertFalse(game.soundOn);
    Handset.press(GameBase.keyStar);
    assertTrue(game.soundOn);
  }

  @Test
  public void levelsAreSavedOnHideAndReadBack() throws Exception {
    game.level = 3;
    game.maxLevel = 4;
    // Hiding and then showing the game writes the save. The fields are overwritten afterwards, so
    // loadRecord(1) must bring back 3 and 4 from the record.
    Displayable canvas = Handset.hide(game);
    Handset.show(game, canvas);
    game.level = 1;
    game.maxLevel = 1;
    game.loadRecord(1);
    assertEquals(3, game.level);
    assertEquals(4, game.maxLevel);
    RecordStore.deleteRecordStore("f1");
    RecordStore store = RecordStore.openRecordStore("f1", true);
    // A four-byte record holds a single int, which is less than a full save, so loadRecord must
    // throw EOFException.
    store.addRecord(new byte[] { 0, 0, 0, 5 }, 0, 4);
    store.closeRecordStore();
    try {
      game.loadRecord(1);
      fail("a cut-off record is taken for a save");
    } catch (EOFException e) {
    }
  }

  // the rules that play rests on

  @Test
  public void onlyARunwayPlaneHeadingUpInsideTheApproachBoxLands() throws Exception {
    play();
    synchronized (game) {
      // All four planes share one spot. Each of the other three differs from landing in one thing:
      // heading 90, y of 60, or destination 17.
      AircraftPhase landing = place(34, 50, 0, 20);
      AircraftPhase wrongHeading = place(34, 50, 90, 20);
      AircraftPhase belowBox = place(34, 60, 0, 20);
      AircraftPhase exitBound = place(34, 50, 0, 17);
      game.selectNext();
      tick();
      // After one step, only the landing plane starts its descent, and the selection is cleared.
      assertEquals(AircraftPhase.PHASE_DESCENT_HIGH, landing.getPhase());
      assertNull("a landing plane is no longer selectable", game.getSelectedPlane());
      assertEquals(AircraftPhase.PHASE_FLYING, wrongHeading.getPhase());
      assertEquals(AircraftPhase.PHASE_FLYING, belowBox.getPhase());
      assertEquals(AircraftPhase.PHASE_FLYING, exitBound.getPhase());
    }
  }

  @Test
  public void aPlaneInItsExitBoxLeavesAndCounts() throws Exception {
    play();
    final AircraftPhase leaving;
    AircraftPhase otherExit;
    synchronized (game) {
      // leaving sits at the top edge heading up toward 16. otherExit, nearby, heads 180 toward 18
      // and stays in flight.
      leaving = place(46, 1, 0, 16);
      otherExit = place(54, 8, 180, 18);
      tick();
      assertEquals(AircraftPhase.PHASE_EXIT, leaving.getPhase());
      assertEquals(AircraftPhase.PHASE_FLYING, otherExit.getPhase());
    }
    // The exiting plane keeps moving under the game thread until it switches off, and clearedCount
    // then counts it.
    assertTrue(within(() -> !leaving.isEnabled()));
    assertEquals(1, game.clearedCount);
  }

  @Test
  public void closePlanesAreMarkedAndMeetingPlanesCrash() throws Exception {
    play();
    synchronized (game) {
      // a and b are five pixels apart on one row, flying toward each other; far is well away from
      // both.
      AircraftPhase a = place(30, 40, 90, 17);
      AircraftPhase b = place(35, 40, 270, 19);
      AircraftPhase far = place(70, 20, 90, 17);
      tick();
      assertTrue(a.isWarning() && b.isWarning());
      assertFalse(far.isWarning());
      assertEquals(105, Handset.state(game));
      // Moving b onto a's spot and stepping once ends play with state 122.
      b.setX(a.getX());
      b.setY(a.getY());
      tick();
    }
    assertEquals(122, Handset.state(game));
  }

  @Test
  public void planesAtDifferentAltitudesDoNotCrash() throws Exception {
    play();
    synchronized (game) {
      AircraftPhase a = place(30, 40, 90, 17);
      AircraftPhase b = place(30, 40, 270, 19);
      // prepareTakeoff puts b at another altitude, so sharing a's spot raises no warning.
      b.prepareTakeoff();
      tick();
      assertFalse(a.isWarning());
    }
    assertEquals(105, Handset.state(game));
  }

  @Test
  public void aPlaneAtTheEdgeIsMarkedAndOnePastItIsLost() throws Exception {
    play();
    final AircraftPhase edge;
    synchronized (game) {
      edge = place(0, 40, 270, 17);
    }
    // A plane at x 0 heading left is marked within eight seconds, while play goes on at 105.
    assertTrue(within(() -> edge.isWarning()));
    synchronized (game) {
      assertEquals(105, Handset.state(game));
      // Three pixels past the edge, one step ends play at 111 and switches the plane off.
      edge.setX(MovingObject.toFixed(-3));
      tick();
    }
    assertEquals(111, Handset.state(game));
    assertFalse(edge.isEnabled());
  }

  @Test
  public void reachingTheTargetRaisesTheHighestLevel() throws Exception {
    game.level = 1;
    game.maxLevel = 1;
    play();
    AircraftPhase leaving;
    synchronized (game) {
      // With one cleared plane short of the target, this exit completes the level: state 133
      // follows, and level and maxLevel both become 2.
      game.clearedCount = game.targetCount - 1;
      leaving = place(50, 8, 0, 16);
    }
    assertTrue(within(() -> Handset.state(game) == 133));
    assertEquals(2, game.level);
    assertEquals(2, game.maxLevel);
  }

  @Test
  public void levelTargetsGrowWithTheLevel() {
    // Each pair is a level and the target count startLevel must set for it. For example, 10 keeps
    // 20, 11 gives 25, and 100 gives 100.
    int[][] targets = {{1, 3}, {2, 5}, {3, 10}, {4, 20}, {10, 20}, {11, 25}, {21, 30}, {31, 40}, {100, 100}};
    synchronized (game) {
      for (int i = 0; i < targets.length; i++) {
        game.startLevel(targets[i][0]);
        assertEquals(targets[i][1], game.targetCount);
      }
    }
  }
}
