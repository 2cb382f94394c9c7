import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level: loads a level from the archive /levels into ScrollMap and the entity list, draws its
 * map, and answers tile and collision questions in world units (8.8, 16-pixel tiles).
 *
 * /levels starts with the keyed table of contents GameUtil.seekToKey reads (key = level id). A
 * level is: kind (LevelController.stage), world and palette (ScrollMap.applyTheme), map width and
 * height in tiles, the tiles column by column, then a count of entities and per entity its type,
 * x and y in pixels, arg, state, subState and drop type, the player (type 0) first. Tiles 0..15
 * are solid, 16..251 platforms and 252..255 empty.
 */
public final class Options {
    public static boolean skipNext;
    public static boolean keepMode;
    public static boolean resumed;
    public static boolean progressSaved;
    public static boolean debugEnabled;
    public static boolean fallKills;

    /** Entities that block movement like solid tiles, with the type each had when made solid. */
    private static Entity[] solids = new Entity[64];
    private static byte[] solidTypes = new byte[64];
    private static int solidCount = 0;
    private static boolean hitEntity;

    public static final void loadOptions() {
        skipNext = false;
        keepMode = false;
        resumed = false;
        progressSaved = false;
        debugEnabled = false;
        fallKills = true;
    }

    public static final void selectLevel(int id) {
        try {
            DataInputStream in = GameUtil.seekToKey(GameUtil.openResourceStream("/levels"), id);
            LevelController.stage = in.readByte();
            int world = in.readByte();
            int palette = in.readByte();
            ScrollMap.mapWidth = in.readShort();
            ScrollMap.mapHeight = in.readShort();
            // mapData must hold at least width * height bytes. Tiles are stored column by column,
            // at index ty + tx * mapHeight.
            in.readFully(ScrollMap.mapData, 0, ScrollMap.mapWidth * ScrollMap.mapHeight);
            ScrollMap.applyTheme(world, palette);
            GameFlow.loadProgress = 50;

            Entity.recycleAll();
            // The solid list is emptied along with the entities, because the old entities have
            // just gone back to the pool.
            solidCount = 0;
            for (int n = in.readShort(); n > 0; n--) {
                int type = in.readUnsignedByte();
                int x = in.readShort();
                int y = in.readShort();
                // Java evaluates arguments left to right, so the four reads take arg, state,
                // subState and drop type in file order.
                Entity e = LevelController.spawnEntityFull(type, 1, x << 8, y << 8, in.readByte(),
                    in.readByte(), in.readByte(), in.readUnsignedByte(), 0, 0);
                if (type == 0) LevelController.player = e;
                // Placed items go back here on a respawn (LevelController.resetEntities).
                if (e.reserved == 0) e.reserved = x << 16 | y;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mapWidth << 12 is the map width in world units, at 16 pixels of 256 each. For example,
        // 60 tiles give 245760, so a 240-pixel screen gets maxX 245760 - 40960 = 204800.
        Camera.setBounds(GameConfig.viewOffsetX, GameConfig.viewOffsetY,
            (ScrollMap.mapWidth << 12) - GameConfig.viewOffsetX, (ScrollMap.mapHeight << 12) - GameConfig.viewOffsetY);
        Entity p = LevelController.player;
        Camera.snapTo(p.posX, p.posY);
        ScrollMap.setViewport(Camera.currentX - GameConfig.viewOffsetX, Camera.currentY - GameConfig.viewOffsetY,
            GameConfig.screenWidth, GameConfig.screenHeight, false);
        GameFlow.loadProgress = 100;
    }

    /** Keeps the map cache scrolled along with the camera. */
    public static final void trackX(int x) {
        ScrollMap.scrollBy(x - GameConfig.viewOffsetX - Camera.offsetX, Camera.currentY - GameConfig.viewOffsetY - Camera.offsetY);
    }

    public static final void render(Graphics g) {
        drawBackground(g);
    }

    public static final void drawBackground(Graphics g) {
        trackX(Camera.currentX);
        ScrollMap.draw(g, Camera.currentX - GameConfig.viewOffsetX - Camera.offsetX,
            Camera.currentY - GameConfig.viewOffsetY - Camera.offsetY);
    }

    /** -3 empty, -2 solid, -1 platform. Beside the map is solid, above and below it empty. */
    public static final int tileAt(int x, int y) {
        // Shifting right by 12 turns 8.8 units into tiles, since 16 pixels is 4096.
        return tileClass(x >> 12, y >> 12);
    }

    private static final int tileClass(int tx, int ty) {
        // The x test comes first, so a point beyond a corner of the map counts as solid.
        if (tx < 0 || tx >= ScrollMap.mapWidth) return -2;
        if (ty < 0 || ty >= ScrollMap.mapHeight) return -3;
        int id = ScrollMap.mapData[ty + tx * ScrollMap.mapHeight] & 255;
        return id < 16 ? -2 : id < 252 ? -1 : -3;
    }

    public static final void setSolid(Entity e, boolean on) {
        // The loop walks down, so the last entry, swapped into slot i, has already been checked.
        // Every entry for e is removed.
        for (int i = solidCount - 1; i >= 0; i--) {
            if (solids[i] == e) {
                solids[i] = solids[--solidCount];
                solidTypes[i] = solidTypes[solidCount];
            }
        }
        // With 64 solids already in the list, a new one is not added.
        if (on && solidCount < solids.length) {
            // The type is kept so that if the entity is reused as another type, blocked stops
            // treating it as solid.
            solidTypes[solidCount] = e.type;
            solids[solidCount++] = e;
        }
    }

    /** Steps an entity that has just turned out of the wall it was holding on to. */
    public static final void flipDirection(Entity e) {
        int y = e.posY + (Assets.entityBoxY[e.type] + (Assets.entityBoxH[e.type] >> 1) << 8);
        int x = e.posX + (Assets.entityBoxX[e.type] << 8);
        // With flip 1 the wall was on the left, so the left edge is tested and the entity is
        // pushed right. It moves at most 16 pixels, one pixel a step.
        int edge = e.flip == 1 ? x : x + (Assets.entityBoxW[e.type] << 8) - 1;
        for (int i = 0; i < 16 && tileAt(edge, y) == -2; i++) {
            e.posX += e.flip << 8;
            edge += e.flip << 8;
        }
    }

    /**
     * Moves the box whose bottom centre is (x, y) by (vx, vy) as far as tiles, platforms (from
     * above) and solid entities let it, writing the allowed move back into e.velX and e.velY.
     * e.mark gets 1 for ground, 2 and 4 for a wall on the left and right, 8 for a ceiling and
     * 0x20 when a solid entity was in the way.
     */
    public static final void moveAndCollide(int x, int y, int vx, int vy, Entity e) {
        // Half the box width in 8.8 units: W << 8 >> 1.
        int half = Assets.entityBoxW[e.type] << 7;
        int l = x - half;
        int r = x + half;
        int t = y - (Assets.entityBoxH[e.type] << 8);
        e.mark = 0;
        hitEntity = false;
        // X is settled first and y then moves at the settled x. A blocked move shrinks one pixel
        // (256) at a time, and under a pixel drops to 0. For example, 4096 with a wall 2 px away
        // ends at 512.
        while (vx != 0 && blocked(l + vx, t, r + vx, y, Integer.MAX_VALUE, e)) {
            e.mark |= vx > 0 ? 4 : 2;
            vx = GameUtil.absValue(vx) < 256 ? 0 : vx - (vx > 0 ? 256 : -256);
        }
        // Moving down, a platform blocks only when its top is at or below the old bottom y,
        // meaning the box started above it. Moving up, MAX_VALUE means platforms never block.
        while (vy != 0 && blocked(l + vx, t + vy, r + vx, y + vy, vy > 0 ? y : Integer.MAX_VALUE, e)) {
            e.mark |= vy > 0 ? 1 : 8;
            vy = GameUtil.absValue(vy) < 256 ? 0 : vy - (vy > 0 ? 256 : -256);
        }
        if (hitEntity) e.mark |= 0x20;
        e.velX = vx;
        e.velY = vy;
    }

    /**
     * True when the box [l, r) x [t, b) overlaps a solid tile or solid entity, or a platform whose
     * top is not above prevBottom.
     */
    private static final boolean blocked(int l, int t, int r, int b, int prevBottom, Entity e) {
        // Right and bottom edges are exclusive, so a box ending exactly on a tile boundary does
        // not touch the next tile.
        for (int tx = l >> 12; tx <= r - 1 >> 12; tx++) {
            for (int ty = t >> 12; ty <= b - 1 >> 12; ty++) {
                int c = tileClass(tx, ty);
                // && binds tighter than ||.
                if (c == -2 || c == -1 && prevBottom <= ty << 12) return true;
            }
        }
        for (int i = 0; i < solidCount; i++) {
            Entity s = solids[i];
            // Skipped: the mover itself, dead entities, and entities whose type changed after they
            // were made solid.
            if (s == e || !s.alive || s.type != solidTypes[i]) continue;
            // One pixel in from each side, so whatever rests against it still overlaps it and
            // Entity.updateAll reports the contact.
            int sl = s.posX + (Assets.entityBoxX[s.type] + 1 << 8);
            int st = s.posY + (Assets.entityBoxY[s.type] + 1 << 8);
            if (l < sl + (Assets.entityBoxW[s.type] - 2 << 8) && r > sl && t < st + (Assets.entityBoxH[s.type] - 2 << 8) && b > st) {
                hitEntity = true;
                return true;
            }
        }
        return false;
    }
}
