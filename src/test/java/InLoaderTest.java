/*
 * JUnit tests that each pass a check class and a method name to MidletHarness.check. The harness
 * runs that public static no-argument method through the running MIDlet's class loader and
 * rethrows whatever it throws. The MIDlet is started with a memory record store before each test
 * and destroyed after it, so checks can depend on start-up state but not on anything an earlier
 * test left behind. The names are plain strings, so renaming a check method breaks its test only
 * at run time, with a NoSuchMethodException.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The game's rules, checked inside the MIDlet's class loader while its game thread waits at the
 * sound question. Each test gets a fresh start, so fresh statics and an empty record store.
 */
public class InLoaderTest {

    @Before
    public void start() throws Exception {
        // Blocks until the game thread reaches the sound question, allowing up to ten seconds for
        // each of the two waits inside start, and fails with an AssertionError otherwise.
        MidletHarness.start("memory");
    }

    @After
    public void stop() {
        // Destroys the current MIDlet and its context, and does nothing if no MIDlet is current.
        MidletHarness.stop();
    }

    @Test
    public void everySceneLoadsAllItsSprites() throws Throwable {
        MidletHarness.check("ResourceChecks", "everySceneLoadsAllItsSprites");
    }

    @Test
    public void theSceneFindsItsSpritesWithTheFramesItDraws() throws Throwable {
        MidletHarness.check("ResourceChecks", "theSceneFindsItsSpritesWithTheFramesItDraws");
    }

    @Test
    public void stringsLoadForEveryKeyTheGameShows() throws Throwable {
        MidletHarness.check("ResourceChecks", "stringsLoadForEveryKeyTheGameShows");
    }

    @Test
    public void everyLevelLoadsAndTheyPlaceEveryObjectType() throws Throwable {
        MidletHarness.check("ResourceChecks", "everyLevelLoadsAndTheyPlaceEveryObjectType");
    }

    @Test
    public void aStoredSetComesBackFromTheRecordStore() throws Throwable {
        // The record store starts empty here, so any value read back must come from this check's
        // own save.
        MidletHarness.check("SettingsChecks", "aStoredSetComesBackFromTheRecordStore");
    }

    @Test
    public void soundPlaysOnlyWhileTheSettingIsOn() throws Throwable {
        MidletHarness.check("SettingsChecks", "soundPlaysOnlyWhileTheSettingIsOn");
    }

    @Test
    public void keysFlyTheChopperWhileTheCameraScrolls() throws Throwable {
        MidletHarness.check("GameChecks", "keysFlyTheChopperWhileTheCameraScrolls");
    }

    @Test
    public void friendDraggedThroughObjectsScores() throws Throwable {
        MidletHarness.check("GameChecks", "friendDraggedThroughObjectsScores");
    }

    @Test
    public void wireAndTalismanTouchTheFriendWhereTheyLie() throws Throwable {
        MidletHarness.check("GameChecks", "wireAndTalismanTouchTheFriendWhereTheyLie");
    }

    @Test
    public void secondChopperHitTakesALifeAndRewinds() throws Throwable {
        MidletHarness.check("GameChecks", "secondChopperHitTakesALifeAndRewinds");
    }

    @Test
    public void lastLifeEndsTheGame() throws Throwable {
        MidletHarness.check("GameChecks", "lastLifeEndsTheGame");
    }

    @Test
    public void distanceLimitFinishesTheLevelAndUnlocksTheNext() throws Throwable {
        MidletHarness.check("GameChecks", "distanceLimitFinishesTheLevelAndUnlocksTheNext");
    }

    @Test
    public void lastLevelEndsTheGame() throws Throwable {
        MidletHarness.check("GameChecks", "lastLevelEndsTheGame");
    }

    @Test
    public void pauseHoldsTheWorldUntilFire() throws Throwable {
        MidletHarness.check("GameChecks", "pauseHoldsTheWorldUntilFire");
    }

    @Test
    public void eachFriendLoadsItsOwnSprites() throws Throwable {
        MidletHarness.check("ChoiceChecks", "eachFriendLoadsItsOwnSprites");
    }

    @Test
    public void lockedLevelCannotBeChosenUntilTheOneBeforeIsFinished() throws Throwable {
        MidletHarness.check("ChoiceChecks", "lockedLevelCannotBeChosenUntilTheOneBeforeIsFinished");
    }

    @Test
    public void highScoreAsksForANameAndReturnsToTheChoice() throws Throwable {
        // The check's name says more than the test's: besides the name prompt, it covers lives and
        // score being reset on return to the choice screen.
        MidletHarness.check("ChoiceChecks", "highScoreAsksForANameAndReturnsToTheChoiceWithLivesAndScoreReset");
    }

    @Test
    public void tableRoundTripsThroughTheRecordStoreInOrder() throws Throwable {
        MidletHarness.check("ChoiceChecks", "tableRoundTripsThroughTheRecordStoreInOrder");
    }

    @Test
    public void softRightOnTheChoiceScreenLeaves() throws Throwable {
        MidletHarness.check("ChoiceChecks", "softRightOnTheChoiceScreenLeaves");
    }
}
