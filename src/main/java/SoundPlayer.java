/*
 * Drives the media API through static state: music and sound are static, so every instance,
 * including the throwaway one in playMusic, works on the same two Players. A file becomes a
 * realized, prefetched MIDI Player with a loop count; start does nothing while level is 0, so a
 * Player can be loaded silently and started after setVolume. The volume applied is level times 10
 * on the platform's 0 to 100 scale. tick must run each frame to close a finished sound effect.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound effects through the phone's media API. There is one music Player, looping:
 * MainCanvas.soundPlayer and the level's triggers both play through it, so stopping either stops the
 * music. A sound effect plays once in a Player of its own. Music n is "/music<n>.mid" and sound n
 * "/sound<n>.mid"; a missing file plays nothing.
 */
public class SoundPlayer {
    static Player music;
    static Player sound;

    /**
     * The sound screen's level, 0 to 10. At 0 nothing starts.
     */
    static int level;

    public SoundPlayer() {
    }

    /**
     * The game is not kept; both constructors leave all state in the statics.
     */
    public SoundPlayer(GameScreen game) {
    }

    /**
     * Loads music track, replacing the music loaded before, without starting it.
     */
    public void prepare(int track) {
        // Closing first keeps at most one music Player allocated.
        close(music);
        // A loop count of -1 loops without end.
        music = create("/music" + track + ".mid", -1);
    }

    public void setVolume(int level) {
        SoundPlayer.level = level;
        applyVolume(music);
        applyVolume(sound);
    }

    public void play() {
        start(music);
    }

    public void stop() {
        stopLoop();
    }

    public static void playMusic(int track) {
        // A new instance is enough because prepare works only on the statics.
        new SoundPlayer().prepare(track);
        start(music);
    }

    public static void playSound(int id) {
        // A new effect cuts off the one still playing.
        close(sound);
        sound = create("/sound" + id + ".mid", 1);
        start(sound);
    }

    public static void stopLoop() {
        if (music != null) {
            try {
                music.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopAll() {
        stopLoop();
        close(sound);
        sound = null;
    }

    /**
     * Called every frame of play: frees the sound effect's Player once it has finished.
     */
    public static void tick() {
        // Any state but STARTED means the effect ended or never started, as when level was 0, so a
        // silent effect is also freed on the next tick.
        if (sound != null && sound.getState() != Player.STARTED) {
            close(sound);
            sound = null;
        }
    }

    private static Player create(String file, int loops) {
        InputStream in = SoundPlayer.class.getResourceAsStream(file);
        if (in == null) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(in, "audio/midi");
            // Realize and prefetch happen here, so start only has to begin playback.
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            return player;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void start(Player player) {
        // The Player stays loaded while level is 0, so play can start it once setVolume raises the
        // level.
        if (player == null || level <= 0) {
            return;
        }
        applyVolume(player);
        try {
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private static void applyVolume(Player player) {
        // getControl is not called on a closed Player, which would throw IllegalStateException.
        if (player == null || player.getState() == Player.CLOSED) {
            return;
        }
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            // Level 3 becomes volume 30; level 10, the top, becomes 100.
            volume.setLevel(level * 10);
        }
    }

    private static void close(Player player) {
        if (player != null) {
            player.close();
        }
    }
}
