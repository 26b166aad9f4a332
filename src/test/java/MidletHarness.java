/*
 * Launches the emulator's headless front end in this JVM and polls until a new MIDlet of the
 * game's class is current and its splash screen static is set. The reflection helpers resolve
 * classes through that MIDlet's class loader, and the key helpers feed codes into its display.
 * waitUntil polls a condition every 20 ms until a deadline, and the field waits build on it. The
 * helpers that resolve classes or send keys look up the current MIDlet anew on each call, so they
 * need one running.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator, headless and in this JVM, with the test classes on
 * its class path, so that default-package check classes run inside the MIDlet's class loader and
 * use the game's classes and statics directly.
 */
public final class MidletHarness {

    /**
     * Negative key codes, passed unchanged to the display's keyPressed and keyReleased.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    /**
     * rms is "memory" (fresh each start) or "file" (kept under user.home between starts).
     */
    public static void start(String rms) throws Exception {
        // Remembered so the wait below does not accept a MIDlet left current by an earlier start.
        final MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // The two application class path entries put the compiled test classes beside the game's,
        // which is what lets check resolve default-package check classes through the MIDlet's
        // loader.
        Headless.main(new String[] { "--appclasspath", new File("target/classes").getAbsolutePath(), "--appclasspath",
                new File("target/test-classes").getAbsolutePath(), "--rms", rms, "FlippysFlyingFrenzy" });
        waitUntil("the MIDlet to start", 10000, new Callable<Boolean>() {
            public Boolean call() {
                MIDlet current = MIDletBridge.getCurrentMIDlet();
                return current != null && current != previous && current.getClass().getName().equals("FlippysFlyingFrenzy");
            }
        });
        // A non-null splashScreen static is the sign that the game thread has reached the sound
        // question.
        waitUntil("the sound question", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getStatic("FlippysFlyingFrenzy", "splashScreen") != null;
            }
        });
    }

    public static void stop() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null) {
            return;
        }
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        try {
            // Any exception from destroyApp is dropped so that the context is still destroyed
            // below.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
        }
        if (context != null) {
            MIDletBridge.destroyMIDletContext(context);
        }
    }

    private static ClassLoader loader() {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /**
     * Runs a static method of a check class inside the MIDlet's class loader.
     */
    public static Object check(String className, String method) throws Throwable {
        try {
            return Class.forName(className, true, loader()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapped so that an AssertionError from the check fails the test as itself rather
            // than inside a reflection wrapper.
            throw e.getCause();
        }
    }

    public static Object getStatic(String className, String field) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones;
        // setAccessible lets private fields be read.
        Field f = Class.forName(className, true, loader()).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static Object getField(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    public static int getStaticInt(String className, String field) throws Exception {
        // Any boxed number works; a static Integer 3 or Long 3 both give 3.
        return ((Number) getStatic(className, field)).intValue();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    public static void keyDown(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void keyUp(int keyCode) {
        display().keyReleased(keyCode);
    }

    public static void press(int keyCode) throws InterruptedException {
        keyDown(keyCode);
        Thread.sleep(100);
        keyUp(keyCode);
    }

    public static void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // An exception from the condition ends the wait at once. With a 10000 ms timeout and
            // 20 ms sleeps, the condition runs about 500 times before the AssertionError.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void waitForField(final Object target, final String field, final Object value, long timeoutMs) throws Exception {
        waitUntil(field + " == " + value, timeoutMs, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // value.equals is called with the field's value, so the field may be null but the
                // expected value may not. Boxed types must also match: Integer.valueOf(1) never
                // equals a Long 1.
                return value.equals(getField(target, field));
            }
        });
    }

    public static void waitForStatic(final String className, final String field, final Object value, long timeoutMs) throws Exception {
        waitUntil(className + "." + field + " == " + value, timeoutMs, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return value.equals(getStatic(className, field));
            }
        });
    }
}
