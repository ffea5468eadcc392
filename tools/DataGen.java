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
        texts();
        tables();
        for (int id = 84; id <= 88; id++)
            RES[id] = wav(440 + (id - 84) * 110);
        for (int id : new int[] {95, 117, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150})
            RES[id] = blankSprite();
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

    static void texts() {
        CHUNKS[20] = new String[] {"", "Menu", "Back", "OK", "Yes", "No", "Exit", "Select"};
        CHUNKS[23] = new String[] {"", "", "", "Loading...", "Please wait"};
        for (int c = 0; c < CHUNKS.length; c++)
            if (CHUNKS[c] != null)
                RES[c] = chunk(CHUNKS[c]);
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

    static void tables() {
        // 43: soft keys per panel, panels, popup templates, menu rows, soft-key buttons
        Bytes t = new Bytes();
        short[][] actions = new short[26][];
        for (int p = 0; p < 26; p++)
            actions[p] = new short[] {0, 0, -1};
        t.table(actions, 3);
        t.table(new short[26][0], 8);
        t.array(new short[12 * 14], 14);
        t.table(new short[26][0], 4);
        short[] buttons = new short[25 * 3];
        for (int i = 0; i < 25; i++)
            buttons[i * 3] = -1;
        button(buttons, 5, text(20, 1), 37);
        t.array(buttons, 3);
        RES[43] = t.bytes();
        // 44: levels (12 shorts each), then a row of ids per level, then 5 rows
        t = new Bytes();
        t.array(new short[0], 12);
        t.table(new short[0][0], 1);
        t.table(new short[5][0], 1);
        RES[44] = t.bytes();
        // 45: item levels, 104 three-short records, a table read past
        t = new Bytes();
        t.table(new short[0][0], 2);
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
        short[] row0 = new short[26];
        row0[25] = (short) text(23, 4);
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
        sections[8] = 324;
        t.array(sections, 1);
        RES[49] = t.bytes();
        // 50: entity type rows {tile type, image id, group}, type -> row, script operand lengths
        t = new Bytes();
        t.ints(new int[0]);
        t.ints(new int[0]);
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

    static void button(short[] buttons, int i, int label, int opcode) {
        buttons[i * 3] = (short) label;
        buttons[i * 3 + 1] = (short) opcode;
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

    /**
     * Font 42: glyph s is character 32 + s, rasterised 1 bit deep from a JDK font; frame 0 holds
     * the 224 character slots. Three palettes: white, yellow, grey.
     */
    static void font() {
        int height = 10;
        Font awt = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.getGraphics().getFontMetrics(awt);
        int glyphs = 95;
        byte[][] bits = new byte[glyphs][];
        int[] widths = new int[glyphs];
        for (int s = 0; s < glyphs; s++) {
            char ch = (char) (32 + s);
            int w = Math.max(2, Math.min(9, fm.charWidth(ch) + 1));
            BufferedImage img = new BufferedImage(w, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(awt);
            g.drawString(String.valueOf(ch), 0, 8);
            g.dispose();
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
        for (int s = 0; s < glyphs; s++) {
            b.u8(widths[s]);
            b.u8(height);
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
