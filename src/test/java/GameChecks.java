import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Play, lives, levels and pause, run inside the MIDlet's class loader.
 */
public final class GameChecks {

    public static void keysFlyTheChopperWhileTheCameraScrolls() {
        World.start(0);
        assertEquals(Game.PLAY, Game.state);
        int anchorX = Game.player.segments[0][0] >> 8, anchorY = Game.player.segments[0][1] >> 8, tick = Game.tick;
        GameScreen.keyStates[4] = true;
        GameScreen.keyStates[5] = true;
        for (int i = 0; i < 10; i++) {
            World.step(-1);
        }
        GameScreen.keyStates[4] = false;
        GameScreen.keyStates[5] = false;
        assertEquals(20, GameScene.cameraX);
        // Two pixels a frame with the camera, two more for the right key, three up.
        assertEquals(anchorX + 40, Game.player.segments[0][0] >> 8);
        assertEquals(anchorY - 30, Game.player.segments[0][1] >> 8);
        assertEquals(tick + 10, Game.tick);
        // Up stops within one step of the top limit, 10 px above the layout's top.
        GameScreen.keyStates[5] = true;
        for (int i = 0; i < 40; i++) {
            World.step(-1);
        }
        GameScreen.keyStates[5] = false;
        int top = Game.player.segments[0][1] >> 8;
        assertTrue(top > GameScene.offsetTop - 10 && top <= GameScene.offsetTop - 10 + 3);
    }

    public static void friendDraggedThroughObjectsScores() {
        World.start(0);
        // Down lowers the chopper until the friend drags along the ground, through the level's
        // first rock and spikes.
        GameScreen.keyStates[6] = true;
        for (int i = 0; i < 14; i++) {
            World.step(-1);
        }
        GameScreen.keyStates[6] = false;
        while (GameScene.cameraX < 300) {
            World.step(-1);
        }
        assertTrue(RopeChopper.score > 0);
    }

    public static void wireAndTalismanTouchTheFriendWhereTheyLie() {
        World.start(0);
        World.step(-1);
        // A tripwire that runs from its start down to the left, through the friend (the camera
        // moves 2 px in the next frame).
        int x = Game.player.bodyPos[0] + 2, y = Game.player.bodyPos[1];
        Box wire = new Box(x + 20, y - 20, 40, 40);
        wire.endX = x - 20;
        wire.endY = y + 20;
        wire.type = 14;
        wire.collisionMode = 2;
        GameScene.objects[0] = wire;
        World.step(-1);
        assertEquals(Game.tick - 1, wire.triggerTick);
        // The talisman sends the cloud ahead and leaves the chopper where it is.
        int anchorX = Game.player.anchorPos[0];
        Box talisman = new Box(Game.player.bodyPos[0] + 2, Game.player.bodyPos[1], 10, 10);
        talisman.type = 19;
        GameScene.objects[0] = talisman;
        World.step(-1);
        assertEquals(anchorX + 2, Game.player.anchorPos[0]);
    }

    public static void secondChopperHitTakesALifeAndRewinds() {
        World.start(0);
        // A crash before the camera has moved ends its rewind at once.
        Game.player.hurtPartner();
        Game.tick += 26;
        Game.player.hurtPartner();
        assertTrue(GameScene.isRewinding);
        World.step(-1);
        assertFalse(GameScene.isRewinding);
        for (int i = 0; i < 200; i++) {
            World.step(-1);
        }
        int lives = RopeChopper.lives;
        Game.player.hurtPartner();
        assertTrue(Game.player.exploded);
        assertEquals(lives, RopeChopper.lives);
        Game.tick += 26;
        Game.player.hurtPartner();
        assertEquals(lives - 1, RopeChopper.lives);
        assertTrue(GameScene.isRewinding);
        assertEquals(GameScene.cameraX - 300, GameScene.resumeX);
        assertFalse(Game.player.exploded);
        // The grace after a crash lets no hit count.
        Game.player.hurtPartner();
        assertFalse(Game.player.exploded);
        for (int i = 0; i < 200; i++) {
            World.step(-1);
        }
        assertFalse(GameScene.isRewinding);
        assertEquals(0, Game.graceTicks);
    }

    public static void lastLifeEndsTheGame() {
        World.start(0);
        RopeChopper.lives = 1;
        RopeChopper.score = 5;
        Game.crash();
        assertEquals(0, RopeChopper.lives);
        // 5 is below every score of the default table.
        assertEquals(Game.TABLE, Game.state);
        RopeChopper.lives = 1;
        RopeChopper.score = 95;
        Game.crash();
        assertEquals(Game.NAME, Game.state);
    }

    public static void distanceLimitFinishesTheLevelAndUnlocksTheNext() {
        World.start(0);
        assertEquals(0, Settings.getSetting("levellock1"));
        GameScene.scrollPosition = (GameScene.distanceLimit + 1L) << 8;
        World.step(-1);
        assertEquals(Game.LOADING, Game.state);
        assertEquals(1, FlippysFlyingFrenzy.currentLevel);
        assertEquals(1, Settings.getSetting("levellock1"));
        Settings.put("levellock1", 0);
        assertTrue(Settings.exists());
        assertEquals("saved", 1, Settings.getSetting("levellock1"));
        World.step(-1);
        assertEquals(Game.PLAY, Game.state);
        assertEquals(0, GameScene.cameraX);
        assertEquals(1100, GameScene.distanceLimit);
    }

    public static void lastLevelEndsTheGame() {
        World.start(Game.LEVELS - 1);
        Game.finishLevel();
        assertEquals(Game.TABLE, Game.state);
        assertEquals(0, Settings.getSetting("levellock" + Game.LEVELS));
    }

    public static void pauseHoldsTheWorldUntilFire() {
        World.start(0);
        World.step(-1);
        int tick = Game.tick, cameraX = GameScene.cameraX;
        Game.pause();
        for (int i = 0; i < 5; i++) {
            World.step(-1);
        }
        assertEquals(tick, Game.tick);
        assertEquals(cameraX, GameScene.cameraX);
        World.step(0);
        assertFalse(Game.paused);
        World.step(-1);
        assertEquals(tick + 1, Game.tick);
    }
}
