import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static Graphics screenGraphics;
	private static boolean paused;
	private static int frameCounter;
	private static int frameDelta;
	private static int[] tileIds;
	private static int stackTop;
	private static int[] slotFlags;
	private static int[] frameAddresses;
	private static byte[] scriptBytes;
	private static int writePos;
	private static boolean dirty;
	private static int[] animFrames2;
	private static int scrollX2;
	private static Graphics backBuffer;
	private static short[] cellY2;
	private static int scrollX;
	private static int scrollY;
	private static short[] actionCodes;
	public static int offsetY;
	public static int viewWidth;
	public static int viewHeight;
	public static int clipX3;
	public static int clipY2;
	public static int clipWidth3;
	private static int cursorX;
	private static int bulletCount;
	private static int cameraX;
	public static int[] bonusTable2;
	private static short[] itemFlags;
	private static short[] cellHeights;
	private static short[][] bestScores;
	private static boolean autoFire;
	private static byte lastKey;
	private static byte selectedSlot;
	private static int anchorY;
	private static int offsetX;
	private static boolean soundOn3;
	private static int bossHealth;
	private static int clearFlag;
	private static byte[] cellMask;
	private static short[] charTable;
	private static short[][] itemTable;
	private static short[][] attackTable;
	private static short[][] keyBindings;
	private static short statusFlags;
	private static short[] animTable2;
	private static short activeTile;
	private static short[] activeList;
	private static int[] startX;
	private static int[] startY;
	private static int[] baseW;
	private static int[] buttonH;
	private static int[] channelStart;
	private static int[] channelEnd;
	public static Entity[] entities;
	private static Entity[] crates;
	public static Entity player;
	private static long[][] bridgeData;
	private static int[] cellX;
	private static int[] cellY;
	private static int[] gridFlagB;
	private static int currentIndex;
	private static int hintIndex;
	private static int hoverIndex;
	private static int baseX;
	private static int maxBoundX;
	private static int baseY;
	private static int maxBoundY;
	private static int dragDX;
	private static int dragDY;
	private static SpriteSheet headerSprite;
	private static int cooldown;
	private static int frameStep;
	private static int saveChecksum;
	private static int saveSize;
	private static int[][] saveCells;
	private static int loadSlot;
	private static int loadStatus;
	private static int loadCount;
	private static int fileHandle;
	private static int actionState;
	private static int fileOffset;
	private static int inputDelayDefault;
	private static int objectKind;
	private static int borderSize;
	private static int thresholdPercent;
	private static int targetState;
	private static Entity targetObject;
	private static int prevState2;
	private static int targetId;
	private static int screenCenterX;
	private static int screenCenterY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int[] selectionSlots;
	private static int clipX2;
	private static int clipY;
	private static int clipWidth2;
	private static int clipHeight2;
	private static boolean[] visitedMask;
	private static int visitedCount;
	private static SpriteSheet targetSheet;
	private static int targetFrame;
	private static int targetSheetIndex;
	private static int[] frameSizes;
	private static int[][] frameCache;
	private static int[][] stepCache;
	private static boolean cacheReady;
	private static boolean helpShown;
	private static boolean cameraLocked;
	private static Entity[] targetObjects;
	private static SpriteSheet[] sheets;
	private static int hintRow;
	private static boolean exiting;

	private static void runStateTick(int phase) {
		if (phase == 2) {
			// Phase 0 sets this to -1, so the player's screen position is captured once, on the
			// first active tick.
			if (dragDX == -1) {
				dragDX = toScreenX(cellX[currentIndex] >> 8);
				dragDY = toScreenY(cellY[currentIndex] >> 8);
			}

			frameStep = frameDelta;
			if (removeKey(9)) {
				popState();
			}

			// fileOffset is a countdown between actions. It is clamped at 0 so the test below can
			// compare for equality.
			if (fileOffset > 0 && (fileOffset -= frameStep) < 0) {
				fileOffset = 0;
			}

			if (cooldown > 0) {
				cooldown -= frameStep;
			} else if ((loadStatus += frameStep) >= loadCount) {
				int steps = loadStatus / loadCount;
				loadStatus -= steps * loadCount;
				// Past the end, the index wraps by the overshoot, so 17 becomes 1. While
				// fileHandle is 1 it instead stops at 0 and starts a 2000-unit cooldown.
				if ((saveChecksum += steps) >= saveSize) {
					int overflow = saveChecksum - saveSize;
					saveChecksum = 0;
					if (fileHandle == 1) {
						fileHandle = 0;
						cooldown = 2000;
					} else {
						saveChecksum += overflow;
					}
				}

				// Index 8 is the table's other zero point, so a pending stop can also happen
				// halfway through the cycle, again resetting to index 0.
				if (saveChecksum == saveSize / 2 && fileHandle == 1) {
					fileHandle = 0;
					saveChecksum = 0;
					cooldown = 2000;
				}
			}

			updatePlayerMovement();
			updateView();
			updateEntries();
			runScripts(frameDelta);
			handleFireInput();
			int playerX = cellX[currentIndex] >> 8;
			int playerY = (cellY[currentIndex] >> 8) + offsetY;
			int screenX = toScreenX(playerX);
			int screenY = toScreenY(playerY);
			// Sway is added only outside the cooldown, so the aim holds still for 2000 units after
			// each stop.
			if (cooldown <= 0) {
				playerX += saveCells[saveChecksum][0];
				playerY += saveCells[saveChecksum][1];
			}

			int deltaX;
			// The world/screen difference of the player carries the screen point captured on the
			// first tick into world space, sway included.
			int probeX = (deltaX = playerX - screenX) + dragDX;
			int deltaY;
			int probeY = (deltaY = playerY - screenY) + dragDY;
			probeY += 87;
			if (isMenuActive(1)) {
				fileHandle = 1;
			}

			if (isMenuActive(262176) && fileOffset == 0 && !hasActiveEntry()) {
				fileOffset = inputDelayDefault;
				hoverIndex = -1;
				int found = 0;
				int count = entities.length;
				int i = 0;
				int boxX = 0;
				int boxY = 0;
				int boxW = 0;
				for (int idx = 0; idx < count; ++idx) {
					int idx2 = idx;
					Entity ent = entities[idx2];
					int fieldIndex = 4;
					Entity ent1 = ent;
					int entFlags = ent.props[fieldIndex];
					Entity ent2 = entities[idx2];
					int typeIndex = 6;
					Entity ent3 = ent2;
					short typeValue = (short) ent2.attrs[typeIndex];
					// Only entities with props[4] equal to 4194304 and both bits of 6 set in
					// attrs[6] are hit-tested. The box includes its edges, and the last matching
					// entity wins.
					if (entFlags == 4194304 && (typeValue & 6) == 6) {
						int zero = 0;
						int boxX_1 = entities[idx2].getX();
						int boxY_1 = entities[idx2].getY();
						Entity ent4 = entities[idx2];
						int wIndex = 2;
						Entity ent5 = ent4;
						int boxW_1 = ent4.props[wIndex];
						Entity ent6 = entities[idx2];
						int hIndex = 3;
						Entity ent7 = ent6;
						int boxH_1 = ent6.props[hIndex];
						int w2 = boxW_1;
						int h2 = boxY_1;
						int x2 = boxX_1;
						int y2 = probeY;
						int hit;
						if ((hit = probeX >= x2 && y2 >= h2 && probeX <= x2 + w2 && y2 <= h2 + boxH_1 ? 1 : 0) != 0) {
							hoverIndex = idx2;
						}
					}
				}

				// actionState picks the item for a miss (2, 11, 17) or a hit (10, 20, then 15 or
				// 40). A miss leaves actionState unchanged.
				if (hoverIndex <= -1) {
					switch (actionState) {
						case 0:
							selectItem(2);
							return;
						case 1:
							selectItem(11);
							return;
						case 2:
							selectItem(17);
					}

					return;
				}

				switch (actionState) {
					case 0:
						selectItem(10);
						break;
					case 1:
						selectItem(20);
						break;
					case 2:
						// A hit 24 or more units right of the entity's x selects 40 and cancels
						// the increment below, so state 2 repeats.
						if (probeX >= entities[hoverIndex].getX() + 24) {
							selectItem(40);
							--actionState;
						} else {
							selectItem(15);
						}
				}

				if (++actionState == 3) {
					actionState = 0;
					return;
				}
			}
		} else {
			if (phase == 3) {
				paintScene(backBuffer);
				int unusedX = 0;
				int unusedY = 0;
				// 88 and 104 are the centre of the 176 by 208 screen; the crosshair follows the
				// current sway offset.
				int centerX = 88 + saveCells[saveChecksum][0];
				int centerY = 104 + saveCells[saveChecksum][1];
				backBuffer.setClip(0, 0, 176, 208);
				backBuffer.setColor('\uff00');
				backBuffer.drawLine(centerX - 5, centerY, centerX + 5, centerY);
				backBuffer.drawLine(centerX, centerY - 5, centerX, centerY + 5);
				// The sheet is loaded on the first paint and drawn only if loading returned one.
				if (headerSprite == null) {
					headerSprite = loadFont(164, 0, true, 0);
				}

				// offX and offY are the negated sway, so the black bands move the opening with the
				// crosshair: x from 24 - offX to 154 - offX, y from 46 - offY to 163 - offY.
				int offX = 88 - centerX;
				int offY = 104 - centerY;
				backBuffer.setColor(0);
				backBuffer.fillRect(0, 16, 176, 104 - offY - 58 - 16);
				backBuffer.fillRect(0, 104 - offY - 58 + 117, 176, 104);
				backBuffer.fillRect(0, 46 - offY, 22 - offX + 2, 117);
				backBuffer.fillRect(22 - offX + 132, 46 - offY, offX + 22, 117);
				if (headerSprite != null) {
					headerSprite.draw(0, centerX, centerY, 0);
				}

				drawIconBar();
			} else if (phase == 0) {
				writePos = frameAddresses[stackTop];
				// The state's script record starts at frameAddresses[stackTop] with a big-endian
				// 32-bit value, and writePos is left just past it.
				clearFlag = readInt32BE(scriptBytes, writePos);
				writePos += 4;
				hoverIndex = -1;
				actionState = 0;
				baseX = 44;
				Entity actorA = player;
				int widthIndex = 13;
				Entity actorB = actorA;
				maxBoundX = actorA.props[widthIndex] - 44;
				baseY = 52;
				Entity actorC = player;
				int heightIndex = 14;
				Entity actorD = actorC;
				maxBoundY = actorC.props[heightIndex] - 52;
				dragDX = -1;
				dragDY = -1;
				cooldown = 0;
				frameStep = 0;
				saveChecksum = 0;
				saveSize = 16;
				saveCells = new int[16][2];
				loadSlot = 1600;
				loadStatus = 0;
				// 1600 / 16 gives 100 units per sway step, so a full cycle takes 1600 units of
				// frameDelta.
				loadCount = loadSlot / saveSize;
				fileHandle = 0;
				actionState = 0;
				setStackState(channelStart[0], channelEnd[0]);
				int stepX = 0;
				int stepY = 0;

				// Build the 16-step sway offset table
				for (int i = 0; i < 16; ++i) {
					// The steps trace a figure eight. x runs 0, 3, 6, 9, 12 and back to 0 at index
					// 8, then out to -12 at index 12 and back, while y stays within -4 to 4.
					// Indexes 0 and 8 are the (0, 0) points.
					switch (i) {
						case 0:
						case 8:
							stepX = 0;
							stepY = 0;
							break;
						case 1:
						case 2:
						case 15:
							stepX += 3;
							stepY += 2;
							break;
						case 3:
						case 4:
							stepX += 3;
							stepY -= 2;
							break;
						case 5:
						case 6:
							stepX -= 3;
							stepY -= 2;
							break;
						case 7:
						case 9:
						case 10:
							stepX -= 3;
							stepY += 2;
							break;
						case 11:
						case 12:
							stepX -= 3;
							stepY -= 2;
							break;
						case 13:
						case 14:
							stepX += 3;
							stepY -= 2;
					}

					saveCells[i][0] = stepX;
					saveCells[i][1] = stepY;
				}
			} else if (phase == 1) {
				hoverIndex = -1;
				actionState = 0;
				pushKey(266);
			} else if (phase == 5) {
				hideLeftPanel();
				hideRightPanel();
			} else if (phase == 4) {
				showLeftPanel();
				showRightPanel();
			}
		}

	}

	private static void runStateAction2(int arg, int phase) {
		int i;
		int idx;
		int idx2;
		if (phase == 2) {
			if (((stackFlagsLow() & 1) == 1 ? 1 : 0) != 0) {
				setSoundFlag(false);
				updateSpriteVisibility();
			}

			updatePlayerMovement();
			updateEntries();
			runScripts(frameDelta);
			handleFireInput();
			if (isMenuActive(65536)) {
				popState();
			}

			int cellXValue = cellX[currentIndex] >> 8;
			int cellYValue = cellY[currentIndex] >> 8;
			screenCenterX = toScreenX(cellXValue);
			screenCenterY = toScreenY(cellYValue);
			if (targetObject != null) {
				int rx = cellXValue - borderSize;
				int ry = cellYValue - borderSize;
				int rw = borderSize << 1;
				int rh = borderSize << 1;
				int boxW = targetObject.getX();
				int boxH = targetObject.getY();
				Entity tgt1 = targetObject;
				int wIndex = 2;
				Entity tgt2 = tgt1;
				int tgtW = tgt1.props[wIndex];
				Entity tgt3 = targetObject;
				int hIndex = 3;
				Entity tgt4 = tgt3;
				boolean inside;
				// The brush is a square of side 2 * borderSize centred on the player. Overlapping
				// the target's box records the target's attrs[1] in targetState on entry.
				if (inside = rectsIntersect(rx, ry, rw, rh, boxW, boxH, tgtW, tgt3.props[hIndex])) {
					if (targetState < 0) {
						Entity tgt5 = targetObject;
						int stateIndex = 1;
						Entity tgt6 = tgt5;
						targetState = (short) tgt5.attrs[stateIndex];
						// The slot 31 sprite is released and recreated with a different fifth
						// argument on each entry and exit, unless the camera is locked.
						if (actionCodes[31] > -1 && !cameraLocked) {
							actionCodes[31] = releaseSprite(actionCodes[31]);
							actionCodes[31] = createSpriteInternal(null, 0, screenCenterX, screenCenterY, 2, 5, 2, false, false, -1, -1, 0, 0, 2);
						}
					}
				} else if (targetState != -1) {
					if (actionCodes[31] > -1 && !cameraLocked) {
						actionCodes[31] = releaseSprite(actionCodes[31]);
						actionCodes[31] = createSpriteInternal(null, 0, screenCenterX, screenCenterY, 0, 5, 2, false, false, -1, -1, 0, 0, 2);
					}

					prevState2 = targetState;
					targetState = -1;
				}
			} else {
				targetState = -1;
			}

			if (targetState > -1) {
				clipX2 = targetObject.getX();
				clipY = targetObject.getY();
				Entity tgt1 = targetObject;
				int wIndex = 2;
				Entity tgt2 = tgt1;
				clipWidth2 = tgt1.props[wIndex];
				Entity tgt3 = targetObject;
				int hIndex = 3;
				Entity tgt4 = tgt3;
				clipHeight2 = tgt3.props[hIndex];
				// The mask holds one flag per unit of the target's box. It is rebuilt when missing
				// or when a different target was entered, which also resets visitedCount.
				if (visitedMask == null || prevState2 != -1 && targetState != prevState2) {
					visitedCount = 0;
					visitedMask = new boolean[clipWidth2 * clipHeight2];
					int targetBase = targetId;
					int scan = 0;

					int found;
					while (true) {
						// The sheet index is the position in targetObjects whose attrs[1] equals
						// targetId; sheets is indexed alongside targetObjects.
						if (scan >= targetObjects.length) {
							found = -1;
							break;
						}

						Entity tgt5 = targetObjects[scan];
						int idIndex = 1;
						Entity tgt6 = tgt5;
						if ((short) tgt5.attrs[idIndex] == targetBase) {
							found = scan;
							break;
						}

						++scan;
					}

					int sheetIndex = found;
					Entity tgt5 = targetObjects[sheetIndex];
					targetSheet = sheets[sheetIndex];
					int frameIndex = 5;
					Entity tgt6 = tgt5;
					targetFrame = (short) tgt5.attrs[frameIndex];
					targetSheetIndex = targetSheet.getAnimationFrame(targetFrame, 0);
					frameSizes = new int[targetSheet.getFrameCount(targetFrame)];
					frameCache = new int[frameSizes.length][];

					for (int k = 0; k < frameSizes.length; ++k) {
						frameSizes[k] = targetSheet.getFrameId(targetSheetIndex, k);
					}
				}

				if (visitedMask == null) {
					System.out.println("ARRAY IS NULL!!!");
					return;
				}

				// Mark every mask cell covered by the brush square around the player
				int maskX = clipX2;
				int maskY = clipY;
				int maskW = clipWidth2;
				int maskH = clipHeight2;
				int brushW = borderSize << 1;
				int brushH = borderSize << 1;
				boolean[] mask = visitedMask;
				int stride = clipWidth2;
				boolean[] cells = mask;
				int areaH = brushH;
				int areaW = brushW;
				int centerY = cellYValue;
				int centerX = cellXValue;
				int rectH = maskH;
				int rectW = maskW;
				int rectY = maskY;
				int rectX = maskX;
				if (cells != null) {
					// Ranges are half-open, so borderSize 8 gives offsets -8 to 7, up to 256 cells
					// per tick. Cells outside the mask are skipped, and set cells are not counted
					// twice.
					for (int dx = -(areaW / 2); dx < areaW / 2; ++dx) {
						if (centerX + dx >= rectX && centerX + dx < rectX + rectW) {
							for (int dy = -(areaH / 2); dy < areaH / 2; ++dy) {
								// The mask is row-major with stride clipWidth2: cell (x, y) is (x
								// - clipX2) + (y - clipY) * clipWidth2.
								if (centerY + dy >= rectY && centerY + dy < rectY + rectH && !cells[centerX + dx - rectX + (centerY + dy - rectY) * stride]) {
									++visitedCount;
									cells[centerX + dx - rectX + (centerY + dy - rectY) * stride] = true;
								}
							}
						}
					}
				}

				boolean[] mask2;
				int visitedTotal;
				if ((mask2 = visitedMask) == null) {
					visitedTotal = -1;
				} else {
					int count = 0;

					// The percentage comes from a full recount of the mask, not from visitedCount.
					for (int j = 0; j < mask2.length; ++j) {
						if (mask2[j]) {
							++count;
						}
					}

					visitedTotal = count;
				}

				int percent;
				// Integer division rounds down. In a 200-cell mask, 139 marked gives 69 and misses
				// a threshold of 70, while 140 reaches it. The target's props[9] event then fires
				// if not negative, and the state ends.
				if ((percent = visitedTotal * 100 / (clipWidth2 * clipHeight2)) >= thresholdPercent) {
					Entity tgt5 = targetObject;
					int eventIndex = 9;
					Entity tgt6 = tgt5;
					int eventId;
					if ((eventId = tgt5.props[eventIndex]) >= 0) {
						selectItem(eventId);
					}

					popState();
					return;
				}
			}
		} else if (phase == 3) {
			drawState(arg, 3);
			if (itemFlags[26] != 2 && (statusFlags & 8) == 8) {
				updateEntityTargets();
			}

			pushKey(20);
			backBuffer.setClip(0, 0, 176, 208);
			// The top bit of the slot flags is masked off before comparing with 27.
			if ((slotFlags[stackTop] & 2147483647) == 27) {
				if (objectKind == 11) {
					backBuffer.setColor(2013265817);
				} else if (objectKind == 12) {
					backBuffer.setColor(2013200384);
				} else if (objectKind == 8) {
					backBuffer.setColor(2009871359);
				} else if (objectKind == 13) {
					backBuffer.setColor(12591221);
				}

				// With arcs equal to the size, this fills a circle of diameter 2 * borderSize
				// around the player's screen position.
				backBuffer.fillRoundRect(screenCenterX - borderSize, screenCenterY - borderSize, borderSize << 1, borderSize << 1, borderSize << 1, borderSize << 1);
			}

			setFlag(10, 1);
		} else if (phase == 0) {
			writePos = frameAddresses[stackTop];
			clearFlag = readInt32BE(scriptBytes, writePos);
			writePos += 4;
			objectKind = readInt32BE(scriptBytes, writePos);
			writePos += 4;
			targetId = readInt32BE(scriptBytes, writePos);
			writePos += 4;
			// The target is reached through two keyBindings lookups: column 3 of targetId's row,
			// then column 0 of that row.
			short stateRef = keyBindings[targetId][3];
			short keyRef;
			targetObject = findEntityById(keyRef = keyBindings[stateRef][0]);
			releaseSprite(actionCodes[31]);
			saveSize = 16;
			// Only objectKind 11 is configured, with radius 8 and 70 percent. Any other kind pops
			// the state, but the rest of this setup still runs.
			if (objectKind == 11) {
				borderSize = 8;
				thresholdPercent = 70;
			} else {
				popState();
			}

			if (prevStateId(arg) == 2) {
				helpShown = true;
			}

			targetState = -1;
			prevState2 = -1;
			targetFrame = -1;
			setSoundFlag(false);
			updateSpriteVisibility();
		} else if (phase == 1) {
			setSoundFlag(true);
			updateSpriteVisibility();

			// Only the first entity sharing the target's attrs[1] is restored: sprite attrs[5] - 1
			// is made visible and attrs[5] is set to -1.
			for (idx = 0; idx < entities.length; ++idx) {
				Entity ent = entities[idx];
				int nameIndex = 1;
				Entity ent1 = ent;
				short nameValue = (short) ent.attrs[nameIndex];
				Entity tgtA = targetObject;
				int tgtIndex = 1;
				Entity tgtB = tgtA;
				if (nameValue != (short) tgtA.attrs[tgtIndex]) {
					continue;
				}

				Entity ent2 = entities[idx];
				int frameIndex = 5;
				Entity ent3 = ent2;
				setSpriteVisible((short)((short) ent2.attrs[frameIndex] - 1));
				entities[idx].setAttribute(5, -1);
				bossHealth = 0;
				soundOn3 = false;
				break;
			}

			targetState = -1;
			prevState2 = -1;
			visitedMask = null;
			frameSizes = null;
			frameCache = null;
			selectionSlots = null;
			stepCache = null;
			targetObject = null;
			cacheReady = false;
			if (actionCodes[31] > -1) {
				actionCodes[31] = releaseSprite(actionCodes[31]);
			}

			helpShown = false;
			cameraLocked = false;
			cameraTargetX = -1;
			cameraTargetY = -1;
		} else if (phase == 5) {
			exiting = true;
			showLeftPanel();
			showRightPanel();
			if (actionCodes[31] > -1) {
				setSpriteFlag(actionCodes[31], true);
			}

			// With no saved camera target, the position is startX[0] minus half of baseW[0] plus
			// half the view width. viewHeight - (viewHeight >> 1) rounds up, so 207 gives 104.
			// Both are shifted left 8 into the fixed-point form that cellX and cellY use.
			idx2 = startX[0] - (baseW[0] >> 1) + (viewWidth >> 1);
			if (cameraTargetX >= 0) {
				idx2 = cameraTargetX;
			}

			i = startY[0] - (buttonH[0] >> 1) + (viewHeight - (viewHeight >> 1));
			if (cameraTargetY >= 0) {
				i = cameraTargetY;
			}

			if (prevStateId(arg) == 2) {
				selectionSlots = computeBounds(hintIndex);
				int probe = toScreenY(tileIds[1]) - toWorldY(tileIds[1]);
				pushFrame(idx2 << 8, i << 8, gridFlagB[currentIndex], toWorldX(tileIds[0]), toWorldX(tileIds[0] + tileIds[2]), toWorldY(tileIds[1]) - probe, toWorldY(tileIds[1] + tileIds[3]) - probe, 0);
				resetFlagBits(251658240);
				setFlagBits(33554432);
			} else {
				pushFrame(idx2 << 8, i << 8, gridFlagB[currentIndex], 0, 0, 0, 0, 0);
			}

			cameraLocked = false;
			setSoundFlag(true);
			updateSpriteVisibility();
		} else if (phase == 4) {
			cameraLocked = true;
			if (actionCodes[31] > -1) {
				setSpriteFlag(actionCodes[31], false);
			}

			// The player position in whole units is saved so phase 5 can restore the camera to it.
			cameraTargetX = cellX[currentIndex] >> 8;
			cameraTargetY = cellY[currentIndex] >> 8;
			popFrame(true, false);
			setSoundFlag(false);
			updateSpriteVisibility();
		}

	}

	private static void triggerObjectEvent(int event) {
		if (crates == null) {
			return;
		}
		// Only the first crate whose attrs[7] matches fires, through the keyBindings chain from
		// its attrs[1]. A null crates array does nothing.
		for (int idx = 0; idx < crates.length; idx++) {
			if ((short) crates[idx].attrs[7] == event) {
				int recordIndex = findRecord(keyBindings,
						(short) crates[idx].attrs[1]);
				int keyRef = keyBindings[keyBindings[recordIndex][3]][0];
				selectItem(keyRef);
				return;
			}
		}
	}

	private static void showHint(boolean pushEvent, int value) {
		// -1 in value or hintRow means no field is written; the key is pushed either way.
		if (hintRow > -1 && value != -1) {
			setStateField(hintRow + 4, value);
		}

		if (pushEvent) {
			pushKey(272);
		}
	}

	private static boolean matchesTileRule(int rule, int value, int index) {
		if (rule == 1) {
			// charTable is read as three-short records: flags at index, an itemTable row in the
			// high byte of index + 1. Rule 1 needs flag 0x400 set, bits 0x1 and 0x2 clear, and
			// column 13 of that row equal to value.
			if (itemTable[charTable[index + 1] >> 8][13] == value
					&& (0xFF & charTable[index] & 0x2) != 2
					&& (0xFF & charTable[index] & 0x1) != 1
					&& (0xF00 & charTable[index] & 0x400) == 0x400) {
				return true;
			} else {
				return false;
			}
		} else if (rule == 2) {
			// Rule 2 accepts flags with 0x402 fully set, or the rule 1 pattern only when value is
			// 2. Other rule numbers never match.
			if (itemTable[charTable[index + 1] >> 8][13] == value
					&& (charTable[index] & 0x402) == 0x402
					|| (itemTable[charTable[index + 1] >> 8][13] == value
							&& (0xFF & charTable[index] & 0x2) != 2
							&& (0xFF & charTable[index] & 0x1) != 1
							&& (0xF00 & charTable[index] & 0x400) == 0x400 && itemTable[charTable[index + 1] >> 8][13] == 2)) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	private static int countMatchingTiles(int rule, int value) {
		int count = 0;
		// Records 4 through 98 are checked, meaning indices 12 to 294 in steps of 3.
		for (int i = 0; i < 72 + 23; i++) {
			if (matchesTileRule(rule, value, (i + 3 + 1) * 3)) {
				count++;
			}
		}
		return count;
	}

	private static boolean isTileSolid(int row, int col, int unused) {
		// Each column takes two entries, so column 3 reads entry 6; it is solid when the low byte
		// is 1. The third argument is ignored.
		if ((itemTable[row][col << 1] & 0xFF) == 1) {
			return true;
		}
		return false;
	}

}
