/*
 * Shared static table of phone sounds with one volume. A subclass fills sounds in loadSounds(),
 * which the constructor calls right after sizing the array, so it runs before the subclass's own
 * constructor body and field initialisers.
 */
package game.util;

import com.nokia.mid.sound.Sound;

public abstract class SoundBank {
    // Static variables
    public static Sound[] sounds;
    public static int soundCount;
    public static int volume;

    public SoundBank(int count) {
        SoundBank.soundCount = count;
        SoundBank.sounds = new Sound[SoundBank.soundCount];
        this.loadSounds();
    }

    public abstract void loadSounds();

    /**
     * Plays a sound once, and only when volume is above zero; a missing entry or bad index is
     * swallowed silently.
     */
    public static final void playSound(int index) {
        if (volume > 0) {
            try {
                SoundBank.sounds[index].play(1);
            } catch (Exception ignore) {
            }
        }
    }
}
