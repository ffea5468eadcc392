import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that keeps all game and HUD state in static fields, so every instance shares one copy.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	private static Graphics screenGraphics;
	private static boolean flagReady = false;
	private static int frameCounter = 0;
	private static int frameDelta = 0;
	private static int stackTop;
	private static int[] slotFlags;
	private static int[] frameAddresses;
	private static boolean flagRedraw = false;
	private static int[] animFrames2;
	private static BitmapFont[] fonts = new BitmapFont[1];
	private static int scrollX2;
	private static int scrollY2;
	private static int cursorY2;
	private static int cursorHeight;
	private static int cursorWidth;
	private static byte[] dataBuffer;
	private static boolean busy2;
	private static int scrollX;
	private static int scrollY;
	private static short[] actionCodes;
	public static int cursorX;
	private static int cameraX;
	private static int cameraY;
	public static int currentLevel;
	public static int lastSelectedItem;
	private static int viewX;
	private static int viewY;
	private static int viewMode;
	private static BitmapFont[] hudSprites;
	private static short[] itemFlags;
	private static boolean soundOn;
	private static boolean menuOpen;
	private static boolean autoFire;
	private static boolean dirty3;
	private static int itemY;
	private static int anchorX;
	private static int anchorY;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	static int activeItem2;
	private static int panelState;
	private static boolean soundOn3;
	private static int bossHealth;
	private static int clearFlag;
	private static String hintText;
	private static int cursorY;
	private static int cursorIndex;
	private static byte[] charWidths;
	private static byte[] cellMask;
	private static short[][] itemTable;
	private static short[] charStats;
	private static short[][] enemyX;
	private static short[][] cellRecords;
	private static short[] tileInfo;
	public static int[] typeMap;
	private static short[][][] collisionGrid;
	private static short statusFlags;
	private static byte layerIndex;
	private static short activeTile;
	private static boolean textDirty;
	private static Display display;
	public static boolean audioReady;
	private static short[] frameTable2;
	private static short[] fadeFrames;
	private static short[] hintIds;
	private static short[] boundX;
	private static short[] boundY;
	private static byte[][] dataPages;
	private static boolean bonusTaken;
	public static Entity[] actors;
	public static Entity[] entities;
	private static int actorCount;
	private static long[][] bridgeData;
	public static int[] entryStates;
	public static boolean[] dirtyFlags;
	private static int[] cellX;
	private static int[] cellY;
	private static int cursorTarget;
	private static int currentIndex;
	private static int activeSound;
	private static boolean hintEnabled;
	private static int lastX;
	private static int lastY;
	private static boolean inCombat2;
	private static boolean battleOver2;
	private static boolean exiting;
	private static int attackMode;
	private static boolean batchMode;
	private static int lastTick;

	/**
	 * Builds the glyph lookup tables and loads the font only on the first call; later calls only
	 * reselect glyph 0 and reset the line spacing.
	 */
	private static void initGame() {
		// Maps character codes to glyph indices (control characters map to 0)
		if (charWidths == null) {
			charWidths = new byte[256];
			// With this mapping 'A' (65) becomes glyph 33 and a space (32) becomes glyph 0, the
			// same glyph as a control character.
			int idx = 0;
			for (int b = 0; b < 32; b++) {
				charWidths[b] = 0;
			}
			for (int b = 32; b < 256; b++) {
				charWidths[b] = (byte) (b - 32);
			}
		}
		// Glyph table for extended characters
		if (cellMask == null) {
			cellMask = new byte[256];
			for (int j = 0; j < 256; j++) {
				cellMask[j] = 0;
			}
			cellMask[0] = -107;
			cellMask[8] = -109;
			cellMask[9] = -111;
			cellMask[15] = -112;
			cellMask[25] = -112;
			cellMask[30] = -108;
			cellMask[31] = -64;
			cellMask[32] = -63;
			cellMask[33] = -62;
			cellMask[34] = -61;
			cellMask[35] = -60;
			cellMask[38] = -57;
			cellMask[39] = -56;
			cellMask[40] = -55;
			cellMask[41] = -54;
			cellMask[42] = -53;
			cellMask[43] = -52;
			cellMask[44] = -51;
			cellMask[45] = -50;
			cellMask[46] = -49;
			cellMask[48] = -47;
			cellMask[49] = -46;
			cellMask[50] = -45;
			cellMask[51] = -44;
			cellMask[52] = -43;
			cellMask[53] = -42;
			cellMask[56] = -39;
			cellMask[57] = -38;
			cellMask[58] = -37;
			cellMask[59] = -36;
			cellMask[60] = 124;
			cellMask[62] = 125;
			cellMask[68] = -31;
			cellMask[70] = -30;
			cellMask[82] = -29;
			cellMask[111] = -28;
			cellMask[128] = -27;
			cellMask[136] = -26;
			cellMask[140] = -25;
			cellMask[150] = -24;
			cellMask[165] = -23;
			cellMask[80] = 126;
			cellMask[86] = -123;
			cellMask[104] = -120;
			cellMask[105] = 127;
			cellMask[107] = -128;
			cellMask[130] = -126;
			cellMask[161] = -125;
			cellMask[163] = -124;
			cellMask[134] = -121;
			cellMask[169] = 91;

			// This runs after the single entries above but writes only indexes 184..215 (b + 40),
			// so none of them are overwritten; for example b = 144 stores 92 at index 184.
			for (int b = 144; b <= 175; b++) {
				cellMask[b - -40] = (byte) (b - 52);
			}

		}
		// The glyph tables and widths are handed to BitmapFont only together with the first font
		// load.
		if (fonts[0] == null) {
			fonts[0] = loadFont(42, -1, false, 0);
			BitmapFont.asciiGlyphs = charWidths;
			BitmapFont.extGlyphs = cellMask;
			BitmapFont.alternateWidths[0] = 0;
			BitmapFont.alternateWidths[1] = 5;
			BitmapFont.alternateWidths[2] = 6;
			BitmapFont.alternateWidths[3] = 5;
			BitmapFont.alternateWidths[4] = 5;
			BitmapFont.alternateWidths[5] = 5;
			BitmapFont.alternateWidths[6] = 5;
			BitmapFont.alternateWidths[7] = 5;
			BitmapFont.alternateWidths[8] = 5;
			BitmapFont.alternateWidths[9] = 5;
			BitmapFont.alternateWidths[10] = 4;
			BitmapFont.alternateWidths[11] = 4;
			BitmapFont.alternateWidths[12] = 4;
			BitmapFont.alternateWidths[13] = 5;
			BitmapFont.alternateWidths[14] = 5;
			BitmapFont.alternateWidths[15] = 5;
			BitmapFont.alternateWidths[16] = 6;
			BitmapFont.alternateWidths[17] = 6;
			BitmapFont.alternateWidths[18] = 5;
			BitmapFont.alternateWidths[19] = 4;
			BitmapFont.alternateWidths[20] = 5;
			BitmapFont.alternateWidths[21] = 6;
			BitmapFont.alternateWidths[22] = 5;
			BitmapFont.alternateWidths[23] = 5;
			BitmapFont.alternateWidths[24] = 5;
			BitmapFont.alternateWidths[25] = 6;
			BitmapFont.alternateWidths[26] = 5;
			BitmapFont.alternateWidths[27] = 5;
			BitmapFont.alternateWidths[28] = 5;
			BitmapFont.alternateWidths[29] = 5;
			BitmapFont.alternateWidths[30] = 5;
			BitmapFont.alternateWidths[31] = 5;
			BitmapFont.alternateWidths[32] = 6;
			BitmapFont.alternateWidths[33] = 6;
			BitmapFont.alternateWidths[34] = 5;
		}
		// Runs on every call, even when the tables and font already exist.
		selectFontGlyph(fonts[0], 0);
		applyFontGlyph(fonts[0], 0);
		fonts[0].setLineSpacing(3);
	}

	/**
	 * Counts the row's entries whose attribute bit 0 is clear and writes that count and the row
	 * length into panel 10. Cell 1 is set to 11 only when at least one such entry exists;
	 * otherwise it keeps its previous value.
	 */
	private static void loadRowTiles(int row) {
		int hidden = 0;
		int length = enemyX[row].length;
		int total = 0;
		for (int i = 0; i < length; i++) {
			if ((0xff & tileAttr(enemyX[row][i]) & 1) != 1) {
				hidden++;
			}
			total++;
		}
		int count = total;
		setCellValue(1, 10, 2, hidden);
		setCellValue(1, 10, 4, count);
		if (hidden > 0) {
			setCellValue(1, 10, 1, 11);
		}
		// Cells 1..4 are disabled on levels 1, 2, 12 and 14. On level 0 they are also disabled
		// while an entry is active, for rows 1, 2, 12 and 14, and while nothing is selected.
		boolean enabled = currentLevel != 2 && currentLevel != 1 && currentLevel != 12 && currentLevel != 14
				&& (currentLevel != 0 || !hasActiveEntry())
				&& (currentLevel != 0 || row != 1 && row != 12 && row != 14 && row != 2)
				&& (currentLevel != 0 || activeItem2 >= 0);
		// An empty row always disables the cells, whatever the level.
		if (count == 0) {
			enabled = false;
		}
		for (int i = 1; i <= 4; i++) {
			setCellHighlight(10, i, enabled);
		}
	}

	/**
	 * Scans slots 14 down to 10 and returns i - 9 for the first solid one, so the result is 1..5
	 * (slot 14 gives 5). It returns 0 when none is solid.
	 */
	private static int findTopSlot() {
		for (int i = 14; i > 9; i--) {
			if (isTileSolid(0, i, 1)) {
				i -= 8;
				return i - 1;
			}
		}
		return 0;
	}

	private static void refreshColumnTiles() {
		int level = findTopSlot();
		// Turns findTopSlot's 1..5 into record index 0..4.
		if (--level > 4) {
			level = 4;
		}
		int twos = 0;
		int ones = 0;
		int length = cellRecords[level].length;
		// Only layer values 1 and 2 are counted. Cell 6 gets the count of 2s, and cell 8 gets the
		// 1s and 2s together.
		for (int i = 0; i < length; i++) {
			if (tileLayerValue(cellRecords[level][i]) == 1) {
				ones++;
			} else if (tileLayerValue(cellRecords[level][i]) == 2) {
				twos++;
			}
		}
		setCellValue(1, 10, 6, twos);
		setCellValue(1, 10, 8, ones + twos);
		if (twos > 0) {
			setCellValue(1, 10, 5, 14);
		}
		for (int i = 5; i <= 8; i++) {
			setCellHighlight(10, i, true);
		}
	}

	/**
	 * Acts only during combat. lastTick is refreshed unless batch mode is on.
	 */
	private static void updateSelection() {
		if (!inCombat2) {
			return;
		}
		if (!batchMode) {
			lastTick = frameCounter;
		}
		if (activeItem2 != -1) {
			setPanelMode(7);
			int selected = activeItem2;
			Entity actor = entities[selected];
			int slotIndex = 5;
			Entity actorA = actor;
			int itemId;
			// tileInfo holds 6 shorts per item. Bit 0 of an item's first short sends the selection
			// to its params[7] slot instead of its params[9] item.
			if ((itemId = actor.params[slotIndex]) != -1 && (tileInfo[itemId * 6] & 1) == 1) {
				Entity actorB = entities[selected];
				int targetIndex = 7;
				Entity actorC = actorB;
				setCurrentSlot(actorB.params[targetIndex], 0);
				resetCursor();
				pushState(17);
			} else {
				Entity actorD = entities[selected];
				int nextIndex = 9;
				Entity actorE = actorD;
				selectItem(actorD.params[nextIndex]);
				// lastX works as a countdown: while it is positive it drops by one per call, and
				// on reaching 0 it is set to -1 so lastY is selected exactly once.
				if (lastX > 0 && --lastX == 0) {
					lastX = -1;
					selectItem(lastY);
				}
			}
		}
	}

	private static void showBonusHints() {
		setCellHighlight(8, 5, true);
		setCellHighlight(8, 7, true);
		setCellHighlight(8, 6, true);
	}

	private static void showLeftPanel() {
		setCellHighlight(8, 1, true);
		setCellHighlight(8, 4, true);
		setCellValue(1, 8, 4, 3);
		soundOn = true;
		// The sprite flag is set even when slot 1 holds -1. Cell (8,4) is switched back off only
		// when a sprite exists.
		setSpriteFlag(actionCodes[1], true);
		if (actionCodes[1] != -1) {
			setCellHighlight(8, 4, false);
			setCellValue(1, 8, 4, 3);
		}
	}

	private static void showRightPanel() {
		setCellHighlight(8, 2, true);
		setCellHighlight(8, 3, true);
		autoFire = true;
		setSpriteFlag(actionCodes[2], true);
		if (actionCodes[2] != -1) {
			setCellHighlight(8, 3, false);
			setCellValue(1, 8, 3, 4);
		}
	}

	private static void hideBonusHints() {
		setCellHighlight(8, 5, false);
		setCellHighlight(8, 7, false);
		setCellHighlight(8, 6, false);
	}

	private static void hideLeftPanel() {
		setCellHighlight(8, 1, false);
		setCellHighlight(8, 4, false);
		setCellValue(1, 8, 4, 3);
		soundOn = false;
		setSpriteFlag(actionCodes[1], false);
	}

	private static void hideRightPanel() {
		setCellHighlight(8, 2, false);
		setCellHighlight(8, 3, false);
		autoFire = false;
		setSpriteFlag(actionCodes[2], false);
		if (actionCodes[2] != -1) {
			setCellHighlight(8, 3, false);
		}
	}

	private static void resetLeftButton() {
		// The handle returned by releaseSprite replaces the old one, so the slot never keeps a
		// released handle.
		actionCodes[1] = releaseSprite(actionCodes[1]);
		removePending(8, 1);
		addPending(8, 4);
		hintEnabled = false;
	}

	private static void resetRightButton() {
		actionCodes[2] = releaseSprite(actionCodes[2]);
		removePending(8, 2);
		addPending(8, 3);
	}

	private static void resetAuxSprite() {
		setSpriteFlag(actionCodes[28], false);
		actionCodes[28] = releaseSprite(actionCodes[28]);
	}

	private static void resetAltSprite() {
		setSpriteFlag(actionCodes[29], false);
		actionCodes[29] = releaseSprite(actionCodes[29]);
	}

	/**
	 * Creates the sprite hidden and returns its handle; the caller decides when to show it.
	 */
	private static short readSlotState(int index) {
		short result;
		setSpriteFlag(result = createSpriteInternal(hudSprites[5], 0, 0, 0, index, 2, 2, false, false, -1, -1, 0, 0, 2),
				false);
		return result;
	}

	// Positions and shows the marker sprite pair that belongs to the given style
	private static void placeMarkers(int leftX, int leftY, int rightX, int rightY, int style) {
		if (style == 0) {
			moveSprite(actionCodes[24], leftX + 3, leftY);
			moveSprite(actionCodes[25], rightX + 3, rightY);
			setSpriteFlag(actionCodes[24], true);
			setSpriteFlag(actionCodes[25], true);
			return;
		}
		if (style == 1) {
			moveSprite(actionCodes[16], rightX + 3, leftY);
			moveSprite(actionCodes[17], leftX + 3, rightY);
			setSpriteFlag(actionCodes[16], true);
			setSpriteFlag(actionCodes[17], true);
			return;
		}
		if (style == 2) {
			moveSprite(actionCodes[16], leftX + 3, leftY);
			moveSprite(actionCodes[17], rightX + 3, rightY);
			setSpriteFlag(actionCodes[16], true);
			setSpriteFlag(actionCodes[17], true);
			return;
		}
		if (style == 3) {
			moveSprite(actionCodes[18], leftX + 3, leftY);
			moveSprite(actionCodes[19], rightX + 3, rightY);
			setSpriteFlag(actionCodes[18], true);
			setSpriteFlag(actionCodes[19], true);
			return;
		}
		if (style == 4) {
			moveSprite(actionCodes[20], leftX + 3, leftY);
			moveSprite(actionCodes[21], rightX + 3, rightY);
			setSpriteFlag(actionCodes[20], true);
			setSpriteFlag(actionCodes[21], true);
		}
	}

	private static void showMarkers(int leftX, int leftY, int rightX, int rightY, int style) {
		placeMarkers(leftX, leftY, rightX, rightY, style);
	}

	private static void setPanelMode(int mode) {
		setCellValue(1, 8, 5, mode);
		if (mode != 7 && mode != 6) {
			drawHelpHint(8, 7, 0);
		} else {
			drawHelpHint(8, 7, 0);
		}
	}

	private static void updateControlHints() {
		if (currentLevel != 1 && currentLevel != 12 && currentLevel != 14 && currentLevel != 2) {
			setCellHighlight(10, 3, true);
			setCellHighlight(10, 4, true);
		} else {
			setCellHighlight(10, 3, false);
			setCellHighlight(10, 4, false);
		}
	}

	private static void selectSlot(int slot) {
		setCurrentSlot(slot, 0);
		setFlag(10, 1);
	}

	private static void setSlotPanels(int slot, int spare, int leftOn, int rightOn) {
		setPanelMode(5);
		setCellValue(1, 8, 7, slot);
		if (slot != -1) {
			showBonusHints();
		} else {
			hideBonusHints();
		}
		if (leftOn == 1) {
			showLeftPanel();
		} else {
			hideLeftPanel();
		}
		if (rightOn == 1) {
			showRightPanel();
		} else {
			hideRightPanel();
		}
		setCellHighlight(8, 6, false);
	}

	private static void handleFireInput() {
		if (!inCombat2) {
			return;
		}
		// The auto-fire check comes first, so when both are possible in one frame only opcode 24
		// runs.
		if (autoFire && isMenuActive(16384)) {
			executeOpcode(24, 0);
		} else if (soundOn && isMenuActive(32768)) {
			if (currentLevel == 0) {
				// The sign bit is masked off before the top state is compared; the same masking is
				// used wherever slotFlags[stackTop] is tested.
				if ((slotFlags[stackTop] & 0x7fffffff) == 18) {
					executeOpcode(48, 0);
				} else {
					executeOpcode(49, 0);
				}
			} else if (!isMenuActive(262176) || !hasActiveEntry()) {
				executeOpcode(7, 0);
			}
		}
	}

	/**
	 * Both panels may repaint in one call. In batch mode only the cells are painted, and the clip
	 * regions are not flushed to the screen.
	 */
	private static void repaintHighlights() {
		if (battleOver2) {
			paintCell(10, 0, 0);
			if (!batchMode) {
				paintClipRegions(screenGraphics);
			}
		}
		if (exiting) {
			paintCell(8, 0, 0);
			if (!batchMode) {
				paintClipRegions(screenGraphics);
			}
		}
	}

	private static void setHintVisible(boolean visible) {
		// The highlight flag is the inverse of visibility. The value resets to -1 only when
		// hiding, so showing again keeps whatever value was set later.
		setCellHighlight(10, 9, !visible);
		if (!visible) {
			setCellValue(1, 10, 9, -1);
		}
	}

	private static void setCurrentSlot(int slot, int sub) {
		// Text measured wider than 102 selects flag set 768 instead of 2560 under mask 768. Slot
		// -1 is never measured and always takes the 2560 branch.
		if (slot != -1 && fonts[0].measureRange(getChunk(slot), -1, -1, false, false) > 102) {
			setCellValue(1, 8, 8, slot);
			setCellValue(0, 8, 8, sub);
			setCellFlags(8, 8, 768, 768);
		} else {
			setCellValue(1, 8, 8, slot);
			setCellValue(0, 8, 8, sub);
			setCellFlags(8, 8, 2560, 768);
		}
		if (activeSound != slot) {
			activeSound = slot;
		}
	}

	/**
	 * Data is read as a big-endian int group count, then for each group an int row count, then for
	 * each row an int column count followed by that many shorts.
	 */
	private static void loadTileGrid(int id) {
		byte[] data = getArchive(id);
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int count;
			collisionGrid = new short[count = stream.readInt()][][];
			for (int i = 0; i < count; i++) {
				int rows = stream.readInt();
				collisionGrid[i] = new short[rows][];
				for (int j = 0; j < rows; j++) {
					int cols = stream.readInt();
					collisionGrid[i][j] = new short[cols];
					for (int k = 0; k < cols; k++) {
						collisionGrid[i][j][k] = (short) stream.readShort();
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	private static void startGame() {
		// One-shot: busy2 is cleared first, so a second call does nothing until busy2 is set
		// again.
		if (busy2) {
			busy2 = false;
			popFrame(false, true);
			clearOverlay(1);
			inCombat2 = true;
			setFlag(10, 1);
			setFlag(8, 1);
		}
	}

	private static void clearOverlay(int layer) {
		// Does its work only once per time dirty3 is set.
		if (!dirty3) {
			return;
		}
		dirty3 = false;
		copyClipRegionA(1, 1, 0);
		setClipRegionB(1, layer, layer, 0, 0, 176, 0, 0);
		copyClipRegionA(0, 0, 0);
		setClipRegionB(0, layer, layer, 0, 192, 176, 0, 0);
		updateFontHeight(0);
	}

	private static boolean setTileState(int index, int value) {
		// The new value is always stored; the result only reports whether it differed from the old
		// one.
		short old = tileInfo[index];
		tileInfo[index] = (short) value;
		if (old != value) {
			return true;
		}
		return false;
	}

	private static void updateScore(int packed, int value) {
		// packed holds the group in its high bits and the cell in its low 8 bits. Each cell takes
		// two shorts: the level in the low byte of the first, and an event argument in the second.
		// For example 0x10A gives group 1, cell 10 and offset 20.
		int group = packed >> 8;
		int cell;
		int offset = (cell = packed & 0xff) << 1;
		// The level only rises; a value equal to or below the current one changes nothing and
		// triggers no conditions.
		if ((itemTable[group][offset] & 0xff) < value) {
			itemTable[group][offset] &= ~0xff;
			itemTable[group][offset] |= value;
			long packed2 = packCondition(2, value, packed);
			runConditionsA(bridgeData, packed2, -1);
			int base = group << 8;
			// Group 0 and cells 0..9 stop after the conditions have run, with no event or column
			// refresh. A base of 256 means group 1.
			if (cell <= 9 || base == 0) {
				return;
			}
			if (value == 1) {
				if (base == 256) {
					if (!isRedrawPending()) {
						queueEvent(8453, itemTable[group][(cell << 1) + 1], 133, 22);
					}
				} else if (!isRedrawPending()) {
					queueEvent(8451, itemTable[group][(cell << 1) + 1], 133, 12);
				}
				refreshColumnTiles();
			} else if (value == 2 && base == 256) {
				refreshColumnTiles();
				if (!isRedrawPending()) {
					queueEvent(8456, itemTable[group][(cell << 1) + 1], 133, 22);
				}
			}
		}
	}

	private static void setEntryState(int entry, int slot, int value, int arg, boolean flag) {
		if (entry == -1) {
			return;
		}
		// Entries are laid out flat: each entry's slots follow the slot counts of all entries
		// before it.
		int index = countBefore(entry) + slot;
		// The dirty flag is written even when the value is unchanged.
		dirtyFlags[index] = flag;
		if (entryStates[index] != value) {
			entryStates[index] = value;
			if (lastSelectedItem == entry) {
				Entity actor;
				if ((actor = actors[slot]).kind == 7) {
					int attrIndex = 6;
					Entity actorB = actor;
					// For a kind-7 actor with attribute bit 4 set, value 4 is already stored in
					// entryStates but is neither applied to the actor nor passed to the
					// conditions.
					if (((short) actor.attributes[attrIndex] & 4) != 0 && value == 4) {
						return;
					}
				}
				actor.setAttribute(6, entryStates[index]);
				long packed = packCondition(4, value, arg);
				runConditionsA(bridgeData, packed, -1);
				if (attackMode == 1 || attackMode == 5) {
					buildQueue();
				}
			}
		}
	}

	private static void updateEntries() {
		if (entities == null) {
			return;
		}
		if (!busy2 && !hasActiveEntry()) {
			int previousSelection = activeItem2;
			activeItem2 = -1;
			int length = entities.length;
			int hits = 0;
			// charStats holds 12 shorts per level.
			int stride = currentLevel * 12;
			int flag = 0;
			if ((slotFlags[stackTop] & 0x7fffffff) != 7) {
				// bossHealth accumulates frame time only until it reaches 10000, or 20000 when
				// itemFlags[26] is nonzero. After that soundOn3 stays set and accumulation stops.
				// None of this runs while the top state is 7.
				if (!soundOn3) {
					bossHealth += frameDelta;
				}
				if (bossHealth >= (itemFlags[26] == 0 ? 10000 : 20000)) {
					soundOn3 = true;
				}
			}
			for (int i = 0; i < length; i++) {
				int idx = i;
				boolean hit = false;
				Entity typeEntity = entities[idx];
				int typeIndex = 4;
				Entity typeAlias = typeEntity;
				int type = typeEntity.params[typeIndex];
				Entity attrEntity = entities[idx];
				int attrIndex = 6;
				Entity attrAlias = attrEntity;
				short attr;
				// Only entities with attribute bit 2 are candidates. Their type param must share a
				// bit with clearFlag, except that type 65536 also passes when clearFlag bit 0 is
				// set.
				if (((attr = (short) attrEntity.attributes[attrIndex]) & 2) != 0) {
					if ((clearFlag & 1) == 0) {
						int mask = clearFlag;
						Entity maskEntity = entities[idx];
						int maskIndex = 4;
						Entity maskAlias = maskEntity;
						if ((mask & maskEntity.params[maskIndex]) == 0) {
							continue;
						}
					} else {
						int mask = clearFlag;
						Entity maskEntity = entities[idx];
						int maskIndex = 4;
						Entity maskAlias = maskEntity;
						if ((mask & maskEntity.params[maskIndex]) == 0) {
							Entity kindEntity = entities[idx];
							int kindIndex = 4;
							Entity kindAlias = kindEntity;
							if (kindEntity.params[kindIndex] != 65536) {
								continue;
							}
						}
					}
					// The cell coordinates carry 8 fractional bits; 0x1A80 gives tile 26.
					int tileX = cellX[currentIndex] >> 8;
					int tileY = cellY[currentIndex] >> 8;
					// Type-16 entities are counted rather than hit-tested. Only the (charStats -
					// 1)th one matches, and only once, because bonusTaken latches and hits jumps
					// to 1000.
					if (type == 16) {
						if ((clearFlag & 0x10) != 0 && charStats[stride] > 1 && !bonusTaken && charStats[stride]
								- 1 > 0) {
							hits++;
							if (hits == charStats[stride] - 1) {
								hits = 1000;
								hit = true;
								flag = 1;
								bonusTaken = true;
							}
						}
					} else if ((slotFlags[stackTop] & 0x7fffffff) != 24) {
						int wid = entities[idx].getWidth();
						int hgt = entities[idx].getHeight();
						Entity posXEntity = entities[idx];
						int posXIndex = 2;
						Entity posXAlias = posXEntity;
						int posX = posXEntity.params[posXIndex];
						Entity posYEntity = entities[idx];
						int posYIndex = 3;
						Entity posYAlias = posYEntity;
						// The test box is 9x9 and centred on the tile point, spanning tileX - 4 to
						// tileX + 4.
						hit = rectsIntersect(tileX - 4, tileY - 4, 9, 9, wid, hgt, posX, posYEntity.params[posYIndex]);
					}
					if (hit
							&& ((clearFlag & type) != 0 || type == 65536 && (clearFlag & 1) != 0)) {
						activeItem2 = idx;
						// The first matching entity wins; later ones are not checked.
						break;
					}
				}
			}
			// Bit 0x10 lasts for a single pass; afterwards clearFlag falls back to 1.
			if ((clearFlag & 0x10) != 0) {
				clearFlag = 1;
			}
			if (activeItem2 != -1) {
				Entity selected = entities[activeItem2];
				int slotIndex = 6;
				Entity selectedAlias = selected;
				int newItem = selected.params[slotIndex];
				if (previousSelection != activeItem2) {
					setCurrentSlot(newItem, 0);
					hintText = null;
					int kind;
					if ((currentLevel == 1 || currentLevel == 12 || currentLevel == 14)
							&& (kind = tileKindOf(activeItem2)) != -1) {
						if (kind == 9) {
							hintText = "1";
						} else {
							hintText = new StringBuffer().append("").append(countMatchesFor(2, 516, kind)).toString();
						}
						cursorY = activeItem2;
					}
					if ((clearFlag & 1) != 0 || (clearFlag & 0x10000) != 0 || (clearFlag & 0x40) != 0
							|| (clearFlag & 0x80) != 0 || (clearFlag & 0x100) != 0 || (clearFlag & 0x200) != 0
							|| (clearFlag & 0x400) != 0 || (clearFlag & 0x800) != 0
							|| (clearFlag & 0x1000) != 0) {
						if ((clearFlag & 0x40) == 0 && (clearFlag & 0x80) == 0 && (clearFlag & 0x100) == 0
								&& (clearFlag & 0x200) == 0 && (clearFlag & 0x400) == 0 && (clearFlag & 0x800) == 0
								&& (clearFlag & 0x1000) == 0) {
							Entity typeEntity = entities[activeItem2];
							int typeIndex = 4;
							Entity typeAlias = typeEntity;
							if (typeEntity.params[typeIndex] == 65536) {
								Entity targetEntity = entities[activeItem2];
								int targetIndex = 7;
								Entity targetAlias = targetEntity;
								int target;
								// cursorIndex saves the panel value that was there before, so it
								// can be restored when the selection moves off a type-65536
								// entity. -1 means nothing is saved.
								if ((target = targetEntity.params[targetIndex]) != -1 && cursorIndex == -1) {
									cursorIndex = getCellValue(1, 8, 7);
									setCellValue(1, 8, 7, target);
								}
							} else if (cursorIndex != -1) {
								setCellValue(1, 8, 7, cursorIndex);
								cursorIndex = -1;
							} else if (currentLevel == 1 || currentLevel == 12 || currentLevel == 14
									|| currentLevel == 0) {
								Entity targetEntity = entities[activeItem2];
								int targetIndex = 7;
								Entity targetAlias = targetEntity;
								setCellValue(1, 8, 7, targetEntity.params[targetIndex]);
							}
						} else {
							Entity targetEntity = entities[activeItem2];
							int targetIndex = 7;
							Entity targetAlias = targetEntity;
							int target;
							if ((target = targetEntity.params[targetIndex]) != -1 && newItem == -1) {
								setCellValue(1, 8, 7, target);
							} else {
								setCellValue(1, 8, 7, 6405);
							}
						}
						setPanelMode(6);
						setCellHighlight(8, 6, true);
						if (currentLevel == 0) {
							refreshSelectionPanel();
							setCurrentSlot(newItem, 1);
						}
					}
					if (currentLevel == 1 || currentLevel == 12 || currentLevel == 14) {
						lastTick = frameCounter;
					}
					Entity nextEntity = entities[activeItem2];
					int nextIndex = 10;
					Entity nextAlias = nextEntity;
					selectItem(nextEntity.params[nextIndex]);
					// A bonus match performs its selection actions and then restores the previous
					// selection, so the bonus entity does not stay selected.
					if (flag != 0) {
						activeItem2 = previousSelection;
					}
				} else {
					int kind;
					if (hintText == null && (currentLevel == 1 || currentLevel == 12 || currentLevel == 14)
							&& (kind = tileKindOf(activeItem2)) != -1) {
						if (kind == 9) {
							hintText = "1";
						} else {
							hintText = new StringBuffer().append("").append(countMatchesFor(2, 516, kind)).toString();
						}
						cursorY = activeItem2;
					}
				}
			} else {
				if (previousSelection != -1
						&& ((clearFlag & 1) != 0 || (clearFlag & 0x10000) != 0 || (clearFlag & 0x40) != 0
								|| (clearFlag & 0x80) != 0 || (clearFlag & 0x100) != 0 || (clearFlag & 0x200) != 0
								|| (clearFlag & 0x400) != 0 || (clearFlag & 0x800) != 0
								|| (clearFlag & 0x1000) != 0)) {
					setPanelMode(5);
				}
				cursorIndex = -1;
				setCurrentSlot(-1, 0);
				setCellValue(1, 8, 7, 6405);
				setCellHighlight(8, 6, false);
			}
		}
	}

}
