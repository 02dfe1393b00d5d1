package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's Sound, the phone's buzzer (a device, not rebuilt here).
 * It keeps the tune, the gain and whether it is playing, and makes no noise.
 */
public class Sound {
    private final byte[] data;
    private int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        this.data = data;
    }

    /**
     * Ignores loop and never ends by itself, unlike Nokia's Sound.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
