import com.nokia.mid.ui.FullCanvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static Thread gameThread;
  private static boolean paused = false;
  private static int tileIds[];
  private static int stackTop;
  private static int slotFlags[];
  private static int frameAddresses[];
  private static byte scriptBytes[];
  private static int writePos;
  private static boolean dirty = false;
  private static int scrollX2;
  private static int cursorY2;
  private static int cursorHeight;
  private static int clickCount;
  private static byte paletteData[];
  private static boolean dirty2 = false;
  private static boolean busy2;
  private static int scrollX;
  private static short actionCodes[];
  public static int clipX3;
  public static int currentLevel;
  public static int lastStateId;
  private static int cameraY;
  public static int hudRect[];
  private static short itemFlags[];
  private static short shortcutTable[];
  private static short cellHeights[];
  private static short bestScores[][];
  private static boolean soundOn;
  private static boolean soundOn2;
  private static boolean autoFire;
  private static boolean closeDone;
  private static byte armorType;
  private static int actionCount;
  private static int anchorX;
  private static int focusIndex;
  static int selectedIndex;
  private static int targetIndex;
  private static boolean soundOn3;
  private static int bossHealth;
  private static int bossTimer;
  private static int clearFlag;
  private static int animFrame;
  private static int cursorY;
  private static int lastTime;
  private static int cursorIndex;
  private static int delayTicks;
  private static short attackTable2[];
  private static short defenseTable[];
  private static short charTable[];
  private static short itemTable[][];
  private static short charStats[];
  private static short enemyX[][];
  private static short tileInfo[];
  private static short keyBindings[][];
  private static short statusFlags;
  private static short animTable2[];
  public static byte packedData[];
  private static byte digitCharCode;
  private static short activeTile;
  private static int activeCount;
  private static int blinkCounter;
  private static int activeCount2;
  private static short frameStarts[];
  private static short frameTable2[];
  private static short attackPowerTable[];
  private static short defensePowerTable[];
  private static short expTable[];
  private static byte cachedImages[][][];
  private static short bonusTable[];
  private static byte dataPages[][];
  public static Actor actors[];
  public static Actor entities[];
  private static Actor actorPool[];
  private static int groupSizes[];
  public static int entryStates[];
  public static boolean dirtyFlags[];
  private static int animTick2;
  private static boolean exitRequested;
  private static int battleState;
  private static byte commandType;
  private static int bossIndex;
  private static boolean inCombat2;
  private static int attackMode;
  private static int activeSlot;
  private static boolean leaving;
  private static short actorTiles[];
  private static boolean isRepeat;
  private static boolean dialogDone;
  private static boolean batchMode;
  private static boolean dialogVoice;
  private static int endingStep;
  private static short commandTable[][];
  private static short buttonText[][];

  // Bit 0x1000 in flags selects an item directly; bit 0x2000 pops the state afterwards.
  private static boolean executeOpcode(int cmd, int flags) {
   if((flags & 0x1000) == 4096) {
      selectItem(cmd);
    } else {
      switch(cmd) {
        case 1:
         pushState(9);
          break;

        case 2:
          for(int i = 0; i < 3; i++) {
            if(i == 2 && (statusFlags & 0x20) != 32) {
             setState(2, i + 0, 2);
              continue;
            }
           setState(2, i + 0, (short)(shortcutTable[i] != 1 ? 4 : 8));
          }

         buildPanel(2, 2560, 0);
         writeCommand(25, 0, false);
          break;

        case 3: {
          int i = findKeyIndex2(2);
          if(i == -1) {
            break;
          }

          // High half selects the table row, low half the entry offset.
          int id = 0x20000 | i << 2 & 0xffff;
         // The nested call may pop a state through its own 0x2000 bit before this call returns.
         executeOpcode(commandTable[id >> 16][(id & 0xffff) + 2], commandTable[id >> 16][(id & 0xffff) + 3]);
          break;
        }

        case 4:
         copyStateFrom(6);
         pushState(15);
          break;

        case 6:
         copyStateFrom(4);
         pushState(15);
         dialogDone = true;
          break;

        case 7:
          if(currentLevel == 1 || currentLevel == 12 || currentLevel == 14) {
           setCurrentSlot(-1, 0);
          }
         copyStateFrom(3);
         pushState(15);
          break;

        case 8:
         activeTile = (short)(flags & 0xfff);
          if(hasSaveData()) {
           copyStateFrom(10);
           pushState(15);
          } else {
           // Falls into case 40 with the same flags. Case 40 reads the activeTile stored just
           // above.
           executeOpcode(40, flags);
          }
          break;

        case 9:
         copyStateFrom(5);
         pushState(15);
          break;

        case 10:
         updateControlHints();
         setCellHighlight(10, 3, true);
         setCellHighlight(10, 4, true);
         setCellHighlight(10, 7, true);
         setCellHighlight(10, 8, true);
         cameraY = -1;
         queueEvent2(45, -1);
         queueEvent2(55, -1);
         storeOpcode(1, currentLevel);
          break;

        case 11:
         saveRecords();
         // Records are saved before the thread reference is cleared.
         gameThread = null;
          break;

        case 13:
         initRound();
          break;

        case 14:
         copyStateFrom(11);
         pushState(15);
          break;

        case 15:
         popState();
         setFlag(4869, 0);
          break;

        case 16:
         popState();
         setFlag(5384, 1);
          break;

        case 17:
         popState();
         setFlag(6182, 2);
          break;

        case 18:
         popState();
         copyStateFrom(11);
         pushState(15);
          break;

        case 19:
         disableGroup();
         storeOpcode(1, flags & 0xfff);
          break;

        case 23:
         replaceState(12, true);
          break;

        case 24:
          // Arguments go into the area of the slot above the current top before pushState. The 3,
          // 0, -1 are 4-byte big-endian ints, followed by a 0 byte, 13 bytes in all.
          writePos = frameAddresses[stackTop + 1];
         writeInt32BE(scriptBytes, writePos, 3);
          writePos += 4;
         writeInt32BE(scriptBytes, writePos, 0);
          writePos += 4;
         writeInt32BE(scriptBytes, writePos, -1);
          writePos += 4;
          scriptBytes[writePos++] = 0;
         pushState(5);
         exitRequested = true;
          break;

        case 25:
         blinkCounter = 0;
         SoundManager.stopAll();
         setState(1, 2, soundOn && inCombat2 && currentLevel != 3 && currentLevel != 4 && currentLevel != 5 && currentLevel != 8 ? 4 : 1);
         setState(1, 3, autoFire && inCombat2 ? 4 : 1);
         setState(1, 1, currentLevel != 3 && currentLevel != 4 && currentLevel != 5 && currentLevel != 8 ? 1 : 4);
          if(currentLevel == 1 || currentLevel == 12 || currentLevel == 14) {
            setCurrentSlot(-1, 0);
          }

         copyStateFrom(9);
         updateBusyFlag();
         batchMode = true;
         pushState(15);
         dirty2 = true;
          break;

        case 27:
         setCellValue(1, 22, 8, SoundManager.enabled ? 5385 : 5380);
         setCellValue(1, 22, 9, (statusFlags & 4) == 4 ? 5385 : 5380);
         setCellValue(1, 22, 10, (statusFlags & 8) == 8 ? 5385 : 5380);
          handleMenu(22, 0, 0);
         writeCommand(22, 0, false);
          break;

        case 29:
          // (8 << 3) + 1 = 65 is field 1 of row 8 in menu 22, with rows 8 shorts wide. 5385 is the
          // value case 27 writes for an enabled option. dialogVoice keeps the accepted value for
          // case 30 to compare against.
          dialogVoice = SoundManager.enabled = buttonText[22][(8 << 3) + 1] == 5385;
          if(buttonText[22][(9 << 3) + 1] == 5385) {
            statusFlags |= 4;
          } else {
            statusFlags &= ~4;
          }
          if(buttonText[22][(10 << 3) + 1] == 5385) {
            statusFlags |= 8;
          } else {
            statusFlags &= ~8;
          }
         writeSection(1);
         saveRecords();
         popState();
          return true;

        case 30:
          if(dialogVoice != SoundManager.enabled) {
            // The assignment is the condition. Toggling once makes enabled equal dialogVoice
            // again, since the two differed.
            if(SoundManager.enabled = !SoundManager.enabled) {
             dialogDone = true;
            } else {
             dialogDone = false;
            }
          }
          flags |= 0x2000;
          break;

        case 31: {
          // Only row 8 changes sound straight away. Other rows only flip their cell value.
          int i = 8 + armorType;
          // The new state is the opposite of the stored one: true when the row is currently not
          // 5385.
          boolean flag1 = buttonText[22][(i << 3) + 1] != 5385;
         updateMenu(22, 1);
         setCellValue(1, 22, i, flag1 ? 5385 : 5380);
          if(i == 8) {
            if(flag1) {
             dialogDone = true;
              SoundManager.enabled = true;
            } else {
             SoundManager.stopAll();
              SoundManager.enabled = false;
            }
          }
          if(SoundManager.enabled) SoundManager.play(87);
          break;
        }

        case 32:
         pushKey(269);
          break;

        case 33:
         SoundManager.stopAll();
          // Battle states not listed leave commandType unchanged.
          switch(battleState) {
            case 1:
             commandType = 3;
              break;

            case 2:
             commandType = 0;
              break;

            case 3:
             commandType = 0;
              break;

            case 4:
             commandType = 0;
              break;

            case 6:
             commandType = 0;
              break;

            case 10:
             commandType = 0;
              break;
          }
          break;

        case 34:
         popState();
          // popState runs first, so stackTop + 1 is the slot just vacated, and pushState(18) takes
          // that slot with the argument written here.
          writePos = frameAddresses[stackTop + 1];
         writeInt32BE(scriptBytes, writePos, 1);
          writePos += 4;
         pushState(18);
          break;

        case 35:
         pushKey(272);
          break;

        case 36:
         isRepeat = (flags & 0xfff) == 1;
         commandType = 7;
          break;

        case 37:
          // Only a zero flags value reloads the level's sections before the script argument is
          // written.
          if(flags == 0) {
           disableGroup();
          }
          writePos = frameAddresses[stackTop + 1];
         writeInt32BE(scriptBytes, writePos, 0);
          writePos += 4;
         replaceState(11, true);
          break;

        case 38:
         enableAll();
         enableGroup();
         saveRecords();
         showPrompt(7171, -1, 133, -1);
          break;

        case 39:
          if(busy2) processQueue();
          break;

        case 40:
         itemFlags[26] = activeTile;
         clearStats();
          if(itemFlags[26] == 2) {
           statusFlags &= ~(4 | 8);
           statusFlags &= ~2;
          } else {
           statusFlags |= (4 | 8);
           statusFlags |= 2;
          }
         updateControlHints();
         cameraY = -1;
         setCellHighlight(10, 3, true);
         setCellHighlight(10, 4, true);
         setCellHighlight(10, 7, true);
         setCellHighlight(10, 8, true);
         queueEvent2(45, -1);
         queueEvent2(16, -1);
         queueStartupEvents();
         storeOpcode(1, 6);
          break;

        case 41:
          if(endingStep > 0 && getStateField(11) == 4 && isWaiting()) {
           pushKey(13);
          }
          flags |= 0x2000;
          break;

        case 42:
         setCellHighlight(3, 0, false);
         replaceState(actionCodes[22], false);
         replaceState(actionCodes[23], false);
          if(isWaiting()) pushKey(13);
         popState();
          Actor actor2 = actorPool[actorTiles[activeSlot]];
          short id2 = (short)actor2.attrs[1];
          int id3 = findRecord(keyBindings, id2);
          // Column 3 is only read when the row has at least 4 entries. Its value is itself a row
          // index into keyBindings.
          if(keyBindings[id3].length - 1 >= 3) {
            short id4 = keyBindings[id3][3];
            short slotIndex = keyBindings[id4][0];
           selectItem(slotIndex);
          }
         attackMode = 3;
         itemFlags[25]++;
          break;

        case 44:
         setCellHighlight(4, 0, false);
         replaceState(actionCodes[22], false);
         replaceState(actionCodes[23], false);
         leaving = true;
          break;

        case 45:
        case 46:
        case 47:
          // Commands 45, 46 and 47 map to 0, 1 and 2. That value becomes both bossIndex and the
          // first script argument.
          int i4 = 0;
          if(cmd == 46) {
            i4 = 1;
          } else if(cmd == 47) {
            i4 = 2;
          }
          bossIndex = i4;
          writePos = frameAddresses[stackTop + 1];
         writeInt32BE(scriptBytes, writePos, i4);
          writePos += 4;
         writeInt32BE(scriptBytes, writePos, 0);
          writePos += 4;
         writeInt32BE(scriptBytes, writePos, -1);
          writePos += 4;
          scriptBytes[writePos++] = 0;
         pushState(4);
          break;

        case 48:
         releaseAll();
         removeAllKeys(11);
         pushKey(267);
          break;

        case 49:
          writePos = frameAddresses[stackTop + 1];
         writeInt32BE(scriptBytes, writePos, 5);
          writePos += 4;
         pushState(18);
          break;
      }
    }

    // Returns true only when a state was popped, whether through the caller's flags or a case that
    // set the bit.
    if((flags & 0x2000) == 8192) {
     popState();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Type 1 unwinds to state 1 and replaces it with the handler as argument. Type 2 is type 1 with
   * handler 0. Other types not listed do nothing.
   */
  private static void storeOpcode(int type, int handler) {
    if(type == 0) {
     pushState(handler);
    } else if(type == 4) {
     executeOpcode(7, 0);
    } else if(type == 2) {
     storeOpcode(1, 0);
    } else if(type == 1) {
     popUntil(1);
      writePos = frameAddresses[stackTop + 1];
     writeInt32BE(scriptBytes, writePos, handler);
      writePos += 4;
     replaceState(1, false);
    }
  }

  // Next selectable entity after the given index, else the first selectable one.
  private static int findTargetIndex(int after) {
    int indexes = -1;

    for(int e = 0, count = entities.length; e < count; e++) {
      if(entities[e].type[4] == 16 || (entities[e].attrs[6] & 2) != 2) continue;
      if(e > after) return e;
      if(indexes == -1) indexes = e;
    }

    return indexes;
  }

  private static void selectTarget() {
    int newIndex = -1;

    if(cameraY != -1) {
      // charStats rows are 12 shorts wide. Field 9 holds a sprite id, or -1, and field 0 must be
      // at least 1. For cameraY = 2, fields 0 and 9 sit at 24 and 33.
      int index = cameraY * 12;
      short slot = charStats[index + 9];
      if(slot != -1 && charStats[index] >= 1) {
        Actor sprite = findSpriteById(slot);
        newIndex = (short)findLineIndex((short)sprite.attrs[1]);
      }
    }

    if(newIndex == -1) newIndex = findTargetIndex(newIndex);
    if(newIndex <= -1) return;
    // An existing selection overrides the candidate, but only once some candidate was found.
    // Otherwise nothing is placed.
    if(selectedIndex != -1) newIndex = selectedIndex;
    targetIndex = newIndex;
    placeEntity(newIndex);
  }

  private static void updateSelectionState() {
    if(currentLevel == 0) {
      if(!hasActiveEntry() && selectedIndex >= 0) {
        for(int index2 = 0; index2 < charStats.length / 12; index2 ++) {
          int index = index2 * 12;
          if(charStats[index + 9] != -1 && charStats[index] > 0) {
            short line = -1;
            Actor sprite = findSpriteById(charStats[index + 9]);
            if(sprite != null) line = (short)findLineIndex((short)sprite.attrs[1]);
            // A row is shown only when its sprite's line equals the current selection, and either
            // atTarget() holds or dirty was set.
            if(line != -1 && line == selectedIndex && (atTarget() || dirty)) {
              loadRowTiles(index2);
              refreshColumnTiles();
              setHintVisible(true);
              updateMenu(10, 1);
              // This return skips clearing dirty and leaves the hint visible.
              return;
            }
          }
        }
      } else {
        loadRowTiles(0);
      }
      setHintVisible(false);
      updateMenu(10, 1);
    }
    dirty = false;
  }

  // Save slots above 0 use the record store name with an "_0<slot>" suffix.
  private static void loadSave() {
    packedData = null;
    RecordStore store = null;
    try {
      // Slot 12 opens "CSI_012", and slot 0 or below opens "CSI". Any exception is swallowed, so
      // packedData stays null if the store cannot be opened or read.
      store = RecordStore.openRecordStore(digitCharCode <= 0 ?
        "CSI" : "CSI" + "_0" + digitCharCode, true);
      // A new store gets one record sized by all 35 sections. Record ids start at 1, so later
      // reads and writes use record 1.
      if(store.getNumRecords() == 0) {
        int totalSize = sumRecordSizes(35);
        packedData = new byte[totalSize];
        resetSaveData();
        store.addRecord(packedData, 0, totalSize);
      } else {
        packedData = store.getRecord(1);
      }
      store.closeRecordStore();
    } catch(Exception e) {
    }
  }

  private static void saveRecords() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(digitCharCode <= 0 ?
        "CSI" : "CSI" + "_0" + digitCharCode, true);
      // setRecord needs record 1 to exist, which loadSave guarantees after a successful first
      // open. Failures are ignored.
      store.setRecord(1, packedData, 0, sumRecordSizes(35));
      store.closeRecordStore();
    } catch(Exception e) {
    }
  }

  private static boolean hasSaveData() {
      // Bit 1 of statusFlags reports no save regardless of content.
      if((statusFlags & 1) == 1) return false;
      // The first animTable2[0] bytes are per-section written flags. writeSection sets byte id -
      // 1, so any nonzero flag counts as saved data.
      int index = animTable2[0];
      for(int index2 = 0; index2 < index; index2++) {
        if(packedData[index2] != 0) return true;
      }
      return false;
  }

  private static void resetSaveData() {
    int index = animTable2[0];
    for(int index2 = 0; index2 < index; index2++) packedData[index2] = 0;
    if(entryStates != null) {
      // -1 stored as a byte becomes 0xFF. Marking every entry dirty makes the next group write
      // store it.
      for(int index2 = 0; index2 < entryStates.length; index2++) {
        entryStates[index2] = -1;
        dirtyFlags[index2] = true;
      }
    }
  }

  private static void enableAll() {
    for(int index = 1; index < 11; index++) {
      writeSection(index);
    }
  }

  private static void disableAll() {
    for(int index = 1; index < 11; index++) {
      loadSection(index);
    }
  }

  private static void enableGroup() {
      // Levels 0 to 15 map to sections 12 to 27. Any other level writes nothing.
      if(currentLevel < 0 || currentLevel >= 16) return;

      writeSection(2);
      writeSection(12 + currentLevel);
      writeSection(5);
      writeSection(6);
      writeSection(7);
      writeSection(8);
      writeSection(9);
      writeSection(10);
      writeSection(3);
      writeSection(4);
  }

  private static void disableGroup() {
    // Loads in the same order enableGroup writes.
    if(currentLevel >= 0 && currentLevel < 16) {
      loadSection(2);
      loadSection(12 + currentLevel);
      loadSection(5);
      loadSection(6);
      loadSection(7);
      loadSection(8);
      loadSection(9);
      loadSection(10);
      loadSection(3);
      loadSection(4);
    }
  }

  /**
   * A section's offset is the sum of the sizes before it. Section 3 starts at animTable2[0] +
   * animTable2[1] + animTable2[2].
   */
  private static int sumRecordSizes(int count) {
    int sum = 0;
    for(int i = 0; i < count; i++) sum += animTable2[i];
    return sum;
  }

  /**
   * count is in bytes, and only the low 8 bits of each short are kept.
   */
  private static void copyShortsToBytes(short src[], int srcPos, int step, int dstPos, int count) {
    for(int limit = dstPos + count; dstPos < limit; srcPos += step) packedData[dstPos++] = (byte)src[srcPos];
  }

  /**
   * count is in bytes, 2 per value. The return value is the next free offset.
   */
  private static int writeShortPairs(short src[], int srcPos, int step, int dstPos, int count) {
    for(int limit = dstPos + count; dstPos < limit; srcPos += step) {
      writeInt16LE(packedData, dstPos, src[srcPos]);
      dstPos+=2;
    }
    return dstPos;
  }

  // A stored value of 66 leaves the target entry unchanged.
  private static int readShorts(short dst[], int dstPos, int step, int srcPos, int count) {
    for(int limit = srcPos + count; srcPos < limit; dstPos+=step) {
      short value = (short)readUint16LE(packedData, srcPos);
      if(value != 66) dst[dstPos] = value;
      srcPos+=2;
    }
    return srcPos;
  }

  /**
   * Only the low byte is replaced; the high byte of the target is kept. 66 again leaves the entry
   * untouched.
   */
  private static void readBytesIntoShorts(short dst[], int dstPos, int step, int srcPos, int count) {
    for(int limit = srcPos + count; srcPos < limit; dstPos+=step) {
      int value = packedData[srcPos] & 0xff;
      if(value != 66) dst[dstPos] = (short)(dst[dstPos] & 0xff00 | value);
      srcPos++;
    }
  }

  private static void writeSection(int id) {
    int pos = sumRecordSizes(id);
    short size = animTable2[id];

    if(id == 1) {
      writeInt16LE(packedData, pos, statusFlags);
    } else if(id == 2) {
      writeInt16LE(packedData, pos, currentLevel);
    } else if(id == 3) {
      for(int i = 0; i < itemFlags.length; i++) {
        writeInt16LE(packedData, pos, itemFlags[i]);
        pos += 2;
      }

      for(int i = 0; i < 6; i++) {
        writeInt16LE(packedData, pos, cellHeights[i]);
        pos += 2;
      }

      for(int row = 0; row < 3; row++) {
        for(int col = 0; col < 6; col++) {
          writeInt16LE(packedData, pos, bestScores[row][col]);
          pos += 2;
        }
      }

    } else if(id == 4) {
      copyShortsToBytes(shortcutTable, 0, 1, pos, size);

    } else if(id == 5) {
      copyShortsToBytes(charStats, 0, 12, pos, size);

    } else if(id == 6) {
      copyShortsToBytes(charStats, 1, 12, pos, size);

    } else if(id == 7) {
      copyShortsToBytes(tileInfo, 0, 6, pos, size);

    } else if(id == 8) {
      // Field 2 of 100 three-short entries is stored as bytes, field 0 as 100 shorts, then 12
      // shorts from index 300. That is 100 + 200 + 24 = 324 bytes.
      copyShortsToBytes(charTable, 2, 3, pos, 100);
      pos += 100;
      pos = writeShortPairs(charTable, 0, 3, pos, 200);
      pos = writeShortPairs(charTable, 300, 1, pos, 24);

    } else if(id == 9) {
      for(int slot = 0; slot < itemTable.length; slot++) {
        if(itemTable[slot] != null) {
          for(int i = 0; i < itemTable[slot].length; i++) {
            writeInt16LE(packedData, pos, itemTable[slot][i]);
            pos += 2;
          }
        }
      }

    } else if(id >= 12 && id < 28) {
      // Any id from 12 to 27 writes every group from the start of section 12 and marks each
      // group's flag byte, 11 onward.
      int off = sumRecordSizes(12);

      for(int i = 0; i < groupSizes.length; i++) {
        packedData[i + 12 - 1] = 1;
        int base = countBefore(i);

        for(int j = 0; j < dataPages[i].length; j++) {
          packedData[off++] = dataPages[i][j];
        }

        for(int j = 0; j < groupSizes[i]; j++) {
          // Entries not marked dirty keep whatever byte the record already holds, and nothing is
          // written while lastStateId is -1.
          if(lastStateId != -1 && i != -1 && dirtyFlags[base + j]) {
            packedData[off] = (byte)entryStates[base + j];
          }
          off++;
        }
      }
    }

    packedData[id - 1] = 1;
  }

  private static void writeHeaderSection() {
    int pos = sumRecordSizes(3);
    // Skips itemFlags and the 6 cellHeights, 12 bytes, so only bestScores in section 3 is
    // rewritten.
    pos += 2 * itemFlags.length;

    for(int i = 0; i < 6; i++) pos += 2;
    for(int row = 0; row < 3; row++) {
      for(int col = 0; col < 6; col++) {
        writeInt16LE(packedData, pos, bestScores[row][col]);
        pos += 2;
      }
    }

    // Flag bytes 2 and 3 mark sections 3 and 4 as written.
    packedData[2] = 1;
    pos = sumRecordSizes(4);
    copyShortsToBytes(shortcutTable, 0, 1, pos, animTable2[4]);
    packedData[3] = 1;
  }
}
