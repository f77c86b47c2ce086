// Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, which no registry serves.
// Written for this project on the MIDP 2.0 / MMAPI that MicroEmulator serves: the sound data
// is played as MIDI through a javax.microedition.media.Player. Where nothing can play, it stays silent.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound {

	private final byte[] data;
	private Player player;

	// type is the Nokia format code; the data is handed to MMAPI as MIDI whatever it says
	public Sound(byte[] data, int type) {
		// The Nokia class decodes tone or WAV data by type; this stub ignores type.
		this.data = data;
	}

	// loop 0 plays forever, n plays n times
	public void play(int loop) {
		stop();
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			if (p == null) {
				return;
			}
			player = p;
			p.realize();
			p.setLoopCount(loop == 0 ? -1 : loop);
			p.start();
		} catch (MediaException e) {
			stop();
		} catch (IOException e) {
			stop();
		} catch (RuntimeException e) {
			stop();
		}
	}

	public void stop() {
		Player p = player;
		player = null;
		if (p == null) {
			return;
		}
		try {
			p.stop();
		} catch (MediaException e) {
		} catch (RuntimeException e) {
		}
		try {
			p.close();
		} catch (RuntimeException e) {
		}
	}
}
