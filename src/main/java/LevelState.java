/*
 * Keeps the counters of one level attempt in static fields and runs the result screen that follows
 * it. resetState zeroes the counters, and those of HudPanel and LevelController, before play, and
 * gameplay code fills them in. evaluateResults then turns them into a completion percentage and,
 * in menuMode 0, up to four stars; it ORs those stars into GameUtil's per-slot arrays, saves, and
 * notes any tier unlocked by this attempt. After that, tick and render are called each frame:
 * state 0 counts the figures up and reveals each star, and state 1 acknowledges a new unlock and
 * then leaves the screen according to menuMode.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelState
{
    // --- Gameplay counters -------------------------------------------

    public static int bonusCount;
    public static int hitCount;

    /** Elapsed gameplay time (level timer). */
    public static int elapsedTime;
    public static int levelScore;

    /** Progress as done/total. */
    public static int doneCount;
    public static int totalCount;
    /**
     * Set only by evaluateResults; it is 100 when totalCount is zero, so an attempt with nothing
     * to count shows as complete.
     */
    public static int percentDone; // 0..100

    /** The figures the result screen shows while they count up. */
    public static int shownPercent;
    public static int shownTime;
    public static int shownScore;
    /**
     * In default mode 2 these give star 3 as an integer percentage of hits per shot.
     */
    public static int shotCount;
    public static int hitShots;

    /**
     * In default mode 4 these give star 3, which needs goodCount to reach at least 80 percent of
     * partCount.
     */
    public static int goodCount;
    public static int partCount;

    /**
     * In default mode 4, star 4 is awarded when these two are equal.
     */
    public static int expectedCount;
    public static int expectedTotal;

    /**
     * In default mode 4 this alone decides star 2.
     */
    public static boolean finished;

    // --- Stars -------------------------------------------------------

    /** achieved[0..3]: stars achieved for this attempt. */
    public static boolean[] achieved = new boolean[4];
    /**
     * Holds only the stars earned in the current evaluation; these are merged into the slot arrays
     * and then cleared, while achieved is consumed one entry at a time by the reveal in tick.
     */
    public static boolean[] achievedNow = new boolean[4];

    /** Newly unlocked entries still to be shown after the result screen. */
    public static boolean[] pending = new boolean[1];

    /** Screen state: 0 = stat summary, 1 = unlock acknowledgement. */
    public static int state;

    /**
     * Frame counter for the result screen: the count-up thresholds are 16, 32 and 48, and each
     * star reveal ends after 64.
     */
    public static int phaseTicks;

    // --- Per-level time limits (elapsedTime / 1000) for the first star ---

    public static final int[] timeThresholds =
    {
        34, 77, 133, 57, 91, 51, 107, 110, 160, 115,
        110, 90, 82, 75, 70, 60, 110, 107, 111, 93, 55
    };

    // --- Per-attempt reset ------------------------------------------

    public static final void resetState()
    {
        // Also clears HudPanel.maxValue and LevelController.score, so a new attempt starts with no
        // score carried over in those classes; state and pending are not reset here because
        // evaluateResults sets them.
        levelScore = 0;
        HudPanel.maxValue = 0;
        LevelController.score = 0;
        bonusCount = 0;
        hitCount = 0;
        doneCount = 0;
        totalCount = 0;
        elapsedTime = 0;
        percentDone = 0;
        shotCount = 0;
        hitShots = 0;

        phaseTicks = 0;
        shownPercent = 0;
        shownTime = 0;
        shownScore = 0;
        // Clearing both star arrays keeps a star from the previous attempt from being revealed or
        // saved again.
        achieved[0] = false;  achieved[1] = false;  achieved[2] = false;  achieved[3] = false;
        achievedNow[0] = false;  achievedNow[1] = false;  achievedNow[2] = false;  achievedNow[3] = false;
    }

    // --- End-of-attempt result evaluation ----------------------------

    public static final void evaluateResults()
    {
        // curSlot is one below level because level counts entries above a base, and
        // timeThresholds is then indexed with curSlot - 1, so the first level in the stack must
        // sit at level 2.
        int curSlot = GameFlow.level - 1;

        // The screen always opens on the stat summary, whatever state the previous result screen
        // ended in.
        state = 0;

        // Example: doneCount 3 and totalCount 4 give 300 / 4 = 75.
        percentDone =
            totalCount > 0 ? ((doneCount * 100) / totalCount) : 100;

        // Stars are only judged in menuMode 0; other modes go straight to the unlock snapshot and
        // the save.
        if (GameFlow.menuMode == 0)
        {
            // Example: at level 3, curSlot is 2 and the limit is timeThresholds[1] = 77, so an
            // elapsedTime of 76999 gives 76 and earns the star, while 77000 does not.
            int timeSec = elapsedTime / 1000;
            if ((timeSec < timeThresholds[curSlot - 1])
                    || GameConfig.overrideStar1)
            {
                // Each override flag is cleared whenever its star is awarded, so it applies to one
                // evaluation only.
                GameConfig.overrideStar1 = false;
                achieved[0] = true;
                achievedNow[0] = true;
            }

            // Uses the same index as curSlot; modes other than 2 and 4 can earn only the time
            // star.
            switch (GameFlow.getDefaultMode(GameFlow.level - 1))
            {
                case 2:
                    if ((LevelController.player.auxB == 100)
                            || GameConfig.overrideStar2)
                    {
                        GameConfig.overrideStar2 = false;
                        achieved[1] = true;
                        achievedNow[1] = true;
                    }

                    // Integer division floors: 5 hits in 10 shots gives 50 and earns the star, 4
                    // in 9 gives 44; with no shots the value is 0.
                    int shotPct =
                        (shotCount == 0) ? 0 : ((hitShots * 100) / shotCount);
                    if ((shotPct >= 50) || GameConfig.overrideStar3)
                    {
                        GameConfig.overrideStar3 = false;
                        achieved[2] = true;
                        achievedNow[2] = true;
                    }

                    // Also true when both counts are zero.
                    if ((doneCount == totalCount)
                            || GameConfig.overrideStar4)
                    {
                        GameConfig.overrideStar4 = false;
                        achieved[3] = true;
                        achievedNow[3] = true;
                    }
                    break;

                case 4:
                    if (finished
                            || GameConfig.overrideStar2)
                    {
                        GameConfig.overrideStar2 = false;
                        achieved[1] = true;
                        achievedNow[1] = true;
                    }
                    // With no parts the ratio counts as 100; 4 good out of 5 gives 80 and just
                    // earns the star.
                    int goodPct =
                        (partCount > 0)
                            ? ((goodCount * 100) / partCount)
                            : 100;
                    if ((goodPct >= 80) || GameConfig.overrideStar3)
                    {
                        GameConfig.overrideStar3 = false;
                        achieved[2] = true;
                        achievedNow[2] = true;
                    }
                    if ((expectedTotal == expectedCount)
                            || GameConfig.overrideStar4)
                    {
                        GameConfig.overrideStar4 = false;
                        achieved[3] = true;
                        achievedNow[3] = true;
                    }
                    break;

            }
        }

        // Records which tiers were already unlocked before the stars are merged and saved, so the
        // second loop can tell which unlocks this attempt caused.
        for (int i = 0; i < 1; i++)
        {
            pending[i] = GameUtil.isTierUnlocked(i);
        }

        if (GameFlow.menuMode == 0)
        {
            // level is lowered here so the slot arrays below index with the same value as
            // curSlot, then raised again after saving so the stack is left as it was found.
            GameFlow.level--;

            // The OR keeps a star earned in an earlier attempt; a slot's star is never cleared
            // here.
            GameUtil.slotStar1[GameFlow.level - 1] =
                GameUtil.slotStar1[GameFlow.level - 1]
                || achievedNow[0];

            GameUtil.slotStar2[GameFlow.level - 1] =
                GameUtil.slotStar2[GameFlow.level - 1]
                || achievedNow[1];

            GameUtil.slotStar3[GameFlow.level - 1] =
                GameUtil.slotStar3[GameFlow.level - 1]
                || achievedNow[2];

            GameUtil.slotStar4[GameFlow.level - 1] =
                GameUtil.slotStar4[GameFlow.level - 1]
                || achievedNow[3];
        }

        // The record is saved in every mode, and in menuMode 0 this happens while level is still
        // lowered.
        GameUtil.saveRecord(
            GameUtil.serializeStats(true));

        if (GameFlow.menuMode == 0)
        {
            // Restores the level that was lowered before the slot arrays were updated.
            GameFlow.level++;
        }

        for (int i = 0; i < 1; i++)
        {
            // Marks a tier pending only when it was locked in the snapshot and is unlocked now.
            pending[i] = !pending[i]
                && GameUtil.isTierUnlocked(i);
        }

        // Reset star state after awarding; achieved stays set for the reveal in tick.
        achievedNow[0] = false;
        achievedNow[1] = false;
        achievedNow[2] = false;
        achievedNow[3] = false;
    }

    // --- Per-frame update --------------------------------------------

    public static final void tick()
    {
        if (state == 0)
        {
            phaseTicks++;

            // Either of the two input bits skips the count-up.
            if (((GameConfig.inputState
                        & 0x40) != 0)
                    || ((GameConfig.inputState
                        & 0x2000) != 0))
            {
                // A skip is only honoured during the first 64 ticks; jumping to 65 shows the final
                // figures at once and clears achieved, so no star reveal is played.
                if (phaseTicks < 64)
                {
                    phaseTicks = 65;
                    shownPercent = percentDone;
                    shownTime = elapsedTime;
                    shownScore = levelScore;
                    achieved[0] = false;  achieved[1] = false;  achieved[2] = false;  achieved[3] = false;
                    // Clearing the input keeps the same press from also passing the check in the
                    // branch below during this tick and jumping straight to the unlock state.
                    GameConfig.inputState = 0;
                }
            }

            // Each figure starts counting at its own delay: percent from tick 1, time after tick
            // 16, score after tick 32, all stopping at 48.
            if (phaseTicks < 48)
            {
                // Percent is only moved while it is below its target.
                if ((phaseTicks > 0)
                        && (shownPercent < percentDone))
                {
                    shownPercent =
                        GameUtil.smoothQuarter(
                            shownPercent, percentDone);
                }
                if (phaseTicks > 16)
                {
                    shownTime =
                        GameUtil.smoothQuarter(
                            shownTime, elapsedTime);
                }
                if (phaseTicks > 32)
                {
                    shownScore =
                        GameUtil.smoothQuarter(
                            shownScore, levelScore);
                }
            }
            else
            {
                // Once the count-up ends the score is shown exactly, whatever smoothing left
                // behind.
                shownScore = levelScore;
                // With every star already revealed (or none earned) the screen waits for a fresh
                // press, then moves to the unlock state with phaseTicks reset to 0.
                if (!achieved[0]
                        && !achieved[1]
                        && !achieved[2]
                        && !achieved[3])
                {
                    if (((GameConfig.inputState
                            & 0x40) != 0)
                            || ((GameConfig.inputState
                                & 0x2000) != 0))
                    {
                        phaseTicks = 0;
                        state = 1;
                        GameConfig.inputState = 0;
                    }
                }
                else if (achieved[0]
                        && (phaseTicks > 48))
                {
                    // Stars are revealed in order 0 to 3: the first one still set holds the screen
                    // from tick 49 until tick 65, then it is cleared and phaseTicks falls back to
                    // 48 so the next one gets the same 17-tick window.
                    if (phaseTicks > 64)
                    {
                        phaseTicks = 48;
                        achieved[0] = false;
                        // Discards any press made during the reveal so it does not count as the
                        // press that leaves the summary.
                        GameConfig.inputState = 0;
                    }
                }
                else if (achieved[1]
                        && (phaseTicks > 48))
                {
                    if (phaseTicks > 64)
                    {
                        phaseTicks = 48;
                        achieved[1] = false;
                        GameConfig.inputState = 0;
                    }
                }
                else if (achieved[2]
                        && (phaseTicks > 48))
                {
                    if (phaseTicks > 64)
                    {
                        phaseTicks = 48;
                        achieved[2] = false;
                        GameConfig.inputState = 0;
                    }
                }
                else if (achieved[3]
                        && (phaseTicks > 48))
                {
                    if (phaseTicks > 64)
                    {
                        phaseTicks = 48;
                        achieved[3] = false;
                        GameConfig.inputState = 0;
                    }
                }
            }
        }
        else if (state == 1)
        {
            // pending has one entry, so grantedCount is 0 or 1.
            phaseTicks++;
            int grantedCount = 0;
            for (int i = 0; i < 1; i++)
            {
                if (pending[i])
                {
                    grantedCount++;
                }
            }
            // Once nothing is pending the screen is left on this tick, before any press is
            // checked.
            if (grantedCount == 0)
            {
                // Nothing left to show: leave the result screen depending on mode.
                if (GameFlow.menuMode
                        == 2)
                {
                    GameFlow.nextState = 1;
                    MenuNavigator.selectNode(MenuNavigator.resultNode);
                }
                else if (GameFlow.menuMode
                    == 4)
                {
                    GameFlow.nextState = 1;
                    MenuNavigator.selectNode(MenuNavigator.challengeNode);
                }
                else
                {
                    // Modes other than 2 and 4 hand control back through GameFlow.onCommand with
                    // -1.
                    GameFlow.onCommand(-1);
                }
            }
            if (((GameConfig.inputState
                    & 0x40) != 0)
                    || ((GameConfig.inputState
                        & 0x2000) != 0))
            {
                // A press only acknowledges the first pending entry; for entry 0, phaseTicks
                // becomes 64 and on the next tick grantedCount is 0, so the screen is left.
                if (grantedCount > 0)
                {
                    GameConfig.inputState = 0;
                    int itemId = firstPending();
                    pending[itemId] =
                        false;
                    phaseTicks =
                        (itemId + 1) * 64;
                }
            }

        }
    }

    // --- Render ------------------------------------------------------

    public static final void render(Graphics g)
    {
        // Clears the whole screen to black before either state draws.
        g.setColor(0);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (state == 1)
        {
            int itemId = firstPending();
            // firstPending returns 1 when nothing is pending, so this panel is drawn only for a
            // real pending index.
            if (itemId < 1)
            {
                int w = GameConfig.screenWidth;
                // The panel height scales with screen height: a 208-pixel screen gives 80, a
                // 320-pixel screen gives 25600 / 208 = 123.
                int h = (GameConfig.screenHeight * 80) / 208;
                GameUtil.drawRoundedPanel(GameConfig.centerX - (w / 2), GameConfig.centerY - (h / 2),
                                             w - 1, h, g);
                String[] lines = GMIDlet.wrapText(Assets.texts[172], ScrollList.textWidth, 0);
                int y = GameConfig.centerY - 16;
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                for (int i = 0; i < lines.length; i++)
                {
                    TextRenderer.drawString(0, lines[i], GameConfig.centerX, y, Graphics.TOP | Graphics.HCENTER);
                    y += TextRenderer.lineHeight(0);
                }
                // The label drawn depends on the pending index, offset from 173.
                GameUtil.drawLevelLabel(173 + itemId, GameConfig.centerX, GameConfig.centerY + 16,
                                           1, 5, 1, g);
                // The prompt blinks, showing for 6 of every 8 ticks.
                if ((phaseTicks % 8) < 6)
                {
                    GameUtil.drawLevelLabel(140, GameConfig.centerX,
                                               GameConfig.screenHeight
                                               - GameFlow.storyY, 1, 5, 1, g);
                }
            }
            return;
        }
        // In state 0 all drawing after the clear is done by MenuNavigator.
        MenuNavigator.drawPanel(g, GameConfig.centerX, MenuNavigator.centerY, MenuNavigator.itemsX, MenuNavigator.itemsHeight);
        MenuNavigator.drawDetails(g);
    }

    public static final int firstPending()
    {
        // The default of 1 equals pending.length, so callers must check the result before using it
        // as an index.
        int itemId = 1;
        for (int i = 0; i < 1; i++)
        {
            if (pending[i])
            {
                itemId = i;
                break;
            }
        }
        return itemId;
    }

    /** Yield to the scheduler so other threads can run. */
    public static final void yieldCpu()
    {
        Thread.yield();
    }
}
