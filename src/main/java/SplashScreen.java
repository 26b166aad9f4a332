/*
 * Drives the screens shown before play: a sound on/off prompt, three splash images each faded in
 * from and out to white, a logo with a loading bar, and an animated intro that runs the game scene
 * while Flippy rises. runGame runs on the game thread and waits in sleep-and-repaint loops.
 * Meanwhile paint, called on each canvas repaint, draws the current phase and advances Game.tick
 * and count. The two methods share state only through the flags and counters below.
 * FlippysFlyingFrenzy.run calls runGame twice: once to pass the prompt and splash, and again after
 * gameStarted is set, for the intro that ends when releaseResources clears introRunning.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    /**
     * True only while paint is running.
     */
    private boolean drawing = false;
    /**
     * Fade direction for the next flash: -1 fades from white to the image, and 1 fades from the
     * image to white. It flips after each flash, so flashes alternate, starting with a fade from
     * white.
     */
    private int flashDir = -1;
    /**
     * Shared by all instances. paint advances it once per intro frame while gameStarted is set,
     * and runGame sets it to 1 during the last splash flash, so a second runGame call does not
     * replay the splash.
     */
    private static int count = 0;

    // images
    public static Image htfLogo;
    public static Image logo;
    private Image splash1;
    private Image splash2;
    private Image splash3;
    private Image splashImg;

    // state
    private boolean sndSel = true;
    /**
     * While set, paint draws only the current splash image and its flash overlay, then returns.
     */
    private boolean start = false;

    public boolean gameStarted = false;
    public boolean loadingShown = false;
    public boolean introRunning = true;

    // flash
    private boolean flash = false;
    /**
     * Number of frames drawn so far in the current flash, from 0 to 13.
     */
    private int flashN = 0;

    // loading bar
    public int loadProgress = 0;
    /**
     * Number of file names in the first sprite list. The loading bar is full, and Fire is
     * accepted, when loadProgress equals this.
     */
    private int loadSteps = 0;

    public static int[] flashX;
    public static int[] flashY;

    // bonus
    private boolean sBon = false;
    private static int cBon = Integer.MAX_VALUE;

    // logo
    private boolean sLogo = false;
    /**
     * The logo shows from count 20 while count stays below cLogoX.
     */
    private int cLogo = 20;
    private int cLogoX = 60;

    // background fade
    private boolean sBg = false;
    /**
     * The background fade starts at count 60. bgOpacity is passed to the scene's scroll update on
     * every intro pass.
     */
    private int cBg = 60;
    private int bgOpacity = 512;

    // flyaway
    private boolean sFly = false;
    /**
     * Flippy starts rising at count 220, and the scene's final phase is set 40 counts later.
     */
    private int cFly = 220;

    // flippy
    public static int flippyY = FlippysFlyingFrenzy.screenHeight - 1;
    /**
     * Like flippyY, these are computed once at class initialisation from the screenHeight value at
     * that time, placing them on the last pixel row.
     */
    public static int flippyRef = FlippysFlyingFrenzy.screenHeight - 1;
    public static int flippyHomeY = FlippysFlyingFrenzy.screenHeight - 1;

    // speedcurve:
    public static int vAcc = 512 * 4;

    /**
     * Stage thresholds compared against count. While they, and cBon, hold Integer.MAX_VALUE they
     * are never reached, until setPhaseFrames moves them.
     */
    public static int cPhase1 = Integer.MAX_VALUE;
    private static int cPhase2 = Integer.MAX_VALUE;
    private static int cPhase3 = Integer.MAX_VALUE;
    private static int cPhase4 = Integer.MAX_VALUE;

    private int cBirdLeft = 28;
    private int cBirdMid = 12;
    private int cBirdRight = 47;

    public static int[] offYTable = new int[] { -3, -1, 0, 1, 3, 1, 0, -1 };

    public static int offX = 0;
    public static int offY = 0;

    /**
     * Recoil offsets after Flippy reaches rest, indexed by frames since cCol. Past the end they
     * hold on the last entry, (0, 0).
     */
    public int[] offX2 = new int[] { 2, 2, 3, 3, 1, 1, 0, 0 };
    public int[] offY2 = new int[] { 3, 3, 1, 1, 1, 1, 0, 0 };
    /**
     * The count at which Flippy reached its rest height, or -1 before that. The clamp in runGame
     * runs only while this is -1.
     */
    public int cCol = -1;
    /**
     * Horizontal offsets from cPhase2 on, holding at 2 after the sixth frame. paint applies these
     * after offX2, so they win when both apply.
     */
    public int[] offX3 = new int[] { -2, -2, -5, -5, 2, 2 };

    /**
     * Places the thresholds relative to the current count. For example, at count 300 phase 1
     * starts at 310, phase 2 at 356, phase 3 at 358, and phase 4 and the bonus both at 360.
     */
    public static void setPhaseFrames() {
        cPhase1 = count + 10;
        cPhase2 = count + 2*18 + 10;
        cPhase3 = count + 2*19 + 10;
        cPhase4 = count + 2*20 + 10;
        cBon = count + 2*20 + 10;
    }

    /**
     * If an image fails to load, the exception is swallowed and the images after it stay unloaded.
     */
    public SplashScreen() {
        try {
            htfLogo = Image.createImage("/res/htflogo.png");
            logo = Image.createImage("/res/logo.png");
            splash1 = Image.createImage("/res/splash1.png");
            splash2 = Image.createImage("/res/splash2.png");
            splash3 = Image.createImage("/res/splash3.png");
            splashImg = splash1;
        } catch (Exception e) {}

        loadSteps = GameAssets.spriteFileNames[0].length;
    }

    public final void runGame() {
        // Polls every 50 ms with a repaint until keyPressed answers the sound prompt.
        while (sndSel) {
            try {
                Thread.sleep(50L);
                FlippysFlyingFrenzy.canvas.requestRepaint();
            } catch (Exception e) {}
        }

        // Only a first run, with count still 0, shows the splash. Later calls find count at 1 or
        // more and skip it.
        if (!start && count == 0) {
            start = true;
        }

        if (start) {
            FlippysFlyingFrenzy.canvas.requestRepaint();
            try {
                // Each empty loop spins with 40 ms sleeps and repaints until paint ends the flash
                // after 14 frames. The first flash fades the image in from white, the 500 ms pause
                // holds it, and the second flash fades it back to white.
                for (flash = true; flash; Thread.sleep(40L), FlippysFlyingFrenzy.canvas.requestRepaint()) {}
                Thread.sleep(500L);
                for (flash = true; flash; Thread.sleep(40L), FlippysFlyingFrenzy.canvas.requestRepaint()) {}
            } catch (Exception e) {}

            splashImg = splash2;

            FlippysFlyingFrenzy.canvas.requestRepaint();
            try {
                for (flash = true; flash; Thread.sleep(40L), FlippysFlyingFrenzy.canvas.requestRepaint()) {}
                Thread.sleep(500L);
                for (flash = true; flash; Thread.sleep(40L), FlippysFlyingFrenzy.canvas.requestRepaint()) {}
            } catch (Exception e) {}

            splashImg = splash3;

            FlippysFlyingFrenzy.canvas.requestRepaint();
            try {
                for (flash = true; flash; Thread.sleep(40L), FlippysFlyingFrenzy.canvas.requestRepaint()) {}
                Thread.sleep(500L);

                count = 1;
                for (flash = true; flash; Thread.sleep(40L), FlippysFlyingFrenzy.canvas.requestRepaint()) {}
            } catch (Exception e) {}

            // Clearing start stops paint from drawing the splash, and the three images are dropped
            // so they can be collected.
            start = false;
            splash1 = null;
            splash2 = null;
            splash3 = null;

            System.gc();
        }

        if (gameStarted) {
            // FlippysFlyingFrenzy.run sets gameStarted only after GameAssets.loadSprites(0), so
            // these lookups come after sprite loading.
            FlippysFlyingFrenzy.flippyBodySprite = GameAssets.findSprite("flippyBody.kspr");
            FlippysFlyingFrenzy.flippyFaceSprite = GameAssets.findSprite("flippyFace.kspr");
            FlippysFlyingFrenzy.flippyHandSprite = GameAssets.findSprite("flippyHand.kspr");
            FlippysFlyingFrenzy.flippyHeadSprite = GameAssets.findSprite("flippyHead.kspr");

            // Sets the flippy's y position in the "rest" state
            flippyHomeY = FlippysFlyingFrenzy.screenHeight - (FlippysFlyingFrenzy.flippyHeadSprite.height + (FlippysFlyingFrenzy.flippyBodySprite.height - 7));

            while (introRunning) {
                // Disposing the splash clears introRunning, so this loop ends after the current
                // pass.
                if (Game.state == 100) {
                    FlippysFlyingFrenzy.disposeSplash();
                }

                if (sBon) {
                    Game.tick();
                }

                if (sBg) {
                    // Each pass loses 1/64 by integer division, for example 512 to 504. It snaps
                    // to 0 once below 100, before the step could round down to zero.
                    bgOpacity -= bgOpacity / 64;
                    if (bgOpacity < 100) {
                        bgOpacity = 0;
                    }
                }

                if (sFly) {
                    // rise with growing speed until the whole flippy is visible, then settle at rest
                    if (FlippysFlyingFrenzy.screenHeight - flippyY < FlippysFlyingFrenzy.flippyHeadSprite.height + (FlippysFlyingFrenzy.flippyBodySprite.height - 7)) {
                        // Speed is fixed point with 8 fractional bits. For example, vAcc 2048
                        // grows to 2560 and moves Flippy up 10 pixels, then 3200 moves it 12 and
                        // 4000 moves it 15.
                        vAcc += vAcc / 4;
                        flippyY -= vAcc >> 8;
                    }

                    if (FlippysFlyingFrenzy.screenHeight - flippyY >= FlippysFlyingFrenzy.flippyHeadSprite.height + (FlippysFlyingFrenzy.flippyBodySprite.height - 7) && cCol == -1) {
                        // Pins flippyY to the rest height, which removes any overshoot from the
                        // last step.
                        flippyY = FlippysFlyingFrenzy.screenHeight - (FlippysFlyingFrenzy.flippyHeadSprite.height + (FlippysFlyingFrenzy.flippyBodySprite.height - 7));
                        cCol = count;
                    }
                }

                Game.scene.updateScroll(bgOpacity);
                Game.scene.update();

                // A bird's frame is set when Game.tick reaches its timer. Ten frames later the
                // bird emits a particle and the timer moves on.
                if (Game.tick == cBirdLeft) {
                    GameScene.objects[1].startTick = Game.tick;
                }

                if (Game.tick == cBirdMid) {
                    GameScene.objects[0].startTick = Game.tick;
                }

                if (Game.tick == cBirdRight) {
                    GameScene.objects[2].startTick = Game.tick;
                }

                if (Game.tick == cBirdLeft + 10) {
                    GameScene.emitParticle(60, GameScene.objects[1].x + 1, GameScene.objects[1].y - 5, true);
                    // The next event for a bird comes 80 to 129 ticks later, because the absolute
                    // remainder is 0 to 49.
                    cBirdLeft += 80 + Math.abs(FlippysFlyingFrenzy.random.nextInt() % 50);
                }

                if (Game.tick == cBirdMid + 10) {
                    GameScene.emitParticle(10, GameScene.objects[0].x + 3, GameScene.objects[0].y - 11, true);
                    cBirdMid += 80 + Math.abs(FlippysFlyingFrenzy.random.nextInt() % 50);
                }

                if (Game.tick == cBirdRight + 10) {
                    GameScene.emitParticle(110, GameScene.objects[2].x - 1, GameScene.objects[2].y - 13, true);
                    cBirdRight += 80 + Math.abs(FlippysFlyingFrenzy.random.nextInt() % 50);
                }

                FlippysFlyingFrenzy.canvas.requestRepaint();

                try {
                    Thread.sleep(60L);
                } catch (Exception e) {}

                // Effects switch on by comparing count, as advanced by paint, with each start
                // value after the sleep. Once on, an effect stays on.
                if (count == cBon) {
                    sBon = true;
                }

                if (count == cLogo) {
                    sLogo = true;
                }

                if (count == cBg) {
                    sBg = true;
                }

                if (count == cFly) {
                    sFly = true;
                }

                if (count == cFly + 40) {
                    Game.scene.finalPhase = true;
                }
            }
        }
    }

    /**
     * Flags choose what is drawn: the sound prompt, the splash (which returns early), the loading
     * screen and the intro. Several of these can draw in one call when their flags are set
     * together.
     */
    public final void paint(Graphics g) {
        drawing = true;

        try {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            if (sndSel) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);

                g.setFont(FlippysFlyingFrenzy.smallBoldFont);

                String q = TextResources.localize("Sound") + "?";
                g.setColor(220, 220, 220);
                // Centred text with a light grey shadow one pixel right and down, drawn before the
                // dark copy.
                g.drawString(q, 1 + FlippysFlyingFrenzy.screenWidth / 2 - FlippysFlyingFrenzy.smallBoldFont.stringWidth(q) / 2, 1 + FlippysFlyingFrenzy.screenHeight / 2 - FlippysFlyingFrenzy.smallBoldFont.getHeight() / 2, 0);
                g.setColor(0x213A39);
                g.drawString(q, FlippysFlyingFrenzy.screenWidth / 2 - FlippysFlyingFrenzy.smallBoldFont.stringWidth(q) / 2, FlippysFlyingFrenzy.screenHeight / 2 - FlippysFlyingFrenzy.smallBoldFont.getHeight() / 2, 0);

                Game.drawLabel(g, TextResources.localize("On"), Game.optionOnY);
                Game.drawLabel(g, TextResources.localize("Off"), Game.optionOffY);
            }

            if (start) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);

                g.drawImage(splashImg, (FlippysFlyingFrenzy.screenWidth - splashImg.getWidth()) / 2, (FlippysFlyingFrenzy.screenHeight - splashImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                if (flash) {
                    // white overlay fading in or out, direction alternates per flash
                    int alpha;
                    if (flashDir == 1) {
                        // Alpha is 26 per frame drawn so far, then clamped. Fading in reaches 255
                        // at frame 10, fading out reaches 0 at frame 10, and frames 10 to 13 hold
                        // that value.
                        if ((alpha = flashN * 26) > 255) {
                            alpha = 255;
                        }
                    } else if ((alpha = 255 - flashN * 26) < 0) {
                        alpha = 0;
                    }

                    // White, with the computed alpha in the top byte, filled over the four-point
                    // polygon held in flashX and flashY.
                    dg.fillPolygon(flashX, 0, flashY, 0, 4, 0xFFFFFF + (alpha << 24));

                    flashN++;
                    // After the 14th frame the flash ends, which frees the waiting loop in
                    // runGame, and the next flash runs the other way.
                    if (flashN > 13) {
                        flashN = 0;
                        flash = false;
                        flashDir *= -1;
                        return;
                    }
                }
                return;
            }

            if (loadingShown) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);

                g.drawImage(htfLogo, FlippysFlyingFrenzy.screenWidth / 2 - htfLogo.getWidth() / 2, 30, Graphics.TOP | Graphics.LEFT);

                // The bar is screenWidth - 70 wide, centred, and 30 pixels above the bottom. On a
                // 176 by 208 screen that gives a width of 106 at x 35, y 178.
                Game.drawLoadingBar(g, FlippysFlyingFrenzy.screenWidth / 2 - (FlippysFlyingFrenzy.screenWidth - 70) / 2, FlippysFlyingFrenzy.screenHeight - 30, FlippysFlyingFrenzy.screenWidth - 70, 8, loadProgress, loadSteps, 0xDDDDDD, 0x213A39);
            }

            if (gameStarted) {
                // Game.tick and count advance once per painted frame, so intro timing follows
                // repaints rather than the 60 ms sleep.
                Game.tick++;
                count++;

                Game.scene.render(g);
                Game.scene.renderOverlay(g);

                if (sLogo && count < cLogoX) {
                    g.drawImage(logo, FlippysFlyingFrenzy.screenWidth / 2 - logo.getWidth() / 2, FlippysFlyingFrenzy.screenHeight / 2 - logo.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }

                if (sBon) {
                    Game.drawBonus(g);
                }

                if (sFly) {
                    if (cCol != -1) {
                        // Frames since rest, capped at the last index of the table.
                        offX = offX2[Math.min(count - cCol, offX2.length - 1)];
                        offY = offY2[Math.min(count - cCol, offY2.length - 1)];
                    }

                    if (count >= cPhase2) {
                        offX = offX3[Math.min(count - cPhase2, offX3.length - 1)];
                    }

                    if (count >= cPhase4) {
                        Game.drawFlippy(g, true, 0);
                    } else {
                        Game.drawFlippy(g, false, 0);
                    }

                    FlippysFlyingFrenzy.flippyHeadSprite.paint(g);

                    // Stages 0 to 4 follow the thresholds in order. If setPhaseFrames has not run,
                    // every threshold is Integer.MAX_VALUE and stage 0 is drawn.
                    if (count < cPhase1) {
                        Game.drawStage(g, 0);
                    } else if (count < cPhase2) {
                        Game.drawStage(g, 1);
                    } else if (count < cPhase3) {
                        Game.drawStage(g, 2);
                    } else if (count < cPhase4) {
                        Game.drawStage(g, 3);
                    } else {
                        Game.drawStage(g, 4);
                    }
                }

                // Resets the clip to the whole screen so the HUD is not limited by any clip set by
                // the drawing above.
                g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
                Game.renderHud(g);
            }
        } catch (Exception ex) {
            // An exception ends this frame's drawing and does not reach the caller.
            drawing = false;
            ex.printStackTrace();
        }

        drawing = false;
    }

    public final void keyPressed(int key) {
        if (sndSel) {
            // The left soft key turns sound on and the right one turns it off. Either key stores
            // the choice and frees runGame from its prompt loop.
            if (FlippysFlyingFrenzy.containsKey(key, FlippysFlyingFrenzy.softLeftKeys)) {
                Settings.put("sound", 1);
                Settings.update("sound");
                sndSel = false;
            }

            if (FlippysFlyingFrenzy.containsKey(key, FlippysFlyingFrenzy.softRightKeys)) {
                Settings.put("sound", 0);
                Settings.update("sound");
                sndSel = false;
            }
        }

        if (FlippysFlyingFrenzy.containsKey(key, FlippysFlyingFrenzy.fireKeys)) {
            // Fire acts only when loadProgress equals loadSteps.
            if (loadSteps == loadProgress) {
                releaseResources();
                FlippysFlyingFrenzy.disposeSplash();
            }
        }

        // Runs after every key, whatever phase the splash is in.
        GameScreen.clearPrevKeys();
    }

    /**
     * Keeps face frame 0 and drops frames 1 to 3. Clearing introRunning ends the intro loop in
     * runGame, with flippy placed at its rest height.
     */
    public final void releaseResources() {
        splashImg = null;
        FlippysFlyingFrenzy.flippyFaceSprite.frames[1] = null;
        FlippysFlyingFrenzy.flippyFaceSprite.frames[2] = null;
        FlippysFlyingFrenzy.flippyFaceSprite.frames[3] = null;
        htfLogo = null;

        System.gc();

        // Puts Flippy at the same height as flippyHomeY, so a skipped intro leaves it where the
        // rise would have ended.
        flippyY = FlippysFlyingFrenzy.screenHeight - (FlippysFlyingFrenzy.flippyHeadSprite.height + (FlippysFlyingFrenzy.flippyBodySprite.height - 7));
        introRunning = false;
    }
}
