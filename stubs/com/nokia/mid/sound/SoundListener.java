// Stand-in for the Nokia UI API interface SoundListener, written for this project.
package com.nokia.mid.sound;

public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
