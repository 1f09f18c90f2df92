/*
 * Plays sound effects by pack: SoundsDef.packs maps a pack id to sound ids and
 * SoundsDef.soundNames maps each sound id to a file name. A Sound is created lazily through
 * initSoundLater and cached in sounds the first time it is needed, either by preloading or by
 * playback. Playback checks the voice preferences, picks a random sound from the pack and plays
 * it; loadPacksOnMapLoad preloads two named packs, waiting briefly only on the first.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.util.Log;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadSounds;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.andengine.audio.sound.Sound;
import org.andengine.engine.Engine;

public class Sounds {
    /**
     * Cache of created sounds by sound id; null until initSoundLater creates the first one.
     */
    public static SparseArrayToGson<Sound> sounds = null;

    public static final String C_SOUND_PACK_FINISH_LOAD_ON_MAP_LOAD = "SOUND_PACK_FINISH_LOAD_ON_MAP_LOAD";
    public static final String C_SOUND_PACK_START_LOAD_ON_MAP_LOAD = "SOUND_PACK_START_LOAD_ON_MAP_LOAD";

    public static void initSounds(Context context, Engine engine) {
    }

    /**
     * The finish pack is loaded with waiting and the start pack without; nothing loads while no
     * packs are defined.
     */
    public static void loadPacksOnMapLoad() {
        if (SoundsDef.packs != null) {
            loadPack(LoadSounds.translateSoundPackIDString(Sounds.C_SOUND_PACK_FINISH_LOAD_ON_MAP_LOAD), true);
            loadPack(LoadSounds.translateSoundPackIDString(Sounds.C_SOUND_PACK_START_LOAD_ON_MAP_LOAD), false);
        }
    }

    /**
     * loads a pack of sound
     *
     * @param packId sound pack id
     */
    private static void loadPack(int packId, boolean doWaitUntilLoaded) {
        // Negative pack ids are skipped.
        if (packId > -1) {
            int[] soundLoadedForThisUnit = SoundsDef.packs.get(packId);
            if (soundLoadedForThisUnit != null) {

                for (int soundId : soundLoadedForThisUnit) {
                    // Sounds missing from the cache are created without playing, so preloading
                    // stays silent.
                    Sound snd = sounds != null ? sounds.get(soundId) : null;
                    if (snd == null) {
                        snd = initSoundLater(ZTSApplication.getContext(), soundId, false);
                    }

                    if (doWaitUntilLoaded && snd != null) {
                        waitSoundToFinishLoading(snd);
                    }
                }
            }
        }
    }

    /**
     * Spins on the calling thread until the sound reports loaded or 500 ms have passed; a timeout
     * returns quietly and the sound may still be loading.
     */
    private static void waitSoundToFinishLoading(Sound sound) {
        double maxWaitMillis = 500;
        double startingTime = System.currentTimeMillis();
        while (!sound.isLoaded()) {
            if (startingTime + maxWaitMillis < System.currentTimeMillis()) break;
        }
    }

    /**
     * The unit-voice preference only mutes the selected and affirm-move events, while the
     * all-voices preference mutes every event; both are checked here, so playSoundFromList is told
     * not to check again.
     */
    public static void playSoundFor(Context context, Ui.UiUnit uiUnit, Ui.UiUnit.ESoundEvents unitSoundEvent) {
        // if voices are muted, just don't play it!
        if ((unitSoundEvent == Ui.UiUnit.ESoundEvents.UNIT_SELECTED || unitSoundEvent == Ui.UiUnit.ESoundEvents.UNIT_AFFIRM_MOVE) && !
                Prefs.getBool(context, SettingsFragment.PREF_KEY_UNIT_VOICES, true)
                ) {
            return;
        }

        if (!Prefs.getBool(context, SettingsFragment.PREF_KEY_ALL_VOICES, true)) {
            return;     // all voices muted
        }

        // check which is the sound to be played ... and apply it!!
        Integer soundPackForUnitIfExistsOrNullIfNot = uiUnit.getSoundPack(unitSoundEvent);
        playSoundFromList(context, soundPackForUnitIfExistsOrNullIfNot, false);
    }

    public static void playSoundFromList(Context context, Integer soundPackForUnitIfExistsOrNullIfNot, boolean checkPrefsSounds) {
        Log.e("SOUND", "playing sound start:" + soundPackForUnitIfExistsOrNullIfNot);
        if (checkPrefsSounds && !Prefs.getBool(context, SettingsFragment.PREF_KEY_ALL_VOICES, true)) {
            return;     // all voices muted
        }

        if (soundPackForUnitIfExistsOrNullIfNot != null) {
            int[] soundPackOfagain = SoundsDef.packs.get(soundPackForUnitIfExistsOrNullIfNot);
            if (soundPackOfagain != null) {
                // The random value in [0, 1) is scaled to the last index and rounded; for a pack
                // of 3 sounds indices 0 and 2 each come up a quarter of the time and index 1 half.
                int rnd = (int) Math.round(Math.random() * (soundPackOfagain.length - 1));    // i'm choosing the sound to be played ^^
                int defaultSoundId = soundPackOfagain[0];
                int soundId = soundPackOfagain[rnd];
                Log.e("SOUND", "playing sound:" + soundId);

                Sounds.playSound(soundId, defaultSoundId);
            }
            else {
                // no sound set for this pack
                Log.e("SOUND", "No sounds initialized:" + soundPackForUnitIfExistsOrNullIfNot);
            }
        }
    }

    /**
     * Uses the cached sound when present; otherwise initSoundLater creates it with play set to
     * true.
     */
    public static void playSound(int soundId, int defaultSoundID) {
        Sound snd = sounds != null ? sounds.get(soundId) : null;
        if (snd == null) {
            snd = initSoundLater(ZTSApplication.getContext(), soundId, true);
        }

        if (snd != null) snd.play();
    }

    public static void playGlobalSound(Context context, Ui.UiUnit.ESoundEvents eSoundEvents) {
        if (Prefs.getBool(context, SettingsFragment.PREF_KEY_ALL_VOICES, true)) {
            // Only these four global events map to a pack; any other event yields null and nothing
            // is played.
            Integer soundPackId = eSoundEvents == Ui.UiUnit.ESoundEvents.GLOBAL_TC_OCCUPY ? Integer.valueOf(SoundsDef.SOUND_PACK_GLOBAL_TC_OCCUPY)
                    : eSoundEvents == Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_PRESS ? Integer.valueOf(SoundsDef.SOUND_PACK_GLOBAL_BUTTON_HUD)
                    : eSoundEvents == Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_SHOP_PRESS ? Integer.valueOf(SoundsDef.SOUND_PACK_GLOBAL_BUTTON_HUD_SHOP)
                    : eSoundEvents == Ui.UiUnit.ESoundEvents.GLOBAL_WAYPOINT_SET ? Integer.valueOf(SoundsDef.SOUND_PACK_GLOBAL_WAYPOINT_SET) : null;
            Sounds.playSoundFromList(context, soundPackId, false);
        }
    }

    /**
     * Builds the sound from the file name registered in SoundsDef.soundNames, using
     * GameForm.staticEngine, and stores it in the cache.
     */
    public static Sound initSoundLater(Context context, int soundId, boolean play) {
        String soundName = SoundsDef.soundNames.get(soundId);
        try {
            Sound snd;

            snd = FileManager.createSound(context, GameForm.staticEngine, soundName, play);
            if (sounds == null) sounds = new SparseArrayToGson<>();
            // Any earlier entry for this id is removed first, so the cache holds only the newly
            // created sound.
            sounds.remove(soundId);
            sounds.append(soundId, snd);
            return snd;
        } catch (FileNotFoundException e) {
            // A missing sound file is fatal and names the file; other IO or state errors return
            // null, so callers skip playback.
            throw new RuntimeException("SOUND MISSING, soundname:" + soundName + " err:" + Log.getStackTraceString(e));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
