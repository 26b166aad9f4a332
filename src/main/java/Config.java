/**
 * Holds the guard table that the guarded methods compare their keys against, and starts the
 * program once the MIDlet is up.
 */
public final class Config {

    /**
     * One table of 20 slots: 0-7 the GameScene keys, 14-17 the GameAssets guards and 18-19 the
     * RopeChopper tokens.
     */
    public static final int[] guardKeys = new int[] { 31847, 7810, 39490, 21658, 23380, 50930, 33758, 37035, 0, 0, 0, 0, 0, 0, 21940, 11986, 27587, 37941, 8394, 41981 };

    private final FlippysFlyingFrenzy midlet;

    public Config(FlippysFlyingFrenzy midlet) {
        this.midlet = midlet;
    }

    /**
     * Runs init (strings, settings, high scores), then starts the game thread.
     */
    public void load() {
        midlet.reset();
        midlet.restartThread();
    }
}
