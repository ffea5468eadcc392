import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;
    private static boolean paused = false;
    private static int frameCounter = 0;
    private static boolean firstRun = true;
    private static int saveVersion;
    private static boolean dirty = false;
    private static byte[][][] mapLayers;
    private static byte[][][] archiveCache;
    public static byte[] saveData;
    private static BitmapFont[] fonts = new BitmapFont[1];
    private static int scrollY2;
    private static int spPerLevel;
    private static boolean dirty2 = false;
    private static short[] actionCodes;
    private static boolean loaded;
    public static int currentLevel;
    public static int lastSelectedItem;
    private static int autoPlayEnabled;
    private static int cameraX;
    private static int cameraY;
    private static short[] animFrames;
    public static int currentLevel2;
    private static BitmapFont[] hudSprites;
    private static BitmapFont[] effects;
    private static short[] shortcutTable;
    private static boolean soundOn;
    private static boolean soundOn2;
    private static boolean closeDone;
    private static boolean dirty3;
    private static int anchorY;
    private static int[] cellIndexes;
    private static int columnCount;
    private static int columnCount2;
    private static int offsetX;
    private static int focusIndex;
    static int activeItem;
    private static int bossHealth;
    private static int bossTimer;
    private static int clearFlag;
    private static int animFrame;
    private static int cursorY;
    private static int lastTime;
    private static int cursorIndex;
    private static byte[] cellMask;
    private static int delayTicks;
    private static short[] charTable;
    private static short[][] itemTable;
    private static short[] charStats;
    private static short[][] enemyX;
    private static short[][] cellRecords;
    private static short[][] animTable;
    private static short[] tileInfo;
    private static short[][] attackTable;
    public static int[] typeMap;
    public static int[] classMap;
    private static short statusFlags;
    private static short[] animTable2;
    private static boolean hasSave;
    public static boolean audioReady;
    private static BitmapFont[] animations;
    private static short[] boundX;
    private static int[][] frameCounts;
    private static byte[] extraData;
    private static byte[][] dataPages;
    private static Image backImage;
    private static Graphics overlayGraphics;
    private static int cellW;
    private static int cellH;
    public static Actor[] actors;
    public static Actor player;
    private static int actorCount;
    private static short[] actorSlots;
    private static BitmapFont[] actorImages;
    private static long[][] bridgeData;
    private static int[] groupSizes;
    public static int[] entryStates;
    public static boolean[] dirtyFlags;
    public static boolean fadeOut;
    private static int animTick3;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] depths;
    private static int[] cellKinds;
    private static int[] cellColors;
    private static int[] cellSizes;
    private static int[] cellAlphas;
    private static int[] gridFlagB;
    private static int accelX;
    private static int accelY;
    private static short[][] cellStates;
    private static int currentIndex;
    private static int clipHeight;
    private static BitmapFont dialog;
    private static BitmapFont activeItem2;
    private static short[] enemyCodesC;
    private static int[] enemyValues;
    private static short barTarget;
    private static short barValue;
    private static int bossPhase;
    private static int bossStep;
    private static boolean bossActive;
    private static int bossCooldown;
    private static int anchorRow;
    private static int panelX;
    private static int panelY;
    private static int arrowX;
    private static int arrowY;
    private static boolean bossDefeated;
    private static int playerFrame;
    private static int pendingScroll;
    private static boolean busy;
    private static boolean confirmed;
    private static short[] creditX;
    private static short[][] commandTable;
    private static boolean[] animateFlags;
    private static short[][] actionTable;
    private static short[][] buttonText;
    private static int[] actionIndex;
    private static short[] buttonTable;
    private static int lastTick;

    // Loading state: phase 2 runs one load step per call, phase 3 paints the progress screen,
    // phases 0, 1, 4 and 5 handle entering, resetting and leaving the state.
    private static void runState(int state, int phase) {
        if (phase == 2) {
            short stateId = enemyCodesC[barValue];
            // Each call runs the step picked by barValue; enemyCodesC holds the step ids and
            // enemyValues holds the matching argument, both read at the same index.
            int param = enemyValues[barValue];
            switch (stateId) {
                case 0:
                    // The back buffer is created once and reused; cellW and cellH follow its
                    // 192x144 size.
                    if (backImage == null) {
                        backImage = Image.createImage(192, 144);
                        cellW = 192;
                        cellH = 144;
                    }
                    if (overlayGraphics == null) {
                        overlayGraphics = backImage.getGraphics();
                    }
                    break;
                case 1:
                    actionCodes[24] = allocateSprite(3);
                    actionCodes[25] = allocateSprite(1);
                    actionCodes[20] = allocateSprite(25);
                    actionCodes[21] = allocateSprite(26);
                    actionCodes[18] = allocateSprite(14);
                    actionCodes[19] = allocateSprite(15);
                    actionCodes[22] = allocateSprite(16);
                    actionCodes[23] = allocateSprite(17);
                    actionCodes[16] = allocateSprite(2);
                    actionCodes[17] = allocateSprite(0);
                    actionCodes[13] = allocateSprite(8);
                    actionCodes[12] = allocateSprite(7);
                    actionCodes[15] = allocateSprite(21);
                    actionCodes[14] = allocateSprite(20);
                    cellStates = new short[5][6];
                    cellKinds = new int[5];
                    cellColors = new int[5];
                    cellSizes = new int[5];
                    cellAlphas = new int[5];
                    cellX = new int[5];
                    cellY = new int[5];
                    depths = new int[5];
                    gridFlagB = new int[5];
                    // All 30 cell state entries start at -1, and the current index starts at -1.
                    for (int i = 0; i < 5; i++) {
                        for (int j = 0; j < 6; j++) {
                            cellStates[i][j] = -1;
                        }
                        gridFlagB[i] = 0;
                    }
                    currentIndex = -1;
                    break;
                case 2:
                    for (int i = 0; i < archiveCache.length; i++) {
                        loadDataBlock(i);
                    }
                    break;
                case 3:
                    loadDataBlock(param);
                    break;
                case 4:
                    initGame();
                    break;
                case 5:
                    clearFlag = 1;
                    animFrames[0] = 0;
                    animFrames[1] = 16;
                    animFrames[2] = (short) 176;
                    animFrames[3] = (short) 144;
                    // Bit 3 of statusFlags selects 19; otherwise 3.
                    currentLevel2 = (statusFlags & 8) == 8 ? 19 : 3;
                    break;
                case 6:
                    // param packs the target slot in its high 16 bits and the resource id in its
                    // low 16 bits; (2 << 16) | 40 loads id 40 into hudSprites[2].
                    hudSprites[param >> 16] = loadFont(param & 0xffff, -1, true, 0);
                    break;
                case 7:
                    SoundPlayer.reset();
                    loadDataBlock(13);
                    SoundPlayer.load(84);
                    SoundPlayer.load(85);
                    SoundPlayer.load(86);
                    SoundPlayer.load(87);
                    SoundPlayer.load(88);
                    // Block 13 is loaded only for these sound loads and cleared right after, so it
                    // is not kept in archiveCache.
                    archiveCache[13] = null;
                    break;
                case 8:
                    initChunkTable();
                    break;
                case 9: {
                    byte[] commData = getArchive(43);
                    // The reads below must follow the order in which the values sit in the block.
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(commData));
                    actionTable = readShortTable(stream, 3);
                    buttonText = readShortTable(stream, 8);
                    creditX = readShortArray(stream, 14);
                    commandTable = readShortTable(stream, 4);
                    buttonTable = readShortArray(stream, 3);
                    animateFlags = new boolean[2];
                    break;
                }
                case 10:
                    if (dialog == null) {
                        dialog = loadFont(117, 0, true, 0);
                    }
                    break;
                case 11: {
                    // Same packing as step 6: the slot is in the high half and the id in the low
                    // half.
                    int effectIdx = param >> 16;
                    int effectId = param & 0xffff;
                    if (effects[effectIdx] == null) {
                        effects[effectIdx] = loadFont(effectId, 0, true, 0);
                    }
                    break;
                }
                case 12:
                    if (bossActive) {
                        if (isKeyPressed(262176)) {
                            popState();
                        }
                        // Returning here skips barValue++, so this step repeats on every call
                        // until the key press pops the state.
                        return;
                    }
                    if (actionIndex[state] == 12) {
                        setCellHighlight(12, 13, true);
                        setCellHighlight(12, 12, true);
                        setCellHighlight(12, 14, false);
                        bossActive = true;
                        firstRun = true;
                        // The returns below also skip the bar advance and the setBit after the
                        // switch.
                        return;
                    } else {
                        popState();
                        return;
                    }
                case 13:
                    disableAll();
                    break;
                case 14: {
                    byte[] data = getArchive(49);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    animTable2 = readShortArray(dis, 1);
                    int size = 0;
                    // Relies on step 23 having filled groupSizes and dataPages, so step 23 must
                    // run before this one. Entries 12 onward of animTable2 get group size plus
                    // page length. The total is the sum of the group sizes; {3, 5} gives 8
                    // entries.
                    for (int i = 0; i < groupSizes.length; i++) {
                        size += groupSizes[i];
                        animTable2[i + 12] = (short) (groupSizes[i] + dataPages[i].length);
                    }
                    entryStates = new int[size];
                    dirtyFlags = new boolean[size];
                    for (int i = 0; i < size; i++) {
                        entryStates[i] = -1;
                        dirtyFlags[i] = true;
                    }
                    buildSlotIndex();
                    break;
                }
                case 15:
                    loadSave();
                    break;
                case 16:
                    resetSaveData();
                    writeHeaderSection();
                    saveRecords();
                    break;
                case 17:
                    // Clears bit 0 of statusFlags before the save is written, so the saved flags
                    // have that bit off.
                    statusFlags = (short) (statusFlags & ~1);
                    enableAll();
                    saveRecords();
                    break;
                case 18:
                    buildLinks();
                    writeSection(2);
                    disableGroup();
                    enableGroup();
                    buildVisibleList();
                    // fadeOut makes the overlay redraw happen only the first time this step runs.
                    if (!fadeOut) {
                        resetCellViewport(-1);
                        drawMap(overlayGraphics, true);
                        fadeOut = true;
                    }
                    break;
                case 19:
                    if (player.soundIds[12] != -1) {
                        SoundPlayer.load(player.soundIds[12]);
                        dirty2 = true;
                    }
                    break;
                case 20: {
                    Actor a = actors[param];
                    if (actorImages == null) {
                        actorImages = new BitmapFont[actorCount];
                    }
                    if (a.hasImage()) {
                        short slot = a.imageSlot;
                        BitmapFont image = actorImages[a.imageSlot];
                        int imageId = a.getImageId();
                        if (a.hasImage() && image == null) {
                            image = loadFont(imageId, -1, true, 0);
                            image.setFrame(0);
                        }
                        actorImages[slot] = image;
                    }
                    actorCount = 0;
                    actorSlots = null;
                    break;
                }
                case 21: {
                    initTiles();
                    int sprIdx = 0;
                    loadMapInfo();
                    break;
                }
                case 22: {
                    byte[] commData = getArchive(50);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    try {
                        // A failed read is swallowed, so fields not yet reassigned keep their
                        // earlier values.
                        typeMap = readIntArray(dis, 1);
                        classMap = readIntArray(dis, 1);
                        extraData = readByteArray(dis, 1);
                    } catch (Exception e) {
                    }
                    byte[] extraTable = getArchive(83);
                    DataInputStream extraDis = new DataInputStream(new ByteArrayInputStream(extraTable));
                    try {
                        readShortArray(extraDis, 1);
                    } catch (Exception e) {
                    }
                    break;
                }
                case 23: {
                    byte[] commData = getArchive(44);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    charStats = readShortArray(dis, 12);
                    enemyX = readShortTable(dis, 1);
                    cellRecords = readShortTable(dis, 1);
                    // charStats is read as 12-short records: field 10 is a group's entry count and
                    // field 11 its page size in bytes. Group 2 uses charStats[34] and
                    // charStats[35]. A trailing partial record is dropped by the division.
                    groupSizes = new int[charStats.length / 12];
                    dataPages = new byte[groupSizes.length][];
                    for (int i = 0; i < groupSizes.length; i++) {
                        groupSizes[i] = (int) charStats[i * 12 + 10];
                        dataPages[i] = new byte[charStats[i * 12 + 11]];
                    }
                    break;
                }
                case 24:
                    loadTileTable(param);
                    break;
                case 25:
                    buildSprites(param, 25);
                    break;
                case 26:
                    buildSprites(param, 26);
                    break;
                case 27:
                    buildSprites(param, 27);
                    break;
                case 28:
                    buildSprites(param, 28);
                    break;
                case 29:
                    buildSprites(param, 29);
                    break;
                case 30:
                    buildSprites(param, 30);
                    break;
                case 32:
                    buildSprites(param, 32);
                    break;
                case 33:
                    buildSprites(param, 33);
                    break;
                case 34:
                    buildSprites(param, 34);
                    break;
                case 35:
                    buildSprites(param, 35);
                    break;
                case 37:
                    prepareLevel();
                    break;
                case 39:
                    loadTileGrid(param);
                    break;
                case 40: {
                    byte[] commData = getArchive(47);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    attackTable = readShortTable(dis, 4);
                    resetCursor();
                    break;
                }
                case 41:
                    loadScripts(param);
                    lastSelectedItem = currentLevel;
                    break;
                case 42: {
                    byte[] commData = getArchive(45);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    itemTable = readShortTable(dis, 2);
                    charTable = readShortArray(dis, 3);
                    readShortTable(dis, 1);
                    break;
                }
                case 43: {
                    byte[] commData = getArchive(46);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    tileInfo = readShortArray(dis, 6);
                    resetCursor();
                    break;
                }
                case 45:
                    // The break still lets barValue advance, so the step is skipped rather than
                    // repeated.
                    if (bossPhase == 4) break;
                    queueItem(12);
                    // animTable[0][0] is used as a count that shifts every later read by twice its
                    // value; with 3 this reads [7] and [8].
                    setCellValue(1, 12, 8, animTable[0][1 + (animTable[0][0] << 1)]);
                    setCellValue(1, 12, 9, animTable[0][2 + (animTable[0][0] << 1)]);
                    setCellValue(1, 12, 5, 0);
                    // Picks one (value, id) pair from the pairs stored after offset 22 plus twice
                    // animTable[0][0], cycling with frameCounter. For example, a row length of 40
                    // with animTable[0][0] = 3 gives (40 - 28) / 2 = 6 pairs, and frameCounter 13
                    // gives 13 % 6 = 1, so animIdx = 24 and it reads [30] and [31]. The row must
                    // hold at least one pair past that header, or the modulo divides by zero.
                    int animIdx = 22 + ((frameCounter % ((animTable[0].length - (22 + (animTable[0][0] << 1))) / 2)) << 1);
                    setCellValue(1, 12, 10, animTable[0][animIdx + 1 + (animTable[0][0] << 1)]);
                    bossStep = animTable[0][animIdx + (animTable[0][0] << 1)];
                    // With no current level, field 11 is set to -1 instead of a text id taken from
                    // field 2 of the level's 12-short record.
                    if (currentLevel != -1) {
                        short textId = charStats[currentLevel * 12 + 2];
                        short itemId = charTable[264];
                        if (currentLevel == 5 && itemId == 288) {
                            textId = 8983;
                        }
                        setCellValue(1, 12, 11, textId);
                        break;
                    }
                    setCellValue(1, 12, 11, -1);
                    break;
                case 46:
                    releaseChunk(param, -1);
                    break;
                case 48:
                    if (param != -1) {
                        releaseChunk(0, param);
                    }
                    break;
                case 50:
                    replaceState(31, false);
                    // Returns before barValue++, so the step cursor does not move once the state
                    // is replaced.
                    return;
                case 51:
                    archiveCache[param] = null;
                    break;
                case 52:
                    clearArchiveCache();
                    break;
                case 53:
                    releaseChunk(6, -1);
                    break;
                case 54: {
                    byte[] commData = getArchive(48);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(commData));
                    try {
                        animTable = readShortTable(dis, 1);
                    } catch (Exception e) {
                    }
                    break;
                }
                case 55:
                    SoundPlayer.stop();
                    break;
                case 57:
                    runConditionsA(bridgeData, -1L, -1);
                    break;
                default:
                    break;
            }
            // Only a state whose action index is 12 gets bit 6 set after each step that falls
            // through here.
            if (actionIndex[state] != -1 && actionIndex[state] == 12) {
                setBit(actionIndex[state], 6);
            }
            // Moves to the next step; the bar drawn in phase 3 uses this same counter.
            barValue++;
            return;
        }
        if (phase == 3) {
            if (actionIndex[state] != -1) {
                paintCell(actionIndex[state], 0, 0);
            } else if (bossPhase == 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.fillRect(0, 0, 176, 208);
                if (fonts[0] != null) {
                    if (activeItem2 != null) {
                        // The item sprite is freed before the loading text is drawn, and it is not
                        // recreated here.
                        freeSequence(findSpriteBySequence(activeItem2, 0));
                        activeItem2.clearPixelData();
                        activeItem2 = null;
                    }
                    fonts[0].drawText(screenGraphics, getChunk(5891), 88, 104, 3);
                    screenGraphics.setColor(-38400);
                    // The bar grows out from x = 88, half of the 176-pixel width. With barValue 10
                    // it starts at x = 78 and is 21 pixels wide; the outline uses barTarget the
                    // same way.
                    screenGraphics.fillRect(88 - barValue, 179, (barValue << 1) + 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(88 - barTarget, 179, barTarget << 1, 3);
                }
            } else if (bossPhase == 2) {
                drawTextResource(5891, 0, 152, 176, 6, 2304, false);
            }
            if (bossPhase == 1) {
                // The bar is clamped to 58 per side, so it spans at most 116 pixels, and the fill
                // never goes past the outline.
                short maxVal = (short) (58 < barTarget ? 58 : barTarget);
                short displayVal = (short) (maxVal < barValue ? maxVal : barValue);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(-38400);
                screenGraphics.fillRect(88 - displayVal, 171, displayVal << 1, 3);
                screenGraphics.setColor(-2236963);
                screenGraphics.drawRect(88 - maxVal, 171, (maxVal << 1) - 1, 3);
            }
            return;
        }
        if (phase == 0) {
            SoundPlayer.stop();
            // Restarts the step cursor, so loading begins again at the first step.
            barValue = (short) 0;
            if (bossPhase != 0 && bossPhase != 2) {
                setCellHighlight(12, 12, false);
                setCellHighlight(12, 13, false);
                setCellHighlight(12, 6, true);
                setCellHighlight(12, 14, true);
                setCellHighlight(12, 5, true);
            }
            if (bossPhase == 1) {
                releaseEffect(2);
            }
            return;
        }
        if (phase == 1) {
            bossStep = -1;
            barTarget = (short) 0;
            if (confirmed) {
                releaseEffect(2);
                return;
            }
            return;
        }
        if (phase == 5) {
            bossActive = false;
            firstRun = false;
            return;
        }
        if (phase == 4) {
            // Sprite slot 3 is released only when one is held, and the slot keeps what
            // releaseSprite returns.
            if (actionCodes[3] != -1) {
                releaseCache(animations[actionCodes[3]]);
                actionCodes[3] = releaseSprite(actionCodes[3]);
            }
            firstRun = true;
            return;
        }
    }

    /**
     * Sizes the chunk table from the leading int of each of the 8 data files. An exception stops
     * the summing, so the table only covers the files read before the failure. Counts 10 and 6 in
     * the first two files, followed by a failure on the third, give 16 slots.
     */
    private static void initChunkTable() {
        mapLayers = null;
        int loadedBlocks = 0;
        try {
            for (int i = 0; i < 8; i++) {
                DataInputStream dis = openDataFile(i + 0);
                loadedBlocks += dis.readInt();
                dis.close();
            }
        } catch (Exception e) {
        }
        mapLayers = new byte[loadedBlocks][][];
    }

    /**
     * Loads the archive, then finds base, the first index in saveData whose byte equals
     * archiveIdx; if none matches, base is saveData.length. For example, saveData {0,0,0,1,1} with
     * archiveIdx 1 gives base 3.
     */
    private static void releaseChunk(int archiveIdx, int chunkIdx) {
        loadDataBlock(archiveIdx);
        int base = 0;
        for (; base < saveData.length; base++) {
            if (saveData[base] == archiveIdx) break;
        }
        // A non-negative chunkIdx is used as an absolute index, not an offset from base. Otherwise
        // one chunk is loaded for each entry of the archive, starting at base.
        if (chunkIdx >= 0) {
            loadChunk(chunkIdx);
        } else {
            for (int i = 0; i < archiveCache[archiveIdx].length; i++) {
                loadChunk(base + i);
            }
        }
        // The archive block is dropped in both cases; the chunks stay cached in mapLayers.
        archiveCache[archiveIdx] = null;
    }

    // A chunk is an unsigned-short entry count, then entries with a byte length
    // (255 means an unsigned-short length follows) and their bytes.
    private static byte[][] loadChunk(int rawIdx) {
        int i = rawIdx;
        // Chunks are cached, so a slot that is already filled is returned without reading.
        if (mapLayers[rawIdx] == null) {
            try {
                DataInputStream dis = openDataStream(i);
                int count = dis.readUnsignedShort();
                byte[][] data = new byte[count][];
                for (int j = 0; j < data.length; j++) {
                    int size = dis.readUnsignedByte();
                    // An escape byte of 255 followed by the unsigned short 300 means the entry has
                    // 300 bytes.
                    if (size == 255) {
                        size = dis.readUnsignedShort();
                    }
                    data[j] = new byte[size];
                    dis.readFully(data[j]);
                }
                mapLayers[rawIdx] = data;
                dis.close();
            } catch (Exception e) {
            }
        }
        return mapLayers[rawIdx];
    }

    private static void resetCursor() {
        bossCooldown = 0;
        anchorRow = 0;
    }

    /**
     * Both cursors start at the same row, so the scroll animation does not fire until they differ.
     */
    private static void initScroll(int startIdx) {
        bossCooldown = startIdx;
        anchorRow = startIdx;
        bossDefeated = false;
        setSpriteFlag(actionCodes[4], true);
        actionCodes[7] = releaseSprite(actionCodes[7]);
        // cellIndexes holds record offsets into tileInfo, so + 3 reads field 3 of the focused
        // 6-short record. The row passes through wrapIndex with bounds 0 and columnCount - 1.
        setCellValue(1, 8, 7, tileInfo[cellIndexes[wrapIndex(anchorRow + playerFrame, 0, columnCount - 1)] + 3]);
    }

    private static void scrollBy(int dir) {
        // Input is ignored while busy; lastTick is not updated either.
        if (busy) {
            return;
        }
        // The arrow moves half a row (13 px) when one full 26-pixel row in that direction stays
        // strictly inside the panel. With panelY 20 and columnCount2 4 the bounds are 30 and 134,
        // so arrowY 40 moving down goes to 53. Otherwise the arrow stays and the list index moves
        // by one.
        if (arrowY + dir * 26 > panelY + 10 && arrowY + dir * 26 < panelY + 10 + columnCount2 * 26) {
            arrowY += (dir * 26) >> 1;
            pendingScroll = dir;
            bossDefeated = false;
            setSpritePosition(actionCodes[4], arrowX, arrowY);
        } else {
            pendingScroll = 0;
            anchorRow = wrapIndex(bossCooldown + dir, 0, columnCount - 1);
            bossDefeated = true;
        }
        lastTick = frameCounter;
        // The scroll animation plays only when the list itself moved and landed on a different
        // row. With a single visible row the index wraps back onto itself, so nothing is created.
        if (anchorRow != bossCooldown && bossDefeated) {
            int imgIdx = 0;
            int animDir = 0;
            // A step of exactly +1 after wrapping uses image 1 at the lower position; any other
            // change uses image 0 near the top.
            if (anchorRow != wrapIndex(bossCooldown + 1, 0, columnCount - 1)) {
                animDir = 0 + 4;
                imgIdx = 0;
            } else {
                animDir = 118 + offsetX * 26 + focusIndex * 26 + 4;
                imgIdx = 1;
            }
            createSpriteInternal(hudSprites[4], 0, panelX + 8, panelY + animDir, imgIdx, 5, 1, false, false, -1, -1, 0, 0, 2);
            setSpriteDir(actionCodes[4], 2);
        }
    }

    /**
     * tileInfo is read as 6-short records, and bit 0 of a record's first short marks it as listed.
     * cellIndexes stores record offsets, not record numbers; flagged records 0 and 2 give {0, 12}
     * with columnCount 2. cellIndexes must be at least as long as the number of flagged records.
     */
    private static void buildVisibleList() {
        columnCount = 0;
        for (int i = 0; i < tileInfo.length / 6; i++) {
            int index = i * 6;
            if ((tileInfo[index] & 1) == 1) {
                cellIndexes[columnCount] = index;
                columnCount++;
            }
        }
    }
}
