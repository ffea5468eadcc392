import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private static boolean started = false;
    private static int frameDelta = 0;
    private static int[] workBuffer;
    private static int stackTop;
    private static int[] auxOffsets;
    private static int[] scriptOffsets;
    private static byte[] scriptBytes;
    private static int scriptPos;
    private static boolean loaded = false;
    private static int originX;
    private static int originY;
    private static int originZ;
    private static byte[] layerData;
    private static short[] tileData;
    public static int viewWidth;
    public static int viewHeight;
    private static int cursorX;
    private static int offsetX;
    public static int currentLevel;
    private static int offsetY;
    private static boolean soundOn;
    public static int[] bonusTable2;
    private static int repaintFlags;
    private static boolean vibraOn;
    private static boolean menuOpen;
    private static boolean dialogOpen;
    private static boolean inputLocked;
    private static int tickCount;
    private static int stepCount;
    private static int waitTicks;
    private static int chosenUnit;
    private static byte[] mapLayer;
    private static byte[] mapFlags;
    private static short[] charTable;
    private static short[][] itemTable;
    private static short[][] eventTable;
    private static short[][] dialogTable;
    public static int[] sharedValues;
    private static short[][] keyBindings;
    private static byte gameState;
    private static short eventId;
    private static short[] spriteIds;
    private static short[] spriteFrames;
    private static byte[] saveData;
    private static short[] pathX;
    private static short[] pathY;
    private static int[][] unitStats;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] baseW;
    private static int[] buttonH;
    private static Actor[] playerActors;
    private static Actor[] enemyActors;
    private static Actor[] actorPool;
    private static Actor[] chestEntities;
    private static int scrollX;
    private static int scrollY;
    private static int[] gridFlagB;
    private static int currentIndex;
    private static boolean skipPrompt;
    private static boolean filterActiveOnly;
    private static int matchCount;
    private static int[] unitIndex;
    private static int selectedUnit;
    private static int listMode;
    private static int listKind;
    private static byte itemCount;
    private static BitmapFont popupSprite;
    private static short popupFrame;
    private static int[] filteredIndex;
    private static boolean lockedTarget;
    private static byte slideState;
    private static int slideProgress;
    private static int savedCursor;
    private static long sceneTimer;
    private static BitmapFont sceneSprite;
    private static byte sceneSpeed;
    private static int recordKey;
    private static boolean exiting;
    private static int attackMode;
    private static int activeSlot;
    private static int missingKey;
    private static int queueLength;
    private static int foundCount;
    private static int missingCount;
    private static long lastSelectTime;
    public static boolean autoBattle;
    private static short[] actorTiles;
    private static short[] enemyCodesB;
    private static short sceneFrame;
    private static boolean batchMode;
    private static short[][] commandTable;
    private static boolean batchPending;
    private static short[][] actionTable;
    private static int[][] cellOffsets;
    private static int[] actionIndex;
    private static short[][] frameTable;
    private static int[] frameCounts;
    private static int[] animFrame3;
    private static byte activeSlot2;

    //打开菜单选择指令
    private static void drawSelection(int cursor, int row) {
        popupSprite = null;
        popupFrame = 0;
        selectedUnit = -1;
        resetPanel(4);
        resetSequence(4);
        activeSlot2 = 4;
        setCellFlags(actionIndex[row], getRowHeight(listMode), 2, 65535);

        if (matchCount > 0) {
            // wrapIndex keeps the cursor inside 0..matchCount-1. With no matches, only the reset
            // above runs and selectedUnit stays -1.
            selectedUnit = wrapIndex(cursor, 0, matchCount - 1);
            loadCellRect(actionIndex[row], 3);

            if (matchCount > 1) {
                // `bonusTable2[3] - 11 >> 1` is (height - 11) / 2, which vertically centres an
                // 11-pixel item. A height of 31 gives an offset of 10. The pair is drawn only when
                // there is more than one unit to cycle through.
                drawSlotPairSwapped(bonusTable2[0] + 3, bonusTable2[1] + (bonusTable2[3] - 11 >> 1), bonusTable2[0] + bonusTable2[2] - 3, bonusTable2[1] + (bonusTable2[3] - 11 >> 1), 4);
            }

            int unit;
            // Each unit has three shorts, and the high byte of the second one is its itemTable
            // row.
            int itemRow = (unit = unitIndex[selectedUnit]) * 3 + 1;
            itemRow = charTable[itemRow] >> 8;
            int cell = actionIndex[row];
            short value;
            int slot;
            int last;

            if (listMode == 0) {
                setCellValue(1, cell, 4, itemTable[itemRow][1]);
            } else if (listMode == 1) {
                value = itemTable[itemRow][3];
                addItem(value, 72, 4, 4);
                value = itemTable[itemRow][5];
                addItem(value, 72, 4, 4);
                value = itemTable[itemRow][7];
                addItem(value, 72, 4, 4);
                // Unit 103 uses the same font resource as 102. The font id equals the unit number.
                if (unit == 103) {
                    unit = 102;
                }
                popupSprite = loadFont(100 + (unit - 100), 0, false, 0);
                popupFrame = 6;
                setCellValue(1, cell, 4, itemTable[itemRow][1]);
            } else if (listMode == 2) {
                chosenUnit = unitIndex[selectedUnit];
                // -1 in column 11 means no popup for this unit, so popupSprite stays null.
                if ((value = itemTable[itemRow][11]) != -1) {
                    popupSprite = loadFont(108, 0, false, 0);
                    popupFrame = value;
                }

                setCellValue(1, cell, 4, itemTable[itemRow][1]);
                setCellValue(1, cell, 5, selectedUnit + 1);
                setCellValue(1, cell, 7, matchCount);
            }

            // Flags are applied again after the values above have been written into the cell.
            setCellFlags(actionIndex[row], getRowHeight(listMode), 2, 65535);

            // Slots 10 and up are stored as pairs. The value shown for slot n is at column 2n + 1.
            for (slot = 10; slot <= (last = itemTable[itemRow].length / 2 - 1); ++slot) {
                if (isTileSolid(itemRow, slot, 1)) {
                    value = itemTable[itemRow][(slot << 1) + 1];
                    addItem(value, 72, 4, 4);
                }
            }

            moveCursor(animFrame3[activeSlot2] >= 0 ? animFrame3[activeSlot2] : 0, false);
            if (listKind == 0) {
                setPanelMode(6);
                setCellValue(1, 8, 7, 5907);
            } else if (listKind == 2) {
                setPanelMode(6);
                setCellValue(1, 8, 7, 5909);
            } else if (listKind == 1) {
                // Recomputes the selected unit's itemTable row, then uses column 13 to choose
                // between panel mode 6 and 5.
                if (countMatchingTiles(listKind, itemTable[charTable[unitIndex[selectedUnit] * 3 + 1] >> 8][13]) > 0) {
                    setPanelMode(6);
                } else {
                    setPanelMode(5);
                }

                setCellValue(1, 8, 7, 5906);
            } else if (listKind == 3) {
                setPanelMode(6);
                setCellValue(1, 8, 7, 5908);
            }

            setFlag(actionIndex[row], 1);
            repaintFlags |= 3;
        }

    }

    private static int getRowHeight(int mode) {
        // List mode 0 uses 7 rows, every other mode uses 10.
        return mode == 0 ? 7 : 10;
    }

    //根据 筛选条件 筛选 单位
    private static int[] collectMatches(int flags, int group, int from, int to, boolean storeCount) {
        int bits;
        int base;
        int index;
        int entry;
        int found;
        found = 0;
        // One slot per three-short record. Slots after the first found entries stay 0, so callers
        // must read matchCount (set only when storeCount is true) rather than the array length.
        int[] result = new int[charTable.length / 3];
        // If either bound is past the record count, nothing is scanned, the result is all zeros
        // and found is 0.
        if (result.length >= to && result.length >= from) {
            for (index = from; index < to; ++index) {
                base = index * 3;
                if (flags == 0) {
                    if (filterActiveOnly) {
                        // Low byte of the first short holds the flags. With flags == 0, a unit
                        // qualifies if bit 4 or bit 8 is set.
                        if (((bits = 255 & charTable[base]) & 4) == 4 || (bits & 8) == 8) {
                            // Under filterActiveOnly the third short must equal 1. Ranges ending
                            // at 3 or 104 (categories 0 and 1 in countMatchesFor) are exempt, so
                            // only category 2 applies this check.
                            if (charTable[base + 2] == 1 || to == 3 || to == 104) {
                                result[found++] = (byte) index;
                            }
                        }
                    } else if (((bits = 255 & charTable[base]) & 4) == 4 || (bits & 8) == 8) {
                        result[found++] = (byte) index;
                    }
                } else if (((entry = charTable[base]) & flags) == flags) {
                    if (group == -1) {
                        result[found++] = (byte) index;
                    } else {
                        // High byte of the second short is the row into itemTable. Column 9 of
                        // that row holds the group compared against.
                        bits = charTable[base + 1] >> 8;
                        if (group == itemTable[bits][9]) {
                            result[found++] = (byte) index;
                        }
                    }
                }
            }
        }

        if (storeCount) {
            matchCount = found;
        }

        return result;
    }

    /**
     * Counting twin of collectMatches with the same range check and filters, apart from the group
     * 0 rule. It leaves matchCount untouched.
     */
    private static int countMatches(int flags, int group, int from, int to) {
        int entry;
        int bits;
        int found;
        int index;
        int base;
        found = 0;
        if (charTable.length / 3 >= to && charTable.length / 3 >= from) {
            for (index = from; index < to; ++index) {
                base = index * 3;
                if (flags == 0) {
                    if (filterActiveOnly) {
                        if (((bits = 255 & charTable[base]) & 4) == 4 || (bits & 8) == 8) {
                            if (charTable[base + 2] == 1 || to == 3 || to == 104) {
                                ++found;
                            }
                        }
                    } else if (((bits = 255 & charTable[base]) & 4) == 4 || (bits & 8) == 8) {
                        ++found;
                    }
                } else if (((entry = charTable[base]) & flags) == flags) {
                    int kind;
                    // group 0 counts a unit when column 17 is not -1 and column 16 is 1. Otherwise
                    // it falls back to matching column 9 against 0. This branch exists only here
                    // and not in collectMatches, so the two can disagree for group 0.
                    if (group == 0) {
                        bits = charTable[base + 1] >> 8;
                        short linked = itemTable[bits][17];
                        kind = itemTable[bits][16];
                        if (linked != -1 && kind == 1) {
                            ++found;
                        } else {
                            bits = charTable[base + 1] >> 8;
                            if (group == itemTable[bits][9]) {
                                ++found;
                            }
                        }
                    } else if (group == -1) {
                        ++found;
                    } else {
                        kind = charTable[base + 1] >> 8;
                        if (group == itemTable[kind][9]) {
                            ++found;
                        }
                    }
                }
            }
        }

        return found;
    }

    private static int countMatchesFor(int category, int flags, int group) {
        // Category 0 scans only record 2, category 1 records 100 to 103, category 2 records 4 to
        // 98. Any other category counts 0.
        return category == 0 ? countMatches(flags, group, 2, 3) : (category == 1 ? countMatches(flags, group, 100, 104) : (category == 2 ? countMatches(flags, group, 4, 99) : 0));
    }

    private static void handleInput(final int row, final int phase) {
        if (phase == 2) {
            if (slideState == 0) {
                setCellOffset(actionIndex[row], 0, getCellSpan(actionIndex[row]));
                slideState = 1;
                slideProgress = 0;
                repaintFlags |= 3;
            } else if (slideState == 1) {
                slideProgress += frameDelta;
                final int cellSpan = getCellSpan(actionIndex[row]);
                if (slideProgress > 1) {
                    slideProgress = 1;
                    slideState = 2;
                }
                // slideProgress is clamped to 0 or 1, so the offset is either the full span or 0.
                // With a span of 40, progress 0 gives 40 (hidden) and progress 1 gives 0 (in
                // place).
                final int offset = cellSpan - cellSpan * slideProgress;
                setCellOffset(actionIndex[row], cellOffsets[actionIndex[row]][0], offset);
                repaintFlags |= 3;
            }
            if (slideState == 2) {
                if (isMenuActive(8256) && !lockedTarget) {
                    final int start = animFrame3[activeSlot2];
                    int j = 0;
                    int previous;
                    // 跳过状态为 16 的选项
                    do {
                        previous = animFrame3[activeSlot2];
                        canMoveNext(1);
                        if (animFrame3[activeSlot2] >= frameCounts[activeSlot2]) {
                            break;
                        }
                        if (previous == animFrame3[activeSlot2]) {
                            break;
                        }
                    } while (frameTable[activeSlot2][animFrame3[activeSlot2]] == 16);
                    if (animFrame3[activeSlot2] >= frameCounts[activeSlot2] || previous == animFrame3[activeSlot2]) {
                        animFrame3[activeSlot2] = start;
                    }
                    else {
                        repaintFlags |= 0x3;
                    }
                }
                else if (isMenuActive(2064) && !lockedTarget) {
                    final int start = animFrame3[activeSlot2];
                    int previous;
                    // 跳过状态为 16 的选项
                    while (true) {
                        previous = animFrame3[activeSlot2];
                        canMovePrevious(1);
                        if (animFrame3[activeSlot2] < 0) {
                            break;
                        }
                        if (previous == animFrame3[activeSlot2]) {
                            break;
                        }
                        if (frameTable[activeSlot2][animFrame3[activeSlot2]] != 16) {
                            break;
                        }
                    }
                    if (animFrame3[activeSlot2] < 0 || previous == animFrame3[activeSlot2]) {
                        animFrame3[activeSlot2] = start;
                    }
                    else {
                        repaintFlags |= 0x3;
                    }
                }
                else if (isMenuActive(393248) && !lockedTarget) {
                    final int keyIndex2 = findKeyIndex2(13);
                    if (keyIndex2 != -1) {
                        // Shifts bind before the masks, so this is 0xD0000 | ((keyIndex2 << 2) &
                        // 0xFFFF): table row 13 in the high half, keyIndex2 * 4 in the low half.
                        // For example, keyIndex2 = 3 gives 0xD000C, and the opcode and argument
                        // come from columns 14 and 15 of row 13.
                        final int commandRef = 0xD0000 | keyIndex2 << 2 & 0xFFFF;
                        executeOpcode(commandTable[commandRef >> 16][(commandRef & 0xFFFF) + 2], commandTable[commandRef >> 16][(commandRef & 0xFFFF) + 3]);
                    }
                }
                else if (isMenuActive(81920)) {
                    slideState = 3;
                }
            }
            else if (slideState == 3) {
                slideProgress -= frameDelta;
                final int cellSpan2 = getCellSpan(actionIndex[row]);
                if (slideProgress < 0) {
                    slideProgress = 0;
                    slideState = 4;
                }
                // Same formula as the slide-in, run in reverse. Once progress reaches 0 the cell
                // is back at the full span, and state 4 pops the frame on the next call.
                final int offset2 = cellSpan2 - cellSpan2 * slideProgress;
                setCellOffset(actionIndex[row], cellOffsets[actionIndex[row]][0], offset2);
                repaintFlags |= 3;
            }
            else if (slideState == 4) {
                popState();
            }
            handleFireInput();
            if ((gridFlagB[currentIndex] & 0x200) != 0x200 && (gridFlagB[currentIndex] & 0x400) != 0x400 && (gridFlagB[currentIndex] & 0x800) != 0x800) {
                return;
            }
        }
        else {
            if (phase == 3) {
                if ((repaintFlags & 0x3) == 0x3) {
                    updateTarget(row);
                    updatePreviousEntry(row, 3);
                    activeSlot2 = 2;
                    pushKey(20);
                    paintCell(actionIndex[row], 0, 0);
                    return;
                }
            }
            else if (phase == 0) {
                resetRightButton();
                // Skips three 4-byte fields at the start of this frame's script data, then reads
                // the item count from the following byte.
                scriptPos = scriptOffsets[stackTop];
                scriptPos += 4;
                scriptPos += 4;
                scriptPos += 4;
                itemCount = scriptBytes[scriptPos++];
                lockedTarget = false;
                if (shouldWait()) {
                    setPending(5, 0);
                }
                queueItem(2);
                slideState = 0;
                if (batchMode) {
                    batchPending = false;
                    return;
                }
            }
            else if (phase == 1) {
                if (isWaiting()) {
                    pushKey(13);
                }
                resetPanel(2);
                resetSequence(2);
                savedCursor = -1;
                filteredIndex = null;
                exiting = true;
                if (batchMode) {
                    batchPending = true;
                }
                if (skipPrompt) {
                    skipPrompt = false;
                    return;
                }
            }
            else {
                if (phase != 5) {
                    if (phase == 4) {
                        popFrame(false, true);
                    }
                    return;
                }
                // Each category entry is set to state 4 (selectable) or 16 (skipped by
                // navigation). Category 0 is selectable only if its unit also has at least one
                // solid slot from 10 upward.
                if (countMatchesFor(0, 0, -1) > 0) {
                    filteredIndex = collectMatches(0, -1, 2, 3, false);
                    int itemRow = charTable[filteredIndex[0] * 3 + 1] >> 8;
                    int solidCount = 0;
                    for (int j2 = itemTable[itemRow].length / 2 - 1; j2 >= 10; --j2) {
                        if (isTileSolid(itemRow, j2, 1)) {
                            ++solidCount;
                        }
                    }
                    if (solidCount > 0) {
                        setState(13, 0, 4);
                    }
                    else {
                        setState(13, 0, 16);
                    }
                }
                else {
                    setState(13, 0, 16);
                }
                if (countMatchesFor(1, 0, -1) > 0) {
                    setState(13, 1, 4);
                }
                else {
                    setState(13, 1, 16);
                }
                if (countMatchesFor(2, 0, -1) > 0) {
                    setState(13, 2, 4);
                }
                else {
                    setState(13, 2, 16);
                }
                // With all three entries disabled, lockedTarget blocks up, down and confirm input
                // in phase 2.
                lockedTarget = (getState(13, 0) == 16 && getState(13, 1) == 16 && getState(13, 2) == 16);
                activeSlot2 = 2;
                buildPanel(13, 2560, 2);
                if (!lockedTarget) {
                    if (getState(13, 0) == 4) {
                        animFrame3[activeSlot2] = 0;
                    }
                    else if (getState(13, 1) == 4) {
                        animFrame3[activeSlot2] = 1;
                    }
                    else if (getState(13, 2) == 4) {
                        animFrame3[activeSlot2] = 2;
                    }
                }
                // A cursor remembered from an earlier visit overrides the first-enabled default.
                // Phase 1 resets it to -1.
                if (savedCursor > -1) {
                    animFrame3[activeSlot2] = savedCursor;
                }
                exiting = true;
                hideLeftPanel();
                hideRightPanel();
                setCellValue(1, 8, 7, 6412);
                if (autoBattle) {
                    exiting = true;
                    if (!skipPrompt) {
                        setCellValue(1, 8, 7, 6408);
                    }
                }
                if (currentLevel == 1 || currentLevel == 12 || currentLevel == 14) {
                    setCurrentSlot(-1, 0);
                }
                // Coordinates are passed shifted left by 8. viewHeight - (viewHeight >> 1) rounds
                // the half up for odd heights, e.g. 177 gives 89.
                pushFrame(slotX[0] - (baseW[0] >> 1) + (viewWidth >> 1) << 8, slotY[0] - (buttonH[0] >> 1) + (viewHeight - (viewHeight >> 1)) << 8, gridFlagB[currentIndex], 0, cursorX, 16, 208, 0);
                setSoundFlag(false);
                return;
            }
        }
    }

    private static void startScene(int sceneId, int bg, int scrollSpeed) {
        drawSpriteAt(sceneSprite = loadFont(sceneId, 0, false, 0), 0, 0);
        // Centres the scene sprite on the point (88, 104) using its width and height from
        // bonusTable2.
        createSpriteInternal(sceneSprite, 0, 88 - (bonusTable2[2] >> 1), 104 - (bonusTable2[3] >> 1), 0, 5, 3, false, false, -1, -1, 258, 0, 2);
        sceneTimer = 0L;
        sceneFrame = 0;
        sceneSpeed = (byte) scrollSpeed; // 设置滚动速度
    }

    private static void applySelection() {
        if (attackMode == 2) {
            // Only attackMode 2 passes column 0. Every other mode passes 0 in its place.
            setSelection(actionTable[actionIndex[stackTop]][0], actionTable[actionIndex[stackTop]][1]);
        } else {
            setSelection(0, actionTable[actionIndex[stackTop]][1]);
        }
    }

    // 构建队列
    private static void buildQueue() {
        resetPanel(3);
        resetSequence(3);
        missingKey = -1;
        int idx = 0;

        if (attackMode == 2) {
            int unitId = actorTiles[activeSlot];
            int posIndex = -1;

            Actor actor = actorPool[unitId];
            int fieldIndex = 1;
            short key = (short) actor.attrs[fieldIndex];

            // Columns from 3 to the end of the binding record are row indices. Column 0 of each
            // referenced row is the key that is looked up.
            int r = findRecord(keyBindings, key);
            int k = keyBindings[r].length - 1;

            for (; k >= 3; k--) {
                int idxA = keyBindings[r][k];
                int compositeKey = (short) keyBindings[idxA][0];
                int clueIndex = findKeyIndex(compositeKey);

                if (clueIndex >= 0) {
                    Actor actor2 = chestEntities[clueIndex];
                    int attrs = actor2.parts[0];
                    addItem((short) attrs, 2568, 4, 3);
                    enemyCodesB[idx++] = (short) compositeKey;
                    posIndex = clueIndex;
                } else if (posIndex > -1 && missingKey == -1) {
                    missingKey = compositeKey;
                }
            }

            // queueLength counts only keys that had a chest, and those are the entries written to
            // enemyCodesB.
            queueLength = idx;
        } else {
            int check = recordKey;
            // This branch starts from column 2 of the record found for recordKey, and its loop
            // stops above column 3.
            short r = keyBindings[findRecord(keyBindings, check)][2];
            int k = keyBindings[r].length - 1;

            missingCount = 0;
            foundCount = 0;
            int plainCount = 0;
            int flaggedCount = 0;

            // Sized to actorTiles because their contents are copied back into actorTiles, which
            // caps how many entries can be listed.
            int[] tempArray1 = new int[actorTiles.length];
            int[] tempArray2 = new int[actorTiles.length];

            for (; k > 3; k--) {
                int idxA = keyBindings[r][k];
                int compositeKey = (short) keyBindings[idxA][0];

                int clueIndex = -1;
                for (int j = 0; j < actorPool.length; j++) {
                    Actor actor = actorPool[j];
                    if ((short) actor.attrs[1] == compositeKey) {
                        clueIndex = j;
                        break;
                    }
                }

                if (clueIndex >= 0) {
                    foundCount++;
                    Actor actor = actorPool[clueIndex];
                    short flag = (short) actor.attrs[6];
                    // Only actors with flag bit 4 are listed. They still count toward foundCount
                    // without it. Bit 2 moves an actor into the second group.
                    if ((flag & 4) != 0) {
                        if ((flag & 2) != 0) {
                            tempArray2[flaggedCount++] = clueIndex;
                        } else {
                            tempArray1[plainCount++] = clueIndex;
                        }
                    }
                } else {
                    missingCount++;
                }
            }

            // Unflagged actors are listed before flagged ones, and actorTiles is overwritten from
            // index 0 in that order.
            for (int j = 0; j < plainCount; j++) {
                Actor actor = actorPool[tempArray1[j]];
                int attrs = actor.parts[0];
                addItem((short) attrs, 2632, 4, 3);
                actorTiles[idx++] = (short) tempArray1[j];
            }

            for (int j = 0; j < flaggedCount; j++) {
                Actor actor = actorPool[tempArray2[j]];
                int attrs = actor.parts[0];
                addItem((short) attrs, 2652, 4, 3);
                actorTiles[idx++] = (short) tempArray2[j];
            }
        }

        if (attackMode == 1) {
            enableGroup();
            saveRecords();
        }
    }


    //选择计时器是否已过 500 毫秒
    private static boolean isTimeUp() {
        // True once 500 ms or more have passed since lastSelectTime.
        return System.currentTimeMillis() - lastSelectTime >= 500L;
    }
}
