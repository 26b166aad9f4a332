/**
 * Runs inside the MIDlet's class loader while the game thread waits at the sound question: sets
 * up the game world as the MIDlet does after the intro and loads a level through Game.step, with
 * the splash screen gone and the world not painted, so that checks drive it frame by frame.
 */
public final class World {

    public static Game start(int level) {
        FlippysFlyingFrenzy.splashScreen = null;
        if (FlippysFlyingFrenzy.gameWorld == null) {
            GameAssets.loadSprites(0);
            FlippysFlyingFrenzy.gameWorld = new Game();
            FlippysFlyingFrenzy.gameWorld.ready = false;
        }
        FlippysFlyingFrenzy.currentLevel = level;
        Game.state = Game.LOADING;
        FlippysFlyingFrenzy.gameWorld.step();
        return FlippysFlyingFrenzy.gameWorld;
    }

    /**
     * One frame of the loop with the given key pressed since the last frame.
     */
    public static void step(int key) {
        if (key >= 0) {
            GameScreen.prevKeyStates[key] = true;
        }
        FlippysFlyingFrenzy.gameWorld.step();
        GameScreen.clearPrevKeys();
    }
}
