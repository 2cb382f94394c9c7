import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, on the system class loader so the tests see
 * the game's static state, with record stores kept in memory; one JVM per test class. Once the
 * flow thread has shown the menu, its ticks are held (GameFlow.initialized) and the canvas is
 * taken off the display, so nothing runs beside the test: each test runs the frames itself, as
 * the thread does, and paints them into an image of the screen's size.
 */
public abstract class Harness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        // Each test class gets its own JVM. If the game is already up, it is not started again.
        if (GameConfig.canvas != null) return;
        new Thread(new Runnable() {
            public void run() {
                // The emulator runs on its own thread so that this one can poll the game's state.
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GMIDlet"});
            }
        }).start();
        // This polls every 50 ms for at most 600 rounds, about 30 seconds, until the menu state is
        // up and its panel is still.
        for (int i = 0; GameFlow.currentState != 1 || MenuNavigator.transitionState != 0; i++) {
            if (i > 600) throw new AssertionError("the game did not reach its menu");
            Thread.sleep(50);
        }
        // From here on the flow thread's ticks are held, so only the test advances the game.
        GameFlow.initialized = true;
        // The canvas leaves the display, so the emulator no longer paints it or sends it keys. The
        // sleep lets that switch take effect.
        Display.getDisplay(GMIDlet.midlet).setCurrent(new Form(""));
        Thread.sleep(200);
        screen = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public static Image screen;

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameFlow.tick();
            // Same order as the flow thread: the tick reads the keys, pumpEvents drops released
            // ones, then the frame is painted.
            GameConfig.pumpEvents();
            GameConfig.canvas.paint(screen.getGraphics());
        }
    }

    /** A key pressed and let go on the phone, then one frame. */
    public static void key(int keyCode) {
        GameConfig.canvas.keyPressed(keyCode);
        // Both come before the frame, so that frame's tick sees the key once and pumpEvents then
        // clears it.
        GameConfig.canvas.keyReleased(keyCode);
        frames(1);
    }

    /** A key held down for n frames (the phone repeats it), then let go. */
    public static void hold(int keyCode, int n) {
        for (int i = 0; i < n; i++) {
            // Each repeat re-sets the bit, so the key is felt every frame even after a reader
            // clears the mask.
            GameConfig.canvas.keyRepeated(keyCode);
            frames(1);
        }
        GameConfig.canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Runs frames until the menu's panel has stopped moving and its command has run. */
    public static void settle() {
        // This stops after at most 100 frames even if the menu never settles.
        for (int i = 0; i < 100 && (MenuNavigator.transitionState != 0 || MenuNavigator.pendingIcon != -1 || GameFlow.nextState != 0xff
                || MenuNavigator.pendingNode != -1 && MenuNavigator.pendingNode != MenuNavigator.currentNode); i++) frames(1);
        // One more frame so that the settled screen has been ticked and painted.
        frames(1);
    }

    /** The text id of the menu item under the cursor. */
    public static int item() {
        int n = MenuNavigator.currentNode;
        return MenuNavigator.itemIds[MenuNavigator.childIndices[MenuNavigator.nodeChildStart[n] + MenuNavigator.cursor]];
    }

    /** Moves the menu cursor down to the item showing text id, then selects it. */
    public static void choose(int textId) {
        // At most 20 steps down before giving up.
        for (int i = 0; i < 20 && item() != textId; i++) key(DOWN);
        if (item() != textId) throw new AssertionError("no item " + textId + " in node " + MenuNavigator.currentNode);
        key(FIRE);
        settle();
    }

    /** First start: the first language, sound off, then the main menu. */
    public static void toMainMenu() {
        settle();
        if (MenuNavigator.currentNode == MenuNavigator.rootNode) choose(-1);
        if (MenuNavigator.currentNode == MenuNavigator.backNode) choose(5);
    }

    /** Leaves whatever screen is up for the main menu. */
    public static void backToMainMenu() {
        toMainMenu();
        // State 1 forces the menu, and two frames let the switch happen.
        GameFlow.nextState = 1;
        frames(2);
        MenuNavigator.selectNode(MenuNavigator.mainNode);
        settle();
    }
}
