/*
 * Runs the MIDlet's life cycle and keeps game-wide state in statics: screen size, key tables,
 * fonts, Flippy sprites, the canvas, and the splash and game objects. The first startApp only
 * builds and loads a Config, and a later startApp starts a single game thread. That thread creates
 * the canvas, loads sound, runs the splash twice around sprite loading and Game construction, then
 * runs the game loop and destroys the app when the loop returns. init writes default settings on
 * first launch and loads text and high scores, and each path prints any exception and shows it in
 * an alert.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class FlippysFlyingFrenzy extends MIDlet implements Runnable {

    // SCREEN DIMENSIONS
    public static int screenWidth = 176;
    public static int screenHeight = 208;

    // HIGH SCORES & GAME
    public static HighScores highScores;
    public static Game gameWorld;
    public static SplashScreen splashScreen;

    // CANVAS
    public static GameScreen canvas;

    // INPUT
    public static int[] leftKeys = new int[]{52, -3};
    /**
     * Each table lists the key codes that count as one action, and containsKey accepts any of
     * them. Every action has two codes except the two soft keys, which have one each.
     */
    public static int[] rightKeys = new int[]{54, -4};
    public static int[] upKeys = new int[]{50, -1};
    public static int[] downKeys = new int[]{56, -2};
    public static int[] fireKeys = new int[]{53, -5};
    public static int[] softLeftKeys = new int[]{-6};
    public static int[] softRightKeys = new int[]{-7};

    // GAME STATE
    public static int currentLevel = 0;

    // UTILITY
    public static Random random = new Random();

    // FONTS
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // FLIPPY SPRITES
    public static Sprite flippyBodySprite;
    public static Sprite flippyFaceSprite;
    public static Sprite flippyHandSprite;
    public static Sprite flippyHeadSprite;

    // STARTUP COUNTER (for 2-step initialization)
    public static int startCount = 0;

    // The one game thread, started once
    private Thread gameThread;

    /**
     * Scans the table in order and returns true at the first match. An empty table gives false,
     * and a code listed twice changes nothing.
     */
    public static boolean containsKey(int keyCode, int[] keySet) {
        for (int i = 0; i < keySet.length; i++) {
            if (keySet[i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the current displayable before notifying the platform, so nothing stays on screen.
     * run calls this once its game loop returns or an exception has been reported.
     */
    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public static void collectGarbage() {
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        rt.totalMemory();
        rt.freeMemory();
    }

    /**
     * Game.pause is skipped until run has built gameWorld, so a pause during the splash or loading
     * only notifies the platform.
     */
    public final void pauseApp() {
        if (gameWorld != null) {
            Game.pause();
        }
        notifyPaused();
    }

    /**
     * Shows the message in an error alert on the display of GameAssets.game, then blocks the
     * calling thread for five seconds so the alert stays up before the caller goes on.
     */
    private static void showError(String message) {
        Alert alert = new Alert(
            "Error",
            message,
            null,
            AlertType.ERROR
        );
        Display.getDisplay(GameAssets.game).setCurrent(alert);
        try {
            Thread.sleep(5000L);
        } catch (Exception e) {
        }
    }

    public final void startApp() {
        // The first call only builds and loads the Config. Any later call, such as a resume,
        // goes to startGameThread, which starts no second thread. startCount is never reset, so
        // the first branch runs once per process.
        if (startCount == 0) {
            Config cfg = new Config(this);
            cfg.load();
            startCount = startCount + 1;
        } else {
            startGameThread();
        }
    }

    /**
     * Body of the game thread, and its steps must stay in this order. The canvas must be current
     * before the splash repaints. The first runGame handles the sound prompt and the splash
     * images. The second runGame, with gameStarted set, needs the sprites and Game built between
     * the two calls.
     */
    public final void run() {
        try {
            canvas = new GameScreen();
            System.gc();
            Display.getDisplay(this).setCurrent(canvas);

            try {
                Sound.load();
                Thread.sleep(500L);
                canvas.initScreenSize();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            splashScreen = new SplashScreen();
            splashScreen.runGame();

            // loadingShown makes the splash screen draw the logo and loading bar while sprites load
            // and the Game is built.
            currentLevel = -1;
            splashScreen.loadingShown = true;
            Sound.play(0);

            GameAssets.loadSprites(0);
            gameWorld = new Game();

            splashScreen.loadingShown = false;
            splashScreen.gameStarted = true;

            splashScreen.runGame();
            Sound.stop();
            gameWorld.run();
        } catch (Exception ex) {
            ex.printStackTrace();
            showError(ex.getMessage());
        }

        // Reached after the game loop returns or after an exception alert, so the app ends when
        // this thread finishes.
        destroyApp(true);
    }

    /**
     * Releases the splash screen's images, ends its intro loop, then drops the shared reference.
     * Callers must not use splashScreen after this.
     */
    public static void disposeSplash() {
        splashScreen.releaseResources();
        splashScreen = null;
    }

    /**
     * GameAssets.game is set first because showError takes its display from it.
     */
    public void init() {
        try {
            System.out.println("constructor");
            GameAssets.game = this;

            TextResources.loadStrings();

            // On first launch, sound and vibration are set to 1, and of the 20 level locks only
            // level 0 gets 1. The values are saved at once, so later launches take the else branch
            // and apply the stored sound value.
            if (!Settings.exists()) {
                System.out.println("TEST 1");
                Settings.put("sound", 1);
                Settings.put("vibra", 1);

                for (int i = 0; i < 20; i++) {
                    if (i == 0) {
                        Settings.put("levellock" + i, 1);
                    } else {
                        Settings.put("levellock" + i, 0);
                    }
                }

                Settings.save();
                System.out.println("TEST 2");
            } else {
                Settings.apply("sound");
            }

            highScores = new HighScores();
        } catch (Exception ex) {
            ex.printStackTrace();
            showError(ex.getMessage());
        }

        System.gc();
    }

    public void startGameThread() {
        try {
            // Once the game thread is started no further thread is started, so a later startApp,
            // even during the splash or loading, does not run a second game loop.
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showError(ex.getMessage());
        }
    }

    /**
     * Runs init again, which writes defaults only if no settings exist yet.
     */
    public void reset() {
        init();
    }

    /**
     * Goes through startGameThread, so nothing starts if the game thread already exists.
     */
    public void restartThread() {
        startGameThread();
    }
}
