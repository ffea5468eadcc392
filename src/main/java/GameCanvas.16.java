import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * All game state lives in static fields, shared by every user of the class.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static GameCanvas instance;
    private static Graphics screenGraphics;
    private static int frameCounter = 0;
    private static int frameDelta = 0;
    private static long startTime = 0;
    private static int[] tileIds;

    private static int stackTop;
    private static int[] slotFlags;
    private static int[] frameAddresses;
    private static byte[] scriptBytes;
    private static int  writePos;
    private static boolean dirty;
    public static byte[] saveData;
    private static int scrollX2;
    private static int cursorY2;
    private static Graphics backBuffer;

    private static boolean busy2;
    private static short[] actionCodes;

    public static int offsetY;
    public static int viewHeight;
    public static int clipX3;

    private static int cursorX;
    private static int bulletCount;

    public static int currentLevel;
    public static int lastStateIdHolder;

    private static int cameraX; private static int cameraY;
    public static int[] bonusTable2;
    private static BitmapFont[] effects;
    private static short[] itemFlags;
    private static boolean soundOn;
    private static boolean autoFire;
    private static boolean dirty4;


    private static int anchorX;
    private static int anchorY;
    private static int offsetX;
    static int activeItem2;
    private static boolean soundOn3;
    private static int bossTimer;
    private static int lastTime;
    private static byte[] cellMask;
    private static short[][] itemTable;
    private static short[] charStats;
    private static short[][] animTable;
    private static short[][] keyBindings;
    private static short[] animTable2;
    private static short[] activeList;

    private static BitmapFont[] animations;
    private static short[] frameTable2;
    private static short[] boundY;
    private static byte[] nextModes;
    private static short entityCount;
    private static Actor[] groupA;
    private static Actor[] effectEntities;

    private static Actor[] actorPool;

    private static Actor[] doorEntities;
    private static Actor[] chestEntities;
    private static Actor[] bossTypes;
    public static Actor player;
    private static int fadeStep;
    private static int actorCount;
    private static long[][] bridgeData;
    private static short[][][][][] animationTable;

    private static int animTick2;
    private static int itemSlot;

    private static int cursorUnit;
    private static boolean battleOver2;
    private static boolean exiting;
    private static int attackMode;
    private static int prevState;
    private static int pendingX;
    private static int activeSlot;
    private static int queuedSound;
    private static int frameIndex;
    private static int filteredCount;

    private static int matchedCount;
    private static int cycleLength;

    private static long lastTimeMs;

    private static BitmapFont activeEnemy;
    private static short backdropId;
    public static boolean autoBattle;
    private static int[] enemyCounts;
    private static short[] actorTiles;
    private static short[] enemyCodesB;
    private static int activeActor;
    private static short[] enemyCodesC;
    private static int[] enemyValues;
    private static short barTarget;
    private static int bossPhase;
    private static short[][] actionTable;

    private static int[] actionIndex;



    private static int[] animFrame3;
    private static byte activeSlot2;
    private static boolean clipEnabled;

    /**
     * Handler for one slot, dispatched by phase. Phase 0 sets up from the script, 2 runs input and
     * the per-frame mode machine, and 3 draws. Phases 1 and 4 tear down, and 5 reloads level tiles
     * and pushes a frame at the player position.
     */
    private static void handleEvent(int slot, int phase) {
        if (phase == 2) {
            updatePlayerMovement();
            updateEntries();
            // The mode machine advances only on a frame with no busy flag, no active entry and an
            // empty stack, so each step waits for pending work. Movement and entries still update
            // every frame.
            if (!busy2 && !hasActiveEntry() && isStackEmpty()) {
                // lastTimeMs is stamped only on the frame that enters mode 1 or 2, because
                // prevState is updated right after. Staying in a mode keeps the old stamp.
                if (attackMode != prevState) {
                    if ((attackMode == 1) || (attackMode == 2) ) {
                        lastTimeMs = System.currentTimeMillis();
                    }
                }
                prevState = attackMode;
                setCurrentSlot(-1, 0);
                // This consumes, once, the actor stored by mode 4 on an earlier frame.
                if (activeActor != -1) {
                    setEntryState(lastStateIdHolder, actorPool[activeActor].index, 6, -1, true);
                    buildQueue();
                    activeActor = -1;
                }
                // Transitions: 1 goes to 2; 2 goes to 3 or back to 1; 3 goes to 4, 2 or 1; 4 goes
                // to 3 or 1. Mode 0 does nothing, and mode 5 only hides the highlight and the two
                // sprites.
                switch (attackMode) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        // With one match or none, the menu is skipped and mode 2 starts from slot
                        // 0.
                        if (matchedCount > 1) {
                            setCellHighlight(3,0,true);
                            setCellHighlight(actionIndex[stackTop],1,true);
                            setCellValue(1,8,7,5892);
                            if (isTimeUp()) {
                                if (isMenuActive(4352)) {
                                    canMoveNext(1);
                                } else
                                if (isMenuActive(1028)) {
                                    canMovePrevious(1);
                                } else if (isMenuActive(262176)) {
                                    setCellHighlight(3,0,false);
                                    setCellHighlight(3,1,false);
                                    setSpriteFlag(actionCodes[22],false);
                                    setSpriteFlag(actionCodes[23],false);
                                    activeSlot = animFrame3[activeSlot2];
                                    attackMode = 2;
                                    updateTarget();
                                    buildQueue();
                                    runConditionsA(bridgeData,-1L,-1);
                                } else if (isMenuActive(65536)) {

                                }
                            }
                        } else {
                            setCellHighlight(3,0,false);
                            setCellHighlight(3,1,false);
                            setSpriteFlag(actionCodes[22],false);
                            setSpriteFlag(actionCodes[23],false);
                            activeSlot = 0;
                            attackMode = 2;
                            updateTarget();
                            buildQueue();
                            runConditionsA(bridgeData,-1L,-1);
                        }
                        break;
                    }
                    case 2: {
                        // With one filtered choice or none, frameIndex is forced to 0 and mode 3
                        // starts without a menu.
                        if (filteredCount <= 1) {
                            setCellHighlight(3,0,false);
                            setSpriteFlag(actionCodes[22],false);
                            setSpriteFlag(actionCodes[23],false);
                            frameIndex = 0;
                            short i = enemyCodesB[frameIndex];
                            int j = findRecord(keyBindings,i);
                            short k = keyBindings[j][3];
                            short l;
                            // Fields of a keyBindings record hold indices of other records. Field
                            // 0 of the linked record is the value given to selectItem, and only
                            // values above 0 are used.
                            if ((l = keyBindings[k][0]) > 0) {
                                selectItem(l);
                            }
                            attackMode = 3;
                            runConditionsA(bridgeData,-1L,-1);
                        } else if (queuedSound > -1) {
                            selectItem(queuedSound);
                            queuedSound = -1;
                        } else {
                            setCellHighlight(3,0,true);
                            setCellHighlight(actionIndex[stackTop],1,true);
                            setCellValue(1,8,7,5892);
                            short i = actorTiles[activeSlot];
                            Actor ent = actorPool[i];
                            setCurrentSlot(ent.values[0],0);
                            if (isTimeUp()) {
                                if (isMenuActive(4352)) {
                                    canMoveNext(1);
                                } else
                                if (isMenuActive(1028)) {
                                    canMovePrevious(1);
                                } else if (isMenuActive(262176)) {
                                    setCellHighlight(3,0,false);
                                    setCellHighlight(actionIndex[stackTop],1,false);
                                    setSpriteFlag(actionCodes[22],false);
                                    setSpriteFlag(actionCodes[23],false);
                                    setCurrentSlot(-1,0);
                                    frameIndex = animFrame3[activeSlot2];
                                    short j = enemyCodesB[frameIndex];
                                    int k = findRecord(keyBindings,j);
                                    short l = keyBindings[k][3];
                                    short m;
                                    if ((m = keyBindings[l][0]) > 0) {
                                        selectItem(m);
                                    }
                                    attackMode = 3;
                                    runConditionsA(bridgeData,-1L,-1);
                                } else if (isMenuActive(65536)) {
                                    attackMode = 1;
                                    updateTarget();
                                    buildQueue();
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        Actor ent2 = chestEntities[findTargetIndex(enemyCodesB[frameIndex])];
                        boolean flag = ent2.values[1] == 1;
                        if (filteredCount > 1) {
                            short i = actorTiles[activeSlot];
                            Actor ent = actorPool[i];
                            // recordMove runs only after a menu with several filtered choices, and
                            // only when attrs[6] bit value 2 is clear.
                            if (((short) ent.attrs[6] & 2) == 0) {
                                recordMove(flag);
                            }
                        }
                        int i1;
                        if (flag) {
                            short k = enemyCodesB[frameIndex];
                            int l = findRecord(keyBindings,k);
                            // More than 4 fields means field 4 exists. When it does, attackMode is
                            // left unchanged here; otherwise mode 4 follows.
                            if (keyBindings[l].length-1 > 3) {
                                short m = keyBindings[l][4];
                                short n = keyBindings[m][0];
                                selectItem(n);
                            } else {
                                i1 = 4;
                                attackMode = i1;
                            }
                        } else {
                            // Without the flag, control returns to mode 2 if several filtered
                            // choices remain, else to mode 1.
                            i1 = filteredCount > 1 ? 2 : 1;
                            attackMode = i1;
                        }
                        runConditionsA(bridgeData,-1L,-1);
                        break;
                    }
                    case 4: {
                        int k;
                        int n = findRecord(keyBindings, (short) actorPool[actorTiles[activeSlot]].attrs[1]);
                        int last;
                        if ((last = keyBindings[n].length-1) >= 3) {
                            short i1 = keyBindings[n][last];
                            short i2 = keyBindings[i1][0];
                            int m = -1;
                            // look up the door entry with this id
                            for (int i3 = 0; i3 < doorEntities.length; i3++) {
                                Actor ent = doorEntities[i3];
                                if ((short) ent.attrs[1] == i2) {
                                    m = i3;
                                    break;
                                }
                            }
                            // With a matching door, k is 1 only when pendingX equals that door's
                            // values[0]. With no matching door, k is 1 whatever pendingX holds.
                            // Records with fewer than 4 fields always give 0.
                            if (m >= 0) {
                                Actor ent = doorEntities[m];
                                k = pendingX == ent.values[0] ? 1 : 0;
                            } else {
                                k = 1;
                            }
                        } else {
                            k = 0;
                        }
                        // Both counters move only for a real choice (pendingX not -1) on an actor
                        // whose attrs[6] bit value 2 is clear. Index 21 counts matches and index
                        // 22 counts every such choice.
                        if ((pendingX != -1) && (((short) actorPool[actorTiles[activeSlot]].attrs[6] & 2) == 0)) {
                            if (k != 0) {
                                itemFlags[21]++;
                            }
                            itemFlags[22]++;
                        }
                        int i;
                        int j;
                        if (k == 0) {
                            i = frameCounter;
                            i %= cycleLength;
                            j=cursorUnit;
                            n = findRecord(keyBindings,j);
                            short i1 = keyBindings[n][2];
                            int i5 = keyBindings[i1].length-1;
                            // This counts back from the last field of the linked record by
                            // frameCounter modulo cycleLength. With 6 fields and a remainder of 1,
                            // the field at index 4 is used. cycleLength must be nonzero, and the
                            // remainder must stay below the field count.
                            i5 -= i;
                            n = keyBindings[i1][i5];
                            j = keyBindings[n][0];
                            int i8 = -1;
                            // look up the boss entry with this id
                            for (i5 = 0; i5 < bossTypes.length; i5++) {
                                Actor ent = bossTypes[i5];
                                if ((short) ent.attrs[1] == j) {
                                    i8 = i5;
                                    break;
                                }
                            }
                            // The id read from the record must be present in bossTypes, because i8
                            // is used here without a check.
                            i5 = bossTypes[i8].values[1];
                            if (itemSlot >= 0) {
                                int i7 = bossTypes[i8].values[2];
                                setCellValueFlags(i5,(i7==0) ? 16 : 0,itemSlot,0,0,0);
                            }
                            attackMode = 3;
                            pendingX = -1;
                        } else {
                            // The actor is stored here rather than acted on. The next quiet frame
                            // of phase 2 passes it to setEntryState with 6 and then clears it.
                            activeActor = actorTiles[activeSlot];
                            int i4 = findRecord(keyBindings, (short) actorPool[actorTiles[activeSlot]].attrs[1]);
                            if (keyBindings[i4].length-1 >= 4) {
                                short l4 = keyBindings[keyBindings[i4][4]][0];
                                selectItem(l4);
                            }
                            attackMode = 1;
                            updateTarget();
                            pendingX = -1;
                        }
                        runConditionsA(bridgeData,-1L,-1);
                        break;
                    }
                    case 5: {
                        setCellHighlight(3,0,false);
                        setSpriteFlag(actionCodes[22],false);
                        setSpriteFlag(actionCodes[23],false);
                        break;
                    }
                }
            }
            advanceFrame(frameDelta);
            handleFireInput();
        } else if (phase == 3) {
            if ((attackMode == 1) || (attackMode == 2)) {
                // activeSlot2 selects the animFrame3 entry: 3 while mode 1 or 2 is active, else 0.
                activeSlot2 = 3;
            } else {
                activeSlot2 = 0;
            }
            updatePreviousEntry(slot, 3);
            int compare = 0;
            if (attackMode == 2) {
                int i = enemyCodesB[animFrame3[activeSlot2]];
                Actor ent = findSpriteById(i);
                compare = ent.values[2];
            }
            if (actionIndex[stackTop] == 3) {
                if (attackMode != 2) {
                    compare = 0;
                }
                if (itemSlot >= 0) {
                    setClipPreset(backBuffer,0);
                    int j = bossTypes[0].values[2];
                    // With bossTypes[0].values[2] equal to 0, x is measured back from 176;
                    // otherwise it is measured forward from 0. An offset of 40 gives 136 or 40.
                    int i = (j == 0) ? 176 - getEntryB(itemSlot,compare) : 0 + getEntryB(itemSlot,compare);
                    // y is aligned to the bottom: offsetY 0, viewHeight 160 and an entry of 30
                    // give 131.
                    int k = offsetY + viewHeight - getEntryA(itemSlot,compare) + 1;
                    if (backdropId < 0) {
                        // The sprite is created once and afterwards only moved. Its frame is reset
                        // only when getTileWidth differs from compare, and phase 4 releases it.
                        backdropId = createSpriteInternal(activeEnemy,0,i,k,compare,5,3,false,false,-1,-1,0,(j == 0) ? 0 : 1,4);
                    } else {
                        setSpritePosition(backdropId,i,k);
                        if (getTileWidth(backdropId) != compare) {
                            setSpriteFrame(backdropId,compare,0);
                        }
                    }
                    setSpriteTarget(backdropId,0,-1);
                }
            }
            setFlag(3,1);
            paintCell(actionIndex[slot],0,0);
            pushKey(20);
        } else if (phase == 0) {
            queueItem(3);
            resetPanel(3);
            resetSequence(3);
            setSpriteFlag(actionCodes[22],false);
            setSpriteFlag(actionCodes[23],false);
            setCellHighlight(actionIndex[stackTop],1,false);
            // Two big-endian 32-bit values are read at this stack frame's address: itemSlot, then
            // cursorUnit. writePos ends 8 bytes further on.
            writePos = frameAddresses[stackTop];
            itemSlot = readInt32BE(scriptBytes,writePos);
            writePos += 4;
            cursorUnit = readInt32BE(scriptBytes,writePos);
            writePos += 4;
            attackMode = 1;
            pendingX = -1;
            activeSlot = -1;
            queuedSound = -1;
            // A cache is acquired only when none is held. Phase 1 releases it and sets it to null,
            // so the next entry acquires a new one. backdropId is reset only together with a new
            // acquisition.
            if ((activeEnemy == null) && (itemSlot >= 0)) {
                activeEnemy = acquireCache(animTable[itemSlot][3 + (animTable[itemSlot][0] << 1)]);
                backdropId = -1;
            }
            autoBattle = true;
            resolveTiles(itemSlot,enemyCounts);
            setSelection(0,actionTable[actionIndex[slot]][1]);
        } else if (phase == 1) {
            int i;
            if (enemyCounts != null) {
                for (i = 0; i < enemyCounts.length; i++) {
                    // Every entry is set to 6 before applyTiles; a null array is skipped.
                    enemyCounts[i] = 6;
                }
            }
            applyTiles(itemSlot,enemyCounts);
            releaseCache(activeEnemy);
            attackMode = 0;
            itemSlot = -1;
            cursorUnit = -1;
            pendingX = -1;
            activeSlot = -1;
            activeEnemy = null;
            activeActor = -1;
            // Records are saved only when lastStateIdHolder equals currentLevel.
            if (lastStateIdHolder == currentLevel) {
                enableGroup();
                saveRecords();
            }
            battleOver2 = true;
            exiting = true;
            autoBattle = false;
            clearOverlay(1);
            clipEnabled = false;
        } else if (phase == 5) {
            resolveTiles(itemSlot,enemyCounts);
            battleOver2 = true;
            exiting = true;
            setSpriteFlag(actionCodes[22],false);
            setSpriteFlag(actionCodes[23],false);
            setCellHighlight(actionIndex[stackTop],1,false);
            loadRowTiles(currentLevel);
            refreshColumnTiles();
            // On level 0 the first panel value is 0 instead of player.values[8].
            int i = currentLevel != 0 ? player.values[8] : 0;
            int j = player.values[9];
            setSlotPanels(5892,5,i,j);
            // buildQueue runs only when leaving from mode 1 or 5.
            if ((attackMode == 1) || (attackMode == 5)) {
                buildQueue();
            }
            activeItem2 = -1;
            // Position values are shifted left 8 bits, so 10 becomes 2560.
            i = player.values[4] << 8;
            j = player.values[5] << 8;
            int k = player.values[6];
            int l = 0;
            pushFrame(i,j,k,l,cursorX,0,bulletCount + offsetY,0);
            // This clears the four bits 16 to 19, then sets bit 18 alone.
            clearStackFlags(983040);
            addStackFlags(262144);
            setSoundFlag(false);
        } else if (phase == 4) {
            setSpriteFlag(actionCodes[22],false);
            setSpriteFlag(actionCodes[23],false);
            setCellHighlight(actionIndex[stackTop],1,false);
            setCellHighlight(3,0,false);
            popFrame(false,true);
            if (backdropId >= 0) {
                backdropId = releaseSprite(backdropId);
            }
        }
    }

    /**
     * Appends one code/value pair at barTarget and advances it. There is no bound check, so both
     * arrays need room for every event queued. The code is narrowed to byte, so codes above 127
     * would be stored negative; all codes used here are at most 57.
     */
    private static void queueEvent2(int i,int j) {
        enemyCodesC[barTarget] = (byte) i;
        enemyValues[barTarget] = j;
        barTarget++;
    }

    /**
     * Shared list appended by mode 0 of buildEventQueue, in this order.
     */
    private static void queueStartupEvents() {
        queueEvent2(23,-1);
        queueEvent2(55,-1);
        queueEvent2(42,-1);
        queueEvent2(43,-1);
        queueEvent2(40,-1);
        queueEvent2(54,-1);
    }

    /**
     * Modes 0 and 2 append fixed lists, and mode 1 appends one event 6 per short in archive 94.
     * Other modes append nothing. Only mode 2 sets bossPhase, to 0.
     */
    private static void buildEventQueue(int mode) {
        if (mode == 0) {
            queueEvent2(22,-1);
            queueEvent2(8,-1);
            queueEvent2(46,1);
            queueEvent2(46,2);
            queueEvent2(46,4);
            queueEvent2(3,7);
            queueEvent2(4,-1);
            queueEvent2(0,-1);
            queueEvent2(9,-1);
            queueStartupEvents();
            queueEvent2(14,-1);
            queueEvent2(15,-1);
            queueEvent2(13,-1);
        } else if (mode == 1) {
            byte[] bytes = getArchive(94);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            short[] data = readShortArray(dis,1);
            for (int i = 0; i < data.length; ++i) {
                // The low half is masked with 0xFFFF so a negative short does not sign-extend over
                // the index. Since & binds tighter than |, entry 2 holding -1 packs as 0x2FFFF.
                queueEvent2(6,i << 16 | data[i] & 0xFFFF);
            }
        } else if (mode == 2) {
            queueEvent2(51,7);
            queueEvent2(5,-1);
            queueEvent2(1,-1);
            queueEvent2(53,-1);
            queueEvent2(7,-1);
            queueEvent2(50,-1);
            bossPhase = 0;
        }
    }

    /**
     * charStats holds 12 shorts per level, so level 3 starts at 36 and w comes from index 39. This
     * sets entityCount from field 10 and bossPhase to 1.
     */
    private static void queueLevelEvents(int levelIndex, boolean i) {
        int j = levelIndex*12;
        short w = charStats[j+3];
        short m = charStats[j+5];
        short f = charStats[j+6];
        short v = charStats[j+4];
        entityCount = charStats[j+10];
        // This event is queued only when cameraY is 0 or more.
        if (cameraY > -1) {
            queueEvent2(45,-1);
        }

        // The arithmetic shift keeps the upper byte of field 7 with its sign.
        queueEvent2(48,charStats[j+7] >> 8);
        queueEvent2(55,-1);
        queueEvent2(3,26);

        queueEvent2(38,0);
        queueEvent2(24, m);

        queueEvent2(25,w);
        queueEvent2(26,w);
        queueEvent2(27,w);
        queueEvent2(28,w);
        queueEvent2(29,w);
        queueEvent2(30,w);
        queueEvent2(32,w);
        queueEvent2(33,w);
        queueEvent2(34,w);
        queueEvent2(35,w);
        queueEvent2(37,w);

        // One event 20 is queued per entity, numbered from 0, using the count just read.
        for (int k = 0; k < entityCount; k++) {
            queueEvent2(20,k);
        }
        queueEvent2(39,f);
        queueEvent2(21,-1);
        queueEvent2(41,v);
        queueEvent2(51,26);
        // This is checked against currentLevel, not the levelIndex argument.
        if ((currentLevel == 1) || (currentLevel == 12) || (currentLevel == 14)) {
            queueEvent2(10,-1);
        }
        queueEvent2(17,-1);
        queueEvent2(38,0);
        queueEvent2(18,-1);
        queueEvent2(19,-1);
        queueEvent2(57,-1);
        queueEvent2(12,-1);
        bossPhase = 1;
    }

    /**
     * Frees an effect's pixel data if an effect is present. The slot is set to null either way, so
     * a second call only sets null again.
     */
    private static void releaseEffect(int i) {
        if (effects[i] != null) {
            effects[i].clearPixelData();
        }
        effects[i] = null;
    }


}
