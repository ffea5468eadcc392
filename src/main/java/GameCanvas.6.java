import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends FullCanvas
implements Runnable {
    private static Graphics screenGraphics;
    private static boolean paused = false;
    private static int[] slotFlags;
    private static int[] frameAddresses;
    private static boolean dirty = false;
    private static byte[][][] mapLayers;
    private static Graphics backBuffer;
    public static int clipHeight3;
    public static int[] frameRect;
    public static int selectedIndex;
    private static short[][] bestScores;
    private static boolean soundOn2;
    private static boolean autoFire;
    private static boolean closeDone;
    private static boolean dirty3;
    private static boolean dirty4;
    private static String hintText;
    private static short[] charStats;
    public static int[] typeMap;
    public static int[] classMap;
    private static short[][] keyBindings;
    private static byte[][][] cachedImages;
    private static short[] entryKeys;
    private static short[] bonusTable;
    private static int[][] frameIndices;
    private static int[][] frameCounts2;
    private static int[][] roomEnemies;
    private static int animTick;
    private static int[] nextEvent;
    private static boolean bonusTaken;
    private static int[] startX;
    private static int[] startY;
    public static int[] cameraXs;
    public static int[] cameraYs;
    private static short entityCount;
    public static Entity[] actors;
    private static Entity[] groupA;
    public static Entity[] entities;
    private static Entity[] effectEntities;
    private static Entity[] actorPool;
    private static Entity[] bridges;
    private static Entity[] entityDefsB;
    private static Entity[] doorEntities;
    private static Entity[] chestEntities;
    private static Entity[] bossTypes;
    private static Entity[] crates;
    public static Entity[] actors2;
    public static Entity[] bullets;
    public static Entity player;
    private static int fadeStep;
    private static int actorCount;
    private static short[] actorSlots;
    private static SpriteSheet[] actorImages;
    private static long[][] bridgeData;
    private static long[][] eventTable;
    private static int[] groupSizes;
    private static int[] itemIndex;
    private static Entity[] targetObjects;
    private static SpriteSheet[] sheets;

    /**
     * Makes two passes over the same record stream. The first counts records per group
     * (typeMap[classMap[type] + 2]) so the array for the requested type can be sized exactly; the
     * second creates and loads the entities. Only the array matching type is built; other arrays
     * are left as they were.
     */
    private static void buildSprites(int imageId, int type) {
        int n;
        byte[] data = GameCanvas.getArchive(imageId);
        int[] counts = new int[14];
        int i = 0;
        while (i < data.length) {
            n = (byte)((data[i + 8] & 0xFF) + 4);
            short entityType = (short)GameCanvas.readUint16LE(data, i);
            counts[GameCanvas.typeMap[GameCanvas.classMap[entityType] + 2]] = counts[GameCanvas.typeMap[GameCanvas.classMap[entityType] + 2]] + 1;
            // Each record's length comes from the byte at offset 8: n = that byte + 4, and the
            // record spans 16 + ((n - 8) << 2) + 1 bytes, because subtraction binds tighter than
            // the shift. For example, a byte of 6 gives n = 10 and a 25-byte record.
            i += 16 + (n - 8 << 2) + 1;
        }
        fadeStep = entityCount;
        // The actors array is sized once from entityCount and kept across later calls, as is
        // actorCount.
        if (actors == null) {
            actorCount = 0;
            actors = new Entity[fadeStep];
        }
        if (actors2 == null) {
            actors2 = new Entity[20];
        }
        if (bullets == null) {
            bullets = new Entity[20];
        }
        if (type == 25) {
            groupA = new Entity[counts[3]];
        }
        if (type == 26) {
            // This array takes group 1 and group 2 records together, which is why it is sized by
            // both counts.
            entities = new Entity[counts[1] + counts[2]];
        }
        if (type == 27) {
            effectEntities = new Entity[counts[6]];
        }
        if (type == 28) {
            actorPool = new Entity[counts[7]];
        }
        if (type == 29) {
            bridges = new Entity[counts[8]];
        }
        if (type == 30) {
            entityDefsB = new Entity[counts[13]];
        }
        if (type == 32) {
            doorEntities = new Entity[counts[5]];
        }
        if (type == 33) {
            chestEntities = new Entity[counts[9]];
        }
        if (type == 34) {
            bossTypes = new Entity[counts[10]];
        }
        if (type == 35) {
            crates = new Entity[counts[11]];
        }
        // The second pass restarts fadeStep at 0 and advances it for every record, built or not.
        // So actors[k] always belongs to the k-th record, and calls for different types fill
        // separate slots of the same actors array.
        fadeStep = 0;
        // The per-group totals have already sized the arrays. The counts now restart as write
        // cursors into those arrays.
        for (int k = 0; k < 14; ++k) {
            counts[k] = 0;
        }
        int i2 = 0;
        while (i2 < data.length) {
            n = (byte)((data[i2 + 8] & 0xFF) + 4);
            short entityType = (short)GameCanvas.readUint16LE(data, i2);
            int group = GameCanvas.typeMap[GameCanvas.classMap[entityType] + 2];
            switch (type) {
                case 25: {
                    // A group 0 record becomes the player. If there are several, the last one read
                    // stays as player.
                    if (group == 0) {
                        actors[fadeStep] = new Entity();
                        player = actors[fadeStep];
                        player.load(data, i2);
                        ++fadeStep;
                        if (player.hasSheet()) {
                            ++actorCount;
                        }
                        break;
                    }
                    if (group == 4) {
                        actors[fadeStep] = new Entity();
                        // group 4 has no backing array, so this branch ends in a NullPointerException
                        ((Object[]) null)[counts[4]] = actors[fadeStep];
                        ((Entity) null).load(data, i2);
                        ++fadeStep;
                        counts[4] = counts[4] + 1;
                        if (((Entity) null).hasSheet()) {
                            ++actorCount;
                        }
                        break;
                    }
                    AddSprite(i2, groupA, 3, group, counts, data);
                    break;
                }
                case 26: {
                    // AddSprite accepts both group 1 and group 2 here, sharing cursor counts[1],
                    // so the entity just stored is at counts[1] - 1. Group 2 entries are marked
                    // attached.
                    if (AddSprite(i2, entities, 1, group, counts, data)) {
                        entities[counts[1] - 1].attached = group == 2;
                    }
                    break;
                }
                case 27: {
                    AddSprite(i2, effectEntities, 6, group, counts, data);
                    break;
                }
                case 28: {
                    AddSprite(i2, actorPool, 7, group, counts, data);
                    break;
                }
                case 29: {
                    AddSprite(i2, bridges, 8, group, counts, data);
                    break;
                }
                case 30: {
                    AddSprite(i2, entityDefsB, 13, group, counts, data);
                    break;
                }
                case 32: {
                    AddSprite(i2, doorEntities, 5, group, counts, data);
                    break;
                }
                case 33: {
                    AddSprite(i2, chestEntities, 9, group, counts, data);
                    break;
                }
                case 34: {
                    AddSprite(i2, bossTypes, 10, group, counts, data);
                    break;
                }
                case 35: {
                    AddSprite(i2, crates, 11, group, counts, data);
                }
            }
            i2 += 16 + (n - 8 << 2) + 1;
        }
    }

    /**
     * Stores the record only when group equals type, or when type is 1 and group is 2. Either way
     * fadeStep advances, keeping actors aligned with record order. Returns whether an entity was
     * created.
     */
    private static boolean AddSprite(int i, Entity[] eArray, int type, int group, int[] cA, byte[] data) {
        if (type != group && (type != 1 || group != 2)) {
            ++fadeStep;
            return false;
        }
        actors[fadeStep] = new Entity();
        eArray[cA[type]] = actors[fadeStep];
        eArray[cA[type]].load(data, i);
        cA[type] = cA[type] + 1;
        ++fadeStep;
        if (actors[fadeStep-1].hasSheet()) {
            ++actorCount;
        }
        return true;
    }

    /**
     * Renumbers sheetId to dense slots in order of first appearance, and keeps the original ids in
     * actorSlots. For example, sheet ids 7, 3, 7 become 0, 1, 0 with actorSlots {7, 3}. tmp is
     * sized by actorCount, the number of sheeted actors, which is never less than the number of
     * distinct ids.
     */
    private static void compactIds() {
        short[] tmp = new short[actorCount];
        actorCount = 0;
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            int j;
            if (GameCanvas.actors[i] == null) continue;
            Entity a2 = GameCanvas.actors[i];
            if (!a2.hasSheet()) continue;
            // look for a slot already holding this sheet id
            for (j = 0; j < actorCount && tmp[j] != a2.sheetId; ++j) {
            }
            if (j < actorCount) {
                a2.sheetId = (short)j;
                continue;
            }
            tmp[actorCount] = a2.sheetId;
            a2.sheetId = (short)actorCount;
            ++actorCount;
        }
        actorSlots = new short[actorCount];
        System.arraycopy(tmp, 0, actorSlots, 0, actorCount);
    }

    private static void releasePending() {
        // Each image is released once, then the array is cleared so a second call does nothing.
        if (GameCanvas.actorImages != null) {
            for (int i = 0; i < GameCanvas.actorImages.length; ++i) {
                GameCanvas.actorImages[i].release();
            }
            GameCanvas.actorImages = null;
        }
    }

    private static void buildLinks() {
        int i;
        Entity actor = null;
        for (i = 0; i < GameCanvas.actors.length; ++i) {
            if (GameCanvas.actors[i] == null || GameCanvas.actors[i].initialized) continue;
            actor = GameCanvas.actors[i];
            actor.index = i;
            // sheetId is used here as an index into actorImages, so the ids must already be
            // compacted and actorImages filled in actorSlots order.
            if (actor.kind == 3 && actor.hasSheet()) {
                actor.sheet = actorImages[actor.sheetId];
            }
            if (actor.sheet == null) {
                actor.spriteHandle = GameCanvas.createSprite(null, 0, 0, 0, 0, 0, 0, true, 0);
            } else {
                int rhs;
                // props[4] chooses the createSprite argument: 1 gives 2, 2 or 4 give 1, 0 gives 4,
                // and any other value gives 3.
                if (actor.props[4] == 1) {
                    rhs = 2;
                } else if (actor.props[4] == 2) {
                    rhs = 1;
                } else if (actor.props[4] == 4) {
                    rhs = 1;
                } else {
                    rhs = actor.props[4] == 0 ? 4 : 3;
                }
                // The old handle is released before a new one replaces it.
                actor.spriteHandle = GameCanvas.releaseSprite(actor.spriteHandle);
                actor.spriteHandle = GameCanvas.createSprite(actor.sheet, 0, (short)actor.attrs[2], (short)actor.attrs[3], (short)actor.attrs[5], 0, rhs, true, 0);
            }
            int lhs = 4;
            if (actor.kind == 3 && actor.props[3] == 1) {
                lhs = 1;
            } else if (actor.kind == 3 && actor.props[3] == 65536) {
                lhs = 1;
            }
            GameCanvas.setSpriteDir(actor.spriteHandle, lhs);
            GameCanvas.setSpriteTarget(actor.spriteHandle, actor.index, 0);
            actor.show();
            actor.refresh();
            actor.needsUpdate = false;
        }
        actor = null;
        for (i = 0; i < GameCanvas.entities.length; ++i) {
            if (GameCanvas.entities[i] == null || GameCanvas.entities[i].initialized) continue;
            actor = GameCanvas.entities[i];
            int rec = GameCanvas.findRecord(GameCanvas.keyBindings, (short)actor.attrs[1]);
            if (actor.attached) {
                // An attached entity's props grow to 12. The loop copies old entries 0..6 into
                // slots 4..10, so the old array needs at least 7 entries. Slots 9 to 11 are then
                // overwritten below.
                int[] temp = new int[actor.props.length];
                for (int a2 = 0; a2 < actor.props.length; ++a2) {
                    temp[a2] = actor.props[a2];
                }
                actor.props = new int[12];
                for (int a2 = 0; a2 + 4 < actor.props.length - 1; ++a2) {
                    actor.props[a2 + 4] = temp[a2];
                }
                // Binding slot 2 indexes another binding record whose first field is the parent's
                // id. The parent's layer, position, props 0 and 1, and frame width and height are
                // copied onto the child.
                short index1 = GameCanvas.keyBindings[rec][2];
                short parentId = GameCanvas.keyBindings[index1][0];
                Entity parent = GameCanvas.findSpriteById(parentId);
                actor.layer = parent.layer;
                actor.setAttr(2, (short)parent.attrs[2]);
                actor.setAttr(3, (short)parent.attrs[3]);
                actor.props[0] = parent.props[0];
                actor.props[1] = parent.props[1];
                GameCanvas.loadFrameRect(parent.sheet, (short)parent.attrs[5], 0);
                actor.props[2] = GameCanvas.frameRect[2];
                actor.props[3] = GameCanvas.frameRect[3];
                actor.props[11] = parentId;
            } else {
                // Unattached entities keep their own props, which must already have at least 12
                // entries for slots 9 to 11.
                actor.props[11] = -1;
            }
            short n = -1;
            short n2 = -1;
            // Slots 3 and 4 of the binding record are optional. When the record is too short,
            // props[9] and props[10] stay -1.
            if (GameCanvas.keyBindings[rec].length - 1 >= 4) {
                short index2 = GameCanvas.keyBindings[rec][4];
                n2 = GameCanvas.keyBindings[index2][0];
            }
            if (GameCanvas.keyBindings[rec].length - 1 >= 3) {
                short index2 = GameCanvas.keyBindings[rec][3];
                n = GameCanvas.keyBindings[index2][0];
            }
            actor.props[9] = n;
            actor.props[10] = n2;
            actor.initialized = true;
        }
        // The first pass counts the matching entities so that targetObjects and sheets can be
        // sized exactly before the second pass fills them in the same order.
        int count = 0;
        for (i = 0; i < GameCanvas.entities.length; ++i) {
            if (GameCanvas.entities[i].props[4] != 8388608) continue;
            ++count;
        }
        targetObjects = new Entity[count];
        sheets = new SpriteSheet[count];
        int idx = 0;
        for (i = 0; i < GameCanvas.entities.length; ++i) {
            if (GameCanvas.entities[i].props[4] != 8388608) continue;
            actor = GameCanvas.entities[i];
            System.out.println("------------ LHS id = " + (short)actor.attrs[1]);
            short index1 = GameCanvas.keyBindings[(short)actor.attrs[1]][2];
            short parentId = GameCanvas.keyBindings[index1][0];
            System.out.println("------------ parent = " + parentId);
            actor = GameCanvas.findSpriteById(parentId);
            targetObjects[idx] = actor;
            System.out.println("------------ sprite ID = " + actor.getSpriteId());
            sheets[idx] = GameCanvas.loadFont(actor.getSpriteId(), -1, false, 0);
            ++idx;
        }
    }

    /**
     * Script layout, all little-endian: a 2-byte action count, then for each action a 2-byte key,
     * a 1-byte op count and 2 skipped bytes. For each op: a type byte, a skipped byte, a 2-byte
     * value only when the type is 2, and a 2-byte block count. Each block has 2 skipped bytes, a
     * 1-byte instruction count, and instructions made of a 2-byte opcode plus operands. Count
     * bytes are signed, so a value above 127 reads as negative.
     */
    private static void loadScripts(int spriteId) {
        byte[] data = GameCanvas.getArchive(spriteId);
        if (data != null && data.length > 0) {
            int idx = 0;
            int act = data[idx] & 0xFF;
            short actions = (short)(act + ((data[idx + 1] & 0xFF) << 8));
            idx += 2;
            GameCanvas.cachedImages = new byte[actions][][];
            GameCanvas.entryKeys = new short[actions];
            GameCanvas.frameIndices = new int[actions][];
            GameCanvas.roomEnemies = new int[actions][];
            GameCanvas.frameCounts2 = new int[actions][];
            for (int k = 0; k < actions; ++k) {
                entryKeys[k] = (short)((data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8));
                idx += 2;
                byte op = data[idx];
                ++idx;
                idx += 2;
                GameCanvas.cachedImages[k] = new byte[op][];
                GameCanvas.frameIndices[k] = new int[op];
                GameCanvas.roomEnemies[k] = new int[op];
                GameCanvas.frameCounts2[k] = new int[op];
                for (int i1 = 0; i1 < op; ++i1) {
                    int i2 = idx;
                    byte b = data[idx];
                    ++idx;
                    ++idx;
                    if (b == 2) {
                        GameCanvas.roomEnemies[k][i1] = (data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8);
                        idx += 2;
                    }
                    short i3 = (short)((data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8));
                    idx += 2;
                    int i4 = idx;
                    for (int i5 = 0; i5 < i3; ++i5) {
                        idx += 2;
                        int i6 = data[idx++];
                        for (int i7 = 0; i7 < i6; ++i7) {
                            short i8 = (short)((data[idx] & 0xFF) + ((data[idx + 1] & 0xFF) << 8));
                            idx += 2;
                            // Opcodes of 100 and above get their operand length from lookupOpcode.
                            // Opcodes not listed below have no operands.
                            if (i8 >= 100) {
                                idx += GameCanvas.lookupOpcode(i8);
                                continue;
                            }
                            // skip the operands of the built-in opcodes
                            switch (i8) {
                                case 37: 
                                case 38: 
                                case 39: {
                                    // Gives 37 two bytes, 38 four and 39 six. For example, 38: (4
                                    // % 3 + 1) << 1 = 4.
                                    idx += ((i8 - 34) % 3 + 1 << 1);
                                    break;
                                }
                                case 34: 
                                case 35: 
                                case 36: {
                                    // Gives 34 four bytes, 35 six and 36 eight: a 2-byte lead plus
                                    // the same 2, 4 or 6.
                                    idx += 2;
                                    idx += ((i8 - 34) % 3 + 1 << 1);
                                    break;
                                }
                                case 11: 
                                case 12: 
                                case 21: 
                                case 31: 
                                case 41: {
                                    idx += 2;
                                    idx += 2;
                                    break;
                                }
                                case 13: {
                                    ++idx;
                                    idx += 2;
                                    idx += 2;
                                    break;
                                }
                                case 22: 
                                case 32: 
                                case 42: {
                                    ++idx;
                                    break;
                                }
                                case 23: 
                                case 24: 
                                case 43: 
                                case 44: {
                                    idx += 2;
                                    idx += 2;
                                }
                            }
                        }
                    }
                    // Each op is copied from its type byte to its end, with two extra bytes
                    // holding the little-endian offset of its first block. That offset is 6 for
                    // type 2 and 4 otherwise.
                    int n4 = idx - i2;
                    GameCanvas.cachedImages[k][i1] = new byte[n4 + 2];
                    GameCanvas.frameIndices[k][i1] = i4 - i2;
                    System.arraycopy(data, i2, GameCanvas.cachedImages[k][i1], 0, n4);
                    GameCanvas.cachedImages[k][i1][n4] = (byte)GameCanvas.frameIndices[k][i1];
                    GameCanvas.cachedImages[k][i1][n4 + 1] = (byte)(GameCanvas.frameIndices[k][i1] >> 8);
                }
            }
            GameCanvas.bonusTable = new short[actions];
            if (GameCanvas.nextEvent == null) {
                GameCanvas.nextEvent = new int[2];
            }
            GameCanvas.animTick = 0;
            // A bonusTable value of -1 marks an action with no entry yet.
            for (int k = 0; k < GameCanvas.bonusTable.length; ++k) {
                GameCanvas.bonusTable[k] = -1;
            }
            for (int k = 0; k < GameCanvas.entryKeys.length; ++k) {
                byte[][] imgs = GameCanvas.cachedImages[k];
                for (int i1 = 0; i1 < imgs.length; ++i1) {
                    int i2 = imgs[i1][imgs[i1].length - 2] & 0xFF;
                    int i3 = ((imgs[i1][imgs[i1].length - 1] << 8) & 0xFF);
                    GameCanvas.frameIndices[k][i1] = i2 + i3;
                }
            }
            GameCanvas.nextEvent[0] = -1;
            GameCanvas.resetStack();
            GameCanvas.bonusTaken = false;
        }
        Entity obj2 = null;
        int idx2 = 0;
        int rec = 0;
        // This step runs even when the script data is empty or missing. The last two longs of each
        // bridge's array receive its index and the id from binding slot 4, so buildTileEffects
        // must return at least two entries.
        if (GameCanvas.bridges != null) {
            GameCanvas.bridgeData = new long[GameCanvas.bridges.length][];
            for (int i = 0; i < GameCanvas.bridges.length; ++i) {
                obj2 = GameCanvas.bridges[i];
                rec = GameCanvas.findRecord(GameCanvas.keyBindings, (short)obj2.attrs[1]);
                short i1 = GameCanvas.keyBindings[(int)GameCanvas.keyBindings[rec][3]][0];
                short i2 = GameCanvas.keyBindings[(int)GameCanvas.keyBindings[rec][4]][0];
                GameCanvas.bridgeData[i] = GameCanvas.buildTileEffects(GameCanvas.tileIndexFor((int)i1), 2);
                idx2 = GameCanvas.bridgeData[i].length - 2;
                GameCanvas.bridgeData[i][idx2] = i;
                GameCanvas.bridgeData[i][idx2 + 1] = i2;
            }
        }
        if (GameCanvas.entityDefsB != null) {
            GameCanvas.eventTable = new long[GameCanvas.entityDefsB.length][];
            for (int i = 0; i < GameCanvas.entityDefsB.length; ++i) {
                obj2 = GameCanvas.entityDefsB[i];
                rec = GameCanvas.findRecord(GameCanvas.keyBindings, (short)obj2.attrs[1]);
                short i1 = GameCanvas.keyBindings[(int)GameCanvas.keyBindings[rec][3]][0];
                short i2 = GameCanvas.keyBindings[(int)GameCanvas.keyBindings[rec][4]][0];
                short i3 = GameCanvas.keyBindings[(int)GameCanvas.keyBindings[rec][5]][0];
                GameCanvas.eventTable[i] = GameCanvas.buildTileEffects(GameCanvas.tileIndexFor((int)i1), 3);
                // The last three longs receive the index and the ids from binding slots 4 and 5.
                idx2 = GameCanvas.eventTable[i].length - 3;
                GameCanvas.eventTable[i][idx2] = i;
                GameCanvas.eventTable[i][idx2 + 1] = i2;
                GameCanvas.eventTable[i][idx2 + 2] = i3;
            }
        }
    }

    /**
     * Runs once; a non-null itemIndex skips the work. charStats holds records of 12 shorts. Field
     * 3 is shifted so that the smallest becomes 0, so values 5, 7, 5 give 0, 2, 0. The starting
     * min of 99999 is above any short.
     */
    private static void buildSlotIndex() {
        if (GameCanvas.itemIndex != null) {
            return;
        }
        GameCanvas.itemIndex = new int[GameCanvas.charStats.length / 12];
        int min = 99999;
        for (int i = 0; i < GameCanvas.charStats.length / 12; ++i) {
            if (min <= GameCanvas.charStats[i * 12 + 3]) continue;
            min = GameCanvas.charStats[i * 12 + 3];
        }
        for (int i = 0; i < GameCanvas.charStats.length / 12; ++i) {
            GameCanvas.itemIndex[i] = GameCanvas.charStats[i * 12 + 3] - min;
        }
    }

    /**
     * Sums groupSizes for itemIndex entries before the first one equal to type, skipping entries
     * beyond groupSizes. For example, itemIndex {0, 2, 1}, groupSizes {3, 4, 5} and type 1 give 3
     * + 5 = 8. If type is absent, the whole list is summed.
     */
    private static int countBefore(int type) {
        int offset = 0;
        for (int j = 0; j < GameCanvas.itemIndex.length && GameCanvas.itemIndex[j] != type; ++j) {
            if (GameCanvas.itemIndex[j] >= GameCanvas.groupSizes.length) continue;
            offset += GameCanvas.groupSizes[GameCanvas.itemIndex[j]];
        }
        return offset;
    }

    private static void paintScene(Graphics g) {
        // Camera 0 is reset to the start position before layer 0 is drawn, and only while
        // clipHeight3 is positive.
        if (GameCanvas.clipHeight3 > 0) {
            GameCanvas.cameraXs[0] = GameCanvas.startX[0];
            GameCanvas.cameraYs[0] = GameCanvas.startY[0];
            GameCanvas.setClipPreset(GameCanvas.backBuffer, 1);
            GameCanvas.drawLayer(g, 0, true);
        }
    }

    /**
     * Compares only the low 16 bits of attrs[1] and returns the first match, or null. Every actors
     * slot must be non-null here.
     */
    private static Entity findSpriteById(int id) {
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            if ((short)GameCanvas.actors[i].attrs[1] != id) continue;
            return GameCanvas.actors[i];
        }
        return null;
    }

    private static int findKeyIndex(int id) {
        for (int i = 0; i < GameCanvas.chestEntities.length; ++i) {
            if ((short)GameCanvas.chestEntities[i].attrs[1] != id) continue;
            return i;
        }
        return -1;
    }

    /**
     * Walks backward from the actor before startAfter, or from the last actor when startAfter is
     * null, looking for kind 3 with props[3] equal to group. If nothing matches, it returns
     * actors[0] rather than null, so callers must check the result again. It returns null once
     * startAfter has index 0, which ends callers' loops. It relies on index as set in buildLinks.
     */
    private static Entity findPrevSprite(Entity startAfter, int group) {
        if (GameCanvas.actors != null && (startAfter == null || startAfter.index > 0)) {
            Entity actor = null;
            if (startAfter == null) {
                startAfter = GameCanvas.actors[GameCanvas.actors.length - 1];
            } else {
                startAfter = GameCanvas.actors[startAfter.index - 1];
            }
            for (int k = startAfter.index; k >= 0; --k) {
                actor = GameCanvas.actors[k];
                if (actor.kind != 3 || actor.kind != 3 || actor.props[3] != group) continue;
                return actor;
            }
            return actor;
        }
        return null;
    }

    private static int[] computeBounds(int type) {
        Entity actor = null;
        actor = GameCanvas.findPrevSprite(null, type);
        // Holds min x, min y, right and bottom. 65536 is above any short coordinate, so the first
        // matching actor replaces it. The method returns null when no sheeted actor of this type
        // exists.
        int[] bounds = new int[]{65536, 65536, 0, 0};
        while (actor != null) {
            int h3;
            // findPrevSprite can return a non-matching actors[0], so the type is checked again
            // here.
            if (actor.sheet == null || actor.kind != 3 || actor.props[3] != type) {
                actor = GameCanvas.findPrevSprite(actor, type);
                continue;
            }
            if ((short)actor.attrs[2] < bounds[0]) {
                bounds[0] = (short)actor.attrs[2];
            }
            if ((short)actor.attrs[3] < bounds[1]) {
                bounds[1] = (short)actor.attrs[3];
            }
            GameCanvas.loadFrameRect(actor.sheet, (short)actor.attrs[5], 0);
            // frameRect[2] is used as the width and frameRect[3] as the height.
            int h2 = GameCanvas.frameRect[3];
            h3 = GameCanvas.frameRect[2];
            if (bounds[2] < bounds[0] + h3) {
                bounds[2] = bounds[0] + h3;
            }
            if (bounds[3] < bounds[1] + h2) {
                bounds[3] = bounds[1] + h2;
            }
            actor = GameCanvas.findPrevSprite(actor, type);
        }
        if (bounds[0] == 65536 && bounds[0] == 65536) {
            return null;
        }
        return bounds;
    }

    private static int findLineIndex(int id) {
        for (int i = 0; i < GameCanvas.entities.length; ++i) {
            if ((short)GameCanvas.entities[i].attrs[1] != id) continue;
            return i;
        }
        return -1;
    }

    private static void setAllVisible(boolean visible) {
        if (GameCanvas.actors != null) {
            if (visible) {
                for (int i = 0; i < GameCanvas.actors.length; ++i) {
                    if (GameCanvas.actors[i] == null) continue;
                    GameCanvas.actors[i].show();
                }
            } else {
                for (int i = 0; i < GameCanvas.actors.length; ++i) {
                    if (GameCanvas.actors[i] == null) continue;
                    GameCanvas.actors[i].hide();
                }
            }
        }
    }

    private static void updateSprites(boolean force) {
        if (GameCanvas.actors != null) {
            for (int i = 0; i < GameCanvas.actors.length; ++i) {
                if (GameCanvas.actors[i] == null) continue;
                GameCanvas.actors[i].update();
            }
        }
    }

    private static void markAllDirty() {
        if (GameCanvas.actors != null) {
            for (int i = 0; i < GameCanvas.actors.length; ++i) {
                if (GameCanvas.actors[i] == null) continue;
                GameCanvas.actors[i].needsUpdate = true;
            }
        }
    }
}
