import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
   private static boolean dirty = false;
   private static int frameDelta = 0;
   private static int[] slotValues;
   private static int stackTop;
   private static int[] slotFlags;
   private static int[] slotData;
   private static int writePos;
   private static boolean dirty2 = false;
   private static byte[][][] rawData;
   public static byte[] sharedBuffer;
   private static int[] counters;
   private static BitmapFont[] fonts = new BitmapFont[1];
   private static byte animMode;
   private static boolean busy2 = false;
   private static boolean loaded;
   private static short[] sourceValues;
   private static short[] targetValues;
   private static byte[][] byteBlocks;
   public static int offsetX2;
   public static int offsetY;
   public static int viewWidth;
   public static int viewHeight;
   public static int clipX3;
   public static int clipY2;
   public static int clipWidth3;
   public static int clipHeight3;
   private static boolean busy3;
   private static boolean ready;
   private static short[] clipRect;
   private static BitmapFont[] overlayFonts;
   private static short[] offsetValues;
   private static short[] limitValues;
   private static boolean visible;
   private static byte stateCode;
   private static byte subStateCode;
   private static int pendingAction;
   private static int followTarget;
   private static short[][] frameTable;
   private static short[][] keyBindings;
   private static short[][][] collisionGrid;
   private static short selectedIndex;
   private static short[] tileProps;
   private static byte[] sequenceIds;
   private static byte[] frameNumbers;
   private static byte[] spriteFlags;
   private static byte[] rotations;
   private static byte[][][] cachedImages;
   private static short[] entryKeys;
   private static int[][] frameIndices;
   private static int[][] frameOffsets;
   private static byte[] extraData;
   private static int[] keyBuffer;
   private static int keyCount;
   private static int[] startX;
   private static int[] startY;
   private static int[] baseW;
   private static int[] buttonH;
   private static int[] channelStart;
   private static int[] channelEnd;
   private static int[] channelLoop;
   private static int[] channelTimer;
   private static int[] channelState;
   private static int[] channelMix;
   private static int[] channelOut;
   private static Image backImage;
   private static int cellW;
   private static int cellH;
   private static short entityCount;
   public static Actor[] actors;
   private static Actor[] groupA;
   public static Actor[] entities;
   private static Actor[] effectEntities;
   private static Actor[] actorPool;
   private static Actor[] bridges;
   private static Actor[] entityDefsB;
   private static Actor[] doorEntities;
   private static Actor[] chestEntities;
   private static Actor[] bossTypes;
   private static Actor[] crates;
   public static Actor[] actors2;
   public static Actor[] bullets;
   public static Actor player;
   public static int loadedCount;
   public static boolean fadeOut;
   private static BitmapFont[] mapEntities;
   private static short[][][][][] animationTable;
   private static short[][] mapLimits;
   private static int[][] cellViewport;
   private static byte cellCount;
   private static int[] mapAux;
   private static int animTick2;
   private static int animTick3;
   private static int[] cellX;
   private static int[] cellY;
   private static int currentIndex;
   private static int panelClipY;
   private static int sideClipX;
   private static int sideClipY;
   private static short[] creditSpeed;
   private static int endingStep;
   private static int[][] eventQueue;
   private static int queueSize;

   /**
    * Opcodes start at 100 and index extraData from 0.
    */
   private static int lookupOpcode(int opcode) {
      return extraData[opcode - 100];
   }

   /**
    * Replays or drops every queued move and always empties the queue. Returns true when the queue
    * was already empty; otherwise returns the discard argument.
    */
   private static boolean flushMoves(boolean discard) {
      if (queueSize > 0) {
         if (!discard) {
            // replay the queued moves, newest first
            for(int index = queueSize - 1; index >= 0; --index) {
               copyStateFrom(0);
               setStateField(0, eventQueue[index][0]);
               setStateField(1, eventQueue[index][1]);
               setStateField(2, eventQueue[index][2]);
               setStateField(3, eventQueue[index][3]);
               setStateField(8, offsetY + 25);
               // Records each replayed move's age: the newest move gets 0 and the oldest gets
               // queueSize - 1.
               creditSpeed[endingStep] = (short)(queueSize - 1 - index);
               pushState(15);
            }
         }

         queueSize = 0;
         return discard;
      } else {
         return true;
      }
   }

   /**
    * Reads condition entries from the cached blocks of one set. Returns null when entryKeys is
    * null or when no block has room for its header. Array slots past the written entries stay 0.
    */
   private static long[] buildTileEffects(int set, int extra) {
      if (entryKeys == null) {
         return null;
      } else {
         long[] effects = null;
         byte[][] blocks = cachedImages[set];

         for(int block = 0; block < blocks.length; ++block) {
            byte[] data = blocks[block];
            // The block is read only when frameIndices leaves room for the two skipped bytes and
            // the count byte.
            if (frameIndices[set][block] < data.length - 2) {
               int pos = frameIndices[set][block];
               pos += 2;
               byte count = data[pos++];
               int written = 0;
               effects = new long[count + extra];

               for(int n = 0; n < count; ++n) {
                  // Opcodes are 16-bit little-endian. Opcodes other than 145 to 148 consume only
                  // these two bytes.
                  short opcode = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                  pos += 2;
                  // The kind is 1 for 145, 2 for 146, 4 for 147 and 5 for 148.
                  if (opcode == 145 || opcode == 146 || opcode == 147 || opcode == 148) {
                     int kind = 1;
                     int value = (short)readUint16LE(data, pos);
                     pos += 2;
                     short mask = (short)readUint16LE(data, pos);
                     pos += 2;
                     if (opcode == 146) {
                        kind = 2;
                        short extraMask = (short)readUint16LE(data, pos);
                        pos += 2;
                        mask |= extraMask;
                        // Opcode 146 has a second mask word, which is OR-ed in. Its value keeps
                        // only its low 8 bits.
                        value &= 255;
                     } else if (opcode == 145) {
                        short high = (short)readUint16LE(data, pos);
                        pos += 2;
                        // Value is sign-extended and the high word is shifted by 12, so bits 12 to
                        // 15 overlap. For example, 0x0005 with a high word of 3 gives 0x3005.
                        value |= high << 12;
                     } else if (opcode == 147) {
                        kind = 4;
                     } else if (opcode == 148) {
                        kind = 5;
                     }

                     effects[written++] = packCondition(kind, value, mask);
                  }
               }
            }
         }

         return effects;
      }
   }

   /**
    * A negative index gives 0.
    */
   public static final int getTileWidth(int index) {
      return index <= -1 ? 0 : sequenceIds[index];
   }

   public static final int getTileHeight(int index) {
      return index <= -1 ? 0 : frameNumbers[index];
   }

   public static final int getTileOffset(int index) {
      return index <= -1 ? 0 : rotations[index];
   }

   /**
    * Modes other than 0 to 5 leave the clip unchanged.
    */
   public static final void setClipArea(Graphics g, int mode) {
      if (mode == 0) {
         g.setClip(0, 0, 177, 209);
         return;
      }

      if (mode == 1) {
         // Adding 1 makes the right and bottom edges part of the clip.
         g.setClip(clipX3, clipY2, clipWidth3 + 1, clipHeight3 + 1);
         return;
      }

      if (mode == 2) {
         g.setClip(0, 16, 176, 144);
         return;
      }

      if (mode == 3) {
         g.setClip(sideClipX + 1, sideClipY + 1, 24, 130);
         return;
      }

      if (mode == 4) {
         g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
         return;
      }

      if (mode == 5) {
         g.setClip(6, panelClipY, 164, 45);
      }
   }

   private static boolean isSolid(short sprite) {
      return sprite < 0 ? false : (spriteFlags[sprite] & 64) != 0;
   }

   /**
    * Sets bit 16 of the sprite's flags. Negative sprites are ignored.
    */
   public static final void markSolid(short sprite) {
      if (sprite >= 0) {
         spriteFlags[sprite] |= 16;
      }

   }

   /**
    * Holds at most 25 entries; further keys are dropped. Key code 0 is never stored.
    */
   private static void pushKey(int key) {
      if (keyCount < 25) {
         if ((key & 255) == 0) {
            return;
         }

         // keys flagged 0x100 are queued only once
         if ((key & 256) != 0 && findKey(key) >= 0) {
            return;
         }

         keyBuffer[keyCount] = key;
         ++keyCount;
      }

   }

   /**
    * Returns true whenever a match is found, even when the matching entry carries 0x200 and stays
    * in the buffer.
    */
   private static boolean removeKey(int key) {
      int index;
      if ((index = findKey(key)) == -1) {
         return false;
      } else {
         // keys flagged 0x200 stay in the buffer
         if ((keyBuffer[index] & 512) == 0) {
            --keyCount;

            // Shifts later entries down one place so the buffer stays contiguous and in order.
            for(int n = index; n < keyCount; ++n) {
               keyBuffer[n] = keyBuffer[n + 1];
            }
         }

         return true;
      }
   }

   private static void removeAllKeys(int key) {
      while(removeKey(key)) {
         ;
      }

   }

   /**
    * Matches on the low 8 bits only and returns the first match.
    */
   private static int findKey(int key) {
      int code = key & 255;

      for(int index = 0; index < keyCount; ++index) {
         if ((keyBuffer[index] & 255) == code) {
            return index;
         }
      }

      return -1;
   }

   public static final int getViewX() {
      return startX[0];
   }

   public static final int getViewY() {
      return startY[0];
   }

   public static final int getViewW() {
      return baseW[0];
   }

   public static final int getViewH() {
      return buttonH[0];
   }

   /**
    * Takes fixed-point coordinates. For example, 0x1A80 gives pixel 26. It also resets the view
    * size to 176x144 on every call.
    */
   private static void setViewPos(int fixedX, int fixedY) {
      channelStart[0] = fixedX;
      channelEnd[0] = fixedY;
      startX[0] = channelStart[0] >> 8;
      startY[0] = channelEnd[0] >> 8;
      baseW[0] = 176;
      buttonH[0] = 144;
   }

   /**
    * Moves the view centre towards the current cell on each axis, then clamps the centre.
    * Positions are fixed point with 8 fractional bits. channelOut[0] picks the mode: 0 snaps, 1
    * holds, 2 scrolls smoothly, 3 shifts by the animTick amount.
    */
   private static void updateView() {
      int targetX = cellX[currentIndex] >> 8;
      if (startX[0] != targetX) {
         if (channelOut[0] == 0) {
            startX[0] = targetX;
            channelStart[0] = cellX[currentIndex];
         } else if (channelOut[0] == 1) {
            ;
         } else if (channelOut[0] == 2) {
            // scroll towards the target at a speed scaled by the frame time
            int speed = (int)(24576L * (long)frameDelta / 1000L);
            int target = targetX << 8;
            int distance = Math.abs(target - channelStart[0]);
            // Clamping the step to the remaining distance stops the scroll at the target instead
            // of passing it.
            int step = clamp(channelStart[0] < target ? speed : -speed, -distance, distance);
            channelStart[0] += step;
            startX[0] = channelStart[0] >> 8;
            if (followTarget != -1) {
               placeEntity(followTarget);
            }
         } else if (channelOut[0] == 3) {
            int delta = targetX - startX[0];
            int shift = animTick2 >> 8;
            if (delta < 0) {
               delta -= 43;
               // Shifts only when the target is beyond half the view width, counting a 43-pixel
               // margin, and animTick points the same way. Top slot flag 24 forces the shift. The
               // addition happens before the shift, so this is (startX + shift) << 8.
               if (delta < -(viewWidth >> 1) && shift < 0 || (slotFlags[stackTop] & Integer.MAX_VALUE) == 24) {
                  setViewPos(startX[0] + shift << 8, startY[0] << 8);
               }
            } else {
               delta += 43;
               if (delta > viewWidth >> 1 && shift > 0 || (slotFlags[stackTop] & Integer.MAX_VALUE) == 24) {
                  setViewPos(startX[0] + shift << 8, startY[0] << 8);
               }
            }
         }
      }

      int targetY = cellY[currentIndex] >> 8;
      if (startY[0] != targetY) {
         if (channelOut[0] == 0) {
            startY[0] = targetY;
            channelEnd[0] = cellY[currentIndex];
         } else if (channelOut[0] == 1) {
            ;
         } else if (channelOut[0] == 2) {
            int speed = (int)(24576L * (long)frameDelta / 1000L);
            int target = targetY << 8;
            int distance = Math.abs(target - channelEnd[0]);
            int step = clamp(channelEnd[0] < target ? speed : -speed, -distance, distance);
            channelEnd[0] += step;
            startY[0] = channelEnd[0] >> 8;
            if (followTarget != -1) {
               placeEntity(followTarget);
            }
         } else if (channelOut[0] == 3) {
            int delta = targetY - startY[0];
            int shift = animTick3 >> 8;
            if (delta < 0) {
               delta -= 32;
               // The vertical margin is 32 pixels.
               if (delta < -(viewHeight >> 1) && shift < 0 || (slotFlags[stackTop] & Integer.MAX_VALUE) == 24) {
                  setViewPos(startX[0] << 8, startY[0] + shift << 8);
               }
            } else {
               delta += 32;
               if (delta > viewHeight >> 1 && shift > 0 || (slotFlags[stackTop] & Integer.MAX_VALUE) == 24) {
                  setViewPos(startX[0] << 8, startY[0] + shift << 8);
               }
            }
         }
      }

      // The centre must stay half a view away from each bound, so the view never shows past the
      // limits.
      int minX = channelLoop[0] + (baseW[0] >> 1);
      int maxX = channelTimer[0] - (baseW[0] >> 1);
      int minY = channelState[0] + (buttonH[0] >> 1);
      int maxY = channelMix[0] - (buttonH[0] >> 1);
      channelStart[0] = clamp(channelStart[0], minX << 8, maxX << 8);
      channelEnd[0] = clamp(channelEnd[0], minY << 8, maxY << 8);
      // This re-derives the whole-pixel position from the clamped fixed-point values.
      setViewPos(channelStart[0], channelEnd[0]);
   }

   /**
    * The view's left edge is the centre minus half the width. For example, with centre 200 and
    * width 176 the edge is 112, so world 150 maps to 38 + offsetX2.
    */
   public static final int toScreenX(int worldX) {
      return worldX - (startX[0] - (baseW[0] >> 1)) + offsetX2;
   }

   public static final int toScreenY(int worldY) {
      return worldY - (startY[0] - (buttonH[0] >> 1)) + offsetY;
   }

   /**
    * Unlike toScreenX, this does not remove offsetX2.
    */
   public static final int toWorldX(int screenX) {
      return screenX + (startX[0] - (baseW[0] >> 1));
   }

   public static final int toWorldY(int screenY) {
      return screenY + (startY[0] - (buttonH[0] >> 1));
   }

   private static void drawBackground(Graphics g, int x, int y) {
      if (backImage != null) {
         // Anchor 20 is TOP | LEFT.
         g.drawImage(backImage, x, y, 20);
      }

   }

   /**
    * Releases each active actor's state before clearing its references. After this call actors is
    * null, so it cannot run again until actors is rebuilt.
    */
   private static void reset() {
      for(int index = 0; index < keyCount; ++index) {
         keyBuffer[index] = 0;
      }

      keyCount = 0;
      entityCount = 0;

      for(int index = 0; index < actors.length; ++index) {
         Actor actor = actors[index];
         if (actor.stateId != -1) {
            pushState(actor.stateId);
            actor.stateId = -1;
            actor.active = false;
         }

         advanceAnimations(0, true, 0);
         actor.flags = null;
         actor.attributes = null;
         actor.sprite = null;
         actor.active = false;
      }

      actors = null;
      player = null;
      groupA = null;
      entities = null;
      effectEntities = null;
      actorPool = null;
      bridges = null;
      entityDefsB = null;
      doorEntities = null;
      chestEntities = null;
      bossTypes = null;
      crates = null;
      actors2 = null;
      bullets = null;
      loadedCount = 0;
      mapAux = null;
      fadeOut = false;
   }

   /**
    * Layers 16 and above always report a size. Lower layers report 0 while cellCount is 0. Size is
    * cell count times cell size.
    */
   private static int getCellPixelWidth(int layer) {
      if (cellCount > 0 || layer >= 16) {
         return mapLimits[layer][0] * cellViewport[layer][0];
      } else {
         return 0;
      }
   }

   private static int getCellPixelHeight(int layer) {
      if (cellCount > 0 || layer >= 16) {
         return mapLimits[layer][1] * cellViewport[layer][1];
      } else {
         return 0;
      }
   }

   private static int getTileCode(int layer, int row, int column) {
      return animationTable[layer][row][column][0][2];
   }

   private static boolean sameTiles(int spare1, int spare2) {
      if (getCellPixelWidth(16) == getCellPixelWidth(17) && getCellPixelHeight(16) == getCellPixelHeight(17)) {
         // This assumes 16-pixel cells on both layers.
         int rows = getCellPixelHeight(16) / 16;
         int columns = getCellPixelWidth(16) / 16;

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               if (getTileCode(16, row, column) != getTileCode(17, row, column)) {
                  return false;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static void loadMapInfo() {
      // The division fails when attributes[1] or attributes[2] is 0. collisionGrid must hold at
      // least rows * columns cells, stored row by row.
      short columns = (short)(player.attributes[13] / player.attributes[1]);
      short rows = (short)(player.attributes[14] / player.attributes[2]);
      animationTable[0] = new short[rows][columns][][];
      short[][][][] cells = animationTable[0];

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            int layers = collisionGrid[row * columns + column].length;
            cells[row][column] = new short[layers][];

            for(int layer = 0; layer < layers; ++layer) {
               int length = collisionGrid[row * columns + column][layer].length;
               cells[row][column][layer] = new short[length];

               for(int n = 0; n < length; ++n) {
                  // This is a deep copy, so later changes to collisionGrid do not reach layer 0.
                  cells[row][column][layer][n] = collisionGrid[row * columns + column][layer][n];
               }
            }
         }
      }

      mapLimits[0][0] = columns;
      mapLimits[0][1] = rows;
      cellViewport[0][0] = player.attributes[1];
      cellViewport[0][1] = player.attributes[2];
   }

   public static final boolean containsId(int id) {
      if (mapAux == null) {
         return false;
      } else {
         for(int index = 0; index < mapAux.length; ++index) {
            if (mapAux[index] == id) {
               return true;
            }
         }

         return false;
      }
   }

   private static void unloadLayer(int layer) {
      // Does nothing when the layer has no font, and then animationTable is left as it is.
      if (mapEntities[layer] != null) {
         mapEntities[layer].clearPixelData();
         mapEntities[layer] = null;
         animationTable[layer] = null;
      }

   }

   private static void drawTileRow(Graphics g, int firstColumn, int endColumn, int row, int layer) {
      for(int column = firstColumn; column < endColumn; ++column) {
         for(int n = 0; n < animationTable[layer][row][column].length; ++n) {
            short sequence = animationTable[layer][row][column][n][2];
            // Source offsets wrap within one cellW by cellH image.
            drawTile(g, animationTable[layer][row][column][n][0], animationTable[layer][row][column][n][1], 0, sequence, column * cellViewport[layer][0] % cellW, row * cellViewport[layer][1] % cellH, true, column * cellViewport[layer][0], row * cellViewport[layer][1]);
         }
      }

   }

   private static void drawTile(Graphics g, int actorIndex, int frame, int spare, int sequence, int clipX, int clipY, boolean spareFlag, int worldX, int worldY) {
      // The clip is changed even when nothing is drawn.
      g.setClip(clipX, clipY, 16, 16);
      if (actorIndex != -1 && sequence != -1 && frame != -1) {
         // Rounds the world position down to a multiple of the cell size and negates it. For
         // example, worldX 50 with cellW 32 gives -32.
         int baseX = -(worldX / cellW) * cellW;
         int baseY = -(worldY / cellH) * cellH;
         // The sprite is drawn only when bit 4 of flags[6] is set.
         if (((short)actors[actorIndex].flags[6] & 4) != 0) {
            int drawX = baseX + actors[actorIndex].getX();
            int drawY = baseY + actors[actorIndex].getY();
            BitmapFont.setGraphics(g);
            actors[actorIndex].sprite.drawSprite(frame, 0, sequence, drawX, drawY, 0);
         }
      }
   }

   public static final void drawLayer(Graphics g, int spare1, int spare2, int originX, int originY, int layer) {
      int cellWidth = cellViewport[layer][0];
      int cellHeight = cellViewport[layer][1];
      int screenWidth = Math.abs(176);
      int x = originX;

      for(int column = 0; column < mapLimits[layer][0]; ++column) {
         // skip columns outside the screen
         if (x + cellWidth >= 0 && x <= screenWidth + cellWidth) {
            int y = originY;

            for(int row = 0; row < mapLimits[layer][1]; ++row) {
               for(int n = 0; n < animationTable[layer][row][column].length; ++n) {
                  short tile = animationTable[layer][row][column][n][2];
                  g.setClip(x, y, cellViewport[layer][0], cellViewport[layer][1]);
                  if (tile != -1) {
                     // low 14 bits select the glyph, top 2 bits the transform
                     mapEntities[layer].drawGlyphAt(g, tile & 16383, x, y, (tile & '\uc000') >> 14);
                  }
               }

               y += cellHeight;
            }
         }

         x += cellWidth;
      }

   }

   /**
    * Format: an int count, then for each entry an int length followed by that many unsigned bytes.
    * On a read error, entries already read are kept and the rest stay null.
    */
   private static void loadTileTable(int archiveId) {
      byte[] data = getArchive(archiveId);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

      try {
         int count = stream.readInt();
         keyBindings = new short[count][];

         for(int index = 0; index < count; ++index) {
            int length = stream.readInt();
            keyBindings[index] = new short[length];

            for(int n = 0; n < length; ++n) {
               keyBindings[index][n] = (short)(stream.readByte() & 255);
            }
         }
      } catch (Exception ignored) {
         return;
      }
   }

   /**
    * Collects each distinct first value of every layer of every cell into mapAux. Returns 1 when
    * any was found, and 0 only when the grid holds no layers.
    */
   private static int initTiles() {
      int result = 0;

      for(int cell = 0; cell < collisionGrid.length; ++cell) {
         for(int layer = 0; layer < collisionGrid[cell].length; ++layer) {
            short id;
            if (!containsId(id = collisionGrid[cell][layer][0])) {
               int[] grown;
               if (mapAux == null) {
                  // On the first id, grown and mapAux are the same array, so the copy below writes
                  // element 0 onto itself.
                  mapAux = grown = new int[1];
               } else {
                  grown = new int[mapAux.length + 1];
               }

               for(int n = 0; n < mapAux.length; ++n) {
                  grown[n] = mapAux[n];
               }

               grown[grown.length - 1] = id;
               mapAux = grown;
            }
         }
      }

      if (mapAux != null) {
         result = 1;
      }

      cellCount = (byte)result;
      mapEntities = new BitmapFont[19];
      animationTable = new short[19][][][][];
      mapLimits = new short[19][4];
      cellViewport = new int[19][4];
      return result;
   }

   /**
    * Cells are fixed at 16x16. Format: a byte column count, a byte row count, then an int count of
    * 16-bit codes. The sizes are signed bytes, so values over 127 come out negative.
    */
   private static void loadTileset(int fontId, int mapId, int spare1, int spare2, int spare3, int layer) {
      cellViewport[layer][0] = 16;
      cellViewport[layer][1] = 16;
      mapEntities[layer] = loadFont(fontId, -1, true, 0);
      mapEntities[layer].setCurrentLayer(0);
      byte[] data = null;
      short columns = 0;
      short rows = 0;

      try {
         DataInputStream stream = openDataStream(mapId);
         columns = (short)stream.readByte();
         rows = (short)stream.readByte();
         data = new byte[stream.readInt() << 1];
         stream.readFully(data);
         stream.close();
      } catch (Exception ignored) {
         ;
      }

      // If reading failed before the sizes, rows and columns are 0 and the table is empty. Each
      // cell holds one entry, and only its index 2 is filled.
      animationTable[layer] = new short[rows][columns][1][3];
      short[][][][] cells = animationTable[layer];
      int pos = 0;

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            // tile codes are stored big-endian
            cells[row][column][0][2] = (short)(((data[pos] & 255) << 8) + (data[pos + 1] & 255));
            pos += 2;
         }
      }

      mapLimits[layer][0] = columns;
      mapLimits[layer][1] = rows;
   }
}
