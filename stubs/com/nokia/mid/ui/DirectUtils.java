// Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves:
// hands out a DirectGraphics that draws through the given MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphicsImpl(g);
    }

    private static final class DirectGraphicsImpl implements DirectGraphics {
        private final Graphics g;

        DirectGraphicsImpl(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            // Any format but 4444 ARGB draws nothing in this stub, while Nokia's DirectGraphics
            // also takes other pixel formats.
            if (format != TYPE_USHORT_4444_ARGB || width <= 0 || height <= 0)
                return;
            boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
            // Runs of one colour are filled, so the clip holds and pixels whose alpha is under
            // half are left out, as the device blends them.
            for (int row = 0; row < height; row++) {
                int src = offset + (flipY ? height - 1 - row : row) * scanlength;
                for (int col = 0; col < width;) {
                    int p = pixels[src + (flipX ? width - 1 - col : col)] & 0xFFFF;
                    int run = 1;
                    while (col + run < width && (pixels[src + (flipX ? width - 1 - col - run : col + run)] & 0xFFFF) == p)
                        run++;
                    if (!transparency || (p >> 12) >= 8) {
                        g.setColor(((p >> 8) & 0xF) * 0x110000 | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11);
                        g.fillRect(x + col, y + row, run, 1);
                    }
                    col += run;
                }
            }
        }
    }
}
