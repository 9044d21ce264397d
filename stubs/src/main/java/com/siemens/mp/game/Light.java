// Stand-in for the Siemens handset's backlight (com.siemens.mp.game.Light), which
// no registry serves. MicroEmulator has no backlight to switch: the stand-in only
// keeps the state the game asked for.
package com.siemens.mp.game;

public class Light {

  private static boolean on;

  public static void setLightOn() {
    on = true;
  }
}
