// Stand-in for the Siemens handset's ExtendedImage (com.siemens.mp.game), which no
// registry serves: an offscreen image that the game draws into and blits to the
// screen. The blit draws the image on MicroEmulator's device display, which a
// class on the application's classpath reaches only when the emulator runs with
// --usesystemclassloader.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ExtendedImage {

  private Image image;

  public ExtendedImage(Image image) {
    this.image = image;
  }

  // colour 0 is the handset's white, any other its black
  public void clear(byte color) {
    Graphics g = image.getGraphics();
    g.setColor(color == 0 ? 0xFFFFFF : 0x000000);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
  }

  public Image getImage() {
    return image;
  }

  public void blitToScreen(int x, int y) {
    DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
    MutableImage screen = ((J2SEDeviceDisplay) display).getDisplayImage();
    // the emulator makes its screen image on its first repaint
    if (screen != null) {
      screen.getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    display.repaint(0, 0, display.getFullWidth(), display.getFullHeight());
  }
}
