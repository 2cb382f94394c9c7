import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas, the screen and view metrics read off it, and the key state. World
 * positions are 8.8 fixed point and the view shows them at 12/16 scale (see Camera.toScreenX), so
 * the view metrics are the screen metrics times 16/12, shifted by 8.
 */
public final class GameConfig extends Canvas {
    public static GameConfig canvas = null;
    public static int frameCounter = 0;

    // ==== Screen metrics ====
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /** Where the story bars meet and the intro logos sit: the middle of the screen. */
    public static int barHeight;
    /** Top of the loading meter on the story screens. */
    public static int meterY;
    public static int viewportHeight;
    public static int hudX;

    // ==== View metrics in world units (8.8) ====
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int cameraStartX;
    public static int cameraStartY;
    /** Half the view width: how far the camera centre sits from either screen edge. */
    public static int cameraMargin;
    public static int grappleOffset;
    /** The chasing hazard starts 60 pixels behind the player. */
    public static int spawnOffsetX = -15360;
    public static int spawnOffsetY;

    // ==== Scroll bookkeeping written by ScrollList ====
    public static int prevScroll;
    public static int scrollAccum;
    public static int scrollCount;

    // ==== Keys ====
    /**
     * Keys down, one bit per key: keypad digit d is bit d + 1, the left soft key 0x2000 and the
     * right soft key 0x4000. Readers clear it once they have acted on it.
     */
    public static int inputState = 0;
    /** The key mask as it was at the end of the previous frame. */
    public static int inputPrev = 0;
    /** Every key pressed since a reader last cleared it. */
    public static int inputLatch = 0;
    /** The action (fire) key is held down. */
    public static boolean actionHeld = false;
    /** Keys let go since the last frame; they leave inputState once a frame has seen them. */
    private static int released = 0;

    // Flags that no input sets.
    public static boolean pendingReset = false;
    public static boolean pendingWarp = false;
    public static boolean godMode = false;
    public static boolean overrideStar1 = false;
    public static boolean overrideStar2 = false;
    public static boolean overrideStar3 = false;
    public static boolean overrideStar4 = false;

    public GameConfig() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        barHeight = screenHeight >> 1;
        viewportHeight = screenHeight;
        hudX = centerX;
        GameFlow.storyY = screenHeight / 8;
        // Worked example: a 320-pixel screen gives storyY 40 and meterY 320 - 40 - 14 = 266.
        meterY = screenHeight - GameFlow.storyY - 14;
        // The multiply comes before the divides so that no precision is lost. Shifts bind looser
        // than arithmetic, so <<8 applies last. A 240-pixel width gives 240*16/12 = 320, halved to
        // 160, which is 40960.
        viewOffsetX = screenWidth * 16 / 12 / 2 << 8;
        viewOffsetY = screenHeight * 16 / 12 / 2 << 8;
        viewWidth = viewOffsetX << 1;
        viewHeight = viewOffsetY << 1;
        cameraStartX = viewOffsetX;
        cameraStartY = viewOffsetY;
        cameraMargin = viewOffsetX;
        grappleOffset = 32 << 8;
        spawnOffsetY = viewHeight;
        canvas = this;
    }

    public static final void pumpEvents() {
        inputPrev = inputState;
        // The tick runs before this, so a key pressed and let go between two frames is still seen
        // in one tick before it is dropped here.
        inputState &= ~released;
        released = 0;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    protected void paint(Graphics g) {
        TextRenderer.graphics = g;
        GameFlow.paintScreen(g);
    }

    private int keyBit(int keyCode) {
        // Digit d is bit d + 1, so '0' is 0x2 and '9' is 0x400. The game-action bits below are
        // those of digits 2, 8, 4, 6 and 5, so a digit and its direction give the same bit.
        if (keyCode >= '0' && keyCode <= '9') return 1 << (keyCode - '0' + 1);
        if (keyCode == -6) return 0x2000;
        if (keyCode == -7) return 0x4000;
        int action = 0;
        // getGameAction throws IllegalArgumentException for a code that is not a key. Such a code
        // then sets no bit.
        try { action = getGameAction(keyCode); } catch (Exception e) {}
        switch (action) {
        case UP:    return 0x8;
        case DOWN:  return 0x200;
        case LEFT:  return 0x20;
        case RIGHT: return 0x80;
        case FIRE:  return 0x40;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        inputState |= bit;
        inputLatch |= bit;
        // A press cancels a release still pending from this frame, so the key stays down.
        released &= ~bit;
        // This follows bit 0x40, so keypad 5 sets it as well as fire.
        if (bit == 0x40) actionHeld = true;
    }

    /** A held key repeats, so it is felt again after a reader has cleared the mask. */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        released |= bit;
        if (bit == 0x40) actionHeld = false;
    }
}
