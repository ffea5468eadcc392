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
    static final byte[][] RES = new byte[400][];

    public static void main(String[] args) throws IOException {
        font();
        tables();
        texts();
        for (int id = 84; id <= 88; id++)
            RES[id] = wav(440 + (id - 84) * 110);
        for (int id : new int[] {95, 117, 140, 141, 143, 144, 145, 146, 147, 148, 149, 150})
            RES[id] = blankSprite();
        // HUD sprite 2 draws the scene cursor with its animation 0: a small box
        RES[142] = cursorSprite();
        File dir = new File(args[0]);
        dir.mkdirs();
        for (int a = 0; a + 1 < START.length; a++) {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "" + a)));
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
            "Point at things and press 5 to look closer.", "/", "# Notes", "Tools *", "Team", "Kit", "People"};
    static final int T_MENU = 1, T_BACK = 2, T_OK = 3, T_YES = 4, T_NO = 5, T_SELECT = 6, T_TOGGLE = 7,
            T_NEXT = 8, T_MAIN = 9, T_NEW = 10, T_CONTINUE = 11, T_OPTIONS = 12, T_STATS = 13,
            T_CREDITS = 14, T_EXIT = 15, T_SOUND = 16, T_ITEM_HINTS = 17, T_SCENE_HINTS = 18,
            T_MODE = 19, T_MODES = 20, T_OVERWRITE = 23, T_CASES = 24, T_TOTAL = 29, T_PAUSED = 30,
            T_RESUME = 31, T_QUIT = 32, T_TOOLS = 33, T_PAUSE = 34, T_CASE = 35, T_TIP = 36, T_TIPS = 37,
            T_PRESS_5 = 40, T_SAVE = 41, T_NOTES = 42, T_CASE_NOTES = 43, T_NOTES_TEXT = 44, T_SLASH = 45,
            T_HASH_KEY = 46, T_STAR_KEY = 47, T_CATEGORIES = 48;

    static void texts() {
        CHUNKS[20] = LABELS;
        CHUNKS[21] = new String[] {"", "", "", "", "Off", "", "", "", "", "On"};
        CHUNKS[23] = new String[] {"", "", "", "Loading...", "Please wait"};
        CHUNKS[26] = new String[] {"", "", "", "", "", "", "", "Rookie", "Detective", "Expert"};
        CHUNKS[28] = new String[] {"", "", "", "Progress saved"};
        CHUNKS[40] = new String[] {"A detective game\nfor phones\nVersion\nX.      \nPress left and right\n"
                + "to turn the pages.\nAll art is a plain\nplaceholder.\nCases, people and\nplaces are made up.\n"
                + "Solve a case by\nlooking closely,\nasking the right\nquestions and\nbringing evidence.\n"
                + "Thank you for playing!"};
        for (int c = 0; c < CHUNKS.length; c++)
            if (CHUNKS[c] != null)
                RES[c] = chunk(CHUNKS[c]);
    }

    static int label(int entry) {
        return text(20, entry);
    }

    static int text(int chunk, int entry) {
        return chunk << 8 | entry;
    }

    static byte[] chunk(String[] entries) {
        Bytes b = new Bytes();
        b.u16be(entries.length);
        for (String s : entries) {
            byte[] t = s.getBytes();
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

    static final short[] NONE = cell(9, -1, 0, 0, 0, 0, 0, -1);

    static short[] panel(short[]... cells) {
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
            PAUSE = 17;
    static final int MESSAGE_PANEL = 14, LIST_PANEL = 15;

    static void tables() {
        // 43: soft keys per panel {right, left, fire}, panels, popup templates, menu rows,
        // soft-key buttons {label, opcode, unused}
        Bytes t = new Bytes();
        short[][] actions = new short[26][];
        for (int p = 0; p < 26; p++)
            actions[p] = new short[] {0, 0, -1};
        actions[6] = new short[] {0, SELECT_LABEL, -1};
        actions[7] = new short[] {BACK_LABEL, 0, -1};
        actions[21] = new short[] {BACK, 0, -1};
        actions[22] = new short[] {CANCEL, ACCEPT, TOGGLE};
        actions[25] = new short[] {BACK, SELECT_MODE, SELECT_MODE};
        t.table(actions, 3);
        short[][] panels = new short[26][0];
        panels[6] = screen(label(T_MAIN), 16, 40, 140, NONE, NONE, cell(5, 0, HIDDEN, 0, 0, 0, 0, -1));
        panels[7] = panel(cell(9, 0, 1, 0, 0, 176, 192, -1), cell(0, label(T_CREDITS), MIDDLE | YELLOW, 0, 2, 176, 12, 0));
        short[][] stats = new short[25][];
        stats[0] = cell(9, 0x112, 1, 0, 0, 176, 192, -1);
        stats[1] = cell(0, label(T_STATS), MIDDLE | YELLOW, 0, 8, 176, 12, 0);
        stats[2] = cell(4, 0, 16, 8, 22, 160, 52, 0);
        for (int i = 3; i < 25; i++)
            stats[i] = NONE;
        stats[7] = cell(0, 6663, MIDDLE | YELLOW, 0, 78, 176, 12, 0);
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
        for (int i = 0; i < 3; i++)
            options[8 + i] = cell(0, 5380, MIDDLE, 124, 44 + 11 * i, 44, 9, 0);
        panels[22] = panel(options);
        panels[25] = screen(label(T_MODE), 16, 40, 140);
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
        panels[2] = panel(cell(9, 0x223, 1, 0, 136, 176, 56, -1), cell(4, 0, 8, 8, 138, 160, 52, 0));
        actions[2] = new short[] {BACK_LABEL, SELECT_LABEL, -1};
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
        t.table(panels, 8);
        // templates, 14 shorts: texts, -, -, ..., y, panel, menu row, wake, right and left soft key
        short[] templates = new short[12 * 14];
        for (int k = 0; k < 12; k++)
            template(templates, k, -1, 64, MESSAGE_PANEL, -1, 0, CLOSE);
        template(templates, 3, label(T_NOTES_TEXT), 64, MESSAGE_PANEL, -1, 0, CLOSE);
        templates[3 * 14 + 1] = (short) label(T_CASE_NOTES);
        template(templates, 9, label(T_PAUSED), 50, LIST_PANEL, 1, BACK, SELECT_LABEL);
        template(templates, 10, label(T_OVERWRITE), 64, MESSAGE_PANEL, -1, NO, YES);
        t.array(templates, 14);
        short[][] rows = new short[26][0];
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
        t.array(buttons, 3);
        RES[43] = t.bytes();
        // 44: levels (12 shorts each), then a row of ids per level, then 5 rows
        t = new Bytes();
        short[] levels = new short[LEVELS * 12];
        for (int i = 0; i < LEVELS; i++) {
            short[] l = {1, 0, (short) text(LEVEL_CHUNK + i, 0), (short) (W + i), (short) (V + i), (short) (M + i),
                    (short) (F + i), (short) ((LEVEL_CHUNK + i) << 8), 0, -1, 0, 0};
            System.arraycopy(l, 0, levels, i * 12, 12);
        }
        level6();
        levels[6 * 12 + 10] = (short) level6Entities;
        t.array(levels, 12);
        t.table(new short[LEVELS][0], 1);
        t.table(new short[5][0], 1);
        RES[44] = t.bytes();
        // 45: item levels (row 0: 15 pairs, the case flags from pair 10, case 1 open), 104 three-short
        // records {flags, item row << 8 | x, value}, a table read past
        t = new Bytes();
        short[] cases = new short[30];
        cases[20] = 1;
        t.table(new short[][] {cases}, 2);
        short[] records = new short[104 * 3];
        for (int i = 0; i < 104; i++)
            records[i * 3 + 1] = -1 << 8;
        t.array(records, 3);
        t.table(new short[0][0], 1);
        RES[45] = t.bytes();
        // 46: items and evidence, 6 shorts each
        t = new Bytes();
        t.array(new short[0], 6);
        RES[46] = t.bytes();
        // 47
        t = new Bytes();
        t.table(new short[0][0], 4);
        RES[47] = t.bytes();
        // 48: row 0 = n, n pairs, then from 22 + 2n the (value, tip text) pairs
        t = new Bytes();
        short[] row0 = new short[28];
        row0[1] = (short) label(T_CASE);
        row0[2] = (short) label(T_TIP);
        for (int k = 0; k < 3; k++)
            row0[23 + 2 * k] = (short) label(T_TIPS + k);
        t.table(new short[][] {row0}, 1);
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
        sections[8] = 324;
        sections[9] = 60;
        t.array(sections, 1);
        RES[49] = t.bytes();
        // 50: entity type rows {tile type, image id, group}, type -> row, script operand lengths
        t = new Bytes();
        t.ints(TYPES);
        int[] typeRows = new int[TYPES.length / 3];
        for (int i = 0; i < typeRows.length; i++)
            typeRows[i] = 3 * i;
        t.ints(typeRows);
        t.bytesArray(new byte[0]);
        RES[50] = t.bytes();
        // 83
        t = new Bytes();
        t.array(new short[0], 1);
        RES[83] = t.bytes();
        // 94: HUD sprite ids
        t = new Bytes();
        t.array(new short[] {140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150}, 1);
        RES[94] = t.bytes();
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
        buttons[i * 3] = (short) label(label);
        buttons[i * 3 + 1] = (short) opcode;
    }

    // ---- levels: archive 26 holds each level's entities (W + i), scripts (V + i), key
    // bindings (M + i) and map grid (F + i); archive 0 holds each level's text chunk

    static final int LEVELS = 7, W = 300, V = 310, M = 320, F = 330, LEVEL_CHUNK = 1;
    /** Entity types {tile type, image id, group}: player, hotspot, backdrop, object box. */
    static final int[] TYPES = {0, -1, 0, 1, -1, 1, 2, 200, 3, 3, 201, 3, 4, 202, 3, 5, 203, 3};
    static final int PLAYER = 0, HOTSPOT = 1, BACKDROP = 2, OBJECT = 3;
    static final int MAP_W = 352, MAP_H = 288;
    static int level6Entities;

    /**
     * An entity record (little-endian): type, id, x, y, props + 4, flags (2 interactive,
     * 4 drawn), level mask, animation, orientation, the props, then kind | draw mode << 4.
     */
    static void entity(Bytes b, int type, int id, int x, int y, int flags, int kind, int... props) {
        b.u16(type);
        b.u16(id);
        b.u16(x);
        b.u16(y);
        b.u8(props.length + 4);
        b.u8(flags);
        b.u16(0xFFFF);
        b.u16(0);
        b.u16(0);
        for (int v : props)
            b.u32(v);
        b.u8(kind);
        level6Entities++;
    }

    /** Level 6, the case a new game starts: a room with three things to look at. */
    static void level6() {
        Bytes w = new Bytes();
        // player: cell size, cursor start and mode 0x2010031 (kept on the map, 8 ways, the cross
        // 0x10, corners around a hovered thing 0x20, shown 1), both HUD halves, soft keys
        // {left, right}, no music, map size
        entity(w, PLAYER, 0, 0, 0, 0, 0, 0, 16, 16, 0, 128, 104, 0x2010031, 0, 1, 1, TOOLS, PAUSE, -1, MAP_W, MAP_H);
        entity(w, BACKDROP, 1, 0, 0, 4, 3, 0, 0, 0, 1, 0);
        int[][] things = {{60, 40, 40, 30}, {232, 150, 32, 32}, {140, 200, 20, 40}};
        for (int k = 0; k < things.length; k++) {
            int[] r = things[k];
            entity(w, OBJECT + k, 2 + k, r[0], r[1], 4, 3, 0, 0, 0, 1, 0);
        }
        for (int k = 0; k < things.length; k++) {
            int[] r = things[k];
            entity(w, HOTSPOT, 10 + k, r[0], r[1], 6, 1, 0, 0, r[2], r[3], 1, -1, text(LEVEL_CHUNK + 6, 1 + k), -1, 0, 0, 0, 0);
        }
        RES[W + 6] = w.bytes();
        // key bindings, sorted on column 0: hotspot id -> the row of its script's key
        Bytes m = new Bytes();
        m.s32be(6);
        for (int k = 0; k < 3; k++) {
            m.s32be(4);
            m.raw(new byte[] {(byte) (10 + k), 0, 0, (byte) (3 + k)});
        }
        for (int k = 0; k < 3; k++) {
            m.s32be(1);
            m.u8(100 + k);
        }
        RES[M + 6] = m.bytes();
        // map grid: one layer a cell, no tile
        Bytes f = new Bytes();
        int cells = (MAP_W / 16) * (MAP_H / 16);
        f.s32be(cells);
        for (int c = 0; c < cells; c++) {
            f.s32be(1);
            f.s32be(3);
            f.u16be(-1);
            f.u16be(-1);
            f.u16be(-1);
        }
        RES[F + 6] = f.bytes();
        // scripts: one action a hotspot key, each one op with no blocks yet
        Bytes v = new Bytes();
        v.u16(3);
        for (int k = 0; k < 3; k++) {
            v.u16(100 + k);
            v.u8(1);
            v.u16(0);
            v.u8(1);
            v.u8(0);
            v.u16(0);
        }
        RES[V + 6] = v.bytes();
        CHUNKS[LEVEL_CHUNK + 6] = new String[] {"The empty gallery", "A painting on the wall", "A heavy safe",
                "The night guard"};
        RES[200] = boxSprite(MAP_W, MAP_H, 0x334, true);
        RES[201] = boxSprite(40, 30, 0xFC4, false);
        RES[202] = boxSprite(32, 32, 0x9AB, false);
        RES[203] = boxSprite(20, 40, 0x4C8, false);
    }

    // ---- sprites in BitmapFont's format (little-endian)

    /** No glyphs; 64 empty frames and 64 one-part animations, so any frame or animation id draws nothing. */
    static byte[] blankSprite() {
        Bytes b = new Bytes();
        b.u16(0);
        b.u32(0);
        b.u16(0);
        b.u16(0);
        b.u16(64);
        for (int f = 0; f < 64; f++)
            b.u32(0);
        for (int f = 0; f < 64; f++)
            b.u32(0);
        b.u16(64);
        for (int p = 0; p < 64; p++) {
            b.u8(0);
            b.u8(1);
            b.u16(0);
            b.u8(0);
        }
        b.u16(64);
        for (int a = 0; a < 64; a++) {
            b.u8(1);
            b.u8(0);
            b.u16(a);
        }
        return b.bytes();
    }

    /** Animation 0 is a 9 x 9 outlined box centred on the point; the other 63 draw nothing. */
    static byte[] cursorSprite() {
        Bytes b = new Bytes();
        b.u16(0);
        b.u32(0);
        b.u16(1);
        b.u8(0xFF);
        b.u32(0xFFFFFFFF);
        b.u8(9);
        b.u8(9);
        b.u16(1);
        b.raw(new byte[] {0, -4, -4, 0});
        b.u16(64);
        b.u16(1);
        b.u16(0);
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
        int argb = 0xFF000000 | (rgb >> 8 & 15) * 0x110000 | (rgb >> 4 & 15) * 0x1100 | (rgb & 15) * 0x11;
        int cols = (w + 175) / 176, rows = (h + 143) / 144;
        Bytes b = new Bytes();
        b.u16(0);
        b.u32(0x400);
        b.u16(cols * rows);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                b.u8(filled ? 0xFE : 0xFF);
                b.u32(filled && ((r + c) & 1) == 1 ? argb ^ 0x111111 : argb);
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
        b.u16(1);
        b.raw(new byte[] {0, 1, 0, 0, 0});
        b.u16(1);
        b.raw(new byte[] {1, 0, 0, 0});
        return b.bytes();
    }

    /**
     * Font 42: glyph s is character 32 + s, rasterised 1 bit deep from a JDK font; frame 0 holds
     * the 224 character slots. Three palettes: white, yellow, grey.
     */
    static void font() {
        int height = 8;
        Font awt = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.getGraphics().getFontMetrics(awt);
        int glyphs = 95;
        byte[][] bits = new byte[glyphs][];
        int[] widths = new int[glyphs];
        for (int s = 0; s < glyphs; s++) {
            char ch = (char) (32 + s);
            BufferedImage img = new BufferedImage(14, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(awt);
            g.drawString(String.valueOf(ch), 0, 6);
            g.dispose();
            // the advance, widened to the last lit column, plus one column of gap
            int w = fm.charWidth(ch);
            for (int i = 0; i < 14 * height; i++)
                if ((img.getRGB(i % 14, i / 14) & 0xFF) > 96)
                    w = Math.max(w, i % 14 + 1);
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
        int n = rate / 10;
        Bytes b = new Bytes();
        b.raw("RIFF".getBytes());
        b.u32(36 + n);
        b.raw("WAVEfmt ".getBytes());
        b.u32(16);
        b.u16(1);
        b.u16(1);
        b.u32(rate);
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
            s32be(values.length / m);
            for (short v : values)
                u16be(v);
        }

        void table(short[][] rows, int m) {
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
