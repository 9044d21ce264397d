package com.norbetor.dig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the Siemens build in MicroEmulator's headless mode on the Siemens handset,
// presses its keys and reads the game's state as GameBase keeps it.
public class Handset {

  private static DisplayAccess keys;

  public static GameBase start() throws InterruptedException {
    // The test casts the MIDlet to its own GameBase and AtcGame classes. That holds only when both
    // are loaded by the same class loader.
    Headless.main(new String[] { "--usesystemclassloader", "--device",
        "siemens/device.xml", "com.norbetor.atc.AtcGame" });
    // Waits up to ten seconds for the emulator to start the MIDlet.
    for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof GameBase); i++) {
      Thread.sleep(50);
    }
    GameBase game = (GameBase) MIDletBridge.getCurrentMIDlet();
    // The result is ignored; start returns the game even if the menu is not reached.
    waitForState(game, 100);
    // Static, so press always goes to the display of the most recently started game.
    keys = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    return game;
  }

  // presses and releases the key, and waits until the emulator has handed both on
  public static void press(int key) throws InterruptedException {
    keys.keyPressed(key);
    keys.keyReleased(key);
    final CountDownLatch handled = new CountDownLatch(1);
    // callSerially runs after the key events already queued, so the latch falls once both have
    // been handled.
    keys.getDisplay().callSerially(new Runnable() {
      public void run() {
        handled.countDown();
      }
    });
    // After two seconds it returns anyway without reporting it.
    handled.await(2, TimeUnit.SECONDS);
  }

  public static Thread gameThread(GameBase game) {
    return GameBase.getGameThread(game);
  }

  public static int state(GameBase game) {
    return game.getState();
  }

  public static boolean isRunning(GameBase game) {
    return GameBase.getGameThread(game) != null;
  }

  public static void setState(GameBase game, int state) {
    // Taken under the game's lock, so the state does not change in the middle of a game thread
    // frame.
    synchronized (game) {
      game.setState(state);
    }
  }

  // waits up to five seconds for the state
  public static boolean waitForState(GameBase game, int state) throws InterruptedException {
    // 100 checks 50 ms apart give five seconds.
    for (int i = 0; i < 100 && game.getState() != state; i++) {
      Thread.sleep(50);
    }
    return game.getState() == state;
  }

  // hides the game's canvas behind another screen, as an incoming call does
  public static Displayable hide(GameBase game) throws InterruptedException {
    Display display = Display.getDisplay(game);
    Displayable canvas = display.getCurrent();
    display.setCurrent(new Form("call"));
    // the game thread stops at its next frame and waits to be shown again
    Thread thread = GameBase.getGameThread(game);
    // Returns after five seconds even if the thread never waits.
    for (int i = 0; i < 100 && thread.getState() != Thread.State.WAITING; i++) {
      Thread.sleep(50);
    }
    return canvas;
  }

  public static void show(GameBase game, Displayable canvas) throws InterruptedException {
    Display.getDisplay(game).setCurrent(canvas);
    // Gives the game thread time to resume; nothing is checked.
    Thread.sleep(300);
  }
}
