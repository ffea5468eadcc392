import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A case: new game, its level, the scene, pause, continue; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaseTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        // The left soft key on the first screen opens the main menu, state 11.
        Emulator.press(Emulator.LEFT_SOFT);
    }

    static int top() throws Exception {
        return Emulator.getInt("stackTop");
    }

    static short cell(int panel, int cell) throws Exception {
        // Each panel cell is 8 shorts, and its value is the second. For example, cell 11 is index
        // 89.
        return ((short[][]) Emulator.get("panelCells"))[panel][(cell << 3) + 1];
    }

    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CSI", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        return save;
    }

    /** Starts the level from its loading screen, panel 12. */
    static void startLevel() throws Exception {
        Emulator.waitForState(8);
        // The action on top of the stack is panel 12, the loading screen.
        assertEquals(12, ((int[]) Emulator.get("actionIndex"))[top()]);
        Emulator.startLevel();
    }

    @Test
    public void a_newGameWithoutSaveLoadsTheCaseWithItsTitleAndATip() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8);
        // level 6's title (level text chunk 7, entry 0) and a tip from table 48
        assertEquals(7 << 8, cell(12, 11));
        assertTrue(cell(12, 10) > 0);
        startLevel();
        assertEquals(6, Emulator.getInt("currentLevel"));
        short[] levels = (short[]) Emulator.get("frameOffsets");
        // frameOffsets holds 12 shorts per level, and index 10 is its actor count. For level 6
        // that is index 82.
        assertEquals(levels[6 * 12 + 10], ((Object[]) Emulator.get("actors")).length);
        byte[] save = savedRecord();
        assertEquals(1, save[1]);
        // Byte 29 of record 1 is the level that continue loads.
        assertEquals(6, save[29]);
    }

    @Test
    public void b_cursorMovesEightWaysAndTheViewScrollsToTheMapEdge() throws Exception {
        int[] x = (int[]) Emulator.get("cursorX");
        int[] y = (int[]) Emulator.get("cursorY");
        int x0 = x[0], y0 = y[0];
        // Key 3 moves right and up: x grows while y shrinks.
        Emulator.hold('3', 4);
        assertTrue(x[0] > x0 && y[0] < y0);
        Emulator.hold(Emulator.RIGHT, 100);
        Emulator.hold(Emulator.DOWN, 100);
        // the view's centre stops half a view inside the map's corner, and the cursor within
        // its reach of the centre
        Emulator.frames(30);
        // The view centre stops 88 and 72 inside the map's far corner. For example, 352 - 88 =
        // 264.
        assertEquals(352 - 88, ((int[]) Emulator.get("slotX"))[0]);
        assertEquals(288 - 72, ((int[]) Emulator.get("slotY"))[0]);
        // Cursor coordinates are 8.8 fixed point, so >> 8 gives pixels. The cursor y stops 94
        // below the centre, at 216 + 94 = 310.
        assertEquals(352, x[0] >> 8);
        assertEquals(288 - 72 + 94, y[0] >> 8);
    }

    @Test
    public void c_hoveredThingShowsItsHelpText() throws Exception {
        Emulator.hold(Emulator.LEFT, 100);
        Emulator.hold(Emulator.UP, 100);
        assertEquals(0, ((int[]) Emulator.get("cursorX"))[0] >> 8);
        Emulator.hold(Emulator.RIGHT, 6);
        Emulator.hold(Emulator.DOWN, 6);
        int[] x = (int[]) Emulator.get("cursorX");
        int[] y = (int[]) Emulator.get("cursorY");
        // walk onto the painting at 60,40 (40 x 30)
        for (int i = 0; i < 40 && (x[0] >> 8) < 70; i++)
            Emulator.hold(Emulator.RIGHT, 1);
        for (int i = 0; i < 40 && (y[0] >> 8) < 50; i++)
            Emulator.hold(Emulator.DOWN, 1);
        Emulator.frames(2);
        // hotspots: the brush target, then the painting
        assertEquals(1, Emulator.getInt("activeItem"));
        assertEquals((7 << 8) | 1, cell(8, 8));
    }

    @Test
    public void d_hashAndStarOpenTheirScreens() throws Exception {
        Emulator.press('#');
        assertEquals(15, Emulator.state());
        Emulator.press(Emulator.LEFT_SOFT);
        // The left soft key leaves state 15 for the scene, state 1.
        assertEquals(1, Emulator.state());
        Emulator.press('*');
        assertEquals(5, Emulator.state());
    }

    @Test
    public void e_interruptionPausesWithResumeOptionsAndQuit() throws Exception {
        // the category menu slides out and pops on the right soft key
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.frames(20);
        Emulator.waitForState(1);
        // hideNotify stands for a call or other interruption, and the game pauses into state 15.
        Emulator.call("hideNotify");
        Emulator.frames(3);
        assertEquals(15, Emulator.state());
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(15, Emulator.state());
        // resume, notes, tools, options, quit: level 6 shows notes and tools, not save
        for (int i = 0; i < 3; i++)
            Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(14, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(15, Emulator.state());
        for (int i = 0; i < 4; i++)
            Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(11, Emulator.state());
        assertEquals(0, top());
        // Quitting to the main menu empties the stack and drops the level's actors.
        assertEquals(null, Emulator.get("actors"));
    }

    @Test
    public void f_continueLoadsTheSavedLevel() throws Exception {
        // main menu with a save: new game, continue, ...
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        startLevel();
        assertEquals(6, Emulator.getInt("currentLevel"));
        Emulator.press(Emulator.RIGHT_SOFT);
        for (int i = 0; i < 4; i++)
            Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(11, Emulator.state());
    }

    @Test
    public void g_newGameWithASaveAsksFirst() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(15, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(14, Emulator.state());
        Emulator.press(Emulator.FIRE);
        assertEquals(15, Emulator.state());
        Emulator.press(Emulator.LEFT_SOFT);
        startLevel();
        // the mode chosen is kept for the statistics
        assertEquals(1, ((short[]) Emulator.get("itemFlags"))[26]);
        assertEquals(6, savedRecord()[29]);
    }

    @Test
    public void h_scriptCommandsAreReadWithTheirOperandLengths() throws Exception {
        // action 121: one op (type, skip, block count), two blocks (2 bytes, count each), one
        // holding 104 (4 bytes), 102 (8) and 100 (none), one 109 (4), then the op's 2-byte
        // first-block offset
        short[] keys = (short[]) Emulator.get("levelOffsets");
        byte[][][] ops = (byte[][][]) Emulator.get("levelData");
        int action = 0;
        while (keys[action] != 121)
            action++;
        // Op bytes: 4 + 3 + 6 + 10 + 2 + 3 + 6 + 2 = 36.
        assertEquals(4 + 3 + (2 + 4) + (2 + 8) + 2 + 3 + (2 + 4) + 2, ops[action][0].length);
        assertEquals(4, ((int[][]) Emulator.get("enemyTable"))[action][0]);
    }
}
