import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Thread gameThread;
    private static Graphics screenGraphics;
    private static boolean paused = false;
    private static int frameDelta = 0;
    private static int[] viewRect;
    private static int stackTop;
    private static int[] slotFlags;
    private static boolean dirty = false;
    private static int scrollX2;
    private static int scrollY2;
    private static boolean clipRequired;
    private static boolean dirty2 = false;
    private static Graphics backBuffer;
    private static short[] spriteCodes;
    public static int viewHeight;
    public static int clipX3;
    public static int clipHeight3;
    public static int currentLevel;
    private static boolean demoMode;
    public static int currentLevel2;
    private static boolean soundOn;
    private static boolean dirty3;
    private static short[] bonusValues;
    private static int anchorX;
    private static int anchorY;
    private static int columnCount;
    static int selectedIndex;
    private static int savedSelection;
    private static boolean soundOn3;
    private static int bossHealth;
    public static int difficulty;
    private static byte[] cellMask;
    private static short[][] enemyX;
    private static int activeCount2;
    private static short[] activeList;
    private static BitmapFont[] animations;
    private static byte[] sequenceIndex;
    private static short[] frameStarts;
    private static short[] frameTable2;
    private static byte[] sequenceIds;
    private static byte[] frameNumbers;
    private static byte[] frameTimers;
    private static byte[] layers;
    private static byte[] flagBytes;
    private static short[] fadeFrames;
    private static short[] hintIds;
    private static short[] boundX;
    private static short[] boundY;
    private static short[] boundW;
    private static short[] boundH;
    private static byte[] matchBytes;
    private static byte[] nextModes;
    private static short[] attackPowerTable;
    private static short[] defensePowerTable;
    private static short[] expTable;
    private static byte[] spriteFlags;
    private static byte[] rotations;
    private static int[] deltas;
    private static int[] accumulators;
    private static int[] prevTargets;
    private static int[] spriteParentB;
    private static int[] prevTargetSpeeds;
    private static int[] spriteChildB;
    private static byte[] spriteGroup;
    private static short[] bonusTable;
    public static Actor[] actors;
    private static Actor[] actorPool;
    public static Actor player;
    private static int menuCursor;
    private static int audioIndex;
    private static int clipHeight;
    private static boolean inCombat;
    public static int gameMode;
    private static int sfxRepeat;
    private static boolean battleOver;
    private static int battleState;
    private static byte commandType;
    private static int actionType;
    private static int actionSubtype;
    private static byte itemCount;
    private static boolean lockedTarget;
    private static boolean battleOver2;
    private static int attackMode;
    private static int activeSlot;
    private static int filteredCount;
    private static short[] actorTiles;
    private static boolean dialogOpen;
    private static boolean batchMode;
    private static short[][] actionTable;
    private static int[] actionIndex;
    private static short actionDelay;
    private static short[] buttonTable;
    private static boolean rankNew;
    private static short[][] animTable3;
    private static int[] animFrame3;
    private static int[] animFrameMax;
    private static byte activeSlot2;
    private static int flashTimer;
    private static int optionCount;
    private static int optionCursor;
    private static boolean clipEnabled;
    private static int[] clipRegionsA;
    private static int[] clipRegionsB;

    private static void runStateAction(int slot, int event) {
        // backBuffer is pointed at screenGraphics on every call, so the layer drawing below goes
        // to the same Graphics as paintClipRegions.
        backBuffer = screenGraphics;
        // the high bit of a state's flags marks that its entry (event 5) has already run
        if (event == 3 && (slotFlags[stackTop] & 0x80000000) == 0) {
            return;
        }
        // The high bit is set before the nested entry call, so entry runs once per state and paint
        // (event 3) is allowed from then on. The state's own update below then runs in the same
        // call.
        if (event == 2 && (slotFlags[stackTop] & 0x80000000) == 0) {
            slotFlags[stackTop] |= 0x80000000;
            runStateAction(slot, 5);
        }
        // The isMenuActive test sits outside the event check, so when that menu is active
        // bossHealth and soundOn3 are reset on every event, not only on events 0 and 4.
        if ((event == 0 || event == 4) && ((slotFlags[stackTop] & 0x7FFFFFFF) == 1 || (slotFlags[stackTop] & 0x7FFFFFFF) == 2 || (slotFlags[stackTop] & 0x7FFFFFFF) == 3 || (slotFlags[stackTop] & 0x7FFFFFFF) == 27) || isMenuActive(393248)) {
            bossHealth = 0;
            soundOn3 = false;
        }
        // The state's own handler sees every event before the shared handling below.
        handleState(slotFlags[stackTop] & 0x7FFFFFFF, slot, event);
        switch (event) {
        case 1:
            actionIndex[slot] = -1;
            break;
        case 2:
            // Update-time selection runs only when dirty3 is clear, or when the state is 14, or
            // when the top action is 18.
            if (!dirty3 || (slotFlags[stackTop] & 0x7FFFFFFF) == 14 || actionIndex[stackTop] == 18) {
                switch (slotFlags[stackTop] & 0x7FFFFFFF) {
                case 0:
                    if (inCombat) {
                        // The cast is applied before the mask. setSelection(2, 8) runs only when
                        // bit 2 of attribute 6 is clear.
                        int selection = (short) actorPool[actorTiles[activeSlot]].attributes[6] & 2;
                        if (selection == 0) {
                            setSelection(2, 8);
                        }
                    }
                    break;
                case 7:
                    if (actionIndex[stackTop] != -1 && actionDelay == 0 && !inCombat && (currentLevel == 3 || currentLevel == 4 || currentLevel == 5 || currentLevel == 8) && filteredCount > 1) {
                        if (attackMode == 2) {
                            setSelection(actionTable[actionIndex[stackTop]][0], actionTable[actionIndex[stackTop]][1]);
                        } else {
                            setSelection(0, actionTable[actionIndex[stackTop]][1]);
                        }
                    }
                    break;
                case 18:
                    if (commandType == 99) {
                        setSelection(0, 0);
                    } else if (commandType == 0) {
                        setSelection(0, 9);
                    }
                    if (battleState == 1) {
                        if (commandType != 6 || hasActiveEntry()) {
                            setSelection(0, 9);
                        } else {
                            setSelection(24, 9);
                        }
                    } else if (battleState != 6 && battleState == 8) {
                        if (commandType == 1) {
                            setSelection(2, 9);
                        }
                    }
                    // The last setSelection wins. For commandType 99 the result is (0, 0),
                    // whatever the battleState branch chose.
                    if (commandType != 99) {
                        break;
                    }
                    setSelection(0, 0);
                }
            }
            int focusedIndex = -1;
            // anchorX takes precedence over anchorY. buttonTable holds 3 shorts per button, and
            // the middle one is the opcode run here. For example, index 2 reads buttonTable[7].
            if (isMenuActive(65536) && anchorX != -1) {
                focusedIndex = anchorX;
            } else if (isMenuActive(131072) && anchorY != -1) {
                focusedIndex = anchorY;
            }
            if (focusedIndex != -1) {
                executeOpcode(buttonTable[focusedIndex * 3 + 1], 0);
            }
            if (currentStateId() != 15 && currentStateId() != 14 && currentStateId() != 5 && currentStateId() != 4) {
                int delta = frameDelta;
                if (clipEnabled) {
                    if (clipRegionsA != null && clipRegionsB != null) {
                        for (int player = 0; player < 2; player++) {
                            // clipRegionsA has 7 ints per player and clipRegionsB has 8. For
                            // player 1, A uses indices 7..13 and B uses 8..15.
                            int playerBase = player * 7;
                            int sliderBase = player << 3;
                            if (clipRegionsA[playerBase + 6] == 1 && clipRegionsB[sliderBase + 5] == 1) {
                                clipRegionsA[playerBase + 5] += delta;
                                // The two limits are pulled up to the accumulated value once it
                                // passes them. The equality test below therefore succeeds on the
                                // first frame the value has reached both limits.
                                if (clipRegionsA[playerBase + 5] >= clipRegionsB[sliderBase + 6]) {
                                    clipRegionsB[sliderBase + 6] = clipRegionsA[playerBase + 5];
                                }
                                if (clipRegionsA[playerBase + 5] >= clipRegionsB[sliderBase + 7]) {
                                    clipRegionsB[sliderBase + 7] = clipRegionsA[playerBase + 5];
                                }
                                if (clipRegionsA[playerBase + 5] == clipRegionsB[sliderBase + 6] && clipRegionsA[playerBase + 5] == clipRegionsB[sliderBase + 7]) {
                                    // The + binds tighter than |, so the key is 256 | (player +
                                    // 4): 260 for player 0 and 261 for player 1. Both enable flags
                                    // are cleared right after, so the key is pushed only once per
                                    // region.
                                    pushKey(256 | player + 4);
                                    clipRegionsA[playerBase + 6] = 0;
                                    clipRegionsB[sliderBase + 5] = 0;
                                } else if (!dirty3) {
                                    setFlag(10, 1);
                                    setFlag(8, 1);
                                }
                            }
                        }
                    }
                }
            }
            if (actors != null) {
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != null && actors[i].active) {
                        final Actor actor = actors[i];
                        if (actor.active) {
                            // Only actors with attribute bit 4 go through the filters. Each one is
                            // enabled first, and any failing test disables it again. Actors
                            // without the bit are always disabled.
                            if (((short) actor.attributes[6] & 4) != 0) {
                                actor.enable();
                                // A currentLevel2 of -1 turns off the level mask test.
                                if (currentLevel2 != -1 && ((short) actor.attributes[4] & currentLevel2) == 0) {
                                    actor.disable();
                                }
                                if (actor.kind == 1 || actor.kind == 2) {
                                    // For kinds 1 and 2, when difficulty bit 1 is set the actor
                                    // needs a matching bit in params[4]. When it is clear, either
                                    // a matching bit or the 65536 bit in params[4] keeps the actor
                                    // enabled.
                                    if ((difficulty & 1) != 0 && (difficulty & actor.params[4]) == 0) {
                                        actor.disable();
                                    } else if ((difficulty & actor.params[4]) == 0 && (actor.params[4] & 65536) == 0) {
                                        actor.disable();
                                    }
                                } else if (actor.kind == 4) {
                                    if ((difficulty & 1) == 0) {
                                        actor.disable();
                                    }
                                } else if (actor.kind == 3 && (difficulty & actor.params[3]) == 0) {
                                    actor.disable();
                                }
                                if (gameMode == 1 || gameMode == 4) {
                                    if (((short) actor.attributes[6] & 32) == 0) {
                                        actor.disable();
                                    }
                                }
                                if (gameMode == 2 && ((short) actor.attributes[6] & 32) != 0) {
                                    actor.disable();
                                }
                            } else {
                                actor.disable();
                            }
                            // The update runs even for actors that were just disabled. Attribute
                            // bit 2 picks the fixed update.
                            if (((short) actor.attributes[6] & 2) != 0) {
                                actor.updateFixed();
                            } else {
                                actor.update();
                            }
                        }
                    }
                }
            }
            // Animations do not advance in batch mode or in states 15, 5 and 4.
            if (!batchMode) {
                if ((slotFlags[stackTop] & 0x7FFFFFFF) != 15) {
                    if ((slotFlags[stackTop] & 0x7FFFFFFF) != 5) {
                        if ((slotFlags[stackTop] & 0x7FFFFFFF) != 4) {
                            advanceAnimations(-1, false, frameDelta);
                        }
                    }
                }
            }
            if (flashTimer > 0) {
                flashTimer--;
                requestRedraw(slot);
            }
            if (optionCount > 0) {
                // At most 75 is taken off per frame, so one long frame cannot end the countdown
                // early. Once the count reaches zero or below, the outer test stops both branches,
                // so stop or play happens only once.
                if ((optionCount -= Math.min(frameDelta, 75)) <= 0 && rankNew) {
                    if (optionCursor == 86) {
                        Sound.stop(optionCursor);
                    }
                    rankNew = false;
                } else if (optionCount <= 0 && optionCursor >= 0) {
                    Sound.play(optionCursor, 2);
                }
            }
            if (hasStackFrame() && (stackFlagsHigh() == 512 || stackFlagsHigh() == 1024 || stackFlagsHigh() == 2048)) {
                setCellValue(1, 8, 7, -1);
                break;
            }
            break;
        case 3:
            if (currentLevel != 0) {
                if (!batchMode) {
                    paintClipRegions(screenGraphics);
                }
                if (clipRequired && (slotFlags[stackTop] & 0x7FFFFFFF) != 6) {
                    drawIconBar();
                }
            }
            int layer = 9;
            // The pre-decrement means the loop visits layers 8 down to 2. Layers 8 and 3 are never
            // drawn here. Layer 7 is drawn later, after the highlight step, and layer 4 is skipped
            // in state 0. That leaves 6, 5, 4 and 2, in that order.
            while (layer > 2) {
                if (--layer != 7) {
                    if ((slotFlags[stackTop] & 0x7FFFFFFF) != 0 || layer != 4) {
                        if (layer != 3 && layer != 8) {
                            if (layer == 4) {
                                // The clip set here stays on backBuffer for every layer drawn
                                // after it in this pass.
                                backBuffer.setClip(0, 16, 176, 144);
                                drawLayer(backBuffer, layer, false);
                            } else {
                                drawLayer(backBuffer, layer, true);
                            }
                        }
                    }
                }
            }
            // All queued copies of key 20 are dropped, so highlights are repainted at most once
            // per paint.
            if (removeKey(20)) {
                removeAllKeys(20);
                if (actionIndex[slot] != 23) {
                    setFlag(8, 1);
                    repaintHighlights();
                } else {
                    setFlag(10, 1);
                    if (battleOver2) {
                        paintCell(10, 0, 0);
                        if (!batchMode) {
                            paintClipRegions(screenGraphics);
                        }
                    }
                }
            }
            // Layer 7 is drawn after the highlight repaint, so it ends up above it.
            drawLayer(backBuffer, 7, true);
            if (removeKey(21)) {
                removeAllKeys(21);
                if (clipHeight == 0) {
                    paintCell(4, 0, 0);
                } else {
                    paintCell(4, -82, 0);
                }
                setFlag(4, 1);
                drawLayer(backBuffer, 2, true);
            }
            if (currentLevel == 0 && clipRequired) {
                drawIconBar();
                setFlag(10, 1);
                break;
            }
            break;
        case 4:
            // The cursor is saved before input is cleared. Events 4 and 6 hide the same ten
            // sprites.
            saveCursor();
            clearInput();
            setSpriteFlag(spriteCodes[24], false);
            setSpriteFlag(spriteCodes[25], false);
            setSpriteFlag(spriteCodes[16], false);
            setSpriteFlag(spriteCodes[17], false);
            setSpriteFlag(spriteCodes[18], false);
            setSpriteFlag(spriteCodes[19], false);
            setSpriteFlag(spriteCodes[12], false);
            setSpriteFlag(spriteCodes[13], false);
            setSpriteFlag(spriteCodes[14], false);
            setSpriteFlag(spriteCodes[15], false);
            break;
        case 5:
            requestRedraw(slot);
            // An actionIndex of -1 (set by event 1) means no action is bound. The selection then
            // comes from the state alone. Otherwise it comes from the action's actionTable row, as
            // [0] and [1], but only while actionDelay is 0.
            if (actionIndex[slot] == -1) {
                switch (slotFlags[stackTop] & 0x7FFFFFFF) {
                case 0:
                    if ((stackFlagsHigh() & 0x80) == 128) {
                        setSelection(0, 0);
                    } else {
                        final int currentLevel = GameCanvas.currentLevel;
                        int n;
                        if (currentLevel == 0) {
                            n = 9;
                        } else {
                            n = 8;
                        }
                        setSelection(0, n);
                    }
                    break;
                case 1:
                    setSelection(player.params[11], player.params[10]);
                    break;
                case 2:
                    if (battleOver) {
                        if (gameMode != 2 && gameMode != 4 && gameMode != 5) {
                            if (sfxRepeat == 1) {
                                setSelection(3, 9);
                            } else {
                                setSelection(0, 9);
                            }
                        } else {
                            setSelection(0, 9);
                        }
                    } else if (sfxRepeat == 1) {
                        setSelection(3, 9);
                    } else {
                        setSelection(0, 9);
                    }
                    break;
                case 3:
                    setSelection(3, 9);
                    break;
                case 7:
                    if (!inCombat) {
                        setSelection(player.params[11], player.params[10]);
                    }
                    break;
                case 8:
                    setSelection(-1, -1);
                    break;
                case 12:
                    setSelection(0, 0);
                    break;
                case 15:
                    setSelection(getStateField(12), getStateField(13));
                    break;
                case 18:
                    if (battleState == 5) {
                        setSelection(player.params[11], player.params[10]);
                    } else {
                        setSelection(0, 9);
                    }
                    break;
                case 24:
                    setSelection(0, 9);
                    break;
                case 25:
                    setSelection(3, 9);
                    break;
                case 27:
                    setSelection(3, 9);
                    break;
                case 29:
                    setSelection(0, 9);
                    break;
                case 31:
                    setSelection(0, 5);
                    break;
                }
            } else if (actionDelay == 0) {
                if ((slotFlags[stackTop] & 0x7FFFFFFF) == 7) {
                    if (!inCombat) {
                        if (currentLevel == 3 || currentLevel == 4 || currentLevel == 5 || currentLevel == 8) {
                            setSelection(0, actionTable[actionIndex[slot]][1]);
                        } else if (attackMode == 1) {
                            setSelection(0, actionTable[actionIndex[slot]][1]);
                        } else {
                            setSelection(actionTable[actionIndex[slot]][0], actionTable[actionIndex[slot]][1]);
                        }
                    } else {
                        setSelection(actionTable[actionIndex[slot]][0], actionTable[actionIndex[slot]][1]);
                    }
                } else if ((slotFlags[stackTop] & 0x7FFFFFFF) == 4) {
                    if ((itemCount != 0 && actionSubtype != -1) || actionType == 3) {
                        setSelection(actionTable[actionIndex[slot]][0], actionTable[actionIndex[slot]][1]);
                    } else {
                        setSelection(actionTable[actionIndex[slot]][0], 0);
                    }
                } else if ((slotFlags[stackTop] & 0x7FFFFFFF) == 5) {
                    if (lockedTarget) {
                        setSelection(actionTable[actionIndex[slot]][0], 0);
                    } else {
                        setSelection(actionTable[actionIndex[slot]][0], actionTable[actionIndex[slot]][1]);
                    }
                } else if ((slotFlags[stackTop] & 0x7FFFFFFF) == 9) {
                    if (demoMode) {
                        setSelection(0, 1);
                    } else {
                        setSelection(actionTable[actionIndex[slot]][0], actionTable[actionIndex[slot]][1]);
                    }
                } else if ((slotFlags[stackTop] & 0x7FFFFFFF) == 14) {
                    if (actionIndex[slot] == 21 && dialogOpen) {
                        setSelection(0, 1);
                    } else {
                        setSelection(actionTable[actionIndex[slot]][0], actionTable[actionIndex[slot]][1]);
                    }
                } else {
                    setSelection(actionTable[actionIndex[slot]][0], actionTable[actionIndex[slot]][1]);
                }
            }
            clearInput();
            break;
        case 6:
            saveCursor();
            clearInput();
            setSpriteFlag(spriteCodes[24], false);
            setSpriteFlag(spriteCodes[25], false);
            setSpriteFlag(spriteCodes[16], false);
            setSpriteFlag(spriteCodes[17], false);
            setSpriteFlag(spriteCodes[18], false);
            setSpriteFlag(spriteCodes[19], false);
            setSpriteFlag(spriteCodes[12], false);
            setSpriteFlag(spriteCodes[13], false);
            setSpriteFlag(spriteCodes[14], false);
            setSpriteFlag(spriteCodes[15], false);
            // rankNew records that sound 86 was started, so it is not started twice. The countdown
            // in the update event stops it and clears the flag.
            if (!rankNew) {
                rankNew = Sound.start(86);
            }
            break;
        case 7:
            dirty = true;
            animFrame3[activeSlot2] = animFrameMax[activeSlot2];
            // Animation slots are normally jumped to their last frame. A row whose first entry is
            // 5380 is rewound to frame 0 instead.
            if (animTable3[activeSlot2][0] == 5380) {
                animFrame3[activeSlot2] = 0;
            }
            if ((slotFlags[stackTop] & 0x7FFFFFFF) != 4) {
                if ((slotFlags[stackTop] & 0x7FFFFFFF) != 5) {
                    if ((slotFlags[stackTop] & 0x7FFFFFFF) != 8) {
                        if ((slotFlags[stackTop] & 0x7FFFFFFF) != 15) {
                            if ((slotFlags[stackTop] & 0x7FFFFFFF) != 14) {
                                if ((slotFlags[stackTop] & 0x7FFFFFFF) != 9) {
                                    if ((slotFlags[stackTop] & 0x7FFFFFFF) != 11) {
                                        if ((slotFlags[stackTop] & 0x7FFFFFFF) != 31) {
                                            if ((slotFlags[stackTop] & 0x7FFFFFFF) != 12) {
                                                if ((slotFlags[stackTop] & 0x7FFFFFFF) != 17) {
                                                    if ((slotFlags[stackTop] & 0x7FFFFFFF) != 10) {
                                                        if (currentLevel != -1) {
                                                            if (currentLevel == 0 && dirty) {
                                                                selectedIndex = savedSelection;
                                                            }
                                                            executeOpcode(25, 0);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Four update frames each request a redraw of the slot through the flashTimer
            // countdown.
            flashTimer = 4;
            if ((slotFlags[stackTop] & 0x7FFFFFFF) == 14) {
                if (actionIndex[slot] == 23 || actionIndex[slot] == 22 || actionIndex[slot] == 21) {
                    setSpriteFlag(spriteCodes[16], true);
                    setSpriteFlag(spriteCodes[17], true);
                }
                // An immediate update and paint is forced for state 14. batchMode is briefly
                // cleared for action 22 so animations advance and clip regions are painted in that
                // pass, then it is set again.
                if (batchMode && actionIndex[slot] == 22) {
                    batchMode = false;
                    runStateAction(slot, 2);
                    runStateAction(slot, 3);
                    batchMode = true;
                } else {
                    runStateAction(slot, 2);
                    runStateAction(slot, 3);
                }
                // The state is checked again because the update just run may have moved to another
                // state. The sprites are hidden only if state 14 is still current, and only when
                // their codes are not -1.
                if ((slotFlags[stackTop] & 0x7FFFFFFF) == 14) {
                    if (spriteCodes[22] != -1) {
                        setSpriteFlag(spriteCodes[22], false);
                    }
                    if (spriteCodes[23] != -1) {
                        setSpriteFlag(spriteCodes[23], false);
                    }
                }
                break;
            }
            break;
        }
    }

    private static void resetSpriteTables() {
        activeCount2 = 0;
        // Restores activeList to the order 0..149 and clears every slot, so the next ids handed
        // out start again from 0.
        for (short index = 0; index < 150; index += 1) {
            activeList[index] = index;
            animations[index] = null;
            deltas[index] = 65536;
            accumulators[index] = 0;
            spriteParentB[index] = -1;
            prevTargets[index] = -2;
            spriteChildB[index] = -1;
            prevTargetSpeeds[index] = -2;
        }
    }

    private static short createSpriteInternal(BitmapFont font, int sequence, int x, int y, int animation, int layer, int flags, boolean visible, boolean ignoredFlag, int ignoredFirst, int ignoredSecond, int priority, int rotation, int group) {
        // Returns -1 once all 150 ids are taken. Every sprite setter ignores negative ids, so
        // callers can pass the result on unchecked.
        if (activeCount2 >= 150) {
            return -1;
        }
        // activeList is a pool of ids. Its first activeCount2 entries are in use, and the next
        // create takes the entry at activeCount2.
        final short id = activeList[activeCount2];
        activeCount2 += 1;
        fadeFrames[id] = 0;
        hintIds[id] = 0;
        boundX[id] = 0;
        boundY[id] = 0;
        boundW[id] = 0;
        boundH[id] = 0;
        defensePowerTable[id] = 0;
        expTable[id] = 0;
        spriteFlags[id] = 0;
        rotations[id] = 0;
        final int groupValue = group;
        final int rotationValue = rotation;
        final int priorityValue = priority;
        final int nextMode = -1;
        final int match = -1;
        final int secondFlag = 0;
        final boolean flag = visible;
        final int flagValue = flags;
        final int layerValue = layer;
        final int animationValue = animation;
        final int yValue = y;
        final int xValue = x;
        final BitmapFont font2 = font;
        final short slot = id;
        if (id >= 0) {
            animations[slot] = font2;
            sequenceIndex[slot] = (byte)sequence;
            frameStarts[slot] = (short)xValue;
            frameTable2[slot] = (short)yValue;
            rotations[slot] = (byte)rotationValue;
            // The font has to be stored first, because setSpriteLayer reads the frame duration
            // from animations[slot].
            setSpriteLayer(slot, animationValue, 0);
            layers[slot] = (byte)layerValue;
            flagBytes[slot] = (byte)flagValue;
            // Bit 1 carries the visible argument, and bit 64 is the same enable bit that
            // setSpriteFlag toggles. Arguments are narrowed: x and y to short, the rest to byte,
            // so values outside those ranges wrap.
            spriteFlags[slot] |= (byte)(flag ? 1 : 0);
            spriteFlags[slot] |= (byte)((secondFlag != 0) ? 2 : 0);
            spriteFlags[slot] |= 64;
            matchBytes[slot] = (byte)match;
            nextModes[slot] = (byte)nextMode;
            attackPowerTable[slot] = (short)priorityValue;
            deltas[slot] = 65536;
            accumulators[slot] = 0;
            setSpriteDir(slot, 0);
            spriteGroup[slot] = (byte)groupValue;
        }
        return id;
    }

    /**
     * Creates with priority and rotation 0. Returns -1 when no id is free.
     */
    public static final short createSprite(BitmapFont bitmapFont, int sequence, int x, int y, int animation, int layer, int flags, boolean visible, int group) {
        return createSpriteInternal(bitmapFont, 0, x, y, animation, layer, flags, visible, false, -1, -1, 0, 0, group);
    }

    private static void moveSprite(short id, int sequence, int flags, int ignored) {
        // Always restarts the sequence and uses group 2.
        placeSprite(id, sequence, flags, true, 2);
    }

    public static final void placeSprite(short id, int sequence, int flags, boolean restart, int group) {
        if (id < 0) {
            return;
        }
        // When restart is false and the sequence is unchanged, the current frame and timer are
        // kept. Otherwise the sprite goes back to frame 0.
        if (restart || sequenceIds[id] != sequence) {
            setSpriteLayer(id, sequence, 0);
        }
        flagBytes[id] = (byte)flags;
        matchBytes[id] = -1;
        nextModes[id] = 0;
        attackPowerTable[id] = 0;
        spriteGroup[id] = (byte)group;
    }

    public static final void setSpriteFlag(short id, boolean enabled) {
        if (id < 0) {
            return;
        }
        if (enabled) {
            spriteFlags[id] |= 0x40;
        } else {
            // -65 is ~0x40 as a byte, so only the enable bit is cleared.
            spriteFlags[id] &= (byte)-65;
        }
        // The 0x20 bit is set on every change, as setSpriteLayer also does.
        spriteFlags[id] |= 0x20;
    }

    private static void setSpritePriority(short id, int priority) {
        if (id >= 0) {
            attackPowerTable[id] = (short)priority;
        }
    }

    private static void setSpriteLayer(short id, int sequence, int frame) {
        if (id < 0) {
            return;
        }
        sequenceIds[id] = (byte)sequence;
        frameNumbers[id] = (byte)frame;
        frameTimers[id] = 0;
        if (animations[id] != null) {
            // With no font, the frame timer stays at 0. The duration is cast to byte, so values
            // above 127 wrap to negative.
            frameTimers[id] = (byte)animations[id].frameDuration(sequence, frame);
        }
        spriteFlags[id] |= 0x20;
    }

    private static void setSpriteVisible(short id) {
        if (id < 0) {
            return;
        }
        spriteFlags[id] |= 0x8;
    }

    public static final void lockSprite(short id) {
        if (id < 0) {
            return;
        }
        spriteFlags[id] |= 0x4;
    }

    public static final void unlockSprite(short id) {
        if (id < 0) {
            return;
        }
        // -5 is ~0x4 as a byte, so this clears only the bit that lockSprite sets.
        spriteFlags[id] &= (byte)-5;
    }

    public static final void setSpritePosition(short id, int x, int y) {
        if (id < 0) {
            return;
        }
        frameStarts[id] = (short)x;
        frameTable2[id] = (short)y;
    }

    public static final void setSpriteIndex(short id, int index) {
        if (id < 0) {
            return;
        }
        sequenceIndex[id] = (byte)index;
    }

    public static final short releaseSprite(short id) {
        // Returns -1 so the caller can write id = releaseSprite(id). An id of -1 goes through
        // unchanged.
        if (id != -1) {
            setSpriteVisible(id);
            unlockSprite(id);
            id = -1;
        }
        return id;
    }
}
