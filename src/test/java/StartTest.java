import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Harness {
    /** The MIDlet's start runs the flow thread through the logos and loading into the menu. */
    @Test
    public void startReachesTheLanguageMenu() {
        assertTrue(GMIDlet.started);
        assertEquals(1, GameFlow.currentState);
        assertEquals(100, GameFlow.loadProgress);
        assertEquals(MenuNavigator.rootNode, MenuNavigator.currentNode);
        // A zero in either value would mean the menu layout never ran before the menu appeared.
        assertTrue("menu laid out from the screen size", MenuNavigator.rowCount > 0 && MenuNavigator.topY > 0);
        assertEquals(2, Assets.languageNames.length);
    }
}
