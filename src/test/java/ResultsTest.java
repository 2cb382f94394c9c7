/*
 * Plays story levels to their exit and checks the results screen, the stars and best values
 * GameUtil records, their round trip through serializeStats, saveRecord and deserializeStats, the
 * challenge unlock and the ending after level 16. Every test begins with cleared progress written
 * to the record and the main menu shown. restart() repeats what a fresh program start does with
 * that record. finishLevel jumps GameFlow straight into a level's story screen and walks the
 * player into the exit, so several tests use it to reach results state 7 quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Results, saved progress in MicroEmulator's record store, the challenge unlock and the ending. */
public class ResultsTest extends Harness {
    @Before
    public void clean() {
        // Clears progress and saves it from the main menu so that no levels, stars or challenge
        // scores from an earlier test survive in the record, then reopens the menu.
        toMainMenu();
        clearProgress();
        GameUtil.saveRecord(GameUtil.serializeStats(false));
        backToMainMenu();
    }

    /** The progress fields as a fresh start has them. */
    static void clearProgress() {
        Arrays.fill(GameUtil.bestTimes, 0);
        Arrays.fill(GameUtil.bestPercents, 0);
        Arrays.fill(GameUtil.bestScores, 0);
        Arrays.fill(GameUtil.slotStar1, false);
        Arrays.fill(GameUtil.slotStar2, false);
        Arrays.fill(GameUtil.slotStar3, false);
        Arrays.fill(GameUtil.slotStar4, false);
        Arrays.fill(GameUtil.bonusBest, 0);
        // After levels 1 and 2 are finished, this field reads 3, one past the highest level
        // finished.
        GameUtil.firstEmptySlot = 1;
        GameUtil.hasSlotStats = false;
        GameUtil.firstTierUnlocked = false;
        GameUtil.secondTierUnlocked = false;
    }

    /** What a new start of the program does with the saved record. */
    static void restart() {
        clearProgress();
        // currentLanguage is set to 127 so that after initGame only a value loaded from the record
        // can make it 1.
        Assets.currentLanguage = 127;
        GameFlow.initGame();
        MenuNavigator.updateButtons();
    }

    static void finishLevel(int level) {
        finishLevel(level, false);
    }

    /** Plays a story level from its story screen to its exit, as LevelTest does. */
    static void finishLevel(int level, boolean allCoins) {
        // With menuMode 0 and nextState 13, the next frame enters the chosen level's story; fire
        // then leaves state 14 for play.
        GameFlow.menuMode = 0;
        GameFlow.level = level;
        GameFlow.stage = 1;
        GameFlow.nextState = 13;
        frames(1);
        LevelTest.untilState(14, 14);
        key(FIRE);
        frames(1);
        // The first entity found among types 76, 8 and 72 is taken as the exit.
        Entity exit = Entity.findByType(76);
        if (exit == null) exit = Entity.findByType(8);
        if (exit == null) exit = Entity.findByType(72);
        // the frames here run faster than the phone's 20 a second: the level took 20 s
        LevelController.levelStartTime -= 20000;
        // Setting coins to spawnBudget counts every coin as collected.
        if (allCoins) LevelController.coins = LevelController.spawnBudget;
        // posX is fixed point with 8 fraction bits, so >> 8 gives pixels; standing 16 pixels left
        // of the exit and holding right for 6 frames walks into it.
        LevelTest.standAt((exit.posX >> 8) - 16);
        hold(RIGHT, 6);
        LevelTest.untilState(7, 7);
    }

    @Test
    public void resultsCountUpThenFireLeavesForTheNextStory() {
        finishLevel(1);
        frames(1);
        int early = LevelState.shownTime;
        frames(30);
        assertTrue("time counts up", LevelState.shownTime > early);
        key(FIRE);
        // shownTime climbs toward elapsedTime frame by frame; the first fire jumps both shown
        // values to their finals, and a second fire after two frames moves on to level 2's story.
        assertEquals("fire shows the final figures", LevelState.elapsedTime, LevelState.shownTime);
        assertEquals(LevelState.percentDone, LevelState.shownPercent);
        frames(2);
        key(FIRE);
        LevelTest.untilState(14, 14);
        assertEquals(2, GameFlow.level);
    }

    @Test
    public void earnedStarsAreRevealedOneAfterAnother() {
        finishLevel(1);
        assertTrue("time star to show", LevelState.achieved[0]);
        assertTrue("health star to show", LevelState.achieved[1]);
        // Each achieved flag clears once its star has been revealed, the health star only after
        // the time star; state 0 follows when none is left.
        for (int i = 0; i < 100 && LevelState.achieved[0]; i++) frames(1);
        assertTrue("then the health star", LevelState.achieved[1]);
        for (int i = 0; i < 100 && LevelState.achieved[1]; i++) frames(1);
        assertEquals(0, LevelState.state);
    }

    @Test
    public void starsFollowTimeHealthHitsAndCoins() {
        finishLevel(1);
        assertTrue("under 34 s", GameUtil.slotStar1[0]);
        assertTrue("full health", GameUtil.slotStar2[0]);
        assertFalse("no strikes", GameUtil.slotStar3[0]);
        assertFalse("coins left", GameUtil.slotStar4[0]);
        // Hand-set figures for level 2: 40 s and 90 health miss the time and health stars, while 5
        // hits of 10 shots and 3 of 3 done earn the other two.
        LevelState.resetState();
        LevelState.elapsedTime = 40000;
        LevelState.shotCount = 10;
        LevelState.hitShots = 5;
        LevelState.doneCount = LevelState.totalCount = 3;
        LevelController.player.auxB = 90;
        GameFlow.level = 2;
        GameFlow.menuMode = 0;
        LevelState.evaluateResults();
        assertFalse(LevelState.achieved[0]);
        assertFalse(LevelState.achieved[1]);
        assertTrue(LevelState.achieved[2]);
        assertTrue(LevelState.achieved[3]);
        assertTrue("stars only add up", GameUtil.slotStar1[0]);
    }

    @Test
    public void progressIsSavedAndOpensTheLevelMenuAfterARestart() {
        finishLevel(1);
        finishLevel(2);
        // Saved twice, the second time with language 1, so the record that restart reads holds
        // both the progress and the new language.
        GameUtil.saveRecord(GameUtil.serializeStats(false));
        Assets.currentLanguage = 1;
        GameUtil.saveRecord(GameUtil.serializeStats(false));
        restart();
        assertEquals(1, Assets.currentLanguage);
        assertEquals(3, GameUtil.firstEmptySlot);
        assertTrue(GameUtil.bestTimes[1] > 0);
        backToMainMenu();
        choose(7);
        assertEquals(MenuNavigator.levelNode, MenuNavigator.currentNode);
        choose(20);
        assertEquals(MenuNavigator.levelListNode, MenuNavigator.currentNode);
        for (int i = 0; i < 16; i++) {
            // Levels 1 to 3 are enabled (0) and every later level is disabled (1).
            assertEquals("level " + (i + 1), i < 3 ? 0 : 1, MenuNavigator.itemDisabled[MenuNavigator.childIndices[MenuNavigator.nodeChildStart[MenuNavigator.levelListNode] + i]]);
        }
        assertEquals("opens on the last level reached", 43, item());
        key(DOWN);
        assertEquals("level 4 is not reached", 62, item());
        key(UP);
        key(FIRE);
        LevelTest.untilState(14, 14);
        assertEquals(3, GameFlow.level);
        // Reloads language 0's texts because the record brought back language 1.
        Assets.loadTextTable(0);
    }

    @Test
    public void newGameFromTheLevelMenuClearsTheSavedLevels() {
        finishLevel(1);
        backToMainMenu();
        choose(7);
        // Item 21 asks whether to start over (scoreNode); item 28 confirms and starts level 1, and
        // after a restart the record holds no level stats.
        choose(21);
        assertEquals(MenuNavigator.scoreNode, MenuNavigator.currentNode);
        choose(28);
        LevelTest.untilState(14, 14);
        assertEquals(1, GameFlow.level);
        restart();
        assertFalse(GameUtil.hasSlotStats);
        assertEquals(0, GameUtil.bestTimes[0]);
    }

    @Test
    public void halfTheGameUnlocksTheChallengesWhoseBestScoreIsKept() {
        for (int i = 0; i < 7; i++) GameUtil.bestPercents[i] = 100;
        GameUtil.bestPercents[7] = 99;
        // Seven levels at 100 and one at 99 give (700 + 99) / 16 = 49 in integer division, just
        // short of the half the first tier needs.
        assertFalse("49 percent", GameUtil.isTierUnlocked(0));
        GameUtil.bestPercents[7] = 0;
        // Finishing level 8 with all coins brings the average to the half mark, so after the
        // results the unlock message (state 1) appears with tier 0 pending.
        finishLevel(8, true);
        key(FIRE);
        frames(2);
        key(FIRE);
        frames(1);
        assertEquals("the unlock message", 1, LevelState.state);
        assertTrue(LevelState.pending[0]);
        key(FIRE);
        LevelTest.untilState(14, 14);
        backToMainMenu();
        choose(10);
        assertEquals(MenuNavigator.challengeNode, MenuNavigator.currentNode);
        choose(37);
        LevelTest.untilState(14, 2);
        // untilState(14, 2) stops at either state, so fire is pressed only when the flow stopped
        // in 14.
        if (GameFlow.currentState == 14) key(FIRE);
        // The score is set directly; zeroing player.auxB two frames later ends the run and leads
        // to the results with 1234 as the challenge score.
        LevelController.score = 1234;
        frames(1);
        LevelController.player.auxB = 0;
        frames(2);
        key(FIRE);
        LevelTest.untilState(7, 7);
        key(FIRE);
        frames(2);
        key(FIRE);
        frames(2);
        LevelTest.untilState(1, 1);
        settle();
        assertEquals(MenuNavigator.challengeNode, MenuNavigator.currentNode);
        assertEquals(1234, GameUtil.bonusBest[0]);
        restart();
        // The first challenge's best score and the tier unlock both come back from the record
        // after a restart.
        assertEquals(1234, GameUtil.bonusBest[0]);
        assertTrue(GameUtil.firstTierUnlocked);
    }

    @Test
    public void finishingLevelSixteenShowsTheEndingThenTheMenu() {
        finishLevel(16);
        // Finishing level 16 has already advanced level to 17; after the results the ending plays
        // in state 15, and two presses of fire lead back to the menu in state 1.
        assertEquals(17, GameFlow.level);
        key(FIRE);
        frames(2);
        key(FIRE);
        LevelTest.untilState(15, 15);
        key(FIRE);
        key(FIRE);
        LevelTest.untilState(1, 1);
    }

    @Test
    public void savedStatsReadBackFieldByField() {
        // Every field gets its own distinct value, so a field read back from a different position
        // in the string shows up as a mismatch.
        GameUtil.firstEmptySlot = 4;
        GameUtil.lastPlayedSlot = 2;
        GameUtil.hasSlotStats = true;
        GameUtil.bestTimes[3] = 12345;
        GameUtil.bestPercents[15] = 77;
        GameUtil.bestScores[0] = 900;
        GameUtil.slotStar4[15] = true;
        GameUtil.totalScore = 5;
        GameUtil.levelBest[5] = 6;
        GameUtil.bonusCounts[2] = 7;
        GameUtil.bonusBest[2] = 8;
        GameUtil.maxTotalScore = 9;
        Assets.currentLanguage = 1;
        String saved = GameUtil.serializeStats(false);
        clearProgress();
        // clearProgress leaves these fields alone, so they are zeroed here to make sure the
        // read-back values come from the string.
        GameUtil.totalScore = GameUtil.maxTotalScore = GameUtil.lastPlayedSlot = 0;
        GameUtil.levelBest[5] = GameUtil.bonusCounts[2] = 0;
        GameUtil.deserializeStats(saved);
        assertEquals(4, GameUtil.firstEmptySlot);
        assertEquals(2, GameUtil.lastPlayedSlot);
        assertTrue(GameUtil.hasSlotStats);
        assertEquals(12345, GameUtil.bestTimes[3]);
        assertEquals(77, GameUtil.bestPercents[15]);
        assertEquals(900, GameUtil.bestScores[0]);
        assertTrue(GameUtil.slotStar4[15]);
        assertEquals(5, GameUtil.totalScore);
        assertEquals(6, GameUtil.levelBest[5]);
        assertEquals(7, GameUtil.bonusCounts[2]);
        assertEquals(8, GameUtil.bonusBest[2]);
        assertEquals(9, GameUtil.maxTotalScore);
        assertEquals(1, Assets.currentLanguage);
        // Sets the language back to 0 for the tests that follow.
        Assets.currentLanguage = 0;
    }
}
