// Stand-in for the Nokia UI API class Sound, written for this project: it plays nothing and keeps its state.
package com.nokia.mid.sound;

public class Sound {
	public static final int SOUND_PLAYING = 0, SOUND_STOPPED = 1, FORMAT_TONE = 1;
	public byte[] data;
	public int type, state = SOUND_STOPPED;
	public SoundListener listener;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		this.type = type;
		state = SOUND_STOPPED;
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}

	public void setSoundListener(SoundListener l) {
		listener = l;
	}
}
