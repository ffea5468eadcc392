import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects and music: WAV resources from the game's archives, played through
 * javax.microedition.media. enabled is the sound option; while it is off nothing starts.
 */
final class Sound {
    static boolean enabled = true;
    /**
     * Keys are Integer resource ids; values are realized Players.
     */
    private static Hashtable players = new Hashtable();

    /** Drops every loaded sound. */
    static void reset() {
        stopAll();
        players.clear();
    }

    /** Loads resource id; a resource that does not play is left out, so playing it does nothing. */
    static void load(int id) {
        try {
            // A stream that is not playable WAV throws here. The catch below then skips it, so the
            // id stays absent.
            Player player = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.getArchive(id)), "audio/x-wav");
            // Realizing at load keeps that work out of play.
            player.realize();
            players.put(new Integer(id), player);
        } catch (Exception e) {
        }
    }

    /** Returns whether the sound started. */
    static boolean play(int id) {
        Player player = (Player) players.get(new Integer(id));
        // While sound is off, nothing starts, not even a looped sound through play(id, loops).
        if (!enabled || player == null)
            return false;
        try {
            // Stopping and rewinding first makes a sound already playing start over instead of
            // being ignored.
            player.stop();
            player.setMediaTime(0);
            player.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void play(int id, int loops) {
        Player player = (Player) players.get(new Integer(id));
        // A player already started is left alone. That way a loop requested every frame keeps
        // running, and setLoopCount, which throws on a started player, is never reached.
        if (player != null && player.getState() != Player.STARTED) {
            try {
                player.setLoopCount(loops);
            } catch (Exception e) {
            }
            play(id);
        }
    }

    static void stop(int id) {
        Player player = (Player) players.get(new Integer(id));
        try {
            if (player != null)
                player.stop();
        } catch (Exception e) {
        }
    }

    static void stopAll() {
        // stop ignores ids whose player is missing or fails, so one bad player does not end the
        // loop.
        for (java.util.Enumeration e = players.keys(); e.hasMoreElements();)
            stop(((Integer) e.nextElement()).intValue());
    }
}
