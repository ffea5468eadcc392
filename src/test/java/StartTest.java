import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
    }

    @Test
    public void bootReachesTheFirstScreenWithFontAndTablesLoaded() throws Exception {
        assertNotNull(((Object[]) Emulator.get("fonts"))[0]);
        assertEquals(26, ((short[][]) Emulator.get("waveDelays")).length);
        assertEquals(35, ((short[]) Emulator.get("commandList")).length);
        assertNotNull(Emulator.get("packedData"));
        // the first screen shows the left soft key's label
        assertEquals("Menu", new String((byte[]) Emulator.get("layerFlags")));
    }

    @Test
    public void keysSetTheirBitsWhilePressedAndHeld() throws Exception {
        int[][] keys = {{'0', 0}, {'9', 9}, {Emulator.UP, 10}, {Emulator.LEFT, 11}, {Emulator.DOWN, 12},
                {Emulator.RIGHT, 13}, {'*', 14}, {'#', 15}, {Emulator.RIGHT_SOFT, 16}, {Emulator.LEFT_SOFT, 17},
                {Emulator.FIRE, 18}};
        for (int[] key : keys) {
            Emulator.call("keyPressed", key[0]);
            assertEquals(1 << key[1], Emulator.getInt("cursorColumn"));
            Emulator.call("keyReleased", key[0]);
            assertEquals(0, Emulator.getInt("cursorColumn"));
        }
    }
}
