/*
 * Wraps a fixed 104×80 image in an ExtendedImage, so a frame can be drawn off screen through
 * getGraphics and copied to the screen's top-left with blitToScreen.
 */
package com.norbetor.dig;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OffscreenBuffer {

  private Image image;

  private ExtendedImage extImage=null;

  public OffscreenBuffer() {
  }

  /**
   * Must run before the other methods, since extImage starts null.
   */
  public void createBuffer() {
    image=Image.createImage(104,80);    
    extImage=new ExtendedImage(image);
    clearBuffer();
  }

  public void clearBuffer() {
    extImage.clear((byte)0);    
  }

  public Graphics getGraphics() {
    return extImage.getImage().getGraphics();
  }

  public void blitToScreen() {
    extImage.blitToScreen(0,0);    
  }
}
