/*
 * Starts its own game and sets level 2 and maxLevel 6. It then picks the main-menu entry reached
 * by three down presses, and checks that the game thread is gone and that store f1's first record
 * begins with those two ints.
 */
package com.norbetor.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.norbetor.dig.GameBase;
import com.norbetor.dig.Handset;

public class ExitTest {

  @Test
  public void exitSavesTheLevelsAndClosesTheGame() throws Exception {
    AtcGame game = (AtcGame) Handset.start();
    game.level = 2;
    game.maxLevel = 6;
    for (int i = 0; i < 3; i++) {
      Handset.press(GameBase.keyDown);
    }
    Handset.press(GameBase.keyOk);
    Thread.sleep(300);
    assertFalse(Handset.isRunning(game));
    RecordStore store = RecordStore.openRecordStore("f1", false);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(
        store.enumerateRecords(null, null, false).nextRecord()));
    assertEquals(2, saved.readInt());
    assertEquals(6, saved.readInt());
  }
}
