package org.fmod;

/**
 * Stand-in for FMOD's audio device, an outside library that no registry serves. It plays nothing.
 */
public class FMODAudioDevice {
	/**
	 * Empty here, whereas FMOD's device starts audio output.
	 */
	public void start() {
	}

	public void stop() {
	}
}
