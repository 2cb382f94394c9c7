import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil {

    /**
     * Shared generator; randomInt and randomRange draw from it.
     */
    public static final Random random = new Random();
    /**
     * One signed byte per degree 0..89, filled once by the static initializer; lookupSin adds 0x80
     * to each entry and mirrors it into the other three quadrants.
     */
    public static byte[] sinTable = new byte[90];
    /**
     * Only read here: syncScreenMode skips resetting the MIDlet mode when this already equals the
     * mode it would set.
     */
    public static int playingTune = 255;
    public static boolean soundOn = false;
    /**
     * Scratch space for drawBufferedText's bitmap-font path, which copies charBuffer here narrowed
     * to bytes; same 256-entry size as charBuffer.
     */
    private static byte[] byteBuffer = new byte[256];
    /**
     * Text under construction; charCount is both the next write index and the length that gets
     * drawn. The append methods do no bounds check, so text longer than 256 chars throws
     * ArrayIndexOutOfBoundsException.
     */
    private static char[] charBuffer = new char[256];
    private static int charCount = 0;
    /**
     * One-char array reused by drawGlyphs when it hands single characters to TextRenderer.
     */
    private static char[] singleChar = new char[1];
    /**
     * Set by recomputeStats once progress reaches 75 outside demo mode, cleared by serializeStats
     * in demo mode; saved twice in the stats string.
     */
    public static boolean secondTierUnlocked = false;
    /**
     * Same rules as secondTierUnlocked, with a 50 percent threshold.
     */
    public static boolean firstTierUnlocked = false;
    public static boolean hasSlotStats = false;
    public static boolean hasTotalStats = false;
    /**
     * One-based slot number; recordLevelResult sets it to the first slot whose time, percent and
     * score are all zero, or 16 when none is.
     */
    public static int firstEmptySlot = 1;
    public static int lastPlayedSlot = 1;
    /**
     * Per-slot records indexed by level - 1; in bestTimes a zero means no time yet, so any real
     * time replaces it.
     */
    public static int[] bestTimes = new int[16];
    public static int[] bestPercents = new int[16];
    public static int[] bestScores = new int[16];
    public static boolean[] slotStar1 = new boolean[16];
    public static boolean[] slotStar2 = new boolean[16];
    public static boolean[] slotStar3 = new boolean[16];
    public static boolean[] slotStar4 = new boolean[16];
    public static int totalScore = 0;
    /**
     * Best times for six levels in menu mode 2, zero meaning not yet completed; recomputeStats
     * totals them only when all six are nonzero.
     */
    public static int[] levelBest = new int[6];
    public static int[] bonusCounts = new int[3];
    public static int[] bonusBest = new int[3];
    public static int totalStars = 0;
    public static int maxTotalScore = 0;
    public static int levelBestTotal = 0;
    public static int bonusTotal = 0;
    public static int progressPercent = 0;
    /**
     * Set through setRecordStoreName; every record-store call opens the store by this name.
     */
    private static String recordStoreName = "";
    /**
     * Index of the last comma consumed by the parse helpers; readFirstInt sets it, and each
     * readNext call advances it.
     */
    private static int parseOffset = 0;

    static {
        // readFully needs exactly 90 bytes; if the resource is shorter, readResourceBytes swallows
        // the IOException and the rest of the table stays zero.
        readResourceBytes(sinTable, "sin");
    }

    // 8.8 fixed-point multiplication
    public static final int multiplyFixed(int a, int b)
    {
        // Multiplication binds before the shift. Example: 1.5 (384) times 2.0 (512) is 196608, >>
        // 8 gives 768, which is 3.0; products beyond the int range overflow before the shift.
        return a * b >> 8;
    }

    public static final int divideFixed(int a, int b) {
        // Pre-shifting a keeps the quotient in 8.8: 3.0 (768) / 2.0 (512) gives 196608 / 512 =
        // 384, which is 1.5. b == 0 throws ArithmeticException.
        return (a << 8) / b;
    }

    public static final int clamp(int value, int min, int max) {
        // max is tested first, so if min > max, values above max give max and all others give min.
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    public static final int randomInt(int max) {
        // For positive max the result is in 0..max-1; max == 0 throws ArithmeticException.
        return Math.abs(random.nextInt()) % max;
    }

    public static final int randomRange(int min, int max) {
        // max is exclusive: randomRange(3, 7) calls randomInt(4) and adds 3, giving 3..6.
        return randomInt(max - min) + min;
    }

    public static final int absValue(int val) {
        return val < 0 ? -val : val;
    }

    /**
     * Octagonal estimate of sqrt(dx*dx + dy*dy) using shifts only: roughly 0.96 times the larger
     * component plus 0.40 times the smaller.
     */
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int smaller;
        int larger;
        if (dx < dy) {
            smaller = dx;
            larger = dy;
        }
        else {
            smaller = dy;
            larger = dx;
        }
        // Shifts sum to larger * 246 (256 + 8 - 16 - 2).
        larger = (larger << 8) + (larger << 3) - (larger << 4) - (larger << 1);
        // Shifts sum to smaller * 102 (128 - 32 + 8 - 2).
        smaller = (smaller << 7) - (smaller << 5) + (smaller << 3) - (smaller << 1);
        // Addition binds before >> 8, undoing the 256 scale. Example dx = 3, dy = 4: 4 * 246 =
        // 984, 3 * 102 = 306, and 1290 >> 8 = 5.
        return larger + smaller >> 8;
    }

    /**
     * Uses strict comparisons, so rectangles whose edges just meet count as intersecting: x1 = 0,
     * w1 = 10 and x2 = 10 give true.
     */
    public static final boolean rectsIntersect(
            int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        if (x1 + w1 < x2) {
            return false;
        }
        if (x1 > x2 + w2) {
            return false;
        }
        if (y1 + h1 < y2) {
            return false;
        }
        if (y1 > y2 + h2) {
            return false;
        }
        return true;
    }

    // ===== Value smoothing / interpolation =====

    public static final int smoothQuarter(int current, int target) {
        // Moves a quarter of the remaining gap per call; the >> rounds toward negative infinity.
        // Example 0 toward 100 gives 25.
        if (current != target) {
            int old = current;
            current = (current * 3 + target) >> 2;
            // Rounding can stall short of the target (current 10, target 11: (30 + 11) >> 2 = 10),
            // so an unchanged result snaps straight to target.
            if (old == current) {
                current = target;
            }
        }
        return current;
    }

    /**
     * Same scheme as smoothQuarter with an eighth of the gap, e.g. 0 toward 100 gives 12, with the
     * same snap when rounding stalls.
     */
    public static final int smoothEighth(int current, int target) {
        if (current != target) {
            int old = current;
            current = (current * 7 + target) >> 3;
            if (old == current) {
                current = target;
            }
        }
        return current;
    }

    public static final int moveTowards(int current, int target, int step) {
        // A gap smaller than step snaps to target; a gap exactly equal to step also lands on
        // target through the add below. Example: current 10, target 4, step 3 gives 7.
        if (absValue(target - current) < step) {
            return target;
        }
        if (target < current) {
            step = -step;
        }
        return current + step;
    }

    public static final DataInputStream openResourceStream(String name) {
        // Resources resolve relative to the MIDlet's class, so names are looked up the way
        // Class.getResourceAsStream does it.
        return new DataInputStream(GMIDlet.midlet.getClass().getResourceAsStream(name));
    }

    /**
     * Stream layout as read: an unsigned count, then (unsigned-byte id, signed-short size) pairs.
     * Sizes add up until the id matches, then that many bytes are read and dropped, and the stream
     * is returned positioned after them. Example: pairs (5, 10) and (7, 4) when seeking 7 skip 14
     * bytes. A missing key closes the stream and returns null.
     */
    public static final DataInputStream seekToKey(DataInputStream stream, int key) {
        new StringBuffer().append("Finding key: ").append(key).toString();
        try {
            int skip = 0;
            int keyId;
            // Read table of contents: count, then (keyId, size) pairs
            for (int i = stream.readUnsignedByte() - 1; i >= 0; i--) {
                keyId = stream.readUnsignedByte();
                skip += stream.readShort();
                if (key == keyId) {
                    stream.readFully(new byte[skip]);
                    return stream;
                }
            }
            // Not found - close and return null
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        new StringBuffer().append("failed to find key: ").append(key).toString();
        return null;
    }

    /**
     * Fills buf completely from the named resource; an IOException, including a resource shorter
     * than buf, is absorbed and leaves buf partly filled.
     */
    public static final void readResourceBytes(byte[] buf, String name) {
        try {
            DataInputStream in = openResourceStream(name);
            in.readFully(buf);
            in.close();
        } catch (IOException e) {
            new StringBuffer().append("Error: readByteArray(").append(name).append(") failed!").toString();
        }
    }

    // Lookup sin from quarter-wave table
    public static final int lookupSin(int degrees) {
        // Normalising by repeated steps of 360 takes one pass per turn, so very large angles cost
        // more loops.
        while (degrees < 0) {
            degrees += 360;
        }
        while (degrees >= 360) {
            degrees -= 360;
        }
        if (degrees < 90) {
            // Results lie roughly in -255..255 around a 0x80 offset, so callers treat them as
            // 8.8-style magnitudes.
            return sinTable[degrees] + 0x80;
        }
        if (degrees < 180) {
            // 90..179 mirrors the first quadrant: 90 reads entry 89 and 179 reads entry 0; 100
            // degrees reads entry 79.
            return sinTable[179 - degrees] + 0x80;
        }
        if (degrees < 270) {
            // 180..269 repeats the first quadrant negated: 200 degrees gives -(entry 20 + 0x80).
            return -(sinTable[degrees - 180] + 0x80);
        }
        // 270..359 mirrors and negates: 300 degrees reads entry 59.
        return -(sinTable[359 - degrees] + 0x80);
    }

    // ===== Nibble array (4-bit values packed 8 per int) =====

    public static final int[] newNibbleArray(int count) {
        // Rounds up to whole ints of eight nibbles: 9 entries need (9 + 7) >> 3 = 2 ints.
        return new int[count + 7 >> 3];
    }

    public static final int getNibble(int[] arr, int index) {
        // Index 10 reads int 1 at shift (10 & 7) << 2 = 8, i.e. bits 8..11.
        return arr[index >> 3] >>> ((index & 7) << 2) & 0xf;
    }

    public static final void setNibble(int[] arr, int index, int value) {
        int shift = (index & 7) << 2;
        int mask = 0xf << shift;
        // value is not masked, so it must be 0..15 or its extra bits corrupt the following
        // nibbles.
        arr[index >> 3] = (arr[index >> 3] & ~mask) | (value << shift);
    }

    // ===== Bit array (1 bit per entry, 32 per int) =====

    public static final int[] newBitArray(int count) {
        // 33 entries need (33 + 31) >> 5 = 2 ints.
        return new int[count + 31 >> 5];
    }

    public static final int getBit(int[] arr, int index) {
        return arr[index >> 5] >>> (index & 0x1f) & 1;
    }

    public static final void setBit(int[] arr, int index, int value) {
        int shift = index & 0x1f;
        int mask = 1 << shift;
        // value must be 0 or 1; larger values spill into higher bit positions.
        arr[index >> 5] = arr[index >> 5] & ~mask | value << shift;
    }

    // ===== Screen mode and buffered text rendering =====

    // Sync the MIDlet's mode with the game state
    public static final void syncScreenMode() {
        // Maps GameFlow.currentState to a GMIDlet mode. States 1 and 7 always reset and set it;
        // states 2, 3, 4 and 6 skip the reset when playingTune already equals the target; state 5
        // and unlisted states change nothing.
        switch (GameFlow.currentState) {
            case 1:
                GMIDlet.resetMode();
                GMIDlet.setMode(0);
                break;
            case 2:
            case 6:
                // Mode depends on the current level
                if (Options.keepMode) {
                    // Options.keepMode leaves whichever mode is already active during play.
                    return;
                }
                // Levels not listed in either group, such as 17 and 19, keep the current mode.
                switch (GameFlow.level) {
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                    case 14:
                    case 15:
                    case 18:
                    case 21:
                        if (playingTune != 0) {
                            GMIDlet.resetMode();
                            GMIDlet.setMode(0);
                        }
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 16:
                    case 20:
                        if (playingTune != 4) {
                            GMIDlet.resetMode();
                            GMIDlet.setMode(4);
                        }
                        break;
                }
                break;
            case 3:
                if (playingTune != 3) {
                    GMIDlet.resetMode();
                    GMIDlet.setMode(3);
                }
                break;
            case 4:
                if (playingTune != 5) {
                    GMIDlet.resetMode();
                    GMIDlet.setMode(5);
                }
                break;
            case 5:
                // No change
                break;
            case 7:
                GMIDlet.resetMode();
                GMIDlet.setMode(2);
                break;
        }
    }

    // ===== Character buffer for font rendering =====

    public static final void resetCharBuffer() {
        // Append methods never clear the buffer, so each new piece of text must start here.
        charCount = 0;
    }

    public static final void appendChar(char ch) {
        charBuffer[charCount] = ch;
        charCount++;
    }

    public static final void appendInt(int value) {
        appendNumber(value, 1);
    }

    // Render number digits into char buffer with leading zero suppression
    public static final void appendNumber(int value, int minDigits) {
        int neg = 0;
        int pos = charCount;
        if (value < 0) {
            neg = 1;
            charBuffer[pos] = '-';
            value = -value;
            pos++;
        }
        int divisor = 1000000;
        // Drops leading zeros. Example value 42, minDigits 1: the divisor stops at 10, giving
        // "42"; value 7 with minDigits 100 stops at 100, giving "007"; value 0 with minDigits 1
        // stops at 1, giving "0".
        while (divisor > value && divisor > minDigits) {
            divisor /= 10;
        }
        while (divisor > 0) {
            int digit = value / divisor;
            value %= divisor;
            charBuffer[pos] = (char) (48 + digit);
            pos++;
            divisor /= 10;
        }
        charCount = pos;
    }

    public static final void appendString(String str) {
        for (int i = 0; i < str.length(); i++) {
            charBuffer[charCount] = str.charAt(i);
            charCount++;
        }
    }

    // Draw buffered text at position with alignment
    public static final void drawBufferedText(int x, int y, int fontId, int colorMode, int align, Graphics g) {
        if (Assets.assetsReady || Assets.demoEnabled) {
            if (colorMode == 5) {
                g.setColor(0);
            } else {
                g.setColor(0xffffff);
            }
            // Map alignment to a Graphics anchor
            int anchor = 0;
            // Anchors are MIDP Graphics constants: 20 is TOP|LEFT, 17 is TOP|HCENTER, 24 is
            // TOP|RIGHT; other align values keep 0, which MIDP treats as TOP|LEFT.
            switch (align) {
                case 0: anchor = 20; break;
                case 1: anchor = 17; break;
                case 2: anchor = 24; break;
            }
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setFont(GameFlow.font);
            // The system-font baseline is lifted 5 pixels to line up with the bitmap font's y.
            g.drawChars(charBuffer, 0, charCount, x, y - 5, anchor);
            return;
        }
        // Fallback: draw using pixel font
        byte[] src = byteBuffer;
        // Narrowing keeps only the low 8 bits of each char, matching the byte char table that
        // glyph lookup scans.
        for (int i = charCount - 1; i >= 0; i--) {
            src[i] = (byte) charBuffer[i];
        }
        int textWidth;
        int drawX;
        // Example: width 30 at x = 100 starts at 85 when centred (align 1) and at 70 when
        // right-aligned (align 2).
        if (align != 0) {
            textWidth = measureText(src, 0, charCount, fontId);
            drawX = x;
            if (align == 1) {
                drawX -= textWidth >> 1;
            } else if (align == 2) {
                drawX -= textWidth;
            }
        } else {
            drawX = x;
        }
        drawGlyphs(src, 0, charCount, drawX, y, fontId, colorMode, g);
        return;
    }

    // Draw a text line with the text renderer
    public static final void drawTextLine(String text, int x, int y, int fontId, int align, Graphics g) {
        // Uses TextRenderer font 0 with anchor 20 (top-left) after opening the clip to the whole
        // screen.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        TextRenderer.drawString(0, text, x, y, 20);
    }

    // Draw an integer number
    public static final void drawIntText(int value, int x, int y, int fontId, int colorMode, int align, Graphics g) {
        // Replaces whatever text the buffer held before.
        resetCharBuffer();
        appendInt(value);
        drawBufferedText(x, y, fontId, colorMode, align, g);
    }

    // Draw integer followed by '%'
    public static final void drawPercentText(int value, int x, int y, int fontId, int colorMode, int align, Graphics g) {
        resetCharBuffer();
        appendInt(value);
        appendChar('%');
        drawBufferedText(x, y, fontId, colorMode, align, g);
    }

    // Draw a level label by text index or localized image index
    public static final void drawLevelLabel(int index, int x, int y, int activeEffect, int prevCoinCount, int align, Graphics g) {
        if (index >= 0) {
            // Index into text string array
            int anchor = 0;
            switch (align) {
                case 0: anchor = 20; break;
                case 1: anchor = 17; break;
                case 2: anchor = 24; break;
            }
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            TextRenderer.drawString(0, Assets.texts[index], x, y, anchor);
            return;
        }
        // Negative: use localized image at (-index - 1)
        if (Assets.localizedImages != null) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.drawImage(Assets.localizedImages[-index - 1], x, y + 1 + 2, 3);
        }
    }

    // Measure text width in pixels (a newline restarts the count)
    private static final int measureText(byte[] text, int pos, int len, int fontId) {
        if (text == null) {
            return 0;
        }
        byte[] glyphX = Assets.fontGlyphSrcX[fontId];
        byte[] chars = Assets.fontGlyphChars[fontId];
        byte charCount = Assets.fontCount[fontId];
        byte spacing = Assets.fontGlyphCount[fontId];
        int lineWidth = 0;
        while (pos < len) {
            byte ch = text[pos++];
            if (ch == 32) {
                lineWidth += 3; // space = 3px
                continue;
            }
            if (ch == 42) {
                // newline: reset width
                lineWidth = 0;
                continue;
            }
            // Scan for glyph index in char table (right-to-left)
            int ci = charCount;
            // A char missing from the table leaves ci at 0, so glyph 0's metrics are used.
            while (ci != 0) {
                ci--;
                if (ch == chars[ci]) {
                    break;
                }
            }
            lineWidth += glyphX[ci] + spacing;
        }
        return lineWidth;
    }

    // Draw bitmap font glyphs to screen with clipping
    private static final void drawGlyphs(byte[] text, int pos, int len, int startX, int y, int fontId, int colorMode, Graphics g) {
        if (y < 0 || y > GameConfig.screenHeight) {
            return;
        }
        if (text == null) {
            return;
        }
        int lineStartX = startX;
        short[] glyphWidth = Assets.fontGlyphWidths[fontId];
        byte[] glyphX = Assets.fontGlyphSrcX[fontId];
        byte[] glyphY = Assets.fontGlyphSrcY[fontId];
        byte[] glyphSW = Assets.fontGlyphSrcW[fontId];
        byte[] chars = Assets.fontGlyphChars[fontId];
        byte charCount = Assets.fontCount[fontId];
        byte spacing = Assets.fontGlyphCount[fontId];

        while (pos < len) {
            byte ch = text[pos++];
            if (ch == 32) {
                startX += 3; // space
                continue;
            }
            if (ch == 42) {
                // newline: reset X, advance Y
                startX = lineStartX;
                y += 8;
                continue;
            }
            // Find glyph in char table (right-to-left scan)
            int ci = charCount;
            while (ci != 0) {
                ci--;
                if (ch == chars[ci]) {
                    break;
                }
            }
            // Draw glyph from source image
            int drawY = y + glyphSW[ci];
            // colorMode 5 draws each char with TextRenderer font 0 and advances by that char's
            // width; other modes blit from the sheet.
            if (colorMode != 5 && colorMode != 5) {
                // Clip to glyph bounds and draw image
                g.setClip(startX, drawY, glyphX[ci], glyphY[ci]);
                // Shifting the sheet left by the glyph's source x puts that glyph under the clip
                // at startX.
                g.drawImage(Assets.images[colorMode], startX - glyphWidth[ci], drawY, 0);
                startX += glyphX[ci] + spacing;
            } else {
                // Fallback: draw single char with text renderer
                singleChar[0] = (char) ch;
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                TextRenderer.drawChars(0, singleChar, 0, 1, startX, drawY, 0);
                startX += TextRenderer.charWidth(0, singleChar[0]);
            }
        }
    }

    /**
     * A set flag answers at once for tiers 0 and 1, except in demo mode. Otherwise recomputeStats
     * runs, which may itself set the flags. Tier 0 then unlocks at 50 percent progress outside
     * demo mode; tiers other than 0 and 1 give false.
     */
    public static final boolean isTierUnlocked(int tier) {
        boolean unlocked;
        if (firstTierUnlocked && tier == 0) {
            if (GameFlow.demoMode) {
                return false;
            }
            return true;
        }
        if (secondTierUnlocked && tier == 1) {
            if (GameFlow.demoMode) {
                return false;
            }
            return true;
        }
        // Check progress thresholds
        unlocked = false;
        recomputeStats();
        int p = progressPercent;

        if (tier == 0 && p >= 50) {
            if (GameFlow.demoMode) {
                return false;
            }
            return true;
        }
        if (tier == 1 && p >= 75) {
            return false;
        }

        return unlocked;
    }

    /**
     * Rebuilds derived totals from the stored arrays; recordLevelResult, deserializeStats and
     * isTierUnlocked call it after any change.
     */
    public static final void recomputeStats() {
        totalStars = 0;
        progressPercent = 0;
        for (int i = 0; i < 16; i++) {
            totalStars += bestScores[i];
            // Type-4 levels don't count toward progress
            if (GameFlow.getDefaultMode(i + 1) != 4) {
                progressPercent += bestPercents[i];
            }
        }
        if (progressPercent > 0) {
            // Divides by all 16 slots, not only the counted ones: eight slots at 100 and the rest
            // at 0 give 800 / 16 = 50, enough for the first tier.
            progressPercent /= 16;
        }
        if (progressPercent > 100) {
            progressPercent = 100;
        }
        // Sum of level bests, zero while any level is incomplete
        levelBestTotal = 0;
        boolean anyIncomplete = false;
        for (int i = 0; i < 6; i++) {
            if (levelBest[i] == 0) {
                anyIncomplete = true;
            }
            levelBestTotal += levelBest[i];
        }
        if (anyIncomplete) {
            // levelBestTotal stays 0 until all six levels have a nonzero best.
            levelBestTotal = 0;
        }
        bonusTotal = 0;
        for (int i = 0; i < 3; i++) {
            bonusTotal += bonusBest[i];
        }
        // Auto-unlock tiers based on progress
        if (!GameFlow.demoMode) {
            if (progressPercent >= 50) {
                firstTierUnlocked = true;
            }
            if (progressPercent >= 75) {
                secondTierUnlocked = true;
            }
        }
    }

    /**
     * Updates stats for GameFlow.level according to GameFlow.menuMode, then recomputes totals.
     * level is one-based and must fit the array used: 16 slots in mode 0, 6 in mode 2, 3 in mode
     * 4.
     */
    public static final void recordLevelResult() {
        switch (GameFlow.menuMode) {
            case 0:
                //Record: Best Result
            {
                //Time
                if (bestTimes[GameFlow.level - 1] > LevelState.elapsedTime || bestTimes[GameFlow.level - 1] == 0) {
                    bestTimes[GameFlow.level - 1] = LevelState.elapsedTime;
                }
                //Percentage
                int pickerPercent = LevelState.totalCount > 0 ? 100 * LevelState.doneCount / LevelState.totalCount : 100;
                if (bestPercents[GameFlow.level - 1] < pickerPercent) {
                    bestPercents[GameFlow.level - 1] = pickerPercent;
                }
                //Score
                if (bestScores[GameFlow.level - 1] < LevelState.levelScore) {
                    bestScores[GameFlow.level - 1] = LevelState.levelScore;
                }

                // Find first empty slot
                boolean foundEmpty = false;
                for (int i = 0; i < 16; i++) {
                    // A slot counts as empty only when time, percent and score are all zero.
                    if (bestTimes[i] == 0 && bestPercents[i] == 0 && bestScores[i] == 0) {
                        firstEmptySlot = i + 1;
                        foundEmpty = true;
                        break;
                    }
                }
                if (!foundEmpty || firstEmptySlot > 16) {
                    firstEmptySlot = 16;
                }
                hasSlotStats = true;
                break;
            }

            case 1:
                break;

            case 2:
                if (levelBest[GameFlow.level - 1] > LevelState.elapsedTime || levelBest[GameFlow.level - 1] == 0) {
                    levelBest[GameFlow.level - 1] = LevelState.elapsedTime;
                }
                break;

            case 3:
                // Mode 3 accumulates a running score and keeps its highest value in maxTotalScore.
                totalScore += LevelState.levelScore;
                lastPlayedSlot = GameFlow.level;
                if (totalScore > maxTotalScore) {
                    maxTotalScore = totalScore;
                }
                hasTotalStats = true;
                break;

            case 4:
                // Mode 4 zeroes the slot's counter and keeps the highest HudPanel.maxValue seen.
                bonusCounts[GameFlow.level - 1] = 0;
                if (bonusBest[GameFlow.level - 1] < HudPanel.maxValue) {
                    bonusBest[GameFlow.level - 1] = HudPanel.maxValue;
                }
                break;
        }

        recomputeStats();
        return;
    }

    /**
     * Field order must match deserializeStats exactly: 6 header fields, 7 per slot for 16 slots,
     * totalScore, 6 level bests, 2 per bonus for 3 bonuses, the two tier flags again,
     * maxTotalScore, and the language last. Every field except the last ends in a comma; booleans
     * are written as "true" or "false".
     */
    public static final String serializeStats(boolean save) {
        if (save) {
            recordLevelResult();
        }
        String slotData = "";
        String levelData = "";
        String bonusData = "";
        for (int i = 0; i < 16; i++) {
            slotData = new StringBuffer().append(slotData).append(bestTimes[i]).append(",").append(bestPercents[i]).append(",").append(bestScores[i]).append(",").append(slotStar1[i]).append(",").append(slotStar2[i]).append(",").append(slotStar3[i]).append(",").append(slotStar4[i]).append(",").toString();
        }
        for (int i = 0; i < 6; i++) {
            levelData = new StringBuffer().append(levelData).append(levelBest[i]).append(",").toString();
        }
        for (int i = 0; i < 3; i++) {
            bonusData = new StringBuffer().append(bonusData).append(bonusCounts[i]).append(",").append(bonusBest[i]).append(",").toString();
        }
        // Runs after slotData is built but before the header is assembled, so in demo mode the
        // cleared values are the ones saved, and they are also cleared in memory.
        if (GameFlow.demoMode) {
            // Restricted mode: clear unlocks and slot progress
            firstTierUnlocked = false;
            secondTierUnlocked = false;
            hasSlotStats = false;
            firstEmptySlot = 1;
        }
        return new StringBuffer().append(firstEmptySlot).append(",").append(lastPlayedSlot).append(",").append(hasSlotStats).append(",").append(hasTotalStats).append(",").append(secondTierUnlocked).append(",").append(firstTierUnlocked).append(",").append(slotData).append(totalScore).append(",").append(levelData).append(bonusData).append(secondTierUnlocked).append(",").append(firstTierUnlocked).append(",").append(maxTotalScore).append(",").append(Assets.currentLanguage).toString();
    }

    public static final void deserializeStats(String data) {
        // "F" is what loadStats returns when no stored data could be read, so the current values
        // stay as they are.
        if (data.equals("F")) {
            return;
        }
        // Must come first, since it sets parseOffset for the readNext calls. Malformed or
        // truncated data throws NumberFormatException or StringIndexOutOfBoundsException.
        firstEmptySlot = readFirstInt(data);
        lastPlayedSlot = readNextInt(data);
        hasSlotStats = readNextBool(data);
        hasTotalStats = readNextBool(data);
        secondTierUnlocked = readNextBool(data);
        firstTierUnlocked = readNextBool(data);
        for (int i = 0; i < 16; i++) {
            bestTimes[i] = readNextInt(data);
            bestPercents[i] = readNextInt(data);
            bestScores[i] = readNextInt(data);
            slotStar1[i] = readNextBool(data);
            slotStar2[i] = readNextBool(data);
            slotStar3[i] = readNextBool(data);
            slotStar4[i] = readNextBool(data);
        }
        totalScore = readNextInt(data);
        for (int i = 0; i < 6; i++) {
            levelBest[i] = readNextInt(data);
        }
        for (int i = 0; i < 3; i++) {
            bonusCounts[i] = readNextInt(data);
            bonusBest[i] = readNextInt(data);
        }
        // The second copy of the tier flags overwrites the values read from the header.
        secondTierUnlocked = readNextBool(data);
        firstTierUnlocked = readNextBool(data);
        maxTotalScore = readNextInt(data);
        // Read from after the last comma, independent of parseOffset, and narrowed to a byte.
        Assets.currentLanguage = (byte) readLastInt(data);
        recomputeStats();
    }

    // ===== Progress bar overlay =====

    public static final void drawProgressBar(Graphics g) {
        // Scales 0..100 progress to a half-width of 0..29: 50 gives 14, so 28 pixels are filled,
        // centred on centerX. At full width the fill turns red.
        int barWidth = clamp(29 * GameFlow.loadProgress / 100, 0, 29);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0xffffff);
        g.drawRect(GameConfig.centerX - 30, GameConfig.meterY, 59, 5);
        if (barWidth == 29) {
            g.setColor(0xff0000);
        }
        // Fill starts one pixel below the outline's top edge and is 4 pixels high, inside the
        // 60-pixel-wide outline drawn above.
        g.fillRect(GameConfig.centerX - barWidth, GameConfig.meterY + 1, barWidth * 2, 4);
    }

    // ===== Rounded rectangle helper =====

    public static final void drawRoundedPanel(int x, int y, int w, int h, Graphics g) {
        // Narrowing w by one keeps the outline, which drawRoundRect makes one pixel wider than w,
        // inside the given width; arcs are a quarter of each side.
        w--;
        g.setClip(x, y, w + 2, h + 2);
        g.setColor(2228224);       // dark red fill
        g.fillRoundRect(x, y, w, h, w >> 2, h >> 2);
        g.setColor(13413034);      // border outline
        g.drawRoundRect(x, y, w, h, w >> 2, h >> 2);
    }

    // ===== Loading screen =====

    public static final void drawLoadingScreen(Graphics g) {
        // Draws only while MenuNavigator.needsRedraw is set; the two images are drawn top-centred
        // and only when both are loaded.
        if (!MenuNavigator.needsRedraw) {
            return;
        }
        g.setColor(0);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (Assets.images[2] != null && Assets.images[1] != null) {
            g.drawImage(Assets.images[1], GameConfig.centerX, 34, 17);
            g.drawImage(Assets.images[2], GameConfig.centerX, 3, 17);
        }
    }

    public static final void setPendingFlag() {
        GameFlow.nextState = 1;
    }

    // ===== Image drawing with clipping =====

    public static final void drawImageClipped(Graphics g, Image img, int clipX, int clipY, int offX, int offY, int clipW, int clipH) {
        // Shows the clipW by clipH region of img that starts at (offX, offY), placed at (clipX,
        // clipY): with offX 16, the image is drawn 16 pixels left so its pixel 16 lands at clipX.
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(img, clipX - offX, clipY - offY, 0);
    }

    // ===== Record store persistence =====

    private static final boolean hasRecordStore() {
        // Check if record store exists in the list
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) {
            return false;
        }
        for (int i = 0; i < stores.length; i++) {
            if (recordStoreName.equals(stores[i])) {
                return true;
            }
        }
        return false;
    }

    public static final void setRecordStoreName(String name) {
        recordStoreName = name;
    }

    /**
     * Reads record ID 1, the ID RMS assigns to the first record saveRecord adds to a fresh store.
     * Any failure is printed and gives null; the finally block closes the store.
     */
    private static final byte[] readRecord() {
        byte[] record = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            record = rs.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return record;
    }

    public static final String loadStats() {
        if (hasRecordStore()) {
            String data = null;
            try {
                // A null record makes the String constructor throw; that is caught, so the method
                // falls through to "F".
                data = new String(readRecord());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (data != null) {
                // Rewinds the parser so a following deserializeStats starts from the beginning.
                parseOffset = 0;
                return data;
            }
        }
        return "F";
    }

    public static final void saveRecord(String data) {
        // getBytes and the String constructor in loadStats both use the platform default encoding,
        // so the round trip matches.
        byte[] bytes = data.getBytes();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            int numRecords = rs.getNumRecords();
            // The first save adds the record, which gets ID 1; later saves overwrite that record
            // in place.
            if (numRecords == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ===== Comma-delimited string parsing =====

    public static final int readFirstInt(String data) {
        // parseOffset becomes the index of the first comma and the text before it is parsed.
        parseOffset = data.indexOf(",".charAt(0));
        return Integer.parseInt(data.substring(0, parseOffset));
    }

    public static final int readNextInt(String data) {
        int start = parseOffset + 1;
        // When no comma follows, indexOf returns -1 and substring throws, so the final field must
        // be read with readLastInt.
        parseOffset = data.indexOf(",".charAt(0), start);
        return Integer.parseInt(data.substring(start, parseOffset));
    }

    public static final boolean readNextBool(String data) {
        int start = parseOffset + 1;
        parseOffset = data.indexOf(",".charAt(0), start);
        // Only the exact text "true" gives true; anything else reads as false.
        return data.substring(start, parseOffset).equals("true");
    }

    public static final int readLastInt(String data) {
        int lastSep = data.lastIndexOf(",".charAt(0));
        return Integer.parseInt(data.substring(lastSep + 1));
    }

    // Yield to other threads
    public static final void yieldThread() {
        Thread.yield();
    }
}
