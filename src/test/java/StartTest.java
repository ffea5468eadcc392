/*
 * Boots the emulator once for the whole class, then uses reflection to check three things: that
 * startup loaded the font, the panel and command tables and the packed data; that each key sets
 * only its own bit while held; and that fonts lay out strings as expected. The invoke helper finds
 * a declared method by name and argument count, either on a target object's class or on the canvas
 * class for static calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        // All tests share the one emulator this boot leaves running, along with its fields.
        Emulator.start();
    }

    @Test
    public void bootReachesTheFirstScreenWithFontAndTablesLoaded() throws Exception {
        assertNotNull(((Object[]) Emulator.get("fonts"))[0]);
        assertEquals(26, ((short[][]) Emulator.get("panelCells")).length);
        assertEquals(35, ((short[]) Emulator.get("commandList")).length);
        assertNotNull(Emulator.get("packedData"));
        // the first screen shows the left soft key's label
        assertEquals("Menu", new String((byte[]) Emulator.get("layerFlags")));
    }

    @Test
    public void keysSetTheirBitsWhilePressedAndHeld() throws Exception {
        // Each pair is a key code and the bit it should set: '9' gives 1 << 9 = 512, and FIRE
        // gives 1 << 18.
        int[][] keys = {{'0', 0}, {'9', 9}, {Emulator.UP, 10}, {Emulator.LEFT, 11}, {Emulator.DOWN, 12},
                {Emulator.RIGHT, 13}, {'*', 14}, {'#', 15}, {Emulator.RIGHT_SOFT, 16}, {Emulator.LEFT_SOFT, 17},
                {Emulator.FIRE, 18}};
        for (int[] key : keys) {
            Emulator.call("keyPressed", key[0]);
            assertEquals(1 << key[1], Emulator.getInt("pendingHeld"));
            Emulator.call("keyReleased", key[0]);
            // Release must clear the bit back to 0, or the next key's exact-mask check would fail.
            assertEquals(0, Emulator.getInt("pendingHeld"));
        }
    }

    @Test
    public void aStringsLayerSwitchEndsWithTheCallAndLinesTakeTheSpacingSet() throws Exception {
        Object font = invoke(null, "loadSprite", 42, -1, false, 0);
        // a new font's first string, as every later one, leaves the layer it was drawn with
        invoke(font, "drawString", Emulator.get("offscreenGraphics"), "\\1A".getBytes(), 0, 0, 0);
        assertEquals(0, invoke(font, "getCurrentLayer"));
        invoke(font, "measureText", "A".getBytes(), false);
        Field lineHeight = font.getClass().getDeclaredField("lineHeight");
        lineHeight.setAccessible(true);
        // The field is read as a static, so it holds the most recent measurement whichever font
        // made it.
        int line = lineHeight.getInt(null);
        invoke(font, "setLineSpacing", 10);
        invoke(font, "measureText", "A\nA".getBytes(), false);
        // If one line measures 9, then two lines with spacing 10 give 2 * 9 + 10 = 28.
        assertEquals(2 * line + 10, lineHeight.getInt(null));
    }

    /** Calls the game's method of that name on target, or the canvas's static one on null. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Parameter types are never compared, so the first method found with that name and count
        // is the one called.
        for (Method m : (target == null ? Emulator.canvas : target.getClass()).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }
}
