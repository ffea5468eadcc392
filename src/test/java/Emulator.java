import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, as its start command does, and reads the
 * game's state. The emulator loads the MIDlet's classes in a class loader of its own, so they are
 * reached by reflection. One game per JVM: surefire forks a JVM per test class.
 */
final class Emulator {
    /**
     * Key codes as keyPressed receives them for the arrows, fire and soft keys. Digits, '#' and
     * '*' are passed as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Class<?> canvas;

    /**
     * Starts the MIDlet and waits for its first screen; started again, it finds the record store
     * it left: the store is kept in files under a folder of this JVM's own.
     */
    static void start() throws Exception {
        // user.home is moved once per JVM. A second start finds the same folder and so the record
        // store the first one left.
        if (!System.getProperty("user.home").contains("gloftcsin-rms"))
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("gloftcsin-rms").toString());
        // The screen is 352 x 416, twice the logical 176 x 208.
        Headless.main(new String[] {"--resizableDevice", "352", "416", "GloftCSIN", "--propertiesjad", "GloftCSIN.jad",
                "--rms", "file"});
        // Loading through the MIDlet's own class loader matters. A GameCanvas from the test's
        // loader would be another class, with statics of its own.
        canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        waitForState(31);
        frames(3);
    }

    static Object get(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** The state id on top of the stack. */
    static int state() throws Exception {
        int top = getInt("stackTop");
        // The top bit of a slot's flags is not part of the state id. An empty stack reads as -1.
        return top < 0 ? -1 : ((int[]) get("slotFlags"))[top] & 0x7FFFFFFF;
    }

    static void waitForState(int id) throws Exception {
        for (int i = 0; i < 200 && state() != id; i++)
            Thread.sleep(50);
        // 200 tries of 50 ms give a state up to 10 s to appear.
        if (state() != id)
            throw new AssertionError("state " + state() + ", expected " + id);
    }

    /** Waits on a level's loading screen for its prompt, then starts the level with 5. */
    static void startLevel() throws Exception {
        waitForState(8);
        // Waits up to 4 s for enemyAlert, the prompt. Pressing 5 earlier would not start the
        // level.
        for (int i = 0; i < 200 && !(Boolean) get("enemyAlert"); i++)
            Thread.sleep(20);
        press('5');
        waitForState(1);
        frames(3);
    }

    static void call(String method) throws Exception {
        Method m = canvas.getDeclaredMethod(method);
        m.setAccessible(true);
        // Calls run on the test's thread, beside the game thread, not on it.
        m.invoke(get("instance"));
    }

    static void call(String method, int keyCode) throws Exception {
        Method m = canvas.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(get("instance"), keyCode);
    }

    /** Presses and releases a key, a few frames apart. */
    static void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        frames(3);
        call("keyReleased", keyCode);
        frames(3);
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) throws Exception {
        call("keyPressed", keyCode);
        frames(n);
        call("keyReleased", keyCode);
        frames(2);
    }

    /** Waits for n frames, or for as long as they would take once the game has stopped. */
    static void frames(int n) throws Exception {
        int end = getInt("frameCounter") + n;
        // The bound is 10n + 50 sleeps of 10 ms, 80 for n = 3. A stopped game, whose frameCounter
        // no longer moves, ends the wait instead of hanging it.
        for (int i = 0; i < 10 * n + 50 && getInt("frameCounter") < end; i++)
            Thread.sleep(10);
    }
}
