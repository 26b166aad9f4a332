/*
 * Simulates and draws a helicopter towing a rope of point masses, with the character's body and
 * head sprites drawn at the last rope points, and handles ground crashes and explosions. Positions
 * and velocities are fixed point, 256 units per pixel, and rope x values are offsets that get
 * baseX added when used. The constructor loads the sprites and builds the rope with initRope. Each
 * tick, moveAnchor moves point 0 from input, and update swings the rotor, runs simulateSegment
 * over the rest of the rope and derives positions and hitboxes. render then draws the frame.
 * hurtPartner turns head and body into free movers, and the static score, lives and damage fields
 * are shared by all instances.
 */
import javax.microedition.lcdui.Graphics;

public final class RopeChopper {
    /**
     * Rope points, with index 0 as the anchor held by the chopper; each entry is x and y in 1/256
     * px.
     */
    public int[][] segments;
    /**
     * Per-point velocity in the same units; simulateSegment resets it to each point's real
     * displacement after the length constraint.
     */
    public int[] segmentVelocityX;
    public int[] segmentVelocityY;
    public int baseX;
    public int baseY;
    /**
     * Length of every rope link in fixed point; simulateSegment keeps each point exactly this far
     * from its predecessor.
     */
    public int segmentLength;
    private int segmentSpacing;
    /**
     * Vertical stretch of the last link per sprite frame, used by render to pick head and body
     * frames.
     */
    private int rotateStep;
    /**
     * Added to a point's y velocity each step before damping: 0x480 is 1152 units, i.e. 4.5 px per
     * tick.
     */
    public int gravity = 0x480;
    private int prevX;
    private int prevY;
    /**
     * Vertical movement of the anchor in whole pixels from the last accepted moveAnchor; render
     * tilts the chopper when it is beyond 3 either way.
     */
    private int swing = 0;
    public int[] headPos = new int[2];
    public int[] bodyPos = new int[2];
    public int bodyRadius = 10;
    public static Sprite[] headSprites = new Sprite[5];
    public static Sprite[] bodySprites = new Sprite[5];
    private static Sprite chopperSprite;
    private static Sprite faceSprite;
    private static Sprite headSprite;
    private int angle = 0;
    /**
     * Unrotated rotor line ends relative to headBox, (6,0)-(-6,0) and (6,1)-(-6,1); update writes
     * rotated copies into rotorPoints.
     */
    private int[] rotorOffsets = { 6, 0, -6, 0, 6, 1, -6, 1 };
    private int[] rotorPoints = { 6, 0, -6, 0, 6, 1, -6, 1 };
    public Box headBox = new Box();
    public Box bodyBox = new Box();
    public int partnerRadius = 25;
    public int[] anchorPos = new int[2];
    /**
     * x,y offsets from the chopper sprite's top-left for each of its three frames, read at index
     * frame*2; faceOffsets below works the same way for headBox.
     */
    private int[] bodyOffsets = { 18, 3, 23, 3, 24, 3 };
    private int[] faceOffsets = { 4, 23, 4, 21, 4, 16 };
    private int wobble;
    public boolean exploded = false;
    public boolean hitGround = false;
    /**
     * Tick of the last counted explosion, -1 until the first; update steps the movers only once it
     * is set.
     */
    public int explosionTick = -1;
    public int hitCount = 0;
    public int[] explosionPos = new int[2];
    public boolean crashed = false;
    public Box headHitbox = new Box(13, 13);
    public Box bodyHitbox = new Box(13, 13);
    public static int score = 0;
    public static int pendingScore = 0;
    public static int lives = 5;
    public static int damage = 0;
    public static int[] damageThresholds = new int[] { 200, 700, 1333, 1833, 2666 };
    public static int damageStage = 0;
    public static boolean finished = false;
    public static int finishIndex = -1;
    // Methods only run while these match the corresponding Config values
    public static int verifyTokenA = 8394;
    public static int verifyTokenB = 41981;

    public static void markFinished() {
        if (verifyTokenA != Config.guardKeys[18]) return;
        finished = true;
        // Records which damage stage was active when finishing.
        finishIndex = damageStage;
    }

    public RopeChopper(int segments, int ropeLength, int startX, int startY) {
        try {
            // Load failures are swallowed here, but the lines below read chopperSprite and
            // headSprites, so those must be loaded by this point.
            loadSprites();
        } catch (Exception unusedException) {
        }
        this.partnerRadius = chopperSprite.width / 2;
        this.bodyHitbox.width = chopperSprite.width;
        // Frames are stacked vertically in one sheet, so one frame's height is the sheet height
        // divided by frameCount.
        this.bodyHitbox.height = chopperSprite.height / chopperSprite.frameCount;
        // Integer division, so segments must be nonzero. Example: ropeLength 60 with 6 segments
        // gives spacing 10 px, segmentLength 2560 and rotateStep 2560 / (4 + 1) = 512.
        this.segmentSpacing = ropeLength / segments;
        this.segmentLength = this.segmentSpacing << 8;
        this.rotateStep = (this.segmentSpacing << 8) / (headSprites[0].frameCount + 1);
        System.out.println("rotateTick: " + this.rotateStep);
        initRope(startX, startY, segments);
    }

    /**
     * Fills static sprite slots shared by all instances, so calling it again replaces them
     * everywhere. The name defaults to giggles; only selectedCharacter values 0 to 2 call
     * GameAssets.loadSprites, with sets 2 to 4.
     */
    public static void loadSprites() {
        if (verifyTokenB != Config.guardKeys[19]) return;
        chopperSprite = GameAssets.findSprite("chopper.kspr");
        chopperSprite.frameCount = 3;
        chopperSprite.animated = true;
        headSprite = GameAssets.findSprite("chopperHead.kspr");
        faceSprite = GameAssets.findSprite("chopperFaces.kspr");
        faceSprite.frameCount = 6;
        faceSprite.animated = true;
        String characterName = "giggles";
        if (Game.selectedCharacter == 0) {
            GameAssets.loadSprites(2);
        }
        if (Game.selectedCharacter == 1) {
            GameAssets.loadSprites(3);
            characterName = "cuddles";
        }
        if (Game.selectedCharacter == 2) {
            GameAssets.loadSprites(4);
            characterName = "toothy";
        }
        headSprites[0] = GameAssets.findSprite(characterName + "Heads01.kspr");
        headSprites[0].frameCount = 4;
        headSprites[0].animated = true;
        headSprites[1] = GameAssets.findSprite(characterName + "Heads02.kspr");
        headSprites[1].frameCount = 4;
        headSprites[1].animated = true;
        headSprites[2] = GameAssets.findSprite(characterName + "Heads03.kspr");
        headSprites[2].frameCount = 4;
        headSprites[2].animated = true;
        headSprites[3] = GameAssets.findSprite(characterName + "Heads04.kspr");
        headSprites[3].frameCount = 4;
        headSprites[3].animated = true;
        headSprites[4] = GameAssets.findSprite(characterName + "Heads05.kspr");
        headSprites[4].frameCount = 4;
        headSprites[4].animated = true;
        bodySprites[0] = GameAssets.findSprite(characterName + "Body01.kspr");
        bodySprites[0].frameCount = 4;
        bodySprites[0].animated = true;
        bodySprites[1] = GameAssets.findSprite(characterName + "Body02.kspr");
        bodySprites[1].frameCount = 4;
        bodySprites[1].animated = true;
        bodySprites[2] = GameAssets.findSprite(characterName + "Body03.kspr");
        bodySprites[2].frameCount = 4;
        bodySprites[2].animated = true;
        bodySprites[3] = GameAssets.findSprite(characterName + "Body04.kspr");
        bodySprites[3].frameCount = 4;
        bodySprites[3].animated = true;
        bodySprites[4] = GameAssets.findSprite(characterName + "Body05.kspr");
        bodySprites[4].frameCount = 4;
        bodySprites[4].animated = true;
        GameScene.goreSprite = GameAssets.findSprite("gore.kspr");
    }

    public final void initRope(int startX, int startY, int segments) {
        if (verifyTokenA != Config.guardKeys[18]) return;
        damageStage = 0;
        this.exploded = false;
        this.hitCount = 0;
        this.hitGround = false;
        // startX is scaled from a 176-pixel-wide layout to the screen width; startY is the top y.
        int spawnX = Game.fixedMul(startX, Game.fixedRatio(176, FlippysFlyingFrenzy.screenWidth));
        this.baseX = spawnX;
        this.baseY = startY;
        // One point more than the segment count, since point 0 is the anchor and each segment
        // links two points.
        this.segments = new int[segments + 1][2];
        this.segmentVelocityX = new int[segments + 1];
        this.segmentVelocityY = new int[segments + 1];
        for (int index = 0; index < segments + 1; index++) {
            // The shift applies to the whole sum because + binds tighter than <<. Example: startY
            // 40, spacing 10, index 2 gives 60 << 8 = 15360, so the rope starts hanging straight
            // down.
            this.segments[index] = new int[]{spawnX << 8, startY + (index * this.segmentSpacing) << 8};
        }
    }

    /**
     * Puts the rope back at y 104 px and x GameScene.resumeX plus baseX, and clears the explosion
     * state; the velocity arrays keep their values.
     */
    public final void reset() {
        if (verifyTokenB != Config.guardKeys[19]) return;
        GameScene.resetAfterDeath();
        this.baseY = 104;
        for (int index = 0; index < this.segmentVelocityX.length; index++) {
            this.segments[index] = new int[]{(GameScene.resumeX + this.baseX) << 8, (this.baseY + (index * this.segmentSpacing)) << 8};
        }
        this.exploded = false;
        this.hitCount = 0;
        this.explosionTick = -1;
        this.hitGround = false;
    }

    public final void update() {
        if (verifyTokenA != Config.guardKeys[18]) return;
        // The angle wraps modulo 361, so from 360 it goes to 396 % 361 = 35 rather than back to 0.
        this.angle += 36;
        this.angle %= 361;
        int[] tempPoint = null;
        // Rotor points stop turning after the explosion unless headBox.motion[3] is positive.
        if (!this.exploded || this.headBox.motion[3] > 0) {
            tempPoint = Game.rotatePoint(0, 0, this.rotorOffsets[0], this.rotorOffsets[1], this.angle);
            this.rotorPoints[0] = tempPoint[0];
            this.rotorPoints[1] = tempPoint[1];
            tempPoint = Game.rotatePoint(0, 0, this.rotorOffsets[2], this.rotorOffsets[3], this.angle);
            this.rotorPoints[2] = tempPoint[0];
            this.rotorPoints[3] = tempPoint[1];
            tempPoint = Game.rotatePoint(0, 0, this.rotorOffsets[4], this.rotorOffsets[5], this.angle);
            this.rotorPoints[4] = tempPoint[0];
            this.rotorPoints[5] = tempPoint[1];
            tempPoint = Game.rotatePoint(0, 0, this.rotorOffsets[6], this.rotorOffsets[7], this.angle);
            this.rotorPoints[6] = tempPoint[0];
            this.rotorPoints[7] = tempPoint[1];
        }
        // Cleared before the rope steps, so crashed reports only ground hits from this tick.
        resetCrash();
        // Point 0 is skipped because only moveAnchor moves it. Points go in ascending order so
        // each is fixed against a predecessor that has already moved.
        for (int segmentIndex = 1; segmentIndex < this.segments.length; segmentIndex++) {
            simulateSegment(segmentIndex);
        }
        // headPos comes from the third-to-last point, 6 px lower, and bodyPos from the last point,
        // 4 px lower.
        this.headPos[0] = (this.segments[this.segments.length - 3][0] >> 8) + this.baseX;
        this.headPos[1] = (this.segments[this.segments.length - 3][1] >> 8) + 6;
        this.bodyPos[0] = (this.segments[this.segments.length - 1][0] >> 8) + this.baseX;
        this.bodyPos[1] = (this.segments[this.segments.length - 1][1] >> 8) + 4;
        // Once finished, the end point follows the head position
        if (finished) {
            this.bodyPos[0] = this.headPos[0];
            this.bodyPos[1] = this.headPos[1];
        }
        // Centred on bodyPos, with last position equal to current, so the box carries no movement
        // from the previous tick.
        this.headHitbox.x = this.bodyPos[0] - 7;
        this.headHitbox.y = this.bodyPos[1] - 7;
        this.headHitbox.lastX = this.bodyPos[0] - 7;
        this.headHitbox.lastY = this.bodyPos[1] - 7;
        // World-space centre of the chopper frame, built from the screen position that the
        // previous render set plus the camera offset.
        this.anchorPos[0] = GameScene.cameraX + chopperSprite.x + (chopperSprite.width / 2);
        this.anchorPos[1] = GameScene.cameraY + chopperSprite.y + (chopperSprite.height / chopperSprite.frameCount / 2);
        this.bodyHitbox.x = this.anchorPos[0] - (this.bodyHitbox.width / 2);
        this.bodyHitbox.y = this.anchorPos[1] - (this.bodyHitbox.height / 2);
        this.bodyHitbox.lastX = this.anchorPos[0] - (this.bodyHitbox.width / 2);
        this.bodyHitbox.lastY = this.anchorPos[1] - (this.bodyHitbox.height / 2);
        // Head and body only follow their mover arrays after the first explosion.
        if (this.explosionTick != -1) {
            GameScene.stepMover(this.headBox.motion);
            GameScene.stepMover(this.bodyBox.motion);
            this.headBox.x = this.headBox.motion[0] >> 8;
            this.headBox.y = this.headBox.motion[1] >> 8;
            this.bodyBox.x = this.bodyBox.motion[0] >> 8;
            this.bodyBox.y = this.bodyBox.motion[1] >> 8;
        }
    }

    private void resetCrash() {
        if (verifyTokenB != Config.guardKeys[19]) return;
        this.crashed = false;
    }

    /**
     * The x move is always applied. y is accepted only strictly between offsetTop-10 and
     * groundLine. At or above offsetTop-20, or with newY not positive, the move is dropped
     * silently. Otherwise hurtPartner runs, and at the ground the x move is also undone. Example
     * with offsetTop 30 and groundLine 200: y 150 px is accepted, y 15 px hurts, y 5 px is
     * ignored, and y 200 px hurts and sets hitGround.
     */
    public final void moveAnchor(int dx, int dy, int bonus) {
        if (verifyTokenB != Config.guardKeys[19]) return;
        this.segments[0][0] += dx << 8;
        int newY = this.segments[0][1] + (dy << 8) + bonus;
        this.swing = 0;
        if ((newY >> 8) < GameScene.groundLine && (newY >> 8) > GameScene.offsetTop - 10) {
            this.segments[0][1] = newY;
            // bonus is already in 1/256 px; dy 2 with bonus 384 gives (512 + 384) >> 8 = 3.
            this.swing = ((dy << 8) + bonus) >> 8;
            return;
        }
        if ((newY >> 8) <= GameScene.offsetTop - 20 || newY <= 0) {
            return;
        }
        hurtPartner();
        if ((newY >> 8) >= GameScene.groundLine) {
            this.segments[0][0] -= dx << 8;
            this.hitGround = true;
        }
    }

    public final void hurtPartner() {
        if (verifyTokenB != Config.guardKeys[19]) return;
        // No explosion or crash while graceTicks is nonzero.
        if (Game.graceTicks != 0) {
            return;
        }
        // Set even when the hit below is not counted, so rotor and body switch to exploded
        // behaviour on any hit outside the grace period.
        this.exploded = true;
        // && binds tighter than ||: the first hit always explodes; later ones need more than 25
        // ticks since the last and fewer than two hits so far.
        if (this.explosionTick == -1 || (Game.tick - this.explosionTick > 25) && this.explosionTick != -1 && this.hitCount < 2) {
            Sound.play(6);
            this.explosionTick = Game.tick;
            this.explosionPos[0] = this.anchorPos[0] + chopperSprite.width / 2;
            this.explosionPos[1] = this.anchorPos[1] + chopperSprite.height / chopperSprite.frameCount / 2;
            this.hitCount++;
            if (this.hitCount == 1) {
                // Created only on the first hit and reads segmentVelocityX[4], so the rope needs
                // at least five points. Horizontal speed is |point 4 speed| plus 500..999;
                // vertical is 0..1399 for the body and 0..2499 for the head.
                this.bodyBox.motion = new int[] { this.bodyBox.x << 8, this.bodyBox.y << 8, Math.abs(this.segmentVelocityX[4]) + Math.abs(FlippysFlyingFrenzy.random.nextInt() % 500) + 500, Math.abs(FlippysFlyingFrenzy.random.nextInt() % 1400), -1, 0, 0, -1, 0, 0 };
                this.headBox.motion = new int[] { this.headBox.x << 8, this.headBox.y << 8, Math.abs(this.segmentVelocityX[4]) + Math.abs(FlippysFlyingFrenzy.random.nextInt() % 500) + 500, Math.abs(FlippysFlyingFrenzy.random.nextInt() % 2500), -1, 0, 0, -1, 0, 0 };
            }
            // Every counted hit restarts both fall timers at the current tick.
            this.headBox.falling = true;
            this.headBox.fallStartTick = Game.tick;
            this.bodyBox.falling = true;
            this.bodyBox.fallStartTick = Game.tick;
        }
        // Calls crash on every call once two hits have counted, as long as graceTicks is still 0.
        if (this.hitCount == 2 && Game.graceTicks == 0) {
            Game.crash();
        }
    }

    public final void render(Graphics graphics) {
        if (verifyTokenB != Config.guardKeys[19]) return;
        // Drawing is clipped to the ground area while the friend is in the lake.
        if (Game.scene.inLake) {
            graphics.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, GameScene.groundLine + GameScene.offsetTop);
        }
        // The chopper is drawn 5 px left of its centred position, with the bottom of its frame 7
        // px below the anchor's y.
        chopperSprite.setPosition(this.baseX - GameScene.cameraX + (this.segments[0][0] >> 8) - chopperSprite.width / 2 - 5, (this.segments[0][1] >> 8) - GameScene.cameraY - chopperSprite.height / chopperSprite.frameCount + 7);
        int targetFrame = 1;
        // Frame 1 is level, frame 2 is used when the anchor dropped more than 3 px, and frame 0
        // when it rose more than 3 px.
        if (this.swing > 3) {
            targetFrame = 2;
        }
        if (this.swing < -3) {
            targetFrame = 0;
        }
        chopperSprite.frame = targetFrame;
        chopperSprite.paint(graphics);
        int tiltIndex = 0;
        // Short-circuit keeps motion from being read before the first explosion.
        if (!this.bodyBox.falling || this.bodyBox.motion[3] > 0) {
            // Reads the sine table 32 entries further on each tick, then divides by 6 and takes
            // the absolute value.
            this.wobble = Math.abs(GameAssets.sineTable[(Game.tick * 32) % GameAssets.sineTable.length] / 6);
            if (this.bodyBox.falling) {
                tiltIndex = 1;
            }
        }
        int angle = 0;
        if (chopperSprite.frame == 0) {
            angle = -1;
        }
        if (chopperSprite.frame == 2) {
            angle = 1;
        }
        // Kept at least 1 so the body line still tilts when wobble is small.
        int delta = this.wobble / 12;
        if (delta == 0) {
            delta = 1;
        }
        if (tiltIndex != 0) {
            angle = 1;
        }
        int amplitude = angle * delta;
        // Before an explosion the head and body boxes ride on the chopper frame, e.g. frame 2 puts
        // the body at (24,3) and the head at (4,16). Afterwards they keep the mover positions set
        // in update.
        if (!this.exploded) {
            this.bodyBox.x = chopperSprite.x + this.bodyOffsets[(chopperSprite.frame * 2)] + GameScene.cameraX;
            this.bodyBox.y = chopperSprite.y + this.bodyOffsets[(chopperSprite.frame * 2) + 1] + GameScene.cameraY;
            this.headBox.x = chopperSprite.x + this.faceOffsets[(chopperSprite.frame * 2)] + GameScene.cameraX;
            this.headBox.y = chopperSprite.y + this.faceOffsets[(chopperSprite.frame * 2) + 1] + GameScene.cameraY;
        }
        // Two lines one pixel apart, wobble px wide and tilted by amplitude, draw the body.
        graphics.drawLine(this.bodyBox.x - GameScene.cameraX - this.wobble / 2, this.bodyBox.y - GameScene.cameraY - amplitude, this.bodyBox.x - GameScene.cameraX + this.wobble / 2, this.bodyBox.y - GameScene.cameraY + amplitude);
        graphics.drawLine(this.bodyBox.x - GameScene.cameraX - this.wobble / 2, (this.bodyBox.y - GameScene.cameraY) + 1 - amplitude, this.bodyBox.x - GameScene.cameraX + this.wobble / 2, (this.bodyBox.y - GameScene.cameraY) + 1 + amplitude);
        graphics.drawLine((this.headBox.x - GameScene.cameraX) + this.rotorPoints[0], (this.headBox.y - GameScene.cameraY) + this.rotorPoints[1], (this.headBox.x - GameScene.cameraX) + this.rotorPoints[2], (this.headBox.y - GameScene.cameraY) + this.rotorPoints[3]);
        graphics.drawLine((this.headBox.x - GameScene.cameraX) + this.rotorPoints[4], (this.headBox.y - GameScene.cameraY) + this.rotorPoints[5], (this.headBox.x - GameScene.cameraX) + this.rotorPoints[6], (this.headBox.y - GameScene.cameraY) + this.rotorPoints[7]);
        headSprite.frame = chopperSprite.frame;
        headSprite.setPosition(chopperSprite.x + 20, chopperSprite.y + 6);
        headSprite.paint(graphics);
        // The face is drawn only with the level frame, and uses frame 0 for 6 ticks after
        // GameScene.lastHitTick.
        if (headSprite.frame == 1) {
            faceSprite.frame = 1;
            if (Game.tick - GameScene.lastHitTick < 6) {
                faceSprite.frame = 0;
            }
            faceSprite.setPosition(headSprite.x + 5, headSprite.y + 6);
            faceSprite.paint(graphics);
        }
        // Stops before the last two points. Each link is drawn twice, 1 px apart, to make it 2 px
        // thick.
        for (int segmentIndex = 1; segmentIndex < this.segments.length - 2; segmentIndex++) {
            int prevX = (this.baseX - GameScene.cameraX) + (this.segments[segmentIndex - 1][0] >> 8);
            int prevY = (this.segments[segmentIndex - 1][1] >> 8) - GameScene.cameraY;
            int currX = (this.baseX - GameScene.cameraX) + (this.segments[segmentIndex][0] >> 8);
            int currY = (this.segments[segmentIndex][1] >> 8) - GameScene.cameraY;
            graphics.drawLine(prevX, prevY, currX, currY);
            graphics.drawLine(prevX + 1, prevY, currX + 1, currY);
        }
        int tailIndex = this.segments.length - 1;
        graphics.setColor(0xFFFFFF);
        // How far the last point hangs below the one before it; an upward link counts as 0.
        int segmentDelta = this.segments[tailIndex][1] - this.segments[tailIndex - 1][1];
        if (segmentDelta < 0) segmentDelta = 0;
        // Example with rotateStep 512: a delta of 1024 gives 4 - 2 = 2; a full 2560 gives -1,
        // which is clamped to 0.
        int spriteIndex = headSprites[0].frameCount - segmentDelta / this.rotateStep;
        if (spriteIndex < 0) spriteIndex = 0;
        // Clamps the shared static field itself to 4, the last sprite index.
        if (damageStage > bodySprites.length - 1) damageStage = bodySprites.length - 1;
        bodySprites[damageStage].frame = spriteIndex + 1;
        // Body is placed at the third-to-last segment
        bodySprites[damageStage].setPosition((this.baseX - GameScene.cameraX) + (this.segments[tailIndex - 2][0] >> 8) - 14, (this.segments[tailIndex - 2][1] >> 8) - GameScene.cameraY - 2);
        bodySprites[damageStage].paint(graphics);
        if (!finished) {
            headSprites[damageStage].frame = spriteIndex;
            headSprites[damageStage].setPosition((this.baseX - GameScene.cameraX) + (this.segments[tailIndex][0] >> 8) - 18, (this.segments[tailIndex][1] >> 8) - GameScene.cameraY);
            headSprites[damageStage].paint(graphics);
        }
        // Restores the full-screen clip so the lake clip does not affect later drawing.
        graphics.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
    }

    /**
     * Applies gravity, then damps x velocity to 0xC0/256 (0.75) and y to 0xA0/256 (0.625). Next it
     * moves the point and pulls it back onto a circle of radius segmentLength around its
     * predecessor. Example: offset (0, 3000) with segmentLength 2560 becomes (0, 2560).
     */
    private void simulateSegment(int index) {
        if (verifyTokenB != Config.guardKeys[19]) return;
        this.prevX = this.segments[index][0];
        this.prevY = this.segments[index][1];
        this.segmentVelocityY[index] += this.gravity;
        this.segmentVelocityX[index] = (this.segmentVelocityX[index] * 0xC0) >> 8;
        this.segmentVelocityY[index] = (this.segmentVelocityY[index] * 0xA0) >> 8;
        this.segments[index][0] += this.segmentVelocityX[index];
        this.segments[index][1] += this.segmentVelocityY[index];
        int deltaX = this.segments[index][0] - this.segments[index - 1][0];
        int deltaY = this.segments[index][1] - this.segments[index - 1][1];
        long distance = GameAssets.integerSqrt((long) (deltaX * deltaX) + (long) (deltaY * deltaY));
        int offsetX = deltaX * this.segmentLength;
        int offsetY = deltaY * this.segmentLength;
        // At zero distance both offsets are already 0, so the point lands on its predecessor.
        if (distance != 0L) {
            offsetX = (int) (offsetX / distance);
            offsetY = (int) (offsetY / distance);
        }
        this.segments[index][0] = this.segments[index - 1][0] + offsetX;
        this.segments[index][1] = this.segments[index - 1][1] + offsetY;
        // Velocity becomes the real displacement, including the constraint's pull, so the
        // correction carries into the next tick.
        this.segmentVelocityX[index] = this.segments[index][0] - this.prevX;
        this.segmentVelocityY[index] = this.segments[index][1] - this.prevY;
        // The ground clamp is skipped while the friend is in the lake. A point only counts as
        // crashing if it was moving right by at least one whole pixel (256 units) this tick.
        if (!Game.scene.inLake && (this.segments[index][1] >> 8) > GameScene.groundLine - 5) {
            // + binds tighter than <<, so this stores (groundLine - 5) << 8, i.e. 5 px above the
            // ground line.
            this.segments[index][1] = GameScene.groundLine - 5 << 8;
            if (this.segmentVelocityX[index] >> 8 > 0) {
                this.crashed = true;
                if (GameScene.bonusIndex == -1) {
                    if (!this.exploded) {
                        GameScene.emitParticle(11, -1, -1, false);
                    }
                }
            }
            this.segmentVelocityX[index] = 0;
            this.segmentVelocityY[index] = 0;
        }
    }

    /**
     * Flips every point's velocity, the anchor's included, sending the rope back the way it was
     * moving.
     */
    public final void hurt() {
        if (verifyTokenA != Config.guardKeys[18]) return;
        for (int index = 0; index < this.segmentVelocityX.length; index++) {
            this.segmentVelocityX[index] *= -1;
            this.segmentVelocityY[index] *= -1;
        }
    }

    /**
     * Subtracts force, in 1/256 px per tick, from every point's x velocity, so a positive force
     * pushes the rope left; it also vibrates for 100.
     */
    public final void knockBack(int force) {
        if (verifyTokenA != Config.guardKeys[18]) return;
        GameAssets.vibrate(100, Game.tick);
        for (int index = 0; index < this.segmentVelocityX.length; index++) {
            this.segmentVelocityX[index] -= force;
        }
    }
}
