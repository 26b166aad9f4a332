import javax.microedition.lcdui.Graphics;

/**
 * The game world: the play loop after the intro, the choice of friend and level, lives, levels,
 * pause and the high-score table, plus the drawing helpers that the intro calls.
 */
public final class Game {

    // States. 0 is play; the intro runs in it too, before run sets the choice screen.
    public static final int PLAY = 0;
    public static final int CHOOSE = 1;
    public static final int LOADING = 2;
    public static final int NAME = 3;
    public static final int TABLE = 4;

    // GameScreen key indices
    private static final int FIRE = 0, SOFT_RIGHT = 2, LEFT = 3, RIGHT = 4, UP = 5, DOWN = 6;

    public static final int LEVELS = 20;
    public static final int LIVES = 5;
    // Sprites loaded for a level: the in-game scene (3) and a friend's scene (11).
    private static final int LOAD_STEPS = 14;
    // Camera travel per tick in pixels
    private static final int SCROLL_SPEED = 2;
    // Ticks after a crash in which the chopper cannot be hit
    private static final int GRACE_TICKS = 50;

    public static RopeChopper player;
    public static GameScene scene;

    /**
     * The one game clock. The intro advances it in paint, play in the loop.
     */
    public static int tick = 0;
    public static int state = PLAY;
    public static int stateTime = 0;
    public static int fps = 25;
    public static boolean paused = false;
    public static int graceTicks = 0;
    public static int selectedCharacter = 0;

    public static int optionOnY = FlippysFlyingFrenzy.screenHeight / 2 + 20;
    public static int optionOffY = FlippysFlyingFrenzy.screenHeight / 2 + 40;

    public boolean ready = false;
    public int loadProgress = 0;

    private static int selectedLevel = 0;
    private static boolean running;
    private static StringBuffer playerName;
    private static Sprite loadingSprite, lockedSprite, unlockSprite;

    public Game() {
        // Built while the intro scene's sprites are loaded.
        scene = new GameScene();
        loadingSprite = GameAssets.findSprite("loading.kspr");
        lockedSprite = GameAssets.findSprite("lock_Locked.kspr");
        unlockSprite = GameAssets.findSprite("unlock.kspr");
        ready = true;
    }

    public static void tick() {
        tick++;
    }

    public static void pause() {
        paused = true;
    }

    private static void setState(int newState) {
        state = newState;
        stateTime = 0;
    }

    public static boolean levelUnlocked(int level) {
        return Settings.getSetting("levellock" + level) == 1;
    }

    /**
     * Runs until the player leaves from the choice screen.
     */
    public void run() {
        setState(CHOOSE);
        // The fire press that ended the intro chooses nothing here.
        GameScreen.clearPrevKeys();
        running = true;
        while (running) {
            step();
            GameScreen.clearPrevKeys();
            stateTime++;
            FlippysFlyingFrenzy.canvas.requestRepaint();
            FlippysFlyingFrenzy.canvas.serviceRepaints();
            try {
                Thread.sleep(1000 / fps);
            } catch (Exception e) {
            }
        }
    }

    private static boolean pressed(int key) {
        return GameScreen.prevKeyStates[key];
    }

    private static boolean held(int key) {
        return GameScreen.keyStates[key];
    }

    /**
     * One frame of the current state.
     */
    public void step() {
        switch (state) {
            case CHOOSE:
                if (pressed(LEFT)) selectedCharacter = (selectedCharacter + 2) % 3;
                if (pressed(RIGHT)) selectedCharacter = (selectedCharacter + 1) % 3;
                if (pressed(UP) && selectedLevel < LEVELS - 1) selectedLevel++;
                if (pressed(DOWN) && selectedLevel > 0) selectedLevel--;
                if (pressed(FIRE) && levelUnlocked(selectedLevel)) {
                    FlippysFlyingFrenzy.currentLevel = selectedLevel;
                    setState(LOADING);
                }
                if (pressed(SOFT_RIGHT)) running = false;
                break;
            case LOADING:
                loadProgress = 0;
                GameAssets.loadSprites(1);
                player = new RopeChopper(6, 60, 30, 104);
                GameScene.loadLevel(FlippysFlyingFrenzy.currentLevel);
                paused = false;
                setState(PLAY);
                break;
            case PLAY:
                if (paused) {
                    if (pressed(FIRE)) paused = false;
                    break;
                }
                if (graceTicks > 0) graceTicks--;
                int speed = GameScene.isRewinding ? 0 : SCROLL_SPEED;
                scene.updateScroll(speed << 8);
                int dx = speed, dy = 0;
                if (held(LEFT)) dx -= 2;
                if (held(RIGHT)) dx += 2;
                if (held(UP)) dy -= 3;
                if (held(DOWN)) dy += 3;
                // The chopper keeps pace with the camera and is not flown off the screen.
                int screenX = player.baseX - GameScene.cameraX + (player.segments[0][0] >> 8);
                if ((dx < speed && screenX + dx - speed < 0) || (dx > speed && screenX + dx - speed > FlippysFlyingFrenzy.screenWidth - 40)) dx = speed;
                player.moveAnchor(dx, dy, 0);
                player.update();
                scene.update();
                tick();
                break;
            case NAME:
                int last = playerName.length() - 1;
                if (pressed(UP)) playerName.setCharAt(last, (char) ('A' + (playerName.charAt(last) - 'A' + 1) % 26));
                if (pressed(DOWN)) playerName.setCharAt(last, (char) ('A' + (playerName.charAt(last) - 'A' + 25) % 26));
                // A record holds eight characters.
                if (pressed(RIGHT) && playerName.length() < 8) playerName.append('A');
                if (pressed(LEFT) && last > 0) playerName.setLength(last);
                if (pressed(FIRE)) {
                    HighScores.addScore(playerName.toString(), RopeChopper.score);
                    FlippysFlyingFrenzy.highScores.saveScores();
                    setState(TABLE);
                }
                break;
            case TABLE:
                if (pressed(FIRE)) {
                    RopeChopper.lives = LIVES;
                    RopeChopper.score = 0;
                    RopeChopper.pendingScore = 0;
                    setState(CHOOSE);
                }
                break;
        }
    }

    /**
     * The chopper was hit a second time: a life is lost and the camera rewinds, or the game is
     * over.
     */
    public static void crash() {
        RopeChopper.lives--;
        if (RopeChopper.lives <= 0) {
            gameOver();
            return;
        }
        player.reset();
        graceTicks = GRACE_TICKS;
    }

    /**
     * Past the distance limit: unlocks the next level and goes on to it, or ends the game after
     * the last one.
     */
    public static void finishLevel() {
        int next = FlippysFlyingFrenzy.currentLevel + 1;
        if (next >= LEVELS) {
            gameOver();
            return;
        }
        Settings.put("levellock" + next, 1);
        Settings.save();
        FlippysFlyingFrenzy.currentLevel = next;
        selectedLevel = next;
        setState(LOADING);
    }

    private static void gameOver() {
        RopeChopper.score += RopeChopper.pendingScore;
        RopeChopper.pendingScore = 0;
        if (HighScores.isHighScore(RopeChopper.score)) {
            playerName = new StringBuffer("A");
            setState(NAME);
        } else {
            setState(TABLE);
        }
    }

    public void paint(Graphics g) {
        int width = FlippysFlyingFrenzy.screenWidth, height = FlippysFlyingFrenzy.screenHeight;
        g.setClip(0, 0, width, height);
        if (state == PLAY && player != null) {
            scene.render(g);
            player.render(g);
            scene.renderOverlay(g);
            if (paused) {
                drawLabel(g, TextResources.localize("Paused"), height / 2);
            }
        } else {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, width, height);
        }
        if (state == LOADING) {
            loadingSprite.setPosition(width / 2 - loadingSprite.width / 2, height / 2 - loadingSprite.height);
            loadingSprite.paint(g);
            drawLoadingBar(g, 35, height - 30, width - 70, 8, loadProgress, LOAD_STEPS, 0xDDDDDD, 0x213A39);
        }
        if (state == CHOOSE) {
            Sprite[] friends = { GameScene.gigglesIntroSprite, GameScene.cuddlesIntroSprite, GameScene.toothyIntroSprite };
            Sprite friend = friends[selectedCharacter];
            friend.frame = 0;
            friend.setPosition(width / 2 - friend.width / 2, 40);
            friend.paint(g);
            drawLabel(g, "< >", 40 + friend.height / friend.frameCount + 4);
            String level = TextResources.localize("Level") + " " + (selectedLevel + 1);
            drawLabel(g, level, height / 2 + 20);
            Sprite lock = levelUnlocked(selectedLevel) ? unlockSprite : lockedSprite;
            lock.setPosition(width / 2 + FlippysFlyingFrenzy.smallBoldFont.stringWidth(level) / 2 + 4, height / 2 + 20);
            lock.paint(g);
        }
        if (state == NAME) {
            drawLabel(g, TextResources.localize("New high score"), 40);
            drawLabel(g, "" + RopeChopper.score, 60);
            drawLabel(g, playerName.toString() + "_", height / 2);
        }
        if (state == TABLE) {
            drawLabel(g, TextResources.localize("High scores"), 10);
            g.setFont(FlippysFlyingFrenzy.smallFont);
            for (int i = 0; i < HighScores.names.length; i++) {
                int y = 30 + i * (FlippysFlyingFrenzy.smallFont.getHeight() + 1);
                g.drawString(HighScores.names[i], 30, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(HighScores.scores[i], width - 30, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
        renderHud(g);
    }

    /**
     * A loading bar of selected out of count steps.
     */
    public static void drawLoadingBar(Graphics g, int x, int y, int width, int height, int selected, int count, int background, int foreground) {
        g.setColor(background);
        g.fillRect(x, y, width, height);
        g.setColor(foreground);
        g.fillRect(x, y, width * Math.min(selected, count) / Math.max(count, 1), height);
    }

    /**
     * Centres a label at y.
     */
    public static void drawLabel(Graphics g, String text, int y) {
        g.setFont(FlippysFlyingFrenzy.smallBoldFont);
        g.setColor(0x213A39);
        g.drawString(text, FlippysFlyingFrenzy.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The intro's closing prompt.
     */
    public static void drawBonus(Graphics g) {
        drawLabel(g, TextResources.localize("Press fire"), FlippysFlyingFrenzy.screenHeight / 4);
    }

    /**
     * Draws the pilot's body under the head and places the head, which the caller paints. A
     * flipped pilot is mirrored.
     */
    public static void drawFlippy(Graphics g, boolean flipped, int yOffset) {
        Sprite head = FlippysFlyingFrenzy.flippyHeadSprite;
        Sprite body = FlippysFlyingFrenzy.flippyBodySprite;
        int x = FlippysFlyingFrenzy.screenWidth / 2 + SplashScreen.offX;
        int y = SplashScreen.flippyY + SplashScreen.offY + yOffset;
        head.transform = flipped ? 2 : 0;
        body.transform = head.transform;
        head.setPosition(x - head.width / 2, y);
        body.setPosition(x - body.width / 2, y + head.height - 7);
        body.paint(g);
    }

    /**
     * The pilot's hand rises and the face changes with the stage, 0 to 4.
     */
    public static void drawStage(Graphics g, int stage) {
        Sprite head = FlippysFlyingFrenzy.flippyHeadSprite;
        Sprite body = FlippysFlyingFrenzy.flippyBodySprite;
        Sprite face = FlippysFlyingFrenzy.flippyFaceSprite;
        Sprite hand = FlippysFlyingFrenzy.flippyHandSprite;
        hand.transform = head.transform;
        hand.setPosition(body.x + body.width - hand.width / 2, body.y + 20 - stage * 6);
        hand.paint(g);
        face.transform = head.transform;
        face.frame = Math.min(stage, face.frames.length - 1);
        face.setPosition(head.x + head.width / 2 - face.width / 2, head.y + head.height / 2 - face.height / 2);
        face.paint(g);
    }

    /**
     * The soft-key hint of the current screen.
     */
    public static void renderHud(Graphics g) {
        if (state == CHOOSE) {
            g.setFont(FlippysFlyingFrenzy.smallFont);
            g.setColor(0x213A39);
            g.drawString(TextResources.localize("Exit"), FlippysFlyingFrenzy.screenWidth - 2, FlippysFlyingFrenzy.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Rotates (x, y) around (centerX, centerY) by angle degrees through the sine table.
     */
    public static int[] rotatePoint(int centerX, int centerY, int x, int y, int angle) {
        int sin = GameAssets.sineTable[angle % 360];
        int cos = GameAssets.sineTable[(angle + 90) % 360];
        int dx = x - centerX, dy = y - centerY;
        return new int[] { centerX + ((dx * cos - dy * sin) >> 8), centerY + ((dx * sin + dy * cos) >> 8) };
    }

    /**
     * numerator / denominator in 8-bit fixed point.
     */
    public static int fixedRatio(int denominator, int numerator) {
        return (numerator << 8) / denominator;
    }

    public static int fixedMul(int value, int ratio) {
        return (value * ratio) >> 8;
    }
}
