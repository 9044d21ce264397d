/*
 * Starts the game headless, reads its private game thread by reflection, has the emulator destroy
 * the app unconditionally, and expects that thread to end within three seconds.
 */
package com.norbetor.atc;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.norbetor.dig.GameEngine;
import com.norbetor.dig.Handset;

// The handset closes the game itself, as when the phone is switched off.
public class DestroyTest {

    @Test
    public void theHandsetClosingTheGameStopsItsThread() throws Exception {
        GameEngine game = Handset.start();
        Field field = GameEngine.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        // The thread is read before destroying, so the check holds whatever the field later
        // becomes.
        Thread thread = (Thread) field.get(game);
        MIDletBridge.getMIDletAccess(game).destroyApp(true);
        thread.join(3000);
        assertFalse(thread.isAlive());
    }
}
