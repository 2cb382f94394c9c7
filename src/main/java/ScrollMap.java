/*
 * Draws a tile map through a wrapping offscreen cache one tile wider and taller than the view.
 * setViewport sizes the cache and fills every column; scrollBy converts a subpixel position into
 * whole-tile shifts, marks the columns or rows that wrap into view as dirty and repaints them.
 * draw copies the cache to the screen four times to undo the wrap. Each repaint first lays down a
 * background of fog, a fill image and sky, chosen from the map row's position relative to
 * mapRowBase and mapYOffset, and then draws tiles from one strip image. applyTheme picks that
 * strip, the fill image, the colours and the tile bit set, and must run before the cache is built
 * so the images exist.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMap
{
    // --- Viewport / offscreen cache ---------------------------------

    /** Cache width in tiles (view width / 12, rounded up, + 1). */
    public static int cols;

    /** Cache height in tiles (view height / 12, rounded up, + 1). */
    public static int rows;

    /**
     * Width in pixels of the cache ring; draw shifts its copies by this amount to cover the wrap.
     */
    public static int pixelWidth;

    public static int pixelHeight;
    public static int viewWidth;
    public static int viewHeight;

    /**
     * Ring buffer: cache column colOffset and row rowOffset hold the tile at tileX, tileY, and
     * later tiles follow them with wrap-around.
     */
    private static Image buffer;

    /** Cached Graphics for buffer (avoids getGraphics() calls). */
    public static Graphics bufferGraphics;

    /** World tile coordinate at the left edge of the cache. */
    public static int tileX;

    /** World tile coordinate at the top edge of the cache. */
    public static int tileY;

    /** Column index (0..cols-1) mapped to the buffer's origin. */
    public static int colOffset;

    /** Row index (0..rows-1) mapped to the buffer's origin. */
    public static int rowOffset;

    /** When true, columns with more than two flagged cells are redrawn on every scroll. */
    public static boolean countFlags;

    /** Per-cache-cell flags: 1 when the tile's bit is set in passableBits, else 0. */
    private static byte[] tileFlags;

    /** Dirty flags for columns/rows that must be re-rendered. */
    private static boolean[] dirtyCols;
    /**
     * Set when a row wraps in from the top or bottom and cleared once updateRow repaints it.
     */
    private static boolean[] dirtyRows;

    /** Per-column redraw counter (wraps at 128). */
    public static int[] colAge;

    // --- Scroll subpixel ---------------------------------------------

    public static int scrollX;
    /**
     * Like scrollX, this is added to the origin passed to setViewport, scrollBy and draw;
     * positions are in 1/256 units of a 16-unit tile, so one tile is 4096.
     */
    public static int scrollY;

    /** Whether the cache has been initialised. */
    public static boolean ready;

    // --- Tile art resolved for the active world ----------------------

    private static Image tileImage;
    private static Image fillImage;

    // --- Map data window (static backing store) ----------------------

    /** Tile row and pixel offsets used to place the background image. */
    public static int mapRowBase;
    /**
     * Pixel offset added after converting the row distance from mapRowBase to pixels; it shifts
     * where the fill band sits.
     */
    public static int mapYOffset;

    /** Tile bytes for the active map. */
    public static final byte[] mapData = new byte[32768];

    // --- Tile bit set (one bit per tile id 0x00..0xFF) ----------------

    private static final int[] passableBits = GameUtil.newBitArray(256);

    // --- Map MetaData ------------------------------------------------

    public static int mapWidth;
    /**
     * mapData is stored column by column: the tile at column x, row y is at y + x * mapHeight, so
     * mapWidth * mapHeight must fit in 32768.
     */
    public static int mapHeight;

    // --- Theme colours ----------------------------------------

    public static int fogColor = packRgb(49, 118, 145);
    /**
     * Fog fills above the fill band and sky below it.
     */
    public static int skyColor = packRgb(0, 255, 255);
    public static int gridColor = packRgb(0, 0, 0);

    // --- Tile no ----------------------------------------------

    public static int noTile = -1;

    public static int imageSlot;

    /**
     * Stash of tile ids between the scan and draw passes; it holds 32 entries, so rows and cols
     * must stay at or below 32.
     */
    private static int[] rowCache = new int[32];

    // -----------------------------------------------------------------
    // Palette helper
    // -----------------------------------------------------------------

    private static final int packRgb(int r, int g, int b)
    {
        // Packs three 0..255 channels as 0xRRGGBB; for example 49, 118, 145 gives 3241617, which
        // is 0x317691.
        return (((r * 256) + g) * 256) + b;
    }

    // -----------------------------------------------------------------
    // Theme application
    // -----------------------------------------------------------------

    /**
     * Choose tile art + background colours and the passable set.
     */
    public static final void applyTheme(int worldKind, int palette)
    {
        // Zeroes the counts of all nine theme images so that none of them counts as in use when
        // releaseUnusedImages runs before the chosen pair is loaded.
        Assets.imageRefCounts[11] = 0;
        Assets.imageRefCounts[18] = 0;
        Assets.imageRefCounts[19] = 0;
        Assets.imageRefCounts[17] = 0;
        Assets.imageRefCounts[23] = 0;
        Assets.imageRefCounts[12] = 0;
        Assets.imageRefCounts[20] = 0;
        Assets.imageRefCounts[21] = 0;
        Assets.imageRefCounts[22] = 0;
        Assets.releaseUnusedImages();
        // Every tile id starts with its bit set; each world then replaces only word 0, so only ids
        // 0..31 can ever have a clear bit.
        for (int i = passableBits.length - 1; i >= 0; i--)
        {
            passableBits[i] = -1;
        }

        int tileIdx;
        // World kind 0 and any value above 4 fall to the default strip, image 11.
        switch (worldKind)
        {
            case 1:
                tileIdx = 18;
                passableBits[0] = -16384;
                break;
            case 2:
                tileIdx = 19;
                passableBits[0] = -65076;
                break;
            case 3:
                tileIdx = 17;
                passableBits[0] = -12624;
                break;
            case 4:
                tileIdx = 23;
                passableBits[0] = -61472;
                break;
            default:
                tileIdx = 11;
                passableBits[0] = -61472;
                break;
        }

        int fillIdx;
        // Only the last decimal digit picks the palette, so 13 behaves like 3 and 10 like 0.
        switch (palette % 10)
        {
            case 2:
                fillIdx = 20;
                fogColor = packRgb(86, 85, 110);
                skyColor = packRgb(99, 57, 66);
                gridColor = packRgb(65, 42, 44);
                break;
            case 3:
                fillIdx = 21;
                fogColor = packRgb(79, 13, 93);
                skyColor = packRgb(92, 0, 29);
                gridColor = packRgb(73, 0, 15);
                break;
            case 4:
                fillIdx = 22;
                fogColor = packRgb(20, 12, 28);
                skyColor = packRgb(21, 14, 44);
                gridColor = packRgb(54, 46, 93);
                break;
            default:
                fillIdx = 12;
                fogColor = packRgb(49, 118, 145);
                skyColor = packRgb(49, 118, 145);
                gridColor = packRgb(30, 100, 125);
                break;
        }

        tileImage = Assets.getImage(tileIdx);
        fillImage = Assets.getImage(fillIdx);
    }

    // -----------------------------------------------------------------
    // (Re)initialise the cache after viewport change / level load.
    // -----------------------------------------------------------------

    public static final void setViewport(int originX, int originY,
            int width, int height, boolean updateFlags)
    {
        // Example: an origin plus scroll of 40960 is 160 after the shift, which gives tile 10.
        tileX = ((originX + scrollX) >> 8) / 16;
        tileY = ((originY + scrollY) >> 8) / 16;
        colOffset = 0;
        rowOffset = 0;
        countFlags = updateFlags;
        viewWidth = width;
        viewHeight = height;

        // Example: a 176 by 208 view gives cols = 187 / 12 + 1 = 16 and rows = 219 / 12 + 1 = 19,
        // so the cache is 192 by 228 pixels.
        cols = (width + 11) / 12 + 1;
        rows = (height + 11) / 12 + 1;

        pixelWidth = cols * 12;
        pixelHeight = rows * 12;

        // The buffer and the arrays sized from cols and rows are rebuilt only when the pixel size
        // changes; otherwise the old ones are reused.
        if (buffer == null || pixelWidth != buffer.getWidth()
                || pixelHeight != buffer.getHeight())
        {
            tileFlags = new byte[cols * rows];
            dirtyCols = new boolean[cols];
            dirtyRows = new boolean[rows];
            colAge = new int[cols];

            // Dropping both references and collecting before createImage lets the old buffer be
            // reclaimed before the new one is allocated, so the two are not held at once.
            buffer = null;
            bufferGraphics = null;
            System.gc();
            buffer = Image.createImage(pixelWidth, pixelHeight);
            // Cache the buffer's graphics so the draw loops do not need to call
            // getGraphics() per tile
            bufferGraphics = buffer.getGraphics();
        }

        // Setting colAge to 255 first makes updateColumn's (255 + 1) & 127 bump start each column
        // at 0.
        for (int i = cols - 1; i >= 0; i--)
        {
            colAge[i] = 255;
            updateColumn(i + tileX, tileY, i, 0);
        }

        // The column pass has already painted every row, so no row is left dirty.
        for (int i = rows - 1; i >= 0; i--)
        {
            dirtyRows[i] = false;
        }

        ready = true;
    }

    // -----------------------------------------------------------------
    // Scroll by sx/sy subpixel deltas.
    // -----------------------------------------------------------------

    public static final void scrollBy(int sx, int sy)
    {
        // Before setViewport the buffer and the dirty arrays do not exist.
        if (!ready)
        {
            return;
        }

        int targetX = sx + scrollX;
        int targetY = sy + scrollY;

        // Distance of the target from the cache's left tile edge; one tile is 16 << 8 = 4096.
        int offX = targetX - ((tileX * 16) << 8);
        int offY = targetY - ((tileY * 16) << 8);

        // --- Horizontal slide ---

        while (offX < 0)
        {
            // Moving left, colOffset steps back with wrap, and that slot is marked dirty because
            // it now holds the newly exposed left column.
            tileX--;
            colOffset--;
            if (colOffset < 0)
            {
                colOffset = cols - 1;
            }
            dirtyCols[colOffset] = true;

            offX += 4096;
        }

        // Moving right, the slot that was leftmost becomes rightmost; for example with 16 columns
        // and colOffset 15, colOffset wraps to 0 and slot 15 is marked dirty.
        while (offX >= 4096)
        {
            tileX++;
            colOffset++;
            if (colOffset >= cols)
            {
                colOffset = 0;
                dirtyCols[cols - 1] = true;
            }
            else
            {
                dirtyCols[colOffset - 1] = true;
            }

            offX -= 4096;
        }

        // Visits slots in world order, starting at colOffset and wrapping, so slot ci shows world
        // column tileX + col.
        int ci = colOffset;
        for (int col = 0; col < cols; col++)
        {
            if (ci >= cols)
            {
                ci -= cols;
            }

            int flagCnt = 0;
            // With countFlags on, a column with more than two cells whose bit is set is repainted
            // on every call even when it is not dirty.
            if (countFlags)
            {
                for (int r = 0; r < rows; r++)
                {
                    flagCnt += tileFlags[ci * rows + r];
                }
            }

            if (dirtyCols[ci] || flagCnt > 2)
            {
                // Columns are repainted before the vertical shift, using the old tileY and
                // rowOffset; rows exposed below are then repainted in full by the row pass.
                updateColumn(tileX + col, tileY, ci, rowOffset);
            }

            ci++;
        }

        // --- Vertical slide ---

        while (offY < 0)
        {
            // Rows shift the same way as columns, moving rowOffset and marking the row slot that
            // wraps into view.
            tileY--;
            rowOffset--;
            if (rowOffset < 0)
            {
                rowOffset = rows - 1;
            }
            dirtyRows[rowOffset] = true;

            offY += 4096;
        }

        while (offY >= 4096)
        {
            tileY++;
            rowOffset++;
            if (rowOffset >= rows)
            {
                rowOffset = 0;
                dirtyRows[rows - 1] = true;
            }
            else
            {
                dirtyRows[rowOffset - 1] = true;
            }

            offY -= 4096;
        }

        // Visits row slots in world order from rowOffset, with wrap-around.
        int ri = rowOffset;
        for (int row = 0; row < rows; row++)
        {
            if (ri >= rows)
            {
                ri -= rows;
            }

            if (dirtyRows[ri])
            {
                // Row repaints pass the updated colOffset so each tile lands in the slot of its
                // world column.
                updateRow(tileX, tileY + row, colOffset, ri);
            }

            ri++;
        }
    }

    // -----------------------------------------------------------------
    // Blit the scrolling cache to (originX,originY) with 2x2 wrapping.
    // -----------------------------------------------------------------

    public static final void draw(Graphics g, int originX, int originY)
    {
        int targetX = originX + scrollX;
        int targetY = originY + scrollY;

        // Converts the subpixel offset inside the current tile to screen pixels at 12 per 16
        // units; for example half a tile, 2048, gives 2048 * 12 / 16 >> 8 = 6 pixels.
        int pixelOffX = (((targetX - ((tileX * 16) << 8)) * 12)
            / 16) >> 8;
        int pixelOffY = (((targetY - ((tileY * 16) << 8)) * 12)
            / 16) >> 8;

        // Shifts the buffer left and up so slot colOffset, rowOffset appears at the origin, then
        // by the sub-tile offset.
        int xA = -(colOffset * 12) - pixelOffX;
        int yA = -(rowOffset * 12) - pixelOffY;

        // Restrict wrapped blits to the engine viewport
        g.setClip(0, 0, viewWidth, viewHeight);

        // Four copies cover the wrap-around in both directions.
        g.drawImage(buffer, xA, yA, 0);
        // The extra copies one cache width right and one cache height down fill the part of the
        // view that wraps past the buffer's edge.
        g.drawImage(buffer, xA, yA + pixelHeight, 0);
        g.drawImage(buffer, xA + pixelWidth, yA, 0);
        g.drawImage(buffer, xA + pixelWidth, yA + pixelHeight, 0);
    }

    // -----------------------------------------------------------------
    // Row helpers
    // -----------------------------------------------------------------

    /** Draws the background behind one cache row. */
    private static final void drawFogRow(int x, int startTileY, int startCol,
            int startRow)
    {
        Graphics g = bufferGraphics;

        // The row's pixel position in the background band, counted from mapRowBase and shifted by
        // mapYOffset.
        int localTileY = startTileY - mapRowBase;
        int worldPixelY = (localTileY * 12) + mapYOffset;
        int y = startRow * 12;

        // Limits drawing to this cache row so the fills below cannot touch other rows.
        g.setClip(0, y, pixelWidth + 12,
                12);

        // Above the band the row is plain fog; two 128-pixel fills span 256 pixels, clipped to the
        // row.
        if (worldPixelY < 0)
        {
            g.setColor(fogColor);
            g.fillRect(0, y, 128, 12);
            g.fillRect(128, y, 128, 12);
            return;
        }

        // Inside the first 208 pixels of the band, the fill image is drawn in each column and
        // shifted up by worldPixelY, so the matching strip of the image shows through the row.
        if (worldPixelY < 208)
        {
            for (int col = cols - 1; col >= 0; col--)
            {
                g.drawImage(fillImage, col * 12,
                        -worldPixelY + y, 0);
            }
            return;
        }

        // Past the band the row is plain sky.
        g.setColor(skyColor);
        g.fillRect(0, y, 128, 12);
        g.fillRect(128, y, 128, 12);
    }

    /** Draws the background behind one cache column, below and above the start row. */
    private static final void drawEdgeColumn(int x, int targetTileY,
            int startCol, int startRow)
    {
        Graphics g = bufferGraphics;

        // Negates the row's band position, so the anchor is where the fill image's top falls
        // relative to the start row.
        int localTileY = -(targetTileY - mapRowBase);
        int anchorWorldPixelY = (localTileY * 12) - mapYOffset;
        int xOffr = startCol * 12;
        int yOffr = startRow * 12;

        // Lower part: from the start row to the bottom of the buffer.
        g.setClip(xOffr, yOffr, 12,
                pixelHeight - yOffr);

        g.setColor(fogColor);
        // Fog covers up to 1536 pixels above the image top and is clamped at the buffer top.
        int offY = anchorWorldPixelY - 1536 + yOffr;
        int fillHeight = 1536;
        if (offY < 0)
        {
            fillHeight = offY + 1536;
            offY = 0;
        }
        g.fillRect(xOffr, offY, 12, fillHeight);

        // Draws the fill image placed so its top meets the fog.
        g.drawImage(fillImage, xOffr, anchorWorldPixelY + yOffr,
                0);

        g.setColor(skyColor);
        // Sky fills from the bottom of the 208-pixel band to the buffer bottom, and only if that
        // start is still inside the buffer.
        offY = anchorWorldPixelY + 208 + yOffr;
        if (offY < buffer.getHeight())
        {
            g.fillRect(xOffr, offY, 12,
                    buffer.getHeight() - offY);
        }

        // Upper part: from the top of the buffer down to the start row.
        int upperY = anchorWorldPixelY - (pixelHeight - startRow * 12);
        // The buffer rows above the start row hold the column's later tiles, which sit pixelHeight
        // - startRow * 12 pixels further down the band, so the image is shifted up by that amount.
        int upperX = startCol * 12;
        g.setClip(upperX, 0, 12, yOffr);
        g.setColor(fogColor);
        int prevTop;
        int prevBottomLimit;
        // The upper fog is drawn only when it would cross the buffer top.
        if ((prevTop = upperY - 1536) < 0
                && (prevBottomLimit = prevTop + 1536) > 0)
        {
            g.fillRect(upperX, 0, 12,
                    prevBottomLimit);
        }
        g.drawImage(fillImage, upperX, upperY,
                Graphics.TOP | Graphics.LEFT);

        g.setColor(skyColor);
        // The upper sky band is clamped to the buffer and must end at rowOffset * 12, where the
        // column's start row lies.
        int skyY = upperY + 208;
        int skyHeight = yOffr;
        if (skyY < 0)
        {
            skyHeight = skyY + skyHeight;
            skyY = 0;
        }
        if (skyHeight > buffer.getHeight())
        {
            skyHeight = buffer.getHeight() - skyY;
        }
        int wrapY = rowOffset * 12;
        if (skyY + skyHeight > wrapY)
        {
            skyHeight = wrapY - skyY;
        }

        g.fillRect(upperX, skyY, 12, skyHeight);
    }

    /** Re-render one tile column into the buffer. */
    private static final void updateColumn(int newTileX, int newTileY,
            int destCol, int startColIdx)
    {
        // Bump the column's redraw counter
        colAge[destCol] = (colAge[destCol] + 1) & 127;

        // Stash the tile ids, then overlay.
        int[] tileIds = rowCache;
        // Clearing the flag first means a repaint during scrollBy is not repeated on the next call
        // unless the column is marked again.
        dirtyCols[destCol] = false;

        // Counts cells whose bit is clear; these can only be ids 0..31 after applyTheme.
        int embedPixel = 0;
        int row = newTileY;
        int r = startColIdx;

        for (int i = rows - 1; i >= 0; i--)
        {
            int tileId;
            // Cells outside the map read as id 255, which is not drawn, so the background shows
            // there.
            if (newTileX < 0 || newTileX >= mapWidth ||
                    row < 0 || row >= mapHeight)
            {
                tileId = 255;
            }
            else
            {
                // Masking with 255 turns the signed byte into an id from 0 to 255.
                tileId = mapData[row + (newTileX * mapHeight)] & 255;
            }

            // Word tileId >> 5 and bit tileId & 31 hold the flag; for example id 37 tests bit 5 of
            // word 1.
            if (((passableBits[tileId >> 5] >>> (tileId & 31)) & 1) == 0)
            {
                embedPixel++;
                // Flags are stored column by column at startColIdx + destCol * rows, the same
                // layout scrollBy sums.
                tileFlags[startColIdx + (destCol * rows)] = 0;
            }
            else
            {
                tileFlags[startColIdx + (destCol * rows)] = 1;
            }

            tileIds[i] = tileId;

            row++;
            startColIdx++;
            // startColIdx walks the ring from the column's start slot, wrapping to 0 after the
            // last row.
            if (startColIdx >= rows)
            {
                startColIdx = 0;
            }
        }

        row = newTileY;

        // When every cell's bit is clear, every cell is drawn over by a tile below 252, so the
        // background pass is skipped.
        if (embedPixel != rows)
        {
            drawEdgeColumn(newTileX, row, destCol, r);
        }

        // The clip keeps the tile strip to this one column.
        bufferGraphics.setClip(destCol * 12, 0,
                12, pixelHeight);

        for (int i = rows - 1; i >= 0; i--)
        {
            int tileId = tileIds[i];
            // Ids 252 to 255 are left as background.
            if (tileId < 252)
            {
                // The strip is placed so tile tileId falls in this column: for id 3 in column 5
                // the image starts at x = 24, and its pixels 36 to 47 land at 60 to 71.
                bufferGraphics.drawImage(tileImage, (destCol - tileId) * 12,
                        r * 12, 0);
            }

            r++;
            if (r >= rows)
            {
                r = 0;
            }
        }
    }

    /** Re-render one tile row into the buffer. */
    private static final void updateRow(int newTileX, int newTileY,
            int startRowIdx, int destRow)
    {
        // Cleared before drawing so the row is not repainted again until it wraps back into view.
        dirtyRows[destRow] = false;

        int[] tileIds = rowCache;

        int embedPixel = 0;
        int col1 = newTileX;
        int sr = startRowIdx;

        for (int i = cols - 1; i >= 0; i--)
        {
            int tileId = 255;
            // The bounds are checked per cell because newTileX advances across the row.
            if (newTileX >= 0 && newTileX < mapWidth && newTileY >= 0
                    && newTileY < mapHeight)
            {
                tileId = mapData[newTileY + (newTileX * mapHeight)] & 255;
            }

            if (((passableBits[tileId >> 5] >>> (tileId & 31)) & 1) == 0)
            {
                embedPixel++;
                tileFlags[destRow + (startRowIdx * rows)] = 0;
            }
            else
            {
                tileFlags[destRow + (startRowIdx * rows)] = 1;
            }

            tileIds[i] = tileId;

            newTileX++;
            startRowIdx++;
            if (startRowIdx >= cols)
            {
                startRowIdx = 0;
            }
        }

        newTileX = col1;
        startRowIdx = sr;

        // As for columns, the background is drawn only when some cell could leave it visible.
        if (embedPixel != cols)
        {
            drawFogRow(col1, newTileY, sr, destRow);
        }

        for (int i = cols - 1; i >= 0; i--)
        {
            int tileId = tileIds[i];
            if (tileId < 252)
            {
                // Each tile gets its own 12 by 12 clip because the strip offset differs per
                // column.
                bufferGraphics.setClip(startRowIdx * 12,
                        destRow * 12,
                        12, 12);
                bufferGraphics.drawImage(tileImage, (startRowIdx - tileId) * 12,
                        destRow * 12, 0);
            }

            startRowIdx++;
            if (startRowIdx >= cols)
            {
                startRowIdx = 0;
            }
        }
    }

    /** Yields to other threads. */
    public static final void yieldCpu()
    {
        Thread.yield();
    }
}
