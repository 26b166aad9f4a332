/*
 * Full-screen canvas that routes drawing and key input for the whole game. paint draws only after
 * requestRepaint has set repaintPending; the splash screen takes priority, and otherwise the game
 * world is drawn once it is ready. keyPressed and keyReleased map each key code through the
 * key-code groups in FlippysFlyingFrenzy onto the shared static keyStates slots. Each press also
 * copies all of keyStates into prevKeyStates, which stays set until clearPrevKeys runs. hideNotify
 * pauses the game, and initScreenSize records the canvas size and builds the splash flash
 * rectangle from it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    /**
     * Ten slots, but only indices 0 to 6 are written here: 0 fire, 1 left soft key, 2 right soft
     * key, 3 left, 4 right, 5 up, 6 down. Being static, the array is shared by every instance.
     */
    public static boolean[] keyStates = { false, false, false, false, false, false, false, false, false, false };
    /**
     * Snapshot of keyStates taken on each press; releases never clear it, so a press stays visible
     * here until clearPrevKeys runs.
     */
    public static boolean[] prevKeyStates = { false, false, false, false, false, false, false, false, false, false };
    /**
     * While false, paint returns at once, so repaints the platform asks for draw nothing until
     * requestRepaint sets it again.
     */
    public boolean repaintPending = false;

    public GameScreen() {
        // Passing false to GameCanvas keeps key events coming, so keyPressed and keyReleased are
        // called.
        super(false);
        setFullScreenMode(true);
    }

    /**
     * The platform calls this when the canvas leaves the screen; the game is paused only once a
     * game world exists.
     */
    public final void hideNotify() {
        if (FlippysFlyingFrenzy.gameWorld != null) {
            Game.pause();
        }
    }

    public final void initScreenSize() {
        try {
            FlippysFlyingFrenzy.screenWidth = getWidth();
            FlippysFlyingFrenzy.screenHeight = getHeight();
            // Corners in clockwise order, inset 15 px from the sides and 47 px from top and
            // bottom; on a 176 by 208 screen x is {15, 161, 161, 15} and y is {47, 47, 161, 161}.
            SplashScreen.flashX = new int[] { 15, FlippysFlyingFrenzy.screenWidth - 15, FlippysFlyingFrenzy.screenWidth - 15, 15 };
            SplashScreen.flashY = new int[] { 47, 47, FlippysFlyingFrenzy.screenHeight - 47, FlippysFlyingFrenzy.screenHeight - 47 };
        } catch (Exception unusedException) {
        }
    }

    public final void paint(Graphics graphics) {
        if (!this.repaintPending) {
            return;
        }
        try {
            if (FlippysFlyingFrenzy.splashScreen != null) {
                FlippysFlyingFrenzy.splashScreen.paint(graphics);
                this.repaintPending = false;
                return;
            }
            // Returning here leaves repaintPending true, so the next paint call tries again once
            // the world is ready.
            if (FlippysFlyingFrenzy.gameWorld == null || !FlippysFlyingFrenzy.gameWorld.ready) {
                return;
            }
            FlippysFlyingFrenzy.gameWorld.paint(graphics);
            this.repaintPending = false;
        } catch (Exception exception) {
            // If drawing throws, the flag is not cleared, so the next paint retries the whole
            // frame.
            exception.printStackTrace();
        }
    }

    public final void requestRepaint() {
        // The flag is set before repaint() so that paint sees it however soon the platform calls
        // it.
        this.repaintPending = true;
        repaint();
    }

    public final void keyPressed(int keyCode) {
        // Each group is tested on its own, so a code listed in several groups sets several slots.
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.fireKeys)) {
            keyStates[0] = true;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.softLeftKeys)) {
            keyStates[1] = true;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.softRightKeys)) {
            keyStates[2] = true;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.leftKeys)) {
            keyStates[3] = true;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.rightKeys)) {
            keyStates[4] = true;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.upKeys)) {
            keyStates[5] = true;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.downKeys)) {
            keyStates[6] = true;
        }
        // Copied after the slots are set, so the snapshot includes this key and every key still
        // held down.
        for (int index = 0; index < keyStates.length; index++) {
            prevKeyStates[index] = keyStates[index];
        }
        // The splash screen also gets the raw key code, on top of the slot flags set above.
        if (FlippysFlyingFrenzy.splashScreen != null) {
            FlippysFlyingFrenzy.splashScreen.keyPressed(keyCode);
            return;
        }
    }

    /**
     * Only keyStates is cleared; prevKeyStates keeps the earlier press until clearPrevKeys.
     */
    public final void keyReleased(int keyCode) {
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.fireKeys)) {
            keyStates[0] = false;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.softLeftKeys)) {
            keyStates[1] = false;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.softRightKeys)) {
            keyStates[2] = false;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.leftKeys)) {
            keyStates[3] = false;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.rightKeys)) {
            keyStates[4] = false;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.upKeys)) {
            keyStates[5] = false;
        }
        if (FlippysFlyingFrenzy.containsKey(keyCode, FlippysFlyingFrenzy.downKeys)) {
            keyStates[6] = false;
        }
    }

    /**
     * Clears all ten snapshot slots but leaves keyStates alone, so a key still held shows up in
     * the snapshot again only on its next press.
     */
    public static void clearPrevKeys() {
        for (int index = 0; index < prevKeyStates.length; index++) {
            prevKeyStates[index] = false;
        }
    }
}
