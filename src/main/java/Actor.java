/**
 * One entity of a level: the player, an object, a person or a map piece. load() reads its
 * record from the level's entity archive; GameCanvas keeps the actors in its actors arrays and
 * drives their sprites.
 *
 * Record layout (little-endian): u16 type, u16 id, s16 x, s16 y, u8 b (props + 4), u8 flags,
 * u16 level mask, s16 animation, s16 orientation, (b - 4) s32 props, u8 kind | drawMode << 4.
 */
final class Actor {
    /** Eight 16-bit record values, read as (short): type, id, x, y, level mask, animation, flags, orientation. */
    int[] attrs;
    /** The record's int parameters; their meaning depends on the kind. */
    int[] props;
    boolean active;
    boolean attached;
    boolean initialized;
    boolean needsUpdate;
    int kind;
    int index;
    int layer;
    int drawMode;
    int stateId = -1;
    short spriteId = -1;
    /** The image resource id at first; compactIds turns it into a slot of actorImages. */
    short sheetId = -1;
    BitmapFont sheet;
    private int imageId = -1;
    private boolean enabled;

    void load(byte[] data, int offset) {
        // Byte 8 counts the props plus 4, so it must be at least 4. A smaller value gives a
        // negative count, and the array below throws NegativeArraySizeException.
        int count = (data[offset + 8] & 0xFF) - 4;
        attrs = new int[8];
        attrs[0] = GameCanvas.readUint16LE(data, offset);
        attrs[1] = GameCanvas.readUint16LE(data, offset + 2);
        attrs[2] = (short) GameCanvas.readUint16LE(data, offset + 4);
        attrs[3] = (short) GameCanvas.readUint16LE(data, offset + 6);
        // attrs does not follow record order. Index 6 takes the u8 flags at offset 9, and index 4
        // the level mask at offset 10.
        attrs[6] = data[offset + 9] & 0xFF;
        attrs[4] = GameCanvas.readUint16LE(data, offset + 10);
        attrs[5] = (short) GameCanvas.readUint16LE(data, offset + 12);
        attrs[7] = (short) GameCanvas.readUint16LE(data, offset + 14);
        props = new int[count];
        for (int i = 0; i < count; i++) {
            props[i] = GameCanvas.readInt32LE(data, offset + 16 + (i << 2));
        }
        // The kind byte follows the props. For example, 2 props put it at offset 16 + 8 = 24.
        int last = data[offset + 16 + (count << 2)] & 0xFF;
        kind = last & 15;
        drawMode = last >> 4;
        // The image id is found through GameCanvas's tables, keyed by the record's type in
        // attrs[0].
        imageId = GameCanvas.colorTable[GameCanvas.colorTableAlt[attrs[0]] + 1];
        sheetId = (short) imageId;
        spriteId = -1;
        stateId = -1;
        active = true;
        enabled = true;
    }

    boolean hasSheet() {
        return sheetId >= 0;
    }

    /** The image resource id as read, also after compactIds has renumbered sheetId. */
    int getImageId() {
        return imageId;
    }

    /**
     * setAttr can store any int, so the cast keeps the position a signed 16-bit value. For
     * example, 40000 reads as -25536.
     */
    int getX() {
        return (short) attrs[2];
    }

    int getY() {
        return (short) attrs[3];
    }

    void setAttr(int i, int value) {
        attrs[i] = value;
        // The flag lets updateFixed move the sprite of a fixed actor whose record changed.
        needsUpdate = true;
    }

    void show() {
        GameCanvas.setSpriteFlag(spriteId, true);
    }

    void hide() {
        GameCanvas.setSpriteFlag(spriteId, false);
    }

    /** The per-frame filters' result; it does not touch the sprite, so a filtered actor stays drawn. */
    void enable() {
        enabled = true;
    }

    void disable() {
        enabled = false;
    }

    boolean isActive() {
        // active is set only by load, so disable alone is enough to make an actor inactive.
        return active && enabled;
    }

    void update() {
        refresh();
    }

    /** Fixed actors are placed by the animation pass; only a changed record moves them here. */
    void updateFixed() {
        if (needsUpdate) {
            refresh();
        }
    }

    /** Puts the sprite where the actor stands in the current view. */
    void refresh() {
        GameCanvas.setSpritePosition(spriteId, GameCanvas.toScreenX(getX()), GameCanvas.toScreenY(getY()));
        // Cleared here so that updateFixed moves the sprite once per change, not every frame.
        needsUpdate = false;
    }
}
