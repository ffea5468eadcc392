import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

// Full-screen game canvas: advances sprite animations, draws actor-linked sprites and keeps the
// entry queue and its busy flags.
public final class GameCanvas extends FullCanvas implements Runnable {
	private static boolean started = false;
	private static int frameDelta = 0;
	private static long lastFrameTime = 0L;
	private static int[] tempValues;
	private static int stateTop;
	private static int[] stateStack;
	private static int[] stateParams;
	private static boolean paused = false;
	public static byte[] letterIds;
	private static boolean suspended;
	private static byte[] resourceBytes;
	private static byte[] scriptBytes;
	private static Graphics bufferGraphics;
	private static byte[] mapBytes;
	private static short[] mapTiles;
	private static short[] tileAttrs;
	public static int offsetX2;
	public static int offsetY;
	public static int viewWidth;
	public static int viewHeight;
	public static int clipX3;
	public static int clipY2;
	public static int clipWidth3;
	public static int clipHeight3;
	public static int currentLevel;
	private static int savedLevel;
	public static int[] frameBounds;
	private static BitmapFont[] spriteSets;
	private static short[] layerOffsets;
	private static byte currentMode;
	private static int pendingResult;
	private static int groupIndex;
	private static int activeCount2;
	private static short[] activeList;
	private static BitmapFont[] animations;
	private static byte[] selectedLayers;
	private static short[] spriteX;
	private static short[] spriteY;
	private static byte[] sequenceIds;
	private static byte[] frameNumbers;
	private static byte[] frameTimers;
	private static byte[] layers;
	private static byte[] playModes;
	private static short[] lastDrawX;
	private static short[] lastDrawY;
	private static short[] boundX;
	private static short[] boundY;
	private static short[] boundW;
	private static short[] boundH;
	private static byte[] nextSequenceIds;
	private static byte[] nextModes;
	private static short[] endEventKeys;
	private static short[] frameEventKeysA;
	private static short[] frameEventKeysB;
	private static byte[] spriteFlags;
	private static byte[] rotations;
	private static int[] deltas;
	private static int[] accumulators;
	private static byte[] clipPresets;
	private static int[] prevOwnerIds;
	private static int[] ownerIds;
	private static int[] prevOwnerParams;
	private static int[] ownerParams;
	private static byte[] spriteGroup;
	private static int[] boundsBuffer;
	private static int[] entryQueue;
	private static int queueStart;
	private static int lastSelected;
	private static byte[][][] entryData;
	private static short[] entryKeys;
	private static short[] entryStates;
	private static int[][] frameCounts;
	private static int[][] frameCounts2;
	private static int queueFlags;
	private static int[] nextEvent;
	private static int animFrame2;
	private static int[] startX;
	private static int[] startY;
	private static int[] baseW;
	public static int[] cameraXs;
	public static int[] cameraYs;
	private static Graphics overlayGraphics;
	public static Actor[] actors;
	public static int heightScale;
	public static int widthScale;
	private static long[][] bridgeData;
	public static boolean fadeOut;

	public static final void advanceAnimations(int layer, boolean skipUpdate, int speed) {
		int i = 0;
		// i is not advanced after a removal, so the slot swapped in from the end is checked at the
		// same index. The removed slot is parked just past activeCount2.
		while (i < activeCount2) {
			short slot = activeList[i];
			if ((spriteFlags[slot] & 0x10) != 0) {
				// remove a finished sprite by swapping it with the last active one
				if (activeCount2 > 0) {
					activeCount2--;
					short removed = activeList[i];
					activeList[i] = activeList[activeCount2];
					activeList[activeCount2] = removed;
					animations[removed] = null;
					// Owner fields go back to -1 (no owner), and the previous values become -2 so
					// they can never equal a current -1.
					ownerIds[removed] = -1;
					prevOwnerIds[removed] = -2;
					ownerParams[removed] = -1;
					prevOwnerParams[removed] = -2;
				}
				continue;
			}
			i++;
		}
		if (!skipUpdate) {
			for (int j = 0; j < activeCount2; j++) {
				short slot = activeList[j];
				if ((layer == -1 || layer == layers[slot]) && (layer != -1 || layer != 8)) {
					// Held sprites (flag 4) and negative slots are not advanced.
					if (slot >= 0 && (spriteFlags[slot] & 4) == 0) {
						// An ended sprite (flag 8) is only marked with 0x10 here. The sweep at the
						// top of the next call frees it, so it stays listed for one more pass.
						boolean ended = (spriteFlags[slot] & 8) != 0;
						if (ended) {
							spriteFlags[slot] |= 0x10;
						}
						BitmapFont sprite = animations[slot];
						if (!ended) {
							// speed is a percentage turned into a 16.16 fixed-point step per call,
							// speed * 65536 / 100. So 100 gives 65536, one frame tick per call,
							// and 50 gives 32768, one tick every second call.
							deltas[slot] = (int) (((long) (speed << 16) << 32) / 6553600L >> 16);
							accumulators[slot] += deltas[slot];
							int steps;
							// Whole ticks are taken out and the fraction is carried to the next
							// call. With speed 150 the first call yields 1 tick and keeps 32768;
							// the second yields 2 ticks and keeps 0.
							if (accumulators[slot] >= 65536) {
								steps = accumulators[slot] >> 16;
								accumulators[slot] -= steps << 16;
							} else {
								steps = 0;
							}
							// -1 means no owner. Nothing is repositioned while the top state, with
							// the sign bit masked off, is 8.
							if (ownerIds[slot] != -1 && (stateStack[stateTop] & 0x7fffffff) != 8) {
								int owner = ownerIds[slot];
								Actor actor;
								// The actor is followed only for group 0 and only while it still
								// points back at this slot, so a stale owner id moves nothing.
								if (spriteGroup[slot] == 0 && actors != null && owner < actors.length
										&& actors[owner].spriteId == slot && (actor = actors[owner]).active) {
									if (((short) actor.attrs[6] & 2) != 0) {
										if (actor.kind == 4) {
											// positioned when drawn
										} else if (actor.kind == 3 && actor.font != null) {
											int worldX = actor.worldX();
											int worldY = actor.worldY();
											int screenX = toScreenX(worldX);
											int screenY = toScreenY(worldY);
											setSpritePriority(actor.spriteId, actor.values[2]);
											if (((short) actor.attrs[6] & 1) != 0) {
												// Attribute bit 1 shifts the sprite right by
												// frameBounds[2], the width last measured into
												// frameBounds.
												screenX += frameBounds[2];
											}
											setSpritePosition(actor.spriteId, screenX, screenY);
											if (containsId(actor.id) && actor.id == 1
													&& !(cameraXs[0] == startX[0] && cameraYs[0] == startY[0])) {
												drawMap(overlayGraphics, true);
											}
										}
									}
								}
							}
							if (sprite != null) {
								while (steps > 0) {
									frameTimers[slot]--;
									// The frame timer counts ticks. Every time it runs out, flag
									// 0x20 is set.
									if (frameTimers[slot] <= 0) {
										int nextFrame = frameNumbers[slot] + 1;
										byte sequence = sequenceIds[slot];
										int frameCount = sprite.getFrameValue(sequence);
										spriteFlags[slot] |= 0x20;
										// Mode 4 restarts at frame 0 each time its timer runs out
										// and fires the end key every time.
										if (playModes[slot] == 4) {
											frameTimers[slot] = (byte) sprite.getPartValue(sequence, 0);
											frameNumbers[slot] = 0;
											pushKey(endEventKeys[slot]);
										} else if (nextFrame >= frameCount) {
											// Mode 1 switches to the queued next sequence and mode
											// at frame 0, or marks the sprite ended when nothing
											// is queued.
											if (playModes[slot] == 1) {
												if (nextSequenceIds[slot] != -1) {
													byte next = sequenceIds[slot] = nextSequenceIds[slot];
													playModes[slot] = nextModes[slot];
													nextSequenceIds[slot] = -1;
													nextFrame = 0;
													frameTimers[slot] = (byte) sprite.getPartValue(next, 0);
												} else {
													spriteFlags[slot] |= 8;
													pushKey(endEventKeys[slot]);
												}
											} else if (playModes[slot] == 2) {
												nextFrame = 0;
												frameTimers[slot] = (byte) sprite.getPartValue(sequence, 0);
												pushKey(endEventKeys[slot]);
											} else if (playModes[slot] == 3) {
												nextFrame = frameCount - 1;
												frameTimers[slot] = (byte) sprite.getPartValue(sequence, nextFrame);
												spriteFlags[slot] |= 4;
												pushKey(endEventKeys[slot]);
											}
											frameNumbers[slot] = (byte) nextFrame;
										} else {
											int frameFlags = sprite.getPartFlags(sequence, nextFrame);
											// Frame flags 0x10 and 0x20 fire separate keys when
											// this frame is entered.
											if ((frameFlags & 0x10) != 0) {
												pushKey(frameEventKeysA[slot]);
											}
											if ((frameFlags & 0x20) != 0) {
												pushKey(frameEventKeysB[slot]);
											}
											frameNumbers[slot] = (byte) nextFrame;
											frameTimers[slot] = (byte) sprite.getPartValue(sequence, nextFrame);
										}
									}
									// Once a sprite is held or ended, the remaining ticks of this
									// call are dropped.
									if (--steps > 0 && (spriteFlags[slot] & 0xc) != 0) {
										steps = 0;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private static void drawLayer(Graphics graphics, int layer, boolean clip) {
		for (int i = 0; i < activeCount2; i++) {
			short slot = activeList[i];
			if (layers[slot] == layer) {
				// Only visible (0x40), not-ended, owned sprites get special handling; the rest go
				// straight to drawSprite.
				if ((spriteFlags[slot] & 8) == 0 && (spriteFlags[slot] & 0x40) != 0 && ownerIds[slot] != -1) {
					int owner = ownerIds[slot];
					byte group = spriteGroup[slot];
					// false when the sprite was handled here and needs no default drawing
					boolean drawDefault;
					if (group == 0) {
						if (actors != null && owner < actors.length && actors[owner].spriteId == slot) {
							Actor actor = actors[owner];
							Graphics buffer = bufferGraphics;
							if (actor.active) {
								if (((short) actor.attrs[6] & 4) != 0) {
									// Kinds 1 and 2 reach the final else and are not drawn at all.
									if (actor.kind != 1 && actor.kind != 2 && actor.kind != 2) {
										if (actor.kind == 4) {
											cameraXs[0] = startX[0];
											cameraYs[0] = startY[0];
											int screenX = toScreenX(actor.worldX());
											int screenY = toScreenY(actor.worldY());
											drawImagePart(buffer, 0, 176,
													screenX + offsetX2 - (startX[0] - (baseW[0] >> 1)), screenY, 0);
											if (!fadeOut) {
												cameraXs[0] = startX[0];
												cameraYs[0] = startY[0];
												drawRegion(clipX3, clipY2, clipWidth3, clipHeight3);
											}
											drawDefault = false;
										} else if (actor.kind == 3 && (actor.font != null || actor.drawMode == 3)) {
											if (actor.drawMode == 2) {
												if ((short) actor.attrs[7] == 0) {
													short posX = (short) actor.attrs[2];
													short posY = (short) actor.attrs[3];
													int depth = actor.values[0];
													// Perspective projection: x is offset from
													// startX[0], scaled by widthScale / depth and
													// centred in the view. y divides by -depth, so a
													// larger posY lands higher. depth must be nonzero.
													int x = (posX - startX[0]) * widthScale / depth + (viewWidth >> 1)
															+ offsetX2;
													int y = posY * heightScale / -depth + (viewHeight >> 1) + offsetY;
													setClipPreset(buffer, 1);
													actor.font.drawPartAt(buffer, getSequence(actor.spriteId),
															getFrame(actor.spriteId), x, y, getTransform(actor.spriteId));
												} else {
													int x1 = actor.values[5];
													int y1 = actor.values[6];
													int depth1 = actor.values[7];
													int x2 = actor.values[8];
													int y2 = actor.values[9];
													int depth2 = actor.values[10];
													int shiftX1 = actor.values[11];
													int shiftY1 = actor.values[12];
													int shiftX2 = actor.values[13];
													int shiftY2 = actor.values[14];
													measureSprite(actor.font, getSequence(actor.spriteId),
															getFrame(actor.spriteId));
													int height = frameBounds[3];
													int width = frameBounds[2];
													boolean vertical = (short) actor.attrs[7] == 1;
													int left = (x1 - startX[0]) * widthScale / depth1 + (viewWidth >> 1)
															+ offsetX2;
													int right = (x2 - startX[0]) * widthScale / depth2
															+ (viewWidth >> 1) + offsetX2;
													int top = y1 * heightScale / -depth1 + (viewHeight >> 1) + offsetY;
													int bottom = y2 * heightScale / -depth2 + (viewHeight >> 1) + offsetY;
													int span;
													if (vertical) {
														span = bottom - top;
													} else {
														span = right - left;
													}
													// draw one line at a time, interpolating between both ends
													for (int k = 0; k < span; k++) {
														// t = k * 256 / span, an 8-bit fraction; span 4, k 2
														// gives 128, the halfway point.
														int t = (int) (((long) (k << 8) << 16) / (span << 8) >> 8);
														// Each slice moves from the first end toward the
														// second by t/256 of the end-to-end distance, less
														// the difference of the two shifts.
														int drawX = left - shiftX1 + ((int) ((long) (right - left
																- (shiftX2 - shiftX1) << 8) * t >> 8) >> 8);
														int drawY = top - shiftY1 + ((int) ((long) (bottom - top
																- (shiftY2 - shiftY1) << 8) * t >> 8) >> 8);
														// The clip is one pixel row (vertical) or one
														// column, so each draw leaves only a single slice of
														// the frame.
														if (vertical) {
															buffer.setClip(drawX, top + k, width, 1);
														} else {
															buffer.setClip(left + k, drawY, 1, height);
														}
														actor.font.drawPartAt(buffer, getSequence(actor.spriteId),
																getFrame(actor.spriteId), drawX, drawY,
																getTransform(actor.spriteId));
													}
												}
												drawDefault = false;
											} else if (actor.drawMode != 3) {
												if (containsId(actor.id) && actor.id == 1) {
													cameraXs[0] = startX[0];
													cameraYs[0] = startY[0];
													drawRegion(clipX3, clipY2, clipWidth3, clipHeight3);
													drawDefault = false;
												} else if (containsId(actor.id)) {
													drawDefault = false;
												} else {
													drawDefault = true;
												}
											} else {
												drawDefault = true;
											}
										} else {
											drawDefault = true;
										}
									} else {
										drawDefault = false;
									}
								} else {
									drawDefault = true;
								}
							} else {
								drawDefault = true;
							}
						} else {
							drawDefault = true;
						}
					} else if (group == 4) {
						if (animations[slot] != null) {
							if (clip) {
								// Group 4 always draws to bufferGraphics, not the passed graphics,
								// with a full 176x208 clip and priority 0.
								bufferGraphics.setClip(0, 0, 176, 208);
							}
							if (prevOwnerIds[slot] != ownerIds[slot]) {
								prevOwnerIds[slot] = ownerIds[slot];
							}
							setSpritePriority(slot, 0);
							drawSprite(bufferGraphics, slot, clip);
						}
						drawDefault = false;
					} else {
						drawDefault = true;
					}
					if (!drawDefault) {
						continue;
					}
				}
				drawSprite(graphics, slot, clip);
			}
		}
	}

	private static void drawSprite(Graphics graphics, int slot, boolean clip) {
		BitmapFont sprite;
		if ((sprite = animations[slot]) != null && (spriteFlags[slot] & 8) == 0 && (spriteFlags[slot] & 0x40) != 0) {
			byte spriteLayer = selectedLayers[slot];
			int currentLayer = sprite.getCurrentLayer();
			// The font's current layer is switched for this draw and restored afterwards, so other
			// slots sharing the font keep their layer.
			sprite.setCurrentLayer(spriteLayer);
			if (clip) {
				setClipPreset(graphics, clipPresets[slot]);
			}
			sprite.drawPartAt(graphics, sequenceIds[slot], frameNumbers[slot], spriteX[slot], spriteY[slot], rotations[slot]);
			if (spriteLayer != currentLayer) {
				sprite.setCurrentLayer(currentLayer);
			}
			lastDrawX[slot] = spriteX[slot];
			lastDrawY[slot] = spriteY[slot];
			sprite.measureFrame(boundsBuffer, sequenceIds[slot], frameNumbers[slot], 0, 0, 0);
			// measureFrame values carry 8 fractional bits. The box is shifted to pixels and offset
			// by the draw position.
			boundX[slot] = (short) (spriteX[slot] + (boundsBuffer[0] >> 8));
			boundY[slot] = (short) (spriteY[slot] + (boundsBuffer[1] >> 8));
			boundW[slot] = (short) (boundsBuffer[2] - boundsBuffer[0] >> 8);
			boundH[slot] = (short) (boundsBuffer[3] - boundsBuffer[1] >> 8);
			return;
		}
		// A sprite that was not drawn gets an empty box.
		boundX[slot] = 0;
		boundY[slot] = 0;
		boundW[slot] = 0;
		boundH[slot] = 0;
	}

	private static short findSpriteBySequence(BitmapFont bitmapFont, int n) {
		for (int i = 0; i < activeCount2; ++i) {
			short slot = activeList[i];
			if (animations[slot] == bitmapFont && sequenceIds[slot] == 0) {
				return slot;
			}
		}
		return -1;
	}

	public static final void setSpriteClipPreset(short slot, int preset) {
		if (slot < 0) {
			return;
		}
		clipPresets[slot] = (byte) preset;
	}

	public static final void setSpriteOwner(short slot, int owner, int param) {
		if (slot < 0) {
			return;
		}
		// A -1 never overwrites the remembered previous owner or parameter.
		if (ownerIds[slot] != -1) {
			prevOwnerIds[slot] = ownerIds[slot];
		}
		ownerIds[slot] = owner;
		if (ownerParams[slot] != -1) {
			prevOwnerParams[slot] = ownerParams[slot];
		}
		ownerParams[slot] = param;
	}

	private static boolean isQueueEmpty() {
		// The queue fills downward from index 4. queueStart 5 means empty and 0 means full; index
		// 4 holds the oldest entry.
		return queueStart == 5;
	}

	private static void resetQueue() {
		if (entryQueue == null) {
			entryQueue = new int[5];
		}
		for (int i = 0; i < 5; ++i) {
			entryQueue[i] = -1;
		}
		queueStart = 5;
		lastSelected = -1;
	}

	/**
	 * Negative entries, entries already queued and a full queue are all rejected with false.
	 */
	private static boolean enqueueEntry(int entry) {
		if (entry >= 0) {
			boolean queued = false;
			for (int i = 4; i >= queueStart; --i) {
				if (entryQueue[i] == entry) {
					queued = true;
					break;
				}
			}
			if (!queued && queueStart != 0) {
				entryQueue[--queueStart] = entry;
				return true;
			}
			return false;
		}
		return false;
	}

	private static void computeFrameSizes(int entry) {
		// frameCounts[entry] must be at least as long as entryData[entry], and each part must be
		// at least 2 bytes.
		byte[][] array = entryData[entry];
		for (int i = 0; i < array.length; ++i) {
			byte[] data = array[i];
			// little-endian 16-bit value stored in the last two bytes
			frameCounts[entry][i] = (data[data.length - 2] & 0xFF) + ((data[data.length - 1] & 0xFF) << 8);
		}
	}

	private static void processQueue() {
		queueFlags |= 8;
		// Scripts keep running until no entry is active; then everything left is released.
		while (hasActiveEntry()) {
			queueFlags |= 8;
			runScripts(frameDelta);
		}
		releaseAll();
	}

	private static boolean startNextEntry() {
		if (!hasActiveEntry() && !isQueueEmpty()) {
			if ((lastSelected = queueStart >= 0 && queueStart < 5 ? entryQueue[4] : -1) >= 0) {
				computeFrameSizes(lastSelected);
				// The redraw flag is read before queueFlags = 1 wipes it.
				boolean pending = isRedrawPending();
				int entry;
				if ((entry = lastSelected) >= 0) {
					savedLevel = currentLevel;
					entryStates[entry] = 0;
					queueFlags = 1;
					animFrame2 = 83;
				}
				if (pending) {
					processQueue();
				}
				return true;
			}
		}
		runConditionsA(bridgeData, -1L, -1);
		return false;
	}

	private static void releaseEntry(int entry) {
		// Nothing is released unless flushMoves(false) returns true.
		if (flushMoves(false)) {
			if (queueStart < 5) {
				for (int i = 4; i >= queueStart; --i) {
					if (entryQueue[i] == entry) {
						// Newer entries shift up one place toward index 4, index 0 is emptied, and
						// queueStart grows by one.
						for (int k = i; k >= queueStart; --k) {
							if (k == 0) {
								entryQueue[0] = -1;
							} else {
								entryQueue[k] = entryQueue[k - 1];
							}
						}
						++queueStart;
						break;
					}
				}
			}
			// The redraw flag is captured before queueFlags is cleared. It is restored only if
			// more entries wait.
			boolean pending = isRedrawPending();
			// Any negative state counts as inactive.
			entryStates[entry] = -2;
			for (int j = 0; j < frameCounts2[entry].length; ++j) {
				frameCounts2[entry][j] = 0;
			}
			queueFlags = 0;
			if (pending && !isQueueEmpty()) {
				queueFlags |= 8;
			}
			clearPending();
			if (actors != null) {
				int level = currentLevel;
				// enableGroup runs with the level saved when the entry started, then the current
				// level is put back.
				currentLevel = savedLevel;
				enableGroup();
				currentLevel = level;
			}
		}
	}

	private static void updateBusyFlag() {
		// The busy bit is set only when not already busy and an entry is active. It is cleared
		// only once no event is pending.
		if (shouldWait()) {
			queueFlags |= 2;
		}
	}

	private static void clearBusyFlag() {
		if (nextEvent[0] == -1) {
			queueFlags &= ~2;
		}
	}

	private static boolean isBusy() {
		return (queueFlags & 0x2) != 0x0;
	}

	private static boolean isRedrawPending() {
		return (queueFlags & 0x8) != 0x0;
	}

	private static int indexOfEntry(int key) {
		for (int j = 0; j < entryKeys.length; ++j) {
			if (entryKeys[j] == key) {
				return j;
			}
		}
		return -1;
	}

	private static boolean hasActiveEntry() {
		if (entryStates != null) {
			for (int i = 0; i < entryStates.length; ++i) {
				if (entryStates[i] >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isEntryActive(int n) {
		return n > -1 && entryStates != null && n < entryStates.length && entryStates[n] >= 0;
	}

	private static boolean shouldWait() {
		return !isBusy() && hasActiveEntry();
	}

	private static void setPending(int n, int n2) {
		updateBusyFlag();
		nextEvent[0] = n;
		nextEvent[1] = n2;
	}

	private static void clearPending() {
		for (int i = 0; i < 2; ++i) {
			nextEvent[i] = -1;
		}
		clearBusyFlag();
		pendingResult = -1;
	}

	private static void releaseAll() {
		if (!isQueueEmpty()) {
			resetQueue();
		}
		if (entryData == null) {
			return;
		}
		// entryStates is indexed with entryKeys' length. Because the queue was just reset,
		// releaseEntry finds nothing to shift.
		for (int i = 0; i < entryKeys.length; ++i) {
			if (entryStates[i] >= 0) {
				releaseEntry(i);
			}
		}
	}

	private static boolean isLocked() {
		return (queueFlags & 0x4) != 0x0;
	}
}
