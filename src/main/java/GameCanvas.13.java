import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static Graphics screenGraphics;
    private static int sample = 0;
    private static int[] highlightRect;
    private static int frameDelta;
    private static int[] frameAddresses;
    private static byte[] scriptBytes;
    private static int writePos;
    private static boolean started = false;
    private static BitmapFont[] fonts = new BitmapFont[1];
    private static int activeCount;
    private static Graphics backBuffer;
    private static int clickCount;
    private static short[] spriteHandles;
    public static int offsetX2;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipX3;
    public static int clipY2;
    public static int clipWidth3;
    public static int clipHeight3;
    public static int loadedEntryId;
    public static int lastSelectedItem;
    public static int[] viewRect;
    private static BitmapFont[] hudSprites;
    private static short[] itemFlags;
    private static short[] actionCodes;
    private static short[] cellHeights;
    private static short[][] bestScores;
    private static boolean paused;
    private static byte keyState;
    private static byte selectedSlot;
    private static int activeMask;
    private static short[] charTable;
    private static short[][] linkTable;
    private static short[] charStats;
    private static short[][] layoutTable;
    private static short[][] animTable;
    private static short[] tileInfo;
    public static int[] typeMap;
    public static int[] classMap;
    private static short[][] frameTable;
    private static short statusFlags;
    private static short[] animTable2;
    public static byte[] saveData;
    private static int scrollX;
    private static int blinkCounter;
    private static Display display;
    private static Graphics bufferGraphics;
    private static int keyCount;
    private static BitmapFont[] fontPool;
    private static byte[] flagBytes;
    private static byte[] matchBytes;
    private static short[] keyBuffer;
    private static int animTick;
    private static int stackTop;
    private static byte[][][] textPages;
    private static int clearFlag;
    private static int blinkTick;
    private static byte[][] dataPages;
    private static int blinkState;
    private static int lastSelected;
    private static int pageIndex;
    public static Actor[] actors;
    public static Actor[] linkedActors;
    private static Actor[] actorDefs;
    public static Actor player;
    private static long[][] eventTable;
    private static long[][] triggerTable;
    private static int[] groupSizes;
    public static int[] entryStates;
    public static boolean[] dirtyFlags;
    private static short[][][][][] animationTable;
    private static BitmapFont[] animations;
    private static int[] cacheKeys;
    private static int[] cacheRefs;
    private static byte cacheCursor;
    private static short[] pathBuffer;
    private static int menuCursor;
    private static int clipX;
    private static int[] bannerWidths;
    private static int[] bannerHeights;
    private static byte[] bannerActive;
    private static int[] bannerRange;
    private static int[] bannerOffset;
    private static byte[] bannerFrameA;
    private static byte[] bannerDir;
    private static byte[] bannerFrameB;
    private static short[][] searchTable;
    private static short searchKey;
    private static int consumed;
    private static byte currentSlot;
    private static byte[] musicNotes;
    private static int musicPosition;
    private static BitmapFont activeFont;
    private static short currentEntryId;
    private static boolean clipEnabled;

    private static void loadSection(int id) {
        // A zero flag means the section is absent and nothing is read.
        if (saveData[id - 1] == 0)
            return;
        int offset = sumRecordSizes(id);
        short len = animTable2[id];
        if (id == 1) {
            short value;
            // A stored 66 leaves the current value untouched.
            if ((value = (short) readUint16LE(saveData, offset)) != 66)
                statusFlags = (short) ((statusFlags & 0xffff0000) | value);
        } else if (id == 2) {
            short value;
            if ((value = (short) readUint16LE(saveData, offset)) != 66)
                loadedEntryId = value;
        } else if (id == 3) {
            // Layout: itemFlags.length shorts, then 6 cellHeights, then 3 rows of 6 bestScores,
            // two bytes each, little-endian; the writer must use the same order.
            int i;
            for (i = 0; i < itemFlags.length; i++) {
                itemFlags[i] = (short) readUint16LE(saveData, offset);
                offset += 2;
            }
            for (i = 0; i < 6; i++) {
                cellHeights[i] = (short) readUint16LE(saveData, offset);
                offset += 2;
            }
            for (i = 0; i < 3; i++)
                for (int j = 0; j < 6; j++) {
                    bestScores[i][j] = (short) readUint16LE(saveData, offset);
                    offset += 2;
                }
        } else if (id == 4)
            readBytesIntoShorts(actionCodes, 0, 1, offset, len);
        else if (id == 5)
            readBytesIntoShorts(charStats, 0, 12, offset, len);
        else if (id == 6)
            readBytesIntoShorts(charStats, 1, 12, offset, len);
        else if (id == 7)
            readBytesIntoShorts(tileInfo, 0, 6, offset, len);
        else if (id == 8) {
            readBytesIntoShorts(charTable, 2, 3, offset, 100);
            // The byte block is stepped over by hand; readShorts returns the advanced offset.
            offset += 100;
            offset = readShorts(charTable, 0, 3, offset, 200);
            readShorts(charTable, 300, 1, offset, 24);
        } else if (id == 9) {
            if (linkTable == null)
                return;
            // Null rows consume no bytes, so the writer must skip the same rows.
            for (int i = 0; i < linkTable.length; i++)
                if (linkTable[i] != null)
                    for (int j = 0; j < linkTable[i].length; j++) {
                        linkTable[i][j] = (short) readUint16LE(saveData, offset);
                        offset += 2;
                    }
        } else if (id >= 12 && id < (12 + 16)) {
            offset = sumRecordSizes(12);
            for (int i = 0; i < groupSizes.length; i++) {
                int index = countBefore(i);
                for (int j = 0; j < dataPages[i].length; j++) {
                    dataPages[i][j] = saveData[offset++];
                }
                for (int j = 0; j < groupSizes[i]; j++) {
                    // The i != -1 test always holds; entries are read only while some group is
                    // selected.
                    if (lastSelectedItem != -1 && i != -1) {
                        entryStates[index + j] = saveData[offset];
                        if (lastSelectedItem == i) {
                            // A stored 66 or -1 means "no value": the actor's attribute 6 is kept
                            // and, if that entry is dirty, written back into saveData.
                            if (entryStates[index + j] != 66 && entryStates[index + j] != -1)
                                actors[j].setAttr(6, (byte) entryStates[index + j]);
                            else {
                                entryStates[index + j] = (short) actors[j].attrs[6];
                                if (dirtyFlags[index + j])
                                    saveData[offset] = (byte) entryStates[index + j];
                            }
                        }
                    }
                    // The offset advances for every entry, even unread ones, so the following
                    // groups stay aligned.
                    offset++;
                }
            }
        }
    }

    private static void clearStats() {
        // Index 26 keeps the selected slot used by initRound.
        for (int i = 0; i < itemFlags.length; i++)
            if (i != 26)
                itemFlags[i] = 0;
    }

    private static void countAttempt(boolean flag) {
        // Index 24 counts every attempt; index 23 counts only flagged ones.
        if (flag)
            itemFlags[23]++;
        itemFlags[24]++;
    }

    private static void recordResult(boolean flag) {
        if (flag)
            itemFlags[4]++;
        else
            itemFlags[5]++;
    }

    private static void computeAccuracy() {
        short value = 0;
        if (itemFlags[4] + itemFlags[5] > 0)
            value = (short) ((itemFlags[4] * 100) / (itemFlags[4] + itemFlags[5]));
        itemFlags[18] = value;
    }

    private static void initRound() {
        clipEnabled = false;
        writeCommand(21, 0, false);
        selectedSlot = (byte) itemFlags[26];
        drawRoundStats();
        handleMenu(21, selectedSlot, 0);
    }

    private static void drawRoundStats() {
        setCellValue(1, 21, 7, 6663 + selectedSlot);
        setCellValue(1, 21, 9, bestScores[selectedSlot][1]);
        setCellValue(1, 21, 12, bestScores[selectedSlot][2]);
        setCellValue(1, 21, 15, bestScores[selectedSlot][3]);
        setCellValue(1, 21, 18, bestScores[selectedSlot][4]);
        setCellValue(1, 21, 21, bestScores[selectedSlot][5]);
        // The last row shows the sum of columns 1 to 5.
        setCellValue(1, 21, 24, bestScores[selectedSlot][1] + bestScores[selectedSlot][2] + bestScores[selectedSlot][3] + bestScores[selectedSlot][4] + bestScores[selectedSlot][5]);
    }

    private static short[][] readShortTable(DataInputStream in, int l) {
        try {
            // Reads a count followed by that many rows; any failure discards partial rows and
            // returns null.
            int points = in.readInt();
            short[][] flagArray = new short[points][];
            for (int i = 0; i < points; i++)
                flagArray[i] = readShortArray(in, l);
            return flagArray;
        } catch (Exception e) {
            return null;
        }
    }

    // Writes the number right-aligned into an 8-byte digit buffer, optionally grouping with a separator.
    private static void formatNumber(int number, byte[] ar, int digits, char ch) {
        for (int i = 0; i < ar.length; i++)
            ar[i] = 0;
        if (number == 0 && digits == 1) {
            ar[7] = 48;
            return;
        }
        for (int i = 7; i >= 0; i--) {
            // Unused leading positions stay 0 bytes rather than spaces.
            if ((number <= 0) && (i < 8 - digits)) {
                ar[i] = 0;
            } else if ((ch != 0) && (((8 - i) % 4) == 0)) {
                ar[i] = (byte) ch;
            } else {
                ar[i] = (byte) (48 + (number % 10));
                number /= 10;
            }
        }
    }

    private static boolean rectsIntersect(int xA, int yA, int wA, int hA, int xB, int yB, int wB, int hB) {
        // Strict comparisons: touching edges, or a zero width or height, never intersect.
        return xB < xA + wA && xB + wB > xA && yB < yA + hA && yB + hB > yA;
    }

    private static int computeAxisSpeed(int speed, int minKey, int maxKey, int unusedKey, int maxSpeed) {
        // speed and limit scale with sample per 1000: with sample 50 the step is 409 and maxSpeed
        // 4000 gives a limit of 200.
        int limit = (maxSpeed * sample) / 1000;
        if (isKeyHeld(minKey)) {
            // Reversing direction drops speed to zero first; releasing both keys stops at once.
            if (speed < 0)
                speed = 0;
            speed += ((8192 * sample) / 1000);
        } else if (isKeyHeld(maxKey)) {
            if (speed > 0)
                speed = 0;
            speed -= ((8192 * sample) / 1000);
        } else
            speed = 0;
        return clamp(speed, -limit, limit);
    }

    public static final void drawSpriteAt(BitmapFont sprite, int frame, int anim) {
        if (frame >= 0)
            sprite.measureFrame(viewRect, frame, anim, 0, 0, 0);
        else
            sprite.measureSprite(viewRect, anim, 0, 0, 0);
        // The measure calls fill corners; these lines turn them into width and height.
        viewRect[2] -= viewRect[0];
        viewRect[3] -= viewRect[1];
    }

    private static int wrapIndex(int i, int min, int max) {
        // Wraps one step past either end: with max 4, -1 gives 4 and 5 gives 0. Further out it is
        // clamped, so 10 gives 4.
        if (i < 0) {
            int offset = i + 1;
            offset = max + offset;
            i = clamp(offset, 0, max);
        } else if (i > max) {
            int offset = i - 1 - max;
            i = clamp(offset, 0, max);
        }
        return i;
    }

    private static int clamp(int i, int min, int max) {
        if (i < min)
            i = min;
        else if (i > max)
            i = max;
        return i;
    }

    public static final void drawPixels(Graphics graphics, int target[], int unused, int stride, int x, int y, int w, int h, boolean alpha) {
        graphics.drawRGB(target, 0, stride, x, y, w, h, alpha);
    }

    /**
     * Three font slots with reference counts; key -1 marks an empty slot.
     */
    private static void initCache() {
        animations = new BitmapFont[3];
        cacheKeys = new int[3];
        cacheRefs = new int[3];
        cacheCursor = 0;
        for (int i = 0; i < 3; i++) {
            cacheKeys[i] = -1;
            cacheRefs[i] = 0;
        }
    }

    private static BitmapFont acquireCache(int key) {
        int i, k, cursor;
        i = -1;
        for (int iAux = 0; iAux < cacheKeys.length; iAux++) {
            if (key == cacheKeys[iAux]) {
                i = iAux;
                break;
            }
        }
        if (i != -1) {
            for (int iAux = 0; iAux < cacheKeys.length; iAux++) {
                if (key == cacheKeys[iAux]) {
                    cacheRefs[iAux]++;
                    return animations[iAux];
                }
            }
            return null;
        }
        BitmapFont sprite = null;
        k = -1;
        for (int iAux = 0; iAux < cacheRefs.length; iAux++) {
            if (cacheRefs[iAux] == 0) {
                k = iAux;
                break;
            }
        }
        cursor = k;
        if (k != -1)
            cacheCursor = (byte) cursor;
        // If every slot is still referenced, the slot at cacheCursor is reused. The old font's
        // pixels are dropped and collected before the new load, so two fonts never occupy memory
        // at once.
        cacheKeys[cacheCursor] = -1;
        if (animations[cacheCursor] != null)
            animations[cacheCursor].clearPixelData();
        animations[cacheCursor] = null;
        System.gc();
        cacheKeys[cacheCursor] = key;
        animations[cacheCursor] = loadFont(key, -1, false, 0);
        cacheRefs[cacheCursor]++;
        sprite = animations[cacheCursor];
        // (cursor + 4) % 3 equals (cursor + 1) % 3, so slot 2 is followed by slot 0.
        cacheCursor = (byte) ((cacheCursor + 4) % 3);
        return sprite;
    }

    private static void releaseCache(BitmapFont sprite) {
        int i, j;
        i = -1;
        for (int iAux = 0; iAux < cacheKeys.length; iAux++) {
            if (sprite == animations[iAux] && sprite != null) {
                i = iAux;
                break;
            }
        }
        j = i;
        // Null or unknown fonts are ignored, and the count never goes below zero.
        if (i != -1 && cacheRefs[j] > 0)
            cacheRefs[j]--;
    }

    private static void resetQueue() {
        menuCursor = 0;
        clipX = 0;
    }

    private static boolean hasPending() {
        // Items between clipX and menuCursor have been queued but not yet consumed.
        if (clipX < menuCursor)
            return true;
        return false;
    }

    private static void initBattle(int type, int route, int mode, int dir) {
        bannerDir[0] = 2;
        bannerFrameB[0] = 0;
        drawSpriteAt(hudSprites[10], -1, bannerDir[0]);
        bannerWidths[0] = viewRect[2];
        bannerHeights[0] = viewRect[3];
        bannerRange[0] = 5000;
        bannerOffset[0] = 0;
        bannerActive[0] = -1;
        bannerFrameA[0] = 0;
    }

    /**
     * Returns the row whose first short equals key, or -1. The key is truncated to a short, and
     * the table and key live in statics, so two searches must not overlap.
     */
    private static int findRecord(short[][] ar, int key) {
        searchTable = ar;
        searchKey = (short) key;
        return binarySearch(0, ar.length - 1);
    }

    private static int binarySearch(int left, int right) {
        if (right < left)
            return -1;
        // The addition binds before the shift, so this is (left + right) >> 1; the recursion needs
        // searchTable sorted ascending on column 0.
        int i = left + right >> 1;
        short s = searchTable[i][0];
        if (s == searchKey)
            return i;
        if (s < searchKey)
            return binarySearch(i + 1, right);
        return binarySearch(left, i - 1);
    }

    private static void writeHeader(int searchScore, int search, int gang, int unlocked, int character, int platform) {
        // Seven big-endian ints, 28 bytes, with the last always 1.
        writePos = frameAddresses[frameDelta + 1];
        writeInt32BE(scriptBytes, writePos, searchScore);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, search);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, gang);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, unlocked);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, character);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, platform);
        writePos += 4;
        writeInt32BE(scriptBytes, writePos, 1);
        writePos += 4;
        pushState(0);
    }

    private static int getEntryA(int group, int entry) {
        if (group < 0)
            group = 0;
        if (entry < 0)
            entry = 0;
        // Row layout: [0] is a count n, followed by n type/variant pairs; entries of three shorts
        // follow. With n = 2, entry 0 reads B at 9 and A at 10. Negative arguments are treated as
        // 0.
        return animTable[group][6 + (animTable[group][0] << 1) + entry * 3];
    }

    private static int getEntryB(int group, int entry) {
        if (group < 0)
            group = 0;
        if (entry < 0)
            entry = 0;
        return animTable[group][5 + (animTable[group][0] << 1) + entry * 3];
    }

    private static boolean drawHeader(int x, int y, int w, int areaWidth, int areaHeight) {
        if (currentEntryId < 0)
            return true;
        selectFontGlyph(fonts[0], 0);
        applyFontGlyph(fonts[0], 0);
        byte chunkData[] = getChunk(currentEntryId);
        y += 17;
        drawTextLines(fonts[0], backBuffer, chunkData, 20, y, 6, areaWidth, areaHeight, 3);
        return false;
    }

    private static void updateFrames() {
        short entryId;
        if (clipX > 0 && clipX > 0 && clipX <= menuCursor)
            entryId = pathBuffer[clipX - 1];
        else
            entryId = -1;
        if (entryId >= 0) {
            currentEntryId = entryId;
            byte chunkData[] = getChunk(entryId);
            selectFontGlyph(fonts[0], 0);
            applyFontGlyph(fonts[0], 0);
            musicPosition = fonts[0].wrapText(chunkData, 136);
            int length = musicPosition;
            boolean mod0 = (length % 3 == 0);
            int lines = (mod0 ? length / 3 : length / 3 + 1);
            int total = 0;
            currentSlot = 0;
            // Lines are grouped into pages of three. A lone line on the last page borrows one from
            // the previous page: 4 lines give pages 2,2; 7 give 3,2,2; 1 line stays a single page
            // of 3.
            for (int j = 0; j < lines; j++) {
                musicNotes[j] = 3;
                if (j == lines - 1 && length % 3 == 1 && j > 0) {
                    musicNotes[j] = (byte) (length % 3 + 1);
                    musicNotes[j - 1] = 2;
                }
                // currentSlot is rebuilt by counting pages until their total reaches consumed;
                // musicNotes must hold at least lines entries.
                if (total < consumed) {
                    total += musicNotes[j];
                    currentSlot++;
                }
            }
        }
        if (hasMoreSteps()) {
            // Indicators are created only while their handle is -1, so repeated calls never create
            // duplicates.
            if (spriteHandles[26] == -1)
                spriteHandles[26] = createSpriteInternal(hudSprites[5], 0, 0, 0, 13, 5, 2, false, false, -1, -1, 0, 0, 2);
            if (canAdvance()) {
                if (spriteHandles[27] == -1)
                    spriteHandles[27] = createSpriteInternal(hudSprites[5], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
            } else
                spriteHandles[27] = releaseSprite(spriteHandles[27]);
        } else {
            spriteHandles[26] = releaseSprite(spriteHandles[26]);
            if (canAdvance()) {
                if (spriteHandles[27] == -1)
                    spriteHandles[27] = createSpriteInternal(hudSprites[5], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
            } else
                spriteHandles[27] = releaseSprite(spriteHandles[27]);
        }
    }

    private static void resetSequence() {
        musicPosition = 0;
        consumed = 0;
        currentSlot = 0;
        musicNotes[0] = 3;
    }

    /**
     * Only consumed moves here; currentSlot is rebuilt from it in updateFrames.
     */
    private static boolean advanceSequence() {
        if (consumed + musicNotes[currentSlot] < musicPosition) {
            consumed += musicNotes[currentSlot];
            return true;
        } else
            return false;
    }

    private static boolean hasMoreSteps() {
        boolean flag = consumed != 0 || hasPending();
        if (flag)
            return true;
        return false;
    }

    private static boolean canAdvance() {
        // True while another page follows the current one, e.g. 7 lines, 0 consumed, page of 3: 3
        // < 7.
        boolean flag = consumed + musicNotes[currentSlot] < musicPosition;
        if (flag)
            return true;
        return false;
    }

    private static void resolveTiles(int group, int ar[]) {
        if (group < 0)
            return;
        for (int i = 0; i < animTable[group][0]; i++) {
            short tileType = animTable[group][1 + (i << 1)];
            short tileVariant = animTable[group][1 + (i << 1) + 1];
            ar[i] = -1;
            if (actors != null) {
                for (int j = 0; j < actors.length; j++)
                    if (actors[j] != null && (short) typeMap[classMap[(short) actors[j].attrs[0]]] == tileType && ((short) actors[j].attrs[5] == tileVariant)) {
                        int selected = lastSelectedItem;
                        if (selected != -1)
                            ar[i] = entryStates[countBefore(selected) + actors[j].slot];
                        break;
                    }
            }
            fireTileEvents((int) animTable[group][1 + (i << 1)], (int) animTable[group][1 + (i << 1) + 1], 0);
        }
    }

    private static void applyTiles(int group, int ar[]) {
        if (group < 0)
            return;
        for (int i = 0; i < animTable[group][0]; i++)
            if (ar[i] != -1) {
                fireTileEvents((int) animTable[group][1 + (i << 1)], (int) animTable[group][1 + (i << 1) + 1], ar[i]);
                // Each value is replayed once; resetting to -1 makes a second call do nothing.
                ar[i] = -1;
            }
    }

    private static void setViewport(int x, int y, int width, int height) {
        // x and width are not used; the horizontal extent is fixed at 0..176.
        offsetX2 = 0;
        offsetY = y;
        viewWidth = 176;
        viewHeight = height;
        clipX3 = 0;
        clipY2 = y;
        clipWidth3 = 176;
        clipHeight3 = height;
    }

    private static boolean navigateSelection(boolean markLinked, boolean overwriteLinked) {
        for (int i = 0; i < 95; i++) {
            int slot = i + 3 + 1;
            // Each slot takes three shorts in charTable; both bits of the mask must be set. The
            // first linked entry that is not yet active is started and the scan stops, so later
            // slots stay unmarked.
            if ((charTable[slot * 3] & 0x208) == 520) {
                if (markLinked)
                    swapSlotValue(slot, 264);
                if (overwriteLinked) {
                    // The link row is taken from the high byte of the slot's second short.
                    int row = charTable[slot * 3 + 1] >> 8;
                    if ((row = linkTable[row][5]) != -1 && !isEntryActive(row)) {
                        pushStack(row);
                        startNextEntry();
                        return true;
                    }
                }
            } else if ((charTable[slot * 3] & 0x210) == 528) {
                if (markLinked)
                    swapSlotValue(slot, 516);
                if (overwriteLinked) {
                    int row = charTable[slot * 3 + 1] >> 8;
                    if ((row = linkTable[row][7]) != -1 && !isEntryActive(row)) {
                        pushStack(row);
                        startNextEntry();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void updateLinks() {
        for (int i = 0; i < linkedActors.length; i++)
            setEntryState(lastSelectedItem, linkedActors[i].slot, 6, (short) linkedActors[i].attrs[1], true);
    }

    // Computes the highlight rectangle in screen space as x, y, width, height.
    private static void updateHighlight(int index) {
        if ((highlightRect = computeBounds(index)) != null) {
            highlightRect[0] = highlightRect[0] + offsetX2;
            highlightRect[1] = highlightRect[1] + offsetY;
            // [0] is already shifted, so this yields the corner difference. Example: corners 10,20
            // and 50,40 with offsets 0,30 give x 10, y 50, w 40, h 20.
            highlightRect[2] = highlightRect[2] + offsetX2 - highlightRect[0];
            highlightRect[3] = highlightRect[3] + offsetY - highlightRect[1];
        }
    }

    // Dims the view around the highlight rectangle.
    private static void drawBorder() {
        if (highlightRect != null) {
            Graphics graphics = backBuffer;
            int x = offsetX2;
            int y = offsetY;
            int w = viewWidth;
            int h = viewHeight;
            int x1 = highlightRect[0];
            int y1 = highlightRect[1];
            int x2 = highlightRect[0] + highlightRect[2];
            int y2 = highlightRect[1] + highlightRect[3];
            // Left and right bands span the full height; top and bottom fill only between x1 and
            // x2, so no area is dimmed twice.
            drawScanlines(-2142220160, x, y, x1 - x, h, 2, graphics);
            drawScanlines(-2142220160, x2, y, (x + w) - x2, h, 2, graphics);
            drawScanlines(-2142220160, x1, y, x2 - x1, y1 - y, 2, graphics);
            drawScanlines(-2142220160, x1, y2, x2 - x1, (y + h) - y2, 2, graphics);
        }
    }

    private static boolean hasTriggeredEvent() {
        boolean found = false;
        if (triggerTable != null) {
            for (int i = 0; i < triggerTable.length; i++) {
                // The third short from the end indexes actorDefs. A definition fires when all its
                // masks[5] bits are set in activeMask, so a zero mask always fires.
                int last = triggerTable[i].length - 3;
                Actor def = actorDefs[(int) triggerTable[i][last]];
                if ((activeMask & def.masks[5]) == def.masks[5])
                    found = true;
            }
        }
        return found;
    }
}
