import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds through MMAPI, /res/sound0.wav to sound8.wav. A device that cannot play
 * them is reported and the game goes on silent.
 */
public final class Sound {

    public static boolean enabled = true;
    private static Player[] players = new Player[9];

    public static void load() {
        for (int i = 0; i < players.length; i++) {
            try {
                InputStream is = "".getClass().getResourceAsStream("/res/sound" + i + ".wav");
                players[i] = Manager.createPlayer(is, "audio/x-wav");
                players[i].prefetch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while the sound setting is off or the sound did not load.
     */
    public static void play(int index) {
        if (!enabled || players[index] == null) {
            return;
        }
        try {
            players[index].stop();
            players[index].setMediaTime(0);
            players[index].start();
        } catch (Exception e) {
            // A sound that fails once stays silent.
            e.printStackTrace();
            players[index] = null;
        }
    }

    public static void stop() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
