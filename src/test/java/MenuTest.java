/*
 * Drives the game's menus in one emulated game, starting on the first screen and going through the
 * main menu's entries in name order; each test ends back on the main menu (state 11), which the
 * next one expects. Options are checked against both the panel's cells and the "CSI" record store,
 * statistics against the bestScores array, and credits against its page counters. The exit test
 * ends the MIDlet, so it must run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, one job at a time, from the first screen on; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    // main menu rows without a save: new game, options, statistics, credits, exit
    static final int OPTIONS = 1, STATISTICS = 2, CREDITS = 3, EXIT = 4;

    /**
     * Emulator.start returns on the first screen (state 31) and no key is pressed here, so test a
     * begins there.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
    }

    /**
     * Presses DOWN row times from wherever the highlight is, so row names an entry only when the
     * highlight is on the first row.
     */
    static void openMainMenuEntry(int row) throws Exception {
        Emulator.waitForState(11);
        for (int i = 0; i < row; i++)
            Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
    }

    /**
     * Each entry in a panel takes eight shorts and its value is the second; row 1 reads index ((8
     * + 1) << 3) + 1 = 73 of panel 22.
     */
    static short optionValue(int row) throws Exception {
        return ((short[][]) Emulator.get("panelCells"))[22][((8 + row) << 3) + 1];
    }

    @Test
    public void a_firstScreenLeftSoftKeyOpensTheMainMenu() throws Exception {
        // The right soft key leaves the first screen as it is.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(31, Emulator.state());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(11, Emulator.state());
    }

    @Test
    public void b_mainMenuMovesItsHighlightAndRunsTheEntry() throws Exception {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, ((int[]) Emulator.get("frameCursors"))[0]);
        // Three UPs from row 2 end on row 0, not on a later row: the highlight stops at the top
        // instead of wrapping.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(0, ((int[]) Emulator.get("frameCursors"))[0]);
        // '5' runs the highlighted entry as FIRE does.
        Emulator.press('5');
        assertEquals(14, Emulator.state());
        assertEquals(25, ((int[]) Emulator.get("actionIndex"))[Emulator.getInt("stackTop")]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, Emulator.state());
    }

    @Test
    public void ba_modeListStepOntoItsLockedLastEntryKeepsTheHighlight() throws Exception {
        Emulator.press(Emulator.FIRE);
        assertEquals(14, Emulator.state());
        assertEquals(2, ((short[][]) Emulator.get("frameTable"))[0][2]);
        // Two DOWNs from row 0 end on row 1; the frame counter moving afterwards shows the game
        // loop still runs after the refused step.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        int frame = Emulator.getInt("frameCounter");
        Emulator.frames(2);
        assertTrue("the key handling returns", Emulator.getInt("frameCounter") > frame);
        assertEquals(1, ((int[]) Emulator.get("frameCursors"))[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, Emulator.state());
    }

    @Test
    public void c_acceptedOptionIsInTheRecordStore() throws Exception {
        openMainMenuEntry(OPTIONS);
        assertEquals(22, ((int[]) Emulator.get("actionIndex"))[Emulator.getInt("stackTop")]);
        // Row 1's value changes from 5385 to 5380 when FIRE is pressed on it.
        Emulator.press(Emulator.DOWN);
        assertEquals(5385, optionValue(1));
        Emulator.press(Emulator.FIRE);
        assertEquals(5380, optionValue(1));
        // The left soft key accepts the panel and goes back to the main menu, clearing bit 4 of
        // actionCount.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(11, Emulator.state());
        assertEquals(0, Emulator.getInt("actionCount") & 4);
        // the next start reads section 1 of record 1: its flag byte, then the flags
        RecordStore store = RecordStore.openRecordStore("CSI", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, save[0]);
        assertEquals(0, save[27] & 4);
        assertEquals(8, save[27] & 8);
    }

    @Test
    public void d_cancelledOptionIsNotKept() throws Exception {
        openMainMenuEntry(OPTIONS);
        Emulator.press(Emulator.FIRE);
        assertEquals(5380, optionValue(0));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(5380, optionValue(2));
        // The right soft key cancels; Sound.enabled staying true shows that the rows toggled on
        // the panel did not reach the sound option.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, Emulator.state());
        assertEquals(8, Emulator.getInt("actionCount") & 8);
        assertTrue(soundEnabled());
    }

    static boolean soundEnabled() throws Exception {
        java.lang.reflect.Field f = Emulator.canvas.getClassLoader().loadClass("Sound").getDeclaredField("enabled");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    @Test
    public void e_statisticsShowTheBestScoresOfEachMode() throws Exception {
        openMainMenuEntry(STATISTICS);
        short[] panel = ((short[][]) Emulator.get("panelCells"))[21];
        assertEquals(6663, panel[(7 << 3) + 1]);
        // Writes into the game's own array; the DOWN that turns to the next page (cell 7 going
        // from 6663 to 6664) shows the 7 in cells 15 and 24, so each page is filled from
        // bestScores when it opens.
        short[] best = ((short[][]) Emulator.get("bestScores"))[1];
        best[3] = 7;
        Emulator.press(Emulator.DOWN);
        assertEquals(6664, panel[(7 << 3) + 1]);
        assertEquals(7, panel[(15 << 3) + 1]);
        assertEquals(7, panel[(24 << 3) + 1]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, Emulator.state());
    }

    @Test
    public void f_creditsPageWithTheVersionAndClose() throws Exception {
        openMainMenuEntry(CREDITS);
        assertEquals(9, Emulator.state());
        Emulator.frames(6);
        StringBuilder text = new StringBuilder();
        for (byte[] line : (byte[][]) Emulator.get("cellBytes"))
            text.append(new String(line));
        assertTrue(text.toString(), text.toString().contains("1.0.0"));
        assertTrue(Emulator.getInt("scrollY") > 1);
        // RIGHT turns from page 0 to page 1; two LEFTs then go 1 to 0 and wrap to the last page,
        // scrollY - 1.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("scrollX"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(Emulator.getInt("scrollY") - 1, Emulator.getInt("scrollX"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, Emulator.state());
    }

    @Test
    public void g_exitSavesAndEndsTheMidlet() throws Exception {
        openMainMenuEntry(EXIT);
        // Polls up to 100 times 20 ms for the game to clear gameThread, then gives the emulator
        // time to leave the MIDlet before checking that another one is current and that the saved
        // data is not empty.
        for (int i = 0; i < 100 && Emulator.get("gameThread") != null; i++)
            Thread.sleep(20);
        assertNull(Emulator.get("gameThread"));
        Thread.sleep(500);
        assertNotEquals("GloftCSIN", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
        assertFalse(((byte[]) Emulator.get("packedData")).length == 0);
    }
}
