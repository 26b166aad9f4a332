/*
 * Runs one side-scrolling play scene: it loads sprites, holds the level's objects, hazard trees
 * and particles in static arrays, moves them once per tick and paints them. Each tick, update
 * drains the pending score, moves clouds and leaves, clears the touch flags, tests collisions,
 * moves objects and particles, and updateScroll moves the camera. render paints background,
 * particles and objects, and renderOverlay paints the HUD and front layers. Objects and hazards
 * are scanned only inside windows starting at firstActive and firstHazard. Nearly every method
 * first compares one scene key field with a Config.guardKeys entry and returns at once, or returns
 * null, false or 0, when they differ.
 */
import javax.microedition.lcdui.Graphics;

final public class GameScene {

    /**
     * Glyph strip for drawPaddedNumber, which uses the character's digit value as the frame index;
     * the constructor gives it ten frames to match digits 0 to 9.
     */
    private static Sprite fontSprite;
    /**
     * Painted at (2, 2) in the HUD; its width also places the lives number just to its right.
     */
    public static Sprite lifeSprite;
    /**
     * drawComboBar paints five copies of the off sprite first, then paints the on sprite over them
     * inside a clip whose width follows the combo count.
     */
    private static Sprite comboOnSprite;
    private static Sprite comboOffSprite;

    /**
     * Charges consumed by emitParticle: ids 163, 113, 13, 263, 63, 213 and 413 each take one from
     * hop, boost, bomb, swap, dash, glide and shield in that order. When a count is 0 the emit is
     * dropped. loadLevel restores these starting values.
     */
    public static int hopCount = 2;
    public static int boostCount = 2;
    public static int bombCount = 2;
    public static int swapCount = 1;
    public static int dashCount = 1;
    public static int glideCount = 1;
    public static int shieldCount = 1;

    /**
     * update calls Game.finishLevel on every tick in which cameraX is above this value, after
     * moving all pending score into score.
     */
    public static int distanceLimit = 10000;

    /**
     * cameraX and cameraY are subtracted from every world position before drawing. updateScroll
     * derives cameraX from scrollPosition >> 8. resetAfterDeath sets resumeX to cameraX minus 300,
     * clamped at 0, as the target of the rewind.
     */
    public static int cameraX, cameraY, resumeX;

    /**
     * Set by resetAfterDeath. While true, scrollPosition does not advance, and updateObjects and
     * checkCollisions skip their work. updateScroll clears it once the camera reaches resumeX, and
     * loadLevel clears it directly.
     */
    public static boolean isRewinding = false;

    /**
     * Camera x in fixed point with 8 fractional bits. A delta of 512 passed to updateScroll moves
     * the camera 2 pixels.
     */
    public static long scrollPosition;

    /**
     * Half of the amount by which the screen is taller than 208. A 220-pixel screen gives 6; a
     * 200-pixel screen gives -4, since Java division truncates toward zero.
     */
    public static int offsetTop = (FlippysFlyingFrenzy.screenHeight - 208) / 2;
    /**
     * The rest of the height difference, negated. For 220 it is -(12 - 6) = -6; for 200 it is -(-8
     * - (-4)) = 4.
     */
    public static int offsetBottom = (FlippysFlyingFrenzy.screenHeight - 208 - offsetTop) * -1;

    /**
     * Screen-sized box that updateScroll moves to the camera. Particles and objects are culled
     * against it, and emitParticle drops most emits whose point lies outside it.
     */
    public static Box viewport = new Box(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);

    /**
     * Ground y for particles, objects and bounces. For even screen heights below 208 the formula
     * gives 188; for example 200 + 4 + 4 - 20 = 188. The constructor sets 188 directly on taller
     * screens, so both paths end at 188.
     */
    public static int groundLine = FlippysFlyingFrenzy.screenHeight + Math.abs(offsetBottom) + Math.abs(offsetTop) - 20;

    /**
     * scoreHit stores Game.tick here each time it scores a hit while the player has not exploded.
     */
    public static int lastHitTick = -1;

    /**
     * Level objects, filled in order at objectCount by spawnObject. Loops read slots firstActive
     * to firstActive + activeWindow - 1, so that range must stay inside the 200 slots.
     */
    public static Box[] objects = new Box[200];
    /**
     * One-slot list that renderOverlay passes to drawObjects; clearTouchFlags empties it on every
     * update.
     */
    private Box[] touchedScratch = new Box[1];
    /**
     * Tree boxes of type 101. Their x values grow with the index, since both resetLevelObjects and
     * spawnHazard fill them in x order. The windowed scans in update, resetAfterDeath and
     * collidesHazard rely on that order.
     */
    private static Box[] hazards = new Box[100];
    /**
     * Next free slot in objects and in hazards; spawnObject and spawnHazard write there and then
     * increment.
     */
    public static int objectCount, hazardCount;
    /**
     * Ten particle rows for the burning-log sparks. drawEmbers adds the log's x to p[0] and lifts
     * p[1] by groundLine - y, so the rows hold positions relative to the fire log. advanceEmbers
     * moves them every tick.
     */
    public static final int[][] embers = new int[10][10];
    public static int emberCount = 0;

    public static Sprite spikesSprite, rockSprite;

    public static Sprite powerlineSprite, grenadeSprite, numbersSprite;

    public static Sprite lakeSprite, signSprite;
    public static Sprite logSprite, logsSprite, torchSprite, trapSprite, sawSprite, birdieSprite;

    public static Sprite laserGadgetSprite, tripwireSprite, dynamiteSprite, batterySprite, barbwireSprite, fireworksSprite;

    public static Sprite knifeSprite, talismanSprite, fanSprite, fanbladeSprite, ironSprite, flamethrowerSprite;
    public static Sprite thundercloudSprite;

    public static Sprite cuddlesIntroSprite, gigglesIntroSprite, toothyIntroSprite;

    /**
     * Ping-pong frame sequence. drawBirdie indexes it with Game.tick / 2, so each frame shows for
     * 2 ticks and the cycle lasts 12 ticks.
     */
    public static final byte[] birdieFrames = new byte[] {0, 1, 2, 3, 2, 1};

    /**
     * Twelve vertical offsets that sum to 0. wobbleObject subtracts one of them per tick, so over
     * 12 consecutive ticks an object ends back at its starting height. The thundercloud draw adds
     * one for a bob.
     */
    public static final byte[] bobOffsets = new byte[] {0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1};

    /**
     * One entry per object type 0 to 21, read by scoreHit.
     */
    public static final int[] pointValues = {40, 90, 120, 110, 140, 10, 50, 170, 100, 60, 130, 30, 160, 30, 180, 80, 150, 70, 20, 200, 85, 35};

    /**
     * Per-type damage table read by scoreHit, which adds a sixth of it to RopeChopper.damage; type
     * 6 gives 50 / 6 = 8.
     */
    public static final int[] damageValues = {40, 90, 120, 110, 140, 10, 50, 170, 100, 60, 130, 30, 160, 30, 180, 80, 150, 70, 20, 200, 85, 35};

    public static Sprite branchesSprite, leafClustersSprite;

    /**
     * The object window covers 15 slots from firstActive, and the hazard window starts at
     * firstHazard. Both starts only move forward during play; loadLevel and resetLevelObjects put
     * them back to 0.
     */
    private static int firstActive = 0, activeWindow = 15, firstHazard = 0;

    /**
     * Number of hazards from firstHazard that collidesHazard tests and drawBackground draws.
     */
    private int hazardWindow = 5;

    public Sprite [] treeTopSprites = new Sprite[3];

    /**
     * Bottom edges of the three canopy bands, drawn from back to front. drawBackground fills from
     * the top of the screen down to each line minus cameraY, then lays a tree-top strip at that
     * line.
     */
    public static int skyLine = 70;
    public static int midLine = 56;

    public static int frontLine = 32;

    public Sprite cloudsSprite;

    /**
     * Three clouds, four ints each: frame, x, y offset and leftward speed per tick. update moves
     * and respawns them, and drawBackground shifts x by eighthScroll.
     */
    public int [] cloudData = new int[] {0, 10, 0, 1, 1, FlippysFlyingFrenzy.screenWidth / 2, 0, 1, 2, FlippysFlyingFrenzy.screenWidth - 30, 0, 1};

    public Sprite skySprite;

    /**
     * Sky strip y. It is centred on the screen by default; the constructor recentres it on 104 for
     * screens 208 or taller.
     */
    public static int skyY;

    public Sprite [] groundSprites = new Sprite[2];

    /**
     * Tops of the back and middle ground strips. The constructor sets them to 128 and 148 on
     * screens 208 or taller.
     */
    public static short groundTop = (short) (FlippysFlyingFrenzy.screenHeight + Math.abs(offsetBottom) + Math.abs(offsetTop) - 80);
    public static short midGroundTop = (short) (FlippysFlyingFrenzy.screenHeight + Math.abs(offsetBottom) + Math.abs(offsetTop) - 60);

    public Sprite [] farTreeSprites = new Sprite[3];

    /**
     * The far tree strip sits 28 pixels above groundTop; the constructor recomputes it after
     * groundTop may have changed.
     */
    public static short farTreeY = (short) (groundTop - 28);

    /**
     * Starting x of the three far-tree strips, also used to place the Tree03 and Tree02 pairs.
     * Those positions wrap with period screenWidth + 100.
     */
    public static final short [] parallaxOffsets = new short [] {15, 100, 200};

    public Sprite leavesSprite;
    /**
     * Six leaves, four ints each: world x, y, x step and y step. update adds the steps each tick
     * and respawns a leaf that leaves the screen or drops below groundLine.
     */
    public int [] leafData = new int [] {0, 0, 1, 2, 90, 120, 2, 1, 30, 0, 1, 2, 90, 50, 2, 1, 89, 90, 1, 2, 190, 20, 2, 1};

    public static Sprite [] treeSprites = new Sprite[3];

    /**
     * By use, drawBackground draws Tree03 at bushY and Tree02 at flowerY, while drawTree01 and
     * spawnHazard use treeBaseY. The constructor sets flowerY to groundTop - 88 on tall screens
     * instead of - 85.
     */
    public static short bushY = (short) (groundTop - 65), flowerY = (short) (groundTop - 85), treeBaseY = (short) (groundTop - 115);

    public Sprite [] flowerSprites = new Sprite[2];

    /**
     * Six flowers, three ints each: sprite index, world x and y offset. drawBackground draws them
     * at offset + 188 - cameraY and respawns any that pass the left edge.
     */
    public int [] flowerData = new int [] {0, 10, 0, 1, 20, 0, 0, FlippysFlyingFrenzy.screenWidth - 30, 0, 1, FlippysFlyingFrenzy.screenWidth / 2, 0, 1, 110, 0, 0, 60, 0};

    public Sprite bushSprite;

    /**
     * Three bushes, two ints each: frame and x in a layer that moves at twice the camera speed.
     * drawBushRow reads them in renderOverlay.
     */
    public int [] bushData = new int[] {0, 60, 1, 137, 0, 237};

    /**
     * Row count of particles and the modulus used to wrap particleIndex.
     */
    private static int maxParticles = 400;

    // Particle rows: [0] x << 8, [1] y << 8, [2] x speed, [3] y speed, [4] x direction, [5] kind,
    // [6] size, [7] y direction, [8] spawn tick, [9] alive flag.
    public static int [][] particles = new int [maxParticles][10];

    /**
     * A second ring of 50 rows with the same layout. renderOverlay draws it after objects, so
     * these particles appear above the main ones.
     */
    public static int [][] smallParticles = new int [50][10];

    /**
     * Next slot in particles to overwrite; the modulus in emitParticle keeps it in 0 to 399.
     */
    private static int particleIndex = 0;

    private static int smallParticleIndex = 0;

    /**
     * Buffer that the current emitParticle call writes into: particles, smallParticles or embers.
     */
    public static int[][] activeParticles;

    /**
     * Shared box for culling and hit tests. Every use overwrites all four fields, so no value
     * carries over between calls.
     */
    public Box scratchRect = new Box();

    public static Sprite fireSprite;

    public static Sprite fireSparkSprite;

    public static Sprite dustSprite;

    public static Sprite smokeSprite;

    public static Sprite balloonBlueSprite;

    public static Sprite balloonRedSprite;

    public static Sprite balloonYellowSprite;

    public static Sprite balloonPopSprite;

    public static Sprite bubbleSprite;

    public static Sprite goreSprite;

    public static Sprite featherSprite;

    /**
     * When true, balloon particles of kinds 10, 60 and 110 switch to the pop animation at age 149
     * and are removed after age 155.
     */
    public boolean finalPhase = false;

    /**
     * Cleared by clearTouchFlags at the start of each update and set when the head box touches a
     * type-2 object.
     */
    public boolean inLake = false;

    /**
     * Contacts from this tick. clearTouchFlags nulls them and checkCollisions sets them within the
     * same update. drawPowerline, drawBatteryTarget and drawLaserAt compare against them to draw
     * bolts or smoke to the player.
     */
    public static Box grabbedObjectA = null, grabbedObjectB = null, lockedTargetA = null, lockedTargetB = null, lastHitObject = null;

    private int direction = 1;

    /**
     * Row in particles of the one type-11 bar, or -1 when there is none; emitParticle fills it and
     * updateParticles releases it.
     */
    public static int bonusIndex = -1;
    /**
     * One-shot flags read by the next emit whose id % 50 is 0 or 13, which then clears them. The 0
     * case reads only randomVelocityNext. An emit dropped earlier, by the viewport gate or an
     * empty charge, leaves the flag set for a later emit.
     */
    private static boolean randomVelocityNext = false;
    private static boolean zeroVelocityNext = false;

    /**
     * Twenty values drawn once in the constructor. nextRandom cycles through them, so the same
     * sequence repeats every 20 calls.
     */
    private static int[] randomPool = new int[20];
    private static int randomIndex = 0;
    /**
     * cameraX shifted right by 1, 2 and 3, computed in update for the parallax layers; cameraX 400
     * gives 200, 100 and 50.
     */
    private int halfScroll, quarterScroll, eighthScroll;
    /**
     * The last two object indices that scored. -2 marks an empty slot and matches neither a slot
     * index nor -1.
     */
    private static int[] recentHits = new int[] {-2, -2};

    /**
     * Combo counter shown out of 5 by drawComboBar. It is reset when the last hit object's right
     * edge is 45 pixels past the viewport's left edge, and on load or death.
     */
    private static int comboCount = 0;

    /**
     * Camera x carried between updateScroll calls before the shake offset is applied.
     */
    private int scrollSnap;

    /**
     * Tick of the last combo bonus; drawComboBar blinks the lit bar on odd ticks for 20 ticks
     * after it.
     */
    private static int lastComboTick = -1;

    /**
     * Damage beyond which scoreHit calls RopeChopper.markFinished; the constructor sets it to the
     * last damage threshold plus 833.
     */
    private static int finishThreshold = 1200;

    /**
     * Thundercloud chase state. A body hit on a type-19 object starts it, and update and render
     * move and draw the cloud at world x dangerX.
     */
    private static boolean dangerActive = false;

    private static int lastDangerTick = -1, dangerX = -1;

    /**
     * The eight keys, in this order, are compared with Config.guardKeys[0] to [7] at the top of
     * nearly every method.
     */
    public static int introSceneKey = 31847;
    public static int menuSceneKey = 7810;
    public static int levelSceneKey = 39490;
    public static int overlaySceneKey = 21658;
    public static int pauseSceneKey = 23380;
    public static int resultSceneKey = 50930;
    public static int reloadSceneKey = 33758;
    public static int loadingSceneKey = 37035;

    public GameScene() {
        // Reads the last entry of RopeChopper.damageThresholds, so that table must be filled
        // before the scene is built.
        finishThreshold = RopeChopper.damageThresholds[RopeChopper.damageThresholds.length - 1] + 833;
        for (int i = 0; i < randomPool.length; i++)
            randomPool[i] = FlippysFlyingFrenzy.random.nextInt();
        // Sprite loading comes first because skyY, spawnObject and the ember fill below read
        // sprite sizes and groundLine.
        skySprite = GameAssets.findSprite("Sky.kspr");
        comboOffSprite = GameAssets.findSprite("combo_off.kspr");
        comboOnSprite = GameAssets.findSprite("combo_on.kspr");

        lifeSprite = GameAssets.findSprite("life.kspr");
        fontSprite = GameAssets.findSprite("font.kspr");
        // Ten frames so drawPaddedNumber can use frames 0 to 9.
        fontSprite.animated = true;
        fontSprite.frameCount = 10;
        // Centres the sky vertically; a 200-pixel screen with a 100-pixel sky gives 100 - 50 = 50.
        skyY = (FlippysFlyingFrenzy.screenHeight >> 1) - ((skySprite.height) >> 1);
        // Short screens get a positive cameraY of |offsetTop|. Taller screens get a negative one
        // and fixed layout values, so that for example on a 240-pixel screen offsetTop is 16, and
        // drawing at y - cameraY moves the 208-tall layout 16 pixels down.
        if (FlippysFlyingFrenzy.screenHeight < 208) {
            cameraY = Math.abs(offsetTop);
        } else {
            cameraY = -Math.abs(offsetTop);
            groundLine = 188;
            groundTop = 128;
            midGroundTop = 148;
            bushY = (short) (groundTop - 65);
            flowerY = (short) (groundTop - 88);
            treeBaseY = (short) (groundTop - 115);
            skyY = 104 - (skySprite.height >> 1);
        }
        // Recomputed because the taller-screen branch may have changed groundTop.
        farTreeY = (short) (groundTop - 28);
        System.out.println("OFFSET TOP: " + offsetTop);
        System.out.println("OFFSET BOTTOM: " + offsetBottom);
        System.out.println("realY: " + cameraY);
        spikesSprite = GameAssets.findSprite("spikes.kspr");
        rockSprite = GameAssets.findSprite("rock.kspr");
        powerlineSprite = GameAssets.findSprite("powerline.kspr");
        grenadeSprite = GameAssets.findSprite("Grenade.kspr");
        numbersSprite = GameAssets.findSprite("numbers.kspr");
        // Five frames; drawGrenade shows frames 1 to 4 as a countdown.
        numbersSprite.animated = true;
        numbersSprite.frameCount = 5;
        lakeSprite = GameAssets.findSprite("lake.kspr");
        signSprite = GameAssets.findSprite("sign.kspr");
        logSprite = GameAssets.findSprite("log.kspr");
        logsSprite = GameAssets.findSprite("logs.kspr");
        torchSprite = GameAssets.findSprite("torch.kspr");
        trapSprite = GameAssets.findSprite("trap.kspr");
        trapSprite.animated = true;
        trapSprite.frameCount = 4;
        sawSprite = GameAssets.findSprite("saw.kspr");
        sawSprite.animated = true;
        sawSprite.frameCount = 3;
        birdieSprite = GameAssets.findSprite("birdie.kspr");
        birdieSprite.animated = true;
        birdieSprite.frameCount = 4;
        laserGadgetSprite = GameAssets.findSprite("laserGadget.kspr");
        laserGadgetSprite.animated = true;
        laserGadgetSprite.frameCount = 4;
        featherSprite = GameAssets.findSprite("feather.kspr");
        featherSprite.animated = true;
        featherSprite.frameCount = 6;
        tripwireSprite = GameAssets.findSprite("tripwire.kspr");
        dynamiteSprite = GameAssets.findSprite("dynamite.kspr");
        batterySprite = GameAssets.findSprite("battery.kspr");
        barbwireSprite = GameAssets.findSprite("barbwire.kspr");
        fireworksSprite = GameAssets.findSprite("fireworks.kspr");
        knifeSprite = GameAssets.findSprite("knife.kspr");
        talismanSprite = GameAssets.findSprite("talisman.kspr");
        fanSprite = GameAssets.findSprite("fan.kspr");
        fanbladeSprite = GameAssets.findSprite("fanblade.kspr");
        fanbladeSprite.animated = true;
        fanbladeSprite.frameCount = 3;
        ironSprite = GameAssets.findSprite("iron.kspr");
        flamethrowerSprite = GameAssets.findSprite("flamethrower.kspr");
        thundercloudSprite = GameAssets.findSprite("thundercloud.kspr");
        cuddlesIntroSprite = GameAssets.findSprite("cuddlesIntro.kspr");
        cuddlesIntroSprite.animated = true;
        cuddlesIntroSprite.frameCount = 3;
        gigglesIntroSprite = GameAssets.findSprite("gigglesIntro.kspr");
        gigglesIntroSprite.animated = true;
        gigglesIntroSprite.frameCount = 3;
        toothyIntroSprite = GameAssets.findSprite("toothyIntro.kspr");
        toothyIntroSprite.animated = true;
        toothyIntroSprite.frameCount = 3;
        treeTopSprites[0] = GameAssets.findSprite("TreeTopBack.kspr");
        treeTopSprites[1] = GameAssets.findSprite("TreeTopMid.kspr");
        treeTopSprites[2] = GameAssets.findSprite("TreeTopFront.kspr");
        groundSprites[0] = GameAssets.findSprite("GroundBag.kspr");
        groundSprites[1] = GameAssets.findSprite("GroundFront.kspr");
        cloudsSprite = GameAssets.findSprite("clouds.kspr");
        leafClustersSprite = GameAssets.findSprite("leafClusters.kspr");
        branchesSprite = GameAssets.findSprite("branches.kspr");
        farTreeSprites[0] = GameAssets.findSprite("TreesFarBack01.kspr");
        farTreeSprites[1] = GameAssets.findSprite("TreesFarBack02.kspr");
        farTreeSprites[2] = GameAssets.findSprite("TreesFarBack03.kspr");
        leavesSprite = GameAssets.findSprite("leaves.kspr");
        leavesSprite.animated = true;
        leavesSprite.frameCount = 5;
        treeSprites[2] = GameAssets.findSprite("Tree03.kspr");
        treeSprites[1] = GameAssets.findSprite("Tree02.kspr");
        treeSprites[0] = GameAssets.findSprite("Tree01.kspr");
        flowerSprites[0] = GameAssets.findSprite("Flower.kspr");
        flowerSprites[1] = GameAssets.findSprite("FlowerCluster.kspr");
        bushSprite = GameAssets.findSprite("Bush.kspr");
        fireSprite = GameAssets.findSprite("fire.kspr");
        fireSprite.animated = true;
        fireSprite.frameCount = 3;
        fireSparkSprite = GameAssets.findSprite("firespark.kspr");
        fireSparkSprite.animated = true;
        fireSparkSprite.frameCount = 4;
        dustSprite = GameAssets.findSprite("dust.kspr");
        dustSprite.animated = true;
        dustSprite.frameCount = 6;
        smokeSprite = GameAssets.findSprite("smoke.kspr");
        smokeSprite.animated = true;
        smokeSprite.frameCount = 6;
        balloonBlueSprite = GameAssets.findSprite("baloonBlue.kspr");
        balloonBlueSprite.animated = true;
        balloonBlueSprite.frameCount = 4;
        balloonRedSprite = GameAssets.findSprite("baloonRed.kspr");
        balloonRedSprite.animated = true;
        balloonRedSprite.frameCount = 4;
        balloonYellowSprite = GameAssets.findSprite("baloonYellow.kspr");
        balloonYellowSprite.animated = true;
        balloonYellowSprite.frameCount = 4;
        balloonPopSprite = GameAssets.findSprite("baloonPop.kspr");
        balloonPopSprite.animated = true;
        balloonPopSprite.frameCount = 4;
        bubbleSprite = GameAssets.findSprite("bubble.kspr");
        bubbleSprite.animated = true;
        bubbleSprite.frameCount = 4;
        // Fills the ten ember rows that drawEmbers uses, which relies on emberCount
        // starting at 0. This runs after groundLine has its final value for this screen.
        for (int i = 0; i < embers.length; i++)
            emitParticle(2, 0, groundLine, false);
        // Places the three intro objects and lays out the default hazard row.
        resetLevelObjects();
    }

    /**
     * Resets objects to the three intro characters and fills every hazard slot. objectCount is set
     * to 0 before spawning, so the intro objects land in slots 0, 1 and 2. Each hazard is a 30 by
     * 100 box every 200 pixels; slot 3 sits at x 600.
     */
    private static void resetLevelObjects() {
        if (menuSceneKey != Config.guardKeys[1]) return;
        for (int i = 0; i < objects.length; i++)
            objects[i] = null;
        firstActive = 0;
        objectCount = 0;
        firstHazard = 0;
        spawnObject((byte) 32, -1, -1, -1, -1);
        spawnObject((byte) 31, -1, -1, -1, -1);
        spawnObject((byte) 33, -1, -1, -1, -1);
        for (int i = 0; i < hazards.length; i++) {
            hazards[i] = new Box(i * 200, 0, 30, 100);
            hazards[i].type = 101;
        }
    }

    /**
     * Left-pads the number with zeros to digits characters and draws each one using its character
     * code minus '0' as the frame, so the string must hold only digits. "42" with 6 digits draws
     * 000042. Glyphs step by width - 4, so neighbours overlap by 4 pixels.
     */
    private static void drawPaddedNumber(Graphics g, String number, int x, int y, int digits) {
        if (loadingSceneKey != Config.guardKeys[7]) return;
        while (number.length() < digits)
            number = "0" + number;
        for (int j = 0; j < number.length(); j++) {
            fontSprite.frame = number.charAt(j) - '0';
            fontSprite.setPosition(x + (fontSprite.width - 4) * j, y);
            fontSprite.paint(g);
        }
    }

    /**
     * Resets all per-level state, loads the level through GameAssets, then rebuilds derived data.
     * Order matters: the counters and arrays are cleared before GameAssets.loadLevel, so any
     * spawnObject or spawnHazard calls during loading start at slot 0. attachBranch runs
     * afterwards because it reads the hazards. An exception while loading is printed, and setup
     * continues with whatever was filled.
     */
    public static void loadLevel(int levelIndex) {
        if (loadingSceneKey != Config.guardKeys[7]) return;

        lastDangerTick = -1;
        dangerActive = false;
        dangerX = -1;

        clearParticles();
        hopCount = 2;
        boostCount = 2;
        bombCount = 2;
        swapCount = 1;
        dashCount = 1;
        glideCount = 1;
        shieldCount = 1;
        RopeChopper.damage = 0;
        RopeChopper.finished = false;
        RopeChopper.finishIndex = -1;
        cameraX = 0;
        scrollPosition = 0L;
        resumeX = 0;
        viewport.x = 0;
        firstHazard = 0;
        firstActive = 0;

        for (int i = 0; i < hazards.length; i++)
            hazards[i] = null;
        for (int i = 0; i < objects.length; i++)
            objects[i] = null;
        hazardCount = 0;
        objectCount = 0;

        try {
            GameAssets.loadLevel(levelIndex);
        } catch (Exception e) {
            System.out.println("Error during loading level");
            e.printStackTrace();
        }
        // Gives each loaded object its branch; this needs the hazards, which are placed above.
        for (int i = 0; i < objects.length; i++)
            attachBranch(i);

        for (int i = 0; i < particles.length; i++)
            particles[i][9] = 0;
        for (int i = 0; i < smallParticles.length; i++)
            smallParticles[i][9] = 0;

        // emberCount must be back at 0 before the refill, because the type-2 path in
        // emitParticle does not wrap it.
        emberCount = 0;
        for (int i = 0; i < embers.length; i++) {
            emitParticle(2, 0, groundLine, false);
        }
        // No bonus bar is live after the particle reset.
        bonusIndex = -1;

        isRewinding = false;
        lastComboTick = -1;
        comboCount = 0;
        recentHits[0] = -2;
        recentHits[1] = -2;
    }

    /**
     * Creates a 20 by 20 box at (x, y) with the given type, then applies per-type layout.
     * objectCount increments for every type, including ones the switch does not handle. Types 31
     * to 33 ignore x and y. Types 9 and 14 need endX and endY.
     */
    public static void spawnObject(byte type, int x, int y, int endX, int endY) {
        if (levelSceneKey != Config.guardKeys[2]) return;
        objects[objectCount] = new Box(x, y, 20, 20);
        objects[objectCount].type = type;
        switch (type) {
            case 31:
                // The intro characters are placed from the screen width; a 240-wide screen adds
                // (240 - 176) / 2 = 32, giving x 352 for type 31. All three use the first intro
                // sprite's height for y.
                objects[objectCount].x = 320 + (FlippysFlyingFrenzy.screenWidth - 176) / 2;
                objects[objectCount].startX = 320 + (FlippysFlyingFrenzy.screenWidth - 176) / 2;
                objects[objectCount].y = groundLine - cuddlesIntroSprite.height / cuddlesIntroSprite.frameCount / 2; break;
            case 32:
                objects[objectCount].x = 280 + (FlippysFlyingFrenzy.screenWidth - 176) / 2;
                objects[objectCount].startX = 280 + (FlippysFlyingFrenzy.screenWidth - 176) / 2;
                objects[objectCount].y = groundLine - cuddlesIntroSprite.height / cuddlesIntroSprite.frameCount / 2 + 8; break;
            case 33:
                objects[objectCount].x = 360 + (FlippysFlyingFrenzy.screenWidth - 176) / 2;
                objects[objectCount].startX = 360 + (FlippysFlyingFrenzy.screenWidth - 176) / 2;
                objects[objectCount].y = groundLine - cuddlesIntroSprite.height / cuddlesIntroSprite.frameCount / 2 + 8; break;
            case 1:
                objects[objectCount].type = 1;
                objects[objectCount].y = groundLine - 10;
                objects[objectCount].hitY = groundLine - 20;
                objects[objectCount].hitWidth = 35;
                objects[objectCount].hitHeight = 35;
                objects[objectCount].active = false; break;
            case 2:
                objects[objectCount].collisionMode = 1;
                objects[objectCount].type = 2;
                objects[objectCount].y = groundLine;
                objects[objectCount].hitY = objects[objectCount].y + 15;
                objects[objectCount].width = 60;
                objects[objectCount].hitWidth = 70;
                objects[objectCount].hitHeight = 50;
                // The lake's hit box is centred: hitY becomes groundLine + 15 - 25 = groundLine -
                // 10, and hitX moves left by half of 70 from the value the Box constructor set.
                objects[objectCount].hitY = objects[objectCount].hitY - objects[objectCount].hitHeight / 2;
                objects[objectCount].hitX = objects[objectCount].hitX - objects[objectCount].hitWidth / 2;
                objects[objectCount].active = false; break;
            case 3:
                objects[objectCount].collisionMode = 1;
                objects[objectCount].type = 3;
                objects[objectCount].y = 0;
                objects[objectCount].hitY = 0;
                objects[objectCount].width = 100;
                objects[objectCount].hitWidth = 100;
                // The power line hangs from y 0, and its 100-wide hit box is centred on x.
                objects[objectCount].hitX = objects[objectCount].x - objects[objectCount].hitWidth / 2;
                objects[objectCount].active = false; break;
            // The log takes a nudged x as startX, then sits 90 to the right; swingLog moves it to
            // startX + 80 when it first swings. Its y is fixed at 20.
            case 4: nudgeLastObject(logSprite.width, logSprite.height);
                objects[objectCount].startY = 20;
                objects[objectCount].y = 20;
                objects[objectCount].collisionMode = 1;
                objects[objectCount].width = 60;
                objects[objectCount].hitWidth = 60;
                objects[objectCount].hitY = 20 - objects[objectCount].hitHeight / 2;
                objects[objectCount].startX = objects[objectCount].x;
                objects[objectCount].x += 90;
                objects[objectCount].hitX = objects[objectCount].x - objects[objectCount].hitWidth / 2; break;
            case 5: nudgeLastObject(rockSprite.width, rockSprite.height);
                objects[objectCount].width = rockSprite.width;
                objects[objectCount].height = rockSprite.height;
                objects[objectCount].hitWidth = rockSprite.width - 5;
                // The rock's hit height uses the sprite width, which makes the hit area square.
                objects[objectCount].hitHeight = rockSprite.width - 5;
                objects[objectCount].y = groundLine;
                objects[objectCount].startY = groundLine;
                objects[objectCount].hitY = groundLine; break;
            case 6: nudgeLastObject(spikesSprite.width, spikesSprite.height);
                objects[objectCount].width = spikesSprite.width;
                objects[objectCount].height = spikesSprite.height;
                objects[objectCount].hitWidth = 10;
                objects[objectCount].hitHeight = 10;
                objects[objectCount].y = groundLine;
                objects[objectCount].startY = groundLine;
                objects[objectCount].hitY = groundLine; break;
            case 7: nudgeLastObject(grenadeSprite.width, grenadeSprite.height);
                objects[objectCount].width = grenadeSprite.width;
                objects[objectCount].height = grenadeSprite.height;
                objects[objectCount].hitWidth = grenadeSprite.width;
                objects[objectCount].hitHeight = grenadeSprite.width; break;
            case 8:
                objects[objectCount].startX = objects[objectCount].x;
                objects[objectCount].hitX = objects[objectCount].x - 25;
                objects[objectCount].hitY = objects[objectCount].y - 10;
                objects[objectCount].hitWidth = 25;
                objects[objectCount].hitHeight = 25; break;
            case 9: nudgeLastObject(laserGadgetSprite.width, laserGadgetSprite.height / laserGadgetSprite.frameCount);
                // Laser and tripwire objects keep their far end so lineHits can measure distance
                // to the segment.
                objects[objectCount].endY = endY;
                objects[objectCount].endX = endX;
                objects[objectCount].collisionMode = 2; break;
            case 10: nudgeLastObject(torchSprite.width, torchSprite.height);
                objects[objectCount].startX = objects[objectCount].x;
                objects[objectCount].hitX = objects[objectCount].x - 15;
                objects[objectCount].hitY -= 10; break;
            case 11:
                objects[objectCount].y = groundLine;
                objects[objectCount].startY = groundLine;
                objects[objectCount].hitY = groundLine;
                objects[objectCount].startX = objects[objectCount].x;
                objects[objectCount].hitX = objects[objectCount].x; break;
            case 12: nudgeLastObject(sawSprite.width, sawSprite.height / sawSprite.frameCount);
                objects[objectCount].startX = objects[objectCount].x;
                objects[objectCount].hitX = objects[objectCount].x; break;
            case 13: nudgeLastObject(birdieSprite.width, birdieSprite.height / birdieSprite.frameCount);
                objects[objectCount].startX = objects[objectCount].x;
                objects[objectCount].hitX = objects[objectCount].x;
                objects[objectCount].width = birdieSprite.width;
                objects[objectCount].height = birdieSprite.height / birdieSprite.frameCount;
                objects[objectCount].hitWidth = birdieSprite.width;
                objects[objectCount].hitHeight = birdieSprite.height / birdieSprite.frameCount; break;
            case 14: nudgeLastObject(tripwireSprite.width, tripwireSprite.height);
                objects[objectCount].endY = endY;
                objects[objectCount].endX = endX;
                objects[objectCount].collisionMode = 2;
                // After the tripwire is triggered, checkCollisions switches it to mode 0, and this
                // point 10 pixels right of the far end becomes its hit centre.
                objects[objectCount].hitX = objects[objectCount].endX + 10;
                objects[objectCount].hitY = objects[objectCount].endY; break;
            case 15: nudgeLastObject(batterySprite.width, batterySprite.height);
                objects[objectCount].width = batterySprite.width / 2;
                objects[objectCount].height = batterySprite.width / 2;
                objects[objectCount].hitWidth = batterySprite.width / 2;
                objects[objectCount].hitHeight = batterySprite.width / 2;
                objects[objectCount].y = groundLine;
                objects[objectCount].startY = groundLine;
                objects[objectCount].hitY = groundLine; break;
            case 16: nudgeLastObject(fireworksSprite.width, fireworksSprite.height);
                objects[objectCount].startX = objects[objectCount].x;
                objects[objectCount].width = fireworksSprite.width;
                objects[objectCount].height = fireworksSprite.height;
                objects[objectCount].hitWidth = fireworksSprite.width;
                objects[objectCount].hitHeight = fireworksSprite.height;
                // Fireworks and barbwire use box collision (mode 1), with a hit box centred on the
                // object.
                objects[objectCount].hitX = objects[objectCount].x - objects[objectCount].hitWidth / 2;
                objects[objectCount].hitY = objects[objectCount].y - objects[objectCount].hitHeight / 2;
                objects[objectCount].collisionMode = 1; break;
            case 17: nudgeLastObject(barbwireSprite.width, barbwireSprite.height);
                objects[objectCount].y = groundLine - barbwireSprite.height / 2;
                objects[objectCount].startX = objects[objectCount].x;
                objects[objectCount].width = barbwireSprite.width;
                objects[objectCount].height = barbwireSprite.height;
                objects[objectCount].hitWidth = barbwireSprite.width;
                objects[objectCount].hitHeight = barbwireSprite.height;
                objects[objectCount].hitX = objects[objectCount].x - objects[objectCount].hitWidth / 2;
                objects[objectCount].hitY = objects[objectCount].y - objects[objectCount].hitHeight / 2;
                objects[objectCount].collisionMode = 1; break;
            case 18: nudgeLastObject(knifeSprite.width, knifeSprite.height);
                objects[objectCount].width = knifeSprite.width;
                objects[objectCount].height = knifeSprite.height;
                objects[objectCount].hitWidth = knifeSprite.width;
                objects[objectCount].hitHeight = knifeSprite.width; break;
            case 19: nudgeLastObject(talismanSprite.width, talismanSprite.height);
                objects[objectCount].width = talismanSprite.width;
                objects[objectCount].height = talismanSprite.height;
                objects[objectCount].hitWidth = 10;
                objects[objectCount].hitHeight = 10;
                objects[objectCount].y = groundLine;
                objects[objectCount].startY = groundLine;
                objects[objectCount].hitY = groundLine; break;
            case 20: nudgeLastObject(fanSprite.width, fanSprite.height);
                objects[objectCount].width = fanSprite.width;
                objects[objectCount].height = fanSprite.height;
                objects[objectCount].hitWidth = fanSprite.width - 5;
                objects[objectCount].hitHeight = fanSprite.width - 5;
                objects[objectCount].hitX -= 5;
                objects[objectCount].hitY -= 5; break;
            case 21: nudgeLastObject(ironSprite.width, ironSprite.height);
                objects[objectCount].width = ironSprite.width;
                objects[objectCount].height = ironSprite.height;
                objects[objectCount].hitWidth = ironSprite.width;
                objects[objectCount].hitHeight = ironSprite.width; break;
            default:
                break;
        }
        objectCount++;
    }

    // Moves the object being spawned by half the given size and aligns its hit box with it.
    private static void nudgeLastObject(int width, int height) {
        // Shifts x and y of the slot at objectCount by half the sizes; a 20 by 30 sprite moves it
        // 10 right and 15 down. It must run before objectCount is incremented.
        if (reloadSceneKey != Config.guardKeys[6]) return;
        objects[objectCount].x += width / 2;
        objects[objectCount].y += height / 2;
        objects[objectCount].hitX = objects[objectCount].x;
        objects[objectCount].hitY = objects[objectCount].y;
    }

    // Hangs a branch next to objects that stand close to a tree.
    private static void attachBranch(int index) {
        if (overlaySceneKey != Config.guardKeys[3]) return;
        Box nearest;
        if (objects[index] != null && (objects[index].type == 9 || objects[index].type == 12
                || objects[index].type == 18 || objects[index].type == 21 || objects[index].type == 20 || objects[index].type == 10)
                && (nearest = findHazardNear(objects[index].x, 90)) != null) {
            int deltaX = nearest.x - objects[index].x, deltaY = 188 - objects[index].y;
            if (deltaY > 35) {
                // The tree's offset picks the side. From -20 to 30 exclusive gives side -1,
                // anchored on the object. Below -50 gives side 1, one frame-2 width left of the
                // object. From -50 to -20 inclusive gives side 0, centred on frame 1. An offset
                // from 30 to 89 leaves branchSide as it was. For example, a tree at 460 and an
                // object at 500 give -40, so side 0.
                if (deltaX > -20 && deltaX < 30) {
                    objects[index].branchSide = -1;
                    objects[index].branchX = objects[index].x;
                    objects[index].branchY = objects[index].y;
                }
                if (deltaX < -50) {
                    objects[index].branchSide = 1;
                    objects[index].branchX = objects[index].x - branchesSprite.frames[2].getWidth();
                    objects[index].branchY = objects[index].y;
                }
                if (deltaX >= -50 && deltaX <= -20) {
                    objects[index].branchSide = 0;
                    objects[index].branchX = objects[index].x - branchesSprite.frames[1].getWidth() / 2;
                    objects[index].branchY = objects[index].y;
                }
                // Laser branches are lowered by the sprite height divided by frameCount, minus 10.
                if (objects[index].type == 9)
                    objects[index].branchY += laserGadgetSprite.height / laserGadgetSprite.frameCount - 10;
            }
        }
    }

    /**
     * Writes one particle of kind typeId, choosing its buffer and slot and then filling its fields
     * from the kind. The motion and setup switch uses typeId % 50, so 51 and 101 start like 1, 60
     * and 110 like 10, 67 like 17, 69 like 19, and 63, 113, 163, 213, 263, 313, 363, 413 and 463
     * like 13. The stored kind keeps the full id, which drawParticles reads.
     */
    public static void emitParticle(int typeId, int x, int y, boolean small) {
        if (levelSceneKey != Config.guardKeys[2]) return;
        // The point must be inside the viewport unless x is -1, which the player-based callers
        // pass, or a splash screen is up.
        if (!viewport.contains(x, y) && x != -1 && FlippysFlyingFrenzy.splashScreen == null)
            return;

        // Charged kinds: with charges left, one is taken; at zero the emit is dropped before any
        // slot is used.
        if (typeId == 163 && hopCount > 0) {
            hopCount--;
        } else if (typeId == 163 && hopCount == 0)
            return;

        if (typeId == 113 && boostCount > 0) {
            boostCount--;
        } else if (typeId == 113 && boostCount == 0)
            return;
        if (typeId == 63 && dashCount > 0) {
            dashCount--;
        } else if (typeId == 63 && dashCount == 0)
            return;
        if (typeId == 213 && glideCount > 0) {
            glideCount--;
        } else if (typeId == 213 && glideCount == 0)
            return;
        if (typeId == 263 && swapCount > 0) {
            swapCount--;
        } else if (typeId == 263 && swapCount == 0)
            return;
        if (typeId == 13 && bombCount > 0) {
            bombCount--;
        } else if (typeId == 13 && bombCount == 0)
            return;
        if (typeId == 413 && shieldCount > 0) {
            shieldCount--;
        } else if (typeId == 413 && shieldCount == 0)
            return;

        int index;
        // Type 2 writes to embers at emberCount, which is never wrapped: more than ten
        // type-2 emits without resetting it run past the array. Other types use ring buffers that
        // overwrite the oldest slot, 400 large or 50 small.
        if (typeId != 2) {
            if (!small) {
                activeParticles = particles;
                index = particleIndex;
                particleIndex++;
                particleIndex %= maxParticles;
            } else {
                activeParticles = smallParticles;
                index = smallParticleIndex;
                smallParticleIndex++;
                smallParticleIndex %= 50;
            }
        } else {
            activeParticles = embers;
            index = emberCount;
            emberCount++;
        }
        // Fields per kind, with positions shifted left by 8 into fixed point; + and - bind tighter
        // than << in these lines.
        switch (typeId % 50) {
            case 0:
                activeParticles[index][0] = Game.player.bodyPos[0] << 8;
                activeParticles[index][1] = Game.player.bodyPos[1] << 8;
                // Starts at the player's body with the player's segment-4 speed, or with a wide
                // random speed when randomVelocityNext is set. Since nextRandom can be negative,
                // the size 4 + r % 3 ranges from 2 to 6.
                if (!randomVelocityNext) {
                    activeParticles[index][2] = 10 + Math.abs(Game.player.segmentVelocityX[4]);
                    activeParticles[index][3] = 10 + Math.abs(Game.player.segmentVelocityY[4]);
                } else {
                    activeParticles[index][2] = 1000 + Math.abs(nextRandom() % 3500);
                    activeParticles[index][3] = Math.abs(nextRandom() % 1500);
                    randomVelocityNext = false;
                }
                // Direction -1 makes updateParticles add to x and 1 makes it subtract, so the blob
                // moves the same way as the player's x velocity.
                activeParticles[index][4] = -1;
                if (Game.player.segmentVelocityX[4] < 0)
                    activeParticles[index][4] = 1;
                activeParticles[index][6] = 4 + nextRandom() % 3;
                // A y direction of -1 starts the particle in its rising phase.
                activeParticles[index][7] = -1;
                break;
            case 1:
                if (x == -1)
                    activeParticles[index][0] = Game.player.bodyPos[0] << 8;
                else activeParticles[index][0] = x << 8;
                if (y == -1)
                    activeParticles[index][1] = groundLine << 8;
                else activeParticles[index][1] = y << 8;
                activeParticles[index][2] = Math.abs(nextRandom() % 100);
                activeParticles[index][3] = 202 + Math.abs(nextRandom() % 50);
                activeParticles[index][4] = nextRandom() % 2;
                activeParticles[index][6] = 8 + nextRandom() % 6;
                activeParticles[index][7] = -1;
                break;
            case 2:
                // The subtraction happens before the shift, so this is (y - r) << 8.
                activeParticles[index][1] = y - Math.abs(nextRandom() % 120) << 8;
                initParticleMotion(x, activeParticles[index]);
                activeParticles[index][6] = 4 + nextRandom() % 3;
                activeParticles[index][7] = -1;
                break;
            case 3:
                if (x == -1)
                    activeParticles[index][0] = Game.player.bodyPos[0] << 8;
                else activeParticles[index][0] = x << 8;
                if (y == -1)
                    activeParticles[index][1] = groundLine - 4 << 8;
                else activeParticles[index][1] = y << 8;
                activeParticles[index][2] = 20 + Math.abs(nextRandom() % 64);
                activeParticles[index][3] = 20 + Math.abs(nextRandom() % 64);
                activeParticles[index][4] = nextRandom() % 2;
                activeParticles[index][7] = nextRandom() % 2;
                break;
            case 6:
                activeParticles[index][0] = x << 8;
                activeParticles[index][1] = y << 8;
                activeParticles[index][2] = 700 + Math.abs(nextRandom() % 450);
                activeParticles[index][3] = 300 + Math.abs(nextRandom() % 350);
                activeParticles[index][4] = 1;
                activeParticles[index][6] = 4 + nextRandom() % 3;
                activeParticles[index][7] = -1;
                break;
            case 7: {
                activeParticles[index][0] = x << 8;
                activeParticles[index][1] = y << 8;
                int scale = 10;
                // The ring position of the slot picks the speed scale: slots 0 to 17 of each 72
                // give 7, 18 to 35 give 4, 36 to 53 give 2, and the rest 10. The angle steps 20
                // degrees per slot. Slot 5 therefore reads sine entries 100 and 190.
                if (index % 72 < 18) {
                    scale = 7;
                } else if (index % 72 >= 18 && index % 72 < 36) {
                    scale = 4;
                } else if (index % 72 >= 36 && index % 72 < 54) {
                    scale = 2;
                }
                short xComponent = GameAssets.sineTable[index % 18 * 20];
                short yComponent = GameAssets.sineTable[(index % 18 * 20 + 90) % 360];
                // Zero components are bumped to 1 because the sign below divides by the absolute
                // value.
                if (xComponent == 0)
                    xComponent = 1;
                if (yComponent == 0)
                    yComponent = 1;
                activeParticles[index][2] = Math.abs(xComponent * scale);
                activeParticles[index][3] = Math.abs(yComponent * scale);
                activeParticles[index][4] = xComponent / Math.abs(xComponent);
                activeParticles[index][7] = yComponent / Math.abs(yComponent);
                break;
            }
            case 9:
                activeParticles[index][0] = x << 8;
                activeParticles[index][1] = y << 8;
                activeParticles[index][2] = 300 + Math.abs(nextRandom() % 1500);
                activeParticles[index][3] = 3000 + Math.abs(nextRandom() % 3500);
                activeParticles[index][4] = nextRandom() % 2;
                activeParticles[index][6] = 3 + nextRandom() % 2;
                activeParticles[index][7] = -1;
                break;
            case 10:
                activeParticles[index][0] = x << 8;
                activeParticles[index][1] = y << 8;
                activeParticles[index][2] = Math.abs(nextRandom() % 100);
                activeParticles[index][3] = 202 + Math.abs(nextRandom() % 50);
                activeParticles[index][4] = nextRandom() % 2;
                activeParticles[index][6] = 18 + nextRandom() % 6;
                activeParticles[index][7] = -1;
                break;
            case 11:
                // Only one bonus bar exists at a time, and only once damage passes 200.
                if (bonusIndex == -1 && RopeChopper.damage > 200) {
                    bonusIndex = index;
                    // The bar starts 6 pixels right of the body at ground level with width 0;
                    // updateParticles widens it while the player is crashed.
                    activeParticles[index][0] = Game.player.bodyPos[0] + 6 << 8;
                    activeParticles[index][1] = groundLine << 8;
                    activeParticles[index][6] = 0;
                }
                break;
            case 13:
                activeParticles[index][0] = Game.player.bodyPos[0] << 8;
                activeParticles[index][1] = Game.player.bodyPos[1] << 8;
                if (!randomVelocityNext) {
                    activeParticles[index][2] = 10 + Math.abs(Game.player.segmentVelocityX[4]);
                    activeParticles[index][3] = 10 + Math.abs(Game.player.segmentVelocityY[4]);
                } else {
                    activeParticles[index][2] = 700 + Math.abs(nextRandom() % 3500);
                    activeParticles[index][3] = Math.abs(nextRandom() % 1500);
                    randomVelocityNext = false;
                }
                activeParticles[index][4] = -1;
                if (Game.player.segmentVelocityX[4] < 0)
                    activeParticles[index][4] = 1;
                activeParticles[index][6] = 4 + nextRandom() % 3;
                activeParticles[index][7] = -1;
                // zeroVelocityNext, set by the barbwire hit, leaves a gore chunk that does not
                // move.
                if (zeroVelocityNext) {
                    activeParticles[index][2] = 0;
                    activeParticles[index][3] = 0;
                    zeroVelocityNext = false;
                }
                break;
            case 17:
                activeParticles[index][0] = x << 8;
                activeParticles[index][1] = y << 8;
                activeParticles[index][2] = Math.abs(nextRandom() % 250);
                activeParticles[index][3] = 500 + Math.abs(nextRandom() % 50);
                activeParticles[index][4] = nextRandom() % 2;
                activeParticles[index][6] = 4 + nextRandom() % 3;
                activeParticles[index][7] = nextRandom() % 2;
                break;
            case 19:
                // For this kind, x and y are small pixel offsets from the player's body rather
                // than world positions: r % 7 - 5 ranges from -11 to 1. drawParticles adds bodyPos
                // when drawing.
                activeParticles[index][0] = nextRandom() % 7 - 5;
                activeParticles[index][1] = nextRandom() % 7 - 5;
                activeParticles[index][2] = 0;
                activeParticles[index][3] = 0;
                activeParticles[index][4] = 0;
                activeParticles[index][6] = 4 + nextRandom() % 3;
                activeParticles[index][7] = -1;
                break;
            default:
                break;
        }
        activeParticles[index][5] = typeId;
        activeParticles[index][9] = 1;
        // The spawn tick is stored as age zero. Kinds 1, 51 and 7 are backdated by up to 29 ticks,
        // and 101 by 15 to 29, so their frame animations start partway through. Without a game
        // world the tick is 0.
        if (FlippysFlyingFrenzy.gameWorld != null) {
            activeParticles[index][8] = Game.tick;
            if (typeId == 1 || typeId == 51 || typeId == 7)
                activeParticles[index][8] -= Math.abs(nextRandom() % 30);
            if (typeId == 101)
                activeParticles[index][8] -= 15 + Math.abs(nextRandom() % 15);
        } else activeParticles[index][8] = 0;
    }

    /**
     * Places p at the ground near x with a random upward speed of 250 to 369. The shift binds
     * looser than + and -, so p[0] is (x + r % 10) << 8 and p[2] is |(x - p[0]) >> 8| * 10.
     */
    private static void initParticleMotion(int x, int[] p) {
        if (menuSceneKey != Config.guardKeys[1]) return;
        p[0] = x + nextRandom() % 10 << 8;
        p[1] = groundLine << 8;
        p[2] = Math.abs(x - p[0] >> 8) * 10;
        p[3] = 250 + Math.abs(nextRandom() % 120);
        p[4] = -1;
        if (p[0] > x) p[4] = 1;
    }

    /**
     * Paints back to front: background (which includes the hazard trees), the main particle
     * buffer, the object window, then the thundercloud. The small buffer and HUD come later in
     * renderOverlay.
     */
    public final void render(Graphics g) {
        if (introSceneKey != Config.guardKeys[0]) return;

        drawBackground(g);
        drawParticles(g, particles);
        drawObjects(g, objects, firstActive, activeWindow);
        if (dangerActive) {
            // The bolt from the cloud to the body shows on 7 of every 20 ticks, once 30 ticks have
            // passed since the chase began.
            if (Game.tick - lastDangerTick > 30 && Game.tick % 20 < 7)
                drawLightning(g, dangerX, Game.player.anchorPos[1], Game.player.bodyPos[0], Game.player.bodyPos[1], true, 10, true);
            thundercloudSprite.setPosition(dangerX - cameraX - thundercloudSprite.width / 2, Game.player.anchorPos[1] - cameraY - thundercloudSprite.height / 2 + bobOffsets[Game.tick % bobOffsets.length]);
            thundercloudSprite.paint(g);
        }
    }

    /**
     * Paints the layers in front of render's output: the player's explosion, the touched object,
     * the small particles, the HUD, then the bush row in the foreground.
     */
    public final void renderOverlay(Graphics g) {
        if (loadingSceneKey != Config.guardKeys[7]) return;
        if (Game.player != null && Game.player.exploded)
            drawExplosionAt(g, 75, null, Game.player.explosionPos[0], Game.player.explosionPos[1], Game.player.explosionTick);
        drawObjects(g, touchedScratch, 0, touchedScratch.length);
        drawParticles(g, smallParticles);

        // The HUD appears only with no splash screen and once Game.stateTime reaches 100.
        if (FlippysFlyingFrenzy.splashScreen == null && Game.stateTime >= 100) {
            lifeSprite.setPosition(2, 2);
            lifeSprite.paint(g);
            drawPaddedNumber(g, "" + RopeChopper.lives, 2 + lifeSprite.width - 4, 2, 1);
            drawComboBar(g, 5, comboCount, 5);
            // The score is right-aligned for six digits, so its last glyph ends 4 pixels from the
            // right edge.
            drawPaddedNumber(g, "" + RopeChopper.score, FlippysFlyingFrenzy.screenWidth - 6 * (fontSprite.width - 4) - 4, 2, 6);
        }
        drawBushRow(g);
    }

    /**
     * Centres maxCombo off slots at the top of the screen, then clips to the lit part and paints
     * on slots over them. The clip width comes from Game.fixedMul of the full bar width and
     * Game.fixedRatio(flashDuration, currentCombo). The caller's clip is saved first and restored
     * at the end.
     */
    private static void drawComboBar(Graphics g, int maxCombo, int currentCombo, int flashDuration) {
        if (levelSceneKey != Config.guardKeys[2]) return;
        int oldClipX = g.getClipX(),
                oldClipY = g.getClipY(),
                oldClipWidth = g.getClipWidth(),
                oldClipHeight = g.getClipHeight(),
                x = FlippysFlyingFrenzy.screenWidth / 2 - (maxCombo * comboOffSprite.width) / 2;
        for (int i = 0; i < maxCombo; i++) {
            comboOffSprite.setPosition(x + i * comboOffSprite.width, 2);
            comboOffSprite.paint(g);
        }
        g.clipRect(x, 2, Game.fixedMul(maxCombo * comboOnSprite.width, Game.fixedRatio(flashDuration, currentCombo)), comboOnSprite.height);
        // This is true whenever 20 ticks have passed since the last combo bonus, or the tick is
        // even, so the lit part blinks for 20 ticks after a bonus.
        if ((Game.tick - lastComboTick >= 20) || ((Game.tick - lastComboTick < 20 && Game.tick % 2 == 0)))
            for (int i = 0; i < maxCombo; i++) {
                // Lit slots step by width + 1, one pixel wider than the off slots.
                comboOnSprite.setPosition(x + i * (comboOnSprite.width + 1), 2);
                comboOnSprite.paint(g);
            }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Bushes scroll at twice the camera speed, aligned to the bottom of the screen without
     * cameraY. A bush that passes the left edge moves to between one and two screen widths ahead,
     * with a new frame of 0 or 1.
     */
    private void drawBushRow(Graphics g) {
        if (resultSceneKey != Config.guardKeys[5]) return;
        for (int i = 0; i < bushData.length; i += 2) {
            bushSprite.frame = bushData[i];
            if (bushData[i + 1] - cameraX * 2 < -bushSprite.frames[bushData[i]].getWidth()) {
                bushData[i + 1] = cameraX * 2 + FlippysFlyingFrenzy.screenWidth + Math.abs(nextRandom() % FlippysFlyingFrenzy.screenWidth);
                bushData[i] = Math.abs(nextRandom() % 2);
            }
            bushSprite.frame = bushData[i];
            bushSprite.setPosition(bushData[i + 1] - cameraX * 2, FlippysFlyingFrenzy.screenHeight - bushSprite.frames[bushData[i]].getHeight());
            bushSprite.paint(g);
        }
    }

    /**
     * Draws the slots first to first + window - 1 of objs, which must exist in the array. It is
     * used for the object window, the hazard window and the one-slot touched list. Branches are
     * drawn before the object so the object covers them, and a branchSide of -100 means no branch.
     */
    private void drawObjects(Graphics g, Box[] objs, int first, int window) {
        if (pauseSceneKey != Config.guardKeys[4]) return;
        for (int i = first; i < first + window; i++) {
            if (objs[i] != null) {
                scratchRect.x = objs[i].x - (objs[i].width >> 1);
                scratchRect.y = objs[i].y - (objs[i].height >> 1);
                scratchRect.width = objs[i].width;
                scratchRect.height = objs[i].height;
                if (objs[i].intersects(scratchRect)) {
                    if (objs[i].branchSide != -100) {
                        if (objs[i].branchSide == -1) {
                            branchesSprite.frame = 0;
                            branchesSprite.setPosition(objs[i].branchX - cameraX, objs[i].branchY - cameraY);
                            branchesSprite.paint(g);
                            // Each branch gets a leaf cluster centred on its tip: at the branch
                            // origin for side -1, at its right end for side 1, and at its middle
                            // for side 0.
                            leafClustersSprite.frame = 1;
                            leafClustersSprite.setPosition(branchesSprite.x - leafClustersSprite.frames[leafClustersSprite.frame].getWidth() / 2,
                                    branchesSprite.y - leafClustersSprite.frames[leafClustersSprite.frame].getHeight() / 2);
                            leafClustersSprite.paint(g);
                        }
                        if (objs[i].branchSide == 1) {
                            branchesSprite.frame = 2;
                            branchesSprite.setPosition(objs[i].branchX - cameraX, objs[i].branchY - cameraY);
                            branchesSprite.paint(g);
                            leafClustersSprite.frame = 1;
                            leafClustersSprite.setPosition(branchesSprite.x - leafClustersSprite.frames[leafClustersSprite.frame].getWidth() / 2 + branchesSprite.frames[2].getWidth(),
                                    branchesSprite.y - leafClustersSprite.frames[leafClustersSprite.frame].getHeight() / 2);
                            leafClustersSprite.paint(g);
                        }
                        if (objs[i].branchSide == 0) {
                            branchesSprite.frame = 1;
                            branchesSprite.setPosition(objs[i].branchX - cameraX, objs[i].branchY - cameraY);
                            branchesSprite.paint(g);
                            leafClustersSprite.frame = 1;
                            leafClustersSprite.setPosition(branchesSprite.x - leafClustersSprite.frames[leafClustersSprite.frame].getWidth() / 2 + branchesSprite.frames[1].getWidth() / 2,
                                    branchesSprite.y - leafClustersSprite.frames[leafClustersSprite.frame].getHeight() / 2);
                            leafClustersSprite.paint(g);
                        }
                    }
                    int aliveFor = Game.tick - objs[i].startTick;
                    switch (objs[i].type) {
                        case 0:
                            g.setColor(0);
                            g.fillArc(objs[i].x - cameraX - objs[i].width / 2, objs[i].y - cameraY - objs[i].height / 2, objs[i].width,
                                    objs[i].height, 0, 360);
                            break;
                        case 1:
                            drawFireLogs(g, objs[i].x, objs[i].y);
                            break;
                        case 2:
                            drawLake(g, objs[i].x, objs[i].y, objs[i].width);
                            break;
                        case 3:
                            drawPowerline(g, objs[i].x, objs[i].y, objs[i].width, objs[i].height, objs[i], true);
                            break;
                        case 4:
                            drawLog(g, objs[i].x, objs[i].y, objs[i].width, objs[i].height, objs[i].startX, 0);
                            break;
                        case 5:
                            drawRock(g, objs[i].x, objs[i].y);
                            break;
                        case 6:
                            drawSpikes(g, objs[i].x, objs[i].y);
                            break;
                        case 7:
                            drawGrenade(g, objs[i].x, objs[i].y, objs[i].triggerTick, objs[i].triggered, objs[i].startTick, objs[i]);
                            break;
                        case 8:
                            drawFlamethrower(g, objs[i].x, objs[i].y);
                            break;
                        case 9:
                            drawLaserAt(g, objs[i].x, objs[i].y, objs[i].endX, objs[i].endY, objs[i], true);
                            break;
                        case 10:
                            drawTorch(g, objs[i].x, objs[i].y);
                            break;
                        case 11: {
                            int frame = 0;
                            // The trap frame is the number of ticks since springTrap, capped at
                            // the last frame. Because && short-circuits, motion is read only after
                            // springTrap has created it.
                            if (objs[i].triggered && (frame = Game.tick - objs[i].motion[8]) > trapSprite.frameCount - 1)
                                frame = trapSprite.frameCount - 1;
                            trapSprite.frame = frame;
                            drawTrap(g, objs[i].x, objs[i].y);
                            break;
                        }
                        case 12:
                            drawSaw(g, objs[i].x, objs[i].y);
                            break;
                        case 13:
                            if (objs[i].active)
                                drawBirdie(g, objs[i].x, objs[i].y);
                            break;
                        case 14:
                            drawTripwire(g, objs[i].x, objs[i].y, objs[i].endX, objs[i].endY, objs[i]);
                            break;
                        case 15:
                            drawBatteryTarget(g, objs[i].x, objs[i].y, objs[i], true);
                            break;
                        case 16:
                            if (!objs[i].triggered)
                                drawFireworksAt(g, objs[i].x, objs[i].y);
                            break;
                        case 17:
                            drawBarbwire(g, objs[i].x, objs[i].y);
                            break;
                        case 18:
                            drawKnifeAt(g, objs[i].x, objs[i].y);
                            break;
                        case 19:
                            drawTalisman(g, objs[i].x, objs[i].y);
                            break;
                        case 20:
                            drawFan(g, objs[i].x, objs[i].y);
                            break;
                        case 21:
                            drawIron(g, objs[i].x, objs[i].y);
                            break;
                        case 31:
                            // For 79 ticks after startTick, and outside state 106, the intro
                            // characters alternate frames 1 and 2 every 10 ticks; otherwise they
                            // show frame 0.
                            if (Game.tick - objs[i].startTick <= 79 && Game.state != 106)
                                cuddlesIntroSprite.frame = 1 + aliveFor / 10 % 2;
                            else cuddlesIntroSprite.frame = 0;
                            cuddlesIntroSprite.setPosition(objs[i].x - cameraX - cuddlesIntroSprite.width / 2, objs[i].y - cameraY - cuddlesIntroSprite.height / cuddlesIntroSprite.frameCount / 2);
                            cuddlesIntroSprite.paint(g);
                            break;
                        case 32:
                            if (Game.tick - objs[i].startTick <= 79 && Game.state != 106)
                                gigglesIntroSprite.frame = 1 + aliveFor / 10 % 2;
                            else gigglesIntroSprite.frame = 0;
                            gigglesIntroSprite.setPosition(objs[i].x - cameraX - gigglesIntroSprite.width / 2, objs[i].y - cameraY - gigglesIntroSprite.height / gigglesIntroSprite.frameCount / 2);
                            gigglesIntroSprite.paint(g);
                            break;
                        case 33:
                            if (Game.tick - objs[i].startTick <= 79 && Game.state != 106)
                                toothyIntroSprite.frame = 1 + aliveFor / 10 % 2;
                            else toothyIntroSprite.frame = 0;
                            toothyIntroSprite.setPosition(objs[i].x - cameraX - toothyIntroSprite.width / 2, objs[i].y - cameraY - toothyIntroSprite.height / toothyIntroSprite.frameCount / 2);
                            toothyIntroSprite.paint(g);
                            break;
                        // Hazards reach this case when drawBackground passes the hazard array;
                        // their trees are drawn at treeBaseY rather than at the box y.
                        case 101:
                            drawTree01(g, objs[i].x - cameraX, treeBaseY - cameraY);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public static void drawKnifeAt(Graphics g, int x, int y) {
        if (levelSceneKey != Config.guardKeys[2]) return;
        knifeSprite.setPosition(x - cameraX - knifeSprite.width / 2, y - cameraY - knifeSprite.height / 2);
        knifeSprite.paint(g);
    }

    /**
     * Returns the first hazard in array order whose x is less than radius away, which is not
     * necessarily the nearest one.
     */
    private static Box findHazardNear(int x, int radius) {
        if (introSceneKey != Config.guardKeys[0]) return null;
        for (int i = 0; i < hazards.length; i++) {
            if (hazards[i] != null && Math.abs(x - hazards[i].x) < radius)
                return hazards[i];
        }
        return null;
    }

    public static void drawFireworksAt(Graphics g, int x, int y) {
        if (loadingSceneKey != Config.guardKeys[7]) return;
        // nextRandom can be negative, so the flicker ranges from -2 to 2 and the flame is 18 to 22
        // by 6 to 10 pixels.
        int flicker = nextRandom() % 3;
        int flameWidth = 20 + flicker;
        int flameHeight = 8 + flicker;
        fireworksSprite.setPosition(x - cameraX - fireworksSprite.width / 2, y - cameraY - fireworksSprite.height / 2);
        g.setColor(16753152);
        g.fillArc(x + fireworksSprite.width / 2 - cameraX - 15, y - flameHeight / 2 - cameraY + 3, flameWidth, flameHeight, 0, 360);
        g.setColor(16772433);
        g.fillArc(x + fireworksSprite.width / 2 - cameraX - 15, y - flameHeight / 4 - cameraY + 3, flameWidth / 2 + 3, flameHeight / 2, 0, 360);
        fireworksSprite.paint(g);
    }

    /**
     * Draws the battery and its sparks. When match is true and this object is a locked target,
     * bolts run from its bottom, left and right edges to the partner's anchor. The object's size
     * is used when it is given, else the sprite's.
     */
    public static void drawBatteryTarget(Graphics g, int x, int y, Box object, boolean match) {
        if (pauseSceneKey != Config.guardKeys[4]) return;
        batterySprite.setPosition(x - cameraX - batterySprite.width / 2, y - cameraY - batterySprite.height / 2);
        batterySprite.paint(g);
        int width = batterySprite.width;
        int height = batterySprite.height;
        if (object != null) {
            width = object.width;
            height = object.height;
        }
        if (match) {
            if (lockedTargetA == object) {
                drawLightning(g, x, y + height / 2, Game.player.anchorPos[0], Game.player.anchorPos[1], true, 10, false);
                drawLightning(g, x - width / 2, y, Game.player.anchorPos[0], Game.player.anchorPos[1], false, 10, false);
                drawLightning(g, x + width / 2, y, Game.player.anchorPos[0], Game.player.anchorPos[1], false, 10, false);
            }
            if (lockedTargetB == object) {
                drawLightning(g, x, y + height / 2, Game.player.anchorPos[0], Game.player.anchorPos[1], true, 10, false);
                drawLightning(g, x - width / 2, y, Game.player.anchorPos[0], Game.player.anchorPos[1], false, 10, false);
                drawLightning(g, x + width / 2, y, Game.player.anchorPos[0], Game.player.anchorPos[1], false, 10, false);
            }
        }
        // The two sparks blink on ticks 0 to 7 and 6 to 10 of every 30, overlapping at 6 and 7.
        if (Game.tick % 30 < 8)
            drawLightning(g, x - 10, y - 5 - 5, x + 10, y - 5, false, 10, false);
        if (Game.tick % 30 >= 6 && Game.tick % 30 < 11)
            drawLightning(g, x, y + 8 - 5 - 5, x + 10, y - 5, false, 10, false);
    }

    public static void drawSaw(Graphics g, int x, int y) {
        if (resultSceneKey != Config.guardKeys[5]) return;
        // The saw advances one frame per tick.
        sawSprite.frame = Game.tick % sawSprite.frameCount;
        sawSprite.setPosition(x - cameraX - sawSprite.width / 2, y - cameraY - sawSprite.height / sawSprite.frameCount / 2);
        sawSprite.paint(g);
    }

    public static void drawTrap(Graphics g, int x, int y) {
        if (resultSceneKey != Config.guardKeys[5]) return;
        trapSprite.setPosition(x - cameraX - trapSprite.width / 2, y - cameraY - trapSprite.height / trapSprite.frameCount / 2);
        trapSprite.paint(g);
    }

    /**
     * Draws the laser gadget and a doubled beam to (endX, endY), with a random stroke style and
     * sometimes two more lines beside it. Each call also emits two kind-17 sparks at the far end.
     * When this laser was hit this tick, it emits smoke at the body on even ticks.
     */
    public static void drawLaserAt(Graphics g, int x, int y, int endX, int endY, Box object, boolean match) {
        if (resultSceneKey != Config.guardKeys[5]) return;
        laserGadgetSprite.setPosition(x - 5 - cameraX, y - 5 - cameraY);
        laserGadgetSprite.frame = Game.tick / 2 % laserGadgetSprite.frameCount;
        laserGadgetSprite.paint(g);
        if (lastHitObject == object && match && Game.tick % 2 == 0)
            emitParticle(51, Game.player.bodyPos[0], Game.player.bodyPos[1], false);
        g.setColor(255, 150 + Math.abs(nextRandom() % 105), 0);
        g.setStrokeStyle(0);
        if (nextRandom() > 0)
            g.setStrokeStyle(1);
        g.drawLine(x - cameraX, y - cameraY, endX - cameraX, endY - cameraY);
        g.drawLine(x - cameraX + 1, y - cameraY, endX - cameraX + 1, endY - cameraY);
        if (nextRandom() > 0) {
            g.setStrokeStyle(0);
            if (nextRandom() > 0)
                g.setStrokeStyle(1);
            g.setColor(255, 125 + Math.abs(nextRandom() % 55), 0);
            g.drawLine(x - cameraX + 2, y - cameraY, endX - cameraX + 2, endY - cameraY);
            g.drawLine(x - cameraX - 1, y - cameraY, endX - cameraX - 1, endY - cameraY);
        }
        g.setStrokeStyle(0);
        emitParticle(17, endX, endY, false);
        emitParticle(17, endX, endY, false);
    }

    public static void drawTripwire(Graphics g, int x, int y, int tX1, int tY1, Box object) {
        if (reloadSceneKey != Config.guardKeys[6]) return;
        // Until triggerTick is set, dynamite sits over the far post and a doubled wire joins the
        // two posts. After that, the explosion is drawn at the far post and the wire is gone.
        if (object == null || object.triggerTick == -1) {
            dynamiteSprite.setPosition(tX1 + tripwireSprite.width / 2 - cameraX, tY1 - 5 - 10 - cameraY);
            dynamiteSprite.paint(g);
        }
        tripwireSprite.setPosition(tX1 - 5 - cameraX, tY1 - 5 - cameraY);
        tripwireSprite.paint(g);
        if (object != null && object.triggerTick != -1) {
            drawExplosionAt(g, 100, object, tX1 + tripwireSprite.width, tY1, -1);
            tripwireSprite.setPosition(x - 5 - cameraX, y - 5 - cameraY);
            tripwireSprite.paint(g);
        } else {
            g.setColor(4741120);
            g.drawLine(x - cameraX, y - cameraY, tX1 - cameraX, tY1 - cameraY);
            g.drawLine(x - cameraX + 1, y - cameraY, tX1 - cameraX + 1, tY1 - cameraY);
            tripwireSprite.setPosition(x - 5 - cameraX, y - 5 - cameraY);
            tripwireSprite.paint(g);
        }
    }

    /**
     * armTick is the startTick set by kickGrenade. The countdown 1 + age / 16 shows frames 1 to 4
     * for ages 0 to 63. At age 64 the count reaches 5, and the first such draw stamps triggerTick
     * and plays the sound. From then on the sprite is hidden and the explosion is drawn, so the
     * blast starts in drawing code.
     */
    public static void drawGrenade(Graphics g, int x, int y, int triggerTick, boolean armed, int armTick, Box object) {
        if (overlaySceneKey != Config.guardKeys[3]) return;
        if (triggerTick == -1) {
            grenadeSprite.setPosition(x - cameraX - grenadeSprite.width / 2, y - cameraY - grenadeSprite.height / 2);
            grenadeSprite.paint(g);
        }
        if (armed) {
            int countdown = 1 + (Game.tick - armTick) / 16;
            if (countdown < 5) {
                numbersSprite.frame = countdown;
                numbersSprite.setPosition(2 + x - cameraX - grenadeSprite.width / 2, y - cameraY - grenadeSprite.height / 2 - 10);
                numbersSprite.paint(g);
            } else if (object != null) {
                if (object.triggerTick == -1) {
                    Sound.play(6);
                    object.triggerTick = Game.tick;
                }
                drawExplosionAt(g, 75, object, object.x, object.y, -1);
            }
        }
    }

    public static void drawSpikes(Graphics g, int x, int y) {
        if (menuSceneKey != Config.guardKeys[1]) return;
        spikesSprite.setPosition(x - cameraX - spikesSprite.width / 2, y - cameraY - spikesSprite.height / 2);
        spikesSprite.paint(g);
    }

    public static void drawBarbwire(Graphics g, int x, int y) {
        if (levelSceneKey != Config.guardKeys[2]) return;
        g.setColor(0, 0, 0);
        barbwireSprite.setPosition(x - cameraX - barbwireSprite.width / 2, y - cameraY - barbwireSprite.height / 2);
        barbwireSprite.paint(g);
    }

    public static void drawRock(Graphics g, int x, int y) {
        if (loadingSceneKey != Config.guardKeys[7]) return;
        rockSprite.setPosition(x - cameraX - rockSprite.width / 2, y - cameraY - rockSprite.height / 2);
        rockSprite.paint(g);
    }

    public static void drawIron(Graphics g, int x, int y) {
        if (reloadSceneKey != Config.guardKeys[6]) return;
        ironSprite.setPosition(x - cameraX - ironSprite.width / 2, y - cameraY - ironSprite.height / 2);
        ironSprite.paint(g);
    }

    public static void drawFan(Graphics g, int x, int y) {
        if (resultSceneKey != Config.guardKeys[5]) return;
        fanSprite.setPosition(x - cameraX - fanSprite.width / 2, y - cameraY - fanSprite.height / 2);
        fanbladeSprite.setPosition(fanSprite.x + 1, fanSprite.y + 3);
        fanbladeSprite.frame = Game.tick % fanbladeSprite.frameCount;
        fanbladeSprite.paint(g);
        fanSprite.paint(g);
    }

    public static void drawTalisman(Graphics g, int x, int y) {
        if (overlaySceneKey != Config.guardKeys[3]) return;
        talismanSprite.setPosition(x - cameraX - talismanSprite.width / 2, y - cameraY - talismanSprite.height / 2);
        talismanSprite.paint(g);
    }

    public static void drawLog(Graphics g, int x, int y, int width, int height, int anchorX, int anchorY) {
        if (loadingSceneKey != Config.guardKeys[7]) return;
        g.setColor(255);
        logSprite.setPosition(x - cameraX - width / 2, y - cameraY - height / 2);
        logSprite.paint(g);
        g.setColor(4741120);
        drawSegmentLine(g, anchorX - (width >> 1) - cameraX + 20, anchorY - cameraY,
                x - (width >> 1) - cameraX + 20, y - (height >> 1) - cameraY);
        drawSegmentLine(g, anchorX + (width >> 1) - cameraX - 10, anchorY - cameraY,
                x + (width >> 1) - cameraX - 10, y - (height >> 1) - cameraY);
    }

    public static void drawPowerline(Graphics g, int x, int y, int width, int height, Box object, boolean match) {
        if (loadingSceneKey != Config.guardKeys[7]) return;
        g.setColor(0, 0, 0);
        // Each clip starts at the ellipse's vertical centre, so only the lower half of each
        // ellipse shows. This draws two sagging wires 9 pixels apart. The last setClip leaves the
        // full screen as the clip for later drawing.
        g.setClip(0, y - cameraY - height / 2 + height / 2, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
        g.drawArc(x - cameraX - width / 2, y - cameraY - height / 2, width, height, 0, 360);
        g.drawArc(x - cameraX - width / 2, y - cameraY - height / 2 - 1, width, height, 0, 360);
        g.setClip(0, y - cameraY - height / 2 + 9 + height / 2, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
        g.drawArc(x - cameraX - width / 2, y - cameraY - height / 2 + 9, width, height, 0, 360);
        g.drawArc(x - cameraX - width / 2, y - cameraY - height / 2 - 1 + 9, width, height, 0, 360);
        g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);

        // Poles are placed at both ends of the span.
        powerlineSprite.setPosition(x - cameraX - width / 2 - 31, y - cameraY - height / 2 + powerlineSprite.height / 2 - 8);
        powerlineSprite.paint(g);
        powerlineSprite.setPosition(x - cameraX + width / 2 - 4, y - cameraY - height / 2 + powerlineSprite.height / 2 - 8);
        powerlineSprite.paint(g);

        if (grabbedObjectA == object && match) {
            drawLightning(g, x, y + height / 2, Game.player.anchorPos[0], Game.player.anchorPos[1], true, 10, false);
            drawLightning(g, x - width / 2, y, Game.player.anchorPos[0], Game.player.anchorPos[1], false, 10, false);
            drawLightning(g, x + width / 2, y, Game.player.anchorPos[0], Game.player.anchorPos[1], false, 10, false);
        }
        if (grabbedObjectB == object && match) {
            drawLightning(g, x, y + height / 2, Game.player.anchorPos[0], Game.player.anchorPos[1], true, 10, false);
            drawLightning(g, x - width / 2, y, Game.player.anchorPos[0], Game.player.anchorPos[1], false, 10, false);
            drawLightning(g, x + width / 2, y, Game.player.anchorPos[0], Game.player.anchorPos[1], false, 10, false);
        }
    }

    public static void drawLake(Graphics g, int x, int y, int length) {
        if (overlaySceneKey != Config.guardKeys[3]) return;
        g.setColor(9620790);
        // The water fill and its 5-pixel top strip span the length minus two thirds of a cap
        // width. Each end cap overlaps the fill by a third of its width, and the sign stands above
        // the left cap.
        g.fillRect(x - cameraX - length / 2 + lakeSprite.width / 3, y - cameraY - lakeSprite.height / 2, length - (lakeSprite.width / 3) * 2, lakeSprite.height);
        g.setColor(6713889);
        g.fillRect(x - cameraX - length / 2 + lakeSprite.width / 3, y - cameraY - lakeSprite.height / 2, length - (lakeSprite.width / 3) * 2, 5);
        lakeSprite.frame = 0;
        lakeSprite.setPosition(x - cameraX - length / 2 - lakeSprite.width + lakeSprite.width / 3, y - cameraY - lakeSprite.height / 2);
        lakeSprite.paint(g);
        lakeSprite.frame = 1;
        lakeSprite.setPosition(x - cameraX + length / 2 - lakeSprite.width / 3, y - cameraY - lakeSprite.height / 2);
        lakeSprite.paint(g);
        signSprite.setPosition(lakeSprite.x - 5, lakeSprite.y - 17);
        signSprite.paint(g);
    }

    public static void drawBirdie(Graphics g, int x, int y) {
        if (menuSceneKey != Config.guardKeys[1]) return;
        birdieSprite.frame = birdieFrames[(Game.tick / 2) % birdieFrames.length];
        birdieSprite.setPosition(x - cameraX - birdieSprite.width / 2, y - cameraY - (birdieSprite.height / birdieSprite.frameCount) / 2);
        birdieSprite.paint(g);
    }

    public static void drawFireLogs(Graphics g, int x, int y) {
        if (loadingSceneKey != Config.guardKeys[7]) return;
        logsSprite.setPosition(x - cameraX - logsSprite.width / 2, y - cameraY + 5);
        logsSprite.paint(g);
        // Three flames step left by half a sprite width each, with the middle one drawn with
        // transform 2, and their frames advance every 2 ticks. The embers follow, placed relative
        // to this log.
        for (int i = 0; i < 3; i++) {
            fireSprite.frame = (Game.tick / 2) % 3;
            if (i == 1)
                fireSprite.transform = 2;
            else fireSprite.transform = 0;
            fireSprite.setPosition(x - cameraX - (i * fireSprite.width) / 2, y - cameraY);
            fireSprite.paint(g);
        }
        drawEmbers(g, x, y);
    }

    public static void drawFlamethrower(Graphics g, int x, int y) {
        if (loadingSceneKey != Config.guardKeys[7]) return;
        flamethrowerSprite.setPosition(x - cameraX, y - cameraY + 3);
        flamethrowerSprite.paint(g);
    }

    public static void drawTorch(Graphics g, int x, int y) {
        if (menuSceneKey != Config.guardKeys[1]) return;
        torchSprite.setPosition(x - cameraX - torchSprite.width / 2, y - cameraY - torchSprite.height / 2);
        int flicker = nextRandom() % 3;
        int flameWidth = 20 + flicker;
        int flameHeight = 8 + flicker;
        g.setColor(16753152);
        // The flame ellipses are drawn to the left of the torch sprite, which is painted last over
        // them.
        g.fillArc(torchSprite.x - flameWidth + 2, torchSprite.y - flameHeight / 2 + 3, flameWidth, flameHeight, 0, 360);
        g.setColor(16772433);
        g.fillArc(torchSprite.x - flameWidth / 2 - 3 + 2, torchSprite.y - flameHeight / 4 + 3, flameWidth / 2 + 3, flameHeight / 2, 0, 360);
        torchSprite.paint(g);
    }

    /**
     * Age comes from object.triggerTick when an object is given, else from startTick. At age 1
     * exactly it flashes the screen white and emits size / 3 smoke puffs and four sparks, so that
     * frame must be drawn. The star then shrinks 8 pixels per tick. With size 75 it shows through
     * age 9, since 75 > 72 but not 80, and at age 2 its radius is 59.
     */
    private static void drawExplosionAt(Graphics g, int size, Box object, int x, int y, int startTick) {
        if (pauseSceneKey != Config.guardKeys[4]) return;
        int deltaT;
        if (object != null)
            deltaT = Game.tick - object.triggerTick;
        else
            deltaT = Game.tick - startTick;
        if (deltaT == 1) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
            for (int i = 0; i < size / 3; i++) {
                emitParticle(51, x + nextRandom() % (size / 4), y + nextRandom() % (size / 5), true);
            }
            emitParticle(9, x, y, false);
            emitParticle(9, x, y, false);
            emitParticle(9, x, y, false);
            emitParticle(9, x, y, false);
        }
        if (size > deltaT * 8) {
            int radius = size - deltaT * 8;
            g.setColor(255, 255, 0);
            g.fillTriangle(x - cameraX, y - cameraY - radius / 6, x - cameraX + radius, y - cameraY, x - cameraX, y - cameraY + radius / 6);
            g.fillTriangle(x - cameraX, y - cameraY - radius / 6, x - cameraX - radius, y - cameraY, x - cameraX, y - cameraY + radius / 6);
            g.fillTriangle(x - cameraX - radius / 6, y - cameraY, x - cameraX, y - cameraY - radius, x - cameraX + radius / 6, y - cameraY);
        }
    }

    /**
     * Three offset lines give a stroke about 3 pixels wide.
     */
    private static void drawSegmentLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (levelSceneKey != Config.guardKeys[2]) return;
        g.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
    }

    // Draws a jagged bolt from (sX, sY) to (dX, dY), optionally flashing the screen and adding side sparks.
    public static void drawLightning(Graphics g, int sX, int sY, int dX, int dY, boolean flashScreen, int diff, boolean spark) {
        if (introSceneKey != Config.guardKeys[0]) return;
        if (flashScreen) {
            g.setColor(255, 255, 255);
            if (Game.tick % 2 == 0)
                g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
        }
        // The bend points sit at one and two thirds of the way, each jittered by up to diff - 1 in
        // x and y. The three segments are each drawn three times, 1 pixel apart. Colours are
        // 0xffff00 plus nextRandom() % 255, an amount from -254 to 254. With spark set, two
        // 10-pixel side bolts branch from the bends; they pass false, so the recursion stops
        // there.
        int b_x = sX + (dX - sX) / 3 + FlippysFlyingFrenzy.random.nextInt() % diff;
        int b_y = sY + (dY - sY) / 3 + FlippysFlyingFrenzy.random.nextInt() % diff;
        int c_x = dX - (dX - sX) / 3 + FlippysFlyingFrenzy.random.nextInt() % diff;
        int c_y = dY - (dY - sY) / 3 + FlippysFlyingFrenzy.random.nextInt() % diff;
        int value1 = nextRandom() % 255;
        int value2 = nextRandom() % 255;
        int value3 = nextRandom() % 255;
        g.setColor(0xffff00 + value1);
        g.drawLine(sX - cameraX + 1, sY - cameraY, b_x - cameraX + 1, b_y - cameraY);
        g.setColor(0xffff00 + value2);
        g.drawLine(sX - cameraX, sY - cameraY, b_x - cameraX, b_y - cameraY);
        g.setColor(0xffff00 + value3);
        g.drawLine(sX - cameraX - 1, sY - cameraY, b_x - cameraX, b_y - cameraY);
        g.setColor(0xffff00 + value3);
        g.drawLine(b_x - cameraX + 1, b_y - cameraY, c_x - cameraX + 1, c_y - cameraY);
        g.setColor(0xffff00 + value2);
        g.drawLine(b_x - cameraX, b_y - cameraY, c_x - cameraX, c_y - cameraY);
        g.setColor(0xffff00 + value1);
        g.drawLine(b_x - cameraX - 1, b_y - cameraY, c_x - cameraX - 1, c_y - cameraY);
        g.setColor(0xffff00 + value2);
        g.drawLine(c_x - cameraX + 1, c_y - cameraY, dX - cameraX + 1, dY - cameraY);
        g.setColor(0xffff00 + value1);
        g.drawLine(c_x - cameraX, c_y - cameraY, dX - cameraX, dY - cameraY);
        g.setColor(0xffff00 + value3);
        g.drawLine(c_x - cameraX - 1, c_y - cameraY, dX - cameraX - 1, dY - cameraY);
        if (spark) {
            drawLightning(g, b_x, b_y, b_x + 10, b_y + 10, false, diff, false);
            drawLightning(g, c_x, c_y, c_x - 10, c_y + 10, false, diff, false);
        }
    }

    /**
     * Returns the first object in the window within reach, where reach is half its width plus
     * radius. Since && binds tighter than ||, a version of -1 matches any active object other than
     * notMe, and any other version matches that type with no active check. With width 20 and
     * radius 10, reach is 20, so squared distances under 400 match.
     */
    private Box findNearestObject(int x, int y, int radius, int version, Box notMe) {
        if (pauseSceneKey != Config.guardKeys[4]) return null;
        for (int i = firstActive; i < firstActive + activeWindow; i++) {
            if (objects[i] != null && (objects[i].type == version || version == -1 && objects[i].active && notMe != objects[i])) {
                int deltaX = Math.abs(objects[i].x - x), deltaY = Math.abs(objects[i].y - y);
                int reach = objects[i].width / 2 + radius;
                if (distanceSquared(deltaX, deltaY) < reach * reach)
                    return objects[i];
            }
        }
        return null;
    }

    /**
     * Moves every live row of the buffer by its kind, using p[5] % 50, and ends rows by setting
     * the alive flag to 0. The common pattern is that p[4] > 0 moves left and otherwise moves
     * right. While p[7] is -1 and p[3] is at least 200, the row rises as its speed decays. Below
     * 200, p[7] becomes 1 and it falls faster until groundLine.
     */
    public final void updateParticles(int[][] particleBuffer) {
        if (reloadSceneKey != Config.guardKeys[6]) return;
        for (int i = 0; i < particleBuffer.length; i++) {
            int[] p;
            if ((p = particleBuffer[i])[9] != 0) {
                switch (p[5] % 50) {
                    case 0:
                        scratchRect.x = (p[0] >> 8) - (p[6] >> 1);
                        scratchRect.y = (p[1] >> 8) - (p[6] >> 1);
                        scratchRect.width = p[6];
                        scratchRect.height = p[6];
                        if (collidesHazard(scratchRect)) {
                            // -100 in the direction slot marks a blob stuck on a tree.
                            // drawParticles then draws it stretched vertically, and it slides 1
                            // px down per tick while growing to 15.
                            p[4] = -100;
                            p[2] = 0;
                            p[3] = 0;
                            if (p[6] < 15) {
                                p[6]++;
                                p[1] += 256;
                            }
                        }
                        if (p[2] != 0)
                            if (p[4] > 0) p[0] -= p[2];
                            else p[0] += p[2];
                        // With quarter decay, a rising speed of 1000 goes 750, 563, 423, 318, 239,
                        // 180, so the blob rises for six ticks before it starts to fall.
                        if (p[3] >= 200 && p[7] == -1) {
                            p[1] -= p[3];
                            p[3] -= p[3] / 4;
                        } else if (p[3] < 200 && p[7] == -1)
                            p[7] = 1;
                        else if (p[1] >> 8 < groundLine) {
                            p[1] += p[3];
                            p[3] += p[3] / 4;
                        } else {
                            // On the first grounded tick the size doubles while the speed is still
                            // non-zero, and then every tick adds 1 up to 30. Size 5 becomes 10 and
                            // then 11 on that same tick.
                            if (p[3] != 0)
                                p[6] *= 2;
                            p[2] = 0;
                            p[3] = 0;
                            if (p[6] < 30)
                                p[6]++;
                        }
                        break;
                    case 1:
                        if (p[2] != 0)
                            if (p[4] > 0) p[0] -= p[2];
                            else p[0] += p[2];
                        // Dust lives 35 ticks and rises at a speed that grows by 1/64 each tick.
                        if (Game.tick - p[8] > 35)
                            particleBuffer[i][9] = 0;
                        else if (p[3] >= 200 && p[7] == -1) {
                            p[1] -= p[3];
                            p[3] += p[3] / 64;
                        }
                        break;
                    case 3:
                        if (p[2] != 0)
                            if (p[4] > 0) p[0] -= p[2];
                            else p[0] += p[2];
                        // Bubbles live 25 ticks. Since p[7] is -1, 0 or 1, they sink, stay level
                        // or rise.
                        if (Game.tick - p[8] > 25)
                            particleBuffer[i][9] = 0;
                        else p[1] -= p[3] * p[7];
                        break;
                    case 6:
                        if (p[2] != 0)
                            if (p[4] > 0) p[0] -= p[2];
                            else p[0] += p[2];
                        if (p[3] >= 200 && p[7] == -1) {
                            p[1] -= p[3];
                            p[3] += p[3] / 64;
                        } else if (p[1] >> 8 < groundLine) {
                            p[1] += p[3];
                            p[3] += p[3] / 4;
                        }
                        // A spark ends after 10 ticks and leaves a smoke puff at its last
                        // position.
                        if (Game.tick - p[8] > 10) {
                            emitParticle(51, p[0] >> 8, p[1] >> 8, false);
                            particleBuffer[i][9] = 0;
                        }
                        break;
                    case 7:
                        // Firework fragments lose 1/32 of their x speed each tick and end on
                        // reaching the ground.
                        if (p[2] != 0) {
                            if (p[4] > 0) p[0] -= p[2];
                            else p[0] += p[2];
                            p[2] -= p[2] / 32;
                        }
                        if (p[3] >= 200 && p[7] == -1) {
                            p[1] -= p[3];
                            p[3] -= p[3] / 12;
                        } else if (p[3] < 200 && p[7] == -1)
                            p[7] = 1;
                        else if (p[1] >> 8 < groundLine) {
                            p[1] += p[3];
                            p[3] += p[3] / 32;
                        } else if (p[1] >> 8 >= groundLine)
                            particleBuffer[i][9] = 0;
                        break;
                    case 9:
                        if (p[2] != 0)
                            if (p[4] > 0) p[0] -= p[2];
                            else p[0] += p[2];
                        if (p[3] >= 200 && p[7] == -1) {
                            p[1] -= p[3];
                            p[3] -= p[3] / 4;
                        } else if (p[3] < 200 && p[7] == -1)
                            p[7] = 1;
                        else if (p[1] >> 8 < groundLine) {
                            p[1] += p[3];
                            p[3] += p[3] / 4;
                        }
                        // These bits live 35 ticks and leave smoke on even ticks.
                        if (Game.tick - p[8] > 35)
                            particleBuffer[i][9] = 0;
                        else if (Game.tick % 2 == 0)
                            emitParticle(101, p[0] >> 8, p[1] >> 8, false);
                        break;
                    case 10:
                        // From tick 149 the pop sound plays every frame until the balloon is
                        // removed after 155. setPhaseFrames runs only while cPhase1 still
                        // holds Integer.MAX_VALUE.
                        if (Game.tick - p[8] >= 149 && finalPhase) {
                            if (SplashScreen.cPhase1 == Integer.MAX_VALUE)
                                SplashScreen.setPhaseFrames();
                            Sound.play(2);
                        }
                        // Balloons hang still for 65 ticks, then rise. They end above the top of
                        // the layout at -offsetTop, or after age 155 in the final phase. They also
                        // stop moving from age 149, while they pop.
                        if ((Game.tick - p[8] > 155 && finalPhase) || p[1] >> 8 < -offsetTop)
                            particleBuffer[i][9] = 0;
                        else if (Game.tick - p[8] > 65 && !(Game.tick - p[8] >= 149 && finalPhase)) {
                            if (p[2] != 0)
                                if (p[4] > 0) p[0] -= p[2];
                                else p[0] += p[2];
                            if (p[3] >= 200 && p[7] == -1) {
                                p[1] -= p[3];
                                p[3] += p[3] / 64;
                            }
                        }
                        break;
                    case 11:
                        // While the player stays crashed the bar widens by 4 per tick; otherwise
                        // bonusIndex is released so a new bar can start. The released row stays
                        // until it scrolls off.
                        if (bonusIndex == i && bonusIndex != -1)
                            if (Game.player.crashed) particleBuffer[bonusIndex][6] += 4;
                            else bonusIndex = -1;
                        break;
                    case 13:
                        scratchRect.x = (p[0] >> 8) - (p[6] >> 1);
                        scratchRect.y = (p[1] >> 8) - (p[6] >> 1);
                        scratchRect.width = p[6];
                        scratchRect.height = p[6];
                        if (p[2] != 0)
                            if (p[4] > 0) p[0] -= p[2];
                            else p[0] += p[2];
                        if (p[3] >= 200 && p[7] == -1) {
                            p[1] -= p[3];
                            p[3] -= p[3] / 4;
                        } else if (p[3] < 200 && p[7] == -1)
                            p[7] = 1;
                        else if (collidesHazard(scratchRect)) {
                            p[4] = -100;
                            p[2] = 0;
                            p[3] = 0;
                            if (p[6] < 30) {
                                p[6]++;
                                p[1] += 256;
                            }
                        } else if (p[1] >> 8 < groundLine) {
                            p[1] += p[3];
                            p[3] += p[3] / 4;
                        } else if (p[1] >> 8 >= groundLine) {
                            p[2] = 0;
                            p[3] = 0;
                        } else {
                            if (p[3] != 0)
                                p[6] *= 2;
                            p[2] = 0;
                            p[3] = 0;
                            if (p[6] < 30)
                                p[6]++;
                        }
                        break;
                    case 17:
                        if (p[2] != 0)
                            if (p[4] > 0) p[0] -= p[2];
                            else p[0] += p[2];
                        if (p[3] >= 200 && p[7] == -1) {
                            p[1] -= p[3];
                            p[3] -= p[3] / 4;
                        } else if (p[3] < 200 && p[7] == -1)
                            p[7] = 1;
                        else if (p[1] >> 8 < groundLine) {
                            p[1] += p[3];
                            p[3] += p[3] / 16;
                        }
                        // These sparks live 15 ticks.
                        if (Game.tick - p[8] > 15)
                            particleBuffer[i][9] = 0;
                        break;
                    case 19:
                        // Kind 19 ends after 15 ticks and leaves smoke in the small buffer at the
                        // body plus its offset. Kind 69 is never ended here.
                        if (particleBuffer[i][5] != 69 && Game.tick - p[8] > 15) {
                            if (particleBuffer[i][5] == 19) emitParticle(51, Game.player.bodyPos[0] + p[0],
                                    Game.player.bodyPos[1] + p[1], true);
                            particleBuffer[i][9] = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Rows whose right edge has left the viewport end. The second test also ends kind
                // 11, so only kinds 19 and 69 are kept off screen.
                if ((p[0] >> 8) + p[6] < viewport.x && p[5] != 19 && p[5] != 69 && p[5] != 11)
                    particleBuffer[i][9] = 0;
                if (p[5] == 11 && (p[0] >> 8) + p[6] < viewport.x)
                    particleBuffer[i][9] = 0;
            }
        }
    }

    /**
     * Moves all ten ember rows with no alive check. Horizontal drift loses 1/32 of its speed each
     * tick, and a rising speed grows by 1/8 each tick. An ember that reaches y 130 or above
     * restarts through initParticleMotion, with a new spawn tick and a size of 3 to 7.
     */
    public static void advanceEmbers() {
        if (introSceneKey != Config.guardKeys[0]) return;
        for (int i = 0; i < embers.length; i++) {
            int[] p;
            if ((p = embers[i])[2] != 0) {
                if (p[4] > 0) p[0] -= p[2];
                else p[0] += p[2];
                p[2] -= p[2] / 32;
            }
            if (p[1] >> 8 <= 130) {
                p[1] = FlippysFlyingFrenzy.screenHeight - 20 << 8;
                initParticleMotion(p[0] >> 8, p);
                p[8] = Game.tick;
                p[6] = 5 + nextRandom() % 3;
            } else if (p[3] >= 200 && p[7] == -1) {
                p[1] -= p[3];
                p[3] += p[3] / 8;
            }
        }
    }

    /**
     * Draws each live row of the buffer by its exact kind, unlike updateParticles, which uses kind
     * % 50. Rows are culled against the viewport except kinds 19, 69 and 11. Positions are shifted
     * right by 8 back to pixels and moved by the camera.
     */
    public final void drawParticles(Graphics g, int[][] particleBuffer) {
        if (introSceneKey != Config.guardKeys[0]) return;
        for (int i = 0; i < particleBuffer.length; i++) {
            int[] p;
            if ((p = particleBuffer[i])[9] != 0) {
                scratchRect.x = (p[0] >> 8) - (p[6] >> 1);
                scratchRect.y = (p[1] >> 8) - (p[6] >> 1);
                scratchRect.width = p[6];
                scratchRect.height = p[6];
                if (scratchRect.intersects(viewport) || p[5] == 19 || p[5] == 69 || p[5] == 11) {
                    int aliveFor = Game.tick - p[8];
                    switch (p[5]) {
                        case 0: {
                            g.setColor(0xff0000);
                            int goreLength = p[6];
                            // Blobs larger than 6 are drawn half as tall as wide, or half as wide
                            // as tall when stuck on a tree (direction -100).
                            if (p[6] > 6)
                                goreLength >>= 1;
                            if (p[4] == -100)
                                g.fillArc((p[0] >> 8) - cameraX - (goreLength >> 1), (p[1] >> 8) - cameraY - (p[6] >> 1), goreLength, p[6], 0, 360);
                            else
                                g.fillArc((p[0] >> 8) - cameraX - (p[6] >> 1), (p[1] >> 8) - cameraY - (goreLength >> 1), p[6], goreLength, 0, 360);
                            break;
                        }
                        case 1:
                            // Dust and smoke frames advance every 10 ticks of age.
                            dustSprite.frame = (Game.tick - p[8]) / 10;
                            dustSprite.setPosition((p[0] >> 8) - cameraX - (dustSprite.width >> 1), (p[1] >> 8) - cameraY - 10);
                            dustSprite.paint(g);
                            break;
                        case 3:
                            // Bubbles show frames 0 and 1 in the first 22 ticks, then frame 2 at
                            // ages 22 and 23 and frame 3 at 24 and 25.
                            if (aliveFor < 22)
                                bubbleSprite.frame = aliveFor / 12;
                            else {
                                if (aliveFor == 22 || aliveFor == 23)
                                    bubbleSprite.frame = 2;
                                if (aliveFor == 24 || aliveFor == 25)
                                    bubbleSprite.frame = 3;
                            }
                            bubbleSprite.setPosition((p[0] >> 8) - cameraX - (bubbleSprite.width >> 1), (p[1] >> 8) - cameraY - 10);
                            bubbleSprite.paint(g);
                            break;
                        case 6:
                            // The spark's frame counts down from frameCount by one step every 3
                            // ticks of age.
                            fireSparkSprite.frame = fireSparkSprite.frameCount - (Game.tick - p[8]) / 3;
                            fireSparkSprite.setPosition((p[0] >> 8) - cameraX - (p[6] >> 1), (p[1] >> 8) - cameraY - (p[6] >> 1));
                            fireSparkSprite.paint(g);
                            break;
                        case 7:
                            // The red and green channels rise by 15 per tick of age, modulo 105,
                            // and the stroke is randomly thin or thick.
                            g.setColor(150 + aliveFor * 15 % 105, 150 + aliveFor * 15 % 105, 255);
                            if (nextRandom() > 0)
                                drawSegmentLine(g, (p[0] >> 8) - cameraX, (p[1] >> 8) - cameraY,
                                        (p[0] >> 8) - cameraX, (p[1] >> 8) - cameraY + 2);
                            else g.drawLine((p[0] >> 8) - cameraX, (p[1] >> 8) - cameraY,
                                    (p[0] >> 8) - cameraX, (p[1] >> 8) - cameraY + 2);
                            break;
                        case 9: {
                            g.setColor(0xffff00);
                            int goreLength = p[6];
                            if (p[6] > 6)
                                goreLength >>= 1;
                            g.fillRect((p[0] >> 8) - cameraX - (p[6] >> 1), (p[1] >> 8) - cameraY - (goreLength >> 1), p[6], goreLength);
                            break;
                        }
                        case 10:
                            if (aliveFor >= 149 && finalPhase) {
                                balloonPopSprite.frame = (aliveFor - 149) / 2;
                                balloonPopSprite.setPosition((p[0] >> 8) - cameraX - (balloonPopSprite.width >> 1), (p[1] >> 8) - cameraY - (balloonPopSprite.height / 4 >> 1));
                                balloonPopSprite.paint(g);
                                break;
                            }
                            balloonBlueSprite.frame = (Game.tick - p[8]) / 20;
                            balloonBlueSprite.setPosition((p[0] >> 8) - cameraX - (balloonBlueSprite.width >> 1), (p[1] >> 8) - cameraY - (balloonBlueSprite.height / 4 >> 1));
                            balloonBlueSprite.paint(g);
                            break;
                        case 11:
                            g.setColor(255, 0, 0);
                            g.fillRoundRect((p[0] >> 8) - cameraX, (p[1] >> 8) - cameraY, p[6], 5, 6, 6);
                            break;
                        case 13:
                        case 63:
                        case 113:
                        case 163:
                        case 213:
                        case 263:
                        case 313:
                        case 363:
                        case 463:
                            // The frame is (kind - 13) / 50: 13 gives 0, 63 gives 1, up to 363
                            // giving 7. Kind 463 gives 9 plus its spawn tick % 3, so frames 9 to
                            // 11. Stuck chunks also get a filled ellipse under them.
                            goreSprite.frame = (p[5] - 13) / 50;
                            if (p[5] == 463)
                                goreSprite.frame = goreSprite.frame + p[8] % 3;
                            g.setColor(0xff0000);
                            if (p[4] == -100)
                                g.fillArc((p[0] >> 8) - cameraX - (goreSprite.frames[goreSprite.frame].getWidth() >> 1), (p[1] >> 8) - cameraY - (p[6] >> 1), goreSprite.frames[goreSprite.frame].getWidth(), p[6], 0, 360);
                            goreSprite.setPosition((p[0] >> 8) - cameraX - goreSprite.frames[goreSprite.frame].getWidth() / 2, (p[1] >> 8) - cameraY - goreSprite.frames[goreSprite.frame].getHeight() / 2
                                    + (p[6] >> 1));
                            goreSprite.paint(g);
                            break;
                        case 17:
                            g.setColor(255, 255 - aliveFor * 3, 0);
                            if (nextRandom() > 0)
                                drawSegmentLine(g, (p[0] >> 8) - cameraX, (p[1] >> 8) - cameraY,
                                        (p[0] >> 8) - cameraX, (p[1] >> 8) - cameraY + 2);
                            else g.drawLine((p[0] >> 8) - cameraX, (p[1] >> 8) - cameraY,
                                    (p[0] >> 8) - cameraX, (p[1] >> 8) - cameraY + 2);
                            break;
                        case 19:
                            // The offset is relative to the player's body, so this flash follows
                            // the player. The transform is set back to 0 for other users of the
                            // sprite.
                            fireSparkSprite.transform = 3;
                            fireSparkSprite.frame = (Game.tick - p[8]) / 2 % 3;
                            fireSparkSprite.setPosition(Game.player.bodyPos[0] + p[0] - cameraX - (p[6] >> 1), Game.player.bodyPos[1] + p[1] - cameraY - (p[6] >> 1));
                            fireSparkSprite.paint(g);
                            fireSparkSprite.transform = 0;
                            break;
                        case 51:
                            smokeSprite.frame = (Game.tick - p[8]) / 10;
                            smokeSprite.setPosition((p[0] >> 8) - cameraX - (smokeSprite.width >> 1), (p[1] >> 8) - cameraY - 10);
                            smokeSprite.paint(g);
                            break;
                        case 60:
                            if (aliveFor >= 149 && finalPhase) {
                                balloonPopSprite.frame = (aliveFor - 149) / 2;
                                balloonPopSprite.setPosition((p[0] >> 8) - cameraX - (balloonPopSprite.width >> 1), (p[1] >> 8) - cameraY - (balloonPopSprite.height / 4 >> 1));
                                balloonPopSprite.paint(g);
                                break;
                            }
                            balloonRedSprite.frame = (Game.tick - p[8]) / 20;
                            balloonRedSprite.setPosition((p[0] >> 8) - cameraX - (balloonRedSprite.width >> 1), (p[1] >> 8) - cameraY - (balloonRedSprite.height / 4 >> 1));
                            balloonRedSprite.paint(g);
                            break;
                        case 67: {
                            // Frames run ((age / 2) % 6) * 2, that is 0, 2, 4, 6, 8, 10, and
                            // values above 6 are folded back, giving 0, 2, 4, 6, 4, 2.
                            int frame = (Game.tick - p[8]) / 2 % featherSprite.frameCount * 2;
                            if (frame > featherSprite.frameCount)
                                frame = featherSprite.frameCount * 2 - frame;
                            featherSprite.frame = frame;
                            featherSprite.setPosition((p[0] >> 8) - cameraX - (dustSprite.width >> 1), (p[1] >> 8) - cameraY - 10);
                            featherSprite.paint(g);
                            break;
                        }
                        case 101:
                            smokeSprite.frame = (Game.tick - p[8]) / 10;
                            smokeSprite.setPosition((p[0] >> 8) - cameraX - (smokeSprite.width >> 1), (p[1] >> 8) - cameraY - 10);
                            smokeSprite.paint(g);
                            break;
                        case 110:
                            if (aliveFor >= 149 && finalPhase) {
                                balloonPopSprite.frame = (aliveFor - 149) / 2;
                                balloonPopSprite.setPosition((p[0] >> 8) - cameraX - (balloonPopSprite.width >> 1), (p[1] >> 8) - cameraY - (balloonPopSprite.height / 4 >> 1));
                                balloonPopSprite.paint(g);
                                break;
                            }
                            balloonYellowSprite.frame = (Game.tick - p[8]) / 20;
                            balloonYellowSprite.setPosition((p[0] >> 8) - cameraX - (balloonYellowSprite.width >> 1), (p[1] >> 8) - cameraY - (balloonYellowSprite.height / 4 >> 1));
                            balloonYellowSprite.paint(g);
                            break;
                        case 413:
                            // Needs RopeChopper.finishIndex to be a valid head index. scoreHit
                            // calls markFinished just before it emits 413, and loadLevel sets the
                            // index back to -1.
                            RopeChopper.headSprites[RopeChopper.finishIndex].setPosition((p[0] >> 8) - cameraX - RopeChopper.headSprites[RopeChopper.finishIndex].width / 2, (p[1] >> 8) - cameraY
                                    - RopeChopper.headSprites[RopeChopper.finishIndex].height / RopeChopper.headSprites[RopeChopper.finishIndex].frameCount / 2 + (p[6] >> 1));
                            RopeChopper.headSprites[RopeChopper.finishIndex].paint(g);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws all ten embers relative to a fire log at (x, y): x is added to each stored x, and each
     * is lifted by groundLine - y. The frame advances every 7 ticks of age.
     */
    private static void drawEmbers(Graphics g, int x, int y) {
        if (resultSceneKey != Config.guardKeys[5]) return;
        for (int i = 0; i < embers.length; i++) {
            int[] p = embers[i];
            fireSparkSprite.frame = (Game.tick - p[8]) / 7;
            fireSparkSprite.setPosition(x + (p[0] >> 8) - cameraX - (p[6] >> 1), (p[1] >> 8) - cameraY - (p[6] >> 1) - (groundLine - y));
            fireSparkSprite.paint(g);
        }
    }

    /**
     * Paints the scene from back to front: sky tiles, clouds at 1/8 camera speed, far trees at
     * 1/8, the back ground strip and Tree03 pairs at 1/4, the first canopy band, Tree02 pairs at
     * 1/2 and leaves, the mid canopy and mid ground at 1/2, hazard trees, the front canopy, and
     * flowers at full speed.
     */
    private void drawBackground(Graphics g) {
        if (pauseSceneKey != Config.guardKeys[4]) return;

        for (int i = 0; i * skySprite.width < FlippysFlyingFrenzy.screenWidth; i++) {
            skySprite.setPosition(i * skySprite.width, skyY - cameraY);
            skySprite.paint(g);
        }
        for (int i = 0; i < cloudData.length; i += 4) {
            cloudsSprite.frame = cloudData[i];
            cloudsSprite.setPosition(cloudData[i + 1] - eighthScroll, cloudData[i + 2] + 104 - cameraY);
            cloudsSprite.paint(g);
        }
        for (int i = 0; i < farTreeSprites.length; i++) {
            // Java's % keeps the sign of the left operand, so the position turns negative once
            // scrolled, and a second copy at + screenWidth + 100 fills the gap. With width 176 and
            // eighthScroll 100, strip 0 lands at -85 and its copy at 191.
            farTreeSprites[i].setPosition((parallaxOffsets[i] - eighthScroll) % (FlippysFlyingFrenzy.screenWidth + 100), farTreeY - cameraY);
            farTreeSprites[i].paint(g);
            farTreeSprites[i].x += FlippysFlyingFrenzy.screenWidth + 100;
            farTreeSprites[i].paint(g);
        }
        // Ground and canopy strips are painted twice, one width apart, starting at -scroll %
        // width, so two copies always cover the screen width.
        groundSprites[0].setPosition(-quarterScroll % groundSprites[0].width, groundTop - cameraY);
        groundSprites[0].paint(g);
        groundSprites[0].x += groundSprites[0].width;
        groundSprites[0].paint(g);
        g.setColor(6607805);
        g.fillRect(0, groundTop + groundSprites[0].height - cameraY, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight - groundTop + cameraY);
        // Tree pairs use the same wrap as the far trees, drawn once at the wrapped x and once a
        // period later.
        drawTree03(g, (parallaxOffsets[0] - quarterScroll) % (FlippysFlyingFrenzy.screenWidth + 100), bushY - cameraY);
        drawTree03(g, ((parallaxOffsets[0] - quarterScroll) % (FlippysFlyingFrenzy.screenWidth + 100)) + FlippysFlyingFrenzy.screenWidth + 100, bushY - cameraY);
        drawTree03(g, (parallaxOffsets[1] + 40 - quarterScroll) % (FlippysFlyingFrenzy.screenWidth + 100), bushY - cameraY);
        drawTree03(g, ((parallaxOffsets[1] + 40 - quarterScroll)) % (FlippysFlyingFrenzy.screenWidth + 100) + FlippysFlyingFrenzy.screenWidth + 100, bushY - cameraY);
        g.setColor(13218772);
        g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, skyLine - cameraY);
        treeTopSprites[0].setPosition(-quarterScroll % treeTopSprites[0].width, skyLine - cameraY);
        treeTopSprites[0].paint(g);
        treeTopSprites[0].x += treeTopSprites[0].width;
        treeTopSprites[0].paint(g);
        drawTree02(g, (parallaxOffsets[0] + 50 - halfScroll) % (FlippysFlyingFrenzy.screenWidth + 100), flowerY - cameraY);
        drawTree02(g, (parallaxOffsets[0] + 50 - halfScroll) % (FlippysFlyingFrenzy.screenWidth + 100) + FlippysFlyingFrenzy.screenWidth + 100, flowerY - cameraY);
        drawTree02(g, (parallaxOffsets[1] + 40 + 50 - halfScroll) % (FlippysFlyingFrenzy.screenWidth + 100), flowerY - cameraY);
        drawTree02(g, (parallaxOffsets[1] + 40 + 50 - halfScroll) % (FlippysFlyingFrenzy.screenWidth + 100) + FlippysFlyingFrenzy.screenWidth + 100, flowerY - cameraY);
        for (int i = 0; i < leafData.length; i += 4) {
            leavesSprite.frame = Game.tick % 5;
            leavesSprite.setPosition(leafData[i] - cameraX, leafData[i + 1] - cameraY);
            leavesSprite.paint(g);
        }
        g.setColor(7644857);
        g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, midLine - cameraY);
        treeTopSprites[1].setPosition(-halfScroll % treeTopSprites[1].width, midLine - cameraY);
        treeTopSprites[1].paint(g);
        treeTopSprites[1].x += treeTopSprites[1].width;
        treeTopSprites[1].paint(g);
        groundSprites[1].setPosition(-halfScroll % groundSprites[1].width, midGroundTop - cameraY);
        groundSprites[1].paint(g);
        groundSprites[1].x += groundSprites[1].width;
        groundSprites[1].paint(g);
        g.setColor(8182218);
        g.fillRect(0, midGroundTop + groundSprites[1].height - cameraY, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight - midGroundTop + cameraY);
        // Hazard trees are drawn between the mid ground and the front canopy, at full camera
        // speed.
        drawObjects(g, hazards, firstHazard, hazardWindow);
        g.setColor(3373427);
        g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, frontLine - cameraY);
        treeTopSprites[2].setPosition(-cameraX % treeTopSprites[2].width, frontLine - cameraY);
        treeTopSprites[2].paint(g);
        treeTopSprites[2].x += treeTopSprites[2].width;
        treeTopSprites[2].paint(g);
        for (int i = 0; i < flowerData.length; i += 3) {
            // A flower that passes the left edge moves to between one and two screen widths ahead,
            // with a new y offset and sprite.
            if (flowerData[i + 1] - cameraX < -flowerSprites[flowerData[i]].width) {
                flowerData[i + 1] = cameraX + FlippysFlyingFrenzy.screenWidth + Math.abs(nextRandom() % FlippysFlyingFrenzy.screenWidth);
                flowerData[i + 2] = nextRandom() % 10;
                flowerData[i] = Math.abs(nextRandom() % 2);
            }
            flowerSprites[flowerData[i]].setPosition(flowerData[i + 1] - cameraX, flowerData[i + 2] + 208 - 20 - cameraY);
            flowerSprites[flowerData[i]].paint(g);
        }
    }

    /**
     * Moves the camera. During a rewind it eases cameraX toward resumeX; otherwise it adds delta
     * to scrollPosition. Then it syncs viewport and scrollSnap, and finally shakes cameraX for 10
     * ticks after an explosion.
     */
    public final void updateScroll(int delta) {
        if (pauseSceneKey != Config.guardKeys[4]) return;

        if (resumeX <= cameraX && isRewinding) {
            scrollSnap = cameraX;
            // Each call closes a quarter of the gap. Starting at 1000 with resumeX 700 gives 925,
            // then 869. Once the gap is under 4, the rewind ends, and the camera keeps the eased
            // value.
            scrollSnap -= (cameraX - resumeX) / 4;
            scrollPosition = scrollSnap << 8;
            if (cameraX - resumeX < 4)
                cameraX = resumeX;
            if (resumeX == cameraX)
                isRewinding = false;
        }
        cameraX = scrollSnap;
        if (!isRewinding) scrollPosition += delta;
        cameraX = (int) (scrollPosition >> 8);
        // The viewport and scrollSnap take the unshaken value, so the shake below affects only
        // drawing.
        viewport.x = cameraX;
        viewport.y = cameraY;
        scrollSnap = cameraX;
        if (Game.player != null && Game.player.exploded && Game.tick - Game.player.explosionTick < 10) {
            // Alternates sign every tick, with a size read from the sine table at an index that
            // moves 4 steps per tick of explosion age, divided by 50.
            int offset = GameAssets.sineTable[GameAssets.sineTable.length / 4 + (Game.tick - Game.player.explosionTick) * 4 + 50] / 50;
            if (Game.tick % 2 == 0) cameraX -= offset;
            else cameraX += offset;
        }
    }

    /**
     * Advances one game tick. It drains the pending score, checks the finish distance, moves the
     * danger cloud, parallax, clouds, leaves and the hazard window, then clears the touch flags,
     * runs collisions, moves objects and particles, and emits periodic effects. The flags are
     * cleared before checkCollisions so render sees only this tick's contacts.
     */
    public final void update() {
        if (introSceneKey != Config.guardKeys[0]) return;
        // pendingScore moves into score a third at a time while above 2. For example
        // 90 adds 30 and leaves 60, then adds 20 and leaves 40. A value of 2 or less moves in one
        // step.
        if (RopeChopper.pendingScore > 2) {
            RopeChopper.score += RopeChopper.pendingScore / 3;
            RopeChopper.pendingScore -= RopeChopper.pendingScore / 3;
        } else {
            RopeChopper.score += RopeChopper.pendingScore;
            RopeChopper.pendingScore = 0;
        }
        if (cameraX > distanceLimit) {
            RopeChopper.score += RopeChopper.pendingScore;
            RopeChopper.pendingScore = 0;
            Game.finishLevel();
        }
        if (dangerActive) {
            // The cloud closes 1/8 of its gap each tick toward a point just ahead of the partner's
            // anchor. A gap of 250 moves it 31 pixels.
            if (dangerX > Game.player.anchorPos[0] + 20 + thundercloudSprite.width)
                dangerX -= (dangerX - (Game.player.anchorPos[0] + 20 + thundercloudSprite.width)) / 8;
            else {
                dangerX = Game.player.anchorPos[0] + 20 + thundercloudSprite.width;
                // Once in place, and after the 30-tick grace, on 7 of every 20 ticks in state 0 it
                // vibrates and plays a sound, and on ticks divisible by 20 it adds 200 pending
                // points.
                if (Game.tick - lastDangerTick > 30 && Game.state == 0 && Game.tick % 20 < 7) {
                    if (Game.tick % 20 == 0)
                        RopeChopper.pendingScore += 200;
                    GameAssets.vibrate(100, Game.tick);
                    Sound.play(8);
                }
            }
        }
        halfScroll = cameraX >> 1;
        quarterScroll = cameraX >> 2;
        eighthScroll = cameraX >> 3;
        for (int i = 0; i < cloudData.length; i += 4) {
            // A cloud that leaves the left edge reappears at the right edge with a new y offset of
            // -9 to 9 and a frame from 0 to 2; otherwise it drifts left by its own speed.
            if (cloudData[i + 1] - eighthScroll < -cloudsSprite.frames[cloudData[i]].getWidth()) {
                cloudData[i + 1] = eighthScroll + FlippysFlyingFrenzy.screenWidth;
                cloudData[i + 2] = nextRandom() % 10;
                cloudData[i] = Math.abs(nextRandom() % 3);
            } else cloudData[i + 1] -= cloudData[i + 3];
        }
        for (int i = 0; i < leafData.length; i += 4) {
            // A leaf that leaves the screen, or falls below groundLine, respawns somewhere on
            // screen at a y of 0 to 39, with an x step of -3 to 3 and a y step of 1 to 3.
            if (leafData[i] - cameraX < 0 || leafData[i] - cameraX > FlippysFlyingFrenzy.screenWidth || leafData[i + 1] > groundLine) {
                leafData[i] = cameraX + Math.abs(nextRandom() % FlippysFlyingFrenzy.screenWidth);
                leafData[i + 2] = nextRandom() % 4;
                leafData[i + 1] = Math.abs(nextRandom() % 40);
                leafData[i + 3] = 1 + Math.abs(nextRandom() % 3);
            }
            leafData[i] += leafData[i + 2];
            leafData[i + 1] += leafData[i + 3];
        }
        // Moves the hazard window forward by at most one per tick, once its first tree is more
        // than 100 pixels behind the camera. firstHazard must stay below 100 for this read.
        if (hazards[firstHazard] != null && hazards[firstHazard].x < (cameraX - 100))
            firstHazard++;

        clearTouchFlags();
        if (!Game.paused && Game.state == 0) {
            this.checkCollisions();
        }

        updateObjects();

        updateParticles(particles);
        updateParticles(smallParticles);
        advanceEmbers();
        if (Game.player != null && Game.player.crashed)
            if (Game.tick % 2 == 0)
                emitParticle(1, -1, -1, false);

        // On short screens, direction flips when cameraY reaches 0 or the sum of both offsets.
        if (offsetTop < 0) {
            if (cameraY >= Math.abs(offsetBottom) + Math.abs(offsetTop) || cameraY == 0)
                direction *= -1;
        }

        // Once damage passes 200, a gore blob is emitted every 20 ticks.
        if (RopeChopper.damage > 200)
            if (Game.tick % 20 == 0)
                emitParticle(0, -1, -1, false);
    }

    /**
     * Runs per-type behaviour for the object window, resets the combo when the last hit object
     * scrolls off, and moves firstActive forward. It does nothing during a rewind.
     */
    private void updateObjects() {
        if (loadingSceneKey != Config.guardKeys[7]) return;
        if (isRewinding) return;
        for (int i = firstActive; i < firstActive + activeWindow; i++) {
            if (objects[i] != null) {
                switch (objects[i].type) {
                    case 2:
                        if (Math.abs(FlippysFlyingFrenzy.random.nextInt() % 100) < 5)
                            emitParticle(3, objects[i].x + FlippysFlyingFrenzy.random.nextInt() % 25, objects[i].y, true);
                        break;
                    case 4:
                        // A log swings only while within 100 pixels left of the camera or 226
                        // pixels right of it.
                        if (objects[i].x > (cameraX - 100) && objects[i].x < cameraX + 176 + 50)
                            swingLog(objects[i]);
                        break;
                    case 7:
                        if (objects[i].x >= (cameraX - 50))
                            moveGrenade(objects[i]);
                        break;
                    case 8:
                        emitParticle(6, objects[i].x, objects[i].y, false);
                        break;
                    case 11:
                        if (objects[i].x >= (cameraX - 50))
                            moveTrap(objects[i]);
                        break;
                    case 12:
                        if (Game.tick % 8 == 0)
                            emitParticle(51, objects[i].x + 7, objects[i].y, true);
                        break;
                    case 13:
                        if (objects[i].x >= (cameraX - 50))
                            if (objects[i].intersects(viewport))
                                wobbleObject(objects[i]);
                        break;
                    case 16:
                        if (objects[i].x >= (cameraX - 50))
                            if (objects[i].intersects(viewport))
                                moveFireworks(objects[i]);
                        break;
                    case 21:
                        if (Game.tick % 6 == 0)
                            emitParticle(1, objects[i].x, objects[i].y, true);
                        break;
                    default:
                        break;
                }

                if (objects[i].x + objects[i].width < viewport.x - 45 && i == recentHits[1])
                    comboCount = 0;
                // firstActive moves only when its own slot has scrolled off, 100 pixels past the
                // left edge or 250 for grenades, so the window advances in slot order. With startX
                // 300, width 20 and viewport x 430, 320 < 330, so the slot is dropped.
                if ((objects[i].startX + objects[i].width < (viewport.x - 100) && objects[i].type != 7) || (objects[i].startX + objects[i].width < (viewport.x - 250) && objects[i].type == 7)) {
                    if (i == firstActive)
                        firstActive++;
                }
            }
        }
    }

    /**
     * Fireworks start moving once within 10 pixels of the right screen edge, stamping startTick,
     * and then fly left 4 pixels per tick together with their hit box.
     */
    private static void moveFireworks(Box object) {
        if (reloadSceneKey != Config.guardKeys[6]) return;
        if (object.x < cameraX + FlippysFlyingFrenzy.screenWidth + 10 && !object.moving) {
            object.moving = true;
            object.startTick = Game.tick;
        }
        if (object.moving) {
            object.x -= 4;
            object.hitX -= 4;
        }
    }

    /**
     * A startTick of 0 gets a random phase on first use, so birdies bob out of step. Each tick the
     * bird moves 2 pixels left and up or down by the bob offset, and its hit point moves with it.
     */
    private static void wobbleObject(Box object) {
        if (introSceneKey != Config.guardKeys[0]) return;
        if (object.startTick == 0) {
            object.startTick = Math.abs(FlippysFlyingFrenzy.random.nextInt());
        }
        byte offset = bobOffsets[((Game.tick + object.startTick) % bobOffsets.length)];
        object.x -= 2;
        object.y -= offset;
        object.hitX -= 2;
        object.hitY -= offset;
    }

    /**
     * Tests the box against the hazard window only, so trees outside the next five are ignored.
     */
    private boolean collidesHazard(Box box) {
        if (levelSceneKey != Config.guardKeys[2]) return false;
        for (int i = firstHazard; i < firstHazard + hazardWindow; i++) {
            if (hazards[i] != null && hazards[i].collides(box)) {
                return true;
            }
        }
        return false;
    }

    // Scores a hit on the object at the given index and may spawn bonus particles.
    private static void scoreHit(int index) {
        // Vibrates on every call. Scoring, damage and combo apply only while the player has not
        // exploded. Points and damage are a sixth of the table value; type 12 adds 160 / 6 = 26.
        if (levelSceneKey != Config.guardKeys[2]) return;
        GameAssets.vibrate(100, Game.tick);
        if (!Game.player.exploded) {
            lastHitTick = Game.tick;
            RopeChopper.pendingScore += pointValues[objects[index].type] / 6;
            RopeChopper.damage += damageValues[objects[index].type] / 6;
            // damageStage stops at damageThresholds.length - 2.
            if (RopeChopper.damage > RopeChopper.damageThresholds[RopeChopper.damageStage] && RopeChopper.damageStage < RopeChopper.damageThresholds.length - 2)
                RopeChopper.damageStage++;
            // A new index bumps the combo. Hitting the same object again counts only once, but
            // alternating between two objects counts every switch. From the third, each adds
            // comboCount * 20, so the third gives 60.
            if (recentHits[recentHits.length - 1] != index) {
                recentHits[0] = recentHits[1];
                recentHits[1] = index;
                comboCount++;
                if (comboCount > 2) {
                    lastComboTick = Game.tick;
                    RopeChopper.pendingScore += comboCount * 20;
                }
            }

            // With damage between stage 1 and the last threshold there is a 5 in 100 chance of a
            // flying chunk of kind 463.
            if (RopeChopper.damageStage > 0 && RopeChopper.damage < RopeChopper.damageThresholds[RopeChopper.damageThresholds.length - 1]
                    && Math.abs(FlippysFlyingFrenzy.random.nextInt() % 100) < 5) {
                randomVelocityNext = true;
                emitParticle(463, -1, -1, false);
            }
            // Between the first two thresholds, each hit tries to emit kind 113, which uses boost
            // charges. Kind 13 is tried only while bombCount is above 1, so with a starting count
            // of 2 it fires at most once per level.
            if (RopeChopper.damage > RopeChopper.damageThresholds[0]) {
                if (RopeChopper.damage < RopeChopper.damageThresholds[1]) {
                    randomVelocityNext = true;
                    emitParticle(113, -1, -1, false);
                    if (bombCount > 1) {
                        randomVelocityNext = true;
                        emitParticle(13, -1, -1, false);
                    }
                }
                if (RopeChopper.damage < RopeChopper.damageThresholds[1])
                    Math.abs(FlippysFlyingFrenzy.random.nextInt() % 100);

                // Past finishThreshold, the finish chunk of kind 413 uses the single shield
                // charge, so it appears at most once per level.
                if (RopeChopper.damage > finishThreshold) {
                    RopeChopper.markFinished();
                    emitParticle(413, -1, -1, true);
                }
            }
        }
    }

    /**
     * Clears every slot of both particle ring buffers. The embers are not touched.
     */
    public static void clearParticles() {
        if (reloadSceneKey != Config.guardKeys[6]) return;
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null) {
                particles[i][9] = 0;
                particles[i][8] = 0;
                particles[i][7] = 0;
                particles[i][6] = 0;
                particles[i][5] = 0;
                particles[i][4] = 0;
                particles[i][3] = 0;
                particles[i][2] = 0;
                particles[i][1] = 0;
                particles[i][0] = 0;
            } else {
                System.out.println("PARTICLE NULL");
            }
        }
        for (int i = 0; i < smallParticles.length; i++) {
            if (smallParticles[i] != null) {
                smallParticles[i][9] = 0;
                smallParticles[i][8] = 0;
                smallParticles[i][7] = 0;
                smallParticles[i][6] = 0;
                smallParticles[i][5] = 0;
                smallParticles[i][4] = 0;
                smallParticles[i][3] = 0;
                smallParticles[i][2] = 0;
                smallParticles[i][1] = 0;
                smallParticles[i][0] = 0;
            } else {
                System.out.println("PARTICLE NULL");
            }
        }
    }

    /**
     * Prepares a replay after a death: it ends the danger chase, clears both particle rings,
     * restores swinging logs and birdies in the window, and starts a rewind to 300 pixels behind
     * the camera. The hazard window is recomputed from 0 to the first tree no more than 50 pixels
     * behind resumeX. Combo state is emptied.
     */
    public static void resetAfterDeath() {
        if (reloadSceneKey != Config.guardKeys[6]) return;
        lastDangerTick = -1;
        dangerActive = false;
        dangerX = -1;
        bonusIndex = -1;
        clearParticles();
        firstHazard = 0;
        for (int i = firstActive; i < firstActive + activeWindow; i++) {
            if (objects[i] != null && objects[i].type == 4 && objects[i].moving) {
                objects[i].moving = false;
                objects[i].y = 20;
                // Same start as swingLog: 80 px right of the spawn x. startTick 0 and moving
                // false make it restart the swing.
                objects[i].x = objects[i].startX + 80;
                objects[i].hitY = objects[i].y;
                objects[i].hitX = objects[i].x;
                objects[i].startTick = 0;
            } else if (objects[i] != null && objects[i].type == 13) {
                // Birdies return to their spawn point along with their hit point.
                objects[i].y = objects[i].startY;
                objects[i].x = objects[i].startX;
                objects[i].hitY = objects[i].startY;
                objects[i].hitX = objects[i].startX;
            } else if (objects[i] != null && objects[i].x + objects[i].width < viewport.x && i == firstActive)
                firstActive++;
        }
        resumeX = cameraX - 300;
        if (resumeX < 0) resumeX = 0;
        while (hazards[firstHazard] != null && hazards[firstHazard].x < resumeX - 50)
            firstHazard++;
        isRewinding = true;
        lastComboTick = -1;
        comboCount = 0;
        recentHits[0] = -2;
        recentHits[1] = -2;
    }

    /**
     * Tests the player against the object window when no splash screen is up and no rewind is
     * running. Only objects that touch the viewport are tested, plus type 9 lasers, whose beams
     * can reach on screen from outside. Mode 0 uses circle distance to the hit point, mode 2 uses
     * distance to a wire, and mode 1 uses box overlap with the head and body boxes.
     */
    private void checkCollisions() {
        if (reloadSceneKey != Config.guardKeys[6]) return;
        if (FlippysFlyingFrenzy.splashScreen == null && !isRewinding) {
            for (int i = firstActive; i < firstActive + activeWindow; i++) {
                if (objects[i] != null && (objects[i].intersects(viewport) || objects[i].type == 9)) {
                    if (objects[i].collisionMode == 0) {
                        int deltaX = Math.abs(objects[i].hitX - Game.player.bodyPos[0]);
                        int deltaY = Math.abs(objects[i].hitY - Game.player.bodyPos[1]);
                        // Reach is half the hit width plus the body radius. A hit width of 35 with
                        // radius 8 gives 17 + 8 = 25, so squared distances under 625 hit.
                        int reach = objects[i].hitWidth / 2 + Game.player.bodyRadius;
                        boolean bodyHit = distanceSquared(deltaX, deltaY) < reach * reach;
                        int partnerDeltaX = Math.abs(objects[i].hitX - Game.player.anchorPos[0]);
                        int partnerDeltaY = Math.abs(objects[i].hitY - Game.player.anchorPos[1]);
                        int partnerReach = objects[i].hitWidth / 2 + Game.player.partnerRadius;
                        boolean partnerHit = distanceSquared(partnerDeltaX, partnerDeltaY) < partnerReach * partnerReach;
                        if (bodyHit || partnerHit) {
                            switch (objects[i].type) {
                                case 0:
                                    if (bodyHit) {
                                        scoreHit(i);
                                        emitParticle(0, -1, -1, false);
                                        Game.player.hurt();
                                    }
                                    break;
                                case 1:
                                case 8:
                                case 10:
                                    if (bodyHit) {
                                        scoreHit(i);
                                        // The flame flash appears only on even ticks of contact,
                                        // while scoring happens every tick.
                                        if (Game.tick % 2 == 0)
                                            emitParticle(19, Game.player.bodyPos[0], Game.player.bodyPos[1], true);
                                    }
                                    if (partnerHit)
                                        Game.player.hurtPartner();
                                    break;
                                case 5:
                                    if (bodyHit) {
                                        Sound.play(3);
                                        scoreHit(i);
                                        if (Game.tick % 2 == 0)
                                            emitParticle(0, -1, -1, false);
                                        Game.player.hurt();
                                    }
                                    if (partnerHit)
                                        Game.player.hurtPartner();
                                    break;
                                case 6:
                                    if (bodyHit) {
                                        Sound.play(3);
                                        scoreHit(i);
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                        Game.player.hurt();
                                    }
                                    if (partnerHit)
                                        Game.player.hurtPartner();
                                    break;
                                case 7:
                                    if (!bodyHit && !partnerHit)
                                        break;
                                    // The first contact kicks the grenade (kickGrenade acts only
                                    // once) and plays the sound only that time.
                                    if (!objects[i].triggered)
                                        Sound.play(7);
                                    kickGrenade(objects[i], -1, -1);
                                    // A kicked grenade scores only during its logical tick 4, when
                                    // moveGrenade has grown its hit box to 50.
                                    if (objects[i].triggered && bodyHit
                                            && (int) ((Game.tick - objects[i].startTick) / (1000L / Game.fps)) == 4) {
                                        scoreHit(i);
                                        emitParticle(19, Game.player.bodyPos[0], Game.player.bodyPos[1], true);
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                    }
                                    break;
                                case 11:
                                    if (bodyHit) {
                                        scoreHit(i);
                                        // The trap springs once; later contacts keep scoring and
                                        // hurting.
                                        if (!objects[i].triggered) {
                                            Sound.play(0);
                                            springTrap(objects[i]);
                                        }
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                        Game.player.hurt();
                                    }
                                    break;
                                case 12:
                                    if (bodyHit) {
                                        scoreHit(i);
                                        // Saws add chunks of kinds 313 and 213 on ticks divisible
                                        // by 3 and 7, plus three gore blobs, two of them with
                                        // random speed.
                                        if (Game.tick % 3 == 0) {
                                            randomVelocityNext = true;
                                            emitParticle(313, -1, -1, false);
                                        }
                                        if (Game.tick % 7 == 0) {
                                            randomVelocityNext = true;
                                            emitParticle(213, -1, -1, false);
                                        }
                                        randomVelocityNext = true;
                                        emitParticle(0, -1, -1, false);
                                        randomVelocityNext = true;
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                        Game.player.hurt();
                                    }
                                    if (partnerHit)
                                        Game.player.hurtPartner();
                                    break;
                                case 13:
                                    // An inactive birdie ignores contact. A partner hit releases
                                    // eight feathers and makes the bird inactive, which also hides
                                    // it in drawObjects.
                                    if (objects[i].active) {
                                        if (bodyHit) {
                                            Sound.play(3);
                                            scoreHit(i);
                                            Game.player.hurt();
                                        }
                                        if (partnerHit) {
                                            for (int k = 0; k < 8; k++)
                                                emitParticle(67, objects[i].x, objects[i].y, false);
                                            Game.player.hurtPartner();
                                            objects[i].active = false;
                                        }
                                    }
                                    break;
                                case 14:
                                    // The dynamite hurts for 10 ticks after triggerTick; before
                                    // that this mode-0 branch is inert.
                                    if (bodyHit && Game.tick - objects[i].triggerTick < 10 && objects[i].triggerTick != -1) {
                                        scoreHit(i);
                                        Sound.play(6);
                                        emitParticle(19, Game.player.bodyPos[0], Game.player.bodyPos[1], true);
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                    }
                                    if (partnerHit && Game.tick - objects[i].triggerTick < 10 && objects[i].triggerTick != -1)
                                        Game.player.hurtPartner();
                                    break;
                                case 15:
                                    // Body contact locks the battery as target A and partner
                                    // contact as target B; drawBatteryTarget draws bolts for
                                    // whichever is set.
                                    if (bodyHit) {
                                        GameAssets.vibrate(100, Game.tick);
                                        Sound.play(8);
                                        scoreHit(i);
                                        if (Game.tick % 2 == 0)
                                            emitParticle(19, Game.player.bodyPos[0], Game.player.bodyPos[1], true);
                                        lockedTargetA = objects[i];
                                    }
                                    if (partnerHit) {
                                        GameAssets.vibrate(100, Game.tick);
                                        lockedTargetB = objects[i];
                                        Game.player.hurtPartner();
                                    }
                                    break;
                                case 18:
                                    if (bodyHit) {
                                        Sound.play(3);
                                        scoreHit(i);
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                        // Knives and fans hurt only on ticks divisible by 5,
                                        // though they score on every tick of contact.
                                        if (Game.tick % 5 == 0)
                                            Game.player.hurt();
                                    }
                                    if (partnerHit)
                                        Game.player.hurtPartner();
                                    break;
                                case 19:
                                    if (bodyHit) {
                                        Sound.play(7);
                                        // Only the first contact starts the chase; while it runs,
                                        // dangerX is left alone.
                                        if (!dangerActive) {
                                            lastDangerTick = Game.tick;
                                            dangerActive = true;
                                            dangerX = Game.player.anchorPos[0] + 300;
                                        }
                                        Game.player.hurt();
                                    }
                                    break;
                                case 20:
                                    if (bodyHit) {
                                        Sound.play(1);
                                        scoreHit(i);
                                        randomVelocityNext = true;
                                        emitParticle(0, -1, -1, false);
                                        randomVelocityNext = true;
                                        emitParticle(0, -1, -1, false);
                                        randomVelocityNext = true;
                                        emitParticle(0, -1, -1, false);
                                        if (Game.tick % 5 == 0) {
                                            emitParticle(313, -1, -1, false);
                                            emitParticle(363, -1, -1, false);
                                        }
                                        if (Game.tick % 5 == 0)
                                            Game.player.hurt();
                                    }
                                    if (partnerHit)
                                        Game.player.hurtPartner();
                                    break;
                                case 21:
                                    if (bodyHit) {
                                        Sound.play(1);
                                        scoreHit(i);
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                        Game.player.hurt();
                                    }
                                    if (partnerHit)
                                        Game.player.hurtPartner();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (objects[i].collisionMode == 2) {
                        // The body uses a fixed reach of 10 and the partner uses its own radius.
                        boolean bodyOnLine = lineHits(Game.player.bodyPos[0], Game.player.bodyPos[1], objects[i], 10, true);
                        boolean partnerOnLine = lineHits(Game.player.anchorPos[0], Game.player.anchorPos[1], objects[i], Game.player.partnerRadius, false);
                        switch (objects[i].type) {
                            case 9:
                                if (bodyOnLine) {
                                    Sound.play(8);
                                    scoreHit(i);
                                    lastHitObject = objects[i];
                                    if (Game.tick % 2 == 0)
                                        emitParticle(19, Game.player.bodyPos[0], Game.player.bodyPos[1], true);
                                }
                                if (partnerOnLine)
                                    Game.player.hurtPartner();
                                break;
                            case 14:
                                if (bodyOnLine) {
                                    scoreHit(i);
                                    // The first body contact stamps triggerTick and switches the
                                    // tripwire to mode 0, so the next ticks use the circle test at
                                    // the dynamite.
                                    if (objects[i].triggerTick == -1) {
                                        objects[i].triggerTick = Game.tick;
                                        objects[i].collisionMode = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (objects[i].collisionMode == 1) {
                        boolean bodyTouch = objects[i].collides(Game.player.headHitbox);
                        boolean partnerTouch = objects[i].collides(Game.player.bodyHitbox);
                        if (bodyTouch || partnerTouch) {
                            switch (objects[i].type) {
                                case 2:
                                    if (bodyTouch) {
                                        inLake = true;
                                        scoreHit(i);
                                        emitParticle(3, -1, -1, true);
                                    }
                                    break;
                                case 3:
                                    // The sound plays on every tick of either contact.
                                    Sound.play(8);
                                    if (bodyTouch) {
                                        GameAssets.vibrate(100, Game.tick);
                                        scoreHit(i);
                                        if (Game.tick % 2 == 0)
                                            emitParticle(19, Game.player.bodyPos[0], Game.player.bodyPos[1], true);
                                        grabbedObjectA = objects[i];
                                    }
                                    if (partnerTouch) {
                                        GameAssets.vibrate(100, Game.tick);
                                        grabbedObjectB = objects[i];
                                        Game.player.hurtPartner();
                                    }
                                    break;
                                case 4:
                                    if (bodyTouch) {
                                        Sound.play(3);
                                        scoreHit(i);
                                        emitParticle(0, -1, -1, false);
                                        Game.player.knockBack(6000);
                                    }
                                    if (partnerTouch)
                                        Game.player.hurtPartner();
                                    break;
                                case 16:
                                    // Fireworks burst once. They give 72 fragments, five flashes
                                    // and ten gore and smoke pairs, then knock the player back by
                                    // 2000. A partner touch only marks them used.
                                    if (bodyTouch && !objects[i].triggered) {
                                        Sound.play(6);
                                        scoreHit(i);
                                        objects[i].triggered = true;
                                        for (int k = 0; k < 72; k++)
                                            emitParticle(7, objects[i].x, objects[i].y, false);
                                        emitParticle(19, -1, -1, true);
                                        emitParticle(19, -1, -1, true);
                                        emitParticle(19, -1, -1, true);
                                        emitParticle(19, -1, -1, true);
                                        emitParticle(19, -1, -1, true);
                                        for (int k = 0; k < 10; k++) {
                                            randomVelocityNext = true;
                                            emitParticle(0, -1, -1, false);
                                            emitParticle(101, objects[i].x, objects[i].y, false);
                                        }
                                        Game.player.knockBack(2000);
                                    }
                                    if (partnerTouch && !objects[i].triggered) {
                                        objects[i].triggered = true;
                                        Game.player.hurtPartner();
                                    }
                                    break;
                                case 17:
                                    if (bodyTouch) {
                                        scoreHit(i);
                                        if (Game.tick % 2 == 0)
                                            Game.player.hurt();
                                        // There is a 10 in 100 chance of a motionless chunk of
                                        // kind 463, and five blobs every tick of contact.
                                        if (Math.abs(FlippysFlyingFrenzy.random.nextInt() % 100) < 10) {
                                            zeroVelocityNext = true;
                                            emitParticle(463, -1, -1, true);
                                        }
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                        emitParticle(0, -1, -1, false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    // Distance test between a point and the wire spanned by the object's start and end points.
    private boolean lineHits(long pointX, long pointY, Box wire, int reach, boolean bodyTest) {
        // Measures the point's distance to the line through the wire and also requires the player
        // to overlap the wire's box. Because the slope divides by the horizontal span, endX must
        // differ from x. The slope is in 16.16 fixed point: a wire 100 wide and 50 tall gives
        // 32768.
        if (resultSceneKey != Config.guardKeys[5]) return false;
        long offsetX = pointX - Math.min(wire.x, wire.endX);
        long offsetY;
        if (wire.endX < wire.x) {
            offsetY = pointY - wire.endY;
        } else {
            offsetY = pointY - wire.y;
        }
        // offsetY is forced to be 0 or negative.
        if (offsetY > 0L) offsetY *= -1L;

        long lineVectorX = Math.abs(wire.endX - wire.x);
        long lineVectorY = Math.abs(wire.endY - wire.y);
        Box lineRect;
        // The body test checks the friend's box against the wire's bounding box. The partner test
        // checks a point against that box grown by half the partner radius.
        if (bodyTest)
            lineRect = new Box(Math.min(wire.x, wire.endX), Math.min(wire.y, wire.endY), (int) lineVectorX, (int) lineVectorY);
        else
            lineRect = new Box(Math.min(wire.x, wire.endX) - Game.player.partnerRadius / 2, Math.min(wire.y, wire.endY) - Game.player.partnerRadius / 2, (int) lineVectorX + Game.player.partnerRadius / 2, (int) lineVectorY + Game.player.partnerRadius / 2);

        long slope = (lineVectorY << 16) / lineVectorX;
        long normal = slope * -1L;
        long numerator = Math.abs(normal * offsetX - (offsetY << 16));
        long denominator = GameAssets.integerSqrt((normal >> 16) * (normal >> 16) + 1L);
        int distance = (int) ((numerator >> 16) / denominator);
        if (distance <= reach && Game.player.headHitbox.intersects(lineRect) && bodyTest)
            return true;
        if (distance <= reach && lineRect.contains(Game.player.anchorPos[0], Game.player.anchorPos[1]) && !bodyTest)
            return true;
        return false;
    }

    /**
     * Runs at the start of each update, before checkCollisions sets the flags again, so render
     * sees only this tick's contacts.
     */
    private void clearTouchFlags() {
        if (pauseSceneKey != Config.guardKeys[4]) return;
        inLake = false;
        grabbedObjectA = null;
        grabbedObjectB = null;
        lockedTargetA = null;
        lockedTargetB = null;
        lastHitObject = null;
        touchedScratch[0] = null;
    }

    /**
     * Squares both deltas; deltas above 46340 would overflow int.
     */
    private static int distanceSquared(int x, int y) {
        if (overlaySceneKey != Config.guardKeys[3]) return 0;
        return x * x + y * y;
    }

    /**
     * Draws the two side pieces, frames 1 and 2, at fixed offsets, then the trunk, frame 0, at (x,
     * y) over them. drawTree02 and drawTree01 use the same order with their own offsets.
     */
    private static void drawTree03(Graphics g, int x, int y) {
        if (overlaySceneKey != Config.guardKeys[3]) return;
        treeSprites[2].frame = 1;
        treeSprites[2].x = x - 12;
        treeSprites[2].y = y;
        treeSprites[2].paint(g);
        treeSprites[2].frame = 2;
        treeSprites[2].x = x + 25;
        treeSprites[2].y = y + 15;
        treeSprites[2].paint(g);
        treeSprites[2].frame = 0;
        treeSprites[2].setPosition(x, y);
        treeSprites[2].paint(g);
    }

    private static void drawTree02(Graphics g, int x, int y) {
        if (overlaySceneKey != Config.guardKeys[3]) return;
        treeSprites[1].frame = 1;
        treeSprites[1].x = x - 16;
        treeSprites[1].y = y + 15;
        treeSprites[1].paint(g);
        treeSprites[1].frame = 2;
        treeSprites[1].x = x + 35;
        treeSprites[1].y = y + 10;
        treeSprites[1].paint(g);
        treeSprites[1].frame = 0;
        treeSprites[1].setPosition(x, y);
        treeSprites[1].paint(g);
    }

    private static void drawTree01(Graphics g, int x, int y) {
        if (resultSceneKey != Config.guardKeys[5]) return;
        treeSprites[0].frame = 1;
        treeSprites[0].x = x - 24;
        treeSprites[0].y = y + 10;
        treeSprites[0].paint(g);
        treeSprites[0].frame = 2;
        treeSprites[0].x = x + 51;
        treeSprites[0].y = y + 20;
        treeSprites[0].paint(g);
        treeSprites[0].frame = 0;
        treeSprites[0].setPosition(x, y);
        treeSprites[0].paint(g);
    }

    /**
     * On the first call it moves the log to startX + 80 and stamps startTick. Each later tick
     * moves it left by age / 2 pixels, so it speeds up: age 10 moves 5. The height follows the
     * sine of the distance travelled, divided by 5. The hit box is recentred each time.
     */
    private static void swingLog(Box object) {
        if (resultSceneKey != Config.guardKeys[5]) return;
        if (!object.moving) {
            object.moving = true;
            object.startTick = Game.tick;
            object.x = object.startX + 80;
        }
        if (object.moving) {
            int aliveFor = Game.tick - object.startTick;
            int deltaX = aliveFor / 2;
            object.x -= deltaX;
            object.y = object.startY + GameAssets.sineTable[(object.startX + 80 - object.x) % GameAssets.sineTable.length] / 5;
            object.hitX = object.x - object.hitWidth / 2;
            object.hitY = object.y - object.hitHeight / 2;
        }
    }

    /**
     * Moves a kicked grenade along its motion array. With a 3-tick cooldown it bounces off any
     * nearby active object: it reverses horizontal direction away from the target, switches from
     * rising to falling when below it, and kicks untriggered grenades with its own speeds.
     */
    private void moveGrenade(Box object) {
        if (overlaySceneKey != Config.guardKeys[3]) return;
        if (!object.moving)
            object.moving = true;
        if (object.triggered) {
            Box targetObject;
            if ((targetObject = findNearestObject(object.hitX, object.hitY, object.width / 2, -1, object)) != null && Game.tick - object.lastBounceTick > 3) {
                if (object.x < targetObject.x && object.motion[4] == -1) {
                    object.motion[4] = 1;
                    if (object.y > targetObject.y)
                        if (object.motion[7] == -1)
                            object.motion[7] = 1;
                }
                if (object.x > targetObject.x && object.motion[4] == 1) {
                    object.motion[4] = -1;
                    if (object.y > targetObject.y)
                        if (object.motion[7] == -1)
                            object.motion[7] = 1;
                }
                object.lastBounceTick = Game.tick;
                if (targetObject.type == 7 && !targetObject.triggered)
                    kickGrenade(targetObject, object.motion[2], object.motion[3]);
            }
            stepMover(object.motion);
            int logicalTick;
            // Age is divided by 1000 / Game.fps. At 20 fps that is 50, so logical tick 4 covers
            // ages 200 to 249. The hit box is 50 during tick 4 and 0 after.
            if ((logicalTick = (int) ((Game.tick - object.startTick) / (1000L / Game.fps))) == 4) {
                object.hitWidth = 50;
                object.hitHeight = 50;
            }
            if (logicalTick > 4) {
                object.hitWidth = 0;
                object.hitHeight = 0;
            }
            object.x = object.motion[0] >> 8;
            object.y = object.motion[1] >> 8;
            object.hitX = object.x;
            object.hitY = object.y;
        }
    }

    /**
     * Launches the trap upward at 1600 with half the player's x speed. motion[8] records the tick
     * for the trap frames in drawObjects.
     */
    private static void springTrap(Box object) {
        if (introSceneKey != Config.guardKeys[0]) return;
        object.triggered = true;
        object.startTick = Game.tick;
        object.motion = new int[10];
        object.motion[0] = object.x << 8;
        object.motion[1] = object.y << 8;
        object.motion[2] = Math.abs(Game.player.segmentVelocityX[4] >> 1);
        object.motion[3] = 1600;
        object.motion[4] = -1;
        object.motion[6] = 4 + nextRandom() % 3;
        object.motion[7] = -1;
        object.motion[8] = Game.tick;
    }

    /**
     * Only a sprung trap moves, copying its motion position into x, y and the hit point.
     */
    private static void moveTrap(Box object) {
        if (reloadSceneKey != Config.guardKeys[6]) return;
        if (!object.moving) {
            object.moving = true;
        }
        if (object.triggered) {
            stepMover(object.motion);
            object.x = object.motion[0] >> 8;
            object.y = object.motion[1] >> 8;
            object.hitX = object.x;
            object.hitY = object.y;
        }
    }

    /**
     * Acts only on the first kick. px and py of -1 take speeds from the player's segment 4, with
     * 1200 added to x; other values, passed by a bouncing grenade, are used as given. It moves the
     * same way as the player's x velocity.
     */
    private static void kickGrenade(Box object, int px, int py) {
        if (introSceneKey != Config.guardKeys[0]) return;
        if (!object.triggered) {
            object.triggered = true;
            object.startTick = Game.tick;
            object.motion = new int[10];
            object.motion[0] = object.x << 8;
            object.motion[1] = object.y << 8;
            if (px == -1)
                object.motion[2] = 1200 + Math.abs(Game.player.segmentVelocityX[4]);
            else object.motion[2] = px;
            if (py == -1)
                object.motion[3] = 10 + Math.abs(Game.player.segmentVelocityY[4]);
            else object.motion[3] = py;
            object.motion[4] = -1;
            if (Game.player.segmentVelocityX[4] < 0)
                object.motion[4] = 1;
            object.motion[6] = 4 + nextRandom() % 3;
            object.motion[7] = -1;
        }
    }

    /**
     * The shared rise-and-fall step used by grenades and traps. At the ground the position is
     * clamped, the rise restarts, and both speeds drop to a third, so a landing at 1200 bounces
     * back at 400 and each bounce is lower.
     */
    public static void stepMover(int[] p) {
        if (menuSceneKey != Config.guardKeys[1]) return;
        if (p == null) return;
        if (p[2] != 0)
            if (p[4] > 0) p[0] -= p[2];
            else p[0] += p[2];
        if (p[3] >= 200 && p[7] == -1) {
            p[1] -= p[3];
            p[3] -= p[3] / 4;
        } else if (p[3] < 200 && p[7] == -1)
            p[7] = 1;
        else if (p[1] >> 8 < groundLine) {
            p[1] += p[3];
            p[3] += p[3] / 4;
        }
        if (p[1] >> 8 >= groundLine) {
            p[1] = groundLine << 8;
            p[7] = -1;
            p[2] /= 3;
            p[3] /= 3;
        }
    }

    /**
     * Returns the next pooled value, wrapping after 20. The values are signed, so callers use
     * Math.abs or accept negative results from %.
     */
    private static int nextRandom() {
        if (pauseSceneKey != Config.guardKeys[4]) return 0;
        if (randomIndex > randomPool.length - 1)
            randomIndex = 0;
        return randomPool[randomIndex++];
    }

    /**
     * Adds a tree at x, with its top 40 pixels below treeBaseY and a height of the first tree
     * frame minus 60, and shifts the hit x by 15. Calls must come in increasing x so the window
     * scans stay ordered.
     */
    public static void spawnHazard(int x) {
        if (overlaySceneKey != Config.guardKeys[3]) return;
        hazards[hazardCount] = new Box(x, treeBaseY + 40, 20, treeSprites[0].frames[0].getHeight() - 60);
        hazards[hazardCount].type = 101;
        hazards[hazardCount].hitX += 15;
        hazardCount++;
    }
}
