/*
 * Checks the settings store and the sound switch it drives. One check saves values, changes them
 * in memory afterwards, and expects the saved values back. Another swaps a counting player into a
 * sound slot to see whether play reaches start. The last check runs from StartTest, after a
 * restart on the file store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

/**
 * Settings in the record store and their effect on sound, run inside the MIDlet's class loader.
 */
public final class SettingsChecks {

    public static void aStoredSetComesBackFromTheRecordStore() {
        Settings.put("vibra", 0);
        Settings.put("levellock3", 1);
        Settings.save();
        Settings.put("vibra", 1);
        Settings.put("levellock3", 0);
        assertTrue(Settings.exists());
        // getSetting must give the saved value, not the one put after saving.
        assertEquals(0, Settings.getSetting("vibra"));
        assertEquals(1, Settings.getSetting("levellock3"));
        // levellock0 is never put here, so 1 is its default.
        assertEquals(1, Settings.getSetting("levellock0"));
    }

    public static void soundPlaysOnlyWhileTheSettingIsOn() throws Exception {
        final int[] starts = new int[1];
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("start")) {
                    starts[0]++;
                }
                // Methods returning a primitive long get 0, because null cannot be unboxed to
                // long; all other methods get null.
                return method.getReturnType() == long.class ? new Long(0) : null;
            }
        });
        java.lang.reflect.Field players = Sound.class.getDeclaredField("players");
        players.setAccessible(true);
        ((Player[]) players.get(null))[3] = player;
        Settings.put("sound", 1);
        // update pushes the stored value into Sound, which turns Sound.enabled on or off.
        Settings.update("sound");
        Sound.play(3);
        assertEquals(1, starts[0]);
        Settings.put("sound", 0);
        Settings.update("sound");
        assertFalse(Sound.enabled);
        Sound.play(3);
        // The count stays at 1 because play did not start the player with sound off.
        assertEquals(1, starts[0]);
        assertTrue(Settings.exists());
        assertEquals(0, Settings.getSetting("sound"));
    }

    public static void theAnswerAndTheDefaultsHoldAtTheNextStart() {
        assertEquals(0, Settings.getSetting("sound"));
        assertEquals(1, Settings.getSetting("vibra"));
        assertEquals(1, Settings.getSetting("levellock0"));
        assertEquals(0, Settings.getSetting("levellock1"));
        assertFalse(Sound.enabled);
    }
}
