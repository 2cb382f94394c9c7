/*
 * Drives the menu through key presses and item choices inherited from Harness, then checks
 * MenuNavigator's node and cursor fields, GameUtil's sound flag and saved stats, Assets' texts and
 * ScrollList's lines. The @Before method puts the main menu back before every test, because all
 * these classes keep their state in static fields shared across tests. Two tests read the node
 * tables directly instead of pressing keys. The last two call GMIDlet's text wrapping and line
 * parsing on input built in the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** Menu jobs played with the phone's keys through MenuNavigator and GameFlow. */
public class MenuTest extends Harness {
    @Before
    public void mainMenu() {
        // Runs before every test so each one starts on the main menu, whatever node or game state
        // the previous test left behind.
        backToMainMenu();
    }

    @Test
    public void firstStartAsksLanguageThenSoundThenShowsTheMainMenu() {
        // the class's first start went through both questions in mainMenu(); replay them
        MenuNavigator.selectNode(MenuNavigator.rootNode);
        settle();
        // The root node is the language list with two children; choosing -1 gives language 0 and
        // -2 gives language 1, as the English and German text checks in the language test show.
        assertEquals(2, MenuNavigator.nodeChildCount[MenuNavigator.rootNode]);
        choose(-1);
        assertEquals(MenuNavigator.mainNode, MenuNavigator.currentNode);
        // backNode is the sound question here: choosing 6 turns sound on, lands on the main menu
        // and puts the cursor on item 7.
        MenuNavigator.selectNode(MenuNavigator.backNode);
        settle();
        choose(6);
        assertTrue("sound on", GameUtil.soundOn);
        assertEquals(MenuNavigator.mainNode, MenuNavigator.currentNode);
        assertEquals(7, item());
    }

    @Test
    public void cursorSkipsDisabledItemsAndWraps() {
        assertEquals(7, item());
        key(DOWN);
        // The sound item carries id 6 while sound is on and 5 while it is off, so one step down
        // from item 7 lands on a different id depending on the current setting.
        assertEquals("items 8, 17, 10 and 177 are disabled", 5 + (GameUtil.soundOn ? 1 : 0), item());
        key(UP);
        key(UP);
        assertEquals("wraps to the last item", 16, item());
        // Down from the last item wraps forward to the first, item 7.
        key(DOWN);
        assertEquals(7, item());
    }

    @Test
    public void soundItemTogglesAndItsLabelFollows() {
        boolean before = GameUtil.soundOn;
        // Picks whichever id the sound item carries now; after the toggle the cursor stays on the
        // same item, which then shows the other id.
        choose(before ? 6 : 5);
        assertEquals(!before, GameUtil.soundOn);
        assertEquals(before ? 5 : 6, item());
        choose(item());
        assertEquals(before, GameUtil.soundOn);
        assertEquals(255, GameUtil.playingTune);
    }

    @Test
    public void languageItemReloadsTheTextsInTheChosenLanguageAndSavesIt() {
        // Item 176 reopens the language list, the root node, before a new language is picked.
        choose(176);
        assertEquals(MenuNavigator.rootNode, MenuNavigator.currentNode);
        assertNotNull("command 22 loads the language images", Assets.localizedImages);
        choose(-2);
        assertEquals(1, Assets.currentLanguage);
        assertEquals("Spielen", Assets.texts[7]);
        assertEquals(MenuNavigator.mainNode, MenuNavigator.currentNode);
        // The saved stats string ends with a comma and the language index, so the choice is
        // written to the record.
        assertTrue(GameUtil.loadStats().endsWith(",1"));
        choose(176);
        choose(-1);
        assertEquals("Play", Assets.texts[7]);
        assertTrue(GameUtil.loadStats().endsWith(",0"));
    }

    @Test
    public void helpTopicsOpenTheirPagesScrollAndGoBack() {
        // Item 12 opens the help topics (fileNode), and item 68 opens a page on easyNode whose
        // body, texts[76], is split into ScrollList.lines.
        choose(12);
        assertEquals(MenuNavigator.fileNode, MenuNavigator.currentNode);
        choose(68);
        assertEquals(MenuNavigator.easyNode, MenuNavigator.currentNode);
        assertEquals(76, MenuNavigator.currentIcon);
        assertTrue("longer than a page", ScrollList.lines.length > MenuNavigator.rowCount);
        assertEquals(Assets.texts[76].substring(0, 10), ScrollList.lines[0].substring(0, 10));
        key(DOWN);
        // pageIndex counts from 1, and Down stops at page 2, so this text fills exactly two pages.
        assertTrue("on the second page", pageIndex() == 2);
        key(DOWN);
        assertTrue("no third page", pageIndex() == 2);
        key(UP);
        assertTrue(pageIndex() == 1);
        // The right soft key goes back one level each time: from the page to the topic list, then
        // to the main menu, with settle() called before each node check.
        key(RIGHT_SOFT);
        settle();
        assertEquals(MenuNavigator.fileNode, MenuNavigator.currentNode);
        key(RIGHT_SOFT);
        settle();
        assertEquals(MenuNavigator.mainNode, MenuNavigator.currentNode);
    }

    /**
     * Reads ScrollList's private static pageIndex by reflection; any failure to find or read the
     * field is rethrown as an AssertionError, so the test fails instead of erroring.
     */
    private static int pageIndex() {
        try {
            java.lang.reflect.Field f = ScrollList.class.getDeclaredField("pageIndex");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aboutAndVersionShowTheirTexts() {
        choose(14);
        assertEquals(MenuNavigator.mediumNode, MenuNavigator.currentNode);
        assertEquals(63, MenuNavigator.currentIcon);
        // The first shown line must equal the first line of texts[63] wrapped to width itemsX + 32
        // + 12 with last argument 0, which is the same computation the about page uses.
        assertEquals(GMIDlet.wrapText(Assets.texts[63], MenuNavigator.itemsX + 32 + 12, 0)[0], ScrollList.lines[0]);
        key(RIGHT_SOFT);
        settle();
        choose(15);
        assertEquals(MenuNavigator.hardNode, MenuNavigator.currentNode);
        // The version text fits on one line and is compared without surrounding spaces.
        assertEquals(Assets.texts[64], ScrollList.lines[0].trim());
    }

    @Test
    public void backFromTheMainMenuAsksToQuit() {
        // Back on the main menu opens the quit question (statsNode); item 18 returns to the main
        // menu without quitting.
        key(RIGHT_SOFT);
        settle();
        assertEquals(MenuNavigator.statsNode, MenuNavigator.currentNode);
        choose(18);
        assertEquals(MenuNavigator.mainNode, MenuNavigator.currentNode);
    }

    @Test
    public void rightSoftKeyInPlayOpensSettingsThatResumeOrQuit() {
        // Item 7 starts play; after 60 frames the flow waits in state 14 until fire moves it to
        // state 2, where the right soft key pauses into state 5 and opens the settings menu.
        choose(7);
        frames(60);
        assertEquals(14, GameFlow.currentState);
        key(FIRE);
        frames(2);
        assertEquals(2, GameFlow.currentState);
        key(RIGHT_SOFT);
        frames(1);
        assertEquals(5, GameFlow.currentState);
        settle();
        assertEquals(MenuNavigator.settingsNode, MenuNavigator.currentNode);
        // Item 121 resumes in state 2; item 123 opens the quit question (profileNode), whose back
        // leads to settings and whose item 29 ends the game in state 1 on the main menu.
        choose(121);
        assertEquals(2, GameFlow.currentState);
        key(RIGHT_SOFT);
        settle();
        choose(123);
        assertEquals(MenuNavigator.profileNode, MenuNavigator.currentNode);
        key(RIGHT_SOFT);
        settle();
        assertEquals("back from the quit question", MenuNavigator.settingsNode, MenuNavigator.currentNode);
        choose(123);
        choose(29);
        assertEquals(1, GameFlow.currentState);
        assertEquals(MenuNavigator.mainNode, MenuNavigator.currentNode);
    }

    @Test
    public void backKeyLeadsToTheParentNode() {
        // mapNode gives the node the back key leads to; settings maps to itself, so back there
        // stays put.
        assertEquals(MenuNavigator.levelNode, MenuNavigator.mapNode(MenuNavigator.levelListNode));
        assertEquals(MenuNavigator.fileNode, MenuNavigator.mapNode(MenuNavigator.extraNode));
        assertEquals(MenuNavigator.settingsNode, MenuNavigator.mapNode(MenuNavigator.profileNode));
        assertEquals("a language is set, so back leaves the list", MenuNavigator.mainNode, MenuNavigator.mapNode(MenuNavigator.rootNode));
        assertEquals(MenuNavigator.settingsNode, MenuNavigator.mapNode(MenuNavigator.settingsNode));
    }

    @Test
    public void eachNodeKeepsItsChildrenInOneRun() {
        // Each node's children sit at nodeChildStart[n] up to nodeChildStart[n] +
        // nodeChildCount[n] in a shared index table; the nested loop checks every pair of
        // non-empty runs for overlap.
        int total = 0;
        for (int n = MenuNavigator.rootNode; n <= MenuNavigator.quitNode; n++) {
            total += MenuNavigator.nodeChildCount[n];
            for (int m = MenuNavigator.rootNode; m <= MenuNavigator.quitNode; m++) {
                if (m == n || MenuNavigator.nodeChildCount[m] == 0 || MenuNavigator.nodeChildCount[n] == 0) continue;
                int a = MenuNavigator.nodeChildStart[n], b = MenuNavigator.nodeChildStart[m];
                // Runs [a, a+cn) and [b, b+cm) overlap exactly when each starts before the other
                // ends; for example, a=3 with 2 children and b=4 with 3 overlap, since 3 < 7 and 4
                // < 5.
                assertFalse("runs overlap", a < b + MenuNavigator.nodeChildCount[m] && b < a + MenuNavigator.nodeChildCount[n]);
            }
        }
        assertEquals(12, MenuNavigator.nodeChildCount[MenuNavigator.mainNode]);
        assertEquals(17, MenuNavigator.nodeChildCount[MenuNavigator.levelListNode]);
        assertTrue(total <= 100);
    }

    @Test
    public void wrapTextBreaksAtWidthAndAtStars() {
        // The width equals that of the first two words, so the third word must start a new line,
        // and '*' forces a break without any space.
        int w = TextRenderer.stringWidth(0, "aaaa bbbb");
        String[] lines = GMIDlet.wrapText("aaaa bbbb cccc*dd", w, 0);
        assertEquals(3, lines.length);
        assertEquals("aaaa bbbb", lines[0]);
        assertEquals("cccc", lines[1]);
        assertEquals("dd", lines[2]);
        assertEquals("a word wider than the line keeps a line of its own", 1, GMIDlet.wrapText("aaaaaaaaaaaaaaaaaaaa", 5, 0).length);
    }

    @Test
    public void parseLinesStopsAtTheEmptyLineAndLeavesTheRestToRead() throws Exception {
        // Two lines, then an empty line that ends the list, then a big-endian short 7 (bytes 0, 7)
        // that parseLines must leave unread in the stream.
        byte[] data = {'E', 'N', '\n', 'D', 'E', '\n', '\n', 0, 7};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        String[] lines = GMIDlet.parseLines(in);
        assertEquals(2, lines.length);
        assertEquals("DE", lines[1]);
        assertEquals(7, in.readShort());
    }
}
