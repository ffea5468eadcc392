import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  private static int tickCount;
  private static int[] workValues;
  private static boolean initialized = false;
  private static Graphics backBuffer;
  private static short[] frameData;
  private static short[] frameOffsets;
  public static int offsetY;
  public static int viewWidth;
  public static int viewHeight;
  public static int clipX;
  public static int clipY2;
  public static int clipHeight;
  public static int currentLevel;
  public static int sceneId;
  public static int[] globalFlags;
  private static BitmapFont[] eventLayers;
  private static short[] levelData;
  private static boolean redraw;
  private static short[] levelFlags;
  private static boolean loaded;
  static int frameIndex;
  private static int scrollSpeed;
  private static boolean overlayShown;
  private static int clearFlag;
  public static int score;
  private static short[] charData;
  private static short[] charTable;
  private static short[][] itemTable;
  private static short[][] eventTable;
  public static int[] actorTypes;
  public static int[] actorTypeIndex;
  private static short[][][] animData;
  private static short charFlags;
  private static short[] soundIds;
  private static boolean soundEnabled;
  private static short[] stackData;
  private static short[] queueData;
  private static int[] cameraX;
  private static int[] cameraY;
  public static int[] lastCameraX;
  public static int[] lastCameraY;
  private static int mapWidth;
  private static int mapHeight;
  public static Actor[] actors;
  public static Actor[] entities;
  private static Actor[] conditionActors;
  private static Actor[] switchActors;
  private static short[][][][][] tileLayers;
  private static short[][] layerSizes;
  private static int[][] layerGrid;
  private static byte layerCount;
  private static int[] menuX;
  private static int[] menuY;
  private static int[] menuSelection;
  private static int[] menuItemCount;
  private static int[] menuTop;
  private static int[] menuLeft;
  private static int[] menuStyle;
  private static int[] menuFlags;
  private static short[][] menuSprites;
  private static int menuDepth;
  private static int attackMode;
  private static int actorTileIndex;
  private static short[] actorTiles;

  private static int getCharacterIndex(int paramInt)
  {
    int i = -1;
    // Only levels 1, 12 and 14 map entities to characters; otherwise, and when nothing matches, -1
    // is returned. Actors are tested in a fixed order and the first match wins, so
    // getCharacterTextId must keep the same order.
    if (((currentLevel != 1) && (currentLevel != 12) && (currentLevel != 14)) || (paramInt <= -1))
      return -1;
    if ((short)actors[13].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 0;
    else if ((short)actors[18].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 3;
    else if ((short)actors[14].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 2;
    else if ((short)actors[12].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 1;
    else if ((short)actors[15].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 4;
    else if ((short)actors[10].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 5;
    else if ((short)actors[17].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 6;
    else if ((short)actors[16].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 7;
    else {
      if ((short)actors[11].attrs[1] != (short)entities[paramInt].attrs[1])
        return i;
      i = 9;
    }
    return i;
  }

  private static int getCharacterTextId(int paramInt)
  {
    int i = -1;
    if (((currentLevel != 1) && (currentLevel != 12) && (currentLevel != 14)) || (paramInt <= -1))
      return -1;
    if ((short)actors[13].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 10508;
    else if ((short)actors[18].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 10505;
    else if ((short)actors[14].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 10506;
    else if ((short)actors[12].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 10507;
    else if ((short)actors[15].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 10528;
    else if ((short)actors[10].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 10546;
    else if ((short)actors[17].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 10574;
    else if ((short)actors[16].attrs[1] == (short)entities[paramInt].attrs[1])
      i = 10609;
    else {
      if ((short)actors[11].attrs[1] != (short)entities[paramInt].attrs[1])
        return i;
      i = 10692;
    }
    return i;
  }

  private static void triggerActorsOfType(int paramInt1, int paramInt2, int paramInt3)
  {
    if (actors == null)
      return;
    for (int j = 0; j < actors.length; j++)
    {
      if (actors[j] == null)
        continue;
      int k;
      // Null slots are skipped. An actor triggers only when both its type, looked up through
      // actorTypeIndex, and its attrs[5] match.
      if ((k = (short)actorTypes[actorTypeIndex[((short)actors[j].attrs[0])]]) != paramInt1)
        continue;
      if ((short)actors[j].attrs[5] != paramInt2)
        continue;
      spawnActor(sceneId, actors[j].slot, paramInt3, (short)actors[j].attrs[1], false);
    }
  }

  private static void resetLayerScroll(int paramInt)
  {
    for (int i = 0; i < layerCount; i++)
    {
      // Storing minus the visible tile count makes the next drawMap treat every on-screen column
      // and row as new. Example: 11 visible columns and col 5 give colStart 0, raised to 5, and
      // colEnd 16, so the full width is redrawn.
      layerGrid[i][2] = (-mapWidth / layerGrid[i][0]);
      layerGrid[i][3] = (-mapHeight / layerGrid[i][1]);
    }
    // -1 makes isCameraStill false on the next check, as long as the camera is not at -1.
    lastCameraX[0] = -1;
    lastCameraY[0] = -1;
  }

  public static final void drawMap(Graphics paramGraphics, boolean paramBoolean)
  {
    boolean drawEdges = true;
    // Column and row under the view's top-left corner, clamped at 0.
    int col = (cameraX[0] - (viewWidth >> 1)) / layerGrid[0][0];
    int row = (cameraY[0] - (viewHeight >> 1)) / layerGrid[0][1];
    if (col < 0)
      col = 0;
    if (row < 0)
      row = 0;
    int layer = 0;
    int tileWidth = layerGrid[layer][0];
    int tileHeight = layerGrid[layer][1];
    int colsVisible = mapWidth / tileWidth;
    int rowsVisible = mapHeight / tileHeight;
    int colStart = col;
    int colEnd = col;
    int rowStart = row;
    int rowEnd = row;
    // work out which columns and rows scrolled into view since the last frame
    if (layerGrid[layer][2] < col)
    {
      colStart = layerGrid[layer][2] + colsVisible;
      colEnd = col + colsVisible;
      if (colStart < colEnd - colsVisible)
        colStart = colEnd - colsVisible;
      if (colEnd > layerSizes[layer][0])
        colEnd = layerSizes[layer][0];
    }
    else if (col < layerGrid[layer][2])
    {
      // Scrolling left, the new columns run from col up to the old left edge, capped at one
      // screen.
      colEnd = layerGrid[layer][2];
      colStart = col;
      if (colEnd > colStart + colsVisible)
        colEnd = colStart + colsVisible;
      if (colStart < 0)
        colStart = 0;
    }
    if (layerGrid[layer][3] < row)
    {
      rowStart = layerGrid[layer][3] + rowsVisible;
      rowEnd = row + rowsVisible;
      if (rowStart < rowEnd - rowsVisible)
        rowStart = rowEnd - rowsVisible;
      if (rowEnd > layerSizes[layer][1])
        rowEnd = layerSizes[layer][1];
    }
    else if (row < layerGrid[layer][3])
    {
      rowEnd = layerGrid[layer][3];
      rowStart = row;
      if (rowEnd > rowStart + rowsVisible)
        rowEnd = rowStart + rowsVisible;
      if (rowStart < 0)
        rowStart = 0;
    }
    layerGrid[layer][2] = col;
    layerGrid[layer][3] = row;
    if (drawEdges)
    {
      // The new column strip is drawn in three parts: rows above the new row strip, then the new
      // rows at full width, then rows below. This draws corner tiles once. With no vertical
      // scroll, rowStart and rowEnd both equal row, and the third part covers the whole strip.
      if (colStart < colEnd)
      {
        int last = rowStart;
        if (rowStart > layerSizes[layer][1])
          last = layerSizes[layer][1];
        int first = row;
        if (row < 0)
          first = 0;
        for (int r = first; r < last; r++)
          drawTileRow(paramGraphics, colStart, colEnd, r, layer);
      }
      if (rowStart < rowEnd)
      {
        int last;
        if ((last = col + colsVisible) > layerSizes[layer][0])
          last = layerSizes[layer][0];
        for (int r = rowStart; r < rowEnd; r++)
          drawTileRow(paramGraphics, col, last, r, layer);
      }
      if (colStart < colEnd)
      {
        int last;
        if ((last = row + rowsVisible) > layerSizes[layer][1])
          last = layerSizes[layer][1];
        int first = rowEnd;
        if (rowEnd < 0)
          first = 0;
        for (int r = first; r < last; r++)
          drawTileRow(paramGraphics, colStart, colEnd, r, layer);
      }
    }
    else {
      int x = -((cameraX[0] - (viewWidth >> 1)) % tileWidth);
      int startY = -((cameraY[0] - (viewHeight >> 1)) % tileHeight);
      for (int c = colStart; c < colEnd; c++)
      {
        int y = startY;
        for (int r = rowStart; r < rowEnd; r++)
        {
          for (int t = 0; t < tileLayers[layer][r][c].length; t++)
          {
            short tileXOffset = tileLayers[layer][r][c][t][2];
            drawTile(paramGraphics, tileLayers[layer][r][c][t][0], tileLayers[layer][r][c][t][1], 0, tileXOffset, x, y, true, 0, 0);
          }
          y += tileHeight;
        }
        x += tileWidth;
      }
    }
  }

  public static final void drawRegion(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = -(cameraY[0] - (viewHeight >> 1)) % mapHeight;
    i += offsetY;
    int j = -(cameraX[0] - 88) % mapWidth;
    int k = paramInt2;
    // Keeps the clip inside the view vertically, with its top between clipY2 and clipY2 +
    // viewHeight - height.
    k = clamp(k, clipY2, clipY2 + viewHeight - paramInt4);
    backBuffer.setClip(paramInt1, k, paramInt3, paramInt4);
    // Java's % keeps the dividend's sign, so j lies in (-mapWidth, 0] once the camera is right of
    // 88. The second copy, one map width further right, fills the rest.
    drawBackground(backBuffer, j, i);
    drawBackground(backBuffer, j + mapWidth, i);
  }

  private static int getCharEntry(int paramInt)
  {
    // Entries are three shorts wide; only the first is read.
    return charTable[(paramInt * 3)];
  }

  private static int getItemEntry(int paramInt)
  {
    // The high bits pick the table and the low byte the entry. Entries are two shorts wide, and
    // only the low byte of the first is returned. Example: 0x0203 reads itemTable[2][6].
    int i = paramInt >> 8;
    int j = paramInt & 0xFF;
    return itemTable[i][(j << 1)] & 0xFF;
  }

  private static int maskTileFlag(int paramInt1, int paramInt2)
  {
    // Mask 32 needs the low byte to be exactly 32. Masks 8 and 4 accept any low byte at or above
    // them, so 12 reads as 8 for mask 8. Other values pass through unchanged.
    if (paramInt2 == 32)
    {
      if ((paramInt1 & 0xFF) == 32)
        return 32;
    }
    else if (paramInt2 == 8)
    {
      if ((paramInt1 & 0xFF) >= 8)
        return 8;
    }
    else if ((paramInt2 == 4) && ((paramInt1 & 0xFF) >= 4))
      return 4;
    return paramInt1;
  }

  // condition layout: type in bits 60-63, parameter in bits 32-59, value in the low 32 bits
  private static boolean checkCondition(long paramLong)
  {
    // The type is shifted arithmetically, so types 8 to 15 come out negative and match no branch;
    // such conditions always evaluate false. Only types 0 to 7 are usable.
    int i = (int)((paramLong & 0xF000000000000000L) >> 60);
    int j = (int)((paramLong & 0xFFFFFFF00000000L) >> 32);
    int k = (int)paramLong;
    int m = -1;
    int n = -1;
    if (i == 1)
    {
      int i3 = j;
      j &= 0xFFF;
      m = (i3 >> 12) & 0xFFF;
    }
    int y = -1;
    if (i == 1)
    {
      // Type 1 packs two 12-bit masks into the parameter; the condition passes if the entry
      // matches either one.
      y = maskTileFlag(getCharEntry(k), j);
      n = maskTileFlag(getCharEntry(k), m);
    }
    else if (i == 2)
      y = getItemEntry(k);
    else
    {
      if (i == 3)
        return (charFlags & j) == j;
      if (i == 4)
      {
        Actor actor;
        // A missing actor yields -1, which never equals the parameter, since the parameter is
        // never negative.
        if ((actor = findActor(k)) != null)
          y = (short)actor.attrs[6];
        else
          y = -1;
      }
      else if (i == 5)
      {
        // k is stored one higher than the tile it is compared to, so a k or j of 0 tests the
        // attack mode alone.
        if ((k > 0) && (j != 0))
          return (j == attackMode) && (actorTileIndex >= 0) && (k - 1 == actorTiles[actorTileIndex]);
        return j == attackMode;
      }
    }
    return (y == j) || ((i == 1) && (n == m));
  }

  private static long packCondition(int paramInt1, int paramInt2, int paramInt3)
  {
    // paramInt3 is sign-extended before the OR, so a negative value overwrites the type and
    // parameter fields. Values must be non-negative; the parameter keeps only its low 28 bits and
    // the type its low 4.
    return ((long)paramInt1 << 60 & 0xF000000000000000L) | ((long)paramInt2 << 32 & 0xFFFFFFF00000000L) | paramInt3;
  }

  // each row: conditions..., actor index, script id
  private static void runTriggers(long[][] paramArrayOfLong, long paramLong, int paramInt)
  {
    if (paramArrayOfLong == null)
      return;
    int k = 0;
    if (paramLong == -1L)
      k = 1;
    int j = paramArrayOfLong.length - 1;
    for (int i = 0; i <= j; i++)
    {
      int i1 = paramArrayOfLong[i].length - 2;
      int m = 1;
      if (conditionActors[(int)paramArrayOfLong[i][i1]].isActive())
      {
        for (int n = 0; n < i1; n++)
        {
          if (!checkCondition(paramArrayOfLong[i][n])) {
            m = 0;
            break;
          }
          // Only bits 0-27 are masked off, so the event is compared on type, parameter and the
          // value's top four bits; for values below 2^28 that means type and parameter alone. An
          // event of -1 lets any row whose conditions all hold fire.
          if ((paramLong & ~0xFFFFFFFL) == (paramArrayOfLong[i][n] & ~0xFFFFFFFL))
            k = 1;
        }
      }
      else
        m = 0;
      // Scripts start only while isBusy is false.
      if ((m != 0) && (k != 0) && (!isBusy()))
        selectItem((int)paramArrayOfLong[i][(i1 + 1)]);
    }
  }

  // each row: conditions..., actor index, script id if met, script id if not met
  private static void runSwitches(long[][] paramArrayOfLong, long paramLong, int paramInt)
  {
    if (paramArrayOfLong == null)
      return;
    int j = paramArrayOfLong.length - 1;
    for (int i = 0; i <= j; i++)
    {
      int k = paramArrayOfLong[i].length - 3;
      // A row is considered only when clearFlag contains every bit of the actor's props[5]; a
      // props[5] of 0 always passes. An inactive actor counts as not met and runs the second
      // script.
      if ((clearFlag & switchActors[((int)paramArrayOfLong[i][k])].props[5]) == switchActors[((int)paramArrayOfLong[i][k])].props[5])
      {
        int m = 1;
        if (switchActors[((int)paramArrayOfLong[i][k])].isActive())
        {
          for (int n = 0; n < k; n++)
            if (!checkCondition(paramArrayOfLong[i][n]))
            {
              m = 0;
              break;
            }
        }
        else
          m = 0;
        if ((m != 0) && (!isBusy()))
          selectItem((int)paramArrayOfLong[i][(k + 1)]);
        else if ((m == 0) && (!isBusy()))
          selectItem((int)paramArrayOfLong[i][(k + 2)]);
      }
    }
  }

  private static boolean hasMenu()
  {
    return (menuFlags != null) && (menuDepth >= 0) && (menuDepth < menuFlags.length);
  }

  private static void setMenuFlags(int paramInt)
  {
    if (menuDepth >= 0)
      menuFlags[menuDepth] = paramInt;
  }

  private static void addMenuFlags(int paramInt)
  {
    if (menuDepth >= 0)
      menuFlags[menuDepth] |= paramInt;
  }

  private static void clearMenuFlags(int paramInt)
  {
    if (menuDepth >= 0)
      menuFlags[menuDepth] &= ~paramInt;
  }

  /**
   * Requires menuDepth of 0 or more; -1 indexes out of bounds.
   */
  private static int getMenuType()
  {
    return menuFlags[menuDepth] & 0xF;
  }

  private static int getMenuMode()
  {
    return menuFlags[menuDepth] & 0xFFF0;
  }

  private static int getMenuExtra()
  {
    return menuFlags[menuDepth] & 0xF0000;
  }

  private static void setMenuPosition(int paramInt1, int paramInt2)
  {
    menuX[menuDepth] = paramInt1;
    menuY[menuDepth] = paramInt2;
  }

  private static void releaseMenuSprites()
  {
    if (menuDepth >= 0)
    {
      for (int i = 0; i < 6; i++)
      {
        markSolid(menuSprites[menuDepth][i]);
        menuSprites[menuDepth][i] = -1;
      }
    }
    refreshSprites(-1, true, 0);
  }

  private static void pushMenu(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    // Sprites of the menu being covered are freed first, so only the top menu holds sprites.
    releaseMenuSprites();
    // The stack holds five menus; pushing onto a full stack replaces the top entry.
    if (++menuDepth >= 5)
      menuDepth = 4;
    menuFlags[menuDepth] = paramInt3;
    setMenuPosition(paramInt1, paramInt2);
    menuItemCount[menuDepth] = paramInt4;
    menuTop[menuDepth] = paramInt5;
    menuLeft[menuDepth] = paramInt6;
    menuStyle[menuDepth] = paramInt7;
    menuSelection[menuDepth] = 0;
    createMenuSprites();
    updateMenu();
  }

  private static void popMenu(boolean paramBoolean1, boolean paramBoolean2)
  {
    if ((menuDepth < 0 ? 1 : 0) != 0)
      return;

    // closing a menu at selection 15 also closes the one beneath it unless flag 271 is set
    int i = (paramBoolean2 && ((menuSelection[menuDepth] & 0xFF) == 15) && !isFlagSet(271)) ? 1 : 0;
    releaseMenuSprites();
    // Read before the decrement so that the parent can take over the closed menu's position.
    int cx = menuX[menuDepth];
    int cy = menuY[menuDepth];
    if (--menuDepth >= 0)
    {
      if (paramBoolean1)
        setMenuPosition(cx, cy);
      createMenuSprites();
      updateMenu();
    }
    if (i != 0)
      popMenu(paramBoolean1, paramBoolean2);
  }

  private static void setMenuActive(boolean paramBoolean)
  {
    if (paramBoolean)
    {
      // Bit value 1 lies inside the type nibble read by getMenuType, so marking a menu active
      // changes its type value.
      addMenuFlags(1);
      return;
    }
    clearMenuFlags(1);
  }

  private static void createMenuSprites()
  {
    for (int i = 0; i < 6; i++)
    {
      markSolid(menuSprites[menuDepth][i]);
      menuSprites[menuDepth][i] = -1;
    }
    refreshSprites(-1, true, 0);
    menuSprites[menuDepth][0] = createMenuSprite(eventLayers[2], 0, 0, 0, 0, 4, 2, false, false, -1, -1, menuSelection[menuDepth], 0, 2);

    menuSprites[menuDepth][1] = createSprite(eventLayers[2], 0, 0, 0, 0, 4, 2, false, 2);

    menuSprites[menuDepth][2] = createSprite(eventLayers[2], 0, 0, 0, 4, 3, 2, false, 2);

    menuSprites[menuDepth][3] = createSprite(eventLayers[2], 0, 0, 0, 5, 3, 2, false, 2);
    menuSprites[menuDepth][4] = createSprite(eventLayers[2], 0, 0, 0, 6, 3, 2, false, 2);

    menuSprites[menuDepth][5] = createSprite(eventLayers[2], 0, 0, 0, 7, 3, 2, false, 2);

    for (int i1 = 0; i1 < 6; i1++) {
      setSpriteFlag(menuSprites[menuDepth][i1], false);
    }
  }

  private static void focusEntity(int paramInt)
  {
    int centerX = entities[paramInt].getX() + (entities[paramInt].props[2] >> 1);
    int centerY = entities[paramInt].getY() + (entities[paramInt].props[3] >> 1);
    // The position is stored in 8.8 fixed point at the entity's centre. Example: x 40 with width
    // 16 gives 48, stored as 12288.
    setMenuPosition(centerX << 8, centerY << 8);
    if (currentLevel == 0)
    {
      resetCamera();
      setFacing(entities[paramInt].props[6], 1);
      return;
    }
    setFacing(entities[paramInt].props[6], 0);
  }

  private static boolean isCameraStill()
  {
    return (lastCameraX[0] == cameraX[0]) && (lastCameraY[0] == cameraY[0]);
  }
}
