import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static Graphics screenGraphics;
    private static boolean paused = false;
    private static int frameCounter = 0;
    private static long startTime = 0L;
    private static int stackTop;
    private static int[] slotFlags;
    private static int writePos;
    private static boolean dirty = false;
    private static int[] animFrames2;
    private static BitmapFont[] fonts = new BitmapFont[1];
    private static int scrollX2;
    private static int scrollY2;
    private static int cursorY2;
    private static boolean clipRequired;
    private static Graphics backBuffer;
    private static byte[] iconBuffer;
    private static short[] actionCodes;
    private static boolean busy;
    public static int[] bonusTable2;
    private static BitmapFont[] hudSprites;
    private static BitmapFont[] effects;
    private static short[] itemFlags;
    private static byte lastKey;
    private static byte lastKeyCode;
    private static int[] cellIndexes;
    static int selectedIndex;
    private static short[] charTable;
    private static short[][] itemTable;
    private static short[][] cellRecords;
    private static short[][] animTable;
    private static short[] tileInfo;
    public static int[] typeMap;
    private static short statusFlags;
    private static int activeCount;
    private static Display display;
    private static Image backgroundImage;
    private static BitmapFont[] animations;
    private static short[] boundW;
    private static short[] boundH;
    private static byte[][] dataPages;
    public static int[] cameraXs;
    public static int[] cameraYs;
    public static Actor[] entities;
    private static long[][] bridgeData;
    private static short[][][][][] animationTable;
    private static short barTarget;
    private static short barValue;
    private static int typeAnim;
    private static boolean batchMode;
    private static short[][] actionTable;
    private static short[][] buttonText;
    private static int[][] cellOffsets;
    private static int[] actionIndex;
    private static int offsetX3;
    private static int offsetY2;
    private static int[] dirtyCounts;
    private static int[] bitFlags;
    private static int[] frameCounts;
    private static int[] animFrame3;
    private static int[] levelMaxes;
    private static int[] lastVisible;
    private static byte activeSlot2;
    private static byte cursorValue;
    private static byte lastSequence;
    private static int lastTick;

    private static int getSelectedItemValue() {
        return selectedIndex != -1 && entities[selectedIndex].attributes[9] != -1 ? (entities[selectedIndex].attributes[5] >= 0 ? tileInfo[(entities[selectedIndex].attributes[5] * 6) + 4] : -1) : -1;
    }

    private static int swapSlotValue(int value, int value1) {
        int offset;
        int oldValue;
        long pack;

        oldValue = charTable[(offset = value * 3)];
        charTable[offset] = (short) value1;
        runConditionsA(bridgeData, (pack = packCondition(1, value1, value)), -1);
        return oldValue;
    }

    public static final void selectItem(int value) {
        if (value != -1) {
            pushStack(indexOfEntry(value));
            startNextEntry();
        }
    }

    private static void computeItemBounds(int value) {
        bonusTable2[0] = toScreenX(entities[value].getX());
        bonusTable2[1] = toScreenY(entities[value].getY());
        bonusTable2[2] = entities[value].attributes[2];
        if (bonusTable2[2] < 10) {
            bonusTable2[0] -= 10 - bonusTable2[2] >> 1;
            bonusTable2[2] = 10;
        }

        bonusTable2[3] = entities[value].attributes[3];
        if (bonusTable2[3] < 10) {
            bonusTable2[1] -= 10 - bonusTable2[3] >> 1;
            bonusTable2[3] = 10;
        }

    }

    private static void queueItem(int value) {
        if (actionTable != null && value != -1) {
            actionIndex[stackTop] = value;
            dispatchQueued(stackTop);
        }

    }

    private static void dispatchQueued(int value) {
        if (actionIndex[value] != -1) {
            setFlag(actionIndex[value], 1);
        }

    }

    private static void findAndSelectCell(int value, int value1) {
        int offset = 0;

        for (int i = 0; i < buttonText[value].length; i += 8) {
            int byteX;
            if ((byteX = buttonText[value][i]) == value1) {
                setBit(value, offset);
                return;

            }

            offset++;
        }

    }

    private static void setCellValue(int value, int value1, int value2, int value3) {
        if (buttonText[value1][(value2 << 3) + value] != value3) {
            buttonText[value1][(value2 << 3) + value] = (short) value3;
            setCellFlags(value1, value2, 8192, 0);
        }

    }

    private static int getCellValue(int value, int value1, int value2) {
        return buttonText[value1][(value2 << 3) + value];
    }


    private static void setCellFlags(int value, int value1, int value2, int value3) {
        int offset = (value1 << 3) + 2;
        setBit(value, value1);
        buttonText[value][offset] &= ~((short) (value3 & 0xFFFF));
        buttonText[value][offset] |= (short) (value2 & 0xFFFF);
    }

    private static void setCellRect(int value, int value1, int value2, int value3, int value4, int value5) {
        setCellValue(3, value, value1, value2);
        setCellValue(4, value, value1, value3);
        setCellValue(5, value, value1, value4);
        setCellValue(6, value, value1, value5);
    }

    private static void loadCellRect(int value, int value1) {
        bonusTable2[0] = getCellValue(3, value, value1);
        bonusTable2[1] = getCellValue(4, value, value1);
        bonusTable2[2] = getCellValue(5, value, value1);
        bonusTable2[3] = getCellValue(6, value, value1);
    }

    private static int getCellSpan(int value) {
        int minimum = 65536;
        int maximum = -65536;
        int tmp = 0;

        for (int i = 0; i < buttonText[value].length / 8; i++) {
            int offset;

            offset = getCellValue(4, value, i);
            offset += getCellValue(6, value, i);
            if (minimum > getCellValue(4, value, i)) {
                minimum = getCellValue(4, value, i);
            }

            if (maximum < offset) {
                maximum = offset;
            }
        }

        return maximum - minimum;
    }

    private static void setCellOffset(int value, int value1, int value2) {
        cellOffsets[value][0] = value1;
        cellOffsets[value][1] = value2;
    }

    private static void clearCellFlags(int value, int value1, int value2) {
        int offset = (value1 << 3) + 2;
        buttonText[value][offset] &= ~((short) (value2 & 0xFFFF));
    }

    private static void setCellHighlight(int value, int value1, boolean value2) {
        int offset = (value1 << 3) + 2;
        if (value == 8 && (value2 || !value2 && (buttonText[value][offset] & 4096) != 4096)) {
            setFlag(8, 1);
        }

        if ((buttonText[value][offset] & 4096) == 4096 && value2 || (buttonText[value][offset] & 4096) != 4096 && !value2) {
            setBit(value, value1);
            if ((buttonText[value][offset] & 4096) == 4096 && value2) {
                buttonText[value][offset] &= ~4096;
            } else {
                buttonText[value][offset] |= 4096;
            }
        }

    }

    private static void paintCell(int value, int value1, int value2) {
        boolean clipped = false;
        offsetX3 = value1;
        offsetY2 = value2;
        if (hasItemFlag(value, 1)) {
            backBuffer.setClip(0, 0, 176, 208);
            bitFlags[value] = -1;
            clipRequired = (slotFlags[stackTop] & 2147483647) != 10;
        } else if (hasItemFlag(value, 2)) {
            backBuffer.setClip(0, 0, 176, 208);
            bitFlags[value] = -1;
            clipRequired = true;
        } else if (hasItemFlag(value, 4)) {
            backBuffer.setClip(bonusTable2[0], bonusTable2[1], bonusTable2[2], bonusTable2[3]);
            clipped = true;
            bitFlags[value] = -1;
        }

        if (buttonText != null) {
            int length = buttonText[value].length;
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            if (clipped) {
                clipX = backBuffer.getClipX();
                clipY = backBuffer.getClipY();
                clipWidth = backBuffer.getClipWidth();
                clipHeight = backBuffer.getClipHeight();
            }

            int cellIndex = 0;

            for (int i = 0; i < length; i += 8) {
                if (hasBit(value, cellIndex)) {
                    if (clipped) {
                        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
                    }

                    drawCell(value, cellIndex, clipped);
                } else if (buttonText[value][i + 7] != -1 && hasBit(value, buttonText[value][i + 7])) {
                    if (clipped) {
                        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
                    }

                    drawCell(value, cellIndex, clipped);
                }

                cellIndex++;
            }
        }

        dirtyCounts[value] = 0;
    }

    private static BitmapFont getSpriteForId(int id, int layer) {
        if (id == 16) {
            return effects[1];
        } else if (id == 19) {
            return hudSprites[3];
        } else if (id == 20) {
            return hudSprites[5];
        } else if (id == 21) {
            return effects[2];
        } else if (id == 23) {
            return null;
        } else if (id == 24) {
            return layer != -1 ? acquireCache(animTable[layer][3 + (animTable[layer][0] << 1)]) : null;
        } else if (id == 25) {
            return hudSprites[2];
        } else if (id == 18) {
            return hudSprites[0];
        } else if (id == 17) {
            return hudSprites[1];
        } else {
            return id == 22 ? effects[3] : null;

        }
    }

    // A cell record is 8 shorts: type, parameter, flags, x, y, width, height, parent cell.
    private static void drawCell(int value, int value1, boolean value2) {
        int offset = value1 << 3;
        short type = buttonText[value][offset];
        short param = buttonText[value][offset + 1];
        short x = (short) (buttonText[value][offset + 3] + (offsetX3 + cellOffsets[value][0]));
        short y = (short) (buttonText[value][offset + 4] + (offsetY2 + cellOffsets[value][1]));
        short width = buttonText[value][offset + 5];
        short height = buttonText[value][offset + 6];
        short flags = buttonText[value][offset + 2];
        short parent = buttonText[value][offset + 7];
        if (value2 && (flags & 8192) != 8192 && (flags & 16384) != 16384 && (flags & 0x8000) != 0x8000) {
            int clipX = backBuffer.getClipX();
            int clipY = backBuffer.getClipY();
            int clipWidth = backBuffer.getClipWidth();
            int clipHeight = backBuffer.getClipHeight();
            int left = clamp(x - 2, clipX, clipX + clipWidth);
            int top = clamp(y - 2, clipY, clipY + clipHeight);
            int visibleWidth = clamp(x + width + 2, clipX, clipX + clipWidth) - left;
            int visibleHeight = clamp(y + height + 2, clipY, clipY + clipHeight) - top;
            if (visibleWidth <= 0 || visibleHeight <= 0) {
                return;
            }

            backBuffer.setClip(left, top, visibleWidth, visibleHeight);
        } else {
            backBuffer.setClip(x, y, width, height);
        }

        if (parent >= 0) {
            drawCell(value, parent, true);
        }

        boolean hidden;
        if ((flags & 4096) != 0) {
            clearBit(value, value1);
            hidden = true;
        } else {
            // blinking cells are hidden during the second half of every second
            hidden = (flags & 16384) != 0 && (value != 10 || !batchMode) && startTime % 1000L > 500L;
        }

        if (hidden) {
            return;
        }

        switch (type) {
            case 0:
                drawTextById(param, x, y, width, height, flags, false);
                break;
            case 1:
                if (param >= 0) {
                    byte[] text = getChunk(param);
                    int textX = x;
                    int textY = y;
                    if (text != null) {
                        int clipX = backBuffer.getClipX();
                        int clipY = backBuffer.getClipY();
                        int clipWidth = backBuffer.getClipWidth();
                        int clipHeight = backBuffer.getClipHeight();
                        backBuffer.setClip(textX, textY - 3, width, height + 6);
                        int fontIndex = flags & 3;
                        int align;
                        if ((flags & 768) == 0) {
                            align = 4;
                        } else if ((flags & 768) == 256) {
                            align = 8;
                            textX += width;
                        } else {
                            align = 1;
                            textX += width >> 1;
                        }

                        int anchor;
                        if ((flags & 3072) == 0) {
                            anchor = align | 16;
                        } else if ((flags & 3072) == 1024) {
                            anchor = align | 32;
                            textY += height;
                        } else {
                            anchor = align | 2;
                            textY += height >> 1;
                        }

                        int lines = 1;
                        selectFontGlyph(fonts[fontIndex], flags & 60);
                        if ((flags & 64) == 64) {
                            lines = (byte) fonts[fontIndex].wrapText(text, width);
                        }

                        for (; lines * ((fonts[fontIndex].glyphHeights[0] & 255) + fonts[fontIndex].getLineSpacing()) - fonts[fontIndex].getLineSpacing() > height; lines--) {
                        }

                        drawTextLines(fonts[fontIndex], backBuffer, text, textX, textY, anchor, 0, lines, lines);
                        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
                    }

                    flags &= ~0x8000;
                }
                break;
            case 2:
                formatNumber(param, iconBuffer, 2, '\u0000');
                drawTextLine(iconBuffer, x, y, width, height, flags, 0, false);
                break;
            case 3:
                formatNumber(param, iconBuffer, 1, ',');
                drawTextLine(iconBuffer, x, y, width, height, flags, 0, false);
                break;
            case 4:
                drawItemList(x, y, width, height, flags);
                break;
            case 5:
                drawButtonFrame(x, y, width, height, -1, -1, false, 0, -2236963);
                break;
            case 6: {
                boolean scrollable = !(levelMaxes[activeSlot2] == 0 && lastVisible[activeSlot2] + 1 == frameCounts[activeSlot2]);
                drawSelector(x, y + 3, height - 6 - 1, scrollable && animFrame3[activeSlot2] > 0, scrollable && lastVisible[activeSlot2] + 1 < frameCounts[activeSlot2], actionCodes[12], actionCodes[13]);
                break;
            }
            case 7:
                if (!batchMode) {
                    boolean showFirst = true;
                    boolean showSecond = true;
                    if ((slotFlags[stackTop] & 2147483647) == 7) {
                        showSecond = showFirst = frameCounts[activeSlot2] != 1;
                    }

                    drawSelector(x, y, (short) (((frameCounts[activeSlot2] + 1 > 4 ? 4 : frameCounts[activeSlot2] + 1) << 4) - (frameCounts[activeSlot2] + 1 > 4 ? 4 : frameCounts[activeSlot2] + 1)), showFirst, showSecond, actionCodes[22], actionCodes[23]);
                }
                break;
            case 8:
                if (param != -1) {
                    int style = flags & 60;
                    int fontIndex = flags & 3;
                    selectFontGlyph(fonts[fontIndex], style);
                    applyFontGlyph(fonts[fontIndex], style);
                    byte[] text = getChunk(param);
                    byte totalLines = (byte) fonts[flags & 3].wrapText(text, width - 11);
                    byte shownLines = (byte) drawTextLine(text, x, y + 4, width - 11, height, flags, cursorValue, false);
                    lastSequence = (byte) (totalLines - shownLines);
                    drawSelector(x + width - 11, y, height, cursorValue > 0, cursorValue + shownLines < totalLines, actionCodes[14], actionCodes[15]);
                }
                break;
            case 9:
                if (param >= 0) {
                    backBuffer.setColor(expandColor(param));
                    if ((flags & 15) == 1) {
                        backBuffer.fillRect(x, y, width, height);
                    } else if ((flags & 15) == 2) {
                        backBuffer.drawRect(x, y, width - 1, height - 1);
                    }
                }
                break;
            case 10:
                fillBand(x, y, width, height, flags, false);
                break;
            case 11:
                fillBand(x, y, width, height, flags, false);
                break;
            case 12:
                fillBand(x, y, width, height, flags, true);
                break;
            case 13:
                fillBand(x, y, width, height, flags, true);
                break;
            case 14: {
                BitmapFont icons = getSpriteForId(16, -1);
                int iconX = x;
                int step = width / 10;

                for (int n = 0; n < param; n++) {
                    icons.drawFrameAt(backBuffer, n < activeCount ? 0 : 1, iconX, y, 0);
                    iconX += step;
                }
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                drawImageAt(getSpriteForId(type, -1), param, x, y, width, height, flags);
                break;
            case 22:
                if ((slotFlags[stackTop] & 2147483647) == 11) {
                    drawImageAt(getSpriteForId(type, -1), param, x, y, width, height, flags);
                }
                break;
            case 23: {
                BitmapFont bar = getSpriteForId(type, -1);
                if (bar != null) {
                    int frames = bar.getFrameValue(param);
                    int frame = (barValue + 1) * frames / barTarget;
                    if (frame >= frames) {
                        frame = frames - 1;
                    }

                    drawSpriteAt(bar, param, frame);
                    backBuffer.setClip(x, y, width, height);
                    bar.drawFrame(backBuffer, param, frame, x, y, 0);
                }
                break;
            }
            case 24: {
                if (actionCodes[3] != -1) {
                    resetAnimation(animations[actionCodes[3]]);
                }

                BitmapFont sprite = getSpriteForId(type, param);
                if (sprite != null && actionCodes[3] == -1) {
                    int frame = typeAnim <= -1 ? 0 : typeAnim;
                    drawSpriteAt(sprite, frame, 0);
                    int left = x - bonusTable2[2];
                    int top = y - bonusTable2[3];
                    backBuffer.setClip(left, top, bonusTable2[2], bonusTable2[3]);
                    actionCodes[3] = releaseSlot(actionCodes[3]);
                    actionCodes[3] = startAnimation(sprite, 0, left, top, frame, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
                break;
            }
            case 25: {
                BitmapFont sprite = getSpriteForId(type, flags);
                if (sprite != null && actionCodes[6] == -1) {
                    drawSpriteAt(sprite, flags, 0);
                    backBuffer.setClip(x, y, bonusTable2[2], bonusTable2[3]);
                    actionCodes[6] = releaseSlot(actionCodes[6]);
                    actionCodes[6] = startAnimation(sprite, 0, x, y, flags, 1, 2, false, false, -1, -1, 0, 0, 2);
                }
                break;
            }
            case 26:
                if (frameCounts[activeSlot2] > 0) {
                    int pages = frameCounts[activeSlot2];
                    int pageWidth = width / pages;
                    int indicatorWidth = pageWidth + (pageWidth / 3 + 3);
                    drawPageIndicator(y, height, flags, x + width - indicatorWidth, y, indicatorWidth, pages, 0);
                    drawPageIndicator(y, height, flags, x + width - indicatorWidth, y, indicatorWidth, pages, animFrame3[activeSlot2]);
                }
                break;
            default:
                break;
        }

        clearBit(value, value1);
        clearCellFlags(value, value1, 8192);
        if ((flags & 16384) == 16384 || (flags & 0x8000) == 0x8000) {
            setBit(value, value1);
        }

    }

    private static int drawTextById(int textId, int x, int y, int width, int height, int flags, boolean measureOnly) {
        if (textId < 0) {
            return 0;
        }

        return drawTextLine(getChunk((short) textId), x, y, width, height, flags, 0, false);
    }

    private static int drawTextLine(byte[] text, int x, int y, int width, int height, int flags, int firstLine, boolean measureOnly) {
        if (text == null) {
            return 0;
        }

        int clipX = backBuffer.getClipX();
        int clipY = backBuffer.getClipY();
        int clipWidth = backBuffer.getClipWidth();
        int clipHeight = backBuffer.getClipHeight();
        backBuffer.setClip(x, y - 3, width, height + 6);
        int scrollWidth = 0;
        int fontIndex = flags & 3;
        boolean repeat = false;
        int align;
        if ((flags & 768) == 0) {
            align = 4;
        } else if ((flags & 768) == 256) {
            align = 8;
            x += width;
        } else if ((flags & 768) == 768) {
            // scrolling text: shift left over time and draw a second copy where the first one ends
            align = 4;
            scrollWidth = fonts[fontIndex].measureRange(text, -1, -1, false, false) + 20;
            int scroll = (frameCounter - lastTick) % (scrollWidth + 20);
            x -= scroll;
            repeat = width + 20 > scrollWidth - scroll + 20;
            x += 20;
        } else {
            align = 1;
            x += width >> 1;
        }

        int anchor;
        if ((flags & 3072) == 0) {
            anchor = align | 16;
        } else if ((flags & 3072) == 1024) {
            anchor = align | 32;
            y += height;
        } else {
            anchor = align | 2;
            y += height >> 1;
        }

        int lines = 1;
        int style = flags & 60;
        selectFontGlyph(fonts[fontIndex], style);
        if ((flags & 64) == 64) {
            lines = (byte) fonts[fontIndex].wrapText(text, width);
        }

        if (!measureOnly) {
            for (; lines * ((fonts[fontIndex].glyphHeights[0] & 255) + fonts[fontIndex].getLineSpacing()) - fonts[fontIndex].getLineSpacing() > height; lines--) {
            }

            drawTextBlock(fonts[fontIndex], backBuffer, text, x, y, anchor, firstLine, lines, lines, null, null, null);
            if (repeat) {
                selectFontGlyph(fonts[fontIndex], style);
                drawTextBlock(fonts[fontIndex], backBuffer, text, x + scrollWidth + 20, y, anchor, firstLine, lines, lines, null, null, null);
            }
        }

        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines;
    }

}
