/*
 * Tests that drive the MIDlet as a user would, sending key codes through the emulator's display
 * and polling statics and splash screen fields until each expected state appears. Each test starts
 * the MIDlet itself, since one of them needs the file record store, and the shared teardown
 * destroys it. The last test walks from the sound question through the intro and the choice screen
 * into play, then pauses and resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The MIDlet from its start in MicroEmulator, driven with the phone's keys.
 */
public class StartTest {

    @After
    public void stop() {
        MidletHarness.stop();
    }

    @Test
    public void startsAndAsksAboutSound() throws Exception {
        MidletHarness.start("memory");
        Object splash = MidletHarness.getStatic("FlippysFlyingFrenzy", "splashScreen");
        // sndSel is true while the sound question is shown.
        assertEquals(Boolean.TRUE, MidletHarness.getField(splash, "sndSel"));
        assertEquals("GameScreen", MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().getCurrent().getClass().getName());
        // A pause and resume at the question starts no second game thread, which would ask anew.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        // Two seconds give a second game thread time to ask anew and replace splashScreen, which
        // assertSame would then catch.
        Thread.sleep(2000);
        assertSame(splash, MidletHarness.getStatic("FlippysFlyingFrenzy", "splashScreen"));
    }

    @Test
    public void theSoundAnswerHoldsAtTheNextStart() throws Throwable {
        // Clearing the emulator's folder under the home directory makes the file record store
        // start empty.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        MidletHarness.start("file");
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        // Soft right answers the question, leaving sndSel false; that answer must survive a stop
        // and a fresh start on the same file store.
        MidletHarness.waitForField(MidletHarness.getStatic("FlippysFlyingFrenzy", "splashScreen"), "sndSel", Boolean.FALSE, 5000);
        MidletHarness.stop();
        MidletHarness.start("file");
        MidletHarness.check("SettingsChecks", "theAnswerAndTheDefaultsHoldAtTheNextStart");
    }

    @Test
    public void introThenChoiceThenPlayWithTheKeys() throws Throwable {
        MidletHarness.start("memory");
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        // The balloons pop, setPhaseFrames runs and the closing prompt comes.
        MidletHarness.waitForField(MidletHarness.getStatic("FlippysFlyingFrenzy", "splashScreen"), "sBon", Boolean.TRUE, 120000);
        // If cPhase1 were still Integer.MAX_VALUE, setPhaseFrames would never have set it.
        assertNotEquals(Integer.MAX_VALUE, MidletHarness.getStaticInt("SplashScreen", "cPhase1"));
        MidletHarness.press(MidletHarness.SELECT);
        // Game.state is 1 after the intro and 0 after the choice, and the splash screen is cleared
        // by then.
        MidletHarness.waitForStatic("Game", "state", Integer.valueOf(1), 5000);
        assertEquals(null, MidletHarness.getStatic("FlippysFlyingFrenzy", "splashScreen"));

        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.waitForStatic("Game", "selectedCharacter", Integer.valueOf(1), 2000);
        MidletHarness.press(MidletHarness.SELECT);
        MidletHarness.waitForStatic("Game", "state", Integer.valueOf(0), 10000);
        // Choosing the second friend loads sprite names that start with that friend's body.
        assertEquals("cuddlesBody01.kspr", ((String[]) MidletHarness.getStatic("GameAssets", "currentSpriteNames"))[0]);

        Object player = MidletHarness.getStatic("Game", "player");
        int anchorY = ((int[][]) MidletHarness.getField(player, "segments"))[0][1];
        MidletHarness.keyDown(MidletHarness.UP);
        Thread.sleep(500);
        MidletHarness.keyUp(MidletHarness.UP);
        // Holding UP for half a second must move the first segment's y up by more than 5 << 8,
        // which is 1280.
        assertTrue(((int[][]) MidletHarness.getField(player, "segments"))[0][1] < anchorY - (5 << 8));
        assertTrue(MidletHarness.getStaticInt("GameScene", "cameraX") > 0);

        // check runs Game.pause, a public static no-argument method, the same way it runs a check.
        MidletHarness.check("Game", "pause");
        Thread.sleep(100);
        int tick = MidletHarness.getStaticInt("Game", "tick");
        Thread.sleep(300);
        // While paused, the tick counter stays put for 300 ms; SELECT then resumes it.
        assertEquals(tick, MidletHarness.getStaticInt("Game", "tick"));
        MidletHarness.press(MidletHarness.SELECT);
        Thread.sleep(300);
        assertTrue(MidletHarness.getStaticInt("Game", "tick") > tick);
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because a directory deletes only when it is empty.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
