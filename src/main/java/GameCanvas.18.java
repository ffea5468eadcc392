import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable
{
   public static GloftCSIN midlet;
   private static Graphics graphics;
   private static boolean initialized = false;
   private static int frameCounter = 0;
   private static int frameDelta = 0;
   private static int[] prevStates;
   private static int stateDepth;
   private static int[] states;
   private static int prevStateDepth;
   private static boolean running = false;
   private static byte[][][] resourceCache;
   private static Sprite[] fonts = new Sprite[1];
   private static int drawX;
   private static int drawY;
   private static int drawAnchor;
   private static Graphics screenGraphics;
   private static short[] layerData;
   private static int creditsPage;
   private static int creditsPageCount;
   private static byte[][] creditsLines;
   private static short[] animations;
   public static int frameTime;
   public static int stageNumber;
   public static int scoreValue;
   public static int bonusMode;
   private static int layoutWidth;
   private static int layoutHeight;
   private static boolean creditsFromMenu;
   private static int inputState;
   private static Sprite[] sprites;
   private static Sprite[] extraSprites;
   private static short[] stats;
   private static boolean soundEnabled;
   private static byte languageIndex;
   private static int creditsScrollY;
   private static int creditsTimer;
   private static int menuSelection;
   private static int[] itemOffsets;
   private static int itemCount;
   private static int visibleItems;
   private static int scrollMin;
   private static int scrollMax;
   static int currentEntity;
   private static byte[] keyBuffer;
   private static short[] characterIndex;
   private static short[][] characterData;
   private static short[][] textTable;
   private static short[][] levelTable;
   private static short[] itemData;
   private static short[][] mapData;
   public static int[] palette;
   private static short optionFlags;
   private static short[] questData;
   private static short[] eventData;
   private static short[] scriptData;
   private static byte[][] textBlocks;
   private static int[] entityX;
   private static int[] entityY;
   public static Entity[] entities;
   public static Entity player;
   private static int[] screenX;
   private static int[] screenY;
   private static int[] boundsLeft;
   private static int[] boundsTop;
   private static int[] boundsRight;
   private static int[] boundsBottom;
   private static int activeIndex;
   private static int[] lineOffsets;
   private static int[] barWidths;
   private static int[] barHeights;
   private static byte[] barIds;
   private static int[] barMaxValues;
   private static int[] barValues;
   private static byte[] barModes;
   private static byte[] barBackFrames;
   private static byte[] barFrontFrames;
   private static int gameMode;
   private static Sprite backgroundSprite;
   private static byte introStep;
   private static int selectedCharacter;
   private static int characterFilter;
   private static int currentItem;
   private static int selectedItem;
   private static int menuX;
   private static int menuY;
   private static int cursorX;
   private static int cursorY;
   private static boolean wrapSelection;
   private static byte menuSide;
   private static int scrollOffset;
   private static int scrollDelta;
   private static int confirmTimer;
   private static boolean confirmed;
   private static int blinkTimer;
   private static boolean blinkEnabled;
   private static int failCount;
   private static int[] choiceIds;
   private static int[] choiceValues;
   private static int choiceIndex;
   private static int cellCount;
   private static int lastRowFill;
   private static int lastRowMax;
   private static int shuffleMode;
   private static boolean creditsClosed;
   private static byte[] creditsText;
   private static int creditsDelay;
   private static short[] commandTemplates;
   private static short[] commandQueue;
   private static int commandCount;
   private static int[][] pendingCommands;
   private static int pendingCount;
   private static int[] stateBackgrounds;
   private static short hintMode;

   /**
    * Item list placed beside an entity. Phase 0 places it and creates the cursor, 2 handles
    * scrolling, selection and confirmation, 3 paints, and 1 tears it down. Phase 5 runs the
    * entity's event and restores the list, and 4 hides the cursor and clears layer 8.
    */
   private static void updateItemSelect(int state, int phase)
   {
      if (phase == 2)
      {
         setHelpText(itemData[itemOffsets[wrap(selectedItem + scrollOffset, 0, itemCount - 1)] + 2], 0);
         if (scrollDelta != 0)
         {
            // scrollOffset stays between -2 - scrollMin and 2 + scrollMax. With four visible items
            // that range is -2 to 2.
            scrollOffset = clamp(scrollOffset + scrollDelta, -2 - scrollMin, 2 + scrollMax);
            // Each scroll step moves the cursor half a slot, 26 >> 1 = 13 pixels, up or down.
            cursorY += scrollDelta * 26 >> 1;
            setAnimationPosition(animations[4], cursorX, cursorY);
            setLayerCell(1, 8, 7, itemData[itemOffsets[wrap(selectedItem + scrollOffset, 0, itemCount - 1)] + 3]);
            scrollDelta = 0;
         }
         if (isCommandTriggered(2))
         {
            playEffect(8);
         }
         if (confirmed)
         {
            confirmTimer += frameDelta;
         }
         else
         {
            blinkTimer += frameDelta;
         }
         if (isKeyPressed(4352))
         {
            moveSelection(1);
            selectItem(selectedItem);
         }
         else if (isKeyPressed(1028))
         {
            moveSelection(-1);
            selectItem(selectedItem);
         }
         else
         {
            if (isKeyPressed(65536) || isCommandTriggered(5))
            {
               popState();
               return;
            }
            if (isKeyPressed(393248))
            {
               confirmed = true;
            }
            // Once confirmed, the choice is judged after more than 500 units of frameDelta have
            // accumulated.
            if (confirmTimer > 500)
            {
               playEffect(7);
               int offset = itemOffsets[wrap(currentItem + scrollOffset, 0, itemCount - 1)];
               int required = getRequiredItem();
               short item = itemData[offset + 4];
               if (item == required)
               {
                  // stats[0] counts correct choices, stats[1] every judged choice.
                  stats[0]++;
               }
               stats[1]++;
               if (item == required)
               {
                  if (currentEntity != -1)
                  {
                     runScript(entities[currentEntity].params[9]);
                  }
                  applyMode(261);
                  failCount = 0;
                  Sound.play(88);
                  return;
               }
               confirmed = false;
               confirmTimer = 0;
               // Wrong item: the first failure shows the base message, later ones a random variant
               int message = 8458;
               if (failCount != 0)
               {
                  // Later failures add 1 to 4 to the base message id, taken from frameCounter.
                  message = 8458 + (frameCounter % 4 + 1);
               }
               showMessage(message, 0, -1, -1, -1, 0);
               failCount++;
            }
         }
         updateCursor();
         markLayerDirty(8, 1);
         return;
      }
      if (phase == 3)
      {
         paintLayers(8, 8);
         paintScene(state, 0);
         int count = visibleItems;
         int first = wrap(currentItem - 2 - scrollMin, 0, itemCount - 1);
         boolean wrapped = selectedItem != currentItem && wrapSelection;
         int slotX = menuX + 2;
         int slotY = menuY + 14;
         graphics.setClip(menuX, menuY + 14, 26, 26 * visibleItems);
         // Shifting left then right by 4 drops the top-nibble phase marker, so 0xF0000000 counts
         // as zero here. The hint starts after 5000 units when stats[26] is 0, or after 8000 when
         // it is 1, and only while option bit 4 is set.
         if ((stats[26] == 0 && blinkTimer << 4 >> 4 >= 5000 || stats[26] == 1 && blinkTimer << 4 >> 4 >= 8000)
               && (optionFlags & 4) == 4)
         {
            blinkEnabled = true;
         }
         int required = getRequiredItem();
         for (int i = 0; i < count; i++)
         {
            int index = wrap(first + i, 0, itemCount - 1);
            int offset = itemOffsets[index];
            short item = itemData[offset + 4];
            // This reduces to i == scrollOffset + 2 + scrollMin, the slot under the cursor, which
            // is drawn with palette 0.
            if (i == -(-scrollOffset + (-2 - scrollMin)))
            {
               sprites[3].setPalette(0);
            }
            else if (item == getRequiredItem() && !confirmed)
            {
               if (blinkEnabled)
               {
                  // The top nibble of the timer marks the lit phase of the hint blink
                  if ((blinkTimer & 0xf0000000) == 0 && (blinkTimer & 0xffffff) >= 1041 && (optionFlags & 4) == 4)
                  {
                     sprites[3].setPalette(0);
                     blinkTimer = -268435456;
                  }
                  else if ((blinkTimer & 0xf0000000) == -268435456 && (blinkTimer & 0xffffff) >= 208
                        && (optionFlags & 4) == 4)
                  {
                     sprites[3].setPalette(0);
                     blinkTimer = 0;
                  }
                  else
                  {
                     sprites[3].setPalette(1);
                  }
               }
               else
               {
                  sprites[3].setPalette(1);
               }
            }
            else
            {
               sprites[3].setPalette(1);
            }
            graphics.setClip(menuX, menuY + 14, 26, visibleItems * 26);
            sprites[3].drawFrame(graphics, 5, slotX, slotY, 0);
            sprites[3].drawFrame(graphics, item, slotX, slotY, 0);
            graphics.setClip(menuX, menuY, 26, 14 + visibleItems * 26 + 14);
            if (animations[7] != -1 && item == required)
            {
               if (i == 0 && wrapped || i == count && !wrapped)
               {
                  animations[7] = releaseAnimation(animations[7]);
               }
               else
               {
                  setAnimationPosition(animations[7], menuX + 6, slotY + 6);
               }
            }
            slotY += 26;
         }
         for (int i = 0; i < visibleItems; i++)
         {
            if (i == 0)
            {
               sprites[4].drawFrame(graphics, 0, menuX, menuY, 0);
            }
            if (i == visibleItems - 1)
            {
               sprites[4].drawFrame(graphics, 9, menuX, menuY + 14 + visibleItems * 26, 0);
            }
            sprites[4].drawFrame(graphics, 2, menuX, menuY + 14 + i * 26, 0);
         }
         if (hintMode == 0)
         {
            graphics.setClip(0, 0, 176, 208);
            if (menuSide == 1)
            {
               drawFrameBox(menuX - 84 - 10, menuY + 14 + -(-scrollOffset + (-2 - scrollMin)) * 26 + 5, 84, 15, -1, -1,
                     false, 0, -2236963);
               drawText(itemData[itemOffsets[wrap(currentItem + scrollOffset, 0, itemCount - 1)] + 1], menuX - 84 - 10,
                     menuY + 14 + -(-scrollOffset + (-2 - scrollMin)) * 26 + 5, 84, 15, 2560, false);
            }
            else
            {
               drawFrameBox(menuX + 26 + 10, menuY + 14 + -(-scrollOffset + (-2 - scrollMin)) * 26 + 5, 84, 15, -1, -1,
                     false, 0, -2236963);
               drawText(itemData[itemOffsets[wrap(currentItem + scrollOffset, 0, itemCount - 1)] + 1], menuX + 26 + 10,
                     menuY + 14 + -(-scrollOffset + (-2 - scrollMin)) * 26 + 5, 84, 15, 2560, false);
            }
         }
         sprites[3].setPalette(0);
         // The top bit of the state word is masked off. The cursor stays shown only in state 17.
         if ((states[stateDepth] & 0x7fffffff) != 17)
         {
            showAnimation(animations[4], false);
            return;
         }
         showAnimation(animations[4], true);
         return;
      }
      if (phase == 0)
      {
         Sound.play(88);
         loadScreen(11);
         setLayerArea(8, 8, 768, 768);
         setViewBounds(entityX[0] << 8, entityY[0] << 8, 262160, boundsLeft[activeIndex], boundsTop[activeIndex],
               boundsRight[activeIndex], boundsBottom[activeIndex], 0);
         int x = toScreenX(screenX[activeIndex] >> 8);
         int y = toScreenY(screenY[activeIndex] >> 8);
         visibleItems = clamp(itemCount, 1, 4);
         // Java division truncates toward zero, so visibleItems 1, 2, 3, 4 give scrollMin -1, -1,
         // 0, 0 and scrollMax -2, -1, -1, 0.
         scrollMin = (4 - visibleItems) / -2;
         scrollMax = (5 - visibleItems) / -2;
         // 14-pixel caps above and below plus 26 per slot; four items give 132.
         int height = 14 + visibleItems * 26 + 14;
         // Place the list beside the entity, on whichever side has room
         if (x + 11 + 26 + 33 < 176)
         {
            x += 11;
         }
         else
         {
            x -= 37;
         }
         // 88 is half the screen width. A list on the right half puts its 84-pixel label to the
         // left (menuSide 1). Otherwise the label goes right, and the list is pushed left until
         // the label fits.
         if (x > 88)
         {
            menuSide = 1;
         }
         else
         {
            menuSide = 0;
            if (x + 26 + 11 + 84 > 176)
            {
               x -= x + 26 + 11 + 84 - 176;
            }
         }
         // Keeps the list between y 16 and 160. With a height of 132 the top can range from 16 to
         // 28.
         int top = clamp(y - (height >> 1), 16, 160 - height);
         menuX = x;
         menuY = top;
         confirmed = false;
         confirmTimer = 0;
         blinkTimer = 0;
         blinkEnabled = false;
         selectedItem = currentItem;
         animations[4] = releaseAnimation(animations[4]);
         cursorX = menuX + 26 - 3;
         cursorY = menuY + scrollMin * 26 + 66 + 8;
         int cursorFrame = 2;
         if (menuSide == 0)
         {
            cursorX = menuX + 3;
            cursorFrame = 3;
         }
         animations[4] = releaseAnimation(animations[4]);
         animations[4] = createAnimation(sprites[4], 0, cursorX, cursorY, cursorFrame, 5, 2, false, false, -1, -1, 0, 0, 2);
         setAnimationMode(animations[4], 2);
         clearInput();
         markLayerDirty(8, 1);
         return;
      }
      if (phase == 1)
      {
         setHelpText(-1, 0);
         animations[4] = releaseAnimation(animations[4]);
         setLayerArea(8, 8, 768, 768);
         setLayerVisible(8, 8, true);
         setLayerOrder(8, 6);
         scrollOffset = 0;
         leaveState(false, true);
         return;
      }
      if (phase == 5)
      {
         setInputEnabled(false);
         runEvent(entities[currentEntity].params[7]);
         int bonus;
         if (bonusMode != 0)
         {
            bonus = player.params[8];
         }
         else
         {
            bonus = 0;
         }
         triggerEvent(6405, 5, bonus, player.params[9]);
         playEffect(8);
         setLayerVisible(8, 6, true);
         if (selectedItem == currentItem || !wrapSelection)
         {
            selectItem(currentItem);
         }
         showAnimation(animations[4], true);
         setInputEnabled(false);
         clearInput();
         markLayerDirty(8, 1);
         setLayerArea(8, 8, 768, 768);
         setLayerVisible(8, 8, true);
         return;
      }
      if (phase == 4)
      {
         showAnimation(animations[4], false);
         animations[7] = releaseAnimation(animations[7]);
         resetLayerArea(8, 8, 768);
         setLayerVisible(8, 8, false);
      }
   }

   /**
    * Paints the tile-matching board: background, the timer bar in mode 0 or 1, and both tile grids
    * with one colored cell per compared tile. It also draws the names of the current choice and
    * the selected character.
    */
   private static void paintMatchBoard(Graphics g)
   {
      g.setClip(0, 0, 176, 208);
      if (backgroundSprite != null)
      {
         backgroundSprite.drawFrame(g, 0, 0, 0, 0);
      }
      applyMode(20);
      paintLayer(g, 8, true);
      if (introStep > 4)
      {
         if (barIds[0] > -1 && (barModes[0] == 0 || barModes[0] == 1))
         {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            Sprite bar = sprites[10];
            g.setClip(0, 147, barWidths[0], barHeights[0]);
            bar.drawFrame(g, barBackFrames[0], 0, 147, 0);
            if (barModes[0] == 0)
            {
               // barMaxValues[0] must not be zero. Example: width 60, value 15, max 60 gives a
               // 45-pixel front in mode 0, which shrinks as the value grows, and 15 pixels in mode
               // 1, which grows with it.
               g.setClip(0, 147, barWidths[0] - barValues[0] * barWidths[0] / barMaxValues[0], barHeights[0]);
            }
            else
            {
               g.setClip(0, 147, barValues[0] * barWidths[0] / barMaxValues[0], barHeights[0]);
            }
            bar.drawFrame(g, barFrontFrames[0], 0, 147, 0);
            // Restores the clip the caller had, which the bar drawing narrowed.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }
         drawText(7696, 2, 150, 80, 10, 2048, false);
         paintPanel(g, 0, 176, 8, 46, 16);
         paintPanel(g, 0, 176, 101, 36, 17);
         for (int cell = 0; cell < cellCount; cell++)
         {
            int columns = getGridWidth(16) / 16;
            int total = columns * (getGridHeight(16) / 16);
            if (cell < total)
            {
               int matches = 0;
               int color = -38400;
               int column = cell % columns;
               // Example: with 5 columns, cell 12 is column 2, row 2.
               int row = (cell - column) / columns;
               // A cell turns green when both layers hold the same tile
               if (getCell(16, row, column) == getCell(17, row, column))
               {
                  matches++;
                  color = -16711936;
               }
               int cellX = 101 + (column << 4);
               int cellY = 36 + (row << 4);
               if (row == cellCount / columns - 1)
               {
                  // The division happens first: lastRowMax 3 and lastRowFill 2 give 16 / 3 * 2 =
                  // 10 pixels. lastRowMax must not be zero.
                  fillFrame(color, cellX, cellY, 16, 16 / lastRowMax * lastRowFill, 2, screenGraphics);
               }
               else
               {
                  fillFrame(color, cellX, cellY, 16, 16, 2, screenGraphics);
               }
               int percent = matches * 100 / total;
            }
         }
         drawText(characterData[characterIndex[(choiceIds[choiceIndex] + 3 + 1) * 3 + 1] >> 8][1], 3, 128, 171, 18, 2560,
               false);
         drawText(characterData[characterIndex[(selectedCharacter + 3 + 1) * 3 + 1] >> 8][1], 3, 1, 171, 18, 2560, false);
      }
   }

   /**
    * Builds up to five choices: the selected character plus other characters of the same group
    * that pass characterFilter. Each choice carries its value from column 15 of characterData, and
    * entries with value -1 are skipped.
    */
   private static void buildChoices()
   {
      // Each character owns three shorts in characterIndex, starting at (id + 4) * 3. The high
      // byte of the second short selects its characterData row. Character 0 starts at 12, which is
      // where the loop below begins.
      int base = (selectedCharacter + 3 + 1) * 3;
      // The extra slot holds the selected character. countMatching must count at least as many
      // entries as the loop accepts, or the writes into ids run past the end.
      int total = countMatching(characterFilter, characterData[characterIndex[base + 1] >> 8][13]) + 1;
      short group = characterData[characterIndex[base + 1] >> 8][13];
      int[] values = new int[total];
      int[] ids = new int[total];
      int found = 0;
      ids[0] = selectedCharacter;
      found++;
      values[0] = characterData[characterIndex[base + 1] >> 8][15];
      int offset = 12;
      for (int i = 0; i < 95; i++)
      {
         if (offset != -1 && selectedCharacter != i && characterData[characterIndex[offset + 1] >> 8][15] != -1
               && isMatching(characterFilter, group, offset))
         {
            ids[found] = i;
            values[found++] = characterData[characterIndex[offset + 1] >> 8][15];
         }
         offset += 3;
      }
      shuffleChoices(ids, values);
      // At most five choices are kept. The shuffle before the cut decides which ones.
      if (total > 5)
      {
         total = 5;
      }
      choiceValues = new int[total];
      choiceIds = new int[total];
      int duplicate = -1;
      int count = 0;
      // duplicate ends as the last index whose value equals the value at index 0.
      for (int i = 0; i < ids.length; i++)
      {
         if (i > 0 && values[0] == values[i])
         {
            duplicate = i;
         }
      }
      // Keep an entry with the same value as the first one among the offered choices
      if (duplicate != -1)
      {
         choiceValues[0] = values[0];
         count++;
         choiceIds[0] = ids[0];
         choiceValues[1] = values[duplicate];
         count++;
         choiceIds[1] = ids[duplicate];
         for (int i = 1; i < ids.length && count < choiceIds.length; i++)
         {
            if (duplicate != i)
            {
               choiceIds[count] = ids[i];
               choiceValues[count++] = values[i];
            }
         }
      }
      else
      {
         for (int i = 0; i < ids.length && count < choiceIds.length; i++)
         {
            choiceIds[count] = ids[i];
            choiceValues[count++] = values[i];
         }
      }
      shuffleChoices(choiceIds, choiceValues);
      choiceIndex = 0;
   }

   /**
    * Shuffles ids and values in step, so each id keeps its value. The generator is seeded from the
    * clock.
    */
   private static void shuffleChoices(int[] ids, int[] values)
   {
      Random random = new Random(System.currentTimeMillis());
      if (values != null && values.length > 2)
      {
         for (int i = 1; i < ids.length; i++)
         {
            int j;
            // j == 0 is skipped, so index 0 is never swapped. As long as there is more than one
            // entry, the first entry stays first.
            if ((j = Math.abs(random.nextInt()) % i) != 0)
            {
               int value = values[j];
               values[j] = values[i];
               values[i] = value;
               int id = ids[j];
               ids[j] = ids[i];
               ids[i] = id;
            }
         }
      }
      // Do not leave two equal values at the front
      if (values != null && values.length > 2 && values[0] == values[1])
      {
         // j falls in 2 to length - 1, so slot 0 is untouched. The length check above keeps the
         // modulus at least 1.
         int j = Math.abs(random.nextInt()) % (values.length - 2) + 2;
         int value = values[1];
         values[1] = values[j];
         values[j] = value;
         int id = ids[1];
         ids[1] = ids[j];
         ids[j] = id;
      }
      // In this mode the value 187 always takes the last slot
      if (shuffleMode == 1)
      {
         boolean present = false;
         int last = values.length - 1;
         for (int i = 1; i < values.length; i++)
         {
            if (values[i] == 187)
            {
               present = true;
               if (i != last)
               {
                  int value = values[last];
                  values[last] = values[i];
                  values[i] = value;
                  int id = ids[last];
                  ids[last] = ids[i];
                  ids[i] = id;
               }
            }
         }
         // With a single entry, last is 0 and the loop does not run, so slot 0 itself becomes id 1
         // with value 187.
         if (!present)
         {
            ids[last] = 1;
            values[last] = 187;
         }
      }
   }

   /**
    * Paged credits screen. The text comes from resource 10240, with the MIDlet version written in.
    */
   private static void updateCredits(int state, int phase)
   {
      if (phase == 2)
      {
         // For the first five frames input is ignored, and the paint phase only clears the screen
         // to black.
         if (creditsDelay < 5)
         {
            creditsDelay++;
            return;
         }
         // When opened from the menu, the credits close on key 131072; otherwise they close on
         // 65536. Command 5 closes them either way.
         if (!creditsFromMenu && isKeyPressed(65536) || creditsFromMenu && isKeyPressed(131072) || isCommandTriggered(5))
         {
            if (creditsFromMenu)
            {
               creditsClosed = true;
            }
            if (creditsFromMenu)
            {
               if (Platform.isMenuEnabled())
               {
                  openMenu(24, 0, false);
               }
               else
               {
                  changeState(37, 1);
               }
            }
            else
            {
               popState();
            }
         }
         else if (isKeyPressed(8256))
         {
            // Paging wraps around in both directions.
            if (++creditsPage >= creditsPageCount)
            {
               creditsPage = 0;
            }
         }
         else if (isKeyPressed(2064) && --creditsPage < 0)
         {
            creditsPage = creditsPageCount - 1;
         }
         updateScene(state);
         creditsTimer += frameDelta;
         return;
      }
      if (phase == 3)
      {
         if (creditsDelay < 5)
         {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.fillRect(0, 0, 176, 208);
            return;
         }
         int lineHeight = 6 + fonts[0].getFontHeight();
         fillBackground(stateBackgrounds[state], 0, 0);
         screenGraphics.setClip(0, 16, 176, 148);
         // One line less than fits is used. Example: font height 10 gives lineHeight 16, 148 / 16
         // - 1 = 8 lines, and top = 16 + (148 - 128) / 2 = 26.
         int linesPerPage = 148 / lineHeight - 1;
         int top = 16 + (148 - lineHeight * linesPerPage >> 1);
         int start = creditsPage * linesPerPage;
         int end = start + linesPerPage;
         if (end > creditsLines.length)
         {
            end = creditsLines.length;
         }
         int line = start;
         int row = 0;
         while (line < end)
         {
            fonts[0].drawString(screenGraphics, creditsLines[line], 88, top + lineHeight * row, 17);
            line++;
            row++;
         }
         screenGraphics.setClip(0, 182, 176, 10);
         screenGraphics.setColor(16237568);
         // Page arrows on both sides of the page number
         for (int i = 0; i < 3; i++)
         {
            screenGraphics.drawLine(i + 6, 186 - i, i + 6, i + 186);
            screenGraphics.drawLine(170 - i, 186 - i, 170 - i, i + 186);
         }
         byte[] pageText = ("" + (creditsPage + 1) + "/" + creditsPageCount).getBytes();
         fonts[0].setPalette(0);
         fonts[0].drawString(screenGraphics, pageText, 88, 183, 17);
         if (creditsFromMenu)
         {
            paintSoftKeys(0, 1);
            paintOverlay();
            return;
         }
      }
      else
      {
         if (phase == 0)
         {
            creditsDelay = 0;
            loadScreen(7);
            setSoftKeys(5, -1);
            if (!creditsFromMenu && extraSprites[2] == null)
            {
               extraSprites[2] = loadSprite(95, 0, true, 0);
            }
            byte[] version = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
            byte[] text = loadText(10240);
            fonts[0].wrapText(text, 171, false);
            creditsText = loadText(10240);
            // Write the version over the "X." placeholder, followed by a line break
            int pos = 0;
            while (pos < creditsText.length)
            {
               // 88 and 46 are the ASCII codes of 'X' and '.'.
               if (creditsText[pos] != 88 || creditsText[pos + 1] != 46)
               {
                  pos++;
                  continue;
               }
               // The byte just past where the version ends gets a carriage return (13), then the
               // version is copied over the placeholder. The text must hold at least
               // version.length + 1 bytes from pos.
               creditsText[pos + version.length] = 13;
               for (int i = 0; i < version.length; i++)
               {
                  creditsText[pos++] = version[i];
               }
               break;
            }
            int lineHeight = 6 + fonts[0].getFontHeight();
            int length = creditsText.length;
            int lines = 1;
            // lineOffsets must hold one more entry than there are lines. The last entry marks the
            // end of the text.
            int[] offsets = lineOffsets;
            offsets[0] = 0;
            for (int i = 0; i < length; i++)
            {
               byte c;
               if ((c = creditsText[i]) == 10 || c == 13)
               {
                  offsets[lines++] = i;
               }
            }
            offsets[lines] = length;
            creditsScrollY = -148;
            creditsTimer = 0;
            creditsLines = new byte[lines][];
            for (int i = 0; i < lines; i++)
            {
               creditsLines[i] = new byte[offsets[i + 1] - offsets[i]];
               System.arraycopy(text, offsets[i], creditsLines[i], 0, offsets[i + 1] - offsets[i]);
            }
            resourceCache[40] = null;
            creditsPage = 0;
            int linesPerPage = 148 / lineHeight - 1;
            // The page count rounds up: 20 lines at 8 per page give 3 pages.
            creditsPageCount = lines / linesPerPage + (lines % linesPerPage != 0 ? 1 : 0);
            isCommandTriggered(5);
            return;
         }
         if (phase == 1)
         {
            resourceCache[40] = null;
            creditsLines = null;
            creditsFromMenu = false;
            return;
         }
         if (phase != 5 && phase == 4)
         {
            leaveState(false, true);
         }
      }
   }

   private static void loadCommandTemplate(int template)
   {
      // Each command is 14 shorts. The copy fills slot commandCount without advancing it.
      System.arraycopy(commandTemplates, template * 14, commandQueue, commandCount * 14, 14);
   }

   private static void setCommandParam(int slot, int value)
   {
      // A value of -1 keeps the template's value.
      if (value != -1)
      {
         commandQueue[commandCount * 14 + slot] = (short) value;
      }
   }

   private static int getLastCommandParam(int slot)
   {
      // Reads the record just before commandCount, so commandCount must be at least 1.
      return commandQueue[(commandCount - 1) * 14 + slot];
   }

   private static void queueCommand(int type, int arg1, int arg2, int arg3)
   {
      // While busy the command is kept for later
      if (isBusy() && gameMode != 5)
      {
         pendingCommands[pendingCount][0] = type;
         pendingCommands[pendingCount][1] = arg1;
         pendingCommands[pendingCount][2] = arg2;
         pendingCommands[pendingCount++][3] = arg3;
         return;
      }
      loadCommandTemplate(0);
      setCommandParam(0, type);
      setCommandParam(1, arg1);
      setCommandParam(2, arg2);
      setCommandParam(3, arg3);
      // Slot 8 gets a time 25 units past the current frameTime.
      setCommandParam(8, frameTime + 25);
      executeCommand(15);
   }
}
