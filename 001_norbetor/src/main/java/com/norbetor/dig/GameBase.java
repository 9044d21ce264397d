/*
 * Base MIDlet for a game. It owns a canvas, a game thread that loops on the subclass's tick and
 * render, a scrolling menu of up to 50 items, two static image sets, MIDI players and save slots
 * in the record store. The canvas's showNotify starts the thread on first show; the thread loads a
 * loading image, calls onStart, then repeats tick and render under the instance lock until tick
 * returns false or gameThread is cleared, and then quits. Pausing is a static flag plus pauseLock:
 * hideNotify and pauseApp set the flag, while showNotify and startApp clear it and wake the
 * waiting thread. Subclasses switch screens with setState, which wipes the menu, and rebuild it
 * with setItems and setItem; pressing ok or fire on an item makes that item's id the new state.
 */
package com.norbetor.dig;

import com.siemens.mp.game.Light;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class GameBase extends MIDlet implements Runnable {

  private static Object mutex;

  /**
   * The game thread waits on this lock while paused, and startApp and showNotify notify it.
   */
  private static Object pauseLock = new Object();

  private static boolean paused;

  /**
   * Image set of type 0; icons hold type 1. Both are static, so they are shared across instances.
   */
  private static Image[] sprites;

  private static Image[] icons;

  private static int spriteCount;

  private static int iconCount;

  private static Random random;

  /**
   * Flipped by the game thread every blinkInterval milliseconds (500) and read through isBlinkOn.
   */
  private static boolean blinkOn;

  private static long blinkTime;

  private static int blinkInterval;

  /**
   * Starts true and is cleared by the game thread once onStart returns.
   */
  private static boolean loading;

  private static Image loadingImage;
  
  private static Player[] players;
  
  /**
   * Fixed key codes compared in handleKey; they are set in the static block near the end of the
   * class.
   */
  public static int key0;
  public static int key1;
  public static int key2;
  public static int key3;
  public static int key4;
  public static int key5;
  public static int key6;
  public static int key7;
  public static int key8;
  public static int key9;
  public static int keyEnter;
  public static int keyMenu;
  public static int keyDown;
  public static int keyStar;
  
  /**
   * Event kinds passed to onKey and handleKey.
   */
  public static int eventPressed;
  public static int eventReleased;

  public static int keyClear;
  public static int keyOk;
  public static int keyFire;
  public static int keyBack;
  public static int keyUp;

  /**
   * Graphics of the offscreen buffer, set by GameCanvas.render at the start of each frame; every
   * draw helper writes through it.
   */
  private static Graphics graphics;

  /**
   * Set by setItems and cleared by resetState; while false, no items are drawn and key presses
   * skip menu handling.
   */
  private boolean active;

  private GameCanvas canvas;

  private Thread gameThread;

  private int itemCount;

  /**
   * State id for each item; -1 makes selecting the item do nothing. With 50 slots, item indices
   * must stay below 50.
   */
  private int itemIds[] = new int[50];

  private int itemValues[] = new int[50];

  private int spacing;

  private int cursor;

  /**
   * Index of the last visible row; the window shows the visibleCount items that end at it.
   */
  private int scrollOffset;

  private int firstY;

  private int itemWidth;

  private int itemHeight;

  /**
   * State to return to on the back key; -1 turns back off.
   */
  private int backState;

  private int state;

  private LoadTask loadTask;

  private Thread loadThread;

  /**
   * Runs on a low-priority thread: it renders one frame under the instance lock, loads the
   * requested set, then calls the onImagesReleased hook.
   */
  private class LoadTask implements Runnable {

    String name;

    int count;

    int start;

    int type;

    public void run() {
      synchronized (GameBase.this) {
        canvas.render();
      }
      loadImages(name, count, start, type);
      releaseImageSet(type);
    }
  }

  static {

    blinkInterval = 500;

    loading = true;

  }

  public GameBase() {
    canvas = new GameCanvas();
  }

  /**
   * The index is ignored because every item shares one width; for example, a screen width of 101
   * and an item width of 40 give (101-40)>>1 = 30.
   */
  private int centerX(int index) {
    return ((getScreenWidth() - getItemWidth(0)) >> 1);
  }

  /**
   * Adds height plus spacing for each item from the first visible one up to id; for example,
   * firstY 20, height 12, spacing 4, first visible 2 and id 4 give 20+16+16 = 52.
   */
  private int computeItemY(int id) {
    int y = firstY;
    for (int i = firstVisibleIndex(); i < id; i++) {
      y += getItemHeight(i) + spacing;
    }
    return y;
  }

  /**
   * With scrollOffset 7 and a window of 5 the first visible item is 3; any offset up to 4 gives 0.
   */
  private int firstVisibleIndex() {
    int first = scrollOffset + 1 - visibleCount();
    if (first < 0) {
      return 0;
    } else {
      return first;
    }
  }

  private int visibleCount() {
    return 5;
  }

  private int getItemWidth(int index) {
    return itemWidth;
  }

  private int getItemHeight(int index) {
    return itemHeight;
  }

  /**
   * True for indices in the half-open range from the first visible index to that index plus 5.
   */
  private boolean isVisible(int item) {    
    int firstVisibleIndex=firstVisibleIndex();
    if ((item >= firstVisibleIndex)&&(item< (firstVisibleIndex + visibleCount()))) {      
	  return true;	    
    } else {
      return false;
    }
  }

  /**
   * Hook consulted before a selection; the item is -1 when the menu has no items.
   */
  protected boolean canSelectItem(int item, int id) {
    return true;
  }

  /**
   * Only presses are handled: back jumps to backState, up and down move the cursor and window, and
   * ok or fire selects.
   */
  private void handleKey(int keyType, int key) {
    if (keyType == eventPressed) {
      if (key == keyBack && backState != -1) {
        setState(backState);
      }
      if (key == keyUp) {
        cursor--;        
        // scroll up once the cursor leaves the visible window
        if (((cursor+visibleCount()-1)-scrollOffset)<0) {
        	// The condition holds only when the cursor has moved above the window; for example,
        	// with window 3..7, moving the cursor from 3 to 2 gives 2+4-7 = -1, so the window
        	// moves up to 2..6.
        	if (scrollOffset > 0) scrollOffset--;
            if (scrollOffset<0) scrollOffset=0;
        }
        if (cursor < 0) {
          cursor = 0;
        }
      }
      if (key == keyDown) {
        cursor++;
        if (cursor > (itemCount - 1)) {
          cursor = (itemCount - 1);
        }
        // Anchors the window so the cursor is its last row, or as close to that as the clamp in
        // firstVisibleIndex allows.
        scrollOffset=cursor;
      }
      if (key == keyOk || key == keyFire) {
        // With items, the cursor's id becomes the state unless that id is -1 or canSelectItem
        // refuses; with no items, the cursor value itself becomes the state.
        if (itemCount > 0) {
          if (canSelectItem(cursor, 0)) {
            if (itemIds[cursor] > -1) {
              setState(itemIds[cursor]);
            }
          }
        } else {
          if (canSelectItem(-1, 0)) {
            setState(cursor);
          }
        }
      }
    }
  }

  /**
   * Receives every press and release, called before menu handling.
   */
  protected void onKey(int keyType, int key) {
  }

  /**
   * Called by the canvas for each visible item, after the subclass's render, so items are drawn on
   * top.
   */
  protected void drawItem(int id, int value, int x, int y, int width, int height) {
  }

  public int getScreenWidth() {
    return canvas.getWidth();
  }

  public int getScreenHeight() {
    return canvas.getHeight();
  }

  protected void onStateChanged(int state) {
  }

  /**
   * Shows the canvas, clears the pause flag and wakes a paused game thread; the thread itself is
   * first started by showNotify.
   */
  public final void startApp() {
    System.out.println("startApp");
    Display.getDisplay(this).setCurrent(canvas);
    Light.setLightOn();
    GameBase.paused = false;
    synchronized (pauseLock) {
      pauseLock.notifyAll();
    }
  }

  private final void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  public final void pauseApp() {
    GameBase.paused = true;
  }

  /**
   * Clearing gameThread makes the running loop stop at its next check; the method is synchronized,
   * so it never lands in the middle of a frame.
   */
  public final synchronized void destroyApp(boolean unconditional) {
    onQuit();
    gameThread = null;
    canvas = null;
  }

  /**
   * A thread that is not gameThread breaks out at once. After the inner loop ends, gameThread is
   * null, so the next pass breaks too, and every exit from the outer loop reaches quit.
   */
  public final void run() {
    System.out.println("run");
    Thread thisThread = Thread.currentThread();
    try {
      do {
        if (thisThread == gameThread) {
          try {
            // If the image cannot be loaded it stays null, and drawLoadingImage then draws
            // nothing.
            GameBase.loadingImage = loadImage("/digloading");
          } catch (Exception e) {
            GameBase.loadingImage = null;
          }
          System.out.println("syncRepaint");
          canvas.render();
          onStart();
          GameBase.loading = false;
          while (thisThread == gameThread) {
            if (GameBase.paused) {
              synchronized (pauseLock) {
                // Checking the flag again under the lock means a resume that happens between the
                // two checks does not leave the thread waiting; after waking, continue re-tests
                // the loop.
                if (GameBase.paused) {
                  pauseLock.wait();
                }
                continue;
              }
            }
            synchronized (this) {
              // The loop ends when tick returns false or when quit or destroyApp has replaced or
              // cleared gameThread.
              if (thisThread != gameThread || !tick()) {
                gameThread = null;
                break;
              }
              if (GameBase.blinkTime < System.currentTimeMillis()) {
                GameBase.blinkTime = System.currentTimeMillis()
                    + GameBase.blinkInterval;
                GameBase.blinkOn = !GameBase.blinkOn;
              }
              // under the lock, so that a state change never swaps the images mid-frame
              canvas.render();
            }
          }
        } else {
          break;
        }
      } while (true);
      quit();
    } catch (InterruptedException e) {
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears gameThread so the loop stops, then tells the platform the MIDlet is finished.
   */
  public synchronized void quit() {
    onQuit();
    gameThread = null;
    notifyDestroyed();
  }

  protected abstract void onStart();

  protected void onHide() {
  }

  protected void onShow() {
  }

  protected void onQuit() {
  }

  protected abstract boolean tick();

  protected abstract void render();

  /**
   * The name is a resource path without its extension; ".png" is appended.
   */
  private Image loadImage(String fileName) throws Exception {
    return Image.createImage(fileName + ".png");
  }

  /**
   * Empties all 50 item slots to -1 and deactivates the menu until setItems runs again.
   */
  private void resetState() {
    itemCount = 0;
    firstY = 0;
    itemWidth = 0;
    itemHeight = 0;
    cursor = 0;
    scrollOffset = 0;
    backState = -1;
    for (int i = 0; i < 50; i++) {
      itemIds[i] = -1;
      itemValues[i] = -1;
    }
    active = false;
  }

  /**
   * Turns the menu on for the current state; setState resets and deactivates it, so this belongs
   * after the state change, for example in onStateChanged.
   */
  protected synchronized void setItems(int count, int y, int itemSpacing,
      int width, int height, int backState) {
    itemCount = count;
    firstY = y;
    itemWidth = width;
    itemHeight = height;
    this.backState = backState;
    spacing = itemSpacing;
    active = true;
  }

  /**
   * onStateChanged runs after the reset, so any items it sets up survive.
   */
  protected synchronized void setState(int s) {
    state = s;
    resetState();
    onStateChanged(state);
  }

  protected synchronized int getState() {
    return state;
  }

  protected synchronized int getCursor() {
    return cursor;
  }

  public synchronized void setItem(int index, int id, int value) {
    itemIds[index] = id;
    itemValues[index] = value;
  }

  /**
   * Each slot is its own record store, named "f" plus the slot number. The old store is deleted
   * first, so a saved slot holds a single record; serialize is given only an output stream.
   */
  public synchronized void saveRecord(int slot) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    serialize(null, dos);
    byte[] data = baos.toByteArray();
    try {
      RecordStore.deleteRecordStore("f" + slot);
    } catch (RecordStoreNotFoundException e) {
    }

    RecordStore rs = RecordStore.openRecordStore("f" + slot, true);

    try {
      rs.addRecord(data, 0, data.length);
      dos.close();
      baos.close();
    } finally {
      rs.closeRecordStore();
    }
  }

  /**
   * Opening without create throws if the slot was never saved; only the first record is read, and
   * serialize is given only an input stream.
   */
  public synchronized void loadRecord(int slot) throws Exception {
    RecordStore rs = RecordStore.openRecordStore("f" + slot, false);

    try {

      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      if (re.hasNextElement()) {
        byte[] data = re.nextRecord();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        serialize(dis, null);
        dis.close();
        bais.close();
      }
    } finally {
      rs.closeRecordStore();
    }

  }

  // reads from dis when loading, writes to dos when saving
  protected void serialize(DataInputStream dis, DataOutputStream dos)
      throws Exception {
  }

  /**
   * Returns true only for choices 1, 3 and 4.
   */
  public boolean hasFeature(int choice) {
    boolean result;
    switch (choice) {
	  case 1:
		  result=true;break;
	  case 2:
		  result=false;break;
	  case 3:
		  result=true;break;
	  case 4:
		  result=true;break;
		  
    default:
      result = false;
      break;
    }
    return result;
  }

  protected void onImagesReleased(int type, int current) {
  }

  private synchronized void releaseImageSet(int type) {
    onImagesReleased(type, 0);
  }

  /**
   * Each call starts a new thread and replaces loadTask. Because loadImages is synchronized on
   * this instance, a load blocks the game loop's frames until it finishes.
   */
  public synchronized void loadImagesInBackground(String name, int count,
      int start, int type) {
    loadTask = new LoadTask();
    loadTask.type = type;
    loadTask.name = name;
    loadTask.count = count;
    loadTask.start = start;
    loadThread = new Thread(loadTask);
    loadThread.setPriority(Thread.MIN_PRIORITY);
    loadThread.start();
  }

  /**
   * Loads name+start up to name+(start+count-1) into slots 0 to count-1; for example, "/s", start
   * 3 and count 2 load /s3.png and /s4.png. On any failure the count drops to 0 while the array
   * stays, possibly partly filled.
   */
  public synchronized void loadImages(String name, int count, int start,
      int type) {
    releaseImages(type);
    try {
      if (type == 0) {
        sprites = new Image[count];
        for (int i = start; i < (count + start); i++) {
          sprites[i - start] = loadImage(name + i);
        }
        spriteCount = count;
      } else if (type == 1) {
        icons = new Image[count];
        for (int i = start; i < (count + start); i++) {
          icons[i - start] = loadImage(name + i);
        }
        iconCount = count;
      }
    } catch (Exception e) {
      if (type == 0) {
        spriteCount = 0;
      }
      if (type == 1) {
        iconCount = 0;
      }
      System.out.println(e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Nulls each entry and the array, then asks for garbage collection; other types release nothing.
   */
  public synchronized void releaseImages(int type) {
    if (type == 0) {
      for (int i = 0; i < spriteCount; i++) {
        sprites[i] = null;
      }
      sprites = null;
      spriteCount = 0;
    } else if (type == 1) {
      for (int i = 0; i < iconCount; i++) {
        icons[i] = null;
      }
      icons = null;
      iconCount = 0;
    }
    System.gc();
  }

  /**
   * Types other than 0 and 1 give 0; the same holds for getImageHeight.
   */
  public int getImageWidth(int index, int type) {
    int width = 0;
    if (type == 0) {
      width = sprites[index].getWidth();
    } else if (type == 1) {
      width = icons[index].getWidth();
    }
    return width;
  }

  public int getImageHeight(int index, int type) {
    int height = 0;
    if (type == 0) {
      height = sprites[index].getHeight();
    } else if (type == 1) {
      height = icons[index].getHeight();
    }
    return height;
  }

  public void drawImage(int index, int x, int y) {
    graphics.drawImage(sprites[index], x, y, Graphics.TOP
        | Graphics.LEFT);
  }

  /**
   * Types other than 0 and 1 draw nothing.
   */
  public void drawImageFromSet(int index, int x, int y, int type) {
    if (type == 0) {
      graphics.drawImage(sprites[index], x, y, Graphics.TOP
          | Graphics.LEFT);
    }
    {
      if (type == 1) {
        graphics.drawImage(icons[index], x, y, Graphics.TOP
            | Graphics.LEFT);
      }
    }
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
    graphics.drawLine(x1, y1, x2, y2);
  }

  public void fillRect(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }

  public void drawRect(int x, int y, int width, int height) {
    graphics.drawRect(x, y, width, height);
  }

  public void drawText(String text, int x, int y) {
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void setColor(int r, int g, int b) {
    graphics.setColor(r, g, b);
  }

  /**
   * Centres the image; for example, a 104×80 screen and a 40×20 image give the top-left corner
   * (52-20, 40-10) = (32, 30).
   */
  public void drawLoadingImage() {
    if (loadingImage != null) {
      graphics
          .drawImage(loadingImage,
              (getScreenWidth() >> 1) - (loadingImage.getWidth() >> 1),
              (getScreenHeight() >> 1) - (loadingImage.getHeight() >> 1),
              Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Replaces the static player array; the track indices used by loadMidi, playMidi and stopMidi
   * must be below count.
   */
  public synchronized boolean allocatePlayers(int count) {
	  GameBase.players=new Player[count];
	  return true;
  }

  /**
   * Reads mid + ".mid" as a resource and realizes a player for it; any failure, including no
   * allocated array, returns false.
   */
  public synchronized boolean loadMidi(String mid, int track) {
    try {
      InputStream input = this.getClass().getResourceAsStream(mid + ".mid");
      GameBase.players[track] = Manager.createPlayer(input, "audio/x-mid");
      GameBase.players[track].realize();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public synchronized void playMidi(int repeats, int track) {
    if (GameBase.players != null) {
        if (GameBase.players[track] != null) {
          try {
            GameBase.players[track].setLoopCount(repeats);
            GameBase.players[track].start();
          } catch (Exception e) {
            System.out.println(e.getMessage());
          }
        }
    }
  }

  public void stopMidi(int track) {
	  if (GameBase.players != null) {
		  if (GameBase.players[track] != null) {
			  try {
				  GameBase.players[track].stop();
			  } catch (Exception e) {
			  }
		  }
	  }
  }

  /**
   * Takes the signed remainder and flips negatives, giving 0 to range-1; for example, nextInt -17
   * with range 5 gives -17%5 = -2, which becomes 2.
   */
  public synchronized int randomInt(int range) {
    int tmp = GameBase.random.nextInt();
    tmp %= range;
    if (tmp < 0) {
      tmp = -tmp;
    }
    return tmp;
  }

  public synchronized void setLoading(boolean b) {
    GameBase.loading = b;
  }

  public synchronized boolean isLoading() {
    return GameBase.loading;
  }

  public synchronized boolean isBlinkOn() {
    return GameBase.blinkOn;
  }

  static {
    key0 = 48;
    key1 = 49;
    key2 = 50;
    key3 = 51;
    key4 = 52;
    key5 = 53;
    key6 = 54;
    key7 = 55;
    key8 = 56;
    key9 = 57;
    keyEnter = 10;    
    keyDown = -60;
    keyMenu=-61;
    keyStar=11;
    
    eventPressed = 0;
    eventReleased = 1;
    
    keyClear = -62;
    keyOk = -12;
    keyFire = -1;
    keyBack = -4;
    keyUp = -59;
  }

  /**
   * Its paint draws nothing; frames reach the screen only through render, which draws into the
   * offscreen buffer and blits it.
   */
  private class GameCanvas extends Canvas {

    OffscreenBuffer buffer = new OffscreenBuffer();

    private GameBase owner =  GameBase.this;

    /**
     * Creates the shared Random and seeds it from the clock.
     */
    public GameCanvas() {
      GameBase.setMutex(new Object());
      GameBase.setRandom(new Random());
      GameBase.getRandom().setSeed(System.currentTimeMillis());
    }

    protected void hideNotify() {
      GameBase.setPaused(true);
      GameBase.this.onHide();
      super.hideNotify();
    }

    /**
     * The first show creates the buffer and starts the game thread; later shows clear pause and
     * wake the thread.
     */
    public final void showNotify() {
      if (GameBase.getGameThread(owner) == null) {
        buffer.createBuffer();
        GameBase.launchThread(owner);
      } else {
        GameBase.setPaused(false);
        GameBase.this.onShow();
        try {
          synchronized (GameBase.getPauseLock()) {
            GameBase.getPauseLock().notifyAll();
          }
        } catch (Exception e) {
        }
      }
    }

    public final void paint(Graphics g) {
    }

    /**
     * onKey sees every press, while menu handling runs only while a menu is active.
     */
    public final void keyPressed(int keyCode) {
    	GameBase.this.onKey(GameBase.eventPressed, keyCode);      
      if (GameBase.isActive(GameBase.this)) {
    	  GameBase.dispatchKey(GameBase.this,GameBase.eventPressed, keyCode);
      }
    }

    public final void keyReleased(int keyCode) {
    	GameBase.this.onKey(GameBase.eventReleased, keyCode);     
    }

    // draws the frame into the offscreen buffer, then blits it to the screen
    public final void render() {              	
      // While paused no frame is drawn, so the screen keeps its last image.
      if (!GameBase.isPaused()) {
        GameBase.setGraphics(buffer.getGraphics());
        owner.render(); 
        if (GameBase.isActive(GameBase.this)) {
          // Only items inside the scroll window are drawn, each at the position computed by
          // centerX and computeItemY.
          for (int i = 0; i < GameBase.getItemCount(GameBase.this); i++) {
            if (GameBase.isItemVisible(GameBase.this, i)) {
              GameBase.this.drawItem(i, GameBase
                  .getItemValues(GameBase.this)[i], GameBase.centerXOf(GameBase.this, i),
                  GameBase.itemYOf(GameBase.this, i), GameBase.itemWidthOf(GameBase.this, i), GameBase
                      .itemHeightOf(GameBase.this, i));
            }
          }
        }
        buffer.blitToScreen();
      }
    }
  }

/**
 * Static accessors through which GameCanvas reads and changes GameBase's private state.
 */
static void setMutex(Object object) {
	GameBase.mutex = object;
}

static void setRandom(Random random) {
	GameBase.random = random;
}

static Random getRandom() {
	return GameBase.random;
}

static Thread getGameThread(GameBase object) {
	return object.gameThread;
}

static void launchThread(GameBase object) {
	object.startThread();
}

static void setPaused(boolean b) {
	GameBase.paused = b;
}

static Object getPauseLock() {
	return GameBase.pauseLock;
}

static boolean isActive(GameBase object) {
	return object.active;
}

static void setGraphics(Graphics graphics) {
	GameBase.graphics = graphics;
}

static int getItemCount(GameBase object) {
	return object.itemCount;
}

static boolean isItemVisible(GameBase object, int i) {
	return object.isVisible(i);
}

static int[] getItemValues(GameBase object) {  
	return object.itemValues;
}

static int centerXOf(GameBase object, int i) {
	return object.centerX(i);
}

static int itemYOf(GameBase object, int i) {
	return object.computeItemY(i);
}

static void releaseImageSetOf(GameBase object, int type) {
	object.releaseImageSet(type);
}

static void dispatchKey(GameBase object, int pressed, int keyCode) {
	object.handleKey(pressed,keyCode);
}

static GameCanvas getCanvas(GameBase object) {
	return object.canvas;
}

static int itemWidthOf(GameBase object, int i) {
	return object.getItemWidth(i);
}

static int itemHeightOf(GameBase object, int i) {
	return object.getItemHeight(i);
}

static boolean isPaused() {
	return GameBase.paused;
}

}
