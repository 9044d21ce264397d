package com.norbetor.atc;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.norbetor.dig.GameBase;
import com.norbetor.dig.Handset;

// The handset closes the game itself, as when the phone is switched off.
public class DestroyTest {

  @Test
  public void theHandsetClosingTheGameStopsItsThread() throws Exception {
    GameBase game = Handset.start();
    Thread thread = Handset.gameThread(game);
    // destroyApp(true) is how the handset closes a MIDlet unconditionally. The game thread must
    // end within three seconds.
    MIDletBridge.getMIDletAccess(game).destroyApp(true);
    thread.join(3000);
    assertFalse(thread.isAlive());
  }
}
