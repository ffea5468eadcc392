import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's resource files in the formats the game reads, in their plainest working
 * form: file "/a" is archive a, an int count, then each resource as an int length and its bytes.
 * Resource ids run through the archives in order. Run from the project root:
 *     java tools/DataGen.java src/main/resources
 */
public class DataGen {
    /** First resource id of each archive; archive a holds ids START[a] .. START[a + 1] - 1. */
    static final int[] START = {0, 19, 25, 31, 33, 39, 41, 42, 51, 51, 51, 51, 51, 84, 89,
            300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 400};
    /**
     * Indexed by resource id; an id left null is written as an empty resource, so later ids keep
     * their place.
     */
    static final byte[][] RES = new byte[400][];

    public static void main(String[] args) throws IOException {
        font();
        tables();
        // Must run after tables(): level0() and level6() fill the level chunks 1 and 7 that
        // texts() writes out.
        texts();
        // Ids 84-88 fill archive 13: tones of 440, 550, 660, 770 and 880 Hz.
        for (int id = 84; id <= 88; id++)
            RES[id] = wav(440 + (id - 84) * 110);
        for (int id : new int[] {95, 117, 140, 141, 143, 144, 145, 146, 147, 148, 149, 164})
            RES[id] = hudSprite(false);
        // Sprite 142 is entry 2 of the HUD list in resource 94, the one that draws the cursor, so
        // it alone gets the box.
        RES[142] = hudSprite(true);
        // HUD sprite 10, the lab's bar: frame 0 its front, frame 2 its back
        RES[150] = rects(176, 5, 0xFC4, 0xFC4, 0x444);
        File dir = new File(args[0]);
        dir.mkdirs();
        // START's last entry, 400, is only an end bound, so 27 archives are written, "0" to "26".
        for (int a = 0; a + 1 < START.length; a++) {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "" + a)));
            // The count includes ids with no data, which are written with length 0.
            out.writeInt(START[a + 1] - START[a]);
            for (int id = START[a]; id < START[a + 1]; id++) {
                byte[] data = RES[id] == null ? new byte[0] : RES[id];
                out.writeInt(data.length);
                out.write(data);
            }
            out.close();
        }
    }

    // ---- texts: text id = chunk << 8 | entry; a chunk is a u16 count, then u8 length + bytes

    static final String[][] CHUNKS = new String[41][];

    // chunk 20: the game's own labels
    static final String[] LABELS = {"", "Menu", "Back", "OK", "Yes", "No", "Select", "Toggle", "Next",
            "Main menu", "New game", "Continue", "Options", "Statistics", "Credits", "Exit",
            "Sound", "Item hints", "Scene hints", "Choose a mode", "Rookie", "Detective", "Expert",
            "A saved case exists. Start a new one and lose it?", "Case 1", "Case 2", "Case 3",
            "Case 4", "Case 5", "Total", "Paused", "Resume", "Quit to menu", "Tools", "Pause", "Case",
            "Tip", "Look at everything twice.", "Ask the right person the right question.",
            "Evidence speaks louder than words.", "Press 5 to start", "Save game", "Notes", "Case notes",
            "Point at things and press 5 to look closer.", "/", "# Notes", "Tools *", "Team", "Kit", "Case file", "Show",
            "Compare"};
    /**
     * Each T_ value is an index into LABELS and must move with it; T_MODES, T_CASES, T_TIPS and
     * T_CATEGORIES are the first of runs read as T_x + k.
     */
    static final int T_MENU = 1, T_BACK = 2, T_OK = 3, T_YES = 4, T_NO = 5, T_SELECT = 6, T_TOGGLE = 7,
            T_NEXT = 8, T_MAIN = 9, T_NEW = 10, T_CONTINUE = 11, T_OPTIONS = 12, T_STATS = 13,
            T_CREDITS = 14, T_EXIT = 15, T_SOUND = 16, T_ITEM_HINTS = 17, T_SCENE_HINTS = 18,
            T_MODE = 19, T_MODES = 20, T_OVERWRITE = 23, T_CASES = 24, T_TOTAL = 29, T_PAUSED = 30,
            T_RESUME = 31, T_QUIT = 32, T_TOOLS = 33, T_PAUSE = 34, T_CASE = 35, T_TIP = 36, T_TIPS = 37,
            T_PRESS_5 = 40, T_SAVE = 41, T_NOTES = 42, T_CASE_NOTES = 43, T_NOTES_TEXT = 44, T_SLASH = 45,
            T_HASH_KEY = 46, T_STAR_KEY = 47, T_CATEGORIES = 48, T_SHOW = 51, T_COMPARE = 52;

    static void texts() {
        CHUNKS[20] = LABELS;
        // The blank entries hold "Off" and "On" at entries 4 and 9.
        CHUNKS[21] = new String[] {"", "", "", "", "Off", "", "", "", "", "On"};
        CHUNKS[23] = new String[] {"", "", "", "Loading...", "Ask about a topic"};
        CHUNKS[26] = new String[] {"", "", "", "", "", "", "", "Rookie", "Detective", "Expert"};
        CHUNKS[28] = new String[] {"", "", "", "Progress saved"};
        CHUNKS[31] = new String[] {"Your partner", "Waits for you at the lab.", "Field kit", "Brush: dust for prints",
                "Scope: watch from afar", "A fingerprint on the frame", "A figure carrying a canvas",
                "The night guard", "Says he was on his rounds", "A receipt for a rented van", "The van receipt",
                "Rented the getaway van", "Print from the frame", "Print of the guard", "Print of the owner",
                "Print of Max Vane"};
        CHUNKS[32] = new String[] {"Brass key", "A small brass key.", "Key", "Torch", "A pocket torch.", "Torch",
                "Receipt", "A receipt for a rented van.", "Receipt"};
        // Filled with empty strings because chunk() calls getBytes on every entry, and a null
        // entry would throw.
        CHUNKS[30] = new String[17];
        java.util.Arrays.fill(CHUNKS[30], "");
        CHUNKS[30][16] = "Comparing";
        CHUNKS[33] = new String[] {"", "", "", "New clue", "", "New clue", "", "", "Match confirmed", "",
                "That does not fit.", "No, not that.", "Try something else.", "It will not work.", "Nothing happens."};
        CHUNKS[40] = new String[] {"A detective game\nfor phones\nVersion\nX.      \nPress left and right\n"
                + "to turn the pages.\nAll art is a plain\nplaceholder.\nCases, people and\nplaces are made up.\n"
                + "Solve a case by\nlooking closely,\nasking the right\nquestions and\nbringing evidence.\n"
                + "Thank you for playing!"};
        // Chunk c becomes resource c, so level chunks 1-7 land in archive 0 and chunks 20-40 in
        // archives 1-5.
        for (int c = 0; c < CHUNKS.length; c++)
            if (CHUNKS[c] != null)
                RES[c] = chunk(CHUNKS[c]);
    }

    static int label(int entry) {
        return text(20, entry);
    }

    static int text(int chunk, int entry) {
        // The entry must stay under 256; text(20, 1), "Menu", is 20 << 8 | 1 = 5121.
        return chunk << 8 | entry;
    }

    static byte[] chunk(String[] entries) {
        Bytes b = new Bytes();
        b.u16be(entries.length);
        for (String s : entries) {
            byte[] t = s.getBytes();
            // A string of 255 bytes or more is escaped: a 300-byte one is written FF 01 2C, then
            // its bytes.
            if (t.length >= 255) {
                b.u8(255);
                b.u16be(t.length);
            } else {
                b.u8(t.length);
            }
            b.raw(t);
        }
        return b.bytes();
    }

    // ---- tables (DataInputStream, big-endian): short arrays are an int count then the shorts

    // Cell flags: font in bits 0-1, palette (white, yellow, grey) in 4 and 8, 64 wraps,
    // 512 centres across, 2048 centres down, 4096 hides.
    static final int YELLOW = 4, WRAP = 64, MIDDLE = 512 | 2048, HIDDEN = 4096;

    /** A panel cell: type, parameter, flags, x, y, width, height, parent cell or -1. */
    static short[] cell(int type, int param, int flags, int x, int y, int w, int h, int parent) {
        return new short[] {(short) type, (short) param, (short) flags, (short) x, (short) y, (short) w, (short) h,
                (short) parent};
    }

    /**
     * Fills a cell slot with nothing drawn, so the cells after it keep their index.
     */
    static final short[] NONE = cell(9, -1, 0, 0, 0, 0, 0, -1);

    static short[] panel(short[]... cells) {
        // Eight shorts per cell; the panels table is written with multiplier 8, so its count is
        // the number of cells.
        short[] p = new short[cells.length * 8];
        for (int i = 0; i < cells.length; i++)
            System.arraycopy(cells[i], 0, p, i * 8, 8);
        return p;
    }

    /** Full screen: background, title and a list (style 16 centres it, 8 puts it at the top). */
    static short[] screen(int title, int listStyle, int listY, int listH, short[]... more) {
        short[][] cells = new short[3 + more.length][];
        cells[0] = cell(9, 0x112, 1, 0, 0, 176, 192, -1);
        cells[1] = cell(0, title, MIDDLE | YELLOW, 0, 8, 176, 12, 0);
        cells[2] = cell(4, 0, listStyle, 8, listY, 160, listH, 0);
        // Extra cells start at index 3, after the background, title and list.
        System.arraycopy(more, 0, cells, 3, more.length);
        return panel(cells);
    }

    /** A menu row entry: flags (4 selectable), text, opcode, opcode flags. */
    static short[] entries(int... values) {
        short[] row = new short[values.length];
        for (int i = 0; i < values.length; i++)
            row[i] = (short) values[i];
        return row;
    }

    static final int BACK_LABEL = 1, SELECT_MODE = 4, MENU = 5, ACCEPT = 6, CANCEL = 7, DIALOG_NEXT = 8,
            DIALOG_OK = 9, TOGGLE = 10, BACK = 11, YES = 12, NO = 13, SELECT_LABEL = 14, CLOSE = 15, TOOLS = 16,
            PAUSE = 17, SHOW = 18;
    static final int MESSAGE_PANEL = 14, LIST_PANEL = 15;

    static void tables() {
        // 43: soft keys per panel {right, left, fire}, panels, popup templates, menu rows,
        // soft-key buttons {label, opcode, unused}
        Bytes t = new Bytes();
        // Every panel starts with no soft keys and no fire action; only the panels set below
        // differ.
        short[][] actions = new short[26][];
        for (int p = 0; p < 26; p++)
            actions[p] = new short[] {0, 0, -1};
        actions[6] = new short[] {0, SELECT_LABEL, -1};
        actions[7] = new short[] {BACK_LABEL, 0, -1};
        actions[21] = new short[] {BACK, 0, -1};
        actions[22] = new short[] {CANCEL, ACCEPT, TOGGLE};
        actions[25] = new short[] {BACK, SELECT_MODE, SELECT_MODE};
        short[][] panels = new short[26][0];
        panels[6] = screen(label(T_MAIN), 16, 40, 140, NONE, NONE, cell(5, 0, HIDDEN, 0, 0, 0, 0, -1));
        panels[7] = panel(cell(9, 0, 1, 0, 0, 176, 192, -1), cell(0, label(T_CREDITS), MIDDLE | YELLOW, 0, 2, 176, 12, 0));
        short[][] stats = new short[25][];
        stats[0] = cell(9, 0x112, 1, 0, 0, 176, 192, -1);
        stats[1] = cell(0, label(T_STATS), MIDDLE | YELLOW, 0, 8, 176, 12, 0);
        stats[2] = cell(4, 0, 16, 8, 22, 160, 52, 0);
        // Cells 3-6 stay empty so the six score rows start at cell 8.
        for (int i = 3; i < 25; i++)
            stats[i] = NONE;
        stats[7] = cell(0, 6663, MIDDLE | YELLOW, 0, 78, 176, 12, 0);
        // Six rows 14 px apart, y 96 to 166; k = 5 is the total and fills cells 23 and 24, hence
        // 25 cells.
        for (int k = 0; k < 6; k++) {
            stats[8 + 3 * k] = cell(0, label(k < 5 ? T_CASES + k : T_TOTAL), 2048, 24, 96 + 14 * k, 90, 12, 0);
            stats[9 + 3 * k] = cell(2, 0, 256 | 2048, 112, 96 + 14 * k, 40, 12, 0);
        }
        panels[21] = panel(stats);
        short[][] options = new short[11][];
        options[0] = cell(9, 0x112, 1, 0, 0, 176, 192, -1);
        options[1] = cell(0, label(T_OPTIONS), MIDDLE | YELLOW, 0, 8, 176, 12, 0);
        options[2] = cell(4, 0, 8, 8, 40, 112, 60, 0);
        for (int i = 3; i < 8; i++)
            options[i] = NONE;
        // Three values at y 44, 55 and 66, one beside each of the three option rows.
        for (int i = 0; i < 3; i++)
            options[8 + i] = cell(0, 5380, MIDDLE, 124, 44 + 11 * i, 44, 9, 0);
        panels[22] = panel(options);
        panels[25] = screen(label(T_MODE), 16, 40, 140);
        // the end of a case (state 12): its name and its score
        panels[23] = panel(stats[0], cell(0, -1, MIDDLE | YELLOW, 0, 70, 176, 12, 0), cell(2, 0, MIDDLE, 0, 90, 176, 12, 0));
        // the scene's HUD: 10 at the top (counters, hint), 8 at the bottom (help text)
        short[][] top = new short[10][];
        top[0] = cell(9, 0x000, 1, 0, 0, 176, 16, -1);
        for (int i = 1; i < 10; i++)
            top[i] = NONE;
        top[2] = cell(2, 0, 2048, 4, 3, 16, 10, 0);
        top[3] = cell(0, label(T_SLASH), 2048, 20, 3, 6, 10, 0);
        top[4] = cell(2, 0, 2048, 26, 3, 16, 10, 0);
        top[6] = cell(2, 0, 256 | 2048, 132, 3, 16, 10, 0);
        top[7] = cell(0, label(T_SLASH), 2048, 148, 3, 6, 10, 0);
        top[8] = cell(2, 0, 256 | 2048, 154, 3, 16, 10, 0);
        top[9] = cell(0, -1, MIDDLE | YELLOW, 44, 3, 88, 10, 0);
        panels[10] = panel(top);
        short[][] bottom = new short[9][];
        bottom[0] = cell(9, 0x000, 1, 0, 160, 176, 32, -1);
        for (int i = 1; i < 9; i++)
            bottom[i] = NONE;
        bottom[1] = cell(0, label(T_HASH_KEY), 2048, 2, 164, 40, 10, 0);
        bottom[2] = cell(0, label(T_STAR_KEY), 256 | 2048, 134, 164, 40, 10, 0);
        bottom[7] = cell(0, -1, MIDDLE | YELLOW, 44, 164, 88, 10, 0);
        bottom[8] = cell(0, -1, MIDDLE, 4, 178, 168, 10, 0);
        panels[8] = panel(bottom);
        // the tools menu that slides up over the scene: the categories of menu row 13
        panels[2] = panel(cell(9, 0x223, 1, 0, 112, 176, 48, -1), cell(4, 0, 8, 8, 114, 160, 44, 0));
        actions[2] = new short[] {BACK_LABEL, SELECT_LABEL, -1};
        // the interrogation: a box and the list of topics or questions, shown in those modes
        panels[3] = panel(cell(5, 0, HIDDEN, 4, 100, 116, 56, -1), cell(4, 0, 16 | HIDDEN, 8, 102, 108, 52, -1));
        actions[3] = new short[] {BACK_LABEL, BACK, -1};
        // a tools category: 4 for the kit and the people, 5 for the team; name, index / total,
        // arrows, the facts list (cell 10, or 7 in panel 5); cell 0, which opcode 44 hides, is empty
        short[][] category = new short[11][];
        category[0] = NONE;
        category[1] = cell(9, 0x112, 1, 0, 0, 176, 192, -1);
        category[2] = cell(0, label(T_TOOLS), MIDDLE | YELLOW, 0, 4, 176, 12, 1);
        category[3] = cell(5, 0, 0, 8, 20, 160, 24, 1);
        category[4] = cell(0, -1, MIDDLE | YELLOW, 20, 20, 136, 24, 3);
        category[5] = cell(2, 0, 256 | 2048, 60, 48, 24, 10, 1);
        category[6] = cell(0, label(T_SLASH), 2048, 86, 48, 6, 10, 1);
        category[7] = cell(2, 0, 2048, 94, 48, 24, 10, 1);
        category[8] = cell(6, 0, 0, 160, 62, 12, 120, 1);
        category[9] = NONE;
        category[10] = cell(4, 0, 2, 8, 62, 150, 120, 1);
        panels[4] = panel(category);
        // Cells 0-4 are kept; replacing entries here leaves panel 4 as it was, since panel()
        // already copied its values.
        category = java.util.Arrays.copyOf(category, 8);
        category[5] = NONE;
        category[6] = cell(6, 0, 0, 160, 50, 12, 130, 1);
        category[7] = cell(4, 0, 2, 8, 50, 150, 130, 1);
        panels[5] = panel(category);
        // the list that a script opens over an interrogation (category 3) shows its unit with the left key
        actions[4] = new short[] {BACK, SHOW, -1};
        actions[5] = new short[] {BACK, 0, -1};
        // the item list beside a hotspot
        actions[11] = new short[] {BACK_LABEL, SELECT_LABEL, -1};
        // the level's loading screen: title, a tip, and the prompt once loaded
        short[][] loading = new short[15][];
        loading[0] = cell(9, 0x000, 1, 0, 0, 176, 192, -1);
        for (int i = 1; i < 15; i++)
            loading[i] = NONE;
        loading[8] = cell(0, -1, MIDDLE | 8, 0, 20, 176, 10, 0);
        loading[11] = cell(1, -1, WRAP | MIDDLE | YELLOW, 8, 34, 160, 30, 0);
        loading[9] = cell(0, -1, MIDDLE | 8, 0, 90, 176, 10, 0);
        loading[10] = cell(1, -1, WRAP | MIDDLE, 8, 104, 160, 40, 0);
        loading[14] = cell(0, text(23, 3), MIDDLE, 0, 152, 176, 10, 0);
        loading[12] = cell(0, label(T_PRESS_5), MIDDLE | YELLOW | 16384, 0, 152, 176, 10, 0);
        panels[12] = panel(loading);
        // popups repaint whole, so their cells need no parent (a frame box ignores the clip)
        panels[MESSAGE_PANEL] = panel(cell(5, 0, 0, 12, 0, 152, 64, -1), NONE,
                cell(0, -1, WRAP | MIDDLE, 18, 4, 140, 38, -1), cell(0, -1, MIDDLE | YELLOW, 18, 44, 140, 14, -1));
        panels[LIST_PANEL] = panel(cell(5, 0, 0, 24, 0, 128, 90, -1), NONE,
                cell(0, -1, MIDDLE | YELLOW, 24, 4, 128, 12, -1), cell(4, 0, 16, 28, 16, 120, 70, -1));
        // Soft keys are read three per panel, cells eight shorts each.
        t.table(actions, 3);
        t.table(panels, 8);
        // templates, 14 shorts: texts, -, -, ..., y, panel, menu row, wake, right and left soft key
        short[] templates = new short[12 * 14];
        // template() never writes slots 2-7 or 11, so those stay 0 unless set afterwards, as slot
        // 11 of template 0 is next.
        for (int k = 0; k < 12; k++)
            template(templates, k, -1, 64, MESSAGE_PANEL, -1, 0, CLOSE);
        // a message (command 102) wakes the script that waits for it once closed
        templates[11] = 4;
        template(templates, 3, label(T_NOTES_TEXT), 64, MESSAGE_PANEL, -1, 0, CLOSE);
        // Overwrites the -1 that template() puts in template 3's second text.
        templates[3 * 14 + 1] = (short) label(T_CASE_NOTES);
        template(templates, 9, label(T_PAUSED), 50, LIST_PANEL, 1, BACK, SELECT_LABEL);
        template(templates, 10, label(T_OVERWRITE), 64, MESSAGE_PANEL, -1, NO, YES);
        t.array(templates, 14);
        short[][] rows = new short[26][0];
        // Rows are groups of four shorts {flags, text, opcode, opcode flags}, written with
        // multiplier 4.
        rows[1] = entries(4, label(T_RESUME), 41, 0, 1, label(T_SAVE), 38, 0, 1, label(T_NOTES), 7, 0,
                1, label(T_TOOLS), 24, 0, 4, label(T_OPTIONS), 27, 0, 4, label(T_QUIT), 37, 0);
        rows[13] = entries(4, label(T_CATEGORIES), 45, 0, 4, label(T_CATEGORIES + 1), 46, 0,
                4, label(T_CATEGORIES + 2), 47, 0);
        rows[2] = entries(4, label(T_MODES), 8, 0, 4, label(T_MODES + 1), 8, 1, 4, label(T_MODES + 2), 8, 2);
        rows[6] = entries(4, label(T_NEW), 2, 0, 4, label(T_CONTINUE), 10, 0, 4, label(T_OPTIONS), 27, 0,
                4, label(T_STATS), 13, 0, 4, label(T_CREDITS), 1, 0, 4, label(T_EXIT), 11, 0);
        rows[21] = entries(4, label(T_MODES), 0, 0, 4, label(T_MODES + 1), 0, 0, 4, label(T_MODES + 2), 0, 0);
        rows[22] = entries(4, label(T_SOUND), 0, 0, 4, label(T_ITEM_HINTS), 0, 0, 4, label(T_SCENE_HINTS), 0, 0);
        t.table(rows, 4);
        short[] buttons = new short[25 * 3];
        for (int i = 0; i < 25; i++)
            buttons[i * 3] = -1;
        button(buttons, BACK_LABEL, T_BACK, 0);
        button(buttons, 3, T_BACK, 0);
        button(buttons, SELECT_MODE, T_SELECT, 3);
        button(buttons, MENU, T_MENU, 37);
        button(buttons, ACCEPT, T_OK, 29);
        button(buttons, CANCEL, T_BACK, 30);
        button(buttons, DIALOG_NEXT, T_NEXT, 0);
        button(buttons, DIALOG_OK, T_OK, 0);
        button(buttons, TOGGLE, T_TOGGLE, 31);
        button(buttons, BACK, T_BACK, 41);
        button(buttons, YES, T_YES, 40);
        button(buttons, NO, T_NO, 41);
        button(buttons, SELECT_LABEL, T_SELECT, 0);
        button(buttons, CLOSE, T_OK, 41);
        button(buttons, TOOLS, T_TOOLS, 24);
        button(buttons, PAUSE, T_PAUSE, 25);
        button(buttons, SHOW, T_SHOW, 44);
        // the lab's board: decide on the candidate shown
        button(buttons, 24, T_COMPARE, 32);
        t.array(buttons, 3);
        RES[43] = t.bytes();
        // 44: levels (12 shorts each), then each level's records (counted on the HUD's left),
        // then each case's facts (counted on its right once found)
        t = new Bytes();
        // Twelve shorts per level; for level 6 the ids are W + 6 = 306, V + 6 = 316, M + 6 = 326
        // and F + 6 = 336.
        short[] levels = new short[LEVELS * 12];
        for (int i = 0; i < LEVELS; i++) {
            short[] l = {1, 0, (short) text(LEVEL_CHUNK + i, 0), (short) (W + i), (short) (V + i), (short) (M + i),
                    (short) (F + i), (short) ((LEVEL_CHUNK + i) << 8), 0, -1, 0, 0};
            System.arraycopy(l, 0, levels, i * 12, 12);
        }
        // These must run before the loop below reads LEVEL_ENTITIES; every other level keeps 0
        // entities and empty resources.
        level0();
        level6();
        for (int i = 0; i < LEVELS; i++)
            levels[i * 12 + 10] = (short) LEVEL_ENTITIES[i];
        t.array(levels, 12);
        short[][] levelRecords = new short[LEVELS][0];
        levelRecords[6] = new short[] {4, 5};
        t.table(levelRecords, 1);
        short[][] caseFacts = new short[5][0];
        // fact(row, cell) is row << 8 | cell: fact(3, 11) is 0x30B.
        caseFacts[0] = new short[] {(short) fact(1, 10), (short) fact(2, 11), (short) fact(3, 10), (short) fact(3, 11),
                (short) fact(3, 12)};
        t.table(caseFacts, 1);
        RES[44] = t.bytes();
        // 45: item levels (row 0: 15 pairs, the case flags from pair 10, case 1 open), 104 three-short
        // records {flags, item row << 8 | x, value}, a table read past
        t = new Bytes();
        // Fifteen pairs of shorts; slot 20 is the first short of pair 10, the first case.
        short[] cases = new short[30];
        cases[20] = 1;
        // rows 1-8: the print from the frame, the kit, the guard, the receipt, the team, the
        // prints on file; [1] name, [3] [5] [7] kit uses, [11] -1, [13] group and [15] map of a
        // print, and from cell 10 on the facts {level, text} a case finds
        short[] print = print(text(31, 12), 208), kit = new short[24], people = new short[26], receipt = new short[24],
                team = new short[24];
        print[21] = (short) text(31, 5);
        kit[1] = (short) text(31, 2);
        kit[3] = (short) text(31, 3);
        kit[5] = (short) text(31, 4);
        kit[7] = -1;
        kit[11] = -1;
        kit[23] = (short) text(31, 6);
        people[1] = (short) text(31, 7);
        people[11] = -1;
        people[21] = (short) text(31, 8);
        people[23] = (short) text(31, 9);
        people[25] = (short) text(31, 11);
        receipt[1] = (short) text(31, 10);
        receipt[11] = -1;
        team[1] = (short) text(31, 0);
        team[20] = 1;
        team[21] = (short) text(31, 1);
        // The order fixes each row's number, which facts, records and scripts name as row << 8 |
        // cell.
        short[][] itemLevels = {cases, print, kit, people, receipt, team, print(text(31, 13), 209),
                print(text(31, 14), 210), print(text(31, 15), 208)};
        t.table(itemLevels, 2);
        // records {flags, row << 8, value}: 2 the team's, 4 the guard's, 5 the receipt's and 6
        // the print's (both listed once found), 7-9 the prints on file (0x400: compared in the
        // lab), 100 the kit's; the others are not in the menu
        short[] records = new short[104 * 3];
        record(records, 2, 4, 5, 0);
        record(records, 4, 4, 3, 1);
        record(records, 5, 0, 4, 1);
        record(records, 6, 0, 1, 1);
        // Records 7, 8 and 9 point at rows 6, 7 and 8, the three prints on file.
        for (int i = 7; i <= 9; i++)
            record(records, i, 0x400, i - 1, 0);
        record(records, 100, 4, 2, 0);
        t.array(records, 3);
        // An empty table, written only so the reader finds it where it expects.
        t.table(new short[0][0], 1);
        RES[45] = t.bytes();
        // 46: items and evidence, 6 shorts each
        t = new Bytes();
        t.array(new short[] {1, (short) text(32, 0), (short) text(32, 1), (short) text(32, 2), 1, 0,
                1, (short) text(32, 3), (short) text(32, 4), (short) text(32, 5), 2, 0,
                0, (short) text(32, 6), (short) text(32, 7), (short) text(32, 8), 3, 0}, 6);
        RES[46] = t.bytes();
        // 47
        t = new Bytes();
        t.table(new short[0][0], 4);
        RES[47] = t.bytes();
        // 48: row 0 = n, n pairs, then from 22 + 2n the (value, tip text) pairs
        t = new Bytes();
        // With n = 0 the tip pairs start at 22: tips at 23, 25 and 27, so 28 shorts.
        short[] row0 = new short[28];
        row0[1] = (short) label(T_CASE);
        row0[2] = (short) label(T_TIP);
        for (int k = 0; k < 3; k++)
            row0[23 + 2 * k] = (short) label(T_TIPS + k);
        // row 1: the guard in the interrogation: no actors, portrait sprite 204 at 136, bottom
        t.table(new short[][] {row0, {0, 0, 0, 204, 0, 40, 96}}, 1);
        RES[48] = t.bytes();
        // 49: save section sizes
        t = new Bytes();
        short[] sections = new short[35];
        sections[0] = 27;
        sections[1] = 2;
        sections[2] = 2;
        sections[3] = 102;
        sections[4] = 3;
        sections[5] = LEVELS;
        sections[6] = LEVELS;
        sections[7] = 3;
        sections[8] = 324;
        // Two bytes per short of every item-level row: (30 + 24 + 24 + 26 + 24 + 24 + 3 * 24) * 2
        // = 448.
        for (short[] row : itemLevels)
            sections[9] += 2 * row.length;
        t.array(sections, 1);
        RES[49] = t.bytes();
        // 50: entity type rows {tile type, image id, group}, type -> row, script operand lengths
        t = new Bytes();
        t.ints(TYPES);
        // Thirteen rows of three; type k's row starts at 3k, so typeRows is {0, 3, ..., 36}.
        int[] typeRows = new int[TYPES.length / 3];
        for (int i = 0; i < typeRows.length; i++)
            typeRows[i] = 3 * i;
        t.ints(typeRows);
        t.bytesArray(OPERANDS);
        RES[50] = t.bytes();
        // 83
        t = new Bytes();
        t.array(new short[0], 1);
        RES[83] = t.bytes();
        // 94: HUD sprite ids
        t = new Bytes();
        // Position k is HUD sprite k: 142 at 2 is the cursor, 150 at 10 the lab's bar.
        t.array(new short[] {140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150}, 1);
        RES[94] = t.bytes();
    }

    static void record(short[] records, int i, int flags, int row, int value) {
        records[i * 3] = (short) flags;
        // The row must stay under 128 for row << 8 to fit a short without turning negative.
        records[i * 3 + 1] = (short) (row << 8);
        records[i * 3 + 2] = (short) value;
    }

    /** A print's row: its name, group 1, and its map. */
    static short[] print(int name, int map) {
        short[] row = new short[24];
        row[1] = (short) name;
        row[11] = -1;
        row[13] = 1;
        row[15] = (short) map;
        return row;
    }

    static void template(short[] templates, int k, int text, int y, int panel, int row, int right, int left) {
        int b = k * 14;
        templates[b] = (short) text;
        templates[b + 1] = -1;
        templates[b + 8] = (short) y;
        templates[b + 9] = (short) panel;
        templates[b + 10] = (short) row;
        templates[b + 12] = (short) right;
        templates[b + 13] = (short) left;
    }

    static void button(short[] buttons, int i, int label, int opcode) {
        // The label index becomes a chunk-20 text id.
        buttons[i * 3] = (short) label(label);
        buttons[i * 3 + 1] = (short) opcode;
    }

    // ---- levels: archive 26 holds each level's entities (W + i), scripts (V + i), key
    // bindings (M + i) and map grid (F + i); archive 0 holds each level's text chunk

    static final int LEVELS = 7, W = 300, V = 310, M = 320, F = 330, LEVEL_CHUNK = 1;
    /**
     * Entity types {tile type, image id, group}: player, hotspot, backdrop, five object boxes,
     * interrogation topic (7), question (9), fallback line (10), evidence (5), trigger (8).
     */
    static final int[] TYPES = {0, -1, 0, 1, -1, 1, 2, 200, 3, 3, 201, 3, 4, 202, 3, 5, 203, 3, 6, 205, 3,
            7, 206, 3, 8, -1, 7, 9, -1, 9, 10, -1, 10, 11, -1, 5, 12, -1, 8};
    static final int PLAYER = 0, HOTSPOT = 1, BACKDROP = 2, OBJECT = 3, TOPIC = 8, QUESTION = 9, FALLBACK = 10,
            EVIDENCE = 11, TRIGGER = 12;
    static final int MAP_W = 352, MAP_H = 288;
    /** Hotspot type masks: looked at with the cursor, shot with the scope, brushed. */
    static final int LOOK = 1, SCOPE_TARGET = 4194304, BRUSH_TARGET = 8388608;
    /**
     * Each level builder resets this before adding its entities.
     */
    static int entities;
    static final int[] LEVEL_ENTITIES = new int[LEVELS];

    /**
     * An entity record (little-endian): type, id, x, y, props + 4, flags (2 interactive,
     * 4 drawn), level mask, animation, orientation, the props, then kind | draw mode << 4.
     */
    static void entity(Bytes b, int type, int id, int x, int y, int flags, int kind, int... props) {
        b.u16(type);
        b.u16(id);
        b.u16(x);
        b.u16(y);
        // The length byte counts the props plus 4, so at most 251 props fit.
        b.u8(props.length + 4);
        b.u8(flags);
        b.u16(0xFFFF);
        b.u16(0);
        b.u16(0);
        for (int v : props)
            b.u32(v);
        b.u8(kind);
        entities++;
    }

    /** A hotspot: a box the cursor looks at (or a scope or brush target), its help text and the item it takes. */
    static void hotspot(Bytes w, int id, int x, int y, int width, int height, int mask, int help, int item) {
        // Flags 6 are interactive (2) and drawn (4); kind 1 marks a hotspot.
        entity(w, HOTSPOT, id, x, y, 6, 1, 0, 0, width, height, mask, item, help, -1, 0, 0, 0, 0);
    }

    /**
     * The player: cell size, cursor start, cursor mode 0x4010031 (kept in the view, 8 ways,
     * the cross 0x10, corners around a hovered thing 0x20, shown 1), both HUD halves, soft keys
     * {left, right}, no music, map size.
     */
    static void player(Bytes w) {
        entity(w, PLAYER, 0, 0, 0, 0, 0, 0, 16, 16, 0, 128, 104, 0x4010031, 0, 1, 1, TOOLS, PAUSE, -1, MAP_W, MAP_H);
        // Type 2's row names image 200, the box that covers the whole 352 x 288 map.
        entity(w, BACKDROP, 1, 0, 0, 4, 3, 0, 0, 0, 1, 0);
    }

    /**
     * Key bindings: rows of unsigned bytes, sorted on column 0. From column 2 on, a value other
     * than 0 is given as a row's key and written as that row's index.
     */
    static byte[] bindings(int[]... rows) {
        Bytes m = new Bytes();
        m.s32be(rows.length);
        for (int[] row : rows) {
            m.s32be(row.length);
            for (int c = 0; c < row.length; c++)
                m.u8(c < 2 || row[c] == 0 ? row[c] : rowOf(rows, row[c]));
        }
        return m.bytes();
    }

    static int rowOf(int[][] rows, int key) {
        for (int r = 0; r < rows.length; r++)
            if (rows[r][0] == key)
                return r;
        // So every key named from column 2 on needs a row of its own, even an empty one.
        throw new IllegalArgumentException("no binding " + key);
    }

    /** A map of 16 x 16 cells, one layer each, with no tile. */
    static byte[] emptyMap() {
        Bytes f = new Bytes();
        // 352 / 16 by 288 / 16 gives 22 x 18 = 396 cells.
        int cells = (MAP_W / 16) * (MAP_H / 16);
        f.s32be(cells);
        for (int c = 0; c < cells; c++) {
            f.s32be(1);
            f.s32be(3);
            f.u16be(-1);
            f.u16be(-1);
            f.u16be(-1);
        }
        return f.bytes();
    }

    // Script commands: 34/35/36 push a state with 1/2/3 arguments; 100 wait for the dialog,
    // 101 say (text, side, portrait row), 102 message (text, name, -, -), 103 start script,
    // 104 actor state (id, value), 105 flag, 106 item level (row << 8 | cell, level), 107 list
    // evidence (record, 0/1), 108 event, 109 UI command (opcode, flags); conditions 146 (level,
    // row << 8 | cell, 0) and 147 (state, actor id). Their operand bytes, from 100 on, are in
    // table 50.
    static final byte[] OPERANDS = new byte[49];

    static {
        // OPERANDS is indexed by command - 100, two bytes per u16 operand: 101 (say) takes three,
        // 6 bytes.
        byte[] lengths = {0, 6, 8, 2, 4, 4, 4, 4, 2, 4};
        System.arraycopy(lengths, 0, OPERANDS, 0, lengths.length);
        // Conditions 145-148 sit at 45-48: 146 has three operands, 147 and 148 two.
        OPERANDS[45] = 6;
        OPERANDS[46] = 6;
        OPERANDS[47] = 4;
        OPERANDS[48] = 4;
    }

    static int[] c(int... command) {
        return command;
    }

    /** A script action: its key and one op whose block runs the commands. */
    static int[][] action(int key, int[]... commands) {
        int[][] a = new int[commands.length + 1][];
        a[0] = new int[] {key};
        System.arraycopy(commands, 0, a, 1, commands.length);
        return a;
    }

    /** The scripts file: each action one op, its commands in blocks that end at each wait (100). */
    static byte[] scripts(int[][]... actions) {
        Bytes v = new Bytes();
        v.u16(actions.length);
        for (int[][] a : actions) {
            v.u16(a[0][0]);
            v.u8(1);
            v.u16(0);
            v.u8(1);
            v.u8(0);
            java.util.List<Integer> ends = new java.util.ArrayList<Integer>();
            for (int i = 1; i < a.length; i++)
                if (a[i][0] == 100 || i == a.length - 1)
                    ends.add(i);
            v.u16(ends.size());
            int from = 1;
            for (int end : ends) {
                v.u16(0);
                v.u8(end - from + 1);
                for (int i = from; i <= end; i++)
                    for (int value : a[i])
                        v.u16(value);
                from = end + 1;
            }
        }
        return v.bytes();
    }

    static int fact(int row, int cell) {
        return row << 8 | cell;
    }

    /**
     * Level 6, the case a new game starts: a gallery with a painting (brush it), a safe (it takes
     * the key), the night guard (question him), a window (aim the scope) and a phone to the lab.
     * A trigger closes the case once all its facts are found and the print is matched in the lab.
     */
    static void level6() {
        int t = LEVEL_CHUNK + 6;
        Bytes w = new Bytes();
        entities = 0;
        player(w);
        // Boxes are {x, y, width, height}; object k uses type 3 + k, whose image must have the
        // same size: box 0 is 40 x 30 like image 201.
        int[][] boxes = {{60, 40, 40, 30}, {232, 150, 32, 32}, {140, 200, 20, 40}, {280, 40, 40, 50}, {20, 230, 16, 16}};
        for (int k = 0; k < boxes.length; k++)
            entity(w, OBJECT + k, 80 + k, boxes[k][0], boxes[k][1], 4, 3, 0, 0, 0, 1, 0);
        hotspot(w, 5, 60, 40, 40, 30, BRUSH_TARGET, -1, -1);
        for (int k = 0; k < boxes.length; k++)
            hotspot(w, 10 + k, boxes[k][0], boxes[k][1], boxes[k][2], boxes[k][3], LOOK, text(t, 1 + k), k == 1 ? 0 : -1);
        // The scope target reaches the map's edge: 100 + 252 = 352 and 60 + 228 = 288.
        hotspot(w, 15, 100, 60, 252, 228, SCOPE_TARGET, -1, -1);
        entity(w, TOPIC, 20, 0, 0, 4, 7, text(t, 10));
        entity(w, TOPIC, 21, 0, 0, 4, 7, text(t, 11));
        // the van: offered once the receipt is found; its question asks for evidence, which
        // door 61 names: record 5, the receipt
        entity(w, TOPIC, 22, 0, 0, 0, 7, text(t, 17));
        entity(w, QUESTION, 30, 0, 0, 0, 9, text(t, 12), 1, 0);
        entity(w, QUESTION, 31, 0, 0, 0, 9, text(t, 13), 1, 0);
        entity(w, QUESTION, 32, 0, 0, 0, 9, text(t, 18), 1, 0);
        // offered beside the first two topics' questions, and judged wrong
        entity(w, QUESTION, 33, 0, 0, 0, 9, text(t, 29), 0, 0);
        entity(w, FALLBACK, 40, 0, 0, 0, 10, 0, text(t, 16), 0);
        entity(w, EVIDENCE, 60, 0, 0, 0, 5, -1);
        entity(w, EVIDENCE, 61, 0, 0, 0, 5, 5);
        entity(w, TRIGGER, 70, 0, 0, 4, 8, 0);
        // the evidence list: 71 opens it when the van's question waits for evidence (mode 4),
        // 72 arms 71 again after a wrong one (mode 3); each disarms itself while it runs
        entity(w, TRIGGER, 71, 0, 0, 4, 8, 0);
        entity(w, TRIGGER, 72, 0, 0, 0, 8, 0);
        RES[W + 6] = w.bytes();
        LEVEL_ENTITIES[6] = entities;
        // Rows must stay sorted on column 0; every key used in a later column has its own row, or
        // rowOf throws.
        RES[M + 6] = bindings(new int[] {1}, new int[] {5, 0, 0, 5}, new int[] {10, 0, 0, 100}, new int[] {11, 0, 0, 101},
                new int[] {12, 0, 0, 102}, new int[] {13, 0, 0, 103}, new int[] {14, 0, 0, 104}, new int[] {15},
                new int[] {20, 0, 0, 30, 33, 60}, new int[] {21, 0, 0, 31, 33, 60}, new int[] {22, 0, 0, 32, 114, 61},
                new int[] {30, 0, 0, 110}, new int[] {31, 0, 0, 111}, new int[] {32, 0, 0, 113}, new int[] {33, 0, 0, 115},
                new int[] {40},
                new int[] {50, 0, 51}, new int[] {51, 0, 0, 0, 22, 20, 21, 40}, new int[] {60}, new int[] {61},
                new int[] {70, 0, 0, 120, 121}, new int[] {71, 0, 0, 122, 123}, new int[] {72, 0, 0, 124, 125},
                new int[] {100}, new int[] {101}, new int[] {102}, new int[] {103}, new int[] {104}, new int[] {110},
                new int[] {111}, new int[] {113}, new int[] {114}, new int[] {115}, new int[] {120}, new int[] {121},
                new int[] {122}, new int[] {123}, new int[] {124}, new int[] {125});
        RES[F + 6] = emptyMap();
        RES[V + 6] = scripts(
                // the painting: brush it (state 27: target filter 1, brush 11, row 1 = the backdrop)
                action(100, c(101, text(t, 20), 0, -1), c(100), c(36, 27, 1, 11, 1)),
                // the safe, opened with the key: the receipt, and the van to ask about
                action(101, c(101, text(t, 21), 0, -1), c(100), c(107, 2, 1), c(106, fact(3, 11), 1), c(105, 5, 4),
                        c(104, 22, 4)),
                // the night guard: question him (state 7: portrait row 1, record 50)
                action(102, c(35, 7, 1, 50)),
                // the window: aim the scope (state 24: target filter 1)
                action(103, c(101, text(t, 22), 0, -1), c(100), c(34, 24, 1)),
                // the phone: off to the lab, level 0
                action(104, c(101, text(t, 23), 0, -1), c(100), c(109, 19, 0)),
                // brushed: a fingerprint
                action(5, c(101, text(t, 24), 0, -1), c(100), c(106, fact(1, 10), 1), c(105, 6, 4)),
                // the scope: a miss, and the hit that ends it
                action(2, c(101, text(t, 25), 0, -1), c(100)),
                action(10, c(101, text(t, 26), 0, -1), c(100), c(106, fact(2, 11), 1), c(108, 9)),
                // the guard's answers: the right questions of the first two topics find a fact
                action(110, c(101, text(t, 14), 0, 1), c(100), c(106, fact(3, 10), 1)),
                action(111, c(101, text(t, 15), 0, 1), c(100), c(106, fact(3, 10), 1)),
                action(113, c(101, text(t, 19), 0, 1), c(100)),
                action(114, c(101, text(t, 28), 0, 1), c(100), c(106, fact(3, 12), 1)),
                action(115, c(101, text(t, 30), 0, 1), c(100)),
                // the trigger's conditions (each of the case's facts, the print matched, the
                // trigger still armed), and what it starts: the trigger disarmed, the case solved,
                // and once that message is closed the case's end (opcode 23)
                action(120, c(146, 1, fact(3, 10), 0), c(146, 1, fact(3, 11), 0), c(146, 1, fact(3, 12), 0),
                        c(146, 1, fact(2, 11), 0), c(146, 2, fact(1, 10), 0), c(147, 4, 70)),
                action(121, c(104, 70, 0), c(102, text(t, 27), -1, 133, -1), c(100), c(109, 23, 0)),
                // the evidence list (state 4, category 3) over the van's question, and its re-arming
                action(122, c(148, 4, 3), c(147, 4, 71)),
                action(123, c(104, 71, 0), c(104, 72, 4), c(36, 4, 3, 0, -1), c(100)),
                action(124, c(148, 3, 3), c(147, 4, 72)),
                action(125, c(104, 72, 0), c(104, 71, 4)));
        // Entries 6-9 stay blank so the topics start at entry 10, where the scripts' text ids
        // point.
        CHUNKS[t] = new String[] {"The empty gallery", "An empty frame on the wall", "A heavy safe",
                "The night guard", "A window to the alley", "The phone", "", "", "", "",
                "Your rounds", "The alarm", "Where were you at midnight?", "Why did the alarm not ring?",
                "On my rounds, upstairs. I heard nothing.", "Someone switched it off with a key.",
                "That proves nothing.", "The van", "Who rented this van?", "Not me. Can you prove otherwise?",
                "The canvas was cut out of its frame with a sharp knife, and only a few threads are left. "
                        + "Dust on the frame could hold prints.",
                "The key fits. Inside lies a receipt for a rented van.",
                "Someone moves in the alley. Take a closer look.", "You call the lab and head over.",
                "A clear fingerprint on the frame!", "Missed. Keep steady with 0.",
                "Got it: a figure with a rolled canvas.", "Case solved: the guard let the thief in.",
                "All right, I rented it. A man paid me to.", "Do you like the paintings?",
                "I only see them by torchlight."};
        // 352 x 288 is split into 2 x 2 glyphs of 176 x 144.
        RES[200] = boxSprite(MAP_W, MAP_H, 0x334, true);
        RES[201] = boxSprite(40, 30, 0xFC4, false);
        RES[202] = boxSprite(32, 32, 0x9AB, false);
        RES[203] = boxSprite(20, 40, 0x4C8, false);
        RES[205] = boxSprite(40, 50, 0x8CF, false);
        RES[206] = boxSprite(16, 16, 0xF66, false);
        // the guard's portrait in the interrogation
        RES[204] = boxSprite(30, 40, 0x4C8, true);
    }

    /**
     * Level 0, the lab: '#' opens the lab bench; the door leads back to the gallery; the
     * microscope asks for a sample in the evidence list (category 3, hint 1), then opens the
     * comparison board (state 18, option 1), whose scripts 30 and 31 tell a match and a miss.
     */
    static void level0() {
        int t = LEVEL_CHUNK;
        Bytes w = new Bytes();
        entities = 0;
        player(w);
        entity(w, OBJECT, 2, 150, 120, 4, 3, 0, 0, 0, 1, 0);
        entity(w, OBJECT + 1, 3, 40, 60, 4, 3, 0, 0, 0, 1, 0);
        hotspot(w, 10, 150, 120, 40, 30, LOOK, text(t, 1), -1);
        hotspot(w, 11, 40, 60, 32, 32, LOOK, text(t, 3), -1);
        RES[W] = w.bytes();
        LEVEL_ENTITIES[0] = entities;
        RES[M] = bindings(new int[] {10, 0, 0, 100}, new int[] {11, 0, 0, 101}, new int[] {100}, new int[] {101});
        RES[F] = emptyMap();
        RES[V] = scripts(action(100, c(101, text(t, 2), 0, -1), c(100), c(109, 19, 6)),
                action(101, c(36, 4, 3, 0, 1), c(100), c(34, 18, 1)),
                action(30, c(101, text(t, 4), 0, -1), c(100), c(106, fact(1, 10), 2)),
                action(31, c(101, text(t, 5), 0, -1), c(100), c(109, 33, 0)));
        CHUNKS[t] = new String[] {"The lab", "The door to the gallery", "Back to the gallery.", "The comparison microscope",
                "The prints match: Max Vane, a known burglar.", "No match. On to the next print."};
        // the tiles of the prints, and the prints' maps: 208 is the frame's and Max Vane's
        RES[207] = rects(16, 16, 0x222, 0xDDD, 0x888);
        // Five rows of four cells; codes 0-2 are the three frames of sprite 207.
        RES[208] = tileMap("1012", "0120", "1201", "2012", "0120");
        RES[209] = tileMap("0102", "1120", "1001", "2012", "0210");
        RES[210] = tileMap("1012", "0110", "1201", "2102", "0120");
    }

    /** A map of 16 x 16 cells for the lab's board: columns, rows, a count, then the tile codes. */
    static byte[] tileMap(String... rows) {
        Bytes b = new Bytes();
        // Every row is taken to be as long as the first.
        b.u8(rows[0].length());
        b.u8(rows.length);
        b.s32be(rows.length * rows[0].length());
        for (String row : rows)
            for (char tile : row.toCharArray())
                b.u16be(tile - '0');
        return b.bytes();
    }

    // ---- sprites in BitmapFont's format (little-endian)

    /**
     * 64 frames and 64 one-part animations, animation k showing frame k, so any frame or
     * animation id can be drawn. Blank, or with frame 0 a 9 x 9 outlined box centred on the point:
     * HUD sprite 2 draws the scene's cursor with its animation 0.
     */
    static byte[] hudSprite(boolean box) {
        Bytes b = new Bytes();
        b.u16(0);
        b.u32(0);
        b.u16(box ? 1 : 0);
        if (box) {
            b.u8(0xFF);
            b.u32(0xFFFFFFFF);
            b.u8(9);
            b.u8(9);
        }
        b.u16(box ? 1 : 0);
        if (box)
            b.raw(new byte[] {0, -4, -4, 0});
        b.u16(64);
        b.u16(box ? 1 : 0);
        b.u16(0);
        // Frame 0's part was written above; frames 1-63 are empty.
        for (int f = 1; f < 64; f++)
            b.u32(0);
        for (int f = 0; f < 64; f++)
            b.u32(0);
        b.u16(64);
        for (int p = 0; p < 64; p++)
            b.raw(new byte[] {(byte) p, 1, 0, 0, 0});
        b.u16(64);
        for (int a = 0; a < 64; a++) {
            b.u8(1);
            b.u8(0);
            b.u16(a);
        }
        return b.bytes();
    }

    /**
     * A plain placeholder: a w x h box in an RGB 0xRGB colour, filled, or outlined, made of
     * rectangle glyphs of up to 176 x 144 so large boxes fit; one frame, one part, one animation.
     */
    static byte[] boxSprite(int w, int h, int rgb, boolean filled) {
        int argb = argb(rgb);
        // Rounds up: 352 x 288 gives 2 x 2 glyphs, 40 x 30 gives one.
        int cols = (w + 175) / 176, rows = (h + 143) / 144;
        Bytes b = new Bytes();
        b.u16(0);
        b.u32(0x400);
        b.u16(cols * rows);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                b.u8(filled ? 0xFE : 0xFF);
                // Neighbouring glyphs differ by 0x11 per channel: 0xFF333344 beside 0xFF222255.
                b.u32(filled && ((r + c) & 1) == 1 ? argb ^ 0x111111 : argb);
                // The last column or row takes the rest: w = 200 gives 176, then 24.
                b.u8(Math.min(176, w - c * 176));
                b.u8(Math.min(144, h - r * 144));
            }
        b.u16(cols * rows);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                b.u8(r * cols + c);
                b.u16(c * 176);
                b.u16(r * 144);
                b.u8(0);
            }
        b.u16(1);
        b.u16(cols * rows);
        b.u16(0);
        b.u32(0);
        return animationOfFrame0(b);
    }

    /** Ends a sprite with one animation showing frame 0. */
    static byte[] animationOfFrame0(Bytes b) {
        b.u16(1);
        b.raw(new byte[] {0, 1, 0, 0, 0});
        b.u16(1);
        b.raw(new byte[] {1, 0, 0, 0});
        return b.bytes();
    }

    static int argb(int rgb) {
        // Each nibble is doubled: 0xFC4 becomes 0xFFFFCC44.
        return 0xFF000000 | (rgb >> 8 & 15) * 0x110000 | (rgb >> 4 & 15) * 0x1100 | (rgb & 15) * 0x11;
    }

    /** Filled w x h boxes in RGB 0xRGB colours: glyph k and frame k for each, one animation. */
    static byte[] rects(int w, int h, int... rgbs) {
        Bytes b = new Bytes();
        b.u16(0);
        b.u32(0x400);
        b.u16(rgbs.length);
        for (int rgb : rgbs) {
            b.u8(0xFE);
            b.u32(argb(rgb));
            b.u8(w);
            b.u8(h);
        }
        b.u16(rgbs.length);
        for (int k = 0; k < rgbs.length; k++)
            b.raw(new byte[] {(byte) k, 0, 0, 0, 0, 0});
        b.u16(rgbs.length);
        for (int k = 0; k < rgbs.length; k++) {
            b.u16(1);
            b.u16(k);
        }
        for (int k = 0; k < rgbs.length; k++)
            b.u32(0);
        return animationOfFrame0(b);
    }

    /**
     * Font 42: glyph s is character 32 + s, rasterised 1 bit deep from a JDK font; frame 0 holds
     * the 224 character slots. Three palettes: white, yellow, grey.
     */
    static void font() {
        int height = 9;
        // A logical JDK font, so glyph shapes and widths can differ between machines.
        Font awt = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.getGraphics().getFontMetrics(awt);
        int glyphs = 95;
        byte[][] bits = new byte[glyphs][];
        int[] widths = new int[glyphs];
        for (int s = 0; s < glyphs; s++) {
            char ch = (char) (32 + s);
            // A 14-column canvas: anything drawn past column 13 is lost.
            BufferedImage img = new BufferedImage(14, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(awt);
            // Baseline at row 7 of 9 leaves two rows for descenders.
            g.drawString(String.valueOf(ch), 0, 7);
            g.dispose();
            // the advance, widened to the last lit column, plus one column of gap
            int w = fm.charWidth(ch);
            for (int i = 0; i < 14 * height; i++)
                if ((img.getRGB(i % 14, i / 14) & 0xFF) > 96)
                    w = Math.max(w, i % 14 + 1);
            // At least 2 columns wide, including the one-column gap.
            w = Math.max(2, w + 1);
            byte[] packed = new byte[(w * height + 7) / 8];
            for (int i = 0; i < w * height; i++)
                if ((img.getRGB(i % w, i / w) & 0xFF) > 96)
                    packed[i >> 3] |= 0x80 >> (i & 7);
            widths[s] = w;
            bits[s] = packed;
        }
        Bytes b = new Bytes();
        b.u16(0);
        b.u32(0x1000000);
        b.u16(glyphs);
        // the space's height, 6, sets the line advance (6 + the spacing of 3)
        for (int s = 0; s < glyphs; s++) {
            b.u8(widths[s]);
            b.u8(s == 0 ? 6 : height);
        }
        b.u16(224);
        for (int e = 0; e < 224; e++) {
            // Slots past the 95 glyphs, characters 127 to 255, show '?', glyph 31.
            b.u8(e < glyphs ? e : '?' - 32);
            b.u8(0);
            b.u8(0);
            b.u8(0);
        }
        b.u16(1);
        b.u16(224);
        b.u16(0);
        b.u32(0);
        b.u16(0);
        b.u16(0);
        b.u16(0x4444);
        b.u8(3);
        b.u8(2);
        // Three palettes of two entries, as the bytes above give; entry 0 has alpha 0 in 4444
        // ARGB.
        for (int colour : new int[] {0xFFFF, 0xFFE4, 0xFAAA}) {
            b.u16(0x0000);
            b.u16(colour);
        }
        b.u16(0x0200);
        for (int s = 0; s < glyphs; s++) {
            b.u16(bits[s].length);
            b.raw(bits[s]);
        }
        RES[42] = b.bytes();
    }

    // ---- sounds: 8-bit mono WAV tones

    static byte[] wav(int hz) {
        int rate = 8000;
        // 800 samples, a tenth of a second at 8000 Hz.
        int n = rate / 10;
        Bytes b = new Bytes();
        b.raw("RIFF".getBytes());
        // The RIFF size counts everything after it: 36 + 800 = 836.
        b.u32(36 + n);
        b.raw("WAVEfmt ".getBytes());
        b.u32(16);
        b.u16(1);
        b.u16(1);
        b.u32(rate);
        // One channel of one byte each, so the byte rate equals the sample rate.
        b.u32(rate);
        b.u16(1);
        b.u16(8);
        b.raw("data".getBytes());
        b.u32(n);
        for (int i = 0; i < n; i++)
            b.u8(128 + (int) (40 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.bytes();
    }

    /** A byte buffer with the little-endian writes of the sprite format and the big-endian ones of the tables. */
    static class Bytes {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream be = new DataOutputStream(buf);

        void u8(int v) {
            // ByteArrayOutputStream keeps only the low 8 bits, so the shifts in u16 and u32 need
            // no masks.
            buf.write(v);
        }

        void u16(int v) {
            u8(v);
            u8(v >> 8);
        }

        void u32(int v) {
            u16(v);
            u16(v >> 16);
        }

        void raw(byte[] data) {
            buf.write(data, 0, data.length);
        }

        void u16be(int v) {
            u8(v >> 8);
            u8(v);
        }

        void s32be(int v) {
            u16be(v >> 16);
            u16be(v);
        }

        /** A short array read with multiplier m: its count is the length / m. */
        void array(short[] values, int m) {
            // The length must be a multiple of m: 168 template shorts with m = 14 give a count of
            // 12.
            s32be(values.length / m);
            for (short v : values)
                u16be(v);
        }

        void table(short[][] rows, int m) {
            // The row count, then each row as its own counted array.
            s32be(rows.length);
            for (short[] row : rows)
                array(row, m);
        }

        void ints(int[] values) {
            s32be(values.length);
            for (int v : values)
                s32be(v);
        }

        void bytesArray(byte[] values) {
            s32be(values.length);
            raw(values);
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }
}
