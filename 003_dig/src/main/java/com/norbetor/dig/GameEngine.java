/*
 * An abstract full-screen MIDlet game base. Its game thread shows a loading image, calls initGame,
 * and then loops: it calls shouldContinue, toggles a blink flag and waits until paint has run
 * render under the engine's monitor. Subclasses draw only through the wrapper methods, which use a
 * Graphics that is set just for the length of a paint call. Beside the loop, the class keeps a
 * five-row scrolling menu with soft-key labels, sprite (type 0) and tile (type 1) image slots,
 * save slots in record stores named "f" plus an index, and tone sounds. pauseApp and hideNotify
 * raise a paused flag, and the game thread then sleeps on pauseLock until startApp or showNotify
 * wakes it.
 */
package com.norbetor.dig;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Subclasses supply shouldContinue, render and initGame and override whichever hooks they need;
 * render and the synchronized methods share the engine's monitor.
 */
public abstract class GameEngine extends MIDlet implements Runnable {
	/**
	 * Set only while paint runs and null otherwise, so any drawing wrapper called outside render
	 * throws NullPointerException.
	 */
	private static Graphics graphics;
	/**
	 * Created by the GameCanvas constructor; the game thread waits on it and paint notifies it
	 * after each frame.
	 */
	private static Object paintLock;
	private GameCanvas canvas;
	private Thread gameThread;
	/**
	 * Screen id opened by fire on each menu row, -1 for none; capacity is 50 rows.
	 */
	private int itemIds[] = new int[50];
	private static Object pauseLock = new Object();
	private static boolean paused;
	/**
	 * Per-row value passed to onPaintItem as its id argument.
	 */
	private int itemParams[] = new int[50];
	private int cursor;
	/**
	 * Row that the window keeps as its last visible row; firstVisibleIndex is derived from it.
	 */
	private int scrollIndex;
	private int itemCount;
	private int listY;
	/**
	 * True once createMenu has run for the current screen; it gates menu key handling and row
	 * painting.
	 */
	private boolean dirty;
	private int itemGap;
	private int itemWidth;
	private int itemHeight;
	private static Image sprites[];
	private static Image tiles[];
	private static int spriteCount;
	private static int tileCount;
	private static Random random;
	private static boolean blinkOn;
	private static long blinkTime;
	private static int blinkPeriod = 500;
	/**
	 * Stays true until initGame returns, after the first loop pass.
	 */
	private static boolean loading = true;
	private static Image loadingImage;
	/**
	 * Screen that KEY_GAME_B opens on a menu, or -1 when there is none.
	 */
	private int backState;
	private int stateId;
	/**
	 * The digit codes equal the characters '0' to '9'; the negative codes are the arrow, fire and
	 * soft keys as this engine reads them, and KEY_11 sends COMMAND_SOUND.
	 */
	public static int KEY_NUM0 = 48;
	public static int KEY_NUM1 = 49;
	public static int KEY_NUM2 = 50;
	public static int KEY_NUM3 = 51;
	public static int KEY_NUM4 = 52;
	public static int KEY_NUM5 = 53;
	public static int KEY_NUM6 = 54;
	public static int KEY_NUM7 = 55;
	public static int KEY_NUM8 = 56;
	public static int KEY_NUM9 = 57;
	public static int KEY_ENTER = 10;
	public static int KEY_DOWN = -2;
	public static int KEY_LEFT = -3;
	public static int KEY_11 = 11;
	public static int EVENT_PRESS = 0;
	public static int EVENT_RELEASE = 1;
	public static int KEY_RIGHT = -4;
	public static int KEY_FIRE = -5;
	public static int KEY_GAME_A = -6;
	public static int KEY_GAME_B = -7;
	public static int KEY_UP = -1;
	/**
	 * When onKey gets EVENT_COMMAND, its key argument is one of the COMMAND_ values below.
	 */
	public static int EVENT_COMMAND = 2;
	public static int COMMAND_SELECT = 0;
	public static int COMMAND_BACK = 1;
	public static int COMMAND_FIRE = 2;
	public static int COMMAND_SOUND = 3;
	public static int COMMAND_RESTART = 4;
	// the soft keys shown on the current screen: 1 left, 2 right
	private boolean softKeys[] = new boolean[3];

	/**
	 * Sized by initSounds; a slot stays null until loadSound fills it.
	 */
	private static Sound[] sounds;
	private LoadTask loadTask;
	private Thread loadThread;

	/**
	 * Loads images on a low-priority thread after one more frame, so the loading screen appears
	 * first, and then reports the finish through onAction(type, 0).
	 */
	private final class LoadTask implements Runnable {

		String name;
		int count;
		int startIndex;
		int type;

		public void run() {
			canvas.waitForRepaint();
			loadImages(name, count, startIndex, type);
			dispatchAction(type);
		}
	}

	/**
	 * The GameCanvas constructor also creates the static paintLock and random, so they exist
	 * before any thread starts.
	 */
	public GameEngine() {
		canvas = new GameCanvas();
	}

	public int getCanvasWidth() {
		return canvas.getWidth();
	}

	public int getCanvasHeight() {
		return canvas.getHeight();
	}

	/**
	 * Setting the canvas current leads to showNotify, which starts the game loop on the first
	 * show.
	 */
	public final void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		paused = false;
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
	}

	private final void startGameLoop() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void pauseApp() {
		paused = true;
	}

	/**
	 * Clearing gameThread ends the loop, and the notify wakes a game thread blocked in
	 * waitForRepaint, since no paint will follow.
	 */
	public final void destroyApp(boolean unconditional) {
		onDestroy();
		gameThread = null;
		canvas = null;
		// wakes the game thread, which waits for a paint that will not come
		synchronized (paintLock) {
			paintLock.notifyAll();
		}
	}

	public final void run() {
		Thread t = Thread.currentThread();
		try {
			// The inner loop only exits once gameThread no longer equals t, so this outer body
			// runs a single time.
			while (t == gameThread) {
				try {
					loadingImage = loadImage("/digloading");
				} catch (Exception ex) {
					loadingImage = null;
				}
				// One frame is painted, so the loading image can appear before initGame does its
				// slow work.
				canvas.waitForRepaint();

				initGame();

				loading = false;

				while (t == gameThread) {
					if (paused) {
						synchronized (pauseLock) {
							// paused is checked again under the lock because startApp and
							// showNotify clear it before notifying under this same lock, so no
							// wakeup is lost.
							if (paused) {
								pauseLock.wait();
							}
						}
					} else {
						// Holding the engine's monitor keeps shouldContinue and the blink toggle
						// from overlapping render inside paint.
						synchronized (this) {
							if (!shouldContinue()) {
								gameThread = null;
								break;
							}

							// Toggles at most once per frame, so with a 500 ms period each blink
							// phase lasts at least 500 ms, rounded up to a frame.
							if (blinkTime < System.currentTimeMillis()) {
								blinkTime = System.currentTimeMillis()
										+ blinkPeriod;
								blinkOn = !blinkOn;
							}
						}
						// The loop has no sleep; the frame rate is set by how fast paint
						// completes.
						canvas.waitForRepaint();
					}
				}
			}

			exitApp();
		} catch (InterruptedException ie) {
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void exitApp() {
		onDestroy();
		gameThread = null;
		this.notifyDestroyed();
	}

	private Image loadImage(String name) throws Exception {
		return Image.createImage(name + ".png");
	}

	/**
	 * The index is ignored because every row shares one width; for example a 176-pixel canvas and
	 * 100-pixel rows give x = 38.
	 */
	private int centerX(int idx) {
		return (getCanvasWidth() - getItemWidth(0)) >> 1;
	}

	/**
	 * Runs on every setScreen, so any menu must be built again after the screen changes.
	 */
	private void resetList() {
		itemCount = 0;
		listY = 0;
		itemWidth = 0;
		itemHeight = 0;
		cursor = 0;
		scrollIndex = 0;
		backState = -1;
		for (int i = 0; i < itemIds.length; i++) {
			itemIds[i] = -1;
			itemParams[i] = -1;
		}
		dirty = false;
		softKeys[1] = false;
		softKeys[2] = false;
	}

	/**
	 * Counts from the first visible row; for example listY 40, height 20, gap 4 and first row 0
	 * put row 2 at 40 + 24 + 24 = 88.
	 */
	private int getItemPosition(int idx) {
		int ret = listY;
		for (int i = firstVisibleIndex(); i < idx; i++) {
			ret += getItemHeight(i) + itemGap;
		}

		return ret;
	}

	/**
	 * The five-row window ends at scrollIndex: scrollIndex 7 shows rows 3 to 7, and scrollIndex 2
	 * is clamped to rows 0 to 4.
	 */
	private int firstVisibleIndex() {
		int ret = scrollIndex + 1 - visibleCount();
		if (ret < 0)
			ret = 0;
		return ret;
	}

	private int visibleCount() {
		return 5;
	}

	private int getItemWidth(int idx) {
		return itemWidth;
	}

	private int getItemHeight(int idx) {
		return itemHeight;
	}

	private boolean isVisibleIndex(int idx) {
		if ((idx >= firstVisibleIndex())
				&& (idx < firstVisibleIndex() + visibleCount())) {
			return true;
		}

		return false;
	}

	private void handleKey(int eventType, int key) {
		if (eventType == EVENT_PRESS) {
			if (key == KEY_GAME_B && (backState != -1)) {
				setScreen(backState);
			}
			// Scrolls up only when the cursor leaves the top of the window; for example with
			// scrollIndex 7, moving the cursor from 3 to 2 gives 2 + 4 < 7, so scrollIndex becomes
			// 6 and rows 2 to 6 show.
			if (key == KEY_UP) {
				cursor--;
				if (cursor + (visibleCount() - 1) < scrollIndex) {
					scrollIndex--;
					if (scrollIndex < 0)
						scrollIndex = 0;
				}

				if (cursor < 0)
					cursor = 0;
			}
			if (key == KEY_DOWN) {
				cursor++;
				if (cursor > (itemCount - 1))
					cursor = (itemCount - 1);

				// Down makes the selected row the last visible one.
				scrollIndex = cursor;
			}
			if (key == KEY_FIRE || key == KEY_GAME_A) {
				if (itemCount > 0) {
					if (isKeyAllowed(cursor, 0) && (itemIds[cursor] > -1))
						setScreen(itemIds[cursor]);
				} else {
					// With an empty menu, the cursor value itself is used as the screen id.
					if (isKeyAllowed(-1, 0))
						setScreen(cursor);
				}
			}
		}
	}

	/**
	 * The store is deleted and recreated, so it holds exactly one record; serialize gets a null
	 * input to signal writing. If addRecord fails, the old save is already gone.
	 */
	public synchronized void saveRecord(int index) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		serialize(null, dos);

		byte[] data = baos.toByteArray();
		try {
			RecordStore.deleteRecordStore("f" + index);
		} catch (RecordStoreNotFoundException ex) {
		}

		RecordStore rs = RecordStore.openRecordStore("f" + index, true);
		try {
			rs.addRecord(data, 0, baos.size());
			dos.close();
			baos.close();
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * A missing slot throws RecordStoreNotFoundException to the caller; an empty store leaves the
	 * game state untouched.
	 */
	public synchronized void loadRecord(int index) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("f" + index, false);

		try {
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if (re.hasNextElement()) {
				byte[] data = re.nextRecord();
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(is);
				serialize(dis, null);
				dis.close();
				is.close();
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	private synchronized void dispatchAction(int type) {
		onAction(type, 0);
	}

	/**
	 * Each call starts a new thread and replaces loadTask and loadThread; an earlier load keeps
	 * running.
	 */
	public synchronized void loadImagesAsync(String name, int cnt,
			int startIndex, int type) {
		loadTask = new LoadTask();

		loadTask.type = type;
		loadTask.name = name;
		loadTask.count = cnt;
		loadTask.startIndex = startIndex;
		loadThread = new Thread(loadTask);
		loadThread.setPriority(Thread.MIN_PRIORITY);
		loadThread.start();
	}

	/**
	 * Files are named name + i + ".png"; for example "/spr", startIndex 1 and cnt 3 load /spr1.png
	 * to /spr3.png into slots 0 to 2. A type other than 0 or 1 neither frees nor loads anything.
	 */
	public synchronized void loadImages(String name, int cnt, int startIndex,
			int type) {
		freeImages(type);
		try {
			if (type == 0) {
				sprites = new Image[cnt];
				for (int i = startIndex; i < cnt + startIndex; i++) {
					sprites[i - startIndex] = loadImage(name + i);
				}
				spriteCount = cnt;
			} else if (type == 1) {
				tiles = new Image[cnt];
				for (int i = startIndex; i < cnt + startIndex; i++) {
					tiles[i - startIndex] = loadImage(name + i);
				}
				tileCount = cnt;
			}
		} catch (Exception ex) {
			// On failure the count drops to 0 while the array keeps the slots filled so far.
			if (type == 0) {
				spriteCount = 0;
			}

			if (type == 1) {
				tileCount = 0;
			}
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	public synchronized void freeImages(int type) {
		if (type == 0) {
			for (int i = 0; i < spriteCount; i++) {
				sprites[i] = null;
			}

			sprites = null;
			spriteCount = 0;
		} else if (type == 1) {
			for (int i = 0; i < tileCount; i++) {
				tiles[i] = null;
			}

			tiles = null;
			tileCount = 0;
		}

		System.gc();
	}

	/**
	 * The index is the slot, which is the file number minus startIndex.
	 */
	public int getFrameWidth(int index, int type) {
		if (type == 0) {
			return sprites[index].getWidth();
		} else if (type == 1) {
			return tiles[index].getWidth();
		}

		return 0;
	}

	public int getFrameHeight(int index, int type) {
		if (type == 0) {
			return sprites[index].getHeight();
		} else if (type == 1) {
			return tiles[index].getHeight();
		}

		return 0;
	}

	/**
	 * Always draws from the sprite slots.
	 */
	public void drawFrame(int index, int x, int y) {
		graphics.drawImage(sprites[index], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawImage(int index, int x, int y, int type) {
		if (type == 0) {
			graphics.drawImage(sprites[index], x, y, Graphics.TOP
					| Graphics.LEFT);
		} else if (type == 1) {
			graphics.drawImage(tiles[index], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawLine(int x, int y, int x2, int y2) {
		graphics.drawLine(x, y, x2, y2);
	}

	public void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public void drawString(String str, int x, int y) {
		graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Uses the same font that paint sets, so the widths match what drawString produces.
	 */
	public int getStringWidth(String str) {
		return Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL).stringWidth(str);
	}

	public void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public void setColor(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public void drawLoading() {
		if (loadingImage != null) {
			graphics.drawImage(
					loadingImage,
					(getCanvasWidth() >> 1) - (loadingImage.getWidth() >> 1),
					(getCanvasHeight() >> 1) - (loadingImage.getHeight() >> 1),
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Replaces the whole table, which drops every sound loaded before.
	 */
	public synchronized boolean initSounds(int maxSounds) {
		sounds = new Sound[maxSounds];
		return true;
	}

	public synchronized boolean loadSound(String name, int index) {
		InputStream is = null;
		
		try {
			is = getClass().getResourceAsStream(name + ".ota");
			byte[] soundData = new byte[512];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads the .ota resource in 512-byte chunks until read returns 0 or less; a missing
			// resource makes is null, and the resulting exception returns false.
			for (int n; (n = is.read(soundData, 0, soundData.length)) > 0;)
				bytes.write(soundData, 0, n);
			soundData = bytes.toByteArray();

			sounds[index] = new Sound(soundData, Sound.FORMAT_TONE);
			sounds[index].init(soundData, Sound.FORMAT_TONE);
			is.close();
			is = null;
			return true;
		} catch (Exception e) {
			try {
				if (is != null)
					is.close();
				is = null;
			} catch (Exception e2) {				
			}
			return false;
		}
	}

	public synchronized void startSound(int loop, int index) {
		if ((sounds != null) && (sounds[index] != null)) {
			try {
				// -1 requests endless looping, which the device plays as 0
				if (loop == -1) {
					loop = 0;
				}

				sounds[index].play(loop);
			} catch (Exception ex) {
			}
		}
	}

	public void stopSound(int index) {
		if ((sounds != null) && (sounds[index] != null)) {
			try {
				sounds[index].stop();
			} catch (Exception ex) {
			}
		}
	}

	public synchronized int random(int v) {
		// The remainder lies in (-v, v) and is then negated into 0..v-1; for example -13 % 5 = -3
		// gives 3. v must be positive, since 0 throws ArithmeticException.
		int r = random.nextInt() % v;
		if (r < 0)
			r = -r;
		return r;
	}

	public synchronized void setLoading(boolean r) {
		loading = r;
	}

	public synchronized boolean isLoading() {
		return loading;
	}

	public synchronized boolean isBlinkOn() {
		return blinkOn;
	}

	/**
	 * Fixed answers: only features 1 and 3 are reported as present.
	 */
	public boolean hasFeature(int index) {
		switch (index) {
			case 1:
				return true;
			case 2:
				return false;
			case 3:
				return true;
			case 4:
				return false;
			default:
				return false;
		}
	}
	
	protected synchronized int getScreen() {
		return stateId;
	}
	
	protected synchronized int getMenuSelection() {
		return cursor;
	}

	/**
	 * Call this after setScreen, for example inside onStateChanged, because setScreen clears the
	 * menu.
	 */
	protected synchronized void createMenu(int count, int y, int itemGap,
			int width, int height, int backState) {
		this.itemCount = count;
		this.listY = y;
		this.itemWidth = width;
		this.itemHeight = height;
		this.backState = backState;
		this.itemGap = itemGap;
		dirty = true;
	}

	protected synchronized void setScreen(int id) {
		this.stateId = id;
		resetList();
		onStateChanged(stateId);
	}

	/**
	 * id is the screen that fire opens; param reaches onPaintItem.
	 */
	public synchronized void setMenuItem(int idx, int id, int param) {		
		itemIds[idx] = id;
		itemParams[idx] = param;
	}

	// a FullCanvas has no Commands: the engine paints the label of each shown
	// soft key and turns its press into a command event
	protected synchronized void showSoftKey(int key) {
		softKeys[key] = true;
	}

	/**
	 * The soft-key commands fire only while their label is shown; fire and KEY_11 always send a
	 * command.
	 */
	private void sendCommand(int key) {
		if (key == KEY_GAME_A && softKeys[1]) {
			onKey(EVENT_COMMAND, COMMAND_SELECT);
		} else if (key == KEY_GAME_B && softKeys[2]) {
			onKey(EVENT_COMMAND, COMMAND_BACK);
		} else if (key == KEY_FIRE) {
			onKey(EVENT_COMMAND, COMMAND_FIRE);
		} else if (key == KEY_11) {
			onKey(EVENT_COMMAND, COMMAND_SOUND);
		}
	}
	
	// ---------- PROTECTED --------------

	protected abstract boolean shouldContinue();

	protected abstract void render();

	protected abstract void initGame();

	protected void onHide() {
	}

	protected void onShow() {
	}

	protected void onDestroy() {
	}

	protected void onKey(int eventType, int key) {
	}

	protected boolean isKeyAllowed(int index, int keyType) {
		return true;
	}

	protected void onPaintItem(int index, int id, int x, int y, int width,
			int height) {
	}

	protected void onStateChanged(int state) {
	}

	protected void serialize(DataInputStream dis, DataOutputStream dos)
			throws Exception {
	}

	protected void onAction(int actionId, int itemId) {
	}

	protected String getButtonText(int state, int key) {
		return "";
	}

	// ---------- PRIVATE CLASSES --------------

	private final class GameCanvas extends FullCanvas {

		GameCanvas() {
			super();
			paintLock = new Object();
			random = new Random();
			random.setSeed(System.currentTimeMillis());
		}

		/**
		 * The first show starts the game loop; later shows resume a paused one.
		 */
		public final void showNotify() {
			if (gameThread == null) {
				startGameLoop();
			} else {
				paused = false;
				onShow();
				try {
					synchronized (pauseLock) {
						pauseLock.notifyAll();
					}
				} catch (Exception ex) {
				}
			}
		}

		public final void keyPressed(int keyCode) {
			// The order is the raw onKey first, then menu navigation, then the command.
			int state = stateId;
			onKey(EVENT_PRESS, keyCode);
			if (dirty) {
				handleKey(EVENT_PRESS, keyCode);
			}
			// a key that chose a menu entry sends no command on the new screen
			if (stateId == state) {
				sendCommand(keyCode);
			}
		}

		public final void keyReleased(int keyCode) {
			onKey(EVENT_RELEASE, keyCode);
		}

		public final void waitForRepaint() {
			try {
				synchronized (paintLock) {
					// asked for under the lock, so that the paint's notify cannot come first
					repaint();
					paintLock.wait();
				}
			} catch (InterruptedException ex) {
			}
		}

		public final void paint(Graphics g) {
			if (GameEngine.paused)
				return;
			graphics = g;
			// the engine's lock, so that a state change never swaps the images mid-frame
			synchronized (GameEngine.this) {
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, 0,
						Font.SIZE_SMALL));
				render();
				if (dirty) {
					for (int i = 0; i < itemCount; i++) {
						if (isVisibleIndex(i)) { // only within display
							onPaintItem(i, itemParams[i], centerX(i),
									getItemPosition(i), getItemWidth(i),
									getItemHeight(i));
						}
					}
				}
				graphics.setColor(255, 255, 255);
				if (softKeys[1]) {
					graphics.drawString(getButtonText(stateId, 1), 1,
							getCanvasHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
				}
				if (softKeys[2]) {
					graphics.drawString(getButtonText(stateId, 2),
							getCanvasWidth() - 1, getCanvasHeight() - 1,
							Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			// Drawing after the frame has ended then fails instead of using a stale Graphics.
			graphics = null;
			try {
				synchronized (paintLock) {
					paintLock.notifyAll();
				}
			} catch (Exception ex) {
			}
		}

		protected void hideNotify() {
			// The game thread sees the flag on its next pass and blocks on pauseLock.
			paused = true;
			onHide();
			super.hideNotify();
		}
	}
}
