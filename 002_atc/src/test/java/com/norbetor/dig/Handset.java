package com.norbetor.dig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the Nokia build in MicroEmulator's headless mode on its default device,
// presses its keys and reads the screen as GameEngine keeps it.
public class Handset {

	private static DisplayAccess keys;

	public static GameEngine start() throws InterruptedException {
		// --usesystemclassloader loads the MIDlet with the test's class loader, so the cast to
		// GameEngine holds and the stubs reach the device display.
		Headless.main(new String[] { "--usesystemclassloader",
				"com.norbetor.atc.AtcGame" });
		// Headless.main returns before the MIDlet is current, so this polls up to 200 × 50 ms, ten
		// seconds.
		for (int i = 0; i < 200
				&& !(MIDletBridge.getCurrentMIDlet() instanceof GameEngine); i++) {
			Thread.sleep(50);
		}
		GameEngine game = (GameEngine) MIDletBridge.getCurrentMIDlet();
		// The result is not checked, so start returns even if screen 50 never appears.
		waitForScreen(game, 50);
		keys = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
		return game;
	}

	// presses and releases the key, and waits until the emulator has handed both on
	public static void press(int key) throws InterruptedException {
		keys.keyPressed(key);
		keys.keyReleased(key);
		final CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after the events queued before it, so the countdown means both key
		// events were handled.
		keys.getDisplay().callSerially(
				new Runnable() {
					public void run() {
						handled.countDown();
					}
				});
		// Returns after two seconds even if the countdown never came.
		handled.await(2, TimeUnit.SECONDS);
	}

	public static int screen(GameEngine game) {
		return game.getScreen();
	}

	public static void setScreen(GameEngine game, int screen) {
		synchronized (game) {
			game.setScreen(screen);
		}
	}

	public static boolean isRunning(GameEngine game) {
		// The game counts as running only while it is the emulator's current MIDlet.
		return MIDletBridge.getCurrentMIDlet() == game;
	}

	// waits up to five seconds for the screen
	public static boolean waitForScreen(GameEngine game, int screen)
			throws InterruptedException {
		// Up to 100 × 50 ms.
		for (int i = 0; i < 100 && game.getScreen() != screen; i++) {
			Thread.sleep(50);
		}
		return game.getScreen() == screen;
	}

	// hides the game's canvas behind another screen, as an incoming call does
	public static Displayable hide(GameEngine game) throws InterruptedException {
		Display display = Display.getDisplay(game);
		// The canvas is returned so show can put it back.
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("call"));
		// Gives the display time to switch before the test goes on.
		Thread.sleep(300);
		return canvas;
	}

	public static void show(GameEngine game, Displayable canvas)
			throws InterruptedException {
		Display.getDisplay(game).setCurrent(canvas);
		Thread.sleep(300);
	}
}
