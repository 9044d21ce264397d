/*
 * Moves the game from screen 50 to screen 100 with the A key, sets its progress fields, then
 * presses B and expects the game closed and that progress in the first record of store f1.
 */
package com.norbetor.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.norbetor.dig.GameEngine;
import com.norbetor.dig.Handset;

public class ExitTest {

    @Test
    public void exitSoftKeySavesTheProgressAndClosesTheGame() throws Exception {
        AtcGame game = (AtcGame) Handset.start();
        Handset.press(GameEngine.KEY_GAME_A);
        assertEquals(100, Handset.screen(game));
        game.level = 2;
        game.maxLevel = 6;
        game.stage = 3;
        game.maxStage = 4;
        Handset.press(GameEngine.KEY_GAME_B);
        Thread.sleep(300);
        assertFalse(Handset.isRunning(game));
        // With false the store must already exist, so a missing save throws instead of creating an
        // empty store.
        RecordStore store = RecordStore.openRecordStore("f1", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(
                store.enumerateRecords(null, null, false).nextRecord()));
        // The record is read in order as level, maxLevel, an int expected to be 0, stage,
        // maxStage, then a flag expected true.
        assertEquals(2, saved.readInt());
        assertEquals(6, saved.readInt());
        assertEquals(0, saved.readInt());
        assertEquals(3, saved.readInt());
        assertEquals(4, saved.readInt());
        assertEquals(true, saved.readBoolean());
    }
}
