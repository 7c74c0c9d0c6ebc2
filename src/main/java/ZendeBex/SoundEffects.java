/*
 * Plays two WAV resources through MMAPI Players held in a static array that all instances share:
 * index 0 loops, index 1 plays once. Creating an instance opens the theme. play opens a missing
 * player when it is needed and starts it unless it is already started. init stops both sounds and
 * prefetches the crash, and release closes and clears every slot. If opening fails the slot stays
 * null, so later calls either try again or skip it.
 */
package ZendeBex;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The menu theme (0) and the crash (1), played through the phone's media players.
public class SoundEffects {
    private static final String[] files = {"/res/MGP_theme_mono.wav", "/res/MGP_FX_crash_11.wav"};
    private static Player[] players = new Player[2];

    public SoundEffects() {
        players[0] = open(0);
    }

    private static Player open(int sound) {
        try {
            // Any exception from creating or realizing the player yields null instead of
            // propagating.
            Player player = Manager.createPlayer(SoundEffects.class.getResourceAsStream(files[sound]), "audio/x-wav");
            player.realize();
            if (sound == 0) {
                // A loop count of -1 repeats the theme until it is stopped.
                player.setLoopCount(-1);
            }
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    public void play(int sound) {
        if (players[sound] == null) {
            players[sound] = open(sound);
        }
        // A sound that is already playing is not restarted, so repeated calls while it runs have
        // no effect.
        if (players[sound] != null && !isPlaying(sound)) {
            try {
                players[sound].start();
            } catch (Exception e) {
            }
        }
    }

    public static boolean isPlaying(int sound) {
        return players[sound] != null && players[sound].getState() == Player.STARTED;
    }

    public static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (isPlaying(i)) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void release() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    // Before a race: the theme stops and the crash sound is made ready.
    public static void init() {
        stopAll();
        if (players[1] == null) {
            players[1] = open(1);
        }
        try {
            // Prefetching gets the player's resources ready, so a later start has less to do;
            // failures are ignored.
            players[1].prefetch();
        } catch (Exception e) {
        }
    }
}
