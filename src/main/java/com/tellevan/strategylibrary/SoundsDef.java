package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.LoadSounds;

public class SoundsDef {
    public static int AUTO_INCREMENT_START_FROM = 100000;

    /**
     * <Sound pack index, id of the sounds inside that pack>
     */
    public static SparseArrayToGson<int[]> packs = null;        // single sounds not here
    public static SparseArrayToGson<String> soundNames;
    public static int soundIDSequence = 0;
    /**
     * nextID starts above this value, so its first id is 100001, far from the addSound sequence 1,
     * 2, 3.
     */
    public static int lastAutoIncrementValue = 100000;
    /**
     * Fixed global pack ids, spaced 5 apart.
     */
    public static int SOUND_PACK_GLOBAL_TC_OCCUPY = 1000;
    public static int SOUND_PACK_GLOBAL_BUTTON_HUD = 1005;
    public static int SOUND_PACK_GLOBAL_BUTTON_HUD_SHOP = 1010;
    public static int SOUND_PACK_GLOBAL_WAYPOINT_SET = 1015;

    /**
     * generate auto increment so that there are no clash with the statically generated sequence incremented by 1 every time.
     *
     * @return next id not used yet
     */
    public static int nextID() {
        lastAutoIncrementValue++;
        return lastAutoIncrementValue;
    }

    public static void addSoundPackName(String name, int id) {
        if (LoadSounds.soundPacks == null) {
            LoadSounds.soundPacks = new SparseArrayToGson<>();
        }
        LoadSounds.soundPacks.append(id, new SoundPack(id, name));

        // A repeated name then points to the latest id.
        LoadSounds.soundPackNameToID.put(name, id);
    }

    /**
     * Adds a sound to the list of single sounds, returns the id of the sound (the existing one if the file name is already there)
     */
    public static int addSound(String soundFileName) {

        // Incremented even for a known file, so ids skip numbers: "a" gets 1, "a" again returns 1,
        // and "b" gets 3.
        soundIDSequence++;

        if (SoundsDef.soundNames == null) {
            SoundsDef.soundNames = new SparseArrayToGson<>();
        }

        int i = findIndexBySoundFileName(soundFileName);
        int soundId;

        if (i >= 0) {
            soundId = soundNames.keyAt(i);
        }
        else {
            soundNames.append(soundIDSequence, soundFileName);
            soundId = soundIDSequence;
        }

        return soundId;
    }

    /**
     * Returns the position in soundNames, not the key, or -1 if the name is absent.
     */
    private static int findIndexBySoundFileName(String fileName) {
        for (int i = 0; i < SoundsDef.soundNames.size(); i++) {
            int key = SoundsDef.soundNames.keyAt(i);
            if (ZTSPacket.cmpString(SoundsDef.soundNames.get(key), fileName)) {
                return i;
            }
        }
        return -1;
    }

    public static class SoundPack {
        public int id;
        public String soundPackName;

        public SoundPack(int id, String soundPackName) {
            this.id = id;
            this.soundPackName = soundPackName;
        }
    }
}
