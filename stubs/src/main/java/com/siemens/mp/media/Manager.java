// Stand-in for the Siemens media manager (com.siemens.mp.media.Manager), which no
// registry serves. It hands the tune on to MicroEmulator's
// javax.microedition.media.Manager, which plays MIDI as "audio/midi" where the
// Siemens handset names it "audio/x-mid".
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public class Manager {

  public static Player createPlayer(InputStream stream, String type)
      throws IOException, MediaException {
    if ("audio/x-mid".equals(type)) {
      type = "audio/midi";
    }
    final javax.microedition.media.Player player =
        javax.microedition.media.Manager.createPlayer(stream, type);
    return new Player() {
      public void realize() throws MediaException {
        player.realize();
      }

      public void setLoopCount(int count) {
        player.setLoopCount(count);
      }

      public void start() throws MediaException {
        player.start();
      }

      public void stop() throws MediaException {
        player.stop();
      }
    };
  }
}
