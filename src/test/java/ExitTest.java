import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends Harness {
    /** Back from the main menu, then the quit item: command 4 ends the flow thread's loop. */
    @Test
    public void quitItemStopsTheGame() {
        toMainMenu();
        // From the main menu the right soft key goes to the stats node, where the quit item is one
        // step down.
        key(RIGHT_SOFT);
        settle();
        assertEquals(MenuNavigator.statsNode, MenuNavigator.currentNode);
        key(DOWN);
        assertEquals(19, item());
        key(FIRE);
        // This waits up to 20 frames, while the panel finishes moving and the command runs.
        for (int i = 0; i < 20 && !GameFlow.stopRequested; i++) frames(1);
        assertTrue(GameFlow.stopRequested);
    }
}
