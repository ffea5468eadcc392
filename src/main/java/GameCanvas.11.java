import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static boolean paused = false;
    private static int frameDelta = 0;

    /** Running time counter; drives the blink effects. */
    private static long startTime = 0;

    private static int   stackTop;
    private static int[] slotFlags;
    private static boolean dirty = false;
    public static byte[] saveData;
    private static int[] animFrames2;
    // ── Bitmap font ──────────────────────────────────────────────────────────
    private static BitmapFont[] fonts = new BitmapFont[1];

    private static int scrollX2;
    private static int scrollY2;
    private static int cursorY2;

    private static boolean clipRequired;

    private static Graphics backBuffer;

    public  static int[] bonusTable2;

    private static int comboCount;

    private static BitmapFont[]  hudSprites;
    private static short[]      itemFlags;
    private static boolean      soundOn;
    private static byte         armorType;
    private static int          anchorX;
    private static int          anchorY;
    private static short[][]    cellRecords;
    public  static int[]        classMap;
    private static short        statusFlags;
    private static int          blinkCounter;
    private static int[]        lineHeights;
    private static Image        backgroundImage;
    private static BitmapFont[] animations;
    private static short[] boundH;
    private static short[] attackPowerTable;
    private static int[][] frameIndices;

    private static byte[][] dataPages;
    private static boolean  hintEnabled;
    private static boolean  battleOver2;
    private static boolean  exiting;
    private static boolean  batchMode;

    private static short[][] commandTable;
    private static boolean[] animateFlags;
    private static int[]    actionIndex;
    private static short actionDelay;
    private static short[]    buttonTable;

    // ── Per-slot item lists, parallel arrays indexed [slot][entry] ───────────
    private static short[][] animTable3;
    private static short[][] itemOptions;
    private static short[][] frameTable;
    private static int[]    frameCounts;
    private static int[]    animFrame3;
    private static int[]    levelMaxes;
    private static int[]    lastVisible;
    private static byte     activeSlot2;

    private static int drawItem(int style, int[] rect, int flags, int index)
    {
        boolean selected = index == animFrame3[activeSlot2];
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];

        if(h <= 0){
            return 0;
        }
        // Unselected style 8/16 rows of type 8 get the icon here. Selected rows draw it inside
        // their case, after the band, so the band does not cover it.
        if(selected != true &&( style==8 ||style==16) &&frameTable[activeSlot2][index] == 8){
            drawIconLabel(x, y, w, h, fonts[0], animTable3[activeSlot2][index]);
        }

        switch(style){
            // Returns before the write-back, leaving rect as given.
            case 0:
                return flags;
            case 1:
                // The indent is applied only if the row is tall enough for the font's first glyph
                // height.
                if((fonts[flags & 3].glyphHeights[0] & 255) <= h){
                    hudSprites[5].drawFrameAt(backBuffer,16, x, y, 0);
                    x += 15;
                    w -= 15;
                }

                break;
            case 2:
            case 4:
                if((fonts[flags & 3].glyphHeights[0] & 255) <= h){
                    hudSprites[5].drawFrameAt(backBuffer, 4, x, y, 0);
                    x += 8;
                    w -= 8;
                }

                break;
            case 8:
                if(selected){
                    fillBand(x,  y + (h >> 1) - 6,  w, 13, 1079, true);
                    if(frameTable[activeSlot2][index] == 8){
                        drawIconLabel(x, y, w, h, fonts[0], animTable3[activeSlot2][index]);
                    }

                    byte[] text = getChunk(animTable3[activeSlot2][index]);
                    int textWidth = fonts[0].measureRange(text, -1, -1, false, false);
                    // '-' binds tighter than '>>', so this is (176 - textWidth) / 2. The pair is
                    // centred on the 176-pixel width; with textWidth 60 the ends are 53 and 117.
                    drawSlotPairSwapped((176 - textWidth >> 1) - 5, y + (h >> 1) - 6 + 2, (textWidth + 176 >> 1) - 6 + 5, y + (h >> 1) - 6 + 2, 1);

                    if(animTable3[activeSlot2][index] == 8192 && batchMode && hintEnabled){

                        // blinkCounter is shared and grows by frameDelta for each qualifying row
                        // drawn. Above 500 it picks the highlight, and the reset after 1000 makes
                        // a two-phase cycle.
                        if((blinkCounter=blinkCounter+frameDelta) > 500 ){
                            flags =2568;
                        }else{
                            flags=2560;
                        }
                        if(blinkCounter>1000){
                            blinkCounter=0;
                        }

                    }else{
                        flags=2560;
                    }

                }else if(animTable3[activeSlot2][index] == 8192 && batchMode && hintEnabled){

                    if((blinkCounter=blinkCounter+frameDelta) > 500 ){
                        flags =2580;
                    }else{
                        flags=2560;
                    }
                    if(blinkCounter>1000){
                        blinkCounter=0;
                    }

                }
                break;
            case 16: {
                boolean tooWide = false;
                if(selected){
                    if((slotFlags[stackTop] & Integer.MAX_VALUE) == 11){
                        byte[] text = getChunk(animTable3[activeSlot2][index]);
                        fillBand(x + 2, y + (h >> 1) - 6, 176 - 4, 13, 1079, true);
                        if(frameTable[activeSlot2][index] == 8){
                            drawIconLabel(x, y, w, h, fonts[0], animTable3[activeSlot2][index]);
                        }

                        if(animTable3[activeSlot2][index] != 4867 && animTable3[activeSlot2][index] != 4887 && animTable3[activeSlot2][index] != 4888){
                            int textWidth = fonts[0].measureRange(text, -1, -1, true, false);
                            drawSlotPairSwapped((176 - textWidth >> 1) - 5, y + (h >> 1) - 6 + 2, (textWidth + 176 >> 1) - 6 + 5, y + (h >> 1) - 6 + 2, 1);
                        }else if((statusFlags & 16) == 16){
                            int boxWidth = fonts[0].measureRange(text, -1, -1, true, false) + 29 + 2;
                            if(boxWidth + 12 + 2 > 156){
                                // A box wider than 156 is capped, and the flag selects different
                                // return flags.
                                tooWide = true;
                                boxWidth = 156;
                            }
                            drawSlotPairSwapped((176 - boxWidth >> 1) - 6, y + (h >> 1) - 6 + 2, (boxWidth + 176 >> 1) - 6 + 6, y + (h >> 1) - 6 + 2, 1);
                        }else{
                            int textWidth = fonts[0].measureRange(text, -1, -1, true, false);
                            if(textWidth + 12 + 2 > 156){
                                tooWide = true;
                                textWidth = 156;
                            }
                            drawSlotPairSwapped((176 - textWidth >> 1) - 6, y + (h >> 1) - 6 + 2, (textWidth + 176 >> 1) - 6 + 6, y + (h >> 1) - 6 + 2, 1);
                        }
                    }else{
                        fillBand(x + 2, y + (h >> 1) - 6, 176 - 4, 13, 1079, true);
                    }

                    if(animTable3[activeSlot2][index] != 4867 && animTable3[activeSlot2][index] != 4887 && animTable3[activeSlot2][index] != 4888){
                        flags = 2560;
                        break;
                    }
                    if(tooWide){
                        flags = 2840;
                        break;
                    }
                    flags = 2584;
                    break;
                }
                byte[] text = getChunk(animTable3[activeSlot2][index]);
                if(animTable3[activeSlot2][index] != 4867 && animTable3[activeSlot2][index] != 4887 && animTable3[activeSlot2][index] != 4888){
                    break;
                }

                if((statusFlags & 16) == 16){
                    if(fonts[0].measureRange(text, -1, -1, true, false) + 29 + 2 > 156){
                        tooWide = true;
                    }
                } else if(fonts[0].measureRange(text, -1, -1, true, false) > 156){
                    tooWide = true;
                }

                if(tooWide){
                    flags = 2840;
                    break;
                }
                flags = 2584;
                break;
            }
            case 32: {
                fonts[0].setCharGap(0);
                byte[] label = getChunk(animTable3[activeSlot2][index]);
                fonts[0].measureText(label, false);

                if(selected){
                    // When action 4 flags the row, selected and unselected rows blink in opposite
                    // phases of the 1000-unit startTime cycle.
                    if(actionIndex[stackTop] == 4 && animateFlags[index] && startTime%1000 <= 500){
                        backBuffer.setColor(expandColor(1111));
                    }else{
                        backBuffer.setColor(expandColor(1691));
                    }
                    backBuffer.fillRect(x + 2, y + (h >> 1) - 9 + 2, w - 4, 13);
                }else{
                    if(actionIndex[stackTop] == 4 && animateFlags[index]){
                        if(startTime%1000 > 500 ){
                            backBuffer.setColor(expandColor(1691));
                        }else{
                            backBuffer.setColor(expandColor(1111));
                        }
                    }else{
                        backBuffer.setColor(expandColor(1111));
                    }
                    backBuffer.fillRect(x + 2, y + (h >> 1) - 9 + 2, w - 4, 13);
                }

                backBuffer.setColor(0);
                backBuffer.drawRect(x + 2, y + (h >> 1) - 9 + 2, w - 4, 13);
                break;
            }
            case 64: {
                // The arrow head is 1.5h wide; with h 8 the bar starts 12 pixels right of x.
                int arrowWidth = h + (h >> 1);
                int barX = x + arrowWidth;
                int barWidth = w - arrowWidth;
                int tipX = x + arrowWidth;
                flags = 2568;
                int fillColor = expandColor(616);
                int lineColor = expandColor(0);
                if(selected){
                    fillColor = expandColor(1691);
                    lineColor = expandColor(0);
                }
                if(frameTable[activeSlot2][index] == 16){
                    flags = 2576;
                    fillColor = expandColor(616);
                    lineColor = expandColor(0);
                }

                // Arrow head pointing left: outline first, then the fill one pixel inside it
                int centerY = y + h;
                backBuffer.setClip(0, 0, 176, 208);
                int baseX = tipX;
                int bottomY = centerY + h;
                int pointX = tipX - h;
                int topX = tipX;
                int topY = centerY - h;
                // The clip keeps rows y+1 to y+h, so only the upper half of the triangle spanning
                // y to y+2h shows.
                backBuffer.setClip(0, centerY - h + 1, 176, h);
                backBuffer.setColor(lineColor);
                drawTriangle(backBuffer, baseX, bottomY, pointX, centerY, topX, topY);
                baseX--;
                bottomY -= 2;
                pointX++;
                topX--;
                topY += 2;
                backBuffer.setColor(fillColor);
                drawTriangle(backBuffer, baseX, bottomY, pointX, centerY, topX, topY);
                backBuffer.setColor(lineColor);
                backBuffer.drawLine(pointX, centerY, baseX, centerY);

                backBuffer.setClip(barX, y, barWidth, h + 2);
                backBuffer.setColor(fillColor);
                backBuffer.fillRect(barX, y, barWidth, h);
                backBuffer.setColor(lineColor);
                backBuffer.drawRect(barX - 1, y, barWidth, h);
                // A zero-height rect draws the bottom edge at y+h as one line.
                backBuffer.drawRect(barX - 1, y + h, barWidth, 0);
                break;
            }
            default:
                break;
        }

        // x and w go back to the caller as the text area; y and h stay unchanged.
        rect[0] = x;
        rect[2] = w;
        return flags;
    }

    /**
     * Draws a small icon to the right of a centred slot label.
     */
    private static void drawIconLabel(int x, int y, int width, int height, BitmapFont font, int textId)
    {
        font.setCharGap(0);
        font.measureText(getChunk(textId), false);
        // Reads BitmapFont.lastTextWidth left by the measureText call above, so the two calls must
        // stay together. The icon sits 8 pixels past half the label width.
        int offset = (BitmapFont.lastTextWidth >> 1) + 8;
        drawImageAt(getSpriteForId(20, -1), 19, x + (width >> 1) + offset, y + (height >> 1) - 6, 10, 12, 0);
    }

    private static void drawImageAt(BitmapFont sprite, int frameIdx, int x, int y, int rotCx, int rotCy, int alignFlags)
    {
        if(sprite == null) return;

        if(frameIdx >= 0){
            drawSpriteAt(sprite, -1, frameIdx);

            if((alignFlags & 256) == 256){
                // The offsets assume bonusTable2[2] and [3] hold this frame's width and height
                // after drawSpriteAt. 256 aligns to the right edge of a rotCx-wide box and 1024 to
                // the bottom of rotCy.
                x += rotCx - bonusTable2[2];
            }else if((alignFlags & 512) == 512){
                // The shift applies to the whole difference, so 512 centres the frame: rotCx 10
                // and width 6 add 2.
                x += rotCx - bonusTable2[2] >> 1;
            }

            if((alignFlags & 1024) == 1024){
                y += rotCy - bonusTable2[3];
            }else if((alignFlags & 2048) == 2048){
                y += rotCy - bonusTable2[3] >> 1;
            }

            sprite.drawFrameAt(backBuffer, frameIdx, x, y, 0);
        }
    }

    private static void drawButtonFrame(int x, int y, int width, int height, int iconX, int iconY, boolean pressed, int innerColor, int borderColor)
    {
        // The border is filled one pixel larger on every side, then the black body covers it,
        // leaving a one-pixel rim.
        backBuffer.setClip(x - 1, y - 1, width + 2, height + 2);
        backBuffer.setColor(borderColor);
        backBuffer.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 8, 8);
        backBuffer.setClip(x, y, width, height + 10);
        backBuffer.setColor(0);
        backBuffer.fillRoundRect(x, y, width, height, 8, 8);
        // Either coordinate at -1 skips the icon. Frame 5 is used when pressed, 6 otherwise.
        if(iconX != -1 && iconY != -1){
            int frame = pressed ? 5 : 6;
            hudSprites[5].drawFrameAt(backBuffer, frame, iconX, iconY, 0);
        }

    }

    private static void drawItemList(int x, int top, int width, int height, int style)
    {
        if(frameCounts[activeSlot2] <= 0){
            return;
        }

        top += 4;
        height -= 4;
        int rowY = top;

        if(style == 16){
            // Centres the block vertically: with height 100, glyph height 10 and 3 rows, rowY
            // starts 50 - 20 - 4 = 26 below top.
            rowY = top + height / 2 - (fonts[itemOptions[activeSlot2][0] & 3].glyphHeights[0] & 255) * (frameCounts[activeSlot2] + 1) / 2 - 3 * frameCounts[activeSlot2] / 2;
            setCellFlags(6, 5, 4096, -1);
        }

        for(int i = levelMaxes[activeSlot2]; i < frameCounts[activeSlot2]; i++){
            int itemX = x;
            int itemY = rowY;
            int itemWidth = width;
            int itemHeight = height - (rowY - top);
            int options = itemOptions[activeSlot2][i];
            // Option bit 2048 caps the row height at 9.
            if((options & 2048) == 2048 && 9 < itemHeight){
                itemHeight = 9;
            }

            bonusTable2[0] = itemX;
            bonusTable2[1] = rowY;
            bonusTable2[2] = itemWidth;
            bonusTable2[3] = itemHeight;
            // While actionDelay is nonzero, row decorations are skipped but the text is still laid
            // out.
            if(actionDelay == 0){
                options = drawItem(style, bonusTable2, options, i);
            }

            int textX = bonusTable2[0];
            int textWidth = bonusTable2[2];
            // Slot 3 text is drawn one pixel lower.
            if(activeSlot2 == 3){
                ++itemY;
            }
            if((options & 2048) == 2048 && 9 < itemHeight){
                itemHeight = 9;
            }

            // -1 ends the list; resetPanel fills unused entries with it.
            if(animTable3[activeSlot2][i] == -1){
                return;
            }

            // Rewrites the stored id in place to the variant's text, so later draws and
            // findKeyIndex2 see 4887 or 4888. Other variants keep 4867.
            if(animTable3[activeSlot2][i] == 4867){
                switch(Settings.getVariant()){
                    case 0:
                        animTable3[activeSlot2][i] = 4887;
                        break;
                    case 1:
                        animTable3[activeSlot2][i] = 4888;
                        break;
                    default:
                        break;
                }
            }

            byte[] text = getChunk(animTable3[activeSlot2][i]);
            int lines;
            if(animTable3[activeSlot2][i] != 4867 && animTable3[activeSlot2][i] != 4887 && animTable3[activeSlot2][i] != 4888){
                lines = drawTextBlock(text, textX, itemY, textWidth, itemHeight, options, 0, false);
            }else if((statusFlags & 16) == 16){
                // For these ids the text starts at x 10. The width of 125 leaves room for the
                // 29-pixel box placed after the label.
                textWidth = 125;
                textX = 10;
                lines = drawTextBlock(text, 10, itemY, 125, itemHeight, options, 0, false);
            }else{
                // 156 is the 176-pixel width less 10 on each side.
                textWidth = 156;
                textX = 10;
                lines = drawTextBlock(text, 10, itemY, 156, itemHeight, options, 0, false);
            }

            // lastVisible is set before the check and stepped back if the row gives no lines or
            // the two drawTextBlock calls disagree on line count. So it always names the last row
            // laid out in full.
            lastVisible[activeSlot2] = i;
            int fittedLines = drawTextBlock(text, textX, itemY, textWidth, itemHeight, options, 0, true);
            if(lines == 0 || fittedLines != lines){
                --lastVisible[activeSlot2];
                return;
            }

            if((animTable3[activeSlot2][i] == 4867 || animTable3[activeSlot2][i] == 4887 || animTable3[activeSlot2][i] == 4888) && (statusFlags & 16) == 16){
                int labelWidth = fonts[options & 3].measureRange(text, -1, -1, true, false);
                int boxWidth = labelWidth + 29 + 2;
                if((slotFlags[stackTop] & Integer.MAX_VALUE) == 11){
                    setCellFlags(6, 5, 16384, -1);
                    if(boxWidth > 156){
                        setCellRect(6, 5, 137, itemY - (i == animFrame3[activeSlot2] ? 0 : 1), 156, 11);
                    } else {
                        setCellRect(6, 5, (176 - boxWidth) / 2 + labelWidth + 2, itemY - (i == animFrame3[activeSlot2] ? 0 : 1), 29, 11);
                    }
                }
            }

            // Row advance is glyph height times lines, plus 3 between lines, then 5 (7 for style
            // 32). Glyph height 10 with 2 lines advances 28. The height always comes from the
            // first row's font.
            rowY += (fonts[itemOptions[activeSlot2][0] & 3].glyphHeights[0] & 255) * lines;
            rowY += 3 * (lines - 1);
            if(style == 32){
                rowY += 7;
            }else{
                rowY += 5;
            }
        }
    }

    private static void drawItemRow(int top, int height, int style, int x, int y, int width, int start, int end) {
        // Walks from start-1 down to end.
        for(int i = start - 1; i >= end; --i) {
            int textY = y;
            int itemWidth = width;
            int itemHeight = height - (y - top);
            short options = itemOptions[activeSlot2][i];
            bonusTable2[0] = x;
            bonusTable2[1] = y;
            bonusTable2[2] = itemWidth;
            bonusTable2[3] = itemHeight;
            int drawnFlags = drawItem(style, bonusTable2, options, i);
            // Text starts past the arrow head, 1.5 times the item height in from x.
            int textX = bonusTable2[0] + (bonusTable2[3] + (bonusTable2[3] >> 1));
            int textWidth = bonusTable2[2] - (bonusTable2[3] + (bonusTable2[3] >> 1));
            byte[] text;
            int lines = drawTextBlock(text = getChunk(animTable3[activeSlot2][i]), textX, textY + 1, textWidth, itemHeight, drawnFlags, 0, false);
            lastVisible[activeSlot2] = i;
            byte wrappedLines = (byte)fonts[drawnFlags & 3].wrapText(text, textWidth);
            if (lines == 0 || wrappedLines != lines) {
                --lastVisible[activeSlot2];
                return;
            }

            // Each row is placed two thirds of width further left; width 90 steps 60.
            x -= width / 3 << 1;
        }
    }

    private static void fillBand(int x, int y, int width, int height, int color, boolean filled) {
        int rgb = expandColor(color);
        backBuffer.setColor(rgb);
        backBuffer.fillRect(x, y, width, height);
    }

    /** Expands a 12-bit 0xRGB colour to 24-bit 0xRRGGBB. */
    private static int expandColor(int color) {
        // Example: 0x437 spreads to 0x43437, and the two masks then give 0x400370 | 0x43007 =
        // 0x443377, so each nibble is doubled. Input must be in 0..0xFFF, because higher bits
        // spill into the other channels.
        int spread = (color & ~0xf) << 8 | color;
        return (spread & ~0xff00) << 4 | spread & ~0xff0;
    }

    private static void setSelection(int xIndex, int yIndex)
    {
        anchorX = xIndex;
        anchorY = yIndex;
        // -1 for both indices clears the icons.
        if(xIndex == -1 && yIndex == -1) {
            setIcons(-1, -1);
        } else {
            // buttonTable has a stride of 3, and the first word of each entry is used.
            setIcons(buttonTable[anchorX * 3], buttonTable[anchorY * 3]);
        }
    }

    private static void requestRedraw(int event) {
        dispatchQueued(event);
        if(battleOver2) {
            setFlag(10, 1);
        }

        if(exiting) {
            setFlag(8, 1);
        }

        // Sets both low bits, whereas moveCursor sets only bit 0.
        comboCount |= 3;
        clipRequired = true;
    }

    private static void resetPanel(int slot)
    {
        // Each slot array must hold at least 64 entries.
        for(int i = 0; i < 64; ++i) {
            animTable3[slot][i] = -1;
            itemOptions[slot][i] = 0;
            frameTable[slot][i] = 4;
        }

        frameCounts[slot] = 0;
        if(actionIndex[stackTop] != -1) {
            findAndSelectCell(actionIndex[stackTop], 4);
            findAndSelectCell(actionIndex[stackTop], 26);
            findAndSelectCell(actionIndex[stackTop], 6);
        }

    }

    private static boolean moveCursor(int dir, boolean clampToEdge) {
        if (frameCounts[activeSlot2] == 0) {
            return false;
        }

        int direction = dir;
        int visibleCap = lastVisible[activeSlot2];
        boolean changed = false;

        int target;
        int current;
        // Masking with Integer.MAX_VALUE ignores the top bit of slotFlags, so the mode compares
        // the same with or without that bit.
        if ((slotFlags[stackTop] & Integer.MAX_VALUE) == 4) {
            // In mode 4 the upper bound is the last index only while rows beyond lastVisible
            // remain. Otherwise it is the current selection.
            int nextBound = visibleCap + 1;
            int maxIndex = frameCounts[activeSlot2] - 1;
            int fallback = animFrame3[activeSlot2];
            dir = clamp(direction, 0, nextBound < frameCounts[activeSlot2] ? maxIndex : fallback);
        } else {
            dir = clamp(direction, 0, frameCounts[activeSlot2] - 1);
        }

        // Wrapping replaces the clamp computed above.
        if (clampToEdge) {
            dir = wrapIndex(direction, 0, frameCounts[activeSlot2] - 1);
        }

        current = dir;
        target = animFrame3[activeSlot2];
        // Entries of type 2 are skipped by repeating the step (direction - target) from the
        // requested index. The loop ends only on an entry whose type is not 2.
        if (frameTable[activeSlot2][current] == 2) {
            if (clampToEdge) {
                animFrame3[activeSlot2] = wrapIndex(direction + (direction - target), 0, frameCounts[activeSlot2] - 1);
            } else {
                animFrame3[activeSlot2] = clamp(direction + (direction - target), 0, frameCounts[activeSlot2] - 1);
            }

            while (frameTable[activeSlot2][animFrame3[activeSlot2]] == 2) {
                if (clampToEdge) {
                    animFrame3[activeSlot2] = wrapIndex(animFrame3[activeSlot2] + (direction - target), 0, frameCounts[activeSlot2] - 1);
                } else {
                    animFrame3[activeSlot2] = clamp(animFrame3[activeSlot2] + (direction - target), 0, frameCounts[activeSlot2] - 1);
                }
            }
        } else {
            animFrame3[activeSlot2] = current;
        }

        // Only a real change notifies. Slot 1 sets comboCount bit 0, and other slots refresh the
        // cells of the current action.
        if (target != animFrame3[activeSlot2]) {
            if (activeSlot2 == 1) {
                comboCount |= 1;
            } else if (actionIndex[stackTop] != -1) {
                findAndSelectCell(actionIndex[stackTop], 4);
                findAndSelectCell(actionIndex[stackTop], 26);
                findAndSelectCell(actionIndex[stackTop], 6);
            }

            changed = true;
        }

        // Mode 4 puts the selection at the top. Otherwise the window moves just enough to show it:
        // with top 0, last visible 4 and selection 6, the top becomes 2.
        if ((slotFlags[stackTop] & Integer.MAX_VALUE) == 4) {
            levelMaxes[activeSlot2] = animFrame3[activeSlot2];
        } else if (animFrame3[activeSlot2] < levelMaxes[activeSlot2]) {
            levelMaxes[activeSlot2] = animFrame3[activeSlot2];
        } else if (animFrame3[activeSlot2] > lastVisible[activeSlot2]) {
            levelMaxes[activeSlot2] = animFrame3[activeSlot2] - (lastVisible[activeSlot2] - levelMaxes[activeSlot2]);
        }

        return changed;
    }

    private static void addItem(int speciesId, int tileSet, int flags, int slot)
    {
        // Appends at frameCounts[slot] with no bound check; resetPanel assumes 64 entries per
        // slot.
        animTable3[slot][frameCounts[slot]] = (short) speciesId;
        itemOptions[slot][frameCounts[slot]] = (short) tileSet;
        frameTable[slot][frameCounts[slot]]  = (short) flags;
        frameCounts[slot]++;
    }

    private static void drawSelector(int x, int y, int h,
                                     boolean sel1, boolean sel2, short font, short sprite)
    {
        // Nothing is drawn while an action delay is pending
        if (actionDelay > 0) return;

        setSpritePosition(font, x, y);
        setSpriteFlag(font, sel1);
        drawSpriteAt(animations[sprite], getTileWidth(sprite), 0);
        setSpritePosition(sprite, x, y + h - bonusTable2[3]);
        setSpriteFlag(sprite, sel2);
    }

    private static void buildPanel(int tab, int uiStyle, int slot)
    {
        resetPanel(slot);
        resetSequence(slot);

        // For tab 2 the initial selection comes from armorType, or from itemFlags[26] while an
        // action delay is pending.
        if (tab == 2)
            animFrame3[slot] = (actionDelay == 0 ? (int) armorType : (int) itemFlags[26]);

        for (int i = 0; i < commandTable[tab].length / 4; i++) {
            // Puts tab in the high half and the entry offset i*4 in the low half. Each command is
            // four shorts: word 0 holds the flags and word 1 the text id. The mask limits i to
            // 16383.
            int key = (tab << 16) | (i << 2 & 0xFFFF);
            short alt = commandTable[key >> 16][key & 0xFFFF];
            // Flag bit 1 hides the entry. Flag bit 2 forces style 0x10, and 0xFFC3 clears bits 2
            // to 5 so the font bits (&3) and the upper option bits stay.
            if ((alt & 1) == 1) continue;
            if ((alt & 2) != 2)
                addItem(commandTable[key >> 16][(key & 0xFFFF) + 1],
                        uiStyle, alt, slot);
            else
                addItem(commandTable[key >> 16][(key & 0xFFFF) + 1],
                        0x0010 | (uiStyle & 0xFFC3), alt, slot);
        }
    }

    private static int findKeyIndex2(int slotHint)
    {
        for (int i = 0; i < commandTable[slotHint].length / 4; i++) {
            int raw = (slotHint << 16) | (i << 2 & 0xFFFF);

            // A command stored as 4867 matches when the current entry holds either variant id,
            // 4887 or 4888.
            if (commandTable[raw >> 16][(raw & 0xFFFF) + 1] == 4867
                    && (currentEntry() == 4888 || currentEntry() == 4887))
                return i;
            else if (commandTable[raw >> 16][(raw & 0xFFFF) + 1] == currentEntry()) {
                // The first matching id decides. Its index is returned only if flag 4 or 8 is set;
                // otherwise -1 is returned without searching further.
                if ((commandTable[raw >> 16][raw & 0xFFFF] & 4) == 4
                        || (commandTable[raw >> 16][raw & 0xFFFF] & 8) == 8)
                    return i;
                else if ((commandTable[raw >> 16][raw & 0xFFFF] & 16) == 16)
                    return -1;
                else if ((commandTable[raw >> 16][raw & 0xFFFF] & 2) == 2)
                    return -1;
                else
                    return -1;
            }
        }
        return -1;
    }

}
