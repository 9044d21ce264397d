// Stand-in for the Siemens media player interface (com.siemens.mp.media.Player),
// which no registry serves; Manager hands it on to MicroEmulator's MMAPI player.
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public interface Player {

  void realize() throws MediaException;

  void setLoopCount(int count);

  void start() throws MediaException;

  void stop() throws MediaException;
}
