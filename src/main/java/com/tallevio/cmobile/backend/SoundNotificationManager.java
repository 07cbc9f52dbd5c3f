package com.tallevio.cmobile.backend;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Diffuse les sons d'alerte (GLOSA, RHW, RLVW, IVS)
 */
public class SoundNotificationManager {
    /**
     * Minimum gap in milliseconds between two plays of the same sound. After a play at t=10000,
     * t=12000 is still refused and t=12001 plays.
     */
    public static final int MIN_PLAY_INTERVAL = 2 * 1000;

    private boolean enabled;
    private float volume;
    private SoundPool pool;
    private Map<Integer, Long> lastPlay = new HashMap<>();

    // IDs des sons chargés dans le SoundPool
    private int soundRhw;
    private int soundIvs;
    private int soundRlvw;
    private int soundGlosaIn;
    private int soundGlosaOut;

    /**
     * Constructeur
     */
    public SoundNotificationManager(MainService context) {
        this.enabled = PreferenceUtils.getBoolean(context, "play_sounds");
        this.volume = 1.0f;

        // SoundPool pour jouer plusieurs sons simultanément
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // At most three sounds play at once.
            pool = new SoundPool.Builder().setMaxStreams(3).build();
        } else {
            //noinspection deprecation
            pool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0/*quality*/);
        }

        // Chargement des sons
        soundGlosaIn = load(context, R.raw.sound_glosa_in);
        soundGlosaOut = load(context, R.raw.sound_glosa_out);
        soundRhw = load(context, R.raw.sound_rhw);
        soundRlvw = load(context, R.raw.sound_rlvw);
        soundIvs = load(context, R.raw.sound_ivs);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Charger le son en mémoire
     * @return ID du son
     */
    private int load(MainService context, int resourceId) {
        int soundId = pool.load(context, resourceId, 1/*priority*/);
        // Zero marks a sound as never played, so its first play skips the interval check.
        lastPlay.put(soundId, 0L);
        return soundId;
    }

    /**
     * Jouer le son
     * Le lecteur a une plage de fréquence ({@link #MIN_PLAY_INTERVAL}) qui doit être attendu entre deux lectures du même son,
     * pour ne pas jouer un son en continu en cas de réception de messages successifs
     */
    private synchronized boolean play(int soundId) {
        // Synchronized so concurrent calls read and update lastPlay consistently.
        if (enabled) {
            long now = System.currentTimeMillis();
            // Only IDs returned by load have an entry; any other ID would unbox null and throw.
            long lastPlay = this.lastPlay.get(soundId);
            if (lastPlay == 0 || now > (lastPlay + MIN_PLAY_INTERVAL)) {
                pool.play(soundId, /*leftVolume*/volume, /*rightVolume*/volume, /*priority*/0, /*loop*/0, /*rate*/1.0f);
                this.lastPlay.put(soundId, now);
            } else {
                LogFactory.getLog().log("Could not play sound n°" + soundId + ", last play was " + (now - lastPlay) + " ms");
            }
        }
        // Reports whether sounds are enabled, not whether this sound played; a throttled call
        // still returns true.
        return enabled;
    }

    public boolean playRlvw() {
        return play(soundRlvw);
    }

    public boolean playGlosaIn() {
        return play(soundGlosaIn);
    }

    public boolean playGlosaOut() {
        return play(soundGlosaOut);
    }

    public boolean playRhw() {
        return play(soundRhw);
    }

    public boolean playIvs() {
        return play(soundIvs);
    }

    public void release() {
        pool.release();
    }
}
