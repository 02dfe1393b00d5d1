/*
 * Loads the sounds named in /sfxSet.txt into the static SoundBank slots and applies one volume as
 * the gain of every loaded sound.
 */
import com.nokia.mid.sound.Sound;

import game.util.ResourceReader;
import game.util.SoundBank;
import game.util.Tokenizer;

public final class SoundPlayer extends SoundBank
{
    public SoundPlayer(final int count, final int volume) {
        super(count);
        // Called before any sound is loaded, so here it only records the volume.
        setVolume(volume);
    }
    
    /**
     * Only sounds already in their slots get the gain. loadSound does not set one itself.
     */
    public static final void setVolume(final int volume) {
        SoundBank.volume = volume;
        for (int i = 0; i < SoundBank.soundCount; ++i) {
            if (SoundBank.sounds[i] != null) {
                SoundBank.sounds[i].setGain(volume);
            }
        }
    }
    
    public final void loadSounds() {
    	loadSoundList("/sfxSet.txt");
    }
    
    /**
     * Each line names a file loaded as "/name.ott" into consecutive slots from 0. The loop stops
     * at the first failure, including a slot beyond the bank's size.
     */
    public static final void loadSoundList(final String path) {
        int slot = 0;
        try {
            final byte[] array = ResourceReader.readResource(path);
            final Tokenizer tokenizer = new Tokenizer(new String(array), "\n");
            while (tokenizer.hasMoreTokens()) {
                if (!loadSound(new StringBuffer().append("/").append(tokenizer.nextToken().trim()).append(".ott").toString(), slot++)) {
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public static final boolean loadSound(final String path, final int slot) {
        try {
            SoundBank.sounds[slot] = new Sound(ResourceReader.readResource(path), 1);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
