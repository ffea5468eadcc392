import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean initialized = false;
    private static int frameCounter = 0;
    private static int frameDelta = 0;
    private static int[] slotIds;
    private static int stackIndex;
    private static int[] slotFlags;
    private static int stackMark;
    private static boolean running = false;
    public static byte[] sharedBytes;
    private static Sprite[] fonts = new Sprite[1];
    private static int scrollOffset;
    public static int viewHeight;
    public static int currentLevel;
    public static int[] bonusTable2;
    private static int comboCount;
    private static Sprite[] hudSprites;
    private static short[] itemFlags;
    private static short[] cellHeights;
    private static boolean needsRedraw;
    private static short[] frameStarts;
    private static byte digitCharCode;
    static int activeItem2;
    private static int focusIndex;
    private static boolean soundOn3;
    private static int clearFlag;
    private static byte[] cellMask;
    private static int delayTicks;
    private static short[] bonusValues;
    private static short[][] cellRecords;
    private static byte saveResult;
    private static Display display;
    private static short[] attackTable2;
    private static short[] defensePowerTable;
    private static int[] startX;
    private static int[] startY;
    private static int[] baseW;
    private static int[] buttonH;
    public static Entity[] entities;
    public static boolean[] dirtyFlags;
    private static int animTick2;
    private static int animTick3;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellDepths;
    private static int[] cellKinds;
    private static int[] cellColors;
    private static int[] cellSizes;
    private static int[] cellAlphas;
    private static int[] cellModes;
    private static int accelX;
    private static int accelY;
    private static short[][] cellStates;
    private static int currentIndex;
    private static int[] lineBreaks;
    private static int baseX;
    private static int maxBoundX;
    private static int baseY;
    private static int maxBoundY;
    private static int borderSize;
    private static boolean helpShown;
    private static int[] actionIndex;
    private static short actionDelay;

	/**
	 * Shows or hides the six sprite states of the current cell according to the state flags.
	 */
	private static void updateSpriteVisibility() {
		boolean itemVisible;
		
		if ((stackFlags_low() & 1) == 1) {
			int flags = stackFlags_high();

			replaceState(cellStates[currentIndex][0],
					(flags & 0x10) == 16 || (flags & 0x40) == 64 || (flags & 0x80) == 128
					|| (flags & 0x100) == 256 || (flags & 0x200) == 512 || (flags & 0x400) == 1024
					|| (flags & 0x1000) == 4096 || (flags & 0x800) == 2048 || (flags & 0x2000) == 8192
					|| (flags & 0x4000) == 16384 || (flags & 0x5000) == 20480 || (flags & 0x3000) == 12288
					|| (flags & 0x6000) == 24576 || (flags & 0x7000) == 28672);
			replaceState(cellStates[currentIndex][1], (flags & 0x40) == 64);

			// Corner sprites need both flag 0x20 and an active item.
			itemVisible = (flags & 0x20) == 32 && activeItem2 != -1;
			replaceState(cellStates[currentIndex][2], itemVisible);
			replaceState(cellStates[currentIndex][3], itemVisible);
			replaceState(cellStates[currentIndex][4], itemVisible);
			replaceState(cellStates[currentIndex][5], itemVisible);

			return;
		}

		// Without bit 0 of the low flags, every state is hidden.
		for (int i = 0; i < 6; i++) {
			replaceState(cellStates[currentIndex][i], false);
		}
	}

	/**
	 * Positions the visible sprite states of the current cell.
	 * Same flag layout as {@link #updateSpriteVisibility()}; with 0x20 the
	 * four corner sprites frame the active item.
	 */
	private static void layoutSpriteFrames() {
		
		if ((stackFlags_low() & 1) == 1) {
			int flags = stackFlags_high();

			// Positions are 8-bit fixed point.
			if ((flags & 0x10) == 16 || (flags & 0x80) == 128 || (flags & 0x100) == 256
					|| (flags & 0x200) == 512 || (flags & 0x400) == 1024
					|| (flags & 0x1000) == 4096 || (flags & 0x800) == 2048
					|| (flags & 0x2000) == 8192 || (flags & 0x4000) == 16384
					|| (flags & 0x5000) == 20480 || (flags & 0x3000) == 12288
					|| (flags & 0x6000) == 24576 || (flags & 0x7000) == 28672) {
				setCellPosition(cellStates[currentIndex][0],
						toScreenX(cellX[currentIndex] >> 8), toScreenY(cellY[currentIndex] >> 8));
			}

			if ((flags & 0x20) == 32) {
				// With no active item the method ends here, and the corner sprites keep their old
				// positions.
				if (activeItem2 == -1)
					return;

				computeItemBounds(activeItem2);
				int w2 = bonusTable2[2];
				int h2 = bonusTable2[3];
				int x2 = bonusTable2[0];
				int y2 = bonusTable2[1];

				setCellPosition(cellStates[currentIndex][2], x2, y2);
				// Corners are inset by 6 pixels. For example, an item at x 20 with width 40 puts
				// the right-hand corners at x 54.
				setCellPosition(cellStates[currentIndex][3], x2, y2 + h2 - 6);
				setCellPosition(cellStates[currentIndex][4], x2 + w2 - 6, y2);
				setCellPosition(cellStates[currentIndex][5], x2 + w2 - 6, y2 + h2 - 6);

				// With more than one selectable entity, place the first two sprites at the item's sides.
				if (((flags & 0x40) == 64 || (flags & 0x100) == 256)
						&& (currentLevel == 0 || currentLevel == 1 || currentLevel == 12 || currentLevel == 14)) {
					int count = 0;

					for (int i = entities.length - 1; i >= 0; i--) {
						if (entities[i].props[4] != 16 && ((short) entities[i].state[6] & 2) == 2)
							count++;
					}

					if (count > 1) {
						// Side sprites sit at the item's left and right edges, 7 pixels above its
						// vertical centre.
						setCellPosition(cellStates[currentIndex][0], x2, y2 + (h2 >> 1) - 7);
						setCellPosition(cellStates[currentIndex][1], x2 + w2, y2 + (h2 >> 1) - 7);
					}
				}
			}
		}
	}

	/**
	 * Moves all sprite states of the current cell off-screen.
	 */
	private static void hideSpriteFrames() {
		for (int i = 0; i < 6; i++) {
			// Slots holding -1 have no sprite; the others are moved 130 pixels past the top-left
			// corner.
			if (cellStates[currentIndex][i] == -1)
				continue;

			setCellPosition(cellStates[currentIndex][i], -130, -130);
		}
	}

	/**
	 * Moves the current cell according to the state flags, clamps it to its
	 * bounds, switches the selection and updates its sprite animations.
	 */
	private static void updatePlayerMovement() {
		// A negative currentIndex means there is no current cell; every array below is indexed by
		// it.
		if (currentIndex < 0)
			return;

		if (removeKey(271)) {
			popFrame(true, false);
		}

		updateSpriteVisibility();

		int flags = stackFlags_mid();

		if ((flags & 0x10000) == 65536) {
			animTick2 = computeAxisSpeed(animTick2, 8776, 2194, 8192, accelX << 8);
			animTick3 = computeAxisSpeed(animTick3, 4992, 1038, 8192, accelY << 8);

			if ((slotFlags[stackIndex] & 0x7fffffff) == 24) {
				// Positions are 8-bit fixed point: pixel = value >> 8, so pixel 100 is 25600.
				int tmpX = cellX[currentIndex] + animTick2;
				int tmpY = cellY[currentIndex] + animTick3;

				if ((cellX[currentIndex] + animTick2) >> 8 >= maxBoundX && animTick2 > 0) {
					tmpX = maxBoundX << 8;
				}
				else if ((cellX[currentIndex] + animTick2) >> 8 <= baseX && animTick2 < 0) {
					animTick2 = 0;
					tmpX = baseX << 8;
				}
				if ((cellY[currentIndex] + animTick3) >> 8 >= maxBoundY && animTick3 > 0) {
					animTick3 = 0;
					tmpY = maxBoundY << 8;
				}
				else if ((cellY[currentIndex] + animTick3) >> 8 <= baseY && animTick3 < 0) {
					animTick3 = 0;
					tmpY = baseY << 8;
				}

				setStackState(tmpX, tmpY);
			}
			else if ((slotFlags[stackIndex] & 0x7fffffff) == 27) {
				// While helpShown is set, no vertical clamp applies.
				if (helpShown) {
					setStackState(cellX[currentIndex] + animTick2, cellY[currentIndex] + animTick3);
				}
				else {
					// Clamp vertically between borderSize and viewHeight - borderSize.
					if ((cellY[currentIndex] + animTick3) >> 8 >= viewHeight - borderSize && animTick3 > 0) {
						animTick3 = 0;
						setStackState(cellX[currentIndex] + animTick2,
								(viewHeight - borderSize) << 8);
					}
					else if ((cellY[currentIndex] + animTick3) >> 8 <= borderSize && animTick3 < 0) {
						animTick3 = 0;
						setStackState(cellX[currentIndex] + animTick2, borderSize << 8);
					}
					else {
						setStackState(cellX[currentIndex] + animTick2, cellY[currentIndex] + animTick3);
					}
				}
			}
			else {
				setStackState(cellX[currentIndex] + animTick2, cellY[currentIndex] + animTick3);
			}
		}
		else if ((flags & 0x80000) == 524288) {
			animTick2 = computeAxisSpeed(animTick2, 8256, 2064, 8192, accelX << 8);
			animTick3 = computeAxisSpeed(animTick3, 4352, 1028, 8192, accelY << 8);

			setStackState(cellX[currentIndex] + animTick2, cellY[currentIndex] + animTick3);
		}
		else if ((flags & 0x20000) == 131072) {
			// Switch the selection to another selectable entity.
			int nextEntity = activeItem2;

			if (isMenuActive(8256)) {
				nextEntity = findTargetIndex(activeItem2);
				resetFocus();
			}
			else if (isMenuActive(2064)) {
				// Previous selectable entity, wrapping around to the last one.
				int wrapTo = -1;
				nextEntity = -1;

				// Scans downward, so the first hit below activeItem2 is the nearest previous
				// entity, and wrapTo ends up as the highest selectable index. With activeItem2 at
				// -1 nothing is below it, so the selection wraps to the last entity.
				for (int i = entities.length - 1; i >= 0; i--) {
					// Selectable means props[4] is not 16 and flag 2 of state[6] is set. This is
					// the same test as the count in layoutSpriteFrames.
					if (entities[i].props[4] != 16 && ((short) entities[i].state[6] & 2) == 2) {
						if (i < activeItem2) {
							nextEntity = i;
							break;
						}
						if (wrapTo == -1) {
							wrapTo = i;
						}
					}
				}

				if (nextEntity == -1) {
					nextEntity = wrapTo;
				}
				resetFocus();
			}

			// When no entity qualifies, focus and selection stay unchanged.
			if (nextEntity != -1) {
				focusIndex = nextEntity;
				placeEntity(nextEntity);
			}
		}

		// Only bits 24 to 27 of the mode select a clamp, and the first set bit in this order wins.
		flags = cellModes[currentIndex] & 0xf000000;

		if ((flags & 0x1000000) == 16777216) {
			// X stays within half of baseW[0] on either side of startX[0]. For example, startX 88
			// and baseW 160 give 8 to 168.
			cellX[currentIndex] = clamp(cellX[currentIndex] >> 8, startX[0] - (baseW[0] >> 1),
					startX[0] + (baseW[0] >> 1)) << 8;

			if (stackFlags_high() == 512 || stackFlags_high() == 1024) {
				if (stackFlags_high() == 512) {
					drawSpriteAt(hudSprites[2], 12, 0);
				}

				if (stackFlags_high() == 1024) {
					drawSpriteAt(hudSprites[2], 13, 0);
				}

				cellY[currentIndex] = clamp(cellY[currentIndex] >> 8, startY[0] - (buttonH[0] >> 1) - bonusTable2[1],
						startY[0] + (buttonH[0] >> 1)) << 8;
			}
			else {
				cellY[currentIndex] = clamp(cellY[currentIndex] >> 8, startY[0] - (buttonH[0] >> 1),
						startY[0] + 94) << 8;

				// Caps the fixed-point Y at pixel 155 (155 << 8 = 39680). This is tighter than
				// startY[0] + 94 whenever startY[0] exceeds 61.
				if (cellY[currentIndex] > 39680)
					cellY[currentIndex] = 39680;
			}

			setStackState(cellX[currentIndex], cellY[currentIndex]);
		}
		else if ((flags & 0x2000000) == 33554432) {
			cellX[currentIndex] = clamp(cellX[currentIndex] >> 8, cellKinds[currentIndex], cellColors[currentIndex]) << 8;
			cellY[currentIndex] = clamp(cellY[currentIndex] >> 8, cellSizes[currentIndex], cellAlphas[currentIndex]) << 8;

			setStackState(cellX[currentIndex], cellY[currentIndex]);
		}
		else if ((flags & 0x4000000) == 67108864) {
			cellX[currentIndex] = clamp(cellX[currentIndex] >> 8, startX[0] - 88, startX[0] + 88) << 8;
			cellY[currentIndex] = clamp(cellY[currentIndex] >> 8, startY[0] - 104, startY[0] + 94) << 8;

			setStackState(cellX[currentIndex], cellY[currentIndex]);
		}

		flags = stackFlags_high();

		if ((flags & 0x10) == 16) {
			if (getTileWidth(cellStates[currentIndex][0]) != 0) {
				drawRegion(cellStates[currentIndex][0], 0, 2, 2);
			}
		}

		if ((flags & 0x40) == 64) {
			if (getTileWidth(cellStates[currentIndex][0]) != 8) {
				drawRegion(cellStates[currentIndex][0], 8, 2, 2);
			}

			if (getTileWidth(cellStates[currentIndex][1]) != 9) {
				drawRegion(cellStates[currentIndex][1], 9, 2, 2);
			}
		}

		if ((flags & 0x100) == 256) {
			if (getTileWidth(cellStates[currentIndex][0]) != 11) {
				drawRegion(cellStates[currentIndex][0], 11, 2, 2);
			}
		}

		if ((flags & 0x200) == 512) {
			if (getTileWidth(cellStates[currentIndex][0]) != 12) {
				drawRegion(cellStates[currentIndex][0], 12, 2, 2);
			}
		}

		if ((flags & 0x400) == 1024) {
			if (getTileWidth(cellStates[currentIndex][0]) != 13) {
				drawRegion(cellStates[currentIndex][0], 13, 2, 2);
			}
		}

		setPending(cellStates[currentIndex][0], cellDepths[currentIndex]);

		// Runs last so the sprites follow the position clamped above.
		layoutSpriteFrames();
	}

	/**
	 * Loads a sprite from the given resource.
	 *
	 * @param reqId   palette to build, or -1 for all of them
	 * @param indices whether to build palettes now; some resources override it
	 * @return the loaded sprite
	 */
	public static Sprite loadSprite(int index, int reqId, boolean indices, int flag2) {
		Sprite sprite = new Sprite();
		sprite.load(loadResource(index), 0);

		// Per-resource overrides.
		if (index == 131)
			indices = false;
		if (index == 135)
			indices = false;
		if (index == 134)
			indices = false;
		if (index == 96)
			indices = true;

		if (index == 109)
			reqId = 1;

		if (index == 112)
			indices = false;
		if (index == 108)
			indices = false;
		if (index == 114)
			indices = false;
		if (index == 127)
			indices = false;

		// Resource 42 always gets only palette 0 built, with fixed arguments, and keeps its source
		// data whatever indices says.
		if (index == 42) {
			sprite.buildPalette(0, 0x0D, 54, -1);

			return sprite;
		}

		if (indices) {
			if (reqId == -1) {
				// All palettes.
				for (int i = 0; i < sprite.paletteCount; i++) {
					sprite.buildPalette(i, 0, 0xFFFFFFFF, -1);
				}
				sprite.releaseSource();
			}
			else {
				sprite.buildPalette(reqId, 0, 0xFFFFFFFF, -1);
			}
			// Raw and palette data are dropped unless keepSource is set.
			if (!sprite.keepSource) {
				sprite.rawData = null;
				sprite.paletteData = null;
			}
		}

		return sprite;
	}

	public static final void selectFontGlyph(Sprite imgs, int idx) {
		if (imgs == null)
			return;

		// idx counts four per palette, so idx 20 selects palette 5. An idx past the end falls back
		// to the last palette.
		int offset = idx >> 2;

		if (offset < imgs.paletteCount) {
			imgs.selectPalette(offset);
		} else {
			imgs.selectPalette(imgs.paletteCount - 1);
		}

		applyFontGlyph(imgs, idx);
	}

	private static void applyFontGlyph(Sprite imgs, int idx) {
		if (imgs == null)
			return;

		int offset = idx >> 2;
		if (offset >= imgs.paletteCount)
			offset = imgs.paletteCount - 1;

		if (imgs == fonts[0]) {
			// Only fonts[0] gets a colour key, so bonusValues needs one entry per palette of that
			// font.
			imgs.setColorKey(bonusValues[offset]);
			return;
		}
	}

	/**
	 * Runs the entry before targetCell again with the given flags added,
	 * clearing the flags afterwards.
	 */
	private static void updatePreviousEntry(int targetCell, int mask) {
		// The mask is visible only during the nested call. Afterwards comboCount is cleared to 0,
		// not restored to its earlier value.
		comboCount |= mask;
		actionDelay++;
		// With targetCell 0 nothing runs, but comboCount is still cleared.
		if (targetCell - 1 >= 0) {
			if (actionIndex[targetCell - 1] != -1) {
				setFlag(actionIndex[targetCell - 1], 1);
			}

			setCellPosition(slotFlags[targetCell - 1] & 0x7fffffff, targetCell - 1, 3);
		}
		actionDelay--;
		comboCount = 0;
	}

	/**
	 * Returns the state id of the entry before targetCell, or -1 if there is none.
	 */
	private static int prevStateId(int targetCell) {
		if (targetCell - 1 >= 0) {
			// The top bit of slotFlags is masked off, leaving only the state id.
			return slotFlags[targetCell - 1] & 0x7fffffff;
		}

		return -1;
	}

	/**
	 * Returns the state id of the entry after targetCell, or -1 if there is none.
	 */
	private static int nextStateId(int targetCell) {
		// stackIndex is the last valid entry, inclusive.
		if (targetCell + 1 <= stackIndex) {
			return slotFlags[targetCell + 1] & 0x7fffffff;
		}

		return -1;
	}

	/**
	 * Creates, moves or removes the marker sprite of each selectable entity
	 * that passes the current filter, depending on whether it is on screen.
	 */
	private static void updateEntityTargets() {
		int frameOffset = 0;
		int count = entities.length;
		int next = 0;
		Random rnd = null;

		for (; next < count; next++) {
			if (((short) entities[next].state[6] & 2) == 0)
				continue;
			// With bit 0 of clearFlag set, entities whose props[4] is 65536 also pass the filter.
			if ((clearFlag & 1) == 0) {
				if ((clearFlag & entities[next].props[4]) == 0)
					continue;
			}
			else if ((clearFlag & entities[next].props[4]) == 0 && entities[next].props[4] != 65536) {
				continue;
			}
			// A marker exists only while soundOn3 is set and the entity's vertical centre is
			// strictly between screen rows 16 and 160. Otherwise an existing marker is hidden and
			// released.
			if (soundOn3 && toScreenY(entities[next].getY()) + (entities[next].props[3] >> 1) < 160
					&& toScreenY(entities[next].getY()) + (entities[next].props[3] >> 1) > 16) {
				if (currentLevel == 1 || currentLevel == 12 || currentLevel == 14) {
					int result = tileKindOf(next);

					if (result != -1 && countMatchesFor(2, 516, result) <= 0 && result != 9) {
						continue;
					}
				}
				if ((short) entities[next].state[5] == -1) {
					if (rnd == null) {
						// Seeded at most once per call, and only when a marker has to be created.
						rnd = new Random(System.currentTimeMillis());
					}
					Sprite marker = hudSprites[6];
					int txtX = toScreenX(entities[next].getX())
							+ (entities[next].props[2] >> 1);
					int down = toScreenY(entities[next].getY());

					// Stores the sprite id plus one, so -1 means no marker yet and only values
					// above 0 name a sprite to move or remove.
					entities[next].setState(5, createSpriteInternal(marker, 0, txtX, down
							+ (entities[next].props[3] >> 1), 2, 5, 2, false, false,
							-1, -1, 0, 0, 2) + 1);
					setSpriteFrame((short) ((short) entities[next].state[5] - 1), 2, frameOffset);

					// Start the next marker at a random later frame.
					int nextInt = rnd.nextInt();
					int step = (nextInt < 0 ? -nextInt : nextInt) % 3 + 1;
					int length = marker.getSequenceLength(2);
					// The offset advances by length / step modulo length. With a 12-frame sequence
					// and step 2, the next marker starts 6 frames later. Sequence 2 must not be
					// empty, or the modulo divides by zero.
					frameOffset = (frameOffset + (length / step + length)) % length;
				}
				else {
					if ((short) entities[next].state[5] > 0) {
						setSpritePosition((short) ((short) entities[next].state[5] - 1),
								toScreenX(entities[next].getX())
										+ (entities[next].props[2] >> 1),
								toScreenY(entities[next].getY()) + (entities[next].props[3] >> 1));
					}
				}
			}
			else {
				if ((short) entities[next].state[5] > 0) {
					setSpriteVisible((short) ((short) entities[next].state[5] - 1));
					unlockSprite((short) ((short) entities[next].state[5] - 1));
					entities[next].setState(5, -1);
				}
			}
		}
	}

	/**
	 * Fills the given rectangle with horizontal lines on every other row.
	 */
	private static void drawScanlines(int color, int x, int y, int width,
			int height, int extra, Graphics graphics) {
		graphics.setColor(color);
		// The clip stays set on graphics after return.
		graphics.setClip(x, y, width, height);
		// Draws rows y, y+2 and so on, below y + height; a height of 5 draws three lines.
		for (int i = x, j = x + width, k = y, l = y + height; k < l; k += 2) {
			graphics.drawLine(i, k, j, k);
		}
	}

	private static int drawTextLines(Sprite font, Graphics graphics, byte[] text,
			int x, int y, int anchor, int firstLine, int lineCount, int totalLines) {
		return drawTextBlock(font, graphics, text, x, y, anchor, firstLine, lineCount, totalLines, null, null, null);
	}

	/**
	 * Draws text split into lines at '\n' and '\r'.
	 *
	 * @param anchor     bit 0x20 moves the block up by its full height, bit 0x2 by half of it
	 * @param firstLine  first line to draw
	 * @param lineCount  number of lines to draw; -1 for all
	 * @param totalLines lines used for the vertical anchoring; -1 for all
	 * @return number of lines in the text
	 */
	private static int drawTextBlock(Sprite font, Graphics graphics, byte[] text,
			int x, int y, int anchor, int firstLine, int lineCount, int totalLines,
			byte[] color, byte[] height, byte[] range3) {
		// Zero or other negative counts draw nothing and return 0, not the text's line count.
		if (lineCount < 1 && lineCount != -1)
			return 0;

		int length = text.length;

		// lineBreaks[n] holds the index just before line n starts.
		lineBreaks[0] = -1;
		int pos = 1;

		for (int i = 0; i < length; i++) {
			byte ch = text[i];

			// Each '\n' and '\r' ends a line on its own, so "\r\n" yields an empty line between
			// them.
			if (ch == '\n' || ch == '\r') {
				lineBreaks[pos++] = i;
			}
		}

		lineBreaks[pos] = length;

		if (lineCount == -1) {
			lineCount = pos;
		}

		if (totalLines == -1) {
			totalLines = pos;
		}

		// Draws at most lineCount lines and never past the last line. For example, 5 lines with
		// firstLine 3 and lineCount 4 draws lines 3 and 4.
		int rendered = (pos - firstLine) < lineCount ? (pos - firstLine) : lineCount;

		int lineHeight = font.getLineHeight() + (font.metrics[0] & 255);

		// Anchoring uses totalLines, not the drawn count. With lineHeight 10 and 3 lines, bit 0x20
		// lifts y by 20 and bit 0x2 lifts it by 10.
		if ((anchor & 32) != 0) {
			y -= lineHeight * (totalLines - 1);
		} else if ((anchor & 2) != 0) {
			y -= (lineHeight * (totalLines - 1)) >> 1;
		}

		for (int line = firstLine; line < firstLine + rendered; line++) {
			Sprite.lineStart = lineBreaks[line] + 1;
			Sprite.lineEnd = lineBreaks[line + 1];

			// Replay the '^' style codes that come before this line.
			int end = Sprite.lineStart;
			if (end > text.length) {
				end = text.length;
			}
			// Style codes are not carried from line to line, so each line replays every '^' code
			// from the start of the text. The byte after '^' is the code and is skipped as text.
			for (int i = 0; i < end; i++) {
				if ((text[i] & 0xff) == '^') {
					i++;
					font.applyControlCode(text[i]);
				}
			}

			font.drawText(graphics, text, x, y, anchor, color,
					height, range3);
			y += lineHeight;
		}

		// Resets the shared line range and palette, so later draws with this font see the whole
		// text in its default palette.
		Sprite.lineStart = -1;
		Sprite.lineEnd = -1;
		setFontAlignment(font, false);
		restoreFontAlignment(font, false);

		return pos;
	}

	/**
	 * Switches the sprite's palette: on selects 4 (12 when the current one is 8),
	 * off selects 0 (8 when the current one is 12).
	 */
	public static final void setFontAlignment(Sprite imgs, boolean backup) {
		if (imgs == null) {
			return;
		}

		// getPalette() << 2 turns the palette back into idx units, so 8 and 12 mean palettes 2 and
		// 3.
		int info = imgs.getPalette() << 2;
		int offset = 0;

		if (backup) {
			offset = 4;
			if (info == 8) {
				offset = 0x0C;
			}
		} else if (info == 12) {
			offset = 0x08;
		}

		selectFontGlyph(imgs, offset);
	}

	/**
	 * Switches the sprite to palette 20, remembering the current one,
	 * or back to the remembered palette.
	 */
	public static final void restoreFontAlignment(Sprite imgs, boolean backup) {
		if (imgs == null)
			return;
		int info = imgs.getPalette() << 2;

		int offset = 0;
		if (backup) {
			// Saving is skipped while already on 20, so a repeated call does not overwrite the
			// remembered value.
			if (info != 0x14) {
				delayTicks = info;
			}
			offset = 0x14;
		} else {
			// delayTicks holds the idx saved by the last call with backup set.
			offset = delayTicks;
		}

		selectFontGlyph(imgs, offset);
	}

}
