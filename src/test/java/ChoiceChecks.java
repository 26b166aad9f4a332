/*
 * Checks the choice screen, name entry and high-score table by setting Game's static fields,
 * stepping the world with key indices from Game's table (0 fire, 2 soft right, 3 left, 4 right, 5
 * up, 6 down) or -1 for a frame with no key, and reading the static state back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

/**
 * The choice of friend and level, the high-score table and leaving, run inside the MIDlet's
 * class loader.
 */
public final class ChoiceChecks {

    public static void eachFriendLoadsItsOwnSprites() {
        String[] friends = { "giggles", "cuddles", "toothy" };
        World.start(0);
        Game.state = Game.CHOOSE;
        World.step(4);
        assertEquals(1, Game.selectedCharacter);
        // Left wraps through (index + 2) % 3, so two presses go 1 to 0 to 2.
        World.step(3);
        World.step(3);
        assertEquals(2, Game.selectedCharacter);
        for (int choice = 0; choice < 3; choice++) {
            Game.state = Game.CHOOSE;
            Game.selectedCharacter = choice;
            // Fire moves to LOADING and the frame after it loads the chosen friend's sprites and
            // enters PLAY.
            World.step(0);
            World.step(-1);
            assertEquals(Game.PLAY, Game.state);
            assertSame(GameAssets.findSprite(friends[choice] + "Body01.kspr"), RopeChopper.bodySprites[0]);
            for (int other = 0; other < 3; other++) {
                if (other != choice) {
                    assertNull(GameAssets.findSprite(friends[other] + "Heads01.kspr"));
                }
            }
        }
    }

    public static void lockedLevelCannotBeChosenUntilTheOneBeforeIsFinished() {
        World.start(0);
        Game.state = Game.CHOOSE;
        // Up raises the choice to level 1, which is still locked, so the fire press after it is
        // ignored.
        World.step(5);
        World.step(0);
        assertEquals(Game.CHOOSE, Game.state);
        World.step(6);
        World.step(0);
        assertEquals(Game.LOADING, Game.state);
        World.step(-1);
        // Finishing level 0 unlocks level 1 and also selects it, so fire on the choice screen now
        // loads it.
        Game.finishLevel();
        World.step(-1);
        Game.state = Game.CHOOSE;
        World.step(0);
        assertEquals(Game.LOADING, Game.state);
        assertEquals(1, FlippysFlyingFrenzy.currentLevel);
    }

    public static void highScoreAsksForANameAndReturnsToTheChoiceWithLivesAndScoreReset() {
        World.start(0);
        RopeChopper.score = 85;
        RopeChopper.lives = 1;
        Game.crash();
        assertEquals(Game.NAME, Game.state);
        World.step(5);
        // Only seven of these nine right presses append, since a name stops at eight characters.
        for (int i = 0; i < 9; i++) {
            World.step(4);
        }
        // Left drops the last letter and right adds it back, which checks that removing and
        // appending both work.
        World.step(3);
        World.step(4);
        World.step(0);
        assertEquals(Game.TABLE, Game.state);
        // Eight characters at most, the first one moved up to B.
        assertEquals("BAAAAAAA", HighScores.names[2]);
        // 85 goes in between the table's existing scores, and 80 moves one place down.
        assertEquals("85", HighScores.scores[2]);
        assertEquals("80", HighScores.scores[3]);
        World.step(0);
        assertEquals(Game.CHOOSE, Game.state);
        assertEquals(Game.LIVES, RopeChopper.lives);
        assertEquals(0, RopeChopper.score);
    }

    public static void tableRoundTripsThroughTheRecordStoreInOrder() throws Exception {
        HighScores.addScore("TOP", 5000);
        HighScores.addScore("LOW", 15);
        FlippysFlyingFrenzy.highScores.saveScores();
        assertEquals(10, RecordStore.openRecordStore("FlippyS60.N", false).getNumRecords());
        // Clearing row 0 in memory means the constructor can only get TOP back by reading the
        // store.
        HighScores.names[0] = "";
        HighScores.scores[0] = "0";
        new HighScores();
        assertEquals("TOP", HighScores.names[0]);
        assertEquals("5000", HighScores.scores[0]);
        // Row 1 keeps an existing entry between the new top and bottom scores.
        assertEquals("Flippy", HighScores.names[1]);
        assertEquals("LOW", HighScores.names[9]);
        assertEquals("15", HighScores.scores[9]);
    }

    public static void softRightOnTheChoiceScreenLeaves() throws InterruptedException {
        World.start(0);
        // The fire press that ended the intro is still pending when the loop starts: it must not
        // start a level, or soft right would no longer end the loop.
        GameScreen.prevKeyStates[0] = true;
        // run loops until soft right is pressed, so it gets its own thread and the test can wait
        // on it.
        Thread loop = new Thread() {
            public void run() {
                FlippysFlyingFrenzy.gameWorld.run();
            }
        };
        // As a daemon, a loop that never ends cannot keep the test JVM alive.
        loop.setDaemon(true);
        loop.start();
        // Soft right, pressed again until run returns, as a press between a frame and its key
        // clearing is lost.
        for (int frame = 0; frame < 100 && loop.isAlive(); frame++) {
            // Each wait is a little longer than one 40 ms frame at 25 fps.
            loop.join(50);
            GameScreen.prevKeyStates[2] = true;
        }
        assertFalse(loop.isAlive());
        assertEquals(Game.CHOOSE, Game.state);
        assertNotNull(FlippysFlyingFrenzy.highScores);
    }
}
