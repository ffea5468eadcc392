import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Work on the case of level 6: items, dialogs, tools, questioning, scope, brush, lab and the
 * case's progress; the tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaseWorkTest {
    @BeforeClass
    public static void startCase() throws Exception {
        // Each test class runs in a JVM of its own with no save, so the first FIRE is new game and
        // the main menu has no continue row.
        Emulator.start();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.startLevel();
    }

    /** Puts the scene's cursor on world point x, y, as long as the camera takes to follow. */
    static void aim(int x, int y) throws Exception {
        // 60 frames give the camera time to follow. Writing the cursor every frame keeps it on the
        // point meanwhile. The coordinates are 8.8 fixed point, so x = 248 is stored as 63488.
        for (int i = 0; i < 60; i++) {
            ((int[]) Emulator.get("cursorX"))[0] = x << 8;
            ((int[]) Emulator.get("cursorY"))[0] = y << 8;
            Emulator.frames(1);
        }
        // Fails when the point is on nothing the cursor can use.
        assertTrue(Emulator.getInt("activeItem") >= 0);
    }

    static short[][] levels() throws Exception {
        return (short[][]) Emulator.get("levelTable");
    }

    /** Closes the dialog boxes and message popups on top until the given state is on top. */
    static void closeUntil(int state) throws Exception {
        for (int i = 0; i < 10 && Emulator.state() != state; i++) {
            // State 15 closes on the left soft key and the others on FIRE. Ten tries bound the
            // loop.
            Emulator.press(Emulator.state() == 15 ? Emulator.LEFT_SOFT : Emulator.FIRE);
            Emulator.frames(3);
        }
        assertEquals(state, Emulator.state());
    }

    @Test
    public void a_wrongItemShowsAMessageAndTheRightOneRunsTheScript() throws Exception {
        aim(248, 166);
        Emulator.press(Emulator.FIRE);
        // State 17 is the item list that opens on the safe.
        assertEquals(17, Emulator.state());
        // key, torch: the torch does not fit
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(12);
        assertEquals(0, Emulator.state());
        assertEquals(8458, ((short[]) Emulator.get("pathBuffer"))[0]);
        Emulator.press(Emulator.FIRE);
        assertEquals(17, Emulator.state());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(12);
        // the safe's script says what is inside and lists the receipt
        assertEquals(0, Emulator.state());
        assertEquals((7 << 8) | 21, ((short[]) Emulator.get("pathBuffer"))[0]);
        closeUntil(1);
        // Bit 0 of spriteIds[12] is set once the safe's script has run.
        assertEquals(1, ((short[]) Emulator.get("spriteIds"))[12] & 1);
        assertEquals(1, levels()[3][22]);
        // the HUD's counter of the case's facts found so far (top right)
        assertEquals(1, ((short[][]) Emulator.get("panelCells"))[10][(8 << 3) + 1]);
    }

    @Test
    public void b_dialogPagesClosesAndTheWaitingScriptGoesOn() throws Exception {
        aim(80, 55);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.state());
        // Bit 4 of enemyCount is set while the painting's dialog is open.
        assertTrue((Emulator.getInt("enemyCount") & 4) != 0);
        // two pages: 5 turns to the second, then closes the box
        Emulator.press('5');
        assertEquals(0, Emulator.state());
        assertEquals(3, Emulator.getInt("turnTimer"));
        Emulator.press('5');
        // the painting's script goes on after the dialog: the brush
        assertEquals(27, Emulator.state());
    }

    @Test
    public void c_brushUncoversTheFrameAndFindsThePrint() throws Exception {
        int[] x = (int[]) Emulator.get("cursorX");
        int[] y = (int[]) Emulator.get("cursorY");
        int frame = Emulator.getInt("cursorTop");
        // Sweeps an 8-pixel grid over the frame, with 4 rows (44 to 68) and 6 columns (60 to 100),
        // 24 points in all. It stops as soon as the brush screen, state 27, closes.
        for (int row = 44; row <= 68 && Emulator.state() == 27; row += 8)
            for (int col = 60; col <= 100 && Emulator.state() == 27; col += 8) {
                // The brush moves the cursor on top of the cursor stack, cursorTop, not cursor 0.
                x[frame] = col << 8;
                y[frame] = row << 8;
                Emulator.frames(1);
            }
        Emulator.frames(4);
        assertEquals(0, Emulator.state());
        closeUntil(1);
        // the print from the frame: its fact, and its record listed for the lab
        assertEquals(1, levels()[1][20]);
        // receipt and print found, the case stays open: its other facts are still missing
        assertEquals(0, levels()[0][22]);
    }

    @Test
    public void e_toolsMenuOpensACategoryListAndCloses() throws Exception {
        Emulator.press('*');
        Emulator.frames(3);
        assertEquals(5, Emulator.state());
        // the menu is on the screen, over the scene: its box's colour beside the list
        int[] pixel = new int[1];
        ((javax.microedition.lcdui.Image) Emulator.get("offscreenImage")).getRGB(pixel, 0, 1, 4, 156, 1, 1);
        assertEquals(0x222233, pixel[0] & 0xFFFFFF);
        int[] cursors = (int[]) Emulator.get("frameCursors");
        Emulator.press(Emulator.RIGHT);
        // RIGHT moves the category highlight, frameCursors[2], from 0 to 1.
        assertEquals(1, cursors[2]);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.state());
        // the kit: its name and the facts found so far
        assertEquals((31 << 8) | 2, ((short[][]) Emulator.get("panelCells"))[4][(4 << 3) + 1]);
        assertTrue(Emulator.getInt("confirmTimer") > 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(5, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.frames(10);
        assertEquals(1, Emulator.state());
    }

    @Test
    public void f_interrogationAnswersAndReturnsToTheTopics() throws Exception {
        aim(150, 220);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(12);
        assertEquals(7, Emulator.state());
        assertEquals(1, Emulator.getInt("talkMode"));
        // the alarm, your rounds, and the van (offered once the receipt is found)
        assertEquals(3, ((int[]) Emulator.get("frameCounts"))[3]);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(12);
        // the alarm's questions: the paintings (wrong), then why it did not ring (right)
        short[] judged = (short[]) Emulator.get("itemFlags");
        // The first pass answers wrong and the second right. judged[4] follows the answer, 0 then
        // 1, while judged[5] stays 1.
        for (int right = 0; right < 2; right++) {
            assertEquals(2, Emulator.getInt("talkMode"));
            if (right == 1)
                Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.FIRE);
            closeUntil(7);
            Emulator.frames(12);
            assertEquals(right, judged[4]);
            assertEquals(1, judged[5]);
        }
        // the topic is done and the topics are listed again
        assertEquals(1, Emulator.getInt("talkMode"));
        assertEquals(1, levels()[3][20]);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.state());
    }

    @Test
    public void g_theVansQuestionTakesEvidenceAWrongOneGetsARetort() throws Exception {
        aim(150, 220);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(12);
        // your rounds, the van, and the alarm (done): done topics are listed last
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // the answer, then the evidence list with the guard, the receipt and the print
        closeUntil(4);
        // The evidence list opens on the guard, the first entry. Choosing it gets the retort.
        assertEquals(3, Emulator.getInt("confirmTimer"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.frames(6);
        assertEquals(0, Emulator.state());
        assertEquals((7 << 8) | 16, ((short[]) Emulator.get("pathBuffer"))[0]);
        closeUntil(4);
        // One step right from the guard picks the receipt, the answer the van's question accepts.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT_SOFT);
        closeUntil(7);
        assertEquals(1, levels()[3][24]);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.state());
    }

    @Test
    public void i_labIsEnteredAndLeftWithHash() throws Exception {
        // The lab door is at 28,238. Using it leads to a loading screen for level 0.
        aim(28, 238);
        Emulator.press(Emulator.FIRE);
        closeUntil(8);
        Emulator.startLevel();
        assertEquals(0, Emulator.getInt("currentLevel"));
        Emulator.press('#');
        assertEquals(18, Emulator.state());
        Emulator.press('#');
        assertEquals(1, Emulator.state());
    }

    /** Waits until the lab's board has revealed the candidate shown. */
    static void revealed() throws Exception {
        // 200 frames bound the wait for shadowMode 6, the revealed board.
        for (int i = 0; i < 200 && Emulator.getInt("shadowMode") != 6; i++)
            Emulator.frames(1);
        assertEquals(6, Emulator.getInt("shadowMode"));
    }

    @Test
    public void j_theMicroscopeComparesAChosenSampleWithThePrintsOnFile() throws Exception {
        int[] x = (int[]) Emulator.get("cursorX");
        int[] y = (int[]) Emulator.get("cursorY");
        // Walk until the cursor is at or left of 64 and at or above 84, where the microscope is.
        for (int i = 0; i < 80 && (x[0] >> 8) > 64; i++)
            Emulator.hold(Emulator.LEFT, 1);
        for (int i = 0; i < 80 && (y[0] >> 8) > 84; i++)
            Emulator.hold(Emulator.UP, 1);
        Emulator.press(Emulator.FIRE);
        // the case file with both soft keys: the guard, the receipt, the print; show the print
        assertEquals(4, Emulator.state());
        // LEFT wraps from the guard to the last entry, the print.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.frames(3);
        assertEquals(18, Emulator.state());
        // the print and the three prints on file, one of them its own
        int[] maps = (int[]) Emulator.get("attackY");
        // attackY holds the sample at index 0 and the three prints on file after it.
        assertEquals(4, maps.length);
        revealed();
        assertEquals(20, Emulator.getInt("attackPowerValue"));
    }

    @Test
    public void k_aMissGoesOnToTheNextPrintAndTheMatchConfirmsIt() throws Exception {
        int[] maps = (int[]) Emulator.get("attackY");
        // Entries equal to maps[0] are the sample's own print. Skipping them lands on a print that
        // does not match.
        while (maps[Emulator.getInt("attackRange")] == maps[0]) {
            Emulator.press(Emulator.RIGHT);
            revealed();
        }
        int missed = Emulator.getInt("attackRange");
        // Confirming a miss shows a message. The board then moves on to another print and leaves
        // the fact at 1.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.state());
        closeUntil(18);
        assertEquals(1, levels()[1][20]);
        assertTrue(Emulator.getInt("attackRange") != missed);
        // At most three steps come back to the matching print.
        for (int i = 0; i < 3 && maps[Emulator.getInt("attackRange")] != maps[0]; i++) {
            Emulator.press(Emulator.RIGHT);
            revealed();
        }
        revealed();
        Emulator.press(Emulator.RIGHT_SOFT);
        closeUntil(18);
        // Confirming the match raises the print's fact from 1 to 2.
        assertEquals(2, levels()[1][20]);
    }

    @Test
    public void l_theLabsDoorLeadsBackToTheGalleryWhereTheCaseIsStillOpen() throws Exception {
        int[] x = (int[]) Emulator.get("cursorX");
        int[] y = (int[]) Emulator.get("cursorY");
        Emulator.press('#');
        for (int i = 0; i < 80 && (x[0] >> 8) < 160; i++)
            Emulator.hold(Emulator.RIGHT, 1);
        for (int i = 0; i < 80 && (y[0] >> 8) < 130; i++)
            Emulator.hold(Emulator.DOWN, 1);
        Emulator.press(Emulator.FIRE);
        closeUntil(8);
        Emulator.startLevel();
        assertEquals(6, Emulator.getInt("currentLevel"));
        // the print matched; the scope's figure is still missing
        assertEquals(0, levels()[0][22]);
        // The HUD counter stands at 4 with the scope's fact still open.
        assertEquals(4, ((short[][]) Emulator.get("panelCells"))[10][(8 << 3) + 1]);
    }

    @Test
    public void m_theScopeSwaysSteadiesAndHitsTheLastFactClosesTheCase() throws Exception {
        aim(300, 60);
        Emulator.press(Emulator.FIRE);
        closeUntil(24);
        Emulator.frames(6);
        // 0 steadies the sway: it stops at its next rest point and stays still for a while
        Emulator.press('0');
        // Either the stop is still pending or the pause has already begun. Which one depends on
        // the frame the key lands in.
        assertTrue(Emulator.getInt("swayStopRequested") == 1 || Emulator.getInt("swayPause") > 0);
        // a shot is taken once the cooldown of the last one is over
        for (int i = 0; i < 5 && Emulator.state() == 24; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.frames(6);
        }
        assertEquals(0, Emulator.state());
        // the case's last fact: its trigger waited for the scope's script, then disarmed itself
        // and says the case is solved; the counter counted each fact up to the close
        closeUntil(15);
        assertEquals(1, levels()[2][22]);
        for (Object actor : (Object[]) Emulator.get("actors")) {
            java.lang.reflect.Field attrs = actor.getClass().getDeclaredField("attrs");
            attrs.setAccessible(true);
            int[] a = (int[]) attrs.get(actor);
            // The trigger is the actor whose id, attrs[1], is 70. Disarmed means its flags byte,
            // attrs[6], is 0.
            if (a[1] == 70)
                assertEquals(0, a[6]);
        }
        short[] hud = ((short[][]) Emulator.get("panelCells"))[10];
        assertEquals(1, hud[(6 << 3) + 1]);
        assertEquals(5, hud[(8 << 3) + 1]);
        // once the messages are closed, the case's end: the alarm's two questions, one right,
        // give case 1 its best score in the mode played
        closeUntil(12);
        assertEquals(50, ((short[][]) Emulator.get("bestScores"))[0][1]);
    }

    @Test
    public void n_theCasesEndGoesToTheMainMenuWhoseStatisticsShowTheScore() throws Exception {
        Emulator.press('5');
        assertEquals(11, Emulator.state());
        // with a save the statistics are the fourth row
        MenuTest.openMainMenuEntry(3);
        short[] panel = ((short[][]) Emulator.get("panelCells"))[21];
        assertEquals(50, panel[(9 << 3) + 1]);
        assertEquals(50, panel[(24 << 3) + 1]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, Emulator.state());
    }

    @Test
    public void o_startedAgainTheGameOpensItsMenuAndContinuesTheSolvedCase() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(11, Emulator.state());
        // new game, continue, options, statistics, credits, exit
        assertEquals(6, ((int[]) Emulator.get("frameCounts"))[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.startLevel();
        // the gallery, saved at the case's end: solved, its score kept, and not solved again
        assertEquals(6, Emulator.getInt("currentLevel"));
        assertEquals(50, ((short[][]) Emulator.get("bestScores"))[0][1]);
        Emulator.frames(20);
        assertEquals(1, Emulator.state());
    }
}
