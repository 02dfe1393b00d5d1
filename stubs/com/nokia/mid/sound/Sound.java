package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's Sound, the phone's buzzer (a device, not rebuilt here).
 * It keeps the tune and the gain it is given and makes no noise.
 */
public class Sound {
    private final byte[] data;
    private final int type;
    private int gain;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
