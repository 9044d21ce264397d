// Stand-in for the Nokia handset's tone player (com.nokia.mid.sound.Sound), which
// no registry serves. MicroEmulator has no Nokia tone device: the stand-in keeps
// the tune it is given and whether it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	private byte[] data;

	private boolean playing;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		playing = false;
	}

	public void play(int loop) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
